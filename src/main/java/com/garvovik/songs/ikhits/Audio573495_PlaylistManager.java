/*
 * Loads, expands and saves a playlist on the IntentService worker thread, driven by LOAD, EXPAND,
 * SAVE and CANCEL actions. Each step records a PlaylistStatus both in a volatile field and in
 * private shared preferences, so the static is* helpers can check progress from other components.
 * Results go out as local broadcasts carrying filename, playlist id or status extras. The loaded
 * or expanded playlist is kept in a static field that EXPAND and SAVE read, so those actions rely
 * on an earlier successful LOAD or a setCurrentPlaylist call. CANCEL is acted on in
 * onStartCommand, which sets flags that the worker checks after loading or expanding.
 */
package com.garvovik.songs.ikhits;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous requests (expressed as {@link Intent}
 * s) to load, expand or save a playlist in a background service.
 * <p>
 * Helper methods are provided for creating intents to start an instance of this IntentService and
 * pass it relevant parameters.
 * <p>
 * Broadcasts are sent to any interested receivers to ensure they are made aware of new playlists
 * being loaded or existing playlists being expanded or saved. Also sent when errors occur which
 * prevent loading, expanding or saving of a playlist.
 */
public class Audio573495_PlaylistManager extends IntentService {
	/**
	 * Static, so it is shared by every instance of the service and outlives any single one for as
	 * long as the process lives.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread, while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.FileStore playlistLoader;
	private volatile Playlist.Builder playlistExpander;
	/**
	 * Only ever set to true here, so once a CANCEL arrives it stays set for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;

	public Audio573495_PlaylistManager() {
		super("Audio573495_PlaylistManager");
	}

	/**
	 * A max age of 0 makes the load accept the stored playlist whatever its age; an intent without
	 * this extra instead gets the 24 hour default.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context,
				Audio573495_PlaylistManager.class);
		intent.putExtra("com.garvovik.songs.ikhits.PlaylistManager.extra.FILENAME", playlistFilename);
		intent.putExtra("com.garvovik.songs.ikhits.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
		return intent;
	}

	/**
	 * Returns null when the load is aborted, fails, is stale, is missing or cannot be read. On
	 * abort or a FAILED state the status is left as the caller set it (LOADING).
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
		playlistLoader = new Playlist.FileStore();
		Playlist playlist = null;
		try {
			long currentTime = System.currentTimeMillis();
			playlistLoader.load(this, playlistFilename); // Load the stored playlist
			if (!playlistLoader.isAborted()
					&& !(playlistLoader.state == Playlist.FileStore.State.FAILED)) {
				// Example: a playlist saved 30 hours ago with a 24 hour limit is STALE. A negative
				// age, meaning the saved time is later than now, also counts as stale.
				long ageMillis = currentTime - playlistLoader.savedAtMillis;
				if ((maxAgeMillis <= 0) || ((ageMillis >= 0l)
						&& (ageMillis <= maxAgeMillis))) { // Check if stored
															// playlist has
															// expired
					playlist = new Playlist(playlistLoader, this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Reads the persisted status, not the field, so it works from any context even when no service
	 * instance is running.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = context.getSharedPreferences(
				"com.garvovik.songs.ikhits.Audio573495.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			String statusName = (preferences.contains("STATUS") ? preferences.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()) : PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}

		return status;
	}

	public static String getActionPrefix() {
		return "com.garvovik.songs.ikhits.Audio573495.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
	 * error broadcast; only success returns early.
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename) {
		if ((playlist != null) && (playlistFilename != null)
				&& !(("").equals(playlistFilename))) {
			setStatus(PlaylistStatus.SAVING);
			// Reuses playlistLoader for saving, which is why onDestroy skips aborting it while the
			// status is SAVING.
			playlistLoader = new Playlist.FileStore(playlist);
			try {
				playlistLoader.save(this, playlistFilename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(playlistFilename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFilename, null);
	}

	private void setStatus(PlaylistStatus statusToSet) {
		status = statusToSet;
		// The field and the preference are written together, so broadcasts and the static helpers
		// report the same value.
		saveStatus("STATUS", statusToSet);
	}

	private void broadcastPlaylistSaved(String playlistFilename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.garvovik.songs.ikhits.PlaylistManager.extra.FILENAME", playlistFilename);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences preferences = getSharedPreferences(
				"com.garvovik.songs.ikhits.Audio573495.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously on the worker thread, so getStatus elsewhere sees
				// the new value once this returns.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status, so callers set the error status before broadcasting.
		broadcastIntent.putExtra("com.garvovik.songs.ikhits.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.garvovik.songs.ikhits.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.garvovik.songs.ikhits.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must exist before any intent is handled, since every broadcast goes through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Abort any load (unless saving) or expansion still in progress
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)
				&& ((playlistLoader.state == Playlist.FileStore.State.STARTED)
						|| (playlistLoader.state == Playlist.FileStore.State.IN_PROGRESS))) {
			// Loads are aborted by setting the state directly, while expansions go through
			// abort().
			playlistLoader.state = Playlist.FileStore.State.ABORTED;
		}
		if ((playlistExpander != null) && ((playlistExpander.state == Playlist.Builder.State.STARTED)
				|| (playlistExpander.state == Playlist.Builder.State.IN_PROGRESS))) {
			playlistExpander.abort();
		}

		super.onDestroy();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// LOADING is recorded before the filename check, so a missing filename overwrites it
			// with ERROR_LOADING.
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String playlistFilename = intent.getStringExtra("com.garvovik.songs.ikhits.PlaylistManager.extra.FILENAME");
				// Defaults to 24 hours when the extra is absent; createLoadIntent always passes 0.
				long maxAgeMillis = intent.getLongExtra("com.garvovik.songs.ikhits.PlaylistManager.extra.MAX_AGE_MILLISECS", 24l * 60l * 60l * 1000l);
				if ((playlistFilename == null) || ("").equals(playlistFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
					return;
				}
				Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillis);
				// Checked after the load returns, so a cancelled run reports CANCELLED_LOADING
				// even if a playlist came back. An aborted expander from an earlier EXPAND counts
				// too.
				if (cancelled || ((playlistLoader != null)
						&& (playlistLoader.isAborted()))
						|| ((playlistExpander != null) && playlistExpander.isAborted())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFilename, null);
					return;
				}
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix()
							+ "broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The shared playlist is replaced only when a load succeeds.
					currentPlaylist = playlist;
					broadcastIntent.putExtra("com.garvovik.songs.ikhits.PlaylistManager.extra.FILENAME",
							playlistFilename);
					broadcastIntent.putExtra("com.garvovik.songs.ikhits.PlaylistManager.extra.PLAYLIST_ID",
							playlist.id);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix()
							+ "broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Tells receivers why nothing loaded: STALE, NOT_FOUND, ERROR_LOADING, or
					// still LOADING when the store ended in FAILED.
					broadcastIntent.putExtra("com.garvovik.songs.ikhits.PlaylistManager.extra.STATUS",
							status.name());
					broadcastIntent.putExtra("com.garvovik.songs.ikhits.PlaylistManager.extra.FILENAME",
							playlistFilename);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				Playlist expandedPlaylist = null;
				if (playlist != null) {
					String playlistId = playlist.id;
					Resources resources;
					int filesResId;
					int titlesResId;
					int descriptionsResId;
					int trackTypesResId;
					String playlistFilename;
					boolean saveAfterExpanding;

					filesResId = intent.getIntExtra("com.garvovik.songs.ikhits.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResId = intent.getIntExtra("com.garvovik.songs.ikhits.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResId = intent.getIntExtra("com.garvovik.songs.ikhits.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesResId = intent.getIntExtra("com.garvovik.songs.ikhits.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					playlistFilename = intent.getStringExtra("com.garvovik.songs.ikhits.PlaylistManager.extra.FILENAME");
					// Saving needs both the flag and a non-empty filename. A null filename passes
					// this test, and savePlaylist then turns it into ERROR_SAVING.
					saveAfterExpanding = (!("").equals(playlistFilename)
							&& intent.getBooleanExtra(
									"com.garvovik.songs.ikhits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else {
						resources = getResources();
						if (resources != null) {
							// The expanded playlist keeps the original id and name. Its tracks
							// come from four parallel string arrays looked up by the resource ids
							// in the intent.
							playlistExpander = new Playlist.Builder(playlist.id,
									playlist.name);
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources
									.getStringArray(titlesResId);
							String[] descriptions = resources
									.getStringArray(descriptionsResId);
							String[] trackTypes = resources
									.getStringArray(trackTypesResId);
							playlistExpander.description = playlist.description;
							playlistExpander.category = playlist.category;
							playlistExpander.artwork = playlist.artwork;
							playlistExpander.source = playlist.source;
							expandedPlaylist = playlistExpander
									.addTracks(files, titles, descriptions, trackTypes)
									.build();
						}
					}
					if ((playlistExpander != null) && playlistExpander.isAborted()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the shared playlist is replaced and the
						// broadcast is sent.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction(getActionPrefix()
										+ "broadcast.PLAYLIST_EXPANDED");
						broadcastIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(
								"com.garvovik.songs.ikhits.PlaylistManager.extra.PLAYLIST_ID",
								expandedPlaylist.id);
						localBroadcastManager.sendBroadcast(broadcastIntent);
						// Saving moves the status on to SAVING and then SAVED or ERROR_SAVING, so
						// EXPANDED is not the final stored status in this case.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist,
									playlistFilename);
							return;
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				return;
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
						intent.getStringExtra("com.garvovik.songs.ikhits.PlaylistManager.extra.FILENAME"));
				return;
			}
			// CANCEL does nothing on the worker thread; its effect comes from onStartCommand.
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				return;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so it can abort a load or expansion
		// the worker is busy with. stopSelf then asks for the service to stop, which leads to
		// onDestroy.
		if ((intent != null)
				&& ((getActionPrefix() + "action.CANCEL").equals(intent.getAction()))) {
			cancelled = true;
			if (playlistLoader != null) {
				// Abort any load in progress
				playlistLoader.state = Playlist.FileStore.State.ABORTED;
			}
			if (playlistExpander != null) {
				playlistExpander.abort();
			}
			stopSelf();
		}

		// The CANCEL intent is still queued by the superclass, and onHandleIntent simply returns
		// for it.
		return super.onStartCommand(intent, flags, startId);
	}
}
