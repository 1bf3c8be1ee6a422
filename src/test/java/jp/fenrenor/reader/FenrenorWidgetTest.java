package jp.fenrenor.reader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FenrenorWidgetTest.ShadowWidgetManager.class)
public class FenrenorWidgetTest {

	/** Hands an update by provider to its widgets, as Android does (Robolectric leaves it a no-op). */
	@Implements(AppWidgetManager.class)
	public static class ShadowWidgetManager extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	final Application app = RuntimeEnvironment.getApplication();
	ShadowAppWidgetManager widgets;
	int widget;

	@Before
	public void setUp() {
		widgets = shadowOf(AppWidgetManager.getInstance(app));
		// The settings' defaults, as the app's first start leaves them.
		PreferenceManager.setDefaultValues(app, R.xml.setting, true);
	}

	static void cache() throws Exception {
		FenrenorTest.cache(0, FenrenorTest.item("[1250link]新型スマートフォン", "tech.example.com/phone.html", "", "IT・技術", "")
			+ FenrenorTest.item("[33link]冷え込む見込み", "news.example.com/weather.html", "", "", "")
			+ FenrenorTest.item("[7link]最後の記事", "info.example.com/", "", "", ""));
	}

	/** Places the widget: its provider starts the service, which Robolectric leaves to us to run. */
	View place() {
		widget = widgets.createWidget(FenrenorWidget.class, R.layout.widget);
		return run();
	}

	View run() {
		Robolectric.buildService(FenrenorWidgetService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		return widgets.getViewFor(widget);
	}

	View tap(View view, int id) {
		view.findViewById(id).performClick();
		return run();
	}

	static int background(View view) {
		ImageView image = view.findViewById(R.id.widget_background);
		return image.getDrawable() == null ? 0 : shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void widgetShowsTheHomeCacheInTurn() throws Exception {
		cache();
		View view = place();
		assertEquals("1250", FenrenorTest.text(view, R.id.news_linknum));
		assertEquals("新型スマートフォン", FenrenorTest.text(view, R.id.news_title));
		assertEquals(R.drawable.bg_widget_b50, background(view));

		// Seven seconds on, the alarm starts the service for the next item.
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(7001, alarm.triggerAtTime - System.currentTimeMillis(), 1000);
		app.startService(shadowOf(alarm.operation).getSavedIntent());
		view = run();
		assertEquals("冷え込む見込み", FenrenorTest.text(view, R.id.news_title));

		view.findViewById(R.id.news_title).performClick();
		assertEquals("http://fenrenor.jp/url/news.example.com/weather.html", shadowOf(app).getNextStartedActivity().getDataString());
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("setting_click", "source").commit();
		app.startService(shadowOf(alarm.operation).getSavedIntent());
		run().findViewById(R.id.news_title).performClick();
		assertEquals("http://info.example.com/", shadowOf(app).getNextStartedActivity().getDataString());
		view.findViewById(R.id.LinearLayout02).performClick();
		assertEquals(Fenrenor.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void upAndDownWrapAround() throws Exception {
		cache();
		View view = tap(place(), R.id.widget_up);
		assertEquals("最後の記事", FenrenorTest.text(view, R.id.news_title));
		view = tap(view, R.id.widget_down);
		assertEquals("新型スマートフォン", FenrenorTest.text(view, R.id.news_title));
		assertEquals("冷え込む見込み", FenrenorTest.text(tap(view, R.id.widget_down), R.id.news_title));
	}

	@Test
	public void noCacheAndTransparency() throws Exception {
		assertEquals("データがありません。更新してください。", FenrenorTest.text(place(), R.id.news_title));

		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("setting_widget_transparent", "80").commit();
		assertEquals(R.drawable.bg_widget_b80, background(tap(widgets.getViewFor(widget), R.id.widget_down)));
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("setting_widget_transparent", "100").commit();
		assertEquals(0, background(tap(widgets.getViewFor(widget), R.id.widget_down)));
	}
}
