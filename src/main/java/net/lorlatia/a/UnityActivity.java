/*
 * Runs the Unity player as a full-screen activity and gives Unity scripts public methods for
 * native dialogs, a loading overlay, notch masks and a share chooser, with results sent back
 * through UnityPlayer.UnitySendMessage. onCreate attaches the player view and an overlay
 * FrameLayout holding a hidden fade view; on Android 9 and later it also adds a mask layout whose
 * inset listener shrinks the content to the cutout's safe area. Dialog, progress and mask state
 * live in static fields, so they outlive a single activity instance, and onStart and onStop show
 * and hide whatever dialogs are still referenced. ShowProgress starts a worker thread that polls a
 * flag set by HideProgress and then posts to a Handler that dismisses the overlay. A URI from a
 * VIEW intent is kept for GetLaunchURL.
 */
package net.lorlatia.a;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.content.FileProvider;
import androidx.core.view.DisplayCutoutCompat;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.multidex.MultiDex;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import jp.belmeria.Log;
import jp.belmeria.networkstatus.NetworkStatusActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own Runnable: run() is the wait loop for the progress overlay, executed on the
 * worker thread that ShowProgress starts.
 */
public class UnityActivity
	extends NetworkStatusActivity
	implements DialogInterface.OnClickListener, Runnable
{
    /**
     * Request code passed with the share chooser; onActivityResult only inspects results that
     * carry this code.
     */
    static final int ACTIVITY_REQUEST_SHARE = 1000;
    static String app_id_facebook = "com.facebook.katana";
    static String app_id_line = "jp.naver.line.android";
    static String app_id_twitter = "com.twitter.android";
    /**
     * Values stored in dialog_status: INIT means no dialog, OPEN means shown with no button
     * pressed, and BUTTON1 or BUTTON2 records the pressed button, matching the strings "2" and "3"
     * sent to Unity.
     */
    static final int DIALOG_BUTTON1 = 2;
    static final int DIALOG_BUTTON2 = 3;
    static final int DIALOG_STAT_INIT = 0;
    static final int DIALOG_STAT_OPEN = 1;
    private static final String TAG = "UnityActivity";
    /**
     * Non-null from OpenDialog until CloseDialog, even after a button press has dismissed the
     * window, and while non-null OpenDialog refuses to build another dialog.
     */
    private static AlertDialog alertDialog;
    private static int dialog_status;
    /**
     * Written by HideProgress and read by run() on the worker thread; ShowProgress resets it to
     * false before the wait begins.
     */
    private static boolean mDialogHide;
    /**
     * Game object that receives _ProgressFinished; ShowProgress, HideProgress and
     * SetPlatformUtilName all overwrite it, so the hide message goes to the last name given.
     */
    private static String mProgressObject;
	/**
	 * Static, so a URI stored by one instance is still returned by a later instance that was
	 * launched without one.
	 */
	private static String _launchURL;
    /**
     * Overlay added above the Unity view in onCreate; callers reach it through GetLayout to stack
     * native views over the game.
     */
    private static FrameLayout layout;
    private static Dialog progressDialog;
    private static View	fadeView;
	/**
	 * Created with the no-argument constructor, so it is bound to the looper of the thread that
	 * constructs the activity and _HideProgress runs there, not on the polling thread; any
	 * message, whatever its code, triggers the hide.
	 */
	private Handler	handler = new Handler() {
          public void handleMessage(Message msg) {
            _HideProgress();
          }
        };
	private Thread thread;
	
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Runs after super.attachBaseContext so that the base context exists when the extra dex
		// files are installed, before any class they hold is loaded.
		MultiDex.install(this);
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
		Log.LOG = false;
		Log.d(TAG,"onCreate");


		// A window feature must be requested before any content is set, so this comes before
		// super.onCreate and setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);//タイトル非表示
		super.onCreate(savedInstanceState);

        getWindow().takeSurface(null);
        setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
        getWindow().setFormat(PixelFormat.RGB_565);

		// The status bar is hidden unless the player's settings hold hide_status_bar as false;
		// true is the default when the key is absent.
		if (mUnityPlayer.getSettings().getBoolean("hide_status_bar", true))
		{
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }


        // The player becomes the content view first, so that the layout added with addContentView
        // below draws on top of it.
        setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();
        // The status is static and survives the previous activity, so it is reset here to let
        // OpenDialog work again after a recreate.
        dialog_status = UnityActivity.DIALOG_STAT_INIT;

		Intent intent = getIntent();
		// The URL is stored only for a VIEW intent with non-null data; otherwise the previous
		// static value is left unchanged.
		if (intent.getAction() == Intent.ACTION_VIEW) {
			Uri uri = intent.getData();
			if (uri != null) {
				_launchURL = uri.toString();
				Log.d(TAG, _launchURL);
			}
		}

		layout = new FrameLayout(this);
		addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

        layout.setFocusable(true);
        layout.setFocusableInTouchMode(true);
		fadeView = new View(this);
		// Inserted at index 0 of the overlay and left GONE; GetFadeView hands it out so a caller
		// can show and animate it.
		layout.addView(fadeView, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY));
		fadeView.setVisibility(View.GONE);

		// Below Android 9 the cutout steps are skipped, so topView and botView stay unset;
		// SetMaskHidden and SetMaskImageColor check the same version before using them.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
			return;
		}

		// マスク画像を取得
		Point size = new Point();
		// getRealSize reports the full panel including system bars, and the inset callback
		// subtracts the top and bottom safe insets from this height.
		this.getWindowManager().getDefaultDisplay().getRealSize(size);
		LayoutInflater inflater = LayoutInflater.from(UnityActivity.this);
		final FrameLayout masklayout = (FrameLayout)inflater.inflate(R.layout.iphonex_mask, null);

		final View content = UnityActivity.this.findViewById(android.R.id.content);

		// マスクを一番背面にする
		ViewGroup rootView = (ViewGroup)content.getRootView();
		masklayout.setVisibility(View.INVISIBLE);
		// Index 0 of the root view places the mask behind the decor content, so the bars only show
		// where the content is shrunk away from the edges.
		rootView.addView(masklayout, 0);

		// セーフエリア用コールバック
		ViewCompat.setOnApplyWindowInsetsListener(masklayout, new OnApplyWindowInsetsListener() {
			@Override
			public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
				// 上下のノッチの大きさを取得
				int safeTopHeight = 0;
				int safeBottomHeight = 0;
				DisplayCutoutCompat cutout = insets.getDisplayCutout();
				// Without cutout data both insets stay 0 and the mask keeps the visibility it
				// already had, INVISIBLE from setup on the first pass.
				if (cutout != null) { 
					safeTopHeight = cutout.getSafeInsetTop();
					safeBottomHeight = cutout.getSafeInsetBottom();
					if(safeTopHeight == 0 && safeBottomHeight == 0) {
						masklayout.setVisibility(View.INVISIBLE); // セーフエリアなし(ノッチなし)の場合
					}
					else {
						masklayout.setVisibility(View.VISIBLE); // セーフエリアあり(ノッチあり)の場合
					}
				}

				// マスク画像を表示(マスク画像を動的設定できるまではXMLのデータを優先表示)
				boolean bNeedMaskImageUpdate = false;
				// topView is only null before any callback has assigned it, and only in that case
				// are the asset mask images loaded at the end.
				if (topView == null) {
					bNeedMaskImageUpdate = true;
				}
				
				// 上マスク画像を下げる(画面端からノッチの大きさ分だけスライド)
				topView = findViewById(R.id.iphonex_top);
				ViewGroup.MarginLayoutParams mpTop = (ViewGroup.MarginLayoutParams)topView.getLayoutParams(); 
				int ht = topView.getHeight();
				int left = mpTop.leftMargin;
				// Both margins of the top bar are set to minus its height plus the safe inset; for
				// a 100 px bar and an 80 px inset the margin is -20, so 80 px of the bar shows
				// below the top edge.
				int top = -ht + safeTopHeight;
				int right = mpTop.rightMargin;
				int bottom = top;
				mpTop.setMargins(left, top, right, bottom);

				// 下マスク画像を上げる(画面端からノッチの大きさ分だけスライド)
				botView = findViewById(R.id.iphonex_under);
				ViewGroup.MarginLayoutParams mpBot = (ViewGroup.MarginLayoutParams)botView.getLayoutParams(); 
				ht = botView.getHeight();
				left = mpBot.leftMargin;
				int bot = -ht + safeBottomHeight;
				right = mpBot.rightMargin;
				bottom = bot;
				// The bottom bar gets minus its height plus the bottom inset as both top and
				// bottom margin; a 100 px bar with a 40 px inset gives -60 for each.
				mpBot.setMargins(left, bottom, right, bottom);

				// コンテンツ(ゲーム画像)を両端から収めるカタチで調整(ユニティ的にはCanvasの高さ分修正)
				ViewGroup.LayoutParams rp = content.getLayoutParams();
				// Content height is the real screen height less both insets; 2400 px with 80 on
				// top and 40 below gives 2280.
				rp.height = size.y - safeTopHeight - safeBottomHeight;
				// The cast assumes the content view sits in a parent whose params are
				// MarginLayoutParams; any other type throws ClassCastException here.
				mpTop = (ViewGroup.MarginLayoutParams) rp;
				mpTop.setMargins(mpTop.leftMargin, safeTopHeight, mpTop.rightMargin, safeTopHeight);
				// Reassigning the params requests a new layout pass, which is what makes the
				// margin and height changes take effect.
				content.setLayoutParams(rp);

				if (bNeedMaskImageUpdate == true) {
					SetMaskImage("iphonex_top_mask", "iphonex_under_mask");
				}

				// The insets are returned unchanged, so this listener only reads them and consumes
				// nothing.
				return insets;
			
			}
		});
    }

    private void resizeView(View view, int top, int left, int height, int width){
        view.layout(left, top, left + width, top + height); 
    }

    private void moveView(View view, int top, int left){
        int height = view.getHeight();
        view.layout(left, top, left + view.getWidth(), top + height);
    }

	/**
	 * Returns true unless the package manager throws NameNotFoundException for the name, which
	 * covers any package not installed on the device.
	 */
	public static boolean isAppExists(String packageName,Context context)
	{
		boolean flag = true;
		PackageManager packageManager = context.getPackageManager();
		try {
			packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
		}
		catch (PackageManager.NameNotFoundException e){
			flag = false;
		}
		
		return flag;
	}

    @Override
    public void onDestroy() {
		super.onDestroy();

		Log.d(TAG,"onDestroy");
    }

    @Override
    public void onPause()  {
      super.onPause();
	  
      Log.d(TAG,"onPause");
    }

    @Override
    public void onResume() {
      super.onResume();

	  
      Log.d(TAG,"onResume");
    }

  	@Override
	protected void onNewIntent(Intent intent) {
		// Same extraction as in onCreate; setIntent is not called, so getIntent keeps returning
		// the launch intent and the new URI is available only through GetLaunchURL.
		if (intent.getAction() == Intent.ACTION_VIEW) {
			Uri uri = intent.getData();
			if (uri != null) {
				_launchURL = uri.toString();
				Log.d(TAG, _launchURL);
			}
		}
	}

    @Override
    public void onLowMemory() {
		super.onLowMemory();
		// Low-memory and every trim level alike send the same MemoryPurge message; onTrimMemory
		// below ignores the level except for logging.
		UnityPlayer.UnitySendMessage("PlatformUtilObject" , "MemoryPurge", "");
		Log.d(TAG,"onLowMemory");

    }

    public void onTrimMemory(int level) {
		UnityPlayer.UnitySendMessage("PlatformUtilObject" , "MemoryPurge", "");
	    Log.d(TAG,"onTrimMemory:"+level);
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	    Log.d(TAG,"onConfigurationChanged");
	}
    public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	    Log.d(TAG,"onWindowFocusChanged");
    }

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		return super.dispatchKeyEvent(event);
	}


    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
      // Key, touch and generic motion events are all passed straight to the Unity player, and its
      // return value becomes this activity's handled flag.
      return mUnityPlayer.injectEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		return mUnityPlayer.injectEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
      return mUnityPlayer.injectEvent(event);
    }

    /*API12*/
    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
      return mUnityPlayer.injectEvent(event);
    }
	
	
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
		Log.d(TAG,"onCreateOptionsMenu");
	  // Item id 1 is the one value that onOptionsItemSelected acts on.
	  MenuItem m = menu.add(Menu.NONE, 1, Menu.NONE, "終了");
	  m.setIcon(android.R.drawable.ic_menu_close_clear_cancel);

      super.onCreateOptionsMenu(menu);
      return true;
  }
	
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
	  
		Log.d(TAG,"onOptionsItemSelected");
		int id=item.getItemId();
		switch (id) {
			case 1:
				// Sends quit to the game object named in the call instead of finishing the
				// activity, so the game decides how to exit.
				UnityPlayer.UnitySendMessage("PlatormUtil", "CallFromAndroidMenu", "quit");
			break;
		}
		// Returns true for every item, so no selection reaches the default handling.
		return(true);
	}
	
	@Override 
	public void onStart() {
        super.onStart();
		// hide() in onStop keeps the dialogs alive, and these references let them reappear when
		// the activity becomes visible again.
		if (alertDialog != null) {
			alertDialog.show();
		}
		if (progressDialog != null) {
			progressDialog.show();
		}
		Log.d(TAG, "onStart");
	}

	@Override 
	public void onStop() {
		super.onStop();
		if (alertDialog != null) {
			alertDialog.hide();
		}
		if (progressDialog != null) {
			progressDialog.hide();
		}
		Log.d(TAG, "onStop");
	}
  
    @Override
    public void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        switch (request) {
        case ACTIVITY_REQUEST_SHARE:
        	// Only a successful share with result data is checked; a null extras bundle throws in
        	// the key loop and ends in the catch, which just logs.
        	if (result == RESULT_OK && data != null) {
            	try {
					Bundle bundle = data.getExtras();
					for (String key : bundle.keySet()) {
						Log.d(TAG, "key - " + key);
					}
					Log.d(TAG, "post - " + bundle.getBoolean("extra_is_retweet"));
					// The post callback is sent only when the result extras contain this key;
					// other share targets produce no callback.
					if (bundle.containsKey("extra_is_retweet")) {
						Log.d(TAG, "onActivityResult - Twitter post");
						UnityPlayer.UnitySendMessage("NativeUI", "_CallbackSnsPost", "Twitter");
					}
            	} catch (Exception e) {
		    		Log.e(TAG, "Error: " + e.getMessage());
            	}
        	}
        	break;
        default:
        }
		Log.d(TAG, "onActivityResult - " + request + " " + result);
    }
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		Log.d(TAG, "onSaveInstanceState");
	}

	/**
	 * Assigned in the inset callback, so they stay null below Android 9 or before the first inset
	 * dispatch.
	 */
	protected static ImageView				topView;
	protected static ImageView				botView;

	protected CountDownLatch	latch;
	protected Point						unityViewSize = new Point();
	protected boolean addMasklayout	= false;

    /**
     * Returned as is by the matching getters below; only NOAH_ID is assigned at runtime, through
     * SetNoahId.
     */
    protected static String			NOAH_ID						= "";
    protected static String			NOAH_APP_NAME				= "__NOAH_APP_NAME__";
    protected static final String	NOAH_CONSUMER_KEY			= "__NOAH_CONSUMER_KEY__";
    protected static final String	NOAH_SECRET_KEY				= "__NOAH_SECRET_KEY__";
    protected static final String	NOAH_GLOSSOM_USER_ID		= "__NOAH_GLOSSOM_USER_ID__";
    protected static final String	NOAH_GLOSSOM_APP_ID			= "__NOAH_GLOSSOM_APP_ID__";
    protected static final String	NOAH_ACTION_ID				= "__NOAH_ACTION_ID__";
    protected static final String	NOAH_GLOSSOM_ZONES			= "__NOAH_GLOSSOM_ZONES__";
    protected static final String	LOCALE						= "";
    protected static final String	FCM_ID						= "__FCM_ID__";
	@Override
	public void onClick(DialogInterface dialog, int which) 
	{
		// Only logs the button index; the dialog buttons in OpenDialog use their own listeners.
		Log.d(TAG,"onClick: "+which);
	}
	@Override
	public void run()
	{
		try {
			// Polls every 500 ms, so the overlay closes up to half a second after HideProgress; a
			// call at 1.2 s is noticed on the 1.5 s check.
			while (mDialogHide != true)
			{
				Thread.sleep(500);
			}
		}
		catch (InterruptedException e)
		{
			Log.e(TAG, e.getMessage().toString());
		}
		// Also reached when the sleep is interrupted, so an interrupted wait still hides the
		// overlay.
		handler.sendEmptyMessage(0);
	}

	public void ShowProgress(String objectName)
	{
		mProgressObject = objectName;
		// A dialog from an earlier ShowProgress that is not hidden yet is replaced.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		// Uses the translucent full-screen style so the game stays visible behind the loader.
		progressDialog = new Dialog(this,R.style.DialogFullscreenTranslucent) 
		{
			@Override
			public void onWindowFocusChanged(boolean hasFocus){
				// Each focus change rebinds the loader drawable as the image background and starts
				// its frame animation, which needs the window to be attached.
				super.onWindowFocusChanged(hasFocus);
				ImageView imageViewLoading = findViewById(R.id.imageViewLoading);
				imageViewLoading.setBackgroundResource(R.drawable.loader);
				AnimationDrawable frameAnimation =
					    (AnimationDrawable) imageViewLoading.getBackground();
					frameAnimation.start();
			}
		};
        
		progressDialog.setOnKeyListener(new Dialog.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				switch (keyCode) {
				case KeyEvent.KEYCODE_BACK:	// Android 端末の BACK ボタン
					// BACK goes through the activity's own dispatch, so the Unity player still
					// receives it, and returning true stops the dialog from being cancelled;
					// SEARCH is swallowed and the volume keys go on to the system.
					dispatchKeyEvent(event);
					return true;
				case KeyEvent.KEYCODE_SEARCH:	// Android 端末の SEARCH ボタン
					return true;
				case KeyEvent.KEYCODE_VOLUME_UP:
					return false;
				case KeyEvent.KEYCODE_VOLUME_DOWN:
					return false;
				}
				return false;
			}
            });
		LayoutInflater inflaterDialogLayout = LayoutInflater.from(UnityActivity.this);
		View viewInflatedDialog = inflaterDialogLayout.inflate(R.layout.loading_circle, null);
		progressDialog.setContentView(viewInflatedDialog);

        // The window is shown unfocusable, given the immersive flags, and then made focusable
        // again below so the key listener above can receive keys.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){ 
        		progressDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
        							WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }

		progressDialog.show();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
	        	progressDialog.getWindow().getDecorView().setSystemUiVisibility(
						View.SYSTEM_UI_FLAG_LAYOUT_STABLE
	                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
	                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
	                        | View.SYSTEM_UI_FLAG_FULLSCREEN
	                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
	                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY );
        }
		progressDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

		
		// Cleared before the thread check, so a true left by an earlier HideProgress cannot end
		// the new wait at once.
		mDialogHide = false;
		// A thread still waiting from an earlier ShowProgress hides this dialog.
		if (thread == null || !thread.isAlive()) {
			thread = new Thread(this);
			thread.start();
		}
		if (mProgressObject != null)
		{
			// The show message is sent right after the dialog is shown, to the object passed to
			// this call unless it was null.
			UnityPlayer.UnitySendMessage(mProgressObject, "_ProgressFinished",  "show");
		}
		
	}
	public void HideProgress(String objectName)
	{
		// Only sets the flag; the dismissal happens later on the handler's thread once run() sees
		// it.
		mDialogHide = true;
		mProgressObject = objectName;
	}

	private void _HideProgress()
	{
		// progressDialog is set to null after dismissal, so onStart will not reshow it and a
		// second hide does nothing.
		if (progressDialog != null)
		{
			progressDialog.dismiss();
			progressDialog = null;
			if (mProgressObject != null)
			{
				UnityPlayer.UnitySendMessage(mProgressObject, "_ProgressFinished",  "hide");
			}
		}
	}

	public int GetDialogStatus()
	{
		// Unity can poll this value: 0 for none, 1 for open, 2 or 3 for the button pressed.
		return dialog_status;
	}
	
	/**
	 * Ignored while a dialog is held or the status is not INIT, so the caller must call
	 * CloseDialog after a button press before opening another dialog.
	 */
	public void OpenDialog(final String gameObject, String title, String message, String button1Name, String button2Name)
	{
		//上書きさせない
		if (alertDialog != null) {
			return;
		}
		//閉じるまでは上書きさせないように
		if (dialog_status != UnityActivity.DIALOG_STAT_INIT) {
			return;
		}
		Log.d(TAG,"OpenDialog:"+dialog_status+" "+alertDialog);
		
		dialog_status = UnityActivity.DIALOG_STAT_OPEN;
		
		// The activity theme is set before the builder is created, and the builder takes its
		// styling from this activity as its context.
		this.setTheme(R.style.DialogFullscreen);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);	
		builder.setMessage(message);	
		builder.setPositiveButton(button1Name,new DialogInterface.OnClickListener() {
        	@Override
        	public void onClick(DialogInterface dialog, int which){
        			UnityPlayer.UnitySendMessage(gameObject, "_CallbackDialog",  "2");
        			dialog_status = UnityActivity.DIALOG_BUTTON1;
        			Log.d(TAG,"OpenDialog:"+dialog_status);
        	}
		});
		// The second button is added only for a non-null, non-empty name; otherwise the dialog has
		// one button.
		if ((button2Name != null) && (button2Name.length() > 0)) {
			builder.setNegativeButton(button2Name,new DialogInterface.OnClickListener() {
    	    	@Override
    	    	public void onClick(DialogInterface dialog, int which){
    	    			UnityPlayer.UnitySendMessage(gameObject, "_CallbackDialog",  "3");
    	    			dialog_status = UnityActivity.DIALOG_BUTTON2;
    	    			Log.d(TAG,"OpenDialog:"+dialog_status);
    	    	}
				});
		}
		alertDialog = builder.create();
		
		// Outside taps cannot cancel the dialog, so a button or BACK is the only way to close it.
		alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setOnKeyListener(new Dialog.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				Log.d(TAG,"onKey:"+keyCode);
				switch (keyCode) {
				case KeyEvent.KEYCODE_BACK:	// Android 端末の BACK ボタン
					// BACK reports the same code as the second button, once, on key up. Returning
					// false lets the default handling cancel the dialog, and the status stays OPEN.
					if (event.getAction() == KeyEvent.ACTION_UP) {
						UnityPlayer.UnitySendMessage(gameObject, "_CallbackDialog",  "3");
					}
					return false;
				case KeyEvent.KEYCODE_SEARCH:	// Android 端末の SEARCH ボタン
					return true;
				case KeyEvent.KEYCODE_VOLUME_UP:
					return false;
				case KeyEvent.KEYCODE_VOLUME_DOWN:
					return false;
				}
				return false;
			}

		});
		alertDialog.show();
		// "1" is sent after show() returns, telling Unity that the dialog is on screen.
		UnityPlayer.UnitySendMessage(gameObject, "_CallbackDialog",  "1");
	
	}
	
	public void CloseDialog()
	{
		Log.d(TAG,"CloseDialog "+dialog_status);
		// Any status other than INIT, including a recorded button, dismisses the dialog and resets
		// both the reference and the status.
		if (dialog_status != UnityActivity.DIALOG_STAT_INIT) {
			alertDialog.dismiss();
			alertDialog = null;
			dialog_status = UnityActivity.DIALOG_STAT_INIT;
		}
	}
	public FrameLayout GetLayout()
	{
		return layout;
	}
	public String GetLaunchURL() {
		return _launchURL;
	}
	public void SetMaskHidden(Boolean hidden) {
		// Only acts on Android 9 and later, where the inset callback assigns the two views.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			if (hidden) {
				topView.setVisibility(View.INVISIBLE);
				botView.setVisibility(View.INVISIBLE);
			}
			else {
				topView.setVisibility(View.VISIBLE);
				botView.setVisibility(View.VISIBLE);
			}
        }
	}
	/**
	 * Each name gets ".png" appended and is read from the app's assets, so "iphonex_top_mask"
	 * opens "iphonex_top_mask.png"; a failure on one half is logged and the other half is still
	 * attempted.
	 */
	public void SetMaskImage(String maskTop, String maskBot) {
		try {
			InputStream topInputStream = null;
			try{	
				topInputStream = getAssets().open(maskTop+".png");
				Bitmap topBitmap = BitmapFactory.decodeStream(topInputStream);
				topView.setImageBitmap(topBitmap);
				topView.invalidate();
			} finally {
				// The stream is closed in finally even when decoding fails, and errors from close
				// are ignored.
				if (topInputStream != null) {
					try {
						topInputStream.close();
					}
					catch (Throwable th) {
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Error: " + e.getMessage());
		}
		
		try {
			InputStream botInputStream = null;
			try{
				botInputStream = getAssets().open(maskBot+".png");
				Bitmap botBitmap = BitmapFactory.decodeStream(botInputStream);
				botView.setImageBitmap(botBitmap);
				botView.invalidate();
			} finally {
				if (botInputStream != null) {
					try {
						botInputStream.close();
					}
					catch (Throwable th) {
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Error: " + e.getMessage());
		}
	}
	public void SetMaskImageColor(Integer topColor, Integer botColor) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // SRC_IN paints the given colour only where the image has pixels, keeping its alpha,
            // so the mask shape stays and only its colour changes.
            topView.setColorFilter(topColor, PorterDuff.Mode.SRC_IN);
            botView.setColorFilter(botColor, PorterDuff.Mode.SRC_IN);
        }
	}
	public View GetFadeView() {
		return fadeView;
	}
	public String GetNoahAppName() {
        return NOAH_APP_NAME;
	}
	public void SetNoahId(String id) {
		NOAH_ID = id;
	}
	public String GetNoahId() {
        return NOAH_ID;
	}
	public String GetNoahConsumerKey() {
        return NOAH_CONSUMER_KEY;
	}
	public String GetNoahSecretKey() {
        return NOAH_SECRET_KEY;
	}
	public String GetNoahGlossomUserId() {
        return NOAH_GLOSSOM_USER_ID;
	}
	public String GetNoahGlossomAppId() {
        return NOAH_GLOSSOM_APP_ID;
	}
	public String GetNoahActionId() {
        return NOAH_ACTION_ID;
	}
	public String GetNoahGlossomZones() {
        return NOAH_GLOSSOM_ZONES;
	}
	public String GetLocale() {
        return LOCALE;
	}
	public String GetFcmId() {
        return FCM_ID;
	}
	/**
	 * Sets the same target object used by the progress callbacks, without showing or hiding
	 * anything.
	 */
	public void SetPlatformUtilName(String objectName) {
		mProgressObject = objectName;
	}
    /**
     * Copies the file at inputPath to share.png in a fixed folder under the public Pictures
     * directory, overwriting the same file on every call, and returns that path; a null input
     * returns null.
     */
    private String copy2pict(String inputPath) throws IOException {
        InputStream in = null;
        OutputStream out = null;

        if (inputPath == null) return null;

        File pictDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        String outputPath = pictDir.getPath() + File.separator + "cgolf" + File.separator + "share.png";

        File outputFile = new File(outputPath);
        // mkdir creates only the last folder level and assumes the Pictures directory already
        // exists.
        outputFile.getParentFile().mkdir();

        if (!outputFile.exists()) {
            outputFile.createNewFile();
        }

        in = new BufferedInputStream(new FileInputStream(inputPath));

        try {
            out = new BufferedOutputStream(new FileOutputStream(outputPath));

            // Transfer bytes from in to out
            byte[] buf = new byte[4096];
            int len;
            // Copies in 4096-byte chunks until read returns -1 at end of file.
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            in.close();
            if (out != null) {
                out.close();
            }
        }

        return outputPath;
    }

    /**
     * Builds a flat string map from a JSON object, turning each value into text with toString, so
     * {"n":3} yields "3"; invalid JSON is printed and gives an empty map.
     */
    private Map<String,String> parseParams(String json) {
        Map<String,String> map = new HashMap<String,String>();
        try {
            JSONObject obj = new JSONObject(json);
            Iterator<?> keys = obj.keys();
            while( keys.hasNext() ){
                String key = keys.next().toString();
                String value = obj.get(key).toString();
                map.put(key, value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return map;
    }

    public void SelectShare(String parameters) {
        // A missing mess or url makes the text below contain "null", since string concatenation
        // prints null references that way.
        Map<String,String> params = parseParams(parameters);
        String mess  = params.get("mess");
        String url   = params.get("url");
        String image = params.get("img");
        String img = null;
        if (image != null) {
            try {
                img = copy2pict(image);
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
        }
        String share_string = mess + " " + url;
        String share_string_for_twitter = mess + " " + url;

        Intent intent = new Intent(Intent.ACTION_SEND);
        // The MIME type is picked from whether an image copy exists, and it decides which apps the
        // query below returns.
        if (img == null) {
            intent.setType("text/plain");
        } else {
            intent.setType("image/png");
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, mess);
        intent.putExtra(Intent.EXTRA_TEXT, share_string);

        PackageManager pm = this.getPackageManager();
        List<ResolveInfo> resInfo = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        // With no matching app, a plain chooser is opened over the base intent.
        if (resInfo.isEmpty()) {
            startActivityForResult(Intent.createChooser(intent, "Share with:"), ACTIVITY_REQUEST_SHARE);
        } else {
            List<Intent> targetedShareIntents = new ArrayList<Intent>();

            // Sorting by display label puts the chooser entries in alphabetical order.
            Collections.sort(resInfo, new ResolveInfo.DisplayNameComparator(getPackageManager()));

            for(ResolveInfo resolveInfo : resInfo) {
                Intent targetedShareIntent = new Intent(intent);

                String packageName = resolveInfo.activityInfo.packageName;
                switch (packageName) {
                    case "com.facebook.katana": {
                        // For the package in this case label, the alternate path runs only when
                        // params holds an entry for the key checked here; otherwise the shared
                        // text is kept.
                        if (params.get("facebook") == null) {
                            targetedShareIntent.putExtra(Intent.EXTRA_TEXT, share_string);
                        } else {
                            // The alternate custom action replaces the target: if no activity
                            // handles it this package is left out of the list, otherwise the first
                            // handler gets the message as text and the url as subject.
                            targetedShareIntent = new Intent("jp.belmeria.intent.action.SEND");
                            if (img == null) {
                                targetedShareIntent.setType("text/plain");
                            } else {
                                targetedShareIntent.setType("image/png");
                            }
                            List<ResolveInfo> res2 = pm.queryIntentActivities(targetedShareIntent, PackageManager.MATCH_DEFAULT_ONLY);
                            if (res2.isEmpty()) {
                                continue;
                            } else {
                                resolveInfo = res2.get(0);
                                packageName = resolveInfo.activityInfo.packageName;
                                targetedShareIntent.putExtra(Intent.EXTRA_TITLE, "Champion's Golf");
                                targetedShareIntent.putExtra(Intent.EXTRA_TEXT, mess);
                                targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, url);
                            }
                        }
                        break;
                    }
                    case "com.twitter.android": {
                        targetedShareIntent.putExtra(Intent.EXTRA_TEXT, share_string_for_twitter);
                        break;
                    }
                }
                if (img != null) {
                    // Android 7 and later refuse file:// URIs to other apps, so the copy goes
                    // through the FileProvider in the manifest, with read access granted.
                    targetedShareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", new File(img)));
                    targetedShareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }

                // An explicit component makes each chooser entry open exactly that activity.
                targetedShareIntent.setClassName(packageName, resolveInfo.activityInfo.name);
                targetedShareIntents.add(new LabeledIntent(targetedShareIntent, packageName, resolveInfo.loadLabel(pm), resolveInfo.icon));
            }

            // The last built intent becomes the chooser's main intent, and the rest are passed as
            // extra initial entries so that every target is listed.
            Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(targetedShareIntents.size() - 1), "Share with:");

            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new LabeledIntent[targetedShareIntents.size()]));

            startActivityForResult(chooserIntent, ACTIVITY_REQUEST_SHARE);
        }
    }
}
