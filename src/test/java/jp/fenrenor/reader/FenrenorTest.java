package jp.fenrenor.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class FenrenorTest {

	static final String ITEMS =
		item("[1250link]新型スマートフォン", "tech.example.com/phone.html", "画面が大きい。", "IT・技術", "2026-12-16T09:30:00+09:00")
		+ item("[33link]冷え込む見込み", "news.example.com/weather.html", "", "ニュース総合", "2026-12-15T18:00:00+09:00")
		+ "<item rdf:about=\"x\">\n<title>お知らせ</title>\n<link>http://fenrenor.jp/url/info.example.com/</link>\n</item>\n";

	static String item(String title, String path, String description, String subject, String date) {
		return "<item rdf:about=\"http://fenrenor.jp/url/" + path + "\">\n<title>" + title + "</title>\n"
			+ "<link>http://fenrenor.jp/url/" + path + "</link>\n<description>" + description + "</description>\n"
			+ "<dc:subject>" + subject + "</dc:subject>\n<dc:date>" + date + "</dc:date>\n</item>\n";
	}

	Application app;
	SharedPreferences pref;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		pref = PreferenceManager.getDefaultSharedPreferences(app);
		Site.up();
	}

	/** Writes a category's cache file as the site sends it, dated 12/16 09:30. */
	static void cache(int column, String items) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		FileOutputStream out = app.openFileOutput(column + "rss.txt", 0);
		out.write(("<rdf:RDF>\n" + items + "</rdf:RDF>\n").getBytes("UTF-8"));
		out.close();
		app.getFileStreamPath(column + "rss.txt").setLastModified(new GregorianCalendar(2026, 11, 16, 9, 30).getTimeInMillis());
	}

	/** Starts the launcher activity as the home screen does. */
	static Fenrenor launch() {
		Application app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return Robolectric.buildActivity(Fenrenor.class, launcher).setup().get();
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	static ListView menu(Fenrenor activity, int item) throws Exception {
		ListView list = activity.findViewById(R.id.news_list);
		Object before = list.getAdapter();
		shadowOf(activity).clickMenuItem(item);
		return Site.loaded(activity, before);
	}

	static ListView choose(Fenrenor activity, int category) throws Exception {
		ListView list = activity.findViewById(R.id.news_list);
		Object before = list.getAdapter();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(category);
		return Site.loaded(activity, before);
	}

	static String dialogTitle() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	@Test
	public void startShowsTheHomeCache() throws Exception {
		cache(0, ITEMS);
		Fenrenor activity = launch();
		ListView list = Site.loaded(activity, null);

		assertEquals("ホーム", text(activity.getWindow().getDecorView(), R.id.category));
		assertEquals("12/16 09:30更新", text(activity.getWindow().getDecorView(), R.id.update));
		assertEquals(3, list.getCount());
		View first = row(list, 0);
		assertEquals("1250", text(first, R.id.news_linknum));
		assertEquals("新型スマートフォン", text(first, R.id.news_title));
		assertEquals("tech.example.com/phone.html", text(first, R.id.news_link));
		assertEquals("IT・技術", text(first, R.id.news_subject));
		assertEquals("2026/12/16 09:30", text(first, R.id.news_date));
		assertEquals("", text(first, R.id.news_description));
		// 1000 links or more are drawn at 80%.
		TextView count = row(list, 1).findViewById(R.id.news_linknum);
		assertEquals(0.8f * count.getTextSize(), ((TextView) first.findViewById(R.id.news_linknum)).getTextSize(), 0.01f);
		// No "[Nlink]" and no date: count 0, empty title and date.
		View plain = row(list, 2);
		assertEquals("0", text(plain, R.id.news_linknum));
		assertEquals("", text(plain, R.id.news_title));
		assertEquals("", text(plain, R.id.news_date));

		pref.edit().putBoolean("setting_description", true).commit();
		assertEquals("画面が大きい。...", text(row(list, 0), R.id.news_description));
		assertEquals("", text(row(list, 1), R.id.news_description));
	}

	@Test
	public void startFetchesTheHomeListWithoutACache() throws Exception {
		ListView list = Site.loaded(launch(), null);

		assertEquals(10, list.getCount());
		assertEquals("新型スマートフォンが発表される", text(row(list, 0), R.id.news_title));
		assertTrue(new String(Files.readAllBytes(app.getFileStreamPath("0rss.txt").toPath()), "UTF-8").contains("[1250link]"));
	}

	@Test
	public void firstUpdateFetchesOverTheCache() throws Exception {
		cache(0, ITEMS);
		pref.edit().putBoolean("setting_first_update", true).commit();
		assertEquals(10, Site.loaded(launch(), null).getCount());
	}

	@Test
	public void refreshFetchesAnewAndShowsAConnectionError() throws Exception {
		cache(0, ITEMS);
		Fenrenor activity = launch();
		Site.loaded(activity, null);

		ListView list = menu(activity, 1);
		assertEquals(10, list.getCount());
		File file = app.getFileStreamPath("0rss.txt");
		assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("新しい駅が開業"));
		assertEquals(new java.text.SimpleDateFormat("MM/dd HH:mm").format(file.lastModified()) + "更新",
			text(activity.getWindow().getDecorView(), R.id.update));

		Site.down();
		try {
			menu(activity, 1);
			assertEquals("接続エラー", dialogTitle());
		} finally {
			Site.up();
		}
	}

	@Test
	public void chooseACategory() throws Exception {
		cache(0, ITEMS);
		cache(3, item("[45link]欧州で大雪", "world.example.com/snow.html", "", "国際", "2026-12-16T08:00:00+09:00"));
		Fenrenor activity = launch();
		Site.loaded(activity, null);

		activity.findViewById(R.id.category).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(17, shadowOf(dialog).getItems().length);
		assertEquals("おすすめニュース", shadowOf(dialog).getItems()[16]);
		ListView list = choose(activity, 3);
		assertEquals("国際", text(activity.getWindow().getDecorView(), R.id.category));
		assertEquals("欧州で大雪", text(row(list, 0), R.id.news_title));

		// The site is asked with the category's own query.
		shadowOf(activity).clickMenuItem(0);
		list = choose(activity, 7);
		assertEquals(1, list.getCount());
		assertEquals("ゲーム", text(row(list, 0), R.id.news_subject));

		// おすすめニュース needs a Twitter ID: a dialog, and nothing is loaded.
		shadowOf(activity).clickMenuItem(0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(16);
		assertEquals("TwitterのIDを設定してください", dialogTitle());
		assertSame(list.getAdapter(), ((ListView) activity.findViewById(R.id.news_list)).getAdapter());

		pref.edit().putString("twitter_id", " tanaka ").commit();
		shadowOf(activity).clickMenuItem(0);
		assertEquals(3, choose(activity, 16).getCount());
	}

	@Test
	public void settingsTakeEffectOnReturn() throws Exception {
		cache(0, ITEMS);
		Fenrenor activity = launch();
		ListView list = Site.loaded(activity, null);
		float title = ((TextView) row(list, 0).findViewById(R.id.news_title)).getTextSize();

		shadowOf(activity).clickMenuItem(2);
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Setting.class.getName(), started.intent.getComponent().getClassName());
		Setting setting = Robolectric.buildActivity(Setting.class, started.intent).setup().get();
		((ListPreference) setting.findPreference("setting_theme")).setValue("light_gray");
		((ListPreference) setting.findPreference("setting_fontsize")).setValue("1.5");
		((CheckBoxPreference) setting.findPreference("setting_description")).setChecked(true);
		((CheckBoxPreference) setting.findPreference("news")).setChecked(true);
		((CheckBoxPreference) setting.findPreference("game")).setChecked(true);
		((EditTextPreference) setting.findPreference("twitter_id")).setText("tanaka");
		setting.finish();

		Object before = list.getAdapter();
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
		View first = row(Site.loaded(activity, before), 0);
		assertEquals(1.5f * title, ((TextView) first.findViewById(R.id.news_title)).getTextSize(), 0.01f);
		assertEquals("画面が大きい。...", text(first, R.id.news_description));
		assertEquals(0xFFDCDCDC, ((ColorDrawable) activity.findViewById(R.id.main).getBackground()).getColor());
		assertEquals("category:news:10;category:game:10;", activity.categories[1][0]);
		assertEquals("friend:tw/tanaka:30;", activity.categories[1][16]);
	}

	@Test
	public void rowTapOpensPerSettingClick() throws Exception {
		cache(0, ITEMS);
		Fenrenor activity = launch();
		ListView list = Site.loaded(activity, null);

		list.performItemClick(row(list, 0), 0, 0);
		assertEquals("http://fenrenor.jp/url/tech.example.com/phone.html", shadowOf(activity).getNextStartedActivity().getDataString());
		pref.edit().putString("setting_click", "source").commit();
		list.performItemClick(row(list, 0), 0, 0);
		assertEquals("http://tech.example.com/phone.html", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void rowMenuReadsJumpsAndShares() throws Exception {
		cache(0, ITEMS);
		Fenrenor activity = launch();
		ListView list = Site.loaded(activity, null);
		String[] opened = new String[3];
		for (int i = 0; i < 3; i++) {
			list.showContextMenuForChild(list.getChildAt(0));
			AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
			shadowOf(menu).clickOnItem(i);
			Intent intent = shadowOf(activity).getNextStartedActivity();
			opened[i] = intent.getAction() + " " + (i < 2 ? intent.getDataString() : intent.getType() + " " + intent.getStringExtra(Intent.EXTRA_TEXT));
		}
		assertEquals(Intent.ACTION_VIEW + " http://tech.example.com/phone.html", opened[0]);
		assertEquals(Intent.ACTION_VIEW + " http://fenrenor.jp/url/tech.example.com/phone.html", opened[1]);
		assertEquals(Intent.ACTION_SEND + " text/plain [1250link]新型スマートフォン\nhttp://tech.example.com/phone.html\nhttp://fenrenor.jp/url/tech.example.com/phone.html", opened[2]);
	}

	@Test
	public void optionMenuOpensTheSiteAndTheStore() throws Exception {
		cache(0, ITEMS);
		Fenrenor activity = launch();
		Site.loaded(activity, null);

		shadowOf(activity).clickMenuItem(3);
		assertEquals("http://fenrenor.jp/", shadowOf(activity).getNextStartedActivity().getDataString());
		shadowOf(activity).clickMenuItem(4);
		assertEquals("market://details?id=jp.fenrenor.reader", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void sharedTextOpensItsCommentsPage() {
		Intent shared = new Intent(Intent.ACTION_SEND).setType("text/plain")
			.putExtra(Intent.EXTRA_TEXT, "面白い記事 https://www.example.com/a/b.html");
		Fenrenor activity = Robolectric.buildActivity(Fenrenor.class, shared).setup().get();
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("http://fenrenor.jp/url/www.example.com/a/b.html", opened.getDataString());
	}
}
