/*
 * Stand-in for the shop's web site, which can't be had here. JDK only. It serves the app's two
 * feeds, built at each request from shop.tsv beside it, the images under images/, and the push
 * registration post. The app reaches it as its HTTP proxy (http.proxyHost/http.proxyPort), so it
 * answers proxy-form requests by their path and keeps the site's own host names in image URLs.
 *
 *     java stubs/site/Site.java PORT [DIR]
 */
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Site {
	/** The app's gcm_reg_url. */
	public static final String REGISTER_PATH = "/api/gcm/register";
	/** Each push registration that the site took, as the JSON body it came with. */
	public static final List<String> registrations = Collections.synchronizedList(new ArrayList<String>());

	private final File dir;

	private Site(File dir) {
		this.dir = dir;
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "stubs/site"));
		System.out.println("Site stand-in listening on 127.0.0.1:" + args[0]);
	}

	public static HttpServer start(int port, File dir) throws IOException {
		final Site site = new Site(dir);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			try {
				site.handle(exchange);
			} finally {
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String host = "http://" + exchange.getRequestHeaders().getFirst("Host");
		if (path.equals(REGISTER_PATH) && exchange.getRequestMethod().equals("POST")) {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			boolean complete = field(body, "deviceId") != null && field(body, "token") != null;
			if (complete) {
				registrations.add(body);
				System.out.println("push registration: " + body);
			}
			send(exchange, complete ? 200 : 400, "text/plain", new byte[0]);
		} else if (path.equals("/feeds/app/home")) {
			String query = exchange.getRequestURI().getQuery();
			String customerId = query != null && query.startsWith("customerid=") ? query.substring(11) : null;
			sendJson(exchange, homeFeed(rows(), host, customerId));
		} else if (path.equals("/feeds/app/navigation")) {
			sendJson(exchange, navigationFeed(rows()));
		} else if (path.startsWith("/images/") && new File(dir, path).isFile()) {
			send(exchange, 200, "image/png", Files.readAllBytes(new File(dir, path).toPath()));
		} else {
			send(exchange, 404, "text/plain", new byte[0]);
		}
	}

	private String homeFeed(List<String[]> rows, String host, String customerId) {
		if (customerId != null && find(rows, "customer", customerId) == null) {
			return "{\"error\":true,\"message\":" + quote("Unknown customer id " + customerId) + "}";
		}
		StringBuilder json = new StringBuilder("{\"error\":false,\"cacheExpiresAt\":").append(quote(expiry()));
		json.append(",\"quickNavItems\":").append(object(rows, "nav"));
		json.append(",\"social\":").append(object(rows, "social"));
		json.append(",\"aFeature\":").append(links(rows, "feature", host));
		json.append(",\"offers\":").append(links(rows, "offer", host));
		json.append(",\"brandiqBanners\":").append(links(rows, "brand", host));
		for (String[] counter : new String[][] { { "offer", "Offer" }, { "directory", "Directory" },
				{ "inspiration", "Inspiration" } }) {
			int count = 0;
			long ticks = 0;
			for (String[] row : rows) {
				if (row[0].equals(counter[0])) {
					count++;
					ticks = Math.max(ticks, ticks(row[row.length - 1]));
				}
			}
			String[] tile = find(rows, "tile", counter[0].equals("offer") ? "offers" : counter[0]);
			json.append(",\"new").append(counter[1]).append("Count\":").append(count);
			json.append(",\"last").append(counter[1]).append("CountTicks\":").append(ticks);
			json.append(",\"new").append(counter[1]).append("ImageUrl\":").append(quote(image(host, tile[2])));
		}
		return json.append("}").toString();
	}

	private String navigationFeed(List<String[]> rows) {
		StringBuilder json = new StringBuilder("{\"error\":false,\"cacheExpiresAt\":").append(quote(expiry()));
		json.append(",\"menu\":[");
		boolean open = false;
		for (String[] row : rows) {
			if (row[0].equals("menu")) {
				json.append(open ? "]}," : "").append("{").append(link(row)).append(",\"items\":[");
				open = true;
			} else if (row[0].equals("child")) {
				json.append(json.charAt(json.length() - 1) == '[' ? "" : ",").append("{").append(link(row)).append("}");
			}
		}
		return json.append(open ? "]}" : "").append("]}").toString();
	}

	/** An object of name/value pairs from rows of one kind. */
	private static String object(List<String[]> rows, String kind) {
		StringBuilder json = new StringBuilder("{");
		for (String[] row : rows) {
			if (row[0].equals(kind)) {
				json.append(json.length() > 1 ? "," : "").append(quote(row[1])).append(":").append(quote(row[2]));
			}
		}
		return json.append("}").toString();
	}

	/** Title, url, image and, for offers, the background image. */
	private static String links(List<String[]> rows, String kind, String host) {
		StringBuilder json = new StringBuilder("[");
		for (String[] row : rows) {
			if (row[0].equals(kind)) {
				json.append(json.length() > 1 ? "," : "").append("{").append(link(row));
				json.append(",\"imageUrl\":").append(quote(image(host, row[3])));
				if (kind.equals("offer")) {
					json.append(",\"backgroundImageUrl\":").append(quote(image(host, row[4])));
				}
				json.append("}");
			}
		}
		return json.append("]").toString();
	}

	private static String link(String[] row) {
		return "\"title\":" + quote(row[1]) + ",\"url\":" + quote(row[2]);
	}

	private static String image(String host, String file) {
		return host + "/images/" + file;
	}

	private static String[] find(List<String[]> rows, String kind, String key) {
		for (String[] row : rows) {
			if (row[0].equals(kind) && row[1].equals(key)) {
				return row;
			}
		}
		return null;
	}

	private List<String[]> rows() throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		for (String line : Files.readAllLines(new File(dir, "shop.tsv").toPath(), StandardCharsets.UTF_8)) {
			if (!line.isEmpty() && !line.startsWith("#")) {
				rows.add(line.split("\t", -1));
			}
		}
		return rows;
	}

	/** A date's ticks: its milliseconds since 1970 (UTC). */
	private static long ticks(String date) {
		try {
			return utc("yyyy-MM-dd").parse(date).getTime();
		} catch (java.text.ParseException e) {
			throw new IllegalArgumentException("bad date in shop.tsv: " + date);
		}
	}

	/** The feeds may be cached for an hour from now. */
	private static String expiry() {
		return utc("yyyyMMdd'T'HHmmss'Z'").format(new Date(System.currentTimeMillis() + 3600000L));
	}

	private static SimpleDateFormat utc(String pattern) {
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}

	private static String field(String json, String name) {
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]+)\"").matcher(json);
		return m.find() ? m.group(1) : null;
	}

	private static String quote(String value) {
		StringBuilder sb = new StringBuilder("\"");
		for (char c : value.toCharArray()) {
			if (c == '"' || c == '\\' || c < 0x20) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.append('"').toString();
	}

	private void sendJson(HttpExchange exchange, String json) throws IOException {
		send(exchange, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
	}

	private void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
