package pebble;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.getpebble.android.kit.Constants;
import com.getpebble.android.kit.util.PebbleDictionary;
import com.getpebble.android.kit.util.PebbleTuple;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Stand-in for the Pebble phone app (the host of PebbleKit 4.0.1: its state provider and its
 * broadcasts) together with a watch running the designed-screen watchapp.
 *
 * The phone app part answers PebbleKit: the state provider (connected, firmware 2.x), START/STOP,
 * SEND (acked with RECEIVE_ACK, or RECEIVE_NACK while the watch is away), and counts the ACK/NACK
 * PebbleKit sends for the watch's messages. The watchapp part answers through the RECEIVE
 * broadcast: a ping (key 102) with RFH, the hash of the screen it holds (203), its version (202)
 * and its text-time language (205); a ping of 0 (the phone has no screen) clears the screen and is
 * answered with ACK (and 202); every other message with ACK, 203 and 205. It keeps what it receives
 * (definitions 100, values 50, sizes 52, image chunks 51, trailer 101, text-time words 53-55),
 * presses its buttons, and installs a .pbw handed to the phone app with ACTION_VIEW.
 */
public class PebbleWatch extends BroadcastReceiver {

	public static final String AUTHORITY = "com.getpebble.android.provider";

	public final UUID uuid;
	public boolean connected = true;
	public int fw_major = 2, fw_minor = 9, fw_point = 1;
	public String fw_tag = "v2.9.1";
	/** The installed watchapp's version as it reports it (key 202); negative: the app build. */
	public String version = "3.2";
	/** Index of the text-time words the watchapp holds (key 205). */
	public int lang_index = 0;
	public boolean running = false;
	/** Hash of the screen the watchapp holds; 0 for none. */
	public int hash = 0;

	/**
	 * Answer the next messages with RSD (busy), the next one with NACK, or none (what arrives is
	 * still kept).
	 */
	public int busy = 0;
	public boolean reject = false;
	public boolean answering = true;

	public final List<PebbleDictionary> received = new ArrayList<PebbleDictionary>();
	public String defs = "";
	public final TreeMap<Integer, String> values = new TreeMap<Integer, String>();
	public final TreeMap<Integer, String> sizes = new TreeMap<Integer, String>();
	public final List<byte[]> chunks = new ArrayList<byte[]>();
	public String trailer;
	public String text_numbers, text_tens;
	/** PebbleKit acks and nacks the phone sent for the watch's messages. */
	public int phone_acks = 0, phone_nacks = 0;

	private final Context context;
	private boolean screen_done = true;
	private int transaction = 0;

	private PebbleWatch(Context context, UUID uuid) {
		this.context = context;
		this.uuid = uuid;
	}

	/** Registers the state provider and the broadcast receiver on the app's context. */
	public static PebbleWatch install(Context context, UUID uuid) {
		final PebbleWatch watch = new PebbleWatch(context.getApplicationContext(), uuid);
		ShadowContentResolver.registerProviderInternal(AUTHORITY, new ContentProvider() {
			@Override
			public boolean onCreate() {
				return true;
			}

			@Override
			public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
				MatrixCursor c = new MatrixCursor(new String[] { "connected", "appmsg", "datalogging",
						"major", "minor", "point", "tag" });
				c.addRow(new Object[] { watch.connected ? 1 : 0, 1, 1, watch.fw_major, watch.fw_minor,
						watch.fw_point, watch.fw_tag });
				return c;
			}

			@Override
			public String getType(Uri uri) {
				return null;
			}

			@Override
			public Uri insert(Uri uri, ContentValues values) {
				return null;
			}

			@Override
			public int delete(Uri uri, String selection, String[] args) {
				return 0;
			}

			@Override
			public int update(Uri uri, ContentValues values, String selection, String[] args) {
				return 0;
			}
		});
		IntentFilter filter = new IntentFilter();
		filter.addAction(Constants.INTENT_APP_START);
		filter.addAction(Constants.INTENT_APP_STOP);
		filter.addAction(Constants.INTENT_APP_SEND);
		filter.addAction(Constants.INTENT_APP_ACK);
		filter.addAction(Constants.INTENT_APP_NACK);
		watch.context.registerReceiver(watch, filter);
		return watch;
	}

	@Override
	public void onReceive(Context ctx, Intent intent) {
		String action = intent.getAction();
		if (action.equals(Constants.INTENT_APP_ACK)) {
			phone_acks++;
		} else if (action.equals(Constants.INTENT_APP_NACK)) {
			phone_nacks++;
		} else if (!uuid.equals(intent.getSerializableExtra(Constants.APP_UUID))) {
			return;
		} else if (action.equals(Constants.INTENT_APP_START)) {
			running = connected;
		} else if (action.equals(Constants.INTENT_APP_STOP)) {
			running = false;
		} else if (action.equals(Constants.INTENT_APP_SEND)) {
			int tid = intent.getIntExtra(Constants.TRANSACTION_ID, -1);
			if (!connected) {
				context.sendBroadcast(new Intent(Constants.INTENT_APP_RECEIVE_NACK).putExtra(Constants.TRANSACTION_ID, tid));
				return;
			}
			PebbleDictionary dict;
			try {
				dict = PebbleDictionary.fromJson(intent.getStringExtra(Constants.MSG_DATA));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			received.add(dict);
			context.sendBroadcast(new Intent(Constants.INTENT_APP_RECEIVE_ACK).putExtra(Constants.TRANSACTION_ID, tid));
			take(dict);
			if (answering)
				answer(dict);
		}
	}

	/** Keeps what a message carries, as the watchapp does. */
	private void take(PebbleDictionary dict) {
		for (PebbleTuple t : dict) {
			if (t.key == 100) {
				if (screen_done) {
					defs = "";
					values.clear();
					sizes.clear();
					chunks.clear();
					screen_done = false;
				}
				defs += t.value;
			} else if (t.key == 50 || t.key == 52) {
				for (String item : ((String) t.value).split(";")) {
					int comma = item.indexOf(',');
					if (comma > 0)
						(t.key == 50 ? values : sizes).put(Integer.valueOf(item.substring(0, comma)), item.substring(comma + 1));
				}
			} else if (t.key == 51) {
				chunks.add((byte[]) t.value);
			} else if (t.key == 101) {
				trailer = number(t.value);
				if (!trailer.equals("0")) {
					hash = Integer.parseInt(trailer);
					screen_done = true;
				}
			} else if (t.key == 53) {
				text_numbers = (String) t.value;
			} else if (t.key == 54) {
				text_tens = (String) t.value;
			} else if (t.key == 55) {
				lang_index = Integer.parseInt(number(t.value));
			}
		}
	}

	private void answer(PebbleDictionary dict) {
		if (busy > 0) {
			busy--;
			say("RSD");
		} else if (reject) {
			reject = false;
			say("NACK");
		} else if (dict.contains(102) && number(dict.getString(102)).equals("0")) {
			hash = 0;
			send(state("ACK", true));
		} else {
			say(dict.contains(102) ? "RFH" : "ACK");
		}
	}

	/**
	 * The watchapp's answer: RFH (with its version) or ACK, with the screen it holds and its
	 * text-time language; RSD and NACK alone.
	 */
	public void say(String cmd) {
		send(cmd.equals("RSD") || cmd.equals("NACK") ? command(cmd) : state(cmd, cmd.equals("RFH")));
	}

	/** The watch's button press (CL_S1 .. CL_L3: short or long, buttons 1 to 3). */
	public void press(String button) {
		send(command(button));
	}

	/** The phone app's connect or disconnect broadcast. */
	public void set_connected(boolean now) {
		connected = now;
		if (!now)
			running = false;
		context.sendBroadcast(new Intent(now ? Constants.INTENT_PEBBLE_CONNECTED : Constants.INTENT_PEBBLE_DISCONNECTED));
	}

	/**
	 * The phone app opening a .pbw (ACTION_VIEW application/pbw): installs it on the watch, whose new
	 * watchapp starts empty and asks for a refresh with its version.
	 */
	public void view(Intent intent) throws Exception {
		if (!Intent.ACTION_VIEW.equals(intent.getAction()) || !"application/pbw".equals(intent.getType()))
			throw new IllegalArgumentException("not a pbw: " + intent);
		JSONObject info = null;
		try (InputStream in = context.getContentResolver().openInputStream(intent.getData());
				ZipInputStream zip = new ZipInputStream(in)) {
			for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
				if (e.getName().equals("appinfo.json")) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buf = new byte[4096];
					for (int n; (n = zip.read(buf)) > 0;)
						out.write(buf, 0, n);
					info = new JSONObject(out.toString("UTF-8"));
				}
			}
		}
		if (info == null || !uuid.toString().equals(info.getString("uuid")))
			throw new IllegalArgumentException("pbw without this watchapp");
		boolean face = info.getJSONObject("watchapp").optBoolean("watchface", false);
		version = (face ? "" : "-") + info.getString("versionLabel");
		hash = 0;
		running = true;
		send(state("RFH", true));
	}

	private PebbleDictionary command(String cmd) {
		PebbleDictionary d = new PebbleDictionary();
		d.addString(200, cmd);
		return d;
	}

	private PebbleDictionary state(String cmd, boolean with_version) {
		PebbleDictionary d = command(cmd);
		d.addInt32(203, hash);
		if (with_version)
			d.addString(202, version);
		d.addUint8(205, (byte) lang_index);
		return d;
	}

	/** A message from the watchapp, as the phone app hands it on (RECEIVE). */
	public void send(PebbleDictionary dict) {
		Intent intent = new Intent(Constants.INTENT_APP_RECEIVE);
		intent.putExtra(Constants.APP_UUID, uuid);
		intent.putExtra(Constants.TRANSACTION_ID, transaction);
		intent.putExtra(Constants.MSG_DATA, dict.toJsonString());
		transaction = (transaction + 1) & 0xff;
		context.sendBroadcast(intent);
	}

	private static String number(Object value) {
		return String.valueOf(value).replace(";", "");
	}
}
