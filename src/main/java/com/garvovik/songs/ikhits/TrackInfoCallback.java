package com.garvovik.songs.ikhits;

/**
 * Receives the answer to a request for track info, on the main thread.
 */
interface TrackInfoCallback {
	void onTrackInfo(TrackInfo result);
}
