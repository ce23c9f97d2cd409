/*
 * Serves as the single entry point through which an app records events, user profile data, timers
 * and global properties, turning each public call into a message posted to one SessionHandler that
 * runs on a shared background HandlerThread. enableTracker builds one process-wide instance; the
 * constructor queues an initial message and, on API 14 and up, registers activity lifecycle
 * callbacks that drive session open and close and foreground/background messages. Because every
 * call only enqueues a message, work happens later and strictly in the order the calls were made.
 * When no handler exists because the app key was null or empty, almost every method returns
 * silently. A few settings bypass the queue and go straight to the SdkConfig singleton, and the
 * timer, super-property and user-id getters read the handler directly.
 */
package com.netease.mobidroid;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.util.Pair;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.netease.mobidroid.pageview.FragmentAgent;
import com.netease.mobidroid.pageview.ScreenTracker;
import com.netease.mobidroid.logging.LogUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The main access point for Hubble data tracking capabilities. DATracker can
 * track events and user properties of your app.
 * 
 * <p>
 * Most applications only need to enable the tracker once and then use the
 * resulting instance.
 */
public final class DATracker {
	/**
	 * Created and started when the class is loaded, so every instance's SessionHandler shares this
	 * one background thread, and its messages are handled one at a time in the order they were
	 * sent.
	 */
	private static final HandlerThread handlerThread = createHandlerThread(SessionHandler.class.getSimpleName());
	
	/**
	 * The thread is started before it is returned, so the constructor can take its Looper and
	 * build the handler on it straight away.
	 */
	static HandlerThread createHandlerThread(String name) {
        HandlerThread handlerThread = new HandlerThread(name, Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        return handlerThread;
    }
	
	/**
     * Stores additional info on the users of your app.
     */
	public static interface People {

		void set(Map<String, String> user);

		void set(String  key, String value);

		void setOnce(Map<String, String> user);

		void setOnce(String  key, String value);

		void unset(String key);

		void deleteUser();

		/**
		 * 用户消费
		 */
		void trackCharge(double amount);
		
		void trackCharge(double amount, Map<String, String> properties);

		/**
		 * 清除记录
		 */
		void clearCharges();
		
		/**
		 * Each setter returns the same People object, so calls can be chained; the implementation
		 * below returns it even when the input is skipped.
		 */
		People setRealName(String realName);

		People setAccount(String account);
		
		People setGender(int gender);
		
		People setBirthday(Date birthday);
		
		void setLocation(String country, String region, String city) ;
		
		void setPopulationAttributes(String account, String realName, Date birthday, int gender) ;
	}
	
	 /**
     * Application context.
     */
	private Context context = null;

	/**
	 * hashSet of disabled Activity
	 */
	private final HashSet<String> disabledActivities = new HashSet<String>();

    /**
     * Set whenever the constructor gets a non-null context, even if the app key is empty, so
     * getPeople can return a working object whose calls do nothing while handler is null.
     */
    People people;
	
	/**
     * public API to enable tracker, it's recommended to enable in MainActivity's onCreate
     * 
     * @param activity - use to initialize context
     * @param appKey - app key, the tracker does nothing if it is null or empty
     * @param channelId - channel id
     */
    public static DATracker enableTracker(Activity activity, String appKey, String appVersion, String channelId) {
    	// Fills in the defaults shared by the short overloads: sendOnWifiOn false, autoUploadOn
    	// true and a new DefaultDAClient.
    	return enableTracker(activity, appKey, appVersion, channelId, new DefaultDAClient());
    }

    /**
     * Enables the tracker with a custom client.
     */
	public static DATracker enableTracker(Activity activity, String appKey, String appVersion, String channelId, DAClient client) {
		return enableTracker(activity, appKey, appVersion, channelId, false, true, client);
    }
	
    /**
     * public API to enable tracker, it's recommended to enable in MainActivity's onCreate
     * 
     * @param applicationContext - use to initialize context
     * @param appKey - app key, the tracker does nothing if it is null or empty
     * @param channelId - channel id
     */
    public static DATracker enableTracker(Context applicationContext, String appKey, String appVersion, String channelId) {
    	return enableTracker(applicationContext, appKey, appVersion, channelId, new DefaultDAClient());
    }

    /**
     * Enables the tracker with a custom client.
     */
	public static DATracker enableTracker(Context applicationContext, String appKey, String appVersion, String channelId, DAClient client) {
		return enableTracker(applicationContext, appKey, appVersion, channelId, false, true, client);
    }
	
	public synchronized static DATracker enableTracker(Activity activity, String appKey, String appVersion, String channelId, boolean sendOnWifiOn, boolean autoUploadOn) {
		return enableTracker(activity, appKey, appVersion, channelId, sendOnWifiOn, autoUploadOn, new DefaultDAClient());
	}
	
	/**
     * Enables the tracker with a custom client.
     */
	public synchronized static DATracker enableTracker(Activity activity, String appKey, String appVersion, String channelId, boolean sendOnWifiOn, boolean autoUploadOn, DAClient client) {
		// Only the first successful call builds the tracker; later calls return the existing
		// instance and ignore their arguments. A null activity before any instance exists returns
		// null.
		if (instance == null) {
			synchronized (DATracker.class) {
				if (instance == null && activity != null) {
					// Only the application context is passed on, so the tracker keeps no reference
					// to the activity that enabled it.
					instance = new DATracker(activity.getApplicationContext(), appKey, appVersion, channelId, sendOnWifiOn, autoUploadOn, client);
				}
			}
		}
		return instance;
	}
	
	public synchronized static DATracker enableTracker(Context applicationContext, String appKey, String appVersion, String channelId, boolean sendOnWifiOn, boolean autoUploadOn) {
		return enableTracker(applicationContext, appKey, appVersion, channelId, sendOnWifiOn, autoUploadOn, new DefaultDAClient());
	}
	
	/**
     * Enables the tracker with a custom client.
     */
	public synchronized static DATracker enableTracker(Context applicationContext, String appKey, String appVersion, String channelId, boolean sendOnWifiOn, boolean autoUploadOn, DAClient client) {
		if (instance == null) {
			synchronized (DATracker.class) {
				if (instance == null && applicationContext != null) {
					// Same one-time creation as the Activity overload; calling
					// getApplicationContext again still works when the caller passes an activity
					// or another non-application context.
					instance = new DATracker(applicationContext.getApplicationContext(), appKey, appVersion, channelId, sendOnWifiOn, autoUploadOn, client);
				}
			}
		}
		return instance;
	}
	
	/**
	 * Set Label for autoUploadOn
	 * @param autoUploadOn 是否自动上传
	 */
	public void setAutoUploadOn(boolean autoUploadOn) {
		if (handler == null) {
			return;
		}
		// The flag takes effect only when the background thread reaches this message, after any
		// messages queued earlier.
		handler.sendMessage(handler.obtainMessage(SessionHandler.MSG_SET_AUTO_UPLOAD, Boolean.valueOf(autoUploadOn)));
	}
	
	/**
	 * Set Label for sendOnWifiOn
	 * @param sendOnWifiOn 是否仅wifi网络才自动上传
	 */
	public void setSendOnWifiOn(boolean sendOnWifiOn) {
		if (handler == null) {
			return;
		}
		handler.sendMessage(handler.obtainMessage(SessionHandler.MSG_SET_SEND_ON_WIFI, Boolean.valueOf(sendOnWifiOn)));
	}
	
    public void enableCampaign() {
        LogUtil.debug(TAG, "Enable mobile campaign feature");
        if (handler == null) {
            return;
        }
    	// The debug line above is logged even when the tracker is disabled, because it runs before
    	// the handler check.
    	handler.sendMessage(handler.obtainMessage(SessionHandler.MSG_SEND_ACTIVATION));
    }
    
	/**
     * public API to get tracker instance
     */
	public static synchronized DATracker getInstance() {
		// Before enableTracker has succeeded this logs a hint and returns null, so callers must
		// check the result.
		if (instance == null) {
            LogUtil.debug(TAG, "DATracker is not enabled, please call enableTracker first");
        }

        return instance;
	}
	
	
	/**
     * Hidden constructor, called through enableTracker. Nothing is tracked
     * when the app key is null or empty.
     *
     * @param applicationContext application context
     * @param appKey       app key
     * @param channelId    channel Id
     * @param sendOnWifiOn upload data over wifi only
     * @param client       alternative method for network provided connection
     */
    private DATracker(Context applicationContext, String appKey, 
    		String appVersion, String channelId,
    		boolean sendOnWifiOn, boolean autoUploadOn, DAClient client) {
         if (applicationContext == null) {
             return;
         }

         this.context = applicationContext;
         people = new PeopleImpl();

         // With an empty key, context and people are set but handler stays null and no lifecycle
         // callbacks are registered, which turns every handler-guarded method into a no-op.
         if (appKey == null || appKey.length() == 0) {
             return;//Do nothing
         }

         handler = new SessionHandler(applicationContext, appKey, appVersion, channelId, handlerThread.getLooper(), autoUploadOn, sendOnWifiOn, client);
         // The init message is queued before the callbacks below are registered and before the
         // instance is returned, so it is handled ahead of any lifecycle or API message.
         handler.sendMessage(handler.obtainMessage(SessionHandler.MSG_INIT));
         // Lifecycle callbacks need API 14; on older devices nothing calls resume or close
         // automatically, so the app has to call them itself.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
             ((Application) applicationContext.getApplicationContext())
                     .registerActivityLifecycleCallbacks(new ActivityLifecycleTracker());
             ScreenTracker.init(applicationContext);
         }
    }
    
    private void startSession() {
        handler.sendMessage(handler.obtainMessage(SessionHandler.MSG_OPEN_SESSION));
    }

    /**
     * Must run on the main thread; the lifecycle tracker calls it from onActivityResumed, which
     * the platform delivers on that thread.
     */
    public void resume() {
    	if (!isMainThread()) {
    		LogUtil.error(THREAD_EXCEPTION_TAG, "resume cannot be called outside main thread.");
    		return;
    	}
        if (handler == null) {
            return;
        }
        handler.sendMessage(handler.obtainMessage(SessionHandler.MSG_RESUME_SESSION));
    }

    public void close() {
    	if (!isMainThread()) {
    		LogUtil.error(THREAD_EXCEPTION_TAG, "close cannot be called outside main thread.");
    		return;
    	}
        if (handler == null) {
            return;
        }
        handler.sendMessage(handler.obtainMessage(SessionHandler.MSG_CLOSE_SESSION));
    }
	
	/**
	 * public API for generic trackEvent tracking
	 */
	public void trackEvent(String eventId) {
		// The short overloads fill unused fields with zero count, zero coordinates and empty acc
		// and pageId strings, and never require an open session.
		queueEvent(eventId, 0, 0, 0, "", "", null, false);
	}
	
	/**
	 * public API for customized trackEvent tracking
	 */
	public void trackEvent(String eventId, Map<String, String> customSegments) {
		queueEvent(eventId, 0, 0, 0, "", "", customSegments, false);
	}
	
	/**
	 * public API for generic trackEvent tracking
	 */
	public void trackEvent(String eventId, int count) {
		queueEvent(eventId, count, 0, 0, "", "", null, false);
	}
	
	/**
	 * public API for customized trackEvent tracking
	 */
	public void trackEvent(String eventId, int count, Map<String, String> customSegments) {
		queueEvent(eventId, count, 0, 0, "", "", customSegments, false);
	}
	
	/**
	 * public API for generic trackEvent tracking
	 */
	public void trackEvent(String eventId, double latitude, double longitude) {
		queueEvent(eventId, 0, latitude, longitude, "", "", null, false);
	}
	
	/**
	 * public API for customized trackEvent tracking
	 */
	public void trackEvent(String eventId, double latitude, double longitude, Map<String, String> customSegments) {
		queueEvent(eventId, 0, latitude, longitude, "", "", customSegments, false);
	}

	/**
	 * public API for customized trackEvent tracking
	 */
	public void trackEvent(String eventId, int count, double latitude, double longitude, Map<String, String> customSegments) {
		queueEvent(eventId, count, latitude, longitude, "", "", customSegments, false);
	}

	/**
	 * public API for customized trackEvent tracking
	 */
	public void trackEvent(String eventType, String eventId, int count, double latitude, double longitude, Map<String, String> customSegments) {
		// Sends the caller's own event type instead of "e", and unlike the deprecated overload
		// that also takes a type, it does not require an open session.
		queueTypedEvent(eventType, eventId, count, latitude, longitude, "", "", customSegments, false);
	}

	/**
	 * Public trackEvent tracking method for legacy API
	 * 
	 * @deprecated
	 */
	@Deprecated
	public void trackEvent(String eventId, String acc, String pageId) {
		trackEvent(eventId, 0, acc, pageId, null);
	}

	/**
	 * Public trackEvent tracking method for legacy API
	 * 
	 * @deprecated
	 */
	@Deprecated
	public void trackEvent(String eventId, String acc, String pageId, Map<String, String> segments) {
		trackEvent(eventId, 0, acc, pageId, segments);
	}

	/**
	 * Public trackEvent tracking method for legacy API
	 * 
	 * @deprecated
	 */
	@Deprecated
	public void trackEvent(String eventId, int count, String acc, String pageId) {
		trackEvent(eventId, count, acc, pageId, null);
	}

	/**
	 * Public trackEvent tracking method for legacy API
	 * 
	 * @deprecated
	 */
	@Deprecated
	public void trackEvent(String eventId, int count, String acc, String pageId, Map<String, String> segments) {
		queueEvent(eventId, count, 0, 0, acc, pageId, segments, false);
	}

	/**
	 * Public trackEvent tracking method for get more fields
	 * 
	 * @deprecated
	 */
	@Deprecated
	public void trackEvent(String eventId, int count, double latitude, double longitude, String acc, String pageId, Map<String, String> segments) {
		queueEvent(eventId, count, latitude, longitude, acc, pageId, segments, false);
	}
	
    /**
     * Queues an event of type "e".
     * @param eventId name of the event, cannot be null or empty
     * @param count number of times the event occurred, negative values become 0
     * @param segments segments values
     * @param sessionRequired the event is dropped while no session is open
     */
	private void queueEvent(String eventId, int count, double latitude, double longitude, String acc, String pageId, Map<String, String> segments, boolean sessionRequired) {
		// All ordinary events get type "e"; internal ones such as exceptions and shares get "ie"
		// through queueInternalEvent.
		queueTypedEvent("e", eventId, count, latitude, longitude, acc, pageId, segments, sessionRequired);
	}

	/**
	 * @deprecated
	 */
	@Deprecated
	public void trackEvent(String eventType, String eventId, int count, double latitude, double longitude, String acc, String pageId, Map<String, String> segments) {
		// This is the only shown path that sends sessionRequired true, which marks the event to be
		// dropped while no session is open.
		queueTypedEvent(eventType, eventId, count, latitude, longitude, acc, pageId, segments, true);
	}

	/**
	 * Validates and packages an event on the caller's thread; the event is recorded only when the
	 * background thread handles MSG_TRACK_EVENT.
	 */
	private void queueTypedEvent(String eventType, String eventId, int count, double latitude, double longitude, String acc, String pageId, Map<String, String> segments, boolean sessionRequired) {
		if (eventId == null || eventId.length() == 0)  {
            LogUtil.debug(TAG, "Invalid event id");
            return;//Do nothing
        }

        if (handler == null) {
            return;//Do nothing
        }

        // Negative counts are clamped here, so trackEvent("x", -3) is queued with count 0.
        if (count < 0) {
            count = 0;
        }
        
        // The segments map is stored by reference, so changes the caller makes before the
        // background thread handles the message are seen by it.
        EventData ed = new EventData(eventType, eventId, count, latitude, longitude, acc, pageId, segments, sessionRequired);
        handler.sendMessage(handler.obtainMessage(SessionHandler.MSG_TRACK_EVENT, ed));
	}
	
	private void queueInternalEvent(String eventId, int count, double latitude, double longitude, String acc, String pageId, Map<String, String> segments, boolean sessionRequired) {
		queueTypedEvent("ie", eventId, count, latitude, longitude, acc, pageId, segments, sessionRequired);
	}

    /**
     * Records only the exception's toString and localized message; a null ex throws
     * NullPointerException here, because nothing catches it.
     */
    public void trackException(Exception ex) {
        final Map<String, String> info = new HashMap<String, String>();
        info.put("name", ex.toString());
        info.put("reason", ex.getLocalizedMessage());
        queueInternalEvent("da_except", 0, 0, 0, "", "", info, false);
    }

    /**
     * Any failure, including a null ex, is caught below and only logged, so this never throws to
     * the caller.
     */
    public void trackExceptionWithCallstack(Exception ex) {
        try {
            final Map<String, String> info = new HashMap<String, String>();
            info.put("name", ex.toString());
            info.put("reason", ex.getLocalizedMessage());

            final StringWriter sink = new StringWriter();
            final PrintWriter printWriter = new PrintWriter(sink, true);
            ex.printStackTrace(printWriter);
            printWriter.flush();
            sink.flush();
            info.put("callstack", sink.toString());
            queueInternalEvent("da_except", 0, 0, 0, "", "", info, false);
        } catch (Throwable t) {
            LogUtil.debug(TAG, "Error occured during track exception with callstack");
        }
    }

    /**
     * Reports a crash as an internal "da_crash" event and then passes the exception on to whatever
     * default handler was in place when this object was built.
     */
    public static class UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
        /**
         * Captured when this object is constructed, so it should be built before it is installed
         * as the default; built afterwards, it would capture itself and call itself again.
         */
        private final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();

        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            try {
                final Map<String, String> info = new HashMap<String, String>();
                info.put("name", ex.toString());
                info.put("threadId", String.valueOf(thread.getId()));
                info.put("threadName", thread.getName());

                final StringWriter sink = new StringWriter();
                final PrintWriter printWriter = new PrintWriter(sink, true);
                ex.printStackTrace(printWriter);
                printWriter.flush();
                sink.flush();
                info.put("callstack", sink.toString());
                // If the tracker was never enabled, nothing is recorded, but the exception still
                // goes on to the previous handler.
                DATracker instance = DATracker.getInstance();
                if (null != instance) {
                    instance.queueInternalEvent("da_crash", 0, 0, 0, "", "", info, false);
                }
            } catch (Throwable t) {
                LogUtil.debug(TAG, "Error occured during track uncaught exception");
            }
            // Runs after the try block even if recording failed, so the earlier handler's crash
            // behaviour is kept.
            if (previousHandler != null) {
                previousHandler.uncaughtException(thread, ex);
            }
        }
    }

	/**
	 * moduleId is stored under the key "searchType"; null keyword or moduleId values are put into
	 * the map as they are.
	 */
	public void trackSearch(String keyword, String moduleId) {
    	final Map<String, String> info = new HashMap<String, String>();
    	info.put("keyword", keyword);
    	info.put("searchType", moduleId);
        queueInternalEvent("da_search", 0, 0, 0, "", "", info, false);
    }

    public void trackShare(String content, String senderId, String receiverId) {
        final Map<String, String> info = new HashMap<String, String>();
        info.put("content", content);
        info.put("from", senderId);
        info.put("to", receiverId);
        queueInternalEvent("da_share", 0, 0, 0, "", "", info, false);
    }
    
    /**
     * Reads the device id straight from DeviceInfo on the caller's thread, without going through
     * the handler.
     */
    public String getDeviceId() {
        return DeviceInfo.getDeviceUdid(context);
    }

    public void trackComment(String content, String senderId) {
        final Map<String, String> info = new HashMap<String, String>();
        info.put("content", content);
        info.put("from", senderId);
        queueInternalEvent("da_comment", 0, 0, 0, "", "", info, false);
    }

    public void trackFavorite(String moduleId) {
        final Map<String, String> info = new HashMap<String, String>();
        info.put("from", moduleId);
        queueInternalEvent("da_favorite", 0, 0, 0, "", "", info, false);
    }

    /**
	 * Requests an upload of the tracked data
	 */
	public void upload() {
		if (handler == null) {
			return;
		}
		handler.sendMessage(handler.obtainMessage(SessionHandler.MSG_UPLOAD));
	}

	/**
     * Assigns a user id to Hubble tracking with login trackEvent
     * 
     * @param userId
     *            id of the logged-in user
     */
	public void loginUser(String userId) {
        if (handler == null) {
            return;
        }
        handler.sendMessage(handler.obtainMessage(SessionHandler.MSG_LOGIN, userId));
    }

	/**
	 * @see #loginUser(String)
	 */
	public void logoutUser() {
        if (handler == null) {
            return;
        }
        handler.sendMessage(handler.obtainMessage(SessionHandler.MSG_LOGOUT));
    }
    
	/**
     * Sets location information.
     * 
     * @param lat
     *            latitude value
     * @param lon
     *            longitude value
     */
	public void setLocation(double lat, double lon) {
        if (handler == null) {
            return;
        }
        // The two doubles are boxed into a raw Pair whose first element is latitude and second is
        // longitude.
        handler.sendMessage(handler.obtainMessage(SessionHandler.MSG_LOCATION, new Pair(lat, lon)));
    }

	/**
     * Enable or disable location access.
     * 
     * @param locationTrackingOn true will enable location access, false
     * will disable it
     */
	public void enableLocationAccess(boolean locationTrackingOn) {
        SdkConfig.getInstance().setDebugMode(locationTrackingOn);
    }
	
	/**
	 * Measures elapsed time for a timed event; it adds the time since startTime to a separately
	 * stored running total, and converts the sum from milliseconds only when asked.
	 */
	public static class EventTimer {
		private final TimeUnit timeUnit;
		/**
		 * Both times are taken when the object is built; occurTime has no setter, so it always
		 * keeps the creation time, while startTime can be moved forward.
		 */
		private long         occurTime  = System.currentTimeMillis();
		private long         startTime  = System.currentTimeMillis();
		private long         eventAccumulatedDuration;

		EventTimer(TimeUnit timeUnit) {
			this.timeUnit = timeUnit ;
			this.eventAccumulatedDuration = 0L;
		}

		/**
		 * Adds the live time to the accumulated total in milliseconds, then converts: 2500 ms
		 * since start plus 1000 accumulated gives 3500 ms, which is 3 with TimeUnit.SECONDS
		 * because convert truncates.
		 */
		long getDuration() {
			final long duration = timeUnit.convert(System.currentTimeMillis() - startTime + eventAccumulatedDuration, TimeUnit.MILLISECONDS) ;
			// A negative result, for example after the system clock moves backwards, is reported
			// as 0.
			return duration < 0 ? 0 : duration;
		}
		
		public long getStartTime() { return startTime; }
		
		public long getOccurTime() { return occurTime; }
		
		public long getEventAccumulatedDuration() { return eventAccumulatedDuration; }
		
		public void setStartTime(long startTime) { this.startTime = startTime; }

		/**
		 * The value must be in milliseconds, since getDuration adds it to a millisecond difference
		 * before converting.
		 */
		public void setEventAccumulatedDuration(long eventAccumulatedDuration) { this.eventAccumulatedDuration = eventAccumulatedDuration; }

		@Override
		public String toString() {
			return "\"EventTimer\":{" +
					"\"timeUnit\":" + timeUnit +
					", \"occurTime\":" + occurTime +
					", \"startTime\":" + startTime +
					", \"eventAccumulatedDuration\":" + eventAccumulatedDuration +
					'}';
		}
	}
	
	
    /**
     * @param screenID id of the screen
     */
    public void trackScreen(String screenID) {
        if (handler == null) {
            return;
        }
        handler.sendMessage(handler.obtainMessage(SessionHandler.MSG_SCREEN, screenID));
    }

	/**
     * Begins a mission event identified by the given missionId.
     * 
     * @param missionId
     *            id for the mission
     */
	public void trackOnMissionBegan(String missionId) {
        if (handler == null) {
            return;
        }
        handler.sendMessage(handler.obtainMessage(SessionHandler.MSG_BEGIN_MISSION, missionId));
    }

	/**
     * Marks the mission as completed.
     * 
     * @param missionId
     *            id of the mission to stop
     */
	public void trackOnMissionAccomplished(String missionId) {
        if (handler == null) {
            return;
        }
        handler.sendMessage(handler.obtainMessage(SessionHandler.MSG_END_MISSION, missionId));
    }

	/**
     * Marks the mission as failed.
     * 
     * @param missionId
     *            id of the mission to stop
     * @param reason
     *            reason for failure
     */
	public void trackOnMissionFailed(String missionId, String reason) {
    	if (handler == null) {
    		return;
    	}
    	handler.sendMessage(handler.obtainMessage(SessionHandler.MSG_FAIL_MISSION, new Pair(missionId, reason)));
    }
	
	/**
	 * 以毫秒计时
	 * @param timedEventId 计时事件id
	 */
	public void trackTimer(String timedEventId) {
    	// Shortcut that times the event in milliseconds.
    	trackTimer(timedEventId, TimeUnit.MILLISECONDS) ;
	}
	
	/**
	 * 追踪时间
     * @param timedEventId 计时事件id
     * @param timeUnit 计时时间单位
	 */
	public void trackTimer(String timedEventId, TimeUnit timeUnit) {
		// A null id or unit is ignored here, so the handler always gets a Pair with both parts
		// present.
		if (handler == null || timedEventId == null || timeUnit == null) {
			return;
		}
		handler.sendMessage(handler.obtainMessage(SessionHandler.MSG_TRACK_TIMER, new Pair(timedEventId, timeUnit)));
	}
    
	/**
	 * 清空计时事件
	 */
	public void clearTimedEvents() {
        if (handler == null) {
            return;
        }
        handler.sendMessage(handler.obtainMessage(SessionHandler.MSG_CLEAR_TIMERS));
    }
	
	/**
	 * Reads the handler's timer map directly on the caller's thread, so it need not reflect
	 * trackTimer or clearTimedEvents calls that are still queued. Returns null when the tracker is
	 * disabled.
	 */
	public Map<String, EventTimer> currentTrackTimer() {
    	if (handler == null) {
    		return null;
    	}
    	return ((SessionHandler) handler).getEventTimers();
    }
    
    /**
     * 添加全局属性
     * @param properties 全局属性
     */
	public void registerSuperProperties(Map<String, String> properties) {
        // A null map is rejected, and a null key is removed from the caller's own map before it is
        // queued.
        if (handler == null || !sanitizeProperties(properties)) {
            return;
        }
	    handler.sendMessage(handler.obtainMessage(SessionHandler.MSG_REGISTER_SUPER_PROPERTIES, properties));
    }

    /**
     * 添加全局属性，只记录第一次添加的值
     * @param properties 全局属性
     */
    public void registerSuperPropertiesOnce(Map<String, String> properties) {
        if (handler == null || !sanitizeProperties(properties)) {
            return;
        }
	    handler.sendMessage(handler.obtainMessage(SessionHandler.MSG_REGISTER_SUPER_PROPERTIES_ONCE, properties));
    }
	
	/**
     * 移除全局属性
     * @param property 全局属性
     */
    public void unregisterSuperProperty(String property) {
    	if (handler == null || property == null) {
    		return;
    	}
        // A null name is ignored; removal happens later on the background thread.
        handler.sendMessage(handler.obtainMessage(SessionHandler.MSG_UNREGISTER_SUPER_PROPERTY, property));
    }
    
	public void clearSuperProperties() {
    	if (handler == null) {
    		return;
    	}
    	handler.sendMessage(handler.obtainMessage(SessionHandler.MSG_CLEAR_SUPER_PROPERTIES));
    }

    public Map<String, String> currentSuperProperties() {
    	if (handler == null) {
    		return null;
    	}
    	return ((SessionHandler) handler).getSuperProperties();
    }
    
    /**
     * These settings go straight to the SdkConfig singleton, so they apply even when the tracker
     * has no handler.
     */
    public void setFlushInterval(long milliseconds) {
        SdkConfig.getInstance().setFlushInterval(milliseconds);
    }
    
    public void setFlushBulkSize(int bulkSize) {
        SdkConfig.getInstance().setFlushBulkSize(bulkSize);
    }

    public People getPeople() {
        return people;
    }
	
    public void setDebugMode(boolean debug) {
        SdkConfig.getInstance().setLogEnabled(debug);
    }
	
    /**
     * Mutates the given map: a null key is removed from the caller's own map. It returns false
     * only for a null map, and empty maps pass.
     */
    private boolean sanitizeProperties(Map<String, String> properties) {
        if (properties == null) {
            return false;
        }
        // remove null key
        if (properties.containsKey(null)) {
            properties.remove(null);
        }
        return true;
    }
	
	/**
	 * Set Label for autoTrackingOn
	 * @param enablePageTrack 自动页面跟踪上传
	 */
	public void enablePageTrack(boolean enablePageTrack) {
	    // Writes the page tracking flag straight to SdkConfig without going through the handler.
	    SdkConfig.getInstance().setTrackingEnabled(enablePageTrack);
	}
	
	/**
	 * Add activity list that should not be auto tracked
	 */
	public void filterAutoTrackActivities(HashSet<String> activities) {
		// Entries are only ever added to the set: nulls are skipped and duplicates collapse, and
		// nothing shown removes a name once added.
		if (activities == null) {
			return;
		}
		
		for (String filteredActivity: activities) {
			if (filteredActivity == null) {
				continue;
			}
			
			disabledActivities.add(filteredActivity);
		}
	}
	
	/**
	 * Returns the live set itself, not a copy, so changes made through it affect the tracker.
	 */
	public HashSet<String> getDisabledActivity() {
		return disabledActivities;
	}
	
    /**
     * Written only inside synchronized enableTracker; volatile makes the reference read outside
     * the lock see the built object.
     */
    private static volatile DATracker instance = null;
    private static final String TAG = "DA.DATracker";
    private static final String THREAD_EXCEPTION_TAG = "DA.ThreadException";
    //Hubble Session handler
    private Handler handler;
    
	/**
	 * Counts started activities to tell foreground from background, and ties resume and close to
	 * each activity's resume and pause. It is registered only after handler is created, so its
	 * handler calls never see null.
	 */
	@TargetApi(14)
    private class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {
        private int startedActivities = 0;

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {

            // For example, A starts (1, APP_ACTIVE sent), B starts (2), A stops (1), then B stops
            // (0, APP_BACKGROUND sent). Moving from one activity to another inside the app sends
            // neither.
            startedActivities++;
            if (startedActivities == 1) {

                handler.sendMessage(handler.obtainMessage(SessionHandler.MSG_APP_ACTIVE));
                LogUtil.debug(TAG, "The app comes to the foreground");
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Every activity resume calls resume, and every pause calls close, so each activity
            // switch queues a close followed by a resume.
            resume();
        }

        @Override
        public void onActivityPaused(Activity activity) {
            close();
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Stops balance starts, so the count reaches 0 only after the last visible activity
            // stops.
            startedActivities--;

            if (startedActivities == 0) {
                handler.sendMessage(handler.obtainMessage(SessionHandler.MSG_APP_BACKGROUND));
                LogUtil.debug(TAG, "The app enters into the background");
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    }
    
    
	//管理用户属性
	private class PeopleImpl implements People {
		/**
		 * Shadows the outer TAG, so log lines from PeopleImpl use this tag instead.
		 */
		private static final String TAG = "DA.PeopleImpl" ;

		@Override
		public void set(Map<String, String> user) {
			// Same checks as the super property calls: a null map is skipped, and a null key is
			// removed from the caller's map before queuing.
			if (handler == null || !sanitizeProperties(user)) {
	            return;
	        }
			handler.sendMessage(handler.obtainMessage(SessionHandler.MSG_PROFILE_SET, user));
		}

		@Override
		public void set(String  key, String value) {
			// Null keys or values are ignored rather than queued, so the handler always gets both
			// parts of the Pair.
			if (handler == null || key == null || value == null) {
				return;
			}
			handler.sendMessage(handler.obtainMessage(SessionHandler.MSG_PROFILE_SET_PROPERTY, new Pair(key, value))) ;
		}

		@Override
		public void setOnce(Map<String, String> user) {
			if (handler == null || !sanitizeProperties(user)) {
	            return;
	        }
			handler.sendMessage(handler.obtainMessage(SessionHandler.MSG_PROFILE_SET_ONCE, user));
		}

		@Override
		public void setOnce(String  key, String value) {
			if (handler == null || key == null || value == null) {
				return;
			}
			handler.sendMessage(handler.obtainMessage(SessionHandler.MSG_PROFILE_SET_ONCE_PROPERTY, new Pair(key, value))) ;
		}

		@Override
		public void unset(String key) {
			if (handler == null || key == null) {
				return;
			}
			handler.sendMessage(handler.obtainMessage(SessionHandler.MSG_PROFILE_UNSET, key));
		}
		
		@Override
		public void deleteUser() {
			if (handler == null) {
				return;
			}
			handler.sendMessage(handler.obtainMessage(SessionHandler.MSG_PROFILE_DELETE));
		}

		@Override
		public void trackCharge(double amount) {
			// Passes an empty map so the null check in the overload below passes.
			trackCharge(amount, new HashMap<String, String>());
		}
		
		@Override
		public void trackCharge(double amount, Map<String, String> properties) {
			if (handler == null || !sanitizeProperties(properties)) {
	            return;
	        }
			// The amount is boxed into the Pair together with the same properties map the caller
			// gave.
			handler.sendMessage(handler.obtainMessage(SessionHandler.MSG_PROFILE_CHARGE, new Pair(amount, properties)));
		}

		@Override
		public void clearCharges() {
			if (handler == null) {
				return;
			}
			handler.sendMessage(handler.obtainMessage(SessionHandler.MSG_PROFILE_CHARGE_CLEAR));
		}
		
		@Override
		public People setRealName(String realName) {
			// A disabled tracker or a null name returns this, without sending anything, so chained
			// calls keep working.
			if (handler == null || realName == null) {
				return this;
			}
			
			try {
				final JSONObject realNameObj = new JSONObject();
				realNameObj.put("$realName", realName);
				// The common profile message carries a JSONObject whose keys start with "$"; each
				// setter sends its own small object.
				handler.sendMessage(handler.obtainMessage(SessionHandler.MSG_PROFILE_COMMON, realNameObj));
			} catch (JSONException e) {
				LogUtil.debug(TAG, "Exception happens when put a pair into JSONObject: " + e.getLocalizedMessage());
			}
			
			return this;
		}

		@Override
		public People setAccount(String account) {
			if (handler == null || account == null) {
				return this;
			}
			
			try {
				final JSONObject accountObj = new JSONObject();
				accountObj.put("$account", account);
				handler.sendMessage(handler.obtainMessage(SessionHandler.MSG_PROFILE_COMMON, accountObj));
			} catch (JSONException e) {
				LogUtil.debug(TAG, "Exception happens when put a pair into JSONObject: " + e.getLocalizedMessage());
			}
			
			return this;
		}

		@Override
		public People setGender(int gender) {
			if (handler == null) {
				return this;
			}
			try {
				final JSONObject genderObj = new JSONObject();
				genderObj.put("$gender", gender);
				handler.sendMessage(handler.obtainMessage(SessionHandler.MSG_PROFILE_COMMON, genderObj));
			} catch (JSONException e) {
				LogUtil.debug(TAG, "Exception happens when put a pair into JSONObject: " + e.getLocalizedMessage());
			}
			
			return this;
		}

		@Override
		public People setBirthday(Date birthday) {
			if (handler == null || birthday == null) {
				return this;
			}
			
			try {
				final JSONObject birthdayObj = new JSONObject();
				// The date is formatted as a four-digit year, month and day joined by hyphens, in
				// the device's default time zone and locale.
				final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
				birthdayObj.put("$birthday", dateFormat.format(birthday) );
				handler.sendMessage(handler.obtainMessage(SessionHandler.MSG_PROFILE_COMMON, birthdayObj));
			} catch (JSONException e) {
				LogUtil.debug(TAG, "Exception happens when put a pair into JSONObject: " + e.getLocalizedMessage());
			}
			
			return this;
		}

		@Override
		public void setLocation(String country, String region, String city) {
			// All three parts are required; if any one is null, nothing is sent.
			if (handler == null || country == null || region == null || city == null) {
				return;
			}
			
			try {
				final JSONObject locationObj = new JSONObject();
				locationObj.put("$country", country);
				locationObj.put("$region", region);
				locationObj.put("$city", city);
				handler.sendMessage(handler.obtainMessage(SessionHandler.MSG_PROFILE_COMMON, locationObj));
			} catch (JSONException e) {
				LogUtil.debug(TAG, "Exception happens when put a pair into JSONObject: " + e.getLocalizedMessage());
			}
		}

		@Override
		public void setPopulationAttributes(String account, String realName, Date birthday, int gender) {
			// All-or-nothing: if account, realName or birthday is null, the whole update is
			// dropped, and the four fields otherwise go out in one message.
			if (handler == null || account == null || realName == null || birthday == null) {
				return;
			}
			
			try {
				final JSONObject populationGroupObj = new JSONObject();
				populationGroupObj.put("$account", account);
				populationGroupObj.put("$realName", realName);
				final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
				populationGroupObj.put("$birthday", dateFormat.format(birthday) );
				populationGroupObj.put("$gender", gender );
				handler.sendMessage(handler.obtainMessage(SessionHandler.MSG_PROFILE_COMMON, populationGroupObj));
			} catch (JSONException e) {
				LogUtil.debug(TAG, "Exception happens when put a pair into JSONObject: " + e.getLocalizedMessage());
			}
		}
	}
	
	/**
	 * Compares thread ids to check whether the caller runs on the thread that owns the main
	 * Looper.
	 */
	private boolean isMainThread() {
		return Looper.getMainLooper().getThread().getId() == Thread.currentThread().getId() ;
	}
    
    /**
     * The thread check runs before the handler check, so a call from a background thread is logged
     * as an error even when the tracker is disabled.
     */
    public void onFragmentResume(Fragment f) {
        if (!isMainThread()) {
			LogUtil.error(THREAD_EXCEPTION_TAG, "onFragmentResume cannot be called outside main thread.");
			return;
		}
        if (handler == null) {
            return;
        }
        FragmentAgent.onFragmentResumed(f);
    }

    public void onFragmentResume(android.support.v4.app.Fragment f) {
        if (!isMainThread()) {
			LogUtil.error(THREAD_EXCEPTION_TAG, "onFragmentResume cannot be called outside main thread.");
			return;
		}
        if (handler == null) {
            return;
        }
        FragmentAgent.onFragmentResumed(f);
    }

    public void onFragmentPause(Fragment f) {
        if (!isMainThread()) {
			LogUtil.error(THREAD_EXCEPTION_TAG, "onFragmentPause cannot be called outside main thread.");
			return;
		}
        if (handler == null) {
            return;
        }
        FragmentAgent.onFragmentPaused(f);
    }

    public void onFragmentPause(android.support.v4.app.Fragment f) {
        if (!isMainThread()) {
			LogUtil.error(THREAD_EXCEPTION_TAG, "onFragmentPause cannot be called outside main thread.");
			return;
		}
        if (handler == null) {
            return;
        }
        FragmentAgent.onFragmentPaused(f);
    }
    
    /**
     * Unlike the resume and pause hooks, this forwards to FragmentAgent without checking handler,
     * so it runs even when the tracker is disabled.
     */
    public void setFragmentUserVisibleHint(Object fragment, boolean isVisibleToUser) {
    	if (!isMainThread()) {
			LogUtil.error(THREAD_EXCEPTION_TAG, "setFragmentUserVisibleHint cannot be called outside main thread.");
			return;
		}
    	FragmentAgent.setUserVisibleHint(fragment, isVisibleToUser);
    }
    
    public void onFragmentHiddenChanged(Object fragment, boolean hidden) {
    	if (!isMainThread()) {
			LogUtil.error(THREAD_EXCEPTION_TAG, "onFragmentHiddenChanged cannot be called outside main thread.");
			return;
		}
    	// Hidden is the opposite of visible, so the inverted variant is used: hidden true is
    	// treated as not visible to the user.
    	FragmentAgent.setUserVisibleHintInverted(fragment, hidden);
    }

    @SuppressLint({ "SetJavaScriptEnabled", "addJavascriptInterface" })
	public void showUpWebView(WebView webView, boolean isHybrid) {
    	showUpWebView(webView, isHybrid, null) ;
    }

	@SuppressLint({ "SetJavaScriptEnabled", "addJavascriptInterface" })
	public void showUpWebView(WebView webView, boolean isHybrid, JSONObject embeddedProperties) {
		// Below API 17 the method returns without touching the WebView, so JavaScript stays as the
		// caller left it.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			LogUtil.info(TAG, "For applications targeted to API level JELLY_BEAN or below, this feature NOT SUPPORTED");
			return;
		}
		if (webView != null) {
			final WebSettings webSettings = webView.getSettings();
			webSettings.setJavaScriptEnabled(true);

			// The bridge gets the application context and the optional embedded properties, and is
			// exposed to the page's JavaScript under the given name.
			webView.addJavascriptInterface(new AppWebViewInterface(context, embeddedProperties),
					"HubbleData_APP_JS_Bridge");
		}
	}

	/**
	 * @return null if the tracker has no session handler; the user id from the session handler otherwise.
     */
	public String getUserId() {
	    // A null handler, meaning the tracker was built with an empty key, gives null; otherwise
	    // the value is read directly, not through the message queue.
	    final SessionHandler sessionHandler = (SessionHandler) handler;
        if (null == sessionHandler) {
           return null;
        }

        return sessionHandler.getUserId();
    }
}
