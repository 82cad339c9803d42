package jp.belmeria.unityplatformutil;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.time.Duration;

import jp.belmeria.UnityMessages;
import net.lorlatia.a.R;
import net.lorlatia.a.UnityActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class PlatformUtilPluginTest {
    /**
     * JUnit applies the public rule around each test, redirecting System.out so callback lines can
     * be searched.
     */
    @Rule public UnityMessages messages = new UnityMessages();

    private ActivityController<UnityActivity> controller;
    private UnityActivity activity;
    private PlatformUtilPlugin plugin;

    @Before
    public void launch() throws Exception {
        forgetOverlay();
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("game://start"));
        controller = Robolectric.buildActivity(UnityActivity.class, view).setup();
        activity = controller.get();
        plugin = new PlatformUtilPlugin();
        plugin.Init("PlatformUtilObject");
    }

    /** The overlay is taken once per process; each test here starts as a new process would. */
    private static void forgetOverlay() throws Exception {
        Field field = PlatformUtilPlugin.class.getDeclaredField("layout");
        field.setAccessible(true);
        field.set(null, null);
    }

    /**
     * Runs main-looper tasks due within the given time, advancing the clock so delayed posts such
     * as fade callbacks fire.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void launchUrlIsCachedUntilCleared() {
        // The URL is read once and kept: a later intent does not replace it until ClearLaunchURL,
        // and clearing while the current intent has no data keeps the last URL.
        assertEquals("game://start", plugin.GetLaunchURL());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("game://next")));
        assertEquals("game://start", plugin.GetLaunchURL());
        plugin.ClearLaunchURL();
        assertEquals("game://next", plugin.GetLaunchURL());
        controller.newIntent(new Intent(Intent.ACTION_MAIN));
        plugin.ClearLaunchURL();
        assertEquals("game://next", plugin.GetLaunchURL());
    }

    @Test
    public void dialogReportsOpenAndFirstButtonUntilClosed() {
        plugin.OpenDialog("Title", "Message", "OK", "");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(messages.received("PlatformUtilObject", "_CallbackDialog", "1"));
        assertEquals(1, plugin.GetDialogStatus());
        // An empty second label is expected to hide the negative button.
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());

        // A second open while one is showing is ignored, so the same dialog stays current.
        plugin.OpenDialog("Second", "Ignored", "OK", "");
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        // The dialog follows the activity: stopping hides it and starting shows it again.
        controller.stop();
        assertFalse(dialog.isShowing());
        controller.start();
        assertTrue(dialog.isShowing());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The click's callback is posted, so the looper is idled before checking for status 2.
        idle(0);
        assertTrue(messages.received("PlatformUtilObject", "_CallbackDialog", "2"));
        assertEquals(2, plugin.GetDialogStatus());

        // CloseDialog resets the status to 0 and dismisses the dialog.
        plugin.CloseDialog();
        assertEquals(0, plugin.GetDialogStatus());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void dialogSecondButtonAndBackReportThree() {
        plugin.OpenDialog("Title", "Message", "Yes", "No");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The second button reports 3, both as status and as callback.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertTrue(messages.received("PlatformUtilObject", "_CallbackDialog", "3"));
        assertEquals(3, plugin.GetDialogStatus());
        plugin.CloseDialog();

        plugin.OpenDialog("Title", "Message", "Yes", "No");
        messages.clear();
        // Back acts only on key up: the down event sends nothing, and the up event sends 3 while
        // the status is expected to stay 1.
        ShadowAlertDialog.getLatestAlertDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(messages.received("PlatformUtilObject", "_CallbackDialog", "3"));
        ShadowAlertDialog.getLatestAlertDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(messages.received("PlatformUtilObject", "_CallbackDialog", "3"));
        assertEquals(1, plugin.GetDialogStatus());
        plugin.CloseDialog();
        assertEquals(0, plugin.GetDialogStatus());
    }

    @Test
    public void progressShowsLoaderAndHidesOnRequest() throws Exception {
        plugin.ShowProgress();
        // A second ShowProgress is expected to dismiss the first loader and show a new one.
        Dialog first = ShadowDialog.getLatestDialog();
        plugin.ShowProgress();
        assertFalse(first.isShowing());
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertTrue(messages.received("PlatformUtilObject", "_ProgressFinished", "show"));
        // The loading animation starts when the dialog's window gains focus, which the test
        // triggers by hand.
        progress.onWindowFocusChanged(true);
        ImageView loading = progress.findViewById(R.id.imageViewLoading);
        assertTrue(((AnimationDrawable) loading.getBackground()).isRunning());

        plugin.HideProgress();
        // Hiding does not finish at once, so the loop allows up to 30 × 50 ms = 1.5 s of real
        // time, draining the main looper after each sleep.
        for (int i = 0; i < 30 && progress.isShowing(); i++) {
            Thread.sleep(50);
            idle(0);
        }
        assertFalse(progress.isShowing());
        assertTrue(messages.received("PlatformUtilObject", "_ProgressFinished", "hide"));
    }

    @Test
    public void fadeColoursAnimatesAndReportsLastAlpha() {
        // FadeOn takes red, green, blue, start alpha, end alpha and duration in ms; 10, 20, 30
        // become 0x0a, 0x14, 0x1e, set opaque as 0xff0a141e.
        View fade = activity.GetFadeView();
        plugin.FadeOn(10, 20, 30, 0, 255, 1000);
        assertEquals(View.VISIBLE, fade.getVisibility());
        assertEquals(0xff0a141e, ((ColorDrawable) fade.getBackground()).getColor());
        // A fade started while one is running leaves the first one's colour.
        plugin.FadeOn(200, 200, 200, 255, 0, 1000);
        assertEquals(0xff0a141e, ((ColorDrawable) fade.getBackground()).getColor());
        // After 1200 ms the first fade's 1000 ms are over and its end alpha, 255, is reported.
        idle(1200);
        assertTrue(messages.received("PlatformUtilObject", "_FadeCallback", "255"));

        plugin.FadeOn(0, 0, 0, 255, 128, 1000);
        // Running one task starts the fade, so FadeOff has a running animation to end before it
        // hides the view.
        shadowOf(Looper.getMainLooper()).runOneTask();
        plugin.FadeOff();
        assertEquals(View.GONE, fade.getVisibility());
        assertTrue(fade.getAnimation().hasEnded());
    }

    @Test
    public void fadeUsesOverlayOnAnotherActivity() throws Exception {
        // With a plain Activity as UnityPlayer.currentActivity, Init is expected to add its own
        // overlay as the last child of that activity's content view, with the fade view as its
        // first child.
        forgetOverlay();
        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = other;
        // A new plugin is initialised after the swap so it sets up against the new activity.
        plugin = new PlatformUtilPlugin();
        plugin.Init("Fader");

        ViewGroup content = other.findViewById(android.R.id.content);
        ViewGroup overlay = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        plugin.FadeOn(0, 0, 0, 0, 255, 100);
        assertEquals(View.VISIBLE, overlay.getChildAt(0).getVisibility());
        idle(200);
        assertTrue(messages.received("Fader", "_FadeCallback", "255"));
    }

    private static int pixel(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(0, 0);
    }

    @Test
    public void maskCanBeHiddenReplacedAndTinted() throws Exception {
        ImageView top = activity.findViewById(R.id.iphonex_top);
        ImageView under = activity.findViewById(R.id.iphonex_under);
        // Hiding makes both mask images invisible and showing again makes them visible.
        plugin.SetMaskHidden(true);
        assertEquals(View.INVISIBLE, top.getVisibility());
        assertEquals(View.INVISIBLE, under.getVisibility());
        plugin.SetMaskHidden(false);
        assertEquals(View.VISIBLE, under.getVisibility());

        // The first name sets the top image and the second the lower one, so the colours trade
        // places with those set at launch; an unknown name leaves its image unchanged.
        plugin.SetMaskImage("iphonex_under_mask", "iphonex_top_mask");
        assertEquals(0xff1b5e20, pixel(top));
        assertEquals(0xff1a237e, pixel(under));
        plugin.SetMaskImage("missing", "iphonex_under_mask");
        assertEquals(0xff1b5e20, pixel(top));
        assertEquals(0xff1b5e20, pixel(under));

        // Colour parts are percentages of 255, top colour first: 100 gives 0xff and 50 gives 50 ×
        // 255 / 100 = 127 = 0x7f, so the lower tint is 0xff007fff; both use SRC_IN.
        plugin.SetMaskImageColor(100, 0, 0, 0, 50, 100);
        assertEquals(new PorterDuffColorFilter(0xffff0000, PorterDuff.Mode.SRC_IN), top.getColorFilter());
        assertEquals(new PorterDuffColorFilter(0xff007fff, PorterDuff.Mode.SRC_IN), under.getColorFilter());

        Field topView = UnityActivity.class.getDeclaredField("topView");
        topView.setAccessible(true);
        topView.set(null, null);
        // With the static topView cleared, the call is expected to return without throwing.
        plugin.SetMaskImageColor(0, 0, 0, 0, 0, 0);
    }

    @Test
    public void deviceInfoReadsTheDevice() {
        assertEquals("1.0", plugin.GetAppVersion());

        // Installing this package name is enough for IsRooted to answer true.
        PackageInfo su = new PackageInfo();
        su.packageName = "com.noshufou.android.su";
        shadowOf(activity.getPackageManager()).installPackage(su);
        assertTrue(plugin.IsRooted());

        ShadowStatFs.registerStats("/data", 2_000_000, 1_500_000, 1_000_000);
        // Available storage is available blocks times block size: 1_000_000 × 4096 = 4_096_000_000
        // bytes, and the total and free counts play no part.
        assertEquals(4_096_000_000L, plugin.GetAvailableStorage("/data"));
    }

    @Test
    public void batteryLevelIsLevelOverScale() {
        // The plugin reads the sticky ACTION_BATTERY_CHANGED broadcast; level over scale gives 45
        // / 200 = 0.225.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45)
                .putExtra(BatteryManager.EXTRA_SCALE, 200)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
        assertEquals(0.225f, plugin.GetBatteryLevel(), 0.0001f);
        assertEquals(BatteryManager.BATTERY_PLUGGED_USB, plugin.GetBatteryPlug());
    }

    @Test
    public void openBrowserStartsView() {
        plugin.OpenBrowser("https://example.com/news");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.com/news", started.getDataString());
    }

    @Test
    public void clipboardStoresAndReadsText() {
        // With nothing copied yet the clipboard reads null.
        assertNull(plugin.ClipboardGet());
        plugin.ClipboardSet("copied");
        assertEquals("copied", plugin.ClipboardGet());
    }
}
