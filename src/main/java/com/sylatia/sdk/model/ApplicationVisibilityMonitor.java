package com.sylatia.sdk.model;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Tells SDKServiceBroker when one of the game's activities comes to the foreground or leaves it,
 * so that the visible time is counted.
 */
public class ApplicationVisibilityMonitor implements Application.ActivityLifecycleCallbacks {
    @Override
    public void onActivityResumed(Activity activity) {
        SDKServiceBroker.getInstance().appVisible();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        SDKServiceBroker.getInstance().appInvisible();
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
