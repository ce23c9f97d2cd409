/*
 * Drives DATracker's page tracking with Robolectric Activities and fragments, calling sync before
 * reading the recorded da_screen events. The nested classes cover each kind of page: a plain
 * Activity, one implementing FragmentAutoTracker that supplies a title, a URL and properties, a
 * FragmentActivity that asks for its fragments to be tracked, and framework and support fragments.
 * Most tests turn page tracking on, build pages, call the tracker's fragment hooks by hand, and
 * then check the events or ScreenTracker's current fragment. The last test checks the data the
 * WebView bridge returns, and that no bridge is added when SDK_INT is set to JELLY_BEAN.
 */
package com.netease.mobidroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.netease.mobidroid.pageview.ActivityAutoTracker;
import com.netease.mobidroid.pageview.FragmentAutoTracker;
import com.netease.mobidroid.pageview.ScreenTracker;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

/**
 * Page views of Activities and fragments, and the WebView bridge, run from DATracker with real
 * Activities and fragments.
 */
public class PageViewTest extends TrackerTestBase {

    public static class PlainActivity extends Activity {
    }

    public static class PageActivity extends Activity implements FragmentAutoTracker {
        /**
         * Static, so a test step can set the URL that the next PageActivity reports before it is
         * built; the value stays set across tests.
         */
        static String url;

        @Override
        public String getScreenTitle() {
            return "Page";
        }

        @Override
        public String getScreenUrl() {
            return url;
        }

        @Override
        public Map<String, String> getTrackProperties() {
            // Each of this page's views is expected to carry section=news among its attributes.
            return Collections.singletonMap("section", "news");
        }
    }

    public static class HostActivity extends FragmentActivity implements ActivityAutoTracker {
        @Override
        public boolean trackFragmentAsScreen() {
            // With true, the host's fragments become the tracked screens;
            // resumedFragmentsBecomePageViews expects no screen for the Activity alone.
            return true;
        }
    }

    public static class FrameworkFragment extends android.app.Fragment {
    }

    public static class SupportFragment extends android.support.v4.app.Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            FrameLayout layout = new FrameLayout(inflater.getContext());
            // The id lets a child fragment be added into this view through android.R.id.list.
            layout.setId(android.R.id.list);
            return layout;
        }
    }

    /**
     * Gives the attributes of the newest da_screen event, or null when there is none.
     */
    private JSONObject lastScreen() throws Exception {
        sync();
        JSONObject screen = last("da_screen");
        return screen == null ? null : screen.getJSONObject("attributes");
    }

    @Test
    public void activityResumesBecomePageViewsUnlessFilteredOrOff() throws Exception {
        tracker.enablePageTrack(true);
        Activity activity = Robolectric.buildActivity(PlainActivity.class).setup().get();
        sync();
        JSONObject screen = last("da_screen");
        assertEquals("pv", screen.getString("type"));
        assertEquals("PlainActivity", screen.getJSONObject("attributes").getString("$screenName"));
        // Without FragmentAutoTracker, the name is the simple class name and the title is the
        // Activity's own title.
        assertEquals(activity.getTitle().toString(), screen.getJSONObject("attributes").getString("$screenTitle"));

        // The filter, matched by canonical name, blocks the second PlainActivity, and turning
        // tracking off blocks the plain Activity, so only the first view is counted.
        tracker.filterAutoTrackActivities(new HashSet<String>(
                Collections.singleton(PlainActivity.class.getCanonicalName())));
        Robolectric.buildActivity(PlainActivity.class).setup();
        tracker.enablePageTrack(false);
        Robolectric.buildActivity(Activity.class).setup();
        sync();
        assertEquals(1, events("da_screen").size());
    }

    @Test
    public void fragmentAutoTrackerActivityGivesTitleUrlAndReferrer() throws Exception {
        tracker.enablePageTrack(true);
        PageActivity.url = "app://first";
        Robolectric.buildActivity(PageActivity.class).setup();
        JSONObject first = lastScreen();
        assertEquals("Page", first.getString("$screenTitle"));
        assertEquals("app://first", first.getString("$url"));
        assertEquals("news", first.getString("section"));
        // The first page has no earlier URL, so it has no referrer.
        assertFalse(first.has("$referrer"));

        PageActivity.url = "app://second";
        Robolectric.buildActivity(PageActivity.class).setup();
        // The referrer is the URL of the previous page.
        assertEquals("app://first", lastScreen().getString("$referrer"));
        PageActivity.url = null;
        Robolectric.buildActivity(PageActivity.class).setup();
        // A page with a null URL sits in between, and the fourth page then has no referrer, so a
        // null URL breaks the chain rather than being passed over.
        PageActivity.url = "app://fourth";
        Robolectric.buildActivity(PageActivity.class).setup();
        assertFalse(lastScreen().has("$referrer"));
    }

    @Test
    public void resumedFragmentsBecomePageViews() throws Exception {
        tracker.enablePageTrack(true);
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        assertNull(lastScreen());
        FrameworkFragment framework = new FrameworkFragment();
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, framework).commitNow();
        tracker.onFragmentResume(framework);
        // The screen name joins the host's simple name and the fragment's simple name with a
        // slash.
        assertEquals("HostActivity/FrameworkFragment", lastScreen().getString("$screenName"));

        SupportFragment support = new SupportFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, support).commitNow();
        tracker.onFragmentResume(support);
        assertEquals("HostActivity/SupportFragment", lastScreen().getString("$screenName"));
        // The resumed support fragment becomes ScreenTracker's current fragment.
        assertEquals(support, ScreenTracker.getInstance().getCurrentFragment());
    }

    @Test
    public void fragmentsWithoutIdHiddenOrUnderHiddenParentAreSkipped() throws Exception {
        tracker.enablePageTrack(true);
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        SupportFragment noId = new SupportFragment();
        SupportFragment hidden = new SupportFragment();
        SupportFragment parent = new SupportFragment();
        // noId is added by tag only, so it has no container id; hidden is hidden before its resume
        // is reported; child sits inside parent, which is hidden afterwards.
        activity.getSupportFragmentManager().beginTransaction().add(noId, "no id")
                .add(android.R.id.content, hidden).add(android.R.id.content, parent).hide(hidden).commitNow();
        SupportFragment child = new SupportFragment();
        parent.getChildFragmentManager().beginTransaction().add(android.R.id.list, child).commitNow();
        activity.getSupportFragmentManager().beginTransaction().hide(parent).commitNow();
        tracker.onFragmentResume(noId);
        tracker.onFragmentResume(hidden);
        tracker.onFragmentResume(child);
        FrameworkFragment hiddenFramework = new FrameworkFragment();
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, hiddenFramework)
                .hide(hiddenFramework).commitNow();
        tracker.onFragmentResume(hiddenFramework);
        // None of the four resumes yields a page view.
        assertNull(lastScreen());
    }

    @Test
    public void pauseVisibilityAndHiddenChangesFollowTheFragment() throws Exception {
        tracker.enablePageTrack(true);
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        final SupportFragment fragment = new SupportFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        tracker.onFragmentResume(fragment);
        tracker.onFragmentPause(fragment);
        // A pause clears the current fragment.
        assertNull(ScreenTracker.getInstance().getCurrentFragment());

        // A true visible hint makes the paused fragment current again.
        tracker.setFragmentUserVisibleHint(fragment, true);
        assertEquals(fragment, ScreenTracker.getInstance().getCurrentFragment());
        // Each hint is set on the fragment before the matching tracker call, so the fragment and
        // the call agree.
        fragment.setUserVisibleHint(false);
        tracker.setFragmentUserVisibleHint(fragment, false);
        assertNull(ScreenTracker.getInstance().getCurrentFragment());
        fragment.setUserVisibleHint(true);
        tracker.setFragmentUserVisibleHint(fragment, true);
        activity.getSupportFragmentManager().beginTransaction().hide(fragment).commitNow();
        // Hiding clears the current fragment, and showing it again restores it.
        tracker.onFragmentHiddenChanged(fragment, true);
        assertNull(ScreenTracker.getInstance().getCurrentFragment());
        activity.getSupportFragmentManager().beginTransaction().show(fragment).commitNow();
        tracker.onFragmentHiddenChanged(fragment, false);
        assertEquals(fragment, ScreenTracker.getInstance().getCurrentFragment());

        FrameworkFragment framework = new FrameworkFragment();
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, framework).commitNow();
        tracker.onFragmentResume(framework);
        framework.setUserVisibleHint(false);
        tracker.setFragmentUserVisibleHint(framework, false);
        assertNull(ScreenTracker.getInstance().getCurrentFragment());
        framework.setUserVisibleHint(true);
        tracker.setFragmentUserVisibleHint(framework, true);
        assertEquals(framework, ScreenTracker.getInstance().getCurrentFragment());
        sync();
        // Six equals the calls that made a fragment current: two resumes, three visible hints set
        // to true, and one show.
        assertEquals(6, events("da_screen").size());

        // A resume reported from a thread other than the test's own adds no page view, as the
        // unchanged count shows.
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                tracker.onFragmentResume(fragment);
            }
        });
        worker.start();
        worker.join();
        sync();
        assertEquals(6, events("da_screen").size());
    }

    @Test
    public void webViewBridgeGivesPropertiesAndUserId() throws Exception {
        WebView webView = new WebView(Robolectric.buildActivity(Activity.class).setup().get());
        // Showing the bridge turns JavaScript on and registers an AppWebViewInterface whose call
        // returns the given properties plus userId.
        tracker.showUpWebView(webView, false, new JSONObject().put("from", "app"));
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        AppWebViewInterface bridge = (AppWebViewInterface) shadowOf(webView)
                .getJavascriptInterface("HubbleData_APP_JS_Bridge");
        JSONObject data = new JSONObject(bridge.hubbledata_call_app());
        assertEquals("app", data.getString("from"));
        // Before login, userId is the device id; after loginUser and sync, it is the login id.
        assertEquals(tracker.getDeviceId(), data.getString("userId"));
        tracker.loginUser("u1");
        sync();
        assertEquals("u1", new JSONObject(bridge.hubbledata_call_app()).getString("userId"));

        WebView older = new WebView(Robolectric.buildActivity(Activity.class).setup().get());
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is set to JELLY_BEAN only around this call and restored in finally so later
        // tests see the real level; at that level no bridge is registered.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.JELLY_BEAN);
        try {
            tracker.showUpWebView(older, true);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertNull(shadowOf(older).getJavascriptInterface("HubbleData_APP_JS_Bridge"));
    }
}
