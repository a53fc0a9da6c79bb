/*
 * Saves a cached audio map to its file on the IntentService worker thread, then reports the
 * outcome with one local broadcast (SAVED, CANCELLED or ERROR) that carries the request's extras.
 * The map is looked up through AudioCacheService.getCache using the FILENAME extra. onStartCommand
 * runs on the main thread before each intent is queued. On Android O and later it puts the service
 * in the foreground under the channel created in onCreate, and it handles CANCEL at once. The task
 * and foreground fields are shared between that main-thread path and the worker, so a cancel can
 * reach a save that is still running.
 */
package com.mivorio.dev665279.app677809;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

import unnamed.Cancellable;
import android.support.v4.content.LocalBroadcastManager;
import unnamed.SimpleCancellable;

public class AudioCacheSaver extends IntentService {
	/**
	 * The same channel id and notification id are used by AudioCacheUpdater, so both services post
	 * to one channel and reuse one notification slot.
	 */
	private static String channelId = "audio_cache";
	private static int notificationId = R.id.audio_cache_save_notification;
	
	private LocalBroadcastManager broadcaster;
	/**
	 * Set on the worker thread before each save, and cancelled from the main thread by a CANCEL
	 * intent or by onDestroy.
	 */
	private Cancellable task;
	/**
	 * True only between startForeground and the next stopForeground, so each exit path calls
	 * stopForeground at most once for it.
	 */
	private boolean foreground;
	
	public AudioCacheSaver() {
		super("AudioCacheSaver");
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
		// Cancelling here lets a save that is still in progress observe the token when the service
		// is torn down.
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
		String filename = intent.getStringExtra("com.mivorio.dev665279.app677809.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCache(filename);
		// With no map registered for the name, or a null or empty name, nothing is saved and only
		// ERROR is broadcast.
		boolean error = map==null || (filename==null) || filename.length()==0;
		if (!error) {
			Cancellable saveTask = new SimpleCancellable();
			// The token is published before save starts so that onStartCommand can cancel this
			// particular run.
			task = saveTask;
			try {
				map.save(this, filename, saveTask);
				// After save returns, the token's flag decides between a cancelled run and a
				// completed one.
				if (saveTask.isCancelled()) { // cancelled
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev665279.app677809.AudioCacheSaver.broadcast.CANCELLED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Copying the request's extras lets receivers tell which file the broadcast is
					// about.
					if (intent!=null)
						broadcastIntent.putExtras(intent.getExtras());
					broadcaster.sendBroadcast(broadcastIntent);
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev665279.app677809.AudioCacheSaver.broadcast.SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					if (intent!=null)
						broadcastIntent.putExtras(intent.getExtras());
					broadcaster.sendBroadcast(broadcastIntent);
				}
			} catch (IOException e) {
				// An exception thrown inside save stops the flow before SAVED or CANCELLED is
				// sent, so ERROR is the only broadcast.
				e.printStackTrace();
				error = true;
			}
		}
		if (error) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.mivorio.dev665279.app677809.AudioCacheSaver.broadcast.ERROR");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			if (intent!=null)
				broadcastIntent.putExtras(intent.getExtras());
			broadcaster.sendBroadcast(broadcastIntent);
		}
		// Foreground is left after each intent, so the notification goes away once the queued work
		// is done.
		if (foreground) {
			foreground = false;
			stopForeground(true);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent!=null) {
			// A service started for the foreground on O and later must call startForeground
			// promptly, so it is done here on the main thread rather than when the worker reaches
			// the intent.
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
			// CANCEL returns without calling super, so this intent is never queued for
			// onHandleIntent; stopSelf then leads to onDestroy, which cancels the task again.
			if (action!=null && action.equals("com.mivorio.dev665279.app677809.AudioCacheSaver.action.CANCEL")) {
				if (task!=null)
					task.cancel();
				foreground = false;
				stopForeground(true);
				stopSelf();
				return START_NOT_STICKY;
			}
		}

		// super queues the intent for onHandleIntent on the worker thread.
		return super.onStartCommand(intent, flags, startId);
	}
}
