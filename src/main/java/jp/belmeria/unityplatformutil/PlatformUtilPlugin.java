/*
 * Serves a Unity game with device and app queries and with UI actions on
 * UnityPlayer.currentActivity. Init records the game object name used for UnitySendMessage
 * replies, detects whether the activity class name contains "UnityActivity", and sets up the
 * static layout and fade view on the UI thread. Dialog, progress, mask and launch-URL calls are
 * forwarded by reflection to same-named public methods on the activity; the progress, mask and
 * launch-URL ones do so only when that flag is set, and reflection errors are only logged. Getters
 * that need UI-thread data block the caller on a CountDownLatch until the posted Runnable
 * finishes. Fade state is static and shared by all instances.
 */
package jp.belmeria.unityplatformutil;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.StatFs;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import jp.belmeria.Log;

public class PlatformUtilPlugin {
    static final String TAG = "PlatformUtilPlugin";
    /**
     * Package name looked up by IsRooted; finding it installed counts as rooted.
     */
    private static final String APP_NAME_SUPERUSER = "com.noshufou.android.su";
    private String mGameObject;
    private float batteryLevel;
    /**
     * Plug state from the last GetBatteryLevel call; stays 0 until that call runs.
     */
    private int batteryPlug;
    /**
     * Static, so the overlay built by the first successful Init is reused by every instance;
     * FadeOn and FadeOff use these without null checks, so Init must have set them first.
     */
    private static FrameLayout layout;
    private static View fadeView;
    /**
     * True from the start of a fade until its animation ends or FadeOff runs; FadeOn ignores calls
     * while it is set.
     */
    private static boolean visibility;
    private static AlphaAnimation alphaAnime = null;
    /**
     * False until Init sets it, so reflective forwards that check it are skipped if Init never
     * ran.
     */
    private boolean isUnityActivity = false;

    public void Init(String gameObject) {
        mGameObject = gameObject;

        final Activity a = UnityPlayer.currentActivity;
        // indexOf > 0 needs the text after the first character, which a package-qualified name
        // satisfies; -1 for an absent match leaves the flag false.
        if(a.getClass().getName().indexOf("UnityActivity")>0)
            isUnityActivity=true;

        a.runOnUiThread(new Runnable() {
            public void run() {
                // layout is static, so only the first Init that succeeds builds it; if the
                // reflective lookup below fails it stays null and a later Init tries again.
                if(layout == null){
                    // Take the layout and fade view from the activity when it provides them, otherwise add an overlay layout
                    if(isUnityActivity){
                        try {
                            Class c = a.getClass();
                            // The activity must expose public no-argument GetLayout returning a
                            // FrameLayout and GetFadeView returning a View; a missing method or
                            // wrong type throws and is logged.
                            Method method = c.getMethod("GetLayout");
                            layout = (FrameLayout)method.invoke(a);
                            Method fade = c.getMethod("GetFadeView");
                            fadeView = (View)fade.invoke(a);
                        } catch (Exception e) {
                            Log.e(TAG,e.getMessage());
                        }
                    }
                    else
                    {
                        layout = new FrameLayout(a);
                        // The new layout fills the window above the existing content and is made
                        // focusable in touch mode so the focus requests in FadeOn can land on it.
                        a.addContentView(layout,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
                        layout.setFocusable(true);
                        layout.setFocusableInTouchMode(true);
                        fadeView = new View(a);
                        // Index 0 puts fadeView beneath any later children until FadeOn brings it
                        // to the front.
                        layout.addView(fadeView,0,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT,Gravity.NO_GRAVITY));
                    }
                }
            }
        });
    }

    public String GetMacAddress() {
        WifiManager wifiMan = (WifiManager) UnityPlayer.currentActivity.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMan.getConnectionInfo();
        return wifiInfo.getMacAddress();
    }

    public String GetAndroidId() {
        return Settings.Secure.getString(UnityPlayer.currentActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String GetLocalStragePath() {
        // App-private internal files directory; GetLocalTemporaryPath returns the cache directory
        // instead, which the system may clear.
        return UnityPlayer.currentActivity.getFilesDir().getAbsolutePath();
    }

    public String GetLocalTemporaryPath() {
        return UnityPlayer.currentActivity.getCacheDir().getAbsolutePath();
    }

    public String GetUniqID() {
        // A new random UUID on every call; nothing is stored.
        return UUID.randomUUID().toString();
    }

    public String GetAppVersion(){
        // Stays the empty string if the package lookup throws.
        String version="";
        Activity currentActivity = UnityPlayer.currentActivity;
        try {
            PackageManager pm = currentActivity.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(currentActivity.getPackageName(), PackageManager.GET_META_DATA);
            version = pi.versionName;
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    public void OpenBrowser(String _url){
        Activity activity = UnityPlayer.currentActivity;
        Uri uri = Uri.parse(_url);
        Intent intent = new Intent(Intent.ACTION_VIEW,uri);
        // startActivity throws ActivityNotFoundException when no app handles the URI, and nothing
        // here catches it.
        activity.startActivity(intent);
    }

    public int GetDialogStatus(){
        int result=0;
        try {
            Activity currentActivity = UnityPlayer.currentActivity;
            Method method = currentActivity.getClass().getMethod("GetDialogStatus");
            // Runs on the caller's thread, unlike OpenDialog; the returned Integer is unboxed, and
            // any failure, including a missing method, leaves result at 0.
            result = (int)method.invoke(currentActivity);
        } catch (Exception e) {
            Log.e(TAG,e.getMessage());
        }
        return result;
    }

    public void OpenDialog(final String title, final String msg, final String button1, final String button2){
        final Activity a = UnityPlayer.currentActivity;
        a.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    Method method = a.getClass().getMethod("OpenDialog",String.class,String.class,String.class,String.class,String.class);
                    // The registered game object name goes first, then title, message and the two
                    // button labels, matching a five-String signature.
                    method.invoke(a, mGameObject, title, msg, button1, button2);
                } catch (Exception e) {
                    Log.e(TAG,e.getMessage());
                }
            }
        });
    }
    public void CloseDialog(){
        try {
            Activity a = UnityPlayer.currentActivity;

            // Called directly on the caller's thread rather than posted to the UI thread.
            Method method = a.getClass().getMethod("CloseDialog");
            method.invoke(a);
        } catch (Exception e) {
            Log.e(TAG,e.getMessage());
        }
    }

    public void OpenMenu(String params){
        Log.d(TAG,"OpenMenu: "+params);
        final Activity a = UnityPlayer.currentActivity;
        a.runOnUiThread(new Runnable() {
            public void run() {
                // openOptionsMenu runs on the UI thread; params is only logged.
                a.openOptionsMenu();
            }
        });
    }

    public boolean IsRooted(){
        String cmd = "su";
        Activity activity = UnityPlayer.currentActivity;
        try {
            // getApplicationInfo throws NameNotFoundException when the package is absent, and that
            // case falls through silently to the su probe.
            activity.getPackageManager().getApplicationInfo(APP_NAME_SUPERUSER, 0);
            return true;
        } catch (NameNotFoundException notFound) {
        } catch (Exception e) {
            Log.d(TAG, e.getMessage().toString());
        }
        try {
            // exec succeeds only if an executable named su can be started; the process is
            // destroyed at once because only whether it started matters. A missing binary raises
            // IOException and the method ends with false.
            Runtime.getRuntime().exec(cmd).destroy();
            return true;
        } catch (IOException e) {
            Log.d(TAG, e.getMessage().toString());
        } catch (Exception e) {
            Log.d(TAG, e.getMessage().toString());
        }
        return false;
    }

    void ShowProgress(){
        Log.d(TAG,"ShowProgress:"+isUnityActivity);
        if(isUnityActivity) {
            final Activity a = UnityPlayer.currentActivity;
            a.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        Method method = a.getClass().getMethod("ShowProgress", String.class);
                        // The activity method receives the game object name, so it knows which
                        // object to notify.
                        method.invoke(a, mGameObject);
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage());
                    }
                }
            });
        }
        else {
            // Without the activity method the game receives _ProgressFinished with "show" at once,
            // and nothing is displayed.
            UnityPlayer.UnitySendMessage(mGameObject, "_ProgressFinished", "show");
        }
    }

    void HideProgress(){
        Log.d(TAG,"HideProgress:"+isUnityActivity);
        if(isUnityActivity) {
            final Activity a = UnityPlayer.currentActivity;
            a.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        Method method = a.getClass().getMethod("HideProgress",String.class);
                        method.invoke(a, mGameObject);
                    } catch (Exception e) {
                        Log.e(TAG, "-----");
                        Log.e(TAG, e.getMessage());
                    }
                }
            });
        }
        else {
            // Same immediate reply as ShowProgress, with "hide".
            UnityPlayer.UnitySendMessage(mGameObject, "_ProgressFinished", "hide");
        }
    }

    private int toColor(int r, int g, int b, int a){
        if (r == 0 && g == 0 && b == 0) b = 1;

        return Color.argb(a, r, g, b);
    }

    void FadeOn(final int r ,final int g, final int b, final int addAlpha, final int lastAlpha, final int duration){
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                // Alphas are 0 to 255 and are mapped to 0..1 for AlphaAnimation: addAlpha 0,
                // lastAlpha 255 and duration 500 fade from transparent to the full colour over 500
                // ms.
                if (!visibility){
                    fadeView.setVisibility(View.VISIBLE);
                    fadeView.bringToFront();
                    layout.requestFocus();
                    fadeView.requestFocus();
                    Log.d(TAG,"Fade: "+addAlpha+" "+lastAlpha+" "+duration);
                    // The colour itself is opaque; visible transparency comes only from the
                    // animation.
                    fadeView.setBackgroundColor(Color.argb(255,r,g,b));
                    visibility = true;
                    // Kept in alphaAnime so FadeOff can cancel it.
                    AlphaAnimation anime = alphaAnime = new AlphaAnimation((float)addAlpha/255,(float)lastAlpha/255);
                    //アニメーションの信号を追加
                    anime.setAnimationListener(new AnimationListener() {
                        public void onAnimationEnd(Animation anim) {
                            // The game receives the final alpha as text, e.g. "255", and
                            // visibility is cleared so the next FadeOn can start.
                            final String arg = "" + lastAlpha;
                            visibility = false;
                            UnityPlayer.UnitySendMessage(mGameObject, "_FadeCallback", arg);
                        }
                        public void onAnimationRepeat(Animation a)
                                {}
                        public void onAnimationStart(Animation a)
                                {}
                    });
                    anime.setDuration(duration);
                    // Holds the view at lastAlpha after the animation ends instead of returning to
                    // full opacity.
                    anime.setFillAfter(true);
                    fadeView.startAnimation(anime);
                }
            }
        });
    }

    void FadeOff(){
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                // Acts only while a fade is marked visible; GONE also removes the view from
                // layout.
                if(visibility){
                    if(alphaAnime!=null) {
                        alphaAnime.cancel();
                    }
                    fadeView.setVisibility(View.GONE);
                    visibility = false;
                }
            }
        } );
    }

    String _launchURL=null;
    String GetLaunchURL(){
        final CountDownLatch count = new CountDownLatch(1);
        final Activity a = UnityPlayer.currentActivity;

        // A cached non-null URL returns at once without touching the UI thread; ClearLaunchURL
        // forces a fresh query.
        if(_launchURL!=null)
            return _launchURL;

        // Blocks the caller until this Runnable runs. If called on the UI thread, runOnUiThread
        // runs it immediately, so the latch is already released and await returns.
        a.runOnUiThread(new Runnable() {
            public void run() {
                if(isUnityActivity) {
                    try {
                        Method method = a.getClass().getMethod("GetLaunchURL");
                        _launchURL = (String)method.invoke(a);
                        Log.d(TAG, "get:" + _launchURL);
                    } catch (Exception e) {
                        Log.e(TAG,e.getMessage());
                    }
                }
                // Counted down outside the try so the waiting thread is released even when
                // reflection fails or the flag is false; the result is then null.
                count.countDown();
            }
        });
        try {
            count.await();
        } catch (Exception e) {
            Log.e(TAG,e.getMessage().toString());
        }
        Log.d(TAG,"ret:"+_launchURL);
        return _launchURL;
    }

    void ClearLaunchURL(){
        _launchURL=null;
    }

    void SetMaskHidden(final boolean hidden){
        final Activity a = UnityPlayer.currentActivity;
        a.runOnUiThread(new Runnable(){
            public void run() {
                if(isUnityActivity) {
                    try {
                        // getMethod matches exact parameter types, so the activity method must
                        // take a boxed Boolean.
                        Method method = a.getClass().getMethod("SetMaskHidden",Boolean.class);
                        method.invoke(a,hidden);
                    } catch (Exception e) {
                        Log.e(TAG,e.getMessage());
                    }
                }
            }
        });
    }

    void SetMaskImage(final String top,final String bottom){
        final Activity a = UnityPlayer.currentActivity;
        a.runOnUiThread(new Runnable(){
            public void run() {
                if(isUnityActivity) {
                    try {
                        Method method = a.getClass().getMethod("SetMaskImage",String.class,String.class);
                        method.invoke(a,top,bottom);
                    } catch (Exception e) {
                        Log.e(TAG,e.getMessage());
                    }
                }
            }
        });
    }

    // カラー指定
    void SetMaskImageColor(float rt,float gt,float bt,float rb,float gb,float bb){
        final Activity a = UnityPlayer.currentActivity;
        // Inputs are percentages 0 to 100 scaled by 2.55 and packed as opaque ARGB: rt 100, gt 50,
        // bt 0 give 255, 127, 0, i.e. 0xFFFF7F00. Values above 100 exceed 8 bits and spill into
        // the next channel.
        final Integer color_t = ((int)(rt*2.55f)<<16|(int)(gt*2.55f)<<8|(int)(bt*2.55f))|0xff<<24;
        final Integer color_b = ((int)(rb*2.55f)<<16|(int)(gb*2.55f)<<8|(int)(bb*2.55f))|0xff<<24;
        a.runOnUiThread(new Runnable(){
            public void run() {
                if(isUnityActivity) {
                    try {
                        // Boxed Integer parameter types are required for getMethod to match.
                        Method method = a.getClass().getMethod("SetMaskImageColor",Integer.class,Integer.class);
                        method.invoke(a,color_t,color_b);
                    } catch (Exception e) {
                        Log.e(TAG,e.getMessage());
                    }
                }
            }
        });
    }

    public void ClipboardSet(final String str) {
        final Activity a = UnityPlayer.currentActivity;
        a.runOnUiThread(new Runnable(){
            public void run() {
                ClipboardManager cm = (ClipboardManager)a.getSystemService(Context.CLIPBOARD_SERVICE);
                // Replaces the primary clip with one plain-text item labelled "simple text";
                // ClipboardSet returns before this runs.
                cm.setPrimaryClip(ClipData.newPlainText("simple text", str));
            }
        });
    }

    String clip=null;
    public String ClipboardGet() {
        final CountDownLatch count = new CountDownLatch(1);

        // Reset first so a missing clip or a first item without text returns null rather than an
        // older value.
        clip = null;
        final Activity a = UnityPlayer.currentActivity;
        a.runOnUiThread(new Runnable(){
            public void run() {
                ClipboardManager cm = (ClipboardManager)a.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData cd = cm.getPrimaryClip();
                if(cd != null) {
                    // Only the first item is read.
                    ClipData.Item item = cd.getItemAt(0);
                    CharSequence text = item.getText();
                    if(text != null) {
                        clip = text.toString();
                    }
                }
                // Released on every path through the Runnable, so the await below always returns
                // once it has run.
                count.countDown();
            }
        });
        try {
            count.await();
        } catch (Exception e) {
            Log.e(TAG,e.getMessage().toString());
        }
        return clip;
    }

    public long GetAvailableStorage(String path){
        StatFs statfs = new StatFs(path);
        long freesize;

        // API 18 added the long getters; the older path widens to long before multiplying, so
        // 1,000,000 free blocks of 4096 bytes give 4,096,000,000 instead of overflowing int.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            freesize = statfs.getAvailableBlocksLong() * statfs.getBlockSizeLong();
        else
            freesize = (long)statfs.getAvailableBlocks() * (long)statfs.getBlockSize();

        return freesize;
    }

    public float GetBatteryLevel(){
        final Activity a = UnityPlayer.currentActivity;
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // A null receiver registers nothing and returns the last sticky ACTION_BATTERY_CHANGED
        // intent.
        Intent batteryStatus = a.getApplicationContext().registerReceiver(null, ifilter);
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Side effect: refreshes batteryPlug, which GetBatteryPlug reads.
        batteryPlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        // Level over scale gives a fraction, e.g. 45 of 100 gives 0.45; a missing extra reads as
        // -1.
        return batteryLevel = (float)level / (float)scale;
    }

    public int GetBatteryPlug(){
        return batteryPlug;
    }

    public String GetEmulator() {
        // Build fingerprint and product name joined by one space, left for the caller to inspect.
        return Build.FINGERPRINT + " " + Build.PRODUCT;
    }

    public void Destroy() { }
}
