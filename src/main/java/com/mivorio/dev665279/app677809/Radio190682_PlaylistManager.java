/*
 * Runs playlist loading, expansion and saving as queued jobs on an IntentService worker thread,
 * and reports each outcome through in-process local broadcasts. Each stage is recorded as a
 * PlaylistStatus in a volatile field and in SharedPreferences, so other components can read it
 * through the static helpers without a service instance. The static currentPlaylist links the
 * jobs: a successful LOAD stores it, EXPAND reads and replaces it, and SAVE writes it out, so
 * EXPAND and SAVE need a playlist already set. CANCEL is handled in onStartCommand on the main
 * thread, where it can stop a job already running on the worker thread.
 */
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

public class Radio190682_PlaylistManager extends IntentService {
	
	/**
	 * onHandleIntent matches these exact strings, and an intent with any other action is ignored.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev665279.app677809.Radio190682.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.dev665279.app677809.Radio190682.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.mivorio.dev665279.app677809.Radio190682.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.mivorio.dev665279.app677809.Radio190682.PlaylistManager.action.CANCEL";

	/**
	 * These keys lack the "Radio190682." segment, so they do not start with the prefix returned by
	 * getActionPrefix.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev665279.app677809.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev665279.app677809.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev665279.app677809.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev665279.app677809.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = "com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev665279.app677809.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev665279.app677809.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.dev665279.app677809.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev665279.app677809.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * These go out through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers
	 * registered in this process get them.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev665279.app677809.Radio190682.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev665279.app677809.Radio190682.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev665279.app677809.Radio190682.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev665279.app677809.Radio190682.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev665279.app677809.Radio190682.PlaylistManager.broadcast.ERROR";

	/**
	 * Name of the private preferences file that holds the status, which getStatus reads from
	 * outside the service.
	 */
	private static final String PREFERENCES_KEY = "com.mivorio.dev665279.app677809.Radio190682.PlaylistManager";
	private static final String PREFERENCE_STATUS = "STATUS";
	
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms (24 hours), used only when a LOAD intent lacks
	 * EXTRA_MAX_AGE_MILLISECS; the product fits in an int before it widens to long.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
	 * objects while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Nothing in this class clears the flag, so once a CANCEL arrives, every LOAD or EXPAND this
	 * instance handles afterwards reports cancellation.
	 */
	private volatile boolean cancelRequested;
	private LocalBroadcastManager broadcaster;
	
	// In-memory cache of the current status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives the service instance and is shared by every job and caller of the
	 * accessors below.
	 */
	private static Playlist currentPlaylist;
	
	public Radio190682_PlaylistManager() {
		super("Radio190682_PlaylistManager");
	}
	
	/**
	 * Returns the prefix shared by the action and broadcast strings, so a receiver can match any
	 * of them by prefix.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev665279.app677809.Radio190682.PlaylistManager.";
	}

	/**
	 * The max age of 0 turns off the age check in loadPlaylist, so an existing file is read
	 * however old it is.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio190682_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns a playlist only when the file loads and is fresh enough; in every other case it
	 * returns null and the status records why, and a cancelled load leaves the status unchanged.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return playlist;
		try {
			// Taken before load starts, so the age is measured from when the request began.
			long now = System.currentTimeMillis();
			loader.load(this, fileName);
			if (!loader.isCancelled() && !loader.hasFailed()) {
				long lastModified = loader.timestamp;
				long age = now - lastModified;
				// With a max age of 86,400,000 a file written 2 h ago has age 7,200,000 and is
				// read as FRESH, while one written 25 h ago becomes STALE and yields null; a
				// timestamp in the future gives a negative age and also counts as STALE.
				if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
					playlist = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
				else {
					setStatus(PlaylistStatus.STALE);
				}
			} else if (!loader.isCancelled()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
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
	 * A null playlist or a null or empty filename skips the write and falls through to
	 * ERROR_SAVING; a successful save returns early, so the lines at the end run only on failure.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			;
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);		
	}

	/**
	 * Sends whatever the status field holds, so callers must call setStatus first for EXTRA_STATUS
	 * to give the cause.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * commit writes synchronously on the calling thread, so a getStatus call made after setStatus
	 * returns already sees the new value.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_KEY, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
		    if ((editor != null)) {
		    	editor.putString(key, status.name());
		    	editor.commit();
		    }
		}
	}
	
	private void setStatus(PlaylistStatus value) {
		status = value;
		saveStatus(PREFERENCE_STATUS, status);
	}
	
	/**
	 * Reads the stored value rather than the in-memory field, and gives UNKNOWN when no status has
	 * ever been written.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_KEY, MODE_PRIVATE);
		if ((preferences != null) && (preferences.contains(PREFERENCE_STATUS))) {
			status = PlaylistStatus.valueOf(preferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * These predicates read preferences on each call, so they reflect the last status any instance
	 * stored.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any intent is delivered, so broadcaster is set by the time a job
		// broadcasts.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Prevent loader threads from continuing
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService hands intents to this method one at a time on its worker thread, in the
		// order they were queued.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				Playlist playlist = null;
				if ((fileName == null) || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					// Load the playlist
					playlist = loadPlaylist(fileName, maxAgeMillis);
					// Cancellation counts if it came from the flag or from either worker object,
					// even if loadPlaylist returned a playlist.
					if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else {
						// A null result here means STALE, NOT_FOUND or ERROR_LOADING, and the
						// NOT_LOADED broadcast carries that status.
						if (playlist != null) {
							// The playlist was loaded fresh. Call it done.
							if (playlist != null) {
								Intent doneIntent = new Intent();
								doneIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
								if (playlist != null) {
									currentPlaylist = playlist;
								}
								doneIntent.putExtra(EXTRA_FILENAME, fileName);
								doneIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(doneIntent);
							}
						} else {
							Intent badIntent = new Intent();
							badIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							badIntent.addCategory(Intent.CATEGORY_DEFAULT);
							badIntent.putExtra(EXTRA_STATUS, status.name());
							badIntent.putExtra(EXTRA_FILENAME, fileName);
							broadcaster.sendBroadcast(badIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playListId = playlist.id;
					boolean success = false;
					// A missing extra gives resource id 0, which is passed to getStringArray as it
					// is.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving happens only when the flag is set and the filename is not empty; a
					// null filename passes this test, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					// Checked before any resources are read, so a cancel that arrived earlier
					// skips the expansion entirely.
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist != null) {
							Resources res = getResources();
							if (res != null) {
								// The expander is built from the loaded playlist's id and folder
								// and takes its metadata, so the result keeps that metadata.
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
								if (expander != null) {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
									expander.description = playlist.description;
									expander.author = playlist.author;
									expander.imageUrl = playlist.imageUrl;
									expander.link = playlist.link;
									// The four resource arrays are passed to expand side by side.
									expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build(); 
								}
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playListId);
						return;
					} else {
						success = expandedPlaylist != null;
						if (success) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService gets the playlist as it was before expansion, while
							// currentPlaylist and the broadcast use the expanded one.
							AudioService.onPlaylistExpanded(playlist);
							if (expandedPlaylist != null) {
								Intent doneIntent = new Intent();
								doneIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
								if (expandedPlaylist != null) {
									currentPlaylist = expandedPlaylist;
								}
								doneIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcaster.sendBroadcast(doneIntent);
							}
							// The save runs after the EXPANDED broadcast, so the status then moves
							// on to SAVING and then SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playListId);
						}
					}
				} else {
					// Reached when no playlist has been loaded or set, so the error broadcast
					// carries no playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					String playListId = null;
					broadcastError(null, playListId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds at this point, including an expanded
				// playlist stored by an earlier EXPAND.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {;}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel reaches the loader
		// and expander while an earlier job is still running; the CANCEL intent is still passed to
		// super and queued, where onHandleIntent ignores it.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
