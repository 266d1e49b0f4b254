package com.garvovik.songs.ikhits;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UTFDataFormatException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its details and its tracks. A {@link FileStore} loads and saves it, and a
 * {@link Builder} makes it when the playlist is expanded.
 */
public class Playlist {
	final String id;
	final String name;
	final String description;
	final String category;
	final String artwork;
	final String source;
	final List<AudioItem> tracks;

	/**
	 * Makes the playlist from a finished load. The context is not needed for that.
	 */
	Playlist(FileStore store, Context context) {
		this(store.id, store.name, store.description, store.category, store.artwork,
				store.source, store.tracks);
	}

	private Playlist(String id, String name, String description, String category,
			String artwork, String source, List<AudioItem> tracks) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.category = category;
		this.artwork = artwork;
		this.source = source;
		this.tracks = Collections.unmodifiableList(new ArrayList<AudioItem>(tracks));
	}

	/**
	 * The playlist's app file. The state is set to ABORTED from the main thread while load runs
	 * on a worker thread, so load checks it before each track.
	 */
	static class FileStore {
		enum State {
			STARTED, IN_PROGRESS, COMPLETED, ABORTED, FAILED
		}

		/**
		 * The first int of every playlist file.
		 */
		private static final int MAGIC = 0x504c5331;

		volatile State state = State.STARTED;
		long savedAtMillis;
		String id;
		String name;
		String description;
		String category;
		String artwork;
		String source;
		final List<AudioItem> tracks = new ArrayList<AudioItem>();

		FileStore() {
		}

		FileStore(Playlist playlist) {
			id = playlist.id;
			name = playlist.name;
			description = playlist.description;
			category = playlist.category;
			artwork = playlist.artwork;
			source = playlist.source;
			tracks.addAll(playlist.tracks);
		}

		boolean isAborted() {
			return state == State.ABORTED;
		}

		/**
		 * Throws FileNotFoundException for a missing file. A file that is not a playlist ends in
		 * FAILED.
		 */
		void load(Context context, String filename) throws IOException {
			DataInputStream in = new DataInputStream(new BufferedInputStream(
					context.openFileInput(filename)));
			try {
				if (state == State.STARTED) {
					state = State.IN_PROGRESS;
				}
				if (in.readInt() != MAGIC) {
					state = State.FAILED;
					return;
				}
				savedAtMillis = in.readLong();
				id = in.readUTF();
				name = in.readUTF();
				description = in.readUTF();
				category = in.readUTF();
				artwork = in.readUTF();
				source = in.readUTF();
				int count = in.readInt();
				for (int i = 0; i < count; i++) {
					if (isAborted()) {
						return;
					}
					tracks.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(),
							in.readUTF()));
				}
				if (!isAborted()) {
					state = State.COMPLETED;
				}
			} catch (EOFException e) {
				state = State.FAILED;
			} catch (UTFDataFormatException e) {
				state = State.FAILED;
			} finally {
				in.close();
			}
		}

		/**
		 * Writes the playlist with the time of the save.
		 */
		void save(Context context, String filename) throws IOException {
			state = State.IN_PROGRESS;
			savedAtMillis = System.currentTimeMillis();
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
					context.openFileOutput(filename, Context.MODE_PRIVATE)));
			try {
				out.writeInt(MAGIC);
				out.writeLong(savedAtMillis);
				String[] details = { id, name, description, category, artwork, source };
				writeStrings(out, details);
				out.writeInt(tracks.size());
				for (AudioItem track : tracks) {
					String[] fields = { track.file, track.title, track.description, track.trackType };
					writeStrings(out, fields);
				}
			} finally {
				out.close();
			}
			state = State.COMPLETED;
		}

		private static void writeStrings(DataOutputStream out, String[] values) throws IOException {
			for (String value : values) {
				out.writeUTF(value != null ? value : "");
			}
		}
	}

	/**
	 * Makes a playlist with tracks. abort() comes from the main thread while addTracks runs on a
	 * worker thread.
	 */
	static class Builder {
		enum State {
			STARTED, IN_PROGRESS, COMPLETED, ABORTED
		}

		volatile State state = State.STARTED;
		private final String id;
		private final String name;
		String description;
		String category;
		String artwork;
		String source;
		private final List<AudioItem> tracks = new ArrayList<AudioItem>();

		Builder(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/**
		 * Adds one track for each position of the arrays.
		 */
		Builder addTracks(String[] files, String[] titles, String[] descriptions,
				String[] trackTypes) {
			if (state == State.STARTED) {
				state = State.IN_PROGRESS;
			}
			for (int i = 0; (i < files.length) && !isAborted(); i++) {
				tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
			}
			return this;
		}

		Playlist build() {
			if (!isAborted()) {
				state = State.COMPLETED;
			}
			return new Playlist(id, name, description, category, artwork, source, tracks);
		}

		void abort() {
			state = State.ABORTED;
		}

		boolean isAborted() {
			return state == State.ABORTED;
		}
	}
}
