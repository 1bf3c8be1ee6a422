package jp.fenrenor.reader;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen opened from the menu 設定. It shows R.xml.setting; the keys are read by the
 * other screens and services.
 */
public class Setting
	extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.setting);
	}
}
