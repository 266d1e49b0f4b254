package com.garvovik.songs.ikhits;

/**
 * Keeps the playlist that playback is to use. The playlist manager hands it each playlist that it
 * loads or expands.
 */
public class AudioService {
	private static volatile Playlist playlist;

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}
}
