package com.garvovik.songs.ikhits;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a track's metadata from its audio source with MediaMetadataRetriever. fetch blocks while
 * the source is read, so it is called off the main thread.
 */
final class MetadataFetcher {
	/**
	 * The source was read but holds no artist, album or year.
	 */
	static final int ERROR_NO_METADATA = -1;
	/**
	 * The source could not be read.
	 */
	static final int ERROR_UNREADABLE = -2;
	/**
	 * The track names no source.
	 */
	static final int ERROR_NO_SOURCE = -3;

	interface Listener {
		void onMetadata(StreamMetadata metadata);

		void onError(String message, int code);
	}

	private final String source;

	MetadataFetcher(String source) {
		this.source = source;
	}

	/**
	 * Calls exactly one of the listener's methods, and returns true when it was onMetadata.
	 */
	boolean fetch(Listener listener) {
		if ((source == null) || (source.length() == 0)) {
			listener.onError("No audio source", ERROR_NO_SOURCE);
			return false;
		}
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if (source.startsWith("http://") || source.startsWith("https://")) {
				retriever.setDataSource(source, new HashMap<String, String>());
			} else {
				retriever.setDataSource(source);
			}
			StreamMetadata metadata = new StreamMetadata(
					extract(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
					extract(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
					extract(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR));
			if ((metadata.artist + metadata.album + metadata.year).length() == 0) {
				listener.onError("No metadata in " + source, ERROR_NO_METADATA);
				return false;
			}
			listener.onMetadata(metadata);
			return true;
		} catch (RuntimeException e) {
			listener.onError(String.valueOf(e.getMessage()), ERROR_UNREADABLE);
			return false;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
			}
		}
	}

	private static String extract(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		return (value != null) ? value : "";
	}
}
