/*
 * Covers the util package: per-service share intents, Connectivity's classification of the active
 * network and its change callback, the per-tag rate limit of TimeIntervalScheduler, and
 * WebUtils.jsonToJavascript. Network state is faked by replacing the active NetworkInfo of the
 * shadowed ConnectivityManager. broadcast() sends the connectivity action and drains the main
 * looper so registered receivers run before the next assertion.
 */
package ar.com.selrilor.framework.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import ar.com.selrilor.framework.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    private static final String URL = "http://localhost:8080/news";

    private Application app;
    private ConnectivityManager cm;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        cm = app.getSystemService(ConnectivityManager.class);
    }

    /**
     * Installs a connected NetworkInfo; for mobile the subtype carries the TelephonyManager
     * network type that sets the cellular generation.
     */
    private void network(int type, int subtype) {
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, subtype, true, NetworkInfo.State.CONNECTED));
    }

    private void broadcast() {
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void shareHandsTheLinkToEachServiceAndToastsWithoutWhatsapp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShareUtils share = new ShareUtils(activity);
        // WhatsApp is targeted by package name and gets the URL as text and the title as subject.
        share.share("whatsapp", URL, null, null, "News", "Read this");
        Intent whatsapp = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.whatsapp", whatsapp.getPackage());
        assertEquals(URL, whatsapp.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("News", whatsapp.getStringExtra(Intent.EXTRA_SUBJECT));

        // Facebook gets a plain ACTION_SEND whose text contains the URL.
        share.share("facebook", URL, null, null, "News", "Read this");
        Intent facebook = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, facebook.getAction());
        assertTrue(facebook.getStringExtra(Intent.EXTRA_TEXT).contains(URL));

        // Twitter text is the title, a space, then the short URL when one is given, else the full
        // URL.
        share.share("twitter", URL, "http://localhost/s", null, "News", null);
        assertEquals("News http://localhost/s", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        share.share("twitter", URL, null, null, "News", null);
        assertEquals("News " + URL, shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // Once unresolved starts throw, a WhatsApp share shows the unavailable toast instead.
        shadowOf(app).checkActivities(true);
        share.share("whatsapp", URL, null, null, "News", null);
        assertEquals(app.getString(R.string.whatsapp_unavailable), ShadowToast.getTextOfLatestToast());
        // A null subject leaves the subject extra off the intent.
        assertFalse(ShareUtils.createShareIntent(URL, null).hasExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void theConnectionTypeFollowsTheActiveNetwork() {
        Connectivity connectivity = new Connectivity(app);
        // No active network maps to NONE and not connected.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(Connectivity.CONNECTION_TYPE_NONE, connectivity.getConnectionType());
        assertFalse(connectivity.isConnected());
        network(ConnectivityManager.TYPE_WIFI, 0);
        assertEquals(Connectivity.CONNECTION_TYPE_WIFI, connectivity.getConnectionType());
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        assertEquals(Connectivity.CONNECTION_TYPE_CELLULAR_4G, connectivity.getConnectionType());
        assertTrue(connectivity.isConnection3gOrBetter());
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_HSPA);
        assertEquals(Connectivity.CONNECTION_TYPE_CELLULAR_3G, connectivity.getConnectionType());
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE);
        assertEquals(Connectivity.CONNECTION_TYPE_CELLULAR_PRE_3G, connectivity.getConnectionType());
        assertFalse(connectivity.isConnection3gOrBetter());
        // NR and Ethernet are both expected to map to UNKNOWN.
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_NR);
        assertEquals(Connectivity.CONNECTION_TYPE_UNKNOWN, connectivity.getConnectionType());
        network(ConnectivityManager.TYPE_ETHERNET, 0);
        assertEquals(Connectivity.CONNECTION_TYPE_UNKNOWN, connectivity.getConnectionType());
    }

    @Test
    public void theChangeCallbackHearsEachChangeOnce() {
        Connectivity connectivity = new Connectivity(app);
        List<String> heard = new ArrayList<>();
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE);
        // Registering reports the current type at once as pre3g, so the broadcast that follows
        // with the same type adds nothing.
        connectivity.registerChangeCallback(heard::add);
        broadcast();
        network(ConnectivityManager.TYPE_WIFI, 0);
        broadcast();
        PhoneStateListener listener = shadowOf(app.getSystemService(TelephonyManager.class)).getListener();
        // A phone data event while the type is still wifi adds nothing, so only a change of type
        // is heard.
        listener.onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED);
        assertEquals(List.of("pre3g", "wifi"), heard);

        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        // The switch to LTE arrives through the phone listener and adds 4g.
        listener.onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED);
        // After unregistering, the loss of network is not heard; registering again reports 4g at
        // once even though 4g was the last value heard.
        connectivity.unregisterChangeCallback();
        shadowOf(cm).setActiveNetworkInfo(null);
        broadcast();
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        connectivity.registerChangeCallback(heard::add);
        assertEquals(List.of("pre3g", "wifi", "4g", "4g"), heard);
    }

    @Test
    public void aTaggedTaskRunsAtMostOncePerInterval() throws Exception {
        int[] runs = {0};
        // The first run under tag scheduler runs; a second within 60000 ms throws
        // InterruptedException without running.
        new TimeIntervalScheduler("scheduler", 60000).run(() -> runs[0]++);
        try {
            new TimeIntervalScheduler("scheduler", 60000).run(() -> runs[0]++);
            fail("ran too early");
        } catch (InterruptedException expected) {
            assertEquals(1, runs[0]);
        }
        // Another tag has its own interval, and an interval of 0 lets the same tag run again at
        // once, giving 3 runs.
        new TimeIntervalScheduler("other", 60000).run(() -> runs[0]++);
        new TimeIntervalScheduler("scheduler", 0).run(() -> runs[0]++);
        assertEquals(3, runs[0]);
    }

    @Test
    public void jsonToJavascriptUnquotesWordKeysOnly() {
        // Keys made only of word characters, such as a and c_1, lose their quotes; a-b keeps them,
        // and string values stay quoted.
        assertEquals("{a: 1, \"a-b\": {c_1: \"x\"}}",
                WebUtils.jsonToJavascript("{\"a\": 1, \"a-b\": {\"c_1\": \"x\"}}"));
    }
}
