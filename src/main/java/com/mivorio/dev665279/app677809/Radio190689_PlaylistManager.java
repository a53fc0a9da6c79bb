/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * playlist file, EXPAND builds a fuller playlist from string-array resources, and SAVE writes the
 * current playlist to a file. Every status change goes through setStatus, which sets the volatile
 * field and also persists it in SharedPreferences, so the static is… helpers can answer without a
 * service reference. The static currentPlaylist is set by a successful LOAD or EXPAND and is read
 * by EXPAND and SAVE, so one of those, or setCurrentPlaylist, must run first. Results leave as
 * local broadcasts and AudioService callbacks. CANCEL is handled on the main thread in
 * onStartCommand, which flags the active loader or expander, and the worker checks those flags
 * once its call returns.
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

public class Radio190689_PlaylistManager extends IntentService {

	/**
	 * Preference key for the persisted status name; setStatus writes it and getStoredStatus reads
	 * it.
	 */
	static final String KEY_STATUS = "STATUS";
	
	/**
	 * Static, so it outlives any one service instance and is reachable from the static accessors;
	 * it is replaced only after a successful load or expansion.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy read and flag these from the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set to true only in onStartCommand and never cleared here, so it stays set for the rest of
	 * this instance's life.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcaster;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio190689_PlaylistManager() {
		super("Radio190689_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, because that check needs
	 * maxAge > 0; a LOAD intent without this extra gets the 86400000 ms (24 h) default instead.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		// Build the Intent used to query the service.
		Intent queryIntent = new Intent("com.mivorio.dev665279.app677809.Radio190689.PlaylistManager.action.LOAD", 
										null,
										context,
										Radio190689_PlaylistManager.class);
		// Pass the file name and a max age of zero as extras.
		queryIntent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME", fileName);
		queryIntent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return queryIntent;
	}
	
	/**
	 * Returns null when the load is stale, cancelled, failed or throws, and sets the matching
	 * status on each path. A cancelled load leaves the status at LOADING so that onHandleIntent
	 * can set CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String fileNameOrUrl, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the age is measured from when the load
				// began.
				long thisTime = System.currentTimeMillis();
				loader.load(this, fileNameOrUrl);
				// Only use the result if loading was neither cancelled nor failed
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long playlistAge = thisTime - loader.timestamp;
					// Example: with maxAge 86400000 and a timestamp 90000000 ms earlier, the age
					// is over the limit, so the status is STALE and the playlist is never read. A
					// timestamp in the future gives a negative age and is also stale.
					if (maxAge > 0 && (playlistAge < 0 || playlistAge > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {			
						playlist = loader.read(this);
	 	                this.setStatus(PlaylistStatus.FRESH);
						// Notify the AudioService
	                    AudioService.onPlaylistLoaded(playlist);
					}
				} else if (!loader.isCancelled()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
        return playlist;
	}
	
	public static String getActionPrefix() {
		return "com.mivorio.dev665279.app677809.Radio190689.PlaylistManager.";
	}

	/**
	 * Reads the persisted status rather than a live field, so any context can ask while the
	 * service runs or after it stops. Enum valueOf throws if the stored string is not a constant
	 * name.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences shPref = contextWrapper.getSharedPreferences("com.mivorio.dev665279.app677809.Radio190689.PlaylistManager", MODE_PRIVATE);
		if (shPref != null && shPref.contains(Radio190689_PlaylistManager.KEY_STATUS)) {
			status = PlaylistStatus.valueOf(shPref.getString(Radio190689_PlaylistManager.KEY_STATUS, 
															 PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * An empty or null name, or no playlist, ends in ERROR_SAVING at once. Otherwise this replaces
	 * the loader field, so a later CANCEL flags the saver, while onDestroy skips it as long as the
	 * status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			this.setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, fileName);
				this.setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}
	}
	
	/**
	 * LocalBroadcastManager delivers only to receivers in this process.
	 */
	private void broadcastPlaylistSaved(String fileName) {
		Intent broadcastIntent = new Intent();
        broadcastIntent
            .setAction("com.mivorio.dev665279.app677809.Radio190689.PlaylistManager.broadcast.PLAYLIST_SAVED")
            .addCategory(Intent.CATEGORY_DEFAULT)
            .putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Sends the current status name so receivers can tell which failure or cancellation occurred,
	 * which means callers must call setStatus before this.
	 */
	private void broadcastError(String fileName, String playlistId) {
		// Notify UI that there is an error or that loading is cancelled
		Intent broadcastIntent = new Intent();
        broadcastIntent
            .setAction("com.mivorio.dev665279.app677809.Radio190689.PlaylistManager.broadcast.ERROR")
            .addCategory(Intent.CATEGORY_DEFAULT)
            .putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
        	broadcastIntent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME", fileName); 
        }
		if (playlistId != null) {
			broadcastIntent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.PLAYLIST_ID", playlistId); 
		}
        broadcaster.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * commit() writes at once on the worker thread, so getStoredStatus sees the new value as soon
	 * as setStatus returns.
	 */
	private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences shPref = this.getSharedPreferences("com.mivorio.dev665279.app677809.Radio190689.PlaylistManager", MODE_PRIVATE);
		if (shPref != null) {
			SharedPreferences.Editor editor = shPref.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Keeps the in-memory status and the stored copy in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus(Radio190689_PlaylistManager.KEY_STATUS, status);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		// EXPANDING counts toward both isLoadingOrExpanding and isSavingOrExpanding.
		boolean expanding = (Radio190689_PlaylistManager.getStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING);
		return expanding;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = Radio190689_PlaylistManager.getStoredStatus(contextWrapper);
		boolean loadingOrExpanding = (status == PlaylistStatus.LOADING || 
									  status == PlaylistStatus.EXPANDING);
		return loadingOrExpanding;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = Radio190689_PlaylistManager.getStoredStatus(contextWrapper);
		boolean savingOrExpanding = (status == PlaylistStatus.SAVING || 
									 status == PlaylistStatus.EXPANDING);
		return savingOrExpanding;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Get local playlist broadcaster
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A pending or running loader is flagged as cancelled unless a save is in progress, and an
		// active expander is always cancelled.
		if (status != PlaylistStatus.SAVING &&	// Never cancel a save
			loader != null &&
			(loader.isPending() || loader.isRunning()) // Loading or saving
		) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null &&
			(expander.isPending() || expander.isRunning())) { // Active	
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {		
			String action = intent.getAction();
			if ("com.mivorio.dev665279.app677809.Radio190689.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is persisted before the file name is checked, so even a rejected request
				// passes through it.
				this.setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME");
				long maxAge = intent.getLongExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.MAX_AGE_MILLISECS", 
												  86400000L);
				if (fileName == null || "".equals(fileName)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					Playlist playlist = loadPlaylist(fileName, maxAge);
					// Cancellation can come from the service flag, the loader or a leftover
					// expander, and any of them turns the result into CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// Notify UI that loading was cancelled
						broadcastError(fileName, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
					            broadcastIntent
					                .setAction("com.mivorio.dev665279.app677809.Radio190689.PlaylistManager.broadcast.PLAYLIST_LOADED")
					                .addCategory(Intent.CATEGORY_DEFAULT);
					        	// The shared playlist is replaced only when loading produced one.
					        	currentPlaylist = playlist;
					        	broadcastIntent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME", fileName);
					        	broadcastIntent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.PLAYLIST_ID", currentPlaylist.id); 
					        	broadcaster.sendBroadcast(broadcastIntent);
							}
						} else {
							// Notify UI that no playlist was loaded
							Intent broadcastIntent = new Intent();
					        broadcastIntent
					        	.setAction("com.mivorio.dev665279.app677809.Radio190689.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED")
					            .addCategory(Intent.CATEGORY_DEFAULT)
					            .putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.STATUS", this.status.name())
					            .putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME", fileName);
					        broadcaster.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if ("com.mivorio.dev665279.app677809.Radio190689.PlaylistManager.action.EXPAND".equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				// The id is kept so later error broadcasts can still name the playlist.
				String playlistId = (playlist != null) ? playlist.id : null;
				if (playlist != null) {
					// Extract input parameters
					int filesResId = intent.getIntExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName = intent.getStringExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME");
					// An empty file name forces save to false. A null name still reads the flag,
					// and savePlaylist then reports ERROR_SAVING.
					boolean save = "".equals(fileName) ? false : 
								intent.getBooleanExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// Expand playlist
					Playlist expandedPlaylist = null;
					// A cancel that arrived before this intent was taken stops the work before any
					// resources are read.
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);			
						return;
					} else if (playlist != null) {
						// Expand the local playlist audio files
						Resources resources = getResources();
						if (resources != null) {
							// The expander takes the id, folder and metadata of the current
							// playlist. The four resource arrays are passed in the same order to
							// expand.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
							if (expander != null) {
								String[] audioUrls = resources.getStringArray(filesResId);
								String[] audioTitles = resources.getStringArray(titlesResId);
								String[] audioDescriptions = resources.getStringArray(descriptionsResId);
								String[] audioTypes = resources.getStringArray(trackTypesResId);
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.category = playlist.category;
								expander.imageUrl = playlist.imageUrl;
								// Build the playlist
								expandedPlaylist = expander.expand(audioUrls,
																   audioTitles,
																   audioDescriptions,
																   audioTypes).build();
							}
						}
					}
					// A cancel during expansion discards any result that was built.
					if (expander != null && expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);			
					} else {
						if (expandedPlaylist != null) {
							// Notify AudioService
							this.setStatus(PlaylistStatus.EXPANDED);
							// AudioService is given the playlist from before expansion, and only
							// afterwards is currentPlaylist replaced with the expanded one.
							AudioService.onPlaylistExpanded(playlist);
							// Notify listeners
							if (expandedPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent
									.setAction("com.mivorio.dev665279.app677809.Radio190689.PlaylistManager.broadcast.PLAYLIST_EXPANDED")
								    .addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								broadcastIntent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
							// Save playlist
							if (save) {
								savePlaylist(expandedPlaylist, fileName);
							}
						} else {
							// Notify listeners of the error
							this.setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					// Notify listeners of the error
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev665279.app677809.Radio190689.PlaylistManager.action.SAVE".equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME");
				// Saves the shared current playlist, so a null one ends in ERROR_SAVING.
				savePlaylist(Radio190689_PlaylistManager.currentPlaylist, fileName);
			} else if ("com.mivorio.dev665279.app677809.Radio190689.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
				;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev665279.app677809.Radio190689.PlaylistManager.action.CANCEL".equals(action)) {			
				this.cancelled = true;
				if (loader != null) { // Stop the loader
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) { // Stop the expander
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
