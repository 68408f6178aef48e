/*
 * Covers the main screen's tabs, menu and floating buttons, the settings pane and the user's own
 * profile screen, each run against BackendStub from a logged-in MainActivity. The tests drive the
 * UI through Robolectric shadows: they click menu items, call preference click listeners directly,
 * and read started activities, toasts and SQLite. dayMode undoes the global night mode that one
 * test changes.
 */
package fr.melnotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import fr.melnotia.activity.LoginActivity;
import fr.melnotia.activity.MainActivity;
import fr.melnotia.activity.SearchableActivity;
import fr.melnotia.activity.SetProfileFragment;
import fr.melnotia.fragment.ProfileFragment;
import fr.melnotia.fragment.SettingsFragment;
import fr.melnotia.receiver.AlarmReceiver;
import fr.melnotia.singleton.SQLite;
import stubs.BackendStub;

/** The main screen, the settings and the user's own profile. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends OlyTestBase {

    @After
    public void dayMode() {
        // The default night mode is static, so without this reset the settings test would leave
        // later tests in night or day mode.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    private static String started(MainActivity main) {
        // getNextStartedActivity removes the intent it returns, so each call moves on to the next
        // started activity.
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void mainScreenShowsBothTabsAndItsMenu() throws Exception {
        String token = loggedIn("mainuser");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, mainIntent(token, "mainuser")).setup().get();
        // Starting the screen asks for the microphone first.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // At start the alarm tab shows and the contacts tab is hidden.
        assertFalse(main.getSupportFragmentManager().findFragmentByTag("AlarmFragmentTag").isHidden());
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("ContactsFragmentTag").isHidden());
        // fab_add_alarm and fab_mic are static fields on MainActivity, read here without an
        // instance.
        assertEquals(View.VISIBLE, MainActivity.fab_add_alarm.getVisibility());
        assertEquals(View.GONE, MainActivity.fab_mic.getVisibility());

        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
        // Selecting tab 1 shows the contacts fragment, hides the alarm fragment and brings up the
        // mic button; the switch is awaited.
        await(() -> main.getSupportFragmentManager().findFragmentByTag("AlarmFragmentTag").isHidden());
        assertFalse(main.getSupportFragmentManager().findFragmentByTag("ContactsFragmentTag").isHidden());
        assertEquals(View.VISIBLE, MainActivity.fab_mic.getVisibility());

        shadowOf(main).clickMenuItem(R.id.action_search);
        assertEquals(SearchableActivity.class.getName(), started(main));
        shadowOf(main).clickMenuItem(R.id.action_profile);
        // peek leaves the intent in place, so started can still consume it on the next line.
        assertEquals(token, shadowOf(main).peekNextStartedActivity().getStringExtra("auth_token"));
        assertEquals(SetProfileFragment.class.getName(), started(main));
        shadowOf(main).clickMenuItem(R.id.action_settings);
        // Settings are a framework fragment, looked up through getFragmentManager rather than the
        // support manager.
        await(() -> main.getFragmentManager().findFragmentById(R.id.settings_container) instanceof SettingsFragment);
        assertEquals(View.VISIBLE, main.findViewById(R.id.settings_container).getVisibility());
        // Back closes the settings pane and hides its container.
        main.onBackPressed();
        await(() -> main.findViewById(R.id.settings_container).getVisibility() == View.GONE);
    }

    @Test
    public void settingsClearTheAlarmsAndFollowTheNightSwitch() throws Exception {
        String token = loggedIn("sleeper");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, mainIntent(token, "sleeper")).setup().get();
        // The picker is confirmed at its default time, which leaves one alarm.
        MainActivity.fab_add_alarm.performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> SQLite.getInstance(context).loadAlarm().getCount() == 1);
        shadowOf(main).clickMenuItem(R.id.action_settings);
        await(() -> main.getFragmentManager().findFragmentById(R.id.settings_container) != null);
        SettingsFragment settings = (SettingsFragment) main.getFragmentManager().findFragmentById(R.id.settings_container);

        // Offline nothing is cleared
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be restored after the offline check.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Preference clear = settings.findPreference(main.getString(R.string.clear_alarm));
        // The listener is called directly, as a click on the preference would call it.
        clear.getOnPreferenceClickListener().onPreferenceClick(clear);
        await(() -> main.getString(R.string.no_connection).equals(ShadowToast.getTextOfLatestToast()));
        // Offline, a no_connection toast shows and the stored alarm stays.
        assertEquals(1, SQLite.getInstance(context).loadAlarm().getCount());
        shadowOf(connectivity).setActiveNetworkInfo(network);

        clear.getOnPreferenceClickListener().onPreferenceClick(clear);
        await(() -> BackendStub.accounts.get("sleeper").alarms.isEmpty());
        await(() -> main.getString(R.string.cleared).equals(ShadowToast.getTextOfLatestToast()));
        // Two toasts in all: no_connection while offline, then cleared.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(0, SQLite.getInstance(context).loadAlarm().getCount());
        // The list, SQLite and the server are all empty, and the empty-list text shows.
        assertEquals(0, ((RecyclerView) main.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.alarm_text).getVisibility());
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // No schedule for AlarmReceiver is left behind.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            assertFalse(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(AlarmReceiver.class.getName()));
        }

        // The switch has changed when its click listener runs
        SwitchPreference night = (SwitchPreference) settings.findPreference("switch_night");
        night.setChecked(true);
        night.getOnPreferenceClickListener().onPreferenceClick(night);
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        night.setChecked(false);
        night.getOnPreferenceClickListener().onPreferenceClick(night);
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void profileSendsChangesAndLogsOut() throws Exception {
        String token = loggedIn("profiled");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, mainIntent(token, "profiled")).setup().get();
        // Waits for the friends load that the main screen starts, one row, before the profile
        // screen opens.
        await(() -> SQLite.getInstance(context).loadFriend().getCount() == 1);
        SetProfileFragment profile = Robolectric.buildActivity(SetProfileFragment.class,
                new Intent().putExtra("auth_token", token)).setup().get();

        // Writing a preference is by itself what sends it; no button is pressed.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("preference_email", "p@example.org").commit();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("preference_phone", "0612").commit();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("preference_region", "Lyon").commit();
        BackendStub.Account account = BackendStub.accounts.get("profiled");
        // All three fields reach the account, each key going to its own field, with region going
        // to town.
        await(() -> "p@example.org".equals(account.email) && "0612".equals(account.phone) && "Lyon".equals(account.town));

        // The profile screen hosts ProfileFragment at android.R.id.content.
        ProfileFragment fragment = (ProfileFragment) profile.getFragmentManager().findFragmentById(android.R.id.content);
        Preference logout = fragment.findPreference(profile.getString(R.string.logout));
        logout.getOnPreferenceClickListener().onPreferenceClick(logout);
        // Logging out finishes the profile screen, and the test waits for that before checking.
        await(profile::isFinishing);
        // The session is ended on the server, the OlySec preferences are emptied and the stored
        // friends are dropped.
        assertFalse(BackendStub.sessions.containsKey(token));
        assertTrue(context.getSharedPreferences("OlySec", Context.MODE_PRIVATE).getAll().isEmpty());
        assertEquals(0, SQLite.getInstance(context).loadFriend().getCount());
        // Logging out opens LoginActivity and finishes the main screen too.
        assertEquals(LoginActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void logOutEndsWhenTheProfileScreenClosesFirst() throws Exception {
        String token = loggedIn("leaver");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, mainIntent(token, "leaver")).setup().get();
        ActivityController<SetProfileFragment> profile = Robolectric.buildActivity(SetProfileFragment.class,
                new Intent().putExtra("auth_token", token)).setup();
        ProfileFragment fragment = (ProfileFragment) profile.get().getFragmentManager().findFragmentById(android.R.id.content);
        Preference logout = fragment.findPreference(profile.get().getString(R.string.logout));
        logout.getOnPreferenceClickListener().onPreferenceClick(logout);
        profile.pause().stop().destroy();
        // The logout still finishes main, which then starts LoginActivity itself.
        await(main::isFinishing);
        assertFalse(BackendStub.sessions.containsKey(token));
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
