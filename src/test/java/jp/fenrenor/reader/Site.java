package jp.fenrenor.reader;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Path;

/**
 * Test helper: brings up the news site's stand-in (stubs/FenrenorSite.java) once per JVM and points
 * the JVM's HTTP proxy at it, so the app's own http://fenrenor.jp/ addresses reach it.
 */
final class Site {

	static void up() throws Exception {
		if (System.getProperty("fenrenor.site.port") == null) {
			Process site = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"stubs/FenrenorSite.java", "0", "stubs/articles.tsv").redirectErrorStream(true).start();
			Runtime.getRuntime().addShutdownHook(new Thread(site::destroy));
			String port = new BufferedReader(new InputStreamReader(site.getInputStream())).readLine();
			System.setProperty("fenrenor.site.port", port);
		}
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", System.getProperty("fenrenor.site.port"));
	}

	/** The site unreachable: the proxy points at a port that nothing listens on. */
	static void down() throws Exception {
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		}
	}

	/** Runs the main looper until the loading thread has handed the list a new adapter. */
	static ListView loaded(Activity activity, Object before) throws InterruptedException {
		ListView list = activity.findViewById(R.id.news_list);
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (list.getAdapter() != null && list.getAdapter() != before) {
				return list;
			}
			Thread.sleep(50);
		}
		fail("the list was not loaded");
		return null;
	}
}
