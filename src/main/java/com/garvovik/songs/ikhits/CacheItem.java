package com.garvovik.songs.ikhits;

/**
 * One tracked audio item: its key (the audio URI), the path of its cached file and its
 * download state.
 */
public class CacheItem {
	/**
	 * Download state of an item.
	 */
	public enum Status {
		READY,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR
	}

	public String key;
	/**
	 * Path of the cached file; "" if none.
	 */
	public String path;
	public Status status = Status.READY;
	public int progress;
	/**
	 * A permanent item is never dropped when the map is trimmed.
	 */
	public boolean permanent;

	public CacheItem (String key, String path) {
		this.key = key;
		this.path = path;
	}

	/**
	 * A fresh item with empty key and path, used where no item is tracked.
	 */
	static CacheItem empty() {
		return new CacheItem ("", "");
	}
}
