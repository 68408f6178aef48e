/*
 * Stores friends and alarms in a local SQLite database with one table for each, and exposes
 * insert, query, delete and update helpers over them. getInstance lazily creates one shared
 * helper. The constructor opens a writable database at once, so onCreate builds both tables on
 * first use. Raising the version passed to super makes onUpgrade drop both tables and recreate
 * them empty. Writers copy fields from User or AlarmModelForList objects into ContentValues.
 * Readers return Cursors that stay open for the caller to iterate and close.
 */
package fr.melnotia.singleton;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import fr.melnotia.bean.User;
import fr.melnotia.util.AlarmModelForList;

public class SQLite extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "Oly.db";
    public static final String TABLE_FRIEND = "T_FRIEND";
    public static final String TABLE_ALARM = "T_ALARM";
    /**
     * Both tables name their key column "ID", so COL_ID_FRIEND and COL_ID_ALARM hold the same text
     * but refer to different tables.
     */
    public static final String COL_ID_FRIEND = "ID";
    public static final String COL_FRIEND = "FRIEND";
    public static final String COL_ALARM = "ALARM";
    public static final String COL_SUMMARY = "SUMMARY";
    public static final String COL_ID_ALARM_FRIEND = "ID_ALARM_FRIEND";
    public static final String COL_ID_PHOTO =  "ID_PHOTO";
    public static final String COL_FIREBASE_TOKEN =  "FIREBASE_TOKEN";


    public static final String COL_ID_ALARM = "ID";
    public static final String COL_TIME = "TIME";
    public static final String COL_ALARM_SUMMARY = "ALARM_SUMMARY";
    public static final String COL_FREQUENCY = "FREQUENCY";
    public static final String COL_ISACTIVE = "ISACTIVE";
    public static final String COL_ISREPEATED = "ISREPEATED";

    /**
     * Only FRIEND is required here; the alarm text, summary, linked alarm id, photo id and token
     * may all be null, which insertFriend relies on when it writes putNull.
     */
    private static final String CREATE_TABLE_FRIEND = "CREATE TABLE "
            + TABLE_FRIEND + "(" + COL_ID_FRIEND + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," + COL_FRIEND+" VARCHAR NOT NULL,"+COL_ALARM+" VARCHAR,"+COL_SUMMARY+" VARCHAR,"+COL_ID_ALARM_FRIEND+" INTEGER,"+COL_ID_PHOTO+" VARCHAR,"+COL_FIREBASE_TOKEN+" VARCHAR)";
    /**
     * ID has no AUTOINCREMENT, so insertAlarm passes the id from the alarm object. The two flag
     * columns are NOT NULL integers, which insertAlarm fills from int getters.
     */
    private static final String CREATE_TABLE_ALARM = "CREATE TABLE "
            + TABLE_ALARM + "(" + COL_ID_ALARM + " INTEGER PRIMARY KEY NOT NULL, " + COL_TIME+" VARCHAR NOT NULL, "+COL_ALARM_SUMMARY+" VARCHAR,"+COL_FREQUENCY+
            " VARCHAR,"+COL_ISACTIVE+" INTEGER NOT NULL, "+COL_ISREPEATED+" INTEGER NOT NULL)";

    /**
     * Shared helper returned by getInstance; it is null until the first call.
     */
    private static SQLite mInstance= null;

    public SQLite(Context ctx){
        // Database version 2; any higher number passed here makes SQLiteOpenHelper call onUpgrade
        // on the next open.
        super(ctx, DATABASE_NAME, null,2 );
        // Opens the database right away so the tables get created
        this.getWritableDatabase();
    }

    /**
     * synchronized so two threads calling this for the first time cannot both see null and build
     * two helpers.
     */
    public static synchronized SQLite getInstance(Context context){
        if(mInstance == null){
            mInstance= new SQLite(context);
        }
        return mInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_FRIEND);
        db.execSQL(CREATE_TABLE_ALARM);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Dropping both tables discards every stored friend and alarm; onCreate then recreates
        // them empty.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FRIEND);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ALARM);

        // Create tables again
        onCreate(db);
    }

    /**
     * Returns the new row id from insertOrThrow, or 0 when the insert throws. With a null user
     * nothing is put into the values, so the outcome rests on how the database handles an empty
     * row.
     */
    public long insertFriend(User user){
        long rowInserted;
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();

            if (user != null){
                contentValues.put(COL_FRIEND, user.getAccount());
                // Example: a next alarm with date text "08:30" whose Alarm is null stores ALARM
                // "08:30" and SUMMARY "".
                if(user.getNextAlarm() != null){
                    contentValues.put(COL_ALARM, user.getNextAlarm().getDateTostring());
                    // A next alarm without its alarm has no label
                    contentValues.put(COL_SUMMARY, user.getNextAlarm().getAlarm() != null ? user.getNextAlarm().getAlarm().getSummary() : "");
                } else {
                    contentValues.putNull(COL_ALARM);
                    contentValues.putNull(COL_SUMMARY);
                }

                // The linked alarm id needs both the next alarm and its Alarm to be present;
                // otherwise the column is stored as null.
                if(user.getNextAlarm() != null && user.getNextAlarm().getAlarm()!= null){
                    contentValues.put(COL_ID_ALARM_FRIEND, user.getNextAlarm().getAlarm().getId_alarm());
                }else {
                    contentValues.putNull(COL_ID_ALARM_FRIEND);
                }

                if(user.getId_photo() != null){
                    contentValues.put(COL_ID_PHOTO, user.getId_photo());
                }else {
                    contentValues.putNull(COL_ID_PHOTO);
                }

                if(user.getFirebaseToken() != null){
                    contentValues.put(COL_FIREBASE_TOKEN, user.getFirebaseToken());
                }else {
                    contentValues.putNull(COL_FIREBASE_TOKEN);
                }
            }
            // Every exception, for example a null FRIEND breaking NOT NULL, is printed and turned
            // into 0. AUTOINCREMENT ids are positive, so callers can read 0 as a failed insert.
            try {
                rowInserted = db.insertOrThrow(TABLE_FRIEND, null, contentValues);
            } catch (Exception e){
                e.printStackTrace();
                rowInserted = 0;
            }

        return rowInserted;
    }

    /**
     * Returns the row id or 0 on any exception. A second alarm with an id already in the table
     * breaks the primary key and also yields 0, with nothing printed.
     */
    public long insertAlarm(AlarmModelForList alarm){
        long rowInserted;
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();

        if (alarm != null){
            contentValues.put(COL_ID_ALARM, alarm.getId_alarm());
            contentValues.put(COL_TIME, alarm.getAlarm_time());
            contentValues.put(COL_ALARM_SUMMARY, alarm.getSummary());
            contentValues.put(COL_FREQUENCY, alarm.getFrequency());
            contentValues.put(COL_ISACTIVE, alarm.getIsActive());
            contentValues.put(COL_ISREPEATED, alarm.getIsRepeated());
        }

        try {
            rowInserted = db.insertOrThrow(TABLE_ALARM, null, contentValues);
        } catch(Exception e){
            rowInserted = 0;
        }
        return rowInserted;
    }

    public Cursor loadFriend(){
        SQLiteDatabase db = this.getWritableDatabase();
        // rowid is aliased as _id, the column name Android's CursorAdapter expects. Rows come
        // sorted by account name, ignoring case, so "bob" comes before "Carl".
        Cursor res = db.rawQuery("select rowid _id, friend, alarm, summary, id_alarm_friend, id_photo, firebase_token from " + TABLE_FRIEND +" order by "+COL_FRIEND+" COLLATE NOCASE ASC", null);
        return res;

    }

    public Cursor loadMyPhoto(String account){
        SQLiteDatabase db = this.getWritableDatabase();
        // The account is bound as a parameter. FRIEND is not unique, so the cursor can hold
        // several rows or none.
        Cursor res = db.rawQuery("select rowid _id, id_photo from " + TABLE_FRIEND + " where "+COL_FRIEND+" = ?", new String[] {account});
        return res;
    }

    public Cursor loadAlarm(){
        SQLiteDatabase db = this.getWritableDatabase();
        // With no ORDER BY, the rows come back in whatever order SQLite returns them.
        Cursor res = db.rawQuery("select rowid _id, time, alarm_summary, frequency, isactive, isrepeated from " + TABLE_ALARM, null);
        return res;

    }

    public Integer deleteFriend(){
        SQLiteDatabase db = this.getWritableDatabase();
        // A null where clause removes every friend row; the return value is the number of rows
        // removed.
        Integer deleteRow = db.delete(TABLE_FRIEND, null, null);

        return deleteRow;
    }

    public Integer deleteFriend(String account){
        SQLiteDatabase db = this.getWritableDatabase();
        // Removes every row whose FRIEND equals the account and returns how many rows went; 0
        // means none matched.
        Integer deleteRow = db.delete(TABLE_FRIEND, COL_FRIEND+"=?", new String[]{account});
        return deleteRow;
    }

    public Integer deleteAlarm(int id){
        SQLiteDatabase db = this.getWritableDatabase();
        // The int id is written straight into the where clause, so the filter holds only digits,
        // for example "ID=5".
        Integer deleteRow = db.delete(TABLE_ALARM, COL_ID_ALARM+"="+id, null);
        return deleteRow;
    }

    public Integer deleteAlarm(){
        SQLiteDatabase db = this.getWritableDatabase();
        // Clears the whole alarm table and returns the number of rows removed.
        Integer deleteRow = db.delete(TABLE_ALARM, null,null);
        return deleteRow;
    }

    /**
     * Sets ISACTIVE on the alarm with this id and returns the number of rows changed, 0 when no
     * alarm has that id. newState is stored unchanged.
     */
    public Integer updateAlarmActive(int id, int newState){
        SQLiteDatabase db = this.getWritableDatabase();
        String strFilter = COL_ID_ALARM+"="+id;
        ContentValues args = new ContentValues();
        args.put(COL_ISACTIVE, newState);
        Integer updateRow = db.update(TABLE_ALARM, args, strFilter, null);

        return updateRow;
    }

    /**
     * Same pattern as updateAlarmActive, but it writes ISREPEATED.
     */
    public Integer updateAlarmRepeat(int id, int newState){
        SQLiteDatabase db = this.getWritableDatabase();
        String strFilter = COL_ID_ALARM+"="+id;
        ContentValues args = new ContentValues();
        args.put(COL_ISREPEATED, newState);
        Integer updateRow = db.update(TABLE_ALARM, args, strFilter, null);

        return updateRow;
    }

    /**
     * Same pattern again, for ALARM_SUMMARY; a null summary is stored as SQL NULL.
     */
    public Integer updateAlarmSummary(int id, String newSummary){
        SQLiteDatabase db = this.getWritableDatabase();
        String strFilter = COL_ID_ALARM+"="+id;
        ContentValues args = new ContentValues();
        args.put(COL_ALARM_SUMMARY, newSummary);
        Integer updateRow = db.update(TABLE_ALARM, args, strFilter, null);

        return updateRow;
    }
}
