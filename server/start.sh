#!/usr/bin/env bash
# Starts the screen store: PostgreSQL (its own data folder and port, as the user postgres) and
# parse-server on localhost. Waits until both answer; does nothing for what already runs.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
PG_PORT=${STORE_PG_PORT:-55432}
export STORE_PORT=${STORE_PORT:-1337}
export STORE_APP_ID=${STORE_APP_ID:-pebblecanvas}
export STORE_CLIENT_KEY=${STORE_CLIENT_KEY:-pebblecanvas-client}
export STORE_MASTER_KEY=${STORE_MASTER_KEY:-pebblecanvas-master}
export STORE_DATABASE_URI="postgres://postgres@localhost:$PG_PORT/store"
PG_BIN=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -1)
PG_DATA=/tmp/pebblecanvas-store-pg

pg() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }

if ! pg "$PG_BIN/pg_isready" -q -h localhost -p "$PG_PORT"; then
  if [ ! -f "$PG_DATA/PG_VERSION" ]; then
    mkdir -p "$PG_DATA"; [ "$(id -u)" = 0 ] && chown postgres "$PG_DATA"
    pg "$PG_BIN/initdb" -A trust -U postgres -D "$PG_DATA" >/dev/null
  fi
  pg "$PG_BIN/pg_ctl" -s -D "$PG_DATA" -l "$PG_DATA/log" -o "-p $PG_PORT -k /tmp -c listen_addresses=localhost" start
  for _ in $(seq 60); do pg "$PG_BIN/pg_isready" -q -h localhost -p "$PG_PORT" && break; sleep 0.5; done
fi
pg "$PG_BIN/psql" -q -h localhost -p "$PG_PORT" -U postgres -tc "SELECT 1 FROM pg_database WHERE datname='store'" | grep -q 1 \
  || pg "$PG_BIN/createdb" -h localhost -p "$PG_PORT" -U postgres store

health="http://localhost:$STORE_PORT/parse/health"
if ! curl -sf "$health" >/dev/null; then
  [ -d "$here/node_modules/parse-server" ] || (cd "$here" && npm install --no-audit --no-fund --silent)
  (cd "$here" && nohup node index.js > /tmp/pebblecanvas-store.log 2>&1 &)
  for _ in $(seq 120); do curl -sf "$health" >/dev/null && break; sleep 0.5; done
  curl -sf "$health" >/dev/null || { echo "store server did not start:"; tail -20 /tmp/pebblecanvas-store.log; exit 1; }
fi
echo "store server up on http://localhost:$STORE_PORT/parse/"
