/*
 * Drives the plugins the way a Unity host would and prints their results. Robolectric first
 * launches UnityActivity with a VIEW intent carrying a URL, so the plugins have a current activity
 * and a launch URL to read. Each plugin is then created and given its Unity object name through
 * Init before any of its methods are called. Shares, alarms and the local server are observed
 * through Robolectric shadows and a real loopback request, and the server is stopped at the end.
 */
package jp.belmeria.unityplatformutil;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import jp.belmeria.httpd.HttpdPlugin;
import jp.belmeria.localNotification.LocalNotificationPlugin;
import jp.belmeria.networkstatus.NetworkStatusPlugin;
import jp.belmeria.sns.SnsPlugin;
import net.lorlatia.a.UnityActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: does the Unity host's part. Android launches the activity with a URL, then
 * the game's scripts create each plugin, call Init and a few methods. It prints what they return;
 * the Unity stand-in prints what UnitySendMessage receives. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class GameHostExample {
    @Test
    public void run() throws Exception {
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("game://start?stage=1"));
        UnityActivity activity = Robolectric.buildActivity(UnityActivity.class, launch).setup().get();

        PlatformUtilPlugin platform = new PlatformUtilPlugin();
        platform.Init("PlatformUtilObject");
        NetworkStatusPlugin network = new NetworkStatusPlugin();
        network.Init("NetworkStatus");
        SnsPlugin sns = new SnsPlugin();
        sns.Init("NativeUI");
        LocalNotificationPlugin notification = new LocalNotificationPlugin();
        notification.Init("LocalNotification");
        // The server is not started yet: its Init listens and returns the port, so it waits until
        // the www folder holds the page to serve.
        HttpdPlugin httpd = new HttpdPlugin();

        System.out.println("GetLaunchURL: " + platform.GetLaunchURL());
        System.out.println("GetAppVersion: " + platform.GetAppVersion());
        platform.OpenDialog("Welcome", "Hello from the host", "OK", "");
        System.out.println("GetDialogStatus: " + platform.GetDialogStatus());
        System.out.println("GetReachability: " + network.GetReachability());

        sns.Share("{\"mess\":\"Playing now\",\"url\":\"https://example.com\"}");
        // Share starts its chooser with startActivityForResult, so the next activity started for a
        // result is that chooser.
        System.out.println("Share started: " + shadowOf(activity).getNextStartedActivityForResult().intent);

        // The time is in seconds since the epoch, so adding 60 schedules one minute ahead; the
        // alarm printed below is in milliseconds (1_900_000_000 s becomes 1_900_000_000_000 ms, as
        // the notification test checks).
        notification.sendNotification(System.currentTimeMillis() / 1000 + 60, 1, "Come back", "The game misses you");
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        System.out.println("sendNotification alarm at: " + shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);

        // Files under filesDir/www are what the server serves, so index.html is written before
        // Init to exist for the first request.
        File www = new File(activity.getFilesDir(), "www");
        www.mkdirs();
        Files.writeString(new File(www, "index.html").toPath(), "<h1>Local page</h1>\n<p>served</p>\n");
        System.out.println("HttpdPlugin.Init: " + httpd.Init("Httpd"));
        // Port 8080 matches what Init returns in the server test; Destroy sits in finally so the
        // server stops even if the request throws.
        try (InputStream in = new URL("http://127.0.0.1:8080/index.html").openStream()) {
            System.out.println("GET /index.html: " + new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } finally {
            httpd.Destroy();
        }
    }
}
