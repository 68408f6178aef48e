/*
 * Hosts the alarms and friends fragments under two tabs and lays the settings screen over them.
 * onCreate publishes itself and three widgets through static fields. It adds both fragments only
 * when none are found by tag, then shows one and hides the other by tab position. The settings
 * fragment lives in the platform FragmentManager's back stack, and a listener keeps its container
 * visible exactly while entries exist. When AlarmsFragment reports a change through
 * OnAlarmListener, the friends list is reloaded with the stored token.
 */
package fr.melnotia.activity;

import android.Manifest;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import fr.melnotia.R;
import fr.melnotia.fragment.AlarmsFragment;
import fr.melnotia.fragment.ContactsFragment;
import fr.melnotia.fragment.SettingsFragment;

/**
 * Main screen: the alarms and the friends, one tab each, with the + and microphone buttons.
 */
public class MainActivity extends AppCompatActivity implements AlarmsFragment.OnAlarmListener {

    // Read by the fragments, the settings, the profile and the suggestion provider
    public static MainActivity fa;
    /**
     * These are reassigned in every onCreate, so they point at the views of the latest instance.
     */
    public static FloatingActionButton fab_add_alarm;
    public static FloatingActionButton fab_mic;
    public static TextView timeRemaining;

    private AlarmsFragment alarmsFragment;
    private ContactsFragment contactsFragment;
    private View settingsContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        fa = this;

        // Taken before the fragments make their views, which bind these widgets
        fab_add_alarm = (FloatingActionButton) findViewById(R.id.fab_add_alarm);
        fab_mic = (FloatingActionButton) findViewById(R.id.fab_mic);
        timeRemaining = (TextView) findViewById(R.id.timeRemaining);

        // Recording a message needs the microphone, asked at run time from API 23
        if (Build.VERSION.SDK_INT >= 23 && ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 1);
        }

        // Both fragments are added once and kept; a tab shows one and hides the other
        alarmsFragment = (AlarmsFragment) getSupportFragmentManager().findFragmentByTag("AlarmFragmentTag");
        contactsFragment = (ContactsFragment) getSupportFragmentManager().findFragmentByTag("ContactsFragmentTag");
        // Both fragments are added in one transaction, so finding the alarms tag after a
        // re-creation means the pair already exists and is reused, not added twice.
        if (alarmsFragment == null) {
            alarmsFragment = new AlarmsFragment();
            contactsFragment = new ContactsFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, alarmsFragment, "AlarmFragmentTag")
                    .add(R.id.container, contactsFragment, "ContactsFragmentTag")
                    .commit();
        }
        // The tab listener is attached only after the tabs are added, so the first tab's automatic
        // selection never reaches it; this call sets the matching fragment and buttons by hand.
        showTab(0);

        TabLayout tabs = (TabLayout) findViewById(R.id.tabs);
        tabs.addTab(tabs.newTab().setText(R.string.alarms));
        tabs.addTab(tabs.newTab().setText(R.string.friends));
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Position 0 is alarms; any other position is treated as friends.
                showTab(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // The settings cover the main screen while they are on the back stack
        settingsContainer = findViewById(R.id.settings_container);
        getFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // Any entry on the back stack means the settings are open.
                showSettings(getFragmentManager().getBackStackEntryCount() > 0);
            }
        });
        // Sets the starting state, which matters when a re-created activity gets its settings
        // entry back on the back stack.
        showSettings(getFragmentManager().getBackStackEntryCount() > 0);
    }

    /**
     * Each call runs its own transaction and swaps the floating buttons: the + button for alarms,
     * the microphone for friends.
     */
    private void showTab(int position) {
        if (position == 0) {
            getSupportFragmentManager().beginTransaction().show(alarmsFragment).hide(contactsFragment).commit();
            fab_add_alarm.setVisibility(View.VISIBLE);
            fab_mic.setVisibility(View.GONE);
        } else {
            getSupportFragmentManager().beginTransaction().show(contactsFragment).hide(alarmsFragment).commit();
            fab_add_alarm.setVisibility(View.GONE);
            fab_mic.setVisibility(View.VISIBLE);
        }
    }

    private void showSettings(boolean shown) {
        settingsContainer.setVisibility(shown ? View.VISIBLE : View.GONE);
        if (!shown) {
            setTitle(R.string.app_name);
        }
    }

    @Override
    public void onBackPressed() {
        // Back leaves the settings first
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * An alarm was created, switched, deleted or cleared: the friends list, which shows the
     * user's own next alarm too, is loaded again.
     */
    @Override
    public void onAlarmCreated() {
        // The token is read from the OlySec store rather than from the intent, so it is null when
        // no login was saved.
        contactsFragment.reloadFriend(getSharedPreferences("OlySec", Context.MODE_PRIVATE).getString("cookie", null));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_search:
                startActivity(new Intent(this, SearchableActivity.class));
                return true;
            case R.id.action_profile:
                Intent intent = new Intent(this, SetProfileFragment.class);
                // Passes on the token this screen received from the login screen.
                intent.putExtra("auth_token", getIntent().getStringExtra("auth_token"));
                startActivity(intent);
                return true;
            case R.id.action_settings:
                // replace plus addToBackStack means that Back, through the listener above, closes
                // the settings again.
                getFragmentManager().beginTransaction().replace(R.id.settings_container, new SettingsFragment())
                        .addToBackStack(null).commit();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
