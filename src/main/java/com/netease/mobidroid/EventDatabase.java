/*
 * Keeps events, upload heads and tracker state in one SQLite file behind a single process-wide
 * helper. A new event goes into events with metrics_id 0. An upload is prepared by inserting a
 * head into metrics and then giving that head's id to every still-unassigned event.
 * getAllMetricsJson then joins each head with its events, and clearMetricsAndEvents removes them.
 * The state table is a string key-value store with typed helpers for counters, flags and saved
 * JSON, and the three transaction methods pass through to the writable database so a caller can
 * group several writes into one commit.
 */
package com.netease.mobidroid;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.netease.mobidroid.logging.LogUtil;

/**
 * SQLite store of the events, the upload heads and the tracker's state. Events wait here until
 * an upload that carries them is taken by the collector.
 */
class EventDatabase extends SQLiteOpenHelper {
    private static final String TAG = "DA.EventDatabase";
    private static final String DATABASE_NAME = "da_events.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_EVENTS = "events";
    private static final String TABLE_METRICS = "metrics";
    private static final String TABLE_STATE = "state";
    /// metrics id of an event that no upload carries yet
    private static final String UNASSIGNED = "0";

    private static final String KEY_APP_KEY = "app_key";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_SUPER_PROPERTIES = "super_properties";
    private static final String KEY_LAST_CLOSE_EVENT = "last_close_event";
    private static final String KEY_LAST_SESSION_START = "last_session_start";
    private static final String KEY_SESSION_NUM = "session_num";
    private static final String KEY_UPLOAD_NUM = "upload_num";
    private static final String KEY_ACTIVATED = "activated";
    private static final String KEY_APP_ACTIVATED = "app_activated";
    private static final String KEY_PERSISTED_TIME = "persisted_time";

    /**
     * Built from the application context, so the singleton holds no Activity.
     */
    private static EventDatabase instance = null;

    private EventDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Synchronized so that two threads can't each build a helper on the first call.
     */
    static synchronized EventDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new EventDatabase(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // metrics_id defaults to 0, so insertEvent does not need to set it and every new event
        // starts unassigned.
        db.execSQL("CREATE TABLE " + TABLE_EVENTS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "json TEXT NOT NULL, metrics_id INTEGER NOT NULL DEFAULT " + UNASSIGNED + ")");
        db.execSQL("CREATE TABLE " + TABLE_METRICS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "upload_num INTEGER NOT NULL, json TEXT NOT NULL)");
        // Making key the primary key lets setState replace a row in place with CONFLICT_REPLACE,
        // so setting a key twice still leaves one row.
        db.execSQL("CREATE TABLE " + TABLE_STATE + " (key TEXT PRIMARY KEY, value TEXT)");
        ContentValues values = new ContentValues();
        // The creation time in seconds is written only here, once when the file is made, and
        // getPersistedTime reads it back.
        values.put("key", KEY_PERSISTED_TIME);
        values.put("value", Long.toString(System.currentTimeMillis() / 1000L));
        db.insert(TABLE_STATE, null, values);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private String getState(String key) {
        Cursor cursor = getReadableDatabase().query(TABLE_STATE, new String[]{"value"}, "key = ?",
                new String[]{key}, null, null, null);
        try {
            // Null when the key has no row, for example after setState was given null.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * A null value removes the key.
     *
     * @return whether the value was stored
     */
    private boolean setState(String key, String value) {
        SQLiteDatabase db = getWritableDatabase();
        // The row is deleted rather than given a null value, so getState returns null and the flag
        // checks read false.
        if (value == null) {
            db.delete(TABLE_STATE, "key = ?", new String[]{key});
            return true;
        }
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        // insertWithOnConflict returns the row id, or -1 on error.
        return db.insertWithOnConflict(TABLE_STATE, null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1;
    }

    private long getLongState(String key) {
        String value = getState(key);
        // A missing key counts as 0; a stored value that is not a number throws
        // NumberFormatException.
        return value == null ? 0 : Long.parseLong(value);
    }

    /**
     * A missing counter reads as 0, so the first call stores and returns 1 and the second returns
     * 2.
     */
    private long incrementState(String key) {
        long value = getLongState(key) + 1;
        setState(key, Long.toString(value));
        return value;
    }

    void setAppKey(String appKey) {
        setState(KEY_APP_KEY, appKey);
    }

    String getUserId() {
        return getState(KEY_USER_ID);
    }

    void setUserId(String userId) {
        setState(KEY_USER_ID, userId);
    }

    String getSuperProperties() {
        return getState(KEY_SUPER_PROPERTIES);
    }

    void setSuperProperties(String json) {
        setState(KEY_SUPER_PROPERTIES, json);
    }

    /**
     * Hands over the queued close event and removes it from the queue.
     */
    String getLastCloseEventJson() {
        // Reading and then deleting makes the close event one-shot: a second call returns null
        // until setLastCloseEventJson stores another.
        String json = getState(KEY_LAST_CLOSE_EVENT);
        setState(KEY_LAST_CLOSE_EVENT, null);
        return json;
    }

    /**
     * Queues the close event, or drops the queued one when json is null.
     *
     * @return whether the close event was kept
     */
    boolean setLastCloseEventJson(String json) {
        return setState(KEY_LAST_CLOSE_EVENT, json);
    }

    /**
     * @return the start of the last session in seconds, 0 when none was stored
     */
    long getLastSessionStart() {
        return getLongState(KEY_LAST_SESSION_START);
    }

    void setLastSessionStart(long seconds) {
        setState(KEY_LAST_SESSION_START, Long.toString(seconds));
    }

    long incrementSessionNum() {
        return incrementState(KEY_SESSION_NUM);
    }

    long incrementUploadNum() {
        return incrementState(KEY_UPLOAD_NUM);
    }

    /**
     * @return the time the store was created, in seconds
     */
    long getPersistedTime() {
        return getLongState(KEY_PERSISTED_TIME);
    }

    boolean isActivated() {
        // A flag is set by the presence of its row; the stored value 1 is never read.
        return getState(KEY_ACTIVATED) != null;
    }

    void setActivated() {
        setState(KEY_ACTIVATED, "1");
    }

    boolean isAppActivated() {
        return getState(KEY_APP_ACTIVATED) != null;
    }

    void setAppActivated() {
        setState(KEY_APP_ACTIVATED, "1");
    }

    void beginTransaction() {
        getWritableDatabase().beginTransaction();
    }

    void setTransactionSuccessful() {
        getWritableDatabase().setTransactionSuccessful();
    }

    void endTransaction() {
        getWritableDatabase().endTransaction();
    }

    /**
     * @return the size of the database file in bytes
     */
    long getDatabaseSize() {
        SQLiteDatabase db = getReadableDatabase();
        // The page count times the page size gives the file size; for example, 25 pages of 4096
        // bytes is 102400 bytes.
        return DatabaseUtils.longForQuery(db, "PRAGMA page_count", null) * db.getPageSize();
    }

    boolean insertEvent(String json) {
        ContentValues values = new ContentValues();
        values.put("json", json);
        return getWritableDatabase().insert(TABLE_EVENTS, null, values) != -1;
    }

    /**
     * @return the number of stored events
     */
    long getEventCount() {
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE_EVENTS);
    }

    /**
     * @return the number of events that no upload carries yet
     */
    long getUnuploadedEventCount() {
        // Events already given to a head are left out here, even before their upload is taken.
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE_EVENTS, "metrics_id = ?",
                new String[]{UNASSIGNED});
    }

    /**
     * @return the id of the new upload head, or -1
     */
    long insertHeadMetrics(String json, long uploadNum) {
        ContentValues values = new ContentValues();
        values.put("upload_num", uploadNum);
        values.put("json", json);
        return getWritableDatabase().insert(TABLE_METRICS, null, values);
    }

    /**
     * Gives every event that no upload carries yet to the upload head metricsId.
     */
    boolean assignMetricsId(long metricsId) {
        ContentValues values = new ContentValues();
        values.put("metrics_id", metricsId);
        // Returns false when no event was unassigned, because the update then changes 0 rows.
        return getWritableDatabase().update(TABLE_EVENTS, values, "metrics_id = ?", new String[]{UNASSIGNED}) > 0;
    }

    /**
     * @return a JSON array of every stored upload head with its events, as
     * [{"head": {...}, "events": [{...}, ...]}, ...]
     */
    String getAllMetricsJson() {
        SQLiteDatabase db = getReadableDatabase();
        StringBuilder json = new StringBuilder("[");
        // Heads come in id order, and the events under each head also come in id order, so the
        // array follows insertion order.
        Cursor metrics = db.query(TABLE_METRICS, new String[]{"_id", "json"}, null, null, null, null, "_id");
        try {
            while (metrics.moveToNext()) {
                // A length above 1 means an entry follows the opening bracket, so a comma is
                // needed before the next one.
                if (json.length() > 1) {
                    json.append(',');
                }
                // The stored JSON strings are spliced in as text, without parsing; a head with no
                // events gets an empty events array.
                json.append("{\"head\":").append(metrics.getString(1)).append(",\"events\":[");
                Cursor events = db.query(TABLE_EVENTS, new String[]{"json"}, "metrics_id = ?",
                        new String[]{metrics.getString(0)}, null, null, "_id");
                try {
                    while (events.moveToNext()) {
                        // isFirst leaves out the comma before the first event of each head.
                        json.append(events.isFirst() ? "" : ",").append(events.getString(0));
                    }
                } finally {
                    events.close();
                }
                json.append("]}");
            }
        } finally {
            metrics.close();
        }
        // With no heads the result is [].
        return json.append(']').toString();
    }

    /**
     * Removes every upload head and the events they carry. Events recorded since stay.
     */
    void clearMetricsAndEvents() {
        SQLiteDatabase db = getWritableDatabase();
        // One transaction, so the events and the heads are removed together or not at all.
        db.beginTransaction();
        try {
            // Only events that have a head are removed, so an event stored after the last
            // assignment keeps 0 for the next upload.
            db.delete(TABLE_EVENTS, "metrics_id != ?", new String[]{UNASSIGNED});
            db.delete(TABLE_METRICS, null, null);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        LogUtil.debug(TAG, "Uploaded metrics and events are removed");
    }
}
