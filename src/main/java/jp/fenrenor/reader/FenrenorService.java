/*
 * A service that keeps a chain of one-shot alarms, each of which restarts it, and refreshes every
 * column's cache file. onStart reads the interval in minutes, then on a worker thread sets the
 * next alarm and the update_pendingIntent flag that Fenrenor reads. Unless the start intent
 * carries set_only, it then downloads each column's query and overwrites its cache file. Every run
 * ends with stopSelf, including runs that fail.
 */
package jp.fenrenor.reader;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.FileOutputStream;

public class FenrenorService
		extends Service {

	private static final int CATEGORY_ID = 0;
	private static final int CATEGORY_QUERY = 1;
	private static final int CATEGORY_NAME = 2;

	/**
	 * The PendingIntent the alarm fires. Its intent has no set_only extra, so runs started by the
	 * alarm download.
	 */
	private PendingIntent alarmSender;
    private SharedPreferences pref;
    int now_category = 0;
    /**
     * Replaced in onStart by Category.setting, so columns 0 and 16 carry the user's queries.
     */
    public String[][] categories = new Category().categories;
    final String mode = "";

    @Override
    public IBinder onBind(Intent intent){
        return null;
    }

    @Override
	public void onStart(Intent intent, int startId) {
	    pref = PreferenceManager.getDefaultSharedPreferences(this);
		// Interval in minutes. A value of 0 or less turns periodic updates off.
		final int setting_update = Integer.valueOf(pref.getString("setting_update", ""));
		final Handler handler = new Handler();

	    // カテゴリ設定
	    categories = new Category().setting(pref);

		new Thread(new Runnable() {
		    public void run() {
			    // 定期更新の設定
				if (setting_update > 0) {
					handler.post(new Runnable() {
						public void run() {
			    			if (pref.getBoolean("debug_mode", false)) {
								Toast.makeText(FenrenorService.this, "サービスアラーム発行", Toast.LENGTH_SHORT).show();
							}
						}
					});
					// With an interval of 30, the alarm fires at now + 1,800,000 ms.
					long now = System.currentTimeMillis() + 1;
					// The same request code and intent give the same PendingIntent on every run.
					// AlarmManager.set then replaces the pending alarm rather than adding a second
					// one.
					alarmSender = PendingIntent.getService(
							FenrenorService.this, 0, new Intent(FenrenorService.this, FenrenorService.class), 0);
					AlarmManager alarm = (AlarmManager)getSystemService(ALARM_SERVICE);
					alarm.set(AlarmManager.RTC,(now + setting_update * 60 * 1000), alarmSender);

					SharedPreferences.Editor prefeditor = pref.edit();
					// Tells Fenrenor an alarm is pending, so it starts no second chain.
					prefeditor.putBoolean("update_pendingIntent", true);
					prefeditor.commit();
				} else {
					// No alarm is set. The cleared flag lets Fenrenor start a new chain later.
					SharedPreferences.Editor prefeditor = pref.edit();
					prefeditor.putBoolean("update_pendingIntent", false);
					prefeditor.commit();
				}

				try {
					// サービスアラームで呼び出された場合で、かつ定期更新する場合はキャッシュを上書きする
					if (setting_update > 0 && intent.getStringExtra("set_only") == null) {
						handler.post(new Runnable() {
							public void run() {
				    			if (pref.getBoolean("debug_mode", false)) {
									Toast.makeText(FenrenorService.this, "定期更新処理を実行", Toast.LENGTH_SHORT).show();
								}
							}
						});

						// Writes every column's cache under the file names Fenrenor reads. An
						// exception skips the remaining columns.
						for (int i=0; i<categories[CATEGORY_ID].length; i++) {
							String URL = "http://fenrenor.jp/?setting="+categories[CATEGORY_QUERY][i]+"&type=rss";
				    		WebAccess webAccess = new WebAccess();
							String rss_data = webAccess.http2data(URL);
					    	final String cache_file = i+"rss.txt";
							handler.post(new Runnable() {
								public void run() {
					    			if (pref.getBoolean("debug_mode", false)) {
										Toast.makeText(FenrenorService.this, cache_file, Toast.LENGTH_SHORT).show();
									}
								}
							});
							FileOutputStream output = openFileOutput(cache_file, MODE_PRIVATE);
							try {
								output.write(rss_data.getBytes());
							} finally {
								output.close();
							}
						}
					}
				} catch (final Exception e) {
					handler.post(new Runnable() {
		    			public void run() {
			    			if (pref.getBoolean("debug_mode", false)) {
								Toast.makeText(FenrenorService.this, e.toString(), Toast.LENGTH_SHORT).show();
							}
		    			}
		    		});

				}
				
				// Runs after both success and a caught exception, so each start ends the service
				// once the work is done.
				stopSelf();
			}
		}).start();
	}
}
