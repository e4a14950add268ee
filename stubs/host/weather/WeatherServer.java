/*
 * Answers weather and reverse-geocoding requests on a localhost HTTP server from a fixed table of
 * three places. url() starts the server on its first call, and handle routes each request by path
 * to the builders of OpenWeatherMap, Yahoo YQL or Nominatim JSON. A place is found by name,
 * matching only the text before the first comma and ignoring case, or as the nearest by
 * great-circle distance. A missing or unparsable parameter throws, and handle answers that with
 * 400.
 */
package weather;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the weather services the app asks: OpenWeatherMap's current weather
 * (/data/2.5/weather) and forecast (/data/2.5/forecast), Yahoo's YQL weather query
 * (/v1/public/yql) and Nominatim's reverse lookup (/reverse). An HTTP server on localhost answers
 * each in that service's JSON and units from a small table of places: a place name (q, or the
 * place in the YQL text) is looked up by name, coordinates go to the nearest place (Nominatim
 * finds none farther than 100 km). OpenWeatherMap refuses a request without its key (KEY) with 401.
 * The app is pointed at it with the system property pebblecanvas.weather_server = url().
 */
public class WeatherServer {
	/** The one OpenWeatherMap key this service accepts. */
	public static final String KEY = "5d3a8c0e6b7f41a29c1e0d4b8a6f2e97";

	private static HttpServer server;

	/** A place and its weather now, in metric units, and today's forecast. */
	static class Place {
		String name, display, country, zone;
		double lat, lon;
		double temp_c, wind_ms, pressure_hpa, visibility_km;
		int humidity, wind_deg, clouds, rising;
		int owm_id;
		String owm_main, owm_desc;
		int yahoo_code;
		String yahoo_text;
		double high_c, low_c;
		String fc_main, fc_desc, fc_yahoo;
		String sunrise, sunset;

		Place(String name, String display, String country, String zone, double lat, double lon, double temp_c,
				int humidity, double pressure_hpa, double wind_ms, int wind_deg, int clouds, double visibility_km, int rising,
				int owm_id, String owm_main, String owm_desc, int yahoo_code, String yahoo_text,
				double high_c, double low_c, String fc_main, String fc_desc, String fc_yahoo, String sunrise, String sunset) {
			this.name = name; this.display = display; this.country = country; this.zone = zone;
			this.lat = lat; this.lon = lon; this.temp_c = temp_c; this.humidity = humidity;
			this.pressure_hpa = pressure_hpa; this.wind_ms = wind_ms; this.wind_deg = wind_deg;
			this.clouds = clouds; this.visibility_km = visibility_km; this.rising = rising;
			this.owm_id = owm_id; this.owm_main = owm_main; this.owm_desc = owm_desc;
			this.yahoo_code = yahoo_code; this.yahoo_text = yahoo_text;
			this.high_c = high_c; this.low_c = low_c; this.fc_main = fc_main; this.fc_desc = fc_desc;
			this.fc_yahoo = fc_yahoo; this.sunrise = sunrise; this.sunset = sunset;
		}
	}

	static final Place[] PLACES = {
		new Place("London", "London, Greater London, England, United Kingdom", "GB", "Europe/London", 51.5073, -0.1277,
				12.3, 82, 1012, 4.6, 240, 75, 10, 2, 501, "Rain", "moderate rain", 12, "Rain",
				14, 9, "Rain", "light rain", "Showers", "06:50", "19:10"),
		new Place("New York", "New York, United States of America", "US", "America/New_York", 40.7128, -74.0060,
				21.3, 60, 1018, 3.1, 180, 0, 16, 1, 800, "Clear", "clear sky", 32, "Sunny",
				24, 17, "Clear", "clear sky", "Sunny", "06:30", "19:20"),
		new Place("Sydney", "Sydney, New South Wales, Australia", "AU", "Australia/Sydney", -33.8688, 151.2093,
				4.0, 70, 1020, 6.2, 135, 40, 10, 0, 500, "Rain", "light rain", 11, "Showers",
				9, 2, "Rain", "moderate rain", "Rain", "06:10", "17:40"),
	};

	/** Starts the server once (on a free port of localhost) and gives its url. */
	public static synchronized String url() throws Exception {
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
			server.createContext("/", WeatherServer::handle);
			// started from a daemon thread, so its own thread does not keep the JVM alive
			Thread starter = new Thread(server::start);
			starter.setDaemon(true);
			starter.start();
			starter.join();
		}
		return "http://localhost:" + server.getAddress().getPort();
	}

	private static void handle(HttpExchange ex) throws IOException {
		int code = 200;
		Object body;
		try {
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			String path = ex.getRequestURI().getPath();
			if (path.equals("/data/2.5/weather") || path.equals("/data/2.5/forecast")) {
				Place p = q.containsKey("q") ? named(q.get("q").split(",")[0])
						: nearest(Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lon")), Double.MAX_VALUE);
				if (!KEY.equals(q.get("APPID"))) {
					code = 401;
					body = new JSONObject().put("cod", 401).put("message", "Invalid API key. Please see http://openweathermap.org/faq#error401 for more info.");
				} else if (p == null) {
					code = 404;
					body = new JSONObject().put("cod", "404").put("message", "city not found");
				} else {
					body = path.endsWith("weather") ? owm_current(p) : owm_forecast(p);
				}
			} else if (path.equals("/reverse")) {
				Place p = nearest(Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lon")), 100);
				body = p == null ? new JSONObject().put("error", "Unable to geocode") : nominatim(p);
			} else if (path.equals("/v1/public/yql")) {
				body = yahoo(q.get("q"));
			} else {
				code = 404;
				body = "Not Found";
			}
		} catch (RuntimeException | JSONException e) {
			code = 400;
			body = "Bad Request";
		}
		byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", body instanceof JSONObject ? "application/json; charset=utf-8" : "text/plain");
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null)
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		return q;
	}

	static Place named(String name) {
		for (Place p : PLACES)
			if (p.name.equalsIgnoreCase(name.trim()))
				return p;
		return null;
	}

	/** The nearest place no farther than max_km. */
	static Place nearest(double lat, double lon, double max_km) {
		Place best = null;
		double best_km = max_km;
		for (Place p : PLACES) {
			double km = km(lat, lon, p.lat, p.lon);
			if (km <= best_km) {
				best = p;
				best_km = km;
			}
		}
		return best;
	}

	private static double km(double lat1, double lon1, double lat2, double lon2) {
		double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lon2 - lon1) / 2), 2);
		return 6371 * 2 * Math.asin(Math.sqrt(a));
	}

	private static long today(Place p, String time) {
		ZoneId zone = ZoneId.of(p.zone);
		return ZonedDateTime.of(LocalDate.now(zone), LocalTime.parse(time), zone).toEpochSecond();
	}

	private static double kelvin(double c) {
		return Math.round((c + 273.15) * 100) / 100.0;
	}

	private static JSONObject owm_weather(int id, String main, String desc) throws JSONException {
		return new JSONObject().put("id", id).put("main", main).put("description", desc);
	}

	private static JSONObject owm_current(Place p) throws JSONException {
		return new JSONObject()
			.put("coord", new JSONObject().put("lon", p.lon).put("lat", p.lat))
			.put("weather", new JSONArray().put(owm_weather(p.owm_id, p.owm_main, p.owm_desc)))
			.put("main", new JSONObject().put("temp", kelvin(p.temp_c)).put("pressure", (int) p.pressure_hpa).put("humidity", p.humidity))
			.put("visibility", (int) (p.visibility_km * 1000))
			.put("wind", new JSONObject().put("speed", p.wind_ms).put("deg", p.wind_deg))
			.put("clouds", new JSONObject().put("all", p.clouds))
			.put("dt", System.currentTimeMillis() / 1000)
			.put("sys", new JSONObject().put("country", p.country).put("sunrise", today(p, p.sunrise)).put("sunset", today(p, p.sunset)))
			.put("name", p.name)
			.put("cod", 200);
	}

	private static JSONObject owm_forecast(Place p) throws JSONException {
		JSONObject main = new JSONObject().put("temp", kelvin(p.temp_c)).put("temp_min", kelvin(p.low_c))
			.put("temp_max", kelvin(p.high_c)).put("pressure", p.pressure_hpa).put("humidity", p.humidity);
		// The forecast holds one three-hour entry (cnt 1), whereas OpenWeatherMap's 5-day forecast
		// lists up to 40. Its dt is the next three-hour boundary counted from the epoch: at 10:20
		// UTC it floors to 09:00 and adds 10800 seconds, giving 12:00.
		JSONObject entry = new JSONObject().put("dt", System.currentTimeMillis() / 1000 / 10800 * 10800 + 10800)
			.put("main", main).put("weather", new JSONArray().put(owm_weather(p.owm_id, p.fc_main, p.fc_desc)));
		return new JSONObject().put("cod", "200").put("cnt", 1).put("list", new JSONArray().put(entry))
			.put("city", new JSONObject().put("name", p.name).put("country", p.country)
				.put("coord", new JSONObject().put("lat", p.lat).put("lon", p.lon)));
	}

	private static JSONObject nominatim(Place p) throws JSONException {
		return new JSONObject().put("lat", String.valueOf(p.lat)).put("lon", String.valueOf(p.lon))
			.put("display_name", p.display)
			.put("address", new JSONObject().put("city", p.name).put("country_code", p.country.toLowerCase(Locale.ROOT)));
	}

	private static final Pattern TEXT = Pattern.compile("text=\"([^\"]*)\"");
	private static final Pattern UNITS = Pattern.compile("u=\"([cf])\"");

	/** YQL's weather.forecast for the first place the text names, in u="f" (F, mph, inHg, mi) or u="c" units. */
	private static JSONObject yahoo(String yql) throws JSONException {
		Matcher text = TEXT.matcher(yql);
		Matcher units = UNITS.matcher(yql);
		Place p = text.find() ? named(text.group(1).split(",")[0]) : null;
		JSONObject query = new JSONObject().put("count", p == null ? 0 : 1).put("lang", "en-US")
			.put("created", DateTimeFormatter.ISO_INSTANT.format(java.time.Instant.now().truncatedTo(java.time.temporal.ChronoUnit.SECONDS)));
		if (p == null)
			return new JSONObject().put("query", query.put("results", JSONObject.NULL));
		boolean f = !units.find() || units.group(1).equals("f");
		double temp_f = p.temp_c * 1.8 + 32, wind_mph = p.wind_ms * 2.23694;
		// wind chill (US weather service formula, F and mph)
		double chill_f = temp_f <= 50 && wind_mph >= 3 ? 35.74 + 0.6215 * temp_f - 35.75 * Math.pow(wind_mph, 0.16)
				+ 0.4275 * temp_f * Math.pow(wind_mph, 0.16) : temp_f;
		DateTimeFormatter hm = DateTimeFormatter.ofPattern("h:mm a", Locale.US);
		// item.forecast here is a single object for today, whereas Yahoo's YQL weather.forecast
		// gave an array of days.
		JSONObject channel = new JSONObject()
			.put("location", new JSONObject().put("city", p.name).put("country", p.country))
			.put("wind", new JSONObject().put("chill", round(f ? chill_f : (chill_f - 32) / 1.8, 0))
				.put("direction", String.valueOf(p.wind_deg)).put("speed", round(f ? wind_mph : p.wind_ms * 3.6, 0)))
			.put("atmosphere", new JSONObject().put("humidity", String.valueOf(p.humidity))
				.put("pressure", round(f ? p.pressure_hpa / 33.8639 : p.pressure_hpa, 2))
				.put("rising", String.valueOf(p.rising)).put("visibility", round(f ? p.visibility_km / 1.609344 : p.visibility_km, 2)))
			.put("astronomy", new JSONObject().put("sunrise", LocalTime.parse(p.sunrise).format(hm).toLowerCase(Locale.US))
				.put("sunset", LocalTime.parse(p.sunset).format(hm).toLowerCase(Locale.US)))
			.put("item", new JSONObject()
				.put("condition", new JSONObject().put("code", String.valueOf(p.yahoo_code))
					.put("temp", round(f ? temp_f : p.temp_c, 0)).put("text", p.yahoo_text))
				.put("forecast", new JSONObject().put("high", round(f ? p.high_c * 1.8 + 32 : p.high_c, 0))
					.put("low", round(f ? p.low_c * 1.8 + 32 : p.low_c, 0)).put("text", p.fc_yahoo)));
		return new JSONObject().put("query", query.put("results", new JSONObject().put("channel", channel)));
	}

	/** Yahoo gives its numbers as strings. */
	private static String round(double v, int dp) {
		return dp == 0 ? String.valueOf(Math.round(v)) : String.format(Locale.ROOT, "%." + dp + "f", v);
	}
}
