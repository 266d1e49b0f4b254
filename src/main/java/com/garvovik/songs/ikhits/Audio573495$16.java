package com.garvovik.songs.ikhits;

/*
 * Receives the stream metadata fetched for an audio item
 */
final class Audio573495$16 implements MetadataFetcher.Listener {
	final Audio573495 outer;
	final AudioItem item;

	Audio573495$16(Audio573495 paramAudio573495, AudioItem paramAudioItem) {
		outer = paramAudio573495;
		item = paramAudioItem;
	}

	@Override
	public final void onMetadata(StreamMetadata trackInfo) {
		// Passes the metadata on with the item it was requested for.
		Audio573495.access$3300(outer, item, trackInfo);
	}

	@Override
	public final void onError(String metadataFetchErrorMessage, int metadataFetchError) {
		// Only these two codes record the message; other errors are dropped.
		if ((metadataFetchError == -3) || (metadataFetchError == -1)) {
			outer.metadataError = metadataFetchErrorMessage;
		}
	}
}
