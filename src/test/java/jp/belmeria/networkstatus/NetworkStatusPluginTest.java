/*
 * Checks the network plugin against Robolectric's connectivity and telephony shadows.
 * GetReachability is expected to return 0 with no network, 1 when Wi-Fi is connected and 2 when
 * only mobile or WiMAX is. A signal-strength listener is expected to be registered while the
 * activity runs and removed when it pauses.
 */
package jp.belmeria.networkstatus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import net.lorlatia.a.UnityActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkStatusPluginTest {
    private ActivityController<UnityActivity> controller;
    private ConnectivityManager connectivity;

    @Before
    public void launch() {
        controller = Robolectric.buildActivity(UnityActivity.class).setup();
        connectivity = (ConnectivityManager) controller.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Every network type starts absent, so each test adds only the connections it needs.
        for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIMAX}) {
            shadowOf(connectivity).setNetworkInfo(type, null);
        }
    }

    private void connect(int type, NetworkInfo.State state) {
        shadowOf(connectivity).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, state));
    }

    /**
     * A fresh plugin per query makes each reading follow the network state set just before it.
     */
    private int reachability() {
        NetworkStatusPlugin plugin = new NetworkStatusPlugin();
        plugin.Init("NetworkStatus");
        return plugin.GetReachability();
    }

    @Test
    public void reachabilityPrefersWifiThenMobileOrWimax() {
        assertEquals(0, reachability());
        connect(ConnectivityManager.TYPE_WIMAX, NetworkInfo.State.CONNECTED);
        assertEquals(2, reachability());
        // A Wi-Fi entry that exists but is disconnected does not count, so the connected mobile
        // link still gives 2.
        connect(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.DISCONNECTED);
        connect(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.CONNECTED);
        assertEquals(2, reachability());
        connect(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED);
        assertEquals(1, reachability());
    }

    @Test
    public void signalListenerRunsBetweenResumeAndPause() {
        NetworkStatusPlugin plugin = new NetworkStatusPlugin();
        plugin.Init("NetworkStatus");
        // Before any signal report the strength reads 0.
        assertEquals(0, plugin.GetSignalStrength());
        TelephonyManager telephony = (TelephonyManager) controller.get().getSystemService(Context.TELEPHONY_SERVICE);
        PhoneStateListener listener = shadowOf(telephony).getListener();
        assertEquals(PhoneStateListener.LISTEN_SIGNAL_STRENGTHS, shadowOf(telephony).getEventFlags());
        // Only getGsmSignalStrength is overridden; its 17 is expected back unchanged from
        // GetSignalStrength.
        listener.onSignalStrengthsChanged(new SignalStrength() {
            @Override
            public int getGsmSignalStrength() {
                return 17;
            }
        });
        assertEquals(17, plugin.GetSignalStrength());

        // Pausing is expected to unregister the listener, leaving LISTEN_NONE.
        controller.pause();
        assertEquals(PhoneStateListener.LISTEN_NONE, shadowOf(telephony).getEventFlags());
    }
}
