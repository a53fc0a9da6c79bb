/*
 * Runs playlist load, expand and save commands one at a time on the IntentService worker thread.
 * It reports each outcome as a local broadcast and saves a PlaylistStatus in shared preferences,
 * which the static readers poll. Loading reads a file through a PlaylistLoader, checks its age and
 * stores the result in the static currentPlaylist. Expanding needs that playlist to be set first,
 * builds a new one from four string-array resources and can then save it; saving writes
 * currentPlaylist to a file. A cancel command is handled on the main thread in onStartCommand,
 * which flags the loader and expander that the worker thread is using.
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

import android.support.v4.content.LocalBroadcastManager;
import unnamed.PlaylistStatus;

public class Radio190677_PlaylistManager extends IntentService {

    /**
     * Command actions: CANCEL is acted on in onStartCommand, the other three in onHandleIntent.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev665279.app677809.Radio190677.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev665279.app677809.Radio190677.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev665279.app677809.Radio190677.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev665279.app677809.Radio190677.PlaylistManager.action.CANCEL";

    /**
     * Result actions sent through LocalBroadcastManager, so only receivers in this process get
     * them; every one is sent with CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev665279.app677809.Radio190677.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev665279.app677809.Radio190677.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev665279.app677809.Radio190677.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev665279.app677809.Radio190677.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev665279.app677809.Radio190677.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys shared by command intents and result broadcasts; EXTRA_STATUS holds a
     * PlaylistStatus name() string.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev665279.app677809.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev665279.app677809.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev665279.app677809.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev665279.app677809.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev665279.app677809.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev665279.app677809.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev665279.app677809.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev665279.app677809.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Used when a load intent has no max-age extra: 86,400,000 ms is 24 hours. createLoadIntent
     * always sets 0 instead, which turns the age check off.
     */
    private static final long MAX_AGE_DEFAULT = 86400000L;

    /**
     * Preferences file and key where setStatus stores the status name, so the static readers can
     * see it from any ContextWrapper.
     */
    private static final String PREFS_FILENAME = "com.mivorio.dev665279.app677809.Radio190677.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Written by the worker thread and also changed by onStartCommand and onDestroy on the main
     * thread; volatile makes those writes visible across the two threads.
     */
    private volatile PlaylistStatus status;
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    private volatile boolean cancelled;

    /**
     * Static, so the last loaded or expanded playlist outlives this service instance;
     * ACTION_EXPAND and ACTION_SAVE both work on it.
     */
    private static Playlist currentPlaylist;
    /**
     * Set in onCreate; every broadcast below goes through it.
     */
    private LocalBroadcastManager broadcaster;
    
    public Radio190677_PlaylistManager() {
        super("Radio190677_PlaylistManager");
        // Only the in-memory copy starts as UNKNOWN; the stored preference keeps its old value
        // until the first setStatus.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Max age 0 makes loadPlaylist accept the stored playlist however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio190677_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while status is SAVING, so a save in progress is not flagged
        // cancelled when the service is destroyed; any expander still running or pending is
        // cancelled.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isRunning() || loader.isPending())) {
            loader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Intercept cancellation command before pushing it to the queue.
        // This allows us to interrupt current processing immediately.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The worker thread reads this flag after loadPlaylist returns and before it
                // starts an expansion.
                cancelled = true;
                if (loader != null) {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The cancel intent is still passed to super.onStartCommand below, so it is queued
                // as well; onHandleIntent does nothing with it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A null intent or an unknown action does nothing.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored before any check, so isLoadingOrExpanding reports true while the file is
                // read.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_DEFAULT);
                // A missing or empty filename ends the command at once with ERROR_LOADING and an
                // error broadcast.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, (String)null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation overrides any result: a loaded playlist is dropped and
                // CANCELLED_LOADING replaces the status loadPlaylist set, although loadPlaylist
                // may already have passed the playlist to AudioService.
                if (cancelled || 
                        (loader != null && loader.isCancelled()) || 
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, (String)null);
                    return;
                }
                // Here status is FRESH from loadPlaylist; the playlist becomes currentPlaylist and
                // listeners get its filename and id.
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    return;
                }
                // No playlist was loaded; report the current status.
                Intent broadcastIntent = new Intent();
                // Receivers tell the cases apart by EXTRA_STATUS: STALE when the timestamp is
                // outside maxAge, NOT_FOUND when load threw FileNotFoundException, ERROR_LOADING
                // when the loader failed or threw IOException.
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcastIntent);
                
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // Read once into a local, so the whole expansion works on one value even if
                // setCurrentPlaylist replaces the static field meanwhile.
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String)null, (String)null);
                    return;
                }
                String playlistId = playlistToExpand.id;
                // All four ids must name string-array resources; a missing extra defaults to 0,
                // for which getStringArray throws Resources.NotFoundException.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the boolean extra and a filename that is not empty. A null filename
                // still passes this test, and savePlaylist then answers it with ERROR_SAVING.
                boolean saveAfterExpanding = !("".equals(filename)) && 
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // A cancel that arrived before this point stops the command before any resource is
                // read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String)null, playlistToExpand.id);
                    playlist = null;
                    return;
                } else if (playlistToExpand != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The new expander takes the source playlist's id and folder and is given
                        // its author, image URL, description and link; build() on the value expand
                        // returns gives the new playlist.
                        expander = new PlaylistExpander(playlistToExpand.id, playlistToExpand.folder);
                        if (expander != null) {
                            String[] filenames = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.author = playlistToExpand.author;
                            expander.imageUrl = playlistToExpand.imageUrl;
                            expander.description = playlistToExpand.description;
                            expander.link = playlistToExpand.link;
                            playlist = expander.expand(filenames, titles, descriptions, trackTypes)
                                .build();
                        }
                    }
                }
                // Checked after expanding, so a cancel from onStartCommand or onDestroy during
                // expansion discards the result with CANCELLED_EXPANDING.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String)null, playlistId);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the source playlist, not the new one; the new one then
                    // replaces currentPlaylist before the broadcast and the optional save.
                    AudioService.onPlaylistExpanded(playlistToExpand);
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    if (saveAfterExpanding) {
                        // savePlaylist moves status to SAVING and then to SAVED or ERROR_SAVING,
                        // so EXPANDED does not stay stored.
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String)null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds at this moment; savePlaylist reports
                // ERROR_SAVING if it is null or the filename is missing or empty.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // This command is intercepted in onStartCommand.
            }
        }
    }

    /**
     * Writes the playlist through a PlaylistLoader wrapped around it, then stores SAVED and
     * broadcasts the filename. An IOException is printed and reported as ERROR_SAVING with an
     * error broadcast; other exceptions are not caught.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, (String)null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        
        // Kept in the loader field, so a cancel command can flag it, while onDestroy skips it as
        // long as status is SAVING.
        loader = new PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, (String)null);
    }

    /**
     * The prefix of every ACTION_ and BROADCAST_ string, so other code can build or match those
     * names.
     */
    public static String getPackagePrefix() {
        return "com.mivorio.dev665279.app677809.Radio190677.PlaylistManager.";
    }
    
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }
    
    /**
     * Every error broadcast carries the in-memory status, so callers set the failure status first;
     * filename and playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        
        broadcaster.sendBroadcast(broadcastIntent);
    }
    
    /**
     * Returns the playlist only when the loader neither failed nor was cancelled and the file is
     * recent enough. Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or
     * leaves the status unchanged when the loader was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        PlaylistLoader playlistLoader = new PlaylistLoader();
        loader = playlistLoader;
        if (playlistLoader != null) {
            try {
                // Taken before load, so the age is measured from when loading began.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: maxAge 86,400,000 and a timestamp 90,000,000 ms before now give t =
                    // 90,000,000, over the limit, so STALE and null. A timestamp later than now
                    // makes t negative, which is also STALE.
                    long t = now - loader.timestamp;
                    // A non-positive maximum age accepts a playlist of any age.
                    if (maxAge <= 0 || (t >= 0 && t <= maxAge)) {
                        result = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent checks
                        // for cancellation.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * These static checks read the stored status, so any component can call them without a
     * reference to the service; they show the last setStatus even after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the
     * stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            result = PlaylistStatus.valueOf(
                prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }
    
    /**
     * The field feeds the broadcasts, and the stored copy feeds the static readers, so both are
     * updated together.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREF_STATUS, status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before the broadcast that
                // follows it.
                editor.commit();
            }
        }
    }

    /**
     * Lets other code supply the playlist that ACTION_EXPAND and ACTION_SAVE use without loading a
     * file.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
}
