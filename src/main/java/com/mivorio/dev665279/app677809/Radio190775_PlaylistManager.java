/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast carrying filename, playlist id or status extras.
 * Every step records a PlaylistStatus both in a field and in private shared preferences, so other
 * components can poll progress through the static readers without binding to the service. The
 * playlist in use lives in a static field: EXPAND and SAVE read it, and successful loads and
 * expansions replace it just before broadcasting. A CANCEL intent is handled on the main thread in
 * onStartCommand, where it flags the worker and cancels the active loader or expander; the worker
 * checks these after each step.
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
 * An {@link IntentService} subclass that loads, expands and saves playlists on a
 * separate handler thread and reports the results as local broadcasts.
 */
public class Radio190775_PlaylistManager extends IntentService {

    /**
     * Obtained in onCreate; every broadcast method depends on it, so none of them can run before
     * the service is created.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so it outlives any one service instance and is shared with other components through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * The volatile fields are written on the main thread by onStartCommand and onDestroy and read
     * on the worker thread in onHandleIntent, so a cancel made on one thread is visible to the
     * other.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never reset, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status; broadcastError and the not-loaded broadcast send its
     * name, so setStatus must run before either of them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio190775_PlaylistManager() {
        super("Radio190775_PlaylistManager");
    }

    public static String getActionPrefix() {
        // The prefix plus "action.LOAD" gives exactly the LOAD action string that onHandleIntent
        // compares against, so the two must stay in step.
        return "com.mivorio.dev665279.app677809.Radio190775.PlaylistManager.";
    }

    static Intent createLoadIntent(Context context, String filename){
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio190775_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 makes loadPlaylist accept the file whatever its age; without this extra,
        // onHandleIntent would fall back to 86400000 ms, which is 24 hours.
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the loader is cancelled or failed, or when the file is stale, missing or
     * unreadable. Status records which case it was (ERROR_LOADING for a failure after open),
     * except cancel after open, which leaves it at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilisecs){
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load starts, so age is measured from the request time rather
                // than from when reading finished.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // Example: with maxAge 86400000 and a timestamp two hours old, age is 7200000,
                    // which is in range, so the result is FRESH; a timestamp later than now gives
                    // a negative age and STALE; a maxAge of 0 or less skips the check entirely.
                    if (maxAgeMilisecs <= 0 || (age >= 0 && age <= maxAgeMilisecs)) {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else
                        setStatus(PlaylistStatus.STALE);
                } else if (!loader.isCancelled())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            }
            catch(FileNotFoundException e){
                // A missing file is reported as NOT_FOUND, which is distinct from ERROR_LOADING in
                // the STATUS extra of the not-loaded broadcast.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }

    /**
     * Reads the status last committed by setStatus, returning UNKNOWN when none has been stored
     * yet; a stored name that matches no PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context){
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences("com.mivorio.dev665279.app677809.Radio190775.PlaylistManager", Context.MODE_PRIVATE);
        if (pref != null) {
            if (pref.contains("STATUS")) {
                String statusName = pref.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(statusName);
            }
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper context){
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context){
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context){
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Replaces the shared playlist; the next EXPAND or SAVE request uses whatever is held here
     * when that request starts.
     */
    static void setCurrentPlaylist(Playlist playlist){
        currentPlaylist = playlist;
    }


    private void savePlaylist(Playlist playlist, String filename){
        // A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an
        // error broadcast carrying whatever filename was given.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Reuses the loader field, so a CANCEL can reach this loader too; onDestroy leaves it
            // alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here keeps the success path from falling through to the error status
                // below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistSaved(String filename){
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev665279.app677809.Radio190775.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Both identifiers are optional and become extras only when non-null, so receivers must check
     * whether each is present; the STATUS extra holds whatever status was set just before the
     * call.
     */
    private void broadcastError(String filename, String playlistId){
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev665279.app677809.Radio190775.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.STATUS", status.name());
        if (null != filename)
            intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME", filename);
        if (null != playlistId)
            intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcaster.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status){
        SharedPreferences pref = this.getSharedPreferences("com.mivorio.dev665279.app677809.Radio190775.PlaylistManager", Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so readStatus in another component sees the new
                // value as soon as setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Every status change goes through here, which keeps the field and the stored preference
     * equal.
     */
    private void setStatus(PlaylistStatus status){
        this.status = status;
        saveStatus("STATUS", status);
    }

    @Override
    public void onCreate(){
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy(){
        // A pending or running load is marked cancelled only when no save is in progress; the
        // expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev665279.app677809.Radio190775.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored first, so isLoadingOrExpanding reports true for the whole
                // request, including the filename check.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME");
                // Callers that omit this extra get a 24-hour limit; createLoadIntent always sends
                // 0, meaning no limit.
                final long maxAge = intent.getLongExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if (null == filename || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // The cancel checks come before the result check, so a playlist that finished
                    // loading is still discarded as CANCELLED_LOADING if a CANCEL arrived
                    // meanwhile; the expander term can also be true from an earlier cancelled
                    // expansion in this same instance.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())){
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                        broadcastPlaylist(playlist, filename);
                    else {
                        // Covers the stale, not-found and error cases, and the STATUS extra
                        // carries which of them loadPlaylist recorded.
                        Intent i = new Intent();
                        i.setAction("com.mivorio.dev665279.app677809.Radio190775.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.STATUS", status.name());
                        i.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(i);
                    }
                }
            }
            else if("com.mivorio.dev665279.app677809.Radio190775.PlaylistManager.action.EXPAND".equals(action)){
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a snapshot of the shared playlist, so a setCurrentPlaylist call from
                // another thread during expansion does not change what gets expanded.
                Playlist original = currentPlaylist;
                if (null != original) {
                    String originalPlaylistId = original.id;
                    Playlist playlist = null;
                    // Each resource id defaults to 0, and getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, so callers must
                    // supply all four.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int typesResId = intent.getIntExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME");
                    // "".equals(null) is false, so a missing filename with the save flag set still
                    // yields true; savePlaylist then rejects the null name and reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // Checked once before expanding; a cancel that arrives during the expansion is
                    // caught below through expander.isCancelled.
                    if (cancelled){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        return;
                    }
                    else if (original != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // Header fields are copied from the original before expand runs, so
                            // the built playlist keeps them, while the track lists come from the
                            // four resource arrays.
                            expander = new Playlist.PlaylistExpander(original.id, original.folder);
                            if (expander != null) {
                                expander.title = original.title;
                                expander.description = original.description;
                                expander.author = original.author;
                                expander.imageUrl = original.imageUrl;
                                playlist = expander
                                        .expand(res.getStringArray(filesResId),
                                                res.getStringArray(titlesResId),
                                                res.getStringArray(descriptionsResId),
                                                res.getStringArray(typesResId)).build();
                            }
                        }
                    }
                    if (expander != null && expander.isCancelled()){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else if (playlist != null){
                        // The order is status, then AudioService, then the broadcast (which also
                        // makes the expanded playlist current), then the optional save, so a SAVED
                        // or ERROR_SAVING status always follows EXPANDED.
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(original);

                        if (playlist != null)
                            broadcastExpandedPlaylist(playlist);
                        if (saveAfterExpanding)
                            savePlaylist(playlist, filename);
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.mivorio.dev665279.app677809.Radio190775.PlaylistManager.action.SAVE".equals(action)){//Save current playlist
                // Saves the shared playlist as it stands at this moment; a null playlist or
                // filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            }
        }
    }

    private void broadcastExpandedPlaylist(Playlist playlist){
        if (playlist != null) {
            Intent i = new Intent();
            i.setAction("com.mivorio.dev665279.app677809.Radio190775.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist is replaced before the broadcast is sent, so a receiver calling
            // getCurrentPlaylist sees the new one.
            setCurrentPlaylist(playlist);
            i.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcaster.sendBroadcast(i);
        }
    }

    private void broadcastPlaylist(Playlist playlist, String filename){
        if (playlist != null) {
            Intent i = new Intent();
            i.setAction("com.mivorio.dev665279.app677809.Radio190775.PlaylistManager.broadcast.PLAYLIST_LOADED");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            i.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME", filename);
            i.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcaster.sendBroadcast(i);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is handled here on the main thread rather than waiting in the worker's queue,
            // so it can interrupt the request in progress; the intent is still queued by super,
            // but onHandleIntent has no branch for it.
            if ("com.mivorio.dev665279.app677809.Radio190775.PlaylistManager.action.CANCEL".equals(action)){
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // stopSelf with no start id stops the service even when other intents are still
                // queued.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
