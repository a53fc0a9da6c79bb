package com.mivorio.dev665279.app677809;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import unnamed.AdHelper;
import unnamed.AppInfo;
import unnamed.AssetMetadataTask;
import unnamed.AudioListAdapter;
import unnamed.Blinker;
import unnamed.CacheRequest;
import unnamed.CacheSettings;
import unnamed.DownloadResult;
import unnamed.Downloader;
import unnamed.LocalBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.ContextCompat;
import unnamed.PlaylistStatus;
import unnamed.RefreshIndicator;
import unnamed.RequestCodes;
import unnamed.StreamMode;
import unnamed.ThemeUtils;
import unnamed.TimeFormatter;
import unnamed.TrackInfoTask;
import unnamed.UrlMetadataTask;

/**
 * refreshAdapter passes this activity to AudioListAdapter as its row click and context menu
 * listener, so the adapter calls back with a list position; the same object also receives clicks
 * from the play, pause and stop buttons wired in onCreate.
 */
public class Radio190691 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener
{
    // Constants for displaying track context menu.
    private static final int TRACK_GROUP_SHARE = 4;
    /**
     * Menu group ids for track context menu entries. onContextItemSelected switches on the group
     * id and reads the track position from the item id, so each value names one action. They stay
     * clear of 1 to 3, which the REQUEST_SET_* constants use as group ids for the sound entries.
     */
    private static final int TRACK_GROUP_PLAY = 14;
    private static final int TRACK_GROUP_PLAY_PAUSED = 15;
    private static final int TRACK_GROUP_DOWNLOAD = 11;
    private static final int TRACK_GROUP_DOWNLOAD_QUEUED = 12;
    private static final int TRACK_GROUP_CACHE_PRIORITY = 13;
    private static final int TRACK_GROUP_CACHE_DELETE = 19;
    private static final int TRACK_GROUP_CACHE_CANCEL_DELETE = 18;
    private static final int TRACK_GROUP_TRACK_INFO = 6;
    private static final int TRACK_GROUP_CONTROL_PLAY = 16;
    private static final int TRACK_GROUP_CONTROL_STOP = 17;
    /**
     * -1 means not yet chosen; onCreate replaces it with AppInfo.getDefaultSourceId, and the share
     * code passes it to AppInfo.getName when it has no track text to share.
     */
    int iconResId = -1;

    // The dialog IDs
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Passed to showDialog. onCreateDialog builds each dialog the first time its id is shown, and
     * onPrepareDialog refreshes its content before every showing.
     */
    private static final int DIALOG_OBTAINING_TRACK_INFO = 3;

    // Request codes for getting permissions
    private static final int REQUEST_SET_RINGTONE = 1;
    /**
     * Each REQUEST_SET_* value plays three roles: context menu group id, runtime permission
     * request code, and the type argument of startSetSound. onRequestPermissionsResult maps it
     * back to the matching RingtoneManager type.
     */
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;

    // For getting permission to set sounds on Marshmallow and later.
    private static final int REQ_WRITE_SETTINGS = 50;

    /**
     * The sound request waiting on a permission step; -1 in either field means nothing is pending.
     * They survive the confirmation dialog and the trip to the system settings screen, and every
     * outcome (granted, denied, cancelled) resets both to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private StreamMode streamMode = StreamMode.STREAM;

    // Internal status variables
    private Toast statusToast = null;

    /**
     * Last text given to setTrackTitle. It is saved in the instance state and restored in
     * onCreate, and the Stopped and text-changed broadcasts compare it with the no_track string to
     * decide whether to blank the title.
     */
    private String statusText;

    // Tint color for control images in the toolbar.
    private int toolbarTint = -536870913;

    // Toolbar color when the toolbar is enabled.
    private int toolbarColor;

    // Accent color derived from the toolbar theme.
    private int accentColor = -536870913;

    /**
     * serviceBindRequested is set as soon as bindService is called, so onStart and playTrackAt do
     * not issue a second bind while waiting for onServiceConnected; onStop clears both flags after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean cacheBound;

    // Various Mivorio option flags
    private boolean ringtoneAllowed = false;
    /**
     * These flags decide which sound and share entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them. With the initial values only the share entry among them
     * appears; shareMenuVisible separately keeps or removes the toolbar share action.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;

    private static boolean enabled = true;
    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Records the request, then either sets the sound at once (when external storage write
     * permission is held) or asks for that permission with type as the request code. Callers reach
     * it only after canWriteSettings returned true, so this is the second of two permission steps.
     */
    private void startSetSound(int type, int index)
    {
        pendingRingtoneType = type;
        pendingTrackIndex = index;
        // Maps the request constant to a RingtoneManager type; an unknown type matches no case and
        // nothing is set.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (type) {
                case REQUEST_SET_RINGTONE:
                    setSoundFromItem(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION:
                    setSoundFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM:
                    setSoundFromItem(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Clearing here marks the request done, so a later onActivityResult for the settings
            // screen finds nothing pending.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
        else {
            // True when the system recommends a rationale, typically after an earlier denial; the
            // user then sees the explanation first and the permission dialog only after pressing
            // OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                                // The request code is read from the field at click time, which
                                // still holds the type saved at the start of this call unless
                                // another request replaced it meanwhile.
                                ActivityCompat.requestPermissions(Radio190691.this, permissions, pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // The same listener serves both buttons, so anything other than OK
                                // drops the pending request.
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else {
                String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                // No rationale needed: request directly; the answer arrives in
                // onRequestPermissionsResult under this type.
                ActivityCompat.requestPermissions(this, permissions, type);
            }
        }
    }

    /**
     * Lowercases the literal, yielding "radio_event".
     */
    private static String getEventName()
    {
        return ("Radio".toLowerCase() + "_event");
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio190691_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Class names of possible parent activities, read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static checker with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Runs once binding completes. It stores the service, refreshes the controls, restarts the
     * pause blink, reconciles which playlist object the service uses, and finally performs any
     * autoplay that onCreate asked for, because playing requires the service.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder only carries a reference to the service; get() may return null, which is
            // why the later steps check audioService again.
            audioService = (AudioService)((LocalBinder)service).serviceRef.get();
            serviceBound = true;
            // Must run after audioService is set, because syncPlayerState does nothing without it.
            syncPlayerState();
            // Start blinking while paused.
            if ((audioService != null) && isPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or absent service playlist is replaced by the activity's, with autoplay
                // off so the service waits for an explicit play request.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    // Share playlist with the service.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else {
                    // When both describe the same playlist, the activity and adapter switch to the
                    // service's instance, so the current index and state changed by the service
                    // are seen here without copying.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            // Synch adapter with its playlist.
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // See if we need to start autoplay after the service binding.
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
                // An explicit track index from the launch intent wins over the generic first-track
                // autoplay. Both flags are cleared even when autoplay was refused, so it is
                // attempted once per creation.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startAutoPlay = false;
                }
                else if (startAutoPlay) {
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    startAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Moves the playlist cursor first, then, only if the adapter has an item at that position and
     * the service is known, gives the service the playlist and sends it the play action with the
     * index. With no adapter or no service, only the cursor moves.
     */
    private void playTrackAt(int position)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        // The adapter is read here, so a position the adapter cannot resolve stops the request
        // even if the playlist index was set above.
        AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(position) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            // Player type 3 matches the PLAYER_TYPE extra that onStart sends when binding.
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Class serviceClass = audioService.getClass();
            Intent intent = new Intent(audioService.getPlayAction(), null, Radio190691.this, serviceClass);
            intent.putExtra("com.mivorio.dev665279.app677809.extra.TRACK_INDEX", position);
            startService(intent);
            // Clear this variable; it will be set again when service config changes.
            trackTitleView = null;
            // Binding with the play intent covers the case where the service was not bound yet;
            // onServiceConnected will then call syncPlayerState.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                syncPlayerState();
            }
        }
    }

    /**
     * Background pass that reconciles each playlist item's cache record with the files on disk,
     * the cache settings and the service's playback state. The activity field must be set before
     * execute. doInBackground returns a Boolean saying whether any record changed, and
     * onPostExecute then repaints the list on the main thread.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio190691 activity;

        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean dataChanged = false;
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                // Synch cache activity with network connectivity.
                boolean autoDownload = CacheSettings.isCacheEnabled();
                boolean downloadQueued = CacheSettings.isDownloadAllowed();
                if (activity.audioService != null) {
                    // True only when the service holds the same playlist; only then is the
                    // service's current item meaningful for this list.
                    boolean controlledByActivity = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // If we are controlling the music playback, we have access to the current audio item.
                    AudioItem current = controlledByActivity ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The isCancelled check lets onStop's cancel(true) end the pass between items.
                    for (int i = 0; (i < count) && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean currentIsThis = item.isSameAs(current);
                        if (activity.cacheService.isInCache(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            // An entry marked cached is kept only if auto-caching is on and its
                            // file name is non-empty and the file exists; otherwise the flag is
                            // cleared.
                            if (cacheItem.cached) {
                                // See if this uri should be undownloaded.
                                boolean downloadExists = autoDownload && (activity.cacheService != null) &&
                                        (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                        (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists();
                                if (!downloadExists) {
                                    activity.cacheService.setCached(uri, false);
                                    dataChanged = true;
                                }
                            }
                            else {
                                // A DOWNLOADED entry not yet flagged cached becomes cached if its
                                // file exists and caching is on; if not, its state falls back to
                                // NONE. Either way the list is repainted.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // See if this uri should be autodownloaded.
                                    boolean downloadExists = autoDownload && (activity.cacheService != null) &&
                                            (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                            (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (downloadExists) {
                                        activity.cacheService.setCached(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued entries are handed to the cache service only when downloads
                            // are allowed and the item is downloadable and not a live stream.
                            if (downloadQueued && (state == CacheItem.CacheState.QUEUED)) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    // Let the cache service know that this item needs to be downloaded.
                                    activity.cacheService.download(item.uri);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                // A PLAYING or STREAMING mark left on an item the service is not
                                // playing from this list is turned into STOPPED.
                                if (!controlledByActivity || !currentIsThis) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    dataChanged = true;
                                }
                            }
                        }
                        // Check the current item's state when it is the active item.
                        if (controlledByActivity && currentIsThis) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                }
                                dataChanged = true;
                            }
                            else {
                                if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Not controlled by the activity, so not playing anything.
                    int count = activity.playlist.size();
                    // Without a service the same file checks run, but no playback states are
                    // touched.
                    for (int i = 0; (i < count) && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (activity.cacheService.isInCache(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            // Same rule as the branch above, written as the negated condition: any
                            // failed check clears the cached flag.
                            if (cacheItem.cached) {
                                // See if this uri should be undownloaded.
                                if (!autoDownload || (activity.cacheService == null) ||
                                        (cacheItem.fileName == null) || (cacheItem.fileName.length() <= 0) ||
                                        !(new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists())
                                {
                                    activity.cacheService.setCached(uri, false);
                                    dataChanged = true;
                                }
                            }
                            else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // See if this uri should be autodownloaded.
                                    boolean downloadExists = autoDownload && (activity.cacheService != null) &&
                                            (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                            (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (downloadExists) {
                                        activity.cacheService.setCached(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return dataChanged;
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // The cast matches the Boolean doInBackground returns; a cancelled run never repaints.
            Boolean dataChanged = (Boolean)result;
            if (!isCancelled() && dataChanged) {
                // Rebind the recycler adapter.
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    private CacheSyncTask cacheSyncTask;

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // Selects audio_cache.dat as the active cache, then merges this activity's own cache
            // file into it; the order matters because the merge targets the cache just selected.
            cacheService = (AudioCacheService)((LocalBinder)service).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentCache("audio_cache.dat");
            cacheService.mergeCache("Radio190691_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Called when the service stopped unexpectedly.
            cacheBound = false;
            // Dropped because it cannot be carried out without the cache service.
            pendingTask = null;
        }
    };

    private AudioServiceReceiver audioServiceReceiver;

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Broadcasts from the service arrive here on the main thread, since they come through
            // the LocalBroadcastManager registered in onStart.
            String action = intent.getAction();
            // Every broadcast is ignored while the service plays a different playlist, so another
            // screen's playback never changes these controls.
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev665279.app677809.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev665279.app677809.extra.STATE");
                intent.getIntExtra("com.mivorio.dev665279.app677809.extra.PLAYER_TYPE", 0);
                // The state name is converted with the enum's valueOf, which throws for a null or
                // unknown name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                // A new track is starting: show its text, show the pause button, stop blinking
                // with the time visible, and reset the progress to zero.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    // Stop blinking
                    if (blinkTask != null) {
                        if (timeCurrentView != null) {
                            blinkTask.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                    }
                    // Set progress to 0 and text to 0:00
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    break;
                case Playing:
                    syncPlayerState();
                    updatePlayPauseButtons(true);
                    // Stop blinking
                    if (blinkTask != null) {
                        if (timeCurrentView != null) {
                            blinkTask.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    // Start blinking
                    if (blinkTask != null) {
                        blinkTask.start();
                    }
                    break;
                // onStop clears seekBar, so it is looked up again here before being reset.
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    updatePlayPauseButtons(false);
                    // Stop blinking
                    if (blinkTask != null) {
                        if (timeCurrentView != null) {
                            blinkTask.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                    }
                    // The title is blanked unless it already shows the no_track text, which is
                    // kept.
                    if (statusText != null) {
                        if (!statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                    break;
                default:
                    break;
                }
                // Repaint the list because play/pause state has changed
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev665279.app677809.broadcast.POSITION_CHANGED".equals(action)) {
                // The same position value feeds the seek bar and, formatted by TimeFormatter, the
                // time text.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev665279.app677809.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.mivorio.dev665279.app677809.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev665279.app677809.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // This local shadows the field; the field is read below through Radio190691.this.
                // Non-empty text is blanked while the service is stopped unless the field shows
                // no_track; empty or missing text becomes no_track.
                String statusText = intent.getStringExtra("com.mivorio.dev665279.app677809.extra.NOW_PLAYING_TEXT");
                if ((statusText != null) && (statusText.length() != 0)) {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                        if ((Radio190691.this.statusText != null) && !Radio190691.this.statusText.equals(getString(R.string.no_track))) {
                            statusText = "";
                        }
                    }
                }
                else {
                    statusText = getString(R.string.no_track);
                }
                setTrackTitle(statusText);
            }
            else if ("com.mivorio.dev665279.app677809.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev665279.app677809.broadcast.ERROR".equals(action)) {
                // Service errors are shown in the title area in place of the track text.
                String errorMessage = intent.getStringExtra("com.mivorio.dev665279.app677809.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev665279.app677809.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev665279.app677809.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Local broadcasts stay inside this process; the instance is obtained in onCreate, before
     * onStart registers receivers on it.
     */
    private LocalBroadcastManager broadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * -1 means no color. A real textColor becomes the music_controls background, and
     * backgroundColor is passed on so applyToolbarColor can tint the controls or derive a tint
     * from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int textColor, int backgroundColor)
    {
        if (textColor != -1) {
            toolbarColor = textColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(backgroundColor);
    }

    /**
     * Decides the tint, then derives the accent color from the toolbar theme, then applies the
     * tint to the play, pause and stop images and the title and time texts. Views that are not in
     * the layout are skipped.
     */
    private void applyToolbarColor(int color)
    {
        // -1 asks for a derived tint: the contrast color of the toolbar theme's background. If the
        // theme attribute resolves to 0, toolbarTint keeps its previous value.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int swatch = ThemeUtils.getBackgroundColor(this, toolbarTheme);
                color = ThemeUtils.getContrastColor(swatch);
                // Set text color of all menu items toolbar controls.
                toolbarTint = color;
            }
        }
        else {
            // Set text color of all menu items and toolbar controls.
            toolbarTint = color;
        }
        // Fallback accent in case the theme attribute is missing below.
        accentColor = toolbarTint;

        // Set misc. dependent colors.
        int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            int swatch = ThemeUtils.getBackgroundColor(this, toolbarTheme);
            accentColor = ThemeUtils.getAccentColor(swatch, toolbarTint);
        }

        // Set text color for onscreen controls.
        ImageView view;
        TextView tv;
        view = (ImageView)findViewById(R.id.play);
        if (view != null) {
            // SRC_IN keeps the icon's shape and replaces its color with the tint.
            view.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(toolbarTint);
        }
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(toolbarTint);
        }
        view = (ImageView)findViewById(R.id.stop);
        if (view != null) {
            view.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Order matters: the controls stub and buttons are set up before state is restored, state is
     * restored before the autoplay flags and playlist load are decided, and colors are applied
     * last, when every control view exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio190691_activity_title);

        // Fills the music_controls stub with the radio controls layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID makes the inflated view keep the id from its own layout, so later findViewById
            // lookups use that id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set button click listeners.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Row changes never change the RecyclerView's own size, which lets it skip re-measuring
        // itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only set once; later calls keep the chosen id.
        if (iconResId == -1) {
            iconResId = AppInfo.getDefaultSourceId(this);
        }

        boolean showTrackInfoAfterRestore = false;

        // Restore previous state if there is one.
        if (savedInstanceState != null) {

            // A non-null gettingTrackInfo means a metadata lookup was running before the restart,
            // so the dialog flow will be resumed.
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD7_HTML);
            gettingTrackInfo = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (gettingTrackInfo != null) {
                showTrackInfoAfterRestore = true;
            }

            // Restore info that will be shown after rotating.
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLLY, 0);

            // Set saved status
            statusText = savedInstanceState.getString(KEY_STATUS_STRING);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // refreshProgressActive carries a spinner request over to onCreateOptionsMenu, which
            // starts it once the refresh item exists.
            refreshProgressActive = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);

            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // Only a fresh launch honours AutoPlayTrack; after a restore -1 is used, so rotating
            // does not restart a track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Enable autoplay when the activity is created for the first time, i.e. it was not restored.
        startAutoPlay = (savedInstanceState == null) && !fromNotification;

        // Build a playlist and load it into the view adapter.
        if (!Radio190691_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio190691_track_types, R.array.Radio190691_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // If the user had invoked track info, long expiration time will be ignored.
                long maxAge = ((!showingTrackInfo) && !showTrackInfoAfterRestore) ? (1000L * 60 * 60 * 24) : 0;
                // maxAge is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, in the normal case, and
                // 0 while a track info dialog is being shown or resumed, so a cached playlist
                // older than that is not reused.
                loadPlaylist(maxAge);
            }
            else {
                // A non-expandable playlist is built synchronously from the resource arrays,
                // tagged with this class name as id, and shown immediately.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Radio190691/radio_playlist_18";
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(
                        this,
                        R.array.Radio190691_track_files,
                        R.array.Radio190691_track_titles,
                        R.array.Radio190691_track_descriptions,
                        R.array.Radio190691_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        }
        else {
            // The playlist manager is already processing the playlist.
            if (savedInstanceState == null) {
                // On a fresh launch the expandable flags are recomputed; after a restore they came
                // from the saved state.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio190691_track_types, R.array.Radio190691_track_files);
            }
            // Shows the spinner while the manager is still expanding; PLAYLIST_EXPANDED or ERROR
            // will stop it.
            if (Radio190691_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // The current rotation is stored in lastRotation.
        WindowManager window = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display screen = window.getDefaultDisplay();
        int rotation = 0;
        if (screen != null) {
            rotation = screen.getRotation();
            lastRotation = rotation;
        }
        // Set custom toolbar colors.
        applyToolbarColor(-1);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Save list position for cases that don't call onSaveInstanceState().
        saveListState();
        // Reset on every pause; onRetainCustomNonConfigurationInstance sets it again when a
        // configuration change follows.
        isRetainingInstance = false;
    }

    /**
     * Reverses onStart and stops background work: saves the playlist, cancels cache sync, unbinds,
     * unregisters every receiver and forgets views that may be replaced before the next start.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        // Save playlist if it was expanded and the playlist manager is not writing it now.
        if (playlistExpandable && !Radio190691_PlaylistManager.isSavingOrExpanding(this)) {
            // Only for expandable playlists, and only when the manager is not already saving or
            // expanding, to avoid two writers on the playlist file.
            savePlaylist();
        }

        // Stop cache sync task when hidden.
        if (cacheSyncTask != null) {
            // cancel(true) also interrupts the worker thread; its onPostExecute will not run.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the service.
        if (serviceBound) {
            // Both bind flags are cleared so the next onStart binds again.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // Each receiver is nulled after unregistering because onStart registers only when the
        // field is null.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Clearing the title view makes syncPlayerState rewrite the now-playing text after the
        // next start.
        trackTitleView = null;
        // Let's also unset the references to views because they might no longer exist.
        seekBar = null;
        // The time view is left visible so the blink does not leave it hidden.
        if (blinkTask != null) {
            blinkTask.stop();
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
        // Stop progress spinner (if any)
        stopRefreshSpinner();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        // Cancels a running metadata lookup so its callback does not post a dialog for a destroyed
        // activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data)
    {
        // Only the write-settings screen's result is handled here; every result, this one
        // included, is still forwarded to the superclass.
        switch (reqCode) {
        case REQ_WRITE_SETTINGS:
            // With the permission granted the pending request is resumed through startSetSound,
            // which may then ask for storage permission as the second step.
            if (canWriteSettings()) {
                if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1)) {
                    startSetSound(pendingRingtoneType, pendingTrackIndex);
                }
            }
            else {
                // Reset pending type/index so that the user will not be asked again.
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
            break;
        }
        super.onActivityResult(reqCode, resultCode, data);
    }

    /**
     * The request code is the REQUEST_SET_* type given in startSetSound; only a grant of the first
     * permission sets the sound. Unrelated codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int reqCode, String[] permissions, int[] grantResults)
    {
        switch (reqCode) {
        case REQUEST_SET_RINGTONE:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case REQUEST_SET_NOTIFICATION:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case REQUEST_SET_ALARM:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(reqCode, permissions, grantResults);
            break;
        }
        // Cleared for every code, so a denied or unrelated result also drops the pending request.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Called during a configuration change, after onPause has reset isRetainingInstance.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Indicate that the instance should be retained.
        isRetainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Stream mode is reread on each start.
        streamMode = PodcastPreferences.getStreamMode(this);
        // serviceBindRequested covers the gap until onServiceConnected sets serviceBound.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // The START action with player type 3 is sent only as part of binding;
            // BIND_AUTO_CREATE creates the service if needed.
            Intent intent = new Intent("com.mivorio.dev665279.app677809.audio.action.START", null, Radio190691.this, AudioService.class);
            intent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Receives STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED and
        // ERROR from the audio service.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app677809.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev665279.app677809.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev665279.app677809.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev665279.app677809.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev665279.app677809.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app677809.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev665279.app677809.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Receives the playlist manager's LOADED, NOT_LOADED, SAVED, EXPANDED and ERROR
        // broadcasts.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app677809.Radio190691.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev665279.app677809.Radio190691.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev665279.app677809.Radio190691.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev665279.app677809.Radio190691.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev665279.app677809.Radio190691.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Works only if the service is already bound, e.g. after returning from another screen;
        // otherwise onServiceConnected repeats it.
        syncPlayerState();
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Brings the title, time text and play/pause buttons in line with the service, but only when
     * the service holds this activity's playlist.
     */
    private void syncPlayerState()
    {
        // Set the state of the play/pause buttons and status text
        if ((audioService != null) && isPlaylistPlaying()) {
            if (audioService.hasCurrentTrack()) {
                // Set only while the view reference is null, i.e. for a new instance or after
                // playTrackAt or onStop cleared it, so a title that broadcasts have since changed
                // is not overwritten.
                if (trackTitleView == null) {
                    // Set status text. Do this for the new activity instance.
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPosition = audioService.getPosition();
                // -1 from getPosition means no position, shown as 0:00.
                if (currentPosition != -1) {
                    setTimeText(TimeFormatter.format(currentPosition));
                }
                else {
                    setTimeText("0:00");
                }
                // Starts the once-per-second progress loop; it reschedules itself while the
                // service plays.
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // The pause button is shown only when audio plays from this playlist; otherwise the play
        // button is shown. Exactly one of the two is visible.
        boolean showPause = playing && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and the service's playlist (which may be the
     * same object), saves it under PLAYLIST_MODE in the shared preferences file, and shows the
     * message if one is given.
     */
    private void setShuffleMode(Playlist.PlaylistMode mode, String message)
    {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        // Save the shuffle mode
        SharedPreferences pref = getPrefs();
        if (pref != null) {
            SharedPreferences.Editor edit = pref.edit();
            if (edit != null) {
                edit.putString(TAG_KEY_PLAYLIST_MODE, mode.name());
                // commit writes synchronously, so getShuffleMode sees the new value at once.
                edit.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * The service applies the repeat mode itself; the activity's playlist is updated too and the
     * mode saved under REPEAT_MODE, which the repeat indicator and the playlist loaders read back.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Save the repeat mode.
        SharedPreferences pref = getPrefs();
        if (pref != null) {
            SharedPreferences.Editor edit = pref.edit();
            if (edit != null) {
                edit.putString(TAG_KEY_REPEAT_MODE, mode.name());
                edit.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back presses and outside touches.
     */
    private void showConfirmDialog(String question, DialogInterface.OnClickListener clickHandler,
        DialogInterface.OnCancelListener cancelHandler)
    {
        new AlertDialog.Builder(this).setMessage(question).setPositiveButton(android.R.string.ok, clickHandler)
                .setNegativeButton(android.R.string.cancel, clickHandler).setOnCancelListener(cancelHandler).create().show();
    }

    /**
     * Overridden without calling the superclass.
     */
    @Override
    protected void onUserLeaveHint()
    {
        // Do nothing.
    }

    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);
        // Saved only while a lookup is pending; onCreate treats its presence as a lookup to
        // resume.
        if (gettingTrackInfo != null) {
            state.putParcelable(KEY_GETTING_TRACK_INFO, gettingTrackInfo);
        }
        state.putString(KEY_LAST_BAD7_HTML, lastBadHtml);
        state.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll position is read from the live view only while the info dialog shows;
        // otherwise no scroll key is written and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt(KEY_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        // Save info that will be shown after rotating.
        state.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        state.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        state.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        state.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        state.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        state.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        state.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, refreshProgressActive);
        state.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        state.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        state.putString(KEY_STATUS_STRING, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Always show the 'Share' action in the toolbar.
        if (shareMenuVisible) {
            // The share item is made an always-visible toolbar action with its own icon.
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable playlists. If a spinner was requested before
        // the menu existed, it starts now on the new menu item.
        if (needRefreshAction) {
            // Assign menu item for showing rotation animation.
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Start refresh spinner if we are expanding a playlist now
            if (refreshProgressActive) {
                startRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            // The refresh action was not requested, delete it
            menu.removeItem(R.id.refresh);
        }
        // Finishes through the superclass overload that also receives the inflater.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Options not handled here fall through to the superclass; repeat options count as handled
     * only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
            break;
        case R.id.refresh:
            // Need to save the current list state before proceeding.
            saveListState();
            // The list position was saved just before, so refreshAdapter can scroll back to it
            // when the expanded playlist arrives.
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.share:
            // With a service track: "listening_to" plus the title (unless empty or no_track), then
            // a space and the URI for remote items. Otherwise the playlist's current item is
            // described by buildNowPlayingText.
            String strStatus = "";
            if ((audioService != null) && audioService.hasCurrentTrack()) {
                String title = audioService.getNowPlayingText();
                if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                    strStatus = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if ((currentItem != null) && currentItem.isRemote()) {
                    if (strStatus.length() > 0) {
                        strStatus += " ";
                    }
                    strStatus += currentItem.uri;
                }
            }
            else {
                if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    strStatus = buildNowPlayingText(playlist.getCurrentItem());
                }
            }
            // Empty text, e.g. a non-remote track without a title, is replaced by "listening_to"
            // with the app's name.
            if (strStatus.length() == 0) {
                strStatus = getString(R.string.listening_to, AppInfo.getName(this, iconResId));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, strStatus);
            startActivity(intent);
            handled = true;
            break;
        case R.id.stop:
            if (audioService != null) {
                // Sends the service's own stop action; with no service the item still counts as
                // handled.
                Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio190691.this, audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Builds the share text. With title T, album A and year Y but no artist, the name is "T (A,
     * Y)". Remote items then get " " and their URI appended. Without a title only the URI is used;
     * a null item gives listening_to with an empty name.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String name = "";
        if (item != null) {
            String artist = item.title;
            if ((artist != null) && (artist.length() > 0)) {
                boolean bHasAlbum = (item.album != null) && (item.album.length() > 0);
                boolean bHasArtist = (item.artist != null) && (item.artist.length() > 0);
                boolean bHasGenre = (item.year != null) && (item.year.length() > 0);
                // Album comes first, then artist, then year, joined by ", ". Example: title T,
                // artist R, year Y, no album gives "T (R, Y)"; all three give "T (A, R, Y)".
                if (bHasAlbum || bHasArtist || bHasGenre) {
                    artist += " (";
                    if (bHasAlbum) {
                        artist += item.album;
                        if (bHasArtist) {
                            artist += ", " + item.artist;
                        }
                        if (bHasGenre) {
                            artist += ", " + item.year;
                        }
                    }
                    else if (bHasArtist) {
                        artist += item.artist;
                        if (bHasGenre) {
                            artist += ", " + item.year;
                        }
                    }
                    else if (bHasGenre) {
                        artist += item.year;
                    }
                    artist += ")";
                }
                // Remote items get their URI appended after a space, e.g. "T (A) " followed by the
                // URI.
                if (item.isRemote()) {
                    if (artist.length() > 0) {
                        artist = artist + " " + item.uri;
                    }
                    else {
                        artist = artist + item.uri;
                    }
                }
                name = artist;
            }
            else {
                String filePath = item.uri;
                if ((filePath != null) && (filePath.length() > 0)) {
                    name = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, name);
    }

    /**
     * True when the service's playlist is the same as this activity's, whether or not audio is
     * currently playing; it gates every service broadcast and the prev/next routing.
     */
    private boolean isPlaylistPlaying()
    {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Checks in order: external storage mounted, playlist present, index valid, item not a live
     * stream, and for ringtones a telephony device. Only then is SetRingtoneService started; each
     * failed check shows its own toast.
     */
    private void setSoundFromItem(int index, int type)
    {
        // Ringtone manager requires the external storage.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            // Out-of-range indexes become null and give the could-not-get-item toast.
            AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (item != null) {
                // Live streams cannot be set; ringtones need telephone capabilities.
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                }
                else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else {
                    // The service receives the item, the playlist's folder and the RingtoneManager
                    // type; its outcome comes back as the RINGTONE_SET or ERROR local broadcast.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev665279.app677809.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev665279.app677809.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev665279.app677809.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used in this class are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        String text = "";
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            text = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            text = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            text = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return text;
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // The item id of every entry is the row position, which onContextItemSelected uses to find
        // the track again. Invalid positions give no menu at all.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the item exists; a null item gets a generic
                // header.
                menu.add(TRACK_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone can only be set when the telephony exists
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(REQUEST_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(REQUEST_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(REQUEST_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(TRACK_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // Ignore menu items without a track index.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        // The item id is the track position set in onCreateItemContextMenu; -1 has already been
        // passed to the superclass.
        switch (item.getGroupId()) {
        case REQUEST_SET_RINGTONE:
            if (ringtoneAllowed) {
                // Step one is the write-settings permission on Android 6.0 and later; without it
                // the user is sent to the system screen, and onActivityResult resumes the request.
                if (canWriteSettings()) {
                    startSetSound(REQUEST_SET_RINGTONE, id);
                }
                else {
                    requestWriteSettingsPermission(REQUEST_SET_RINGTONE, id);
                }
            }
            break;
        case REQUEST_SET_NOTIFICATION:
            if (notificationAllowed) {
                if (canWriteSettings()) {
                    startSetSound(REQUEST_SET_NOTIFICATION, id);
                }
                else {
                    requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, id);
                }
            }
            break;
        case REQUEST_SET_ALARM:
            if (alarmAllowed) {
                if (canWriteSettings()) {
                    startSetSound(REQUEST_SET_ALARM, id);
                }
                else {
                    requestWriteSettingsPermission(REQUEST_SET_ALARM, id);
                }
            }
            break;
        case TRACK_GROUP_SHARE:
            if (shareAllowed) {
                Intent intent = null;
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(id);
                    if (selectedItem != null) {
                        String strStatus = buildNowPlayingText(selectedItem);
                        // Falls back to the app-name text when the built text is empty.
                        if (strStatus.length() == 0) {
                            strStatus = getString(R.string.listening_to, AppInfo.getName(this, iconResId));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, strStatus);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;
        // Both play groups start the chosen track in the service.
        case TRACK_GROUP_PLAY:
        case TRACK_GROUP_PLAY_PAUSED:
            playTrackAt(id);
            getEventName();
            getActivityTitleForAnalytics();
            break;
        case TRACK_GROUP_DOWNLOAD:
            if (playlist != null) {
                // Get the item clicked for download.
                AudioItem selectedItem = playlist.getItem(id);
                // Downloads the track and asks the cache service to start playback when caching
                // completes. The callback is a PLAY intent for AudioService carrying the track
                // index, player type, playlist id, manager prefix and title, plus a nested
                // PendingIntent that loads the saved playlist file.
                if ((selectedItem != null) && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                    // Build item data and start playing when caching completes.
                    // Create the callback intent.
                    PendingIntent pending = null;
                    // Fresh request codes keep each PendingIntent distinct; with a repeated code
                    // and an equal intent, the system would return the earlier PendingIntent and
                    // keep its old extras.
                    int requestCode = RequestCodes.next();
                    Playlist serviceList = playlist;
                    String appName = selectedItem.title;
                    Intent localIntent = new Intent("com.mivorio.dev665279.app677809.audio.action.PLAY", null, this, AudioService.class);
                    localIntent.putExtra("com.mivorio.dev665279.app677809.extra.TRACK_INDEX", id);
                    localIntent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYER_TYPE", 3);
                    if (serviceList != null) {
                        localIntent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYLIST_ID", serviceList.id);
                    }
                    localIntent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYLIST_MANAGER_PREFIX", Radio190691_PlaylistManager.getActionPrefix());
                    if ((appName != null) && !appName.isEmpty()) {
                        localIntent.putExtra("com.mivorio.dev665279.app677809.extra.TITLE", appName);
                    }
                    Intent loadIntent = Radio190691_PlaylistManager.createLoadIntent(this, "Radio190691_playlist.json");
                    PendingIntent loadPlaylistIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                    localIntent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYLIST_LOAD_INTENT", loadPlaylistIntent);
                    pending = PendingIntent.getService(this, requestCode, localIntent, 0);
                    if (pending != null) {
                        // Uses the bound cache service when available; otherwise the same request
                        // is sent to AudioCacheService as a DOWNLOAD intent with the autoplay
                        // callback.
                        if (cacheService != null) {
                            cacheService.downloadAndAutoplay(selectedItem.uri, false, true, pending);
                        }
                        else {
                            Intent download = new Intent("com.mivorio.dev665279.app677809.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            download.putExtra("com.mivorio.dev665279.app677809.extra.FROM_URI", selectedItem.uri);
                            download.putExtra("com.mivorio.dev665279.app677809.extra.AUTOPLAY", true);
                            download.putExtra("com.mivorio.dev665279.app677809.extra.AUTOPLAY_INTENT", pending);
                            startService(download);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        case TRACK_GROUP_DOWNLOAD_QUEUED:
            if (playlist != null) {
                // Get the item clicked for download.
                AudioItem selectedItem = playlist.getItem(id);
                // No callback PendingIntent is attached, so the track is only queued.
                if ((selectedItem != null) && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                    // Do not assign callback PendingIntent so that the track will be merely queued for downloading.
                    if (cacheService != null) {
                        cacheService.download(selectedItem.uri);
                    }
                    else {
                        Intent download = new Intent("com.mivorio.dev665279.app677809.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        download.putExtra("com.mivorio.dev665279.app677809.extra.FROM_URI", selectedItem.uri);
                        download.putExtra("com.mivorio.dev665279.app677809.extra.AUTOPLAY", false);
                        startService(download);
                    }
                }
            }
            break;
        // Works only with a bound cache service; there is no intent fallback here.
        case TRACK_GROUP_CACHE_PRIORITY:
            if ((playlist != null) && (cacheService != null)) {
                AudioItem selectedItem = playlist.getItem(id);
                if (selectedItem != null) {
                    cacheService.download(selectedItem.uri);
                }
            }
            break;
        case TRACK_GROUP_CONTROL_PLAY:
            // Acts only on the track the service is currently on from this playlist, sending the
            // service's pause action.
            if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist())
                    && playlist.isCurrentIndex(id))
            {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(audioService.getPauseAction(), null, Radio190691.this, audioService.getClass());
                startService(playIntent);
            }
            break;
        case TRACK_GROUP_CONTROL_STOP:
            // As above, but sends the stop action.
            if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist())
                    && playlist.isCurrentIndex(id))
            {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio190691.this, audioService.getClass());
                startService(stopIntent);
            }
            break;
        // Removes the cached copy, directly or through a DELETE intent to AudioCacheService.
        case TRACK_GROUP_CACHE_DELETE:
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(id);
                if (selectedItem != null) {
                    // Delete the item from cache.
                    if (cacheService != null) {
                        cacheService.removeFromCache(selectedItem.uri);
                    }
                    else {
                        Intent cacheDeleteIntent = new Intent("com.mivorio.dev665279.app677809.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        cacheDeleteIntent.putExtra("com.mivorio.dev665279.app677809.extra.FROM_URI", selectedItem.uri);
                        startService(cacheDeleteIntent);
                    }
                }
            }
            break;
        case TRACK_GROUP_CACHE_CANCEL_DELETE:
        {
            // If the item is the service's current track, playback stops and its cache progress is
            // reset to 0; for other items only the progress is reset, and only with a cache
            // service. The list is repainted only when something changed.
            if ((audioService != null) && (playlist != null)) {
                boolean bTrackStatusChanged = false;
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.stopPlayback();
                    if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(id), 0);
                    }
                    bTrackStatusChanged = true;
                }
                else if (cacheService != null) {
                    cacheService.setProgress(playlist.getUri(id), 0);
                    bTrackStatusChanged = true;
                }
                if (bTrackStatusChanged) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
        break;
        case TRACK_GROUP_TRACK_INFO:
            // Show track info for selected item.
            if (playlist != null) {
                // gettingTrackInfo is set before showDialog because onPrepareDialog reads it to
                // choose the lookup.
                AudioItem selectedItem = playlist.getItem(id);
                if (selectedItem != null) {
                    // Set structure with the item needing track info.
                    gettingTrackInfo = selectedItem;
                    // Now show the dialog.
                    showDialog(DIALOG_OBTAINING_TRACK_INFO);
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onClick(View view)
    {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Plays the playlist's current index, or 0 without a playlist; the service
                // receives the playlist first so the index refers to it.
                intent.putExtra("com.mivorio.dev665279.app677809.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // While the service plays this playlist, prev goes to the service; otherwise only the
            // local cursor moves back and the list is repainted.
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            // Same routing as prev, with a MANUAL advance for the local cursor.
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.next(Playlist.TrackAdvance.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE based on the saved mode and announces the
            // result in a toast.
            if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Cycles the saved mode OFF, ONE_TRACK, ALL_TRACKS, OFF; a missing preference counts
            // as OFF, so the first press selects ONE_TRACK.
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString(TAG_KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
            switch (repeatMode) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            default:
                break;
            }
        }
    }

    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A null TelephonyManager counts as telephony present; only PHONE_TYPE_NONE returns false,
        // which blocks the ringtone entry.
        if ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
            return true;
        }
        return false;
    }

    private static boolean isExternalStorageMounted()
    {
        // Only the fully mounted state counts; read-only and other states return false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Bundle keys for onSaveInstanceState and the restore in onCreate; both sides must use the
     * same names.
     */
    private static final String KEY_LAST_BAD7_HTML = "LastBad7Html";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";

    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_STRING = "StatusText";

    /**
     * Looked up lazily by the setters and cleared in onStop (trackTitleView, seekBar), so stale
     * views from an earlier layout are not written to.
     */
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private SeekBar seekBar;

    private View trackInfoView;
    /**
     * Filled by showTrackInfo, saved across rotation, and read by onPrepareDialog to build the
     * info dialog.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist,
    trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Restored with scrollTo once the dialog's description is laid out.
     */
    int trackInfoScrollY;

    // Track info tasks
    AudioItem gettingTrackInfo;
    /**
     * True from showTrackInfo until the dialog's OK or cancel; it also shortens the playlist cache
     * age in onCreate.
     */
    boolean showingTrackInfo;
    /**
     * The running metadata lookup; cancelled by the progress dialog's cancel and by onDestroy.
     */
    TrackInfoTask infoTask;

    /**
     * Set in onServiceConnected and cleared in onDestroy; most methods check it for null because
     * the binding may not have completed.
     */
    private AudioService audioService;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheService cacheService;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheRequest pendingTask;

    // This holds html page that gave wrong metadata last time.
    volatile String lastBadHtml;

    /**
     * True when the resource arrays call for expansion; decides whether onStop saves and onRestart
     * reloads the playlist.
     */
    private boolean playlistExpandable;

    // Tells whether we should auto play the first track at launch.
    private boolean startAutoPlay;

    // Tells whether the instance is being retained across a configuration change.
    private boolean isRetainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    // This flag is set to true when the refresh spinner could not be started yet
    private boolean refreshProgressActive;
    /**
     * Null until the menu is created, or when the refresh action was removed; startRefreshSpinner
     * then defers the spinner.
     */
    private MenuItem refreshMenuItem;
    /**
     * Keeps the refresh action in the options menu; set for expandable playlists and saved across
     * rotation.
     */
    private boolean needRefreshAction;

    /**
     * May be replaced by the service's instance, a loaded playlist or an expanded one; the adapter
     * is pointed at the new object each time.
     */
    private Playlist playlist;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // Handles playlist manager broadcasts.
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Runs on the main thread as a local broadcast. LOADED and EXPANDED take the playlist
            // from the manager's static holder, apply the saved repeat and shuffle modes, pass it
            // to the service and repaint.
            String action = intent.getAction();
            // wasPlaying is computed before the field is replaced, so it compares the service with
            // the old playlist; a service without a playlist also counts.
            if ("com.mivorio.dev665279.app677809.Radio190691.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Use original repeat and shuffle modes to initialize loaded playlist.
                boolean wasPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeat = Playlist.RepeatMode.valueOf(getPrefs().getString(TAG_KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
                Playlist.PlaylistMode shuffle = getShuffleMode();
                // The manager hands the playlist over through this static holder rather than in
                // the intent.
                Playlist loadedPlaylist = Radio190691_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Repeat and shuffle come from the preferences on every load.
                    playlist.repeatMode = repeat;
                    // Repeat and shuffle always come from the preferences, replacing whatever was
                    // stored with the file.
                    playlist.shuffleMode = shuffle;

                    // Lets the service keep its current track on the new object before the adapter
                    // shows it.
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    // A loaded playlist is saved back through the manager.
                    savePlaylist();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlayerState();
                    // Start blinking while paused.
                    if ((audioService != null) && isPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev665279.app677809.Radio190691.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist: build it from the resource arrays instead.
                expandPlaylist();
            }
            else if ("com.mivorio.dev665279.app677809.Radio190691.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same handling as LOADED except the playlist is not saved here, because
                // expandPlaylist asked the manager to save after expanding, and the spinner is
                // stopped.
                boolean wasPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeat = Playlist.RepeatMode.valueOf(getPrefs().getString(TAG_KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
                Playlist.PlaylistMode shuffle = getShuffleMode();
                Playlist loadedPlaylist = Radio190691_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Stops even when no playlist was delivered.
                stopRefreshSpinner();
            }
            else if ("com.mivorio.dev665279.app677809.Radio190691.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev665279.app677809.Radio190691.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorKey = intent.getStringExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.STATUS");
                if (errorKey != null) {
                    // valueOf throws for an unknown status name; only ERROR_EXPANDING changes the
                    // UI, by stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorKey);
                    switch (status) {
                    case ERROR_EXPANDING:
                        stopRefreshSpinner();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    // Hands a newly loaded playlist to the audio service, keeping the service's current track.
    private void syncServicePlaylist(Playlist loaded)
    {
        // Callers have already stored the loaded playlist in the playlist field. A service
        // playlist that does not match that field is only replaced when it is the same playlist as
        // the loaded one; any other service playlist is left alone.
        if ((audioService != null) && (loaded != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches((Object)playlist)) {
                    if (!servicePlaylist.isSameAs(loaded)) {
                        return;
                    }
                    // The service's own index is kept if it still points at the service's current
                    // item.
                    int index = servicePlaylist.getCurrentIndex();
                    // Otherwise the current item is searched in the loaded playlist, first as an
                    // item and then by URI; no current item gives -1.
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = loaded.indexOf(current);
                            if (index == -1) {
                                index = loaded.indexOfUri(current.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index not found in the loaded playlist leaves its cursor unchanged.
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state into the new object before the service
                // receives it.
                loaded.playerState = audioService.getState();
            }
            audioService.setPlaylist(loaded);
            audioService.playerType = 3;
        }
    }

    // The track info UI.
    private void showTrackInfo(final AudioItem item, final DownloadResult result)
    {
        // Called from a lookup callback; the pending task and item are cleared at once so a state
        // save no longer resumes this lookup. The dialog work is posted to mainHandler because it
        // must run on the main thread.
        infoTask = null;
        gettingTrackInfo = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable()
            {
                public void run()
                {
                    removeDialog(DIALOG_OBTAINING_TRACK_INFO);
                    String shoutcastInfo = "";
                    // Any real result adds the song title and server statistics; an empty result
                    // or null gives the plain item title.
                    if ((result != null) && (result != DownloadResult.empty())) {
                        String eol = System.getProperty("line.separator");
                        // Example: item title "Station" and song title "Song" give "Station", two
                        // line separators, then "Song".
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + eol + eol + result.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status shows online, zero offline; the listener counts and
                        // bitrate follow, one per line.
                        shoutcastInfo += getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcastInfo += eol + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                        shoutcastInfo += eol + getString(R.string.metadata_peak_listeners, result.peakListeners);
                        shoutcastInfo += eol + getString(R.string.metadata_max_listeners, result.maxListeners);
                        shoutcastInfo += eol + getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Before Android 6.0 system settings need no runtime grant, so true is returned.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Stores the request, then asks the user to open the system write-settings screen; the result
     * arrives in onActivityResult under REQ_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int type, int index)
    {
        pendingRingtoneType = type;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.dev665279.app677809"));
                    // The package URI opens the screen directly on this app's entry.
                    startActivityForResult(intent, REQ_WRITE_SETTINGS);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Looks the view up once and keeps it; silently does nothing if the layout lacks it.
     */
    private void setTimeText(String text)
    {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setTrackTitle(String text)
    {
        // The text is stored even when no view exists, so it is saved and restored with the
        // instance state.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private static final String TAG_KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String TAG_KEY_REPEAT_MODE = "REPEAT_MODE";

    private Playlist.PlaylistMode getShuffleMode()
    {
        SharedPreferences pref = getPrefs();
        // A stored name not in the enum makes valueOf throw IllegalArgumentException.
        Playlist.PlaylistMode mode = pref.contains(TAG_KEY_PLAYLIST_MODE) ? Playlist.PlaylistMode.valueOf(pref.getString(TAG_KEY_PLAYLIST_MODE, null)) : null;
        // Without a saved mode: the playlist's mode, else the service's, else SEQUENTIAL.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getPlaylistMode();
            }
            else {
                mode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * One Toast is reused, so a quick second message replaces the first instead of queuing behind
     * it.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0)) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * A named file shared by any code that opens this name; saveListState uses getPreferences, a
     * separate file private to this activity.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev665279.app677809.AudioActivity", Context.MODE_PRIVATE);
    }

    // Repeating task that blinks the current time view.
    private Blinker blinkTask = new Blinker(new Runnable()
    {
        // Each run flips visibility. blinkVisible starts false, so the first run hides the time,
        // the second shows it, and so on.
        @Override
        public void run()
        {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Toggled by each blink run.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so posted runnables run there.
     */
    private final Handler mainHandler = new Handler();

    // This is used to start repeating task to get progress updates.
    private Runnable progressUpdater = new Runnable()
    {
        // Updates the seek bar and time text, then reschedules itself after 1000 ms while the
        // service plays; pausing or stopping ends the loop.
        public void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    int timeCurrent = audioService.getPosition();
                    if (timeCurrent != -1) {
                        seekBar.setProgress(timeCurrent);
                        setTimeText(TimeFormatter.format(timeCurrent));
                    }
                    else {
                        seekBar.setProgress(timeCurrent);
                        setTimeText("0:00");
                    }
                    // The seek bar's message queue is used when it exists, otherwise the time
                    // view's.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int timeCurrent = audioService.getPosition();
                    if (timeCurrent != -1) {
                        setTimeText(TimeFormatter.format(timeCurrent));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Asks the manager to load the saved playlist file unless it is older than maxAge
     * milliseconds; the reply is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent playlistIntent = new Intent("com.mivorio.dev665279.app677809.Radio190691.PlaylistManager.action.LOAD", null, this, Radio190691_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME", "Radio190691_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(playlistIntent);
    }

    /**
     * Builds a playlist with folder, modes and id, stores it in the manager's static holder, and
     * starts the manager with the resource array ids and the file name, asking it to save after
     * expanding. Completion is reported by PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist()
    {
        Intent playlistIntent = new Intent("com.mivorio.dev665279.app677809.Radio190691.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio190691_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Radio190691/radio_playlist_18";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        // Repeat OFF here is replaced by the saved repeat mode when PLAYLIST_EXPANDED is handled.
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // Add type of the class invoking the expansion.
        builder.id = getClass().getName();
        // Must happen before startService so the manager finds it.
        Radio190691_PlaylistManager.setLoadedPlaylist(builder.build());

        playlistIntent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILES_RES_ID", R.array.Radio190691_track_files);
        playlistIntent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio190691_track_titles);
        playlistIntent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio190691_track_descriptions);
        playlistIntent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio190691_track_types);
        playlistIntent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME", "Radio190691_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        // Show the progress spinner while the playlist is being expanded.
        startRefreshSpinner();
    }

    /**
     * With the refresh item present it animates at once; otherwise refreshProgressActive stays
     * true so onCreateOptionsMenu starts it later.
     */
    private void startRefreshSpinner()
    {
        boolean useInternalSpinner = true;
        if (refreshMenuItem != null) {
            RefreshIndicator.start(refreshMenuItem);
            useInternalSpinner = false;
        }
        refreshProgressActive = useInternalSpinner;
    }

    /**
     * Also clears the deferred request, so a menu created later shows no spinner.
     */
    private void stopRefreshSpinner()
    {
        if (refreshMenuItem != null) {
            RefreshIndicator.stop(refreshMenuItem);
        }
        refreshProgressActive = false;
    }

    private void refreshAdapter()
    {
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter; later calls swap the playlist into the existing
        // adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio190691));
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        // Start autoplay only when the service is bound.
        if ((playlist != null) && (audioService != null)) {
            // Same autoplay rule as onServiceConnected, for when the playlist arrives after
            // binding; both flags are cleared after one attempt.
            if (autoPlayTrack >= 0) {
                // Start playing track at specified index.
                boolean playingSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingSamePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                startAutoPlay = false;
            }
            else if (startAutoPlay) {
                boolean playingSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingSamePlaylist)) {
                    playTrackAt(0);
                }
                startAutoPlay = false;
            }
        }
    }

    /**
     * Writes the first fully visible row, the player state and the current track to the activity's
     * private preferences with a synchronous commit.
     */
    private void saveListState()
    {
        if (layoutManager != null) {
            // Remember the index of first visible row.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, e.g. with an empty list, is saved as row 0.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            // Save the index of first visible row so that we can return to it later.
            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor edit = pref.edit();
                if (edit != null) {
                    edit.putInt("listIndex", index);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        // Save current position
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    private void restoreScrollPosition()
    {
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null) {
            // A missing entry scrolls to row 0.
            int index = pref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * -1 means no requested track; set from the launch intent in onCreate.
     */
    private int autoPlayTrack = -1;

    /**
     * Runs when the activity returns from stopped; expandable playlists are refreshed according to
     * the manager's status.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            // Read the playlist status.
            PlaylistStatus state = Radio190691_PlaylistManager.readStatus(this);
            // EXPANDED status expands again from the resource arrays; SAVED reloads the file if it
            // is at most one day old, 1000 * 60 * 60 * 24 ms.
            if (state == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (state == PlaylistStatus.SAVED) {
                loadPlaylist(1000L * 60 * 60 * 24);
            }
        }
    }

    private void savePlaylist()
    {
        // Save playlist in the playlist manager service.
        Intent playlistIntent = new Intent("com.mivorio.dev665279.app677809.Radio190691.PlaylistManager.action.SAVE", null, this, Radio190691_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME", "Radio190691_playlist.json");
        // The manager saves what is in its static holder, so the playlist is placed there before
        // the service starts.
        Radio190691_PlaylistManager.setLoadedPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * Rotation recorded in onCreate; -1 until the display is read.
     */
    private int lastRotation = -1;

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        // Fills the info dialog from the trackInfo fields; each section's heading, divider and
        // text are hidden together when its value is null or empty.
        case DIALOG_TRACK_INFO:
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView tv;
                View headingView, lineView;
                tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // An empty title shows the track_has_no_title text.
                    tv.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog content is laid out;
                        // before layout it would have no height to scroll in.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run()
                                {
                                    // Restore scroll position after rotation.
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
            break;
        case DIALOG_OBTAINING_TRACK_INFO:
            // Chooses the lookup by item kind: live stream, asset, or other URI. Each task reports
            // to showTrackInfo, and the task is kept in infoTask so the dialog's cancel can stop
            // it.
            final AudioItem item = gettingTrackInfo;
            if (item != null) {
                // Check if this is a live stream.
                if (item.type.isLiveStream()) {
                    // This is a stream, so read the streaming server's metadata.
                    if (isNewHtml(item.uri)) {
                        // A stream URL different from lastBadHtml is queried with a Downloader; a
                        // URL equal to it skips the request and shows the plain title.
                        gettingTrackInfo = item;
                        Downloader.DownloadListener receiver = new Downloader.DownloadListener() {
                            public void onResult(DownloadResult result)
                            {
                                showTrackInfo(item, result);
                            }
                        };
                        Downloader downloader = new Downloader(receiver);
                        infoTask = downloader;
                        downloader.execute(item.uri);
                    }
                    else {
                        showTrackInfo(item, DownloadResult.empty());
                    }
                }
                else {
                    gettingTrackInfo = item;
                    Downloader.DownloadListener receiver = new Downloader.DownloadListener() {
                        public void onResult(DownloadResult result)
                        {
                            showTrackInfo(item, result);
                        }
                    };
                    // Assets are opened through the AssetManager because they are not plain files.
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(receiver);
                        infoTask = assetTask;
                        try {
                            String assetName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "Radio190691/radio_playlist_18" and URI "track.mp3"
                            // open "Radio190691/radio_playlist_18/track.mp3".
                            if ((folder != null) && !"".equals(folder)) {
                                assetName = folder + '/' + assetName;
                            }
                            AssetFileDescriptor descriptor = getAssets().openFd(assetName);
                            assetTask.execute(descriptor);
                        }
                        catch (IOException e) {
                            // On a missing asset the lookup is abandoned, the progress dialog
                            // removed and a toast shown.
                            e.printStackTrace();
                            infoTask = null;
                            gettingTrackInfo = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    public void run()
                                    {
                                        removeDialog(DIALOG_OBTAINING_TRACK_INFO);
                                        Toast.makeText(Radio190691.this, R.string.error_no_corresponding_file, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }
                    else {
                        UrlMetadataTask fileTask = new UrlMetadataTask(receiver);
                        infoTask = fileTask;
                        fileTask.execute(item.uri);
                    }
                }
            }
            else {
                // Without a selected item the progress dialog is removed and an error toast shown.
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        public void run()
                        {
                            removeDialog(DIALOG_OBTAINING_TRACK_INFO);
                            Toast.makeText(Radio190691.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
            break;
        }
    }

    /**
     * True for any non-null URL other than the one stored in lastBadHtml; null returns false.
     */
    private boolean isNewHtml(String html)
    {
        if ((html != null) && !html.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id) {
        case DIALOG_OBTAINING_TRACK_INFO:
        {
            ProgressDialog pd = new ProgressDialog(this);
            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            // Cancelling the progress dialog stops the running lookup and forgets its item; with
            // no running task nothing happens.
            pd.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                public void onCancel(DialogInterface dialog)
                {
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        gettingTrackInfo = null;
                        removeDialog(DIALOG_OBTAINING_TRACK_INFO);
                    }
                }
            });
            dialog = pd;
        }
        break;
        case DIALOG_TRACK_INFO:
        {
            // The inflated view is kept in trackInfoView, which onPrepareDialog fills and
            // onSaveInstanceState reads for the scroll position.
            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(
                    trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null)
                )
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // OK and cancel both end the info display, so a later rotation does not
                        // reopen it.
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
        }
        break;
        default:
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }
}
