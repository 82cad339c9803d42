/*
 * Tests UnityActivity's own behaviour with the Unity player and plugins around it. On launch it
 * places the player and an overlay in its content view and a mask layer at the root, and keeps the
 * mask's image views in static fields. It passes share results, menu clicks and memory warnings to
 * Unity as messages and hands input to the player. Each test clears the static topView and builds
 * a fresh activity, and messages are read from System.out through the UnityMessages rule.
 */
package net.lorlatia.a;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Insets;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;
import android.view.DisplayCutout;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.ImageView;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import jp.belmeria.UnityMessages;
import jp.belmeria.sns.SnsPlugin;
import jp.belmeria.unityplatformutil.PlatformUtilPlugin;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UnityActivityTest {
    @Rule public UnityMessages messages = new UnityMessages();

    private UnityActivity activity;

    @Before
    public void launch() {
        // topView is static and would otherwise still hold the previous test's view.
        UnityActivity.topView = null;
        activity = Robolectric.buildActivity(UnityActivity.class).setup().get();
    }

    private static int pixel(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(0, 0);
    }

    @Test
    public void launchShowsPlayerOverlayAndMask() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The player is the content view's first child and the overlay its second, with the fade
        // view inside the overlay and hidden until a fade.
        assertTrue(content.getChildAt(0) instanceof UnityPlayer);
        assertSame(activity, UnityPlayer.currentActivity);
        assertSame(activity.GetLayout(), content.getChildAt(1));
        assertSame(activity.GetFadeView(), activity.GetLayout().getChildAt(0));
        assertEquals(View.GONE, activity.GetFadeView().getVisibility());

        // The mask is the root view's first child and stays invisible until a display cutout is
        // reported.
        ViewGroup mask = (ViewGroup) content.getRootView().findViewById(R.id.iphonex_top).getParent();
        assertSame(mask, ((ViewGroup) content.getRootView()).getChildAt(0));
        assertEquals(View.INVISIBLE, mask.getVisibility());
        // These starting colours are the ones SetMaskImage trades in the plugin test.
        assertEquals(0xff1a237e, pixel(UnityActivity.topView));
        assertEquals(0xff1b5e20, pixel(UnityActivity.botView));
    }

    @Test
    public void cutoutShowsMaskAndFitsContentBetweenInsets() {
        View content = activity.findViewById(android.R.id.content);
        View mask = (View) UnityActivity.topView.getParent();
        int topHeight = UnityActivity.topView.getHeight();
        int contentHeight = content.getLayoutParams().height;
        DisplayCutout cutout = new DisplayCutout(Insets.of(0, 80, 0, 40), null, null, null, null);
        mask.dispatchApplyWindowInsets(new WindowInsets.Builder().setDisplayCutout(cutout).build());

        assertEquals(View.VISIBLE, mask.getVisibility());
        // The top image is pulled up so its lower edge meets the 80 px inset, a margin of 80 minus
        // its height; the content starts 80 down and loses 80 + 40 = 120 in height.
        assertEquals(80 - topHeight, ((ViewGroup.MarginLayoutParams) UnityActivity.topView.getLayoutParams()).topMargin);
        assertEquals(80, ((ViewGroup.MarginLayoutParams) content.getLayoutParams()).topMargin);
        assertEquals(contentHeight - 120, content.getLayoutParams().height);

        // Insets without a cutout leave the mask as it was, while a cutout with only a side inset
        // hides it.
        mask.dispatchApplyWindowInsets(new WindowInsets.Builder().build());
        assertEquals(View.VISIBLE, mask.getVisibility());
        cutout = new DisplayCutout(Insets.of(30, 0, 0, 0), null, null, null, null);
        mask.dispatchApplyWindowInsets(new WindowInsets.Builder().setDisplayCutout(cutout).build());
        assertEquals(View.INVISIBLE, mask.getVisibility());
    }

    /**
     * Registers an app whose activity, named package plus ".Share" and labelled with the package,
     * answers the given action for text/plain.
     */
    private void installShareTarget(String packageName, String action) {
        ResolveInfo resolve = new ResolveInfo();
        resolve.activityInfo = new ActivityInfo();
        resolve.activityInfo.packageName = packageName;
        resolve.activityInfo.name = packageName + ".Share";
        resolve.nonLocalizedLabel = packageName;
        Intent intent = new Intent(action);
        intent.setType("text/plain");
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, resolve);
    }

    /**
     * The chooser must be started for a result so the activity can report the share back.
     */
    private Intent shareFromGame(String json) {
        SnsPlugin sns = new SnsPlugin();
        sns.Init("NativeUI");
        sns.Share(json);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser;
    }

    @Test
    public void shareOffersOnePinnedIntentPerAppAndReportsTwitterPost() {
        installShareTarget("com.twitter.android", Intent.ACTION_SEND);
        installShareTarget("jp.naver.line.android", Intent.ACTION_SEND);
        Intent chooser = shareFromGame("{\"mess\":\"Hello\",\"url\":\"http://example.com\"}");

        // The chooser's base intent is pinned to one app, here jp.naver.line.android, and every
        // other app gets its own initial intent; the text is the message and URL joined by a
        // space.
        Intent base = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("jp.naver.line.android.Share", base.getComponent().getClassName());
        assertEquals("Hello http://example.com", base.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("text/plain", base.getType());
        Parcelable[] initial = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals("com.twitter.android.Share", ((Intent) initial[0]).getComponent().getClassName());

        // A result flagged only as a share sends nothing; extra_is_retweet is what reports Twitter
        // to NativeUI.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("extra_is_share", true));
        assertFalse(messages.received("NativeUI", "_CallbackSnsPost", "Twitter"));
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("extra_is_retweet", true));
        assertTrue(messages.received("NativeUI", "_CallbackSnsPost", "Twitter"));
    }

    @Test
    public void shareWithImageCopiesItToPicturesAndStreamsIt() throws Exception {
        installShareTarget("jp.naver.line.android", Intent.ACTION_SEND);
        // As on a device, Pictures lies in external storage; Robolectric keeps them apart.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        File image = new File(activity.getCacheDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            out.write(new byte[] {1, 2, 3});
        }
        // The image path goes in img; the copy is expected as share.png, offered through a content
        // URI with read permission and reading back the same three bytes.
        Intent chooser = shareFromGame("{\"mess\":\"Hi\",\"img\":\"" + image.getPath() + "\"}");

        Intent base = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", base.getType());
        Uri stream = base.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertTrue(stream.getPath().endsWith("/share.png"));
        assertNotEquals(0, base.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try (InputStream in = activity.getContentResolver().openInputStream(stream)) {
            assertArrayEquals(new byte[] {1, 2, 3}, in.readAllBytes());
        }
        // With no url the text is expected to read "Hi null".
        assertEquals("Hi null", base.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareLeavesFacebookOutWhenItsCustomActionHasNoTarget() {
        installShareTarget("com.facebook.katana", Intent.ACTION_SEND);
        SnsPlugin sns = new SnsPlugin();
        sns.Init("NativeUI");
        // With facebook set, a target that answers only ACTION_SEND is left out, and with no other
        // app no chooser starts.
        sns.Share("{\"mess\":\"m\",\"url\":\"u\",\"facebook\":\"1\"}");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        installShareTarget("jp.naver.line.android", Intent.ACTION_SEND);
        Intent chooser = shareFromGame("{\"mess\":\"m\",\"url\":\"u\",\"facebook\":\"1\"}");
        // Once another app is installed the chooser starts, but with no initial intents.
        assertEquals(0, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);

        // An app answering the custom action is offered, with the message as text and the URL as
        // subject.
        installShareTarget("jp.belmeria.share", "jp.belmeria.intent.action.SEND");
        chooser = shareFromGame("{\"mess\":\"m\",\"url\":\"u\",\"facebook\":\"1\"}");
        Intent custom = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals("jp.belmeria.share.Share", custom.getComponent().getClassName());
        assertEquals("m", custom.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("u", custom.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void menuQuitItemTellsTheGame() {
        new PlatformUtilPlugin().OpenMenu("");
        // The menu item with id 1 is expected to send quit to the object named PlatormUtil,
        // spelled as it stands.
        assertEquals(1, shadowOf(activity).getOptionsMenu().findItem(1).getItemId());
        shadowOf(activity).clickMenuItem(1);
        assertTrue(messages.received("PlatormUtil", "CallFromAndroidMenu", "quit"));
    }

    @Test
    public void memoryWarningsAskTheGameToPurge() {
        // Both onLowMemory and onTrimMemory ask for a purge; clearing in between shows the trim
        // call sent its own message.
        activity.onLowMemory();
        assertTrue(messages.received("PlatformUtilObject", "MemoryPurge", ""));
        messages.clear();
        activity.onTrimMemory(5);
        assertTrue(messages.received("PlatformUtilObject", "MemoryPurge", ""));
    }

    @Test
    public void inputGoesToThePlayerAndItsAnswerIsReturned() throws Exception {
        List<InputEvent> handed = new ArrayList<>();
        UnityPlayer player = new UnityPlayer(activity) {
            @Override
            public boolean injectEvent(InputEvent event) {
                handed.add(event);
                return false;
            }
        };
        // The activity's player is replaced by reflection with one that records each event and
        // answers false.
        Field field = UnityPlayerActivity.class.getDeclaredField("mUnityPlayer");
        field.setAccessible(true);
        field.set(activity, player);
        KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A);
        MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0);

        // Each handler is expected to return the player's answer, false here, and to hand every
        // event over in order: key down, key up, touch, generic motion.
        assertFalse(activity.onKeyDown(key.getKeyCode(), key));
        assertFalse(activity.onKeyUp(key.getKeyCode(), key));
        assertFalse(activity.onTouchEvent(touch));
        assertFalse(activity.onGenericMotionEvent(touch));
        assertEquals(List.of(key, key, touch, touch), handed);
    }

    @Test
    public void installedAppsAreFound() {
        PackageInfo line = new PackageInfo();
        line.packageName = UnityActivity.app_id_line;
        shadowOf(activity.getPackageManager()).installPackage(line);
        // Lookup is by package name: the installed LINE id is found and the absent Twitter id is
        // not.
        assertTrue(UnityActivity.isAppExists(UnityActivity.app_id_line, activity));
        assertFalse(UnityActivity.isAppExists(UnityActivity.app_id_twitter, activity));
    }
}
