/*
 * Drives the alarm screen end to end. Alarms are made on the server through call, copied into
 * SQLite and shown by a MainActivity, then clicked. The tests check that SQLite, the server and
 * the list agree, and they read the AlarmManager schedule through its Robolectric shadow. rowOf
 * and create are the two ways in: rowOf preloads alarms, while create goes through the + button
 * and the time picker. alarmId and ids hold what rowOf made and main holds the activity it built,
 * so tests read them only after calling it.
 */
package fr.melnotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import fr.melnotia.activity.MainActivity;
import fr.melnotia.bean.User;
import fr.melnotia.fragment.AlarmsFragment;
import fr.melnotia.receiver.AlarmReceiver;
import fr.melnotia.receiver.RebootReceiver;
import fr.melnotia.service.RebootService;
import fr.melnotia.service.RingtonePlayingService;
import fr.melnotia.singleton.SQLite;
import fr.melnotia.util.AlarmModelForList;
import stubs.BackendStub;

/** Creating, switching, repeating, labelling, deleting and rescheduling alarms. */
@RunWith(RobolectricTestRunner.class)
public class AlarmsTest extends OlyTestBase {

    /**
     * Read when the test object is made, before any test swaps the default zone, so restoreZone
     * can put it back.
     */
    private final TimeZone zone = TimeZone.getDefault();
    /**
     * The id of the last alarm rowOf made, which is also the last SQLite row that alarmRow reads.
     */
    private long alarmId;
    /**
     * Every id rowOf made, in creation order, so ids.get(0) belongs to the first time passed to
     * it.
     */
    private final List<Long> ids = new ArrayList<>();
    private MainActivity main;

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    /** The SQLite row of the last alarm made. */
    private Cursor alarmRow() {
        // The tests read column 0 as the id, 2 as the label, 4 as the on flag and 5 as the repeat
        // flag.
        Cursor res = SQLite.getInstance(context).loadAlarm();
        res.moveToLast();
        return res;
    }

    /** The main screen of a user with these alarms, kept on the server, in SQLite and in ids, and the first row. */
    private AlarmsFragment.RecyclerAdapter.ViewHolder rowOf(String name, String... times) throws Exception {
        String token = loggedIn(name);
        for (String time : times) {
            // The server answers with the new alarm's id as text; the label and frequency start
            // empty.
            alarmId = Long.parseLong(call("rest/alarm/createalarm", "authToken", token, "alarm_time", time, "summary", "", "frequency", ""));
            SQLite.getInstance(context).insertAlarm(new AlarmModelForList(alarmId, time, "", "", 1, 0));
            ids.add(alarmId);
        }
        main = Robolectric.buildActivity(MainActivity.class, mainIntent(token, name)).setup().get();
        // Waits for the last row to be bound, so every row exists before a test clicks one;
        // findViewHolderForAdapterPosition gives null until then.
        await(() -> row(times.length - 1) != null);
        return row(0);
    }

    private AlarmsFragment.RecyclerAdapter.ViewHolder row(int position) {
        return (AlarmsFragment.RecyclerAdapter.ViewHolder) ((RecyclerView) main.findViewById(R.id.recycler_view)).findViewHolderForAdapterPosition(position);
    }

    /** Picks a time with the + button, as a user creates an alarm. */
    private void create(int hour, int minute) {
        MainActivity.fab_add_alarm.performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** When the AlarmReceiver broadcast of this alarm is set on the clock, snoozes aside; 0 when it is not or was cancelled. */
    private long ringTime(long id) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            // Only a live RTC_WAKEUP alarm for AlarmReceiver with this id counts, and the first
            // one found is returned.
            if (intent.getComponent().getClassName().equals(AlarmReceiver.class.getName()) && intent.getLongExtra("alarmId", 0) == id
                    && alarm.type == AlarmManager.RTC_WAKEUP && !shadowOf(alarm.operation).isCanceled()) {
                return alarm.triggerAtTime;
            }
        }
        return 0;
    }

    private static void assertRingsAt(long millis, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        // Hour and minute are read in the default zone, so they follow whatever zone a test has
        // set.
        assertEquals(hour, calendar.get(Calendar.HOUR_OF_DAY));
        assertEquals(minute, calendar.get(Calendar.MINUTE));
        // The ring must also lie in the future, not at a past moment with the same clock time.
        assertTrue(millis > Instant.now().toEpochMilli());
    }

    @Test
    public void createAlarmSchedulesStoresListsAndTellsFriends() throws Exception {
        String token = loggedIn("creator");
        account("watcher");
        call("rest/friend/addfriend", "authToken", token, "account", "watcher");
        main = Robolectric.buildActivity(MainActivity.class, mainIntent(token, "creator")).setup().get();
        // Waits for the friends to be stored, two rows here, before the alarm is made.
        await(() -> SQLite.getInstance(context).loadFriend().getCount() == 2);

        create(7, 5);
        await(() -> SQLite.getInstance(context).loadAlarm().getCount() == 1);

        BackendStub.Alarm created = BackendStub.accounts.get("creator").alarms.values().iterator().next();
        // The server keeps the time unpadded, while the list shows "07:05".
        assertEquals("7:05", created.time);
        assertEquals(created.id, alarmRow().getLong(0));
        assertEquals(1, alarmRow().getInt(4));
        assertRingsAt(ringTime(created.id), 7, 5);
        RecyclerView list = main.findViewById(R.id.recycler_view);
        await(() -> list.findViewHolderForAdapterPosition(0) != null);
        assertEquals("07:05", ((AlarmsFragment.RecyclerAdapter.ViewHolder) list.findViewHolderForAdapterPosition(0)).mTime.getText().toString());
        String watcherToken = BackendStub.accounts.get("watcher").pushToken;
        // Each push is an array; this waits for one sent to the watcher's push token whose fourth
        // field is "true".
        await(() -> BackendStub.pushes.stream().anyMatch(p -> watcherToken.equals(p[0]) && "true".equals(p[3])));
    }

    @Test
    public void switchTurnsTheAlarmOffAndOnEverywhere() throws Exception {
        AlarmsFragment.RecyclerAdapter.ViewHolder row = rowOf("switcher", "6:40");
        BackendStub.Alarm onServer = BackendStub.accounts.get("switcher").alarms.get(alarmId);
        row.mSwitch.performClick();
        // The SQLite flag changes at once, while the server update is awaited.
        assertEquals(0, alarmRow().getInt(4));
        await(() -> !onServer.active);

        row.mSwitch.performClick();
        assertEquals(1, alarmRow().getInt(4));
        await(() -> onServer.active);
        assertRingsAt(ringTime(alarmId), 6, 40);

        // Off again unschedules what on scheduled
        row.mSwitch.performClick();
        assertEquals(0, ringTime(alarmId));
    }

    @Test
    public void repeatedAlarmIsSetAgainAfterASnoozeAndItsDismissal() throws Exception {
        // The clock shows 07:20, a later minute than the alarm's
        long now = Instant.now().toEpochMilli();
        // The offset is 7:20 minus the UTC time of day. Say it is 15:00 UTC, 54,000,000 ms into
        // the day: 26,400,000 - 54,000,000 = -27,600,000, which is -7:40, and 15:00 - 7:40 puts
        // the local clock at 7:20.
        TimeZone.setDefault(new SimpleTimeZone((int) ((7 * 60 + 20) * 60000L - now % 86400000L), "Test"));
        rowOf("repeater", "6:40", "7:05");
        // Row 1 is the 7:05 alarm, the one alarmId holds, and ticking its box sets it to repeat.
        row(1).mCheckBox.performClick();
        assertEquals(1, alarmRow().getInt(5));
        await(() -> "1 2 3 4 5 6 7".equals(BackendStub.accounts.get("repeater").alarms.get(alarmId).frequency));

        // 07:05, in the second row, is snoozed with its own broadcast, not 06:40's, then dismissed
        ServiceController<RingtonePlayingService> service = Robolectric.buildService(RingtonePlayingService.class,
                new Intent().putExtra("snooze", true).putExtra("position", 1).putExtra("alarmId", alarmId)).create().startCommand(0, 1);
        assertEquals(alarmId, shadowOf(alarms().peekNextScheduledAlarm().operation).getSavedIntent().getLongExtra("alarmId", 0));
        // The dismiss reaches the same service instance with start id 2, after the snooze's 1.
        service.withIntent(new Intent().putExtra("dismiss", true)).startCommand(0, 2);
        assertEquals(1, alarmRow().getInt(4));
        long next = ringTime(alarmId);
        assertRingsAt(next, 7, 5);
        // The clock reads 7:20, past 7:05, so the next ring is tomorrow's 7:05, 23 h 45 min ahead,
        // which is more than the 23 h checked.
        assertTrue(next > now + 23 * 3600000L);
    }

    @Test
    public void labelIsEditedEverywhere() throws Exception {
        AlarmsFragment.RecyclerAdapter.ViewHolder row = rowOf("labeller", "8:15");
        row.mLabel.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The new label goes into the EditText found among the dialog's views.
        find(dialog.getWindow().getDecorView(), EditText.class).setText("Gym");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> "Gym".equals(alarmRow().getString(2)));
        await(() -> "Gym".equals(BackendStub.accounts.get("labeller").alarms.get(alarmId).summary));
        RecyclerView list = main.findViewById(R.id.recycler_view);
        await(() -> "Gym".equals(((AlarmsFragment.RecyclerAdapter.ViewHolder) list.findViewHolderForAdapterPosition(0)).mLabel.getText().toString()));
    }

    @Test
    public void deleteRemovesTheAlarmEverywhereAndLeavesTheOthersTheirs() throws Exception {
        // Three alarms; row 0 is 22:30, the one deleted, as the server check on ids.get(0)
        // confirms.
        rowOf("deleter", "22:30", "7:05", "9:15");
        row(1).mCheckBox.performClick();
        row(0).mDelete.performClick();
        assertEquals(2, SQLite.getInstance(context).loadAlarm().getCount());
        assertEquals(2, ((RecyclerView) main.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        await(() -> !BackendStub.accounts.get("deleter").alarms.containsKey(ids.get(0)));

        // A new alarm after the delete has a schedule of its own, which its delete cancels, and
        // the rows bound again for it change nothing
        create(6, 10);
        // Row 2 being bound means the new alarm joined the two left, three rows in all.
        await(() -> row(2) != null);
        long created = alarmRow().getLong(0);
        assertRingsAt(ringTime(created), 6, 10);
        // "0705" is the ticked 7:05 alarm's time without its colon, and its flag in OlySec must
        // still be true.
        assertTrue(context.getSharedPreferences("OlySec", Context.MODE_PRIVATE).getBoolean("0705", false));
        // Deletes all three rows, always from the top, waiting each time for a row to be bound
        // again.
        for (int i = 0; i < 3; i++) {
            await(() -> row(0) != null);
            row(0).mDelete.performClick();
        }
        assertEquals(0, ringTime(created));
        await(() -> main.findViewById(R.id.alarm_text).getVisibility() == View.VISIBLE);
    }

    @Test
    public void rebootSchedulesTheActiveAlarmsAgain() {
        // Alarm 11 has a 1 where alarm 12 has a 0, and only 11 may be scheduled again.
        SQLite.getInstance(context).insertAlarm(new AlarmModelForList(11L, "7:05", "", "", 1, 0));
        SQLite.getInstance(context).insertAlarm(new AlarmModelForList(12L, "8:30", "", "", 0, 0));
        new RebootReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Robolectric records a started service without running it, so the test takes its intent
        // and runs the service itself.
        Intent started = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RebootService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(RebootService.class, started).create().startCommand(0, 1);
        await(() -> ringTime(11L) != 0);
        assertRingsAt(ringTime(11L), 7, 5);
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            assertFalse(intent.getLongExtra("alarmId", 0) == 12L);
        }
    }

    @Test
    public void failedInsertsAnswerZero() {
        SQLite db = SQLite.getInstance(context);
        assertTrue(db.insertAlarm(new AlarmModelForList(5L, "7:05", "", "", 1, 0)) > 0);
        // A second insert with id 5 answers 0, as does a null friend, while a success answers a
        // positive number.
        assertEquals(0, db.insertAlarm(new AlarmModelForList(5L, "8:05", "", "", 1, 0)));
        assertEquals(0, db.insertFriend((User) null));
    }
}
