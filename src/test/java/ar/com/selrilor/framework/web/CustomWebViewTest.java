/*
 * Tests CustomWebView by firing its WebViewClient's events directly and logging each Callback
 * event as a string. The logged sequences pin when onPageHtmlFinished fires relative to resource
 * loads, back navigation and page finish. The watchdog and offline checks pin when errors are
 * reported and which events they suppress.
 */
package ar.com.selrilor.framework.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomWebViewTest implements CustomWebView.Callback {

    private static final String URL = "http://localhost:8080/";

    private final List<String> mEvents = new ArrayList<>();
    private CustomWebView mView;
    private WebViewClient mClient;

    @Before
    public void setUp() {
        mView = new CustomWebView(RuntimeEnvironment.getApplication());
        mView.setCallback(this);
        mView.loadUrl(URL);
        // Taken from the shadow so tests can fire page events without a real rendering engine.
        mClient = shadowOf(mView).getWebViewClient();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning false leaves every navigation to the view.
        return false;
    }

    @Override
    public void onPageStarted(CustomWebView view, String url, Bitmap favicon) {
        mEvents.add("started");
    }

    @Override
    public void onPageHtmlFinished(CustomWebView view, String url) {
        mEvents.add("html " + url);
    }

    @Override
    public void onPageFinished(CustomWebView view, String url) {
        mEvents.add("finished");
    }

    @Override
    public void onReceivedError(CustomWebView view, int errorCode, String description, String failingUrl) {
        mEvents.add("error " + description);
    }

    @Override
    public void onJavascriptMessage(JSONObject message) {
    }

    @Test
    public void injectCssEvaluateJavascriptWithACallbackAndZoom() throws Exception {
        mView.injectCss(CustomWebView.CSS_DISABLE_SELECT);
        assertTrue(shadowOf(mView).getLastEvaluatedJavascript().contains(CustomWebView.CSS_DISABLE_SELECT));
        String[] result = new String[1];
        mView.evaluateJavascript("document.title", value -> result[0] = value);
        // The raw value arrives JSON-encoded, quotes and escapes included; the callback is
        // expected to get the decoded text.
        shadowOf(mView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"say \\\"hi\\\"\\n\"");
        assertEquals("say \"hi\"\n", result[0]);

        // A call from a non-main thread is not evaluated at once but posted to the main looper, so
        // it shows only after idle.
        Thread page = new Thread(() -> mView.evaluateJavascript("late()"));
        page.start();
        page.join();
        assertEquals("document.title", shadowOf(mView).getLastEvaluatedJavascript());
        idle(0);
        assertEquals("late()", shadowOf(mView).getLastEvaluatedJavascript());

        // Zoom enables built-in controls but keeps the on-screen zoom buttons hidden.
        mView.setEnableZoom(true);
        WebSettings settings = mView.getSettings();
        assertTrue(settings.getBuiltInZoomControls());
        assertFalse(settings.getDisplayZoomControls());
        assertTrue(settings.supportZoom());
    }

    @Test
    public void theHtmlFinishesOnceAtTheFirstOtherResourceOrAtTheEnd() {
        mClient.onPageStarted(mView, URL, null);
        // The page's own URL is not counted as another resource; app.css, the first different one,
        // reports the HTML and sets LOADED.
        mClient.onLoadResource(mView, URL);
        mClient.onLoadResource(mView, URL + "app.css");
        assertEquals(CustomWebView.State.LOADED, mView.getState());
        mClient.onLoadResource(mView, URL + "app.js");
        // A finish after further resources gives LOADED_WITH_RESOURCES.
        mClient.onPageFinished(mView, URL);
        assertEquals(CustomWebView.State.LOADED_WITH_RESOURCES, mView.getState());
        // A page with no other resources reports its HTML at onPageFinished, just before finished.
        mClient.onPageStarted(mView, URL + "plain", null);
        mClient.onPageFinished(mView, URL + "plain");
        assertEquals(List.of("started", "html " + URL, "finished", "started", "html " + URL + "plain", "finished"),
                mEvents);
    }

    @Test
    public void aBackRequestDuringALoadIsNotReportedAsNewHtml() {
        mClient.onPageStarted(mView, URL, null);
        // The goBack issued mid-load suppresses the html event that app.css would otherwise
        // trigger for URL.
        mView.goBack();
        mClient.onLoadResource(mView, URL + "app.css");
        mClient.onPageStarted(mView, URL + "next", null);
        mClient.onLoadResource(mView, URL + "app.css");
        // After this second goBack, the page start for URL is not logged, and its finish logs
        // finished without html.
        mView.goBack();
        mClient.onPageStarted(mView, URL, null);
        mClient.onPageFinished(mView, URL);
        mClient.onPageStarted(mView, URL + "more", null);
        assertEquals(List.of("started", "started", "html " + URL + "next", "finished", "started"), mEvents);
    }

    @Test
    public void theWatchdogReportsATimeoutAfter30sAndNoNetworkIsAnErrorAtOnce() {
        mClient.onPageStarted(mView, URL, null);
        // The watchdog fires at exactly 30000 ms: nothing at 29999, then a Timeout error and state
        // ERROR.
        idle(29999);
        assertEquals(List.of("started"), mEvents);
        idle(1);
        assertEquals(List.of("started", "error Timeout"), mEvents);
        assertEquals(CustomWebView.State.ERROR, mView.getState());

        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // With no active network, a page start logs the No internet connection error at once
        // instead of started, and the state is not left at LOADING.
        shadowOf(cm).setActiveNetworkInfo(null);
        mClient.onPageStarted(mView, URL, null);
        assertEquals(List.of("started", "error Timeout", "error No internet connection"), mEvents);
        assertNotEquals(CustomWebView.State.LOADING, mView.getState());
    }
}
