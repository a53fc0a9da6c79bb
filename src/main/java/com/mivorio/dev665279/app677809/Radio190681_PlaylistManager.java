/*
 * Runs playlist jobs on the IntentService worker thread. LOAD reads a saved playlist file, EXPAND
 * builds a playlist from four string-array resources using the current playlist's metadata, and
 * SAVE writes the current playlist to a file. Each step records a PlaylistStatus both in a field
 * and in private SharedPreferences, so the static status queries work from any component without a
 * service instance. Results go out as local broadcasts, and a successful load or expansion
 * replaces the static current playlist. CANCEL is caught in onStartCommand on the main thread so
 * it can reach a job already running on the worker thread.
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

public class Radio190681_PlaylistManager extends IntentService {
   /**
    * Mirrors the persisted status. Broadcasts read this field, so setStatus must run before
    * broadcastError or the NOT_LOADED broadcast.
    */
   private volatile PlaylistStatus status;
   private LocalBroadcastManager broadcaster = null;
   /**
    * Holds the loader and expander of the job in progress. They are volatile because
    * onStartCommand and onDestroy cancel them from the main thread while onHandleIntent uses them
    * on the worker thread.
    */
   private volatile Playlist.PlaylistLoader loader = null;
   private volatile Playlist.PlaylistExpander expander = null;
   /**
    * Set by a CANCEL intent. onHandleIntent checks it after a load finishes and before an
    * expansion starts.
    */
   private volatile boolean cancelled = false;
   /**
    * Static, so it outlives this service instance and is shared with the rest of the app through
    * the accessors below. LOAD and EXPAND replace it only on success.
    */
   private static Playlist currentPlaylist = null;

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   static boolean isLoading(ContextWrapper contextWrapper) {
      PlaylistStatus status = readStatus(contextWrapper);
      // EXPANDING counts as loading here and as saving in isSaving, so a caller sees an expansion
      // as busy by either test.
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isExpanding(ContextWrapper contextWrapper) {
      PlaylistStatus status = readStatus(contextWrapper);
      return status == PlaylistStatus.EXPANDING;
   }

   static boolean isSaving(ContextWrapper contextWrapper) {
      PlaylistStatus status = readStatus(contextWrapper);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
      // Falls back to UNKNOWN when no status has been written yet, for example before the service
      // first runs.
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      final SharedPreferences preferences = contextWrapper.getSharedPreferences(
            "com.mivorio.dev665279.app677809.Radio190681.PlaylistManager", Context.MODE_PRIVATE);
      if (preferences != null) {
         if (preferences.contains("STATUS"))
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
      return status;
   }

   static Intent createLoadIntent(Context context, String playlistFilename) {
      Intent intentLoad = new Intent("com.mivorio.dev665279.app677809.Radio190681.PlaylistManager.action.LOAD", null,
            context, Radio190681_PlaylistManager.class);
      intentLoad.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME", playlistFilename);
      // load the saved file regardless of how old it is
      final long maxAgeMillis = 0;
      intentLoad.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      return intentLoad;
   }

   /**
    * Matches the start of every action and broadcast name this class uses, but not the extra keys,
    * which use a shorter prefix.
    */
   public static String getActionPrefix() {
      return "com.mivorio.dev665279.app677809.Radio190681.PlaylistManager.";
   }

   public Radio190681_PlaylistManager() {
      super("Radio190681_PlaylistManager");
      // The status starts as UNKNOWN in memory only. Preferences keep whatever status an earlier
      // instance wrote until setStatus runs.
      status = PlaylistStatus.UNKNOWN;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // Created here rather than in the constructor because the service has no base Context until
      // it is attached, before onCreate.
      broadcaster = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // stop any running load (unless saving) or expansion
      boolean cKeepAll = status == PlaylistStatus.SAVING;
      if (!cKeepAll && loader != null && (loader.isPending() || loader.isRunning())) {
         loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null && (expander.isPending() || expander.isRunning())) {
         expander.cancel();
      }
      super.onDestroy();
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if (intent != null) {
         String action = intent.getAction();
         // Handled here because onStartCommand runs on the main thread at once, whereas
         // onHandleIntent would see CANCEL only after the current job ends. The flags reach the
         // worker thread through the volatile fields.
         if ("com.mivorio.dev665279.app677809.Radio190681.PlaylistManager.action.CANCEL".equals(action)) {
            cancelled = true;
            if (loader != null) {
               loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
               expander.cancel();
            }
            // Asks the service to stop, which leads to onDestroy and its own cancelling of a
            // pending or running loader or expander.
            stopSelf();
         }
      }
      // The CANCEL intent is still passed on and queued, and onHandleIntent ignores it.
      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent != null) {
         String action = intent.getAction();
         if ("com.mivorio.dev665279.app677809.Radio190681.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME");
            // This is the maximum age used when the extra is missing: 24 × 60 × 60 × 1000 =
            // 86,400,000 ms.
            final long twentyFourHoursMs = 24 * 60 * 60 * 1000;
            long maxAgeMillis = intent.getLongExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.MAX_AGE_MILLISECS", twentyFourHoursMs);
            Playlist playlist = null;
            // A null or empty filename fails at once with ERROR_LOADING. The error broadcast then
            // carries no filename extra for null, and an empty one for "".
            if (filename != null && ! "".equals(filename)) {
               playlist = loadPlaylist(filename, maxAgeMillis);
            } else {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
               return;
            }

            boolean bDiscard = false;
            // discard result if cancelled
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
               bDiscard = true;
            }

            if (bDiscard) {
               setStatus(PlaylistStatus.CANCELLED_LOADING);
               broadcastError(filename, null);
            } else {
               // A null playlist leaves whatever status loadPlaylist set: STALE, NOT_FOUND,
               // ERROR_LOADING (also set if the loader failed), or still LOADING if it was
               // cancelled. That status goes out in the NOT_LOADED broadcast.
               if (playlist != null) {
                  if (playlist != null) {
                     Intent loadOkIntent = new Intent();
                     loadOkIntent.setAction("com.mivorio.dev665279.app677809.Radio190681.PlaylistManager.broadcast.PLAYLIST_LOADED");
                     loadOkIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // The static playlist is set before the broadcast so receivers that call
                     // getCurrentPlaylist get the new one.
                     currentPlaylist = playlist;
                     loadOkIntent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME", filename);
                     loadOkIntent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                     broadcaster.sendBroadcast(loadOkIntent);
                  }
               } else {
                  final Intent notLoadedIntent = new Intent();
                  notLoadedIntent.setAction("com.mivorio.dev665279.app677809.Radio190681.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                  notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  notLoadedIntent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.STATUS", status.name());
                  notLoadedIntent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME", filename);
                  broadcaster.sendBroadcast(notLoadedIntent);
               }
            }
         } else if ("com.mivorio.dev665279.app677809.Radio190681.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // This local shadows the static field, which is why the later assignment names the
            // class.
            Playlist currentPlaylist = getCurrentPlaylist();
            String playlist_id = "";
            Playlist expandedPlaylist = null;
            if (currentPlaylist != null) {
               playlist_id = currentPlaylist.id;
               // Each id defaults to 0, which names no resource, so a caller must pass all four
               // array ids; getStringArray throws Resources.NotFoundException for an id it cannot
               // find.
               int rdesFiles = intent.getIntExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILES_RES_ID", 0);
               int rdesTitles = intent.getIntExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.TITLES_RES_ID", 0);
               int rdesDescriptions = intent.getIntExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int rdesTrackTypes = intent.getIntExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String newPlaylistFilename = intent.getStringExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME");
               boolean bSave = false;
               // A missing filename extra is null, and "".equals(null) is false, so bSave is still
               // read and savePlaylist then rejects the null name with ERROR_SAVING. Only an empty
               // string skips saving outright.
               if (! "".equals(newPlaylistFilename)) {
                  bSave = intent.getBooleanExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
               }
               boolean bDiscard = false;
               if (cancelled) {
                  // cancel before starting
                  bDiscard = true;
               } else if (currentPlaylist != null) {
                  Resources resources = getResources();
                  if (resources != null) {
                     // Stored in the field before any work begins, so a CANCEL or onDestroy can
                     // reach it during expand or build.
                     expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.folder);
                     if (expander != null) {
                        String[] files = resources.getStringArray(rdesFiles);
                        String[] titles = resources.getStringArray(rdesTitles);
                        String[] descriptions = resources.getStringArray(rdesDescriptions);
                        String[] trackTypes = resources.getStringArray(rdesTrackTypes);
                        Playlist.PlaylistExpander currentExpander = expander;
                        currentExpander.author = currentPlaylist.author;
                        currentExpander.description = currentPlaylist.description;
                        currentExpander.imageUrl = currentPlaylist.imageUrl;
                        currentExpander.copyright = currentPlaylist.copyright;
                        expandedPlaylist = currentExpander
                              .expand(files, titles, descriptions, trackTypes)
                              .build();
                     }
                  }
               }

               // Catches a cancel that arrived during expand or build, after the cancelled flag
               // was last checked.
               if (expander != null && expander.isCancelled()) {
                  bDiscard = true;
               }

               if (bDiscard) {
                  // cancelled while expanding
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlist_id);
               } else {
                  if (expandedPlaylist != null) {
                     setStatus(PlaylistStatus.EXPANDED);
                     // AudioService receives the playlist as it was before expansion, since the
                     // local still refers to it at this point.
                     AudioService.onPlaylistExpanded(currentPlaylist);
                     if (expandedPlaylist != null) {
                        Intent expandOkIntent = new Intent();
                        expandOkIntent.setAction("com.mivorio.dev665279.app677809.Radio190681.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandOkIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaces the static playlist, so a later SAVE with no new LOAD or EXPAND
                        // writes the expanded playlist.
                        Radio190681_PlaylistManager.currentPlaylist = expandedPlaylist;
                        expandOkIntent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcaster.sendBroadcast(expandOkIntent);
                     }
                     // Saving runs after the EXPANDED broadcast, so the stored status moves on to
                     // SAVED or ERROR_SAVING, followed by a separate SAVED or ERROR broadcast.
                     if (bSave) {
                        savePlaylist(expandedPlaylist, newPlaylistFilename);
                     }
                  } else {
                     setStatus(PlaylistStatus.ERROR_EXPANDING);
                     broadcastError(null, playlist_id);
                  }
               }
            } else {
               // With no current playlist there is nothing to expand, so the error carries neither
               // filename nor id.
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         } else if ("com.mivorio.dev665279.app677809.Radio190681.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            Playlist currentPlaylist = getCurrentPlaylist();
            String filename = intent.getStringExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME");
            // A null current playlist or a null or empty filename ends in ERROR_SAVING inside
            // savePlaylist.
            savePlaylist(currentPlaylist, filename);
         } else if ("com.mivorio.dev665279.app677809.Radio190681.PlaylistManager.action.CANCEL".equals(action)) {
            // cancelling is handled in onStartCommand
         }
      }
   }

   /**
    * Returns null unless the file opens and is within maxAgeMillis. It sets the matching status on
    * every path except cancel inside open; a failure inside open sets ERROR_LOADING.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillis) {
      // Stored in the field before loading so onStartCommand or onDestroy can cancel it while load
      // runs.
      loader = new Playlist.PlaylistLoader();
      Playlist playlist = null;
      if (loader != null) {
         try {
            // The time is taken before load, so age is measured from the start of loading. With
            // the 24-hour default, a file stamped 25 hours earlier gives 90,000,000 > 86,400,000
            // and is STALE. A stamp later than now gives a negative age, also STALE.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled() || loader.hasFailed()) {
               // nothing loaded
               if (!loader.isCancelled()) {
                  setStatus(PlaylistStatus.ERROR_LOADING);
               }
            } else {
               long millisSinceLastFileTimestamp = now - loader.timestamp;
               if (maxAgeMillis > 0 && (millisSinceLastFileTimestamp < 0 || millisSinceLastFileTimestamp > maxAgeMillis)) {
                  // saved file is too old (or from the future)
                  setStatus(PlaylistStatus.STALE);
               } else {
                  // Only this branch yields a playlist. AudioService is told before onHandleIntent
                  // sends PLAYLIST_LOADED.
                  playlist = loader.read(this);
                  setStatus(PlaylistStatus.FRESH);
                  AudioService.onPlaylistLoaded(playlist);
               }
            }
         } catch (FileNotFoundException e) {
            // FileNotFoundException from load or read is caught ahead of the general IOException,
            // since it is a subclass of it.
            setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return playlist;
   }

   private void savePlaylist(Playlist playlist, String filename) {
      if (playlist != null && filename != null && ! "".equals(filename)) {
         setStatus(PlaylistStatus.SAVING);
         // Replacing the loader field makes this save loader the one CANCEL can reach, while
         // onDestroy leaves it alone as long as the status is SAVING.
         loader = new Playlist.PlaylistLoader(playlist);
         if (loader == null) {
            return;
         }
         try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
            // Success returns here. Invalid arguments and a failed write both fall through to
            // ERROR_SAVING below.
            return;
         } catch (IOException e) {
            e.printStackTrace();
         }
      }
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
   }

   private void setStatus(PlaylistStatus status) {
      // The field is set first because broadcastError and the NOT_LOADED broadcast read it after
      // this call.
      this.status = status;
      writeStatus("STATUS", status);
   }

   private void writeStatus(String key, PlaylistStatus status) {
      SharedPreferences preferences = getSharedPreferences(
            "com.mivorio.dev665279.app677809.Radio190681.PlaylistManager", Context.MODE_PRIVATE);
      if (preferences != null) {
         SharedPreferences.Editor preferencesEditor = preferences.edit();
         if (preferencesEditor != null) {
            preferencesEditor.putString(key, status.name());
            // commit writes synchronously, so a readStatus call right after this sees the new
            // value.
            preferencesEditor.commit();
         }
      }
   }

   private void broadcastPlaylistSaved(String filename) {
      Intent intent = new Intent();
      intent.setAction("com.mivorio.dev665279.app677809.Radio190681.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME", filename);
      broadcaster.sendBroadcast(intent);
   }

   private void broadcastError(String filename, String playlist_id) {
      Intent intent = new Intent();
      intent.setAction("com.mivorio.dev665279.app677809.Radio190681.PlaylistManager.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // The status name comes from the field, so it is whatever the last setStatus call stored.
      intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.STATUS", status.name());
      if (filename != null) {
         intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME", filename);
      }
      if (playlist_id != null) {
         intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
      }
      broadcaster.sendBroadcast(intent);
   }

}
