package com.mivorio.dev665279.app677809;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.AudioCacheInterface;
import android.support.v4.util.ArraySet;
import unnamed.FileDeleteTask;
import unnamed.LocalBinder;
import android.support.v4.content.LocalBroadcastManager;
import unnamed.CacheSettings;
import android.support.v4.content.ContextCompat;

/**
 * Bound and started service that owns the current AudioCacheMap. It starts downloads, loads, saves
 * and merges through other services, and tracks their results through local broadcasts. The
 * foreground notification stays up while activeCount is above zero.
 */
public class AudioCacheService extends Service implements AudioCacheInterface {

	// AudioCacheInterface
	private AudioCacheInterface.Listener listener;

	/**
	 * Matches the capacity literal passed to every new AudioCacheMap in this class.
	 */
	static int getDefaultCacheSize() {
		return 1024;
	}

	LocalBroadcastManager broadcastManager;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	private int activeCount;

	/**
	 * Every call adds one to activeCount. Each terminal broadcast for a pending or bound url takes
	 * one away, and the count reaching zero saves the map and drops the foreground state.
	 */
	private void showForeground(Notification notification) {
		activeCount++;
		startForeground(R.id.audio_download_notification, notification);
	}

	// Cache registry
	private static Map<String, AudioCacheMap> cacheRegistry;
	/**
	 * A null map removes the entry for the filename. A null or empty filename is ignored. The
	 * registry is static and concurrent, so services started with only a filename can find the map
	 * through getCache.
	 */
	public static void registerCache(String filename, AudioCacheMap map) {
		if (filename != null && filename.length() > 0) {
			if (cacheRegistry == null) cacheRegistry = new ConcurrentHashMap<>();
			if (cacheRegistry != null) {
				if (map != null) {
					cacheRegistry.put(filename, map);
				} else {
					cacheRegistry.remove(filename);
				}
			}
		}
	}
	public static AudioCacheMap getCache(String filename) {
		if (filename != null && filename.length() > 0) {
			if (cacheRegistry != null) {
				return cacheRegistry.get(filename);
			}
		}
		return null;
	}

	// Not found data
	private static void markNotFound(Context context, String filename) {
		// The flag is written to the same preferences file and key format that mergeCache reads.
		// For example, a filename of "a.map" stores "notfound_a.map" = true.
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putBoolean("notfound_" + filename, true);
					edit.apply();
				}
			}
		}
	}

	// Current items in use
	private String currentName = "";

	// Receives the results of file deletions made by the map
	private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
		@Override
		public final void onDeleted(final String key, String url, boolean deleted) {
			if (deleted) {
				broadcastDeleted(key, url);
			} else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, url));
			}
		}
	};
	/**
	 * Filled before onCreate, and its changeListener is attached in onCreate.
	 */
	private AudioCacheMap currentMap = new AudioCacheMap(1024, mapListener);

	// Last time map was updated
	private long lastChangeTime;
	/**
	 * Every state change stamps lastChangeTime, which is what isDirty compares against
	 * lastSaveTime.
	 */
	private AudioCacheInterface.Listener cacheListener = new AudioCacheInterface.Listener() {
		@Override
		public final void onStateChanged(String key, CacheItem.CacheState state) {
			// Flag that we have changed
			lastChangeTime = System.currentTimeMillis();

			// Broadcast change
			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev665279.app677809.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.mivorio.dev665279.app677809.extra.STATUS", state.name());
			intent.putExtra("com.mivorio.dev665279.app677809.extra.FILE", key);
			broadcastManager.sendBroadcast(intent);

			// Notify anyone interested in the change
			if (listener != null) {
				listener.onStateChanged(key, state);
			}
		}
	};

	/**
	 * Both stamps come from System.currentTimeMillis(). Any state change after the last successful
	 * save leaves the cache dirty. Cancelled or failed saves never move lastSaveTime.
	 */
	private boolean isDirty() {
		return lastChangeTime > lastSaveTime;
	}

	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false)
			;
		}
		return notificationBuilder;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The binder hands out this instance directly, so callers use the AudioCacheInterface
		// methods in-process.
		return new LocalBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Channels exist only from API 26. The id "audio_cache" must match the one the
		// notification builder uses.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Register notification channel
			NotificationChannel channel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// Current map
		if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
			// The field initializer has already made a map. It is replaced only when that map is
			// null or the shared EMPTY map.
			currentMap = new AudioCacheMap(1024, mapListener);
		}
		currentMap.changeListener = cacheListener;

		// Register for downloader broadcasts
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app677809.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev665279.app677809.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev665279.app677809.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev665279.app677809.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev665279.app677809.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		// Register for saver broadcasts
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app677809.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev665279.app677809.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev665279.app677809.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				// Set to "" so the equals checks in the receivers never compare against null.
				savingFile = "";
			}
		}

		// Register for loader broadcasts
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app677809.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev665279.app677809.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.mivorio.dev665279.app677809.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev665279.app677809.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFile = "";
			}
		}

		// Register for updater broadcasts
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app677809.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.mivorio.dev665279.app677809.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev665279.app677809.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}

	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind on later binds.
		return true;
	}

	/**
	 * Holds a file whose load waits for the running save. It is started once the saver reports
	 * back and cleared when loadCache starts that file.
	 */
	private String pendingLoad = "";
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		switch (intent.getAction()) {
			case "com.mivorio.dev665279.app677809.AudioCache.action.START":
			{
			} break;

			case "com.mivorio.dev665279.app677809.AudioCache.action.SAVE_CACHE":
			{
				// Save current cache, or a different cache if specified
				String registowner = intent.getStringExtra("com.mivorio.dev665279.app677809.extra.FILENAME");
				if ((registowner == null || registowner.length() == 0) && currentName != null && currentName.length() > 0) {
					registowner = currentName;
				}
				// Without ONLY_IF_CHANGED the save always runs. With it, the save runs only when
				// the cache is dirty.
				if (!intent.getBooleanExtra("com.mivorio.dev665279.app677809.extra.ONLY_IF_CHANGED", false) || isDirty()) {
					// A different cache is saved from its own registered map, never from the current one.
					startSaver(registowner, registowner == null || registowner.equals(currentName)
							? currentMap : AudioCacheService.getCache(registowner));
				}
			} break;

			case "com.mivorio.dev665279.app677809.AudioCache.action.LOAD_CACHE":
			{
				String filename = intent.getStringExtra("com.mivorio.dev665279.app677809.extra.FILENAME");
				if ((filename == null || filename.length() == 0) && currentName != null && currentName.length() > 0) {
					filename = currentName;
				}
				loadCache(filename);
			} break;

			case "com.mivorio.dev665279.app677809.AudioCache.action.SET_ITEM":
			{
			} break;

			case "com.mivorio.dev665279.app677809.AudioCache.action.DOWNLOAD":
			{
				String url = intent.getStringExtra("com.mivorio.dev665279.app677809.extra.FROM_URI");
				final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev665279.app677809.extra.OVERWRITE", false);
				boolean autoplay = intent.getBooleanExtra("com.mivorio.dev665279.app677809.extra.AUTOPLAY", false);
				PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev665279.app677809.extra.AUTOPLAY_INTENT");
				doDownload(url, overwrite, autoplay, autoplayIntent);
			} break;

			case "com.mivorio.dev665279.app677809.AudioCache.action.DELETE":
			{
				String filename = intent.getStringExtra("com.mivorio.dev665279.app677809.extra.FROM_URI");
				removeFromCache(filename);
			} break;
		}
		// The service is not recreated after the process is killed. Pending work must be requested
		// again.
		return START_NOT_STICKY;
	}

	private AudioCacheSaverReceiver saverReceiver;
	private String savingFile;
	private long lastSaveTime;
	private long saveStartTime;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private String loadingFile;
	private AudioCacheUpdaterReceiver updaterReceiver;

	@Override
	public void onDestroy() {
		// Unregister our receivers
		if (downloaderReceiver != null) {
			// Receivers are removed first so no result broadcast reaches this service while it is
			// shutting down.
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}

		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}

		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Save file
		saveIfDirty();

		// saveIfDirty runs before the map is dropped, because startSaver needs currentMap and
		// currentName. Listeners are detached so the map, which may stay in the registry, no
		// longer calls back into this service.
		if (currentMap != null) {
			currentMap.changeListener = null;
			currentMap.deleteListener = null;
		}
		currentMap = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory() {

		super.onLowMemory();
	}

	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Extract information
			final String action = intent.getAction();
			if ("com.mivorio.dev665279.app677809.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				final String url = intent.getStringExtra("com.mivorio.dev665279.app677809.extra.KEY");
				if (url != null && url.length() > 0) {
					final String filename = intent.getStringExtra("com.mivorio.dev665279.app677809.extra.PATH");
					final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev665279.app677809.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev665279.app677809.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
								// ignore
							}
						}
					}

					// Only release the service if we downloaded the file
					if (isPending(url)) {
						// Remove from pending list
						if (pendingDownloads != null) {
							pendingDownloads.remove(url);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						// DOWNLOADED is broadcast whether or not the url was pending here. Only a
						// pending url releases activeCount.
						broadcastDownloaded(url, filename);

						// Stop service if we should
						activeCount--;
						// Clamped so extra releases cannot drive the count negative. The next
						// showForeground then starts again from one.
						if (activeCount <= 0) {
							activeCount = 0;

							// Save file
							saveIfDirty();

							stopForeground(true);
						}
					} else {
						// Broadcast that we are finished
						broadcastDownloaded(url, filename);
					}
				}
			} else if ("com.mivorio.dev665279.app677809.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				final String url = intent.getStringExtra("com.mivorio.dev665279.app677809.extra.KEY");
				if (url != null && url.length() > 0) {
					if (isPending(url)) {
						// Remove request
						if (pendingDownloads != null) {
							pendingDownloads.remove(url);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						// Stop service if we should
						activeCount--;
						if (activeCount <= 0) {
							activeCount = 0;

							// Save file
							saveIfDirty();

							stopForeground(true);
						}
					}
				}
			} else if ("com.mivorio.dev665279.app677809.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String url = intent.getStringExtra("com.mivorio.dev665279.app677809.extra.KEY");
				if (url != null && url.length() > 0) {
					if (isPending(url)) {
						// Remove request
						if (pendingDownloads != null) {
							pendingDownloads.remove(url);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						// Stop service if we should
						activeCount--;
						if (activeCount <= 0) {
							activeCount = 0;

							// Save file
							saveIfDirty();

							stopForeground(true);
						}
					}
				}
			}
		}
	}

	private void startSaver(String filename, AudioCacheMap map) {
		if (filename != null && filename.length() > 0) {
			if (map != null) {
				// Only one save per filename is in flight. savingFile is reset when the saver
				// reports SAVED, CANCELLED or ERROR.
				if (!filename.equals(savingFile)) {
					// Start saver
					Intent intent = new Intent(this, AudioCacheSaver.class);
					// The map is registered before the saver starts, so the saver can fetch it by
					// filename.
					AudioCacheService.registerCache(filename, map);
					intent.putExtra("com.mivorio.dev665279.app677809.extra.FILENAME", filename);
					savingFile = filename;
					saveStartTime = System.currentTimeMillis();
					ContextCompat.startForegroundService(this, intent);
				}
			}
		}
	}

	/**
	 * With no registered map for the filename, a fresh map is created, registered and loaded, and
	 * it replaces the current map at once. Otherwise the registered map gets this service's
	 * listeners and becomes current.
	 */
	private void setCurrentCache(String filename, boolean merge) {
		AudioCacheMap map = AudioCacheService.getCache(filename);
		if (map == null) {
			currentMap = new AudioCacheMap(1024, mapListener);
			currentMap.changeListener = cacheListener;
			AudioCacheService.registerCache(filename, currentMap);

			// Do load
			loadCache(filename);
		} else {
			map.deleteListener = mapListener;
			map.changeListener = cacheListener;
			// On merge the entries of the outgoing current map are folded into the registered one
			// before it takes over.
			if (merge) {
				if (currentMap != null && map != currentMap) {
					map.mergeFrom(currentMap);
				}
			}
			currentMap = map;
		}
		currentName = filename;
	}

	private void saveIfDirty() {
		if (isDirty()) {
			startSaver(currentName, currentMap);
		}
	}

	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev665279.app677809.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev665279.app677809.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					final boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev665279.app677809.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete) {
						// Load and store map, deleting map file
						boolean loadedAndMerged = false;
						if (filename != null && filename.length() > 0) {
							// A merge from the cache that is already current is ignored.
							if (!filename.equals(currentName)) { // We shouldn't merge from the current cache
								final AudioCacheMap map = AudioCacheService.getCache(filename);
								if (map != null) {
									if (map != null) {
										map.deleteListener = mapListener;
										map.changeListener = cacheListener;
										if (map != currentMap) {
											if (currentMap != null) {
												// The current entries are merged into the loaded
												// map, which then becomes current under currentName.
												// The merge source file is deleted, marked not found
												// and dropped from the registry.
												map.mergeFrom(currentMap);
											}
										}
										currentMap = map;
										AudioCacheService.registerCache(currentName, currentMap);
									}

									// Delete file
									File file = getFileStreamPath(filename);
									final String filepath = file.getAbsolutePath();
									if (file.exists()) {
										FileDeleteTask remover = new FileDeleteTask(new FileDeleteTask.Callback() {
											@Override
											public final void onComplete(boolean result) {
												// Nothing to do once the merged file is deleted
											}
										});
										remover.execute(filepath);
									}

									// Mark cache not found
									AudioCacheService.markNotFound(AudioCacheService.this, filename);

									// Unregister from registry since we no longer need it
									if (filename != null && filename.length() > 0) {
										if (cacheRegistry != null) cacheRegistry.remove(filename);
									}

									loadedAndMerged = true;
								}
							}
						}
						// The stamp makes the merged result dirty, so the next saveIfDirty writes
						// it under the current name.
						if (loadedAndMerged) {
							// Flag that we have changed
							lastChangeTime = System.currentTimeMillis();

							// Broadcast load complete
							broadcastLoaded(filename);
						}
					} else {
						// Might have been called for our current file
						if (filename.equals(currentName)) {
							// Only a load of the current file is applied. The registered map takes
							// over with the previous current entries merged in.
							setCurrentCache(filename, true);

							// Clear the pending load if it was this file
							if (filename.equals(pendingLoad)) {
								pendingLoad = "";
							}

							// Flag that we have changed
							lastChangeTime = System.currentTimeMillis();

							// Broadcast load complete
							broadcastLoaded(filename);

							// Not loading any more
							loadingFile = "";
						}
					}
				}
			} else if ("com.mivorio.dev665279.app677809.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev665279.app677809.extra.FILENAME");
				if (filename != null && filename.equals(loadingFile)) {
					// Broadcast load cancelled
					broadcastCancelled(filename);

					// Not loading any more
					loadingFile = "";
				}
			} else if ("com.mivorio.dev665279.app677809.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev665279.app677809.extra.FILENAME");
				final boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev665279.app677809.extra.MERGE_AND_DELETE", false);
				// The not found mark makes later mergeCache calls skip this file.
				if (mergeAndDelete) {
					// Store a preference entry saying that the merge file does not exist
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename != null && filename.equals(loadingFile)) {
						// Broadcast load error
						broadcastError();

						// Not loading any more
						loadingFile = "";
					}
				}
			} else if ("com.mivorio.dev665279.app677809.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev665279.app677809.extra.FILENAME");
				final boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev665279.app677809.extra.MERGE_AND_DELETE", false);
				// Errors from merge loads are not reported.
				if (!mergeAndDelete) {
					if (filename != null && filename.equals(loadingFile)) {
						// Broadcast load error
						broadcastError();

						// Not loading any more
						loadingFile = "";
					}
				}
			}
		}
	}

	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Extract information
			String action = intent.getAction();
			if ("com.mivorio.dev665279.app677809.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev665279.app677809.extra.FILENAME");
				// Events for any file other than the one this service is saving are ignored.
				if (filename != null && filename.equals(savingFile)) {
					// Mark last save time
					lastSaveTime = saveStartTime;

					// Broadcast saved
					Intent i = new Intent();
					i.setAction("com.mivorio.dev665279.app677809.AudioCache.broadcast.SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.mivorio.dev665279.app677809.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(i);

					// Not saving any more
					savingFile = "";

					// Do any pending load
					if (pendingLoad != null && pendingLoad.length() > 0) {
						loadCache(pendingLoad);
						pendingLoad = "";
					}
				}
			} else if ("com.mivorio.dev665279.app677809.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev665279.app677809.extra.FILENAME");
				// lastSaveTime is left alone on cancel, so the cache stays dirty and a later
				// saveIfDirty tries again.
				if (filename != null && filename.equals(savingFile)) {
					// Broadcast save cancelled
					broadcastCancelled(filename);

					// Not saving any more
					savingFile = "";

					// Do any pending load
					if (pendingLoad != null && pendingLoad.length() > 0) {
						loadCache(pendingLoad);
						pendingLoad = "";
					}
				}
			} else if ("com.mivorio.dev665279.app677809.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev665279.app677809.extra.FILENAME");

				if (filename != null && filename.equals(savingFile)) {
					// Broadcast save error
					broadcastError();

					// Not saving any more
					savingFile = "";

					// Do any pending load
					if (pendingLoad != null && pendingLoad.length() > 0) {
						loadCache(pendingLoad);
						pendingLoad = "";
					}
				}
			}
		}
	}

	final void loadCache(String filename) {
		if (filename != null && filename.length() > 0) {
			// A second request for the file already loading is dropped until the loader reports
			// back.
			if (!filename.equals(loadingFile)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.mivorio.dev665279.app677809.extra.FILENAME", filename);
				loadingFile = filename;
				startService(intent);
				if (filename.equals(pendingLoad)) {
					pendingLoad = "";
				}
			}
		}
	}

	/**
	 * The current map is saved under the given name. It does not switch maps.
	 */
	private void switchCacheMap(String filename) {
		startSaver(filename, currentMap);
	}

	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Extract information
			String action = intent.getAction();
			String audioCacheFile = intent.getStringExtra("com.mivorio.dev665279.app677809.extra.AUDIO_CACHE_FILENAME");
			// An event counts as bound for this cache when its AUDIO_CACHE_FILENAME equals
			// currentName. Events for other caches are still handled when the url is already in
			// the current map.
			boolean isBoundForThisCache = (audioCacheFile != null && audioCacheFile.equals(currentName));

			if ("com.mivorio.dev665279.app677809.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev665279.app677809.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					// Update item if it is bound for this cache or if it is already in the cache
					if (isBoundForThisCache || currentMap.contains(url)) {
						// The url is added as pending even when this service did not start the
						// download, so its later terminal broadcast also releases activeCount.
						// That count is clamped at zero.
						String filename = intent.getStringExtra("com.mivorio.dev665279.app677809.extra.TO_PATH");
						// Set initial state
						currentMap.setState(url, CacheItem.CacheState.DOWNLOADING);
						// Add to pending download list, bypassing check
						addPending(url);

						// Handle broadcast
						Intent i = new Intent();
						i.setAction("com.mivorio.dev665279.app677809.AudioCache.broadcast.DOWNLOADING");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra("com.mivorio.dev665279.app677809.extra.FROM_URI", url);
						i.putExtra("com.mivorio.dev665279.app677809.extra.TO_PATH", filename);
						broadcastManager.sendBroadcast(i);
					}
				}
			}

			if ("com.mivorio.dev665279.app677809.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev665279.app677809.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					// Update item if it is bound for this cache or if it is already in the cache
					if (isBoundForThisCache || currentMap.contains(url)) {
						String filename = intent.getStringExtra("com.mivorio.dev665279.app677809.extra.TO_PATH");

						// Mark as downloaded
						currentMap.setDownloaded(url, true);
						currentMap.setState(url, CacheItem.CacheState.DOWNLOADED);

						// Do autoplay
						boolean autoplay = intent.getBooleanExtra("com.mivorio.dev665279.app677809.extra.AUTOPLAY", false);
						if (autoplay) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev665279.app677809.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {
									// ignore
								}
							}
						}

						// Only release the service if we downloaded the file
						boolean wasActive = (isBoundForThisCache || isPending(url));

						// Remove from pending list
						if (pendingDownloads != null) {
							// wasActive must be read before the url leaves the pending set.
							// Reading it afterwards would miss urls held only through that set,
							// and activeCount would not be released.
							pendingDownloads.remove(url);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(url, filename);

						// Dereference from service
						if (wasActive) {
							activeCount--;
							if (activeCount <= 0) {
								activeCount = 0;

								// Save file
								saveIfDirty();

								stopForeground(true);
							}
						}
					}
					// Ask updater to put it in the correct cache if it doesn't belong here
					if (!isBoundForThisCache) {
						// A download finished for a different cache is handed to AudioCacheUpdater
						// with that cache's name, KEY and PATH. Its SAVED, CANCELLED and ERROR
						// broadcasts come back to AudioCacheUpdaterReceiver.
						final String filename = intent.getStringExtra("com.mivorio.dev665279.app677809.extra.TO_PATH");
						if (audioCacheFile != null && !audioCacheFile.isEmpty()
								&& url != null && !url.isEmpty()
								&& filename != null && !filename.isEmpty()) {

							Intent i = new Intent("com.mivorio.dev665279.app677809.AudioCacheUpdater.action.SET_DOWNLOADED", null,
									getApplicationContext(), AudioCacheUpdater.class);

							// Copy everything from input
							if (intent != null) i.putExtras(intent.getExtras());

							// Override audio cache name and store path in cache
							i.putExtra("com.mivorio.dev665279.app677809.extra.AUDIO_CACHE_FILENAME", audioCacheFile);
							i.putExtra("com.mivorio.dev665279.app677809.extra.KEY", url);
							i.putExtra("com.mivorio.dev665279.app677809.extra.PATH", filename);
							ContextCompat.startForegroundService(AudioCacheService.this, i);
						}
					}
				}
			}

			if ("com.mivorio.dev665279.app677809.FileDownloader.broadcast.PROGRESS".equals(action)) {
				// Update notification
				String url = intent.getStringExtra("com.mivorio.dev665279.app677809.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					// Update item if it is bound for this cache or if it is already in the cache
					if (isBoundForThisCache || currentMap.contains(url)) {
						// Missing byte counts default to 0. setProgress takes ints, so the longs
						// are narrowed by cast. The notification id matches the foreground one, so
						// this update replaces the foreground notification.
						long pos = intent.getLongExtra("com.mivorio.dev665279.app677809.extra.PROGRESS_BYTES", 0);
						long len = intent.getLongExtra("com.mivorio.dev665279.app677809.extra.TOTAL_BYTES", 0);

						// Update filename part of the notification since that should reflect change
						String filename = intent.getStringExtra("com.mivorio.dev665279.app677809.extra.TO_PATH");
						if (filename == null) {
							filename = "";
						} else {
							int separatorIndex = filename.lastIndexOf('/');
							if (separatorIndex < 0) separatorIndex = filename.lastIndexOf('\\');
							if (separatorIndex >= 0) {
								// Only the last path segment is shown. For example,
								// "/data/files/cache/a.mp3" becomes "a.mp3". A '/' is looked for
								// first, and '\\' only when there is none.
								filename = filename.substring(separatorIndex + 1);
							}
						}

						// Update notification
						Notification notification = getNotificationBuilder()
								.setContentText(filename)
								.setProgress((int) len, (int) pos, false)
								.build();

						// Show the download progress
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			if ("com.mivorio.dev665279.app677809.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev665279.app677809.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					// Update item if it is bound for this cache or if it is already in the cache
					if (isBoundForThisCache || currentMap.contains(url)) {
						// Update state
						currentMap.setState(url, CacheItem.CacheState.CANCELLED);

						// Only release the service if we downloaded the file
						boolean wasActive = (isBoundForThisCache || isPending(url));
						if (isBoundForThisCache || isPending(url)) {
							// Remove it from the list of pending items
							if (pendingDownloads != null) {
								pendingDownloads.remove(url);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
						}

						// Dereference from service
						if (wasActive) {
							activeCount--;
							if (activeCount <= 0) {
								activeCount = 0;

								// Save file
								saveIfDirty();

								stopForeground(true);
							}
						}
					}
				}
			}
			if ("com.mivorio.dev665279.app677809.FileDownloader.broadcast.ERROR".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev665279.app677809.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					// Update item if it is bound for this cache or if it is already in the cache
					if (isBoundForThisCache || currentMap.contains(url)) {
						// Update state
						currentMap.setState(url, CacheItem.CacheState.ERROR);

						String errorMessage = intent.getStringExtra("com.mivorio.dev665279.app677809.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							Intent i = new Intent();
							i.setAction("com.mivorio.dev665279.app677809.AudioCache.broadcast.ERROR");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra("com.mivorio.dev665279.app677809.extra.FILE", errorMessage);
							broadcastManager.sendBroadcast(i);
						} else {
							broadcastError();
						}

						// Only release the service if we downloaded the file
						boolean wasActive = (isBoundForThisCache || isPending(url));
						if (isBoundForThisCache || isPending(url)) {
							// Remove it from the list of pending items
							if (pendingDownloads != null) {
								pendingDownloads.remove(url);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
						}

						// Dereference from service
						if (wasActive) {
							activeCount--;
							if (activeCount <= 0) {
								activeCount = 0;

								// Save file
								saveIfDirty();

								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	final void broadcastDeleted(String url, String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev665279.app677809.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev665279.app677809.extra.FROM_URI", url);
		intent.putExtra("com.mivorio.dev665279.app677809.extra.TO_PATH", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String url, String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev665279.app677809.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev665279.app677809.extra.FROM_URI", url);
		intent.putExtra("com.mivorio.dev665279.app677809.extra.TO_PATH", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev665279.app677809.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev665279.app677809.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev665279.app677809.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev665279.app677809.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev665279.app677809.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev665279.app677809.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String filename, final String error) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev665279.app677809.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev665279.app677809.extra.ERROR_MESSAGE", error);
		intent.putExtra("com.mivorio.dev665279.app677809.extra.FILE", filename);
		broadcastManager.sendBroadcast(intent);
	}


	/***** Implementation of AudioCacheInterface *****/
	private Set<String> pendingDownloads;

	/**
	 * A null set means nothing is pending.
	 */
	final boolean isPending(String url) {
		return pendingDownloads != null && url != null && pendingDownloads.contains(url);
	}

	/**
	 * The set is created lazily and set back to null by the receivers once it empties.
	 */
	private void addPending(String url) {
		if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
		pendingDownloads.add(url);
	}

	/**
	 *	doDownload()
	 *
	 *	@param	url		The url of the item to download
	 *	@param	overwriteExisting is true if an existing downloaded file should not be reused
	 *	@return true if the item is already in the cache or the download started/is in progress, false otherwise
	 */
	private boolean doDownload(String url, final boolean overwriteExisting, final boolean autoplay, final PendingIntent autoplayIntent) {
		// Don't allow duplicate downloads
		if (isPending(url)) return true;

		// Reaching this point counts as one more active request, released below when no download
		// is started. A duplicate request returns earlier and is not counted.
		Notification notification = getNotificationBuilder()
				.setContentText("")
				.build();
		showForeground(notification);

		boolean result = false;
		if (currentMap != null && url != null && url.length() > 0) {
			// A cached entry is reused only when its file still exists. Otherwise a new download
			// is started.
			if (!overwriteExisting && currentMap.isDownloaded(url)) {
				String filename = currentMap.getFilename(url);
				if (new File(filename).exists()) {
					currentMap.setState(url, CacheItem.CacheState.READY);
					result = true;

					// Tell anyone interested that it is already in the cache
					broadcastAlreadyInCache(url, filename);
				}
			}
			// When CacheSettings forbids downloads, result stays false, and activeCount is released
			// below.
			if (!result) {

				// Start a download
				if (CacheSettings.isDownloadAllowed()) {

					// Set initial state
					currentMap.setState(url, CacheItem.CacheState.QUEUED);

					// Create cache directory if it doesn't already exist
					File cachedir = new File(currentMap.getStorageLocation());
					cachedir.mkdirs();

					// The filename is stored in the map before TO_PATH is read back from it.
					String key = currentMap.createFilename(url);
					currentMap.setFilename(url, key);
					Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
					intent.putExtra("com.mivorio.dev665279.app677809.extra.FROM_URI", url);
					intent.putExtra("com.mivorio.dev665279.app677809.extra.TO_PATH", currentMap.getFilename(url));
					intent.putExtra("com.mivorio.dev665279.app677809.extra.ACCEPT_HEADER", "audio/*");
					intent.putExtra("com.mivorio.dev665279.app677809.extra.AUTOPLAY", autoplay);
					intent.putExtra("com.mivorio.dev665279.app677809.extra.AUDIO_CACHE_FILENAME", currentName);
					intent.putExtra("com.mivorio.dev665279.app677809.extra.TIMESTAMP", System.currentTimeMillis());
					if (autoplayIntent != null) intent.putExtra("com.mivorio.dev665279.app677809.extra.AUTOPLAY_INTENT", autoplayIntent);
					intent.putExtra("com.mivorio.dev665279.app677809.extra.OVERWRITE", false);
					ArrayList<String> unacceptable = new ArrayList<>();
					unacceptable.add("text/html");
					intent.putStringArrayListExtra("com.mivorio.dev665279.app677809.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
					startService(intent);
					addPending(url);

					result = true;
				}
			}
		}
		if (!isPending(url)) {
			activeCount--;
			if (activeCount <= 0) {
				activeCount = 0;

				// Save file
				saveIfDirty();

				stopForeground(true);
			}
		}
		return result;
	}

	private void broadcastAlreadyInCache(String url, String path) {
		// Tell anyone interested that it is already in the cache
		Intent i = new Intent();
		i.setAction("com.mivorio.dev665279.app677809.AudioCache.broadcast.ALREADY_IN_CACHE");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev665279.app677809.extra.FROM_URI", url);
		i.putExtra("com.mivorio.dev665279.app677809.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(i);
	}

	// AudioCacheInterface

	/**
	 *	getStorageLocation()
	 *
	 *	@return the absolute path to the internal audio cache storage location. This can be used
	 *	by the application to read (and read only) files in the cache.
	 */
	public final String getStorageLocation() {
		if (currentMap != null) return currentMap.getStorageLocation();
		return "";
	}

	/**
	 *	removeFromCache()
	 *
	 *	@param	url	The key of the audio cache item
	 *	@return	true if the item was downloaded and is being removed from the cache, false otherwise
	 */
	public final boolean removeFromCache(final String url) {
		// This needs a current map, a non-empty url, downloads allowed and the item marked
		// downloaded. Otherwise it returns false.
		if (currentMap != null && url != null && url.length() > 0 && CacheSettings.isDownloadAllowed() && currentMap.isDownloaded(url)) {
			final String filename = currentMap.getFilename(url);
			if (filename != null && filename.length() > 0) {

				if (new File(filename).exists()) {
					// Remove cache entry and request delete
					FileDeleteTask remover = new FileDeleteTask(new FileDeleteTask.Callback() {
						@Override
						public final void onComplete(boolean result) {
							if (result) {
								currentMap.setDownloaded(url, false); // Remove from cache
								currentMap.setState(url, CacheItem.CacheState.READY);
								// Broadcast remove complete
								broadcastDeleted(url, filename);
							} else {
								broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, filename));
							}
						}
					});
					remover.execute(filename);
				} else {
					// When the file is already gone the entry is reset directly, and no DELETED
					// broadcast is sent.
					currentMap.setDownloaded(url, false); // Remove from cache
					currentMap.setState(url, CacheItem.CacheState.READY);
				}
			}
			// The result is true once the preconditions pass, even for an empty filename. Deletion
			// finishes later in the callback.
			return true;
		}
		return false;
	}

	/**
	 *	getCacheItem()
	 *
	 *	@param	url	The key of the audio cache item
	 *	@return	The audio cache item, or an empty item if there is no current cache
	 */
	public final CacheItem getCacheItem(String url) {
		if (currentMap != null) {
			return currentMap.getItem(url);
		}
		return CacheItem.empty();
	}

	/**
	 *	cancelDownload()
	 *
	 *	@param	url	The key of the audio cache item
	 */
	public final void cancelDownload(String url) {
		if (currentMap != null && url != null && url.length() > 0) {
			CacheItem.CacheState state = currentMap.getState(url);
			// Only queued or downloading items get a cancel request. The outcome comes back as a
			// CANCELLED broadcast, which releases activeCount.
			if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
				Intent intent = new Intent("com.mivorio.dev665279.app677809.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.mivorio.dev665279.app677809.extra.FROM_URI", url);
				intent.putExtra("com.mivorio.dev665279.app677809.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.mivorio.dev665279.app677809.extra.AUDIO_CACHE_FILENAME", currentName);
				startService(intent);
			}
		}
	}

	/**
	 *	getFilename()
	 *
	 *	@param	url	The key of the audio cache item
	 *	@return The path and name of the file or null / empty string if not defined in cache
	 */
	public final String getFilename(String url) {
		if (currentMap != null) {
			return currentMap.getFilename(url);
		}
		return "";
	}

	/**
	 *	getProgress()
	 *
	 *	@param	url	The key of the audio cache item
	 *	@return The progress of the item, or an empty string if there is no current cache
	 */
	public final String getProgress(String url) {
		if (currentMap != null) {
			return currentMap.getProgress(url);
		}
		return "";
	}

	/**
	 *	isDownloaded()
	 *
	 *	@param	url	The key of the audio cache item
	 *	@return True if the item is downloaded in the cache
	 */
	public final boolean isDownloaded(String url) {
		if (currentMap != null) {
			return currentMap.isDownloaded(url);
		}
		return false;
	}

	/**
	 * setCurrentCache()
	 * Sets the current cache, saving the previous one first
	 * @param filename The filename of the cache to load
	 */
	public final void setCurrentCache(String filename) {
		if (filename.length() > 0) {
			if (currentMap != null) {
				if (filename.equals(currentName)) return;
				// With no name yet, the unnamed map is merged into the named cache so entries
				// added before naming carry over.
				if (currentName == null || currentName.length() <= 0) {
					setCurrentCache(filename, true);
					return;
				}
				// Make sure we store the map for the cache before we switch to the new one
				AudioCacheService.registerCache(currentName, currentMap);
				// The outgoing map is registered and saved under its old name before the switch.
				// The switch is done without merging so the two caches stay separate.
				switchCacheMap(currentName);
			}
			setCurrentCache(filename, false);
		}
	}

	/**
	 * mergeCache()
	 * Loads the given cache file to merge it into the current cache, unless it
	 * was marked as not found or is the current cache
	 * @param url The filename of the cache to merge
	 */
	public final void mergeCache(String url) {
		// Files marked not found, and the current cache, are skipped. Results arrive at
		// AudioCacheLoaderReceiver as merge-mode broadcasts.
		if (url.length() > 0) {
			boolean notFound = false;
			if (url.length() > 0) {
				final SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if (prefs != null) notFound = prefs.getBoolean("notfound_" + url, false);
			}
			if (!notFound) {
				if (!url.equals(currentName)) {
					Intent intent = new Intent(this, AudioCacheLoader.class);
					intent.putExtra("com.mivorio.dev665279.app677809.extra.FILENAME", url);
					intent.putExtra("com.mivorio.dev665279.app677809.extra.MERGE_AND_DELETE", true);
					startService(intent);
				}
			}
		}
	}

	/**
	 * downloadAndAutoplay()
	 * Downloads the audio from the specified URL, autoplays when the audio
	 * is ready for playback. If overwrite is true, an existing cached file is not reused
	 * @param url The URL to the file we want to download
	 * @param autoplay Set to true if the file should autoplay when ready for playback
	 * @param autoplayIntent The intent to fire off when the file can be played
	 * @return True if the file is already downloaded or is being downloaded, false if can't download
	 */
	public final boolean downloadAndAutoplay(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		return doDownload(url, overwrite, autoplay, autoplayIntent);
	}

	/**
	 * download()
	 * Downloads the audio from the specified URL if it doesn't already exist
	 * @param url The URL to the file we want to download
	 * @return True if the file is already downloaded or is being downloaded, false if can't download
	 */
	public final boolean download(String url) {
		return doDownload(url, false, false, null);
	}

	/**
	 * isInCache()
	 * @param url The key of the audio cache item
	 * @return True if the current cache has an entry for the item
	 */
	public final boolean isInCache(String url) {
		if (currentMap != null) {
			return currentMap.contains(url);
		}
		return false;
	}

	public final void setDuration(String url, int duration) {
		if (currentMap != null) currentMap.setDuration(url, duration);
	}

	public final void setDuration(String url, int duration, CacheItem.CacheState state) {
		if (currentMap != null) currentMap.setDuration(url, duration, state);
	}

	public final void setState(String url, CacheItem.CacheState state) {
		if (currentMap != null) currentMap.setState(url, state);
	}

	public final void setDownloaded(String url, boolean downloaded) {
		if (currentMap != null) currentMap.setDownloaded(url, downloaded);
	}

	/**
	 * setCached()
	 * @param url The key of the audio cache item
	 * @param cached True to keep the item's file in the cache
	 */
	public final void setCached(String url, boolean cached) {
		if (currentMap != null) currentMap.setCached(url, cached);
	}

	/**
	 * setProgress()
	 * @param url The key of the audio cache item
	 * @param progress The item's progress, kept as its text
	 */
	public final void setProgress(String url, int progress) {
		if (currentMap != null) currentMap.setProgress(url, String.valueOf(progress));
	}

	/**
	 * getFilePath()
	 * @param fileName The file name of a cache item
	 * @return The absolute path of that file in the storage location
	 */
	public final String getFilePath(String fileName) {
		return new File(getStorageLocation(), fileName).getAbsolutePath();
	}
}
