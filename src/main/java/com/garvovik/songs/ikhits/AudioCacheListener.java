package com.garvovik.songs.ikhits;

/**
 * Callbacks of the audio cache.
 */
public interface AudioCacheListener {
	/**
	 * Told whenever an item's status changes.
	 */
	interface StatusListener {
		void onStatusChanged (String key, CacheItem.Status status);
	}
}
