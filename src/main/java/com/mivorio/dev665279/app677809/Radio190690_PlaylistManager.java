/*
 * Runs playlist load, expand and save jobs in the background. Each job records its phase as a
 * PlaylistStatus, both in a volatile field and in shared preferences, and reports its outcome
 * through local broadcasts. IntentService passes queued intents to onHandleIntent one at a time on
 * its worker thread. A cancel intent is caught earlier in onStartCommand on the main thread, which
 * sets the cancelled flag and cancels whichever loader or expander is current. A successful load
 * or expand stores its result in the static currentPlaylist. Expand and save read that field, so
 * they depend on an earlier load or on setCurrentPlaylist. The static helpers read the stored
 * status, so other components can ask about progress without a service instance.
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

public class Radio190690_PlaylistManager extends IntentService {
    // action constants
    private static String ACTION_PREFIX = getActionPrefix();
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

    /**
     * This is the same prefix string as BA_EXTRA_PREFIX, so each incoming extra key with a
     * matching suffix is equal to its broadcast counterpart (for example, both FILENAME keys).
     */
    private static final String IA_EXTRA_PREFIX = "com.mivorio.dev665279.app677809.PlaylistManager.extra.";
    private static final String IA_EXTRA_FILENAME = IA_EXTRA_PREFIX + "FILENAME";
    private static final String IA_EXTRA_MAX_AGE_MILLISECS = IA_EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String IA_EXTRA_FILES_RES_ID = IA_EXTRA_PREFIX + "FILES_RES_ID";
    private static final String IA_EXTRA_TITLES_RES_ID = IA_EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String IA_EXTRA_DESCRIPTIONS_RES_ID = IA_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String IA_EXTRA_TRACK_TYPES_RES_ID = IA_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String IA_EXTRA_SAVE_AFTER_EXPANDING = IA_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String BA_EXTRA_PREFIX = "com.mivorio.dev665279.app677809.PlaylistManager.extra.";
    private static final String BA_EXTRA_FILENAME = BA_EXTRA_PREFIX + "FILENAME";
    private static final String BA_EXTRA_PLAYLIST_ID = BA_EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String BA_EXTRA_STATUS = BA_EXTRA_PREFIX + "STATUS";

    /**
     * Name of the private preferences file; PREF_STATUS inside it holds the PlaylistStatus
     * constant name last written by setStatus.
     */
    private static final String PREF_CATEGORY = "com.mivorio.dev665279.app677809.Radio190690.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it outlives each service instance and is read and replaced by static callers as
     * well as by onHandleIntent.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcastHelper;
    /**
     * These four fields are volatile because onHandleIntent writes them on the worker thread,
     * while onStartCommand and onDestroy read or change them on the main thread.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true in this class, by a cancel intent in onStartCommand.
     */
    private volatile boolean cancelled;

    public Radio190690_PlaylistManager() {
        super("Radio190690_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist (it requires maxAge > 0), so
     * any saved file is accepted however old. Without this extra, onHandleIntent would use its
     * one-day default.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio190690_PlaylistManager.class);
        intent.putExtra(IA_EXTRA_FILENAME, filename);
        intent.putExtra(IA_EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

    /**
     * Returns null on staleness, cancellation, loader failure, a missing file or an IOException.
     * The status then says which one happened, except that cancellation leaves it
     * unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        // A new loader replaces the field before each load, so a cancel arriving during the load
        // targets this one.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so age is measured from the start of the load.
                // A timestamp later than now gives a negative age, which counts as stale.
                long nowMillis = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long age = nowMillis - playlistLoader.timestamp;
                    // Example: maxAge 86,400,000 with a file saved 90,000,000 ms ago gives STALE
                    // and null. With maxAge 0, neither condition is tested.
                    if (maxAge > 0
                            && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return result;
                    }
                    result = playlistLoader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is notified here, before onHandleIntent publishes the playlist
                    // in currentPlaylist and broadcasts it.
                    AudioService.onPlaylistLoaded(result);
                } else if (!playlistLoader.isCancelled()) {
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

    public static String getActionPrefix() {
        return "com.mivorio.dev665279.app677809.Radio190690.PlaylistManager.";
    }

    /**
     * If the key is absent, or prefs is null, the result is UNKNOWN. A stored string is mapped
     * back with valueOf, which depends on it being a constant name, as putStatus writes.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF_CATEGORY, Context.MODE_PRIVATE);
        if (prefs != null
                && prefs.contains(PREF_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Lets other code provide the playlist that a later expand or save intent will work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * The local boolean shadows the status field. broadcastError reads the field, which is
     * ERROR_SAVING by the time it runs. A null playlist, a null or empty filename, or an
     * IOException all end in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean status = false;
        if (playlist != null
                && filename != null
                && !"".equals(filename)) {
            // The expand path reaches this method with status EXPANDED, so SAVING is set again
            // here. onDestroy leaves the loader running while the status is SAVING.
            setStatus(PlaylistStatus.SAVING);
            // The field is replaced with a loader that wraps the playlist, so a later cancel
            // targets this save.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    status = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!status) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(BA_EXTRA_FILENAME, filename);
        broadcastHelper.sendBroadcast(intent);
    }

    /**
     * The status name is always included. The filename and playlist id are added only when
     * non-null, so receivers must treat them as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(BA_EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(BA_EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(BA_EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastHelper.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously on the calling thread, so readStatus in another component sees
     * the new value once setStatus returns.
     */
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREF_CATEGORY, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Keeps the field, which broadcasts use, and the stored value, which the static queries use,
     * in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREF_STATUS, status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These three queries use the stored status, not the live field. They report the last value
     * written, which nothing in onDestroy rewrites.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast helper is set before any intent is handled; every broadcast method
        // dereferences it.
        broadcastHelper = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // cancel any in-flight operations
        if (status != PlaylistStatus.SAVING
                && playlistLoader != null
                && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null
                && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so status queries see loading
                // until a later status replaces it.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(IA_EXTRA_FILENAME);
                // 24 * 60 * 60 * 1000 = 86,400,000 ms. This default applies only when the extra is
                // missing.
                final long maxAgeMillis = intent.getLongExtra(IA_EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (filename != null
                        && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a playlist that loaded before
                    // the cancel landed is discarded. A cancelled expander left over from an
                    // earlier expand on this instance also takes this branch.
                    if (cancelled
                            || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only when a load succeeds; failures
                            // leave the previous playlist in place.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(BA_EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(BA_EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastHelper.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries STALE, NOT_FOUND or ERROR_LOADING (also set when the loader
                        // failed) from loadPlaylist, or still LOADING if the loader stopped
                        // without an exception.
                        broadcastIntent.putExtra(BA_EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(BA_EXTRA_FILENAME, filename);
                        broadcastHelper.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Reached for a null or empty filename; no load is attempted.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expansion works on the static playlist. If none is set, the outer else reports
                // ERROR_EXPANDING with neither filename nor id.
                Playlist playlistToExpand = currentPlaylist;
                String originalPlaylistId = null;
                if (playlistToExpand != null) {
                    originalPlaylistId = playlistToExpand.id;
                    // Each array id defaults to 0 when missing, and all four are passed to
                    // getStringArray below, so callers must supply all four.
                    int filesResId = intent.getIntExtra(IA_EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(IA_EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(IA_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(IA_EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(IA_EXTRA_FILENAME);
                    // "".equals(null) is false, so a missing filename with the flag set still
                    // gives true. savePlaylist then rejects the null and reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(IA_EXTRA_SAVE_AFTER_EXPANDING, false));
                    // A cancel that arrived before this intent ends it here, before any expander
                    // is built.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander gets the original id and folder, and the metadata is
                            // copied below.
                            playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.folder);
                            if (playlistExpander != null) {
                                String[] filenames = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                playlistExpander.description = playlistToExpand.description;
                                playlistExpander.imageUrl = playlistToExpand.imageUrl;
                                playlistExpander.author = playlistToExpand.author;
                                playlistExpander.copyright = playlistToExpand.copyright;
                                // expand then build produces a new Playlist. playlistToExpand
                                // itself is not reassigned.
                                playlist = playlistExpander.expand(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during expansion takes precedence over any result.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist as it was before expansion, while
                        // currentPlaylist becomes the expanded one.
                        AudioService.onPlaylistExpanded(playlistToExpand);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(BA_EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastHelper.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the expanded broadcast, so receivers get
                        // PLAYLIST_EXPANDED before PLAYLIST_SAVED or the error.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // If no current playlist is set, savePlaylist reports ERROR_SAVING with the given
                // filename.
                savePlaylist(currentPlaylist, intent.getStringExtra(IA_EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // no action here: cancel is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here on the main thread because onHandleIntent would only reach it
            // after the running job finishes.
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
        // The superclass is still called for every intent, including cancel.
        return super.onStartCommand(intent, flags, startId);
    }
}
