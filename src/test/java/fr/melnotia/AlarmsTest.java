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
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.time.Instant;
import java.util.Calendar;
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

/** Jobs 5 to 9 and 17: creating, switching, repeating, labelling, deleting and rescheduling alarms. */
@RunWith(RobolectricTestRunner.class)
public class AlarmsTest extends OlyTestBase {

    private final TimeZone zone = TimeZone.getDefault();
    private long alarmId;
    private MainActivity main;

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    private Cursor alarmRow() {
        Cursor res = SQLite.getInstance(context).loadAlarm();
        res.moveToFirst();
        return res;
    }

    /** The main screen of a user with one alarm, kept on the server and in SQLite, and its row. */
    private AlarmsFragment.RecyclerAdapter.ViewHolder rowOf(String name, String time) throws Exception {
        String token = loggedIn(name);
        alarmId = Long.parseLong(call("rest/alarm/createalarm", "authToken", token, "alarm_time", time, "summary", "", "frequency", ""));
        SQLite.getInstance(context).insertAlarm(new AlarmModelForList(alarmId, time, "", "", 1, 0));
        main = Robolectric.buildActivity(MainActivity.class, mainIntent(token, name)).setup().get();
        RecyclerView list = main.findViewById(R.id.recycler_view);
        await(() -> list.findViewHolderForAdapterPosition(0) != null);
        return (AlarmsFragment.RecyclerAdapter.ViewHolder) list.findViewHolderForAdapterPosition(0);
    }

    /** When the AlarmReceiver broadcast of this alarm is scheduled. */
    private long ringTime(long id) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent().getClassName().equals(AlarmReceiver.class.getName()) && intent.getLongExtra("alarmId", 0) == id) {
                return alarm.triggerAtTime;
            }
        }
        return 0;
    }

    private static void assertRingsAt(long millis, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        assertEquals(hour, calendar.get(Calendar.HOUR_OF_DAY));
        assertEquals(minute, calendar.get(Calendar.MINUTE));
        assertTrue(millis > Instant.now().toEpochMilli());
    }

    @Test
    public void createAlarmSchedulesStoresListsAndTellsFriends() throws Exception {
        String token = loggedIn("creator");
        account("watcher");
        call("rest/friend/addfriend", "authToken", token, "account", "watcher");
        main = Robolectric.buildActivity(MainActivity.class, mainIntent(token, "creator")).setup().get();
        await(() -> SQLite.getInstance(context).loadFriend().getCount() == 2);

        MainActivity.fab_add_alarm.performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(7, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> SQLite.getInstance(context).loadAlarm().getCount() == 1);

        BackendStub.Alarm created = BackendStub.accounts.get("creator").alarms.values().iterator().next();
        assertEquals("7:05", created.time);
        assertEquals(created.id, alarmRow().getLong(0));
        assertEquals(1, alarmRow().getInt(4));
        assertRingsAt(ringTime(created.id), 7, 5);
        RecyclerView list = main.findViewById(R.id.recycler_view);
        await(() -> list.findViewHolderForAdapterPosition(0) != null);
        assertEquals("07:05", ((AlarmsFragment.RecyclerAdapter.ViewHolder) list.findViewHolderForAdapterPosition(0)).mTime.getText().toString());
        String watcherToken = BackendStub.accounts.get("watcher").pushToken;
        await(() -> BackendStub.pushes.stream().anyMatch(p -> watcherToken.equals(p[0]) && "true".equals(p[3])));
    }

    @Test
    public void switchTurnsTheAlarmOffAndOnEverywhere() throws Exception {
        AlarmsFragment.RecyclerAdapter.ViewHolder row = rowOf("switcher", "6:40");
        BackendStub.Alarm onServer = BackendStub.accounts.get("switcher").alarms.get(alarmId);
        row.mSwitch.performClick();
        assertEquals(0, alarmRow().getInt(4));
        await(() -> !onServer.active);

        row.mSwitch.performClick();
        assertEquals(1, alarmRow().getInt(4));
        await(() -> onServer.active);
        assertRingsAt(ringTime(alarmId), 6, 40);
    }

    @Test
    public void repeatedAlarmIsSetAgainAfterItsDismissal() throws Exception {
        // The clock shows 07:05, so the flag's key needs both paddings
        long now = Instant.now().toEpochMilli();
        TimeZone.setDefault(new SimpleTimeZone((int) ((7 * 60 + 5) * 60000L - now % 86400000L), "Test"));
        AlarmsFragment.RecyclerAdapter.ViewHolder row = rowOf("repeater", "7:05");
        row.mCheckBox.performClick();
        assertTrue(context.getSharedPreferences("OlySec", Context.MODE_PRIVATE).getBoolean("0705", false));
        assertEquals(1, alarmRow().getInt(5));
        await(() -> "1 2 3 4 5 6 7".equals(BackendStub.accounts.get("repeater").alarms.get(alarmId).frequency));

        Robolectric.buildService(RingtonePlayingService.class,
                new Intent().putExtra("dismiss", true).putExtra("alarmId", alarmId)).create().startCommand(0, 1);
        assertEquals(1, alarmRow().getInt(4));
        long next = ringTime(alarmId);
        assertRingsAt(next, 7, 5);
        assertTrue(next > now + 23 * 3600000L);
    }

    @Test
    public void labelIsEditedEverywhere() throws Exception {
        AlarmsFragment.RecyclerAdapter.ViewHolder row = rowOf("labeller", "8:15");
        row.mLabel.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText("Gym");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> "Gym".equals(alarmRow().getString(2)));
        await(() -> "Gym".equals(BackendStub.accounts.get("labeller").alarms.get(alarmId).summary));
        RecyclerView list = main.findViewById(R.id.recycler_view);
        await(() -> "Gym".equals(((AlarmsFragment.RecyclerAdapter.ViewHolder) list.findViewHolderForAdapterPosition(0)).mLabel.getText().toString()));
    }

    @Test
    public void deleteRemovesTheAlarmEverywhere() throws Exception {
        AlarmsFragment.RecyclerAdapter.ViewHolder row = rowOf("deleter", "9:00");
        row.mDelete.performClick();
        assertEquals(0, SQLite.getInstance(context).loadAlarm().getCount());
        assertEquals(0, ((RecyclerView) main.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        await(() -> BackendStub.accounts.get("deleter").alarms.isEmpty());
        await(() -> main.findViewById(R.id.alarm_text).getVisibility() == View.VISIBLE);
    }

    @Test
    public void rebootSchedulesTheActiveAlarmsAgain() {
        SQLite.getInstance(context).insertAlarm(new AlarmModelForList(11L, "7:05", "", "", 1, 0));
        SQLite.getInstance(context).insertAlarm(new AlarmModelForList(12L, "8:30", "", "", 0, 0));
        new RebootReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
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
        assertEquals(0, db.insertAlarm(new AlarmModelForList(5L, "8:05", "", "", 1, 0)));
        assertEquals(0, db.insertFriend((User) null));
    }
}
