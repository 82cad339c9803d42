/*
 * Extends the messaging Unity player activity to report network reachability and GSM signal
 * strength to callers. A PhoneStateListener is registered with the lazily fetched TelephonyManager
 * in onResume and removed in onPause. It stores each new reading in a field, so GetSignalStrength
 * returns the latest reading taken while the activity was in the foreground. GetReachability
 * queries ConnectivityManager on each call and returns 1 for connected Wi-Fi, 2 for a connected
 * mobile or WiMAX network and 0 otherwise. It also saves that code in curmode.
 */
package jp.belmeria.networkstatus;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.State;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.google.firebase.MessagingUnityPlayerActivity;

import jp.belmeria.Log;

public class NetworkStatusActivity extends MessagingUnityPlayerActivity
{
    static final String TAG = "NetworkStatusActivity";

    private TelephonyManager _telephonyManager = null;
    /**
     * Stays 0 from onCreate until the first signal callback arrives.
     */
    private int signalStrength;
    private int curmode;

    private PhoneStateListener _phoneStateListener = new PhoneStateListener()
    {
        public void onSignalStrengthsChanged(SignalStrength signalStrengths)
        {
            // GSM signal in ASU, 0 to 31, or 99 when unknown.
            NetworkStatusActivity.this.signalStrength = signalStrengths.getGsmSignalStrength();
            super.onSignalStrengthsChanged(signalStrengths);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        signalStrength = 0;
    }

    @Override
    public void onDestroy () {
        Log.e(TAG, "networkstatus.onDestroy");
        super.onDestroy ();
    }

    /**
     * Fetched on first use and cached, so the same manager both registers and unregisters the
     * listener.
     */
    private TelephonyManager getTelephonyManager()
    {
        if( _telephonyManager == null )
        {
            _telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        }
        return _telephonyManager;
    }

    public int GetReachability()
    {
        ConnectivityManager cm = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
        State connectionState;

        connectionState = State.UNKNOWN;
        try {
            // getNetworkInfo returns null for a network type the device lacks; the resulting
            // NullPointerException is caught and treated as UNKNOWN.
            connectionState = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
        }catch (Exception e) {
            connectionState = State.UNKNOWN;
        }
        if (connectionState == State.CONNECTED) {
            curmode = 1;
            return 1;
        }

        connectionState = State.UNKNOWN;
        int[] carriers = new int[] { ConnectivityManager.TYPE_MOBILE    ,     //0
                                     ConnectivityManager.TYPE_WIMAX };
        // Mobile is checked before WiMAX, and either one connected yields 2.
        for (int carrier: carriers) {
            try {
                connectionState = cm.getNetworkInfo(carrier).getState();
            }catch (Exception e) {
                connectionState = State.UNKNOWN;
            }
            if (connectionState == State.CONNECTED) {
                curmode = 2;
                return 2;
            }
        }

        curmode = 0;
        return 0; //not reachable
    }

    public int GetSignalStrength()
    {
        return signalStrength;
    }


    @Override
    public void onResume()
    {
        super.onResume();
        // register the listener with the telephony manager
        getTelephonyManager().listen(_phoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
    }

    @Override
    public void onPause()
    {
        // Stopping updates while paused leaves signalStrength at its last value.
        super.onPause();
        // unregister the listener with the telephony manager
        getTelephonyManager().listen(_phoneStateListener, PhoneStateListener.LISTEN_NONE);
    }
}
