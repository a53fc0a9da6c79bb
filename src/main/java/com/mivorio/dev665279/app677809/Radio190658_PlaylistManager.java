/*
 * Runs playlist work on an IntentService worker thread: a load intent reads a playlist file
 * through Playlist.PlaylistLoader, an expand intent builds a new playlist from string-array
 * resources through Playlist.PlaylistExpander, and a save intent writes a playlist back to a file.
 * Expand and save both start from the static currentPlaylist, which a successful load or expand
 * replaces just before its broadcast. Each step records a PlaylistStatus in a volatile field and
 * in private shared preferences, so the static readStatus helpers can report it without a service
 * reference. Outcomes go out as local broadcasts carrying the file name, playlist id or status
 * name. A cancel intent is handled in onStartCommand on the main thread, ahead of the queue, by
 * flagging the running loader or expander.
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

public class Radio190658_PlaylistManager extends IntentService
{
    /**
     * Prefix shared by every ACTION_ and BROADCAST_ string, while the EXTRA_ keys are built from
     * the separate EXTRA_PREFIX.
     */
    public static String getActionPrefix()
    {
        return "com.mivorio.dev665279.app677809.Radio190658.PlaylistManager.";
    }

    public static final String EXTRA_PREFIX = "com.mivorio.dev665279.app677809.PlaylistManager.extra.";
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String BROADCAST_PREFIX = getActionPrefix() + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Holds the last value passed to setStatus; volatile because onDestroy and onStartCommand read
     * it on the main thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced for each load or save, and the expander for each expand; onStartCommand and
     * onDestroy reach into these from the main thread to stop work in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Once a cancel intent arrives this stays true for the life of this service instance;
     * onHandleIntent checks it after a load and before an expand.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    /**
     * Static, so it is shared across service instances and with the package; expand and save take
     * it as their input.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist()
    {
        return Radio190658_PlaylistManager.currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist)
    {
        Radio190658_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Reads the persisted status rather than the instance field, so callers need only a context
     * and no reference to the running service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus currentStatus;
        currentStatus = Radio190658_PlaylistManager.readStatus(contextWrapper);
        return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus currentStatus;
        currentStatus = Radio190658_PlaylistManager.readStatus(contextWrapper);
        return currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus currentStatus;
        currentStatus = Radio190658_PlaylistManager.readStatus(contextWrapper);
        return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when the preferences hold no STATUS key; otherwise maps the stored name back
     * with valueOf, which throws IllegalArgumentException for a name that is not a PlaylistStatus
     * constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        SharedPreferences settings;
        PlaylistStatus result;

        result = PlaylistStatus.UNKNOWN;

        // Same preference file and key that saveStatusToPrefs writes; the two must change together
        // or readStatus sees nothing.
        settings = contextWrapper.getSharedPreferences("com.mivorio.dev665279.app677809.Radio190658." + "PlaylistManager", Context.MODE_PRIVATE);

        if ((settings == null) || (!settings.contains("STATUS")))
        {
            return result;
        }

        result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return result;
    }

    /**
     * A maximum age of 0 turns off the age check in loadPlaylist, since only a positive limit
     * rejects a file; an intent without this extra gets the 86400000 ms (24 hour) default in
     * onHandleIntent instead.
     */
    static Intent createLoadIntent(Context contextWrapper, String fileName)
    {
        Intent intent;

        intent = new Intent(Radio190658_PlaylistManager.ACTION_LOAD, null, contextWrapper, Radio190658_PlaylistManager.class);

        intent.putExtra(Radio190658_PlaylistManager.EXTRA_FILENAME, fileName);
        intent.putExtra(Radio190658_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);

        return intent;
    }

    /**
     * IntentService takes a name for its worker thread, and this class name is used.
     */
    public Radio190658_PlaylistManager()
    {
        super("Radio190658_PlaylistManager");
        return;
    }

    @Override
    public void onDestroy()
    {
        // While saving, the loader field holds the writer created in savePlaylist, so its state is
        // left alone; in any other status a running or pending load is marked CANCELLED.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null)
            {
                if (loader.isRunning() || loader.isPending())
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        // An expansion that is running or pending is cancelled whatever the status.
        if (expander != null)
        {
            if (expander.isRunning() || expander.isPending())
            {
                expander.cancel();
            }
        }

        super.onDestroy();
        return;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action;

        // A cancel request stops the running work at once instead of waiting in the queue
        if (intent != null)
        {
            action = intent.getAction();

            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;

                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null)
                {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        // The cancel intent still goes to the superclass and so is queued for onHandleIntent,
        // where its branch just returns.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String action;

        if (intent != null)
        {
            action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                final String fileName;
                long maxAgeMilliseconds;
                Playlist playlist;

                // LOADING is set before the name is checked, so an empty or null name moves
                // straight on to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                fileName = intent.getStringExtra(EXTRA_FILENAME);
                maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if ((fileName == null) || ("".equals(fileName)))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // With a null name, broadcastError leaves out the file name extra, so
                    // receivers get only the status.
                    broadcastError(fileName, null);

                    return;
                }

                playlist = loadPlaylist(fileName, maxAgeMilliseconds);

                // loadPlaylist returns null on a loader cancel without touching the status, which
                // is still LOADING, so CANCELLED_LOADING is set here.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);

                    return;
                }

                // Null covers STALE, NOT_FOUND and ERROR_LOADING. If the loader reports failure
                // without throwing, the status is set to ERROR_LOADING.
                if (playlist == null)
                {
                    broadcastPlaylistNotLoaded(fileName);
                }
                else
                {
                    broadcastPlaylistLoaded(playlist, fileName);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                Playlist sourcePlaylist;
                Playlist playlist;
                String playlistId;
                int filesResId;
                String[] files;
                Resources resources;
                int trackTypesResId;
                int titlesResId;
                int descriptionsResId;
                String[] titles;
                String[] descriptions;
                String[] trackTypes;

                setStatus(PlaylistStatus.EXPANDING);

                // The source is whichever playlist a load or expand last broadcast; with none yet,
                // expansion fails at once.
                sourcePlaylist = getCurrentPlaylist();

                if (sourcePlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                    return;
                }

                playlistId = sourcePlaylist.id;
                playlist = null;

                // Each id must name a string-array resource; 0 is used when an extra is missing.
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A save follows only when the flag is set and the name is not empty; a null name
                // passes this test, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpand = (!"".equals(fileName)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);

                    playlist = null;

                    return;
                }
                else if (sourcePlaylist != null)
                {
                    resources = getResources();

                    if (resources != null)
                    {
                        // The expander takes the source's id and folder, and the lines below copy
                        // author, image URL, description and link onto it.
                        expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.folder);

                        if (expander != null)
                        {
                            files = resources.getStringArray(filesResId);
                            titles = resources.getStringArray(titlesResId);
                            descriptions = resources.getStringArray(descriptionsResId);
                            trackTypes = resources.getStringArray(trackTypesResId);

                            expander.author = sourcePlaylist.author;
                            expander.imageUrl = sourcePlaylist.imageUrl;
                            expander.description = sourcePlaylist.description;
                            expander.link = sourcePlaylist.link;

                            // Runs on the worker thread, so a cancel from onStartCommand can
                            // arrive while it is still going; the check below catches that.
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);

                    return;
                }

                if (playlist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is given the source playlist, not the expanded one, and before
                    // broadcastPlaylistExpanded swaps currentPlaylist to the new one.
                    AudioService.onPlaylistExpanded(sourcePlaylist);

                    if (playlist != null)
                    {
                        broadcastPlaylistExpanded(playlist);
                    }

                    // savePlaylist reuses the loader field, so the status moves from EXPANDED to
                    // SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpand)
                    {
                        savePlaylist(playlist, fileName);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                final String fileName;

                // SAVING is set here and again inside savePlaylist; a null current playlist or an
                // empty or null name turns it into ERROR_SAVING there.
                setStatus(PlaylistStatus.SAVING);

                fileName = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(getCurrentPlaylist(), fileName);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                return;
            }
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        return;
    }

    /**
     * commit writes synchronously, so the status is stored before the next step or broadcast and
     * readStatus sees it.
     */
    private void saveStatusToPrefs(String preferenceName, PlaylistStatus status)
    {
        final SharedPreferences settings;

        settings = getSharedPreferences("com.mivorio.dev665279.app677809.Radio190658." + "PlaylistManager", Context.MODE_PRIVATE);

        if (settings != null)
        {
            SharedPreferences.Editor editor;

            editor = settings.edit();

            if (editor != null)
            {
                editor.putString(preferenceName, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Every status change goes through here, which keeps the field and the stored preference in
     * step.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatusToPrefs("STATUS", this.status);
    }

    /**
     * Returns the playlist only when the load does not fail, the file passes the age check and
     * read returns; other paths return null after setting STALE, NOT_FOUND or ERROR_LOADING,
     * except a cancel, which leaves the status for onHandleIntent.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds)
    {
        Playlist result;

        result = null;

        loader = new Playlist.PlaylistLoader();

        if (loader == null)
        {
            return result;
        }

        try
        {
            long binaryAge;
            long now;
            long ageInMilliseconds;

            // The time is taken before load runs, so time spent loading is not counted toward the
            // file's age.
            now = System.currentTimeMillis();

            loader.load(this, fileName);

            if (loader.isCancelled() || loader.hasFailed())
            {
                if (!loader.isCancelled())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return result;
            }

            binaryAge = loader.timestamp;

            // Example: with a maximum of 86400000 and a timestamp 90000000 ms before now, the age
            // exceeds the limit and the file is STALE; a timestamp 1000 ms after now gives an age
            // of -1000, also STALE.
            ageInMilliseconds = now - binaryAge;

            // A positive maximum age rejects files that are too old or dated in the future
            if ((maxAgeMilliseconds > 0) && ((ageInMilliseconds < 0) || (ageInMilliseconds > maxAgeMilliseconds)))
            {
                setStatus(PlaylistStatus.STALE);
                return result;
            }

            result = loader.read(this);
            // FRESH is set only after read returns, and AudioService learns of the playlist before
            // onHandleIntent sends the loaded broadcast.
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(result);

            return result;
        }
        catch (FileNotFoundException e)
        {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return result;
    }

    private void savePlaylist(Playlist playlist, String fileName)
    {
        if ((playlist == null) || (fileName == null) || ("".equals(fileName)))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);

            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // The loader built around the playlist does the writing and replaces any load loader in
        // the field, which is why onDestroy leaves the loader alone while SAVING.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null)
        {
            return;
        }

        try
        {
            loader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(fileName);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist)
    {
        if (playlist != null)
        {
            final Intent broadcastIntent;

            broadcastIntent = new Intent();

            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // Replacing the shared playlist before sending lets receivers fetch it with
            // getCurrentPlaylist; the intent carries only the id.
            setCurrentPlaylist(playlist);

            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcaster.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String fileName)
    {
        if (playlist != null)
        {
            final Intent broadcastIntent;

            broadcastIntent = new Intent();

            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // Receivers of the loaded broadcast read the playlist itself through
            // getCurrentPlaylist, so it is set before sending.
            setCurrentPlaylist(playlist);

            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcaster.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistNotLoaded(String fileName)
    {
        final Intent broadcastIntent;

        broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING,
        // which is also set when the loader failed quietly.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);

        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String fileName)
    {
        final Intent broadcastIntent;

        broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);

        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * The status extra carries the cause, an ERROR_ or CANCELLED_ value; the file name and id are
     * added only when known, so receivers must allow either to be missing.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent broadcastIntent;

        broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (fileName != null)
        {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }

        if (playlistId != null)
        {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(broadcastIntent);
    }
}
