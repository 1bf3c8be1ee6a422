/*
 * Drives the home-screen widget as a started service that shows one feed item per run. Each start
 * reads the saved feed file, parses it through WebAccess.rssParse, picks an item by index, and
 * pushes a RemoteViews update with the title, click targets and up/down buttons. The index moves
 * between runs in two ways: the widget_item_no preference and intent extras. Timed runs (loop
 * true) read the preference and schedule the next run seven seconds later, while button presses
 * carry their own index. The service stops itself after each update.
 */
package jp.fenrenor.reader;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FenrenorWidgetService extends Service {
	private SharedPreferences pref;
	/**
	 * Filled only when the feed file exists and parses; otherwise it stays empty and the widget
	 * shows the no-data message.
	 */
	ArrayList<WebAccess.RSS> rss_items = new ArrayList<WebAccess.RSS>();

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind, so the service is reached only through start
		// intents from the widget and the alarm.
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		//セッティングを読み出す。
		pref = PreferenceManager.getDefaultSharedPreferences(this);

		// These defaults apply when the intent has no extras: item 0, loop mode on and no button
		// to highlight; the saved index is not read in that case.
		int item_no = 0;
		Boolean loop = true;
		String user_action = "";
		if (intent.getExtras() != null) {
			// Extras carry strings, so the text is parsed here; a missing or non-"true" value
			// gives false.
			loop = Boolean.valueOf(intent.getExtras().getString("loop"));
			if (loop) {
				item_no = pref.getInt("widget_item_no", 0); //保存されている続きの記事番号。
			} else {
				// Button intents carry the target index as text; it may be -1 or one past the end,
				// which the wrap-around below corrects.
				item_no = Integer.valueOf(intent.getExtras().getString("item_no"));
				user_action = intent.getExtras().getString("user_action");
				if (pref.getBoolean("debug_mode", false)) {
					Toast.makeText(this, String.valueOf(item_no), Toast.LENGTH_SHORT).show();
				}
			}
		}

		RemoteViews widget_view = new RemoteViews(getPackageName(), R.layout.widget);
		ComponentName thisWidget = new ComponentName(this, FenrenorWidget.class);
		AppWidgetManager manager = AppWidgetManager.getInstance(this);

		//透明度を設定する。
		switch (Integer.valueOf(pref.getString("setting_widget_transparent", "50"))) {
		// Only 50, 80 and 100 change the background; any other stored value leaves the layout's
		// default image.
		case 50:
			widget_view.setInt(R.id.widget_background, "setImageResource", R.drawable.bg_widget_b50);
			break;
		case 80:
			widget_view.setInt(R.id.widget_background, "setImageResource", R.drawable.bg_widget_b80);
			break;
		case 100:
			widget_view.setInt(R.id.widget_background, "setImageResource", 0);
			break;
		}

		//押されたボタンを強調表示する。
		if (user_action.equals("up")) {
			widget_view.setImageViewResource(R.id.widget_up, R.drawable.bg_focus);
			// Pushed at once so the pressed button shows highlighted while the file is read and
			// parsed; the final update clears it.
			manager.updateAppWidget(thisWidget, widget_view);
		} else if (user_action.equals("down")) {
			widget_view.setImageViewResource(R.id.widget_down, R.drawable.bg_focus);
			manager.updateAppWidget(thisWidget, widget_view);
		}

		//保存済みのRSSファイルを読み込む。
		if (getFileStreamPath("0rss.txt").exists()) {
			try {
				WebAccess webAccess = new WebAccess();
				FileInputStream input = openFileInput("0rss.txt");

				//文字列に変換する。
				byte[] buffer = new byte[input.available()];
				// The buffer is sized from available() and filled with one read call; bytes are
				// decoded with the platform default charset.
				input.read(buffer);
				String rss_data = new String(buffer).trim();

				input.close();

				//rss, rdf (data parsing)
				rss_items = webAccess.rssParse(rss_data);
			} catch (Exception e) {
				// A read or parse failure is only logged, and the list keeps its earlier contents.
				e.printStackTrace();
			}
		}

		//何か入っていれば。
		if (rss_items.size() > 0) {

			//最大をチェックする。
			if (rss_items.size() <= item_no) {
				// With 5 items, index 5 wraps to 0 and index -1 wraps to 4, so both the loop and
				// the buttons cycle endlessly.
				item_no = 0; //最初へ。
			} else if (item_no < 0) { //これはuser_actionからのみ起こる。
				item_no = rss_items.size() - 1;
			}

			//取得したフォームに合わせて記事を表示する。
			WebAccess.RSS news = rss_items.get(item_no);

			// A title like "[12link]Headline" splits into the count "12" and "Headline"; titles
			// without that prefix set neither text view nor sizes here.
			Pattern p = Pattern.compile("^\\[(\\d+?)link\\](.+)", Pattern.DOTALL);
			Matcher m = p.matcher(news.getTitle());
			if (m.find()) {
				widget_view.setTextViewText(R.id.news_linknum, m.group(1));
				widget_view.setTextViewText(R.id.news_title, m.group(2));
				// Size is 0.8 times the layout dimension times the user's scale; a dimension of 20
				// with scale "1.5" gives 24.
				widget_view.setFloat(R.id.news_linknum, "setTextSize",
					(0.8F * getResources().getDimension(R.dimen.fontsize_news_linknum) *
							Float.valueOf(pref.getString("setting_widget_fontsize", "1"))));
				widget_view.setFloat(R.id.news_title, "setTextSize",
					(0.8F * getResources().getDimension(R.dimen.fontsize_news_title) *
							Float.valueOf(pref.getString("setting_widget_fontsize", "1"))));
			}

			//click動作
			String url = news.getLink();

			//動作を決定する。
			String setting_click = pref.getString("setting_click", "");
			// Any other setting, including the empty default, attaches no click action to the
			// title.
			if (setting_click.equals("fenrenor")) {
				PendingIntent directJump = PendingIntent.getActivity(
					this, 0, new Intent(Intent.ACTION_VIEW, Uri.parse(url)), 0);
				widget_view.setOnClickPendingIntent(R.id.news_title, directJump);
			} else if (setting_click.equals("source")) {
				// Rewrites a link that goes through the site's /url/ path into a direct http
				// address; links without that prefix pass through unchanged.
				String source_url = news.getLink().replaceAll("http[s]*://fenrenor.jp/url/", "http://");
				PendingIntent directJump = PendingIntent.getActivity(
					this, 0, new Intent(Intent.ACTION_VIEW, Uri.parse(source_url)), 0);
				widget_view.setOnClickPendingIntent(R.id.news_title, directJump);
			}
		} else {
			widget_view.setTextViewText(R.id.news_title, "データがありません。更新してください。");
		}

		//------------------------------------------------------------------
		//widgetのセットアップ。
		//------------------------------------------------------------------
		// アプリを開く。
		PendingIntent appStart = PendingIntent.getActivity(
			this, 0, new Intent(this, Fenrenor.class), 0);
		widget_view.setOnClickPendingIntent(R.id.LinearLayout02, appStart);

		//前の記事を見る。
		int up_item_no = item_no - 1;
		Intent widget_up_intent = new Intent(this, FenrenorWidgetService.class);
		// The index goes into the data URI because PendingIntents with the same request code are
		// matched by data, not extras; without it a press could reuse an older index.
		widget_up_intent.setData(Uri.parse("content://jp.fenrenor.FenrenorWidgetService/up" + String.valueOf(up_item_no)));
		widget_up_intent.putExtra("item_no", String.valueOf(up_item_no));
		widget_up_intent.putExtra("loop", "false");
		widget_up_intent.putExtra("user_action", "up");
		PendingIntent widget_up = PendingIntent.getService(
			this, 0, widget_up_intent,
			0);
		widget_view.setOnClickPendingIntent(R.id.widget_up, widget_up);

		//次の記事を見る。
		int down_item_no = item_no + 1; //次に備える。
		Intent widget_down_intent = new Intent(this, FenrenorWidgetService.class);
		widget_down_intent.setData(Uri.parse("content://jp.fenrenor.FenrenorWidgetService/down" + String.valueOf(down_item_no)));
		widget_down_intent.putExtra("item_no", String.valueOf(down_item_no));
		widget_down_intent.putExtra("loop", "false");
		widget_down_intent.putExtra("user_action", "down");
		PendingIntent widget_down = PendingIntent.getService(
			this, 0, widget_down_intent,
			0);
		widget_view.setOnClickPendingIntent(R.id.widget_down, widget_down);

		//7秒後に次の記事を展開する。
		if (loop) {
			// The incremented index is what gets saved, so the next timed run shows the following
			// item; button runs save the shown index as it is.
			item_no++; //次に備える。

			long now = System.currentTimeMillis() + 1;
			Intent refresh_intent = new Intent(this, FenrenorWidgetService.class);

			// One fixed URI means each reschedule reuses the same PendingIntent, so the alarm is
			// replaced rather than added again.
			refresh_intent.setData(Uri.parse("content://jp.fenrenor.FenrenorWidgetService/loop/"));
			refresh_intent.putExtra("loop", "true");

			PendingIntent alarmSender = PendingIntent.getService(this, 0, refresh_intent, 0);
			AlarmManager alarm = (AlarmManager)getSystemService(ALARM_SERVICE);

			// RTC alarms do not wake the device; the next run fires about seven seconds later and
			// reads widget_item_no.
			alarm.set(AlarmManager.RTC, 7000 + now, alarmSender);
		}

		//settingsに保存します。
		SharedPreferences.Editor prefeditor = pref.edit();
		// Saved for the next timed run, which reads it back at the top of onStart.
		prefeditor.putInt("widget_item_no", item_no);
		prefeditor.commit();

		//ボタンの強調表示を通常の状態に戻す。
		widget_view.setImageViewResource(R.id.widget_up, 0);
		widget_view.setImageViewResource(R.id.widget_down, 0);

		// This last push also clears the highlight set earlier; the service then stops until the
		// next intent arrives.
		manager.updateAppWidget(thisWidget, widget_view);
		stopSelf();
	}
}
