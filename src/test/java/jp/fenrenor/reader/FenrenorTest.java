/*
 * Drives the reader app under Robolectric, with a local HTTP server set as the app's HTTP proxy so
 * that its requests to the site reach that server. Tests write per-column cache files named column
 * + "rss.txt", open the launcher activity, then poll until the list gets a new adapter, because
 * loading finishes off the main looper. The fields activity, list and shown carry state between
 * helpers: open() and menu() replace list, and shown holds the last adapter so that the next wait
 * needs a different one. Service and widget tests run FenrenorService and FenrenorWidgetService
 * directly, and read the scheduled alarm and the widget views from Robolectric shadows.
 */
package jp.fenrenor.reader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.appwidget.AppWidgetManager;
import android.content.*;
import android.graphics.*;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.*;
import android.view.View;
import android.widget.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import java.io.*;
import java.nio.file.Files;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class FenrenorTest {

	/**
	 * The title prefix [1250link] is shown split into link count 1250 and title 新型, and the path
	 * after /url/ in the link gives the source a.jp/b, as startShowsTheHomeCache checks.
	 */
	static final String ITEM = "<item><title>[1250link]新型</title><link>http://fenrenor.jp/url/a.jp/b</link>"
		+ "<description>概要</description><dc:subject>IT</dc:subject><dc:date>2026-12-16T09:30:00+09:00</dc:date></item>";

	final Application app = RuntimeEnvironment.getApplication();
	final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(app);
	Fenrenor activity;
	ListView list;
	/**
	 * The adapter that loaded() last returned; the next call waits until the list holds a
	 * different one.
	 */
	Object shown;

	@Before
	public void site() throws Exception {
		// The server starts once per JVM: the system property keeps its port across test
		// instances, and a shutdown hook ends the process.
		if (System.getProperty("site") == null) {
			Process site = new ProcessBuilder("java", "stubs/FenrenorSite.java", "0").start();
			Runtime.getRuntime().addShutdownHook(new Thread(site::destroy));
			// Port 0 lets the server take any free port, and its first output line is that port.
			System.setProperty("site", new Scanner(site.getInputStream()).nextLine());
		}
		// This is set again for every test, because refreshFetchesAnewOrShowsAConnectionError
		// points the proxy at port 1.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", System.getProperty("site"));
	}

	void cache(int column, String items) throws Exception {
		File file = app.getFileStreamPath(column + "rss.txt");
		Files.writeString(file.toPath(), items);
		// GregorianCalendar counts months from zero, so 11 matches the 12/16 09:30 that the header
		// shows for the file's time.
		file.setLastModified(new GregorianCalendar(2026, 11, 16, 9, 30).getTimeInMillis());
	}

	String read(int column) throws Exception {
		return Files.readString(app.getFileStreamPath(column + "rss.txt").toPath());
	}

	ListView open() throws Exception {
		// Uses the package's launcher intent, so the activity starts as it would from the home
		// screen.
		activity = Robolectric.buildActivity(Fenrenor.class, app.getPackageManager().getLaunchIntentForPackage("jp.fenrenor.reader")).setup().get();
		return loaded();
	}

	/** Waits for the loading thread to hand the list a new adapter. */
	ListView loaded() throws Exception {
		list = activity.findViewById(R.id.news_list);
		// Makes up to 200 tries 50 ms apart, about 10 s. Each try idles the main looper so work
		// posted by the loader runs. On timeout it returns whatever adapter is there rather than
		// failing.
		for (int i = 0; i < 200 && (list.getAdapter() == null || list.getAdapter() == shown); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		shown = list.getAdapter();
		return list;
	}

	/**
	 * Clicks the option item at that index, then picks each given index in the newest alert dialog
	 * in turn, and waits for the reload.
	 */
	ListView menu(int item, int... category) throws Exception {
		shadowOf(activity).clickMenuItem(item);
		for (int c : category) {
			dialog().clickOnItem(c);
		}
		return loaded();
	}

	static ShadowAlertDialog dialog() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
	}

	static String text(View view, int... ids) {
		String text = "";
		for (int id : ids) {
			// Each text gets a trailing bar, so an empty TextView shows as an empty field, as in
			// "0||L||||".
			text += ((TextView) view.findViewById(id)).getText() + "|";
		}
		return text;
	}

	View row(int position) {
		// Rows are built fresh from the adapter, so a preference changed after loading, such as
		// setting_description, shows without a reload.
		return list.getAdapter().getView(position, null, list);
	}

	String opened() {
		// Each call removes the most recently started activity, so consecutive calls read the
		// starts newest first.
		return shadowOf(app).getNextStartedActivity().getDataString();
	}

	/** The start (README): the home list from the site, saved as target/screen.png. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void start() throws Exception {
		// With no cache file, the home list comes from the server, five rows here.
		assertEquals(5, open().getCount());
		View screen = activity.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		picture.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream("target/screen.png"));
	}

	@Test
	public void startShowsTheHomeCache() throws Exception {
		// Only the extra item that has a link becomes a row, with link count 0 and an empty title.
		// The one with just a title is dropped, which leaves 2 rows.
		cache(0, ITEM + "<item a><title>x</title></item><item a><title>告知</title><link>L</link></item>");
		assertEquals(2, open().getCount());
		assertEquals("ホーム|12/16 09:30更新|", text(activity.findViewById(R.id.main), R.id.category, R.id.update));
		int[] ids = {R.id.news_linknum, R.id.news_title, R.id.news_link, R.id.news_subject, R.id.news_date, R.id.news_description};
		assertEquals("1250|新型|a.jp/b|IT|2026/12/16 09:30||", text(row(0), ids));
		assertEquals("0||L||||", text(row(1), ids));
		// Turning setting_description on makes a freshly built row show the description with "..."
		// appended.
		pref.edit().putBoolean("setting_description", true).commit();
		assertEquals("概要...|", text(row(0), R.id.news_description));

		// With setting_first_update on, opening fetches from the server although a cache exists.
		pref.edit().putBoolean("setting_first_update", true).commit();
		assertEquals(5, open().getCount());
	}

	@Test
	public void refreshFetchesAnewOrShowsAConnectionError() throws Exception {
		cache(0, ITEM);
		open();
		// Menu item 1 fetches again, and the result overwrites column 0's cache file.
		assertEquals(5, menu(1).getCount());
		assertTrue(read(0).contains("新しい駅"));
		// Nothing listens on port 1, so the fetch fails and a 接続エラー dialog appears.
		System.setProperty("http.proxyPort", "1");
		menu(1);
		assertEquals("接続エラー", dialog().getTitle());
	}

	@Test
	public void chooseACategory() throws Exception {
		cache(7, ITEM);
		open();
		// Category 7 shows its cached file; category 3 has no cache and comes from the server.
		menu(0, 7);
		// The category dialog offers 17 choices, indexes 0 to 16.
		assertEquals(17, dialog().getItems().length);
		assertEquals("新型|", text(row(0), R.id.news_title));
		menu(0, 3);
		assertEquals("欧州で大雪|", text(row(0), R.id.news_title));

		// Choosing index 16 with no twitter_id only shows a dialog asking for it and loads
		// nothing, so menu() would wait in vain here.
		shadowOf(activity).clickMenuItem(0);
		dialog().clickOnItem(16);
		assertEquals("TwitterのIDを設定してください", dialog().getTitle());
		pref.edit().putString("twitter_id", "tanaka").commit();
		// With an ID set, the list holds the items that user recommends, two here.
		assertEquals(2, menu(0, 16).getCount());
	}

	@Test
	public void settingsTakeEffectOnReturn() throws Exception {
		cache(0, ITEM);
		open();
		shadowOf(activity).clickMenuItem(2);
		// Menu item 2 starts Setting for a result; the test builds that activity from the captured
		// intent and changes preferences through its widgets.
		Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
		Setting setting = Robolectric.buildActivity(Setting.class, started).setup().get();
		((ListPreference) setting.findPreference("setting_theme")).setValue("light_gray");
		((ListPreference) setting.findPreference("setting_fontsize")).setValue("1.5");
		for (String key : new String[] {"setting_description", "game"}) {
			((CheckBoxPreference) setting.findPreference(key)).setChecked(true);
		}

		// Delivering the result makes the activity apply the new theme, font size and categories
		// and reload the list.
		shadowOf(activity).receiveResult(started, 0, null);
		loaded();
		assertEquals("概要...|", text(row(0), R.id.news_description));
		// The base title size of 16, scaled by the chosen 1.5, gives 24.
		assertEquals(16 * 1.5, ((TextView) row(0).findViewById(R.id.news_title)).getTextSize(), 0.1);
		assertEquals(0xFFDCDCDC, ((ColorDrawable) activity.findViewById(R.id.main).getBackground()).getColor());
		// Checking game adds the term "category:game:10;", in the format the site request uses.
		assertEquals("category:game:10;", activity.categories[1][0]);
	}

	@Test
	public void rowTapAndRowMenuOpenTheItem() throws Exception {
		cache(0, ITEM);
		open().performItemClick(null, 0, 0);
		pref.edit().putString("setting_click", "source").commit();
		list.performItemClick(null, 0, 0);
		assertEquals("http://a.jp/b http://fenrenor.jp/url/a.jp/b", opened() + " " + opened());

		// Context menu items 0, 1 and 2 are picked in turn. Read newest first, item 2 shared the
		// title and both URLs as text, item 1 opened the site page, and item 0 opened the source.
		for (int i = 0; i < 3; i++) {
			list.showContextMenuForChild(list.getChildAt(0));
			dialog().clickOnItem(i);
		}
		assertEquals("[1250link]新型\nhttp://a.jp/b\nhttp://fenrenor.jp/url/a.jp/b", shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("http://fenrenor.jp/url/a.jp/b http://a.jp/b", opened() + " " + opened());
	}

	@Test
	public void optionMenuOpensTheSiteAndTheStore() throws Exception {
		open();
		shadowOf(activity).clickMenuItem(3);
		shadowOf(activity).clickMenuItem(4);
		// Read newest first, option item 4 opened the store page and item 3 the site.
		assertEquals("market://details?id=jp.fenrenor.reader http://fenrenor.jp/", opened() + " " + opened());
	}

	@Test
	public void sharedTextOpensItsCommentsPage() throws Exception {
		// A shared text opens the site page for the first URL in it: the scheme is dropped, the
		// rest follows /url/, and the address uses http.
		Robolectric.buildActivity(Fenrenor.class, new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "記事 https://e.jp/a")).setup();
		assertEquals("http://fenrenor.jp/url/e.jp/a", opened());
		// An intent with extras but no shared text still shows the home list from the server.
		activity = Robolectric.buildActivity(Fenrenor.class, new Intent().putExtra("a", 1)).setup().get();
		assertEquals(5, loaded().getCount());
	}

	void run(Intent intent) throws Exception {
		// Runs the service for the intent and waits up to about 10 s for it to stop itself.
		Service service = Robolectric.buildService(FenrenorService.class, intent).create().startCommand(0, 1).get();
		for (int i = 0; i < 200 && !shadowOf(service).isStoppedBySelf(); i++) {
			Thread.sleep(50);
		}
	}

	Intent alarm(int after) {
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
		// The alarm must fire about `after` ms from now, within 1 s; the intent its PendingIntent
		// carries is returned for the test to run.
		assertEquals(after, alarm.getTriggerAtMs() - System.currentTimeMillis(), 1000);
		return shadowOf(alarm.operation).getSavedIntent();
	}

	@Test
	public void timerRefreshesEveryCategory() throws Exception {
		pref.edit().putString("setting_update", "30").commit();
		open();
		Intent started = shadowOf(app).getNextStartedService();
		// With a 30-minute interval, opening starts the service with set_only "1". That run only
		// schedules the alarm, so 7rss.txt is not fetched yet.
		assertEquals("1", started.getStringExtra("set_only"));
		run(started);
		assertTrue(pref.getBoolean("update_pendingIntent", false));
		assertFalse(app.getFileStreamPath("7rss.txt").exists());

		// The alarm fires 30 × 60000 ms later, and running its intent refreshes the categories,
		// filling column 7.
		run(alarm(30 * 60000));
		assertTrue(read(7).contains("人気RPG"));

		// An interval of 0 turns the timer off, so after reopening the update_pendingIntent flag
		// is false.
		pref.edit().putString("setting_update", "0").commit();
		open();
		assertFalse(pref.getBoolean("update_pendingIntent", true));
	}

	/** Android's update by provider, left undone by Robolectric. */
	@Implements(AppWidgetManager.class)
	public static class Widgets extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			// Forwards to the per-id overload for every widget of the provider, so the shadow
			// records the views for widget id 1.
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	/**
	 * Taps a widget button unless the view is null, then runs FenrenorWidgetService with the
	 * service intent the app last started, and returns the views widget 1 now shows.
	 */
	View widget(View view, int tapped) {
		if (view != null) {
			view.findViewById(tapped).performClick();
		}
		Robolectric.buildService(FenrenorWidgetService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(1);
	}

	@Test
	@Config(shadows = Widgets.class)
	public void widgetShowsTheHomeCacheInTurn() throws Exception {
		// The two cached items differ only in title and link count, so the text shown tells which
		// item the widget is on.
		cache(0, ITEM + ITEM.replace("[1250link]新型", "[33link]次"));
		// Loads the preference defaults that the widget reads; with them the background is
		// bg_widget_b50.
		PreferenceManager.setDefaultValues(app, R.xml.setting, true);
		shadowOf(AppWidgetManager.getInstance(app)).createWidget(FenrenorWidget.class, R.layout.widget);
		View view = widget(null, 0);
		assertEquals("1250|新型|", text(view, R.id.news_linknum, R.id.news_title));
		assertEquals(R.drawable.bg_widget_b50, shadowOf(((ImageView) view.findViewById(R.id.widget_background)).getDrawable()).getCreatedFromResId());
		view.findViewById(R.id.news_title).performClick();
		assertEquals("http://fenrenor.jp/url/a.jp/b", opened());

		// The widget schedules an alarm about 7 s ahead, and starting its intent moves on to the
		// next item.
		app.startService(alarm(7000));
		view = widget(null, 0);
		assertEquals("次|", text(view, R.id.news_title));
		// With two items, down and up each switch to the other one.
		view = widget(view, R.id.widget_down);
		assertEquals("新型|", text(view, R.id.news_title));
		view = widget(view, R.id.widget_up);
		assertEquals("次|", text(view, R.id.news_title));

		// Once the cache file is deleted, the widget asks for an update instead of showing an
		// item.
		app.getFileStreamPath("0rss.txt").delete();
		assertEquals("データがありません。更新してください。|", text(widget(view, R.id.widget_up), R.id.news_title));
	}
}
