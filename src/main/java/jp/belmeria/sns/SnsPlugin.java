/*
 * Lets the game request a share action: Init stores the game object name and checks the current
 * activity's class name, and Share posts the JSON parameters to the UI thread for the activity to
 * handle.
 */
package jp.belmeria.sns;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;

import jp.belmeria.Log;

public class SnsPlugin {
    static final String TAG = "SnsPlugin";
    private String mGameObject;
    private boolean isUnityActivity = false;

    public void Init(String gameObject) {
        this.mGameObject = gameObject;

        Activity a = UnityPlayer.currentActivity;
        // Share does nothing unless the fully qualified class name contains "UnityActivity" after
        // its first character.
        if(a.getClass().getName().indexOf("UnityActivity")>0)
            isUnityActivity=true;
    }
    public void Share(final String jsonParams) {
        final Activity a = UnityPlayer.currentActivity;
        a.runOnUiThread(new Runnable(){
            public void run() {
                if(isUnityActivity) {
                    try {
                        // The activity must expose a public SelectShare(String); the JSON string
                        // is passed through unchanged and any failure is only logged.
                        Method method = a.getClass().getMethod("SelectShare",String.class);
                        method.invoke(a,jsonParams);
                    } catch (Exception e) {
                        Log.e(TAG,e.getMessage());
                    }
                }
            }
        });
    }
    public void Destroy() {}
}
