/*
 * Shows a preference screen whose entries are added from the R.xml.setting resource when the
 * activity is created.
 */
package jp.fenrenor.reader;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class Setting
	extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.setting);
	}
}
