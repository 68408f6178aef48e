/*
 * Holds one alarm as a row of the alarm table: an id, the time text, a summary, a frequency text,
 * and two integer flags for active and repeated. SQLite.insertAlarm reads all six getters, in the
 * same order as the table's columns, to build a row. The five-argument constructor leaves the id
 * null, so it suits alarms that have not yet been given an id.
 */
package fr.melnotia.util;

public class AlarmModelForList  {
    /**
     * Long rather than long, so the id can stay null until it is known.
     */
    private Long id_alarm;
    private String alarm_time;
    private String summary;
    private String frequency;
    /**
     * Stored as an int so it maps directly onto the INTEGER ISACTIVE column.
     */
    private int isActive;
    private int isRepeated;

    public AlarmModelForList(){
        super();
    }

    public AlarmModelForList(Long id, String alarm_time, String summary, String frequency, int isActive, int isRepeated) {
        this.id_alarm=id;
        this.alarm_time = alarm_time;
        this.summary = summary;
        this.frequency = frequency;
        this.isActive = isActive;
        this.isRepeated = isRepeated;
    }

    /**
     * id_alarm stays null here; call setId_alarm before insertAlarm, which puts this id into the
     * ID column.
     */
    public AlarmModelForList(String alarm_time, String summary, String frequency, int isActive, int isRepeated) {
        this.alarm_time = alarm_time;
        this.summary = summary;
        this.frequency = frequency;
        this.isActive = isActive;
        this.isRepeated = isRepeated;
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

    public int getIsActive() {
        return isActive;
    }

    public void setIsActive(int isActive) {
        this.isActive = isActive;
    }

    public String getFrequency() {
        return frequency;
    }

    public void setFrequency(String frequency) {
        this.frequency = frequency;
    }

    public Long getId_alarm() {
        return id_alarm;
    }

    public void setId_alarm(Long id_alarm) {
        this.id_alarm = id_alarm;
    }

    public int getIsRepeated() {
        return isRepeated;
    }

    public void setIsRepeated(int isRepeated) {
        this.isRepeated = isRepeated;
    }
}
