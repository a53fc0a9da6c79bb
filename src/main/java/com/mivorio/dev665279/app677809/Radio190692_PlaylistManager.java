/*
 * Loads, expands and saves one playlist on the IntentService worker thread, keeping the current
 * playlist in a static field shared with the rest of the app. Progress is kept as a
 * PlaylistStatus, both in a field and in private SharedPreferences, so other components can query
 * it through readStatus and the is... helpers without a service instance. onHandleIntent
 * dispatches on the action: a load runs loadPlaylist, an expand works on whatever loadedPlaylist
 * holds and may then call savePlaylist, and each outcome goes out as a local broadcast. A cancel
 * intent is handled early in onStartCommand on the main thread, so it can flag a loader or
 * expander that is already running.
 */
package com.mivorio.dev665279.app677809;

import android.app.AlarmManager;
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

public class Radio190692_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives service instances; replaced by a successful load or expand, or by
	 * setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;
	
    private static final String ACTION_ROOT = "com.mivorio.dev665279.app677809.Radio190692.PlaylistManager";
    private static final String ACTION_PREFIX = ACTION_ROOT + ".";	
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String ROOT_BROADCAST_PREFIX = "com.mivorio.dev665279.app677809.";    
    public static final String BROADCAST_PREFIX = ROOT_BROADCAST_PREFIX + "Radio190692.PlaylistManager.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "broadcast.ERROR";
    
    private static final String EXTRA_FILENAME = ROOT_BROADCAST_PREFIX + "PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = ROOT_BROADCAST_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = ROOT_BROADCAST_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = ROOT_BROADCAST_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = ROOT_BROADCAST_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = ROOT_BROADCAST_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = ROOT_BROADCAST_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = ROOT_BROADCAST_PREFIX + "PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = ROOT_BROADCAST_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";

    private static final String PREFERENCES_NAME = "com.mivorio.dev665279.app677809.Radio190692.PlaylistManager";
    private static final String PREFERENCE_STATUS = "STATUS";

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;    
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set only by a cancel intent and stays true for the rest of this service instance, so later
     * loads and expands in it also report cancellation.
     */
    private volatile boolean cancelled;
    
    public Radio190692_PlaylistManager() {
        super("Radio190692_PlaylistManager");
    }
    
    /**
     * A max age of 0 turns off the staleness test in loadPlaylist, so the file is read whatever
     * its timestamp; an intent without this extra gets one day instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio190692_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }
    
    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }
 
    /**
     * Returns UNKNOWN when nothing is stored; the stored string comes from name() in writeStatus,
     * so valueOf maps it back to the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    	if(sharedPreferences != null && sharedPreferences.contains(PREFERENCE_STATUS)) result = PlaylistStatus.valueOf(sharedPreferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
    	return result;
    }
    
    /**
     * Reads the persisted status rather than the field, so it works from any component.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(ContextWrapper context) {
    	return readStatus(context) == PlaylistStatus.EXPANDING;		
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; 
    }
    
    static Playlist getLoadedPlaylist() {
    	return loadedPlaylist;
    }
    
    static void setLoadedPlaylist(Playlist playlist) {
    	loadedPlaylist = playlist;
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
		// While status is SAVING the loader is busy with a save, so only a pending or running load
		// is flagged as cancelled.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
    	super.onDestroy();
    }
    
    /**
     * Keeps field and preference in step; broadcastError and the not-loaded broadcast read the
     * field, so set the status before sending them.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	writeStatus(PREFERENCE_STATUS, status);
    }
    
    private void writeStatus(String key, PlaylistStatus status) {
    	SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    	if(sharedPreferences != null) {
    		SharedPreferences.Editor editor = sharedPreferences.edit();
    		if(editor != null) {
    			editor.putString(key, status.name());
    			// commit writes synchronously, so readStatus sees the new value as soon as
    			// setStatus returns.
    			editor.commit();
    		}
    	}
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if(intent != null) {
    		String action = intent.getAction();
            // This runs before the intent is queued, so a cancel reaches a loader or expander that
            // onHandleIntent is still running; the cancel intent itself is still queued and does
            // nothing there.
            if(ACTION_CANCEL.equals(action)) {
            	cancelled = true;
            	if(loader != null) {
            		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
           		if(expander != null) {
           			expander.cancel();
           		}
            	stopSelf();
            }
    	}
    	return super.onStartCommand(intent, flags, startId);
    }
    
    private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
    	Playlist playlist = null;
    	// Stored in the field so onStartCommand and onDestroy can cancel this load.
    	loader = new Playlist.PlaylistLoader();
    	if(loader != null) {
    		try {
    			long lastModified = 0;
    			// Taken before the load, so time spent loading does not count toward the file's
    			// age.
    			long timeNow = System.currentTimeMillis();
    			loader.load(this, filename);
    			// On cancel the playlist stays null and the status is left as the caller set
    			// it. On failure the playlist stays null and the status is ERROR_LOADING.
    			if(loader.isCancelled()) {
    				// do nothing
    			} else if(loader.hasFailed()) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    			} else {
    				lastModified = loader.timestamp;
    				// Example: maxAgeInMillis 86,400,000 (one day) and a timestamp two days old
    				// give an age of 172,800,000, which is STALE and leaves the playlist null; a
    				// future timestamp gives a negative age and is also STALE.
    				long ageInMillis = timeNow - lastModified;
    				if(maxAgeInMillis > 0 && (ageInMillis < 0 || ageInMillis > maxAgeInMillis)) {
    					setStatus(PlaylistStatus.STALE);
    				} else {
    					playlist = loader.read(this);
    					setStatus(PlaylistStatus.FRESH);
    					// AudioService is told before onHandleIntent stores the playlist and
    					// broadcasts it.
    					AudioService.onPlaylistLoaded(playlist);
    				}
    			}
    		} catch(FileNotFoundException ex) {
    			// FileNotFoundException is a subclass of IOException, so it has to be caught first
    			// to get NOT_FOUND.
    			setStatus(PlaylistStatus.NOT_FOUND);
    		} catch(IOException ex) {
    			ex.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
    	return playlist;
    }
    
    private void broadcastPlaylistSaved(String filename) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_PLAYLIST_SAVED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	broadcaster.sendBroadcast(intent);    	
    	}
    
    /**
     * A null playlist, or a null or empty filename, skips the save and reports ERROR_SAVING with
     * an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	boolean error = false;
    	if(playlist != null && filename != null && !"".equals(filename)) {
    		// SAVING before the loader is replaced, so onDestroy leaves this save running.
    		setStatus(PlaylistStatus.SAVING);
    		loader = new Playlist.PlaylistLoader(playlist);
    		if(loader == null) return;
    		try {
    			loader.save(this, filename);
    			setStatus(PlaylistStatus.SAVED);
    			broadcastPlaylistSaved(filename);
    		} catch(IOException ex) {
    			ex.printStackTrace();
    			error = true;
    		}
    	} else {
    		error = true;
    	}
    	if(error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
    	}
    }
    
    /**
     * The status extra is read from the field when sending, so it carries whatever setStatus last
     * stored.
     */
    private void broadcastError(String filename, String playlistId) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_STATUS, status.name());
    	if(filename != null) intent.putExtra(EXTRA_FILENAME, filename);
    	if(playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	broadcaster.sendBroadcast(intent);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
    	if(intent != null) {
    		final String action = intent.getAction();
    		if(ACTION_LOAD.equals(action)) {
        		setStatus(PlaylistStatus.LOADING);
        		final String filename = intent.getStringExtra(EXTRA_FILENAME);
        		// A missing extra defaults to one day, so loads from other callers are
        		// staleness-checked unless they pass a value.
        		final long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
        		if(filename != null && !"".equals(filename)) {
            		Playlist playlist = loadPlaylist(filename, maxAgeInMillis);
        			// The expander field may still hold one from an earlier expand in this
        			// instance, so its cancellation also makes this load report CANCELLED_LOADING.
        			if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(filename, null);
        			} else {
        				if(playlist != null) {
                        	if(playlist != null) {
                        		Intent broadcast = new Intent();
                        		broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        		// Stored before the broadcast so receivers can read it through
                        		// getLoadedPlaylist.
                        		loadedPlaylist = playlist;
                        		broadcast.putExtra(EXTRA_FILENAME, filename);
                        		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        		broadcaster.sendBroadcast(broadcast);
                        	}
        					} else {
                    		Intent broadcast = new Intent();
                    		broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    		// Status here is STALE, NOT_FOUND, ERROR_LOADING (also if the loader
                    		// failed), or LOADING if it was cancelled without throwing.
                    		broadcast.putExtra(EXTRA_STATUS, status.name());
                    		broadcast.putExtra(EXTRA_FILENAME, filename);
                    		broadcaster.sendBroadcast(broadcast);
        				}
        			}
        		} else {
            		// A null or empty filename never reaches loadPlaylist.
            		setStatus(PlaylistStatus.ERROR_LOADING);            		
            		broadcastError(filename, null);
        		}
        	} else if(ACTION_EXPAND.equals(action)) {
        		// With no loaded playlist the outer else reports ERROR_EXPANDING with no id.
        		setStatus(PlaylistStatus.EXPANDING);
        		Playlist playlist = loadedPlaylist;
        		if(playlist != null) {
    			String playlistId = playlist.id;
        		Playlist expandedPlaylist = null;
        		// Each id defaults to 0; getStringArray throws Resources.NotFoundException for an
        		// id it cannot find, so callers must send all four.
        		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        		int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        		int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        		String filename = intent.getStringExtra(EXTRA_FILENAME);
        		boolean saveAfterExpanding = false;
        		// A null filename also passes this test; savePlaylist then rejects it and reports
        		// ERROR_SAVING.
        		if(!"".equals(filename)) {
        			saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        		}
       			String[] files, titles, descriptions, contentTypes;
        		// A cancel that arrived before expanding stops here without creating an expander.
        		if(cancelled) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, playlistId);
            		return;
        		} else if(playlist != null) {
        			Resources resources = getResources();
        			if(resources != null) {
        				// The id and folder, plus the metadata copied below, carry over from the
        				// loaded playlist to the expanded one.
        				expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
        				if(expander != null) {
        					files = resources.getStringArray(filesResId);
        					titles = resources.getStringArray(titlesResId);
        					descriptions = resources.getStringArray(descriptionsResId);
        					contentTypes = resources.getStringArray(trackTypesResId);
        	            	expander.description = playlist.description;
        	            	expander.source = playlist.source;
        	            	expander.author = playlist.author;
        	            	expander.category = playlist.category;
        					expandedPlaylist = expander.expand(files, titles, descriptions, contentTypes).build();
        				}
        			}
        		}
        		// Checked after expand returns, so a cancel during expansion wins over a built
        		// result.
        		if(expander != null && expander.isCancelled()) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);            		
            		broadcastError(null, playlistId);
        		} else if(expandedPlaylist != null) {
        			setStatus(PlaylistStatus.EXPANDED);
        			// AudioService receives the playlist as it was before expansion;
        			// loadedPlaylist is replaced just below.
        			AudioService.onPlaylistExpanded(playlist);
        			if(expandedPlaylist != null) {
                		Intent broadcast = new Intent();
                		broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                		loadedPlaylist = expandedPlaylist;
                		broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                		broadcaster.sendBroadcast(broadcast);
        			}
        			// Saving runs after the expanded broadcast, so receivers get EXPANDED before
        			// SAVED or an error.
        			if(saveAfterExpanding) {
        				savePlaylist(expandedPlaylist, filename);
        			}
        		} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, playlistId);
        		}
        		} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
        		}
        	} else if(ACTION_SAVE.equals(action)) {
        		// savePlaylist sets SAVING again itself, but only on valid input; on invalid input
        		// it goes straight to ERROR_SAVING.
        		setStatus(PlaylistStatus.SAVING);
        		savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        	} else if(ACTION_CANCEL.equals(action)) {
            }
    	}
    }
}
