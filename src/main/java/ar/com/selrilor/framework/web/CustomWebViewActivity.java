/*
 * Hosts a CustomWebView inside a SwipeRefreshLayout under a toolbar. It loads the URL from the
 * EXTRA_URL extra and answers the view's load callbacks with a two-stage progress display: a
 * toolbar spinner after 0.5 s, then a modal dialog fragment tagged "progress" after 5 s. Errors
 * show a retry layout. Returning to the activity reloads after an error or once the refresh
 * timeout has passed, and pull-to-refresh reloads without the toolbar spinner. A WebChromeClient
 * turns JavaScript alerts into toasts and answers page file inputs through a system picker whose
 * result comes back in onActivityResult. Subclasses adjust it through createWebView, initWebView,
 * getLayoutId and the protected setters.
 */
package ar.com.selrilor.framework.web;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import ar.com.selrilor.framework.R;
import ar.com.selrilor.framework.ui.ProgressDialogFragment;
import ar.com.selrilor.framework.util.UiUtils;

import org.json.JSONObject;

public class CustomWebViewActivity extends AppCompatActivity implements CustomWebView.Callback, View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    public static final String EXTRA_URL = "ar.com.selrilor.framework.hybrid.EXTRA_URL";

    /**
     * Milliseconds from page start until the toolbar spinner, and then the modal dialog, are
     * shown.
     */
    protected static final long DELAY_PROGRESS_ACTION_BAR = 500;
    protected static final long DELAY_PROGRESS_MODAL = 5000;
    protected String mUrl;
    protected SwipeRefreshLayout mWebViewContainer;
    protected CustomWebView mWebView;
    protected View mRetry;
    /**
     * Handler for the pending spinner runnable; null when none is scheduled.
     */
    protected Handler mShowModelessProgressTimer;
    /**
     * Handler for the pending dialog runnable; null when none is scheduled.
     */
    protected Handler mShowModalProgressTimer;
    /**
     * Time of the last reload, or 0 before the first resume; compared with mRefreshTimeout in
     * onResume.
     */
    protected long mRefreshTimestamp;
    /**
     * Milliseconds; the default 0 turns the timed reload off.
     */
    protected long mRefreshTimeout;
    /**
     * Mirrors the up arrow and decides whether Back walks the page history or closes the activity.
     */
    protected boolean mShowBackButton;
    /**
     * Set in onDestroy so no dialog fragment transaction is started afterwards.
     */
    protected boolean mDestroyed;
    protected ProgressBar mActionBarProgress;
    protected FrameLayout mCustomToolbarView;
    /**
     * One-shot flag used up by the next showModelessProgress.
     */
    protected boolean mIgnoreActionBarProgressOnRefresh;
    /**
     * Applied when the dialog fragment is created.
     */
    protected boolean mModalProgressCancelable = true;

    private static final int FILE_SELECT_REQUEST_CODE = 0;
    /**
     * Pending file-picker answers; onActivityResult uses one of them and clears it.
     */
    private ValueCallback<Uri[]> mUploadMultipleUriCallback;
    private ValueCallback<Uri> mUploadSingleUriCallback;

    protected CustomWebView getWebView() {
        return mWebView;
    }

    /**
     * The returned view is removed from any existing parent before onCreate adds it to the
     * container.
     */
    protected CustomWebView createWebView() {
        CustomWebView webView = new CustomWebView(this);
        initWebView(webView);
        return webView;
    }

    protected int getLayoutId() {
        return R.layout.activity_web_view;
    }

    /**
     * Runs before onCreate sets the chrome client and callback, so those replace any set here.
     */
    protected void initWebView(final CustomWebView webView) {}

    protected void setSwipeRefreshLayoutColorSchemeResources(@ColorRes int... resources) {
        mWebViewContainer.setColorSchemeResources(resources);
    }

    /**
     * SRC_IN keeps the spinner's shape and replaces only its color.
     */
    protected void setActionBarProgressBarColor(@ColorInt final int color) {
        mActionBarProgress.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Coloring the view, its container and the content root keeps any other color from showing
     * behind the page.
     */
    public void setBackgroundColor(@ColorInt final int color) {
        getWebView().setBackgroundColor(color);
        mWebViewContainer.setBackgroundColor(color);
        findViewById(android.R.id.content).setBackgroundColor(color);
    }

    /**
     * For example, 90 gives 90000 ms; the long literal keeps the product from overflowing int.
     */
    protected void setRefreshTimeoutSeconds(final int refreshTimeoutSeconds) {
        mRefreshTimeout = refreshTimeoutSeconds * 1000L;
    }

    protected void setModalProgressCancelable(final boolean modalProgressCancelable) {
        mModalProgressCancelable = modalProgressCancelable;
    }

    /**
     * A maximum trigger distance means a swipe never starts a refresh.
     */
    protected void disableSwipeToRefresh() {
        mWebViewContainer.setDistanceToTriggerSync(Integer.MAX_VALUE);
    }

    /**
     * Read from the intent once and cached; null when the extra is absent, and a subclass may set
     * mUrl first.
     */
    protected String getUrl() {
        if (mUrl == null) {
            mUrl = getIntent().getStringExtra(EXTRA_URL);
        }
        return mUrl;
    }

    /**
     * Clears any progress first, and restarts the clock onResume compares against.
     */
    protected void reload() {
        hideProgress();
        mWebView.reload();
        mRefreshTimestamp = System.currentTimeMillis();
    }

    /**
     * The layout must be set before any findViewById. The toolbar spinner starts INVISIBLE and
     * white.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(getLayoutId());

        mWebViewContainer = (SwipeRefreshLayout) findViewById(R.id.webview_container);
        mWebViewContainer.setOnRefreshListener(this);

        mWebView = createWebView();
        if (mWebView != null) {
            mWebView.setWebChromeClient(new WebChromeClientImpl());
            mWebView.setCallback(this);

            if (mWebView.getParent() != null) {
                ((ViewGroup) mWebView.getParent()).removeView(mWebView);
            }

            mWebViewContainer.addView(mWebView);
        }

        mRetry = findViewById(R.id.webview_retry_layout);
        findViewById(R.id.webview_retry_button).setOnClickListener(this);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mActionBarProgress = (ProgressBar) findViewById(R.id.toolbar_progress);
        mActionBarProgress.setVisibility(View.INVISIBLE);

        mCustomToolbarView = (FrameLayout) findViewById(R.id.toolbar_custom);

        setActionBarProgressBarColor(Color.WHITE);
    }

    /**
     * Pending timers are cancelled, so no dialog runnable fires after destruction.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopProgressTimer();
        mDestroyed = true;
    }

    /**
     * The first start loads the URL if the view has none and the URL is non-empty. Later starts of
     * an already rendered page run onRenderCompleted again to restore the up arrow.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (mWebView.getUrl() == null) {
            final String url = getUrl();
            if (url != null && !url.isEmpty()) {
                mWebView.loadUrl(url);
            }
        } else {
            final CustomWebView.State state = mWebView.getState();
            if (state == CustomWebView.State.LOADED || state == CustomWebView.State.LOADED_WITH_RESOURCES) {
                onRenderCompleted();
            }
        }
    }

    /**
     * Acts only with a network. With a 60000 ms timeout and the last reload at t=0, a resume at
     * t=61000 reloads, but one at exactly 60000 does not, since the test is strictly greater.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (mWebView.isActiveNetworkConnected()) {
            if (mWebView.getState() == CustomWebView.State.ERROR) {
                reload();
            } else {
                final long now = System.currentTimeMillis();
                if (mRefreshTimeout > 0) {
                    if (mRefreshTimestamp == 0) {
                        // First resume after starting the activity
                        mRefreshTimestamp = now;
                    } else if ((now - mRefreshTimestamp) > mRefreshTimeout) {
                        reload();
                    }
                }
            }
        }
    }

    /**
     * The toolbar takes the height from UiUtils.calculateActionBarSize again, since it can differ
     * between configurations.
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        final Toolbar tb = (Toolbar) findViewById(R.id.toolbar);
        if (tb != null) {
            final int size = UiUtils.calculateActionBarSize(this);
            tb.setMinimumHeight(size);
            final ViewGroup.LayoutParams lp = tb.getLayoutParams();
            lp.height = size;
            tb.setLayoutParams(lp);
        }
    }

    /**
     * Back walks the page history only while the up arrow is shown; otherwise it closes even when
     * history exists.
     */
    @Override
    public void onBackPressed() {
        if (mWebView.canGoBack()) {
            if (mShowBackButton) {
                goBack();
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    /**
     * The up arrow behaves exactly like Back.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result;
        switch(item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * reload hides any progress before reloading, and the retry layout goes away until a new
     * error.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.webview_retry_button) {
            reload();
            mRetry.setVisibility(View.GONE);
        }
    }

    /**
     * False lets WebView load every URL itself.
     */
    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
        return false;
    }

    /**
     * Each UI change goes through runOnUiThread, which runs it at once when already on the UI
     * thread. Starting a page restarts both progress timers.
     */
    @Override
    public void onPageStarted(final CustomWebView view, final String url, final Bitmap favicon) {
        runOnUiThread(new Runnable() {
            public void run() {
                startProgressTimer();
                mRetry.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Once the HTML is done the dialog and timers go, and the spinner shows at once unless a
     * pull-to-refresh used up the flag. It stays until onPageFinished.
     */
    @Override
    public void onPageHtmlFinished(final CustomWebView view, final String url) {
        runOnUiThread(new Runnable() {
            public void run() {
                hideProgress();
                showModelessProgress();
                onRenderCompleted();
            }
        });
    }

    @Override
    public void onPageFinished(final CustomWebView view, final String url) {
        runOnUiThread(new Runnable() {
            public void run() {
                hideProgress();
            }
        });
    }

    @Override
    public void onReceivedError(final CustomWebView view, final int errorCode, final String description, final String failingUrl) {
        runOnUiThread(new Runnable() {
            public void run() {
                hideProgress();
                mRetry.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onJavascriptMessage(final JSONObject message) {}

    /**
     * The up arrow follows whatever history canGoBack reports after the step.
     */
    protected void goBack() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
            showBackButton(mWebView.canGoBack());
        }
    }

    protected void clearHistory() {
        mWebView.clearHistory();
        runOnUiThread(new Runnable() {
            public void run() {
                showBackButton(false);
            }
        });
    }

    protected void showBackButton(final boolean show) {
        mShowBackButton = show;
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(show);
        }
    }

    /**
     * Cancels both timers, then removes the spinner and the dialog.
     */
    protected void hideProgress() {
        stopProgressTimer();
        hideModelessProgress();
        hideModalProgress();
    }

    /**
     * Cancels older timers and any open dialog, then schedules the spinner at 500 ms and, at 5000
     * ms, the spinner replaced by the dialog. Both Handlers use the calling thread's looper.
     */
    protected void startProgressTimer() {
        stopProgressTimer();
        hideModalProgress();

        mShowModelessProgressTimer = new Handler();
        mShowModelessProgressTimer.postDelayed(new Runnable() {
            @Override
            public void run() {
                showModelessProgress();
            }
        }, DELAY_PROGRESS_ACTION_BAR);

        mShowModalProgressTimer = new Handler();
        mShowModalProgressTimer.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideModelessProgress();
                showModalProgress();
            }
        }, DELAY_PROGRESS_MODAL);
    }

    protected void stopProgressTimer() {
        if (mShowModelessProgressTimer != null) {
            mShowModelessProgressTimer.removeCallbacksAndMessages(null);
            mShowModelessProgressTimer = null;
        }
        if (mShowModalProgressTimer != null) {
            mShowModalProgressTimer.removeCallbacksAndMessages(null);
            mShowModalProgressTimer = null;
        }
    }

    /**
     * While the refresh flag is set, one call is swallowed, so the swipe indicator is not joined
     * by the toolbar spinner. The spinner takes the custom toolbar area's place.
     */
    protected void showModelessProgress() {
        if (mIgnoreActionBarProgressOnRefresh) {
            mIgnoreActionBarProgressOnRefresh = false;
        } else {
            mActionBarProgress.setVisibility(View.VISIBLE);
            mCustomToolbarView.setVisibility(View.GONE);
        }
    }

    /**
     * With an empty custom area the spinner stays INVISIBLE to keep its space; otherwise it goes
     * GONE for the custom view. The swipe indicator is stopped too.
     */
    protected void hideModelessProgress() {
        final boolean actionBarProgressTakesSpace = mCustomToolbarView.getChildCount() == 0;
        mActionBarProgress.setVisibility(actionBarProgressTakesSpace ? View.INVISIBLE : View.GONE);
        mCustomToolbarView.setVisibility(View.VISIBLE);
        mWebViewContainer.setRefreshing(false);
    }

    /**
     * Skipped when a fragment tagged "progress" is already found. commitAllowingStateLoss lets it
     * run after state is saved; exceptions are printed and ignored.
     */
    protected void showModalProgress() {
        if (!mDestroyed) {
            final FragmentManager fm = getFragmentManager();
            ProgressDialogFragment frag = (ProgressDialogFragment) fm.findFragmentByTag("progress");
            if (frag == null) {
                frag = ProgressDialogFragment.newInstance(R.string.loading_slow);
                frag.setCancelable(mModalProgressCancelable);
                try {
                    fm.beginTransaction().add(frag, "progress").commitAllowingStateLoss();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
    }

    /**
     * Removes whatever fragment carries the "progress" tag; exceptions are printed and ignored.
     */
    protected void hideModalProgress() {
        if (!mDestroyed) {
            final FragmentManager fm = getFragmentManager();
            final Fragment frag = fm.findFragmentByTag("progress");
            if (frag != null) {
                try {
                    fm.beginTransaction().remove(frag).commitAllowingStateLoss();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
    }
    
    protected void onRenderCompleted() {
        String fragment = Uri.parse(getUrl()).getFragment();
        if (mWebView.canGoBack() && fragment != null && !fragment.isEmpty()) {
            showBackButton(true);
        }
    }

    /**
     * The single-URI callback takes priority; for the multiple one a result is wrapped in a
     * one-element array.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == FILE_SELECT_REQUEST_CODE) {
            // A cancelled choice answers null, so the page's file input can be used again.
            final Uri result = resultCode == RESULT_OK ? intent.getData() : null;
            if (mUploadSingleUriCallback != null) {
                mUploadSingleUriCallback.onReceiveValue(result);
                mUploadSingleUriCallback = null;
            } else if (mUploadMultipleUriCallback != null) {
                mUploadMultipleUriCallback.onReceiveValue(result != null ? new Uri[] {result} : null);
                mUploadMultipleUriCallback = null;
            }
        }
    }

    /**
     * The flag set first keeps the toolbar spinner hidden for this reload.
     */
    @Override
    public void onRefresh() {
        mIgnoreActionBarProgressOnRefresh = true;
        reload();
    }

    private class WebChromeClientImpl extends WebChromeClient {

        /**
         * confirm releases the waiting page script, and returning true stops WebView from showing
         * its own dialog.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            Toast.makeText(view.getContext(), message, Toast.LENGTH_LONG).show();
            result.confirm();
            return true;
        }

        @SuppressWarnings("unused")
        public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
            openFileChooser(uploadMsg, null, null);
        }

        @SuppressWarnings("unused")
        protected void openFileChooser(ValueCallback<Uri> uploadMsg) {
            openFileChooser(uploadMsg, null, null);
        }

        @SuppressWarnings("unused")
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            mUploadSingleUriCallback = uploadMsg;
            try {
                startFileChooserIntent();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @SuppressWarnings("unused")
        public boolean onShowFileChooser(
                WebView webView, ValueCallback<Uri[]> filePathCallback,
                WebChromeClient.FileChooserParams fileChooserParams) {
            boolean result = false;
            mUploadMultipleUriCallback = filePathCallback;
            try {
                startFileChooserIntent();
                result=true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        /**
         * Asks for any openable file of any type, titled with choose_file; throws
         * ActivityNotFoundException when nothing can handle it.
         */
        private void startFileChooserIntent() throws ActivityNotFoundException {
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.setType("*/*");
            i.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(Intent.createChooser(i, getString(R.string.choose_file)), FILE_SELECT_REQUEST_CODE);
        }
    }

}
