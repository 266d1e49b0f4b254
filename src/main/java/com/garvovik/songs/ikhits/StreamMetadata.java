package com.garvovik.songs.ikhits;

/**
 * The metadata read from a track's audio source. A value the source lacks is empty.
 */
public class StreamMetadata {
	final String artist;
	final String album;
	final String year;

	StreamMetadata(String artist, String album, String year) {
		this.artist = artist;
		this.album = album;
		this.year = year;
	}
}
