package fr.melnotia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.display.DisplayManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

import fr.melnotia.activity.AlarmActivity;
import fr.melnotia.activity.MainActivity;
import fr.melnotia.activity.MessageReceiverList;
import fr.melnotia.receiver.AlarmReceiver;
import fr.melnotia.receiver.MessageReceiver;
import fr.melnotia.service.MessageService;
import fr.melnotia.service.RingtonePlayingService;
import fr.melnotia.bean.Alarm;
import fr.melnotia.bean.User;
import fr.melnotia.singleton.SQLite;
import fr.melnotia.util.AlarmModelForList;
import fr.melnotia.util.NextAlarm;
import stubs.BackendStub;

/** Recording and sending a voice message, fetching it, and the alarm that plays it. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest extends OlyTestBase {

    private File oly;

    @Before
    public void sounds() {
        // Every sound lasts one second here
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Settings.System.putString(context.getContentResolver(), Settings.System.ALARM_ALERT, "file:///alarm.ogg");
        oly = new File(context.getFilesDir(), "Oly");
    }

    private Intent nextService() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    @Test
    public void holdingTheMicRecordsAndTheMessageReachesTheTickedFriend() throws Exception {
        String token = loggedIn("speaker");
        String hearerToken = account("hearer");
        call("rest/friend/addfriend", "authToken", token, "account", "hearer");
        call("rest/alarm/createalarm", "authToken", hearerToken, "alarm_time", "7:05", "summary", "", "frequency", "");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, mainIntent(token, "speaker")).setup().get();
        await(() -> SQLite.getInstance(context).loadFriend().getCount() == 2);

        MainActivity.fab_mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        await(() -> MainActivity.timeRemaining.getVisibility() == View.VISIBLE);
        MainActivity.fab_mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        Intent send = shadowOf(main).getNextStartedActivity();
        assertEquals(MessageReceiverList.class.getName(), send.getComponent().getClassName());
        assertTrue(send.getStringExtra("mFileName").startsWith("speaker"));

        // What the recorder wrote
        byte[] voice = "voice".getBytes();
        Files.write(new File(send.getStringExtra("mFilePath"), send.getStringExtra("mFileName")).toPath(), voice);
        MessageReceiverList receivers = Robolectric.buildActivity(MessageReceiverList.class, send).setup().get();
        ListView list = receivers.findViewById(R.id.receiver_listview);
        await(() -> list.getChildCount() == 2);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getItemAtPosition(i) != null && ((fr.melnotia.util.FriendModelForList) list.getItemAtPosition(i)).getUser().getAccount().equals("hearer")) {
                ((CheckBox) list.getChildAt(i).findViewById(R.id.check_receiver)).performClick();
            }
        }
        receivers.findViewById(R.id.send_flatbutton).performClick();
        BackendStub.Account hearer = BackendStub.accounts.get("hearer");
        await(() -> hearer.inbox.size() == 1);
        assertEquals("speaker", hearer.inbox.get(0).sender);
        assertArrayEquals(voice, BackendStub.files.get(hearer.inbox.get(0).key));
        assertTrue(BackendStub.accounts.get("speaker").inbox.isEmpty());

        // Released during the bip: nothing is recorded
        MainActivity.fab_mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        MainActivity.fab_mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, MainActivity.timeRemaining.getVisibility());
    }

    @Test
    public void scrolledReceiverRowsShowTheirOwnFriendAndKeepTheTicks() throws Exception {
        String token = loggedIn("crowded");
        for (int i = 0; i < 15; i++) {
            account("crowd" + (char) ('a' + i));
            SQLite.getInstance(context).insertFriend(new User("crowd" + (char) ('a' + i), null, new NextAlarm(new Alarm((long) i, null, ""), "7:" + (10 + i)), "t"));
        }
        Files.write(new File(context.getFilesDir(), "note.3gp").toPath(), "note".getBytes());
        MessageReceiverList receivers = Robolectric.buildActivity(MessageReceiverList.class, new Intent()
                .putExtra("mFilePath", context.getFilesDir().getAbsolutePath()).putExtra("mFileName", "note.3gp").putExtra("auth_token", token)).setup().get();
        ListView list = receivers.findViewById(R.id.receiver_listview);
        ((CheckBox) list.getChildAt(0).findViewById(R.id.check_receiver)).performClick();
        while (list.getLastVisiblePosition() < 14) {
            list.scrollListBy(list.getChildAt(0).getHeight() / 3);
            for (int i = 0; i < list.getChildCount(); i++) {
                int position = list.getFirstVisiblePosition() + i;
                assertEquals("crowd" + (char) ('a' + position), ((TextView) list.getChildAt(i).findViewById(R.id.firstLine_receiver)).getText().toString());
                assertEquals("7:" + (10 + position), ((TextView) list.getChildAt(i).findViewById(R.id.secondLine_receiver)).getText().toString());
            }
        }
        ((CheckBox) list.getChildAt(14 - list.getFirstVisiblePosition()).findViewById(R.id.check_receiver)).performClick();
        receivers.findViewById(R.id.send_flatbutton).performClick();
        await(() -> BackendStub.accounts.get("crowdo").inbox.size() == 1);
        await(() -> BackendStub.accounts.get("crowda").inbox.size() == 1);
        for (char name = 'b'; name < 'o'; name++) {
            assertTrue(BackendStub.accounts.get("crowd" + name).inbox.isEmpty());
        }
    }

    @Test
    public void messagesAreFetchedIntoTheOlyFolderBeforeTheAlarm() throws Exception {
        loggedIn("wakener");
        BackendStub.files.put("key-1", "hello".getBytes());
        BackendStub.Message message = new BackendStub.Message();
        message.key = "key-1";
        message.sender = "wakener";
        BackendStub.accounts.get("wakener").inbox.add(message);

        new MessageReceiver().onReceive(context, new Intent());
        Intent started = nextService();
        assertEquals(MessageService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(MessageService.class, started).create().startCommand(0, 1);
        await(() -> new File(oly, "key-1").length() == 5);
        assertArrayEquals("hello".getBytes(), Files.readAllBytes(new File(oly, "key-1").toPath()));
    }

    @Test
    public void alarmRingsThenItsDismissalPlaysTheMessages() throws Exception {
        SQLite.getInstance(context).insertAlarm(new AlarmModelForList(21L, "7:05", "", "", 1, 0));
        oly.mkdirs();
        Files.write(new File(oly, "m1").toPath(), "a".getBytes());
        Files.write(new File(oly, "m2").toPath(), "b".getBytes());

        new AlarmReceiver().onReceive(context, new Intent().putExtra("state", true).putExtra("position", 1).putExtra("alarmId", 21L));
        Intent ring = nextService();
        assertEquals(RingtonePlayingService.class.getName(), ring.getComponent().getClassName());
        ServiceController<RingtonePlayingService> service = Robolectric.buildService(RingtonePlayingService.class, ring).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(2, shadowOf(notifications).getNotification(0).actions.length);

        context.sendBroadcast(new Intent("dismissIntent").setPackage(context.getPackageName()));
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        service.withIntent(nextService()).startCommand(0, 2);
        assertNull(shadowOf(notifications).getNotification(0));
        Cursor alarm = SQLite.getInstance(context).loadAlarm();
        alarm.moveToFirst();
        assertEquals(0, alarm.getInt(4));

        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AlarmActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("isScreenOn", false));
        AlarmActivity screen = Robolectric.buildActivity(AlarmActivity.class, open).setup().get();
        await(screen::isFinishing);
        assertEquals(0, oly.listFiles().length);

        // It rings again in the same service: one press starts it once
        service.withIntent(ring).startCommand(0, 3);
        context.sendBroadcast(new Intent("snoozeIntent").setPackage(context.getPackageName()));
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        service.withIntent(nextService()).startCommand(0, 4);
        assertNull(nextService());
        assertNull(shadowOf(notifications).getNotification(0));

        // The snooze rings with the screen now off: the ringing screen opens
        shadowOf(((DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE)).getDisplay(Display.DEFAULT_DISPLAY)).setState(Display.STATE_OFF);
        service.withIntent(ring).startCommand(0, 5);
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getBooleanExtra("isScreenOn", true));
    }

    @Test
    public void snoozeStopsTheMessagesThatPlayInsteadOfTheRingtoneOrTheRingtoneWhenNoneCame() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("checkbox_messages", false).commit();
        oly.mkdirs();
        Files.write(new File(oly, "m1").toPath(), "a".getBytes());
        ServiceController<RingtonePlayingService> service = Robolectric.buildService(RingtonePlayingService.class,
                new Intent().putExtra("state", true).putExtra("alarmId", 23L)).create().startCommand(0, 1);
        MediaPlayer messages = player(service, "mPlayer");
        await(messages::isPlaying);

        service.withIntent(new Intent().putExtra("snooze", true)).startCommand(0, 2);
        assertFalse(messages.isPlaying());

        // No message left to play: the ringtone plays instead, and snooze stops it
        new File(oly, "m1").delete();
        service.withIntent(new Intent().putExtra("state", true)).startCommand(0, 3);
        MediaPlayer ringtone = player(service, "mPlayer");
        assertTrue(ringtone.isPlaying());
        service.withIntent(new Intent().putExtra("snooze", true)).startCommand(0, 4);
        assertFalse(ringtone.isPlaying());
    }

    @Test
    public void withNoAlarmSoundOnTheDeviceTheAppsBipRings() throws Exception {
        Settings.System.putString(context.getContentResolver(), Settings.System.ALARM_ALERT, null);
        ServiceController<RingtonePlayingService> service = Robolectric.buildService(RingtonePlayingService.class,
                new Intent().putExtra("state", true).putExtra("alarmId", 24L)).create().startCommand(0, 1);
        assertTrue(player(service, "mediaPlayer").isPlaying());
    }

    private static MediaPlayer player(ServiceController<RingtonePlayingService> service, String name) throws Exception {
        Field player = RingtonePlayingService.class.getDeclaredField(name);
        player.setAccessible(true);
        return (MediaPlayer) player.get(service.get());
    }

    @Test
    public void withTheScreenOffTheRingingScreenDismisses() {
        shadowOf(((DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE)).getDisplay(Display.DEFAULT_DISPLAY)).setState(Display.STATE_OFF);
        Robolectric.buildService(RingtonePlayingService.class,
                new Intent().putExtra("state", true).putExtra("position", 2).putExtra("alarmId", 22L)).create().startCommand(0, 1);
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AlarmActivity.class.getName(), open.getComponent().getClassName());

        AlarmActivity screen = Robolectric.buildActivity(AlarmActivity.class, open).setup().get();
        screen.findViewById(R.id.dismiss_button).performClick();
        Intent dismiss = nextService();
        assertTrue(dismiss.getBooleanExtra("dismissFromAlarm", false));
        assertEquals(22L, dismiss.getLongExtra("alarmId", 0));
        assertEquals(2, dismiss.getIntExtra("position", 0));
        assertTrue(screen.isFinishing());
    }
}
