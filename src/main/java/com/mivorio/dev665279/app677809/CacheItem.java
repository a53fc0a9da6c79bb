package com.mivorio.dev665279.app677809;

/**
 * One entry of the audio cache, kept by AudioCacheMap under the track's url.
 */
public class CacheItem {

	/**
	 * Where an entry stands. The name goes out in the cache's STATUS_CHANGE broadcasts and into
	 * the saved cache file.
	 */
	public enum CacheState {
		NONE,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		READY,
		CANCELLED,
		ERROR,
		STREAMING,
		PLAYING,
		PAUSED,
		STOPPED
	}

	public CacheState state = CacheState.NONE;
	/** Name of the cached file in the cache's storage location; null or empty when there is none. */
	public String fileName;
	/** True once the file holds the whole track. */
	public boolean downloaded;
	/** True while the screen keeps the track's file in the cache. */
	public boolean cached;
	public int duration;
	public String progress = "";

	/**
	 * The item handed out when there is no cache to ask.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
