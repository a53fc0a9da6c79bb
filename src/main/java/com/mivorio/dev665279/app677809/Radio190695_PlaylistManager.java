/*
 * Runs playlist load, expand and save commands one at a time on the IntentService worker thread,
 * and reports each outcome to local receivers as a broadcast. Every step records a PlaylistStatus
 * both in a field and in a private SharedPreferences file, so the static helpers can read the
 * status without a service instance. A static current playlist is shared between commands: a
 * successful load or expand replaces it, and expand and save read it. Cancellation is handled in
 * onStartCommand on the main thread, before the intent is queued, by setting a volatile flag and
 * cancelling any loader or expander that exists.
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

public class Radio190695_PlaylistManager extends IntentService {
	// Actions required in intents containing commands to this service
    private static String ACTION_PREFIX = 
            "com.mivorio.dev665279.app677809.Radio190695.PlaylistManager.";
    /**
     * onHandleIntent and onStartCommand match these action strings against intent.getAction();
     * createLoadIntent builds a LOAD intent.
     */
    private static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	// Extras for command actions passed to this service
	private static String EXTRA_PREFIX = 
			"com.mivorio.dev665279.app677809.PlaylistManager.extra.";
	/**
	 * If the extra is missing, LOAD uses 86,400,000 ms as the maximum age; a value of zero or less
	 * turns the age check off in loadPlaylist.
	 */
	private static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	/**
	 * Resource ids of string arrays used by EXPAND; if an extra is missing, its id defaults to 0.
	 */
	private static String EXTRA_FILE_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";	
    /**
     * EXPAND honours this only when the filename is not the empty string.
     */
    private static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	// Extras available in Intents broadcasted by this service
    private static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    
    /**
     * readStatus and saveStatusPreference both use this preferences file, so the persisted status
     * can be read from any ContextWrapper in the app.
     */
    private static String PREFERENCES_FILENAME = 
            "com.mivorio.dev665279.app677809.Radio190695.PlaylistManager";
    
	// Messages broadcasted by this service
    private static String BROADCAST_PLAYLIST_LOADED = 
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static String BROADCAST_PLAYLIST_NOT_LOADED = 
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static String BROADCAST_PLAYLIST_EXPANDED = 
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static String BROADCAST_PLAYLIST_SAVED = 
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static String BROADCAST_ERROR = 
    		ACTION_PREFIX + "broadcast.ERROR";        
    
    // Preference variables    
    private static String PREFERENCE_STATUS = "STATUS";
    
    /**
     * These are volatile because onStartCommand and onDestroy run on the main thread and change
     * the loader or expander while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Static, so the playlist outlives a single service instance and the next EXPAND or SAVE
     * intent can pick it up.
     */
    static private Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;
    private volatile boolean cancelled;
    /**
     * Mirrors the persisted preference; setStatus updates both, and broadcastError reads this
     * field.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
      
	static public String getActionPrefix() {
		return ACTION_PREFIX;
	}
    
    /**
     * Max age 0 makes loadPlaylist skip the staleness check, so a file of any age is accepted.
     */
    static Intent createLoadIntent(Context parent, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, parent, 
    			Radio190695_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }
    
    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. If it was
     * cancelled, the status is left as set by the caller; if it failed, it is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        // Stays null on every path except a fresh, successful read.
        Playlist playlist = null;
        
        // Create a PlaylistLoader object
        playlistLoader = new Playlist.PlaylistLoader();        
        if (null != playlistLoader) {            
            try {            
                // Get the current time so that we can later compare it 
                // with the last modified time of the playlist file to see 
                // how old it is
                long nowMilliSecs = System.currentTimeMillis();
                
                // Load the file
                playlistLoader.load(this, filename);
                
                // Convert the resulting file to a Playlist object if the 
                // file loaded OK
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // Example: now 1,000,000 and timestamp 900,000 give a delta of 100,000, which
                    // is accepted under a one-day maximum; a timestamp later than now gives a
                    // negative delta and is rejected as STALE unless the maximum is zero or less.
                    long deltaMilliSecs = 
                            nowMilliSecs - playlistLoader.timestamp;
                    if ((maxAgeMilliSecs <= 0) ||
                        ((deltaMilliSecs >= 0) && 
                         (deltaMilliSecs <= maxAgeMilliSecs))) {
                        // AudioService is told about the playlist here, before onHandleIntent
                        // stores it as current and broadcasts it.
                        playlist = playlistLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }                   
                else if (!playlistLoader.isCancelled()) {
                    // A failed loader that was not cancelled counts as ERROR_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {            
                // This catch must come before the IOException catch because FileNotFoundException
                // is a subclass, and Java rejects the reverse order.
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
     * Returns UNKNOWN when the key is absent; valueOf throws IllegalArgumentException if the
     * stored name matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper parent) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = 
            parent.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (null != preferences) {
        	if (preferences.contains(PREFERENCE_STATUS)) {
	            String statusName = preferences.getString(
	                    PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name());
	            status = PlaylistStatus.valueOf(statusName);
        	}
        }
        return status;                
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	// Set the playlist returned to the current playlist
        currentPlaylist = playlist;        
    }

    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    } 

    /**
     * A null playlist, a null filename or an empty filename skips straight to ERROR_SAVING plus an
     * error broadcast; on success the status becomes SAVED and a saved broadcast is sent.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if ((null != playlist) && (null != filename) && !"".equals(filename)) {    				
    		// Set the current status to indicate that the save is in progress
            setStatus(PlaylistStatus.SAVING);
            
            // Create a PlaylistLoader object
            playlistLoader = new Playlist.PlaylistLoader(playlist);            
            if (null != playlistLoader) {
            	try {                        	
                	// Save the playlist to the specified file
                	playlistLoader.save(this, filename);                       	
            		setStatus(PlaylistStatus.SAVED);
            		
            		// Broadcast the playlist saved message if the save succeeded
            		broadcastPlaylistSaved(filename);
            		// Returning here keeps the error steps below for failures only.
            		return;
            	} 
        		catch (IOException e) {                        	 
        			e.printStackTrace();         
            	}
            }                    	
    	}
		// Reached both for invalid arguments and for an IOException thrown by save.
		setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }    

    private void broadcastPlaylistSaved(String filename) {
    	// Broadcast a message to indicate that the playlist has been 
    	// saved
        Intent fileSavedIntent = new Intent();
        fileSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        fileSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        fileSavedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(fileSavedIntent);		                    		
    }

    /**
     * The status extra comes from the status field, so callers set the status first; every caller
     * here does.
     */
    private void broadcastError(String filename, String playlistId) {    	
    	// Broadcast a message to indicate that an error has occurred
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {	                    	
         	errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {	                    	
         	errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(errorIntent);    	
    }
    
    /**
     * commit writes synchronously on the calling thread, so the new status is stored before the
     * next step runs.
     */
    private void saveStatusPreference(String name, PlaylistStatus value) {
        SharedPreferences preferences = ( 
            getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE));        
        if (null != preferences) {        
            SharedPreferences.Editor editor = preferences.edit();
            if (null != editor) {
                editor.putString(name, value.name());                
                editor.commit();            
            }
        }        
    }    

    /**
     * Every status change goes through here so the field and the persisted preference stay in
     * step.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	saveStatusPreference(PREFERENCE_STATUS, status);
    }
    
    /**
     * These helpers read the persisted status, not the field, so callers need only a
     * ContextWrapper.
     */
    static boolean isExpanding(ContextWrapper parent) {
    	return readStatus(parent) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper parent) {
        PlaylistStatus status = readStatus(parent);
        return (status == PlaylistStatus.LOADING) || 
               (status == PlaylistStatus.EXPANDING);        
    }
    
    static boolean isSavingOrExpanding(ContextWrapper parent) {
        PlaylistStatus status = readStatus(parent);
        return (status == PlaylistStatus.SAVING) || 
               (status == PlaylistStatus.EXPANDING);        
    }
      
    public Radio190695_PlaylistManager() {
		// The name given to IntentService names its worker thread.
		super("Radio190695_PlaylistManager");
	}

	@Override
	public void onCreate() {
		// onCreate runs before any intent is handled, so broadcaster is set before onHandleIntent
		// uses it.
		super.onCreate();		
		
		// Create a LocalBroadcastManager object for causing possible local 
		// broadcasts
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
        // The loader is not cancelled while the status is SAVING, so a save in progress is left to
        // finish; the expander is cancelled in every status.
        if (status != PlaylistStatus.SAVING) {
            if ((null != playlistLoader) && 
                (playlistLoader.isRunning() || playlistLoader.isPending())) {                    
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }                     
        if ((null != playlistExpander) && 
            (playlistExpander.isRunning() ||  playlistExpander.isPending())) {
            playlistExpander.cancel();
        }                                         
		super.onDestroy();
	}
	
	/**
	 * Runs on the worker thread and handles one intent at a time in arrival order.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {		
		if (null != intent) {			        
			final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {                
            	// LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
            	// load, including validation.
            	setStatus(PlaylistStatus.LOADING); 
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
            	final long maxAgeMilliSecs = intent.getLongExtra(
            			EXTRA_MAX_AGE_MILLISECS, 
            			86400000L);            	
            	// A missing or empty filename never reaches loadPlaylist; it ends as ERROR_LOADING
            	// with an error broadcast.
            	if ((null != filename) && !"".equals(filename)) {
	                Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);                
	                // The load counts as cancelled if the service flag is set, if the loader was
	                // cancelled, or if an expander left over from an earlier EXPAND was cancelled;
	                // any of these gives CANCELLED_LOADING even when a playlist was read.
	                if (!cancelled &&  
	                    !((null != playlistLoader) && playlistLoader.isCancelled()) && 
	                    !((null != playlistExpander) && 
	                       playlistExpander.isCancelled())) {                                              
		                if (null != playlist) {		                
		                    if (null != playlist) {                
		                        Intent playlistLoadedIntent = new Intent();
		                        playlistLoadedIntent.setAction(
		                            BROADCAST_PLAYLIST_LOADED);
		                        playlistLoadedIntent.addCategory(
		                            Intent.CATEGORY_DEFAULT);
		                        // The current playlist is set before the broadcast, so receivers
		                        // calling getCurrentPlaylist see the new playlist.
		                        setCurrentPlaylist(playlist);
		                        playlistLoadedIntent.putExtra(
		                          EXTRA_FILENAME, filename);
		                        playlistLoadedIntent.putExtra(
		                          EXTRA_PLAYLIST_ID, 
		                          playlist.id);
		                        broadcaster.sendBroadcast(playlistLoadedIntent);
		                    }		                
		                }
		                else {		                
	                        // The status extra tells receivers why: STALE, NOT_FOUND,
	                        // ERROR_LOADING (also if the loader failed), or still LOADING if
	                        // the loader was cancelled.
	                        Intent playlistNotLoadedIntent = new Intent();
	                        playlistNotLoadedIntent.setAction(
	                            BROADCAST_PLAYLIST_NOT_LOADED);
	                        playlistNotLoadedIntent.addCategory(
	                                Intent.CATEGORY_DEFAULT);
	                        playlistNotLoadedIntent.putExtra(
	                            EXTRA_STATUS, status.name());
	                        playlistNotLoadedIntent.putExtra(
	                            EXTRA_FILENAME, filename);
	                        broadcaster.sendBroadcast(playlistNotLoadedIntent);
			            }
	                }                 
	                else {                                   
	                    // The error broadcast carries the filename and no playlist id.
	                    setStatus(PlaylistStatus.CANCELLED_LOADING);
	                	broadcastError(filename, null);	                            
	                }                
            	}
            	else {
            		// The error broadcast carries the filename, which may be null; broadcastError
            		// then leaves the extra out.
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	}
            }        
            else if (ACTION_EXPAND.equals(action)) {            
            	// EXPAND works on the static current playlist; if none is set, it ends as
            	// ERROR_EXPANDING with a null id.
            	Playlist inputPlaylist = null;
            	String inputPlaylistId = null;
                setStatus(PlaylistStatus.EXPANDING);
                inputPlaylist = currentPlaylist;
                if (null != inputPlaylist) {
                	inputPlaylistId = inputPlaylist.id;
	                int filenamesResId = intent.getIntExtra(EXTRA_FILE_RES_ID, 0);
	                int titlesResId = 
	                    intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                int descriptionsResId = 
	                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                int trackTypesResId = 
	                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                final String filename = intent.getStringExtra(EXTRA_FILENAME);
	                // A null filename passes this test because null does not equal the empty
	                // string; savePlaylist then rejects it and reports ERROR_SAVING.
	                final boolean saveAfterExpanding = !"".equals(filename) &&
	                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	                Playlist expandedPlaylist = null;
	                // The cancelled flag is checked before any resources are read or an expander
	                // is built, and the method returns early.
	                if (cancelled) {           
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, inputPlaylist.id);	                            
	                	return;
	                }	                        
	                else if (null != inputPlaylist) {
	                    Resources resources = getResources();
	                    if (null != resources) {
	                		// The expander takes the input id and folder; author, link,
	                		// description and imageUrl are copied onto it before expand and build,
	                		// so the result keeps the input metadata.
	                		playlistExpander = new Playlist.PlaylistExpander(
	                		        inputPlaylist.id,
	                		        inputPlaylist.folder);
	                		if (null != playlistExpander) {
		                        String[] filenames = 
	                                   resources.getStringArray(
		                              filenamesResId);
		                          String[] titles = 
	                                   resources.getStringArray(
		                              titlesResId);	                
		                          String[] descriptions = 
	                                   resources.getStringArray(
		                              descriptionsResId);	                
		                          String[] trackTypes = 
	                                   resources.getStringArray(
		                              trackTypesResId);	                
	                			playlistExpander.author = 
	                					inputPlaylist.author;
	                			playlistExpander.link = 
	                					inputPlaylist.link;
	                			playlistExpander.description = 
	                					inputPlaylist.description;
	                			playlistExpander.imageUrl = 
	                					inputPlaylist.imageUrl;
	                			// expand receives the four string arrays together, then build
	                			// produces the new playlist.
	                			expandedPlaylist = playlistExpander
		                          .expand(filenames, titles, 
		                             descriptions, trackTypes)
		                          .build();
	                		}
	                    }
	                }    
	                // Cancellation is checked first, so a cancelled expander gives
	                // CANCELLED_EXPANDING even if build returned a playlist.
	                if ((null != playlistExpander) && playlistExpander.isCancelled()) {                            
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, inputPlaylistId);	                            
	                }
	                else if (null != expandedPlaylist) {                            
	                    setStatus(PlaylistStatus.EXPANDED);
	                    AudioService.onPlaylistExpanded(inputPlaylist);
		                if (null != expandedPlaylist) {
		                    Intent playlistExpandedIntent = new Intent();
		                    playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		                    playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                    // The current playlist is replaced before the broadcast, so receivers
		                    // and a later SAVE use the expanded playlist.
		                    setCurrentPlaylist(expandedPlaylist);
		                    playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		                    broadcaster.sendBroadcast(playlistExpandedIntent);
		                }	    
		                // When saving follows, the status moves from EXPANDED to SAVING and then
		                // to SAVED or ERROR_SAVING.
		                if (saveAfterExpanding) {
		                	savePlaylist(expandedPlaylist, filename);
		                }
	                }
	                else {
	                    setStatus(PlaylistStatus.ERROR_EXPANDING);
	                	broadcastError(null, inputPlaylistId);	                            
	                }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, inputPlaylistId);	                            
                }
            }
            else if (ACTION_SAVE.equals(action)) {
            	// savePlaylist sets SAVING again for valid input; the status is set here first so
            	// invalid input still passes through SAVING before ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	Playlist playlist = currentPlaylist;
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(playlist, filename);
            } 
            else if (ACTION_CANCEL.equals(action)) {
                // Do nothing because both the cancelled flag 
            	// and the loading/expanding flags have already 
            	// been set
            }
		}
	}
		
	/**
	 * Runs on the main thread before super queues the intent, so a CANCEL reaches the work in
	 * progress at once instead of waiting behind it in the queue.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent) {
			if (ACTION_CANCEL.equals(intent.getAction())) {				
	            // Set the cancelled flag
	            cancelled = true;							
	            if (null != playlistLoader) {                
	                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	            }				
	            if (null != playlistExpander) {
	                playlistExpander.cancel();
	            }
	            // Now stop the service
	            stopSelf();
			} 
		}
		// super still queues the CANCEL intent; onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
