/*
 * Polls once a second on the main looper for a launch intent of the master app. When the package
 * manager returns one, it starts that app in a new task with the source package and SDK key copied
 * from the starting intent, then stops itself. A new start command drops the pending poll and
 * starts over with the new intent's extras.
 */
package com.sylatia.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Started when the player was sent to the master app's store page: checks every second whether
 * the master app can be launched, then opens it with the game's ids and stops itself.
 */
public class MasterAppMonitorService extends Service {
    private static final String MASTER_APP_PACKAGE_ID = "com.multiscription.app";
    private static final long CHECK_INTERVAL = 1000;
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Clears any earlier poll, so two loops never run side by side.
        handler.removeCallbacksAndMessages(null);
        handler.post(new Runnable() {
            @Override
            public void run() {
                Intent launchIntent = getPackageManager().getLaunchIntentForPackage(MASTER_APP_PACKAGE_ID);
                if (launchIntent == null) {
                    // Polling has no limit; it ends only when the app appears or the service is
                    // destroyed.
                    handler.postDelayed(this, CHECK_INTERVAL);
                    return;
                }
                // NEW_TASK is required because a Service has no activity task to launch into.
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                launchIntent.putExtra("MASTER_APP_OPENED_WITHIN_GAME", true);
                launchIntent.putExtra("SOURCE_APPLICATION_PACKAGE_ID", intent.getStringExtra("SOURCE_PACKAGE_ID"));
                launchIntent.putExtra("SOURCE_APPLICATION_SDK_KEY", intent.getStringExtra("SOURCE_SDK_KEY"));
                startActivity(launchIntent);
                stopSelf();
            }
        });
        // If the process is killed, the service is not recreated, so polling does not resume.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
