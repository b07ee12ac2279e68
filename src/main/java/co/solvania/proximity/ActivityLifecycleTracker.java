/*
 * Keeps one count of started activities, which the platform's lifecycle callbacks raise and lower
 * on the main thread. When the count goes from 0 to 1 it resumes the service through
 * ProximityUtils; when it goes from 1 to 0 it notifies ForegroundManager. isForeground reads the
 * same count.
 */
package co.solvania.proximity;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Counts the host app's started activities: the first one starting resumes the service, the last
 * one stopping tells {@link ForegroundManager} that the app went to the background.
 */
class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {

    private static final ActivityLifecycleTracker INSTANCE = new ActivityLifecycleTracker();

    /**
     * Counts started rather than resumed activities. When switching between two activities the new
     * one starts before the old one stops, so the count never touches zero.
     */
    private int startedActivities = 0;

    static ActivityLifecycleTracker getInstance() {
        return INSTANCE;
    }

    boolean isForeground() {
        return startedActivities > 0;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (startedActivities++ == 0) {
            Logger.debug("ActivityLifecycleTracker - app came to the foreground");
            ProximityUtils.resumeService(activity.getApplicationContext());
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The positive check keeps the count from going below zero when a stop arrives without a
        // matching start.
        if (startedActivities > 0 && --startedActivities == 0) {
            Logger.debug("ActivityLifecycleTracker - app went to the background");
            ForegroundManager.getInstance().onAppWentToBackground();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
