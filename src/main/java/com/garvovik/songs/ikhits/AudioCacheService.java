/*
 * Keeps a map of cached audio items keyed by source URI and hands the slow work to other services:
 * AudioCacheLoader and AudioCacheSaver read and write the map by file name, FileDownloader fetches
 * files, and AudioCacheUpdater records downloads into a file that is no longer current. Four inner
 * receivers take those services' local broadcasts, update the shared fields (the current map, the
 * loading, saving and current file names, the pending download set and an active download counter)
 * and re-broadcast the outcome as AudioCache.broadcast actions. onCreate must run before any of
 * this, since it creates the broadcast manager and registers the receivers that onDestroy removes.
 * A static registry shares maps by file name, and only the name is put in the saver's intent.
 * Changes are tracked by comparing lastChangeTime with lastSaveTime, and the current map is saved
 * when the last active download ends or the service is destroyed.
 */
package com.garvovik.songs.ikhits;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works both as a started service, driven by onStartCommand actions, and as a bound one, through
 * the ServiceBinder returned by onBind. The receivers below are registered with
 * LocalBroadcastManager, which delivers on the main thread, so they share the fields with the
 * service methods without locking.
 */
public class AudioCacheService extends Service
	implements AudioCacheListener
{
	/**
	 * Applies loader results. A plain LOADED makes the named map current. A LOADED marked
	 * MERGE_AND_DELETE folds that map into the current one and then removes the named file.
	 */
	public class AudioCacheLoaderReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			// The action is compared by calling equals on the constant, so a null action just
			// matches nothing.
			String action = intent.getAction();
			if ("com.garvovik.songs.ikhits.AudioCacheLoader.broadcast.LOADED".equals (action)) {
				String filename = intent.getStringExtra ("com.garvovik.songs.ikhits.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					boolean mergeAndDelete = intent.getBooleanExtra ("com.garvovik.songs.ikhits.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete) {
						boolean success = false;
						// Merging a file into itself is skipped. Nothing happens unless a map is
						// registered under the name, and then no broadcast is sent.
						if (filename.length() > 0 && !filename.equals (currentFilename)) {
							AudioCacheMap newCache = getCacheMap (filename);
							if (newCache != null) {
								// The incoming map takes over this service's listeners, so
								// deletions and status changes on it reach the service from now
								// on.
								newCache.deleteListener = AudioCacheService.this.deleteListener;
								newCache.statusListener = AudioCacheService.this.mapStatusListener;
								if (newCache != cache && cache != null)
									newCache.mergeFrom (cache);
								cache = newCache;
								// The merged map is registered under the current file name, not
								// the loaded one. For example, if the current file is "b" and "a"
								// arrives: a's map absorbs b's entries, becomes the cache and is
								// stored under "b", then file "a" is removed.
								putCacheMap (currentFilename, cache);
								// getFileStreamPath resolves the name inside the app's private
								// files directory, which is where the merged-away file is expected
								// to be.
								File oldFile = getFileStreamPath (filename);
								String oldPath = oldFile.getAbsolutePath();
								if (oldFile.exists()) {
									// The deletion outcome does not change anything here: the file
									// is flagged not-found and dropped from the registry in either
									// case.
									FileDeleteTask deleteFile = new FileDeleteTask (new FileDeleteTask.DeleteCallback() {
											@Override
											public void onResult (boolean deleted) {
										}
									});
									deleteFile.execute (oldPath);
								}
								markNotFound (AudioCacheService.this, filename);
								if (filename.length() > 0 && cacheMaps != null)
									cacheMaps.remove (filename);
								success = true;
							}
						}
						if (success) {
							// Pushing lastChangeTime past lastSaveTime makes hasPendingSave true,
							// so the next saveCurrent writes the merged map out under the current
							// name.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded (filename);
						}
					} else {
						// A load result counts only if that file is still current or is the load
						// in flight. Results for a file that was switched away from are ignored.
						if (filename.equals (currentFilename) || filename.equals (loadingFilename)) {
							// If a map is registered under the name, selectCache makes it the
							// cache with the previous entries merged in. Otherwise it creates an
							// empty map and starts a load of that file.
							selectCache (filename, true);
							if (filename.equals (queuedFilename))
								queuedFilename = "";
							// Marks the switched map as unsaved so that a later saveCurrent or
							// ONLY_IF_CHANGED save writes it.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded (filename);
							loadingFilename = "";
						}
					}
				}
			} else if ("com.garvovik.songs.ikhits.AudioCacheLoader.broadcast.CANCELLED".equals (action)) {
				String filename = intent.getStringExtra ("com.garvovik.songs.ikhits.extra.FILENAME");
				// Only a cancel for the load in flight is reported. Cancels for an abandoned load
				// are dropped without a broadcast.
				if (filename != null && filename.equals (loadingFilename)) {
					broadcastCancelled (filename);
					loadingFilename = "";
				}
			} else if ("com.garvovik.songs.ikhits.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals (action)) {
				String filename = intent.getStringExtra ("com.garvovik.songs.ikhits.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra ("com.garvovik.songs.ikhits.extra.MERGE_AND_DELETE", false);
				// In merge mode a missing file is only recorded in preferences, so isNotFound
				// reports it later. Nothing is broadcast and loadingFilename is left alone.
				if (mergeAndDelete) {
					markNotFound (AudioCacheService.this, filename);
				} else {
					if (filename != null && filename.equals (loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			} else if ("com.garvovik.songs.ikhits.AudioCacheLoader.broadcast.ERROR".equals (action)) {
				String filename = intent.getStringExtra ("com.garvovik.songs.ikhits.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra ("com.garvovik.songs.ikhits.extra.MERGE_AND_DELETE", false);
				// Errors from a merge load are dropped silently. Other errors count only for the
				// load in flight.
				if (!mergeAndDelete && filename != null && filename.equals (loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
			} 
		}
	}
	
	/**
	 * Every outcome of the save in flight (saved, cancelled or error) clears savingFilename and
	 * then starts any queued load. A load named in queuedFilename therefore waits until the save
	 * ends, whatever that outcome.
	 */
	public class AudioCacheSaverReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.garvovik.songs.ikhits.AudioCacheSaver.broadcast.SAVED".equals (action)) {
				String filename = intent.getStringExtra ("com.garvovik.songs.ikhits.extra.FILENAME");
				if (filename != null && filename.equals (savingFilename)) {
					// lastSaveTime moves only on success. After a cancel or an error,
					// hasPendingSave stays true and the next saveCurrent tries again.
					lastSaveTime = System.currentTimeMillis();
					broadcastSaved (filename);
					savingFilename = "";
					if (queuedFilename != null && queuedFilename.length() > 0) {
						startLoading (queuedFilename);
						queuedFilename = "";
					}
				}
			} else if ("com.garvovik.songs.ikhits.AudioCacheSaver.broadcast.CANCELLED".equals (action)) {
				String filename = intent.getStringExtra ("com.garvovik.songs.ikhits.extra.FILENAME");
				if (filename != null && filename.equals (savingFilename)) {
					broadcastCancelled (filename);
					savingFilename = "";
					if (queuedFilename != null && queuedFilename.length() > 0) {
						startLoading (queuedFilename);
						queuedFilename = "";
					}
				}
			} else if ("com.garvovik.songs.ikhits.AudioCacheSaver.broadcast.ERROR".equals (action)) {
				String filename = intent.getStringExtra ("com.garvovik.songs.ikhits.extra.FILENAME");
				if (filename != null && filename.equals (savingFilename)) {
					broadcastError();
					savingFilename = "";
					if (queuedFilename != null && queuedFilename.length() > 0) {
						startLoading (queuedFilename);
						queuedFilename = "";
					}
				}
			} 
		}
	}
	
	/**
	 * Handles outcomes from AudioCacheUpdater, which records a download into a cache file other
	 * than the current one. SAVED re-broadcasts the download and fires the optional autoplay
	 * intent. Every outcome for a pending URI ends that download's share of the foreground count.
	 */
	public class AudioCacheUpdaterReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.garvovik.songs.ikhits.AudioCacheUpdater.broadcast.SAVED".equals (action)) {
				String from = intent.getStringExtra ("com.garvovik.songs.ikhits.extra.KEY");
				if (from != null && from.length() > 0) {
					String to = intent.getStringExtra ("com.garvovik.songs.ikhits.extra.PATH");
					boolean autoplay = intent.getBooleanExtra ("com.garvovik.songs.ikhits.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent autoplayAfter = intent.getParcelableExtra ("com.garvovik.songs.ikhits.extra.AUTOPLAY_INTENT");
						if (autoplayAfter != null) {
							try {
								// The autoplay intent is fired before any bookkeeping. A
								// CanceledException, raised when the PendingIntent was cancelled,
								// is ignored.
								autoplayAfter.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}
					if (isPending (from)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove (from);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						broadcastDownloaded (from, to);
						// Each download that started foreground adds one to activeDownloads. When
						// the count reaches zero it is clamped there, unsaved changes are written,
						// and stopForeground(true) removes the download notification.
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrent();
							stopForeground (true);
						}
					} else {
						// A URI this service is not waiting on still gets a DOWNLOADED broadcast,
						// but the counter and the foreground state stay as they are.
						broadcastDownloaded (from, to);
					}
				}
			} else if ("com.garvovik.songs.ikhits.AudioCacheUpdater.broadcast.CANCELLED".equals (action)) {
				String from = intent.getStringExtra ("com.garvovik.songs.ikhits.extra.KEY");
				if (from != null && from.length() > 0 && isPending (from)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove (from);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					--activeDownloads;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveCurrent();
						stopForeground (true);
					}
				}
			} else if ("com.garvovik.songs.ikhits.AudioCacheUpdater.broadcast.ERROR".equals (action)) {
				String from = intent.getStringExtra ("com.garvovik.songs.ikhits.extra.KEY");
				if (from != null && from.length() > 0 && isPending (from)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove (from);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					--activeDownloads;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveCurrent();
						stopForeground (true);
					}
				}
			}
		}
	}
	
	/**
	 * Handles FileDownloader events. cacheKey is the cache file name that downloadWithOptions
	 * attached when the download began. An event is acted on if that file is still current, or if
	 * the current map also tracks the URI.
	 */
	public class FileDownloaderReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String cacheKey = intent.getStringExtra ("com.garvovik.songs.ikhits.extra.AUDIO_CACHE_FILENAME");
			boolean isCurrent = cacheKey != null && cacheKey.equals (currentFilename);
			if ("com.garvovik.songs.ikhits.FileDownloader.broadcast.DOWNLOADING".equals (action)) {
				String from = intent.getStringExtra ("com.garvovik.songs.ikhits.extra.FROM_URI");
				if (from != null && from.length() > 0) {
					// A DOWNLOADING event adds the URI to pendingDownloads, so isPending holds for
					// it until a terminal event removes it.
					if (isCurrent || cache.isTracked (from)) {
						String to = intent.getStringExtra ("com.garvovik.songs.ikhits.extra.TO_PATH");
						cache.setStatus (from, CacheItem.Status.DOWNLOADING);
						addPendingDownload (from);
						broadcastDownloading (from, to);
					}
				}
			}
			if ("com.garvovik.songs.ikhits.FileDownloader.broadcast.DOWNLOADED".equals (action)) {
				String from = intent.getStringExtra ("com.garvovik.songs.ikhits.extra.FROM_URI");
				if (from != null && from.length() > 0) {
					boolean cancel = false;
					if (isCurrent || cache.isTracked (from)) {
						String to = intent.getStringExtra ("com.garvovik.songs.ikhits.extra.TO_PATH");
						// A finished download is marked permanent and DOWNLOADED in the current
						// map before listeners hear of it.
						cache.setPermanent (from, true);
						cache.setStatus (from, CacheItem.Status.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra ("com.garvovik.songs.ikhits.extra.AUTOPLAY", false);
						if (autoplay) {
							PendingIntent autoplayAfter = intent.getParcelableExtra ("com.garvovik.songs.ikhits.extra.AUTOPLAY_INTENT");
							if (autoplayAfter != null) {
								try {
									autoplayAfter.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}
						}
						// This must be computed before the URI is removed from pendingDownloads
						// below, since isPending would be false afterwards and the counter would
						// never drop.
						cancel = isCurrent || isPending (from);
						if (pendingDownloads != null) {
							pendingDownloads.remove (from);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						broadcastDownloaded (from, to);
						if (cancel) {
							--activeDownloads;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCurrent();
								stopForeground (true);
							}
						}
					}
					if (!isCurrent) {
						// the download belongs to another cache file, so let the updater record it there
						String to = intent.getStringExtra ("com.garvovik.songs.ikhits.extra.TO_PATH");
						// A download for another file that the current map also tracks passes
						// through both branches: the current map was updated above, and the other
						// file is updated through the updater here.
						if (cacheKey != null && cacheKey.length() > 0
							&& from != null && from.length() > 0
							&& to != null && to.length() > 0) {
							Intent updaterIntent = new Intent ("com.garvovik.songs.ikhits.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							// All downloader extras, including AUTOPLAY and its PendingIntent, are
							// copied first. The cache file name, key and path are then set under
							// the names AudioCacheUpdaterReceiver reads back.
							if (intent != null)
								updaterIntent.putExtras (intent.getExtras());
							updaterIntent.putExtra ("com.garvovik.songs.ikhits.extra.AUDIO_CACHE_FILENAME", cacheKey);
							updaterIntent.putExtra ("com.garvovik.songs.ikhits.extra.KEY", from);
							updaterIntent.putExtra ("com.garvovik.songs.ikhits.extra.PATH", to);
							ContextCompat.startForegroundService (AudioCacheService.this, updaterIntent);
						}
					}
				}
			}
			if ("com.garvovik.songs.ikhits.FileDownloader.broadcast.PROGRESS".equals (action)) {
				String from = intent.getStringExtra ("com.garvovik.songs.ikhits.extra.FROM_URI");
				if (from != null && from.length() > 0) {
					if (isCurrent || cache.isTracked (from)) {
						long bytesDownloaded = intent.getLongExtra ("com.garvovik.songs.ikhits.extra.PROGRESS_BYTES", 0L);
						long totalBytes = intent.getLongExtra ("com.garvovik.songs.ikhits.extra.TOTAL_BYTES", 0L);
						String destFile = intent.getStringExtra ("com.garvovik.songs.ikhits.extra.TO_PATH");
						String displayName = "";
						if (destFile != null) {
							// The display name is the last path segment. A '/' is tried first,
							// then a backslash. For example, "/data/files/song.mp3" shows
							// "song.mp3", and a path with no separator is shown whole.
							int pos = destFile.lastIndexOf ('/');
							if (pos < 0)
								pos = destFile.lastIndexOf ('\\');
							if (pos >= 0) {
								displayName = destFile.substring (pos + 1);
							} else {
								displayName = destFile;
							}
						}
						// The shared builder is changed and posted again under the foreground
						// notification's id, so the progress bar updates in place.
						// setOnlyAlertOnce keeps these repeats from alerting again.
						NotificationCompat.Builder notificationBuilder = getNotificationBuilder();
						notificationBuilder.setContentText (displayName)
							.setProgress (
								(int)totalBytes, (int)bytesDownloaded,
								false);
						Notification progressNotification = notificationBuilder.build();
						notificationManager.notify (R.id.audio_download_notification, progressNotification);
					}
				}
			}
			if ("com.garvovik.songs.ikhits.FileDownloader.broadcast.CANCELLED".equals (action)) {
				String from = intent.getStringExtra ("com.garvovik.songs.ikhits.extra.FROM_URI");
				if (from != null && from.length() > 0) {
					if (isCurrent || cache.isTracked (from)) {
						// A cancel updates the item status. It ends the download's share of the
						// counter under the same isCurrent-or-pending rule as DOWNLOADED.
						cache.setStatus (from, CacheItem.Status.CANCELLED);
						if (isCurrent || isPending (from)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove (from);
								if (pendingDownloads.isEmpty())
									pendingDownloads = null;
							}
							--activeDownloads;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCurrent();
								stopForeground (true);
							}
						}
					}
				}
			}
			if ("com.garvovik.songs.ikhits.FileDownloader.broadcast.ERROR".equals (action)) {
				String from = intent.getStringExtra ("com.garvovik.songs.ikhits.extra.FROM_URI");
				if (from != null && from.length() > 0) {
					if (isCurrent || cache.isTracked (from)) {
						cache.setStatus (from, CacheItem.Status.ERROR);
						String errorStr = intent.getStringExtra ("com.garvovik.songs.ikhits.extra.ERROR_MESSAGE");
						// With a message, the error broadcast names the URI in FILE. Without one,
						// broadcastError sends a generic error whose FILE is empty.
						if (errorStr != null && errorStr.length() > 0) {
							Intent errorIntent = new Intent ("com.garvovik.songs.ikhits.AudioCache.broadcast.ERROR");
							errorIntent.addCategory (Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra ("com.garvovik.songs.ikhits.extra.ERROR_MESSAGE", errorStr);
							errorIntent.putExtra ("com.garvovik.songs.ikhits.extra.FILE", from);
							broadcastManager.sendBroadcast (errorIntent);
						} else {
							broadcastError();
						}
						if (isCurrent || isPending (from)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove (from);
								if (pendingDownloads.isEmpty())
									pendingDownloads = null;
							}
							--activeDownloads;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCurrent();
								stopForeground (true);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Name of the cache file whose save is in flight, or "" when none. startSaving will not start
	 * a second save under the same name while this is set.
	 */
	private String savingFilename;
	/**
	 * Name of the cache file whose load is in flight, or "". Loader results for other names are
	 * ignored, apart from merge results.
	 */
	private String loadingFilename;
	/**
	 * Name that the current cache map belongs to. It is "" until selectCache runs, and downloads
	 * are tagged with it.
	 */
	private String currentFilename = "";
	/**
	 * Name of a load waiting for the current save to finish. It is cleared when that load starts.
	 */
	private String queuedFilename = "";
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Together with lastChangeTime this decides hasPendingSave. Both start at zero, so a new
	 * service instance has nothing to save.
	 */
	private long lastSaveTime = 0L;
	private long lastChangeTime = 0L;
	/**
	 * URIs whose download outcome is still awaited. It is null instead of empty.
	 */
	private Set<String> pendingDownloads;
	android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Downloads that put the service in the foreground and have not reported an outcome yet. It
	 * never goes below zero.
	 */
	private int activeDownloads = 0;
	/**
	 * Created once by getNotificationBuilder and reused for both the start notification and the
	 * progress updates.
	 */
	private NotificationCompat.Builder downloadNotification;
	private NotificationManager notificationManager;

	/**
	 * Fixed value passed as the first constructor argument of every AudioCacheMap this service
	 * creates.
	 */
	static int getCacheSize()
	{
		return 1024;
	}
	
	/**
	 * Turns deletions made by a map into broadcasts. A failed deletion becomes an error message
	 * that names the path.
	 */
	private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener() {

		@Override
		public void onDelete (String key, String path, boolean deleted) {
			if (deleted) {
				broadcastDeleted (key, path);
			} else {
				broadcastErrorMessage (key, getString (R.string.unable_to_delete_file, path));
			}
		}
		
	};
	
	/**
	 * Sets up the broadcast manager and the notification channel, makes sure a usable map exists,
	 * and registers each receiver once. The null checks keep a receiver from being registered
	 * twice.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance (this);
		notificationManager = (NotificationManager)getSystemService (NOTIFICATION_SERVICE);
		// From Android O on, notifications need a channel. This one is low importance, hidden on
		// the lock screen, and has no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel (
				"audio_cache", getString (R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility (Notification.VISIBILITY_SECRET);
			channel.setShowBadge (false);
			channel.enableLights (false);
			channel.enableVibration (false);
			notificationManager.createNotificationChannel (channel);
		}
		// The field initializer normally supplies a map. This replaces it only if it is null or
		// the shared EMPTY map, then attaches the status listener.
		if (cache == null || cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap (getCacheSize(), deleteListener);
		cache.statusListener = mapStatusListener;
		if (downloaderReceiver == null) {
			IntentFilter downloaderFilter = new IntentFilter ("com.garvovik.songs.ikhits.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction ("com.garvovik.songs.ikhits.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction ("com.garvovik.songs.ikhits.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction ("com.garvovik.songs.ikhits.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction ("com.garvovik.songs.ikhits.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory (Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			broadcastManager.registerReceiver (downloaderReceiver, downloaderFilter);
		}
		if (saverReceiver == null) {
			IntentFilter saverFilter = new IntentFilter ("com.garvovik.songs.ikhits.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction ("com.garvovik.songs.ikhits.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction ("com.garvovik.songs.ikhits.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory (Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			broadcastManager.registerReceiver (saverReceiver, saverFilter);
			savingFilename = "";
		}
		if (loaderReceiver == null) {
			IntentFilter loaderFilter = new IntentFilter ("com.garvovik.songs.ikhits.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction ("com.garvovik.songs.ikhits.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction ("com.garvovik.songs.ikhits.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction ("com.garvovik.songs.ikhits.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory (Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			broadcastManager.registerReceiver (loaderReceiver, loaderFilter);
			loadingFilename = "";
		}
		if (updaterReceiver == null) {
			IntentFilter updaterFilter = new IntentFilter ("com.garvovik.songs.ikhits.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction ("com.garvovik.songs.ikhits.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction ("com.garvovik.songs.ikhits.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory (Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			broadcastManager.registerReceiver (updaterReceiver, updaterFilter);
		}
	}
	
	/**
	 * Receivers are removed before the final save, so no result can reach the service after it is
	 * torn down.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver (downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver (saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver (loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver (updaterReceiver);
			updaterReceiver = null;
		}
		saveCurrent();
		// The map may still sit in the static registry after the service is gone, so its listeners
		// are detached to stop it calling back into this instance.
		if (cache != null) {
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public IBinder onBind (Intent intent) {
		// Each bind returns a new ServiceBinder that wraps this same instance.
		return new ServiceBinder<AudioCacheService> (this);
	}

	@Override
	public boolean onUnbind (Intent intent) {
		// Returning true asks the system to call onRebind when clients bind again later.
		return true;
	}
	
	/**
	 * Field initializers run in text order, so deleteListener, declared earlier in the class, is
	 * already set when this map is built.
	 */
	AudioCacheMap cache = new AudioCacheMap (getCacheSize(), deleteListener);
	
	/**
	 * Dispatches on the intent's action. START only keeps the service started, SET_ITEM does
	 * nothing, and unknown actions are ignored. For SAVE_CACHE and LOAD_CACHE, an empty or missing
	 * file name falls back to currentFilename.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (!action.equals ("com.garvovik.songs.ikhits.AudioCache.action.START")) {
			if (action.equals ("com.garvovik.songs.ikhits.AudioCache.action.SAVE_CACHE")) {
				String fname = intent.getStringExtra ("com.garvovik.songs.ikhits.extra.FILENAME");
				if ((fname == null || fname.length() == 0) && currentFilename != null && currentFilename.length() > 0)
					fname = currentFilename;
				boolean onlyIfChanged = intent.getBooleanExtra ("com.garvovik.songs.ikhits.extra.ONLY_IF_CHANGED", false);
				// ONLY_IF_CHANGED skips the save when nothing changed since the last successful
				// save, for example when lastChangeTime is 1000 and lastSaveTime is 2000.
				if (!onlyIfChanged || hasPendingSave())
					saveFile (fname);
			} else if (action.equals ("com.garvovik.songs.ikhits.AudioCache.action.LOAD_CACHE")) {
				String fname = intent.getStringExtra ("com.garvovik.songs.ikhits.extra.FILENAME");
				if ((fname == null || fname.length() == 0) && currentFilename != null && currentFilename.length() > 0)
					fname = currentFilename;
				startLoading (fname);
			} else if (action.equals ("com.garvovik.songs.ikhits.AudioCache.action.SET_ITEM")) {
				// nothing to do for this action
			} else if (action.equals ("com.garvovik.songs.ikhits.AudioCache.action.DOWNLOAD")) {
				String from = intent.getStringExtra ("com.garvovik.songs.ikhits.extra.FROM_URI");
				boolean overwrite = intent.getBooleanExtra ("com.garvovik.songs.ikhits.extra.OVERWRITE", false);
				boolean autoplay = intent.getBooleanExtra ("com.garvovik.songs.ikhits.extra.AUTOPLAY", false);
				PendingIntent autoplayIntent = intent.getParcelableExtra ("com.garvovik.songs.ikhits.extra.AUTOPLAY_INTENT");
				downloadWithOptions (from, overwrite, autoplay, autoplayIntent);
			} else if (action.equals ("com.garvovik.songs.ikhits.AudioCache.action.DELETE")) {
				String from = intent.getStringExtra ("com.garvovik.songs.ikhits.extra.FROM_URI");
				deleteCached (from);
			}
		}
		// START_NOT_STICKY: after the process is killed the system does not restart the service
		// unless new start intents arrive.
		return Service.START_NOT_STICKY;
	}
	
	/**
	 * Saves the current map under the given name, even if that name is not currentFilename.
	 */
	final void saveFile (String filename) {
		startSaving (filename, cache);
	}
	
	/**
	 * Process-wide registry of maps by cache file name. It is created on first put and outlives
	 * service instances. Keys are never empty.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	
	/**
	 * A null map removes the entry, which also avoids putting a null value into ConcurrentHashMap,
	 * since it does not accept one. Null or empty keys are ignored.
	 */
	public static void putCacheMap (String key, AudioCacheMap cache) {
		if (key != null && key.length() > 0) {
			if (cacheMaps == null)
				cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			if (cache != null) {
				cacheMaps.put (key, cache);
			} else {
				cacheMaps.remove (key);
			}
		}
	}
	
	/**
	 * Returns null when the key is empty, nothing is registered yet, or the name is unknown.
	 */
	public static AudioCacheMap getCacheMap (String key) {
		AudioCacheMap result = null;
		if (key != null && key.length() > 0 && cacheMaps != null)
			result = cacheMaps.get (key);
		return result;
	}
	
	private static final String NOTFOUND_PREFIX = "notfound_";
	
	// save the current cache if it changed since the last save
	private void saveCurrent() {
		if (hasPendingSave()) {
			startSaving (currentFilename, cache);
		}
	}
	
	/**
	 * Stores a lasting flag under "notfound_" plus the file name in private preferences, and apply
	 * writes it in the background. Nothing in this class clears the flag.
	 */
	private static void markNotFound (Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences (PREFS_NAME, MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putBoolean (NOTFOUND_PREFIX + filename, true);
					edit.apply();
				}
			}
		}
	}
	
	/**
	 * The file name must not be null, because its length is read before anything else.
	 */
	final static boolean isNotFound (Context context, String filename) {
		boolean result = false;
		if (filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences (PREFS_NAME, MODE_PRIVATE);
			if (prefs != null)
				result = prefs.getBoolean (NOTFOUND_PREFIX + filename, false);
		}
		return result;
	}
	
	private static final String PREFS_NAME = "AudioCacheService";
	
	/**
	 * Starts AudioCacheLoader with a plain startService and records the name as loading. A second
	 * request for the name already loading is ignored, and a matching queued name is cleared.
	 */
	final void startLoading (String filename) {
		if (filename != null && filename.length() > 0 && !filename.equals (loadingFilename)) {
			Intent startLoading = new Intent (this, AudioCacheLoader.class);
			startLoading.putExtra ("com.garvovik.songs.ikhits.extra.FILENAME", filename);
			loadingFilename = filename;
			startService (startLoading);
			if (filename.equals (queuedFilename))
				queuedFilename = "";
		}
	}

	/**
	 * The map is registered under the name first, and only the name goes in the intent. The saver
	 * starts as a foreground service, and a request for the name already being saved is dropped.
	 */
	private void startSaving(String filename, AudioCacheMap cache) {
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals (savingFilename)) {
			Intent startSave = new Intent (this, AudioCacheSaver.class);
			putCacheMap (filename, cache);
			startSave.putExtra ("com.garvovik.songs.ikhits.extra.FILENAME", filename);
			savingFilename = filename;
			ContextCompat.startForegroundService (this, startSave);
			
		}
	}

	public void setProgress (String from, int progress) {
		if (cache != null)
			cache.setProgress (from, progress);
	}
	
	public void setProgressStatus (String from, int progress, CacheItem.Status status) {
		if (cache != null)
			cache.setProgressStatus (from, progress, status);
	}

	public void setStatus (String from, CacheItem.Status status) {
		if (cache != null)
			cache.setStatus (from, status);
	}
	
	/**
	 * The builder is built once on the "audio_cache" channel as an ongoing download notification
	 * with no timestamp, then reused.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (downloadNotification == null) {
			downloadNotification = new NotificationCompat.Builder (getApplicationContext(), "audio_cache")
				.setContentTitle (getString (R.string.status_downloading))
				.setCategory (NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon (android.R.drawable.stat_sys_download)
				.setTicker ("")
				.setOnlyAlertOnce (true)
				.setOngoing (true)
				.setShowWhen (false);
		}
		return downloadNotification;
	}
	
	/**
	 * Each call adds one to the counter that the receivers count down. startForeground with the
	 * same id replaces the visible notification instead of adding another.
	 */
	private void startForegroundNotification (Notification dlNotification) {
		++activeDownloads;
		startForeground (R.id.audio_download_notification, dlNotification);
	}
	
	public boolean download (String from) {
		return downloadWithOptions (from, false, false, null);
	}

	/**
	 * Returns true if the URI is already pending, if it is already cached with its file present,
	 * or if a download was started. It returns false when there is no map, the URI is empty, or no
	 * network is available. overwrite only skips the already-cached check, and the downloader is
	 * always sent OVERWRITE false.
	 */
	public boolean downloadWithOptions (String from,
			boolean overwrite, boolean autoplay, PendingIntent onFinish) {
		boolean result = false;
		if (isPending (from)) {
			result = true;
		} else {
			if (cache != null && from != null && from.length() > 0) {
				if (!overwrite && cache.hasCache (from)) {
					final String cachePath = cache.getFilePath (from);
					final File cachedFile = new File (cachePath);
					// If the map has a record but the file is gone, the code falls through and
					// downloads it again.
					if (cachedFile.exists()) {
						cache.setStatus (from, CacheItem.Status.READY);
						broadcastAlreadyInCache (from, cachePath);
						return true;
					}
				}
				if (NetworkUtils.isNetworkAvailable()) {
					cache.setStatus (from, CacheItem.Status.QUEUED);
					final File cacheDir = new File (cache.getCacheDirectory());
					cacheDir.mkdirs();
					// The temp path is passed to determineCacheRecord before TO_PATH is read from
					// getFilePath, so TO_PATH reflects the record just set up.
					final String downloadPath = cache.generateTempPath (from);
					cache.determineCacheRecord (from, downloadPath);
					Intent fileDownloader = new Intent (AudioCacheService.this, FileDownloader.class);
					fileDownloader.putExtra ("com.garvovik.songs.ikhits.extra.FROM_URI", from);
					fileDownloader.putExtra ("com.garvovik.songs.ikhits.extra.TO_PATH", cache.getFilePath (from));
					fileDownloader.putExtra ("com.garvovik.songs.ikhits.extra.ACCEPT_HEADER", "audio/*");
					fileDownloader.putExtra ("com.garvovik.songs.ikhits.extra.AUTOPLAY", autoplay);
					// Tagging the download with the current file name lets FileDownloaderReceiver
					// tell, through isCurrent, whether the file was switched while the download
					// ran.
					fileDownloader.putExtra ("com.garvovik.songs.ikhits.extra.AUDIO_CACHE_FILENAME", currentFilename);
					fileDownloader.putExtra ("com.garvovik.songs.ikhits.extra.TIMESTAMP", System.currentTimeMillis());
					if (onFinish != null)
						fileDownloader.putExtra ("com.garvovik.songs.ikhits.extra.AUTOPLAY_INTENT", onFinish);
					fileDownloader.putExtra ("com.garvovik.songs.ikhits.extra.OVERWRITE", false);
					ArrayList<String> unacceptables = new ArrayList<String>();
					unacceptables.add ("text/html");
					fileDownloader.putStringArrayListExtra ("com.garvovik.songs.ikhits.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);
					Notification dlNotification =
						getNotificationBuilder()
							.setContentText ("")
							.build();
					// The foreground count is raised before the downloader starts. The URI becomes
					// pending after the start, which is still before any receiver can run on the
					// main thread.
					startForegroundNotification (dlNotification);
					startService (fileDownloader);
					addPendingDownload (from);
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * An ArraySet is created on first use, and adding a URI twice has no further effect.
	 */
	private void addPendingDownload(String from) {
		if (pendingDownloads == null) {
			pendingDownloads = new android.support.v4.util.ArraySet<String>();
		}
		pendingDownloads.add (from);
	}

	public boolean isTracked (String from) {
		boolean result = false;
		if (cache != null)
			result = cache.isTracked (from);
		return result;
	}

	/**
	 * Returns true whenever the map has a cache entry for the URI, even when the path is empty or
	 * the deletion later fails. Success or failure of an existing file's deletion arrives later
	 * through the callback as a DELETED or ERROR broadcast.
	 */
	public boolean deleteCached (final String from) {
		boolean result = false;
		if (cache != null) {
			if (from != null && from.length() > 0) {
			 		if (cache.hasCache (from)) {
					 	final String path = cache.getFilePath (from);
					 	if (path != null && path.length() > 0) {
					 		final File file = new File (path);
							final FileDeleteTask deleter =
					 			file.exists() ?
					 				new FileDeleteTask (new FileDeleteTask.DeleteCallback() {
										@Override
										public void onResult(boolean deleted) {
											if (deleted) {
												cache.setPermanent (from, false);
												cache.setStatus (from, CacheItem.Status.READY);
												broadcastDeleted (from, path);
											} else {
												broadcastErrorMessage (from, getString (R.string.unable_to_delete_file, path));
											}
										}
					 				}) :
					 				null;
					 		if (deleter != null) {
								deleter.execute (path);
					 		} else {
								// With no file on disk, the entry is reset at once and no
								// broadcast is sent.
								cache.setPermanent (from, false);
								cache.setStatus (from, CacheItem.Status.READY);
					 		}
					 	}
					 	result = true;
			 		}
			}
		}
		return result;
	}
	
	boolean isPending (String from) {
		return pendingDownloads != null && from != null && pendingDownloads.contains (from);
	}

	public String getCacheDirectory() {
		String result = "";
		if (cache != null)
			result = cache.getCacheDirectory();
		return result;
	}

	/**
	 * Falls back to CacheItem.empty() when there is no map, so callers always receive an item.
	 */
	public CacheItem getItem (String from) {
		CacheItem result;
		if (cache != null)
			result = cache.get (from);
		else
			result = CacheItem.empty();
		return result;
	}

	public boolean hasCacheFile (String from) {
		boolean result = false;
		if (cache != null)
			result = cache.hasCache (from);
		return result;
	}

	public String getFilePath (String from) {
		String result = "";
		if (cache != null)
			result = cache.getFilePath (from);
		return result;
	}

	public String getCacheKey (String from) {
		String result = "";
		if (cache != null)
			result = cache.getCacheKey (from);
		return result;
	}

	public void setPermanent(String from, boolean permanent) {
		if (cache != null)
			cache.setPermanent (from, permanent);
	}

	/**
	 * True only when a change is strictly newer than the last successful save.
	 */
	private boolean hasPendingSave() {
		return lastChangeTime > lastSaveTime;
	}
	
	/**
	 * Every status change in the current map marks it unsaved, re-broadcasts the change, and
	 * forwards it to statusListener when one is set.
	 */
	private AudioCacheListener.StatusListener mapStatusListener =
		new AudioCacheListener.StatusListener() {
			@Override
			public void onStatusChanged (String filename, CacheItem.Status status) {
				lastChangeTime = System.currentTimeMillis();
				broadcastStatusChanged (filename, status);
				if (statusListener != null)
					statusListener.onStatusChanged (filename, status);
			}		
	};
	
	private AudioCacheListener.StatusListener statusListener;

	/**
	 * Makes the map registered under filename current and attaches the listeners. If none is
	 * registered, an empty map is registered and a load starts. With mergeOld, the old map's
	 * entries are merged into the new map. currentFilename is set last.
	 */
	final void selectCache (String filename, boolean mergeOld) {
		AudioCacheMap newCache = getCacheMap (filename);
		if (newCache == null) {
			cache = new AudioCacheMap (getCacheSize(), deleteListener);
			cache.statusListener = mapStatusListener;
			putCacheMap (filename, cache);
			startLoading (filename);
		} else {
			newCache.deleteListener = deleteListener;
			newCache.statusListener = mapStatusListener;
			if (mergeOld && cache != null && newCache != cache)
				newCache.mergeFrom (cache);
			cache = newCache;
		}
		// A load of another file in flight is abandoned, so its result is ignored.
		if (!filename.equals (loadingFilename))
			loadingFilename = "";
		currentFilename = filename;
	}

	/**
	 * The first argument goes out as FROM_URI, and callers pass the item's cache key there.
	 */
	final void broadcastDeleted (String path, String to) {
		Intent broadcastIntent = new Intent ("com.garvovik.songs.ikhits.AudioCache.broadcast.DELETED");
		broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra ("com.garvovik.songs.ikhits.extra.FROM_URI", path);
		broadcastIntent.putExtra ("com.garvovik.songs.ikhits.extra.TO_PATH", to);
		broadcastManager.sendBroadcast (broadcastIntent);
	}
	
	final void broadcastSaved (String filename) {
		Intent broadcastIntent = new Intent ("com.garvovik.songs.ikhits.AudioCache.broadcast.SAVED");
		broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra ("com.garvovik.songs.ikhits.extra.FILENAME", filename);
		broadcastManager.sendBroadcast (broadcastIntent);
	}

	final void broadcastCancelled (String filename) {
		Intent broadcastIntent = new Intent ("com.garvovik.songs.ikhits.AudioCache.broadcast.CANCELLED");
		broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra ("com.garvovik.songs.ikhits.extra.FILENAME", filename);
		broadcastManager.sendBroadcast (broadcastIntent);
	}

	/**
	 * A generic error with an empty FILE and no message, used when no detail is available.
	 */
	final void broadcastError() {
		final Intent broadcastIntent = new Intent ("com.garvovik.songs.ikhits.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra ("com.garvovik.songs.ikhits.extra.FILE", "");
		broadcastManager.sendBroadcast (broadcastIntent);
	}

	final void broadcastStatusChanged (String filename, CacheItem.Status status) {
		final Intent broadcastIntent =
			new Intent ("com.garvovik.songs.ikhits.AudioCache.broadcast.STATUS_CHANGE");
		broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
		// The status is sent as its enum name string.
		broadcastIntent.putExtra ("com.garvovik.songs.ikhits.extra.STATUS", status.name());
		broadcastIntent.putExtra ("com.garvovik.songs.ikhits.extra.FILE", filename);
		broadcastManager.sendBroadcast (broadcastIntent);
	}

	final void broadcastLoaded (String filename) {
		final Intent broadcastIntent = new Intent ("com.garvovik.songs.ikhits.AudioCache.broadcast.LOADED");
		broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra ("com.garvovik.songs.ikhits.extra.FILENAME", filename);
		broadcastManager.sendBroadcast (broadcastIntent);
	}

	final void broadcastErrorMessage (String from, String errorMessage) {
		final Intent broadcastIntent = new Intent ("com.garvovik.songs.ikhits.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra ("com.garvovik.songs.ikhits.extra.ERROR_MESSAGE", errorMessage);
		broadcastIntent.putExtra ("com.garvovik.songs.ikhits.extra.FILE", from);
		broadcastManager.sendBroadcast (broadcastIntent);
	}

	final void broadcastDownloaded (String from, String filePath) {
		final Intent broadcastIntent = new Intent ("com.garvovik.songs.ikhits.AudioCache.broadcast.DOWNLOADED");
		broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra ("com.garvovik.songs.ikhits.extra.FROM_URI", from);
		broadcastIntent.putExtra ("com.garvovik.songs.ikhits.extra.TO_PATH", filePath);
		broadcastManager.sendBroadcast (broadcastIntent);
	}

	final void broadcastDownloading (String from, String filePath) {
		final Intent broadcastIntent = new Intent ("com.garvovik.songs.ikhits.AudioCache.broadcast.DOWNLOADING");
		broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra ("com.garvovik.songs.ikhits.extra.FROM_URI", from);
		broadcastIntent.putExtra ("com.garvovik.songs.ikhits.extra.TO_PATH", filePath);
		broadcastManager.sendBroadcast (broadcastIntent);
	}

	/**
	 * Sent when a download request is answered from a cached file that already exists, with no
	 * download started.
	 */
	final void broadcastAlreadyInCache (String from, String filePath) {
		final Intent broadcastIntent = new Intent ("com.garvovik.songs.ikhits.AudioCache.broadcast.ALREADY_IN_CACHE");
		broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra ("com.garvovik.songs.ikhits.extra.FROM_URI", from);
		broadcastIntent.putExtra ("com.garvovik.songs.ikhits.extra.TO_PATH", filePath);
		broadcastManager.sendBroadcast (broadcastIntent);
	}

}
