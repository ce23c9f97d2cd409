/*
 * Gives each Robolectric test a freshly enabled tracker over a database that survives restarts,
 * with a client that records what it is asked to send. startTracker resets the shared SdkConfig
 * singleton and then calls restart, which drops the tracker and database singletons through
 * reflection and enables the tracker again. sync drains the tracker's and the session worker's
 * loopers, and only after it may events, last and body be used to read results.
 */
package com.netease.mobidroid;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Starts a tracker for each test, as an app does, with a client that records what it is given.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TrackerTestBase {
    /** Records each body sent and answers with accept. */
    static class RecordingClient implements DAClient {
        /**
         * The urls and bodies lists hold one entry per send call, in call order.
         */
        final List<String> urls = new ArrayList<String>();
        final List<String> bodies = new ArrayList<String>();
        /**
         * volatile so a value the test thread sets is seen by the thread that runs send; tests set
         * it to false to have sends refused.
         */
        volatile boolean accept = true;

        @Override
        public synchronized boolean send(String url, String data) {
            urls.add(url);
            bodies.add(data);
            return accept;
        }
    }

    Application app;
    DATracker tracker;
    RecordingClient client;

    @Before
    public void startTracker() throws Exception {
        // SdkConfig is a singleton that keeps values between tests, so every setting is reset
        // before the tracker is built; with bulk size and interval at 0, tracked events are sent
        // only when a test calls upload or sets its own thresholds.
        SdkConfig config = SdkConfig.getInstance();
        config.setFlushBulkSize(0);
        config.setFlushInterval(0);
        config.setTrackingEnabled(false);
        config.setDebugMode(false);
        config.setLogEnabled(false);
        app = RuntimeEnvironment.getApplication();
        restart(false);
    }

    /** Starts the tracker anew as a restarted process would, with the database kept. */
    void restart(boolean autoUpload) throws Exception {
        // Clearing the tracker singleton makes enableTracker build a new tracker; the open
        // database is closed and its singleton cleared so it is reopened from the same file, which
        // keeps stored rows.
        setStatic(DATracker.class, "instance", null);
        EventDatabase database = (EventDatabase) field(EventDatabase.class, "instance").get(null);
        if (database != null) {
            database.close();
            setStatic(EventDatabase.class, "instance", null);
        }
        // Each restart brings a new client, so bodies sent before the restart are no longer
        // counted.
        client = new RecordingClient();
        tracker = DATracker.enableTracker(app, "key1", "1.0", "store", false, autoUpload, client);
        sync();
    }

    static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        field(type, name).set(null, value);
    }

    /**
     * The named field is a static HandlerThread; its looper runs the tracker's background work.
     */
    static Looper looper(Class<?> type, String name) throws Exception {
        return ((HandlerThread) field(type, name).get(null)).getLooper();
    }

    /** Waits until the session handler and the upload worker have handled all that is due. */
    static void sync() throws Exception {
        // Each looper handles messages in order, so a no-op posted to it runs only after all work
        // queued before it; the tracker's looper is drained again last so that work queued onto it
        // while the session worker drained is also handled. The test fails if a looper does not
        // reach the no-op within 10 s.
        for (Looper looper : new Looper[]{looper(DATracker.class, "handlerThread"),
                looper(SessionHandler.class, "workerThread"), looper(DATracker.class, "handlerThread")}) {
            final CountDownLatch latch = new CountDownLatch(1);
            new Handler(looper).post(new Runnable() {
                @Override
                public void run() {
                    latch.countDown();
                }
            });
            assertTrue(latch.await(10, TimeUnit.SECONDS));
        }
    }

    SessionHandler session() throws Exception {
        return (SessionHandler) field(DATracker.class, "handler").get(tracker);
    }

    /** Stored events named name, or all stored events for null, oldest first. */
    List<JSONObject> events(String name) throws JSONException {
        List<JSONObject> events = new ArrayList<JSONObject>();
        Cursor cursor = EventDatabase.getInstance(app).getReadableDatabase()
                .rawQuery("SELECT json FROM events ORDER BY _id", null);
        while (cursor.moveToNext()) {
            JSONObject event = new JSONObject(cursor.getString(0));
            if (name == null || name.equals(event.optString("name", event.optString("type")))) {
                events.add(event);
            }
        }
        cursor.close();
        return events;
    }

    /**
     * Returns null rather than throwing when no stored event matches, which tests use to assert
     * absence.
     */
    JSONObject last(String name) throws JSONException {
        List<JSONObject> events = events(name);
        return events.isEmpty() ? null : events.get(events.size() - 1);
    }

    /**
     * Each upload body is a JSON array with one object per batch, each holding a head and an
     * events array.
     */
    static JSONArray body(String json) throws JSONException {
        return new JSONArray(json);
    }
}
