package com.garvovik.songs.ikhits;

/**
 * The details of a track that the track info dialog shows beside the track's own.
 */
public class TrackInfo {
	final String artist;
	final String album;
	final String year;

	TrackInfo(StreamMetadata metadata) {
		artist = metadata.artist;
		album = metadata.album;
		year = metadata.year;
	}
}
