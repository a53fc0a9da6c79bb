/*
 * An IntentService that loads, expands and saves playlists on its worker thread, records each
 * step's status in private shared preferences, and reports every outcome through local broadcasts.
 * A load reads a file through PlaylistLoader, can reject it by age, and stores the result in the
 * static currentPlaylist. An expand builds a new playlist from currentPlaylist plus four
 * string-array resources through PlaylistExpander, replaces currentPlaylist with it, and can then
 * save it. Cancel requests are caught in onStartCommand on the main thread and set volatile flags
 * while a queued job runs; onHandleIntent checks those flags after the work finishes. Static
 * helpers read the persisted status, so other components can query progress without binding.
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

import com.mivorio.dev665279.app677809.Playlist.PlaylistExpander;
import com.mivorio.dev665279.app677809.Playlist.PlaylistLoader;
import com.mivorio.dev665279.app677809.Playlist.PlaylistLoader.LoaderState;

import android.support.v4.content.LocalBroadcastManager;
import unnamed.PlaylistStatus;

public class Radio190688_PlaylistManager extends IntentService {
	/**
	 * Shared root of the action and broadcast names; getActionPrefix exposes it so receivers can
	 * build matching filters.
	 */
	private static final String ACTION_PREFIX =
		"com.mivorio.dev665279.app677809.Radio190688.PlaylistManager.";

	// Preferences holding the last status
	private static final String PREFS_NAME =
		"com.mivorio.dev665279.app677809.Radio190688.PlaylistManager";
	/**
	 * setStatus writes the enum name under this key, and readStatus turns it back into an enum
	 * with valueOf.
	 */
	private static final String KEY_STATUS = "STATUS";
	
	// Actions
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	/**
	 * onStartCommand acts on this at once; the queued copy later reaches onHandleIntent, which
	 * does nothing with it.
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	// Broadcast actions
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	/**
	 * Carries EXTRA_STATUS, and the filename or the playlist id when the failing step knows one.
	 */
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	// Extras
	private static final String EXTRA_PREFIX = "com.mivorio.dev665279.app677809.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	/**
	 * A value of zero or less turns off the age check in loadPlaylist; when the extra is absent,
	 * onHandleIntent uses one day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	// Resource ids of the string arrays used when expanding
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	/**
	 * Ignored when EXTRA_FILENAME is an empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	private LocalBroadcastManager broadcaster;
	/**
	 * The volatile fields are written on the worker thread and read or changed on the main thread
	 * by onStartCommand and onDestroy.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel request and not cleared afterwards, so a later LOAD or EXPAND handled
	 * by the same instance also reports cancellation.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives each service instance, which stops once its queue is empty; other
	 * classes reach it through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;


	public Radio190688_PlaylistManager() {
		super("Radio190688_PlaylistManager");
	}

	public static String getActionPrefix() {return ACTION_PREFIX;}


	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static Intent createLoadIntent(Context context, String playlist) {
		Intent i = new Intent(ACTION_LOAD, null, context, Radio190688_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, playlist);
		// A max age of 0 makes loadPlaylist skip the staleness check.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return i;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; valueOf throws if the stored text is not a
	 * constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The loader is left alone while the status is SAVING, so an ongoing save is not cancelled
	 * when the service is destroyed.
	 */
	@Override
	public void onDestroy() {
		// Stop loading or expanding.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
			loader.state = LoaderState.CANCELLED;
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
	 * Returns null on cancellation, staleness or failure, and sets STALE, NOT_FOUND or
	 * ERROR_LOADING to tell these apart; a cancelled load leaves the status untouched.
	 */
	private Playlist loadPlaylist(String filename, long max_age_millisecs) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				long start_millisecs = System.currentTimeMillis();
				loader.load(this, filename);
				// When the load is cancelled, this returns null and leaves the status as the
				// caller set it. A failed load returns null with ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Check the age of the playlist
					if (max_age_millisecs > 0) {
						// Example: start 10,000, timestamp 4,000, max 5,000 gives age 6,000, which
						// is over the limit, so the playlist is STALE; a timestamp later than the
						// start gives a negative age and is stale too.
						long age_millisecs = start_millisecs - loader.timestamp;
						if (age_millisecs < 0 || age_millisecs > max_age_millisecs) {
							// Stale.
							setStatus(PlaylistStatus.STALE);
							return playlist;
						}
					}

					// The contents are read only after the age check passes, so a stale file is
					// never parsed.
					playlist = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * The status extra comes from the field, so callers set the status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(i);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(i);
	}

	private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus in other components sees the new
				// value before any broadcast that follows.
				editor.commit();
			}
		}
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		storeStatus(KEY_STATUS, newStatus);
	}

	/**
	 * A null playlist or a null or empty filename skips the save and reports ERROR_SAVING, as does
	 * an IOException during the save.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * These read the persisted status, so they show the last setStatus even after the service has
	 * stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}


	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * Runs on the main thread while onHandleIntent may be busy on the worker, which is the only
	 * way a cancel can reach a running job.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before any work starts, so isLoadingOrExpanding is true for
				// the whole load.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long max_age_millisecs =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, max_age_millisecs);
					// Check if we were later cancelled
					if (cancelled ||
							(loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						// Cancellation wins even when loadPlaylist returned a playlist; that
						// playlist is then dropped, and currentPlaylist keeps its old value.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						// The status extra holds the reason loadPlaylist set, such as STALE,
						// NOT_FOUND or ERROR_LOADING.
						if (playlist == null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra(EXTRA_STATUS, status.name());
							i.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(i);
						}
						else {
							if (playlist != null) {
								final Intent i = new Intent();
								i.setAction(BROADCAST_PLAYLIST_LOADED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist changes only on a successful load.
								currentPlaylist = playlist;
								i.putExtra(EXTRA_FILENAME, filename);
								i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(i);
							}
						}
					}
				}
				else {
					// A missing or empty filename counts as a load error.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}

			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				String playlistId = null;
				if (playlist != null) {
					Playlist expandedPlaylist = null;
					playlistId = playlist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);


					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, but savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// This check runs before any resource is read, so no expander is created.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander takes its id and folder from the current playlist, and
							// copies the metadata onto the result.
							expander = new PlaylistExpander(playlist.id, playlist.folder);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.imageUrl = playlist.imageUrl;
								expander.link = playlist.link;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Check if we were later cancelled
					if (expander != null && expander.isCancelled()) {
						// Catches a cancel that arrived through onStartCommand or onDestroy while
						// expand was running.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						if (expandedPlaylist != null) {
							// AudioService gets the playlist as it was before expansion, and only
							// the broadcast names the expanded one.
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(playlist);
							if (expandedPlaylist != null) {
								final Intent i = new Intent();
								i.setAction(BROADCAST_PLAYLIST_EXPANDED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcaster.sendBroadcast(i);
							}
							if (saveAfterExpanding) {
								// Saving comes after the EXPANDED broadcast, so listeners see that
								// first and then SAVED or an error.
								savePlaylist(expandedPlaylist, filename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else {
					// With no current playlist there is nothing to expand, and the error carries a
					// null id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}

			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again when its arguments are valid, or replaces it with
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}

			else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}
}
