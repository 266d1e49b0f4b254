/*
 * Exercises AudioCacheService against a local HttpServer that serves 100000 random bytes as
 * audio/mpeg and 10 bytes as text/html. startService makes a fresh Host that records the cache and
 * download broadcasts. await clears that record, starts the request if one is given, and runs the
 * Host until a broadcast whose action ends with the given suffix arrives. The tests cover
 * download, delete, saving and loading the cache, switching cache files during a download, and
 * AudioCacheMap's eviction order.
 */
package com.garvovik.songs.ikhits;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String CACHE = "com.garvovik.songs.ikhits.AudioCache.";
	private static final String EXTRA = "com.garvovik.songs.ikhits.extra.";
	private final byte[] song = new byte[100000];
	private HttpServer server;
	private String songUrl;
	private String pageUrl;
	private Host host;
	private List<Intent> broadcasts;
	private AudioCacheService service;

	@Before
	public void setUp() throws IOException {
		// The fixed seed 7 gives the same bytes on every run, so the downloaded file can be
		// compared byte for byte.
		new Random(7).nextBytes(song);
		// Port 0 lets the system pick a free port, which is read back to build the URLs.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/song.mp3", exchange -> serve(exchange, "audio/mpeg", song));
		server.createContext("/page.html", exchange -> serve(exchange, "text/html", new byte[10]));
		server.start();
		String base = "http://localhost:" + server.getAddress().getPort();
		songUrl = base + "/song.mp3";
		pageUrl = base + "/page.html";
		startService();
	}

	/**
	 * A new Host clears the static cache maps and the broadcast manager, so calling this again
	 * within a test acts as a restart of the process.
	 */
	private void startService() {
		host = new Host();
		broadcasts = host.record(CACHE + "broadcast.DOWNLOADING", CACHE + "broadcast.DOWNLOADED",
				CACHE + "broadcast.ALREADY_IN_CACHE", CACHE + "broadcast.ERROR",
				CACHE + "broadcast.DELETED", CACHE + "broadcast.SAVED", CACHE + "broadcast.LOADED",
				"com.garvovik.songs.ikhits.FileDownloader.broadcast.PROGRESS");
		service = host.service(AudioCacheService.class);
	}

	private static void serve(HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private Intent request(String action, String from) {
		return new Intent(CACHE + "action." + action, null, host.app, AudioCacheService.class)
				.putExtra(EXTRA + "FROM_URI", from);
	}

	/**
	 * The record is cleared first so that a broadcast from an earlier request cannot match. A null
	 * request just waits for work that is already under way.
	 */
	private Intent await(Intent request, final String broadcast) throws Exception {
		broadcasts.clear();
		if (request != null) {
			host.app.startService(request);
		}
		host.runUntil(() -> Host.find(broadcasts, broadcast) != null);
		return Host.find(broadcasts, broadcast);
	}

	private String download() throws Exception {
		return await(request("DOWNLOAD", songUrl), "broadcast.DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
	}

	@Test
	public void downloadFetchesTheFileOnce() throws Exception {
		PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"),
				PendingIntent.FLAG_IMMUTABLE);
		Intent downloaded = await(request("DOWNLOAD", songUrl).putExtra(EXTRA + "AUTOPLAY", true)
				.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay), "broadcast.DOWNLOADED");
		assertNotNull(Host.find(broadcasts, "DOWNLOADING"));
		assertNotNull(Host.find(broadcasts, "PROGRESS"));
		String path = downloaded.getStringExtra(EXTRA + "TO_PATH");
		assertArrayEquals(song, Files.readAllBytes(new File(path).toPath()));
		CacheItem item = service.getItem(songUrl);
		assertEquals(CacheItem.Status.DOWNLOADED, item.status);
		assertTrue(item.permanent);
		// The service is expected to have left the foreground once the download finished.
		assertTrue(shadowOf(service).isForegroundStopped());
		assertEquals("autoplay", shadowOf(host.app).getBroadcastIntents().get(0).getAction());

		// A second download of the same URL is expected to answer ALREADY_IN_CACHE with the same
		// path and no DOWNLOADING broadcast.
		assertEquals(path, await(request("DOWNLOAD", songUrl), "ALREADY_IN_CACHE")
				.getStringExtra(EXTRA + "TO_PATH"));
		assertNull(Host.find(broadcasts, "DOWNLOADING"));

		// A text/html response ends in an ERROR broadcast and an ERROR item, and the foreground is
		// still left.
		await(request("DOWNLOAD", pageUrl), "broadcast.ERROR");
		assertEquals(CacheItem.Status.ERROR, service.getItem(pageUrl).status);
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void deleteRemovesTheDownloadedFile() throws Exception {
		String path = download();
		assertEquals(path, await(request("DELETE", songUrl), "DELETED").getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(new File(path).exists());
		assertFalse(service.getItem(songUrl).permanent);
	}

	@Test
	@Config(shadows = Offline.class, instrumentedPackages = "com.garvovik.songs.ikhits.NetworkUtils")
	public void deleteNeedsNoNetwork() throws Exception {
		File file = File.createTempFile("song", ".mp3");
		// The record is put straight into the cache map for an existing temp file. The delete is
		// then checked with the Offline shadow in place and no download at all.
		service.cache.determineCacheRecord(songUrl, file.getPath());
		assertEquals(file.getPath(), await(request("DELETE", songUrl), "DELETED").getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(file.exists());
	}

	/**
	 * Replaces the static isNetworkAvailable with false. It applies only because the test's Config
	 * lists NetworkUtils for instrumentation.
	 */
	@Implements(NetworkUtils.class)
	public static class Offline {
		@Implementation
		protected static boolean isNetworkAvailable() {
			return false;
		}
	}

	@Test
	public void aSavedCacheIsSelectedInANewService() throws Exception {
		String path = download();
		Intent save = new Intent(CACHE + "action.SAVE_CACHE", null, host.app, AudioCacheService.class)
				.putExtra(EXTRA + "FILENAME", "songs.cache");
		await(save, "broadcast.SAVED");
		broadcasts.clear();
		// With ONLY_IF_CHANGED and nothing changed since the last save, no SAVED broadcast is
		// expected. A done of true makes runUntil run exactly one step, so the request is handled.
		host.app.startService(save.putExtra(EXTRA + "ONLY_IF_CHANGED", true));
		host.runUntil(() -> true);
		assertNull(Host.find(broadcasts, "broadcast.SAVED"));

		// The restarted process has no cache maps, so selecting songs.cache loads it and
		// broadcasts LOADED. The item keeps its status and path.
		startService();
		service.selectCache("songs.cache", false);
		await(null, "LOADED");
		assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(songUrl).status);
		assertEquals(path, service.getFilePath(songUrl));
		assertTrue(service.hasCacheFile(songUrl));

		startService();
		await(new Intent(CACHE + "action.LOAD_CACHE", null, host.app, AudioCacheService.class)
				.putExtra(EXTRA + "FILENAME", "songs.cache"), "LOADED");
		assertEquals(path, service.getFilePath(songUrl));
	}

	@Test
	public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
		// The download starts while first.cache is selected and finishes after second.cache is
		// selected. The finished item is expected in first.cache, and the selected map does not
		// track it.
		service.selectCache("first.cache", false);
		service.downloadWithOptions(songUrl, false, false, null);
		service.selectCache("second.cache", false);
		await(null, "broadcast.DOWNLOADED");
		assertFalse(service.isTracked(songUrl));
		InputStream in = host.app.openFileInput("first.cache");
		AudioCacheMap first = AudioCacheMap.read(in, 10);
		in.close();
		assertEquals(CacheItem.Status.DOWNLOADED, first.get(songUrl).status);
		assertTrue(first.hasCache(songUrl));
	}

	@Test
	public void pastItsCapacityTheMapDropsTheLeastRecentlyUsed() throws Exception {
		final List<String> deleted = new ArrayList<String>();
		// Capacity 3. The listener keeps each evicted key with its third argument.
		AudioCacheMap map = new AudioCacheMap(3, (key, path, done) -> deleted.add(key + " " + done));
		File[] files = new File[4];
		for (int i = 0; i < 4; i++) {
			files[i] = File.createTempFile("item", ".mp3");
			map.determineCacheRecord("k" + i, files[i].getPath());
		}
		// The fourth record exceeds capacity 3, so k0, the least recently used, is evicted first.
		assertEquals(Arrays.asList("k0 true"), deleted);
		map.setPermanent("k1", true);
		map.get("k2");
		// k4 takes the map past capacity again. Eviction passes over the permanent k1 and picks k3
		// over k2, and k3's file is deleted.
		map.determineCacheRecord("k4", "");
		// k1 is permanent and k2 was used after k3.
		assertEquals(Arrays.asList("k0 true", "k3 true"), deleted);
		assertFalse(files[3].exists());
		assertTrue(map.isTracked("k1") && map.isTracked("k2") && map.isTracked("k4"));
	}
}
