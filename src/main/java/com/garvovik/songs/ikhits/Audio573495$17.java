package com.garvovik.songs.ikhits;

/*
 * Executes when a response to a request for track info has been received
 */
final class Audio573495$17 implements TrackInfoCallback {
	final Audio573495 outer;
	final AudioItem item;

	Audio573495$17(Audio573495 paramAudio573495, AudioItem paramAudioItem) {
		outer = paramAudio573495;
		item = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		outer.removeDialog(3);
		Audio573495.access$5300(outer);
		outer.infoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year blank.
		if (result != null) {
			outer.infoArtist = result.artist;
			outer.infoAlbum = result.album;
			outer.infoYear = result.year;
		} else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoYear = "";
		}
		outer.infoGenre = "";
		outer.infoDescription = item.description;
		Audio573495.access$5100(outer);
		outer.trackInfoShown = true;
		Audio573495.access$5500(outer);
		// All fields are set first so dialog 2 is built from this item.
		outer.showDialog(2);
	}
}
