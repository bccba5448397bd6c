/*
 * Base web activity for the CTV site. It resolves the site host once from the root URL, keeps
 * same-host links inside the in-app navigation and hands other links to YouTube or the system.
 * Pages send JSON messages whose "event" drives ready and back handling. After the page reports
 * ready, the current network type and later changes are written into the page's
 * Ctv.connectionType.
 */
package com.valdevik.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import ar.com.selrilor.framework.ui.YouTubeHelper;
import ar.com.selrilor.framework.util.Connectivity;
import ar.com.selrilor.framework.web.ActivityNavigationWebActivity;
import ar.com.selrilor.framework.web.CustomWebView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CtvWebActivity extends ActivityNavigationWebActivity implements Connectivity.Callback {

    private Connectivity mConnectivity;
    /**
     * Compared by isCtvUrl against each link's host to decide in-app versus external handling.
     */
    private String mCtvHost;
    /**
     * Connection updates are only pushed to the page once this is true, because the page script
     * may not exist before it reports ready.
     */
    protected boolean mReady;

    /**
     * Keys are substrings matched against a URL; with several matches the first in HashMap
     * iteration order wins, which is unspecified.
     */
    private static Map<String, Class> sUrlToActivityClassMap = new HashMap<String, Class>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mConnectivity = new Connectivity(this);

        // Cache the CTV host name (no need to parse it every time)
        mCtvHost = Uri.parse(getManifestRootUrl()).getHost();

        initToolbar();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Keep passing the network connection state to the web page
        mConnectivity.registerChangeCallback(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        mConnectivity.unregisterChangeCallback();
    }

    @Override
    protected String getManifestRootUrl() {
        final String brand = Build.BRAND.toLowerCase();

        // Build brands starting with "generic" or "android" are treated as an emulator and load
        // the development root URL instead.
        boolean emulator = brand.startsWith("generic") ||
                brand.startsWith("android");

        return emulator ? getString(R.string.dev_root_url) : super.getManifestRootUrl();
    }

    @Override
    protected Class getActivityClass(String url) {
        if (isCtvUrl(url)) {
            for (String urlKey: sUrlToActivityClassMap.keySet()) {
                if (url.contains(urlKey)) {
                    return sUrlToActivityClassMap.get(urlKey);
                }
            }
        }
        // URLs on other hosts or matching no key open in this same class.
        return CtvWebActivity.class;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        if (isCtvUrl(url)) {
            return super.shouldOverrideUrlLoading(webView, url);
        } else {
            if (url.contains("youtube.com/")) {
                YouTubeHelper youTubeHelper = new YouTubeHelper(this);
                youTubeHelper.open(Uri.parse(url));
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            }
            // Returning true stops the WebView from loading an external URL itself.
            return true;
        }
    }

    @Override
    public void onJavascriptMessage(JSONObject message) {
        super.onJavascriptMessage(message);
        try {
            // A message without a string "event" throws and is only logged; "data" is optional and
            // may be null.
            final String event = message.getString("event");
            JSONObject data = message.optJSONObject("data");
            onEvent(event, data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void initWebView(CustomWebView webView) {
        webView.appendUserAgentName(getString(R.string.user_agent));
    }

    protected void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            ImageView logoImageView = new ImageView(this);
            logoImageView.setImageResource(R.drawable.logo);
            logoImageView.setScaleType(ImageView.ScaleType.CENTER);
            logoImageView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            toolbar.addView(logoImageView);

            // Placing a transparent navigation icon keeps the toolbar's navigation slot without
            // showing an arrow.
            toolbar.setNavigationIcon(R.drawable.tw__transparent);
        }
    }

    protected boolean isCtvUrl(String url) {
        // A null URL, or one whose host differs from the cached host, is not a CTV URL.
        return url != null && mCtvHost.equals(Uri.parse(url).getHost());
    }

    protected void gaTrack(String category) {
        CtvApplication application = (CtvApplication) getApplication();
        Tracker tracker = application.getGaTracker();
        if (tracker != null) {
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction("view")
                    .setLabel(getUrl())
                    .build());
        }
    }

    protected void onEvent(String event, JSONObject data) {
        if ("ready".equals(event)) {
            onReadyEvent();
        } else if ("back".equals(event)) {
            finish();
        }
    }

    protected void onReadyEvent() {
        mReady = true;
        if (mConnectivity != null) {
            // Pushes the state at ready time, since changes arriving earlier were dropped.
            updateConnectionType(mConnectivity.getConnectionType());
        }
    }

    protected void updateConnectionType(String connectionType) {
        if (mReady) {
            final String script = "Ctv.connectionType='" + connectionType + "'";
            CustomWebView webView = getWebView();
            webView.evaluateJavascript(script);
        }
    }

    @Override
    public void onConnectivityChange(String connectionType) {
        updateConnectionType(connectionType);
    }

}
