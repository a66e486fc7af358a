/*
 * Base activity that gives subclasses helpers to test whether the process is in the foreground or
 * visible, whether a given service class is running, and to log an analytics event tagged with the
 * device's manufacturer and model. On every resume it checks for ProxyService. If the service is
 * absent, it schedules a start after a short delay, and that start is skipped if the app has left
 * the foreground by then.
 */
package com.solrovia.headfi;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

public class HeadFiAbsActivity extends AppCompatActivity {

    private final String packageName = "com.solrovia.headfi";
    private final String logPrefix = "HeadFiAbsActivity - ";
    /**
     * Delay, in milliseconds, before the service start posted from onResume.
     */
    private final int startDelayMs = 200;

    public boolean isAppInForeground() {

        ActivityManager.RunningAppProcessInfo appProcessInfo = new ActivityManager.RunningAppProcessInfo();
        // Fills the info object with this process's own importance instead of scanning the list of
        // running processes.
        ActivityManager.getMyMemoryState(appProcessInfo);

        if (appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                || appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE)
            return true;
        return false;
    }

    protected boolean isServiceRunning(Class<?> serviceClass) {

        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Returns true on the first service whose component class name equals the given class's
        // fully qualified name, and false if none match.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public void logEvent( String name, int value) {
        PlayFiHeadphonesApplication application = (PlayFiHeadphonesApplication) getApplication();
        FirebaseAnalytics analytics = application.getAnalytics();
        // Analytics is set only once the application's onCreate has run, so a null here drops the
        // event silently.
        if(analytics == null) {
            return;
        }
        Bundle params = new Bundle();
        // The value is stored under the event name itself, e.g. logEvent("x", 3) sends event x
        // with x=3 plus manufacturer and model.
        params.putInt(name, value);
        params.putString("manufacturer", Build.MANUFACTURER);
        params.putString("model", Build.MODEL);
        analytics.logEvent(name, params);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // ensure that our service is running again whenever we are active
        if(!isServiceRunning(ProxyService.class)) {

            // start the service after a short delay, only if the app is still in the foreground
            new Handler().postDelayed(new Runnable() {
                public void run() {

                    if(!isAppInForeground()) {
                        return;
                    }

                    Intent intent = new Intent(HeadFiAbsActivity.this, ProxyService.class);
                    startService(intent);

                }
            }, startDelayMs);
        }
    }
}
