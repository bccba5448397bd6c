// Stand-in for Google Analytics' Tracker, which no registry here serves: with no analytics server
// here, a hit is written to the log.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    public static final String TAG = "Tracker";

    public void send(Map<String, String> hit) {
        Log.i(TAG, "hit " + hit);
    }
}
