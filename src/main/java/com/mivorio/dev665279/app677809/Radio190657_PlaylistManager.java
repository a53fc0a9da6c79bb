/*
 * Runs playlist loading, expanding and saving as queued intents on an IntentService worker thread,
 * one at a time, while cancel requests are acted on at once from onStartCommand. Each status
 * change is written to private shared preferences so other components can query it through
 * readStatus and the is… helpers without a reference to the service. Results are sent as local
 * broadcasts carrying the filename, playlist id or status name. A static loadedPlaylist is set
 * when a load or expand succeeds, or through setLoadedPlaylist, and EXPAND and SAVE act on it, so
 * they do nothing useful until it is set.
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

public class Radio190657_PlaylistManager extends IntentService {
	
	/**
	 * The loader, the expander and the cancelled flag are volatile because onStartCommand writes
	 * them on the main thread while onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives this service instance and is shared with callers of getLoadedPlaylist
	 * and setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Mirrors the value saved under STATUS_PREF_KEY; broadcastError sends its name, so it must be
	 * set before that call.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	/**
	 * Only ever set to true; after that, each later LOAD, and each EXPAND with a loaded playlist,
	 * handled by this instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	
    private static final String ACTION_PREFIX = 
    		  "com.mivorio.dev665279.app677809.Radio190657.PlaylistManager.";
    
    private static final String ACTION_EXPAND = 
      ACTION_PREFIX + "action.EXPAND";    
    
    private static final String ACTION_SAVE = 
	  ACTION_PREFIX + "action.SAVE";
    
    private static final String ACTION_LOAD = 
	  ACTION_PREFIX + "action.LOAD";
    
    private static final String ACTION_CANCEL = 
	  ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_PREFIX = 
      "com.mivorio.dev665279.app677809.PlaylistManager.extra.";

    private static final String EXTRA_FILENAME = 
      EXTRA_PREFIX + "FILENAME";

    private static final String EXTRA_MAX_AGE_MILLISECS = 
      EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    private static final String EXTRA_STATUS = 
      EXTRA_PREFIX + "STATUS";

    private static final String EXTRA_PLAYLIST_ID = 
      EXTRA_PREFIX + "PLAYLIST_ID";

    private static final String EXTRA_FILES_RES_ID = 
      EXTRA_PREFIX + "FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = 
      EXTRA_PREFIX + "TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = 
      EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = 
      EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = 
      EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String PREFS_NAME = 
      "com.mivorio.dev665279.app677809.Radio190657.PlaylistManager";

    private static final String STATUS_PREF_KEY = "STATUS";
    
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which applies only when the
	 * age limit is above 0; without this extra, onHandleIntent would use 24 hours.
	 */
	static Intent createLoadIntent(Context context, String filename) {
        Intent intent = 
        	new Intent(ACTION_LOAD, 
        			null, context, Radio190657_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, 
        		filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 
        		0l);
        return intent;
	}

	private static final String BROADCAST_PREFIX = 
		ACTION_PREFIX + "broadcast.";
	
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
	  BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	
	private static final String BROADCAST_PLAYLIST_LOADED = 
	  BROADCAST_PREFIX + "PLAYLIST_LOADED";
	
	private static final String BROADCAST_PLAYLIST_EXPANDED = 
	   BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	
	private static final String BROADCAST_ERROR = 
	   BROADCAST_PREFIX + "ERROR";
	
	private static final String BROADCAST_PLAYLIST_SAVED = 
	   BROADCAST_PREFIX + "PLAYLIST_SAVED";
	
	public Radio190657_PlaylistManager() {
		super("Radio190657_PlaylistManager");
	}

	/**
	 * Returns null when the file is stale, missing or unreadable, and sets the matching status. If
	 * the loader ends up cancelled, it also returns null but leaves the status unchanged; if it
	 * failed, the status is set to ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		// Stored in the field before load starts so that a cancel from onStartCommand or onDestroy
		// can reach it while loading.
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if(null != loader) {
			PlaylistStatus errorStatus;
			try {	
				// Age is measured from just before loading. Example: timestamp 1,000 and now 5,000
				// give age 4,000, which is STALE for a limit of 3,000; a timestamp later than now
				// gives a negative age and is also STALE.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if(!loader.isCancelled() && !loader.hasFailed()) {
	    			long age = now - loader.timestamp;
	    			if(maxAgeMilliseconds > 0l && (age < 0 || age > maxAgeMilliseconds)) {
	    				 setStatus(PlaylistStatus.STALE);
	    				 return playlist;
	    			}
	    			playlist = loader.read(this);
	    			setStatus(PlaylistStatus.FRESH);
	    			// AudioService is told before onHandleIntent sends the loaded broadcast.
	    			AudioService.onPlaylistLoaded(playlist);
	    		} else if(!loader.isCancelled()) {
	    			setStatus(PlaylistStatus.ERROR_LOADING);
	    		}
				return playlist;
	        } catch(FileNotFoundException fnfe) {
	    		 errorStatus = PlaylistStatus.NOT_FOUND;
	        } catch(IOException e) {	
	        	e.printStackTrace();
	        	errorStatus = PlaylistStatus.ERROR_LOADING;
	        }
			setStatus(errorStatus);
		}
		return playlist;
	}
	
    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }

	/**
	 * With no saved status this gives UNKNOWN; valueOf throws IllegalArgumentException if the
	 * stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs 
		  = context.getSharedPreferences(PREFS_NAME, 
				Context.MODE_PRIVATE);
		if(prefs != null) {
			if(prefs.contains(STATUS_PREF_KEY)) {  
				status = PlaylistStatus.valueOf(prefs.getString(
					STATUS_PREF_KEY, 
					PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Radio190657_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all end with ERROR_SAVING and
	 * an error broadcast that carries the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if(null != playlist
		   && filename != null && !"".equals(filename)) {
		  setStatus(PlaylistStatus.SAVING);
		  loader = new Playlist.PlaylistLoader(playlist);
		  if(null == loader) {
			  return;
		  }
	      try {	
		      loader.save(this, filename);
		      setStatus(PlaylistStatus.SAVED);
		      saved = true;
		      broadcastPlaylistSaved(filename);
	      } catch(IOException e) {	
	 		 e.printStackTrace();
	     }
		}
		if(!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Sends the current status field, so callers call setStatus first to choose the reason
	 * receivers see.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
		  intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
	      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    }
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * commit() writes synchronously, so a readStatus from another component right after sees the
	 * new value.
	 */
	private void writeStatusPref(String preference, PlaylistStatus value) {
		SharedPreferences prefs 
		  = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(preference, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * The field and the stored preference change together, keeping the in-process value and the
	 * one other components read in step.
	 */
	private void setStatus(PlaylistStatus mStatus) {
		status = mStatus;
		writeStatusPref(STATUS_PREF_KEY, status);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * These helpers read the stored status, so they give the last state written even when no
	 * service instance is running.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
		  || status == PlaylistStatus.EXPANDING; 
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
		  || status == PlaylistStatus.EXPANDING; 
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcast methods use this, so they depend on onCreate having run first.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
	    // A loader is left alone while the status is SAVING, so a save in progress is not marked
	    // cancelled; pending or running loads and expansions are.
	    if(status != PlaylistStatus.SAVING  
	      && loader != null && (loader.isPending() || loader.isRunning())) {
		  loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    }
		if(expander != null && (expander.isPending() || expander.isRunning())) {
		  expander.cancel();
		}
		super.onDestroy();
	}
		
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				// Set before anything else so isLoadingOrExpanding reports true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(
				  EXTRA_FILENAME);
				// The default of 24*60*60*1000 = 86,400,000 ms fits in an int and is widened to
				// long; createLoadIntent passes 0 instead.
				long maxAgeMilliseconds = intent.getLongExtra(
				  EXTRA_MAX_AGE_MILLISECS, 
				  24*60*60*1000);				
				if(null == filename || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
		    	  Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
		    	  // Checked after loadPlaylist returns, so a cancel that arrives mid-load replaces
		    	  // any result with CANCELLED_LOADING.
		    	  if( cancelled
		    		|| ((loader != null && loader.isCancelled()
		    			 || (expander != null && expander.isCancelled())))) {
		    		  setStatus(PlaylistStatus.CANCELLED_LOADING);
		    		  broadcastError(filename, null);
		    		  return;
		    	  }
		    	  if(null != playlist) {
		    		broadcastPlaylistLoaded(filename, playlist);
		    	  } else {
					// The status extra tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, which
					// a failed loader also sets, or still LOADING when the loader was cancelled.
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(
						EXTRA_FILENAME, 
						filename);
		    		broadcaster.sendBroadcast(broadcast);
		    	  }
		        }
			} else if(ACTION_EXPAND.equals(action)) {
				// With no loaded playlist nothing is expanded, and the intent ends as
				// ERROR_EXPANDING with a null playlist id in the broadcast.
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				String filename = null;
				boolean saveAfterExpanding = false;
				boolean playlistExpanded = false;
				// Read once into a local so that later changes to the static field do not affect
				// this run.
				Playlist loadedPlaylist = Radio190657_PlaylistManager.loadedPlaylist;
				Playlist changedPlaylist = null;
				if(null != loadedPlaylist) {
				  playlistId = loadedPlaylist.id;
				  // Missing ids default to 0; all four must name string-array resources, since
				  // getStringArray throws Resources.NotFoundException otherwise.
				  int filesResId = intent.getIntExtra(
					EXTRA_FILES_RES_ID, 0);
				  int titlesResId = intent.getIntExtra(
					EXTRA_TITLES_RES_ID, 0);
				  int descriptionsResId = intent.getIntExtra(
					EXTRA_DESCRIPTIONS_RES_ID, 0);
				  int trackTypesResId = intent.getIntExtra(
					EXTRA_TRACK_TYPES_RES_ID, 0);
				  filename = intent.getStringExtra(
					EXTRA_FILENAME);
				  // A null filename passes this check, so saving is attempted and savePlaylist
				  // then ends with ERROR_SAVING.
				  saveAfterExpanding = intent.getBooleanExtra(
					EXTRA_SAVE_AFTER_EXPANDING, 
					false) && !"".equals(filename);
				  if(cancelled) {
					  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					  broadcastError(null, loadedPlaylist.id);
					  return;
				  } else if(null != loadedPlaylist) {
					  Resources resources = getResources();
			      	  if(null != resources) {
				    	// Stored in the field before expand runs so that onStartCommand or
				    	// onDestroy can cancel it.
				    	expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.folder);
						if(null != expander) {
						  String[] files = resources.getStringArray(filesResId);
						  String[] titles = resources.getStringArray(titlesResId);
						  String[] descriptions = resources.getStringArray(descriptionsResId);
						  String[] trackTypes = resources.getStringArray(trackTypesResId);
						  // Carries the source playlist's metadata into the expanded one, which
						  // gets these fields from the expander.
						  expander.author = loadedPlaylist.author;
						  expander.description = loadedPlaylist.description;
						  expander.category = loadedPlaylist.category;
						  expander.imageUrl = loadedPlaylist.imageUrl;
						  changedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						  if(null != changedPlaylist) {
							  playlistExpanded = true;
						  }
						}
			      	  }
				  }
				}
				// A cancel seen after expansion takes priority over a built result.
				if(null != loadedPlaylist && (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if(playlistExpanded) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the playlist as it was before expanding; the expanded
					// one becomes loadedPlaylist only in broadcastPlaylistExpanded.
					AudioService.onPlaylistExpanded(loadedPlaylist);
					if(null != changedPlaylist) {
					  broadcastPlaylistExpanded(changedPlaylist);
					}
					if(saveAfterExpanding) {
					  // savePlaylist moves the status on to SAVING and then SAVED or ERROR_SAVING,
					  // so EXPANDED does not stay as the final status.
					  savePlaylist(changedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if(ACTION_SAVE.equals(action)) {
				// Saves the static loadedPlaylist; if none is set, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = Radio190657_PlaylistManager.loadedPlaylist;
				String filename = intent.getStringExtra(
				    EXTRA_FILENAME);
			    savePlaylist(playlist, filename);
			} else if(ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
		    }
		}
	}
	
	/**
	 * Replaces the static loadedPlaylist before sending, so receivers that call getLoadedPlaylist
	 * get the expanded playlist.
	 */
	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		loadedPlaylist = playlist;
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * Sets the static loadedPlaylist before sending, so getLoadedPlaylist returns this playlist
	 * once receivers see the broadcast.
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		loadedPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Runs on the main thread as each start request arrives, before the intent is queued, so
	 * CANCEL takes effect while the worker is still busy; the intent is still queued and
	 * onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    if(intent != null) {	
		  String action = intent.getAction();
		  if(ACTION_CANCEL.equals(action)) {
			cancelled = true;
			if(loader != null) {
			  loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;	
			}
			if(expander != null) {
			  expander.cancel();
			}
			// stopSelf ends the service, and onDestroy then cancels any loader or expander that is
			// still pending or running.
			stopSelf();
		
		  }
       }
		return super.onStartCommand(intent, flags, startId);
	}
}
