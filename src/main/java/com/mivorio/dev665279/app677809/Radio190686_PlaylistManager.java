/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Each step records a PlaylistStatus in
 * the volatile field and in private SharedPreferences, so other components can check progress
 * through the static getStatus helpers without holding the service. EXPAND works on whatever LOAD
 * or setCurrentPlaylist last left in currentPlaylist and replaces it with the expanded result, and
 * SAVE writes that playlist out. CANCEL is acted on in onStartCommand on the main thread, ahead of
 * the queue, by flagging the instance and cancelling the active loader or expander.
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

public class Radio190686_PlaylistManager extends IntentService
{
    // Basic Status/Control Info
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Once a CANCEL intent sets this, it stays set for the rest of this instance's life, so later
     * LOAD and EXPAND requests handled by the same instance also end as cancelled.
     */
    private volatile boolean cancelled;

    // Structures holding current set of tracks
    private static Playlist currentPlaylist;

    // Workers doing the file IO and the expansion
    private volatile Playlist.PlaylistLoader loader;
    /**
     * The loader and expander are volatile because onStartCommand and onDestroy read them on the
     * main thread while onHandleIntent replaces and runs them on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;

    // Local Broadcaster for sending messages
    private LocalBroadcastManager broadcaster;


    /**
     * Every action and broadcast string in this class begins with this prefix, but the extra keys
     * use a shorter one without Radio190686.
     */
    public static String getActionPrefix()
    {
        return "com.mivorio.dev665279.app677809.Radio190686.PlaylistManager.";
    }

    // Intent to tell PlaylistManager to load playlist.
    static Intent createLoadIntent(Context context,
                                          String fileName)
    {
        // A max age of 0 makes loadPlaylist accept the stored playlist however old it is, whereas
        // an intent built without this extra gets the 86,400,000 ms default in onHandleIntent.
        Intent intent = new Intent("com.mivorio.dev665279.app677809.Radio190686.PlaylistManager.action.LOAD", null, context, Radio190686_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }


    /**
     * currentPlaylist is static, so it outlives the service, which stops once its queue is empty,
     * and other classes can read it here between requests.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }


    /**
     * These checks read the persisted value rather than the live field, so they reflect the last
     * setStatus call even when no service instance exists.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Returns UNKNOWN when no STATUS key has been written yet, but a stored name that matches
        // no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev665279.app677809.Radio190686.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null)
        {
            if(prefs.contains("STATUS"))
            {
                result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }


    public Radio190686_PlaylistManager()
    {
        super("Radio190686_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every handler sends through broadcaster, and onCreate runs before onStartCommand and
        // onHandleIntent, so it is always set by the time they use it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While saving, the loader holds the playlist being written, so it is left alone instead
        // of being marked cancelled; the expander is cancelled whatever the status.
        if(status != PlaylistStatus.SAVING)
        {
            if(loader != null && (loader.isPending() || loader.isRunning()))
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if(expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev665279.app677809.Radio190686.PlaylistManager.action.LOAD".equals(action))
            {
                // LOADING is stored before the file is read, so isLoadingOrExpanding reports the
                // work as under way for the whole read.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME");
                final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A null or empty name is rejected before any loader is made, and broadcastError
                // then leaves out the FILENAME extra for null.
                if(fileName == null || "".equals(fileName))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
                else
                {
                    final Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
                    // loadPlaylist leaves the status at LOADING when the loader is cancelled, so
                    // the cancel status is set here, and this test comes before the null test
                    // because a cancel can arrive after the playlist was already read.
                    if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                    else if(playlist != null)
                    {
                        if(playlist != null)
                        {
                            Intent responseIntent = new Intent();
                            responseIntent.setAction("com.mivorio.dev665279.app677809.Radio190686.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only on an uncancelled load that
                            // returned a playlist, so a stale, missing or failed load keeps the
                            // previous one.
                            currentPlaylist = playlist;
                            responseIntent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME", fileName);
                            responseIntent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(responseIntent);
                        }
                    }
                    else
                    {
                        final Intent responseIntent = new Intent();
                        responseIntent.setAction("com.mivorio.dev665279.app677809.Radio190686.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the reason loadPlaylist left in status: STALE, NOT_FOUND or
                        // ERROR_LOADING, which is also set when the loader reported an error.
                        responseIntent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.STATUS", status.name());
                        responseIntent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME", fileName);
                        broadcaster.sendBroadcast(responseIntent);
                    }
                }
            }
            else if("com.mivorio.dev665279.app677809.Radio190686.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Taking a local copy means a setCurrentPlaylist call during the expansion cannot
                // change which playlist is expanded or reported.
                Playlist tempPlaylist = currentPlaylist;
                if(tempPlaylist != null)
                {
                    final String playlistId = tempPlaylist.id;
                    // Each of the four ids must name a string-array resource, because
                    // getStringArray throws Resources.NotFoundException for any other id,
                    // including the default 0.
                    final int filesId = intent.getIntExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesId = intent.getIntExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsId = intent.getIntExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesId = intent.getIntExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String fileName = intent.getStringExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag plus a name that is not empty, and a missing name
                    // passes this test as null but then ends in ERROR_SAVING inside savePlaylist.
                    boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // This checks the instance flag before any expander exists, so a CANCEL that
                    // arrived earlier skips the expansion entirely.
                    if(cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, tempPlaylist.id);
                        return;
                    }
                    else if(tempPlaylist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // The expander goes into the field before expand runs, so
                            // onStartCommand or onDestroy can cancel it midway, and it takes the
                            // source playlist's id, folder, directories, title and source id.
                            expander = new Playlist.PlaylistExpander(tempPlaylist.id, tempPlaylist.folder);
                            if (expander != null)
                            {
                                final String[] filesArray = resources.getStringArray(filesId);
                                final String[] titlesArray = resources.getStringArray(titlesId);
                                final String[] descriptionsArray = resources.getStringArray(descriptionsId);
                                final String[] trackTypesArray = resources.getStringArray(trackTypesId);
                                expander.sourceDir = tempPlaylist.sourceDir;
                                expander.relativeDir = tempPlaylist.relativeDir;
                                expander.title = tempPlaylist.title;
                                expander.sourceId = tempPlaylist.sourceId;
                                playlist = expander.expand(filesArray, titlesArray,
                                        descriptionsArray, trackTypesArray)
                                        .build();
                            }
                            else
                            {
                                playlist = null;
                            }
                        }
                        else
                        {
                            playlist = null;
                        }
                    }

                    // If cancelled, exit cleanly
                    if(expander != null && expander.isCancelled())
                    {
                        // A cancel during expand is reported even if expand still produced a
                        // playlist, and currentPlaylist then stays the unexpanded source.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else
                    {
                        if(playlist != null)
                        {
                            // AudioService receives the source playlist, not the expanded one, and
                            // it does so before currentPlaylist is swapped below.
                            setStatus(PlaylistStatus.EXPANDED);

                            // Pass the source playlist to the AudioService
                            AudioService.onPlaylistExpanded(tempPlaylist);

                            // Broadcast Result
                            if(playlist != null)
                            {
                                Intent responseIntent = new Intent();
                                responseIntent.setAction("com.mivorio.dev665279.app677809.Radio190686.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is swapped before sending, so a receiver that
                                // calls getCurrentPlaylist sees the expanded result.
                                currentPlaylist = playlist;
                                responseIntent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcaster.sendBroadcast(responseIntent);
                            }

                            // Save the Results
                            if(saveAfterExpanding)
                            {
                                // Saving runs after the EXPANDED broadcast and overwrites that
                                // status with SAVING and then SAVED or ERROR_SAVING.
                                savePlaylist(playlist, fileName);
                            }
                        }
                        else
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if("com.mivorio.dev665279.app677809.Radio190686.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME");
                // Writes whatever playlist is current, and if none has been loaded or set,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, fileName);
            }
            else if("com.mivorio.dev665279.app677809.Radio190686.PlaylistManager.action.CANCEL".equals(action))
            {
                // Code for cancel is handled in StartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // IntentService handles queued intents one by one, so a CANCEL waiting for onHandleIntent
        // would sit behind the job it should stop; acting here on the main thread stops the
        // running loader or expander at once, and super still queues the intent for the empty
        // CANCEL branch.
        if(intent != null && "com.mivorio.dev665279.app677809.Radio190686.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if(loader != null)
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if(expander != null)
            {
                expander.cancel();
            }
            // stopSelf leads to onDestroy, which checks the loader and expander a second time.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String fileName,
                                         long maxAgeMillisecs)
    {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if(loader != null)
        {
            try
            {
                // now is taken before load, so the time spent reading the file does not count
                // toward the age.
                final long now = System.currentTimeMillis();
                loader.load(this, fileName);
                // On a cancel the status stays LOADING for onHandleIntent to replace, and only a
                // failure sets ERROR_LOADING here.
                if(loader.isCancelled() || loader.hasFailed())
                {
                    // cancelled or errorMessage
                    if(!loader.isCancelled())
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else
                {
                    final long age = now - loader.timestamp;
                    // Example: with maxAge 86,400,000 and a timestamp 3,600,000 ms before now, age
                    // is 3,600,000 and the playlist is FRESH, while a timestamp later than now
                    // gives a negative age and counts as STALE unless maxAge is 0 or less.
                    if(maxAgeMillisecs <= 0L || (age >= 0 && age <= maxAgeMillisecs))
                    {
                        // Only an accepted playlist is read in full and handed to AudioService;
                        // stale, failed and cancelled loads return null.
                        result = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch(FileNotFoundException e)
            {
                // FileNotFoundException is caught before its parent IOException so that a missing
                // file is reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private void savePlaylist(Playlist playlist, String fileName)
    {
        // Bad input is reported as ERROR_SAVING and no loader is created.
        if(playlist == null || fileName == null || "".equals(fileName))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            // The new loader replaces the field, and because onDestroy skips the loader while the
            // status is SAVING, this write is not marked cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader != null)
            {
                try
                {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    private void broadcastPlaylistSaved(String fileName)
    {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev665279.app677809.Radio190686.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(String fileName,
                                String playlistId)
    {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev665279.app677809.Radio190686.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read at send time, so the caller must call setStatus first, and every
        // caller in this class does.
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.STATUS", status.name());
        if(fileName != null)
        {
            intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME", fileName);
        }
        if(playlistId != null)
        {
            intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        // Each change is also written to preferences, so the static status checks see it from any
        // component.
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev665279.app677809.Radio190686.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the new status is stored
                // before the broadcast that follows it goes out.
                editor.commit();
            }
        }
    }

}
