/*
 * Schedules notifications through the plugin and plays them out with Robolectric. The alarm
 * manager shadow shows what was scheduled, sending the alarm's PendingIntent and idling the main
 * looper runs the receiver, and the notification manager shadow returns what it posted by id.
 * Media players are captured as they are created and each reports a 10-second clip, so a test can
 * follow one from start to release. The plugin's static mMediaPlayer holds the sound started by
 * play until stop releases it.
 */
package jp.belmeria.localNotification;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.lorlatia.a.UnityActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationPluginTest {
    private final LocalNotificationPlugin plugin = new LocalNotificationPlugin();
    private Context context;
    private AlarmManager alarms;
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void launch() {
        context = Robolectric.buildActivity(UnityActivity.class).setup().get().getApplicationContext();
        alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        plugin.Init("LocalNotification");
        // Robolectric's player needs to be told what any data source holds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10_000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    /**
     * Returns the earliest scheduled alarm, or null once none is left.
     */
    private ShadowAlarmManager.ScheduledAlarm alarm() {
        return shadowOf(alarms).getNextScheduledAlarm();
    }

    private Notification fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
        // Sending queues the receiver; idling the main looper runs it before the notification is
        // looked up.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up under the id carried as PRIMARY_KEY; -1 stands in when the
        // extra is absent, so no notification is found.
        return shadowOf(manager).getNotification(shadowOf(alarm.operation).getSavedIntent().getIntExtra("PRIMARY_KEY", -1));
    }

    @Test
    public void alarmPostsNotificationThatOpensTheGame() throws Exception {
        plugin.sendNotification(1_900_000_000L, 7, "tick", "Title", "Body", "");
        ShadowAlarmManager.ScheduledAlarm alarm = alarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // Seconds become milliseconds: 1_900_000_000 × 1000 = 1_900_000_000_000.
        assertEquals(1_900_000_000_000L, alarm.triggerAtTime);

        Notification notification = fire(alarm);
        assertEquals("tick", notification.tickerText);
        assertEquals("Title", shadowOf(notification).getContentTitle());
        assertEquals("Body", shadowOf(notification).getContentText());
        assertEquals(context.getApplicationInfo().icon, notification.getSmallIcon().getResId());
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(UnityActivity.class.getName(), tap.getComponent().getClassName());
        // The extra value is matched exactly as spelled.
        assertEquals("alerm", tap.getStringExtra("event"));

        // An empty sound argument is expected to create no player.
        assertTrue(players.isEmpty());

        // Clearing by id cancels the alarm, so none is left scheduled.
        plugin.clearNotification(7);
        assertNull(alarm());
    }

    @Test
    public void shorterFormsChainTheirDefaults() {
        // With four arguments the title doubles as ticker and the sound falls back to "Default".
        plugin.sendNotification(100, 1, "Title", "Body");
        Intent four = shadowOf(alarm().operation).getSavedIntent();
        assertEquals("Title", four.getStringExtra("TICKER"));
        assertEquals("Body", four.getStringExtra("CONTENT_TEXT"));
        assertEquals("Default", four.getStringExtra("SOUND_PATH"));
        // Both alarms are due at 100, so the first is cleared to make alarm() return the second.
        plugin.clearNotification(1);

        // With one text it serves as ticker and title, the body is empty and the target class is
        // the package name plus ".UnityActivity".
        plugin.sendNotification(100, 2, "Message");
        Intent three = shadowOf(alarm().operation).getSavedIntent();
        assertEquals("Message", three.getStringExtra("TICKER"));
        assertEquals("Message", three.getStringExtra("CONTENT_TITLE"));
        assertEquals("", three.getStringExtra("CONTENT_TEXT"));
        assertEquals(context.getPackageName() + ".UnityActivity", three.getStringExtra("CLASS_NAME"));
    }

    @Test
    public void receiverPlaysTheSoundAsset() throws Exception {
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_NOTIFICATION, 3, 0);
        plugin.sendNotification(100, 3, "Title", "Body");
        long start = System.nanoTime();
        assertNotNull(fire(alarm()));
        // The clip lasts 10 s, so returning within 5 s shows the receiver starts playback without
        // waiting for it to end.
        assertTrue("the receiver waited for the clip", System.nanoTime() - start < 5_000_000_000L);
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        assertEquals(AudioManager.STREAM_NOTIFICATION, players.get(0).getTheAudioStreamType());
        // Idling 11 s, past the 10 s clip, lets completion release the player.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }

    @Test
    public void playStartsTheAssetOnceOnTheMusicStreamUnlessMuted() {
        // At the music stream's starting volume the player is prepared but not started; ASSERT
        // then fails the test on any call invalid for its state.
        plugin.play("Default");
        MediaPlayer muted = LocalNotificationPlugin.mMediaPlayer;
        assertEquals(ShadowMediaPlayer.State.INITIALIZED, shadowOf(muted).getState());
        shadowOf(muted).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);

        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        // With the music volume raised, play releases the earlier player and starts a new,
        // non-looping one on the music stream.
        plugin.play("Default");
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(muted).getState());
        MediaPlayer player = LocalNotificationPlugin.mMediaPlayer;
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        assertEquals(AudioManager.STREAM_MUSIC, shadowOf(player).getTheAudioStreamType());
        assertFalse(player.isLooping());

        // An asset that does not exist leaves the current player in place.
        plugin.play("missing.ogg");
        assertSame(player, LocalNotificationPlugin.mMediaPlayer);
        plugin.stop();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertNull(LocalNotificationPlugin.mMediaPlayer);
    }
}
