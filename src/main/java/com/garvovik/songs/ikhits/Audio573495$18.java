package com.garvovik.songs.ikhits;

/*
 * Shows the track info dialog with only the audio item's own details
 */
final class Audio573495$18 implements Runnable {
	final Audio573495 outer;
	final AudioItem item;

	Audio573495$18(Audio573495 paramAudio573495, AudioItem paramAudioItem) {
		outer = paramAudio573495;
		item = paramAudioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio573495.access$5300(outer);
		Audio573495.access$5500(outer);
		// Only title and description come from the item; every other field is blanked.
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoYear = "";
		outer.infoGenre = "";
		outer.infoDescription = item.description;
		Audio573495.access$5100(outer);
		outer.trackInfoShown = true;
		// Fields are set before showDialog(2) so it reads them.
		outer.showDialog(2);
	}
}
