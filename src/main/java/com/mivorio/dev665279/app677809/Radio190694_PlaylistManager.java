/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. The playlist being worked on lives in a static
 * field that other classes read and write, so it outlives any one service instance. Every status
 * change is also committed to private shared preferences, which lets the static query methods
 * answer from any context. Cancel intents are caught in onStartCommand on the main thread, before
 * queuing, and they mark the shared loader and expander, which the worker checks between steps.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio190694_PlaylistManager extends IntentService {

    /**
     * A new loader is made for every load and every save. The field is volatile because
     * onStartCommand and onDestroy mark it from the main thread while the worker thread is still
     * using it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Static so it outlives the service. It is replaced only by broadcastPlaylistLoaded and
     * broadcastPlaylistExpanded, and it is read as the input for save and expand.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the last setStatus value. Broadcast extras use it, and so does onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private static final String STATUS = "STATUS";

    private static final String PREFS_FILE_NAME = "com.mivorio.dev665279.app677809.Radio190694.PlaylistManager";


    private LocalBroadcastManager broadcaster;
    /**
     * Set only by a cancel intent in onStartCommand. Both the load and expand branches check it.
     */
    private volatile boolean cancelled;

    public static String getActionPrefix() {
        return "com.mivorio.dev665279.app677809.Radio190694.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Radio190694_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Returns the status that setStatus last committed, or UNKNOWN if none has been stored. Enum
     * valueOf throws if the stored text is not a PlaylistStatus constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper ca) {

        PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ca.getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS)) {
                String statusName = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
                returnValue = PlaylistStatus.valueOf(statusName);
            }
        }

        return returnValue;
    }

    /**
     * Like the two helpers below, this goes through getStatus, so it sees whatever status was last
     * committed to preferences.
     */
    static boolean isSavingOrExpanding(ContextWrapper ca) {
        PlaylistStatus s = getStatus(ca);
        return (s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper ca) {
        PlaylistStatus s = getStatus(ca);
        return (s == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper ca) {
        PlaylistStatus s = getStatus(ca);
        return (s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent call, so every broadcast helper can rely on this
        // being set.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // the loader is not cancelled while a save is in progress.
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)) {
            // Only a loader that has not finished is marked CANCELLED, so a completed loader keeps
            // its own state.
            if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // Unlike the loader, the expander is cancelled whatever the current status is.
        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    public Radio190694_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio190694_PlaylistManager");
    }

    /**
     * onHandleIntent dispatches on these actions. ACTION_CANCEL is acted on in onStartCommand and
     * ignored once it reaches the worker.
     */
    static final String ACTION_LOAD = "com.mivorio.dev665279.app677809.Radio190694.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.mivorio.dev665279.app677809.Radio190694.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.mivorio.dev665279.app677809.Radio190694.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.mivorio.dev665279.app677809.Radio190694.PlaylistManager.action.CANCEL";
    static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev665279.app677809.Radio190694.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev665279.app677809.Radio190694.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev665279.app677809.Radio190694.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev665279.app677809.Radio190694.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_ERROR = "com.mivorio.dev665279.app677809.Radio190694.PlaylistManager.broadcast.ERROR";



    /**
     * Extras use a prefix of their own, separate from getActionPrefix(). Senders and receivers
     * should use these constants rather than building keys.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev665279.app677809.PlaylistManager.extra.";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Milliseconds. loadPlaylist treats 0 or less as no age limit. When the extra is missing,
     * onHandleIntent uses one day (24*60*60*1000 = 86,400,000).
     */
    static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Honoured only when EXTRA_FILENAME is present and not empty.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";


    /**
     * Creates an intent that makes this service load the playlist from the
     * given file, whatever its age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio190694_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 turns off the staleness test in loadPlaylist. It is stored as a long because
        // onHandleIntent reads it with getLongExtra, and an int extra would fall back to the
        // one-day default.
        Integer maxAge = 0;
        intent.putExtra(EXTRA_MAX_AGE, maxAge.longValue());
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Without an intent there is no action to dispatch.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_SAVE.equals(action)) {
            // The status is set before the work starts, so anyone polling getStatus sees SAVING
            // while the static current playlist is written.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = getCurrentPlaylist();
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 24L * 60L * 60L * 1000L);

            Playlist playlist = null;
            // A missing or empty filename reports ERROR_LOADING without ever creating a loader.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            } else {
                playlist = loadPlaylist(filename, maxAge);
            }
            // The result is reported only if nothing was cancelled: not the service flag, the
            // loader, or an expander left from an earlier expand in this instance. Otherwise
            // CANCELLED_LOADING overrides whatever status loadPlaylist set.
            if (!cancelled && ((playlistLoader == null) || !playlistLoader.isCancelled()) && ((playlistExpander == null) || !playlistExpander.isCancelled())) {
                if (playlist != null) {
                    broadcastPlaylistLoaded(filename, playlist);
                } else {
                    // A null playlist covers the stale, not-found and failed cases. The
                    // EXTRA_STATUS in the broadcast tells them apart.
                    broadcastPlaylistNotLoaded(filename);
                }
            } else {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist nonExpandedPlaylist = getCurrentPlaylist();
            Playlist expandedPlaylist = null;
            String playlistId = null;
            String filename = null;
            if (nonExpandedPlaylist != null) {
                playlistId = nonExpandedPlaylist.id;
                // Each resource id defaults to 0. Resources.getStringArray throws
                // NotFoundException for an id that does not exist, so callers must supply all four
                // ids.
                int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A save after expansion needs the flag set and a filename that is not empty. A
                // null filename still passes this test, but savePlaylist then reports
                // ERROR_SAVING.
                boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A cancel that arrives before expansion starts skips the resource reads entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, nonExpandedPlaylist.id);
                    return;
                } else {
                    if (nonExpandedPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander is kept in the field so that onStartCommand and
                            // onDestroy can cancel it while expand() is running. Author, album,
                            // image URL and genre are copied over from the source playlist.
                            playlistExpander = new Playlist.PlaylistExpander(nonExpandedPlaylist.id, nonExpandedPlaylist.folder);
                            if (playlistExpander != null) {
                                String titles[] = res.getStringArray(titlesId);
                                String files[] = res.getStringArray(filesId);
                                String descriptions[] = res.getStringArray(descriptionsId);
                                String trackTypes[] = res.getStringArray(trackTypesId);
                                playlistExpander.author = nonExpandedPlaylist.author;
                                playlistExpander.album = nonExpandedPlaylist.album;
                                playlistExpander.imageUrl = nonExpandedPlaylist.imageUrl;
                                playlistExpander.genre = nonExpandedPlaylist.genre;

                                // The argument order is files, titles, descriptions, track types,
                                // which differs from the order the arrays were read in above.
                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }

                // Cancellation is checked after build(), so a cancel that arrives during expansion
                // throws away the built playlist.
                if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the non-expanded playlist. This happens
                        // before broadcastPlaylistExpanded replaces currentPlaylist with the
                        // expanded one.
                        AudioService.onPlaylistExpanded(nonExpandedPlaylist);
                        if (expandedPlaylist != null) {
                            broadcastPlaylistExpanded(expandedPlaylist);
                        }
                        if (saveAfter) {
                            // The save runs on this same worker thread, so the status goes
                            // EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else {
                // With no current playlist there is nothing to expand, so neither an id nor a
                // filename goes into the error.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
           }
        } else if (ACTION_CANCEL.equals(action)) {
            // see service's onStartCommand()
        }
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist returnValue = null;
        // The new loader replaces any earlier one, so cancel and onDestroy act on this load.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before load(), so the time spent loading does not count toward
                // the age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if ( !playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long diff = now - playlistLoader.timestamp;
                    // Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now,
                    // diff exceeds maxAge, so the status is STALE and null is returned. A
                    // timestamp in the future gives a negative diff, which also counts as STALE.
                    // maxAge 0 skips this test.
                    if (maxAge > 0L && (diff < 0L || diff > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        returnValue = playlistLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears only about fresh playlists that were actually read.
                        AudioService.onPlaylistLoaded(returnValue);
                    }
                } else if (!playlistLoader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return returnValue;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        String playlistId = null;
        // A null playlist or a null or empty filename falls through to ERROR_SAVING without
        // touching any file.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader wraps the playlist for writing. Because the status is SAVING, onDestroy
            // will not mark this loader cancelled.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }

        // playlistId stays null along this path, so error broadcasts from here carry only the
        // filename.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, playlistId);
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Radio190694_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This carries the status as it stands at the moment of the call, so callers set the
        // status before broadcasting an error.
        intent.putExtra(Radio190694_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(Radio190694_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(Radio190694_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(Radio190694_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Radio190694_PlaylistManager.EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(Radio190694_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Loading replaces the shared current playlist before the broadcast is sent, so
            // receivers can read it through getCurrentPlaylist.
            currentPlaylist = playlist;
            intent.putExtra(Radio190694_PlaylistManager.EXTRA_FILENAME, filename);
            intent.putExtra(Radio190694_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
        if (expandedPlaylist != null) {
            Intent intent = new Intent();
            intent.setAction(Radio190694_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Receivers of the expanded broadcast find the expanded playlist already in the static
            // field.
            currentPlaylist = expandedPlaylist;
            intent.putExtra(Radio190694_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(Radio190694_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Tells receivers why nothing loaded, for example STALE, NOT_FOUND or ERROR_LOADING.
        intent.putExtra(Radio190694_PlaylistManager.EXTRA_STATUS, status.name());
        intent.putExtra(Radio190694_PlaylistManager.EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        // The status is also persisted so that the static getStatus queries can see it from other
        // components.
        saveStatus(STATUS, newStatus);
    }

    private void saveStatus(String key, PlaylistStatus s) {
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, s.name());
                // commit() writes synchronously, so the stored status is already current when any
                // broadcast that follows is sent.
                editor.commit();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect at
        // once instead of waiting behind the request already running. The cancel intent is still
        // passed to super, which queues it, and onHandleIntent then does nothing with it.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {

                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
