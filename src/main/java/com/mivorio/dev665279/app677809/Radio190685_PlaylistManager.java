/*
 * Runs playlist jobs in the background for the rest of the app. LOAD, EXPAND and SAVE intents
 * arrive through onHandleIntent. The handler tracks each job's progress with setStatus, which
 * stores the status in a field and in SharedPreferences, so the static readStatus helpers can
 * check it from anywhere. Results go out as local broadcasts. A loaded or expanded playlist
 * becomes the static currentPlaylist before its broadcast is sent, and SAVE and EXPAND then work
 * on that playlist. A CANCEL intent is handled early, in onStartCommand: it sets flags that the
 * running job checks once its loader or expander returns.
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
 * IntentService handles queued intents one at a time on a single worker thread, so loads,
 * expansions and saves never overlap. Only onStartCommand and onDestroy run on the main thread,
 * which lets cancellation reach a job that is still running.
 */
public class Radio190685_PlaylistManager
extends IntentService
{
    // playlist actions
    public static final String ACTION_LOAD = "com.mivorio.dev665279.app677809.Radio190685.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev665279.app677809.Radio190685.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev665279.app677809.Radio190685.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev665279.app677809.Radio190685.PlaylistManager.action.CANCEL";

    // playlist broadcasts
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev665279.app677809.Radio190685.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev665279.app677809.Radio190685.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev665279.app677809.Radio190685.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev665279.app677809.Radio190685.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev665279.app677809.Radio190685.PlaylistManager.broadcast.ERROR";

    // playlist action/broadcast extras
    public static final String EXTRA_FILENAME = "com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev665279.app677809.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev665279.app677809.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev665279.app677809.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev665279.app677809.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev665279.app677809.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev665279.app677809.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Holds a long in milliseconds. If it is absent, LOAD uses one day, and a value of zero or
     * less turns off the age check.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev665279.app677809.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Holds the name of the PlaylistStatus that was current when an error or not-loaded broadcast
     * was sent.
     */
    public static final String EXTRA_STATUS = "com.mivorio.dev665279.app677809.PlaylistManager.extra.STATUS";

    // playlist shared prefs names
    public static final String PREF_PREFIX = "com.mivorio.dev665279.app677809.Radio190685.PlaylistManager";

    // playlist shared prefs keys
    public static final String PREF_KEY_STATUS = "STATUS";

    // playlist statuses
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // cancel flag
    private volatile boolean cancelled;

    // local broadcaster
    private LocalBroadcastManager broadcaster;

    // the current playlist
    private static Playlist currentPlaylist;

    // local loader/expander
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Like playlistLoader, this is replaced on the worker thread but read on the main thread by
     * onStartCommand and onDestroy to cancel work, hence volatile.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * The name passed to super becomes the name of the worker thread.
     */
    public Radio190685_PlaylistManager()
    {
        super("Radio190685_PlaylistManager");
    }

    /**
     * This prefix is shared by every ACTION_ and BROADCAST_ string. The EXTRA_ keys do not share
     * it, because they leave out the Radio190685 segment.
     */
    public static String getActionPrefix()
    {
        return "com.mivorio.dev665279.app677809.Radio190685.PlaylistManager.";
    }

    // get last playlist statuses
    static PlaylistStatus readStatus(ContextWrapper cw)
    {
        // Returns UNKNOWN when no status has been written yet.
        PlaylistStatus retVal = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = cw.getSharedPreferences(PREF_PREFIX, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            if (prefs.contains(PREF_KEY_STATUS))
            {
                final String statusText = prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException if the stored text is not the name of a
                // PlaylistStatus constant.
                retVal = PlaylistStatus.valueOf(statusText);
            }
        }
        return retVal;
    }

    // is the playlist being expanded?
    static boolean isExpanding(ContextWrapper cw)
    {
        // Checks the status saved in preferences, not a live service field, so the answer reflects
        // the last setStatus call, even after the service has stopped.
        final PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.EXPANDING);
    }

    // is the playlist being loaded or expanded?
    static boolean isLoadingOrExpanding(ContextWrapper cw)
    {
        final PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    // is the playlist being saved or expanded?
    static boolean isSavingOrExpanding(ContextWrapper cw)
    {
        final PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * This is static, so every caller sees the same playlist. It stays null until a load or expand
     * broadcast succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    // set the current playlist
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }


    @Override
    public void onCreate()
    {
        super.onCreate();
        // Set up before any intent is handled. Every broadcast from this service goes through it
        // and stays within the app process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Unless a save is in progress, a pending or running loader is marked cancelled. The status
     * check keeps a save from being cut off when the service stops. The expander is cancelled
     * whatever the status.
     */
    @Override
    public void onDestroy()
    {
        // cancel any loading/expanding
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
        {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
        {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued. A CANCEL here can
     * therefore flag the job that the worker thread is busy with.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (playlistLoader != null)
                {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null)
                {
                    playlistExpander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any pending or running
                // expander again.
                stopSelf();
            }
        }
        // Every intent, including CANCEL, is still queued here for onHandleIntent, where a CANCEL
        // has no effect.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Dispatches on the action. Each branch records its outcome with setStatus before broadcasting
     * it, so the status sent in EXTRA_STATUS matches that outcome.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is stored before the filename is checked, so callers of
                // isLoadingOrExpanding see the job at once.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename fails right away with ERROR_LOADING. A null filename
                // also leaves EXTRA_FILENAME out of the error broadcast.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    // 86400000 ms is 24 hours. createLoadIntent sends 0, so its loads accept a
                    // saved copy of any age.
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // was the load action cancelled?
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
                    {
                        // Cancellation beats a successful result: the loaded playlist is never
                        // broadcast, and the status set by loadPlaylist is overwritten.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        // This also makes the playlist current before receivers are notified.
                        broadcastPlaylistLoaded(playlist, filename);
                    }
                    else
                    {
                        // The status set by loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING)
                        // travels in EXTRA_STATUS; a failed loader sets ERROR_LOADING.
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // Expanding always works on currentPlaylist. The intent only supplies resource ids
                // and an optional filename to save to.
                setStatus(PlaylistStatus.EXPANDING);

                // the playlist to expand
                Playlist expandedPlaylist = null;
                // Read once, so the whole expansion uses the same instance even if
                // setCurrentPlaylist is called meanwhile.
                final Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist != null)
                {
                    // Used only to save the result. A null here still passes the empty-string test
                    // below, and savePlaylist then reports ERROR_SAVING.
                    final String newFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // only save when requested and the filename isn't empty
                    final boolean saveAfterExpanding = (!"".equals(newFilename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // Resource ids that are missing default to 0, and getStringArray rejects 0
                    // with Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    // was the expand action cancelled?
                    if (cancelled)
                    {
                        // A cancel that arrived before expansion starts ends the job with no
                        // expander created.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    }
                    // no old playlist
                    else if (oldPlaylist == null)
                    {
                        // do nothing
                    }
                    // no resources
                    else if (getResources() == null)
                    {
                        // do nothing
                    }
                    // expand the playlist
                    else
                    {
                        // The old playlist's id and folder are passed in, so the expanded playlist
                        // keeps them.
                        playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.folder);
                        if (playlistExpander != null)
                        {
                            final Resources res = getResources();
                            final String[] srcFiles = res.getStringArray(filesResId);
                            final String[] srcTitles = res.getStringArray(titlesResId);
                            final String[] srcDescriptions = res.getStringArray(descriptionsResId);
                            final String[] srcTrackTypes = res.getStringArray(trackTypesResId);
                            // carry over the old playlist's details
                            playlistExpander.imageUrl = oldPlaylist.imageUrl;
                            playlistExpander.imageFilename = oldPlaylist.imageFilename;
                            playlistExpander.description = oldPlaylist.description;
                            playlistExpander.author = oldPlaylist.author;
                            // The expander gets the four arrays read from resources. If build()
                            // gives null, the job ends with ERROR_EXPANDING below.
                            expandedPlaylist = playlistExpander.expand(srcFiles, srcTitles, srcDescriptions, srcTrackTypes).build();
                        }
                    }
                    // was the expand action cancelled?
                    if (playlistExpander != null && playlistExpander.isCancelled())
                    {
                        // Cancellation is checked after expand returns, so a cancel during
                        // expansion throws away whatever was built.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                    }
                    // playlist expanded
                    else if (expandedPlaylist != null)
                    {
                        // The status becomes EXPANDED before AudioService is told and before the
                        // broadcast. The broadcast also makes the expanded playlist current.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(oldPlaylist);
                        broadcastPlaylistExpanded(expandedPlaylist);
                        if (saveAfterExpanding)
                        {
                            // Saving changes the status again, to SAVING and then to SAVED or
                            // ERROR_SAVING, so EXPANDED does not remain the stored status.
                            savePlaylist(expandedPlaylist, newFilename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                    }
                }
                else
                {
                    // With no current playlist there is nothing to expand. The error broadcast
                    // carries neither a filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Saves whatever playlist is current. A null playlist or a missing filename ends
                // in ERROR_SAVING inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                final String newFilename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, newFilename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // handled in onStartCommand()
            }
        }
    }

    // create a load intent
    static Intent createLoadIntent(Context context, String filename)
    {
        // The intent names this service directly. A max age of 0 turns off the stale check, so any
        // saved copy that loads is returned.
        final Intent intent = new Intent(ACTION_LOAD, null, context, Radio190685_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // save the specified playlist
    private void savePlaylist(Playlist playlist, String filename)
    {
        // Every failure (null playlist, null or empty filename, or IOException) falls through to
        // the single error exit at the end.
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // The new loader is kept in the field, but onDestroy skips it while the status is
            // SAVING, so the service stopping does not cut a save short.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null)
            {
                try
                {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                }
                catch (IOException e)
                {
                    // After the stack trace, control reaches ERROR_SAVING below.
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    // load the specified playlist
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;
        // Kept in the field so that onStartCommand and onDestroy can cancel it while load runs.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null)
        {
            try
            {
                // The time is taken before load, so time spent loading does not count toward the
                // playlist's age.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
                {
                    final long savedTime = playlistLoader.timestamp;
                    final long playlistAgeMillisecs = now - savedTime;
                    // Example: now = 100000000, timestamp = 10000000 gives an age of 90000000,
                    // which is over 86400000, so the playlist is STALE. A timestamp later than now
                    // gives a negative age and is also STALE.
                    if (maxAgeMillisecs > 0 && (playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxAgeMillisecs))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // The playlist is read only when fresh, so a stale copy returns null and
                        // is never passed to AudioService.
                        playlist = playlistLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else
                {
                    // A cancelled or failed loader both end up here. onHandleIntent then turns a
                    // cancellation into CANCELLED_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to be reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    // broadcast that the playlist has been loaded
    private void broadcastPlaylistLoaded(Playlist playlist, String filename)
    {
        if (playlist != null)
        {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Assigned before sending, so receivers that call getCurrentPlaylist get this
            // playlist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    // broadcast that the playlist has been expanded
    private void broadcastPlaylistExpanded(Playlist playlist)
    {
        if (playlist != null)
        {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // As with loading, the expanded playlist replaces the current one before the broadcast
            // goes out.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    // broadcast that the playlist has been saved
    private void broadcastPlaylistSaved(String filename)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The status name comes from the field as it stood when this is called. Filename and id are
     * added only when they are not null, so receivers should expect either to be missing.
     */
    private void broadcastError(String filename, String playlistId)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * EXTRA_STATUS tells receivers why nothing loaded, for example STALE or NOT_FOUND.
     */
    private void broadcastPlaylistNotLoaded(String filename)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously on the calling thread, so readStatus sees the new value as soon
     * as setStatus returns.
     */
    private void writeStatusPref(String key, PlaylistStatus value)
    {
        final SharedPreferences prefs = getSharedPreferences(PREF_PREFIX, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * The field feeds this service's own broadcasts, and the preference serves the static
     * readStatus checks.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        writeStatusPref(PREF_KEY_STATUS, status);
    }
}
