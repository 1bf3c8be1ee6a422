/*
 * Fetches text over HTTP and turns RSS or RDF text into a list of RSS items using regular
 * expressions rather than an XML parser. http2data returns a page body as a string. rssParse
 * splits that text into item blocks and keeps only those with both a title and a link. RSS is an
 * inner class, so items are created through a WebAccess instance.
 */
package jp.fenrenor.reader;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

//RSS読み込み。
public class WebAccess {
	public String http2data(String url_string) throws Exception {
		// The body is read in 1024-byte chunks until read returns 0 or -1, then decoded whole with
		// the platform default charset.
		byte[] data = new byte[1024];
		HttpURLConnection c = null;
		InputStream in = null;
		ByteArrayOutputStream out = null;
		try {
			URL url = new URL(url_string);
			c = (HttpURLConnection) url.openConnection();
			c.setRequestMethod("GET");
			c.connect();

			in = c.getInputStream();
			out = new ByteArrayOutputStream();
			while(true) {
				int size = in.read(data);
				if (size <= 0) {
					break;
				} else {
					out.write(data, 0, size);
				}
			}
			out.close();
			in.close();
			c.disconnect();
			return new String(out.toByteArray());
		} catch (Exception e) {
			// On any failure, closes whatever was opened, ignores errors from closing, and
			// rethrows the original exception to the caller.
			try {
				if (c != null) {c.disconnect();}
				if (in != null) {in.close();}
				if (out != null) {out.close();}
			} catch (Exception e1) {}
			throw e;
		}
	}

	/**
	 * Every field starts as an empty string, so getters return "" for parts that a feed item
	 * lacked.
	 */
	public class RSS {
		private String title = "";
		private String link = "";
		private String description = "";
		private String subject = "";
		private String date = ""; //dcで設定した"date"
		public void setTitle(String value) {
			title = value;
		}
		public void setLink(String value) {
			link = value;
		}
		public void setDescription(String value) {
			description = value;
		}
		public void setSubject(String value) {
			subject = value;
		}
		public void setDate(String value) {
			date = value;
		}
		public String getTitle() {
			return title;
		}
		public String getLink() {
			return link;
		}
		public String getDescription() {
			return description;
		}
		public String getSubject() {
			return subject;
		}
		public String getDate() {
			return date;
		}
	}

	public ArrayList<RSS> rssParse(String rss_data) throws Exception {
		ArrayList<RSS> rss_items = new ArrayList<RSS>();

		// Non-greedy with DOTALL, so each item block is matched separately even across lines;
		// empty input gives an empty list.
		Pattern p = Pattern.compile("<item.*?>(.+?)</item>", Pattern.DOTALL);

		Matcher m = p.matcher(rss_data);
		while (m.find()) {
			RSS rss_item = new RSS();

			Matcher m2title = Pattern.compile("<title>(.+?)</title>", Pattern.DOTALL).matcher(m.group(1));
			if (m2title.find()) { //titleがあるのは必須。
				rss_item.setTitle(m2title.group(1));

				//descriptionがあるのははず。
				Matcher m2description = Pattern.compile("<description>(.+?)</description>").matcher(m.group(1));
				if (m2description.find()) {
					rss_item.setDescription(m2description.group(1));
				} else {
					//なければ、つっ込むけど。
					rss_item.setDescription("");
				}

				// Items without a link are dropped even when they have a title.
				Matcher m2link = Pattern.compile("<link>(.+?)</link>").matcher(m.group(1));
				if (m2link.find()) {
					rss_item.setLink(m2link.group(1));

					//subjectがあるはず。
					Matcher m2subject = Pattern.compile("<dc:subject>(.+?)</dc:subject>").matcher(m.group(1));
					if (m2subject.find()) {
						rss_item.setSubject(m2subject.group(1));
					}

					//dataがあるのは当然。
					Matcher m2date = Pattern.compile("<dc:date>(.+?)</dc:date>").matcher(m.group(1));
					if (m2date.find()) {
						rss_item.setDate(m2date.group(1));
					}

					//結果を入れる。
					rss_items.add(rss_item);
				}
			}
		}

		return rss_items;
	}
}
