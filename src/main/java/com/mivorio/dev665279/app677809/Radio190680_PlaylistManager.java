/*
 * Runs playlist load, expand and save requests on the worker thread of an IntentService, one
 * intent at a time, and reports each outcome through local broadcasts. Every status change goes
 * through setStatus, which keeps the volatile field and the private SharedPreferences entry in
 * step. This lets the static getStatus, isLoading, isExpanding and isSaving helpers read progress
 * from other components. The last loaded or expanded playlist sits in a static field that EXPAND
 * and SAVE read and that setLoadedPlaylist can replace. A CANCEL intent is acted on in
 * onStartCommand on the main thread, where it flags cancellation and stops the running loader or
 * expander while the worker is still busy.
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

public class Radio190680_PlaylistManager extends IntentService {

    /**
     * Actions and broadcasts are built by appending to this prefix, and the prefs file name is
     * this string minus its final period.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev665279.app677809.Radio190680.PlaylistManager.";
    }

    /**
     * Static so it outlives each service instance; it is written after a successful LOAD or EXPAND
     * and by setLoadedPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist loadedPlaylist;
    /** A PlaylistLoader used to load or save a playlist. */
    private volatile Playlist.PlaylistLoader loader;
    /** A PlaylistExpander used to expand a loaded playlist. */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * A flag indicating that a LOAD or EXPAND action has been cancelled via a CANCEL action.<br/>
     * Set to true in onStartCommand(); checked in the LOAD and EXPAND cases.
     */
    private volatile boolean cancelled;
    /**
     * The current PlaylistStatus of a load/expand/save operation.<br/>
     * Also stored in the private prefs of the PlaylistManager under the "STATUS" key and
     * broadcast with error and PLAYLIST_NOT_LOADED intents.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** Used to send local broadcasts to other components. */
    private LocalBroadcastManager broadcaster;

    /**
     * The string names the worker thread IntentService creates to run onHandleIntent.
     */
    public Radio190680_PlaylistManager() {
        super("Radio190680_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which needs a positive age
     * before it can return STALE; without this extra, onHandleIntent would use one day instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(Radio190680_PlaylistManager.getActionPrefix() + "action.LOAD", null, context,
                Radio190680_PlaylistManager.class);
        i.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME", filename);
        i.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
        return i;
    }

    /**
     * Returns null when the playlist is stale, missing, unreadable, cancelled or failed. A
     * cancelled load throws nothing and sets no status here, so the status stays LOADING as the
     * caller set it; a failed load sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        PlaylistStatus loadingStatus = PlaylistStatus.UNKNOWN;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load, so the time spent loading does not add to the measured age.
                long nowMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageMillis = nowMillis - loader.timestamp;
                    // Example: with maxAgeMillis 86,400,000 (one day) and a timestamp 90,000,000
                    // ms old, the age exceeds the limit and STALE is returned with no playlist; a
                    // timestamp later than now gives a negative age and counts as stale too.
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist here, before onHandleIntent checks for a
                    // cancel and sends PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                // Exceptions fall through to the single setStatus below; a missing file gets its
                // own NOT_FOUND status, which then reaches receivers in the PLAYLIST_NOT_LOADED
                // broadcast.
                loadingStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                loadingStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(loadingStatus);
        }
        return playlist;
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Reads the same prefs file putStatus writes; with no STATUS entry yet the result is
        // UNKNOWN, and stored text that names no PlaylistStatus constant makes valueOf throw
        // IllegalArgumentException.
        SharedPreferences prefs = context.getSharedPreferences(Radio190680_PlaylistManager.getActionPrefix().substring(0, Radio190680_PlaylistManager.getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null filename or an empty filename skips straight to ERROR_SAVING and
        // an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                // Success returns here, so the error status and broadcast below run only for
                // rejected arguments or an IOException.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(Radio190680_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(i);
    }

    private void broadcastError(String filename, String loadedPlaylistId) {
        Intent i = new Intent();
        i.setAction(Radio190680_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status goes with the error so receivers can tell which step failed; the
        // filename and playlist id are added only when they are given.
        i.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            i.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME", filename);
        if (loadedPlaylistId != null)
            i.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylistId);
        broadcaster.sendBroadcast(i);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(Radio190680_PlaylistManager.getActionPrefix().substring(0, Radio190680_PlaylistManager.getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the value is stored before the next status step
                // or broadcast, and getStatus calls from other components see it.
                editor.commit();
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        // Both copies are updated together: the field feeds the broadcasts sent by this service,
        // and the prefs entry feeds getStatus in other components.
        this.status = status;
        putStatus("STATUS", status);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading here, and isSaving treats it the same way, since an
        // expansion can end in a save when SAVE_AFTER_EXPANDING is set.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Set up before any intent is handled, so every broadcast helper can rely on it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left alone, so teardown cancels only a pending
        // or running load, never a save.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((Radio190680_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) {
                // LOADING is stored first, so isLoading reports true for the whole read.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME");
                // Falls back to one day (24 × 3600 × 1000 = 86,400,000 ms) when the extra is
                // absent; createLoadIntent always supplies 0.
                long maxAge = intent.getLongExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.MAX_AGE_MILLISECS", 24l * 3600l * 1000l);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // A cancel that arrives during the load wins over whatever status loadPlaylist
                    // set, including FRESH.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        // Send a broadcast indicating the loaded playlist.
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(Radio190680_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static copy is updated only on success, so a failed or stale
                            // load keeps the previous playlist for EXPAND and SAVE.
                            loadedPlaylist = playlist;
                            i.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME", filename);
                            i.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(i);
                        }
                    } else {
                        Intent i = new Intent();
                        i.setAction(Radio190680_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING, which is also set
                        // when the loader failed without an exception.
                        i.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.STATUS", status.name());
                        i.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(i);
                    }
                } else {
                    // A null or empty filename ends with ERROR_LOADING without touching any file.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ((Radio190680_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion needs a playlist that is already loaded; with none, the outer else
                // reports ERROR_EXPANDING with neither a filename nor an id.
                Playlist playlistToExpand = loadedPlaylist;
                if (playlistToExpand != null) {
                    final String playlistId = playlistToExpand.id;
                    // Each id must name a string array resource; an absent extra yields 0, which
                    // getStringArray cannot resolve.
                    int filesResId = intent.getIntExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME");
                    // A missing filename comes back as null, not empty, so the flag can still be
                    // true; savePlaylist then rejects the null name and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    final Playlist expandedPlaylist;
                    if (cancelled) {
                        // A cancelled expansion ends here, after its error broadcast.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        expandedPlaylist = null;
                        return;
                    } else {
                        final Resources r = getResources();
                        if (r != null) {
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.folder);
                            if (expander != null) {
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descriptionsResId);
                                String[] trackTypes = r.getStringArray(trackTypesResId);
                                // The expander takes the source playlist's metadata before expand
                                // and build combine it with the four resource arrays.
                                Playlist.PlaylistExpander currentExpander = expander;
                                currentExpander.author = playlistToExpand.author;
                                currentExpander.description = playlistToExpand.description;
                                currentExpander.imageUrl = playlistToExpand.imageUrl;
                                currentExpander.link = playlistToExpand.link;
                                expandedPlaylist = currentExpander.expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    }
                    // Checked after the build, so a cancel that lands mid-expansion discards the
                    // result instead of publishing it.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        // Not cancelled and the expansion succeeded.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlistToExpand);

                        // Send a broadcast indicating the expanded playlist.
                        if (expandedPlaylist != null) {
                            Intent i = new Intent();
                            i.setAction(Radio190680_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the static one before the broadcast
                            // is sent, so receivers that call getLoadedPlaylist get the new one.
                            loadedPlaylist = expandedPlaylist;
                            i.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcaster.sendBroadcast(i);
                        }

                        // Save the playlist to the filename if save is selected
                        // after expanding the playlist.
                        if (saveAfterExpanding) {
                            // savePlaylist sets SAVING and then SAVED or ERROR_SAVING, replacing
                            // EXPANDED, and sends its own broadcast.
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
            } else if ((Radio190680_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever getLoadedPlaylist would return; with no playlist loaded,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(loadedPlaylist, intent.getStringExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME"));
            } else if ((Radio190680_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
                /* handled in onStartCommand */
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, while onHandleIntent may still be
        // busy on the worker with an earlier LOAD or EXPAND, which is why the shared fields are
        // volatile.
        if (intent != null && (Radio190680_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf leads to onDestroy, which repeats the cancel for any loader or expander
            // still pending or running.
            stopSelf();
        }
        // Passing CANCEL on to IntentService queues it like any other action, and onHandleIntent
        // ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
