package com.garvovik.songs.ikhits;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports the result back on the main thread.
 * Callers call execute(path).
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	/**
	 * Told on the main thread whether the file was deleted.
	 */
	interface DeleteCallback {
		void onResult (boolean deleted);
	}

	private final DeleteCallback callback;

	FileDeleteTask (DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground (String... paths) {
		return Boolean.valueOf (new File (paths[0]).delete());
	}

	@Override
	protected void onPostExecute (Boolean deleted) {
		callback.onResult (deleted.booleanValue());
	}
}
