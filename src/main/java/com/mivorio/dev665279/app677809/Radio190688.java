/*
 * Runs a playlist screen with play, pause and stop controls. It gets a Playlist either by building
 * it at once from resource arrays or by asking Radio190688_PlaylistManager to load or expand it,
 * then shows it in a RecyclerView through AudioListAdapter. It binds to AudioService in onStart
 * and unbinds in onStop, hands the playlist over with setPlaylist, and keeps the controls current
 * from the service's local broadcasts and a one-second progress poll. The playlist field, the
 * audioService reference and the autoplay flags are shared by the receivers, the service
 * connection and refreshPlaylistAdapter, and autoplay fires in whichever of those runs once both
 * the list and the service are present. Row context menus open a track-info dialog fed by
 * background metadata tasks, build share text, run the ringtone permission chain and send cache
 * requests to AudioCacheService, while shuffle, repeat and the scroll position persist in
 * SharedPreferences.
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

/**
 * Activity that handles the control buttons' clicks and the adapter's row clicks and row context
 * menus; refreshPlaylistAdapter passes this activity three times to the adapter's constructor.
 */
public class Radio190688 extends MivorioActivity implements View.OnClickListener,
        AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener {
    /**
     * Resource id read lazily: -1 means not resolved yet, and onCreate fills it from
     * AppInfo.getDefaultSourceId. Both share paths pass it to AppInfo.getName for the fallback
     * text when no track can be described.
     */
    int defaultArtRes = -1;
    private static boolean useRadioControls = true;
    /**
     * Built once in the static initializer at the end of the class and consulted by
     * isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker;
    /**
     * Menu type waiting for a permission outcome (1 ringtone, 2 notification, 3 alarm), or -1 when
     * nothing is pending. Together with pendingTrackIndex it survives the trip through the
     * write-settings screen and the storage permission request, and the outcome handlers reset
     * both to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private StreamMode streamMode = StreamMode.STREAM;
    /**
     * Single Toast created on first use by showToast and reused for later messages.
     */
    private Toast toast = null;
    /**
     * Tint for the control icons and texts; applyToolbarColor replaces this starting value, either
     * with the given title color or with a contrast color for the toolbar theme's background.
     */
    private int textColor = -536870913;
    /**
     * Swatch color from onToolbarSwatchReady, used as the background of the controls row.
     */
    private int toolbarColor;
    /**
     * Set by applyToolbarColor from the theme background and textColor, or left equal to textColor
     * when the theme attribute does not resolve.
     */
    private int accentColor = -536870913;
    /**
     * Last text given to setTrackTitle. It is saved under StatusText, and the receivers compare it
     * with the no_track string to decide whether a stopped player blanks the title.
     */
    private String statusText;
    /**
     * True between onServiceConnected and either onServiceDisconnected or the unbind in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as a bind is requested, before the connection arrives, so onStart does not issue
     * a second bindService while the first is pending; onStop clears it together with
     * serviceBound.
     */
    private boolean serviceStarted = false;
    /**
     * These flags gate the ringtone, notification and alarm entries twice: when
     * onCreateItemContextMenu adds them and again when onContextItemSelected acts on them.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * Gates the share row entry in the same two places.
     */
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action stays in the options menu.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Phase of the blink: the blinker's runnable shows the time view when true, hides it when
     * false, then flips the value.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity object is constructed, so it posts to that thread's looper; the
     * metadata callbacks use it to move dialog changes there.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    protected RecyclerView recyclerView;
    /**
     * Looked up lazily by resetSeekBar and set to null in onStop; each use checks for null, and
     * the progress paths fall back to the time text alone when it is absent.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Cached title view. updateNowPlaying rewrites the title only while this is null, so playTrack
     * and onStop set it to null to make the next refresh pull the service's now-playing text;
     * setTrackTitle then finds the view again.
     */
    private TextView trackTitleView;
    /**
     * Looked up lazily by setTimeText; it is also the view the blinker hides and shows.
     */
    private TextView timeCurrentView;
    /**
     * Fetched in onCreate, before onStart registers the three receivers with it.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Mirrors the audio service's local broadcasts on the controls. Nothing happens unless
     * isPlayingPlaylist holds, so broadcasts about a list other than this screen's are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int position;
            if (Radio190688.this.isPlayingPlaylist()) {
                if ("com.mivorio.dev665279.app677809.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev665279.app677809.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev665279.app677809.extra.PLAYER_TYPE", 0);
                    // The STATE extra carries a PlaybackState constant name; valueOf throws
                    // NullPointerException when the extra is absent and IllegalArgumentException
                    // when it names no constant.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        // Preparing: show the service's now-playing text, switch to the pause
                        // button, end any blink and rewind the seek bar and time to zero.
                        case Preparing:
                            if (Radio190688.this.audioService != null) {
                                Radio190688.this.setTrackTitle(Radio190688.this.audioService.getNowPlayingText());
                            }

                            Radio190688.this.updatePlayPauseButtons(true);
                            Radio190688.stopBlink(Radio190688.this);
                            if (Radio190688.this.seekBar != null) {
                                Radio190688.this.seekBar.setProgress(0);
                            }

                            Radio190688.this.setTimeText("0:00");
                            break;
                        // Stopped: rewind the progress and show the play button. The title is
                        // blanked unless statusText is null or already the no_track string, so
                        // that message survives a stop.
                        case Stopped:
                            Radio190688.resetSeekBar(Radio190688.this);
                            Radio190688.this.updatePlayPauseButtons(false);
                            Radio190688.stopBlink(Radio190688.this);
                            if (Radio190688.this.statusText != null && !Radio190688.this.statusText.equals(Radio190688.this.getString(R.string.no_track))) {
                                Radio190688.this.setTrackTitle("");
                            }
                            break;
                        // Playing: updateNowPlaying sets the time from the service position and
                        // schedules progressUpdater.
                        case Playing:
                            Radio190688.this.updateNowPlaying();
                            Radio190688.this.updatePlayPauseButtons(true);
                            Radio190688.stopBlink(Radio190688.this);
                            break;
                        // Paused: the play button returns and the elapsed time blinks until a
                        // later state calls stopBlink.
                        case Paused:
                            Radio190688.this.updatePlayPauseButtons(false);
                            Radio190688.startBlink(Radio190688.this);
                            break;
                        default:
                            break;
                    }

                    // Each state change redraws all rows so the adapter can re-mark the current
                    // track.
                    RecyclerView.Adapter adapter = Radio190688.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev665279.app677809.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position arrives in the SEEK_POSITION extra, 0 when absent; the seek bar
                    // moves only when it has been looked up, while the time text is set either
                    // way.
                    if (Radio190688.this.seekBar != null) {
                        position = intent.getIntExtra("com.mivorio.dev665279.app677809.extra.SEEK_POSITION", 0);
                        Radio190688.this.seekBar.setProgress(position);
                        Radio190688.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        position = intent.getIntExtra("com.mivorio.dev665279.app677809.extra.SEEK_POSITION", 0);
                        Radio190688.this.setTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev665279.app677809.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty or absent text becomes the no_track string. A non-empty text is
                    // blanked when the service already reports Stopped and the title is not
                    // no_track: for example, text "X" arriving while stopped with an old track
                    // title showing sets the title to "".
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev665279.app677809.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (Radio190688.this.audioService != null && Radio190688.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio190688.this.statusText != null && !Radio190688.this.statusText.equals(Radio190688.this.getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = Radio190688.this.getString(R.string.no_track);
                    }

                    Radio190688.this.setTrackTitle(nowPlayingText);
                } else if ("com.mivorio.dev665279.app677809.broadcast.TRACK_CHANGED".equals(action)) {
                    // TRACK_CHANGED passes the filter but changes nothing here.
                    ;
                } else if ("com.mivorio.dev665279.app677809.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; an ERROR broadcast without the extra
                    // leaves the title as it was.
                    String errMsg = intent.getStringExtra("com.mivorio.dev665279.app677809.extra.ERROR_MESSAGE");
                    if (errMsg != null) {
                        Radio190688.this.setTrackTitle(errMsg);
                    }
                }

            }
        }
    }

    /**
     * Handles the answers of Radio190688_PlaylistManager. The playlist itself is taken from the
     * manager's static getCurrentPlaylist; the broadcast supplies only the action and, for errors,
     * a status.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev665279.app677809.Radio190688.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before this.playlist is replaced, so it compares the service's list
                // with the activity's previous list: the service gets the new list only if it had
                // none or held the same list, and a service busy with another list is left alone.
                boolean updateService = Radio190688.this.audioService != null && (Radio190688.this.audioService.getPlaylist() == null || Radio190688.this.audioService.getPlaylist().isSameAs(Radio190688.this.playlist));
                // Both modes are read before the swap and written onto the loaded list, so the
                // stored shuffle and repeat choices override the loaded file's. getPlaylistMode
                // falls back to the old list's mode when no preference is stored.
                Playlist.RepeatMode repeatMode = Radio190688.this.getRepeatMode();
                Playlist.PlaylistMode playlistMode = Radio190688.this.getPlaylistMode();
                Playlist playlist = Radio190688_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio190688.this.playlist = playlist;
                    Radio190688.this.playlist.repeatMode = repeatMode;
                    Radio190688.this.playlist.shuffleMode = playlistMode;
                    // mergePlaylist carries the service's current index and player state over to
                    // the new list before it is displayed.
                    Radio190688.mergePlaylist(Radio190688.this, Radio190688.this.playlist);
                    Radio190688.this.refreshPlaylistAdapter();
                    // A loaded list is written back at once through the manager's SAVE action.
                    Radio190688.this.savePlaylist();
                    if (updateService) {
                        Radio190688.this.audioService.setPlaylist(Radio190688.this.playlist);
                        Radio190688.this.audioService.playerType = 3;
                    }

                    Radio190688.this.updateNowPlaying();
                    // If the service is paused on this list, the elapsed time starts blinking
                    // again.
                    if (Radio190688.this.audioService != null && Radio190688.this.isPlayingPlaylist() && Radio190688.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio190688.startBlink(Radio190688.this);
                    }
                }
                return;
            }

            // No usable saved file: the list is expanded from the resource arrays instead.
            if ("com.mivorio.dev665279.app677809.Radio190688.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio190688.this.expandPlaylist();
                return;
            }

            // Same adoption as PLAYLIST_LOADED, but without the save, since expandPlaylist already
            // asks the manager to save after expanding, and without updateNowPlaying. The refresh
            // spinner stops even when no playlist came back.
            if ("com.mivorio.dev665279.app677809.Radio190688.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = Radio190688.this.audioService != null && (Radio190688.this.audioService.getPlaylist() == null || Radio190688.this.audioService.getPlaylist().isSameAs(Radio190688.this.playlist));
                Playlist.RepeatMode repeatMode = Radio190688.this.getRepeatMode();
                Playlist.PlaylistMode playlistMode = Radio190688.this.getPlaylistMode();
                Playlist playlist = Radio190688_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio190688.this.playlist = playlist;
                    Radio190688.this.playlist.repeatMode = repeatMode;
                    Radio190688.this.playlist.shuffleMode = playlistMode;
                    Radio190688.mergePlaylist(Radio190688.this, Radio190688.this.playlist);
                    Radio190688.this.refreshPlaylistAdapter();
                    if (updateService) {
                        Radio190688.this.audioService.setPlaylist(Radio190688.this.playlist);
                        Radio190688.this.audioService.playerType = 3;
                    }
                }

                Radio190688.this.stopRefreshAnimation();
                return;
            }

            if ("com.mivorio.dev665279.app677809.Radio190688.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                ;
            } else if ("com.mivorio.dev665279.app677809.Radio190688.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra = intent.getStringExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Radio190688.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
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
            String action = intent.getAction();
            if ("com.mivorio.dev665279.app677809.SetRingtoneService.RINGTONE_SET".equals(action)) {
                ;
            } else if ("com.mivorio.dev665279.app677809.SetRingtoneService.ERROR".equals(action)) {
                ;
            }

        }
    }

    /**
     * Connection for AudioService: on connect it stores the service, refreshes the controls and
     * reconciles the two playlists before any autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder is the LocalBinder whose serviceRef points at the running service, so the
            // activity calls the service's methods directly from here on.
            Radio190688.this.audioService = (AudioService) ((LocalBinder) iBinder).serviceRef.get();
            Radio190688.this.serviceBound = true;
            Radio190688.this.updateNowPlaying();
            if (Radio190688.this.audioService != null && Radio190688.this.isPlayingPlaylist() && Radio190688.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink(Radio190688.this);
            }

            // Reconcile lists: when the service holds a non-empty version of the same list, the
            // activity adopts the service's object so both share its index and state; when the
            // service holds nothing or an empty list, it receives the activity's list. A different
            // non-empty list stays in the service.
            if (Radio190688.this.playlist != null && Radio190688.this.audioService != null) {
                Playlist playlist = Radio190688.this.audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    if (Radio190688.this.playlist.isSameAs(playlist)) {
                        Radio190688.this.playlist = playlist;
                        Radio190688.this.audioService.playerType = 3;
                        Radio190688.this.audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) Radio190688.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    Radio190688.this.audioService.setPlaylist(Radio190688.this.playlist);
                    Radio190688.this.audioService.playerType = 3;
                    Radio190688.this.audioService.setAutoPlay(false);
                }

                // A track requested by the launching intent wins over plain autoplay. Both are
                // cleared here, so a later rebind does not start playback again. Playback starts
                // only when the service is stopped, or paused on another list.
                boolean canAutoPlay = Radio190688.this.audioService.isStopped() || Radio190688.this.audioService.isPaused() && !Radio190688.this.playlist.isSameAs(Radio190688.this.audioService.getPlaylist());
                if (Radio190688.this.autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        Radio190688.this.playTrack(Radio190688.this.autoPlayTrack);
                    }
                    Radio190688.this.autoPlayTrack = -1;
                    Radio190688.this.autoPlayOnStart = false;
                } else if (Radio190688.this.autoPlayOnStart) {
                    if (canAutoPlay) {
                        Radio190688.this.playTrack(0);
                    }
                    Radio190688.this.autoPlayOnStart = false;
                }

            }
        }

        // Only the flag is cleared; the audioService reference stays set.
        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Radio190688.this.serviceBound = false;
        }
    };
    private boolean cacheBound;
    /**
     * Connection for AudioCacheService: on connect it makes audio_cache.dat the current cache and
     * calls mergeCache with this screen's own cache file name; on disconnect it drops cacheTask.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Radio190688.this.audioCacheService = (AudioCacheService) ((LocalBinder) iBinder).serviceRef.get();
            Radio190688.this.cacheBound = true;
            Radio190688.this.audioCacheService.setCurrentCache("audio_cache.dat");
            Radio190688.this.audioCacheService.mergeCache("Radio190688_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Radio190688.this.cacheBound = false;
            Radio190688.this.cacheTask = null;
        }
    };
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    // Toggles the elapsed-time view on and off while playback is paused.
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (Radio190688.this.timeCurrentView != null) {
                if (Radio190688.this.blinkVisible) {
                    Radio190688.this.timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    Radio190688.this.timeCurrentView.setVisibility(View.INVISIBLE);
                }

                // Starting from false, the first tick hides the view and the next shows it,
                // alternating on each tick the Blinker runs.
                Radio190688.this.blinkVisible = !Radio190688.this.blinkVisible;
            }
        }
    });
    /**
     * Polls the service position and reschedules itself one second later for as long as isPlaying
     * holds, so the poll ends by itself once playback stops or pauses. A position of -1 shows
     * 0:00. It posts through the seek bar when present, otherwise through the time view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                int position;
                if (seekBar != null) {
                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }

                } else {
                    position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }

                }
            }
        }
    };
    /**
     * Kept so saveListState and restoreListScroll can read and set the first visible row.
     */
    private LinearLayoutManager layoutManager;
    /**
     * Refresh entry of the options menu, null until onCreateOptionsMenu runs or when that entry is
     * removed; the spinner methods act on it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the spinner is requested before the menu exists, so onCreateOptionsMenu can start
     * it then; saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh entry; onCreate sets it for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True when the track arrays describe a list the manager must expand. It chooses between the
     * manager path and building the list in onCreate, and gates the saving in onStop and the
     * reloading in onRestart.
     */
    private boolean playlistExpandable;
    private CacheRequest cacheTask;
    /**
     * True while the track-info dialog is meant to be on screen; its OK button and cancel clear
     * it.
     */
    boolean showingTrackInfo;
    /**
     * Content view of dialog 2, created in onCreateDialog and read by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * The list this screen shows, shared with the adapter and, once handed over, with the service.
     */
    private Playlist playlist;
    /**
     * True only on a fresh launch that did not come from a notification; cleared once autoplay has
     * been attempted.
     */
    private boolean autoPlayOnStart;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none; when set it
     * takes precedence over autoPlayOnStart.
     */
    private int autoPlayTrack = -1;
    /**
     * Returns "radio_event", the lower-cased activity type with a suffix.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Contents of the track-info dialog, saved in onSaveInstanceState and read back in onCreate so
     * the dialog can be refilled after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; it is set before dialog 3 shows and cleared when the fetch
     * ends or is cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * Running fetch, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNotLastBadHtml: a live stream whose URL equals it skips the download. Saved
     * under the LastBad7Html key.
     */
    volatile String lastBadHtml;

    /**
     * Builds the controls, the list and the first playlist; binding and receiver registration are
     * left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Radio190688_activity_title);
        // The controls come from the radio_controls layout inflated into the music_controls stub.
        ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID keeps whatever id the inflated layout's root carries instead of
            // overriding it.
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up once and gets this activity as click listener;
        // updatePlayPauseButtons repeats the lookup if a field is still null.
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

        // Adapter changes do not alter the RecyclerView's own size, so it can skip re-measuring
        // when items change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultArtRes == -1) {
            defaultArtRes = AppInfo.getDefaultSourceId(this);
        }

        boolean gettingTrackInfo;
        // On recreation the dialog flags, info strings, title and spinner state come back;
        // gettingTrackInfo ends up true if the dialog was showing or an item was still being
        // fetched.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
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
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = this.getIntent();
        boolean fromNotification;
        if (intent != null) {
            // AutoPlayTrack is honoured only on a fresh launch; a recreated activity gets -1, so a
            // rotation does not restart the track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }

        // Example: a first launch from the launcher gives true; a launch with
        // fromNotification=true, or any recreation, gives false and leaves the service's playback
        // alone.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;
        // A new job starts only when the manager is idle; otherwise none is started and the
        // receiver registered in onStart handles what the manager broadcasts.
        if (!Radio190688_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio190688_track_types, R.array.Radio190688_track_files);

            if (playlistExpandable) {
                this.needRefreshAction = true;
                // The max-age extra is 86,400,000 ms (24 hours) normally, but 0 when track info
                // was shown or being fetched before recreation.
                loadPlaylist(!this.showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                // Fixed lists are built here from the track arrays, with the stored shuffle mode
                // and repeat off, and shown at once without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio190688/radio_playlist_15";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Radio190688_track_files, R.array.Radio190688_track_titles, R.array.Radio190688_track_descriptions, R.array.Radio190688_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = this.getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.id = this.getClass().getName();
                playlist = tracks.build();
                this.refreshPlaylistAdapter();
            }
        } else {
            // Manager busy: a fresh activity still needs the expandable flag for the menu, while a
            // recreated one restored it above. A running expansion gets its spinner back, deferred
            // until the menu exists.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio190688_track_types, R.array.Radio190688_track_files);
                this.needRefreshAction = playlistExpandable;
            }

            if (Radio190688_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // The volume keys adjust media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
        // "window" is Context.WINDOW_SERVICE; the rotation at creation is recorded in
        // lastRotation.
        Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarColor to derive the text color from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * Called with a swatch color, or -1 for none, which leaves the controls background unchanged;
     * the title color goes on to applyToolbarColor, where -1 again means derive from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(titleColor);
    }

    /**
     * Picks the tint for the controls: a given color is used as is, while -1 takes the contrast of
     * the toolbar theme's background, keeping the previous textColor if the theme attribute
     * resolves to 0. accentColor starts equal to the tint and is replaced when the attribute
     * resolves.
     */
    private void applyToolbarColor(int color) {
        int themeRes;
        if (color == -1) {
            themeRes = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                textColor = ThemeUtils.getContrastColor(ThemeUtils.getBackgroundColor(this, themeRes));
            }
        } else {
            textColor = color;
        }

        accentColor = textColor;
        themeRes = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getBackgroundColor(this, themeRes), textColor);
        }

        // Play, pause and stop icons are tinted with SRC_IN, which keeps each icon's shape and
        // replaces its color.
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
     * Applies the shuffle mode to the activity's list and the service's list, which may be the
     * same object, stores its name under PLAYLIST_MODE and shows the message if one is given.
     */
    private void setPlaylistMode(Playlist.PlaylistMode mode, String message) {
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
                // commit writes the file before returning, so getPlaylistMode reads the new value
                // on the next call.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }

    }

    /**
     * Same pattern for repeat: the service is told through setRepeatMode, the activity's list
     * field is set, and the name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * Asks the manager to load Radio190688_playlist.json with the given age limit; the outcome
     * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev665279.app677809.Radio190688.PlaylistManager.action.LOAD", (Uri) null, this, Radio190688_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME", "Radio190688_playlist.json");
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Starts a full rebuild: a list built without addTracks, carrying folder, source, modes and
     * id, goes into the manager's static slot, and the intent names the four resource arrays plus
     * the file to save to. The answer arrives as PLAYLIST_EXPANDED or ERROR, and the spinner runs
     * until one of them stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev665279.app677809.Radio190688.PlaylistManager.action.EXPAND", (Uri) null, this.getApplicationContext(), Radio190688_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio190688/radio_playlist_15";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        Playlist pl = expander.build();
        Radio190688_PlaylistManager.setCurrentPlaylist(pl);
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILES_RES_ID", R.array.Radio190688_track_files);
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio190688_track_titles);
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio190688_track_descriptions);
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio190688_track_types);
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME", "Radio190688_playlist.json");
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Shows the current list: the adapter is created on the first call and given the new list
     * afterwards, and the scroll position is restored from preferences every time.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio190688));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            this.restoreListScroll();

            // Autoplay here covers the order where the service connected before the list arrived;
            // onServiceConnected covers the other order. With audioService still null the flags
            // wait.
            if (playlist != null && audioService != null) {
                boolean samePlaylist;
                if (autoPlayTrack >= 0) {
                    samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                } else if (autoPlayOnStart) {
                    samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                        playTrack(0);
                    }
                } else {
                    // With nothing requested, autoPlayOnStart keeps its value and the method ends.
                    return;
                }

                // Cleared after either request, so this path attempts autoplay once per launch.
                autoPlayOnStart = false;
            }

        }
    }

    /**
     * Refreshes the controls from the service, but only when it plays this screen's list.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // The title is pulled only when the cached title view is null; otherwise the
                // NOW_PLAYING_TEXT_CHANGED broadcast keeps it current.
                if (trackTitleView == null) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    setTrackTitle(nowPlayingText);
                }

                int position = audioService.getPosition();
                String timeText;
                if (position != -1) {
                    timeText = TimeFormatter.format(position);
                } else {
                    timeText = "0:00";
                }

                setTimeText(timeText);
                // Starts the one-second poll; its own isPlaying check ends it later.
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }

            boolean playing = audioService.isPlaying();
            updatePlayPauseButtons(playing);
        }
    }

    /**
     * Preferences file for the audio settings.
     */
    private SharedPreferences getAudioPrefs() {
        // This one file holds both PLAYLIST_MODE and REPEAT_MODE for getPlaylistMode,
        // getRepeatMode and the two setters.
        return getSharedPreferences("com.mivorio.dev665279.app677809.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.PlaylistMode getPlaylistMode() {
        SharedPreferences prefs = getAudioPrefs();
        // A stored name wins; valueOf throws IllegalArgumentException if it names no PlaylistMode
        // constant. Without a stored value the order is the activity's list, then the service,
        // then SEQUENTIAL.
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
     * The stored mode; repeat is off until one is stored.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // A stored name that is no RepeatMode constant makes valueOf throw
        // IllegalArgumentException.
        return Playlist.RepeatMode.valueOf(getAudioPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    /**
     * The list goes into the manager's static slot before the SAVE action starts, since the intent
     * carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev665279.app677809.Radio190688.PlaylistManager.action.SAVE", (Uri) null, this, Radio190688_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME", "Radio190688_playlist.json");
        Radio190688_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(intent);
    }

    // Takes over the service's current position when the freshly loaded playlist matches the one it plays.
    private static void mergePlaylist(Radio190688 radio, Playlist playlist) {
        if (radio.audioService != null && playlist != null) {
            Playlist current = radio.audioService.getPlaylist();
            if (current != null) {
                // Both callers set radio.playlist to the argument before calling, so the checks
                // below compare the service's list with the new list: when they match, no index is
                // carried over; when they are only the same list, the index is carried over;
                // otherwise the method returns without touching the service.
                Playlist.prepare();
                if (!current.matches((Object) radio.playlist)) {
                    if (!current.isSameAs(playlist)) {
                        return;
                    }
                    // The service list's own index is kept when its item is the one the service
                    // reports as current; otherwise the service's current item is looked up in the
                    // new list by item, then by URI. No current item gives -1, which isValidIndex
                    // rejects.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), radio.audioService.getCurrentItem())) {
                        AudioItem item = radio.audioService.getCurrentItem();
                        if (item != null) {
                            index = playlist.indexOf(item);
                            if (index == -1) {
                                index = playlist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, then replaces the service's
                // list.
                playlist.playerState = radio.audioService.getState();
            }
            radio.audioService.setPlaylist(playlist);
            radio.audioService.playerType = 3;
        }
    }

    /**
     * True only when the cache service is bound, the cache file name is non-empty and the path
     * getFilePath builds for it exists on disk.
     */
    private static boolean isCachedFileAvailable(Radio190688 radio, String path) {
        return radio.audioCacheService != null && path != null && path.length() > 0 && new File(radio.audioCacheService.getFilePath(path)).exists();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Plays row index: the list's cursor moves first, then the item is taken from the adapter;
     * without an item or a service nothing is sent.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        if (item != null && audioService != null) {
            // The service gets this list before the play intent, so TRACK_INDEX refers to it;
            // startService keeps the service running apart from the binding.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), (Uri) null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev665279.app677809.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Makes updateNowPlaying pull the new track's title.
            trackTitleView = null;
            // If not yet bound, bind now and let onServiceConnected refresh the controls.
            // serviceStarted stops onStart from binding a second time.
            if (!serviceBound) {
                serviceStarted = true;
                this.bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }

        }
    }

    /**
     * Delegates to the shared parentChecker with "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * 50 is the request code requestWriteSettings uses for the settings screen. The result code is
     * not read; the permission is queried again instead. If granted and both pending values are
     * set, the flow continues to the storage permission; otherwise the pending pair is cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    requestSetRingtone(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Only expandable lists react: the ad helper is told of the restart, and the manager's stored
     * status chooses between expanding again (EXPANDED) and loading the saved file with the
     * 24-hour limit (SAVED); other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Radio190688_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }

        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The scroll position is saved while the list views still exist.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListState();
        retainingInstance = false;
    }

    /**
     * Binds on each start that has neither a live nor a pending binding; BIND_AUTO_CREATE creates
     * the service if it is not running. Receivers are created only when null, so a second onStart
     * without onStop registers none twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        streamMode = PodcastPreferences.getStreamMode(this);
        if (!this.serviceBound && !this.serviceStarted) {
            this.serviceStarted = true;
            Intent intent = new Intent("com.mivorio.dev665279.app677809.audio.action.START", (Uri) null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev665279.app677809.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev665279.app677809.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev665279.app677809.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev665279.app677809.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev665279.app677809.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(this.audioServiceReceiver, audioFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev665279.app677809.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev665279.app677809.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev665279.app677809.Radio190688.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev665279.app677809.Radio190688.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev665279.app677809.Radio190688.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev665279.app677809.Radio190688.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev665279.app677809.Radio190688.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }

        // audioService keeps the reference from an earlier binding, since onStop does not clear
        // it, so the controls may refresh here before the new connection arrives; on the first
        // start it is null and this does nothing.
        updateNowPlaying();
    }

    /**
     * Tears down what onStart set up, after saving an expandable list if the manager is neither
     * saving nor expanding.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            boolean busy = Radio190688_PlaylistManager.isSavingOrExpanding(this);
            if (!busy) {
                this.savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags reset so the next onStart binds again.
        if (serviceBound) {
            this.unbindService(this.audioServiceConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        // Receivers are set to null after unregistering, which is what lets onStart register fresh
        // ones.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // View references are dropped; the lazy lookups find them again later.
        trackTitleView = null;
        seekBar = null;
        stopBlink(this);
        stopRefreshAnimation();

    }

    /**
     * Cancels a pending info fetch and drops the service reference before the base class tears
     * down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Keys must match those onCreate reads; the item is written only while it is set, and its
     * presence is what onCreate takes as a fetch in progress.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The description scroll is saved only while the dialog shows; otherwise onCreate restores
        // 0.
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Stores the first fully visible row, plus the playlist's state and current index, in this
     * activity's own preferences. NO_POSITION means no row is fully visible and is stored as 0.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * Scrolls to the row saveListState stored, 0 when none is stored, from the same per-activity
     * preferences file.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service plays this list; for example, the service playing another list leaves play visible
     * even while audio runs.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Acts only when both the blinker and the time view exist; the view is forced visible so a
     * stop during a hidden phase does not leave the time blank.
     */
    private static void stopBlink(Radio190688 radio) {
        if (radio.blinker != null && radio.timeCurrentView != null) {
            radio.blinker.stop();
            radio.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts toggling the time view through the blinker's runnable.
     */
    private static void startBlink(Radio190688 radio) {
        if (radio.blinker != null) {
            radio.blinker.start();
        }
    }

    /**
     * True only when the service reference is set, a list exists and the service's list is the
     * same list by isSameAs.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * WRITE_SETTINGS needs a separate grant only from API 23 (M) on, where
     * Settings.System.canWrite reports it; below that the method returns true.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * Rewinds the seek bar and time to zero, looking the seek bar up again if onStop dropped it.
     */
    private static void resetSeekBar(Radio190688 radio) {
        if (radio.seekBar == null) {
            radio.seekBar = (SeekBar) radio.findViewById(R.id.seekbar);
        }

        if (radio.seekBar != null) {
            radio.seekBar.setProgress(0);
        }

        radio.setTimeText("0:00");
    }

    /**
     * Looks the time view up on first use; with no such view the text is dropped.
     */
    private void setTimeText(String text) {

        if (timeCurrentView == null) {
            timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type (ringtone, notification, alarm) to its display name. Any other
     * value, including the menu type 3, throws IllegalArgumentException. Callers must therefore
     * convert 3 to TYPE_ALARM first.
     */
    private String getRingtoneTypeName(int type) {
        int nameRes;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameRes = R.string.notification_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            // A case label after default is still reached by value, since a switch jumps by label
            // and not by position.
            case RingtoneManager.TYPE_ALARM:
                nameRes = R.string.alarm_sound;
        }

        return getString(nameRes);
    }


    /**
     * ringtoneType here is a RingtoneManager type, not the menu type. The checks run
     * in order: storage mounted, playlist present, index valid, item not a live stream, and
     * telephony for ringtones only. Each failure ends in a long toast with no service call.
     * SetRingtoneService does the work and answers through the broadcasts SetRingtoneReceiver
     * receives.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // The toast names the requested kind through getRingtoneTypeName.
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        // Only the ringtone type is refused on devices without telephony;
                        // notification and alarm sounds continue.
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }

                        // The item travels as an extra together with the list's folder and the
                        // RingtoneManager type.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev665279.app677809.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev665279.app677809.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev665279.app677809.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = this.getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * First step when system settings may not be written: the pending pair is stored and a confirm
     * dialog offers the settings screen.
     */
    private void requestWriteSettings(int permissionType, int trackIndex) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // The same listener serves both buttons.
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Radio190688.this.pendingPermissionType = -1;
                        Radio190688.this.pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the write-settings page for this package with request code 50;
                        // onActivityResult resumes the flow.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev665279.app677809"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        Radio190688.this.pendingPermissionType = -1;
                        Radio190688.this.pendingTrackIndex = -1;
                }

            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(this.getString(R.string.write_settings_permission_request), okListener, cancelListener);
    }

    /**
     * Second step, the storage permission. If missing, a rationale dialog or a direct request
     * follows with the menu type as request code, and the pending pair stays set for
     * onRequestPermissionsResult. If granted, the sound is set at once and the pair cleared.
     */
    private void requestSetRingtone(int permissionType, int trackIndex) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionType still holds the menu type, so the request
                                // code matches a case in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Radio190688.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingPermissionType);
                                return;
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                        }

                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(this.getString(R.string.file_save_permission_request), okListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionType);
            }
        } else {
            // Menu types map onto RingtoneManager types.
            switch (permissionType) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                // Any menu type other than 1, 2 and 3 sets nothing.
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
            }

            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * "mounted" is Environment.MEDIA_MOUNTED; read-only storage reports "mounted_ro" and counts as
     * not mounted.
     */
    private static boolean isExternalStorageMounted() {
        boolean mounted;
        if ("mounted".equals(Environment.getExternalStorageState())) {
            mounted = true;
        } else {
            mounted = false;
        }

        return mounted;
    }

    /**
     * PHONE_TYPE_NONE means no telephony. A missing TelephonyManager counts as having
     * telephony.
     */
    private boolean hasTelephony() {
        boolean hasPhone = false;
        // "phone" is Context.TELEPHONY_SERVICE.
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        if (telephonyManager == null) {
            hasPhone = true;
        } else {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType != TelephonyManager.PHONE_TYPE_NONE) {
                hasPhone = true;
            }
        }

        return hasPhone;
    }

    /**
     * The refresh entry exists only after onCreateOptionsMenu; before that the request is
     * remembered in startProgressWhenReady, which the menu callback acts on.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshMenuItem != null) {
            RefreshIndicator.start(this.refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }

        this.startProgressWhenReady = pending;
    }

    /**
     * Also clears a deferred start, so a spinner stopped before the menu exists does not start
     * later.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            RefreshIndicator.stop(refreshMenuItem);
        }

        this.startProgressWhenReady = false;
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Both buttons share clickListener, back or an outside touch goes to cancelListener, and the
     * labels come from android.R.string.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Share is pinned to the action bar when enabled and removed otherwise; refresh is kept, and
     * remembered for the spinner, only when needRefreshAction is true.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        MenuItem menuItem;
        if (shareMenuEnabled) {
            menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            menuItem = menu.findItem(R.id.refresh);
            this.refreshMenuItem = menuItem;
            // Runs a spinner that was requested before the menu existed.
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * handled decides whether super.onOptionsItemSelected also runs; the shuffle entries store the
     * mode and still pass the item on.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // This entry answers with the no_current_track toast in every case.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position is saved before the list is rebuilt, so restoreListScroll can
            // return to it.
            case R.id.refresh:
                this.saveListState();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            // Repeat entries act only with a list; without one the item goes to super.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Share text prefers the service's current track: its now-playing text inside
            // listening_to unless that text is no_track, then the URI for remote items; for
            // example, text "A" and a remote URI give listening_to("A") + " " + URI. Without a
            // service track, the list's current item is described by buildNowPlayingText.
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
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

                // Empty text falls back to listening_to with the application name.
                String text = shareText.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getName(this, defaultArtRes)) : shareText;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                handled = false;
                break;
            // Sends the service's stop action through startService.
            case R.id.stop:
                if (audioService != null) {
                    this.startService(new Intent(audioService.getStopAction(), (Uri) null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Reloads the content ad into its layout when the base class signals the delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * True only for a non-null URL that differs from lastBadHtml; a null URL gives false, so that
     * stream goes straight to the empty result.
     */
    private boolean isNotLastBadHtml(String url) {
        boolean notLastHtml;
        if (url != null && !url.equals(lastBadHtml)) {
            notLastHtml = true;
        } else {
            notLastHtml = false;
        }

        return notLastHtml;
    }

    /**
     * Describes item inside listening_to: the title, then artist, album and year in parentheses as
     * far as present, then the URI for remote items. For example, title "T", album "B" and year
     * "Y" give "T (B, Y)", and a title alone stays "T". Without a title the URI is used, and with
     * neither the template gets an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Fills the dialog fields for item from a stream download. A null result or the
     * DownloadResult.empty() instance, compared by reference, yields the item title and no stream
     * section. Otherwise a non-empty song title follows the item title after a blank line, and the
     * stream section lists status (online when status is non-zero), current and unique listeners,
     * peak, maximum and bitrate, one per line. Artist, album and year are blanked and the
     * description comes from the item.
     */
    static void applyTrackInfo(Radio190688 radio190688, AudioItem item, DownloadResult downloadResult) {
        if (downloadResult != null && downloadResult != DownloadResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (downloadResult.getSongTitle().length() > 0) {
                radio190688.trackInfoTitle = item.title + lineSeparator + lineSeparator + downloadResult.getSongTitle();
            } else {
                radio190688.trackInfoTitle = item.title;
            }

            radio190688.trackInfoShoutcast = radio190688.getString(downloadResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + radio190688.getString(R.string.metadata_current_listeners, new Object[]{downloadResult.currentListeners, downloadResult.uniqueListeners}) + lineSeparator + radio190688.getString(R.string.metadata_peak_listeners, new Object[]{downloadResult.peakListeners}) + lineSeparator + radio190688.getString(R.string.metadata_max_listeners, new Object[]{downloadResult.maxListeners}) + lineSeparator + radio190688.getString(R.string.metadata_bitrate, new Object[]{downloadResult.bitrate});
        } else {
            radio190688.trackInfoTitle = item.title;
            radio190688.trackInfoShoutcast = "";
        }

        radio190688.trackInfoArtist = "";
        radio190688.trackInfoAlbum = "";
        radio190688.trackInfoYear = "";
        radio190688.trackInfoDescription = item.description;
    }

    /**
     * Runs each time a managed dialog is about to show. For id 2 it copies the info fields into
     * the view; for id 3 it starts the fetch whose result later replaces the progress dialog with
     * dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    } else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                // Each section below has a heading, a rule and a text view, shown together when
                // its field is non-empty and hidden with GONE otherwise, so empty sections take no
                // space.
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog's layout, when the
                            // ScrollView has content to scroll.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio190688.this.trackInfoScrollY);
                                }
                            });
                        }
                        // With a description shown the method returns here after queueing the
                        // scroll.
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                // Live streams fetch stream data by URL, unless the URL equals lastBadHtml, which
                // goes straight to an empty result.
                if (item.type.isLiveStream()) {
                    if (isNotLastBadHtml(item.uri)) {
                        this.trackInfoItem = item;
                        final Downloader.DownloadListener taskCompleteListener = new Downloader.DownloadListener() {
                            @Override
                            public final void onResult(DownloadResult result) {
                                showTrackInfo(item, result);
                            }
                        };
                        Downloader downloader = new Downloader(taskCompleteListener);
                        this.trackInfoTask = downloader;
                        downloader.execute(new String[]{item.uri});
                        return;
                    }

                    this.showTrackInfo(item, DownloadResult.empty());
                    return;
                }

                this.trackInfoItem = item;
                // Shared by the asset and URL tasks: it clears the pending fetch, fills the fields
                // and posts the dialog switch to handler.
                final TrackInfoListener embeddedDataFinishedListener = new TrackInfoListener() {
                    @Override
                    public final void onTrackInfo(TrackInfo info) {
                        trackInfoTask = null;
                        trackInfoItem = null;
                        // applyTrackInfo blanks album, artist and year, so the tag values must
                        // be assigned after it.
                        applyTrackInfo(Radio190688.this, item, null);
                        if (info != null) {
                            trackInfoAlbum = info.album;
                            trackInfoArtist = info.artist;
                            trackInfoYear = info.year;
                        }
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    Radio190688.this.trackInfoScrollY = 0;
                                    Radio190688.this.showingTrackInfo = true;
                                    Radio190688.this.showDialog(2);
                                }
                            });
                        }
                    }
                };

                // Assets are opened under the playlist folder when one is set; for example folder
                // "F" and uri "t.mp3" give "F/t.mp3".
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(embeddedDataFinishedListener);
                    this.trackInfoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String audioFolder = this.playlist != null ? this.playlist.folder : null;
                        String path = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // openFd fails for an absent or compressed asset; the dialog still opens,
                        // with the item's own title and description.
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    applyTrackInfo(Radio190688.this, item, null);
                                    Radio190688.this.trackInfoScrollY = 0;
                                    Radio190688.this.showingTrackInfo = true;
                                    Radio190688.this.showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }

                // Every other item is read by URL.
                UrlMetadataTask remoteTask = new UrlMetadataTask(embeddedDataFinishedListener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }

            // No item to describe: the progress dialog is removed, posted so it runs after this
            // callback returns.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }

    }

    /**
     * Dialog 2 is the info dialog whose view is kept in trackInfoView; dialog 3 is an
     * indeterminate progress dialog whose cancel aborts the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                Radio190688.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                Radio190688.this.showingTrackInfo = false;
                            }
                        }).create();
                return dialog;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            // removeDialog discards the managed instance so the next showDialog(3)
                            // builds a fresh one.
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                return dialog;
            default:
                dialog = super.onCreateDialog(id);
                return dialog;
        }
    }

    /**
     * statusText is updated even without a view, so saved state and the receivers' comparisons see
     * the text.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * One Toast is reused, so a new message replaces the previous one.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }

    }

    @Override
    protected void onUserLeaveHint() {

    }

    static {
        parentChecker = new MivorioActivity.ParentChecker();
    }

    /**
     * The group id names the action and the item id carries the row position;
     * onContextItemSelected reads both back. Info needs a real item, and the ringtone entry also
     * needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled && this.hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }

        }
    }

    /**
     * Called with the download result: the pending fetch is cleared at once and the dialog switch
     * runs on handler, removing the progress dialog, filling the fields, resetting the scroll and
     * showing dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult result) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio190688.this.removeDialog(3);
                    Radio190688.applyTrackInfo(Radio190688.this, item, result);
                    Radio190688.this.trackInfoScrollY = 0;
                    Radio190688.this.showingTrackInfo = true;
                    Radio190688.this.showDialog(2);
                    Radio190688.this.isNotLastBadHtml(item.uri);
                }
            });
        }

    }

    /**
     * Control buttons; each action goes to the service through startService, and nothing happens
     * for play, pause or stop without a service reference.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            Intent intent;
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play hands this list to the service first, so TRACK_INDEX, the list's cursor
                    // or 0 without a list, refers to it.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    } else {
                        trackIndex = 0;
                    }

                    intent.putExtra("com.mivorio.dev665279.app677809.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    Radio190688.getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // When the service plays this list it changes the track; otherwise only the list's
                // cursor moves and the rows are redrawn. Next works the same way.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.TrackAdvance.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode.
                if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its
                // toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }


    /**
     * Context-menu actions: the item id is the row position and the group id the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // -1 is no row position, so such items go to super.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // The item is stored before showDialog(3), since onPrepareDialog starts the fetch from
        // trackInfoItem.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                    trackInfoItem = selected;
                    this.showDialog(3);
                }
            }
            return true;
        }

        Intent intent = null;
        switch (groupId) {
            // Ringtone kinds: with write-settings access the storage step runs directly; otherwise
            // the settings step runs first and returns to it through onActivityResult.
            case 1:
                if (ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestSetRingtone(1, itemId);
                    } else {
                        this.requestWriteSettings(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestSetRingtone(2, itemId);
                    } else {
                        this.requestWriteSettings(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestSetRingtone(3, itemId);
                    } else {
                        this.requestWriteSettings(3, itemId);
                    }
                }
                break;
            // Share builds the text from the chosen row, not from the track that is playing.
            case 4:
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            String nowPlayingText = buildNowPlayingText(selected);
                            String shareText = nowPlayingText;
                            if (nowPlayingText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppInfo.getName(this, defaultArtRes));
                            }

                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;
            // Download then autoplay: a play intent for the row, with list id, manager prefix,
            // title and a load intent, is wrapped in a PendingIntent and given to the cache
            // service, directly when bound or through its DOWNLOAD action.
            case 11:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code, since PendingIntents
                        // differing only in extras count as the same one.
                        int requestCode = RequestCodes.next();
                        Playlist cachePlaylist = playlist;
                        String title = selected.title;
                        Intent playIntent = new Intent("com.mivorio.dev665279.app677809.audio.action.PLAY", (Uri) null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev665279.app677809.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYER_TYPE", 3);
                        if (cachePlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYLIST_ID", cachePlaylist.id);
                        }

                        playIntent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYLIST_MANAGER_PREFIX", Radio190688_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev665279.app677809.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio190688_PlaylistManager.createLoadIntent(this, "Radio190688_playlist.json");
                        playIntent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadAndAutoplay(selected.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev665279.app677809.AudioCache.action.DOWNLOAD", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev665279.app677809.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.mivorio.dev665279.app677809.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev665279.app677809.extra.AUTOPLAY_INTENT", autoplayIntent);
                                this.startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            this.getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download without autoplay; live streams and non-downloadable items are skipped.
            case 12:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev665279.app677809.AudioCache.action.DOWNLOAD", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev665279.app677809.extra.FROM_URI", selected.uri);
                            downloadIntent.putExtra("com.mivorio.dev665279.app677809.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        } else {
                            audioCacheService.download(selected.uri);
                        }
                    }
                }
                break;
            // Cancelling works only through a bound cache service.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        audioCacheService.cancelDownload(selected.uri);
                    }
                }
                break;
            // Both groups play the row.
            case 14:
            case 15:
                this.playTrack(itemId);
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                break;
            // Pause applies only when the service plays this list and the row is its current
            // track; group 17 applies the same test to stop.
            case 16:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    this.startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Reset progress: the row is stopped first if it is the service's current track on
            // this list, then its stored progress is set to 0 when the cache service is bound; any
            // change redraws the rows.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }

                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    } else {
                        changed = false;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Removes the row's file from the cache, directly when bound or through the DELETE
            // action.
            case 19:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev665279.app677809.AudioCache.action.DELETE", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev665279.app677809.extra.FROM_URI", selected.uri);
                            this.startService(deleteIntent);
                        } else {
                            audioCacheService.removeFromCache(selected.uri);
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
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes are the menu types 1 to 3 used by requestSetRingtone; a grant sets the sound
     * for pendingTrackIndex, and the pending pair is cleared afterwards whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // grantResults is empty when the request was interrupted, so the length is checked
                // before index 0 is read.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Type 3 is the alarm entry and is passed on as RingtoneManager.TYPE_ALARM.
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingTrackIndex = -1;
        pendingPermissionType = -1;
    }

    /**
     * Marks that a configuration change is keeping this instance's state; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Negative positions such as RecyclerView.NO_POSITION are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio190688_activity_title);
    }

    /**
     * Parent class names come from the activity_000_classes array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    // Brings the cache states of the playlist items in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Read by both callbacks, so it must be set before execute.
         */
        Radio190688 activity;

        /**
         * Runs off the main thread and returns whether any cache entry changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Read once, so every row is judged by the same settings.
                boolean storageReady = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, each row is compared with
                    // AudioItem.empty() instead of the service's track.
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // isCancelled is checked each round, so the cancel in onStop ends the loop
                    // between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isInCache(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A cached flag is dropped when caching is off or the file is
                                // gone; a DOWNLOADED entry becomes cached if its file exists,
                                // otherwise it falls back to NONE.
                                if (cacheItem.cached) {
                                    if (!(storageReady && Radio190688.isCachedFileAvailable(activity, cacheItem.fileName))) {
                                        activity.audioCacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && Radio190688.isCachedFileAvailable(activity, cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads start when allowed; a PLAYING or STREAMING mark
                                // on a row the service is not playing becomes STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row is marked from the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped service leaves the
                            // mark alone.
                            if (playingThisPlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the service only the cached-file checks run.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isInCache(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (storageReady && Radio190688.isCachedFileAvailable(activity, cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setCached(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && Radio190688.isCachedFileAvailable(activity, cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the rows after a change, unless the task was cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
