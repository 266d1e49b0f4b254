package com.garvovik.songs.ikhits;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's main screen. It lists the current playlist's tracks, loading the saved playlist or
 * expanding the app's own, and shows a track's info when one is chosen: dialog 3 while the info
 * is fetched, then dialog 2 with it.
 */
public class Audio573495 extends Activity implements AdapterView.OnItemClickListener {
	static final String PLAYLIST_FILE = "playlist.dat";
	static final String CACHE_FILE = "audio.cache";
	static final String PLAYLIST_ID = "ikhits";

	/**
	 * Set on the fetching thread when the track has no metadata to read; the track's own details
	 * are shown then.
	 */
	volatile String metadataError;
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoYear;
	String infoGenre;
	String infoDescription;
	boolean trackInfoShown;
	private String trackInfoText;
	private List<AudioItem> tracks = new ArrayList<AudioItem>();
	private ArrayAdapter<String> titles;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Expands the app's playlist when none was loaded, and lists the one that was loaded or
	 * expanded.
	 */
	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ((Audio573495_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED")
					.equals(intent.getAction())) {
				expandPlaylist();
			} else {
				showPlaylist();
			}
		}
	};

	/**
	 * Makes the app's cache file the current one of the bound cache service.
	 */
	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		@SuppressWarnings("unchecked")
		public void onServiceConnected(ComponentName name, IBinder binder) {
			((ServiceBinder<AudioCacheService>) binder).getService().selectCache(CACHE_FILE, false);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ListView list = new ListView(this);
		titles = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		list.setAdapter(titles);
		list.setOnItemClickListener(this);
		setContentView(list);
		String prefix = Audio573495_PlaylistManager.getActionPrefix();
		IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
		filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
		filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		broadcastManager.registerReceiver(playlistReceiver, filter);
		showPlaylist();
		startService(Audio573495_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
		Intent cacheIntent = new Intent("com.garvovik.songs.ikhits.AudioCache.action.START", null,
				this, AudioCacheService.class);
		startService(cacheIntent);
		bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		broadcastManager.unregisterReceiver(playlistReceiver);
		unbindService(cacheConnection);
		super.onDestroy();
	}

	/**
	 * Makes the app's playlist current and has the manager fill it from the playlist arrays and
	 * save it, so that the next start loads it.
	 */
	private void expandPlaylist() {
		Audio573495_PlaylistManager.setCurrentPlaylist(new Playlist.Builder(PLAYLIST_ID,
				getString(R.string.app_name)).build());
		String extra = "com.garvovik.songs.ikhits.PlaylistManager.extra.";
		Intent expand = new Intent(Audio573495_PlaylistManager.getActionPrefix() + "action.EXPAND",
				null, this, Audio573495_PlaylistManager.class);
		expand.putExtra(extra + "FILES_RES_ID", R.array.playlist_files);
		expand.putExtra(extra + "TITLES_RES_ID", R.array.playlist_titles);
		expand.putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
		expand.putExtra(extra + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
		expand.putExtra(extra + "FILENAME", PLAYLIST_FILE);
		expand.putExtra(extra + "SAVE_AFTER_EXPANDING", true);
		startService(expand);
	}

	private void showPlaylist() {
		Playlist playlist = Audio573495_PlaylistManager.getCurrentPlaylist();
		tracks = (playlist != null) ? playlist.tracks : new ArrayList<AudioItem>();
		titles.clear();
		for (AudioItem track : tracks) {
			titles.add(track.title);
		}
	}

	/**
	 * Asks for the chosen track's info. The metadata is fetched on another thread; without it the
	 * track's own details (ShowItemDetails) or, when it could not be read, the error toast
	 * (ShowInfoError) follow.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final AudioItem item = tracks.get(position);
		showDialog(3);
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (!new MetadataFetcher(item.file).fetch(new MetadataListener(Audio573495.this, item))) {
					runOnUiThread((metadataError != null) ? new ShowItemDetails(Audio573495.this, item)
							: new ShowInfoError(Audio573495.this));
				}
			}
		}).start();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 3) {
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.fetching_track_info));
			progress.setIndeterminate(true);
			return progress;
		} else if (id == 2) {
			return new AlertDialog.Builder(this).setTitle(infoTitle).setMessage(trackInfoText)
					.setPositiveButton(android.R.string.ok, null).create();
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Answers the track info request with the fetched metadata, on the main thread.
	 */
	static void answerTrackInfo(final Audio573495 outer, final AudioItem item, StreamMetadata metadata) {
		final TrackInfo info = new TrackInfo(metadata);
		outer.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new TrackInfoHandler(outer, item).onTrackInfo(info);
			}
		});
	}

	/**
	 * Makes the text of dialog 2 from the info fields.
	 */
	static void makeTrackInfoText(Audio573495 outer) {
		outer.trackInfoText = outer.getString(R.string.track_info, outer.infoArtist,
				outer.infoAlbum, outer.infoYear, outer.infoGenre, outer.infoDescription);
	}

	/**
	 * The fetch's error has been answered.
	 */
	static void clearMetadataError(Audio573495 outer) {
		outer.metadataError = null;
	}

	/**
	 * Drops the dialog 2 of an earlier track, so that showDialog(2) makes it anew.
	 */
	static void removeTrackInfoDialog(Audio573495 outer) {
		outer.removeDialog(2);
	}

	/*
	 * Receives the stream metadata fetched for an audio item
	 */
	static final class MetadataListener implements MetadataFetcher.Listener {
		final Audio573495 outer;
		final AudioItem item;

		MetadataListener(Audio573495 outer, AudioItem item) {
			this.outer = outer;
			this.item = item;
		}

		@Override
		public final void onMetadata(StreamMetadata metadata) {
			// Passes the metadata on with the item it was requested for.
			answerTrackInfo(outer, item, metadata);
		}

		@Override
		public final void onError(String metadataFetchErrorMessage, int metadataFetchError) {
			// Only these two codes record the message; other errors are dropped.
			if ((metadataFetchError == MetadataFetcher.ERROR_NO_SOURCE)
					|| (metadataFetchError == MetadataFetcher.ERROR_NO_METADATA)) {
				outer.metadataError = metadataFetchErrorMessage;
			}
		}
	}

	/*
	 * Executes when a response to a request for track info has been received
	 */
	static final class TrackInfoHandler implements TrackInfoCallback {
		final Audio573495 outer;
		final AudioItem item;

		TrackInfoHandler(Audio573495 outer, AudioItem item) {
			this.outer = outer;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo result) {
			outer.removeDialog(3);
			clearMetadataError(outer);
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
			makeTrackInfoText(outer);
			outer.trackInfoShown = true;
			removeTrackInfoDialog(outer);
			// All fields are set first so dialog 2 is built from this item.
			outer.showDialog(2);
		}
	}

	/*
	 * Shows the track info dialog with only the audio item's own details
	 */
	static final class ShowItemDetails implements Runnable {
		final Audio573495 outer;
		final AudioItem item;

		ShowItemDetails(Audio573495 outer, AudioItem item) {
			this.outer = outer;
			this.item = item;
		}

		@Override
		public final void run() {
			outer.removeDialog(3);
			clearMetadataError(outer);
			removeTrackInfoDialog(outer);
			// Only title and description come from the item; every other field is blanked.
			outer.infoTitle = item.title;
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoYear = "";
			outer.infoGenre = "";
			outer.infoDescription = item.description;
			makeTrackInfoText(outer);
			outer.trackInfoShown = true;
			// Fields are set before showDialog(2) so it reads them.
			outer.showDialog(2);
		}
	}

	static final class ShowInfoError implements Runnable {
		final Audio573495 outer;

		ShowInfoError(Audio573495 outer) {
			this.outer = outer;
		}

		@Override
		public final void run() {
			// Closes dialog 3 first.
			outer.removeDialog(3);
			// Post an error message
			Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
