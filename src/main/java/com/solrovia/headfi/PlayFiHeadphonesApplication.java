/*
 * Holds one process-wide FirebaseAnalytics instance, created in onCreate; getAnalytics returns
 * null before then, and callers check for that.
 */
package com.solrovia.headfi;

import com.google.firebase.analytics.FirebaseAnalytics;

public class PlayFiHeadphonesApplication extends InjectableApplication {

    private static FirebaseAnalytics analytics;
    public synchronized FirebaseAnalytics getAnalytics(){
        return analytics;
    }
    @Override
    public void onCreate() {
        super.onCreate();

        analytics = FirebaseAnalytics.getInstance(this);
    }
}
