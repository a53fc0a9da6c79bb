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
 * PlaylistManager handles loading, expanding and saving playlists.
 */
public class Radio190691_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance of this service. LOAD and EXPAND set it, and EXPAND and SAVE read
	 * it, so it keeps its value after the service stops.
	 */
	private static Playlist loadedPlaylist = null;

	// actions handled by this service
	private static final String ACTION_PREFIX = "com.mivorio.dev665279.app677809.Radio190691.PlaylistManager.";	
	/**
	 * Broadcasts use the same prefix as these actions; getActionPrefix exposes it so receivers can
	 * match both.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	// local broadcasts sent by this service
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	// prefix of the extras, which differs from the action prefix
	private static final String EXTRA_PREFIX = "com.mivorio.dev665279.app677809.PlaylistManager.";

	// Extra data in the LOAD, EXPAND or SAVE Intent:
	// File name
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	// String array resource ID with the files of the expanded playlist
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	// Maximum age of the stored data that is still accepted when loading
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	// When expanding a playlist, save the resulting Playlist object after expansion.
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	// String array resource IDs with the titles, descriptions and track types of the expanded playlist
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	/**
	 * A missing resource ID extra reads as 0.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	// Extra data in the broadcasts that are sent out to the local broadcast receiver:
	// The ID of the playlist and the current status
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	// the shared preferences group for this service.
	private static final String PREFERENCES = "com.mivorio.dev665279.app677809.Radio190691.PlaylistManager";
	
	// Preference key of the status
	private static final String STATUS_KEY = "STATUS";
	
	/**
	 * Assigned in onCreate, so every broadcast helper depends on onCreate having run first.
	 */
	private LocalBroadcastManager broadcaster;
	
	/**
	 * These four are volatile because onStartCommand and onDestroy change them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, so once CANCEL arrives, every later LOAD or EXPAND in this instance
	 * reports as cancelled.
	 */
	private volatile boolean cancelled = false;

	/**
	 * Creates an IntentService for PlaylistManager. This invokes the
	 * {@link IntentService#IntentService(String)} constructor with the name for
	 * PlaylistManager, used to name the worker thread, important only for
	 * debugging.
	 */
	public Radio190691_PlaylistManager() {
		super("Radio190691_PlaylistManager");
	}
	
	/**
	 * A max age of 0 accepts stored data of any age. Without this extra, LOAD falls back to one
	 * day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio190691_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	
	/**
	 * If a playlist is successfully parsed and turned into a Playlist object
	 * it is handed to the AudioService.
	 * 
	 * @param filename
	 * @param maxAgeMillis - the maximum age of the data.  If the data exceeds this age, it
	 * 				will not be returned.  0 or less = allowed to be any age
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Returns null on cancel, failure, stale data, a missing file or an I/O error. A cancel
		// leaves the status at LOADING; a failure sets ERROR_LOADING.
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return playlist;
		}
		
		try {
			// Taken before the read, so time spent reading does not count toward the age. Example:
			// timestamp 1000 and now 5000 give an age of 4000 ms.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.hasFailed()) {
				if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
			long age = now - loader.timestamp;
			// A negative age, meaning a timestamp later than now, counts as stale unless
			// maxAgeMillis is 0 or less.
			if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
				
				playlist = loader.read(this);
	
				// save the loaded playlist for other components to use later
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} else {
				// data too old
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
	
	// getters and setters
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Reads the stored status, so callers need no running instance. valueOf throws
	 * IllegalArgumentException if the stored name matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			String s = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(s);
		}
		return status;
	}

	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Radio190691_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	/**
	 * A null playlist, or a null or empty file name, reports ERROR_SAVING without writing
	 * anything.
	 */
	private void savePlaylist(Playlist playlist, String outputFile) {
		if (playlist == null || outputFile == null || "".equals(outputFile)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(outputFile, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, outputFile);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(outputFile);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(outputFile, null);
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Carries the current status name so receivers can tell which step failed. The file name and
	 * ID are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	private void saveStatusPreference(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus in other components sees the new
				// value as soon as this returns.
				editor.commit();
			}
		}
	}

	/**
	 * Every transition is stored as well as kept in the field, so the static is* helpers can
	 * observe it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusPreference(STATUS_KEY, status);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	//
	// Service methods
	//
	
    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels the pending loader and expander work when the service is destroyed.
     * @see android.app.Service#onDestroy()
     */
	@Override
	public void onDestroy() {
		
		// The loader is not cancelled while saving, so a write in progress is not abandoned.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * This method runs in the background in its own thread.
	 * 
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Nothing to do if intent is null.
		if (intent == null) {
			return;
		}
		
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (24 * 60 * 60 * 1000));
			Playlist playlist = null;
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			playlist = loadPlaylist(filename, maxAgeMillis);
			// Cancellation is checked before the null result, so a cancelled load reports
			// CANCELLED_LOADING, not NOT_LOADED.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else 
			if (playlist == null) {
				// The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND or
				// ERROR_LOADING.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcastIntent);
			} else {
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast, so receivers can call getLoadedPlaylist
					// straight away.
					setLoadedPlaylist(playlist);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}
			}
		} else
		if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			String playlistID = null;
			// EXPAND needs a playlist stored by an earlier LOAD or EXPAND.
			Playlist playlist = getLoadedPlaylist();
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			playlistID = playlist.id;
			
			// Callers must supply all four IDs. 0 is not a valid resource ID, and getStringArray
			// throws Resources.NotFoundException for it.
			int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int typesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null file name passes this check, so saving is still attempted, and savePlaylist
			// then reports ERROR_SAVING.
			boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist expanded = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				// get tracks from resources and build playlist, then save if requested.
				Resources res = getResources();
				if (res != null) {
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
					if (expander != null) {
						String[] files = res.getStringArray(filesResID);
						String[] titles = res.getStringArray(titlesResID);
						String[] descriptions = res.getStringArray(descsResID);
						String[] types = res.getStringArray(typesResID);
						// copy over common properties from the unexpanded playlist
						expander.imageUrl = playlist.imageUrl;
						expander.description = playlist.description;
						expander.link = playlist.link;
						expander.extras = playlist.extras;
						expanded = expander.expand(files, titles, descriptions, types)
									.build();
					}
				}
			}
			// if we get here, then we've either got a null expanded play list or a valid one
			
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistID);
				return;
			}
			if (expanded != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);

				if (expanded != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					setLoadedPlaylist(expanded);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}
	
				// The save happens after the EXPANDED broadcast, so receivers get EXPANDED first
				// and then SAVED or ERROR.
				if (saveAfterExpanding) {
					savePlaylist(expanded, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistID);
			}
		} else
		if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Writes the statically stored playlist. If none is stored, this reports ERROR_SAVING.
			savePlaylist(getLoadedPlaylist(), filename);
		} else
		if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}
	
	 /**
	  * Runs on the main thread before the intent is queued, so CANCEL takes effect even while the
	  * worker is busy. The queued CANCEL then does nothing in onHandleIntent.
	  */
	 @Override
	 public int onStartCommand(final Intent intent, int flags, int startID) {
	     if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
     	}
     	return super.onStartCommand(intent, flags, startID);
     }
}
