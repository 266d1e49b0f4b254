/*
 * Answers each request on the worker thread. It reads the FILENAME and MERGE_AND_DELETE extras,
 * checks the cancel flag, parses the file with AudioCacheMap.read and registers the result. Every
 * outcome goes out through broadcast as a local broadcast.
 */
package com.garvovik.songs.ikhits;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache map from an app file and registers it with AudioCacheService under the
 * file's name. Answers with LOADED, FILE_NOT_FOUND, ERROR or CANCELLED; every broadcast
 * carries FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
	/**
	 * Set by onDestroy on the main thread and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;

	public AudioCacheLoader() {
		super ("AudioCacheLoader");
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent (Intent intent) {
		String filename = intent.getStringExtra ("com.garvovik.songs.ikhits.extra.FILENAME");
		// Only echoed back in the reply; this service does not act on it.
		boolean mergeAndDelete = intent.getBooleanExtra ("com.garvovik.songs.ikhits.extra.MERGE_AND_DELETE", false);
		if (cancelled) {
			broadcast ("CANCELLED", filename, mergeAndDelete);
			return;
		}
		AudioCacheMap map;
		try (InputStream in = openFileInput (filename)) {
			// The map is trimmed to the service's cache size, so loading can delete the files of
			// dropped items that are not permanent.
			map = AudioCacheMap.read (in, AudioCacheService.getCacheSize());
		} catch (FileNotFoundException e) {
			broadcast ("FILE_NOT_FOUND", filename, mergeAndDelete);
			return;
		} catch (IOException e) {
			// A line that fails to parse arrives here too, as IOException.
			broadcast ("ERROR", filename, mergeAndDelete);
			return;
		}
		// Checked again after the read, so a load cancelled meanwhile never registers its map.
		if (cancelled) {
			broadcast ("CANCELLED", filename, mergeAndDelete);
		} else {
			AudioCacheService.putCacheMap (filename, map);
			broadcast ("LOADED", filename, mergeAndDelete);
		}
	}

	private void broadcast (String what, String filename, boolean mergeAndDelete) {
		Intent intent = new Intent ("com.garvovik.songs.ikhits.AudioCacheLoader.broadcast." + what);
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		intent.putExtra ("com.garvovik.songs.ikhits.extra.FILENAME", filename);
		intent.putExtra ("com.garvovik.songs.ikhits.extra.MERGE_AND_DELETE", mergeAndDelete);
		LocalBroadcastManager.getInstance (this).sendBroadcast (intent);
	}
}
