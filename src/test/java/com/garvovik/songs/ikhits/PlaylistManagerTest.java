/*
 * Drives the playlist manager service through its intents on a Host and checks its broadcasts and
 * the status it stores. request builds an action intent naming a file, run starts it and runs the
 * Host until a broadcast with the given suffix arrives, and status reads the stored status back.
 * expand sets an empty Hits playlist as current and asks the manager to fill it from the four
 * resource arrays and save it. It then checks that AudioService holds that same playlist.
 */
package com.garvovik.songs.ikhits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final String PREFIX = Audio573495_PlaylistManager.getActionPrefix();
	private static final String EXTRA = "com.garvovik.songs.ikhits.PlaylistManager.extra.";
	/**
	 * Fields initialize in order: the Host clears the broadcast manager before record registers
	 * its receiver on the new one.
	 */
	private final Host host = new Host();
	private final List<Intent> broadcasts = host.record(PREFIX + "broadcast.PLAYLIST_LOADED",
			PREFIX + "broadcast.PLAYLIST_NOT_LOADED", PREFIX + "broadcast.PLAYLIST_EXPANDED",
			PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");

	private Intent request(String action, String filename) {
		return new Intent(PREFIX + "action." + action, null, host.app,
				Audio573495_PlaylistManager.class).putExtra(EXTRA + "FILENAME", filename);
	}

	private Intent run(Intent request, final String broadcast) throws Exception {
		broadcasts.clear();
		host.app.startService(request);
		host.runUntil(() -> Host.find(broadcasts, broadcast) != null);
		return Host.find(broadcasts, broadcast);
	}

	private PlaylistStatus status() {
		return Audio573495_PlaylistManager.getStatus(host.app);
	}

	private void expand(String filename) throws Exception {
		// A current playlist is set first. The later EXPAND requests run with none and without
		// resource ids, and they report ERROR_EXPANDING.
		Audio573495_PlaylistManager.setCurrentPlaylist(new Playlist.Builder("hits", "Hits").build());
		Intent expand = request("EXPAND", filename)
				.putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		assertEquals("hits", run(expand, "PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
		// The very object that the manager holds as current is expected in AudioService's static
		// field.
		assertSame(Audio573495_PlaylistManager.getCurrentPlaylist(),
				ReflectionHelpers.getStaticField(AudioService.class, "playlist"));
	}

	@Test
	public void expandSavesAPlaylistThatLoadReadsBack() throws Exception {
		expand("hits.dat");
		assertEquals("hits.dat", Host.find(broadcasts, "PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
		assertEquals(PlaylistStatus.SAVED, status());

		// With the current playlist cleared, the tracks can only come back from the file.
		Audio573495_PlaylistManager.setCurrentPlaylist(null);
		Intent loaded = run(Audio573495_PlaylistManager.createLoadIntent(host.app, "hits.dat"),
				"PLAYLIST_LOADED");
		assertEquals("hits", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(PlaylistStatus.FRESH, status());
		Playlist playlist = Audio573495_PlaylistManager.getCurrentPlaylist();
		String[] titles = host.app.getResources().getStringArray(R.array.playlist_titles);
		assertEquals(titles.length, playlist.tracks.size());
		assertEquals(titles[1], playlist.tracks.get(1).title);

		Thread.sleep(5);
		// The 5 ms pause makes the saved file older than the 1 ms maximum age, so the load is
		// refused with STALE.
		Intent old = run(request("LOAD", "hits.dat").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L),
				"PLAYLIST_NOT_LOADED");
		assertEquals("STALE", old.getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void saveWritesTheCurrentPlaylistToTheNamedFile() throws Exception {
		expand("first.dat");
		assertEquals("second.dat", run(request("SAVE", "second.dat"), "PLAYLIST_SAVED")
				.getStringExtra(EXTRA + "FILENAME"));
		assertEquals(PlaylistStatus.SAVED, status());
		Audio573495_PlaylistManager.setCurrentPlaylist(null);
		run(Audio573495_PlaylistManager.createLoadIntent(host.app, "second.dat"), "PLAYLIST_LOADED");
		// The copy saved under the second name holds all three tracks from the resource arrays.
		assertEquals(3, Audio573495_PlaylistManager.getCurrentPlaylist().tracks.size());
	}

	@Test
	public void failuresReportTheirStatus() throws Exception {
		Intent missing = run(Audio573495_PlaylistManager.createLoadIntent(host.app, "none.dat"),
				"PLAYLIST_NOT_LOADED");
		assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

		// A file that is no playlist fails the load and leaves the status LOADING.
		FileOutputStream out = host.app.openFileOutput("bad.dat", 0);
		out.write("not a playlist".getBytes());
		out.close();
		Intent bad = run(Audio573495_PlaylistManager.createLoadIntent(host.app, "bad.dat"),
				"PLAYLIST_NOT_LOADED");
		assertEquals("LOADING", bad.getStringExtra(EXTRA + "STATUS"));

		assertEquals("ERROR_EXPANDING", run(request("EXPAND", "x.dat"), "broadcast.ERROR")
				.getStringExtra(EXTRA + "STATUS"));
		// An empty filename makes SAVE report ERROR_SAVING.
		assertEquals("ERROR_SAVING", run(request("SAVE", ""), "broadcast.ERROR")
				.getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void cancelStopsALoad() throws Exception {
		expand("hits.dat");
		broadcasts.clear();
		Audio573495_PlaylistManager.setCurrentPlaylist(null);
		// A controller built here instead of through the Host lets the test decide when the worker
		// looper runs.
		ServiceController<Audio573495_PlaylistManager> manager =
				Robolectric.buildService(Audio573495_PlaylistManager.class).create();
		// mServiceLooper is IntentService's worker looper. Pausing it queues the load without
		// running it.
		Looper worker = ReflectionHelpers.getField(manager.get(), "mServiceLooper");
		// The load waits on the worker while the cancel arrives on the main thread.
		shadowOf(worker).pause();
		manager.withIntent(Audio573495_PlaylistManager.createLoadIntent(host.app, "hits.dat"))
				.startCommand(0, 1);
		// CANCEL is delivered while the load is still queued, so once the worker runs, the load
		// ends cancelled.
		manager.withIntent(request("CANCEL", null)).startCommand(0, 2);
		shadowOf(worker).unPause();
		shadowOf(worker).idle();
		shadowOf(Looper.getMainLooper()).idle();
		// Only an ERROR broadcast is expected, and no playlist is installed.
		assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
		assertEquals(Arrays.asList(PREFIX + "broadcast.ERROR"), Arrays.asList(broadcasts.get(0).getAction()));
		assertNull(Audio573495_PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void statusQueriesReadTheStoredStatus() throws Exception {
		Audio573495_PlaylistManager.setCurrentPlaylist(null);
		// A failed EXPAND leaves a status that counts as neither loading nor expanding.
		run(request("EXPAND", "x.dat"), "broadcast.ERROR");
		assertFalse(Audio573495_PlaylistManager.isLoadingOrExpanding(host.app));
		// The status is stored by name under STATUS in these preferences, so writing a name drives
		// the queries. EXPANDING satisfies all three queries, while SAVING satisfies only
		// isSavingOrExpanding.
		host.app.getSharedPreferences("com.garvovik.songs.ikhits.Audio573495.PlaylistManager", 0)
				.edit().putString("STATUS", "EXPANDING").commit();
		assertTrue(Audio573495_PlaylistManager.isExpanding(host.app));
		assertTrue(Audio573495_PlaylistManager.isLoadingOrExpanding(host.app));
		assertTrue(Audio573495_PlaylistManager.isSavingOrExpanding(host.app));
		host.app.getSharedPreferences("com.garvovik.songs.ikhits.Audio573495.PlaylistManager", 0)
				.edit().putString("STATUS", "SAVING").commit();
		assertFalse(Audio573495_PlaylistManager.isExpanding(host.app));
		assertFalse(Audio573495_PlaylistManager.isLoadingOrExpanding(host.app));
		assertTrue(Audio573495_PlaylistManager.isSavingOrExpanding(host.app));
	}
}
