/*
 * Stand-in for the news site, for the tests and the start: as the app's HTTP proxy it answers
 * http://fenrenor.jp/?setting=S&type=rss with RSS 1.0 from stubs/articles.tsv. Each term of S
 * ("category:ID:N;", "friend:tw/USER:N;") gives up to N items, newest first, of that category
 * ("normal" is all) or recommended by USER; an empty S gives the newest 30. Else 404.
 * Run: java stubs/FenrenorSite.java PORT   (0 for any free port; it is printed)
 */
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class FenrenorSite {

	public static void main(String[] args) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			String address = exchange.getRequestURI().toString();
			String rss = address.matches("http://fenrenor\\.jp/\\?setting=((category:\\w+|friend:tw/\\w*):\\d{1,9};)*&type=rss")
				? answer(address.substring(28, address.indexOf('&')), Files.readAllLines(Path.of("stubs/articles.tsv"))) : null;
			byte[] body = (rss == null ? "Not Found" : rss).getBytes("UTF-8");
			exchange.sendResponseHeaders(rss == null ? 404 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		System.out.println(server.getAddress().getPort());
	}

	static String answer(String setting, List<String> lines) {
		List<String[]> articles = lines.stream().skip(1).map(line -> line.split("\t", -1)).sorted((a, b) -> b[0].compareTo(a[0])).toList();

		List<String[]> items = new ArrayList<>(setting.isEmpty() ? articles.subList(0, Math.min(30, articles.size())) : List.of());
		for (String term : setting.split(";")) {
			String[] t = term.split(":");
			int n = t.length == 3 ? Integer.parseInt(t[2]) : 0;
			for (String[] a : articles) {
				if (n > 0 && (t[0].equals("friend") ? ("," + a[3] + ",").contains("," + t[1].substring(3) + ",") : t[1].equals("normal") || t[1].equals(a[2]))) {
					items.add(a);
					n--;
				}
			}
		}

		String out = "<rdf:RDF xmlns=\"http://purl.org/rss/1.0/\" xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\">\n";
		for (String[] a : items) {
			String link = "http://fenrenor.jp/url/" + a[4];
			out += "<item rdf:about=\"" + link + "\">\n<title>[" + a[1] + "link]" + a[6] + "</title>\n<link>" + link + "</link>\n<description>"
				+ a[7] + "</description>\n<dc:subject>" + a[5] + "</dc:subject>\n<dc:date>" + a[0] + "</dc:date>\n</item>\n";
		}
		return out + "</rdf:RDF>\n";
	}
}
