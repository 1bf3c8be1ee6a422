package jp.fenrenor.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FenrenorServiceTest {

	final Application app = RuntimeEnvironment.getApplication();
	final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(app);

	/** Runs the service as Android would and waits for its thread to stop it. */
	void run(Intent intent) throws InterruptedException {
		FenrenorService service = Robolectric.buildService(FenrenorService.class, intent).create().startCommand(0, 1).get();
		for (int i = 0; i < 200 && !shadowOf(service).isStoppedBySelf(); i++) {
			Thread.sleep(50);
		}
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void timerRefreshesEveryCategory() throws Exception {
		Site.up();
		pref.edit().putString("setting_update", "30").commit();
		FenrenorTest.launch();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals("1", started.getStringExtra("set_only"));

		long now = System.currentTimeMillis();
		run(started);
		assertTrue(pref.getBoolean("update_pendingIntent", false));
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertTrue(alarm.getTriggerAtMs() - now >= 30 * 60 * 1000 && alarm.getTriggerAtMs() - now < 31 * 60 * 1000);
		assertFalse(app.getFileStreamPath("7rss.txt").exists());
		// With an alarm pending, a new start sets no second one.
		FenrenorTest.launch();
		assertNull(shadowOf(app).getNextStartedService());

		run(shadowOf(alarm.operation).getSavedIntent());
		for (int i = 0; i < 17; i++) {
			assertTrue(i + "rss.txt", app.getFileStreamPath(i + "rss.txt").exists());
		}
		String game = new String(Files.readAllBytes(app.getFileStreamPath("7rss.txt").toPath()), "UTF-8");
		assertTrue(game.contains("<dc:subject>ゲーム</dc:subject>") && !game.contains("ニュース総合"));

		pref.edit().putString("setting_update", "0").commit();
		FenrenorTest.launch();
		assertFalse(pref.getBoolean("update_pendingIntent", true));
	}
}
