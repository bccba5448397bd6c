/*
 * Home screen of the app, built on the CTV web activity. It applies its theme, sets a 15-minute
 * refresh and hides the back button, then shows a splash over the page on first start. The splash
 * is hidden 2 seconds after the page HTML finishes, or at once on a load error; cancelling it by
 * the user closes the activity.
 */
package com.valdevik.app;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;

import ar.com.selrilor.framework.ui.SplashHelper;
import ar.com.selrilor.framework.web.CustomWebView;

public class MainActivity extends CtvWebActivity implements SplashHelper.Callback {

    /**
     * 60 * 15 = 900 seconds between automatic refreshes.
     */
    private static int REFRESH_INTERVAL_SECONDS = 60 * 15; // 15 minutes
    /**
     * Milliseconds to keep the splash visible after the page HTML has finished.
     */
    private static long SPLASH_WAIT = 2000;

    private SplashHelper mSplash;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the theme applies to the views it inflates.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setTitle(R.string.home_title);
        setRefreshTimeoutSeconds(REFRESH_INTERVAL_SECONDS);
        showBackButton(false);
        setSwipeRefreshLayoutColorSchemeResources(R.color.swipe_refresh_1,
                R.color.swipe_refresh_2, R.color.swipe_refresh_3, R.color.swipe_refresh_4);
    }

    @Override
    public void onStart() {
        super.onStart();

        // One helper per activity, so a hide posted before a restart reaches the splash shown.
        if (mSplash == null) {
            mSplash = new SplashHelper(this, R.layout.splash);
            mSplash.setProgressBarColor(Color.WHITE);
            mSplash.setCallback(this);
            mSplash.showOnce(getIntent());
        }

        gaTrack("home");
    }

    @Override
    public void onSplashCanceled(SplashHelper splashScreen, boolean byUser) {
        // Only a user cancel exits; other cancels leave the activity running.
        if (byUser) {
            finish();
        }
    }

    @Override
    public void onSplashTimeout(SplashHelper splashScreen) {
    }

    @Override
    public void onPageHtmlFinished(CustomWebView webView, String url) {
        super.onPageHtmlFinished(webView, url);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                hideSplash();
            }
        }, SPLASH_WAIT);
    }

    @Override
    public void onReceivedError(CustomWebView webView, int errorCode,
                                String description, String failingUrl) {
        super.onReceivedError(webView, errorCode, description, failingUrl);
        // Hidden immediately so the error page is not left behind the splash.
        hideSplash();
    }

    private void hideSplash() {
        // Run on the UI thread since the splash is a view and the callbacks calling this may come
        // from elsewhere.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSplash.hide();
            }
        });
    }

}
