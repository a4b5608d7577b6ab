// Stand-ins for the servers that the app reaches and that can't be had here, all on 127.0.0.1
// (stubs/hosts points the app's host names there):
// - HERE WeGo, https://wego.here.com/ on port 443, with the key in stubs/wego.p12: GET / answers a
//   page with a fresh csrf token and a cookie of a fresh session; POST /api/sendToCar/message takes a
//   send-to-car message from a session that it issued, checks it and keeps it in received.
// - her.is short links, http://her.is/CODE on port 80: a redirect to http://share.here.com/l/LAT,LNG
//   for each code in stubs/herlinks.txt (one "CODE LAT,LNG" a line), else 404.
// - a shared place's page, http://localhost/place on port 80: ?q=LAT,LNG carries the position in a
//   static map's &amp;markers=, ?ll=LAT,LNG only in an encoded maps link, and no query carries none.
package here;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandIns {
	/** Each accepted message as carId|placeName|LAT,LNG. */
	public final List<String> received = new CopyOnWriteArrayList<>();
	public final HttpsServer wego;
	private final HttpServer web;
	private final Set<String> sessions = ConcurrentHashMap.newKeySet();
	private final Map<String, String> links = new HashMap<>();

	public StandIns() throws Exception {
		for (String line : Files.readAllLines(Paths.get("stubs/herlinks.txt"))) {
			String[] fields = line.trim().split("\\s+");
			if (fields.length == 2)
				links.put(fields[0], fields[1]);
		}
		char[] password = "standin".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream("stubs/wego.p12")) {
			keys.load(in, password);
		}
		KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		managers.init(keys, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(managers.getKeyManagers(), null, null);
		wego = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		wego.setHttpsConfigurator(new HttpsConfigurator(tls));
		wego.createContext("/", this::home);
		wego.createContext("/api/sendToCar/message", this::sendToCar);
		web = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		web.createContext("/", this::shortLink);
		web.createContext("/place", this::page);
		wego.start();
		web.start();
	}

	public void stop() {
		wego.stop(0);
		web.stop(0);
	}

	private void home(HttpExchange exchange) throws IOException {
		String session = "sid=" + UUID.randomUUID();
		sessions.add(session);
		exchange.getResponseHeaders().add("Set-Cookie", session + "; Path=/; Secure");
		answer(exchange, 200, "<html><script>var config = {\"csrf\":\"" + UUID.randomUUID() + "\",\"lang\":\"en\"};</script></html>");
	}

	private void sendToCar(HttpExchange exchange) throws IOException {
		String cookie = exchange.getRequestHeaders().getFirst("Cookie");
		if (cookie == null || Arrays.stream(cookie.split(";")).map(String::trim).noneMatch(sessions::contains)) {
			answer(exchange, 403, "no session");
			return;
		}
		try {
			JSONObject message = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			JSONArray position = new JSONObject(message.getString("placeLocation")).getJSONArray("position");
			if (!message.getString("manufacturer").equals("volvo") || message.getString("carId").isEmpty() || position.length() != 2)
				throw new JSONException("not a message to a Volvo");
			received.add(message.getString("carId") + "|" + message.getString("placeName") + "|" + position.getDouble(0) + "," + position.getDouble(1));
			answer(exchange, 201, "{}");
		} catch (JSONException e) {
			answer(exchange, 400, e.getMessage());
		}
	}

	private void shortLink(HttpExchange exchange) throws IOException {
		String position = links.get(exchange.getRequestURI().getPath().substring(1));
		if (position == null) {
			answer(exchange, 404, "no such link");
			return;
		}
		exchange.getResponseHeaders().add("Location", "http://share.here.com/l/" + position);
		answer(exchange, 301, "moved");
	}

	private void page(HttpExchange exchange) throws IOException {
		String query = String.valueOf(exchange.getRequestURI().getQuery()), map = "";
		if (query.startsWith("q="))
			map = "<img src=\"https://maps.example/staticmap?size=600x300&amp;markers=" + query.substring(2).replace(",", "%2C") + "&amp;zoom=15\">";
		else if (query.startsWith("ll="))
			map = "<a href=\"https://www.google.com/maps%3Fq%3D" + query.substring(3) + "%26z%3D15\">map</a>";
		answer(exchange, 200, "<html><body><h1>Place</h1>" + map + "</body></html>");
	}

	private static void answer(HttpExchange exchange, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(code, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
