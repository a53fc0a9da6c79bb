package com.mivorio.dev665279.app677809;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

import android.support.v4.content.LocalBroadcastManager;
import unnamed.PlaylistStatus;

/**
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread; CANCEL is handled
 * in onStartCommand on the main thread. Every status change is also written to shared preferences
 * so other components can query it through readStatus.
 */
public class Radio190678_PlaylistManager extends IntentService {
	private static final String RES_ID_PKG_NAME = "com.mivorio.dev665279.app677809";

	private static final String PREFS_NAME = RES_ID_PKG_NAME + ".Radio190678.PlaylistManager";
	private static final String STATUS = "STATUS";
	
	private static final String EXTRA_PKG_NAME = RES_ID_PKG_NAME + ".PlaylistManager";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PKG_NAME + ".extra.PLAYLIST_ID";
	public static final String EXTRA_FILENAME = EXTRA_PKG_NAME + ".extra.FILENAME";
	public static final String EXTRA_STATUS = EXTRA_PKG_NAME + ".extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PKG_NAME + ".extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PKG_NAME + ".extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PKG_NAME + ".extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PKG_NAME + ".extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PKG_NAME + ".extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PKG_NAME + ".extra.TRACK_TYPES_RES_ID";

	static final String ACTION_PKG_NAME = RES_ID_PKG_NAME + ".Radio190678." + "PlaylistManager";
	static final String ACTION_PREFIX = ACTION_PKG_NAME + ".";
	static final String BROADCAST_PREFIX = ACTION_PKG_NAME + ".broadcast.";
	
	public static String getActionPrefix() { return ACTION_PREFIX; };
	
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE"; 
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED"; 
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	
	static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	
	/**
	 * Static, so the last loaded or expanded playlist outlives this service instance and is what
	 * later EXPAND and SAVE requests work on.
	 */
	private static Playlist loadedPlaylist = null;
	private LocalBroadcastManager broadcaster;
	// we keep a global reference to these so that we can try to cancel them:
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Volatile because onStartCommand and onDestroy read these fields on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// this is true if cancel has been called
	private volatile boolean cancelled;
	
	public Radio190678_PlaylistManager() {
		super("Radio190678_PlaylistManager");
	}

	/**
	 * Returns null unless a fresh file was read. A cancelled open returns null without changing
	 * the status, so it stays LOADING; a failed open sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return playlist;
		try {
			long timeOfRequest = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			if (loader.isCancelled() || loader.hasFailed()) return playlist;
			// figure out how old the file is
			long ageInMilliSecs = timeOfRequest - loader.timestamp;
			// with a positive max age, a file that is too old (or dated in the future) counts as stale
			if (maxAgeMilliSecs <= 0 || (ageInMilliSecs >= 0 && ageInMilliSecs <= maxAgeMilliSecs)) {
				// For example, with maxAgeMilliSecs 86400000 a file stamped two hours before the
				// request (age 7200000) is read, while one 25 hours old is stale. A max age of 0
				// or less reads the file whatever its age.
				playlist = loader.read(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before onHandleIntent stores the playlist in
				// loadedPlaylist.
				AudioService.onPlaylistLoaded(playlist);
			} else {
				setStatus(PlaylistStatus.STALE);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * If cancelled, this sends its own error broadcast before returning null; the caller then
	 * ends on the CANCELLED_EXPANDING status without reporting the null result again.
	 */
	private Playlist expandPlaylist(Playlist playlist,
			int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
		if (cancelled) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlist != null ? playlist.id : null);
			return null;
		}
		if (playlist == null) return null;
		Resources res = getResources();
		if (res == null) return null;
		
		expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
		if (expander == null) return null;
		Playlist expanded = null;
		// Each id must name a string array resource. An id of 0, the default when an extra is
		// missing, makes getStringArray throw Resources.NotFoundException.
		String[] files = res.getStringArray(filesResId);
		String[] titles = res.getStringArray(titlesResId);
		String[] descriptions = res.getStringArray(descriptionsResId);
		String[] trackTypes = res.getStringArray(trackTypesResId);
		// Only the tracks come from resources; source, options, mode and extras are carried over
		// from the playlist being expanded.
		expander.source = playlist.source;
		expander.options = playlist.options;
		expander.shuffleMode = playlist.shuffleMode;
		expander.extras = playlist.extras;
		expanded = expander.expand(files, titles, descriptions, trackTypes).build();
		return expanded;
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored. A stored value that is not a PlaylistStatus name
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			playlistStatus = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}
	
	/**
	 * A max age of 0 turns off the staleness check, so any existing file is read.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		final Intent result = new Intent(ACTION_LOAD, null, context, Radio190678_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replacing loader lets cancel reach the save, but onDestroy leaves it running while the
		// status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		// Set the action and data expression so that it matches the intent filter specified in your app manifest.
    	intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
	/**
	 * Sends the current status name so receivers can tell which stage failed, so setStatus must
	 * come before this call.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		// Set the action and data expression so that it matches the intent filter specified in your app manifest.
    	intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        	intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}
	
	
	private void putStatus(String key, PlaylistStatus playlistStatus) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, playlistStatus.name());
				// commit() writes synchronously, so readStatus in another component sees the new
				// status as soon as setStatus returns.
				prefsEditor.commit();
			}
		}
	}

	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;
		putStatus(STATUS, playlistStatus);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Reads the persisted status, not this instance's field, so it can be called from any
	 * component.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through broadcaster, and onCreate runs before the first
		// onHandleIntent.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy() {
		// A call to {@link #stopSelf()} results in the Radio190678_PlaylistManager to eventually call the Service.onDestroy() callback method. 
		// There's no guarantee when the system will destroy the service, except that it will clean up all resources 
		// and destroy the service in any case if you call it. Radio190678_PlaylistManager should also check whether the loader, expander are still
		// loading/expanding and cancel them if they are:
		// (nb once a playlist has started saving though we allow the loader to continue until it completes):
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	/**
	 * The IntentService calls this method from the default worker thread with the intent that started the service. When this method returns, IntentService stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String intentAction = intent.getAction();
			if (ACTION_LOAD.equals(intentAction)) {
				// Setting the status first lets isLoadingOrExpanding report the work before the
				// file is opened.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
				// the cancel state may have changed during loadPlaylist()
				// (the loadPlaylist call may take a long time, so this is a good
				//  opportunity to check for it)
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					// loaded successfully:
					if (playlist != null) {
						Intent broadcast = new Intent();
						// Set the action and data expression so that it matches the intent filter specified in your app manifest.
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// loadedPlaylist is replaced only when a playlist was actually read.
						loadedPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcast);
					}
					return;
				}
				// The status tells receivers why nothing was loaded: STALE, NOT_FOUND,
				// ERROR_LOADING (also after a failed open), or LOADING if the open was cancelled.
				Intent broadcast = new Intent();
				// Set the action and data expression so that it matches the intent filter specified in your app manifest.
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		        broadcast.putExtra(EXTRA_STATUS, status.name());
		        broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcast);
				return;
			}
			if (ACTION_EXPAND.equals(intentAction)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND needs an earlier successful LOAD in this process; otherwise it fails with
				// ERROR_EXPANDING.
				Playlist sourcePlaylist = loadedPlaylist;
				if (sourcePlaylist == null) {
					// missing/invalid src playlist
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String loadedPlaylistId = sourcePlaylist.id;
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename with the flag set passes this test, and savePlaylist then
				// rejects it with ERROR_SAVING.
				boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expanded = expandPlaylist(sourcePlaylist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
				if (status == PlaylistStatus.CANCELLED_EXPANDING) return;
				// the expander may have been cancelled while expanding
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylistId);
					return;
				}
				if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the source playlist; loadedPlaylist is switched to the
					// expanded one just after.
					AudioService.onPlaylistExpanded(sourcePlaylist);
					if (expanded != null) {
						Intent broadcast = new Intent();
						// Set the action and data expression so that it matches the intent filter specified in your app manifest.
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = expanded;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						broadcaster.sendBroadcast(broadcast);
					}
					if (save)
						savePlaylist(expanded, filename);
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, loadedPlaylistId);
				}
				return;
			}
			if (ACTION_SAVE.equals(intentAction)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				return;
			}
			// The actual cancel work already ran in onStartCommand, so a CANCEL reaching the
			// worker queue has nothing left to do.
			if (ACTION_CANCEL.equals(intentAction)) {
				// NOP
				return;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, which is the only way a cancel
		// can reach a loader or expander busy on the worker thread.
		if (intent != null) {
			String intentAction = intent.getAction();
			if (ACTION_CANCEL.equals(intentAction)) {
				cancelled = true;
				// we don't actually broadcast anything here because we're about to stop ourselves
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
