/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and announces each outcome as a local broadcast carrying the status name and the filename or
 * playlist id. Every status change goes through setStatus, which updates the volatile field read
 * by the broadcast helpers and also persists it to SharedPreferences, where the static getStatus
 * helpers read it without a service instance. The static currentPlaylist is shared state:
 * successful load and expand broadcasts replace it, and expand and save read it, so an expand or
 * save needs a playlist already set. Cancel is handled in onStartCommand on the main thread,
 * flagging the loader or expander the worker is busy with.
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

public class Radio190687_PlaylistManager extends IntentService
{
    // region -- Constants & Fields --------------------------------------------------------------------------------------

    public static String getActionPrefix()
    {
        // Shared by the intent actions and broadcast actions; the extras and preference name use
        // their own literal prefixes.
        return "com.mivorio.dev665279.app677809.Radio190687.PlaylistManager.";
    }

    // -- Intent actions
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    // -- Broadcast actions
    private static String getPlaylistExpandedAction() { return getActionPrefix() + "broadcast.PLAYLIST_EXPANDED"; }
    private static String getPlaylistLoadedAction() { return getActionPrefix() + "broadcast.PLAYLIST_LOADED"; }
    private static String getPlaylistNotLoadedAction() { return getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED"; }
    /**
     * Receivers get EXTRA_STATUS on every error, plus EXTRA_FILENAME or EXTRA_PLAYLIST_ID only
     * when the failing step had one.
     */
    private static String getPlaylistErrorAction() { return getActionPrefix() + "broadcast.ERROR"; }
    private static String getPlaylistSavedAction() { return getActionPrefix() + "broadcast.PLAYLIST_SAVED"; }

    // -- Intent extras
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev665279.app677809.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = "com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev665279.app677809.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev665279.app677809.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev665279.app677809.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev665279.app677809.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev665279.app677809.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev665279.app677809.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev665279.app677809.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // -- String const
    private static final String PREFS_NAME = "com.mivorio.dev665279.app677809.Radio190687.PlaylistManager";
    /**
     * setStatus stores the enum name under this key, and getStatus turns it back with valueOf.
     */
    private static final String STATUS_KEY = "STATUS";

    // -- Fields
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
     * them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory mirror of the persisted status; the broadcast helpers read this field, not the
     * preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // endregion

    // region -- Private Methods ----------------------------------------------------------------------------------------

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        // Age check example: maxAgeMillisecs 86400000 and a timestamp one hour before now gives
        // age 3600000, so FRESH; a timestamp in the future gives negative age, so STALE unless
        // maxAgeMillisecs is 0 or less, which accepts any age. A cancelled load returns null and
        // leaves the status as it was.
        Playlist playlist = null;
        // The loader goes in the field so onStartCommand and onDestroy can flag it CANCELLED while
        // load runs.
        if ((loader = new Playlist.PlaylistLoader()) != null) {
            try {
                // Taken before load, so the time spent loading does not count toward the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    if ((maxAgeMillisecs <= 0) || (age >= 0 && age <= maxAgeMillisecs)) {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told only for a fresh playlist; STALE and failures skip
                        // it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file is NOT_FOUND rather than an error; onHandleIntent then sends
                // PLAYLIST_NOT_LOADED instead of ERROR.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist or a null or empty filename is treated like an IO failure: ERROR_SAVING plus
     * an error broadcast. On success the status moves SAVING then SAVED before the saved
     * broadcast; the loader field is replaced by one wrapping the playlist.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean error = false;
        try {
            if ((playlist == null) || ((filename == null) || ("".equals(filename))) || ((loader = new Playlist.PlaylistLoader(playlist)) == null)) {
                error = true;
            } else {
                setStatus(PlaylistStatus.SAVING);
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            }
        } catch (IOException e) {
            e.printStackTrace();
            error = true;
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // filename may be null here, in which case the broadcast has no filename extra.
            broadcastError(filename, null);
        }
    }

    private void putStatus(String key, PlaylistStatus value)
    {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so a getStatus call right after sees the new value.
                editor.commit();
            }
        }
    }

    private void setStatus(PlaylistStatus status)
    {
        // The assignment and the persist happen together so the field and the stored value never
        // disagree.
        putStatus(STATUS_KEY, this.status = status);
    }

    // endregion

    // region -- Protected Methods --------------------------------------------------------------------------------------

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // region /* init */
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        // endregion

        // region /* load playlist */
        if (ACTION_LOAD.equals(action)) {
            // Set before validation so isLoadingOrExpanding reports true as soon as handling
            // starts.
            setStatus(PlaylistStatus.LOADING);

            // region /* get loadPlaylist() params */
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day; createLoadIntent passes 0, which turns the age check off.
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            // endregion

            // region /* validate loadPlaylist() params */
            if ((filename == null) || ("".equals(filename))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            // endregion

            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

            // region /* canceled? */
            if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // endregion

            // region /* load succeeded? */
            if (playlist != null) {
                // Also makes the loaded playlist the currentPlaylist.
                broadcastPlaylistLoaded(playlist, filename);
            } else {
                // The status sent here is STALE, NOT_FOUND or ERROR_LOADING, whichever
                // loadPlaylist set.
                broadcastPlaylistNotLoaded(filename);
            }
            // endregion
        }
        // endregion

        // region /* expand playlist */
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            String playlistId = null;
            Playlist expandedPlaylist = null;
            // Expands whatever a previous load or setCurrentPlaylist left here.
            Playlist unexpandedPlaylist = currentPlaylist;
            if (unexpandedPlaylist != null) {
                playlistId = unexpandedPlaylist.id;

                // region /* get expand() params */
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test; savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = (!("".equals(filename))) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                // endregion

                // region /* canceled ? expand() */
                if (cancelled) {
                    // Cancel seen before any work starts, so nothing is expanded.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpandedPlaylist.id);
                    return;
                } else {
                    // region /* get resources */
                    Resources r = null;
                    if ((unexpandedPlaylist != null) && ((r = getResources()) != null)) {
                        // Kept in the field so a cancel can reach it; the sources and default art
                        // are copied from the unexpanded playlist.
                        if ((expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.folder)) != null) {
                            String[] files = r.getStringArray(filesResId);
                            String[] titles = r.getStringArray(titlesResId);
                            String[] descriptions = r.getStringArray(descriptionsResId);
                            String[] trackTypes = r.getStringArray(trackTypesResId);
                            expander.fileSource = unexpandedPlaylist.fileSource;
                            expander.titleSource = unexpandedPlaylist.titleSource;
                            expander.descriptionSource = unexpandedPlaylist.descriptionSource;
                            expander.defaultArtRes = unexpandedPlaylist.defaultArtRes;
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // endregion
                }
                // endregion

                // region /* canceled ? broadcast expanded playlist */
                if ((expander != null) && (expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the unexpanded playlist, while the broadcast and
                    // currentPlaylist get the expanded one.
                    AudioService.onPlaylistExpanded(unexpandedPlaylist);
                    broadcastPlaylistExpanded(expandedPlaylist);
                    if (saveAfterExpanding) {
                        // Runs after the broadcast, so EXPANDED is then replaced by SAVED or
                        // ERROR_SAVING.
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                // endregion

            } else {
                // No playlist to expand, so the error carries neither filename nor id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        }
        // endregion

        // region /* save playlist */
        else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
        }
        // endregion

        // region /* cancel */
        else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand()
        }
        // endregion
    }

    // endregion

    // region -- Lifecycle Methods ----------------------------------------------------------------------------------------

    public Radio190687_PlaylistManager()
    {
        // Names the worker thread.
        super("Radio190687_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Set here because every broadcast helper uses it without a null check.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread before the intent is queued, so it reaches a loader or expander
        // the worker is in the middle of.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // An in-progress save is left alone so the file is not cut off; a running or pending
        // loader or expander is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && ((loader.isRunning()) || (loader.isPending()))) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) && ((expander.isRunning()) || (expander.isPending()))) {
            expander.cancel();
        }
        super.onDestroy();
    }

    // endregion

    // region -- Static Methods --------------------------------------------------------------------------------------

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status so callers need no service instance; UNKNOWN when nothing was
     * ever stored.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(STATUS_KEY))) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static Intent createLoadIntent(Context context, String filename)
    {
        // Max age 0 means any saved copy is accepted regardless of its timestamp.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio190687_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    // endregion

    // region -- Nested Helpers --------------------------------------------------------------------------------------

    private void broadcastPlaylistLoaded(Playlist playlist, String filename)
    {
        // region /* init */
        Intent intent = new Intent();
        intent.setAction(getPlaylistLoadedAction());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // endregion

        // region /* set currentPlaylist and add extras */
        if (playlist != null) {
            // Replaces the shared playlist only when one was loaded; a null playlist sends
            // nothing.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
        // endregion
    }

    private void broadcastPlaylistNotLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(getPlaylistNotLoadedAction());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the stored field, so receivers see why the load gave no playlist.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist expandedPlaylist)
    {
        Intent intent = new Intent();
        intent.setAction(getPlaylistExpandedAction());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (expandedPlaylist != null) {
            // A null playlist leaves currentPlaylist unchanged and sends nothing.
            currentPlaylist = expandedPlaylist;
            intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(getPlaylistSavedAction());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(getPlaylistErrorAction());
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

    // endregion
}
