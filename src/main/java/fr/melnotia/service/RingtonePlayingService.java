/*
 * Runs the alarm as a started service whose onStartCommand reads each intent's extras (state,
 * position, alarmId and the snooze, dismiss and dismissFromAlarm flags) and then rings, snoozes,
 * dismisses or stops. The alarm's time and repeat flag come from the SQLite alarm table for the
 * remembered alarm id. Snoozing and dismissing a repeating alarm schedule AlarmReceiver broadcasts
 * through AlarmManager, while dismissing a one-off alarm marks it inactive. When the messages
 * preference is on, the sound is the device's alarm ringtone; otherwise, with the screen on,
 * playTracks and playNextTrack loop over the files of the Oly folder. The fields isRunning,
 * mPosition, mAlarmId and the two players carry state from one start to the next, and the receiver
 * registered in onCreate is unregistered in onDestroy.
 */
package fr.melnotia.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.hardware.display.DisplayManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.view.Display;

import fr.melnotia.R;
import fr.melnotia.activity.AlarmActivity;
import fr.melnotia.receiver.AlarmReceiver;
import fr.melnotia.receiver.MessageReceiver;
import fr.melnotia.receiver.NotificationReceiver;
import fr.melnotia.singleton.SQLite;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

public class RingtonePlayingService extends Service {
    /**
     * Set in onCreate to the Oly folder under the app's files directory, so playTracks,
     * playNextTrack and cleanOlyFile rely on onCreate having run.
     */
    private static File dir = null;

    /**
     * True from the start of ringing until a stop or dismiss, so a second start intent with state
     * true does not start a second sound.
     */
    private boolean isRunning = false;
    private AlarmManager alarmManager;
    /**
     * Recomputed on every start command from column 5 of the matching alarm row, and false when no
     * row matches.
     */
    private boolean mRepeatCheckbox;
    /**
     * Read once in onCreate with a default of true; it chooses ringtone or Oly tracks and, on
     * dismiss, whether AlarmActivity opens or the Oly folder is emptied.
     */
    private boolean mSwitchMessage = false;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder mBuilder;
    private boolean isScreenOn = false;
    private Uri defaultRingtoneUri;
    /**
     * Player for the Oly tracks, or for the ringtone when playTracks falls back to it.
     */
    private MediaPlayer mPlayer;
    private SharedPreferences preferences;
    private SharedPreferences prefs;
    /**
     * Index into the Oly folder listing, advanced only by playNextTrack and reset to 0 at the end
     * of the list.
     */
    private int i = 0;
    private PendingIntent snoozePendingIntent;
    private PendingIntent dismissPendingIntent;
    /**
     * Player for the ringtone when the messages preference is on; released and nulled on every
     * stop or dismiss path.
     */
    private MediaPlayer mediaPlayer;
    private Intent alarmIntent;
    /**
     * Keeps the last nonzero position sent, because start commands treat 0 as "not given".
     */
    private int mPosition = 0;
    /**
     * Keeps the last nonzero alarm id, which selects the SQLite row and is the request code for
     * the next day's alarm.
     */
    private long mAlarmId = 0;
    private SQLite myDb = null;
    private BroadcastReceiver receiver = new NotificationReceiver();

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Null means clients can only start this service, not bind to it.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        //Set max volume
        int maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Flag 0 changes the media volume without showing the volume UI, and the new level stays
        // after the service ends.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);
        defaultRingtoneUri = RingtoneManager.getActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_ALARM);
        // With no alarm sound set on the device, the app's own bip rings instead
        if (defaultRingtoneUri == null) {
            defaultRingtoneUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.bip);
        }
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        myDb = SQLite.getInstance(getApplicationContext());
        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        mSwitchMessage = preferences.getBoolean("checkbox_messages", true);
        prefs = getSharedPreferences("OlySec", MODE_PRIVATE);
        dir = new File(this.getFilesDir(), "Oly");

        alarmIntent = new Intent(this, AlarmActivity.class);
        // These flags let the service start the activity outside a task and bring an existing
        // AlarmActivity to the front instead of stacking another one.
        alarmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        // One receiver for the notification's actions, for as long as the service lives
        IntentFilter filter = new IntentFilter();
        filter.addAction("snoozeIntent");
        filter.addAction("dismissIntent");
        registerReceiver(receiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Missing extras give false and 0, so an intent carrying only a flag such as snooze still
        // works on the stored position and alarm id.
        boolean state = intent.getBooleanExtra("state", false);
        int position = intent.getIntExtra("position", 0);
        long alarmId = intent.getLongExtra("alarmId", 0);

        if (position != 0) {
            mPosition = position;
        }

        if (alarmId != 0) {
            mAlarmId = alarmId;
        }

        // The current hour and minute stay in use only when no row has the stored alarm id.
        int hourOfDay = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        int minute = Calendar.getInstance().get(Calendar.MINUTE);
        // The alarm's own time and repeat flag are read from SQLite under its id, so a dismissal
        // after a snooze, or in a later minute, still finds them.
        mRepeatCheckbox = false;
        Cursor res = myDb.loadAlarm();
        while (res.moveToNext()) {
            if (res.getLong(0) == mAlarmId) {
                // The time column holds "HH:mm" text, so "07:05" gives hourOfDay 7 and minute 5.
                hourOfDay = Integer.valueOf(res.getString(1).split(":")[0]);
                minute = Integer.valueOf(res.getString(1).split(":")[1]);
                mRepeatCheckbox = res.getInt(5) == 1;
            }
        }
        res.close();
        Intent snoozeIntent = new Intent("snoozeIntent");
        snoozeIntent.setPackage(getPackageName());
        snoozeIntent.putExtra("position", mPosition);
        snoozeIntent.putExtra("alarmId", mAlarmId);
        // A request code from the current time, truncated to int, makes a separate PendingIntent
        // for each start rather than reusing an earlier one.
        snoozePendingIntent = PendingIntent.getBroadcast(this, (int) System.currentTimeMillis(), snoozeIntent, 0);

        Intent dismissIntent = new Intent("dismissIntent");
        dismissIntent.setPackage(getPackageName());
        dismissIntent.putExtra("position", mPosition);
        dismissIntent.putExtra("alarmId", mAlarmId);
        dismissPendingIntent = PendingIntent.getBroadcast(this, (int) System.currentTimeMillis(), dismissIntent, 0);

        // The notification is ongoing, and tapping it or swiping it away both send the dismiss
        // broadcast; the empty vibrate pattern sets no vibration.
        mBuilder =
                new NotificationCompat.Builder(this)
                        .setContentTitle(getString(R.string.app_name))
                        .setVisibility(Notification.VISIBILITY_PUBLIC)
                        .setContentIntent(dismissPendingIntent)
                        .setAutoCancel(false)
                        .setOngoing(true)
                        .setVibrate(new long[0])
                        .setSmallIcon(R.drawable.ic_oly_not)
                        .setPriority(Notification.PRIORITY_MAX)
                        .addAction(new NotificationCompat.Action(R.drawable.ic_snooze_black_24dp, getString(R.string.snooze), snoozePendingIntent))
                        .addAction(new NotificationCompat.Action(R.drawable.ic_alarm_off_black_24dp, getString(R.string.dismiss), dismissPendingIntent))
                        .setDeleteIntent(dismissPendingIntent);

        // On the newer path, any display whose state is not OFF counts as the screen being on.
        isScreenOn = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            DisplayManager dm = (DisplayManager) getSystemService(DISPLAY_SERVICE);
            for (Display display : dm.getDisplays()) {
                if (display.getState() != Display.STATE_OFF) {
                    isScreenOn = true;
                }
            }
        } else {
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                isScreenOn = powerManager.isInteractive();
            } else {
                isScreenOn = powerManager.isScreenOn();
            }
        }

        //if snooze button is clicked in notification
        if (intent.getBooleanExtra("snooze", false)) {
            Intent snoozeIntentAlarmReceiver = new Intent(this, AlarmReceiver.class);
            snoozeIntentAlarmReceiver.putExtra("state", true);
            snoozeIntentAlarmReceiver.putExtra("position", mPosition);
            snoozeIntentAlarmReceiver.putExtra("alarmId", mAlarmId);
            // Request code 0, which no alarm id takes, means every snooze maps to the same
            // PendingIntent, so a new snooze replaces the one already pending, with its extras.
            PendingIntent snoozePendingIntentAlarmReceiver = PendingIntent.getBroadcast(this, 0, snoozeIntentAlarmReceiver, PendingIntent.FLAG_UPDATE_CURRENT);
            // The preference holds minutes as text, so the default "5" fires AlarmReceiver 5 * 60
            // * 1000 = 300000 ms of elapsed time from now, counting time asleep.
            int length = Integer.parseInt(preferences.getString("listpreference_snooze", "5"));
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + length * 60 * 1000, snoozePendingIntentAlarmReceiver);
            // Id 0 is the id the ringing notification is posted with below.
            notificationManager.cancel(0);
        }

        //if dismiss button is clicked in notification
        if (intent.getBooleanExtra("dismiss", false)) {
            // Clearing isRunning before the state chain below means this intent never reaches the
            // branch that stops the players a second time.
            isRunning = false;
            notificationManager.cancel(0);
            if (mPlayer != null) {
                mPlayer.stop();
                mPlayer.reset();
            }
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }

            if (mRepeatCheckbox) {
                Calendar calendar = Calendar.getInstance();
                Intent intentAlarmReceiver = new Intent(getApplicationContext(), AlarmReceiver.class);
                intentAlarmReceiver.putExtra("state", true);
                intentAlarmReceiver.putExtra("position", mPosition);
                intentAlarmReceiver.putExtra("alarmId", mAlarmId);
                // This schedules the alarm's hour and minute tomorrow with seconds cleared, so a
                // 07:05 alarm dismissed at 07:12:40 is set for 07:05:00 the next day.
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);
                calendar.set(Calendar.SECOND, 0);
                calendar.add(Calendar.DATE, 1);

                // Using the alarm's id as the request code gives each alarm its own pending
                // alarm, which rescheduling replaces.
                PendingIntent piAlarm = PendingIntent.getBroadcast(getApplicationContext(), (int) mAlarmId, intentAlarmReceiver, 0);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(
                            calendar.getTimeInMillis(), piAlarm), piAlarm);
                } else {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), piAlarm);
                }

                // The message broadcast goes to MessageReceiver, and FLAG_ONE_SHOT lets its
                // PendingIntent be used only once.
                Intent intentMessage = new Intent(getApplicationContext(), MessageReceiver.class);
                PendingIntent piMessage = PendingIntent.getBroadcast(getApplicationContext(),
                        (int) System.currentTimeMillis(), intentMessage, PendingIntent.FLAG_ONE_SHOT);

                // The message is set two minutes before the next alarm, so a repeat at 07:05
                // tomorrow sends it at 07:03, and only if that moment has not already passed.
                calendar.add(Calendar.MINUTE, -2);
                if (calendar.compareTo(Calendar.getInstance()) >= 0) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // On this path piAlarm is the alarm clock's show intent, while piMessage
                        // is the broadcast that fires.
                        alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(
                                calendar.getTimeInMillis(), piAlarm), piMessage);
                    } else {
                        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), piMessage);
                    }
                }
            } else {
                // A one-off alarm is switched off in the database instead of being rescheduled.
                myDb.updateAlarmActive((int) mAlarmId, 0);
            }

            // With messages on, AlarmActivity opens with isScreenOn true; with messages off, the
            // Oly files that were played are deleted.
            if (mSwitchMessage) {
                alarmIntent.putExtra("isScreenOn", true);
                alarmIntent.putExtra("position", mPosition);
                alarmIntent.putExtra("alarmId", mAlarmId);
                startActivity(alarmIntent);
            } else {
                cleanOlyFile();
            }
        }

        //if dismiss button is clicked in alarm activity
        if (intent.getBooleanExtra("dismissFromAlarm", false)) {
            // Dismissing from AlarmActivity releases only the ringtone player and leaves the
            // notification as it is.
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }

            // Same next-day scheduling as the notification dismiss above, except that this message
            // PendingIntent has flag 0 rather than FLAG_ONE_SHOT.
            if (mRepeatCheckbox) {
                Calendar calendar = Calendar.getInstance();
                Intent intentAlarmReceiver = new Intent(getApplicationContext(), AlarmReceiver.class);
                intentAlarmReceiver.putExtra("state", true);
                intentAlarmReceiver.putExtra("position", mPosition);
                intentAlarmReceiver.putExtra("alarmId", mAlarmId);
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);
                calendar.set(Calendar.SECOND, 0);
                calendar.add(Calendar.DATE, 1);

                PendingIntent piAlarm = PendingIntent.getBroadcast(getApplicationContext(), (int) mAlarmId, intentAlarmReceiver, 0);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(
                            calendar.getTimeInMillis(), piAlarm), piAlarm);
                } else {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), piAlarm);
                }

                Intent intentMessage = new Intent(getApplicationContext(), MessageReceiver.class);
                PendingIntent piMessage = PendingIntent.getBroadcast(getApplicationContext(),
                        (int) System.currentTimeMillis(), intentMessage, 0);

                calendar.add(Calendar.MINUTE, -2);
                if (calendar.compareTo(Calendar.getInstance()) >= 0) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(
                                calendar.getTimeInMillis(), piAlarm), piMessage);
                    } else {
                        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), piMessage);
                    }
                }
            } else {
                myDb.updateAlarmActive((int) mAlarmId, 0);
            }

            isRunning = false;
            // Forcing state false after clearing isRunning sends the chain below into its branch
            // that does nothing.
            state = false;
        }

        //notification is not running user wants to start alarm
        if (!this.isRunning && state) {
            // Set before any sound starts, so later start intents fall into the last branch and
            // leave playback alone.
            isRunning = true;

            if (mSwitchMessage) {
                // MediaPlayer.create returns a player that is already prepared, so start can
                // follow it at once.
                mediaPlayer = MediaPlayer.create(this, defaultRingtoneUri);
                mediaPlayer.start();
            }

            // With the screen on, the alarm shows as notification 0, and the Oly tracks play only
            // when messages are off.
            if (isScreenOn) {
                if (!mSwitchMessage) {
                    playTracks();
                }
                notificationManager.notify(0, mBuilder.build());
            } else {
                // With the screen off, no notification is posted; AlarmActivity opens instead and
                // receives isScreenOn false.
                alarmIntent.putExtra("isScreenOn", false);
                alarmIntent.putExtra("position", mPosition);
                alarmIntent.putExtra("alarmId", mAlarmId);
                startActivity(alarmIntent);
            }

        }

        //notification is running and user wants to stop alarm
        else if (this.isRunning && !state) {
            //stop the ringtone, or the messages that play instead
            if (mPlayer != null) {
                // mPlayer is stopped and reset but kept, unlike mediaPlayer, which is released and
                // nulled below.
                mPlayer.stop();
                mPlayer.reset();
            }
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }

            this.isRunning = false;

        }

        //there is no music and the user wants to stop alarm
        else if (!this.isRunning && !state) {
            this.isRunning = false;
        }

        //ringtone is playing and user wants to start alarm
        else if (this.isRunning && state) {
            this.isRunning = true;
        }

        // Runs after every branch, so the intent is handed back to
        // AlarmReceiver.completeWakefulIntent only once all handling for it is done.
        AlarmReceiver.completeWakefulIntent(intent);

        // If the process is killed, the system does not restart this service until a new start
        // intent arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(receiver);
        this.isRunning = false;
    }

    /**
     * Plays the files in the Oly folder in listFiles order, always from index 0 because the local
     * i hides the field. The field i is advanced by playNextTrack. An empty or missing folder
     * throws on the first lookup, and the ringtone then plays instead.
     */
    public void playTracks() {
        mPlayer = new MediaPlayer();
        File[] tracks = dir.listFiles();
        int i = 0;

        try {
            mPlayer.setDataSource(tracks[i].getAbsolutePath());
            // Preparing asynchronously means playback begins only in the onPrepared callback set
            // next.
            mPlayer.prepareAsync();
            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();

                }
            });
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(final MediaPlayer mp) {
                    // The Handler posts to the current thread's looper, so there is a 500 ms pause
                    // between the end of one track and the start of the next.
                    Handler mHandler = new Handler();
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            playNextTrack(mp);
                        }
                    }, 500 /*delay*/);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            mPlayer.release();
            // The fallback uses the same ringtone URI as the messages mode.
            mPlayer = MediaPlayer.create(this, defaultRingtoneUri);
            mPlayer.start();
        }
    }

    /**
     * Advances the field i and plays the next file synchronously on the same player. After the
     * last file, i goes back to 0, the finished player is released and playTracks starts a new
     * player from the first file, so the list loops until stopped.
     */
    public void playNextTrack(MediaPlayer mediaPlayer) {
        i++;
        // The folder is listed again on every advance, so files added or removed during playback
        // change what index i points to.
        File[] tracks = dir.listFiles();

        if (i < tracks.length) {
            try {
                mediaPlayer.stop();
                mediaPlayer.reset();
                mediaPlayer.setDataSource(tracks[i].getAbsolutePath());
                // Synchronous prepare, unlike the prepareAsync in playTracks, so start can be
                // called directly after it.
                mediaPlayer.prepare();
                mediaPlayer.start();

                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(final MediaPlayer mp) {
                        Handler mHandler = new Handler();
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                playNextTrack(mp);
                            }
                        }, 500 /*delay*/);
                    }
                });
            } catch (IOException e) {
                // On an IOException the error is only logged, and that track does not start.
                e.printStackTrace();
            }
        } else {
            // Reaching the end of the list, for example with i = 3 and three files, restarts the
            // loop at index 0 on a new player.
            i = 0;
            mediaPlayer.release();
            playTracks();
        }
    }

    public void cleanOlyFile() {
        // list returns null when the folder is missing or cannot be read, and in that case nothing
        // is deleted.
        String[] children = dir.list();
        if (children != null) {
            for (int j = 0; j < children.length; j++) {
                // Each direct child is deleted on its own, and File.delete does not remove a
                // subfolder that still has files in it.
                new File(dir, children[j]).delete();
            }
        }
    }
}
