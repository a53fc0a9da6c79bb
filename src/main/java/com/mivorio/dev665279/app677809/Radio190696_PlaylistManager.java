/*
 * Runs playlist work as an IntentService: each queued intent is handled on a worker thread, one at
 * a time, to load a playlist file, expand the current playlist from string-array resources (and
 * optionally save the result), or save the current playlist. Every step records a PlaylistStatus
 * both in a field and in SharedPreferences, so the static status helpers can query it without the
 * service. Results go out as local broadcasts whose EXTRA_STATUS is taken from that field, so the
 * status is always set before broadcasting. A loaded or expanded playlist becomes the static
 * current playlist that later expand and save intents work on.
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

/**
 * PlaylistManager loads playlists and expands playlist resource arrays.
 * Optionally saves expanded playlists.
 * Broadcasts local (in-process) intents when loads, expansions & saves complete.
 */
public class Radio190696_PlaylistManager  extends IntentService {

	// Constants

	private static final String PLAYLIST_MANAGER  = "com.mivorio.dev665279.app677809.Radio190696.PlaylistManager";
	/**
	 * The preferences file is named after the service, and the STATUS key inside it holds the enum
	 * constant's name.
	 */
	private static final String PREFS_NAME        = PLAYLIST_MANAGER;
	private static final String ACTION_PREFIX     = PLAYLIST_MANAGER + ".action.";
	private static final String BROADCAST_PREFIX  = PLAYLIST_MANAGER + ".broadcast.";
	/**
	 * All extras, in incoming intents and in outgoing broadcasts, are keyed with this prefix, so
	 * senders and receivers must use these same constants.
	 */
	private static final String EXTRA_PREFIX      = "com.mivorio.dev665279.app677809.PlaylistManager.extra.";

	private static final String STATUS            = "STATUS";

	private static final String ACTION_LOAD             = ACTION_PREFIX + "LOAD";
	private static final String ACTION_EXPAND           = ACTION_PREFIX + "EXPAND";
	private static final String ACTION_SAVE             = ACTION_PREFIX + "SAVE";
	private static final String ACTION_CANCEL           = ACTION_PREFIX + "CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED       = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED   = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED     = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED        = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR                 = BROADCAST_PREFIX + "ERROR";

	private static final String EXTRA_FILENAME              = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS     = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID          = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID         = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID   = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID    = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING  = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS                = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID           = EXTRA_PREFIX + "PLAYLIST_ID";

	// State variables

	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel intent and never cleared in this class, so it stays true for the rest of
	 * this service instance.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcaster;

	/**
	 * In-memory copy of the last status written; broadcasts read it rather than the preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** Current playlist, shared by all instances of the service */
	private static Playlist currentPlaylist;

	public Radio190696_PlaylistManager() {
		super("Radio190696_PlaylistManager");
	}

	// CONSTANTS

	public static String getActionPrefix() {
		// Action strings such as PLAYLIST_MANAGER + ".action.LOAD" all start with this value, so a
		// caller can match any of this service's actions by prefix.
		return PLAYLIST_MANAGER + ".";
	}

	// UTILITIES

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Static so any Context can read the last recorded status without the service running; it
	 * returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		// defaults
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// read
		SharedPreferences sp  = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ( (sp != null) && (sp.contains(STATUS)) ) {
			// Enum.valueOf needs the stored text to be an exact constant name, which
			// writeStatusPref guarantees by storing status.name().
			status = PlaylistStatus.valueOf( sp.getString(STATUS, PlaylistStatus.UNKNOWN.name()) );
		}

		return status;
	}

	private void writeStatusPref(String prefName, PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(prefName, status.name());
				// commit() writes synchronously, so a readStatus call made right after sees the
				// new value.
				editor.commit();
			}
		}
	}

	/** Sets current status and saves it to the preferences */
	private void setStatus(PlaylistStatus newStatus) {
		// Updates the field first so a broadcast sent right after carries the same status that is
		// persisted.
		status = newStatus;
		writeStatusPref(STATUS, newStatus);
	}

	// LIFECYCLE METHODS

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here, before any onHandleIntent call, because every broadcast below depends on
		// it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is caught here on the main thread because onHandleIntent handles intents one
		// after another, so a queued cancel would wait until the running load or expansion had
		// finished.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
			// try to cancel work in progress
			if (loader != null) {
				// The loader is cancelled by setting its state directly, while the expander has
				// its own cancel() method.
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent still goes to super and is queued; its branch in onHandleIntent does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// try to cancel work in progress
		if (status != PlaylistStatus.SAVING) {
			if ( (loader != null) && (loader.isPending() || loader.isRunning()) ) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ( (expander != null) && (expander.isPending() || expander.isRunning()) ) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {

				// INTENTS: load
				setStatus(PlaylistStatus.LOADING);

				// The default of one day applies only when the extra is absent; createLoadIntent
				// always sends 0.
				final String FILENAME    = intent.getStringExtra(EXTRA_FILENAME);
				// default maximum age: one day
				final long MAX_AGE_MILLISECS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A null or empty filename is rejected before any loader is created, and the error
                // broadcast carries ERROR_LOADING.
                final boolean
                    FILENAME_NOT_SPECIFIED = (FILENAME == null) || ("".equals(FILENAME));

                if (FILENAME_NOT_SPECIFIED) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(FILENAME,null);
				}
                else {
                	// perform the load
					Playlist newPlaylist = loadPlaylist(FILENAME, MAX_AGE_MILLISECS);

					// if cancelled, notify and exit
					if ((cancelled) || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(FILENAME,null);
					}
					else if (newPlaylist != null) {

						if (newPlaylist != null) {

							// The static current playlist is replaced before the broadcast is
							// sent, so a receiver can fetch it straight away with
							// getCurrentPlaylist.
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// current playlist
							setCurrentPlaylist(newPlaylist);

							// bundle
							broadcast.putExtra(EXTRA_FILENAME, FILENAME);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

							// broadcast!
							broadcaster.sendBroadcast(broadcast);

						}
					}
					else {
						// Status is what loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING,
						// which is also set if the loader failed without throwing.
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						// extras
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, FILENAME);

						// broadcast
						broadcaster.sendBroadcast(broadcast);
					}
                }

			}
			else if (ACTION_EXPAND.equals(action)) {

				// INTENTS: expand
				setStatus(PlaylistStatus.EXPANDING);

				// copy current playlist attributes
				final Playlist CURRENT_PLAYLIST = getCurrentPlaylist();

				// Expansion needs a current playlist from an earlier load or expansion; without
				// one it reports ERROR_EXPANDING with no filename or ID.
				if (CURRENT_PLAYLIST == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					final String   CURRENT_PLAYLIST_ID = CURRENT_PLAYLIST.id;

					// Each resource ID extra defaults to 0 when absent.
					final int FILES_RESOURCE_ID           = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int TITLES_RESOURCE_ID          = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int DESCRIPTIONS_RESOURCE_ID    = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int TRACK_TYPES_RESOURCE_ID     = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String SAVE_FILENAME            = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename disables saving here; a null filename still passes,
					// and savePlaylist then reports ERROR_SAVING.
					final boolean SAVE_AFTER_EXPANDING    = (!"".equals(SAVE_FILENAME)) &&
							(intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					Playlist newPlaylist = null;
					// if cancelled, notify and exit
					if (cancelled) {
						// An earlier cancel stops the expansion before any expander is created.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, CURRENT_PLAYLIST.id);
						return;
					}
					else if (CURRENT_PLAYLIST != null) {
						// perform the expansion
						Resources rez = getResources();
						if (rez != null) {
							// The new expander keeps the current playlist's id and folder, and is
							// stored in the field so that cancel can reach it.
							expander = new Playlist.PlaylistExpander(CURRENT_PLAYLIST.id,CURRENT_PLAYLIST.folder);
							if (expander != null) {
								String[] files = rez.getStringArray(FILES_RESOURCE_ID);
								String[] titles = rez.getStringArray(TITLES_RESOURCE_ID);
								String[] descriptions = rez.getStringArray(DESCRIPTIONS_RESOURCE_ID);
								String[] trackTypes = rez.getStringArray(TRACK_TYPES_RESOURCE_ID);
								// copy source attributes
								Playlist.PlaylistExpander currentExpander = expander;
								// The source attributes are copied so the expanded playlist keeps
								// the origin of the playlist it came from.
								currentExpander.sourceUrl = CURRENT_PLAYLIST.sourceUrl;
								currentExpander.sourceFormat = CURRENT_PLAYLIST.sourceFormat;
								currentExpander.sourceKind = CURRENT_PLAYLIST.sourceKind;
								currentExpander.options = CURRENT_PLAYLIST.options;
								// go
								newPlaylist = currentExpander.expand(files,titles,descriptions,trackTypes).build();
							}
						}
					}

					// if cancelled, notify and exit
					if( (expander != null) && (expander.isCancelled())) {
						// Checked after expand returns, so a cancel that arrived during the
						// expansion discards the result.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, CURRENT_PLAYLIST_ID);
					}
					else if (newPlaylist != null) {

						// status
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService is given the playlist as it was before expansion; the
						// current playlist is replaced after this call.
						AudioService.onPlaylistExpanded(CURRENT_PLAYLIST);

						if (newPlaylist != null) {

							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// current playlist
							setCurrentPlaylist(newPlaylist);

							// bundle
							broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

							// broadcast!
							broadcaster.sendBroadcast(broadcast);

						}

						// save
						if (SAVE_AFTER_EXPANDING) {
							// Runs after the expanded broadcast; savePlaylist sets its own status
							// and sends its own saved or error broadcast.
							savePlaylist(newPlaylist, SAVE_FILENAME);
						}
						
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,CURRENT_PLAYLIST_ID);
					}
				}

			}
			else if (ACTION_SAVE.equals(action)) {

				// INTENTS: save
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever playlist is current; a null playlist or filename ends in
				// ERROR_SAVING.
				String SAVE_FILENAME = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(getCurrentPlaylist(), SAVE_FILENAME);

			}
			else if (ACTION_CANCEL.equals(action)) {

				// INTENTS: cancel
				// [do nothing]

			}	
		}
	}

	// LOAD

	static Intent createLoadIntent(Context context, String filename) {
		// A maximum age of 0 turns off the staleness check in loadPlaylist, so any file that loads
		// is accepted.
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio190696_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS,0L);
		return intent;
	}

	/**
	 * Returns a playlist only when the status ends as FRESH; otherwise it returns null and leaves
	 * STALE, NOT_FOUND or ERROR_LOADING, or LOADING if cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// Stored in the field before loading so a cancel intent or onDestroy can mark it cancelled
		// mid-load.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			final String FULL_FILENAME = filename;
			try {
				// timing
				long requestTimestamp = System.currentTimeMillis();
				// The request time is taken before the load so that a slow load does not add to
				// the file's age.
				loader.load(this, FULL_FILENAME);
				// build unless cancelled or failed
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// check max age
					long fileAgeMillis = requestTimestamp - loader.timestamp;
					// Example: request at 10,000 ms and file stamped 4,000 ms gives an age of
					// 6,000; with a maximum of 5,000 it is STALE, with 0 it is accepted, and a
					// file stamped after the request (negative age) is STALE unless the maximum is
					// 0 or less.
					if ( (maxAgeMillis <= 0) || ((fileAgeMillis >= 0) && (fileAgeMillis <= maxAgeMillis)) ) {
						// build
						playlist = loader.read(this);
						// status
						setStatus(PlaylistStatus.FRESH);
						// remember playlist
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						// too old, not loaded
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (!loader.isCancelled()) {
					// A cancelled load sets no status here, and onHandleIntent then records
					// CANCELLED_LOADING.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				// quiet
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e) {
				// FileNotFoundException is caught above, so only other I/O errors reach this
				// handler and print a stack trace.
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

		}	

		return playlist;
	}

	// SAVE

	private void savePlaylist(Playlist playlist, String saveFilename) {
		// A null playlist or a null or empty filename is reported as ERROR_SAVING, and the
		// broadcast carries the filename only when it is not null.
		if ((playlist == null) || (saveFilename == null) || ("".equals(saveFilename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(saveFilename,null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field with one wrapping the playlist, so onDestroy leaves it
			// alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				// save via loader
				try {
					loader.save(this, saveFilename);

					// SAVED is set before the broadcast so that receivers can confirm it through
					// the status helpers.
					setStatus(PlaylistStatus.SAVED);

					broadcastSaved(saveFilename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(saveFilename,null);
				}
			}
		}
	}

	// STATUS
	// Note: utilties and constructor, above

	static boolean isExpanding(ContextWrapper cw) {
		// This and the next two helpers read the persisted status, not the live field, so they
		// work from any Context.
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	// BROADCAST
	// (local application broadcasts only)

	private void broadcastSaved(String saveFilename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		broadcast.putExtra(EXTRA_FILENAME, saveFilename);
		
		broadcaster.sendBroadcast(broadcast);


	}

	private void broadcastError(String attemptedFilename, String attemptedPlaylistID) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		// Callers set the failure status first; this extra is what lets receivers tell loading,
		// expanding, saving and cancellation errors apart.
		broadcast.putExtra(EXTRA_STATUS, status.name());

		if (attemptedFilename != null) {
			broadcast.putExtra(EXTRA_FILENAME, attemptedFilename);
		}
		if (attemptedPlaylistID != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, attemptedPlaylistID);
		}
		
		broadcaster.sendBroadcast(broadcast);

	}



}
