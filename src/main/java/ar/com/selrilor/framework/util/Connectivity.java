/*
 * Reports the active network as one of six type strings and, while a callback is registered,
 * pushes each change of that type to it. A connectivity broadcast receiver and a telephony
 * data-connection listener both trigger notifyConnectivityChange, which re-reads the type and
 * calls the callback only when it differs from the last one reported. Register before
 * unregistering; registering again replaces the earlier receiver, listener and callback.
 */
package ar.com.selrilor.framework.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * Class that wraps Android APIs for query connectivity type/status and registering for network
 * change notifications.
 *
 * To use it do:
 * Connectivity connectivity = new Connectivity(anyContext);
 * connectivity.registerChangeCallback(new Connectivity.Callback() {
 *     void onConnectivityChange(String connectionType) {
 *         // something.
 *     }
 * });
 * connectivity.unregisterChangeCallback(); // called programmatically.
 */
public class Connectivity {

    public static final String CONNECTION_TYPE_NONE = "none";
    public static final String CONNECTION_TYPE_UNKNOWN = "unknown";
    public static final String CONNECTION_TYPE_WIFI = "wifi";
    public static final String CONNECTION_TYPE_CELLULAR_PRE_3G = "pre3g";
    public static final String CONNECTION_TYPE_CELLULAR_3G = "3g";
    public static final String CONNECTION_TYPE_CELLULAR_4G = "4g";

    public interface Callback {
        public void onConnectivityChange(String connectionType);
    }

    private Context mContext;
    private Callback mCallback;
    /**
     * Last type passed to the callback; it is null until the first report, so the first
     * notification after registration always fires.
     */
    private String mLastConnectionType;
    private ConnectivityChangeReceiver mConnectivityChangeReceiver;
    private PhoneStateListenerImpl mPhoneStateListener;

    public Connectivity(Context context) {
        mContext = context;
    }

    /**
     * Returns null when no network is active; the methods below treat that as no connection.
     */
    public NetworkInfo getNetworkInfo() {
        ConnectivityManager cm =
                (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    public boolean isConnected() {
        NetworkInfo info = getNetworkInfo();
        return info != null && info.isConnected();
    }

    public boolean isConnection3gOrBetter() {
        String type = getConnectionType();
        // The != checks compare references, which match here because getConnectionType assigns
        // only these constant objects, so wifi, 3g and 4g give true.
        return type != CONNECTION_TYPE_NONE && type != CONNECTION_TYPE_UNKNOWN &&
            type != CONNECTION_TYPE_CELLULAR_PRE_3G;
    }

    /**
     * See return values:
     * @return      one of the CONNECTION_TYPE_* constants
     */
    public String getConnectionType() {
        String connectionType;

        NetworkInfo info = getNetworkInfo();
        // A network that exists but is not yet connected, such as one still connecting, is
        // reported as none.
        if (info == null || !info.isConnected()) {
            connectionType = CONNECTION_TYPE_NONE;
        }
        else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            connectionType = CONNECTION_TYPE_WIFI;
        }
        else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            // Mobile subtypes are grouped by generation; for example HSPA maps to 3g and LTE to
            // 4g, while any subtype not listed falls to unknown.
            switch (info.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_IDEN: {
                    connectionType = CONNECTION_TYPE_CELLULAR_PRE_3G; break;
                }
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_UMTS: {
                    connectionType = CONNECTION_TYPE_CELLULAR_3G; break;
                }
                case TelephonyManager.NETWORK_TYPE_LTE: {
                    connectionType = CONNECTION_TYPE_CELLULAR_4G; break;
                }
                case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                default: {
                    connectionType = CONNECTION_TYPE_UNKNOWN; break;
                }
            }
        }
        else {
            // Networks that are neither wifi nor mobile, such as ethernet, are unknown rather than
            // none.
            connectionType = CONNECTION_TYPE_UNKNOWN;
        }

        return connectionType;
    }

    /*
     * (Un)Register a callback that is notified whenever the connection type changes.
     */
    public void registerChangeCallback(Callback callback) {
        // Re-registering tears down the previous receiver and listener first, so only one of each
        // is active and the old callback is dropped.
        if (mConnectivityChangeReceiver != null || mPhoneStateListener != null) {
            unregisterChangeCallback();
        }

        mCallback = callback;
        // Report the current connection type right away.
        notifyConnectivityChange();
        mConnectivityChangeReceiver = new ConnectivityChangeReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mContext.registerReceiver(mConnectivityChangeReceiver, intentFilter);

        mPhoneStateListener = new PhoneStateListenerImpl();
        TelephonyManager tm =
                (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        // This adds a second trigger alongside the broadcast; duplicate triggers are harmless
        // because repeats of the last type are ignored.
        tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
    }

    public void unregisterChangeCallback() {
        // The fields are nulled after release so that a later registration does not try to release
        // them again.
        mContext.unregisterReceiver(mConnectivityChangeReceiver);
        mConnectivityChangeReceiver = null;

        TelephonyManager tm =
                (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        mPhoneStateListener = null;

        // Clearing the callback makes late notifications a no-op. Clearing the last type lets the
        // next registration report the current type right away.
        mCallback = null;
        mLastConnectionType = null;
    }

    private void notifyConnectivityChange() {
        if (mCallback != null) {
            String currentConnectionType = getConnectionType();
            // equals against a null last type is false, so the first check always reports; wifi
            // followed by wifi is suppressed, while wifi followed by none fires.
            if (!currentConnectionType.equals(mLastConnectionType)) {
                mLastConnectionType = currentConnectionType;
                mCallback.onConnectivityChange(currentConnectionType);
            }
        }
    }

    private class ConnectivityChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Other actions are ignored, and the type is re-queried rather than read from the
            // intent.
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                notifyConnectivityChange();
            }
        }
    }

    private class PhoneStateListenerImpl extends PhoneStateListener {
        @Override
        public void onDataConnectionStateChanged(int state) {
            // Only a transition to connected triggers a check; disconnections reach the callback
            // through the connectivity broadcast.
            if (state == TelephonyManager.DATA_CONNECTED) {
                notifyConnectivityChange();
            }
        }
    }
}
