package com.garvovik.songs.ikhits;

/**
 * One track of a playlist: its audio file, title, description and track type.
 */
public class AudioItem {
	final String file;
	final String title;
	final String description;
	final String trackType;

	AudioItem(String file, String title, String description, String trackType) {
		this.file = file;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}
}
