package com.garvovik.songs.ikhits;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI over HTTP into the file TO_PATH. Reports DOWNLOADING, then PROGRESS after
 * every read, and ends with DOWNLOADED, CANCELLED or ERROR (with ERROR_MESSAGE). Every broadcast
 * carries all the request's extras, so the receiver sees FROM_URI, TO_PATH,
 * AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT and so on.
 */
public class FileDownloader extends IntentService {
	private static final int TIMEOUT_MILLIS = 30000;
	private static final int BUFFER_SIZE = 16 * 1024;

	private volatile boolean cancelled;

	public FileDownloader() {
		super ("FileDownloader");
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent (Intent request) {
		if (cancelled) {
			broadcast (newBroadcast ("CANCELLED", request));
			return;
		}
		String from = request.getStringExtra ("com.garvovik.songs.ikhits.extra.FROM_URI");
		String to = request.getStringExtra ("com.garvovik.songs.ikhits.extra.TO_PATH");
		String accept = request.getStringExtra ("com.garvovik.songs.ikhits.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptable = request.getStringArrayListExtra ("com.garvovik.songs.ikhits.extra.UNACCEPTABLE_MIME_TYPES");
		broadcast (newBroadcast ("DOWNLOADING", request));
		File file = new File (to);
		// set once writing starts: only then is there a partial file of ours to delete
		boolean writing = false;
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection)new URL (from).openConnection();
			if (accept != null && accept.length() > 0)
				connection.setRequestProperty ("Accept", accept);
			connection.setConnectTimeout (TIMEOUT_MILLIS);
			connection.setReadTimeout (TIMEOUT_MILLIS);
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				broadcastError (request, "HTTP " + code);
				return;
			}
			// the media type is what comes before any parameters, e.g. "text/html; charset=UTF-8"
			String contentType = connection.getContentType();
			if (contentType != null && unacceptable != null) {
				int semicolon = contentType.indexOf (';');
				String mediaType = (semicolon >= 0 ? contentType.substring (0, semicolon) : contentType).trim();
				for (String type : unacceptable) {
					if (type != null && type.trim().equalsIgnoreCase (mediaType)) {
						broadcastError (request, "Unacceptable content type: " + mediaType);
						return;
					}
				}
			}
			long totalBytes = connection.getContentLengthLong();
			long bytesSoFar = 0L;
			File parent = file.getParentFile();
			if (parent != null)
				parent.mkdirs();
			writing = true;
			try (InputStream in = connection.getInputStream();
					OutputStream out = new FileOutputStream (file)) {
				byte[] buffer = new byte[BUFFER_SIZE];
				int count;
				while (!cancelled && (count = in.read (buffer)) != -1) {
					out.write (buffer, 0, count);
					bytesSoFar += count;
					Intent progress = newBroadcast ("PROGRESS", request);
					progress.putExtra ("com.garvovik.songs.ikhits.extra.PROGRESS_BYTES", bytesSoFar);
					progress.putExtra ("com.garvovik.songs.ikhits.extra.TOTAL_BYTES", totalBytes);
					broadcast (progress);
				}
			}
			// a stream that ended short of the announced length counts as cancelled
			if (cancelled || (totalBytes >= 0 && bytesSoFar < totalBytes)) {
				file.delete();
				broadcast (newBroadcast ("CANCELLED", request));
			} else {
				broadcast (newBroadcast ("DOWNLOADED", request));
			}
		} catch (IOException e) {
			if (writing)
				file.delete();
			String message = e.getMessage();
			broadcastError (request, message != null ? message : e.getClass().getName());
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	/**
	 * A broadcast for the given outcome carrying all the request's extras.
	 */
	private Intent newBroadcast (String what, Intent request) {
		return new Intent ("com.garvovik.songs.ikhits.FileDownloader.broadcast." + what)
			.addCategory (Intent.CATEGORY_DEFAULT)
			.putExtras (request);
	}

	private void broadcastError (Intent request, String message) {
		Intent error = newBroadcast ("ERROR", request);
		error.putExtra ("com.garvovik.songs.ikhits.extra.ERROR_MESSAGE", message);
		broadcast (error);
	}

	private void broadcast (Intent intent) {
		LocalBroadcastManager.getInstance (this).sendBroadcast (intent);
	}
}
