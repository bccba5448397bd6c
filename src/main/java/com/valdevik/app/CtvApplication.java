/*
 * Sets up Google Analytics at process start, only when Google Play services report success, with
 * automatic activity reports and one tracker built from an XML config.
 */
package com.valdevik.app;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class CtvApplication extends Application {

    private Tracker mGaTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            analytics.enableAutoActivityReports(this);

            mGaTracker = analytics.newTracker(R.xml.app_tracker);
        }
    }

    /**
     * Returns null when Play services were unavailable, so callers must check.
     */
    public Tracker getGaTracker() {
        return mGaTracker;
    }
}
