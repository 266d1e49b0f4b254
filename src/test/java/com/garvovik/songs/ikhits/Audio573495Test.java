/*
 * Runs the app's main screen on a Host and checks the listed tracks and the track info dialog.
 * start launches the activity, runs the Host until the playlist manager stores the given status,
 * and returns the list's items. click taps a track and waits out the progress dialog that is shown
 * while the track's info is fetched. ShadowMediaMetadataRetriever supplies each file's metadata,
 * or an exception, before a test clicks.
 */
package com.garvovik.songs.ikhits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio573495Test {
	/**
	 * Not final: the first test replaces it with a new Host, which clears the statics a process
	 * keeps, so the app starts again as in a new process.
	 */
	private Host host = new Host();
	private final String[] files = host.app.getResources().getStringArray(R.array.playlist_files);
	private final String[] titles = host.app.getResources().getStringArray(R.array.playlist_titles);
	private final String[] descriptions =
			host.app.getResources().getStringArray(R.array.playlist_descriptions);

	private List<Object> start(final PlaylistStatus done) throws Exception {
		final Audio573495 activity = host.launch();
		host.runUntil(() -> Audio573495_PlaylistManager.getStatus(activity) == done);
		List<Object> listed = new ArrayList<Object>();
		ListView list = Host.list(activity);
		for (int i = 0; i < list.getCount(); i++) {
			listed.add(list.getItemAtPosition(i));
		}
		return listed;
	}

	@Test
	public void theFirstStartSavesThePlaylistThatTheSecondLoads() throws Exception {
		// The first start is expected to end in SAVED. The second runs on a Host that cleared the
		// current playlist and is expected to end in FRESH. Both times the list shows the titles
		// in resource order.
		assertEquals(Arrays.asList((Object[]) titles), start(PlaylistStatus.SAVED));
		// The bound cache service made the app's cache file current.
		assertNotNull(AudioCacheService.getCacheMap(Audio573495.CACHE_FILE));
		host = new Host();
		assertEquals(Arrays.asList((Object[]) titles), start(PlaylistStatus.FRESH));
	}

	/**
	 * Clicks the track and waits until dialog 3, shown while its info is fetched, is removed.
	 */
	private AlertDialog click(Audio573495 activity, int position) throws Exception {
		final ShadowActivity screen = shadowOf(activity);
		final ListView list = Host.list(activity);
		host.runUntil(() -> list.getCount() == titles.length);
		list.performItemClick(null, position, position);
		assertTrue(screen.getDialogById(3) instanceof ProgressDialog);
		host.runUntil(() -> screen.getDialogById(3) == null);
		return (AlertDialog) screen.getDialogById(2);
	}

	@Test
	public void aTrackWithMetadataShowsItsInfo() throws Exception {
		// The shadow keys metadata by the track's file path, the source that the fetch reads.
		ShadowMediaMetadataRetriever.addMetadata(files[0], MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
		ShadowMediaMetadataRetriever.addMetadata(files[0], MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
		ShadowMediaMetadataRetriever.addMetadata(files[0], MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		Audio573495 activity = host.launch();
		// Track 1 is opened first, so track 0's info appears in a dialog that has already been
		// used once.
		click(activity, 1);
		// Dialog 2 is made anew for each track.
		AlertDialog info = click(activity, 0);
		assertTrue(info.isShowing());
		assertEquals(titles[0], shadowOf(info).getTitle());
		String message = shadowOf(info).getMessage().toString();
		for (String detail : new String[] { "The Artist", "The Album", "1999", descriptions[0] }) {
			assertTrue(message, message.contains(detail));
		}
	}

	@Test
	public void aTrackWithoutMetadataShowsItsOwnDetailsOrTheError() throws Exception {
		Audio573495 activity = host.launch();
		// Nothing was added for track 1, so the fetch finds no artist, album or year. The dialog
		// still shows the track's own title and description.
		AlertDialog info = click(activity, 1);
		assertTrue(info.isShowing());
		assertEquals(titles[1], shadowOf(info).getTitle());
		assertTrue(shadowOf(info).getMessage().toString().contains(descriptions[1]));
		info.dismiss();

		// When the source throws, the test expects a toast instead of a new dialog, so click
		// returns the same dismissed dialog 2.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(files[2]),
				new IllegalArgumentException("unreadable"));
		assertEquals(info, click(activity, 2));
		assertEquals(host.app.getString(R.string.unable_to_get_track_info),
				ShadowToast.getTextOfLatestToast());
	}
}
