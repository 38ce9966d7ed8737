/*
 * Keeps the app's events in one SQLite table, reached only through the shared helper from
 * getInstance. servid, the server's id, is what callers use to find rows, while _id is a local
 * autoincrement key; servid is not unique, so lookups, updates and deletes by servid act on every
 * matching row, or in getEventByServid on the first one. updateEventByServid rewrites the event
 * text and times but leaves the alarm flag alone, and only updateAlarmFieldByServid changes that
 * flag. getAllServidAndLastModified returns each stored servid with its lastmodified text. Read
 * errors are caught: list readers return what they collected, and getEventByServid returns null.
 */
package taldaza.wuff2018.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DatabaseHelper extends SQLiteOpenHelper {

    //Logging tag
    private static String TAG = DatabaseHelper.class.getSimpleName();

    //Database info
    private static final String DATABASE_NAME = "eventsDatabase";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on an existing database, which
     * here discards all stored events.
     */
    private static final int DATABASE_VERSION = 1;

    //Table name
    private static final String TABLE_EVENTS = "events";

    /**
     * Created lazily; every caller of getInstance gets this same helper and so the same open
     * database.
     */
    private static DatabaseHelper sInstance;

    /**
     * Synchronized so two threads calling it first at the same moment cannot create two helpers.
     * The application context is stored instead of the caller's, so the helper, which lives as
     * long as the process, does not keep an activity alive.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DatabaseHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Private, so instances come only from getInstance.
     */
    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // alarm holds the 0/1 flag described on Event. servid has no UNIQUE constraint, so adding
        // an event whose servid is already stored creates a second row.
        String CREATE_EVENTS_TABLE = "CREATE TABLE " + TABLE_EVENTS +
                "(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "servid INTEGER," +
                "eventname TEXT NOT NULL," +
                "eventnameen TEXT NOT NULL," +
                "eventdesc TEXT NOT NULL," +
                "eventdescen TEXT NOT NULL," +
                "starttime TEXT NOT NULL," +
                "endtime TEXT NOT NULL," +
                "leader TEXT NOT NULL," +
                "leaderen TEXT NOT NULL," +
                "permanent INTEGER NOT NULL," +
                "lastmodified TEXT NOT NULL," +
                "alarm INTEGER NOT NULL" +
                ")";


        db.execSQL(CREATE_EVENTS_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table with every row and rebuilds it empty; nothing is
        // migrated.
        if (oldVersion != newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_EVENTS);
            onCreate(db);
        }
    }



    public void addEvent(Event event) {
        SQLiteDatabase db = getWritableDatabase();

        // The insert runs in a transaction, so endTransaction commits it only if
        // setTransactionSuccessful was reached and rolls it back otherwise.
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("servid", event.servid);
            values.put("eventname", event.eventname);
            values.put("eventnameen", event.eventnameen);
            values.put("eventdesc", event.eventdesc);
            values.put("eventdescen", event.eventdescen);
            values.put("starttime", event.starttime);
            values.put("endtime", event.endtime);
            values.put("leader", event.leader);
            values.put("leaderen", event.leaderen);
            values.put("permanent", event.permanent);
            values.put("lastmodified", event.lastmodified);
            // New rows always start with no alarm set; SQLite's INTEGER column affinity stores the
            // string "0" as the integer 0.
            values.put("alarm", "0");

            // insertOrThrow raises on a failed insert, such as a null in a NOT NULL column; the
            // catch below discards it, so the transaction is not marked successful, nothing is
            // written and the caller is not told.
            db.insertOrThrow(TABLE_EVENTS, null, values);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            //Error in between database transaction
        } finally {
            db.endTransaction();
        }
    }

    public List<Event> getAllEvents() {
        //Order of posts
        String EVENTS_SORT = " ORDER BY starttime asc";

        List<Event> events = new ArrayList<>();

        String EVENTS_SELECT = "SELECT * FROM " + TABLE_EVENTS + EVENTS_SORT;

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(EVENTS_SELECT,null);
        try {
            // An empty table leaves moveToFirst false, so an empty list is returned. If reading a
            // row throws, the rows read before it are still returned.
            if (cursor.moveToFirst()) {
                do {
                    Event newEvent = new Event();
                    newEvent.id = cursor.getInt(cursor.getColumnIndex("_id"));
                    newEvent.servid = cursor.getInt(cursor.getColumnIndex("servid"));
                    newEvent.eventname = cursor.getString(cursor.getColumnIndex("eventname"));
                    newEvent.eventnameen = cursor.getString(cursor.getColumnIndex("eventnameen"));
                    newEvent.eventdesc = cursor.getString(cursor.getColumnIndex("eventdesc"));
                    newEvent.eventdescen = cursor.getString(cursor.getColumnIndex("eventdescen"));
                    newEvent.starttime = cursor.getString(cursor.getColumnIndex("starttime"));
                    newEvent.endtime = cursor.getString(cursor.getColumnIndex("endtime"));
                    newEvent.leader = cursor.getString(cursor.getColumnIndex("leader"));
                    newEvent.leaderen = cursor.getString(cursor.getColumnIndex("leaderen"));
                    newEvent.permanent = cursor.getInt(cursor.getColumnIndex("permanent"));
                    newEvent.lastmodified = cursor.getString(cursor.getColumnIndex("lastmodified"));
                    newEvent.alarm = cursor.getInt(cursor.getColumnIndex("alarm"));
                    events.add(newEvent);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            //Error in between checking cursor, also important to handle
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return events;
    }

    /**
     * Возвращает все записи, доступные в базе данных
     * @return Map<String, String> - list of all available server ID (as keys) and their last modified values (as values)
     */
    public Map<String, String> getAllServidAndLastModified() {

        Map<String, String> servids = new HashMap<>();
        String EVENTS_SELECT = "SELECT servid, lastmodified FROM " + TABLE_EVENTS;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(EVENTS_SELECT, null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    // servid is read as text, so keys are its decimal form, e.g. 42 becomes "42".
                    // A servid stored twice keeps only the lastmodified of the row read last.
                    servids.put(cursor.getString(cursor.getColumnIndex("servid")), cursor.getString(cursor.getColumnIndex("lastmodified")));

                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            //Error in between checking cursor, also important to handle
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return servids;
    }

    /**
     * remove completely everything from database and later recreate events table
     */
    public void dropTableWithAllRecords() {
        SQLiteDatabase db = getWritableDatabase();
        // The same drop-and-recreate as onUpgrade, done on demand; all events and their alarm
        // flags are gone afterwards.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_EVENTS);
        onCreate(db);
    }

    /**
     * updates all the fields in an event by its servid
     * @return number of affected rows
     */
    public int updateEventByServid(Event event) {
        SQLiteDatabase db = getWritableDatabase();
        // servid and alarm are left out, so rewriting an event from new data keeps its alarm flag.
        ContentValues values = new ContentValues();
        values.put("eventname", event.eventname);
        values.put("eventnameen", event.eventnameen);
        values.put("eventdesc", event.eventdesc);
        values.put("eventdescen", event.eventdescen);
        values.put("starttime", event.starttime);
        values.put("endtime", event.endtime);
        values.put("leader", event.leader);
        values.put("leaderen", event.leaderen);
        values.put("permanent", event.permanent);
        values.put("lastmodified", event.lastmodified);

        // Returns 0 when no row has this servid, and more than 1 when the servid is stored twice.
        return db.update(TABLE_EVENTS, values, "servid = " + String.valueOf(event.servid), null);
    }

    /**
     * updates alarm field for an event by its servid
     * @return number of affected rows
     */
    public int updateAlarmFieldByServid(Event event) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        // Only the alarm flag changes; every other column stays as stored.
        values.put("alarm", event.alarm);


        return db.update(TABLE_EVENTS, values, "servid = " + String.valueOf(event.servid), null);
    }

    /**
     * Finds an (existing) event by its servid and returns the event itself
     * @return event with given servid, or null if none is found or reading fails
     */
    public Event getEventByServid(int servid) {
        SQLiteDatabase db = this.getReadableDatabase();
        // servid is an int, so the built query holds only digits and at most a leading minus sign.
        String selectQuery = "SELECT * FROM " + TABLE_EVENTS + " WHERE servid = " + String.valueOf(servid);
        Cursor cursor = db.rawQuery(selectQuery, null);
        Event event = new Event();
        try {
            // When several rows share this servid, only the first one the query returns is read.
            if (cursor.moveToFirst()) {
                event.id = cursor.getInt(cursor.getColumnIndex("_id"));
                event.servid = cursor.getInt(cursor.getColumnIndex("servid"));
                event.eventname = cursor.getString(cursor.getColumnIndex("eventname"));
                event.eventnameen = cursor.getString(cursor.getColumnIndex("eventnameen"));
                event.eventdesc = cursor.getString(cursor.getColumnIndex("eventdesc"));
                event.eventdescen = cursor.getString(cursor.getColumnIndex("eventdescen"));
                event.starttime = cursor.getString(cursor.getColumnIndex("starttime"));
                event.endtime = cursor.getString(cursor.getColumnIndex("endtime"));
                event.leader = cursor.getString(cursor.getColumnIndex("leader"));
                event.leaderen = cursor.getString(cursor.getColumnIndex("leaderen"));
                event.permanent = cursor.getInt(cursor.getColumnIndex("permanent"));
                event.lastmodified = cursor.getString(cursor.getColumnIndex("lastmodified"));
                event.alarm = cursor.getInt(cursor.getColumnIndex("alarm"));
            } else return null;
        } catch (Exception e) {
            //a partially read event is not returned
            return null;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return event;
    }

    /**
     * Deletes a record from database with given server ID
     * @param id of an event to be removed
     * @return if record is deleted or not
     */
    public boolean deleteRecordWithServid(int id) {
        // Returns true when at least one row is deleted; every row with this servid is removed.
        SQLiteDatabase db = getWritableDatabase();

        // Conditions
        String selection = "servid = " + id; //string WHERE

        // SQL DELETE
        return db.delete(TABLE_EVENTS, selection, null) > 0;
    }

}
