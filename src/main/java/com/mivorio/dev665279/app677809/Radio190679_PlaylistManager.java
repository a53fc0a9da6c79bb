/*
 * Runs playlist requests (load, expand, save) one at a time on a background worker, while a cancel
 * request is caught as soon as it arrives. Each step records its progress in a status field.
 * setStatus also commits that status to private SharedPreferences, so the static query methods can
 * report it from any Context. A successful load or expand stores its result in a static cache,
 * which later EXPAND and SAVE requests read, so expanding or saving needs a prior load. Outcomes
 * go out as LocalBroadcastManager broadcasts carrying the filename, the playlist id or the status
 * name.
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

public class Radio190679_PlaylistManager extends IntentService {

    // Current status, also saved to the preferences
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Loaded playlist cache
	private static Playlist loadedPlaylist;
	
	// Playlist loader for sub-threads - so it can be stopped
    private volatile Playlist.PlaylistLoader loader;
    
    // Playlist expander for sub-threads - so it can be stopped
    private volatile Playlist.PlaylistExpander expander;

	// Cancelled flag
	private volatile boolean cancelled;
	
	// Local broadcaster
	private LocalBroadcastManager broadcaster;
	
	
	//
	// IntentService action request methods
	//
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.mivorio.dev665279.app677809.Radio190679.PlaylistManager.action.LOAD", null, context, Radio190679_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME", filename);
		// A maximum age of 0 turns off the age check in loadPlaylist, so a load started this way
		// accepts a saved copy of any age.
		intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	
    /**
     * Creates an IntentService.
     */
    public Radio190679_PlaylistManager() {
        // The name is given to the IntentService worker thread that runs onHandleIntent.
        super("Radio190679_PlaylistManager");
    }


    /**
     * Returns null unless the load finished and the saved copy is young enough. A cancelled
     * load leaves the status unchanged, so it stays LOADING; a failed load sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	Playlist playlist = null;
    	// A new loader for each call, kept in the field so onStartCommand and onDestroy can mark
    	// it cancelled while the load is still running.
    	loader = new Playlist.PlaylistLoader();
        if (loader != null) {
        	try {
        		// Fetch the epoch time before loading, as loading
        		// can take a while to return
        		long currentTimeMillisecs = System.currentTimeMillis();

        		// Load the playlist    
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Time since loader.timestamp, measured at the start of the load. For example,
                    // a timestamp 3600000 ms earlier passes the default 86400000 limit and gives
                    // FRESH, while an age of 172800000, or a negative age (a timestamp later than
                    // the start), gives STALE.
                    long ageMillisecs = currentTimeMillisecs - loader.timestamp;
                    // A limit of zero or less skips the check, so any age is accepted.
                    if ((maxAgeMillisecs <= 0) || ((ageMillisecs >= 0) && (ageMillisecs <= maxAgeMillisecs))) {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        
                        // The audio service is told before onHandleIntent caches the playlist and
                        // broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (!loader.isCancelled()) {
                    // Failed without being cancelled; a cancelled load sets no status here, and
                    // onHandleIntent reports it as CANCELLED_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
        	}
        	catch (FileNotFoundException e) {
        		// FileNotFoundException is caught before IOException because it is a subclass; the
        		// reverse order would not compile.
        		setStatus(PlaylistStatus.NOT_FOUND);
        	}
        	catch (IOException e) {
        		e.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
        	}
        }
        return playlist;
    }

	
	//
	// Status and cache methods
	//
	

	public static String getActionPrefix() {
		// Shared start of every action and broadcast name used here, e.g. adding "action.LOAD"
		// yields the LOAD action string.
		return "com.mivorio.dev665279.app677809"
				+ ".Radio190679.PlaylistManager.";
	}
	
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Same preferences file and "STATUS" key that saveStatus writes, so this reflects the last
		// setStatus of any instance, even one already destroyed.
		SharedPreferences preferences = context
				.getSharedPreferences("com.mivorio.dev665279.app677809.Radio190679.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			String statusName = preferences.getString("STATUS",
					PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
			// name; a missing key returns UNKNOWN without reaching here.
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	static void setLoadedPlaylist(Playlist loadedPlaylist) {
        // Replaces the cache for every caller. Null makes a later EXPAND end in ERROR_EXPANDING
        // and a later SAVE end in ERROR_SAVING.
        Radio190679_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}
	
	static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING makes both isLoading and isSaving return true.
		return ((status == PlaylistStatus.LOADING) 
				|| (status == PlaylistStatus.EXPANDING)); 
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) 
				|| (status == PlaylistStatus.EXPANDING));

	}

	
	//
	// Service lifecycle methods
	//
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Created here because every broadcast uses it, and onCreate runs before any intent
		// reaches onHandleIntent.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread as each request arrives, while onHandleIntent works through earlier
	 * requests one by one on the worker. Catching CANCEL here lets it reach work already in
	 * progress instead of waiting in the queue behind it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev665279.app677809.Radio190679.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				
				if (loader != null) {
					// Marks the running loader cancelled, so loadPlaylist sets no status for it
					// and onHandleIntent reports CANCELLED_LOADING.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		// The CANCEL intent is still passed on and queued, and onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	

	/**
	 * Takes one queued request at a time on the worker thread and picks the branch by action name;
	 * an unknown action does nothing.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev665279.app677809.Radio190679.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME");
				// Without the extra, the limit is 86400000 ms, one day; createLoadIntent sends 0,
				// which accepts any age.
				long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						86400000L);
				// A null or empty filename skips loading and reports ERROR_LOADING; for null, the
				// error broadcast carries no FILENAME extra.
				if ((filename != null) && (!"".equals(filename))) {
					// Load the playlist
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Checked after loading because a CANCEL can arrive at any point. Cancellation
					// wins over the result, so even a returned playlist is then neither cached nor
					// broadcast.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					// If playlist loaded successfully ...
					else if (playlist != null) {
						// Broadcast load success
						if (playlist != null) {
							Intent successIntent = new Intent();
							successIntent.setAction("com.mivorio.dev665279.app677809.Radio190679.PlaylistManager.broadcast.PLAYLIST_LOADED");
							successIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Cached before the broadcast so a receiver that calls
							// getLoadedPlaylist sees this playlist.
							setLoadedPlaylist(playlist);
							successIntent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME", filename);
							successIntent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(successIntent);
						}
					}
					// Otherwise broadcast that the playlist was not loaded
					else {			
						Intent errorIntent = new Intent();
						errorIntent.setAction("com.mivorio.dev665279.app677809.Radio190679.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status that loadPlaylist left: STALE, NOT_FOUND,
						// or ERROR_LOADING, which a failed load also sets.
						errorIntent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.STATUS", status.name());
						errorIntent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME", filename);
						broadcaster.sendBroadcast(errorIntent);
					}
				}
				else {
					// Update status
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					// Broadcast load error
					broadcastError(filename, null);
				}
			}
			else if ("com.mivorio.dev665279.app677809.Radio190679.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Get the loaded playlist
				Playlist loadedPlaylist = getLoadedPlaylist();
				// Expanding works on the cached playlist, so a LOAD or setLoadedPlaylist must come
				// first. Otherwise the final else sets ERROR_EXPANDING and broadcasts with no
				// filename or id.
				if (loadedPlaylist != null) {
				    Playlist playlist = null;
				    // Get the resource ids and the save option
	                String playlistId = loadedPlaylist.id;
	                // A missing resource id defaults to 0, which getStringArray rejects with
	                // Resources.NotFoundException, so all four ids need to be supplied.
	                int filesResId = intent.getIntExtra(
	                		"com.mivorio.dev665279.app677809.PlaylistManager.extra.FILES_RES_ID", 0);
	                int titlesResId = intent.getIntExtra(
	                		"com.mivorio.dev665279.app677809.PlaylistManager.extra.TITLES_RES_ID", 0);
	                int descriptionsResId = intent.getIntExtra(
	                		"com.mivorio.dev665279.app677809.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	                int trackTypesResId = intent.getIntExtra(
	                		"com.mivorio.dev665279.app677809.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	                String filename = intent.getStringExtra(
	                		"com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME");
	                // Only an empty filename turns off saving here. A null filename with the flag
	                // set still reaches savePlaylist, which then reports ERROR_SAVING.
	                boolean saveAfterExpanding = !"".equals(filename)
	                		&& intent.getBooleanExtra(
	                				"com.mivorio.dev665279.app677809.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				    // A CANCEL that came before expanding starts stops here, reporting
				    // CANCELLED_EXPANDING with the playlist id.
				    if (cancelled) {
                        // Update status
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        // Broadcast expand error
                        broadcastError(null, loadedPlaylist.id);
                        return;
				    }
				    else if (loadedPlaylist != null) {
	                    Resources resources = getResources();
	                    if (resources != null) {
	                    	// Expand the playlist
	                    	expander = new Playlist.PlaylistExpander(
	                    			loadedPlaylist.id, loadedPlaylist.folder);
	                    	if (expander != null) {
	                    	    String[] files = resources.getStringArray(
	                    	    		filesResId);
	                    	    String[] titles = resources.getStringArray(
	                    	    		titlesResId);
	                    	    String[] descriptions = resources
	                    	    		.getStringArray(descriptionsResId);
	                    	    String[] trackTypes = resources.getStringArray(
	                    	    		trackTypesResId);
	                    		// Copies the loaded playlist's repeat and shuffle modes, current
	                    		// index and position onto the expander before expand runs.
	                    		expander.repeatMode = loadedPlaylist.repeatMode;
				    			expander.shuffleMode = loadedPlaylist.shuffleMode;
				    			expander.currentIndex = loadedPlaylist.currentIndex;
				    			expander.currentPosition = loadedPlaylist.currentPosition;
			                    playlist = expander.expand(files, titles, descriptions, trackTypes).build();
	                    	}
	                    }
	                }
				    // A cancel during expansion takes precedence over any built playlist, which is
				    // then dropped without being cached.
				    if (expander != null && expander.isCancelled()) {
                        // Update status
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        // Broadcast expand error
                        broadcastError(null, playlistId);
                        return;
				    }
				    else if (playlist != null) {
                        // Update status
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        // Notify the audio service about the playlist
                        // that was expanded
                        AudioService.onPlaylistExpanded(loadedPlaylist);
                        
    					// Cache the expanded playlist
    					if (playlist != null) {
                            // Broadcast expand success
                            Intent successIntent = new Intent();
                            successIntent.setAction("com.mivorio.dev665279.app677809.Radio190679.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The cache now holds the expanded playlist, while the audio service
                            // above was given the unexpanded loadedPlaylist.
                            setLoadedPlaylist(playlist);
                            successIntent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(successIntent);
    					}
    					
                        // Saving comes after the broadcast, so receivers get PLAYLIST_EXPANDED
                        // before PLAYLIST_SAVED or the save's ERROR. The status then moves from
                        // EXPANDED to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            // Save the playlist
                            savePlaylist(playlist, filename);
                        }
                    }
				    else {
	                    // Update status
	                    setStatus(PlaylistStatus.ERROR_EXPANDING);

	                    // Broadcast expand error
	                    broadcastError(null, playlistId);
                    }
				}
				else {
                    // Update status
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    // Broadcast expand error
                    broadcastError(null, null);
                }
            }
            else if ("com.mivorio.dev665279.app677809.Radio190679.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever is cached, expanded or not; with nothing cached, savePlaylist
                // reports ERROR_SAVING.
                Playlist loadedPlaylist = getLoadedPlaylist();
	                String filename = intent.getStringExtra(
	                		"com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME");

                // Save the loaded playlist
                savePlaylist(loadedPlaylist, filename);
				}
			else if ("com.mivorio.dev665279.app677809.Radio190679.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}


    /**
     * Writes the playlist through a loader built from it; on success it sets SAVED, broadcasts
     * PLAYLIST_SAVED and returns. A null playlist, a null or empty filename, or an IOException
     * falls through to ERROR_SAVING and an error broadcast with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            
            // Save
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
		            try {
		                loader.save(this, filename);
		                
	                    setStatus(PlaylistStatus.SAVED);
	                    
	                    // Broadcast save success
	                    broadcastPlaylistSaved(filename);
	                    // The early return keeps the success path away from the error lines below.
	                    return;
	                }
                catch (IOException e) {
            		e.printStackTrace();
                }
            }
        }
        // Update status
        setStatus(PlaylistStatus.ERROR_SAVING);

        // Broadcast save error
        broadcastError(filename, null);
    }

	
	//
	// Broadcast methods
	//
	

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev665279.app677809.Radio190679.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}
	
	
	/**
	 * Sends an ERROR broadcast carrying the current status name; a null filename or id is left out
	 * rather than added as an extra.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev665279.app677809.Radio190679.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
		    intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
		    intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
	
	
	//
	// State persistence methods
	//
	

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(
				"com.mivorio.dev665279.app677809.Radio190679.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit returns only after the write finishes, so the stored status is in place
				// before the worker goes on to the broadcast that follows.
				editor.commit();
			}
		}
	}


	private void setStatus(PlaylistStatus status) {
		// The field is updated first so broadcastError can read it without going to the
		// preferences.
		this.status = status;
		
		// Save the status so that it can be retrieved later
		saveStatus("STATUS", status);
	}


	/**
	 * A pending or running loader is cancelled unless the status is SAVING, which lets a save in
	 * progress go on; a pending or running expander is always cancelled.
	 */
	@Override
	public void onDestroy() {
		if ((status != PlaylistStatus.SAVING) 
				&& (loader != null) && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
}
