/*
 * Runs a radio playlist screen. It builds or loads the playlist, shows it in a RecyclerView, and
 * sends play, pause, stop and track choices to a bound AudioService as explicit service intents.
 * onStart binds the service and registers local broadcast receivers, and onStop unbinds and
 * unregisters them; in between, state, position, now-playing and playlist-manager broadcasts
 * update the controls, the title and the rows. Playlists that need expanding are loaded, expanded
 * and saved by Radio190659_PlaylistManager, which hands the list back through its static
 * current-playlist slot and a broadcast. Context-menu entries start track-info lookups shown in
 * two managed dialogs, set a track as a system sound after permission checks, share text, or drive
 * AudioCacheService.
 */
package com.mivorio.dev665279.app677809;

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
import unnamed.TrackInfo;
import unnamed.TrackInfoListener;
import unnamed.TrackInfoTask;
import unnamed.UrlMetadataTask;

public class Radio190659 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener {
    /**
     * True from onServiceConnected until onStop unbinds or the service disconnects. playTrack
     * reads it to decide whether to bind, and onStop reads it to decide whether to unbind.
     */
    private boolean serviceBound = false;
    private boolean cacheServiceBound;
    /**
     * Set as soon as bindService is called, so onStart does not bind a second time while the
     * connection is still pending. onStop clears it together with serviceBound, so the next
     * onStart can bind again.
     */
    private boolean serviceBindRequested = false;
    /**
     * Taken from the LocalBinder's serviceRef in onServiceConnected, so it can be null even after
     * a connection. Callers test it before use. It stays set after onStop unbinds and is cleared
     * only in onDestroy.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    protected RecyclerView recyclerView;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Cancelled and cleared in onStop, so a reconciliation pass that is still running stops at its
     * next isCancelled check.
     */
    private PlaylistCacheSyncTask cacheSyncTask;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Start values only. applyTextColor replaces both, either with the colour that contrasts with
     * the toolbar theme or with the swatch foreground passed in by onToolbarSwatchReady.
     */
    private int textColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    private int toolbarColor;

    /**
     * Gates for the context menu. onCreateItemContextMenu adds the ringtone, notification, alarm
     * and share entries only when the matching flag is true, and onContextItemSelected checks the
     * flag again before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * -1 means not chosen yet. onCreate replaces it with AppInfo.getDefaultSourceId, and
     * AppInfo.getName uses it to build the fallback share text.
     */
    int listTheme = -1;

    /**
     * Holds the context-menu group (1 ringtone, 2 notification, 3 alarm) while a permission step
     * is outstanding. It also serves as the request code for requestPermissions. Each path that
     * ends or abandons the request resets it to -1.
     */
    private int pendingPermissionTrack = -1;

    /**
     * Holds the playlist position chosen for the pending sound request. It reaches setAsRingtone
     * as the track index and is reset to -1 together with pendingPermissionTrack.
     */
    private int pendingRingtoneType = -1;

    /**
     * The last text given to setTrackTitle. It is saved in onSaveInstanceState, and the receiver
     * compares it with the no_track string to decide whether a stop or a late now-playing text
     * blanks the title.
     */
    private String statusText;

    /**
     * Read again from PodcastPreferences on each onStart.
     */
    private StreamMode streamType = StreamMode.STREAM;
    /**
     * True only for a fresh launch that did not come from a notification. The first point that has
     * both the playlist and the service (the connection callback or refreshList) may play track 0,
     * and then clears it.
     */
    private boolean autoPlayOnStart;
    /**
     * Set true when a non-configuration instance is retained and set false again in onPause.
     */
    private boolean retainingInstance;

    private Toast toast = null;

    /**
     * True while the track info dialog (id 2) should be on screen. It is saved across recreation
     * so onPrepareDialog refills the dialog, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;

    /**
     * The track whose info is being fetched behind the progress dialog (id 3). onPrepareDialog
     * reads it to choose a lookup. It is parcelled in onSaveInstanceState, so a restored activity
     * restarts the lookup.
     */
    AudioItem pendingItem;

    /**
     * The lookup in flight. It is cancelled when the progress dialog is cancelled or in onDestroy,
     * and cleared when a result or an error arrives.
     */
    TrackInfoTask trackInfoTask;

    /**
     * These track-info strings back dialog 2. setTrackInfo and the tag listener fill them, and
     * they are saved and restored so a reopened dialog shows the same text.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Vertical offset of the info dialog's ScrollView. onSaveInstanceState reads it from the live
     * view, a posted scrollTo reapplies it, and each new lookup resets it to 0.
     */
    int trackInfoScrollY;

    /**
     * Inflated when dialog 2 is created. onPrepareDialog and onSaveInstanceState use it to find
     * the info views.
     */
    private View trackInfoView;

    /**
     * A URI that isDifferentFromLastBad compares against. A live stream with this exact URI skips
     * the network fetch and shows empty metadata. It is saved under the key LastBad7Html. volatile
     * makes a write from another thread visible to the main thread.
     */
    volatile String lastBadHtml;

    /**
     * Whether the resource arrays describe a list the playlist manager must expand. It chooses
     * between loading through the manager and building the list in place, and it controls whether
     * onRestart reloads and onStop saves.
     */
    private boolean playlistExpandable;

    private boolean infoTextVisible = false;
    /**
     * Each run of this runnable toggles currentTimeView between visible and invisible, which makes
     * the time blink while paused. Code that stops the blinker then forces the view visible, since
     * the blinker may stop on the hidden phase.
     */
    private Blinker blinkHelper = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(infoTextVisible ? View.VISIBLE : View.INVISIBLE);
                infoTextVisible = !infoTextVisible;
            }
        }
    });

    /**
     * The refresh action from the options menu, or null when the menu has none. showRefreshAction
     * and hideRefreshAction animate it through RefreshIndicator.
     */
    private MenuItem refreshMenuItem;

    protected LinearLayoutManager layoutManager;

    /**
     * Created with the activity, so it posts to the main looper. Task callbacks use it to run
     * dialog changes on the UI thread.
     */
    private final Handler handler = new Handler();

    private Playlist playlist;

    /**
     * Records that the refresh spinner was asked for before the menu existed. onCreateOptionsMenu
     * starts the spinner once refreshMenuItem is found. The flag is saved across recreation.
     */
    private boolean progressWhenReady;

    /**
     * Whether the options menu keeps the refresh item. It is set for expandable playlists and is
     * saved across recreation.
     */
    private boolean needRefreshAction;

    private int lastRotation = -1;

    private static boolean enabled = true;
    /**
     * Static, so all instances share one checker. isParentReachable queries it with the key
     * "material".
     */
    private static MivorioActivity.ParentChecker parentReachability = new MivorioActivity.ParentChecker();

    /**
     * Track index from the AutoPlayTrack extra on a fresh launch, -1 otherwise. It is used at most
     * once, by the service connection or by refreshList, whichever first has both a playlist and a
     * service.
     */
    private int autoPlayTrack = -1;

    private CacheRequest pendingCacheTask;

    /**
     * Binding callbacks for AudioService. On connect, the activity and the service agree on one
     * playlist, and any pending autoplay runs.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // serviceRef is read with get(), so audioService may still be null here; the rest of
            // the method tests for that.
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceBound = true;
            // updateNowPlayingUi returns at once unless the service already holds this playlist,
            // so on a first bind this usually changes nothing.
            updateNowPlayingUi();
            // A service that is already paused on this list starts the blinking time, so the pause
            // stays visible after rebinding.
            if (audioService != null && isCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkHelper != null) {
                        blinkHelper.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    // When the service holds an equal list, the activity adopts the service's
                    // instance and points the adapter at it, so both sides share one current index
                    // and one playback state.
                    if (playlist.isSameAs(audioPlaylist)) {
                        playlist = audioPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    // An absent or empty service playlist is replaced with this one, with autoplay
                    // off, so nothing starts yet.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Playback may start only if the service is stopped, or paused on a different
                // list. Example: paused on this same list gives false and leaves the pause alone;
                // stopped gives true.
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
                // An explicit track from the launch intent takes priority over autoPlayOnStart.
                // Both are cleared even when nothing played, so a later rebind does not replay.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Marks the cache service as bound, selects audio_cache.dat as the current cache, then
            // merges this screen's Radio190659_cache.dat.
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.mergeCache("Radio190659_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // pendingCacheTask is dropped together with the bound flag when the cache service goes
            // away.
            cacheServiceBound = false;
            pendingCacheTask = null;
        }
    };

    /**
     * Updates the seek bar (when present) and the time label, and reposts itself 1000 ms later
     * while the service still reports playing. The update after playback stops ends the chain. A
     * position of -1 means none, and the label then reads 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // The next tick is posted on the view being updated, so it runs on the main
                    // thread with that view.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
                return;
            }
            int position = audioService.getPosition();
            if (position != -1) {
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                currentTimeView.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Reconciles the cache entries of the playlist's tracks with the files on disk and the playback state.
     */
    final class PlaylistCacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist and services this task reads and updates from
         * doInBackground, off the main thread.
         */
        Radio190659 activity;
        @Override
        protected Object doInBackground(Object[] params) {
            // Becomes true when any cache entry changes; onPostExecute then redraws the list.
            boolean updateUi = false;
            // Without a playlist or a cache service there is nothing to reconcile, and the result
            // stays false.
            if (activity.playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
            } else {
                // Both settings are read once, so the whole pass uses one consistent view of them.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isDownloadAllowed();
                // With no audio service, only file checks run. A cached entry whose file is gone,
                // or whose cache is disabled, is unmarked. A DOWNLOADED entry becomes cached if
                // its file exists, and otherwise returns to NONE.
                if (activity.audioService == null) {
                    final int count = activity.playlist.size();
                    // isCancelled is checked before each item, so a cancel from onStop ends the
                    // pass early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (!activity.audioCacheService.isInCache(uri)) {
                            continue;
                        }
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                        if (cacheItem.cached) {
                            // A cache file is valid only when caching is enabled and the entry
                            // names a non-empty file that exists at the service's path for it.
                            boolean validCacheFile = cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                    new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                            if (!validCacheFile) {
                                activity.audioCacheService.setCached(uri, false);
                                updateUi = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean validCacheFile = cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                    new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                            if (validCacheFile) {
                                activity.audioCacheService.setCached(uri, true);
                            } else {
                                activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                            }
                            updateUi = true;
                        }
                    }
                } else {
                    // The service's current item is used only when the service holds this list.
                    // Otherwise AudioItem.empty() stands in, and no row counts as current.
                    boolean currentItemOnPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = currentItemOnPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);
                        if (activity.audioCacheService.isInCache(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.cached) {
                                boolean validCacheFile = cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (!validCacheFile) {
                                    activity.audioCacheService.setCached(uri, false);
                                    updateUi = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean validCacheFile = cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (validCacheFile) {
                                    activity.audioCacheService.setCached(uri, true);
                                } else {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                updateUi = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // QUEUED entries start downloading when auto download is allowed and
                            // the item is downloadable and not a live stream. A PLAYING or
                            // STREAMING mark on any row other than the service's current track is
                            // reset to STOPPED.
                            if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                if (!currentItemOnPlaylist || !isCurrentItem) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    updateUi = true;
                                }
                            }
                        }
                        // The current track's entry follows the player: STREAMING or PLAYING while
                        // playing, PAUSED while paused. A stopped player leaves the entry as it
                        // is.
                        if (currentItemOnPlaylist && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                activity.audioCacheService.setState(uri,
                                        activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                updateUi = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                updateUi = true;
                            }
                        }
                    }
                }

            }
            return updateUi;
        }

        @Override
        protected void onPostExecute(Object aBoolean) {
            // Runs on the main thread, where notifyDataSetChanged is allowed. A cancelled task
            // skips the redraw.
            boolean updateUi = (Boolean) aBoolean;
            if (!isCancelled()) {
                if (updateUi && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
        @Override
        protected void onCancelled() {}
    }

    /**
     * Turns AudioService broadcasts into control and list updates. It is registered with the local
     * broadcast manager in onStart and removed in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isCurrentPlaylist()) {
                // This service is not being used for the current playlist
                return;
            }

            if ("com.mivorio.dev665279.app677809.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev665279.app677809.extra.STATE");
                intent.getIntExtra("com.mivorio.dev665279.app677809.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for a name that is not a PlaybackState,
                // and NullPointerException when the extra is missing.
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    case Stopped:
                        // The seek bar is looked up again because onStop clears the reference.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // A stop blanks the title unless the title already reads no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // A pause shows the play button and starts the blinking time instead of
                    // resetting it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    // Shows the upcoming title right away and resets the bar and time to zero
                    // before playback reports a position.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev665279.app677809.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0. The time label is updated even when
                    // there is no seek bar.
                    int position = intent.getIntExtra("com.mivorio.dev665279.app677809.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev665279.app677809.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev665279.app677809.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev665279.app677809.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track. A non-empty text that arrives while the
                // service is stopped becomes an empty title, unless the title already reads
                // no_track.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev665279.app677809.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev665279.app677809.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; without a message, nothing changes.
                String message = intent.getStringExtra("com.mivorio.dev665279.app677809.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev665279.app677809.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev665279.app677809.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the results of Radio190659_PlaylistManager, which leaves the list in its static
     * current-playlist slot and announces it with these broadcasts.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev665279.app677809.Radio190659.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the list is swapped. The service receives the new list only if it
                // has none or holds one equal to the old list, so a service busy with another list
                // keeps it.
                boolean pushToService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The saved repeat and shuffle preferences override the modes carried by the
                // loaded list.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPlayerPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.PlaylistMode playlistMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio190659_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // A list that has just loaded is saved straight back through the manager.
                    savePlaylist();
                    if (pushToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    if (audioService != null && isCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                        }
                    }
                }

            } else if ("com.mivorio.dev665279.app677809.Radio190659.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding the list from the resource arrays.
                expandPlaylist();

            } else if ("com.mivorio.dev665279.app677809.Radio190659.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean pushToService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPlayerPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.PlaylistMode playlistMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio190659_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (pushToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops after an expansion, whether or not a list came back.
                hideRefreshAction();

            } else if ("com.mivorio.dev665279.app677809.Radio190659.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev665279.app677809.Radio190659.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for a string that is not a PlaylistStatus name. Only
                    // ERROR_EXPANDING stops the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio190659_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio190659_activity_title);
        // The stub is pointed at radio_controls before inflating. NO_ID leaves the inflated root
        // with the id from its own layout.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // Each button is looked up only if not already held, and this activity handles its clicks
        // in onClick.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (listTheme == -1) {
            listTheme = AppInfo.getDefaultSourceId(this);
        }
        boolean fetchingTrackInfo;
        // When restoring, a pending lookup (pendingItem) counts as fetching even if the dialog
        // flag was false. That later changes the max age passed to loadPlaylist.
        if (savedInstanceState != null) {
            fetchingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = fetchingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                fetchingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            fetchingTrackInfo = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // AutoPlayTrack is read only on a fresh launch; a restored activity gets -1.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // A notification launch or a restored activity does not start track 0.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;
        // When the manager is idle, an expandable list is loaded with a max age of 86400000 ms (24
        // hours), or 0 if an info dialog is showing or being fetched. A fixed list is built at
        // once from the resource arrays under Radio190659/radio_playlist_4, with repeat off and
        // the saved shuffle mode.
        if (!Radio190659_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio190659_track_types,
                    R.array.Radio190659_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !fetchingTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.folder = "Radio190659/radio_playlist_4";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.addTracks(this,
                        R.array.Radio190659_track_files,
                        R.array.Radio190659_track_titles,
                        R.array.Radio190659_track_descriptions,
                        R.array.Radio190659_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // While the manager is busy, the flags are recomputed only on a fresh launch and the
            // spinner shows during an expansion. The list itself arrives later through
            // PlaylistManagerReceiver.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio190659_track_types,
                        R.array.Radio190659_track_files);
            }
            if (Radio190659_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Hardware volume keys change music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }
        // Passing -1 makes applyTextColor derive the colour from the toolbar theme.
        applyTextColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Id 2 is the track-info dialog and id 3 is the indeterminate progress dialog shown during
        // a lookup. Both are managed, so showDialog reuses an instance until removeDialog discards
        // it.
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Clearing the flag stops onSaveInstanceState and onPrepareDialog
                                // from treating the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the task and drops pendingItem.
                        // removeDialog makes the next showDialog(3) build a new dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills dialog 2 from the trackInfo fields. Each optional section (artist, album, year,
        // shoutcast, description) shows its heading, line and text only when its text is
        // non-empty, so empty tags leave no bare headings.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title falls back to track_has_no_title.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the dialog has been laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Preparing dialog 3 starts the lookup. Live streams fetch stream metadata with
            // Downloader, asset tracks read tags from the asset file, and other tracks read tags
            // from their URI.
            final AudioItem item = pendingItem;
            if (item == null) {
                // With no item to look up, removal is posted to the handler so it runs after this
                // prepare call returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                return;
            }
            if (item.type.isLiveStream()) {
                // A live stream whose URI equals lastBadHtml, or a null URI, skips the fetch and
                // shows empty metadata at once.
                if (isDifferentFromLastBad(item.uri)) {
                    pendingItem = item;
                    Downloader metadataTask = new Downloader(new Downloader.DownloadListener() {
                        @Override
                        public void onResult(DownloadResult metadata) {
                            // showTrackInfo posts the dialog swap to the handler, so it runs on
                            // the main thread.
                            showTrackInfo(item, metadata);
                        }
                    });
                    trackInfoTask = metadataTask;
                    metadataTask.execute(new String[] {item.uri});
                    return;
                }
                showTrackInfo(item, DownloadResult.empty());
                return;
            }
            pendingItem = item;
            TrackInfoListener infoListener = new TrackInfoListener() {
                @Override
                public void onTrackInfo(TrackInfo info) {
                    // Heard on the main thread. setTrackInfo blanks artist, album and year, so
                    // the tags are set after it.
                    trackInfoTask = null;
                    pendingItem = null;
                    removeDialog(3);
                    setTrackInfo(item, null);
                    if (info != null) {
                        trackInfoArtist = info.artist;
                        trackInfoAlbum = info.album;
                        trackInfoYear = info.year;
                    }
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            };
            if (item.isAsset()) {
                AssetMetadataTask assetTask = new AssetMetadataTask(infoListener);
                trackInfoTask = assetTask;
                try {
                    String fileName = item.uri;
                    String folder = playlist != null ? playlist.folder : null;
                    // Assets sit under the playlist folder when one is set. Example: folder radio
                    // and file a.mp3 give radio/a.mp3. A null or empty folder uses the file name
                    // alone.
                    String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                    assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
                } catch (IOException e) {
                    e.printStackTrace();
                    trackInfoTask = null;
                    pendingItem = null;
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                setTrackInfo(item, null);
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        });
                    }
                }
                return;
            }
            UrlMetadataTask remoteTask = new UrlMetadataTask(infoListener);
            trackInfoTask = remoteTask;
            remoteTask.execute(new String[] {item.uri});
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // With sharing on, the share item is pinned to the toolbar with its icon; otherwise it is
        // removed from the menu.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only when needRefreshAction is set. A spinner requested earlier
        // starts now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // This entry only shows the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshList can scroll back
                // once the new list arrives.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat entries count as handled only when a playlist exists; otherwise they go
                // on to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share:
                // The share text uses the service's now-playing title, followed by a space and the
                // URI for a remote current item. Without a service track, the playlist's current
                // item is described by buildNowPlayingText. Empty text falls back to listening_to
                // with the app name.
                String shareText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                String text = shareText.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getName(this, listTheme)) : shareText;
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                // Shuffle entries save the mode but report unhandled, so the superclass also
                // receives them.
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getStreamMode(this);
        // BIND_AUTO_CREATE creates AudioService if needed. The START action and player type 3
        // travel in the bind intent.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev665279.app677809.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null, and onStop unregisters it and
        // nulls the field, so registration follows the start and stop cycle.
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
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app677809.Radio190659.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev665279.app677809.Radio190659.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev665279.app677809.Radio190659.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev665279.app677809.Radio190659.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev665279.app677809.Radio190659.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Refreshes the controls if the service is already bound; otherwise onServiceConnected
        // does so after binding.
        updateNowPlayingUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable lists, the manager's last status decides the action. EXPANDED expands
        // again, SAVED reloads with an 86400000 ms (24 hour) max age, and any other status does
        // nothing.
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Radio190659_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The first fully visible row is saved on each pause, so refreshList can scroll back to
        // it.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // pendingItem is saved only while a lookup runs. After recreation, its presence makes
        // onCreate treat info as being fetched.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog. If the info dialog is not open, no
        // offset is written, and it restores as 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable list is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Radio190659_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding only when bound, then clearing both flags, lets the next onStart bind again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropping these references makes the next use look the views up again. For
        // trackTitleView, that also lets updateNowPlayingUi set the title.
        trackTitleView = null;
        seekBar = null;
        if (blinkHelper != null) {
            blinkHelper.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // The lookup is cancelled and the service reference dropped before the activity is
        // destroyed.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A background of -1 means no swatch colour, so the controls keep their background while
        // the text colour is still applied.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyTextColor(foregroundColor);
    }

    private void applyTextColor(int color) {
        // With -1, textColor becomes the contrast colour of the toolbar theme's background. If the
        // theme attribute does not resolve, it keeps its previous value.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getContrastColor(ThemeUtils.getBackgroundColor(this, toolbarTheme));
            }
        } else {
            textColor = color;
        }
        // secondaryColor starts as textColor and becomes the accent for the toolbar background
        // when the theme resolves.
        secondaryColor = textColor;
        int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getBackgroundColor(this, toolbarTheme), textColor);
        }
        // SRC_IN keeps each icon's shape and replaces its colour, so play, pause and stop take the
        // text colour, as do the title and time.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(textColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(textColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Builds the title, followed by any of album, artist and year, comma-separated in parentheses
     * and skipping empty parts. A remote item also gets its URI after a space. With no title, the
     * URI alone is used. The result is always wrapped in listening_to. Example: title Song, no
     * album, artist Ann, year 1999 gives Song (Ann, 1999).
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String trackName = item.title;
            String trackUri = item.uri;
            if (trackName != null && trackName.length() > 0) {
                boolean appendUri = item.isRemote();
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                StringBuilder versionTextBuilder = new StringBuilder().append(trackName);
                if (haveAlbum || haveArtist || haveYear) {
                    versionTextBuilder.append(" (");
                    if (haveAlbum) {
                        versionTextBuilder.append(album);
                        if (haveArtist) {
                            versionTextBuilder.append(", ").append(artist);
                        }
                        if (haveYear) {
                            versionTextBuilder.append(", ").append(year);
                        }
                    } else if (haveArtist) {
                        versionTextBuilder.append(artist);
                        if (haveYear) {
                            versionTextBuilder.append(", ").append(year);
                        }
                    } else if (haveYear) {
                        versionTextBuilder.append(year);
                    }
                    versionTextBuilder.append(")");
                }
                text = versionTextBuilder.toString();
                if (appendUri) {
                    text = (text.length() > 0 ? text + " " : text) + trackUri;
                }
            } else if (trackUri != null && trackUri.length() > 0) {
                text = trackUri;
            }
        }
        text = getString(R.string.listening_to, text);
        return text;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the context-menu group that setSoundWithPermission passed on (1, 2
        // or 3), and it picks the ringtone type; the track comes from pendingRingtoneType. Both
        // pending fields are cleared for every request code, granted or not.
        switch (requestCode) {
            case 1 :
                // Ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2 :
                // Notification sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3 :
                // Alarm
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default :
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionTrack = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Setting a sound needs WRITE_EXTERNAL_STORAGE. permissionId is the group (1 ringtone, 2
     * notification, 3 alarm) and doubles as the request code; trackIndex is kept in
     * pendingRingtoneType. If permission is granted, the sound is set at once. If a rationale is
     * due, a confirm dialog asks first. Otherwise the system prompt opens directly.
     */
    private void setSoundWithPermission(int permissionId, int trackIndex) {
        pendingPermissionTrack = permissionId;
        pendingRingtoneType = trackIndex;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE :
                                // The request code is the stored group, so
                                // onRequestPermissionsResult can map it back to a ringtone type.
                                ActivityCompat.requestPermissions(Radio190659.this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionTrack);
                                break;
                            default :
                                // Cancel clears the pending request, just as dismissing the dialog
                                // does.
                                pendingPermissionTrack = -1;
                                pendingRingtoneType = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionTrack = -1;
                        pendingRingtoneType = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionId);
            }
        } else {
            switch (permissionId) {
                case 1 : setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE); break;
                case 2 : setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3 : setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM); break;
                default : break;
            }
            pendingPermissionTrack = -1;
            pendingRingtoneType = -1;
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Invalid positions get no menu. Each entry's group id selects the action and its item id
        // carries the list position, which onContextItemSelected reads back.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also requires telephony, the same test setAsRingtone applies.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    private boolean canWriteSettings() {
        // From API 23 (M), writing system settings needs the user's grant on a system screen;
        // earlier versions return true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Stores the group and track, then, once the user agrees, opens the system write-settings
     * screen for this package with request code 50. onActivityResult carries on from there.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        pendingPermissionTrack = ringtoneType;
        pendingRingtoneType = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI opens this app's own entry on that screen.
                        intent.setData(Uri.parse("package:com.mivorio.dev665279.app677809"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermissionTrack = -1;
                        pendingRingtoneType = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionTrack = -1;
                pendingRingtoneType = -1;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50 :
                // Write Settings permission (API 23)
                if (canWriteSettings()) {
                    // Back from the settings screen with the grant, the stored group and track go
                    // on to the storage permission step. Without the grant, both are cleared.
                    if (pendingPermissionTrack != -1 && pendingRingtoneType != -1) {
                        setSoundWithPermission(pendingPermissionTrack, pendingRingtoneType);
                    }
                } else {
                    pendingPermissionTrack = -1;
                    pendingRingtoneType = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is created lazily and reused with new text. Null or empty messages are
            // ignored.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setAsRingtone(int trackIndex, int ringtoneType) {
        // Checks run in order: storage mounted, playlist present, valid item, not live, then
        // telephony, which is needed only for TYPE_RINGTONE. Each failure shows a toast and stops.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                // The work itself is passed to SetRingtoneService with the item, the playlist
                // folder and the type. SetRingtoneReceiver listens for its RINGTONE_SET and ERROR
                // actions.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev665279.app677809.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev665279.app677809.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev665279.app677809.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Handles the entries of the track context menu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the list position. -1 means there is none, and the item goes to the
        // superclass.
        int position = item.getItemId() != -1 ? item.getItemId() : -1;
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 6 :
                // Track info
                AudioItem audioItem = playlist != null ? playlist.getItem(position) : null;
                if (audioItem != null) {
                    // Storing pendingItem and then showing dialog 3 starts the lookup in
                    // onPrepareDialog.
                    pendingItem = audioItem;
                    showDialog(3);
                }
                return true;
            case 4 :
                // Share
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            String text = buildNowPlayingText(selectedItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getName(this, listTheme));
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 1 :
                // Ringtone
                if (ringtoneEnabled) {
                    // Setting a sound first needs the write-settings grant, then the storage
                    // permission. Each step stores the group and track so the flow can resume
                    // after the system screen or prompt.
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2 :
                // Notification sound
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3 :
                // Alarm sound
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 14 :
            case 15 :
                // Play
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16 :
                // Pause
                if (audioService != null) {
                    // Pause and stop act only when the service holds this list and the row is its
                    // current track. Other rows are ignored.
                    if (playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                }
                break;
            case 17 :
                // Stop
                if (audioService != null) {
                    if (playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                }
                break;
            case 18 :
                // Reset playback
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // The service is reset only when it holds this list and the track is playable.
                    // The cached progress is reset either way when the cache service is bound.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        changed = true;
                    }
                    // Rows are redrawn only when the service or the cached progress actually
                    // changed.
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 12 :
                // Download to cache
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // Without a bound cache service, a DOWNLOAD service intent is sent with
                        // autoplay off; otherwise the bound service downloads directly.
                        if (audioCacheService == null) {
                            Intent cacheIntent = new Intent("com.mivorio.dev665279.app677809.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev665279.app677809.extra.FROM_URI", selectedItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev665279.app677809.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        } else {
                            audioCacheService.download(selectedItem.uri);
                        }
                    }
                }
                break;
            case 11 :
                // Download to cache, then play
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // Builds a PLAY intent for AudioService carrying the row index, player
                        // type 3, the playlist id, the manager's action prefix, the title and a
                        // pending LOAD intent for the saved playlist. It is wrapped in a
                        // PendingIntent and passed to the cache service with the download request.
                        int playRequestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = selectedItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev665279.app677809.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev665279.app677809.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio190659_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev665279.app677809.extra.TITLE", title);
                        }
                        // Each PendingIntent gets its own request code from RequestCodes.next.
                        Intent loadIntent = Radio190659_PlaylistManager.createLoadIntent(this, "Radio190659_playlist.json");
                        playIntent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent precacheIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                        if (precacheIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadAndAutoplay(selectedItem.uri, false, true, precacheIntent);
                            } else {
                                Intent precacheServiceIntent = new Intent("com.mivorio.dev665279.app677809.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                precacheServiceIntent.putExtra("com.mivorio.dev665279.app677809.extra.FROM_URI", selectedItem.uri);
                                precacheServiceIntent.putExtra("com.mivorio.dev665279.app677809.extra.AUTOPLAY", true);
                                precacheServiceIntent.putExtra("com.mivorio.dev665279.app677809.extra.AUTOPLAY_INTENT", precacheIntent);
                                startService(precacheServiceIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 13 :
                // Cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            case 19 :
                // Delete from cache
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        // As with downloads, an unbound cache service receives a DELETE service
                        // intent, and a bound one removes the entry directly.
                        if (audioCacheService == null) {
                            Intent cacheIntent = new Intent("com.mivorio.dev665279.app677809.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev665279.app677809.extra.FROM_URI", selectedItem.uri);
                            startService(cacheIntent);
                        } else {
                            audioCacheService.removeFromCache(selectedItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.play :
                if (audioService != null) {
                    // Play hands this list to the service and plays the list's current index, or 0
                    // when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev665279.app677809.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause :
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop :
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev :
                // When the service holds this list, previous and next are sent to the service.
                // Otherwise only the local index moves and the rows redraw.
                if (isCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next :
                if (isCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.TrackAdvance.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle :
                // Toggles between sequential and shuffle, starting from the saved mode, and shows
                // a toast naming the new state.
                if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat :
                // Cycles off, one track, all tracks, then off again, starting from the saved
                // preference. A toast names each new mode.
                switch (Playlist.RepeatMode.valueOf(getPlayerPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))) {
                    case OFF :
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK :
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS :
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default :
                        break;
                }
                break;
        }
    }

    /**
     * Marks trackIndex as current. If the adapter has an item there and a service reference
     * exists, it gives the service this list and sends a PLAY intent for that index. If the
     * connection flag is false, the same intent is used to bind, so onServiceConnected refreshes
     * the UI; otherwise the UI is refreshed now.
     */
    private void playTrack(int trackIndex) {
        int currentTrack = trackIndex;
        if (playlist != null) {
            playlist.setCurrentIndex(currentTrack);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(currentTrack) : null;
        if (item == null || audioService == null) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev665279.app677809.extra.TRACK_INDEX", currentTrack);
        startService(intent);
        // Dropping trackTitleView makes updateNowPlayingUi write the new title, because it sets
        // the title only when that reference is null.
        trackTitleView = null;
        if (!serviceBound) {
            serviceBindRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateNowPlayingUi();
        }
    }

    /**
     * Asks the playlist manager to load Radio190659_playlist.json, with maxAgeMillis in the
     * MAX_AGE_MILLISECS extra. PlaylistManagerReceiver handles the PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED reply.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev665279.app677809.Radio190659.PlaylistManager.action.LOAD", null,
                this, Radio190659_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME", "Radio190659_playlist.json");
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev665279.app677809.Radio190659.PlaylistManager.action.SAVE", null,
                this, Radio190659_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME", "Radio190659_playlist.json");
        // The list to save goes into the manager's static slot before the SAVE intent starts, not
        // inside the intent.
        Radio190659_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Called from the Downloader callback. The task fields are cleared at once, and the dialog
     * swap is posted to the main thread, where dialog 3 is removed before dialog 2 is shown.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult metadata) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    private void setTrackInfo(AudioItem item, DownloadResult metadata) {
        String shoutcastText;
        // DownloadResult.empty() is compared by identity, so only that exact instance counts as
        // "no metadata". A stream title turns the heading into the item title, two line
        // separators, then the stream title. A status other than 0 counts as online.
        if (metadata != null && metadata != DownloadResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
            // The shoutcast block has five lines: online or offline status, current and unique
            // listeners, peak, maximum, then bitrate.
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are left empty here; only the tag listener fills them.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Applies the mode to the service, the local list and the REPEAT_MODE preference, which
     * playlist loads and the repeat button read back. commit writes synchronously. A toast appears
     * only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences sp = getPlayerPreferences();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track selected when the
     * playlists match.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new list. When the service has no list, the new
        // one is set directly.
        if (audioService == null || newPlaylist == null) {
            return;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.prepare();
            // matches is tested against the field playlist, which both callers have just set to
            // newPlaylist. A service list that neither matches nor equals the new list stays on
            // the service unchanged.
            if (!servicePlaylist.matches((Object) playlist)) {
                if (!servicePlaylist.isSameAs(newPlaylist)) {
                    return;
                }
                int index = servicePlaylist.getCurrentIndex();
                // The service's stored index is kept if it still points at the service's current
                // item. Otherwise the item is searched in the new list, first with indexOf and
                // then by URI. Example: if neither search finds it, the index is -1, isValidIndex
                // rejects it, and the new list's index stays as it was.
                if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        index = newPlaylist.indexOf(currentItem);
                        if (index == -1) {
                            index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    } else {
                        index = -1;
                    }
                }
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            // The new list takes over the service's playback state before it is handed to the
            // service.
            newPlaylist.playerState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 3;
    }

    private Playlist.PlaylistMode getPlaylistMode() {
        SharedPreferences prefs = getPlayerPreferences();
        // A saved PLAYLIST_MODE wins. Without one, the local list's mode is used, then the
        // service's, then SEQUENTIAL. valueOf throws if the saved text is not a mode name.
        Playlist.PlaylistMode mode = prefs.contains("PLAYLIST_MODE") ? Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", null)) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getPlaylistMode();
            } else {
                mode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Applies the shuffle mode to the local list and to whichever list the service holds, then
     * stores it under PLAYLIST_MODE and shows the message if there is one.
     */
    private void setPlaylistMode(Playlist.PlaylistMode playlistMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
        }
        Playlist mPlaylist = null;
        if (audioService != null) {
            mPlaylist = audioService.getPlaylist();
        }
        if (mPlaylist != null) {
            mPlaylist.shuffleMode = playlistMode;
        }
        SharedPreferences sp = getPlayerPreferences();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Determines whether this activity's playlist is the one loaded in the audio service.
     * @return true if the playlist matches the service's playlist, false otherwise.
     */
    private boolean isCurrentPlaylist() {
        // The receiver and the control updates test this, so a service busy with another list does
        // not change this screen.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Update UI controls
     */
    private void updateNowPlayingUi() {
        // Acts only when the service holds this list. The title is set only while trackTitleView
        // is null; since setTrackTitle caches the view, later titles come from broadcasts. The
        // time shows the position or 0:00, and during playback the one-second progressUpdater is
        // started.
        if (audioService == null || !isCurrentPlaylist()) {
            return;
        }
        if (audioService.hasCurrentTrack()) {
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            final int position = audioService.getPosition();
            setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
            if (audioService.isPlaying() && currentTimeView != null) {
                currentTimeView.postDelayed(progressUpdater, 1000L);
            }
        } else {
            setCurrentTimeText("0:00");
        }
        updatePlayPauseButtons(audioService.isPlaying());
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Playing counts only for this list, so a service playing another list leaves the play
        // button showing here. Exactly one of play and pause is visible.
        isPlaying = isPlaying && isCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setCurrentTimeText(String timeText) {
        // The time view is looked up on first use and after it is needed again; a missing view
        // makes this a no-op.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so onSaveInstanceState still saves
        // the latest title.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int stringResId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE :  stringResId = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION :  stringResId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM :  stringResId = R.string.alarm_sound; break;
            // Only these three ringtone types are valid. Passing a permission request code such
            // as 3 throws.
            default : throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringResId);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // One listener serves both OK and Cancel; callers tell them apart by the which argument.
        builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    private static String getAnalyticsEventName() {
        // Yields the string radio_event.
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Places a list carrying only the folder, source, modes and id in the manager's slot; no
     * tracks are added here. The EXPAND intent carries the resource array ids, the file name and
     * SAVE_AFTER_EXPANDING. The spinner starts now and stops on PLAYLIST_EXPANDED or
     * ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev665279.app677809.Radio190659.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio190659_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.folder = "Radio190659/radio_playlist_4";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.id = getClass().getName();
        Radio190659_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILES_RES_ID", R.array.Radio190659_track_files);
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio190659_track_titles);
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio190659_track_descriptions);
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio190659_track_types);
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME", "Radio190659_playlist.json");
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use, and otherwise gives the existing adapter the new list.
     * Then it scrolls to the saved row.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio190659));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        // Play the selected track, if needed
        if (playlist == null || audioService == null) {
            return;
        }
        if (autoPlayTrack >= 0) {
            boolean currentOnPlaylist = playlist.isSameAs(audioService.getPlaylist());
            // && binds tighter than ||, so this reads isStopped() || (isPaused() &&
            // !currentOnPlaylist). A paused service that already holds this list is therefore not
            // restarted.
            if (audioService.isStopped() || audioService.isPaused() && !currentOnPlaylist) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else {
            // With no explicit track and no launch autoplay, nothing plays and the flags stay as
            // they are.
            if (!autoPlayOnStart) {
                return;
            }
            boolean currentOnPlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !currentOnPlaylist) {
                playTrack(0);
            }
        }
        // Reached after either autoplay branch, so launch autoplay runs at most once.
        autoPlayOnStart = false;
    }

    private SharedPreferences getPlayerPreferences() {
        // A named preferences file, so the repeat and shuffle choices stored here are shared with
        // any code that opens the same name.
        return getSharedPreferences("com.mivorio.dev665279.app677809.AudioActivity", MODE_PRIVATE);
    }

    private void restoreListPosition() {
        // getPreferences is keyed to this activity class. A missing listIndex scrolls to row 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int topIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(topIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }
        // NO_POSITION means no row is fully visible, and the position then falls back to the first
        // row. The playback state and current index are stored next to the scroll position.
        int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (topIndex == RecyclerView.NO_POSITION) {
            topIndex = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", topIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    private void showRefreshAction() {
        // If the menu item does not exist yet, progressWhenReady stays true, so
        // onCreateOptionsMenu starts the spinner later.
        progressWhenReady = true;
        if (refreshMenuItem != null) {
            RefreshIndicator.start(refreshMenuItem);
            progressWhenReady = false;
        }
    }

    private void hideRefreshAction() {
        // Also clears a pending start request, so a menu built later does not spin.
        progressWhenReady = false;
        if (refreshMenuItem != null) {
            RefreshIndicator.stop(refreshMenuItem);
        }
    }

    private boolean isDifferentFromLastBad(String currentUri) {
        // A null URI counts as not different, so a live stream with no URI skips the fetch.
        return currentUri != null && !currentUri.equals(lastBadHtml);
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Without a TelephonyManager the device is treated as having telephony. Otherwise any
        // phone type except PHONE_TYPE_NONE counts.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // Only a fully mounted state counts; a read-only mount reports a different state string
        // and fails this test.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

}
