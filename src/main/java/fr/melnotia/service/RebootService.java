/*
 * Rebuilds, after a reboot, the AlarmManager entries for the alarms stored in SQLite. For each
 * active row it finds the next occurrence of the row's hour and minute, today or tomorrow. It sets
 * a wake-up broadcast to AlarmReceiver carrying the row's position and id. A second broadcast, to
 * MessageReceiver, is set two minutes earlier when that moment is still ahead. At the end the
 * cursor is closed and the wake lock released.
 */
package fr.melnotia.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;

import fr.melnotia.receiver.AlarmReceiver;
import fr.melnotia.receiver.MessageReceiver;
import fr.melnotia.receiver.RebootReceiver;
import fr.melnotia.singleton.SQLite;

import java.util.Calendar;

/**
 * After a reboot, schedules the active alarms kept in SQLite again, with their messages two
 * minutes before.
 */
public class RebootService extends IntentService {

    public RebootService() {
        super("RebootService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // Columns: 0 id, 1 time, 2 summary, 3 frequency, 4 active, 5 repeated
        Cursor res = SQLite.getInstance(this).loadAlarm();
        while (res.moveToNext()) {
            // Column 4 holds 1 for an active alarm; every other row is left unscheduled.
            if (res.getInt(4) == 1) {
                // The row's index in the cursor is sent as the alarm's position and is also added
                // into the message request code.
                int position = res.getPosition();
                String[] time = res.getString(1).split(":");

                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY, Integer.valueOf(time[0]));
                calendar.set(Calendar.MINUTE, Integer.valueOf(time[1]));
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                // A time equal to or before now moves to the next day: at 8:00, a 7:30 alarm is
                // set for 7:30 tomorrow.
                if (calendar.compareTo(Calendar.getInstance()) <= 0) {
                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                }

                // Same extras and request code as AlarmsFragment gives the row
                Intent alarmIntent = new Intent(this, AlarmReceiver.class);
                alarmIntent.putExtra("state", true);
                alarmIntent.putExtra("position", position);
                alarmIntent.putExtra("alarmId", (long) res.getInt(0));
                // The request code is the alarm id, so scheduling the same alarm again replaces
                // its earlier entry rather than adding a second one.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(this, res.getInt(0), alarmIntent, 0);

                // Request codes differ between rows, else a later message would replace an earlier one
                PendingIntent piMessage = PendingIntent.getBroadcast(this, (int) System.currentTimeMillis() + position,
                        new Intent(this, MessageReceiver.class), 0);

                if (Build.VERSION.SDK_INT >= 21) {
                    alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(calendar.getTimeInMillis(), pendingIntent), pendingIntent);
                } else {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
                }

                // For example, 7:30 gives 7:28; if that has already passed, say at 7:29, no
                // message fetch is set.
                calendar.add(Calendar.MINUTE, -2);
                if (calendar.compareTo(Calendar.getInstance()) >= 0) {
                    if (Build.VERSION.SDK_INT >= 21) {
                        alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(calendar.getTimeInMillis(), pendingIntent), piMessage);
                    } else {
                        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), piMessage);
                    }
                }
            }
        }
        res.close();
        RebootReceiver.completeWakefulIntent(intent);
    }
}
