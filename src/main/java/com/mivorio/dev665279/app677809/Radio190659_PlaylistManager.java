/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * shares the result through a static current playlist and reports each outcome as a local
 * broadcast. Each request records its status both in a volatile field and in private
 * SharedPreferences under "STATUS", so other components can query progress through readStatus and
 * the is... helpers. Expanding reads the current playlist, builds a new one from four string-array
 * resources, replaces the current playlist and can then chain into a save. A cancel intent is
 * caught in onStartCommand on the main thread, so it can flag the loader or expander while the
 * worker thread is still busy with an earlier request.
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

public class Radio190659_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX_STR = "com.mivorio.dev665279.app677809.Radio190659.PlaylistManager.";
	public static String getActionPrefix() {
		return ACTION_PREFIX_STR;
	}

	// extras use a prefix without the "Radio190659." part
	private static final String EXTRA_PREFIX_STR = "com.mivorio.dev665279.app677809.PlaylistManager.";
	/**
	 * Name of the preferences file that putStatus writes and readStatus reads.
	 */
	private static final String PREFERENCES_KEY_STR = "com.mivorio.dev665279.app677809.Radio190659.PlaylistManager";
	private static final String ACTION_LOAD_STR   = ACTION_PREFIX_STR + "action.LOAD";
	private static final String ACTION_EXPAND_STR = ACTION_PREFIX_STR + "action.EXPAND";
	private static final String ACTION_SAVE_STR   = ACTION_PREFIX_STR + "action.SAVE";
	private static final String ACTION_CANCEL_STR = ACTION_PREFIX_STR + "action.CANCEL";
	/**
	 * The max age of 0 switches off the staleness check in loadPlaylist, which only applies when
	 * maxAgeMillis > 0.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD_STR, null, context, Radio190659_PlaylistManager.class);
		i.putExtra(EXTRA_PREFIX_STR + "extra.FILENAME", filename);
		i.putExtra(EXTRA_PREFIX_STR + "extra.MAX_AGE_MILLISECS", (long) 0); // always load
		return i;
	}
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}
	/**
	 * Returns UNKNOWN until a status has been stored; a stored value is parsed with valueOf, which
	 * throws IllegalArgumentException if the string matches no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_KEY_STR, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			ret = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return ret;
	}

	/**
	 * Static, so it is shared by every service instance and caller in the process; it is replaced
	 * after each successful load or expand.
	 */
	private static Playlist currentPlaylist = null;
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	private LocalBroadcastManager broadcaster;

	/**
	 * These four fields are volatile because onStartCommand and onDestroy run on the main thread
	 * while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Nothing here sets it back to false, so once a cancel arrives it stays set for the rest of
	 * this instance's life.
	 */
	private volatile boolean cancelled;

	public Radio190659_PlaylistManager() {
		super("Radio190659_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, loader holds the PlaylistLoader doing the save, so it is left alone;
		// otherwise a pending or running load is marked cancelled.
		if (this.status != PlaylistStatus.SAVING &&
			loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();
		if (ACTION_LOAD_STR.equals(action)) {
			this.setStatus(PlaylistStatus.LOADING);
			String fullPathStr = intent.getStringExtra(EXTRA_PREFIX_STR + "extra.FILENAME");
			// Without the extra, the limit is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms;
			// createLoadIntent always supplies 0 instead.
			long maxAgeMillis = intent.getLongExtra(EXTRA_PREFIX_STR + "extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
			if (fullPathStr == null || "".equals(fullPathStr)) {
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				this.broadcastError(fullPathStr, null);
			} else {
				Playlist playlist = loadPlaylist(fullPathStr, maxAgeMillis);
				// A cancel leaves the status at LOADING inside loadPlaylist and is turned into
				// CANCELLED_LOADING here; this check comes before the null test, so a cancelled
				// load never reports NOT_LOADED.
				if (this.cancelled ||
					(loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(fullPathStr, null);
				} else if (playlist != null) {
					if (playlist != null) {
						final Intent i = new Intent();
						i.setAction(ACTION_PREFIX_STR + "broadcast.PLAYLIST_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is replaced before the broadcast, so receivers
						// calling getCurrentPlaylist see the new one.
						currentPlaylist = playlist;
						i.putExtra(EXTRA_PREFIX_STR + "extra.FILENAME", fullPathStr);
						i.putExtra(EXTRA_PREFIX_STR + "extra.PLAYLIST_ID", playlist.id);
						broadcaster.sendBroadcast(i);
					}
				} else {
					// A null playlist without a cancel means loadPlaylist already set STALE,
					// NOT_FOUND or ERROR_LOADING, which is sent in the STATUS extra.
					final Intent i = new Intent();
					i.setAction(ACTION_PREFIX_STR + "broadcast.PLAYLIST_NOT_LOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_PREFIX_STR + "extra.STATUS", status.name());
					i.putExtra(EXTRA_PREFIX_STR + "extra.FILENAME", fullPathStr);
					broadcaster.sendBroadcast(i);
				}
			}
		} else if (ACTION_EXPAND_STR.equals(action)) {
			this.setStatus(PlaylistStatus.EXPANDING);
			Playlist input = Radio190659_PlaylistManager.getCurrentPlaylist();
			if (input == null) {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, null);
				return;
			}
			Playlist output = null;
			String playlistId = input.id;
			// All four ids must name string arrays; they are read only after the cancel check
			// below.
			final int filesResId = intent.getIntExtra(EXTRA_PREFIX_STR + "extra.FILES_RES_ID", 0);
			final int titlesResId = intent.getIntExtra(EXTRA_PREFIX_STR + "extra.TITLES_RES_ID", 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX_STR + "extra.DESCRIPTIONS_RES_ID", 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX_STR + "extra.TRACK_TYPES_RES_ID", 0);
			String autoSaveFilenameStr = intent.getStringExtra(EXTRA_PREFIX_STR + "extra.FILENAME");
			// A missing filename makes this true if the flag is set, but savePlaylist then rejects
			// the null name with ERROR_SAVING.
			boolean autoSaveAfterExpanding = (!"".equals(autoSaveFilenameStr) &&
					intent.getBooleanExtra(EXTRA_PREFIX_STR + "extra.SAVE_AFTER_EXPANDING", false));
			// Covers a cancel that arrived before any expander for this request exists.
			if (this.cancelled) {
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.broadcastError(null, input.id);
				return;
			} else if (input != null) {
				Resources resources = this.getResources();
				if (resources != null) {
					// A fresh expander is made per request and given the input's repeat, shuffle,
					// index and position values before expand runs.
					expander = new Playlist.PlaylistExpander(input.id, input.folder);
					if (expander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						expander.repeatMode = input.repeatMode;
						expander.shuffleMode = input.shuffleMode;
						expander.currentIndex = input.currentIndex;
						expander.currentPosition = input.currentPosition;
						output = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// A cancel from onStartCommand or onDestroy during expand wins over any output
			// produced.
			if (expander != null && expander.isCancelled()) {
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.broadcastError(null, playlistId);
			} else if (output != null) {
				this.setStatus(PlaylistStatus.EXPANDED);
				// AudioService is passed the input playlist, not the expanded output.
				AudioService.onPlaylistExpanded(input);
				if (output != null) {
					final Intent i = new Intent();
					i.setAction(ACTION_PREFIX_STR + "broadcast.PLAYLIST_EXPANDED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = output;
					i.putExtra(EXTRA_PREFIX_STR + "extra.PLAYLIST_ID", output.id);
					broadcaster.sendBroadcast(i);
				}
				// The save runs on the same worker thread after the broadcast, moving the status
				// to SAVING and then SAVED or ERROR_SAVING.
				if (autoSaveAfterExpanding)
					savePlaylist(output, autoSaveFilenameStr);
			} else {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE_STR.equals(action)) {
			// Saves whatever playlist is current; a null one ends in ERROR_SAVING.
			this.setStatus(PlaylistStatus.SAVING);
			String filenameStr = intent.getStringExtra(EXTRA_PREFIX_STR + "extra.FILENAME");
			this.savePlaylist(Radio190659_PlaylistManager.getCurrentPlaylist(), filenameStr);
		} else if (ACTION_CANCEL_STR.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here because onHandleIntent would only see it after every earlier
		// queued intent; the intent still goes to super and is queued, where onHandleIntent
		// ignores it.
		if (intent != null && ACTION_CANCEL_STR.equals(intent.getAction())) {
			this.cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String path, long maxAgeMillis) {
		Playlist ret = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load so the time spent loading does not count towards the age.
				long before = System.currentTimeMillis();
				loader.load(this, path);
				// On cancel or failure, ret stays null. A cancel leaves the status at LOADING and a
				// failure sets ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// a saved playlist older than maxAgeMillis (or from the future) is stale
					long delta = before - loader.timestamp;
					// With maxAgeMillis 86,400,000 and a file saved two days earlier, delta is
					// 172,800,000, so the status becomes STALE and null is returned; delta < 0
					// when the timestamp is later than before.
					if (maxAgeMillis > 0 && (delta < 0 || delta > maxAgeMillis)) {
						this.setStatus(PlaylistStatus.STALE);
					} else {
						// Only this branch reads the playlist, sets FRESH and notifies
						// AudioService.
						ret = loader.read(this);
						this.setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(ret);
					}
				} else if (!loader.isCancelled()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				ret = null;
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				ret = null;
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return ret;
	}

	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING before any file work.
	 */
	private void savePlaylist(Playlist p, String filenameStr) {
		if (p == null || filenameStr == null || "".equals(filenameStr)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filenameStr, null);
		} else {
			this.setStatus(PlaylistStatus.SAVING);
			// Replaces loader with a saving loader; onDestroy uses the SAVING status to skip
			// cancelling it.
			loader = new Playlist.PlaylistLoader(p);
			if (loader != null) {
				try {
					loader.save(this, filenameStr);
					this.setStatus(PlaylistStatus.SAVED);
					this.broadcastSaved(filenameStr);
				} catch (IOException e) {
					e.printStackTrace();
					this.setStatus(PlaylistStatus.ERROR_SAVING);
					this.broadcastError(filenameStr, null);
				}
			}
		}
	}

	private void broadcastSaved(String fullPathStr) {
		final Intent i = new Intent();
		i.setAction(ACTION_PREFIX_STR + "broadcast.PLAYLIST_SAVED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_PREFIX_STR + "extra.FILENAME", fullPathStr);
		broadcaster.sendBroadcast(i);
	}
	/**
	 * The STATUS extra comes from the status field, so each caller sets the status before calling
	 * this.
	 */
	private void broadcastError(String fullPathStr, String playlistId) {
		final Intent i = new Intent();
		i.setAction(ACTION_PREFIX_STR + "broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_PREFIX_STR + "extra.STATUS", status.name());
		if (fullPathStr != null)
			i.putExtra(EXTRA_PREFIX_STR + "extra.FILENAME", fullPathStr);
		if (playlistId != null)
			i.putExtra(EXTRA_PREFIX_STR + "extra.PLAYLIST_ID", playlistId);
		broadcaster.sendBroadcast(i);
	}

	/**
	 * The field serves this instance and the preference serves readStatus callers; commit writes
	 * synchronously, on whichever thread calls it.
	 */
	private void setStatus(PlaylistStatus s) {
		this.status = s;
		this.putStatus("STATUS", s);
	}

	private void putStatus(String keyStr, PlaylistStatus s) {
		SharedPreferences prefs = this.getSharedPreferences(PREFERENCES_KEY_STR, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(keyStr, s.name());
				editor.commit();
			}
		}
	}
}
