/*
 * Schedules and cancels local notifications for Unity and plays sound assets. sendNotification
 * packs the texts and a sound asset path into an Intent for NotificationReceiver and sets a
 * wake-up alarm at a time given in Unix seconds. The index is the PendingIntent request code, so
 * scheduling again with the same index replaces the earlier alarm, and clearNotification cancels
 * by that index. play loads an asset into the static MediaPlayer on the music stream and releases
 * the previous player first.
 */
package jp.belmeria.localNotification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.util.Calendar;

import jp.belmeria.Log;

public class LocalNotificationPlugin {
    static final String TAG = "LocalNotificationPlugin";
    private String mGameObject;
    static int reachability;

    /**
     * Static, so one player is shared by all plugin instances; play stops and releases the previous
     * one before creating another.
     */
    static MediaPlayer mMediaPlayer;

    public void Init(String gameObject) {
        mGameObject = gameObject;
    }

    public void Destroy() {
    }

    // 通知送信
    public void sendNotification(long time, int index, String ticker, String title, String message, String sound) {
        Log.i(TAG, "SendNotificationStart");

        // 送信予約
        Context context = UnityPlayer.currentActivity.getApplicationContext();
        Intent intent = new Intent(context, NotificationReceiver.class);
        // The receiver starts this activity when the notification is tapped.
        String default_class_string = context.getPackageName() + ".UnityActivity";
        // The receiver calls isEmpty on this path, and an empty path makes it skip playback.
        if (sound == null) {
            sound = "";
        }

        intent.putExtra("PRIMARY_KEY", index);
        intent.putExtra("TICKER", ticker);
        intent.putExtra("CONTENT_TITLE", title);
        intent.putExtra("CONTENT_TEXT", message);
        intent.putExtra("SOUND_PATH", sound);
        intent.putExtra("CLASS_NAME", default_class_string);

        Calendar cal = Calendar.getInstance();
        Log.d(TAG, "set:" + time);
        // time is in seconds since the epoch; for example, 1000 becomes 1,000,000 ms, and the
        // Calendar hands the same value back below.
        cal.setTimeInMillis(time * 1000);//timeの単位は秒
        // FLAG_UPDATE_CURRENT keeps one PendingIntent per index and overwrites its extras with the
        // new texts.
        PendingIntent sender = PendingIntent.getBroadcast(context, index, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender);
    }

    public void sendNotification(long time, int index, String ticker, String title, String message) {
        // The title doubles as the ticker.
        sendNotification(time, index, ticker, title, message, "Default");
    }

    public void sendNotification(long time, int index, String title, String message) {
        sendNotification(time, index, title, title, message);
    }

    public void sendNotification(long time, int index, String message) {
        // Resolves to the five-String overload, so message becomes both ticker and title, the
        // content text is empty and the sound is "Default".
        sendNotification(time, index, message, message, "");
    }

    // 通知キャンセル
    public void clearNotification(int index) {
        Log.i("Unity", "ClearNotificationStart");

        // 送信キャンセル、もう流れちゃうときもある
        Context context = UnityPlayer.currentActivity.getApplicationContext();
        Intent intent = new Intent(context, NotificationReceiver.class);
        // The Intent has no extras, which does not matter because PendingIntent and alarm matching
        // ignore extras; only the index must equal the one used when scheduling.
        PendingIntent sender = PendingIntent.getBroadcast(context, index, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);
        // Also cancels the PendingIntent itself; an alarm that has already fired is not undone.
        sender.cancel();
    }

    public void play(String path) {
        Log.d(TAG, "paly: " + path);
        Context context = UnityPlayer.currentActivity.getApplicationContext();
        AssetFileDescriptor afd = null;
        try {
            AssetManager am = context.getAssets();
            // The asset is opened before stop, so a bad path returns and leaves the current sound
            // playing.
            afd = am.openFd(path);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        stop();

        mMediaPlayer = new MediaPlayer();
        try {
            mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // A failure in this block returns with an unprepared player left in mMediaPlayer,
            // which the next play or stop releases.
            afd.close();
        } catch (IllegalArgumentException e1) {
            e1.printStackTrace();
            return;
        } catch (SecurityException e1) {
            e1.printStackTrace();
            return;
        } catch (IllegalStateException e1) {
            e1.printStackTrace();
            return;
        } catch (IOException e1) {
            e1.printStackTrace();
            return;
        }
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int vol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // With music volume at 0, the player is never prepared or started, and it stays in
        // mMediaPlayer until released.
        if (vol != 0) {
            // streamの型の設定
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setLooping(false);

            // prepare（同期ロード）
            try {
                // Blocks the calling thread until the asset is decoded enough to play.
                mMediaPlayer.prepare();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                return;
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }

            mMediaPlayer.start();
        }
    }

    public void stop() {
        if (mMediaPlayer != null) {
            Log.d(TAG, "stop:");
            // release also stops, and unlike stop it is allowed before prepare, as after a muted play.
            mMediaPlayer.release();
            // Setting null lets a later stop or play skip the released player.
            mMediaPlayer = null;
        }
    }
}
