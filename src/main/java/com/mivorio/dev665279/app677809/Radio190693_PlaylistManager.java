/*
 * Runs playlist load, expand and save requests as an IntentService, handling one intent at a time
 * on its worker thread, and reports each outcome through local broadcasts. Every step records its
 * status with updateStatus. That keeps the status in a field and also writes it to shared
 * preferences, so static helpers such as readStatus can check progress from anywhere. A loaded or
 * expanded playlist is kept in a static field, and later expand and save requests take their input
 * from there. Cancel intents are caught in onStartCommand, which flags the running loader or
 * expander directly.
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

public class Radio190693_PlaylistManager extends IntentService {
	
	// Intent action and extras
	private static final String ACTION_PREFIX = getActionPrefix();
    /**
     * Action and broadcast names share this prefix, while extras use EXTRA_PREFIX below.
     */
    private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String EXTRA_PREFIX = "com.mivorio.dev665279.app677809.PlaylistManager.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    
    // Shared preferences (global)
    private static final String SHAREDPREFS_FILE_NAME = "com.mivorio.dev665279.app677809.Radio190693.PlaylistManager";
    /**
     * Carries the playlist id on loaded, expanded and error broadcasts.
     */
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    
    // Shared preference keys
    private static final String PREF_STATUS = "STATUS";
    
    // Current playlist
    private static Playlist currentPlaylist;
	
	// Loading/saving/expanding properties
	private volatile PlaylistLoader loadTask;
	/**
	 * Both task fields are volatile because onHandleIntent sets them on the worker thread, while
	 * onStartCommand and onDestroy read and cancel them on the main thread.
	 */
	private volatile PlaylistExpander expandTask;
	
	// Other properties
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, so every broadcast method depends on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the last value passed to updateStatus, and error and not-loaded broadcasts send its
     * name as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Radio190693_PlaylistManager() {
        super("Radio190693_PlaylistManager");
    }

	/**
	 * Builds a load request with a max age of 0, which makes loadPlaylist accept the file however
	 * old it is. A load intent without this extra gets a 24-hour limit instead.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio190693_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
	}

	/**
	 * Loads the file and reads the playlist only if it is recent enough, setting FRESH, STALE,
	 * NOT_FOUND or ERROR_LOADING. It returns null unless the read happened, and if the loader
	 * reports cancellation it leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		loadTask = new PlaylistLoader();
		Playlist playlist = null;
		
		if (loadTask != null) {
	    	try {
	            // Load the playlist file
	    		long modifiedTime = System.currentTimeMillis();
	    		loadTask.load(this, filename);
	    		
	    		if (!loadTask.isCancelled() && !loadTask.hasFailed()) {
	    			// Age is the time taken just before loading minus the loader's timestamp. For
	    			// example, with the 86,400,000 ms default, a timestamp one hour old gives
	    			// 3,600,000 and is accepted. A timestamp later than the start gives a negative
	    			// age and counts as stale.
	    			long age = modifiedTime - loadTask.timestamp;
	    			if (maxAgeMillis <= 0
	    					|| (age >= 0 && age <= maxAgeMillis)) {
	    				playlist = loadTask.read(this);
	    				updateStatus(PlaylistStatus.FRESH);
	    				
	    				// Only a fresh playlist is passed to AudioService, and a stale one is not
	    				// read at all.
	    				AudioService.onPlaylistLoaded(playlist);
	    			}
	    			else {
	    				updateStatus(PlaylistStatus.STALE);
	    			}
	    		}
	    		else if (loadTask.hasFailed()) {
	    			// Covers a loader that failed without throwing, which is different from the
	    			// exception paths below.
	    			updateStatus(PlaylistStatus.ERROR_LOADING);
	    		}
			}
	    	catch (FileNotFoundException e) {
	    		updateStatus(PlaylistStatus.NOT_FOUND);
	    	}
			catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev665279.app677809.Radio190693.PlaylistManager.";
	}

    /**
     * Falls back to UNKNOWN when no status has been stored. A stored string that matches no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHAREDPREFS_FILE_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Radio190693_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * Any of these ends in ERROR_SAVING plus an error broadcast carrying the filename: a null
	 * playlist, a null or empty filename, or an IOException from save.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean success = false;
    	if (playlist != null && filename != null && !"".equals(filename)) {
    		updateStatus(PlaylistStatus.SAVING);
        	
        	// The saver replaces the loader in loadTask, which is why onDestroy leaves loadTask
        	// alone while the status is SAVING.
        	loadTask = new PlaylistLoader(playlist);
    		if (loadTask == null) {
    			return;
    		}
			// Save playlist
			try {
				loadTask.save(this, filename);
				success = true;
				updateStatus(PlaylistStatus.SAVED); 
				broadcastPlaylistSaved(filename); 
			}
			catch (IOException e) {
				e.printStackTrace();
			}
        }
    	if (!success) {
    		updateStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	}
	}

	private void broadcastPlaylistSaved(final String filename) {
    	Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The current status name is always sent so receivers can tell which step failed. Filename and
	 * playlist id are added only when they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
    	Intent intent = new Intent();
    	
    	// Construct the intent and send a broadcast
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit writes synchronously, so readStatus sees the new value as soon as this returns.
	 */
	private void putStatusPreference(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(SHAREDPREFS_FILE_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		putStatusPreference(PREF_STATUS, status);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the persisted status rather than asking the running service, so they
	 * answer from whatever status was written last.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
    	super.onCreate();
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// During a save, loadTask is the saver and is left running. Otherwise a pending or running
    	// loader is marked CANCELLED, and a pending or running expander is cancelled either way.
    	if (status != PlaylistStatus.SAVING) {
	    	if (loadTask != null) {
	    		if (loadTask.isPending() || loadTask.isRunning()) {
	        		loadTask.state = LoaderState.CANCELLED;
	        	}
	    	}
    	}
    	
    	if (expandTask != null) {
    		if (expandTask.isPending() || expandTask.isRunning()) {
    			expandTask.cancel();
    		}	
    	}
    	super.onDestroy();
    }
    
    /**
     * Each action writes its in-progress status before doing any work, so readStatus reports it
     * while the worker thread is busy.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
	        final String action = intent.getAction();
	        if (ACTION_LOAD_PLAYLIST.equals(action)) {
	        	updateStatus(PlaylistStatus.LOADING);
	        	final String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	// Without the extra, a file older than 86,400,000 ms (24 hours) is treated as
	        	// stale.
	        	final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
	            if (filename != null && !"".equals(filename)) {
	            	// Load playlist
	            	final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
	            	// Cancellation is checked only after loading, so a cancel reports
	            	// CANCELLED_LOADING even if the read finished.
	            	if (cancelled 
	            			|| (loadTask != null && loadTask.isCancelled())
	            			|| (expandTask != null && expandTask.isCancelled())) {
	            		updateStatus(PlaylistStatus.CANCELLED_LOADING);
	            		broadcastError(filename, null);
	            	}
	            	else if (playlist == null) {
	            		// Not loaded
	                    Intent intentLoaded = new Intent();
	                    // Stale, missing and failed files all arrive here, and EXTRA_STATUS tells
	                    // them apart.
	                    intentLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	                    intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
	                    intentLoaded.putExtra(EXTRA_STATUS, status.name());
	                    intentLoaded.putExtra(EXTRA_FILENAME, filename);
	                    broadcastManager.sendBroadcast(intentLoaded);
	            	}
	            	else {
		            	// Loaded OK
		            	if (playlist != null) {
		            		// Notify receiver
		                    Intent intentLoaded = new Intent();
		                    intentLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
		                    intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
		                    
		                    // Store globally
		                    setCurrentPlaylist(playlist);
	            			
	            			// Send extras
		                    intentLoaded.putExtra(EXTRA_FILENAME, filename);
	                		intentLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                		broadcastManager.sendBroadcast(intentLoaded);
		            	}
	            	}
	            }
	            else {
	            	// A missing or empty filename is reported as ERROR_LOADING without creating a
	            	// loader.
	            	updateStatus(PlaylistStatus.ERROR_LOADING);
	            	broadcastError(filename, null);
	            }
	        }
	        else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
	        	updateStatus(PlaylistStatus.EXPANDING);
	        	
	        	Playlist playlist = null;
	        	// Expansion starts from the playlist kept by the last successful load or
	        	// expansion. Without one, it reports ERROR_EXPANDING with no playlist id.
	        	final Playlist inputPlaylist = getCurrentPlaylist();
	        	String origPlaylistId = null;
	        	if (inputPlaylist != null) {
	        		origPlaylistId = inputPlaylist.id;
	        		Resources resources;
	        		final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	        		final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	        		final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	        		final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	        		final String outputFilename = intent.getStringExtra(EXTRA_FILENAME);
	        		// A null filename passes the empty-string test, so saveAfter then depends only
	        		// on the flag. savePlaylist later rejects the null name with ERROR_SAVING.
	        		boolean saveAfter = !"".equals(outputFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	        		
	        		// A cancel that arrived before expansion starts returns at once, with no
	        		// further broadcast.
	        		if (cancelled) {
	        			updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, inputPlaylist.id);
	        			return;
	        		}
	        		else if (inputPlaylist != null && (resources = getResources()) != null) {
	        			// Expand playlist
	        			expandTask = new PlaylistExpander(inputPlaylist.id, inputPlaylist.folder); 
			    		if (expandTask != null) {
			    			// The caller must supply all four array resource ids, and each array
			    			// is read with getStringArray.
			    			final String[] files = resources.getStringArray(filesResId);
			    			final String[] titles = resources.getStringArray(titlesResId);
			    			final String[] descriptions = resources.getStringArray(descsResId);
			    			final String[] trackTypes = resources.getStringArray(typesResId);
			    			// The expander is built with only id and folder, so the other metadata
			    			// is copied across by hand.
			    			expandTask.author = inputPlaylist.author;
			    			expandTask.description = inputPlaylist.description;
			    			expandTask.link = inputPlaylist.link;
			    			expandTask.imageUrl = inputPlaylist.imageUrl;
			    			playlist =  expandTask.expand(files, titles, descriptions, trackTypes).build();
			    		}
	        		}
	        		// A cancel during expansion discards the result and reports
	        		// CANCELLED_EXPANDING with the original playlist id.
	        		if (expandTask != null && expandTask.isCancelled()) {
	            		updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, origPlaylistId);
	            		playlist = null;
	            	}
	        		else if (playlist != null) {
	                	updateStatus(PlaylistStatus.EXPANDED);
	                	AudioService.onPlaylistExpanded(inputPlaylist);
	                	
	                	if (playlist != null) {
	                		// Notify receiver
		                    Intent intentLoaded = new Intent();
		                    intentLoaded.setAction(BROADCAST_PLAYLIST_EXPANDED);
		                    intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
		                    
		                    // Store globally
		                    setCurrentPlaylist(playlist);
	            			
	            			// Send extras
	                		intentLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                		broadcastManager.sendBroadcast(intentLoaded);
	                	}
	                	
	                	// Saving runs after the expanded broadcast, inside this same call, and
	                	// sends its own saved or error broadcast.
	                	if (saveAfter) {
	                		// Save playlist
	                		savePlaylist(playlist, outputFilename);
	                	}
	                }
	        		else {
	            		updateStatus(PlaylistStatus.ERROR_EXPANDING);
		            	broadcastError(null, origPlaylistId);
	            	}
	        	}
	        	else {
	        		updateStatus(PlaylistStatus.ERROR_EXPANDING);
	            	broadcastError(null, origPlaylistId);
	        	}
	        }
	        else if (ACTION_SAVE_PLAYLIST.equals(action)) {
	        	// Saves whatever currentPlaylist holds. If nothing has been loaded, savePlaylist
	        	// reports ERROR_SAVING.
	        	updateStatus(PlaylistStatus.SAVING);
	        	final Playlist playlist = getCurrentPlaylist();
	            final String filename = intent.getStringExtra(EXTRA_FILENAME);
	            savePlaylist(playlist, filename);
	        }
	        else if (ACTION_CANCEL.equals(action)) {
	        	// Cancelling is handled in onStartCommand
	        }
    	}
    }
    
    /**
     * Runs on the main thread before IntentService queues the intent, so a cancel reaches the task
     * that is running now. The cancel intent still goes to super and then does nothing in
     * onHandleIntent.
     */
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
	    	final String action = intent.getAction();
	        if (ACTION_CANCEL.equals(action)) {
	        	// Nothing resets this flag, so later requests handled by this service instance
	        	// also take their cancelled branches.
	        	cancelled = true;
	        	if (loadTask != null) {
	        		loadTask.state = LoaderState.CANCELLED;
	        	}
	        	if (expandTask != null) {
	        		expandTask.cancel();
	        	}
	        	// Asks the service to stop, which leads to onDestroy cancelling any task still
	        	// pending or running.
	        	stopSelf();
	        }
    	}
        return super.onStartCommand(intent, flags, startId);
    }
}
