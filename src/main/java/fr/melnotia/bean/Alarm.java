/*
 * Serializable holder for one alarm: an id that only the constructor sets, since it has no setter,
 * plus an alarm time kept as text and a summary, both of which can be changed after creation.
 */
package fr.melnotia.bean;

import java.io.Serializable;

public class Alarm implements Serializable {

    private Long id_alarm;
    private String alarm_time;

    private String summary;

    public Alarm() {
    }

    public Alarm(Long id_alarm, String alarm_time, String summary) {
        this.id_alarm = id_alarm;
        this.alarm_time = alarm_time;
        this.summary = summary;
    }

    public Long getId_alarm() {
        return id_alarm;
    }

    public String getAlarm_time() {
        return alarm_time;
    }

    public void setAlarm_time(String alarm_time) {
        this.alarm_time = alarm_time;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }


}
