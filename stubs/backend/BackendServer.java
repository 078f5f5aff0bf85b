package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Predicate;
import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stand-in for the app's own web backend (its "dotnet" and "django" servers and the other hosts
 * named in the code), which can't be had here. One HTTP server on 127.0.0.1:80 computes every
 * answer from the request and the small data set in data.json; stubs/hosts points the app's host
 * names here. Posted dive logs are kept in memory.
 */
public class BackendServer {
	private static final String IMG = "http://api.spotservice.example/images";
	private static final List<String> INTERNAL = List.of("category", "subcategory", "properties", "tides", "weather");
	private static final int FILL_STATION = 3; // the shop kind of shops that fill tanks
	private static final ZoneId ZONE = ZoneId.of("Europe/Amsterdam");
	private static final long TIDE_REF = Instant.parse("2025-01-01T02:10:00Z").getEpochSecond(); // a high water
	private static final long NEW_MOON = Instant.parse("2000-01-06T18:14:00Z").getEpochSecond();
	private static final int HALF_TIDE = 22356; // seconds from high to low water, half of 12h25m12s
	private static final double MOON_DAYS = 29.53;
	private static final String[] MOON = {"Nieuwe maan", "Eerste kwartier", "Volle maan", "Laatste kwartier"};
	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
	private static boolean started;
	private static JsonObject data;

	/** Starts the server once per JVM; when port 80 is taken by an earlier run, that one answers. */
	public static synchronized void start() {
		if (started)
			return;
		started = true;
		// Made on a daemon thread, so that the server's own threads are daemons too.
		IOException[] error = {null};
		Thread t = new Thread(() -> {
			try {
				HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
				InputStream res = BackendServer.class.getResourceAsStream("/backend/data.json");
				try (InputStream in = res != null ? res : new FileInputStream("stubs/backend/data.json")) {
					data = JsonParser.parseReader(new InputStreamReader(in, UTF_8)).getAsJsonObject();
				}
				server.createContext("/", BackendServer::handle);
				server.setExecutor(Executors.newCachedThreadPool(r -> {
					Thread d = new Thread(r);
					d.setDaemon(true);
					return d;
				}));
				server.start();
			} catch (IOException e) {
				error[0] = e;
			}
		});
		t.setDaemon(true);
		t.start();
		try {
			t.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (error[0] instanceof BindException)
			System.err.println("backend: port 80 in use, an earlier run of the backend answers");
		else if (error[0] != null)
			throw new UncheckedIOException(error[0]);
	}

	/**
	 * Called by a test: while on, each request is dropped unanswered, as in a network drop. Kept in a
	 * system property, which reaches the server from every Robolectric sandbox.
	 */
	public static void down(boolean on) {
		System.setProperty("backend.down", String.valueOf(on));
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("backend: listening on 127.0.0.1:80");
		Thread.currentThread().join();
	}

	private static void handle(HttpExchange ex) throws IOException {
		if (Boolean.getBoolean("backend.down")) {
			ex.close();
			return;
		}
		Object answer;
		int code = 200;
		try {
			Map<String, String> q = form(ex.getRequestURI().getRawQuery());
			if ("POST".equals(ex.getRequestMethod()))
				q.putAll(form(new String(ex.getRequestBody().readAllBytes(), UTF_8)));
			synchronized (BackendServer.class) {
				answer = route(ex.getRequestURI().getPath().replaceAll("(.)/+$", "$1"), q);
			}
			if (answer == null) {
				code = 404;
				answer = "Not found";
			}
		} catch (RuntimeException e) {
			code = 500;
			answer = e.toString();
		}
		byte[] body = answer instanceof byte[] ? (byte[]) answer
				: (answer instanceof String ? (String) answer : GSON.toJson((JsonElement) answer)).getBytes(UTF_8);
		ex.getResponseHeaders().set("Content-Type", answer instanceof byte[] ? "image/png"
				: answer instanceof String ? "text/plain; charset=utf-8" : "application/json; charset=utf-8");
		ex.sendResponseHeaders(code, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	/** Routes on the path with its number segments read as {}; n holds those numbers in order. */
	private static Object route(String path, Map<String, String> q) {
		if (path.startsWith("/images/"))
			return image(path);
		List<String> n = new ArrayList<>();
		StringBuilder pattern = new StringBuilder();
		for (String seg : path.substring(1).split("/")) {
			boolean number = seg.matches("-?\\d+(\\.\\d+)?");
			if (number)
				n.add(seg);
			pattern.append('/').append(number ? "{}" : seg);
		}
		String id = n.isEmpty() ? "" : n.get(0);
		switch (pattern.toString()) {
		case "/maps/api/staticmap": {
			// Google's Static Maps API requires size and returns a map picture. This stub instead
			// answers with a plain blue rounded shape, ignores every parameter except size, and
			// falls back to 256x256 when size is missing.
			String[] size = q.getOrDefault("size", "256x256").split("x");
			return png(Integer.parseInt(size[0]), Integer.parseInt(size[1]), new Color(0x1e88e5));
		}
		case "/premium/registerdevice":
			return refusal();
		case "/category/all":
			return list("categories", o -> true, o -> o.remove("subcategories"));
		case "/category/subcategories/{}": {
			JsonObject cat = byId("categories", id);
			return cat != null && cat.has("subcategories") ? cat.get("subcategories") : new JsonArray();
		}
		case "/category/{}/spots":
			return spots(s -> s.get("category").getAsString().equals(id) && !s.has("subcategory") && active(s));
		case "/subcategory/{}/spots":
			return spots(s -> s.has("subcategory") && s.get("subcategory").getAsString().equals(id) && active(s));
		case "/property/all":
			return list("properties", o -> true, o -> {});
		case "/property/{}/spots":
			return spots(s -> s.getAsJsonArray("properties").contains(JsonParser.parseString(id)) && active(s));
		case "/website/allspots":
			return spots(s -> true);
		case "/website/regions":
			return list("regions", o -> true, o -> {});
		case "/spot/{}":
			if (q.containsKey("pc") || q.containsKey("tag"))
				return refusal();
			return spots(s -> s.get("id").getAsString().equals(id));
		case "/spot/bylatlng/{}/{}":
			return byDistance(spots(BackendServer::active), n);
		case "/spot/byregion/{}": {
			JsonObject region = byId("regions", id);
			return region == null ? null : spots(s -> inside(region, s));
		}
		case "/spot/searchnames": {
			String match = q.getOrDefault("match", "").toUpperCase();
			return list("spots", s -> active(s) && s.get("name").getAsString().toUpperCase().contains(match), s -> {
				String name = s.get("name").getAsString();
				s.keySet().retainAll(List.of("id", "premium"));
				s.addProperty("searchname", name.toUpperCase());
				s.addProperty("matchedname", name);
			});
		}
		case "/spot/all":
			return photos(ph -> true);
		case "/spot/photos/{}":
			return photos(ph -> ph.get("spot").getAsString().equals(id));
		case "/spot/{}/maps": {
			JsonObject o = new JsonObject();
			o.add("maps", list("maps", m -> m.get("spot_id").getAsString().equals(id), m -> {
				String file = m.remove("file").getAsString();
				m.addProperty("imageurl", "/maps/" + id + "/" + file);
				m.addProperty("fullimageurl", IMG + "/maps/" + id + "/" + URLEncoder.encode(file, UTF_8).replace("+", "%20"));
			}));
			return o;
		}
		case "/spot/{}/images": {
			JsonArray images = new JsonArray();
			for (JsonElement e : spots(s -> s.get("id").getAsString().equals(id)))
				images.add(e);
			images.addAll(photos(ph -> ph.get("spot").getAsString().equals(id)));
			for (JsonElement e : images)
				e.getAsJsonObject().keySet().retainAll(List.of("fullimageurl"));
			JsonObject o = new JsonObject();
			o.add("images", images);
			return o;
		}
		case "/spot/weather/{}": {
			JsonObject s = byId("spots", id);
			if (s == null)
				return null;
			boolean en = "en".equals(q.get("lang"));
			JsonObject w = s.getAsJsonObject("weather"), o = new JsonObject();
			o.add("temp", w.get("temp"));
			o.add("condition", w.get(en ? "condition_en" : "condition"));
			o.addProperty("wind", (en ? "Wind force: " : "Windkracht: ") + w.get("wind").getAsInt());
			o.addProperty("icon", IMG + "/weather/" + w.get("icon").getAsString() + ".png");
			return o;
		}
		case "/spot/evaluationslist/{}":
			return evaluations(e -> true, Integer.parseInt(id));
		case "/spot/{}/evaluations":
			return evaluations(e -> e.get("spot").getAsString().equals(id), Integer.MAX_VALUE);
		case "/region/{}/evaluations": {
			JsonObject region = byId("regions", id);
			return region == null ? null : evaluations(e -> inside(region, byId("spots", e.get("spot").getAsString())), 45);
		}
		case "/evaluation/add":
			return addEvaluation(q);
		case "/evaluation/byid": {
			JsonObject e = byId("evaluations", q.getOrDefault("evaluation_id", ""));
			return e == null ? null : evaluation(e);
		}
		case "/tide/getvalid/{}/{}/{}":
			return tides(byId("spots", q.getOrDefault("spot_id", "")),
					LocalDate.of(Integer.parseInt(n.get(0)), Integer.parseInt(n.get(1)), Integer.parseInt(n.get(2))));
		case "/shop/{}/{}":
			return byDistance(shops(s -> true), n);
		case "/shop/fillstation":
			return shops(s -> s.getAsJsonArray("kinds").contains(JsonParser.parseString("" + FILL_STATION)));
		case "/shop/all":
			return list("shops", s -> true, s -> s.keySet().retainAll(List.of("id", "name")));
		case "/banner/all":
			return list("banners", o -> true, o -> o.addProperty("fullimageurl", IMG + "/banners/" + o.get("id") + ".png"));
		default:
			return null;
		}
	}

	/** Copies of the data set's entries under key that keep accepts, each changed by edit. */
	private static JsonArray list(String key, Predicate<JsonObject> keep, Consumer<JsonObject> edit) {
		JsonArray out = new JsonArray();
		for (JsonElement e : data.getAsJsonArray(key))
			if (keep.test(e.getAsJsonObject())) {
				JsonObject o = e.getAsJsonObject().deepCopy();
				edit.accept(o);
				out.add(o);
			}
		return out;
	}

	private static JsonObject byId(String key, String id) {
		for (JsonElement e : data.getAsJsonArray(key))
			if (e.getAsJsonObject().get("id").getAsString().equals(id))
				return e.getAsJsonObject();
		return null;
	}

	private static JsonArray spots(Predicate<JsonObject> keep) {
		return list("spots", keep, BackendServer::spotOut);
	}

	/** A spot as the app sees it: without the data set's own keys, with its image URLs. */
	private static void spotOut(JsonObject s) {
		s.keySet().removeAll(INTERNAL);
		String id = s.get("id").getAsString();
		s.addProperty("fullimageurl", IMG + "/spots/" + id + ".png");
		s.addProperty("mapimageurl", IMG + "/spots/" + id + "-kaart.png");
		s.addProperty("fullmapimageurl", IMG + "/spots/" + id + "-kaart-groot.png");
	}

	private static boolean active(JsonObject s) {
		return s.get("active").getAsBoolean();
	}

	private static JsonArray photos(Predicate<JsonObject> keep) {
		return list("photos", keep, ph -> {
			ph.addProperty("imageurl", IMG + "/photos/" + ph.get("id") + "-klein.png");
			ph.addProperty("fullimageurl", IMG + "/photos/" + ph.get("id") + ".png");
			ph.remove("spot");
		});
	}

	private static JsonArray shops(Predicate<JsonObject> keep) {
		return list("shops", keep, s -> {
			JsonArray kinds = new JsonArray();
			for (JsonElement k : s.getAsJsonArray("kinds"))
				kinds.add(byId("shopkinds", k.getAsString()));
			s.add("kinds", kinds);
		});
	}

	/** Sets each entry's distance in km to the point n = [lat, lng] and sorts nearest first. */
	private static JsonArray byDistance(JsonArray items, List<String> n) {
		double lat = Math.toRadians(Double.parseDouble(n.get(0))), lng = Math.toRadians(Double.parseDouble(n.get(1)));
		List<JsonObject> sorted = new ArrayList<>();
		for (JsonElement e : items) {
			JsonObject o = e.getAsJsonObject();
			double la = Math.toRadians(o.get("lat").getAsDouble()), ln = Math.toRadians(o.get("lng").getAsDouble());
			double h = Math.pow(Math.sin((la - lat) / 2), 2) + Math.cos(lat) * Math.cos(la) * Math.pow(Math.sin((ln - lng) / 2), 2);
			o.addProperty("distance", Math.round(2 * 6371 * Math.asin(Math.sqrt(h)) * 1000) / 1000.0);
			sorted.add(o);
		}
		sorted.sort(Comparator.comparingDouble(o -> o.get("distance").getAsDouble()));
		JsonArray out = new JsonArray();
		sorted.forEach(out::add);
		return out;
	}

	private static boolean inside(JsonObject region, JsonObject o) {
		double lat = o.get("lat").getAsDouble(), lng = o.get("lng").getAsDouble();
		return lat >= region.get("lat_min").getAsDouble() && lat <= region.get("lat_max").getAsDouble()
				&& lng >= region.get("lng_min").getAsDouble() && lng <= region.get("lng_max").getAsDouble();
	}

	/** The dive logs keep accepts, newest (highest id) first, at most max of them. */
	private static JsonArray evaluations(Predicate<JsonObject> keep, int max) {
		List<JsonObject> found = new ArrayList<>();
		for (JsonElement e : data.getAsJsonArray("evaluations"))
			if (keep.test(e.getAsJsonObject()))
				found.add(e.getAsJsonObject());
		found.sort(Comparator.comparingInt(e -> -e.get("id").getAsInt()));
		JsonArray out = new JsonArray();
		found.stream().limit(max).forEach(e -> out.add(evaluation(e)));
		return out;
	}

	/** A stored dive log as the app reads it: its spot, "/Date(ms)/" and URL-encoded remarks. */
	private static JsonObject evaluation(JsonObject stored) {
		JsonObject e = stored.deepCopy(), spot = byId("spots", stored.get("spot").getAsString()).deepCopy();
		spotOut(spot);
		e.add("spot", spot);
		e.add("premium", spot.get("premium"));
		long ms = LocalDate.parse(stored.get("datedive").getAsString()).atTime(12, 0).toInstant(ZoneOffset.UTC).toEpochMilli();
		e.addProperty("datedive", "/Date(" + ms + ")/");
		for (String k : new String[] {"remarks", "remarks_en"})
			if (e.has(k))
				e.addProperty(k, URLEncoder.encode(e.get(k).getAsString(), UTF_8));
		return e;
	}

	private static Object addEvaluation(Map<String, String> f) {
		JsonObject e = new JsonObject();
		try {
			if (byId("spots", f.get("spot_id")) == null)
				return "BAD FORMAT";
			e.addProperty("spot", Integer.parseInt(f.get("spot_id")));
			e.addProperty("datedive", LocalDate.parse(f.get("datedive").trim()).toString());
			for (String k : new String[] {"stars", "parkingplace", "watertemperature", "nrdivers", "depthfortemp"})
				e.addProperty(k, Integer.parseInt(f.get(k).replace(" ", "")));
			e.addProperty("metersvisible", Double.parseDouble(f.get("metersvisible").replace(" ", "")));
			e.addProperty("name", Objects.requireNonNull(f.get("name")));
			e.addProperty("remarks", Objects.requireNonNull(f.get("remarks")));
			e.addProperty("remarks_en", f.get("remarks"));
		} catch (RuntimeException x) {
			return "BAD FORMAT";
		}
		int id = 0;
		for (JsonElement old : data.getAsJsonArray("evaluations"))
			id = Math.max(id, old.getAsJsonObject().get("id").getAsInt());
		e.addProperty("id", id + 1);
		e.addProperty("shop_id", 0);
		e.addProperty("datetime", LocalDateTime.now(ZONE).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
		data.getAsJsonArray("evaluations").add(e);
		return evaluation(e);
	}

	/**
	 * The high and low waters of that day (Dutch time) for a spot with tides: one every 6h12m36s
	 * from a reference high water, higher around new and full moon; each carries the spot's
	 * corrections and dive-allowed flags. Empty for a spot without tides.
	 */
	private static JsonArray tides(JsonObject spot, LocalDate day) {
		JsonArray out = new JsonArray();
		if (spot == null || !spot.has("tides"))
			return out;
		long from = day.atStartOfDay(ZONE).toEpochSecond(), to = day.plusDays(1).atStartOfDay(ZONE).toEpochSecond();
		for (long k = Math.floorDiv(from - TIDE_REF + HALF_TIDE - 1, HALF_TIDE); TIDE_REF + k * HALF_TIDE < to; k++) {
			long s = TIDE_REF + k * HALF_TIDE;
			double age = ((s - NEW_MOON) / 86400.0 % MOON_DAYS + MOON_DAYS) % MOON_DAYS;
			int range = (int) Math.round(130 + 30 * Math.cos(4 * Math.PI * age / MOON_DAYS));
			boolean high = Math.floorMod(k, 2) == 0;
			JsonObject t = spot.getAsJsonObject("tides").deepCopy();
			t.addProperty("divedate", day.toString());
			t.addProperty("divetime", LocalTime.ofInstant(Instant.ofEpochSecond(s), ZONE).format(DateTimeFormatter.ofPattern("HH:mm")));
			t.addProperty("ishightide", high ? 1 : 0);
			t.addProperty("cmtovnap", high ? 10 + range : 10 - range);
			t.addProperty("moonphase", MOON[(int) Math.round(age / MOON_DAYS * 4) % 4]);
			out.add(t);
		}
		return out;
	}

	private static JsonObject refusal() {
		JsonObject o = new JsonObject();
		o.addProperty("success", false);
		o.addProperty("error", "Invalid code");
		return o;
	}

	/** A placeholder picture whose size and colour tell what it stands for: one solid rounded shape. */
	private static byte[] image(String path) {
		switch (path.split("/")[2]) {
		case "banners": return png(320, 50, new Color(0xef6c00));
		case "weather": return path.endsWith("/rain.png") ? sheet(new Color(0x90caf9), new Color(0x42a5f5), new Color(0x1565c0))
				: png(64, 64, new Color(0xfbc02d));
		case "maps": return png(240, 320, new Color(0x43a047));
		default: return png(320, 240, new Color(0x00897b));
		}
	}

	/** An animated weather icon: a sprite sheet of 64-pixel frames side by side, one colour each. */
	private static byte[] sheet(Color... frames) {
		BufferedImage img = new BufferedImage(64 * frames.length, 64, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		for (int i = 0; i < frames.length; i++) {
			g.setColor(frames[i]);
			g.fillRect(64 * i, 0, 64, 64);
		}
		g.dispose();
		return encode(img);
	}

	/** A w x h PNG: a rounded shape in colour. */
	private static byte[] png(int w, int h, Color colour) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		int r = Math.max(3, Math.min(w, h) / 20);
		g.setColor(colour);
		g.fillRoundRect(0, 0, w, h, 4 * r, 4 * r);
		g.dispose();
		return encode(img);
	}

	private static byte[] encode(BufferedImage img) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}

	private static Map<String, String> form(String s) {
		Map<String, String> m = new HashMap<>();
		if (s != null && !s.isEmpty())
			for (String pair : s.split("&")) {
				int i = pair.indexOf('=');
				m.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), UTF_8), i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), UTF_8));
			}
		return m;
	}
}
