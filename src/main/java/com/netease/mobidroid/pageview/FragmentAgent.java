/*
 * Entry points that fragment lifecycle hooks call for both platform and support-library fragments,
 * deciding whether a resume, pause or visibility change counts as a screen change. Each public
 * method filters through isTrackable and then forwards to the ScreenTracker singleton. isTrackable
 * rejects fragments without an id, hidden ones, ones whose user-visible hint is off, and any whose
 * ancestors fail the same test. The platform path also drops everything below API 15.
 * ScreenTracker.init must have run first, since getInstance is used without a null check.
 */
package com.netease.mobidroid.pageview;

import android.os.Build;

import com.netease.mobidroid.logging.LogUtil;

/**
 * 这个类覆盖了各种不同API版本的Fragment的处理。
 */
public class FragmentAgent {

    /**
     * Two tags separate raw lifecycle traces from the reasons a fragment was skipped.
     */
    private static final String AGENT_TAG = "DA.FragmentAgent";
    private static final String LIFECYCLE_TAG = "DA.FragmentLifeCycle";

    // 下面的方法共同实现了 android.support.v4.app.Fragment 和老版本的普通Fragment的支持
    public static void onFragmentResumed(android.app.Fragment fragment) {
        // The callback is logged before filtering, so skipped fragments still leave a trace.
        LogUtil.error(LIFECYCLE_TAG, "onFragmentResume: " + fragment);
        if (!isTrackable(fragment, true)) {
            return;
        }
        ScreenTracker.getInstance().onFragmentResumed(fragment);

    }

    public static void onFragmentPaused(android.app.Fragment fragment) {
        LogUtil.error(LIFECYCLE_TAG, "onFragmentPause: " + fragment);
        if(!isTrackable(fragment, true)) {
            return;
        }
        // A pause sends no event; it only clears the tracker's current fragment when this one is
        // it.
        ScreenTracker.getInstance().onFragmentPaused(fragment);
    }

    /**
     * Same flow as the platform overload; which overload runs depends on the argument's static
     * type.
     */
    public static void onFragmentResumed(android.support.v4.app.Fragment fragment) {
        LogUtil.error(LIFECYCLE_TAG, "onFragmentResume: " + fragment);
        if (!isTrackable(fragment, true)) {
            return;
        }
        ScreenTracker.getInstance().onFragmentResumed(fragment);

    }

    public static void onFragmentPaused(android.support.v4.app.Fragment fragment) {
        LogUtil.error(LIFECYCLE_TAG, "onFragmentPause: " + fragment);
        if(!isTrackable(fragment, true)) {
            return;
        }
        ScreenTracker.getInstance().onFragmentPaused(fragment);
    }

    /**
     * A fragment counts only if it has a non-zero id, is not hidden and has its user-visible hint
     * set. The same must hold for every ancestor up the parent chain. Its own hidden state and
     * hint are left out when checkOwnVisibility is false, as when they are what is changing.
     */
    private static boolean isTrackable(android.support.v4.app.Fragment fragment, boolean checkOwnVisibility) {
        // 不带id的Fragment不上报
        if (fragment.getId() == 0) {
            // An id of 0 means the fragment has no container view id, so it is never reported.
            LogUtil.debug(AGENT_TAG, "skip non-id fragment " + fragment );
            return false;
        }

        if (checkOwnVisibility && fragment.isHidden()) {
            LogUtil.debug(AGENT_TAG, "skip hidden fragment " + fragment );
            return false;
        }
        if (checkOwnVisibility && !fragment.getUserVisibleHint()) {
            LogUtil.debug(AGENT_TAG, "skip !userVisibleHint fragment " + fragment );
            return false;
        }

        // 检查父，递归
        boolean parentOk = true;
        android.support.v4.app.Fragment parent = fragment.getParentFragment();
        if (parent != null) {
            // Ancestors are always checked with their own visibility, so a chain A > B > C passes
            // only if B and A are each visible, hinted and have an id.
            parentOk = isTrackable(parent, true);
        }

        if (!parentOk) {
            LogUtil.debug(AGENT_TAG, "skip !visible parent fragment " + fragment );
        }
        return parentOk;
    }

    // 确定一个Fragment是否需要上报
    private static boolean isTrackable(android.app.Fragment fragment, boolean checkOwnVisibility) {
        // API 15 以下不采集
        if (android.os.Build.VERSION.SDK_INT < 15) {
            // Below API 15 the platform path reports nothing at all.
            return false;
        }

        // 不带id的Fragment不上报
        if (fragment.getId() == 0) {
            LogUtil.debug(AGENT_TAG, "skip non-id fragment " + fragment );
            return false;
        }

        if (checkOwnVisibility && fragment.isHidden()) {
            LogUtil.debug(AGENT_TAG, "skip hidden fragment " + fragment );
            return false;
        }
        if (checkOwnVisibility && !fragment.getUserVisibleHint()) {
            LogUtil.debug(AGENT_TAG, "skip !userVisibleHint fragment " + fragment );
            return false;
        }

        // 检查父，递归
        boolean parentOk = true;
        // getParentFragment exists only from API 17, so on 15 and 16 the parent chain is not
        // examined and parentOk stays true.
        if (Build.VERSION.SDK_INT >= 17) {
            android.app.Fragment parent = fragment.getParentFragment();
            if (parent != null) {
                parentOk = isTrackable(parent, true);
            }
        }
        if (!parentOk) {
            LogUtil.debug(AGENT_TAG, "skip !visible parent fragment " + fragment );
        }
        return parentOk;
    }

    // 切换Fragment Visible状态。
    public static void setUserVisibleHint(Object fragment, boolean isVisibleToUser) {
        try {
            // Platform fragments are handled only from API 15; on older versions such an object
            // matches neither branch and nothing happens.
            if (fragment instanceof android.app.Fragment &&  
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                android.app.Fragment castedFragment = (android.app.Fragment)fragment;
                // A hint change on a fragment that is not resumed is only logged; it is reported
                // later, when its resume goes through onFragmentResumed.
                if (castedFragment.isResumed()) {
                    // Passing false lets isVisibleToUser stand in for the fragment's own hidden
                    // state and hint: true becomes a resume, false a pause.
                    if (isTrackable(castedFragment, false)) {
                        // 确实做状态改变
                        LogUtil.debug(AGENT_TAG, "setFragmentUserVisibleHint: " + isVisibleToUser + " , isResumed: true @ " + castedFragment);
                        if (isVisibleToUser) {
                            ScreenTracker.getInstance().onFragmentResumed(castedFragment);
                        } else {
                            ScreenTracker.getInstance().onFragmentPaused(castedFragment);
                        }
                    }
                }
                else {
                    LogUtil.debug(AGENT_TAG, "setFragmentUserVisibleHint: " + isVisibleToUser + " , isResumed: false @ " + castedFragment);
                }
            } else if (fragment != null && (fragment instanceof android.support.v4.app.Fragment)) {
                android.support.v4.app.Fragment castedFragment = (android.support.v4.app.Fragment)fragment;
                if (castedFragment.isResumed()) {
                    if (isTrackable(castedFragment, false)) {
                        // 确实做状态改变
                        LogUtil.debug(AGENT_TAG, "setFragmentUserVisibleHint: " + isVisibleToUser + " , isResumed: true @ " + castedFragment);
                        if (isVisibleToUser) {
                            ScreenTracker.getInstance().onFragmentResumed(castedFragment);
                        } else {
                            ScreenTracker.getInstance().onFragmentPaused(castedFragment);
                        }
                    }
                }
                else {
                    LogUtil.debug(AGENT_TAG, "setFragmentUserVisibleHint: " + isVisibleToUser + " , isResumed: false @ " + castedFragment);
                }
            }
        }
        catch (Throwable e) {
            // Anything thrown here, including from ScreenTracker, is caught and logged at debug
            // level, so the caller never sees an exception.
            LogUtil.debug(AGENT_TAG, String.valueOf(e.getLocalizedMessage()));
        }
    }

    /**
     * For hidden-state callbacks: hidden true maps to not visible, so hiding a resumed fragment
     * reports a pause and showing it again reports a resume.
     */
    public static void setUserVisibleHintInverted(Object fragment, boolean hidden) {
        setUserVisibleHint(fragment, !hidden);
    }
}
