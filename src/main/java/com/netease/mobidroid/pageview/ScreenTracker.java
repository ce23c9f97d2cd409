/*
 * Tracks which activity and fragment are in front, and emits a page-view event each time a screen
 * becomes current. init creates the single instance and registers it for the application's
 * activity lifecycle callbacks. An activity resume either sends an event directly or, when the
 * activity asks for fragment-level screens, leaves it to FragmentAgent's onFragmentResumed calls.
 * Both paths end in trackScreen, which builds the name and properties and hands them to DATracker.
 * lastScreenUrl carries the previous page's URL into the next event.
 */
package com.netease.mobidroid.pageview;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.netease.mobidroid.DATracker;
import com.netease.mobidroid.JsonBuilder;
import com.netease.mobidroid.SdkConfig;
import com.netease.mobidroid.logging.LogUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class ScreenTracker implements Application.ActivityLifecycleCallbacks {
    public static final String TAG = "DA.ScreenLifecycleCallbacks";

    /**
     * Replaced on each init call, and getInstance returns null until the first one.
     */
    private static ScreenTracker instance = null;
    /**
     * Weak references let a finished activity or fragment be collected while still recorded here,
     * after which get() returns null.
     */
    private WeakReference<Activity> activityRef;
    private WeakReference<Object> fragmentRef;
    /**
     * URL of the last reported page that implements FragmentAutoTracker; it is overwritten even
     * with null or empty, which leaves out $referrer on the next such page.
     */
    private String lastScreenUrl;

    private ScreenTracker(Context context) {
        activityRef = new WeakReference<Activity>(null);
        fragmentRef = new WeakReference<Object>(null);
        // Going through the application context lets any Context, including an activity, be
        // passed, and the callbacks then cover every activity of the app.
        Application application = (Application)context.getApplicationContext();
        application.registerActivityLifecycleCallbacks(this);
    }

    public static void init(Context context) {
        instance = new ScreenTracker(context);
    }

    public static ScreenTracker getInstance() {
        return instance;
    }

    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        LogUtil.debug("DA.AppState", "onActivityCreated " + activity.toString());
        // Recording the activity already at creation lets fragment callbacks that arrive before
        // this activity's onActivityResumed match it in isInCurrentActivity.
        setCurrentActivity(activity);
    }

    public void onActivityStarted(Activity activity) {
        LogUtil.debug("DA.AppState", "onActivityStarted " + activity.toString());
    }

    public void onActivityResumed(Activity activity) {
        LogUtil.debug("DA.AppState", "onActivityResumed " + activity.toString());
        setCurrentActivity(activity);
        // Clearing first keeps a fragment from the previous screen out of this activity's name;
        // fragment resumes that follow set it again.
        fragmentRef.clear();

        // Opted-in activities send no event here; their event comes when one of their fragments
        // resumes.
        if (activity instanceof ActivityAutoTracker &&
                ((ActivityAutoTracker) activity).trackFragmentAsScreen()) {
            // 页面将交由Fragment生命周期接管
            return;
        }

        trackScreen(activity);
    }

    public void onActivityPaused(Activity activity) {
        LogUtil.debug("DA.AppState", "onActivityPaused " + activity.toString());
    }

    public void onActivityStopped(Activity activity) {
        LogUtil.debug("DA.AppState", "onActivityStopped " + activity.toString());
    }

    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        LogUtil.debug("DA.AppState", "onActivitySaveInstanceState "+ activity.toString());
    }

    public void onActivityDestroyed(Activity activity) {
        LogUtil.debug("DA.AppState", "onActivityDestroyed " + activity.toString());
    }

    public Object getCurrentFragment() {
        return fragmentRef.get();
    }

    public Activity getCurrentActivity() {
        return activityRef.get();
    }

    public void setCurrentActivity(Activity activity) {
        // Null is ignored, so the previous activity stays current.
        if (activity != null) {
            activityRef = new WeakReference<Activity>(activity);
        }
    }

    private boolean isInCurrentActivity(Object fragment) {
        Activity activity = getCurrentActivity();
        if (activity == null) {
            return false;
        } else {
            return this.isInActivity(activity, fragment);
        }
    }

    private boolean isInActivity(Activity activity, Object fragment) {
        return this.isFragmentOfActivity(fragment, activity);
    }

    /**
     * The match is by identity with the fragment's host activity; a fragment not attached to an
     * activity gets null from getActivity and so never matches.
     */
    private boolean isFragmentOfActivity(Object obj, Activity activity) {
        if (obj == null) {
            return false;
        }
        if (obj instanceof Fragment) {
            Fragment f = (Fragment)obj;
            return f.getActivity() == activity;
        }
        else if (obj instanceof android.support.v4.app.Fragment) {
            android.support.v4.app.Fragment f = (android.support.v4.app.Fragment)obj;
            return f.getActivity() == activity;
        }
        return false;
    }

    private void trackScreen(Activity activity) {
        if(activity == null) return;
        DATracker instance = DATracker.getInstance();
        if(null == instance) {
            return;
        }
        // Activities are excluded by fully qualified class name; a local or anonymous class has a
        // null canonical name and so cannot be listed.
        HashSet<String> disabledActivities = instance.getDisabledActivity();
        if(null != disabledActivities
                && disabledActivities.contains(activity.getClass().getCanonicalName())) {
            return;
        }
        SdkConfig config = SdkConfig.getInstance();
        if(!config.isTrackingEnabled()) {
            return;
        }

        Map<String, String> properties = new HashMap<String, String>();
        String screenName = activity.getClass().getSimpleName();

        // The activity title is the default, stored as the text "null" when the title is null; a
        // FragmentAutoTracker title replaces it below.
        properties.put("$screenTitle", String.valueOf(activity.getTitle()));

        Object currentAppPage = activity;
        Object fragment = getCurrentFragment();
        // A fragment is set only by onFragmentResumed; if its activity has not opted in, the whole
        // event is dropped rather than reported as the bare activity.
        if(fragment != null) {
            // 只有当Activity支持才显示Fragment，否则忽略
            if (activity instanceof ActivityAutoTracker &&
                    ((ActivityAutoTracker) activity).trackFragmentAsScreen()) {
                // For example, MainActivity showing HomeFragment gives $screenName
                // "MainActivity/HomeFragment".
                screenName = screenName + "/" + fragment.getClass().getSimpleName();
                currentAppPage = fragment;
            }
            else {
                LogUtil.debug(TAG, String.format("Discards Fragment Screen: %s. Its activity does not enable it.", fragment));
                return ;
            }
        }

        properties.put("$screenName", screenName);

        // Only the page being reported, the fragment when it applies and the activity otherwise,
        // is asked for its URL, title and extra properties.
        if(currentAppPage instanceof FragmentAutoTracker) {
            FragmentAutoTracker tracker = (FragmentAutoTracker)currentAppPage;
            String url = tracker.getScreenUrl();
            String title = tracker.getScreenTitle();
            Map<String, String> customProperties = tracker.getTrackProperties();
            if(customProperties != null) {
                // The $referrer, $url and $screenTitle puts below come after this merge, so a
                // non-empty value there replaces any same-named entry already in properties.
                JsonBuilder.mergeMaps(customProperties, properties, true);
            }
            if(!TextUtils.isEmpty(lastScreenUrl)) {
                properties.put("$referrer", lastScreenUrl);
            }
            if(!TextUtils.isEmpty(url)) {
                properties.put("$url", url);
            }
            // With page A at URL a followed by page B at URL b, B's event carries $referrer a; if
            // B's URL is empty, the page after B gets no $referrer.
            lastScreenUrl = url;
            if(!TextUtils.isEmpty(title)) {
                properties.put("$screenTitle", title);
            }
        }
        instance.trackEvent("pv", "da_screen", 0, 0, 0, properties);
    }

    public void onFragmentResumed(Fragment fragment) {
        if (!this.isInCurrentActivity(fragment)) {
            return;
        }
        // The fragment becomes current before trackScreen, which reads it back through
        // getCurrentFragment to build the name.
        fragmentRef = new WeakReference<Object>(fragment);
        trackScreen(getCurrentActivity());
    }

    public void onFragmentPaused(Fragment fragment) {
        if (!this.isInCurrentActivity(fragment)) {
            return;
        }
        // Only a pause of the current fragment clears it, so an older fragment that pauses after a
        // new one has resumed leaves the new one in place.
        if (fragment == getCurrentFragment()) {
            fragmentRef.clear();
        }
    }

    /**
     * Same steps as the platform overload, for support-library fragments.
     */
    public void onFragmentResumed(android.support.v4.app.Fragment fragment) {
        if (!this.isInCurrentActivity(fragment)) {
            return;
        }
        fragmentRef = new WeakReference<Object>(fragment);
        trackScreen(getCurrentActivity());
    }

    public void onFragmentPaused(android.support.v4.app.Fragment fragment) {
        if (!this.isInCurrentActivity(fragment)) {
            return;
        }
        if (fragment == getCurrentFragment()) {
            fragmentRef.clear();
        }
    }
}
