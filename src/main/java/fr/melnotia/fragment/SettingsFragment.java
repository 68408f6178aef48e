/*
 * Shows the general settings from an XML resource and reacts to two clicks. The "switch_night"
 * switch sets the app-wide AppCompat night mode from its stored value and recreates
 * MainActivity.fa so the new mode shows at once. The clear-alarm preference looks up
 * AlarmsFragment by the tag "AlarmFragmentTag" in MainActivity.fa's fragment manager and calls its
 * clearAlarm.
 */
package fr.melnotia.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatDelegate;

import fr.melnotia.R;
import fr.melnotia.activity.MainActivity;

public class SettingsFragment extends PreferenceFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.preferences);

		getActivity().setTitle(getString(R.string.action_settings));

		// The default preferences are where the "switch_night" preference stores its boolean.
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		Preference nightBtn = findPreference("switch_night");
		nightBtn.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				// Read at the click, once the switch has changed; a missing value counts as true,
				// which selects night mode.
				if (preferences.getBoolean("switch_night", true)) {
					AppCompatDelegate.setDefaultNightMode(
							AppCompatDelegate.MODE_NIGHT_YES);
					// setDefaultNightMode applies to activities created later, so recreating an
					// activity is what makes the change visible to it.
					MainActivity.fa.recreate();
				} else {
					AppCompatDelegate.setDefaultNightMode(
							AppCompatDelegate.MODE_NIGHT_NO);
					MainActivity.fa.recreate();
				}
				return true;
			}
		});

		Preference button = findPreference(getString(R.string.clear_alarm));

		button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				// This lookup works only if the alarm list fragment was added under this exact
				// tag.
				AlarmsFragment alarmsFragment= (AlarmsFragment)MainActivity.fa.getSupportFragmentManager().findFragmentByTag("AlarmFragmentTag");
				alarmsFragment.clearAlarm();
				return true;
			}
		});
	}

}
