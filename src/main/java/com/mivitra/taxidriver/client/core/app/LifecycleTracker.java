package com.mivitra.taxidriver.client.core.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * Knows which of the app's activities is in front. DriverApplication registers it.
 */
public class LifecycleTracker implements Application.ActivityLifecycleCallbacks {
    private WeakReference<Activity> mCurrent = new WeakReference<>(null);

    /**
     * The resumed activity, or null when none of the app's activities is in front.
     */
    public Context getContext() {
        return mCurrent.get();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        mCurrent = new WeakReference<>(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (mCurrent.get() == activity) {
            mCurrent = new WeakReference<>(null);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
