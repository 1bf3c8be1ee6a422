/*
 * Stand-in for the news site fenrenor.jp, for the tests and the start only; not part of the app.
 * A small HTTP server that the app reaches as its HTTP proxy (-Dhttp.proxyHost/-Dhttp.proxyPort),
 * so that http://fenrenor.jp/?setting=S&type=rss is answered here with RSS 1.0 made from the
 * articles in a data file (stubs/articles.tsv).
 * S is a run of terms "category:ID:N;" and "friend:tw/USER:N;": each gives up to N items, newest
 * first, of that category ("normal" is every item) or recommended by USER. An empty S gives the
 * newest 30 of all. Anything else is answered 404.
 *
 * Run: java stubs/FenrenorSite.java [PORT [DATA]]   (PORT 0 takes a free one; the port is printed)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class FenrenorSite {

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		Path data = Path.of(args.length > 1 ? args[1] : "stubs/articles.tsv");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			String rss = null;
			try {
				rss = answer(exchange, Files.readAllLines(data, StandardCharsets.UTF_8));
			} catch (RuntimeException e) {
				// a term that can't be read
			}
			byte[] body = (rss == null ? "Not Found" : rss).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type",
				(rss == null ? "text/plain" : "application/rss+xml") + "; charset=UTF-8");
			exchange.sendResponseHeaders(rss == null ? 404 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		System.out.println(server.getAddress().getPort());
	}

	/** The RSS for the request, or null where the site has no such page. */
	static String answer(HttpExchange exchange, List<String> lines) {
		URI uri = exchange.getRequestURI();
		String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
		String query = uri.getQuery();
		if (!"fenrenor.jp".equals(host) || !"/".equals(uri.getPath()) || query == null) {
			return null;
		}
		String setting = null;
		boolean rss = false;
		for (String pair : query.split("&")) {
			if (pair.startsWith("setting=")) {
				setting = pair.substring("setting=".length());
			} else if (pair.equals("type=rss")) {
				rss = true;
			}
		}
		if (setting == null || !rss) {
			return null;
		}

		List<String[]> articles = new ArrayList<>();
		for (String line : lines) {
			if (!line.isBlank() && !line.startsWith("#")) {
				articles.add(Arrays.copyOf(line.split("\t"), 8));
			}
		}
		articles.sort(Comparator.comparing((String[] a) -> a[0]).reversed());

		List<String[]> items = new ArrayList<>();
		if (setting.isEmpty()) {
			items.addAll(articles.subList(0, Math.min(30, articles.size())));
		}
		for (String term : setting.split(";")) {
			if (term.isEmpty()) {
				continue;
			}
			String[] t = term.split(":", -1);
			if (t.length != 3 || !(t[0].equals("category") || t[0].equals("friend") && t[1].startsWith("tw/"))) {
				return null;
			}
			int n = Integer.parseInt(t[2]);
			for (String[] a : articles) {
				if (n <= 0) {
					break;
				}
				boolean match = t[0].equals("category")
					? t[1].equals("normal") || t[1].equals(a[2])
					: Arrays.asList(a[3].split(",")).contains(t[1].substring(3));
				if (match) {
					items.add(a);
					n--;
				}
			}
		}

		StringBuilder out = new StringBuilder();
		out.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
			.append("<rdf:RDF xmlns=\"http://purl.org/rss/1.0/\" xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"")
			.append(" xmlns:dc=\"http://purl.org/dc/elements/1.1/\">\n")
			.append("<channel rdf:about=\"http://fenrenor.jp/\">\n<title>Fenrenor</title>\n<link>http://fenrenor.jp/</link>\n")
			.append("<description>Fenrenor</description>\n</channel>\n");
		for (String[] a : items) {
			String link = "http://fenrenor.jp/url/" + xml(a[4]);
			out.append("<item rdf:about=\"").append(link).append("\">\n")
				.append("<title>[").append(a[1]).append("link]").append(xml(a[6])).append("</title>\n")
				.append("<link>").append(link).append("</link>\n")
				.append("<description>").append(xml(a[7])).append("</description>\n")
				.append("<dc:subject>").append(xml(a[5])).append("</dc:subject>\n")
				.append("<dc:date>").append(a[0]).append("</dc:date>\n")
				.append("</item>\n");
		}
		return out.append("</rdf:RDF>\n").toString();
	}

	static String xml(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
