// Stand-in for Google Analytics of Play services, which no registry here serves. There is no
// analytics server here: its trackers log the hits they are given.
package com.google.android.gms.analytics;

import android.app.Application;
import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    public void enableAutoActivityReports(Application application) {
    }

    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
