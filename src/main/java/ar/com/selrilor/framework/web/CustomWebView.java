/*
 * Wraps a WebView with JavaScript and DOM storage enabled, routes the WebViewClient events it
 * overrides through itself, and records each load in a State value before passing it on to one
 * optional Callback. A load is LOADING when the page starts. It becomes LOADED at the first
 * reported resource other than the requested URL, which is signalled as the HTML being finished.
 * It becomes LOADED_WITH_RESOURCES when the page finishes, and ERROR on a WebView error, a missing
 * network or a 30-second timeout. The watchdog Handler, the requested URL and the back-navigation
 * flag are shared by these handlers. Pages send JSON to the Callback through app.postMessage, and
 * evaluateJavascript may be called from any thread.
 */
package ar.com.selrilor.framework.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomWebView extends WebView {

    /**
     * Name under which JavascriptMessageHandler is exposed, so page scripts call
     * app.postMessage(jsonText).
     */
    public static final String JS_NAMESPACE = "app";
    /**
     * CSS for injectCss that turns off text selection and the tap highlight on every element.
     */
    public static final String CSS_DISABLE_SELECT = "* { -webkit-user-select: none; -webkit-tap-highlight-color: rgba(0, 0, 0, 0); }";

    /**
     * Seconds the watchdog waits before an unfinished load is reported as an error.
     */
    private static final int LOAD_TIMEOUT = 30;
    /**
     * The CSS replaces %s inside a single-quoted JavaScript string without escaping, so it must
     * contain no single quote or line break.
     */
    private static final String JS_INJECT_CSS =
            "(function() {" +
            "   var parent = document.getElementsByTagName('head').item(0);" +
            "   var style = document.createElement('style');" +
            "   style.type = 'text/css';" +
            "   style.innerHTML = '%s';" +
            "   parent.appendChild(style);" +
            "})" +
            " ()";

    private Callback mCallback;
    /**
     * Holds the pending timeout runnable; null while no load is being timed.
     */
    private Handler mWatchdog;
    /**
     * Null until the first page start or error.
     */
    private State mState;
    private WebViewClientImpl mWebViewClient;
    /**
     * Set by goBack so the restored page is not handled as a new load; cleared when a page
     * finishes or in onLoadResource.
     */
    private boolean mBackRequested;
    /**
     * URL of the load in progress, used to tell the main document from sub-resources and reported
     * on timeout; cleared on error and on back navigation.
     */
    private String mRequestedUrl;
    private ConnectivityManager mConnectivityManager;

    public CustomWebView(final Context context) {
        super(context);
        init();
    }

    public interface Callback {
        boolean shouldOverrideUrlLoading(WebView view, String url);
        void onPageStarted(final CustomWebView view, final String url, final Bitmap favicon);
        void onPageHtmlFinished(final CustomWebView view, final String url);
        void onPageFinished(final CustomWebView view, final String url);
        void onReceivedError(final CustomWebView view, final int errorCode, final String description, final String failingUrl);
        void onJavascriptMessage(final JSONObject message);
    }

    public enum State {LOADING, LOADED, LOADED_WITH_RESOURCES, ERROR}

    /**
     * Needs mConnectivityManager, which init sets from the constructor; returns false when there
     * is no active network.
     */
    public boolean isActiveNetworkConnected() {
        NetworkInfo ni = mConnectivityManager.getActiveNetworkInfo();
        return ni != null && ni.isConnected();
    }

    /**
     * Also cancels the timeout, so a stopped load is not later reported as a timeout error.
     */
    @Override
    public void stopLoading() {
        super.stopLoading();
        stopWatchdog();
    }

    /**
     * File and content URLs may load, but file pages may not read other files or other origins;
     * the client and the JS bridge are installed once per view here.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void init() {
        setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        final WebSettings ws = getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setAllowFileAccess(true);
        ws.setAllowContentAccess(true);
        ws.setDomStorageEnabled(true);
        ws.setDatabaseEnabled(true);
        ws.setAllowFileAccessFromFileURLs(false);
        ws.setAllowUniversalAccessFromFileURLs(false);
        mWebViewClient = new WebViewClientImpl();
        setWebViewClient(mWebViewClient);
        addJavascriptInterface(new JavascriptMessageHandler(), JS_NAMESPACE);
        mConnectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public void setCallback(final Callback callback) {
        mCallback = callback;
    }

    public State getState() {
        return mState;
    }

    /**
     * With agent "UA", name "Client" and version "2.1" the result is "UA Client/2.1"; if the
     * package lookup fails the version part is dropped, giving "UA Client".
     */
    public void appendUserAgentName(String userAgent) {
        String s = getSettings().getUserAgentString() + " " + userAgent;
        try {
            PackageManager manager = getContext().getPackageManager();
            PackageInfo info = manager.getPackageInfo(getContext().getPackageName(), 0);
            s += "/" + info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        setUserAgentString(s);
    }

    public void setUserAgentString(String userAgentString) {
        getSettings().setUserAgentString(userAgentString);
    }

    /**
     * Zoom stays supported, but the on-screen buttons are always hidden; the argument only turns
     * the built-in pinch gesture on or off.
     */
    public void setEnableZoom(final boolean zoom) {
        final WebSettings settings = getSettings();
        settings.setBuiltInZoomControls(zoom);
        settings.setDisplayZoomControls(false);
        settings.setSupportZoom(true);
    }

    /**
     * The flag is set before WebView navigates, so onPageStarted skips the network check, watchdog
     * and callback for the restored page.
     */
    @Override
    public void goBack() {
        mBackRequested = true;
        mRequestedUrl = null;
        super.goBack();
    }

    public void injectCss(final String css) {
        evaluateJavascript(String.format(JS_INJECT_CSS, css));
    }

    public void evaluateJavascript(final String js) {
        evaluateJavascript(js, null);
    }

    /**
     * Calls off the main thread are re-posted to the main looper and enter this method again
     * there. On KitKat and newer a returned value, which WebView gives JSON-encoded, loses one
     * leading and one trailing quote and has Java escapes undone: "\"a\\nb\"" becomes a, newline,
     * b. Older versions run the script as a javascript: URL and never call the callback.
     */
    @Override
    public void evaluateJavascript(final String js, @Nullable final ValueCallback<String> callback) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override public void run() {
                    evaluateJavascript(js, callback);
                }
            });
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if (callback != null) {
                    super.evaluateJavascript(js, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(final String value) {
                            // Strip the surrounding quotes and unescape the returned string
                            final String s = value != null ? StringEscapeUtils.unescapeJava(value.replaceAll("(^\")|(\"$)", "")) : value;
                            callback.onReceiveValue(s);
                        }
                    });
                } else {
                    // Callback is null here, so nothing needs unwrapping.
                    super.evaluateJavascript(js, callback);
                }
            } else {
                loadUrl("javascript:" + js);
            }
        }
    }

    /**
     * Replaces any earlier watchdog on the calling thread's looper. After 30 s with progress below
     * 100 the load is stopped and reported as error 0 "Timeout" for mRequestedUrl, through the
     * same path as a WebView error.
     */
    private void startWatchdog() {
        stopWatchdog();
        
        mWatchdog = new Handler();
        mWatchdog.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getProgress() < 100) {
                    stopLoading();
                    mWebViewClient.onReceivedError(CustomWebView.this, 0, "Timeout", mRequestedUrl);
                }
            }
        }, TimeUnit.SECONDS.toMillis(LOAD_TIMEOUT));
    }

    /**
     * Also works when no watchdog is running.
     */
    private void stopWatchdog() {
        if (mWatchdog != null) {
            mWatchdog.removeCallbacksAndMessages(null);
        }
        mWatchdog = null;
    }

    public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
        // With no callback, false lets WebView load the URL itself.
        return mCallback != null ? mCallback.shouldOverrideUrlLoading(view, url) : false;
    }

    /**
     * Skipped entirely during back navigation. The scheme test uses the view's current URL, not
     * the started one: file pages need no network, and any other page with no connection becomes
     * an error without starting the watchdog.
     */
    protected void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
        if (!mBackRequested) {
            Uri uri = Uri.parse(getUrl());
            if (!"file".equals(uri.getScheme()) && !isActiveNetworkConnected()) {
                onReceivedError(this, 0, "No internet connection", url);
            } else {
                mRequestedUrl = url;
                mState = State.LOADING;
                if (mCallback != null) {
                    mCallback.onPageStarted(this, url, favicon);
                }
                startWatchdog();
            }
        }
    }

    /**
     * Reporting a made-up resource URL that differs from the requested one makes onLoadResource
     * move to LOADED, so onPageHtmlFinished always comes before onPageFinished.
     */
    protected void onPageFinished(final WebView view, final String url) {
        if (mState == State.LOADING) {
            // No resource was reported yet, so signal the HTML as finished now
            onLoadResource(view, "dummy_asset_url");
        }
        // A back navigation ends here, so the pages loaded after it are handled again.
        mBackRequested = false;
        // Overwrites any earlier state, ERROR included.
        mState = State.LOADED_WITH_RESOURCES;
        if (mCallback != null) {
            mCallback.onPageFinished(this, url);
        }
    }

    /**
     * Only the first differing resource counts, because it moves the state out of LOADING; later
     * ones are ignored. After goBack mainUrl is null, so any URL differs. A pending back
     * navigation only clears its flag and keeps LOADING.
     */
    public void onLoadResource(final WebView view, final String url) {
        String mainUrl = mRequestedUrl;
        if (mState == State.LOADING && !url.equals(mainUrl)) {
            stopWatchdog();
            if (mBackRequested) {
                mBackRequested = false;
            } else {
                mState = State.LOADED;
                if (mCallback != null) {
                    mCallback.onPageHtmlFinished(this, mainUrl);
                }
            }
        }
    }

    /**
     * Shared end point for WebView errors, the timeout and the missing-network check; clears the
     * URL and watchdog before notifying.
     */
    protected void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
        mState = State.ERROR;
        mRequestedUrl = null;
        stopWatchdog();
        if (mCallback != null) {
            mCallback.onReceivedError(this, errorCode, description, failingUrl);
        }
    }

    /**
     * Forwarding to the outer view lets subclasses override these methods instead of replacing the
     * client.
     */
    private class WebViewClientImpl extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            return CustomWebView.this.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
            CustomWebView.this.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(final WebView view, final String url) {
            CustomWebView.this.onPageFinished(view, url);
        }

        @Override
        public void onLoadResource(final WebView view, final String url) {
            CustomWebView.this.onLoadResource(view, url);
        }

        @Override
        public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
            CustomWebView.this.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    /**
     * WebView calls postMessage on a background thread, so Callback.onJavascriptMessage runs off
     * the UI thread. Text that is not a JSON object is printed and dropped; with no callback
     * nothing is parsed.
     */
    private class JavascriptMessageHandler {
        @JavascriptInterface
        public void postMessage(final String message) {
            if (mCallback != null) {
                try {
                    JSONObject jsonObject = new JSONObject(message);
                    mCallback.onJavascriptMessage(jsonObject);
                } catch (JSONException exception) {
                    exception.printStackTrace();
                }
            }
        }
    }

}
