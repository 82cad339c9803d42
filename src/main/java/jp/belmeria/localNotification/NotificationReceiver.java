/*
 * Handles the alarm broadcast set by the plugin: it reads the texts from the Intent extras, posts
 * a notification with the app icon under the PRIMARY_KEY id, then plays the named sound asset on
 * the notification stream. Tapping the notification starts the activity named in CLASS_NAME with
 * an event extra. The sound is skipped when its path is empty or notification volume is 0;
 * otherwise goAsync keeps the broadcast open until playback completes and the player is released.
 */
package jp.belmeria.localNotification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.io.IOException;

import jp.belmeria.Log;

public class NotificationReceiver extends BroadcastReceiver {
	static final String TAG = "NotificationReceiver";
	@Override
	public void onReceive(Context context, Intent intent) {
		// The same number is the notification id below, so a later alarm with the same index
		// replaces a notification still on screen.
		int primaryKey = intent.getIntExtra("PRIMARY_KEY", 0);
		String ticker = intent.getStringExtra("TICKER");
		String contentTitle = intent.getStringExtra("CONTENT_TITLE");
		String contentText = intent.getStringExtra("CONTENT_TEXT");
		String sound_asset = intent.getStringExtra("SOUND_PATH");
		String default_class_string = intent.getStringExtra("CLASS_NAME");

		// Replaced by tapPendingIntent before build, so only the later content intent takes
		// effect.
		PendingIntent contentIntent = PendingIntent.getActivity(
				context, 
				0, 
				intent, 
				PendingIntent.FLAG_CANCEL_CURRENT);
		// 設定情報から、アイコンを取得
		final PackageManager packageManager = context.getPackageManager();
		ApplicationInfo appInfo = null;
		try {
			appInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// Without the app info, no notification is posted and no sound plays.
			return;
		}
		int iconResource = appInfo.icon;

		//とりあえず、プロジェクトで設定されているアイコンを表示することにする
		Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), iconResource);

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Android 8 and later drop a notification without a channel. The channel has no sound of
		// its own, since the sound asset is played below.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The channel id is TAG, the same id passed to the builder; the channel name is the
			// app label.
			NotificationChannel channel = new NotificationChannel(TAG, appInfo.loadLabel(packageManager), NotificationManager.IMPORTANCE_DEFAULT);
			channel.setSound(null, null);
			channel.enableVibration(true);
			channel.enableLights(true);
			notificationManager.createNotificationChannel(channel);
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, TAG);

		//builderにセットしていく
		builder.setContentIntent(contentIntent); //押した時のPendingIntent
		builder.setTicker(ticker); //通知がきたときにステータスバーに表示される
		builder.setSmallIcon(iconResource); //アイコン設定、これが無いと表示されない
		builder.setContentTitle(contentTitle); //通知バーを引っ張った時に出てくる
		builder.setContentText(contentText); //通知バーを引っ張った時に出てくる
		builder.setLargeIcon(largeIcon);
		builder.setWhen(System.currentTimeMillis()); //通知がきた時間
		builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS); //ライト、サウンド、バイブをなるようにできる
		builder.setAutoCancel(true); //通知がきたけど消すってときに重要！ (setFlagのAUTO_CANCELと同じこと)

		// ユーザータップ時にアクティビティを起動
		Intent tapIntent = new Intent();
		// setClassName with a Context looks up the class in this app's own package.
		tapIntent.setClassName(context, default_class_string);
		tapIntent.putExtra("event", "alerm");
		// Request code 0 with the same target and the same constant extra, so all notifications
		// can share this PendingIntent.
		PendingIntent tapPendingIntent = PendingIntent.getActivity(context, 0, tapIntent, 0);
		builder.setContentIntent(tapPendingIntent);
		Notification notify = builder.build();

		// Notifyを投げる
		notificationManager.notify(primaryKey, notify);

        // An empty path means no sound; the notification has already been posted.
        if( sound_asset.isEmpty() ) {
            return;
        }

		// sound再生
		AssetFileDescriptor afd = null;
		try {
			AssetManager am = context.getAssets();
			// The path is relative to the APK assets root, e.g. the value the plugin passed as
			// sound.
			afd = am.openFd(sound_asset);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}

		MediaPlayer mp = new MediaPlayer();
		try {
			mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			afd.close();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return;
		} catch (SecurityException e) {
			e.printStackTrace();
			return;
		} catch (IllegalStateException e) {
			e.printStackTrace();
			return;
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		int vol = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
		// At volume 0 the player is released at once and nothing plays.
		if (vol != 0) {
			// streamの型の設定
			mp.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
			mp.setLooping(false);

			// prepare（同期ロード）
			try {
				// A synchronous prepare on the thread that called onReceive.
				mp.prepare();
			} catch (IllegalStateException e) {
				e.printStackTrace();
				return;
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}

			// Length in milliseconds, used only for the log line.
			int dulation = mp.getDuration();

			Log.d(TAG, "play start:" + dulation);
			// The broadcast stays open until the clip ends, without blocking the main thread.
			final PendingResult pendingResult = goAsync();
			// The completion callback both releases the player and finishes the pending result; if
			// finish were skipped, the broadcast would stay open.
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer player) {
					Log.d(TAG, "play end");
					player.release();
					pendingResult.finish();
				}
			});
			mp.start();
		} else {
			mp.release();
		}
	}
}
