package com.mivorio.dev665279.app677809;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

import unnamed.Cancellable;
import android.support.v4.content.LocalBroadcastManager;
import unnamed.SimpleCancellable;

/**
 * Loads the cache file named by the FILENAME extra into a new map and registers that map with
 * AudioCacheService under the same name. Each handled intent ends in one local broadcast, LOADED,
 * FILE_NOT_FOUND, CANCELLED or ERROR, which carries the request's extras (FILENAME and
 * MERGE_AND_DELETE) back to the service.
 */
public class AudioCacheLoader extends IntentService {

	private LocalBroadcastManager broadcaster;
	private volatile Cancellable task;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Stops a load still running on the worker thread.
		Cancellable task = this.task;
		if (task != null) task.cancel();
		super.onDestroy();
	}

	private void broadcast(String action, Intent intent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(action);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent.getExtras() != null)
			broadcastIntent.putExtras(intent.getExtras());
		broadcaster.sendBroadcast(broadcastIntent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.mivorio.dev665279.app677809.extra.FILENAME");
		if (filename == null || filename.length() == 0) {
			broadcast("com.mivorio.dev665279.app677809.AudioCacheLoader.broadcast.ERROR", intent);
			return;
		}
		// A fresh map, not the registered one: the service merges its current entries into it on
		// the main thread once LOADED arrives.
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		Cancellable task = this.task = new SimpleCancellable();
		try {
			map.load(this, filename, task);
			if (task.isCancelled()) {
				broadcast("com.mivorio.dev665279.app677809.AudioCacheLoader.broadcast.CANCELLED", intent);
			} else {
				// The service's receiver looks the map up by filename.
				AudioCacheService.registerCache(filename, map);
				broadcast("com.mivorio.dev665279.app677809.AudioCacheLoader.broadcast.LOADED", intent);
			}
		} catch (FileNotFoundException e) {
			broadcast("com.mivorio.dev665279.app677809.AudioCacheLoader.broadcast.FILE_NOT_FOUND", intent);
		} catch (IOException e) {
			e.printStackTrace();
			broadcast("com.mivorio.dev665279.app677809.AudioCacheLoader.broadcast.ERROR", intent);
		} finally {
			this.task = null;
		}
	}
}
