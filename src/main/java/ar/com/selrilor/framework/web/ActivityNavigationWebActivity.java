package ar.com.selrilor.framework.web;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.MutableContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import ar.com.selrilor.framework.R;

import org.json.JSONObject;

public class ActivityNavigationWebActivity extends CustomWebViewActivity
        implements DialogInterface.OnCancelListener {

    public static final String MANIFEST_ROOT_URL_KEY = "ar.com.selrilor.framework.rootUrl";

    // Static members shared with the activity started for the next page.
    private static MutableContextWrapper sNextWebViewContext;
    private static CustomWebView sNextWebView;
    private static JSONObject sNextActivityQueuedMessage;
    private static String sManifestRootUrl;

    /**
     * When this is true, a finished preload does not start the next activity.
     */
    private boolean mPaused;

    protected Class getActivityClass(String url) {
        return this.getClass();
    }

    protected boolean isActivityNavigationEnabled() {
        return true;
    }

    protected boolean currentUrlIsManifestRootUrl() {
        String rootUrl = getManifestRootUrl();
        // Without the manifest meta-data, no page counts as the root.
        if (rootUrl == null) return false;

        return rootUrl.equals(getUrl());
    }

    protected boolean urlHasManifestRootUrlHost(String url) {
        return Uri.parse(url).getHost().equals(Uri.parse(getManifestRootUrl()).getHost());
    }

    protected String getManifestRootUrl() {
        // The value is cached per process in a static field. While the key is absent it stays null
        // and is looked up again on each call.
        if (sManifestRootUrl == null) {
            try {
                PackageManager pm = getPackageManager();
                ApplicationInfo appInfo = pm.getApplicationInfo(getPackageName(),
                        PackageManager.GET_META_DATA);
                Bundle metaData = appInfo.metaData;
                if (metaData != null) {
                    sManifestRootUrl = metaData.getString(MANIFEST_ROOT_URL_KEY, null);
                }
            }
            catch (PackageManager.NameNotFoundException e) {
                // Shouldn't ever get thrown, if this activity is running this app's installed.
                e.printStackTrace();
            }
        }

        return sManifestRootUrl;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (sNextWebView != null) {
            // The preloaded view was built on a wrapper around the application context. Pointing
            // that wrapper at this activity makes the view use this activity as its context.
            sNextWebViewContext.setBaseContext(this);
            sNextWebViewContext = null;

            // The html is ready but resources may still be loading, so progress stays visible
            // until they finish.
            if (sNextWebView.getState() != CustomWebView.State.LOADED_WITH_RESOURCES) {
                startProgressTimer();
            }

            showBackButton(true);
            sNextWebView.setCallback(this);
            // createWebView adopts this view only while the field is set. Clearing it keeps a
            // later activity from taking the same view.
            sNextWebView = null;

            // The preloaded page's html is already in place, so handle it as finished.
            onPageHtmlFinished(getWebView(), getUrl());
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (sNextActivityQueuedMessage != null) {
            // Deliver a message queued while this page was loading in the background.
            onJavascriptMessage(sNextActivityQueuedMessage);
            sNextActivityQueuedMessage = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mPaused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        mPaused = false;
    }

    @Override
    public void onBackPressed() {
        if (currentUrlIsManifestRootUrl()) {
            // The root page keeps its task alive in the background instead of finishing.
            moveTaskToBack(true);
        }
        else {
            finish();
        }
    }

    @Override
    protected CustomWebView createWebView() {
        CustomWebView webView;
        if (sNextWebView != null) {
            webView = sNextWebView;
        }
        else {
            webView = new CustomWebView(this);
            initWebView(webView);
        }

        return webView;
    }

    @Override
    protected String getUrl() {
        if (mUrl == null) {
            // The extra set by the previous activity wins. An activity started without it shows
            // the manifest root URL.
            mUrl = getIntent().getStringExtra(EXTRA_URL);
        }

        if (mUrl == null) {
            mUrl = getManifestRootUrl();
        }

        return mUrl;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Any other URL opens in a new activity, while reloading the current URL stays in this web
        // view.
        if (isActivityNavigationEnabled() && !getUrl().equals(url)) {
            navigate(url);
            return true;
        }

        return super.shouldOverrideUrlLoading(view, url);
    }

    /*
     * Loads the url in a background web view; once its html is ready a new activity is started
     * to show it.
     */
    protected void navigate(String url) {
        // Stop the previous next web view.
        if (sNextWebView != null) {
            // Detach its callbacks, stop it loading and release it.
            sNextWebView.setCallback(null);
            sNextWebView.stopLoading();
            sNextWebView.destroy();
        }

        // Because the preload is not built on this activity, the next activity can later swap
        // itself in as the base context.
        sNextWebViewContext = new MutableContextWrapper(getApplicationContext());
        sNextWebView = new CustomWebView(sNextWebViewContext);
        sNextWebView.setCallback(new NextWebActivityCallback());
        initWebView(sNextWebView);
        sNextWebView.loadUrl(url);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling the dialog abandons the pending preload. Its callback is detached first, so
        // it cannot start an activity afterwards, and the field is cleared so that no later
        // activity adopts the view.
        if (sNextWebView != null) {
            sNextWebView.setCallback(null);
            sNextWebView.stopLoading();
            sNextWebView = null;
        }
    }

    @Override
    public void onClick(View view) {
        // While a preload is pending, the retry layout shows that preload's error, so the button,
        // labelled OK, only dismisses it and lets that preload go.
        if (sNextWebView == null) {
            super.onClick(view);
        }
        else {
            findViewById(R.id.webview_retry_layout).setVisibility(View.GONE);
            sNextWebView = null;
        }
    }

    @Override
    public void onReceivedError(final CustomWebView view, final int errorCode,
            final String description, final String failingUrl) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Button retryButton = (Button) findViewById(R.id.webview_retry_button);
                // The button is shared with preload errors, which relabel it OK, so the retry
                // label is restored for this page's own error.
                retryButton.setText(R.string.retry);

                ActivityNavigationWebActivity.super
                        .onReceivedError(view, errorCode, description, failingUrl);
            }
        });
    }

    @Override
    public void onJavascriptMessage(JSONObject message) {
        super.onJavascriptMessage(message);
    }

    private class NextWebActivityCallback implements CustomWebView.Callback {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Never intercept webview actions when creating the next activity.
            return false;
        }

        @Override
        public void onPageStarted(final CustomWebView webView, String url, Bitmap favicon) {
            ActivityNavigationWebActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ActivityNavigationWebActivity.this.startProgressTimer();
                    findViewById(R.id.webview_retry_layout).setVisibility(View.GONE);
                }
            });
        }

        @Override
        public void onPageFinished(CustomWebView webView, String url) {
            // Do nothing, only interested in html release from background webview.
        }

        @Override
        public void onPageHtmlFinished(CustomWebView webView, String url) {
            ActivityNavigationWebActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ActivityNavigationWebActivity.this.hideProgress();
                }
            });

            // This also blocks the start when the preload finishes after the user has left this
            // activity.
            if (!mPaused) {
                // Start next activity as soon as the main content is loaded.
                Intent newActivityIntent = new Intent(ActivityNavigationWebActivity.this,
                        getActivityClass(url));
                newActivityIntent.putExtra(EXTRA_URL, url);
                // sNextWebView and sNextWebViewContext stay set here so that the started
                // activity's createWebView and onCreate take them over.
                startActivity(newActivityIntent);
            }
        }

        @Override
        public void onReceivedError(CustomWebView webView, final int errorCode,
                final String description, final String failingUrl) {
            ActivityNavigationWebActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    ActivityNavigationWebActivity.this.hideProgress();

                    Button retryButton =
                            (Button) findViewById(R.id.webview_retry_button);
                    retryButton.setText(R.string.ok);

                    // Reveal error layout.
                    findViewById(R.id.webview_retry_layout).setVisibility(View.VISIBLE);
                }
            });
        }

        @Override
        public void onJavascriptMessage(JSONObject message) {
            // The message is held until the next activity's onStart delivers it. A later message
            // overwrites an earlier one.
            sNextActivityQueuedMessage = message;
        }
    }
}
