/*
 * Shows a radio station list and drives its playback through a bound AudioService, keeping the
 * list, the play controls and a track-info dialog in step with the service. onCreate either builds
 * the playlist at once from resource arrays or asks Radio190682_PlaylistManager to load or expand
 * it. onStart binds the service and registers three local broadcast receivers, and onStop undoes
 * both. Playlist results and service state changes arrive through those receivers and are applied
 * to the shared playlist and audioService fields. isCurrentPlaylist gates most UI updates, so
 * another screen's playback never changes these controls. Track info runs from a context-menu
 * pick, through a wait dialog that starts a fetch task, to showTrackInfo, which opens the info
 * dialog.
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
import android.content.res.AssetManager;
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
import unnamed.AssetMetadataTask;
import unnamed.AudioListAdapter;
import unnamed.Blinker;
import unnamed.CacheSettings;
import unnamed.CacheRequest;
import unnamed.DownloadResult;
import unnamed.Downloader;
import unnamed.AppInfo;
import unnamed.LocalBinder;
import android.support.v4.content.LocalBroadcastManager;
import unnamed.TrackInfoTask;
import android.support.v4.content.ContextCompat;
import unnamed.PlaylistStatus;
import unnamed.RefreshIndicator;
import unnamed.RequestCodes;
import unnamed.StreamMode;
import unnamed.ThemeUtils;
import unnamed.TimeFormatter;
import unnamed.UrlMetadataTask;

public class Radio190682 extends MivorioActivity implements View.OnClickListener,
        AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener {
    private static boolean enabled = true;
    /**
     * Used only by isParentReachable, which asks it whether the parent is reachable under the
     * "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Obtained in onCreate. All three receivers are registered on it in onStart and unregistered
     * in onStop, so they only see in-process local broadcasts while the activity is started.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is null while unregistered; onStart checks for null so a receiver is
     * never registered twice, and onStop nulls it again after unregistering.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set when the binder connects and cleared in onDestroy. Nearly every method checks it for
     * null, because clicks and broadcasts can arrive before the connection completes.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * serviceBound is true only between onServiceConnected and unbinding. serviceStarted is set as
     * soon as a bind is requested, so onStart does not request a second bind while the first is
     * still pending; onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    private boolean cacheBound;
    private CacheRequest cacheTracker;
    /**
     * True when the resource arrays call for expansion by the playlist manager. It turns on the
     * refresh action, makes onStop save the list and makes onRestart recheck the manager's status.
     */
    private boolean playlistExpandable;

    /**
     * autoPlayTrack holds the index from the launching intent's "AutoPlayTrack" extra, or -1 for
     * none. shouldAutoPlay asks for track 0 instead. Whichever of the service connection or
     * setupRecyclerAdapter first has both a playlist and a service consumes them, and both are
     * cleared so auto-play happens at most once.
     */
    private boolean shouldAutoPlay;
    private int autoPlayTrack = -1;
    /**
     * needRefreshAction keeps the refresh item in the options menu. startProgressWhenReady records
     * a spinner request made before that menu item existed, so onCreateOptionsMenu can start it
     * later; both survive recreation through the saved state.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;
    /**
     * Null until the options menu is created, and also null when the refresh item was removed from
     * it.
     */
    private MenuItem refreshItem;
    /**
     * Set true when the activity hands over a retained instance for a configuration change, and
     * reset in onPause.
     */
    private boolean configChanging;

    /**
     * True while the track-info dialog is open. Its OK and cancel handlers clear it, and it is
     * saved with the instance state. When restored as true, onCreate loads the playlist with
     * maximum age 0.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * The last text given to setTrackTitle. It is saved and restored, and it is compared with the
     * no_track string to decide whether a stopped player should blank the title.
     */
    private String statusText;
    /**
     * Track-info texts read by onPrepareDialog. showTrackInfo fills them, and they are saved and
     * restored so a recreated activity can redraw the open dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. Non-null means a fetch is in progress. It is saved as
     * a Parcelable, and it is cleared when the fetch finishes, is cancelled or the activity is
     * destroyed.
     */
    AudioItem gettingTrackItem;
    /**
     * The running metadata task. It is cancelled in onDestroy and when the wait dialog is
     * cancelled.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's uri by isNewHtml. An equal uri makes the wait dialog show an
     * empty result instead of downloading. volatile makes writes from other threads visible to the
     * UI thread.
     */
    volatile String lastBadHtml;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private StreamMode streamMode = StreamMode.STREAM;

    /**
     * Keys in the activity's own preferences (getPreferences). saveScrollPosition writes all
     * three, and restoreScrollPosition reads LIST_INDEX_KEY.
     */
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    private static final String LIST_INDEX_KEY = "listIndex";

    /**
     * Name of the shared preferences file that holds the REPEAT_MODE and PLAYLIST_MODE entries
     * read and written by this screen.
     */
    private static final String AUDIO_PREFS = "com.mivorio.dev665279.app677809.AudioActivity";
    /**
     * These flags gate the context-menu entries and their handlers. With these initial values,
     * only the share entry is added.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When true the share action is pinned to the toolbar; when false onCreateOptionsMenu removes
     * it.
     */
    private boolean shareActionShown = true;
    /**
     * One Toast is reused by showToast, so quick repeated messages replace each other instead of
     * queueing.
     */
    private Toast toast = null;
    /**
     * The permission flow in progress: a PERMISSION_* code and the track position, or -1 for none.
     * They are kept across the trip to the system settings screen and the permission dialog, and
     * cleared once the flow ends.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    private int toolbarColor;

    /**
     * Starting colors, replaced by applyThemeColor when the toolbar theme resolves.
     */
    private int themeColor = -536870913;
    private int themeAccentColor = -536870913;

    private TextView currentTimeView;
    private boolean blinkVisible = false;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Created with the activity, so Runnables posted to it run on the UI thread. Track-info
     * results use it to reach the dialogs.
     */
    private final Handler handler = new Handler();
    private Playlist playlist;
    /**
     * -1 until onCreate asks AppInfo for the default source. Share texts use its name as a
     * fallback.
     */
    int defaultListType = -1;
    /**
     * These codes are used both as pendingPermissionType values and as requestPermissions request
     * codes, so onRequestPermissionsResult can map a result back to its ringtone type.
     */
    private static final int PERMISSION_RINGTONE = 1;
    private static final int PERMISSION_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
    /**
     * Managed dialog ids used with showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_WAIT = 3;

    /**
     * Display rotation recorded at creation.
     */
    private int lastRotation = -1;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // The service comes from the binder's serviceRef and may be null, which the checks
            // below allow for.
            LocalBinder binder = (LocalBinder) rawBinder;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Draws the title, time and buttons from the service's current state before any list
            // handover.
            updatePlaybackUi();

            // A service found paused on this list resumes the flashing time display.
            if (audioService != null && isCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null)
                        blinker.start();
                }
            }

            // Without a list, handover and auto-play wait for setupRecyclerAdapter, which runs
            // once the playlist manager reports a list.
            if (playlist == null) {
                return;
            }

            if (audioService == null) {
                return;
            }

            // A service with no playlist, or an empty one, gets this screen's list with auto-play
            // turned off.
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist == null || audioPlaylist.size() == 0) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
            } else {
                // When the service already holds an equivalent list, the activity adopts the
                // service's own instance, so both share one current index and state; the adapter
                // is repointed to match. A service playing a different list keeps it.
                if (playlist.isSameAs(audioPlaylist)) {
                    playlist = audioPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }
            }

            // A requested track plays only when the service is stopped, or paused on a different
            // list, so returning to this screen never interrupts running playback. The request is
            // cleared either way, so it cannot fire on a later reconnect.
            if (autoPlayTrack >= 0) {
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist())) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                shouldAutoPlay = false;
            } else {
                if (shouldAutoPlay) {
                    if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist())) {
                        playTrack(0);
                    }
                    shouldAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder rawBinder) {
            // On connect the cache service is pointed at "audio_cache.dat" as its current cache,
            // and the activity's "Radio190682_cache.dat" entries are merged into it.
            LocalBinder binder = (LocalBinder) rawBinder;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentCache("audio_cache.dat");
            cacheService.mergeCache("Radio190682_cache.dat");

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // cacheTracker is dropped with the connection.
            cacheBound = false;
            cacheTracker = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context arg0, Intent intent) {
        }
    }

    /**
     * Each tick toggles the time view between visible and invisible, which makes the elapsed time
     * flash while paused. Callers that stop it also force the view visible, so it never stays
     * hidden.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Shows the service position once per second. It reposts itself only while the service is
     * playing, so the cycle ends on its own after a pause or stop. A position of -1 means the
     * service has none and shows as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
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
                        // Reposting goes through whichever view exists; without the seek bar the
                        // time view carries the callback.
                        seekBar.postDelayed(Radio190682.this.progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(Radio190682.this.progressUpdater, 1000);
                    }
                }
            }
        }
    };

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev665279.app677809.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev665279.app677809.extra.STATE");
                intent.getIntExtra("com.mivorio.dev665279.app677809.extra.PLAYER_TYPE", 0);
                // valueOf throws when the extra is missing or names no PlaybackState.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // A new track is starting: the title comes from the service, the pause button
                    // shows, flashing stops and the position resets to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        // Paused shows the play button and starts flashing the elapsed time.
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        // onStop nulls the seek bar, so it is looked up again before it is reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // After a stop, any title other than the no_track text is blanked. For
                        // example, a station name becomes "", while the no_track text stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");

                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so each row shows its current playing state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.mivorio.dev665279.app677809.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when absent, which shows as "0:00".
                    int seekPosition = intent.getIntExtra("com.mivorio.dev665279.app677809.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev665279.app677809.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                return;
            }

            if ("com.mivorio.dev665279.app677809.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String displayText = intent.getStringExtra("com.mivorio.dev665279.app677809.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows no_track. Non-empty text that arrives while the
                // service is stopped is blanked, unless the current title is the no_track text.
                // For example, a station name sent after a stop shows "" when the title had been a
                // station name.
                if (displayText == null || displayText.length() == 0) {
                    displayText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                displayText = "";
                        }
                    }
                }
                setTrackTitle(displayText);
                return;
            }

            // Track changes need no action here; the state and text broadcasts redraw the
            // controls.
            if ("com.mivorio.dev665279.app677809.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }

            // A service error message replaces the title; a broadcast without a message changes
            // nothing.
            if ("com.mivorio.dev665279.app677809.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.mivorio.dev665279.app677809.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * The text is always stored in statusText, so it can be saved even when the view is missing.
     * The view is looked up lazily, because onStop and playTrack null it.
     */
    private void setTrackTitle(String text) {

        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev665279.app677809.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }

            if ("com.mivorio.dev665279.app677809.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playerReady = false;

            if ("com.mivorio.dev665279.app677809.Radio190682.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Checked before the list is replaced: the service is ready to take the new list
                // when it has none, or holds one equivalent to the old list.
                if (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist))) {
                    playerReady = true;
                }
                // A loaded list starts with the stored repeat and shuffle modes.
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                final Playlist.PlaylistMode mode = getPlaylistMode();
                // The manager's static holder supplies the result; when it is null the current
                // list and adapter stay as they are.
                Playlist newPlaylist = Radio190682_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;
                    // The service handover comes before the adapter update, so a current index
                    // recovered from the service shows in the redrawn list.
                    syncServicePlaylist(playlist);

                    setupRecyclerAdapter();
                    // The loaded list is written back through the manager at once.
                    savePlaylist();

                    if (playerReady) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();
                    if (audioService != null && isCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null)
                                blinker.start();
                        }
                    }
                }
                return;
            }
            // No saved list could be loaded, so one is built by expanding the resource arrays.
            if ("com.mivorio.dev665279.app677809.Radio190682.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Same handover as a load, but no save is sent: expandPlaylist already asked the
            // manager to save after expanding. The spinner stops even when no list came back.
            if ("com.mivorio.dev665279.app677809.Radio190682.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist))) {
                    playerReady = true;
                }
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                final Playlist.PlaylistMode mode = getPlaylistMode();
                Playlist newPlaylist = Radio190682_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;
                    syncServicePlaylist(playlist);

                    setupRecyclerAdapter();

                    if (playerReady) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            if ("com.mivorio.dev665279.app677809.Radio190682.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }
            // Only an expansion error stops the spinner. A status name that PlaylistStatus does
            // not define makes valueOf throw.
            if ("com.mivorio.dev665279.app677809.Radio190682.PlaylistManager.broadcast.ERROR".equals(action)) {
                String strStatus = intent.getStringExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.STATUS");
                if (strStatus != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(strStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands the new playlist to the audio service, keeping the service's current track
     * selected when the service already plays this playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without both a service and a new list. A service with no list simply
        // receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.prepare();
                // The index is only repaired when the service's list does not match the field's
                // current list. A service list that is also not equivalent to the new one means
                // another list is playing, and the method returns without handing anything over.
                if (!audioPlaylist.matches((Object) playlist)) {
                    if (!audioPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's current index is trusted only when its item is the
                    // service's current item. Otherwise the item is searched for in the new list,
                    // first as an item and then by uri. For example, if the service plays the item
                    // at index 5 of the new list, 5 becomes the new list's current index.
                    int currentTrack = audioPlaylist.getCurrentIndex();
                    if (currentTrack == -1 || !AudioItem.areSame(audioPlaylist.getItem(currentTrack),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = newPlaylist.indexOf(currentItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The service's playback state is copied into the list, and saveScrollPosition
                // later stores it under PLAYER_STATE_KEY.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio190682_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the inflated root's own id from the layout, which onToolbarSwatchReady
            // looks up as music_controls.
            stub.setInflatedId(View.NO_ID);
            // A stub that inflates nothing is hidden, so the layout leaves no empty gap.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up once here and found again lazily elsewhere. onClick sends
        // every click to the player by view id.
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

        // The list view and its layout manager must exist before setupRecyclerAdapter, which may
        // run below in this method.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultListType == -1) {
            defaultListType = AppInfo.getDefaultSourceId(this);
        }

        // trackInfoPending is true when the info dialog was open or a fetch was running before
        // recreation. It forces maxAge 0 below.
        boolean restartedFromSavedInstance = false;
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            restartedFromSavedInstance = true;

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            // The keys here must match those written in onSaveInstanceState, "LastBad7Html"
            // included, or the values come back null.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A restored title is shown straight away instead of waiting for the service.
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
            // The extra is read only on first creation, so a rotated or recreated activity never
            // replays the requested track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play starts only on a fresh launch that did not come from the playback
        // notification. For example, opening from the notification leaves current playback alone.
        shouldAutoPlay = !restartedFromSavedInstance && !fromNotification;

        // While the manager is loading or expanding, its broadcast will supply the list; otherwise
        // this screen chooses between an asynchronous load and a direct build.
        if (!Radio190682_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio190682_track_types,
                    R.array.Radio190682_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge;

                // 86400000 ms is 24 × 60 × 60 × 1000, one day, and is passed to the manager as the
                // saved list's maximum age.
                maxAge = 86400000L;

                // Don't update the list while track info is shown or being fetched.

                if (showingTrackInfo || trackInfoPending) {
                    maxAge = 0;
                }

                loadPlaylist(maxAge);
            } else {
                // A list that needs no expansion is built here at once from the four resource
                // arrays. It uses the stored shuffle mode with repeat off, takes the class name as
                // its id, and goes into the adapter without a broadcast.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Radio190682/radio_playlist_10";
                Playlist.PlaylistExpander filledBuilder = builder.addTracks(this,
                        R.array.Radio190682_track_files,
                        R.array.Radio190682_track_titles,
                        R.array.Radio190682_track_descriptions,
                        R.array.Radio190682_track_types);
                filledBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                filledBuilder.shuffleMode = getPlaylistMode();
                filledBuilder.repeatMode = Playlist.RepeatMode.OFF;
                filledBuilder.id = getClass().getName();
                playlist = filledBuilder.build();

                setupRecyclerAdapter();
            }
        } else {
            // On first creation the expandable flag is computed here; after recreation the saved
            // flag is kept. A running expansion shows the spinner, and the list itself arrives by
            // broadcast after onStart registers the receiver.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio190682_track_types,
                        R.array.Radio190682_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio190682_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColor to derive the control color from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
    }

    @Override
    protected void setContentView() {
        // Supplies audio_main as this screen's layout.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // If we're tracking a changing playlist, check as to its status.
        if (playlistExpandable) {
            // Only the manager's EXPANDED and SAVED statuses cause work: EXPANDED runs another
            // expansion, and SAVED reloads the file with the one-day maximum age.
            AdHelper.onActivityRestart();
            PlaylistStatus status = Radio190682_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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
        // The list position is saved on every pause, so setupRecyclerAdapter can restore it later.
        super.onPause();
        saveScrollPosition();
        configChanging = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // mark.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Every key written here is read back in onCreate, and the two lists must stay in step.
        super.onSaveInstanceState(outState);

        if (gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read from its live view only while it shows; otherwise the
        // last stored offset is still saved below.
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
    public void onStart() {
        super.onStart();

        // Re-read on each start, so a preference change takes effect when the user returns.
        streamMode = PodcastPreferences.getStreamMode(this);

        // The START intent with player type 3 is used for binding, and BIND_AUTO_CREATE creates
        // the service when needed. serviceStarted stops a second bind while one is pending.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent intent = new Intent("com.mivorio.dev665279.app677809.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop nulls them,
        // so every start registers each one exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev665279.app677809.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev665279.app677809.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev665279.app677809.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev665279.app677809.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev665279.app677809.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev665279.app677809.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev665279.app677809.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev665279.app677809.Radio190682.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev665279.app677809.Radio190682.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev665279.app677809.Radio190682.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev665279.app677809.Radio190682.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev665279.app677809.Radio190682.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // With the service usually still unbound here, this only redraws once audioService is set;
        // the connection callback repeats it.
        updatePlaybackUi();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When shown, the share item is pinned as an always-visible action with its icon.
        if (shareActionShown) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }

            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Without a refresh action the item is removed and refreshItem stays null. With one, a
        // spinner requested before the menu existed starts now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // The share text prefers the service's now-playing text, followed by the stream uri
            // for a remote item. Without a current service track it describes this list's current
            // item. The app's name is the last fallback. For example, a remote station titled "S"
            // gives the listening_to text for "S" followed by a space and its uri.
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getName(this, defaultListType));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }

            // Stop goes to the service as an intent, not a direct call; with no service the item
            // is still treated as handled.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // The shuffle items change the mode silently, with no message, and leave handled
            // false.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;

            // Repeat changes need a list; without one the base class receives the item.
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

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Refresh keeps the list position, then starts a new expansion, whose spinner stops
            // when the manager reports back.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Always shows the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                break;
        }

        // Items not handled above go to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();

        // Play first hands this screen's list to the service, then sends the play action with the
        // list's current index, or 0 when there is no list.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev665279.app677809.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.prev) {
            // When the service plays this list, the service moves to the previous or next track.
            // Otherwise only this list's cursor moves and the rows redraw, without starting
            // playback. isCurrentPlaylist guarantees audioService is non-null in the first branch.
            if (isCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } else {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

        } else if (id == R.id.next) {
            if (isCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } else {
                    playlist.next(Playlist.TrackAdvance.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }


        } else if (id == R.id.indicator_shuffle) {
            // The shuffle indicator flips the stored mode and shows a message naming the new mode.
            if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {
            // The repeat indicator cycles through the stored mode: OFF to ONE_TRACK, ONE_TRACK to
            // ALL_TRACKS, ALL_TRACKS to OFF, with a message for each. A stored name that
            // RepeatMode does not define makes valueOf throw.
            Playlist.RepeatMode curRepeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
            switch (curRepeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }

        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is saved on stop, unless the manager is already saving or expanding,
        // which would overlap that write.
        if (playlistExpandable && !Radio190682_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceStarted is reset with the binding so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarted = false;
        }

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

        // Cached views are forgotten so they are looked up again. A null title view also makes
        // updatePlaybackUi refresh the title.
        trackTitleView = null;
        seekBar = null;
        // Flashing stops, and the time view is left visible for the next start.
        if (blinker != null) {
            blinker.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
        // Also clears any deferred spinner request.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // The fetch is cancelled so its result cannot open a dialog on a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {

            // The user is back from the system write-settings screen. If writing is now allowed,
            // the pending request continues with the storage permission step; otherwise it is
            // dropped.
            case WRITE_SETTINGS_REQUEST_CODE:
                boolean hasPermission = canWriteSettings();
                if (hasPermission) {
                    if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                        requestSetRingtonePermission(pendingPermissionType, pendingPermissionTrack);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each code maps to its ringtone type, and a denial or an empty result array does nothing.
        // The pending values are cleared afterwards whatever the outcome, which ends the flow.
        switch (requestCode) {
            case PERMISSION_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The group id encodes the action and the item id carries the track position, which
        // onContextItemSelected uses to find the track. Invalid positions get no menu.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        String title = "";
        if (item != null) {
            title = item.title;
            menu.setHeaderTitle(title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs telephony hardware; notification, alarm and share entries
        // only need their flags.
        if (ringtoneEnabled && hasPhoneService()) {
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

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // An item id of -1 carries no track position and goes to the base class.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }

        // Only starting playback is reported to analytics.
        boolean performedAnAction = false;
        Intent controlIntent;
        AudioItem item;
        Intent intent;
        int msgId;
        switch (menuItem.getGroupId()) {
            // Groups 1 to 3 first make sure the app may write system settings, then ask for the
            // storage permission. Both steps carry the ringtone type and the position, so the flow
            // can continue after the system screen or the permission dialog returns.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSetRingtonePermission(PERMISSION_RINGTONE, itemId);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_RINGTONE, itemId);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSetRingtonePermission(PERMISSION_NOTIFICATION_SOUND, itemId);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_NOTIFICATION_SOUND, itemId);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSetRingtonePermission(PERMISSION_ALARM_SOUND, itemId);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_ALARM_SOUND, itemId);
                    }
                }
                break;

            // Shares one row's description, or the app name when that is empty, and reports a
            // missing list or item with a message.
            case 4:
                if (shareEnabled) {
                    intent = null;

                    if (playlist != null) {
                        item = playlist.getItem(itemId);
                        if (item != null) {
                            String shareText = buildNowPlayingText(item);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        AppInfo.getName(this, defaultListType));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            msgId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
                        }

                    } else {
                        msgId = R.string.error_no_playlist;
                        Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Only records the item and opens the wait dialog; onPrepareDialog starts the actual
            // fetch.
            case 6:
                if (playlist != null) {
                    item = playlist.getItem(itemId);
                    if (item != null) {
                        gettingTrackItem = item;
                        showDialog(DIALOG_WAIT);
                    }
                }
                break;

            // Downloads the item and asks the cache to start playback when done. Only downloadable
            // items that are not live streams qualify.
            case 11:
                if (playlist != null) {
                    item = playlist.getItem(itemId);
                    // Make sure the item is eligible for downloading.
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from RequestCodes, because
                        // PendingIntents that differ only in extras would otherwise be treated as
                        // the same one.
                        int requestId = RequestCodes.next();

                        Playlist currentPlaylist = playlist;
                        String trackTitle = item.title;

                        // Create intent to start playback of item.
                        intent = new Intent("com.mivorio.dev665279.app677809.audio.action.PLAY", null, this,
                                AudioService.class);
                        intent.putExtra("com.mivorio.dev665279.app677809.extra.TRACK_INDEX", itemId);
                        intent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio190682_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            intent.putExtra("com.mivorio.dev665279.app677809.extra.TITLE", trackTitle);
                        }
                        // A PendingIntent that loads this list's JSON file is embedded in the play
                        // intent as an extra.
                        Intent loadPlaylistIntent = Radio190682_PlaylistManager.createLoadIntent(this,
                                "Radio190682_playlist.json");
                        PendingIntent loadPlaylistPendingIntent =
                                PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0);
                        intent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYLIST_LOAD_INTENT",
                                loadPlaylistPendingIntent);
                        PendingIntent pendingIntent =
                                PendingIntent.getService(this, requestId, intent, 0);

                        if (pendingIntent != null) {
                            boolean autoPlay = true;
                            // If the cache service is up, use it. Otherwise start the service.
                            if (cacheService != null) {
                                cacheService.downloadAndAutoplay(item.uri, false, autoPlay, pendingIntent);
                            } else {
                                Intent downloadIntent =
                                        new Intent("com.mivorio.dev665279.app677809.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev665279.app677809.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.mivorio.dev665279.app677809.extra.AUTOPLAY", autoPlay);
                                downloadIntent.putExtra("com.mivorio.dev665279.app677809.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(downloadIntent);
                            }
                            performedAnAction = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Group 12 downloads without auto-play, under the same eligibility rules as group 11.
            case 12:
                if (playlist != null) {
                    item = playlist.getItem(itemId);
                    // Make sure the item is eligible for downloading.
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // If the cache service is up, use it. Otherwise start the service.
                        if (cacheService != null) {
                            cacheService.download(item.uri);
                        } else {
                            Intent downloadIntent =
                                    new Intent("com.mivorio.dev665279.app677809.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev665279.app677809.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.mivorio.dev665279.app677809.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            // Cancelling a download needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null && cacheService != null) {
                    item = playlist.getItem(itemId);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;

            // Both groups simply play the track.
            case 14:
            case 15:
                playTrack(itemId);
                performedAnAction = true;
                break;

            // Pause and stop act only on the track the service is currently playing from this
            // list; any other position is ignored.
            case 16:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        controlIntent =
                                new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(controlIntent);
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        controlIntent =
                                new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(controlIntent);
                    }
                }
                break;

            // A track the service is not playing still has its cached progress reset when the
            // cache is bound.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean stopped = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // The stream is stopped and its cached progress reset; the list is redrawn
                        // only when something changed.
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        stopped = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(itemId), 0);
                        stopped = true;
                    }
                    if (stopped) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Removes the item from the cache, directly or through a DELETE intent when the cache
            // service is not bound.
            case 19:
                if (playlist != null) {
                    item = playlist.getItem(itemId);
                    if (item != null) {
                        // If the cache service is up, use it. Otherwise start the service.
                        if (cacheService != null) {
                            cacheService.removeFromCache(item.uri);
                        } else {
                            Intent downloadIntent =
                                    new Intent("com.mivorio.dev665279.app677809.AudioCache.action.DELETE", null,
                                            getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev665279.app677809.extra.FROM_URI", item.uri);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        if (performedAnAction) {
            getEventName();
            getActivityTitleForAnalytics();
        }
        // Any group handled in the switch reports the item as consumed, even when its checks
        // stopped the action.
        return true;
    }

    /**
     * True only when the service is bound and plays a list equivalent to this screen's. Receivers,
     * play/pause buttons and prev/next all depend on it.
     */
    private boolean isCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio190682_activity_title);
    }

    private static String getEventName() {
        // Yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private void playTrack(int index) {
        // The index is set on this list before anything else, so the adapter and the service agree
        // on the current track.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The row is taken from the adapter to confirm the position exists. Without an adapter or
        // an item nothing is sent, though the list's index has already moved.
        AudioItem item = null;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) ((AudioListAdapter) adapter).getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                // The service always takes this screen's list before playing, with auto-play
                // off.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent playTrackIntent =
                        new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playTrackIntent.putExtra("com.mivorio.dev665279.app677809.extra.TRACK_INDEX", index);
                startService(playTrackIntent);
                // Dropping the title view makes the next updatePlaybackUi show the new track's
                // title.
                trackTitleView = null;

                // When the service is not yet bound, the play intent also serves to bind it, and
                // the connection callback redraws the controls.
                if (!serviceBound) {
                    serviceStarted = true;
                    bindService(playTrackIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    private SharedPreferences getAudioPreferences() {
        // Private preferences shared by getPlaylistMode, the shuffle and repeat setters, and the
        // playlist receiver.
        return getSharedPreferences(AUDIO_PREFS, MODE_PRIVATE);
    }

    private void setShuffleMode(Playlist.PlaylistMode mode, String message) {
        // The mode goes to both this list and the service's list, then is stored with commit, so a
        // getPlaylistMode call right after reads the new value. A null or empty message keeps the
        // change silent.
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
        SharedPreferences prefs = getAudioPreferences();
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

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Repeat reaches the service through its own setter rather than its list, and is stored
        // just like shuffle.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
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

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The Toast is created once with empty text and then only relabelled and shown again.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same click listener handles OK and Cancel and tells them apart by the which
        // argument; dismissing by back goes to the cancel listener.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other type throws
     * IllegalArgumentException, so the initial value is only a default for the compiler.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int res = R.string.alarm_sound;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                res = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                res = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                res = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(res);
    }

    private boolean hasPhoneService() {
        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE, as on
        // devices without telephony, counts as none.
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean getExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * False when the cache service is unbound or the path is null or empty; otherwise the cache
     * service resolves the stored name to a file, which must exist.
     */
    private boolean isCacheFilePresent(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Places a list built with the same settings as onCreate's direct build in the manager's
     * holder. It then starts the manager with the four array ids, the JSON file name and
     * save-after-expanding. The spinner runs until an EXPANDED or ERROR_EXPANDING broadcast, or
     * until onStop.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev665279.app677809.Radio190682.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio190682_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Radio190682/radio_playlist_10";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();

        Radio190682_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio190682_track_files);
        expandIntent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio190682_track_titles);
        expandIntent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio190682_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio190682_track_types);
        expandIntent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME",
                "Radio190682_playlist.json");
        expandIntent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandIntent);

        startRefreshAnimation();
    }

    /**
     * The manager reports back with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which starts an
     * expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.mivorio.dev665279.app677809.Radio190682.PlaylistManager.action.LOAD",
                null, this, Radio190682_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME",
                "Radio190682_playlist.json");
        loadIntent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(loadIntent);
    }

    private void startRefreshAnimation() {
        // Without a menu item the request is remembered. For example, a call during onCreate
        // leaves startProgressWhenReady true, and onCreateOptionsMenu starts the spinner.
        startProgressWhenReady = refreshItem == null;
        if (refreshItem != null) {
            RefreshIndicator.start(refreshItem);
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            RefreshIndicator.stop(refreshItem);
        }
        // Cleared even with no menu item, so a deferred spinner does not start later.
        startProgressWhenReady = false;
    }

    private void setupRecyclerAdapter() {
        // The adapter is created once and repointed at each later list, then the saved scroll
        // position is applied.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_radio190682));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();

        // Auto-play follows the same rules as the service connection callback. If the service is
        // not yet bound nothing happens here and the callback handles it later; the flags are
        // cleared only after a decision is made.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist sPlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSameAs(sPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;

            } else if (shouldAutoPlay) {
                Playlist sPlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSameAs(sPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            shouldAutoPlay = false;
        }
    }

    private Playlist.PlaylistMode getPlaylistMode() {
        SharedPreferences prefs = getAudioPreferences();
        // A stored mode wins. Without one the mode comes from this list, then from the service,
        // then defaults to SEQUENTIAL. A stored name that PlaylistMode does not define makes
        // valueOf throw.
        Playlist.PlaylistMode mode = prefs.contains("PLAYLIST_MODE") ? Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", null)) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null){
                mode = audioService.getPlaylistMode();
            } else {
                mode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev665279.app677809.Radio190682.PlaylistManager.action.SAVE",
                null, this, Radio190682_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME",
                "Radio190682_playlist.json");

        // The list is placed in the manager's holder before the save request is sent.
        Radio190682_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void requestWriteSettingsPermission(int permissionType, int trackIndex) {
        // The type and track are recorded first, so onActivityResult can resume the request after
        // the settings screen. Declining or dismissing the dialog clears them.
        pendingPermissionType = permissionType;
        pendingPermissionTrack = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev665279.app677809"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }

        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        boolean ableToWrite = true;
        // Before API 23 (Marshmallow) there is no runtime write-settings check, so writing counts
        // as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ableToWrite = Settings.System.canWrite(this);
        }
        return ableToWrite;
    }

    /**
     * Asks for external-storage write permission, using the PERMISSION_* type as the request code
     * so the result can be matched back. When a rationale is due, a confirm dialog comes first.
     * With the permission already granted, the ringtone is set at once and the pending values are
     * cleared.
     */
    private void requestSetRingtonePermission(int permissionType, int trackIndex) {
        pendingPermissionType = permissionType;
        pendingPermissionTrack = trackIndex;
        int permissionRequestCode = permissionType;
        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio190682.this,
                                        new String[]{permission}, pendingPermissionType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
                return;
            }

            ActivityCompat.requestPermissions(this, new String[]{permission}, permissionRequestCode);
        } else {
            switch (permissionType) {
                case PERMISSION_RINGTONE:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_NOTIFICATION_SOUND:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_ALARM_SOUND:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    private void startSetRingtone(int trackIndex, int ringtoneType) {
        // Checks run in order: mounted storage, a list, a valid position, not a live stream, then
        // telephony for the ringtone type only. Each failure shows its message and stops.
        if (!getExternalStorageMounted()) {
            String ringtoneName = getRingtoneTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, ringtoneName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex(trackIndex)) {
            item = playlist.getItem(trackIndex);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            String ringtoneName = getRingtoneTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_live_stream, ringtoneName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }


        // The service receives the item, the list's asset folder and the ringtone type; its
        // results come back as broadcasts to SetRingtoneReceiver.
        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
        ringtoneIntent.putExtra("com.mivorio.dev665279.app677809.SetRingtoneService.AUDIO_ITEM", item);
        ringtoneIntent.putExtra("com.mivorio.dev665279.app677809.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        ringtoneIntent.putExtra("com.mivorio.dev665279.app677809.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(ringtoneIntent);
    }

    private void updatePlaybackUi() {
        // Does nothing unless the service plays this list. The title is only set when the view
        // reference was dropped, so the live title from broadcasts is not overwritten.
        if (audioService != null && isCurrentPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                // A playing service starts the once-per-second progress cycle, one second from
                // now.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when the service is playing and playing this list; otherwise
        // the play button shows. The stop button is never changed.
        boolean showPause = isPlaying;
        if (showPause) {
            showPause = isCurrentPlaylist();
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        // The index defaults to 0, the top of the list, when none was saved.
        final int index = prefs.getInt(LIST_INDEX_KEY, 0);
        if (layoutManager != null) {
            layoutManager.scrollToPosition(index);
        }
    }

    private boolean isNewHtml(String html) {
        // False for null; true for any other text that differs from lastBadHtml.
        return html != null && !html.equals(lastBadHtml);
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void saveScrollPosition() {
        if (layoutManager == null) {
            return;
        }

        // The first fully visible row is saved. NO_POSITION, as for an empty list or when no row
        // is fully visible, is stored as 0.
        int firstCompletelyVisibleItemIndex =
                layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstCompletelyVisibleItemIndex == RecyclerView.NO_POSITION) {
            firstCompletelyVisibleItemIndex = 0;
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putInt(LIST_INDEX_KEY, firstCompletelyVisibleItemIndex);

        // The list's player state and current index are stored too, taken from what
        // syncServicePlaylist last copied.
        if (playlist != null) {
            AudioService.PlaybackState state = playlist.playerState;
            String stateName = state.name();
            editor.putString(PLAYER_STATE_KEY, stateName);

            int currentTrack = playlist.getCurrentIndex();
            editor.putInt(CURRENT_TRACK_KEY, currentTrack);
        }
        editor.commit();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // A managed dialog is created once per id and then reused, with onPrepareDialog
            // refreshing it before each showing. OK or cancel marks the info dialog closed.
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder.
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                break;

            case DIALOG_WAIT:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                // Cancelling the wait dialog stops the fetch; the dialog is only removed here when
                // a task was running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(DIALOG_WAIT);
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
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Nothing is filled when the dialog is not flagged as showing or its view is gone.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }

                // An empty title shows track_has_no_title. Each of the following sections shows
                // its heading, divider and text only when its value is non-empty, and hides all
                // three otherwise.
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    String title = "";
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title = trackInfoTitle;
                    } else {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleView.setText(title);
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // Restore the saved scroll position.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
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
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_WAIT:
                // Choosing the fetch: no item posts an error task; live streams download through
                // Downloader; other items read metadata from an asset or a URL. Each task's
                // listener receives the item.
                AudioItem item = gettingTrackItem;
                if (item == null) {
                    if (handler != null) {
                        handler.post(new TrackInfoErrorTask(this));
                    }
                    return;
                }
                if (item.type.isLiveStream()) {
                    // A live stream whose uri equals lastBadHtml skips the download and shows its
                    // info with an empty result.
                    if (!isNewHtml(item.uri)) {
                        showTrackInfo(item, DownloadResult.empty());
                        return;
                    }
                    gettingTrackItem = item;
                    TrackLoadListener trackLoadListener = new TrackLoadListener(this, item);
                    Downloader downloader = new Downloader(trackLoadListener);
                    trackInfoTask = downloader;
                    downloader.execute(item.uri);
                    return;
                }

                gettingTrackItem = item;
                PlaylistLoadListener listener = new PlaylistLoadListener(this, item);
                if (item.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(listener);
                    trackInfoTask = task;
                    AssetManager assetManager = getAssets();
                    try {
                        // Asset names are joined to the list's folder. For example, folder
                        // "Radio190682/radio_playlist_10" and uri "a.mp3" open
                        // "Radio190682/radio_playlist_10/a.mp3".
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            fileName = folder + "/" + fileName;
                        }
                        AssetFileDescriptor afd = assetManager.openFd(fileName);
                        task.execute(afd);
                        return;
                    } catch (IOException ioErr) {
                        ioErr.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackItem = null;
                        if (handler != null) {
                            handler.post(new TrackInfoApplyTask(this, item));
                        }
                        return;
                    }
                }

                UrlMetadataTask task = new UrlMetadataTask(listener);
                trackInfoTask = task;
                task.execute(item.uri);
                break;

            default:
                break;
        }
    }

    /** The fetch is over: its task and item are dropped, as showTrackInfo does. */
    void clearTrackInfo() {
        trackInfoTask = null;
        gettingTrackItem = null;
    }

    /** Nothing to do: the info dialog reads the fields when it is prepared. */
    void refreshTrackInfoFields() {
    }

    /** The info dialog opens at its top, as showTrackInfo opens it. */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        // The fetch state is cleared at once, and the dialog work is posted to the UI-thread
        // handler.
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler == null) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_WAIT);
                // An empty result shows only the item title and no stream section. Otherwise the
                // song title follows after two line separators, as in "Radio One", blank line,
                // "Tune". It is followed by five stream lines: online when status is non-zero,
                // then listeners, peak, maximum and bitrate.
                if (result == null || result == DownloadResult.empty()) {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                } else {
                    String nl = System.getProperty("line.separator");
                    if (result.getSongTitle().length() > 0) {
                        trackInfoTitle = item.title + nl + nl + result.getSongTitle();
                    } else {
                        trackInfoTitle = item.title;
                    }
                    String text = getString(result.status != 0 ?
                                    R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                            getString(R.string.metadata_current_listeners,
                                    result.currentListeners, result.uniqueListeners) + nl +
                            getString(R.string.metadata_peak_listeners, result.peakListeners) + nl +
                            getString(R.string.metadata_max_listeners, result.maxListeners) + nl +
                            getString(R.string.metadata_bitrate, result.bitrate);
                    trackInfoShoutcast = text;
                }

                // Artist, album and year are blanked so their sections hide, and the dialog opens
                // scrolled to the top.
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

    private void applyThemeColor(int colorAttrResId) {

        // -1 derives a contrasting color from the toolbar theme's background; any other value is
        // used as the color itself. The accent color is derived from the theme background and that
        // color, falling back to the color itself when the theme does not resolve.
        if (colorAttrResId == -1) {
            int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                themeColor = ThemeUtils.getContrastColor(ThemeUtils.getBackgroundColor(this, themeId));
            }
        } else {
            themeColor = colorAttrResId;
        }
        themeAccentColor = themeColor;
        int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            int primaryColor = ThemeUtils.getBackgroundColor(this, themeId);
            themeAccentColor = ThemeUtils.getAccentColor(primaryColor, themeColor);
        }

        // Play, pause and stop icons are tinted, and the title and time texts take the same color.
        ImageView imageView;
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int primaryDarkColor) {

        // -1 means no primary color was found and the controls keep their background. The primary
        // dark color then goes to applyThemeColor, where -1 means the theme-derived color.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(primaryDarkColor);
    }

    /**
     * Builds the share text. A null item yields listening_to with empty text. An item with no
     * title falls back to its uri. A titled item adds its non-empty artist, album and year in
     * parentheses, then the uri when remote. For example, title "T", artist "A" and year "Y" give
     * "T (A, Y)".
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";

        if (audioItem == null) {
            return getString(R.string.listening_to, nowPlaying);
        }

        String desc = audioItem.title;
        if (desc == null || desc.length() <= 0) {
            desc = audioItem.uri;
            if (desc != null && desc.length() > 0) {
                nowPlaying = audioItem.uri;
            }

        } else {
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            if (hasArtist || hasAlbum || hasYear) {
                desc += " (";
                if (hasArtist) {
                    desc += artist;
                    if (hasAlbum) {
                        desc += ", " + album;
                    }
                    if (hasYear) {
                        desc += ", " + year;
                    }
                } else if (hasAlbum) {
                    desc += album;
                    if (hasYear) {
                        desc += ", " + year;
                    }
                } else if (hasYear) {
                    desc += year;
                }

                desc += ")";
            }

            if (audioItem.isRemote()) {
                if (desc.length() > 0) {
                    desc += " ";
                }
                desc += audioItem.uri;
            }
            nowPlaying = desc;
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * A background pass that brings cache entries in line with the files on disk and with the
     * service's current song, returning whether anything changed. It reads the list and services
     * through activity, which must be set before execute, and onStop cancels it.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio190682 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean changed = false;

            // Without a list or a bound cache service there is nothing to compare, and the task
            // returns false.
            if (activity.playlist == null || activity.cacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService cs = activity.cacheService;
                }
                return changed;
            }

            // Two settings drive the pass: whether cached files are kept, and whether queued
            // downloads may start.
            boolean preserveCache = CacheSettings.isCacheEnabled();
            boolean enqueueing = CacheSettings.isDownloadAllowed();

            if (activity.audioService != null) {
                // Audio service is bound: also track the state of its current song.
                boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                // Only when the service plays this list is its current item used; otherwise
                // AudioItem.empty() is compared against each row.
                AudioItem audioItem = samePlaylist ?
                        activity.audioService.getCurrentItem() : AudioItem.empty();
                int itemCount = activity.playlist.size();
                // The loop checks isCancelled each round, so a cancel in onStop ends it early.
                for (int i = 0; i < itemCount && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) continue;
                    String uri = item.uri;
                    boolean currentTrack = item.isSameAs(audioItem);
                    CacheItem cacheItem;
                    if (activity.cacheService.isInCache(uri)) {
                        cacheItem = activity.cacheService.getCacheItem(uri);
                        // A pinned entry stays pinned only if caching is kept and its file still
                        // exists. An unpinned DOWNLOADED entry is pinned under the same test;
                        // otherwise it is reset to NONE.
                        if (cacheItem.cached) {
                            boolean keepPinned = preserveCache && activity.isCacheFilePresent(cacheItem.fileName);
                            if (!keepPinned) {
                                activity.cacheService.setCached(uri, false);
                                changed = true;
                            }

                        } else {
                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean mustPin = preserveCache;
                                if (mustPin) {
                                    mustPin = activity.isCacheFilePresent(cacheItem.fileName);
                                }
                                if (mustPin) {
                                    activity.cacheService.setCached(uri, true);
                                } else {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }

                        CacheItem.CacheState cacheItemCacheState = cacheItem.state;
                        // QUEUED entries are sent for download when downloads are allowed and the
                        // item qualifies, with the same rule as the context menu.
                        if (enqueueing && cacheItemCacheState == CacheItem.CacheState.QUEUED) {
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                activity.cacheService.download(item.uri);
                            }
                        } else {
                            // A playing or streaming state only stays on the service's current song.
                            if ((cacheItemCacheState == CacheItem.CacheState.PLAYING ||
                                    cacheItemCacheState == CacheItem.CacheState.STREAMING) &&
                                    (!samePlaylist || !currentTrack)) {
                                activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }

                    // The current song's entry reflects the service: STREAMING or PLAYING while
                    // playing, PAUSED while paused. Any other state leaves it unchanged and does
                    // not count as a change.
                    if (samePlaylist && currentTrack) {
                        if (activity.audioService.isPlaying()) {
                            activity.cacheService.setState(uri, activity.audioService.isStreaming() ?
                                    CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                        } else if (activity.audioService.isPaused()) {
                            activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                        } else {
                            continue;
                        }
                        changed = true;
                    }
                }

            } else {
                // No audio service: only reconcile pinned and downloaded entries.
                int itemCount = activity.playlist.size();
                for (int i = 0; i < itemCount && !isCancelled(); i++) {

                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }

                    String uri = item.uri;
                    CacheItem cacheItem;
                    if (activity.cacheService.isInCache(uri)) {
                        cacheItem = activity.cacheService.getCacheItem(uri);
                        if (cacheItem.cached) {
                            boolean keepPinned = preserveCache && activity.isCacheFilePresent(cacheItem.fileName);
                            if (!keepPinned) {
                                activity.cacheService.setCached(uri, false);
                                changed = true;
                            }

                        } else {
                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean mustPin = preserveCache;
                                if (mustPin) {
                                    mustPin = activity.isCacheFilePresent(cacheItem.fileName);
                                }
                                if (mustPin) {
                                    activity.cacheService.setCached(uri, true);
                                } else {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The Boolean from doInBackground is unboxed here. The rows are redrawn only when
            // something changed and the task was not cancelled.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                // Update the list view for cached tracks.
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Cancelled and cleared in onStop.
     */
    private Radio190682.CacheSyncTask cacheSyncTask;

}
