package com.garvovik.songs.ikhits;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered with AudioCacheService under a filename to the app file of
 * that name. Started as a foreground service. Answers with SAVED, ERROR or CANCELLED, each
 * carrying FILENAME.
 */
public class AudioCacheSaver extends IntentService {
	private static final int NOTIFICATION_ID = 2;

	private volatile boolean cancelled;

	public AudioCacheSaver() {
		super ("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// started with startForegroundService, so it must go to the foreground at once
		startForeground (NOTIFICATION_ID, foregroundNotification (this));
	}

	/**
	 * The notification of a cache worker in the foreground, on AudioCacheService's channel.
	 */
	static Notification foregroundNotification (Context context) {
		return new NotificationCompat.Builder (context, "audio_cache")
			.setContentTitle (context.getString (R.string.audio_manager_notification_channel))
			.setSmallIcon (android.R.drawable.stat_sys_download)
			.setOngoing (true)
			.build();
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent (Intent intent) {
		String filename = intent.getStringExtra ("com.garvovik.songs.ikhits.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCacheMap (filename);
		if (cancelled) {
			broadcast ("CANCELLED", filename);
		} else if (map == null) {
			broadcast ("ERROR", filename);
		} else {
			try (OutputStream out = openFileOutput (filename, MODE_PRIVATE)) {
				map.write (out);
			} catch (IOException e) {
				broadcast ("ERROR", filename);
				return;
			}
			broadcast ("SAVED", filename);
		}
	}

	private void broadcast (String what, String filename) {
		Intent intent = new Intent ("com.garvovik.songs.ikhits.AudioCacheSaver.broadcast." + what);
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		intent.putExtra ("com.garvovik.songs.ikhits.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance (this).sendBroadcast (intent);
	}
}
