/*
 * Drives the app through Robolectric as a user would. Each test starts MainActivity from the
 * package's launch intent, then plays the page's part by calling the web view's WebViewClient and
 * WebChromeClient callbacks and by posting strings to its JavaScript bridge. It then checks what
 * the activity shows, starts, reloads or evaluates. Static state that outlives an activity is
 * reset before each test so tests do not affect one another: the preloaded web view, its context
 * and queued message, and the splash-shown flag. Timed behaviour is checked by advancing the main
 * looper with idle, so delays are asserted to the millisecond.
 */
package com.valdevik.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import ar.com.selrilor.framework.ui.SplashHelper;
import ar.com.selrilor.framework.ui.YouTubePlayerActivity;
import ar.com.selrilor.framework.util.Connectivity;
import ar.com.selrilor.framework.web.ActivityNavigationWebActivity;
import ar.com.selrilor.framework.web.CustomWebView;
import ar.com.selrilor.framework.web.CustomWebViewActivity;

import com.google.android.gms.analytics.Tracker;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The app's jobs, from the launcher start on, with the web page played through its web view. */
@RunWith(RobolectricTestRunner.class)
public class CtvAppTest {

    /**
     * The home URL the tests expect MainActivity to load on a normal device; deeper paths under it
     * are treated as site links that get preloaded.
     */
    private static final String ROOT = "http://localhost:8080/";

    private Application app;
    /**
     * Set by launch and used to drive lifecycle steps (pause, stop, restart, resume) of the latest
     * launched MainActivity; each launch replaces it.
     */
    private ActivityController<MainActivity> controller;

    /**
     * Clears the three statics on ActivityNavigationWebActivity that carry a preloaded web view
     * between activities, so a preload left by one test cannot be adopted in the next. It also
     * sets sSplashShown to true, so launches skip the splash unless a test sets it back to false.
     */
    @Before
    public void resetStatics() {
        app = RuntimeEnvironment.getApplication();
        for (String name : new String[] {"sNextWebView", "sNextWebViewContext", "sNextActivityQueuedMessage"}) {
            ReflectionHelpers.setStaticField(ActivityNavigationWebActivity.class, name, null);
        }
        ReflectionHelpers.setStaticField(SplashHelper.class, "sSplashShown", true);
    }

    /**
     * Resolves the launcher intent the way a home screen would and asserts that it names
     * MainActivity, so a change to the manifest's launcher entry fails every test. setup runs the
     * activity through create, start, resume and visible.
     */
    private MainActivity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        return controller.get();
    }

    /**
     * Returns the first CustomWebView child of the webview_container; callers use it only after
     * the activity has added its web view there.
     */
    static CustomWebView webView(Activity activity) {
        ViewGroup container = activity.findViewById(R.id.webview_container);
        for (int i = 0; ; i++) {
            if (container.getChildAt(i) instanceof CustomWebView) {
                return (CustomWebView) container.getChildAt(i);
            }
        }
    }

    /**
     * Gives the WebViewClient the activity installed, so tests can call its callbacks directly as
     * the engine would, since Robolectric loads no real page.
     */
    static WebViewClient client(WebView webView) {
        return shadowOf(webView).getWebViewClient();
    }

    /**
     * Delivers a message to the bridge object registered under CustomWebView.JS_NAMESPACE by
     * calling its postMessage(String) through reflection, which plays the page script's part.
     */
    static void post(WebView webView, String message) {
        Object bridge = shadowOf(webView).getJavascriptInterface(CustomWebView.JS_NAMESPACE);
        ReflectionHelpers.callInstanceMethod(bridge, "postMessage", ClassParameter.from(String.class, message));
    }

    /**
     * Runs every main-looper task due within the next millis of simulated time; idle(0) runs only
     * the tasks already due.
     */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Reads the web view kept for the next activity; null means no preload is pending.
     */
    private static CustomWebView preload() {
        return ReflectionHelpers.getStaticField(ActivityNavigationWebActivity.class, "sNextWebView");
    }

    /**
     * Searches direct children only and gives the first of the given type, or null.
     */
    private static <T extends View> T child(ViewGroup group, Class<T> type) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (type.isInstance(group.getChildAt(i))) {
                return type.cast(group.getChildAt(i));
            }
        }
        return null;
    }

    /**
     * Counts reload() calls on the activity's web view, which is how retry, pull-to-refresh and
     * refresh-on-resume are observed.
     */
    private int reloads(MainActivity activity) {
        return shadowOf(webView(activity)).getReloadInvocations();
    }

    @Test
    public void homeScreenLoadsTheRootUrlWithTheAppUserAgent() throws Exception {
        MainActivity activity = launch();
        assertEquals(R.style.AppTheme, activity.getThemeResId());
        assertEquals(app.getString(R.string.home_title), activity.getSupportActionBar().getTitle());
        // Masks DISPLAY_HOME_AS_UP: zero means the root screen shows no up arrow.
        assertEquals(0, activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        assertNotNull(child((Toolbar) activity.findViewById(R.id.toolbar), ImageView.class).getDrawable());
        CustomWebView webView = webView(activity);
        assertEquals(ROOT, shadowOf(webView).getLastLoadedUrl());
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        // The suffix is a space, the user_agent string, a slash and the versionName; with
        // versionName 2.1 it ends in " <user_agent>/2.1".
        assertTrue(webView.getSettings().getUserAgentString()
                .endsWith(" " + app.getString(R.string.user_agent) + "/" + version));
    }

    @Test
    public void anEmulatorBrandLoadsTheDevRootUrl() {
        // The generic_x86 brand makes the launch load dev_root_url instead of ROOT.
        ShadowBuild.setBrand("generic_x86");
        assertEquals(app.getString(R.string.dev_root_url), shadowOf(webView(launch())).getLastLoadedUrl());
    }

    @Test
    public void homeViewIsSentToAnalyticsOnlyWithPlayServices() {
        launch();
        // Without a Play services package, launching logs no Tracker hit.
        assertTrue(ShadowLog.getLogsForTag(Tracker.TAG).isEmpty());
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(playServices);
        // onCreate runs again so that setup done there sees the newly installed
        // com.google.android.gms package before the second launch.
        app.onCreate();
        launch();
        String hit = ShadowLog.getLogsForTag(Tracker.TAG).get(0).msg;
        assertTrue(hit, hit.contains("category=home") && hit.contains("action=view") && hit.contains("label=" + ROOT));
    }

    @Test
    public void splashShowsOnceOnLaunchAndHides2sAfterTheHtml() {
        // false makes this launch show the splash; resetStatics restores true for the other tests.
        ReflectionHelpers.setStaticField(SplashHelper.class, "sSplashShown", false);
        MainActivity activity = launch();
        Dialog splash = ShadowDialog.getLatestDialog();
        assertTrue(splash.isShowing());
        assertNotNull(splash.findViewById(R.id.splashProgress));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        // A stop and restart cycle leaves the same splash showing; it waits for the page.
        controller.pause().stop().restart().resume();
        CustomWebView webView = webView(activity);
        client(webView).onPageStarted(webView, ROOT, null);
        client(webView).onPageFinished(webView, ROOT);
        // The hide is due 2000 ms after onPageFinished: at 1999 ms the splash still shows, and one
        // more millisecond hides it.
        idle(1999);
        assertTrue(splash.isShowing());
        idle(1);
        assertFalse(splash.isShowing());
        // sSplashShown is now true, so a second launch creates no dialog and the latest dialog is
        // still this splash.
        launch();
        assertSame(splash, ShadowDialog.getLatestDialog());
    }

    @Test
    public void splashHidesAtOnceOnALoadErrorAndCancellingItClosesTheApp() {
        ReflectionHelpers.setStaticField(SplashHelper.class, "sSplashShown", false);
        CustomWebView webView = webView(launch());
        Dialog splash = ShadowDialog.getLatestDialog();
        // -2 is WebViewClient.ERROR_HOST_LOOKUP; on an error the splash hides at once, without the
        // 2 s delay.
        client(webView).onReceivedError(webView, -2, "down", ROOT);
        assertFalse(splash.isShowing());

        ReflectionHelpers.setStaticField(SplashHelper.class, "sSplashShown", false);
        MainActivity activity = launch();
        // Cancelling the splash finishes MainActivity; idle(0) lets any posted step run before the
        // check.
        ShadowDialog.getLatestDialog().cancel();
        idle(0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aSiteLinkPreloadsThenOpensACtvWebActivityThatGetsTheQueuedMessage() {
        MainActivity activity = launch();
        CustomWebView webView = webView(activity);
        // The root URL itself is not overridden and starts no preload.
        assertFalse(client(webView).shouldOverrideUrlLoading(webView, ROOT));
        assertNull(preload());

        // A deeper site URL is intercepted and loaded into a new web view held statically for the
        // next activity.
        assertTrue(client(webView).shouldOverrideUrlLoading(webView, ROOT + "news"));
        CustomWebView preload = preload();
        client(preload).onPageStarted(preload, ROOT + "news", null);
        // ready arrives while the preload is still loading and is queued rather than handled.
        post(preload, "{\"event\":\"ready\"}");
        // Nothing starts until the preload's page finishes.
        assertNull(shadowOf(activity).getNextStartedActivity());
        client(preload).onPageFinished(preload, ROOT + "news");
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CtvWebActivity.class.getName(), next.getComponent().getClassName());

        // The new CtvWebActivity adopts the preloaded web view instead of creating one, and the
        // queued ready is replayed there, which evaluates the connection-type script.
        CtvWebActivity page = Robolectric.buildActivity(CtvWebActivity.class, next).setup().get();
        assertSame(preload, webView(page));
        assertEquals(ActionBar.DISPLAY_HOME_AS_UP,
                page.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        assertEquals("Ctv.connectionType='" + new Connectivity(app).getConnectionType() + "'",
                shadowOf(preload).getLastEvaluatedJavascript());
    }

    @Test
    public void aPreloadErrorShowsOkAndCancellingTheSlowDialogDropsThePreload() {
        MainActivity activity = launch();
        CustomWebView webView = webView(activity);
        client(webView).shouldOverrideUrlLoading(webView, ROOT + "a");
        CustomWebView preload = preload();
        // A failing preload shows the retry layout on the calling activity, labelled OK instead of
        // Retry.
        client(preload).onReceivedError(preload, -2, "down", ROOT + "a");
        View retry = activity.findViewById(R.id.webview_retry_layout);
        Button button = activity.findViewById(R.id.webview_retry_button);
        assertEquals(View.VISIBLE, retry.getVisibility());
        assertEquals(app.getString(R.string.ok), button.getText().toString());
        button.performClick();
        assertEquals(View.GONE, retry.getVisibility());
        // OK only hides the layout: the home web view is not reloaded.
        assertEquals(0, reloads(activity));
        client(webView).onReceivedError(webView, -2, "down", ROOT);
        button.performClick();
        // After the home page's own error, the same button reloads once.
        assertEquals(1, reloads(activity));

        client(webView).shouldOverrideUrlLoading(webView, ROOT + "b");
        preload = preload();
        client(preload).onPageStarted(preload, ROOT + "b", null);
        // After 5 s of loading the progress dialog is up; cancelling it drops the preload, so its
        // later onPageFinished starts no activity.
        idle(5000);
        ((DialogFragment) activity.getFragmentManager().findFragmentByTag("progress")).getDialog().cancel();
        idle(0);
        client(preload).onPageFinished(preload, ROOT + "b");
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A fresh MainActivity still loads ROOT in its own web view.
        assertEquals(ROOT, shadowOf(webView(launch())).getLastLoadedUrl());
    }

    @Test
    public void youTubeLinksOpenThePlayerAndOtherSitesAViewIntent() {
        MainActivity activity = launch();
        CustomWebView webView = webView(activity);
        Uri video = Uri.parse("https://www.youtube.com/watch?v=abc");
        assertTrue(client(webView).shouldOverrideUrlLoading(webView, video.toString()));
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(YouTubePlayerActivity.class.getName(), player.getComponent().getClassName());
        // YouTube watch links start YouTubePlayerActivity with the parsed URI as EXTRA_URI.
        assertEquals(video, player.getParcelableExtra(YouTubePlayerActivity.EXTRA_URI));

        assertTrue(client(webView).shouldOverrideUrlLoading(webView, "https://example.com/x"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.com/x"), view.getData());
        // Any other host goes out as ACTION_VIEW with the URL as its data, and neither kind of
        // link preloads.
        assertNull(preload());
    }

    @Test
    public void pageBridgeReadyPushesTheConnectionTypeAndBackClosesThePage() {
        MainActivity activity = launch();
        CustomWebView webView = webView(activity);
        post(webView, "{\"data\":{}}");
        post(webView, "not json");
        // A message without an event and a message that is not JSON are both ignored, so no script
        // is evaluated.
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());
        post(webView, "{\"event\":\"ready\"}");
        // The test's default network is reported to the page as pre3g.
        assertEquals("Ctv.connectionType='pre3g'", shadowOf(webView).getLastEvaluatedJavascript());
        assertFalse(activity.isFinishing());
        // back finishes the activity; it does not navigate within the web view.
        post(webView, "{\"event\":\"back\"}");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void connectionChangesReachAReadyPageOnlyWhileResumed() {
        CustomWebView webView = webView(launch());
        post(webView, "{\"event\":\"ready\"}");
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // idle(0) delivers the broadcast, after which the Wi-Fi type is pushed to the ready page.
        idle(0);
        assertEquals("Ctv.connectionType='wifi'", shadowOf(webView).getLastEvaluatedJavascript());

        controller.pause();
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(0);
        // While paused, the switch to no network is not pushed: the last script still says wifi.
        assertEquals("Ctv.connectionType='wifi'", shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void aLoadErrorShowsRetryWhichReloadsAsDoesResumingWithANetwork() {
        MainActivity activity = launch();
        CustomWebView webView = webView(activity);
        client(webView).onReceivedError(webView, -2, "down", ROOT);
        View retry = activity.findViewById(R.id.webview_retry_layout);
        Button button = activity.findViewById(R.id.webview_retry_button);
        assertEquals(View.VISIBLE, retry.getVisibility());
        // For the page's own error the button reads Retry, and one click reloads once.
        assertEquals(app.getString(R.string.retry), button.getText().toString());
        button.performClick();
        assertEquals(View.GONE, retry.getVisibility());
        assertEquals(1, reloads(activity));

        client(webView).onReceivedError(webView, -2, "down", ROOT);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Keeps the default network so it can be restored below.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        controller.pause().resume();
        // Resuming with no active network after an error does not reload.
        assertEquals(1, reloads(activity));
        shadowOf(cm).setActiveNetworkInfo(network);
        controller.pause().resume();
        // Resuming once a network is back reloads, bringing the count to 2.
        assertEquals(2, reloads(activity));
    }

    @Test
    public void pullToRefreshReloadsAndSoDoesResumingAfter15Minutes() {
        MainActivity activity = launch();
        // The refresh listener is read from SwipeRefreshLayout's private mListener field and
        // called directly, as a pull would call it.
        SwipeRefreshLayout layout = activity.findViewById(R.id.webview_container);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(layout, "mListener")).onRefresh();
        assertEquals(1, reloads(activity));
        controller.pause().resume();
        // An immediate resume does not reload again.
        assertEquals(1, reloads(activity));
        // The timestamp is real time, which the paused looper does not move: age it instead.
        long lastRefresh = ReflectionHelpers.getField(activity, "mRefreshTimestamp");
        // Moves the last refresh back 15 min plus 1 s (900000 + 1000 ms), so the next resume is
        // past the 15-minute limit and reloads.
        ReflectionHelpers.setField(activity, "mRefreshTimestamp", lastRefresh - 15 * 60 * 1000 - 1000);
        controller.pause().resume();
        assertEquals(2, reloads(activity));
    }

    @Test
    public void progressShowsInTheToolbarAfterHalfASecondAndAsADialogAfter5s() {
        MainActivity activity = launch();
        CustomWebView webView = webView(activity);
        ProgressBar bar = activity.findViewById(R.id.toolbar_progress);
        client(webView).onPageStarted(webView, ROOT, null);
        idle(499);
        assertNotEquals(View.VISIBLE, bar.getVisibility());
        idle(1);
        // The toolbar bar appears exactly 500 ms after onPageStarted: it is not visible at 499 ms
        // and is visible at 500 ms.
        assertEquals(View.VISIBLE, bar.getVisibility());
        idle(4500);
        assertNotNull(activity.getFragmentManager().findFragmentByTag("progress"));
        // At 5000 ms in total, the dialog fragment tagged progress replaces the toolbar bar.
        assertNotEquals(View.VISIBLE, bar.getVisibility());
        client(webView).onPageFinished(webView, ROOT);
        idle(0);
        // After onPageFinished and idle(0), the dialog fragment is gone and the bar stays hidden.
        assertNull(activity.getFragmentManager().findFragmentByTag("progress"));
        assertNotEquals(View.VISIBLE, bar.getVisibility());
    }

    @Test
    public void backOnTheRootMovesTheTaskBackAndElsewhereTheUpArrowFinishes() {
        MainActivity activity = launch();
        activity.onBackPressed();
        // Back on the root moves the task back instead of finishing the activity.
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());

        Intent intent = new Intent(app, CtvWebActivity.class).putExtra(CustomWebViewActivity.EXTRA_URL, ROOT + "news");
        CtvWebActivity page = Robolectric.buildActivity(CtvWebActivity.class, intent).setup().get();
        // The toolbar's ImageButton is the up arrow of a CtvWebActivity started with EXTRA_URL;
        // clicking it finishes the page.
        child((Toolbar) page.findViewById(R.id.toolbar), ImageButton.class).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void aFileInputOpensAChooserAndHandsTheChosenFileToThePage() {
        MainActivity activity = launch();
        CustomWebView webView = webView(activity);
        // A one-slot holder the lambda can write to; it starts as an empty array, so a later null
        // proves the callback ran with null.
        Uri[][] chosen = {{}};
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, value -> chosen[0] = value, null);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // A cancelled chooser still answers the page, with null.
        assertNull(chosen[0]);
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, value -> chosen[0] = value, null);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The started intent is a chooser that wraps an ACTION_GET_CONTENT intent in EXTRA_INTENT.
        Intent content = request.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());
        Uri file = Uri.parse("content://files/1");
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(file));
        // The data URI of an OK result reaches the page as a one-element array.
        assertArrayEquals(new Uri[] {file}, chosen[0]);
    }

    @Test
    public void aPageAlertShowsAsAToast() {
        CustomWebView webView = webView(launch());
        JsResult result = new JsResult(done -> { });
        // onJsAlert returning true means the app handled the alert itself, here as a toast; the
        // JsResult's receiver does nothing.
        assertTrue(shadowOf(webView).getWebChromeClient().onJsAlert(webView, ROOT, "Saved", result));
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }
}
