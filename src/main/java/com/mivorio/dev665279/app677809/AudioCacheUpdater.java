/*
 * Records in an audio cache file that one key has finished downloading, working on the
 * IntentService worker thread. For a SET_DOWNLOADED intent with non-empty filename, key and path
 * extras, it loads a fresh AudioCacheMap from the file and sets the key's filename, downloaded
 * flag and DOWNLOADED state. It then saves the map back under a cancellable token. Each
 * SET_DOWNLOADED intent produces one local broadcast: SAVED, CANCELLED or ERROR, each carrying the
 * request's extras. Foreground handling and CANCEL work as in AudioCacheSaver, on the same channel
 * and notification id.
 */
package com.mivorio.dev665279.app677809;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.FileNotFoundException;
import java.io.IOException;

import unnamed.Cancellable;
import android.support.v4.content.LocalBroadcastManager;
import unnamed.SimpleCancellable;

public class AudioCacheUpdater extends IntentService {
	private static String channelId = "audio_cache";
	private static int notificationId = R.id.audio_cache_save_notification;

	private LocalBroadcastManager broadcaster;
	private Cancellable task;
	private boolean foreground;
	
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	/**
	 * Sent when the load or the save stops because its token was cancelled.
	 */
	private void sendCancelledBroadcast(Intent intent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev665279.app677809.AudioCacheUpdater.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent!=null)
			broadcastIntent.putExtras(intent.getExtras());
		broadcaster.sendBroadcast(broadcastIntent);
	}


	/**
	 * Sent once at the end of onHandleIntent whenever validation, the load or the save has set the
	 * error flag.
	 */
	private void sendErrorBroadcast(Intent intent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev665279.app677809.AudioCacheUpdater.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent!=null)
			broadcastIntent.putExtras(intent.getExtras());
		broadcaster.sendBroadcast(broadcastIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);

		NotificationManager mgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.O) {
			// Android O requires creation of a notification channel
			NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			mgr.createNotificationChannel(channel);
		}
	}

	@Override
	public void onDestroy() {
		if (task!=null) {
			task.cancel();
			task = null;
		}
		if (foreground) {
			foreground = false;
			stopForeground(true);
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev665279.app677809.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev665279.app677809.extra.AUDIO_CACHE_FILENAME");
				// The filename, key and path extras are checked in that order. The first one that
				// is null or empty skips the rest, and ERROR is sent.
				boolean error = (filename == null) || (filename.length() == 0);
				if (!error) {
					String key = intent.getStringExtra("com.mivorio.dev665279.app677809.extra.KEY");
					error = (key == null) || (key.length() == 0);
					if (!error) {
						String path = intent.getStringExtra("com.mivorio.dev665279.app677809.extra.PATH");
						error = (path == null) || (path.length() == 0);
						if (!error) {
							// A new map is built and filled by load, rather than taken from the
							// shared cache that AudioCacheService holds.
							AudioCacheMap audioCache = new AudioCacheMap();
							// Published before load so that a CANCEL handled in onStartCommand can
							// interrupt it.
							task = new SimpleCancellable();
							boolean completed = true;
							try {
								audioCache.load(this, filename, task);
								// The null check is needed because onDestroy, running on the main
								// thread, can clear task while load is running.
								if (task!=null && task.isCancelled()) {
									completed = false;
									sendCancelledBroadcast(intent);
								}
								task = null;
							} catch (FileNotFoundException e) {
								// there is no existing file to load
							} catch (IOException e) {
								e.printStackTrace();
								error = true;
								task = null;
							}
							// Reached after a load that was not cancelled, and also after
							// FileNotFoundException, which sets neither flag. In that case the
							// three setters apply to the map as load left it, and the result is
							// saved to the file.
							if (completed && !error) {
								// All three setters run on the same key before the single save, so
								// the file is written once with the complete update.
								audioCache.setFilename(key, path);
								audioCache.setDownloaded(key, true);
								audioCache.setState(key, CacheItem.CacheState.DOWNLOADED);
								if (filename != null && filename.length() > 0) {
									Cancellable saveTask = new SimpleCancellable();
									task = saveTask;
									try {
										audioCache.save(this, filename, saveTask);
										// On a cancelled save, task is left set, so onDestroy will
										// cancel the same token again.
										if (saveTask.isCancelled()) { // cancelled
											completed = false;
											sendCancelledBroadcast(intent);
										} else {
											// Cleared before broadcasting, so a later CANCEL finds
											// nothing to cancel for a run that has already
											// finished.
											task = null;
											Intent broadcastIntent = new Intent();
											broadcastIntent.setAction("com.mivorio.dev665279.app677809.AudioCacheUpdater.broadcast.SAVED");
											broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
											if (intent != null)
												broadcastIntent.putExtras(intent.getExtras());
											broadcaster.sendBroadcast(broadcastIntent);
										}
									} catch (IOException e) {
										e.printStackTrace();
										// Flagging the error here leads to the ERROR broadcast
										// below; no SAVED or CANCELLED has been sent for this
										// intent.
										error = true;
									}
								}
							}
						}
					}
				}
				// A cancelled load clears completed but not error, so that path ends with
				// CANCELLED only.
				if (error)
					sendErrorBroadcast(intent);
			} else if ("com.mivorio.dev665279.app677809.AudioCacheUpdater.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}

		// Foreground ends after every intent, including CANCEL, an unknown action and a null
		// intent.
		if (foreground) {
			foreground = false;
			stopForeground(true);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent!=null) {
			if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.O) {
				Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
						.setContentTitle(getString(R.string.audio_notification_saving))
						.setContentText("")
						.setCategory(NotificationCompat.CATEGORY_SERVICE)
						.setSmallIcon(R.drawable.ic_save_white_24dp)
						.setShowWhen(false)
						.build();
				foreground = true;
				startForeground(notificationId, notification);
			}
			String action = intent.getAction();
			// Unlike AudioCacheSaver, this falls through to super, so the CANCEL intent is also
			// queued and reaches the empty branch in onHandleIntent.
			if (action!=null && action.equals("com.mivorio.dev665279.app677809.AudioCacheUpdater.action.CANCEL")) {
				if (task!=null)
					task.cancel();
				foreground = false;
				stopForeground(true);
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
