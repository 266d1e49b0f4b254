package com.garvovik.songs.ikhits;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The cached audio items by key (the audio URI), in least recently used order. When it grows
 * past its capacity, the eldest items that are not permanent are dropped and their files
 * deleted. The saver reads it on a worker thread while the main thread changes it, so every
 * method that touches the items holds the map's lock.
 * <p>
 * File format (see write and read): UTF-8 text, one item a line, eldest first, with the fields
 * key, path, status name, progress and permanent separated by TAB.
 */
public class AudioCacheMap {
	/**
	 * Told about every file deleted because its item was trimmed.
	 */
	public interface FileDeleteListener {
		void onDelete (String key, String path, boolean deleted);
	}

	/**
	 * Shared placeholder; with capacity 0 it keeps nothing.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap (0, null);

	FileDeleteListener deleteListener;
	AudioCacheListener.StatusListener statusListener;

	private final int capacity;
	// access order: iteration starts at the least recently used item
	private final LinkedHashMap<String, CacheItem> items =
		new LinkedHashMap<String, CacheItem> (16, 0.75f, true);

	public AudioCacheMap (int capacity, FileDeleteListener deleteListener) {
		this.capacity = capacity;
		this.deleteListener = deleteListener;
	}

	/**
	 * The tracked item, or a new empty item when the key is not tracked.
	 */
	public synchronized CacheItem get (String key) {
		CacheItem item = items.get (key);
		return item != null ? item : CacheItem.empty();
	}

	public synchronized boolean isTracked (String key) {
		return items.containsKey (key);
	}

	/**
	 * True when the key is tracked and has a file path.
	 */
	public synchronized boolean hasCache (String key) {
		CacheItem item = items.get (key);
		return item != null && item.path.length() > 0;
	}

	/**
	 * The item's file path; "" when the key is not tracked.
	 */
	public synchronized String getFilePath (String key) {
		CacheItem item = items.get (key);
		return item != null ? item.path : "";
	}

	/**
	 * A stable, file-name-safe name for the key: the name-based UUID of its UTF-8 bytes.
	 */
	public String getCacheKey (String key) {
		return UUID.nameUUIDFromBytes (key.getBytes (StandardCharsets.UTF_8)).toString();
	}

	/**
	 * Directory of the downloaded files: "ikhits" in the public music directory.
	 */
	public String getCacheDirectory() {
		return new File (Environment.getExternalStoragePublicDirectory (Environment.DIRECTORY_MUSIC), "ikhits").getAbsolutePath();
	}

	/**
	 * The path the key's file is downloaded to.
	 */
	public String generateTempPath (String key) {
		return new File (getCacheDirectory(), getCacheKey (key)).getAbsolutePath();
	}

	/**
	 * Records the key with that file path, creating the item if needed.
	 */
	public synchronized void determineCacheRecord (String key, String path) {
		CacheItem item = items.get (key);
		if (item == null) {
			items.put (key, new CacheItem (key, path));
		} else {
			item.path = path;
		}
		trim();
	}

	/**
	 * Creates the item if needed. A new item or a changed status is reported to statusListener.
	 */
	public synchronized void setStatus (String key, CacheItem.Status status) {
		CacheItem item = items.get (key);
		boolean changed = false;
		if (item == null) {
			item = new CacheItem (key, "");
			items.put (key, item);
			changed = true;
		} else if (item.status != status) {
			changed = true;
		}
		if (changed) {
			item.status = status;
			if (statusListener != null)
				statusListener.onStatusChanged (key, status);
		}
		trim();
	}

	/**
	 * Only for a tracked key.
	 */
	public synchronized void setProgress (String key, int progress) {
		CacheItem item = items.get (key);
		if (item != null)
			item.progress = progress;
	}

	/**
	 * Only for a tracked key: sets the progress, then the status as setStatus does.
	 */
	public synchronized void setProgressStatus (String key, int progress, CacheItem.Status status) {
		CacheItem item = items.get (key);
		if (item != null) {
			item.progress = progress;
			setStatus (key, status);
		}
	}

	/**
	 * Only for a tracked key. Permanent items are never trimmed.
	 */
	public synchronized void setPermanent (String key, boolean permanent) {
		CacheItem item = items.get (key);
		if (item != null)
			item.permanent = permanent;
	}

	/**
	 * Puts copies of all of other's items into this map; other's item wins on the same key.
	 * The two locks are never held together: other's items are copied under its lock first.
	 */
	public void mergeFrom (AudioCacheMap other) {
		if (other == null || other == this)
			return;
		List<CacheItem> copies = new ArrayList<CacheItem>();
		synchronized (other) {
			for (CacheItem item : other.items.values()) {
				CacheItem copy = new CacheItem (item.key, item.path);
				copy.status = item.status;
				copy.progress = item.progress;
				copy.permanent = item.permanent;
				copies.add (copy);
			}
		}
		synchronized (this) {
			for (CacheItem copy : copies)
				items.put (copy.key, copy);
			trim();
		}
	}

	/**
	 * Drops the least recently used items that are not permanent until the map fits its
	 * capacity, deleting their files. Called with the lock held.
	 */
	private void trim() {
		if (items.size() <= capacity)
			return;
		List<CacheItem> removed = new ArrayList<CacheItem>();
		Iterator<CacheItem> it = items.values().iterator();
		while (items.size() > capacity && it.hasNext()) {
			CacheItem item = it.next();
			if (!item.permanent) {
				it.remove();
				removed.add (item);
			}
		}
		for (CacheItem item : removed) {
			if (item.path.length() > 0) {
				File file = new File (item.path);
				if (file.exists()) {
					boolean deleted = file.delete();
					if (deleteListener != null)
						deleteListener.onDelete (item.key, item.path, deleted);
				}
			}
		}
	}

	/**
	 * Writes the items, eldest first, in the map's file format. The stream is flushed, not closed.
	 */
	void write (OutputStream out) throws IOException {
		StringBuilder text = new StringBuilder();
		synchronized (this) {
			for (CacheItem item : items.values()) {
				text.append (item.key).append ('\t')
					.append (item.path).append ('\t')
					.append (item.status.name()).append ('\t')
					.append (item.progress).append ('\t')
					.append (item.permanent).append ('\n');
			}
		}
		Writer writer = new OutputStreamWriter (out, StandardCharsets.UTF_8);
		writer.write (text.toString());
		writer.flush();
	}

	/**
	 * Reads a map written by write. A line that cannot be parsed fails the whole read. The stream
	 * is not closed.
	 */
	static AudioCacheMap read (InputStream in, int capacity) throws IOException {
		AudioCacheMap map = new AudioCacheMap (capacity, null);
		BufferedReader reader = new BufferedReader (new InputStreamReader (in, StandardCharsets.UTF_8));
		String line;
		while ((line = reader.readLine()) != null) {
			String[] fields = line.split ("\t", -1);
			if (fields.length != 5)
				throw new IOException ("Bad cache line: " + line);
			CacheItem item = new CacheItem (fields[0], fields[1]);
			try {
				item.status = CacheItem.Status.valueOf (fields[2]);
				item.progress = Integer.parseInt (fields[3]);
			} catch (IllegalArgumentException e) {
				// also covers NumberFormatException
				throw new IOException ("Bad cache line: " + line, e);
			}
			item.permanent = Boolean.parseBoolean (fields[4]);
			map.items.put (item.key, item);
		}
		synchronized (map) {
			map.trim();
		}
		return map;
	}
}
