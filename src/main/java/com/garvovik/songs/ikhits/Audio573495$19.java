package com.garvovik.songs.ikhits;

import android.widget.Toast;

final class Audio573495$19 implements Runnable {
	final Audio573495 outer;

	Audio573495$19(Audio573495 paramAudio573495) {
		outer = paramAudio573495;
	}

	@Override
	public final void run() {
		// Closes dialog 3 first; the toast's 1 is Toast.LENGTH_LONG.
		outer.removeDialog(3);
		// Post an error message
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
