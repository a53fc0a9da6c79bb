/*
 * Shows a radio playlist in a RecyclerView with play, pause, stop, previous and next controls, and
 * hands playback to a bound AudioService. The playlist is either built straight from resource
 * arrays or loaded, expanded and saved by Radio190658_PlaylistManager through intents, and the
 * results come back as local broadcasts to PlaylistManagerReceiver. Playback state comes back the
 * same way through AudioServiceReceiver, which updates the title, elapsed time, buttons and
 * blinking. The playlist field, audioService and cacheService are the state these paths share.
 * Receivers are registered in onStart and unregistered in onStop, and row context menus drive
 * sound setting, sharing, track info dialogs and cache actions.
 */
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
 * AudioListAdapter is built in refreshPlaylistView with this activity as both its click and its
 * context-menu listener, so row taps arrive in onItemClick and menu building in
 * onCreateItemContextMenu; the control buttons report to onClick.
 */
public class Radio190658 extends MivorioActivity
        implements View.OnClickListener, AudioListAdapter.OnItemClickListener,
        AudioListAdapter.OnItemContextMenuListener {
    /**
     * Delay before the first progressUpdater run posted by updatePlaybackViews; after that,
     * progressUpdater reposts itself with its own literal 1000 ms.
     */
    private static final int ETCH_DELAY_MILLISECS = 1000;
    /**
     * The same file name goes to the playlist manager for LOAD, SAVE and EXPAND and into
     * createLoadIntent, so all of these refer to one saved playlist; changing it in one place
     * alone would split them.
     */
    private static final String PLAYLIST_FILENAME = "Radio190658_playlist.json";
    /**
     * Made the current cache when the cache service connects, after which the activity-specific
     * cache file is merged into it.
     */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";

    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog: the getting-info dialog
     * starts the fetch when prepared, and the track info dialog shows what the fetch stored.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it, while the
     * storage permission requests use codes 1 to 3 in onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    private static boolean enabledByDefault = true;
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable passes it
     * this activity and the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Set from onToolbarSwatchReady when a real swatch color arrives and used as the background of
     * the controls layout.
     */
    private int toolbarColor;

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService; both
     * branches return without touching the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev665279.app677809.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }

            if ("com.mivorio.dev665279.app677809.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }

    /**
     * Receives the outcome of LOAD, EXPAND and SAVE requests sent to the playlist manager, and
     * adopts the manager's current playlist as this activity's playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev665279.app677809.Radio190658.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, because isSameAs must compare
                // the service's list with the old local one; it is true when the service has no
                // playlist yet or is already on ours.
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // The repeat mode is stored by setRepeatMode as an enum name, so valueOf gets back
                // the same constant; with nothing stored it falls back to OFF.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.PlaylistMode playbackMode = getPlaybackMode();

                // The manager shares the loaded playlist through a static holder rather than the
                // intent; a null result leaves the current playlist and view unchanged.
                Playlist loadedPlaylist = Radio190658_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playbackMode;

                    // Syncing first puts the new playlist's current index on the track the service
                    // is playing, so the list drawn next marks the right row and the service holds
                    // the new object.
                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();

                    // Writes the freshly loaded playlist back through the manager; the expanded
                    // branch below skips this because expandPlaylist asks the manager to save
                    // after expanding.
                    savePlaylist();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        // Player type 3 is set each time this activity hands a playlist to the
                        // service, the same value it sends in PLAYER_TYPE extras.
                        audioService.playerType = 3;
                    }

                    updatePlaybackViews();
                    // A paused track of our playlist resumes the blinking time text, since a new
                    // load does not deliver a fresh Paused broadcast.
                    if (audioService != null && isPlayingOurPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }

                return;
            }

            if ("com.mivorio.dev665279.app677809.Radio190658.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no playlist could be loaded, one is built from the resource arrays through
                // expandPlaylist, whose result arrives later as PLAYLIST_EXPANDED.
                expandPlaylist();
                return;
            }

            if ("com.mivorio.dev665279.app677809.Radio190658.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as the loaded case but without saving or updatePlaybackViews; the
                // refresh indicator started by expandPlaylist is hidden even when no playlist came
                // back.
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.PlaylistMode playbackMode = getPlaybackMode();

                Playlist loadedPlaylist = Radio190658_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playbackMode;

                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshProgress();
                return;
            }

            if ("com.mivorio.dev665279.app677809.Radio190658.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }

            if ("com.mivorio.dev665279.app677809.Radio190658.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PlaylistStatus.valueOf throws for a name that is not one of its constants; only
                // ERROR_EXPANDING clears the refresh indicator, so other errors leave it as it is.
                String status = intent.getStringExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.STATUS");

                if (status != null) {
                    PlaylistStatus plstatus = PlaylistStatus.valueOf(status);
                    switch (plstatus) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
                return;
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives playback broadcasts from AudioService and mirrors them in the title, time text,
     * seek bar, buttons and list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Broadcasts about a playlist other than ours are dropped, so playback started
            // elsewhere does not change these controls.
            if (!isPlayingOurPlaylist()) {
                return;
            }

            if ("com.mivorio.dev665279.app677809.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev665279.app677809.extra.STATE");
                intent.getIntExtra("com.mivorio.dev665279.app677809.extra.PLAYER_TYPE", 0);
                // valueOf throws when the state extra is missing or not a PlaybackState name, so
                // the service must send one of its own state names.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    // Preparing shows the pause button at once and resets the position to 0:00
                    // before any POSITION_CHANGED arrives for the new track.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop the title is cleared, except when it already shows the no-track
                        // text, which is left in place.
                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updatePlaybackViews();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Every state change redraws all rows, so the adapter picks up the new state for
                // the current track; recyclerView is set in onCreate before any receiver is
                // registered.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            // Both branches set the time text from the same extra; the seek bar, which is only
            // looked up by resetSeekBar, moves as well when it exists. For example a position that
            // TimeFormatter formats as "1:05" sets that text.
            if ("com.mivorio.dev665279.app677809.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev665279.app677809.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    String text = TimeFormatter.format(seekPos);
                    setCurrentTimeText(text);
                } else {
                    int seekPos = intent.getIntExtra("com.mivorio.dev665279.app677809.extra.SEEK_POSITION", 0);
                    String text = TimeFormatter.format(seekPos);
                    setCurrentTimeText(text);
                }
                return;
            }

            if ("com.mivorio.dev665279.app677809.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev665279.app677809.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no-track string; otherwise, while the service
                // is stopped, the title is blanked unless it currently shows the no-track string.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                        text = "";
                    }
                }
                setTrackTitle(text);
                return;
            }

            if ("com.mivorio.dev665279.app677809.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }

            // An error message replaces the track title; a broadcast without the extra changes
            // nothing.
            if ("com.mivorio.dev665279.app677809.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev665279.app677809.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
                return;
            }
        }
    }

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private StreamMode streamType = StreamMode.STREAM;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Background pass over the playlist that brings each cached entry in line with files on disk
     * and with the service's playback state, returning a Boolean that tells onPostExecute whether
     * to redraw; onStop cancels it through cacheTask.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio190658 activity;

        @Override
        protected final Object doInBackground(Object[] parms)
        {
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // Cache settings are read once per run so every item in this pass is judged by the
                // same values.
                boolean usingCache = CacheSettings.isCacheEnabled();
                boolean allowDownload = CacheSettings.isDownloadAllowed();
                if (activity.audioService != null) {
                    // The service's current item is only compared when the service is on this
                    // playlist; otherwise AudioItem.empty() stands in for it.
                    boolean nowPlayingInPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem nowPlayingItem = nowPlayingInPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int ix = 0; ix < size && !isCancelled(); ix++) {
                        AudioItem item = activity.playlist.getItem(ix);
                        if (item != null) {
                            String filename = item.uri;

                            boolean isNowPlaying = item.isSameAs(nowPlayingItem);

                            if (activity.cacheService.isInCache(filename)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(filename);
                                // An entry marked downloaded whose file is gone, or any entry
                                // while caching is off, loses the flag; for example with the cache
                                // disabled usingCache is false, so cached is false even if the
                                // file exists.
                                if (cacheItem.downloaded) {
                                    boolean cached = usingCache && activity.isCacheFilePresent(cacheItem.fileName);
                                    if (!cached) {
                                        activity.cacheService.setDownloaded(filename, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An entry in DOWNLOADED state without the flag gets the flag
                                    // back when its file exists, and is reset to NONE when it does
                                    // not.
                                    boolean cached = usingCache && activity.isCacheFilePresent(cacheItem.fileName);
                                    if (cached) {
                                        activity.cacheService.setDownloaded(filename, true);
                                    } else {
                                        activity.cacheService.setState(filename, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // The state taken from this entry decides the follow-up: queued
                                // downloads are restarted and stale playing states are stopped.
                                CacheItem.CacheState state = cacheItem.state;

                                // Queued downloads restart only when downloading is allowed, and
                                // only for downloadable items that are not live streams.
                                if (allowDownload && state == CacheItem.CacheState.QUEUED) {
                                    // reactivate the queued download
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // An entry still marked PLAYING or STREAMING that is not the
                                    // service's current track of this playlist is set to STOPPED.
                                    if (!nowPlayingInPlaylist || !isNowPlaying) {
                                        activity.cacheService.setState(filename, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // now update things if this item is the "now playing" item...
                            if (nowPlayingInPlaylist && isNowPlaying) {
                                // The current track is marked STREAMING or PLAYING by how the
                                // service plays it, or PAUSED; any other service state skips the
                                // item without marking a change.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(filename, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setState(filename, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(filename, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the downloaded flags are reconciled; the
                    // continue statements skip items whose entry needed no change, so changed is
                    // set only for real updates.
                    int size = activity.playlist.size();
                    for (int ix = 0; ix < size && !isCancelled(); ix++) {
                        AudioItem item = activity.playlist.getItem(ix);
                        if (item != null) {
                            String filename = item.uri;
                            if (activity.cacheService.isInCache(filename) == false) {
                                continue;
                            }
                            CacheItem cacheItem = activity.cacheService.getCacheItem(filename);
                            if (cacheItem.downloaded) {
                                boolean cached = usingCache && activity.isCacheFilePresent(cacheItem.fileName);
                                if (!cached) {
                                    activity.cacheService.setDownloaded(filename, false);
                                } else {
                                    continue;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean cached = usingCache && activity.isCacheFilePresent(cacheItem.fileName);
                                if (cached) {
                                    activity.cacheService.setDownloaded(filename, true);
                                } else {
                                    activity.cacheService.setState(filename, CacheItem.CacheState.NONE);
                                }
                            } else {
                                continue;
                            }
                            // item changed
                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // The boolean is autoboxed into the Object result, and onPostExecute casts it back to
            // Boolean.
            return changed;
        }

        @Override
        protected final void onPostExecute(Object obj)
        {
            // Task was cancelled.
            if (isCancelled()) {
                return;
            }

            // Rows are redrawn only when the pass changed at least one entry and the list view
            // exists.
            boolean changed = (Boolean) obj;
            if (changed && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {

        }
    }

    /**
     * -1 until onCreate replaces it with the app's default source id; the share actions use it to
     * name the station when there is no track text.
     */
    int stationId = -1;
    /**
     * Set when a bind is requested and cleared in onStop, so onStart does not request a second
     * bind while one is pending.
     */
    private boolean serviceStarted;
    /**
     * Inflated when the track info dialog is created; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * The track info fields survive recreation through the saved-state bundle, written in
     * onSaveInstanceState and read back in onCreate.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    /**
     * The fetch in progress for the getting-info dialog; cancelling that dialog or destroying the
     * activity cancels it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by canFetchTrackInfo against a stream address, and kept across recreation under the
     * "LastBad7Html" key.
     */
    volatile String lastBadHtml;

    /**
     * True when the track list comes through the playlist manager rather than being built in
     * onCreate; onStop and onRestart only save or reload for such lists.
     */
    private boolean playlistExpandable;
    /**
     * Requests a play of track 0 once the playlist and service are both ready; set only on a fresh
     * start that did not come from a notification.
     */
    private boolean needsAutoPlay;
    private boolean configChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;

    /**
     * Remembers a request to show refresh progress made before the options menu existed;
     * onCreateOptionsMenu starts the indicator when it builds the menu.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * The menu sound type (1 to 3) and row waiting on a permission step; -1 in both means nothing
     * is pending, and every path that ends the request resets both.
     */
    private int pendingRequestType = -1;
    private int pendingRequestTrack = -1;

    boolean showingTrackInfo;
    private CacheSyncTask cacheTask;

    /**
     * The playlist shown by the adapter; it may be the same object the service holds after
     * onServiceConnected or syncWithServicePlaylist.
     */
    private Playlist playlist;
    private CacheRequest pendingRequest;

    /**
     * These views are looked up lazily by findViewById; titleView and seekBar are cleared in
     * onStop so they are found again on the next use.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * One Toast is reused by showToast so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * Connection to AudioService; on connect it reconciles the service's playlist with ours and
     * performs any pending auto play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The service object comes from the LocalBinder's reference and may be null, which the
            // checks below allow for.
            audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackViews();
            if (audioService != null && isPlayingOurPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // If the service already holds a non-empty playlist that matches ours, its instance
            // replaces ours so both sides share one current index; otherwise ours is handed to the
            // service.
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p != null && p.size() != 0) {
                    if (playlist.isSameAs(p)) {
                        playlist = p;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // && binds tighter than ||, so auto play is allowed when the service is stopped,
                // or when it is paused on a different playlist; a pause of our own playlist is
                // left alone.
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
                // An explicit track from the launch intent wins over the default play of track 0,
                // and both requests are cleared after one attempt even if playback was not
                // allowed.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    needsAutoPlay = false;
                } else if (needsAutoPlay) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    needsAutoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    private boolean serviceBound;

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // Connection to AudioCacheService; a disconnect also drops any pending cache request.
            cacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
            cacheBound = true;
            // The shared cache file is made current before the activity-specific file is merged
            // into it.
            cacheService.setCurrentCache(AUDIO_CACHE_FILENAME);
            cacheService.mergeCache("Radio190658_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            pendingRequest = null;
        }
    };

    private boolean cacheBound;

    private String statusText;
    private boolean textBlinkState = false;
    /**
     * Each run flips the time text between visible and invisible; startBlinking runs it while
     * paused and stopBlinking leaves the text visible.
     */
    private Blinker blinkHelper = new Blinker(new Runnable() {
        @Override
        public final void run()
        {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(textBlinkState ? View.VISIBLE : View.INVISIBLE);
                textBlinkState = !textBlinkState;
            }
        }
    });

    /**
     * Track index to play once the service and playlist are ready, taken from the "AutoPlayTrack"
     * extra only on a fresh start; -1 means none.
     */
    private int autoPlayTrack = -1;
    /**
     * Replaced by applyThemeColors; when it is called with -1 and no toolbar theme resolves, the
     * starting value stays.
     */
    private int themeTextColor = -536870913;
    private int themeBackgroundColor = -536870913;
    /**
     * Gate the sound and share entries; both onCreateItemContextMenu and onContextItemSelected
     * check them, so a disabled entry is neither shown nor acted on.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * onCreateOptionsMenu shows the share action in the toolbar when true and removes it
     * otherwise.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Reads the service position, shows it, and reposts itself after 1000 ms while the service is
     * playing, so the loop ends by itself once playback pauses or stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekpos = audioService.getPosition();
                    // A position of -1 means the service has none to report; the time text then
                    // shows 0:00.
                    if (seekpos != -1) {
                        seekBar.setProgress(seekpos);
                        String s = TimeFormatter.format(seekpos);
                        setCurrentTimeText(s);
                    } else {
                        seekBar.setProgress(seekpos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int seekpos = audioService.getPosition();
                    if (seekpos != -1) {
                        String s = TimeFormatter.format(seekpos);
                        setCurrentTimeText(s);
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Created with the activity on the main thread; fetch callbacks post their UI work through it.
     */
    private final Handler handler = new Handler();

    /**
     * Builds the share text from the item's fields. For example title "Song", album "Live", no
     * artist and year "1999" give "Song (Live, 1999)"; a remote item adds a space and its uri;
     * with no title the uri alone is used. The text is placed into the listening_to string.
     */
    private String describeItem(AudioItem item)
    {
        String fullName = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                fullName = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                if (haveAlbum || haveArtist || haveYear) {
                    fullName += " (";
                    if (haveAlbum) {
                        fullName += album;
                        if (haveArtist) {
                            fullName += ", " + artist;
                        }
                        if (haveYear) {
                            fullName += ", " + year;
                        }
                    } else {
                        if (haveArtist) {
                            fullName += artist;
                            if (haveYear) {
                                fullName += ", " + year;
                            }
                        } else {
                            if (haveYear) {
                                fullName += year;
                            }
                        }
                    }
                    fullName += ")";
                }
                if (item.isRemote()) {
                    if (fullName.length() > 0) {
                        fullName += " ";
                    }
                    fullName += item.uri;
                }
            } else {
                String filename = item.uri;
                if (filename != null && filename.length() > 0) {
                    fullName = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, fullName);
    }

    /**
     * A stream page can be fetched when its address is present and differs from the last one
     * recorded as bad.
     */
    private boolean canFetchTrackInfo(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Asks the cache service for the file's full path and checks that it exists; false when the
     * cache service is not bound or the name is empty.
     */
    private boolean isCacheFilePresent(String filename)
    {
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getFilePath(filename)).exists();
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio190658_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    private int screenRotation = -1;

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Shared preference file holding REPEAT_MODE and PLAYLIST_MODE; the list position lives in the
     * activity's own getPreferences file instead.
     */
    private SharedPreferences getAudioPrefs()
    {
        return getSharedPreferences("com.mivorio.dev665279.app677809.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * type must be the RingtoneManager ringtone, notification or alarm type; getSoundTypeName
     * throws for any other value. The sound is set by SetRingtoneService, which reports back
     * through SetRingtoneReceiver.
     */
    private void setItemAsSound(int pos, int type)
    {
        // External storage is checked before the playlist, so its message comes first, built with
        // the sound type's name.
        if (isExternalStorageMounted()) {
            AudioItem item = null;

            if (playlist != null) {
                // An index outside the playlist leaves item null, which ends in the
                // could-not-get-item message.
                if (playlist.isValidIndex(pos)) {
                    item = playlist.getItem(pos);
                }

                if (item != null) {
                    // A live stream has no file to use as a sound, so it is refused with a message
                    // naming the requested type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // A ringtone needs a phone radio as reported by hasTelephony; notification and
                    // alarm sounds do not.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // sound can be set now
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    // The item, its playlist folder and the RingtoneManager type go to
                    // SetRingtoneService, whose result broadcasts reach SetRingtoneReceiver.
                    intent.putExtra("com.mivorio.dev665279.app677809.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev665279.app677809.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev665279.app677809.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows exactly one of play or pause; a caller's playing=true only counts while the service
     * plays our playlist.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean reallyPlaying = playing && isPlayingOurPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (reallyPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (reallyPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is recorded even when the view is missing, so it can be saved and compared with
     * the no-track string later.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Null or empty text is ignored.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Applies the mode to our playlist and to the service's, which may be the same object, then
     * persists it so getPlaybackMode returns it next time.
     */
    private void setShuffleMode(Playlist.PlaylistMode mode, String message)
    {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service gets the mode through setRepeatMode while our playlist's field is set directly;
     * the preference makes the choice survive restarts and is what the repeat button cycles from.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The playlist goes to the manager's static holder before the service starts, so the SAVE
     * request finds it there.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev665279.app677809.Radio190658.PlaylistManager.action.SAVE", null,
                Radio190658.this, Radio190658_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio190658_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands a playlist to the service while keeping its current track. When the service's list
     * matches the old one nothing is searched; otherwise the service's list must be the same as
     * the new one, or the method returns without handing it over.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null) {
            Playlist p = audioService.getPlaylist();
            if (p != null) {
                Playlist.prepare();
                if (!p.matches((Object) playlist)) {
                    // don't compare unless similar
                    if (!p.isSameAs(newPlaylist)) {
                        return;
                    }
                    // try to get current track via index first
                    int index = p.getCurrentIndex();
                    // The service's index is trusted only if the item there is the service's
                    // current item; otherwise the current item is searched in the new list, first
                    // as an item and then by uri. For example a track moved from index 4 to 2 is
                    // found at 2.
                    if (index == -1 || !AudioItem.areSame(p.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                // didn't match, try by uri
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's player state so the rows reflect it; with
                // no service playlist it is handed over unchanged.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    public final void onItemClick(int pos)
    {
        // Negative positions come from rows without a valid adapter position and are ignored.
        if (pos < 0) {
            return;
        }

        playTrack(pos);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Marks the track current in our playlist, hands the playlist to the service and sends a play
     * intent with the track index.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // The adapter is built on the same playlist, so its item at this index is the track being
        // played; without an adapter item or a service only the current index changes.
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Radio190658.this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev665279.app677809.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackViews fetch it again and write
            // the new now-playing text.
            titleView = null;
            // If the service is not bound, the same play intent is used to bind;
            // onServiceConnected then updates the views, so this call returns early.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackViews();
        }
    }

    /**
     * The same listener serves both buttons, so it must switch on the button id it receives.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * type is the menu's sound type 1 to 3, and it doubles as the permission request code that
     * onRequestPermissionsResult maps back; the pending fields are stored first because the dialog
     * callbacks read them.
     */
    private void setItemAsSoundWithPermission(int type, final int pos)
    {
        pendingRequestType = type;
        pendingRequestTrack = pos;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // explain need for permission... wait for user response
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int btn)
                        {
                            switch (btn) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingRequestType is still the type stored above, so it is
                                    // used as the request code.
                                    ActivityCompat.requestPermissions(Radio190658.this,
                                            new String []{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType);
                                    break;

                                default:
                                    pendingRequestType = -1;
                                    pendingRequestTrack = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface)
                        {
                            pendingRequestType = -1;
                            pendingRequestTrack = -1;
                        }
                    });
            } else {
                // no rationale - just request permission
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
        } else {
            // With storage permission granted, the menu type maps to the RingtoneManager constant;
            // a type outside 1 to 3 does nothing, and the pending request is cleared either way.
            switch (type) {
                case 1:
                    setItemAsSound(pos, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setItemAsSound(pos, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                // Menu type 3 maps to RingtoneManager.TYPE_ALARM, which is the code setItemAsSound
                // and getSoundTypeName expect.
                case 3:
                    setItemAsSound(pos, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestType = -1;
            pendingRequestTrack = -1;
        }
    }

    /**
     * Before Android M write-settings access comes with the install, so the check only runs on M
     * and later.
     */
    private boolean canWriteSettings()
    {
        boolean retValue = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            retValue = Settings.System.canWrite(this);
        }
        return retValue;
    }

    /**
     * Explains the need, then opens the system screen for this app; the user's choice comes back
     * through onActivityResult with REQUEST_CODE_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int type, int pos)
    {
        pendingRequestType = type;
        pendingRequestTrack = pos;
        // explain need for permission... wait for user response
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int btn)
                    {
                        switch (btn) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri opens the write-settings screen for this app's
                                // entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev665279.app677809"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;

                            default:
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Back from the settings screen, the access is checked again; if it was granted, the
        // stored request continues to the storage permission step, otherwise it is dropped.
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestType != -1 && pendingRequestTrack != -1) {
                        setItemAsSoundWithPermission(pendingRequestType, pendingRequestTrack);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingRequestTrack = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Each entry's group id names the action and its item id carries the row position, which
     * onContextItemSelected reads back; the track info entry is added only when the row has an
     * item.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int pos)
    {
        if (playlist != null) {
            if (playlist.isValidIndex(pos)) {
                AudioItem item = playlist.getItem(pos);

                if (item != null) {
                    contextMenu.setHeaderTitle(item.title);
                    contextMenu.add(6, pos, 0, R.string.audio_context_menu_track_info);
                } else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry needs both its flag and a phone radio, matching the refusal
                // in setItemAsSound.
                if (ringtoneAllowed && hasTelephony()) {
                    contextMenu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed) {
                    contextMenu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    contextMenu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    contextMenu.add(4, pos, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the row position set when the menu was built; -1 marks entries that are
        // not this menu's rows.
        int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;
        // Group ids: 1 to 3 set sounds, 4 shares, 6 shows track info, 11 downloads and plays, 12
        // adds to cache, 19 removes from cache, 13 cancels a queued download, 14 and 15 play, 16
        // pauses, 17 stops, 18 resets cached progress.
        switch (item.getGroupId()) {
            case 1:
                // ringtone
                if (ringtoneAllowed) {
                    // Write-settings access is sorted out first; the storage permission step
                    // follows inside setItemAsSoundWithPermission.
                    if (canWriteSettings()) {
                        setItemAsSoundWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                return true;

            case 2:
                // notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setItemAsSoundWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                return true;

            case 3:
                // alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setItemAsSoundWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                return true;

            case 4:
                // share
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            // describeItem wraps its text in the listening_to string; the station
                            // name is used in its place when the result is empty.
                            String trackInfo = describeItem(trackItem);
                            if (trackInfo.length() == 0) {
                                trackInfo = getString(R.string.listening_to, AppInfo.getName(this, stationId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;

            case 6:
                // track info
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        trackInfoItem = trackItem;
                        // The row's item is stored for the fetch; preparing the getting-info
                        // dialog starts it.
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;

            case 11:
                // on demand
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null && (trackItem.isDownloadable()) && !trackItem.type.isLiveStream()) {
                        // Builds a PendingIntent that plays this row through AudioService once the
                        // download finishes, and gives it to the cache service; separate codes
                        // from RequestCodes.next() keep the play and reload PendingIntents apart.
                        int requestCode = RequestCodes.next();
                        Playlist p = playlist;
                        String itemTitle = trackItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev665279.app677809.audio.action.PLAY", null, Radio190658.this,
                                AudioService.class);
                        playIntent.putExtra("com.mivorio.dev665279.app677809.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYER_TYPE", 3);
                        if (p != null) {
                            playIntent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYLIST_ID", p.id);
                        }
                        playIntent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio190658_PlaylistManager.getActionPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev665279.app677809.extra.TITLE", itemTitle);
                        }
                        // The nested PendingIntent loads the saved playlist file through the
                        // manager, sent along with the play request.
                        Intent serviceIntent = Radio190658_PlaylistManager.createLoadIntent(Radio190658.this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(Radio190658.this, RequestCodes.next(), serviceIntent, 0));
                        PendingIntent play = PendingIntent.getService(Radio190658.this, requestCode, playIntent, 0);
                        if (play != null) {
                            if (cacheService != null) {
                                cacheService.downloadAndAutoplay(trackItem.uri, false, true, play);
                            } else {
                                // start cache service if not running, so download can be queued
                                serviceIntent = new Intent("com.mivorio.dev665279.app677809.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev665279.app677809.extra.FROM_URI", trackItem.uri);
                                serviceIntent.putExtra("com.mivorio.dev665279.app677809.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.mivorio.dev665279.app677809.extra.AUTOPLAY_INTENT", play);
                                startService(serviceIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;

            case 12:
                // add to cache
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null && (trackItem.isDownloadable()) && !trackItem.type.isLiveStream()) {
                        // Without a bound cache service the download is requested by intent with
                        // autoplay off; otherwise the service is called directly.
                        if (cacheService == null) {
                            intent = new Intent("com.mivorio.dev665279.app677809.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev665279.app677809.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.mivorio.dev665279.app677809.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.download(trackItem.uri);
                        }
                    }
                }
                return true;

            case 19:
                // remove from cache
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        // Removal follows the same pattern, with the DELETE action when the cache
                        // service is not bound.
                        if (cacheService == null) {
                            intent = new Intent("com.mivorio.dev665279.app677809.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev665279.app677809.extra.FROM_URI", trackItem.uri);
                            startService(intent);
                        } else {
                            cacheService.removeFromCache(trackItem.uri);
                        }
                    }
                }
                return true;

            case 13:
                // remove from download queue
                if (playlist != null && cacheService != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        // Cancelling a queued download needs the bound cache service; without it
                        // the selection does nothing.
                        cacheService.cancelDownload(trackItem.uri);
                    }
                }
                return true;

            case 14:
            case 15:
                // play now
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            case 16:
                // pause playback
                if (audioService != null && playlist != null) {
                    // Pause and stop only act when the service plays our playlist and this row is
                    // its current track.
                    boolean playlistEquals = playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                    if (playlistEquals) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, Radio190658.this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;

            case 17:
                // stop playback
                if (audioService != null && playlist != null) {
                    boolean playlistEquals = playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                    if (playlistEquals) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, Radio190658.this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;

            case 18:
                // cancel cache
                boolean needUpdate = false;
                // Progress is reset only while the audio service is bound, even for rows that are
                // not playing.
                if (audioService != null && playlist != null) {
                    boolean playlistEquals = playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);

                    // For the playing row, playback is stopped first and then its cached progress
                    // is reset. For any other row only the progress is reset.
                    if (playlistEquals) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }

                        needUpdate = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            needUpdate = true;
                        }
                    }

                    if (needUpdate) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onClick(View view)
    {
        // Play sends the playlist's current index as is, or 0 when there is no playlist; pause and
        // stop act only with a bound service.
        Intent intent = null;
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    intent = new Intent(audioService.getPlayAction(), null, Radio190658.this,
                            audioService.getClass());
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev665279.app677809.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, Radio190658.this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, Radio190658.this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // While the service plays our playlist, previous and next go to the service;
                // otherwise only our playlist's current index moves and the rows are redrawn.
                if (isPlayingOurPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, Radio190658.this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingOurPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null,
                            Radio190658.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.TrackAdvance.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle from the mode getPlaybackMode reports and
                // shows a toast for the new one.
                Playlist.PlaylistMode mode = getPlaybackMode();
                if (mode == Playlist.PlaylistMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles the stored repeat mode OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                Playlist.RepeatMode mode = Playlist.RepeatMode.valueOf(getAudioPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The local broadcast manager must exist before onStart registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio190658_activity_title);

        // The controls layout is inflated into the stub's place; if inflation gives no view the
        // stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        // The layout must contain the recycler view; later code calls it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = AppInfo.getDefaultSourceId(this);
        }

        boolean restoringTrackInfo = false;

        // Restores the track info state; a saved item whose fetch was still running also counts as
        // restoring, which changes the load's max age below.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // The auto-play track is taken from the intent only on a fresh start, so recreation
            // does not play it again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // autoplay is disabled if app is restored (i.e. rotated) or starting from a notification...
        needsAutoPlay = (savedInstanceState == null && !fromNotification);

        // When the manager is idle: a list that can be expanded is loaded from its saved file with
        // a 86400000 ms (24 hour) max age, or 0 while track info is shown or being restored; other
        // lists are built here directly.
        if (Radio190658_PlaylistManager.isLoadingOrExpanding(this) == false) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio190658_track_types, R.array.Radio190658_track_files);
            if (playlistExpandable) {
                // only show refresh if this type of playlist supports it
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Built from the resource arrays with the same folder, modes and class-name id
                // that expandPlaylist uses, so both paths produce matching playlists.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio190658/radio_playlist_3";
                Playlist.PlaylistExpander withTracks = expander.addTracks(this, R.array.Radio190658_track_files,
                        R.array.Radio190658_track_titles,
                        R.array.Radio190658_track_descriptions,
                        R.array.Radio190658_track_types);
                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                withTracks.shuffleMode = getPlaybackMode();
                withTracks.repeatMode = Playlist.RepeatMode.OFF;
                withTracks.id = this.getClass().getName();
                playlist = withTracks.build();

                refreshPlaylistView();
            }
        } else {
            // While the manager is busy no new request is sent; its result arrives through
            // PlaylistManagerReceiver, and only an expansion shows progress.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio190658_track_types, R.array.Radio190658_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio190658_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys control the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the display rotation at creation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            screenRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * With -1 the text color is the contrast of the toolbar theme's background; any other value is
     * used as given. It tints the play, pause and stop glyphs and colors the title and time text.
     */
    private void applyThemeColors(int color)
    {
        if (color == -1) {
            int themeID = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeID != 0) {
                themeTextColor = ThemeUtils.getContrastColor(ThemeUtils.getBackgroundColor(this, themeID));
            }
        } else {
            themeTextColor = color;
        }

        // The background color starts as the text color and becomes an accent of the theme
        // background when the theme resolves.
        themeBackgroundColor = themeTextColor;
        int themeID = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeID != 0) {
            themeBackgroundColor = ThemeUtils.getAccentColor(ThemeUtils.getBackgroundColor(this, themeID), themeTextColor);
        }

        // update text, glyph colors, etc.
        ImageView glyph = (ImageView)findViewById(R.id.play);
        if (glyph != null) {
            glyph.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
        }
        glyph = (ImageView)findViewById(R.id.pause);
        if (glyph != null) {
            glyph.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(themeTextColor);
        }
        text = (TextView)findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(themeTextColor);
        }

        ImageView indicator = (ImageView)findViewById(R.id.stop);
        if (indicator != null) {
            indicator.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int themeTextColor)
    {
        // -1 means no swatch color, so the controls keep their background and only the text colors
        // are reapplied.
        if (color != -1) {
            toolbarColor = color;

            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(themeTextColor);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(Radio190658.this, "material");
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Each dialog is created once per id and reused by showDialog until removeDialog; the
     * getting-info dialog is removed after each fetch so it is created fresh next time.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int which)
                                {
                                    showingTrackInfo = false;
                                }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public final void onCancel(DialogInterface dialog)
                                {
                                    showingTrackInfo = false;
                                }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog cancels the running fetch and drops its
                        // item, so a late result is not shown for a dismissed request.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    /**
     * The stored mode wins; without one the playlist's mode is used, then the service's, then
     * SEQUENTIAL. For example a fresh install with no playlist and no service gives SEQUENTIAL.
     */
    private Playlist.PlaylistMode getPlaybackMode()
    {
        SharedPreferences prefs = getAudioPrefs();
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is shown in the toolbar with its icon when sharing is enabled, and
        // removed otherwise.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for lists that can be expanded; keeping its reference lets
        // showRefreshProgress animate it, and progress requested before the menu existed starts
        // here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        // A running fetch is cancelled so its callback does not act on a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The shuffle cases leave handled false, so the item also reaches the superclass.
        boolean handled = false;

        switch(item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Radio190658.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.refresh:
                // save current list position and playstate before refreshing
                saveListState();
                // The list position and play state are saved before the expansion replaces the
                // playlist.
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.share: {
                // The share text prefers the service's now-playing text, skipping the no-track
                // string, plus the uri of a remote item; otherwise the playlist's current item is
                // described; otherwise the station name is used.
                String trackInfo = "";

                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        trackInfo = getString(R.string.listening_to, trackName);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (trackInfo.length() > 0) {
                            trackInfo += " ";
                        }
                        trackInfo += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackInfo = describeItem(playlist.getCurrentItem());
                }
                if (trackInfo.length() == 0) {
                    trackInfo = getString(R.string.listening_to, AppInfo.getName(this, stationId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                startActivity(intent);

                handled = true;
                break;
            }

            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        // The list position and current track are saved each time the screen leaves the
        // foreground.
        super.onPause();

        // save current list position before stopping
        saveListState();

        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Each of the five sections is shown with its text, or its heading, rule and text are
        // hidden when the field is empty; a missing title shows the no-title string.
        if (id == DIALOG_TRACK_INFO) {

            if (showingTrackInfo && trackInfoView != null) {
                TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        text.setText(trackInfoTitle);
                    } else {
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog's layout; scrolling
                        // earlier would have no content height to scroll into.
                        final ScrollView scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                            scroller.post(new Runnable() {
                                @Override
                                public final void run()
                                {
                                    scroller.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Picks the fetcher by item kind. Assets are read through a file descriptor, other
            // on-demand items use UrlMetadataTask, and live streams use Downloader. The result
            // returns through the listener to showTrackInfo.
            if (trackInfoItem != null) {
                AudioItem item = trackInfoItem;
                if (!item.type.isLiveStream()) {
                    trackInfoItem = item;
                    LocalTrackInfoListener listener = new LocalTrackInfoListener(this, item);
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        trackInfoTask = task;
                        try {
                            String filenameToFetch = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // A non-empty playlist folder prefixes the asset path; for example
                            // folder "Radio190658/radio_playlist_3" and uri "a.mp3" give
                            // "Radio190658/radio_playlist_3/a.mp3".
                            if (folder != null && folder.equals("") == false) {
                                filenameToFetch = folder + "/" + filenameToFetch;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(filenameToFetch);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // When the asset cannot be opened, the fetch state is cleared and the
                            // failure is reported from a posted runnable.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new TrackInfoFailureRunnable(this, item));
                            }
                        }
                    } else {
                        UrlMetadataTask task = new UrlMetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                    }
                } else {
                    // check to see if we've recently failed with this page
                    if (canFetchTrackInfo(item.uri)) {
                        // getting current track info from a shoutcast stream
                        trackInfoItem = item;
                        DownloadTrackInfoListener listener = new DownloadTrackInfoListener(this, item);
                        Downloader task = new Downloader(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{ item.uri });
                    } else {
                        // just show empty info here
                        DownloadResult result = DownloadResult.empty();
                        // A stream that cannot be fetched shows its info at once with an empty
                        // result.
                        showTrackInfo(item, result);
                    }
                }
            } else {
                // With no item to describe, a posted runnable reports that there is no track info.
                if (handler != null) {
                    handler.post(new NoTrackInfoRunnable(this));
                }
            }
        }
    }

    /**
     * Called when a fetch finishes; the fetch fields are cleared at once, and the dialog work is
     * posted to the handler.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result)
    {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // dismiss the waiter dialog
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    final String shoutcastLabel;
                    // For a real result the title gains the current song after a blank line, for
                    // example "Station", blank line, "Song", and the status text lists online
                    // state, listener counts, peak, max and bitrate; a nonzero status reads as
                    // online.
                    if (result != null && result != DownloadResult.empty()) {
                        String line_separator = System.getProperty("line.separator");
                        trackInfoTitle = (result.getSongTitle().length() > 0) ? item.title + line_separator + line_separator + result.getSongTitle() : item.title;
                        shoutcastLabel = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + line_separator +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + line_separator +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + line_separator +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + line_separator +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastLabel = "";
                    }

                    trackInfoShoutcast = shoutcastLabel;

                    // Artist, album and year are cleared so nothing from an earlier item is shown;
                    // the description comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    // show the info dialog
                    showingTrackInfo = true;
                    // The fields are set before showDialog, because onPrepareDialog reads them
                    // when the dialog appears.
                    showDialog(DIALOG_TRACK_INFO);

                    canFetchTrackInfo(item.uri);
                }
            });
        }
    }

    // The hooks the track-info helpers call around filling the fields; the dialog reads the
    // fields when it is prepared.
    void clearTrackInfo()
    {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    void applyTrackInfo()
    {
    }

    void prepareTrackInfo()
    {
        // A new fetch starts the description at the top.
        trackInfoScrollY = 0;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results)
    {
        // Request codes 1 to 3 are the sound types sent by setItemAsSoundWithPermission. Code 3
        // maps to TYPE_ALARM.
        switch (requestCode) {
            case 1:
                // One permission is requested, so only the first result is checked; an empty
                // result array counts as denied.
                if (results.length > 0) {
                    if (results[0] == PackageManager.PERMISSION_GRANTED) {
                        setItemAsSound(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;

            case 2:
                if (results.length > 0) {
                    if (results[0] == PackageManager.PERMISSION_GRANTED) {
                        setItemAsSound(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;

            case 3:
                if (results.length > 0) {
                    if (results[0] == PackageManager.PERMISSION_GRANTED) {
                        setItemAsSound(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, results);
                break;
        }

        // The pending request is dropped after any result, granted or not.
        pendingRequestType = -1;
        pendingRequestTrack = -1;
    }

    private static boolean isExternalStorageMounted()
    {
        // True only when external storage is mounted with read and write access.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Central test used by the receivers and controls: the service must be bound and hold a
     * playlist that isSameAs ours.
     */
    private boolean isPlayingOurPlaylist()
    {
        return (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Without a TelephonyManager the device is assumed to have telephony; otherwise
     * PHONE_TYPE_NONE means it has none.
     */
    private boolean hasTelephony()
    {
        boolean retValue = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            retValue = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }
        return retValue;
    }

    /**
     * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
     * other value.
     */
    private String getSoundTypeName(int type)
    {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * The max age goes to the manager with the playlist file name; the result arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long cacheMills)
    {
        Intent intent = new Intent("com.mivorio.dev665279.app677809.Radio190658.PlaylistManager.action.LOAD", null,
                Radio190658.this, Radio190658_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheMills);
        startService(intent);
    }

    /**
     * Creates the adapter on the first call and swaps its playlist on later ones, restores the
     * saved scroll position, then tries any pending auto play.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {

            recyclerView.setAdapter(new AudioListAdapter(
                this, this, this, playlist, R.layout.audio_list_row_radio190658));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // restore the position
        restoreListPosition();

        // Auto play needs both the playlist and a bound service; otherwise it waits for
        // onServiceConnected, which applies the same rules.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // auto play track by index
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Plays when the service is stopped, or paused on another playlist; a pause of our
                // own playlist is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!needsAutoPlay) {
                    return;
                }
                // autoplay track 0
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            needsAutoPlay = false;
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save it; the playlist
     * put in its holder carries the folder, modes and id but gets no tracks added here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev665279.app677809.Radio190658.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio190658_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.folder = "Radio190658/radio_playlist_3";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaybackMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.id = this.getClass().getName();
        Radio190658_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILES_RES_ID", R.array.Radio190658_track_files);
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio190658_track_titles);
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio190658_track_descriptions);
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio190658_track_types);
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // show "activity is busy" indicator
        showRefreshProgress();
    }

    private void restoreListPosition()
    {
        // Reads the saved first row from the activity's own preferences, 0 when none was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListState()
    {
        if (layoutManager != null) {
            // The first fully visible row is saved as the position.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible; it is stored as 0 so the restore scrolls
            // to the top.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // position
                    editor.putInt("listIndex", index);
                    // playlist
                    if (playlist != null) {
                        // The player state and current track are stored with the position.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void stopBlinking()
    {
        // Stops the blink only when the time view exists, and leaves it visible so a stop during
        // the hidden phase does not leave it blank.
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking()
    {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    private void resetSeekBar()
    {
        // The seek bar is looked up again when onStop has cleared it.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // On return to the screen, a list that can be expanded is refreshed by the manager's last
        // status: EXPANDED expands again and SAVED reloads with the 24 hour max age.
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus loadStatus = Radio190658_PlaylistManager.readStatus(this);
            if (loadStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (loadStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // it.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // A fetch still running is saved as its item, so onCreate can restore it and the dialog
        // can fetch again.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is shown; otherwise
        // the last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            final View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The stream mode preference is read again each time the screen starts.
        streamType = PodcastPreferences.getStreamMode(this);

        // Binds with START and player type 3 unless bound already or a bind is pending.
        if (!serviceBound && (!serviceStarted)) {
            serviceStarted = true;
            Intent intent = new Intent("com.mivorio.dev665279.app677809.audio.action.START", null, Radio190658.this, AudioService.class);
            intent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when absent; onStop unregisters it and
        // clears the field so the next onStart registers it again.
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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app677809.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev665279.app677809.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app677809.Radio190658.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev665279.app677809.Radio190658.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev665279.app677809.Radio190658.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev665279.app677809.Radio190658.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev665279.app677809.Radio190658.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Refreshes the controls from the service if it is already bound.
        updatePlaybackViews();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if (playlistExpandable && Radio190658_PlaylistManager.isSavingOrExpanding(this) == false) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the service, but only if we're bound
        if (serviceBound) {
            // Unbinding also clears serviceStarted so the next onStart binds again.
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Views are cleared and the blink and refresh indicator stopped so nothing animates while
        // hidden.
        titleView = null;
        seekBar = null;
        stopBlinking();

        hideRefreshProgress();
    }

    private void showRefreshProgress()
    {
        // The indicator starts now if the menu item exists; otherwise startProgressWhenReady makes
        // onCreateOptionsMenu start it.
        boolean start = true;

        if (refreshMenuItem != null) {
            RefreshIndicator.start(refreshMenuItem);
            start = false;
        }
        // start the progress once the menu item exists
        startProgressWhenReady = start;
    }

    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null) {
            RefreshIndicator.stop(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void updatePlaybackViews()
    {
        // Only refreshes when the service plays our playlist; otherwise the controls keep their
        // state.
        if (audioService != null && isPlayingOurPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // The title is written only when the view is not cached, after onStop or playTrack
                // cleared it, so a title set by a broadcast is not replaced here.
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String text = "0:00";
                if (position != -1) {
                    text = TimeFormatter.format(position);
                }
                setCurrentTimeText(text);
                // While playing, the progress loop starts after ETCH_DELAY_MILLISECS and reposts
                // itself from then on.
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, ETCH_DELAY_MILLISECS);
                    }
                }
            } else {
                String text = "0:00";
                setCurrentTimeText(text);
            }
            boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);
        }
    }
}
