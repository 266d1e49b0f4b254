package com.garvovik.songs.ikhits;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in a cache file other than the current one: marks the key
 * downloaded and permanent in that file's map and writes the map back. Started as a
 * foreground service. Answers with SAVED (carrying all the request's extras), ERROR or
 * CANCELLED (carrying KEY).
 */
public class AudioCacheUpdater extends IntentService {
	private static final int NOTIFICATION_ID = 3;

	private volatile boolean cancelled;

	public AudioCacheUpdater() {
		super ("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// started with startForegroundService, so it must go to the foreground at once
		startForeground (NOTIFICATION_ID, AudioCacheSaver.foregroundNotification (this));
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent (Intent intent) {
		if (!"com.garvovik.songs.ikhits.AudioCacheUpdater.action.SET_DOWNLOADED".equals (intent.getAction()))
			return;
		String filename = intent.getStringExtra ("com.garvovik.songs.ikhits.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra ("com.garvovik.songs.ikhits.extra.KEY");
		String path = intent.getStringExtra ("com.garvovik.songs.ikhits.extra.PATH");
		if (cancelled) {
			broadcastKey ("CANCELLED", key);
			return;
		}
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap (filename);
			if (map == null) {
				try (InputStream in = openFileInput (filename)) {
					map = AudioCacheMap.read (in, AudioCacheService.getCacheSize());
				} catch (FileNotFoundException e) {
					// no file yet: start from an empty map
					map = new AudioCacheMap (AudioCacheService.getCacheSize(), null);
				}
				AudioCacheService.putCacheMap (filename, map);
			}
			map.determineCacheRecord (key, path);
			map.setPermanent (key, true);
			map.setStatus (key, CacheItem.Status.DOWNLOADED);
			try (OutputStream out = openFileOutput (filename, MODE_PRIVATE)) {
				map.write (out);
			}
		} catch (IOException e) {
			broadcastKey ("ERROR", key);
			return;
		}
		Intent saved = new Intent ("com.garvovik.songs.ikhits.AudioCacheUpdater.broadcast.SAVED");
		saved.addCategory (Intent.CATEGORY_DEFAULT);
		// KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT come from the request
		saved.putExtras (intent);
		LocalBroadcastManager.getInstance (this).sendBroadcast (saved);
	}

	private void broadcastKey (String what, String key) {
		Intent intent = new Intent ("com.garvovik.songs.ikhits.AudioCacheUpdater.broadcast." + what);
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		intent.putExtra ("com.garvovik.songs.ikhits.extra.KEY", key);
		LocalBroadcastManager.getInstance (this).sendBroadcast (intent);
	}
}
