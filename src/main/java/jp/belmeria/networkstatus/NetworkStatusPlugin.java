/*
 * Unity-facing bridge that forwards reachability and signal queries to the current activity, which
 * must be a NetworkStatusActivity or the casts throw ClassCastException.
 */
package jp.belmeria.networkstatus;

import com.unity3d.player.UnityPlayer;

public class NetworkStatusPlugin {
    static final String TAG = "NetworkStatusPlugin";
    static int reachability;
    private String _gameObject;

    public void Init(String gameObject) {
        this._gameObject = gameObject;
        GetReachability();
    }

    public int GetReachability() {
        final NetworkStatusActivity a = (NetworkStatusActivity)UnityPlayer.currentActivity;

        // From a non-UI thread the Runnable is only queued, so the return reads whatever the
        // static field holds at that moment.
        a.runOnUiThread(new Runnable(){
            public void run() {
                reachability = a.GetReachability();
            }
        });
        return reachability;
    }

    public int GetSignalStrength() {
        NetworkStatusActivity a = (NetworkStatusActivity)UnityPlayer.currentActivity;
        return a.GetSignalStrength();
    }

    public void Destroy() {}
}
