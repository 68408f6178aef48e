/*
 * Pairs an Alarm with the text of its next date. SQLite.insertFriend stores that text as ALARM and
 * takes the summary and id from the alarm.
 */
package fr.melnotia.util;

import fr.melnotia.bean.Alarm;

import java.io.Serializable;

public class NextAlarm implements Serializable {
    private Alarm alarm;
    private String dateTostring;

    public NextAlarm(Alarm alarm, String dateTostring) {
        this.alarm = alarm;
        this.dateTostring = dateTostring;
    }

    public Alarm getAlarm() {
        return alarm;
    }

    public String getDateTostring() {
        return dateTostring;
    }
}
