/*
 * Shows a list of radio tracks built from resource arrays, plays them through a bound
 * AudioService, caches them through AudioCacheService, and mirrors playback state in a control
 * bar. In onCreate the playlist is either built at once or requested from
 * Radio190681_PlaylistManager, whose broadcasts later hand it back through getCurrentPlaylist;
 * applyPlaylist then shares it with the service and refreshPlaylistView with the RecyclerView
 * adapter. onStart binds the audio service and registers the local receivers, and onStop undoes
 * both, so service updates reach the screen only between those calls. Track details follow a fixed
 * path: context menu, progress dialog, metadata task, showTrackInfo, then the info dialog.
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
import java.util.concurrent.TimeUnit;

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
import unnamed.UrlMetadataTask;
import android.support.v4.content.ContextCompat;
import unnamed.PlaylistStatus;
import unnamed.RefreshIndicator;
import unnamed.RequestCodes;
import unnamed.StreamMode;
import unnamed.ThemeUtils;
import unnamed.TimeFormatter;
import unnamed.TrackInfoTask;

/**
 * Adapter callbacks arrive with an adapter position, and the code uses that position directly as a
 * playlist index, both when playing a row and as the item id of every context menu entry. The
 * adapter and the playlist must therefore stay in the same order; any filtering or sorting in the
 * adapter would break that mapping.
 */
public class Radio190681 extends MivorioActivity implements View.OnClickListener,
        AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener
{
    /**
     * Ids for the legacy showDialog, onCreateDialog and onPrepareDialog trio. Any other id falls
     * through to the superclass in onCreateDialog, so new dialog ids must not collide with ids the
     * superclass handles.
     */
    private static final int DIALOG_TRACK_INFO         = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS  = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult. It is kept
     * apart from the runtime permission request codes 1 to 3 used by requestSoundSetting.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Sentinel meaning that no swatch color is available, understood by applyToolbarTint and
     * onToolbarSwatchReady. Because the value is opaque white, a real swatch that is exactly
     * opaque white is handled the same way: the bar background is left alone and the tint comes
     * from the theme.
     */
    private static final int DONT_COPY_COLOR = 0xffffffff;
    private static final String EVENT_NAME_SUFFIX = "_event";
    /**
     * The same file name goes with the load, expand and save requests to the playlist manager, and
     * with the load intent built for cache autoplay, so every path reads and writes one stored
     * playlist.
     */
    private static final String PLAYLIST_FILENAME = "Radio190681_playlist.json";
    /**
     * Preferences file that holds REPEAT_MODE and PLAYLIST_MODE through getPrefs. It is separate
     * from the activity's own getPreferences(MODE_PRIVATE) file, which holds the three list keys
     * below.
     */
    private static final String SHARED_PREF_KEY = "com.mivorio.dev665279.app677809.AudioActivity";
    /**
     * saveListState writes all three keys to the activity's own preference file; this class reads
     * back only LIST_INDEX_KEY, in restoreListScroll.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";

    /**
     * Group ids for context menu items. onContextItemSelected switches on the group id and reads
     * the track position from the item id. onCreateItemContextMenu adds only the track info,
     * ringtone, notification, alarm and share groups; the cache, play, pause, stop and delete
     * groups are handled when selected.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_AUTOPLAY_CACHE_TRACK = 11;
    private static final int MENU_GROUP_CACHE_TRACK = 12;
    private static final int MENU_GROUP_CANCEL_TRACK = 13;
    private static final int MENU_GROUP_PLAY_TRACK = 14;
    private static final int MENU_GROUP_PLAY_TRACK_ALT = 15;
    private static final int MENU_GROUP_PAUSE_TRACK = 16;
    private static final int MENU_GROUP_STOP_TRACK = 17;
    private static final int MENU_GROUP_UNCACHE_TRACK = 18;
    private static final int MENU_GROUP_DELETE_TRACK = 19;

    private static boolean showDefaults = true;
    /**
     * Static, so one checker is shared by every instance of this activity. isParentReachable
     * passes it this activity and the style name.
     */
    private static MivorioActivity.ParentChecker styleChecker = new MivorioActivity.ParentChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Auto-play requests from onCreate. autoPlayTrack comes from the "AutoPlayTrack" extra, with
     * -1 meaning none; autoPlayPending means play track 0. Both need a playlist and a bound
     * service, so whichever of onServiceConnected or refreshPlaylistView first finds both consumes
     * them, and a request is tried at most once.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    /**
     * Set in onRetainCustomNonConfigurationInstance while the activity is being recreated, and
     * cleared again in onPause.
     */
    private boolean retainingConfig;
    /**
     * The playlist this screen shows. When the service already holds an equivalent list,
     * onServiceConnected replaces this field with the service's own instance, so the current index
     * and modes then live in one shared object.
     */
    private Playlist playlist;

    private int lastRotation = -1;
    /**
     * True when the track arrays need expanding through the playlist manager. It survives
     * recreation through saved state and controls the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;

    /**
     * Created on the thread that constructs the activity, which is the main thread, so metadata
     * callbacks post their dialog work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Assigned in onCreate and used in onStart and onStop to register and unregister the
     * receivers, so receiver setup relies on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;

    /* Toast message helper */
    private Toast toast = null;

    /**
     * Views looked up lazily on first use. titleView and seekBar are reset to null in onStop, and
     * titleView also in playTrack, so the next lookup runs again; updateNowPlaying uses a null
     * titleView as its signal to rewrite the title.
     */
    private TextView titleView;
    private ImageButton playButton, pauseButton, stopButton;
    private String statusText;
    private SeekBar seekBar;
    private TextView timeView;
    /**
     * Used while playback is paused: each tick flips the elapsed time text between visible and
     * hidden. Every path that stops it also makes timeView visible again, because a stop after an
     * odd number of ticks would otherwise leave the time hidden.
     */
    private Blinker blinker = new Blinker(new Runnable() {

        @Override
        public final void run()
        {
            if (timeView != null) {
                timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Starts false, so the first blink tick hides the time view and sets this to true, the second
     * shows it again, and so on.
     */
    private boolean blinkVisible = false;
    /* Runnable for updating the progress bar */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public final void run()
        {
            // Refreshes the seek bar and time text from the service position, where -1 means no
            // position and is shown as 0:00. The runnable posts itself again after 1000 ms only
            // while the service reports playing, so the updates stop by themselves once playback
            // pauses or ends. Without a seek bar it schedules itself on timeView.
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Default tint for the player controls until applyToolbarTint derives one from a swatch or the
     * toolbar theme.
     */
    private int tintColor = 0xdfffffff;
    private int tintColorDark = 0xdfffffff;

    /**
     * Feature switches for the track context menu. Each gates both the menu entry in
     * onCreateItemContextMenu and its handler in onContextItemSelected; the ringtone entry
     * additionally requires telephony. shareMenuEnabled separately decides whether the options
     * menu keeps its share action.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /* AudioService interaction */
    private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder exposes the service through serviceRef. The shared audio_cache.dat file
            // is made current before this screen's own cache file is merged into it, so the merge
            // lands in the current cache.
            cacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentCache("audio_cache.dat");
            cacheService.mergeCache("Radio190681_cache.dat");
        }
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // Pending cache callbacks are dropped once the cache service goes away, since nothing
            // could deliver them any more.
            cacheCallback = null;
        }
    };
    private CacheRequest cacheCallback;
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // Runs once the bind from onStart or playTrack completes. It refreshes the now-playing
            // display, restarts blinking if this playlist is paused, reconciles the playlist with
            // the service, and then spends any pending auto-play request.
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceBound = true;
            updateNowPlaying();
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // Reconciles playlists. An empty service receives ours. An equivalent one is adopted,
            // and the adapter is pointed at the same instance so both sides see one current index.
            // A service playing some other list is left untouched, so binding does not interrupt
            // that playback.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(serviceList)) {
                    playlist = serviceList;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // && binds tighter than ||, so this reads: stopped, or paused on a different list.
                // For example, a service paused on this same playlist gives false, so auto-play
                // does not restart a session the user paused, and a playing service also gives
                // false.
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
                // An explicit track wins over the generic request. Both flags are cleared even
                // when playback was not allowed, so a later reconnect does not start playback
                // unexpectedly.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Background reconciliation of cache state, cancelled in onStop so it does not outlive the
     * visible activity.
     */
    private CacheStatusTask cacheTask;

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /* Actions */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Chooses the control tint and applies it. With DONT_COPY_COLOR the tint is the contrast color
     * of the toolbar theme's background; if the theme attribute resolves to 0, tintColor keeps its
     * previous value, 0xdfffffff at first. Any other color is used as given.
     */
    private void applyToolbarTint(int color) {

        if (color == DONT_COPY_COLOR) {
            // No swatch. Use the default swatch for the theme
            int background = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (background != 0) {
                int b = ThemeUtils.getBackgroundColor(this, background);
                color = ThemeUtils.getContrastColor(b);
                tintColor = color;
            }
        } else {
            tintColor = color;
        }

        // Derive a second tint from the toolbar background
        tintColorDark = tintColor;
        // The second tint is the accent color computed from the toolbar background and the main
        // tint, and falls back to the main tint when the toolbar theme attribute is missing.
        int background = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (background != 0) {
            int backColor = ThemeUtils.getBackgroundColor(this, background);
            tintColorDark = ThemeUtils.getAccentColor(backColor, tintColor);
        }
        // Apply the tint to the player controls
        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            // SRC_IN keeps each icon's alpha shape and replaces its color, so transparent areas of
            // the play, pause and stop drawables stay transparent.
            icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView thumb = (ImageView) findViewById(R.id.pause);
        if (thumb != null) {
            thumb.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(tintColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(tintColor);
        }
        ImageView stopIcon = (ImageView) findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * The bar color only replaces the controls background when it is a real swatch; the track
     * color is always passed on to applyToolbarTint, which itself handles DONT_COPY_COLOR.
     */
    @Override
    protected void onToolbarSwatchReady(int barColor, int trackColor) {
        // Only recolor the controls background when a swatch exists
        if (barColor != DONT_COPY_COLOR) {
            swatchColor = barColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarTint(trackColor);
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts from the shared audio service are ignored unless the service holds this
            // screen's playlist, so playback started from another screen does not rewrite these
            // controls.
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev665279.app677809.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev665279.app677809.extra.STATE");
                intent.getIntExtra("com.mivorio.dev665279.app677809.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws for a null extra or an unknown state name, so the service
                // must send one of the PlaybackState names.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // On stop the progress is reset to 0 and blinking ends with the time shown.
                    // The title is cleared unless it already shows the no-track text, which keeps
                    // that placeholder visible.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)Radio190681.this.findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayControls(false);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !Radio190681.this.statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    case Playing:
                        updateNowPlaying();
                        updatePlayControls(true);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused is the only state that starts blinking; Playing, Preparing and
                    // Stopped stop it and make the time visible.
                    case Paused:
                        updatePlayControls(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // While preparing, the title is taken from the service and the controls show
                    // the pause button so the user can cancel, while progress restarts at 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // Every state change redraws the whole list so the per-row play and cache
                // indicators follow the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev665279.app677809.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek position extra defaults to 0 when missing and is formatted by
                    // TimeFormatter for the time text.
                    int currentPosition = intent.getIntExtra("com.mivorio.dev665279.app677809.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setTimeText(TimeFormatter.format(currentPosition));
                } else {
                    int currentPosition = intent.getIntExtra("com.mivorio.dev665279.app677809.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(currentPosition));
                }
            } else if ("com.mivorio.dev665279.app677809.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackName = intent.getStringExtra("com.mivorio.dev665279.app677809.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track string. When the service is stopped and the
                // title is not already that string, the text is blanked instead, matching the
                // cleared title from the Stopped branch.
                if (trackName == null || trackName.length() == 0) {
                    trackName = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        trackName = "";
                    }
                }
                setTitleText(trackName);
            } else if ("com.mivorio.dev665279.app677809.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update
            } else if ("com.mivorio.dev665279.app677809.broadcast.ERROR".equals(action)) {
                // Error messages replace the title; a broadcast without a message changes nothing.
                String message = intent.getStringExtra("com.mivorio.dev665279.app677809.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTitleText(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.mivorio.dev665279.app677809.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev665279.app677809.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev665279.app677809.Radio190681.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service with
                // the old list: the service adopts the new list only if it had none or was playing
                // this screen's previous list.
                boolean serviceHasPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Repeat mode comes from preferences, defaulting to OFF, and shuffle mode from
                // getPlaylistMode, so the loaded file cannot override the user's stored modes.
                Playlist.RepeatMode mode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.PlaylistMode shuffleMode = getPlaylistMode();
                Playlist p = Radio190681_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshPlaylistView();
                    // The loaded list is written straight back with the current modes, so the
                    // stored file follows the preferences.
                    savePlaylist();
                    if (serviceHasPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev665279.app677809.Radio190681.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Kick off an expansion
                expandPlaylist();
            } else if ("com.mivorio.dev665279.app677809.Radio190681.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, except that the manager saves the expanded list itself
                // when asked with SAVE_AFTER_EXPANDING. The refresh indicator is stopped even when
                // no playlist came back.
                boolean serviceHasPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode mode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.PlaylistMode shuffleMode = getPlaylistMode();
                Playlist p = Radio190681_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshPlaylistView();
                    if (serviceHasPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshProgress();
            } else if ("com.mivorio.dev665279.app677809.Radio190681.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev665279.app677809.Radio190681.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error needs handling here: it ends the refresh indicator
                // started by expandPlaylist. PlaylistStatus.valueOf throws on an unknown status
                // name.
                String statusString = intent.getStringExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Only the RingtoneManager ringtone, notification and alarm types are valid; any other value
     * throws.
     */
    private String ringtoneTypeName(int ringtoneType)
    {
        String typeString = "";
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                typeString = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeString = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeString = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeString;
    }

    /**
     * -1 in both fields means no sound-setting request is waiting. They carry the request across
     * the permission dialog, the system settings screen and onRequestPermissionsResult.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    /**
     * Defaults to STREAM and is re-read from PodcastPreferences on every onStart.
     */
    private StreamMode streamMode = StreamMode.STREAM;

    /**
     * True for any non-null string that differs from lastBadHtml. While lastBadHtml is null, every
     * non-null URI counts as new; a URI equal to the stored one gives false, and live-stream
     * metadata is then not downloaded.
     */
    private boolean isNewBadHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * One Toast instance is reused, so a quick series of messages replaces the visible text
     * instead of queueing several toasts. Null or empty messages are ignored.
     */
    private void showToast(String message)
    {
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

    /**
     * The pending fields are stored first because the permission answer arrives later, in
     * onRequestPermissionsResult, which reads pendingTrackIndex. requestType doubles as the
     * permission request code: 1 sets a ringtone (TYPE_RINGTONE), 2 a notification sound
     * (TYPE_NOTIFICATION), 3 an alarm (TYPE_ALARM).
     */
    private void requestSoundSetting(final int requestType, final int trackIndex)
    {
        pendingPermissionRequest = requestType;
        pendingTrackIndex = trackIndex;
        // Three paths follow: permission missing with a rationale due shows an explanation first;
        // permission missing otherwise asks straight away, with the answer arriving in
        // onRequestPermissionsResult; permission already granted sets the sound at once.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation first; the permission is requested
                // again if the user accepts it.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio190681.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // Permission has already been granted. Handle the original request.
            switch (requestType) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The request was finished synchronously, so nothing is left pending for
            // onActivityResult or onRequestPermissionsResult.
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * A missing TelephonyManager is treated as having telephony.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream, and for the ringtone type a device with telephony. Only then is the item, the
     * playlist folder and the type handed to SetRingtoneService, which does the work outside the
     * activity.
     */
    private void setRingtone(int trackIndex, int ringtoneType)
    {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String msg = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev665279.app677809.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev665279.app677809.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev665279.app677809.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                // Playlist is missing
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String msg = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public final void onItemClick(int adapterPosition)
    {
        // Negative positions such as RecyclerView.NO_POSITION, which is -1, are ignored.
        if (adapterPosition >= 0) {
            playTrack(adapterPosition);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    private void setTitleText(String text)
    {
        // The text is recorded even when the view cannot be found, because the Stopped and
        // NOW_PLAYING handlers compare against statusText and onSaveInstanceState saves it.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) Radio190681.this.findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setTimeText(String text)
    {
        if (timeView == null) {
            timeView = (TextView) Radio190681.this.findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(text);
        }
    }

    /**
     * Lower-cases the literal and appends the suffix, giving "radio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Radio".toLowerCase() + EVENT_NAME_SUFFIX;
    }

    /**
     * Contents of the track info dialog. They are written by showTrackInfo, saved in
     * onSaveInstanceState and restored in onCreate, so onPrepareDialog can rebuild the dialog
     * after recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * volatile so a value written on one thread is seen by metadata work on another.
     */
    volatile String lastBadHtml;
    /**
     * -1 means not yet fetched; onCreate fills it once from AppInfo.getDefaultSourceId, and it is
     * passed to AppInfo.getName for the fallback share text.
     */
    int defaultColor = -1;

    private void showTrackInfo(final AudioItem item, final DownloadResult result)
    {
        // Clearing the pending task first means a late cancel of the progress dialog no longer
        // touches a task that has finished. The rest is posted because metadata listeners may call
        // in from another thread, while dialogs must be changed on the main thread.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run()
                {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                    String metadata = "";
                    // With usable metadata the title gains the song title after two line
                    // separators; for example "Jazz" and "Blue" give "Jazz", a blank line, then
                    // "Blue". The metadata text lists status, listeners, peak, maximum and
                    // bitrate, one per line. Otherwise only the item title is shown.
                    if (result != null && result != DownloadResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        trackTitle = result.getSongTitle().length() > 0 ? item.title + lineSeparator +
                                lineSeparator +
                                result.getSongTitle() : item.title;
                        metadata = getString(result.status != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline) +
                                lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                        result.currentListeners, result.uniqueListeners) +
                                lineSeparator +
                                getString(R.string.metadata_peak_listeners,
                                        result.peakListeners) +
                                lineSeparator +
                                getString(R.string.metadata_max_listeners,
                                        result.maxListeners) +
                                lineSeparator +
                                getString(R.string.metadata_bitrate,
                                        result.bitrate);
                    } else {
                        trackTitle = item.title;
                    }
                    trackShoutcast = metadata;
                    // Artist, album and year are cleared here, so those dialog sections are hidden
                    // unless the values were restored from saved state.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Needs a bound cache service; a null or empty file name counts as absent before the file
     * system is touched.
     */
    private boolean isCachedFilePresent(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id) {
            // The inflated view is kept in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach its fields. OK and cancel both clear showingTrackInfo,
            // so a dismissed dialog is not restored on recreation.
            case DIALOG_TRACK_INFO:
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running metadata task and removes the dialog instead of
                // just dismissing it, so the next showDialog builds it afresh and onPrepareDialog
                // starts a new task.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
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
     * If the refresh menu item does not exist yet, the request is remembered in refreshProgress,
     * and onCreateOptionsMenu starts the indicator once the item is created.
     */
    private void startRefreshProgress()
    {
        if (refreshItem != null) {
            RefreshIndicator.start(refreshItem);
            refreshProgress = false;
        } else {
            refreshProgress = true;
        }
    }

    private void stopRefreshProgress()
    {
        if (refreshItem != null) {
            RefreshIndicator.stop(refreshItem);
        }
        refreshProgress = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each optional section, made of heading, divider line and text, is shown only
                // when its value is non-empty and hidden with GONE otherwise, so empty sections
                // take no space. A missing title falls back to the track_has_no_title string.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the text has been laid out;
                                // scrolling straight away could be clamped before the content has
                                // its full height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run()
                                    {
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
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_TRACK_INFO_PROGRESS:
                // Showing the progress dialog starts the lookup. Live streams are fetched with
                // Downloader only when isNewBadHtml allows it, otherwise info is shown at once
                // without metadata. Bundled assets use AssetMetadataTask and other URIs
                // UrlMetadataTask. Each path ends in showTrackInfo.
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingItem = item;
                            final Downloader.DownloadListener listener = new Downloader.DownloadListener() {

                                @Override
                                public void onResult(DownloadResult result)
                                {
                                    showTrackInfo(item, result);
                                }
                            };
                            Downloader downloader = new Downloader(listener);
                            pendingTask = downloader;
                            downloader.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    } else {
                        pendingItem = item;
                        final Downloader.DownloadListener listener = new Downloader.DownloadListener() {

                            @Override
                            public void onResult(DownloadResult result)
                            {
                                showTrackInfo(item, result);
                            }
                        };
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                            pendingTask = assetTask;
                            try {
                                String src = item.uri;
                                // Asset paths are relative to the playlist folder when there is
                                // one: folder "music" and uri "a.mp3" open "music/a.mp3", while an
                                // empty or missing folder opens "a.mp3".
                                String subDir = playlist != null ? playlist.folder : null;
                                if (subDir == null || "".equals(subDir)) {
                                    assetTask.execute(new AssetFileDescriptor [] { getAssets().openFd(src)});
                                } else {
                                    String filepath = subDir + "/" + src;
                                    assetTask.execute(new AssetFileDescriptor [] { getAssets().openFd(filepath)});
                                }
                            } catch (IOException ex) {
                                // If the asset cannot be opened the lookup ends at once: the
                                // pending state is cleared and the dialog opens with only the item
                                // title.
                                ex.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {

                                        @Override
                                        public final void run()
                                        {
                                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                            showTrackInfo(item, DownloadResult.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            UrlMetadataTask mediaTask = new UrlMetadataTask(listener);
                            pendingTask = mediaTask;
                            mediaTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // No pending item
                    if (handler != null) {
                        // With no pending item there is nothing to fetch. The removal is posted so
                        // it runs after the current showDialog call has finished.
                        handler.post(new Runnable() {

                            @Override
                            public final void run()
                            {
                                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                            }
                        });
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int adapterPosition)
    {
        // Entries are added only for a valid index. Each entry's item id is the adapter position,
        // which onContextItemSelected reads back with getItemId.
        if (playlist != null && playlist.isValidIndex(adapterPosition)) {
            AudioItem item = playlist.getItem(adapterPosition);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, adapterPosition, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && hasTelephony()) {
                menu.add(MENU_GROUP_RINGTONE, adapterPosition, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION, adapterPosition, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(MENU_GROUP_ALARM, adapterPosition, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, adapterPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio190681_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        // This activity is not a detail activity
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static checker with the "material" style name.
        return styleChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        // Return true to enable the toolbar
        return true;
    }

    /**
     * Private preferences under SHARED_PREF_KEY, holding the repeat and shuffle modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE);
    }

    /**
     * Priority order: stored PLAYLIST_MODE, then the playlist's own mode, then the service's mode,
     * then SEQUENTIAL. A stored name that is not a PlaylistMode value makes valueOf throw.
     */
    private Playlist.PlaylistMode getPlaylistMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.PlaylistMode shuffleMode = prefs.contains("PLAYLIST_MODE") ? Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", null)) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getPlaylistMode();
            } else {
                shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Updates the local playlist and the service's playlist, which may be the same object, then
     * stores the mode with commit, which writes synchronously. Options menu callers pass a null
     * message, so those changes show no toast.
     */
    private void setShuffleMode(Playlist.PlaylistMode shuffleMode, String message)
    {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Repeat mode goes to the service through setRepeatMode rather than through its playlist
     * field, and is then stored in preferences like the shuffle mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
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

    private void saveListState()
    {
        if (layoutManager != null) {
            // The first fully visible row is stored; NO_POSITION, which happens with an empty list
            // or a row taller than the screen, is stored as 0.
            int scrollIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollIndex == RecyclerView.NO_POSITION) {
                scrollIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, scrollIndex);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreListScroll()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int scrollIndex = prefs.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollIndex);
            }
        }
    }

    /**
     * The first call creates the adapter with this activity as both click and context menu
     * listener; later calls only swap its playlist. It then restores the scroll position and, like
     * onServiceConnected, spends any pending auto-play request.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio190681));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        if (playlist != null && audioService != null) {
            // Same rule as onServiceConnected. For example, with autoPlayTrack 2 and a stopped
            // service, track 2 plays and both auto-play fields are cleared. With no request
            // pending the method returns early.
            if (autoPlayTrack >= 0) {
                boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    private boolean isPlayingPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Hands a newly loaded list to the service while keeping the track that is already playing. If
     * the service holds a different playlist the method returns without touching it. Otherwise the
     * old current index is kept when it still points at the service's current item; else the item
     * is searched in the new list by identity and then by URI, so a track that moved from index 4
     * to 6 stays current.
     */
    private void applyPlaylist(Playlist p)
    {
        // If new playlist has been created or loaded,
        // get the index and play mode
        if (audioService != null && p != null) {
            Playlist oldService = audioService.getPlaylist();
            if (oldService != null) {
                Playlist.prepare();
                if (!oldService.matches((Object) playlist)) {
                    if (!oldService.isSameAs(p)) {
                        return;
                    }
                    int trackIndex = oldService.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(oldService.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        // Search the playlist for the now playing item
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            trackIndex = p.indexOf(item);
                            if (trackIndex == -1) {
                                trackIndex = p.indexOfUri(item.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (p.isValidIndex(trackIndex)) {
                        p.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes over the service's playback state so the row indicators match
                // what is playing.
                p.playerState = audioService.getState();
            }
            audioService.setPlaylist(p);
            audioService.playerType = 3;
        }
    }

    private void playTrack(int track)
    {
        // The index is set before the service is asked to play, so the list highlights the track
        // even when the service is not bound yet. The item comes from the adapter; without an
        // adapter or bound service nothing is played.
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(track) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this,
                        audioService.getClass());
                intent.putExtra("com.mivorio.dev665279.app677809.extra.TRACK_INDEX", track);
                // startService keeps the service running on its own once the activity unbinds;
                // binding alone would tie its lifetime to this screen.
                startService(intent);
                // Clearing the cached title view makes the following updateNowPlaying rewrite the
                // title, since it only sets the title when titleView is null.
                titleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioConnection, BIND_AUTO_CREATE);
                } else {
                    updateNowPlaying();
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file, passing maxAgeMillis as MAX_AGE_MILLISECS;
     * callers pass one day, 86,400,000 ms, or 0 when track info must be restored. The manager
     * answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.mivorio.dev665279.app677809.Radio190681.PlaylistManager.action.LOAD",
                null, this, Radio190681_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void expandPlaylist()
    {
        final Intent intent = new Intent("com.mivorio.dev665279.app677809.Radio190681.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Radio190681_PlaylistManager.class);
        // A playlist without tracks, carrying folder, modes and id, becomes the manager's current
        // playlist before the request starts, and the manager then fills it from the resource
        // arrays named in the extras.
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.folder = "Radio190681/radio_playlist_9";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getPlaylistMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.id = getClass().getName();
        Radio190681_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILES_RES_ID", R.array.Radio190681_track_files);
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio190681_track_titles);
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio190681_track_descriptions);
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio190681_track_types);
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The indicator runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        startRefreshProgress();
    }

    /**
     * Builds the share text for an item. For example, title "Song", artist "A" and year "1999"
     * with no album give "Song (A, 1999)", and a remote item also gets " " plus its URI. An item
     * without a title uses its URI. The result is always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String title = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                title = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                title = item.uri;
            }
        }
        return getString(R.string.listening_to, title);
    }

    private int swatchColor;
    private boolean refreshProgress;

    /**
     * Only MEDIA_MOUNTED counts, so storage mounted read-only is treated as unavailable.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Kept only while the options menu shows the refresh action, so the refresh indicator has
     * something to animate.
     */
    private MenuItem refreshItem;
    /**
     * Whether the refresh action belongs in the menu; set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefresh;

    private boolean serviceBound;
    /**
     * True from the bindService call until onStop, so onStart does not bind a second time while a
     * connection is still pending.
     */
    private boolean serviceBinding;

    private void updatePlayControls(boolean playing)
    {
        // The pause button shows only when playback is active and the service holds this playlist;
        // otherwise the play button shows. Exactly one of the two is visible, and the stop button
        // is never changed.
        boolean isPlaying = playing && isPlayingPlaylist();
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

    private void updateNowPlaying()
    {
        // Does nothing unless the service plays this list. The title is rewritten only when
        // titleView has been cleared, the time is shown at once, and the progress ticker is
        // started while playing.
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (titleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int currentPosition = audioService.getPosition();
                setTimeText(currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00");
                if (audioService.isPlaying() && timeView != null) {
                    timeView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayControls(audioService.isPlaying());
        }
    }

    private boolean canWriteSettings()
    {
        // Before API 23 the write-settings permission is granted at install, so it counts as
        // present.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            return android.provider.Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Stores the pending request, explains the need, and on OK opens the system screen for this
     * package. The result comes back in onActivityResult, which resumes through
     * requestSoundSetting if access was granted.
     */
    private void requestWriteSettings(final int requestType, final int trackIndex)
    {
        pendingPermissionRequest = requestType;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Launch the settings activity to request
                            // WRITE_SETTINGS permission
                            Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            settingsIntent.setData(Uri.parse("package:com.mivorio.dev665279.app677809"));
                            startActivityForResult(settingsIntent, REQUEST_WRITE_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionRequest = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons and tells them apart by the which argument; the cancel
        // listener covers back presses and touches outside the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void savePlaylist()
    {
        final Intent intent = new Intent("com.mivorio.dev665279.app677809.Radio190681.PlaylistManager.action.SAVE",
                null, this,
                Radio190681_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager saves whatever its current playlist is, so this screen's list is installed
        // there before the SAVE request starts.
        Radio190681_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Resumes the interrupted ringtone request only when access is now granted and a
                // request is still stored; otherwise the stored request is dropped.
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    requestSoundSetting(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view)
    {
        if (view != null) {
            int id = view.getId();

            // Play hands this screen's playlist to the service and plays its current index, or 0
            // when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    final Intent intent = new Intent(audioService.getPlayAction(),
                            null, this,
                            audioService.getClass());
                    intent.putExtra("com.mivorio.dev665279.app677809.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause/unpause icon pressed
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                // Stop icon pressed
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous icon pressed
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    // Move list selection up
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        // No playlist
                        Toast.makeText(Radio190681.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // Next icon pressed
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    // Move list selection down
                    if (playlist != null) {
                        playlist.next(Playlist.TrackAdvance.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        // No playlist
                        Toast.makeText(Radio190681.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle icon pressed
                // Toggle shuffle state.
                Playlist.PlaylistMode shuffleMode = getPlaylistMode();
                // Any mode other than SEQUENTIAL is switched to SEQUENTIAL, so the button toggles
                // between the two modes.
                if (shuffleMode == Playlist.PlaylistMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat mode icon pressed
                // Switch to the next mode
                Playlist.RepeatMode mode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                switch(mode) {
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
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent intent;
        int position = item.getItemId();
        // The item id holds the adapter position; a -1 id is passed to the superclass untouched.
        if (position != -1) {
            // Context menu ID is the adapter position
            switch (item.getGroupId()) {
            case MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Setting pendingItem before showDialog lets onPrepareDialog start the
                        // metadata lookup for this item.
                        pendingItem = audioItem;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;

            case MENU_GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    // Sound requests first need write-settings access, then storage permission.
                    // Request types 1, 2 and 3 stand for ringtone, notification and alarm
                    // throughout.
                    if (canWriteSettings()) {
                        requestSoundSetting(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }
                break;

                case MENU_GROUP_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestSoundSetting(2, position);
                        } else {
                            requestWriteSettings(2, position);
                        }
                    }
                    break;

                case MENU_GROUP_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestSoundSetting(3, position);
                        } else {
                            requestWriteSettings(3, position);
                        }
                    }
                    break;

                case MENU_GROUP_SHARE:
                    if (shareEnabled) {
                        String title;
                        intent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                title = buildNowPlayingText(selectedItem);
                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to,
                                            AppInfo.getName(this, defaultColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, title);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            // Missing playlist
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case MENU_GROUP_PLAY_TRACK:
                case MENU_GROUP_PLAY_TRACK_ALT:
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case MENU_GROUP_DELETE_TRACK:
                    // Delete this track from the cache
                    intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Without a bound cache service the delete is sent as an intent that
                            // starts the service; with one it is called directly. The cache and
                            // cancel branches follow the same pattern.
                            if (cacheService == null) {
                                intent = new Intent("com.mivorio.dev665279.app677809.AudioCache.action.DELETE", null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev665279.app677809.extra.FROM_URI", audioItem.uri);
                            } else {
                                cacheService.removeFromCache(audioItem.uri);
                            }
                        }
                    }
                    if (intent != null) {
                        startService(intent);
                    }
                    break;

                case MENU_GROUP_CACHE_TRACK:
                    // Queue this track for download
                    intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // Live streams and non-downloadable items cannot be cached, so the request
                        // is ignored for them.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService == null) {
                                intent = new Intent("com.mivorio.dev665279.app677809.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev665279.app677809.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev665279.app677809.extra.AUTOPLAY", false);
                            } else {
                                cacheService.download(audioItem.uri);
                            }
                        }
                    }
                    if (intent != null) {
                        startService(intent);
                    }
                    break;

                case MENU_GROUP_AUTOPLAY_CACHE_TRACK:
                    // Cache this track and then play it
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from
                            // RequestCodes.next(), because the system treats pending intents that
                            // differ only in their extras as the same one and would reuse an older
                            // intent's extras.
                            int requestCode = RequestCodes.next();
                            Playlist usePlaylist = playlist;
                            String audioTitle = audioItem.title;

                            Intent audioServiceIntent = new Intent("com.mivorio.dev665279.app677809.audio.action.PLAY", null,
                                    this, AudioService.class);
                            audioServiceIntent.putExtra("com.mivorio.dev665279.app677809.extra.TRACK_INDEX", position);
                            audioServiceIntent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYER_TYPE", 3);
                            if (usePlaylist != null) {
                                audioServiceIntent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYLIST_ID", usePlaylist.id);
                            }
                            audioServiceIntent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio190681_PlaylistManager.getActionPrefix());
                            if (audioTitle != null && !audioTitle.isEmpty()) {
                                audioServiceIntent.putExtra("com.mivorio.dev665279.app677809.extra.TITLE", audioTitle);
                            }

                            // The play intent also carries a pending load request for this
                            // screen's playlist file, together with the manager's action prefix.
                            Intent load = Radio190681_PlaylistManager.createLoadIntent(this,
                                    PLAYLIST_FILENAME);
                            audioServiceIntent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), load, 0));

                            PendingIntent playIntent = PendingIntent.getService(this, requestCode,
                                    audioServiceIntent, 0);
                            if (playIntent != null) {
                                if (cacheService != null) {
                                    cacheService.downloadAndAutoplay(audioItem.uri, false, true, playIntent);
                                } else {
                                    intent = new Intent("com.mivorio.dev665279.app677809.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev665279.app677809.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev665279.app677809.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev665279.app677809.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(intent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                // Unable to get pending intent
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case MENU_GROUP_CANCEL_TRACK:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case MENU_GROUP_PAUSE_TRACK:
                    if (audioService != null && playlist != null) {
                        boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                        // Pause and stop act only on the row that is the current track of the list
                        // the service is playing; other rows do nothing.
                        boolean isCurrent = isPlaying && playlist.isCurrentIndex(position);
                        if (isCurrent) {
                            // Pause
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                        } else {
                            intent = null;
                        }
                        if (intent != null) {
                            startService(intent);
                        }
                    }
                    break;

                case MENU_GROUP_STOP_TRACK:
                    if (audioService != null && playlist != null) {
                        boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                        boolean isCurrent = isPlaying && playlist.isCurrentIndex(position);
                        if (isCurrent) {
                            // Stop
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                        } else {
                            intent = null;
                        }
                        if (intent != null) {
                            startService(intent);
                        }
                    }
                    break;

                case MENU_GROUP_UNCACHE_TRACK:
                    boolean refresh = false;
                    if (audioService != null && playlist != null) {
                        boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                        boolean isCurrent = isPlaying && playlist.isCurrentIndex(position);
                        // For the current track playback is stopped before its cache progress is
                        // reset to 0; other rows are only reset, and only when the cache service
                        // is bound.
                        if (isCurrent) {
                            // Stop the current track before changing its cache policy
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            refresh = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            refresh = true;
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                default:
                    // Groups not handled here are left to the superclass.
                    return super.onContextItemSelected(item);
                }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // When sharing is enabled the share action is forced onto the toolbar with its icon;
        // otherwise it is removed from the menu.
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
        // The refresh action stays only when needRefresh is set and is kept in refreshItem; an
        // indicator requested before the menu existed starts now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshProgress) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Playlist.PlaylistMode shuffleMode;
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            // Shows the no_current_track message and changes nothing else.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.refresh:
            // Force refresh of playlist
            saveListState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        // The shuffle items leave handled false, so super.onOptionsItemSelected still receives
        // them after the mode is set.
        case R.id.shuffle_mode_off:
            // Set shuffle to off
            shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
            break;
        case R.id.shuffle_mode_on:
            // Set shuffle to on
            shuffleMode = Playlist.PlaylistMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
            break;
        // The repeat items count as handled only when a playlist exists.
        case R.id.repeat_mode_off:
            // Set repeat to off
            if (playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                setRepeatMode(mode, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            // Set repeat to all tracks
            if (playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(mode, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            // Set repeat to current track
            if (playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(mode, null);
                handled = true;
            }
            break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        case R.id.share:
            // Share now playing string
            String playingString = "";
            // The text comes from the service's current track when there is one, with the URI
            // added for remote items; otherwise from the playlist's current item; and finally from
            // the app name when both give nothing.
            if (audioService != null && audioService.hasCurrentTrack()) {
                String playingText = audioService.getNowPlayingText();
                if (playingText != null && playingText.length() > 0 && !playingText.equals(getString(R.string.no_track))) {
                    playingString = getString(R.string.listening_to, playingText);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isRemote()) {
                    if (playingString.length() > 0) {
                        playingString += " ";
                    }
                    playingString += audioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                playingString = buildNowPlayingText(playlist.getCurrentItem());
            }
            if (playingString.length() == 0) {
                playingString = getString(R.string.listening_to,
                        AppInfo.getName(this, defaultColor));
            }
            Intent playingIntent = new Intent(Intent.ACTION_SEND);
            playingIntent.setType("text/plain");
            playingIntent.putExtra(Intent.EXTRA_TEXT, playingString);
            startActivity(playingIntent);
            handled = true;
            break;

        default:
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 map to the RingtoneManager types, matching requestSoundSetting. A
     * denial drops the request silently. The pending fields are cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case 1:
                // grantResults is empty when the permission request was interrupted, so that case
                // is treated like a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists reload on restart: EXPANDED status expands again, SAVED
        // reloads the file with a one-day maximum age, and other statuses leave the list as it is.
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Radio190681_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(TimeUnit.DAYS.toMillis(1));
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated; onPause clears the flag again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // A pending lookup is saved so onCreate treats track info as showing and loads the
        // playlist with maximum age 0.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog so onPrepareDialog can scroll back to the
        // same place.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshProgress);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        streamMode = PodcastPreferences.getStreamMode(this);

        // Binding with the START action and BIND_AUTO_CREATE creates the service if needed;
        // serviceBinding blocks a second bind while the first connection is pending.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev665279.app677809.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The receivers go through LocalBroadcastManager, so they only receive broadcasts sent
        // inside this app's process.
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
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app677809.Radio190681.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev665279.app677809.Radio190681.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev665279.app677809.Radio190681.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev665279.app677809.Radio190681.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev665279.app677809.Radio190681.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Refreshes the controls from the audioService reference already held; onServiceConnected
        // refreshes again once the new bind completes.
        updateNowPlaying();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Expandable playlists are saved on stop unless the manager is already saving, which
        // avoids a second write to the same file.
        if (playlistExpandable && !Radio190681_PlaylistManager.isSaving(Radio190681.this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding resets both flags so the next onStart binds again. The audioService reference
        // itself is kept until onDestroy.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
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
        // Dropping the view references makes the next update look them up again, in case the
        // layout changes before the activity is visible again.
        titleView = null;
        seekBar = null;
        if (blinker != null) {
            blinker.stop();
            if (timeView != null) {
                timeView.setVisibility(View.VISIBLE);
            }
        }
        stopRefreshProgress();
    }

    @Override
    public void onDestroy()
    {
        // A running metadata task is cancelled so it does not call showTrackInfo after the
        // activity is gone.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /* Called on the initial creation of the activity. Prepares layout and all other elements.
     *
     * @param savedInstanceState The previous state of the activity
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // create the broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio190681_activity_title);

        // The control bar is a ViewStub filled with radio_controls. setInflatedId(View.NO_ID)
        // keeps the inflated layout's own id, and the stub is hidden if inflation returns nothing.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // Default is player controls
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Fetched once per instance; -1 marks it as not yet read.
        if (defaultColor == -1) {
            defaultColor = AppInfo.getDefaultSourceId(this);
        }
        // Restore layout from previous state.
        boolean isShowingTrackInfo = false;
        // Restores the track info dialog contents, title and refresh flags written by
        // onSaveInstanceState. A saved pending item also counts as showing info, because its
        // lookup must run again.
        if (savedInstanceState != null) {
            isShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = isShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                isShowingTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            refreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // Auto-play applies only to a fresh launch. The "AutoPlayTrack" extra selects a track,
            // a fresh launch otherwise plays track 0, and a launch from the notification never
            // auto-plays.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = savedInstanceState == null;
        if (fromNotification) {
            autoPlayPending = false;
        }

        // Start playlist expander for built-in tracks, if necessary
        if (!Radio190681_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio190681_track_types, R.array.Radio190681_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                long cacheExpiration = TimeUnit.DAYS.toMillis(1);
                if (isShowingTrackInfo) {
                    // Expire immediately
                    cacheExpiration = 0;
                }
                loadPlaylist(cacheExpiration);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Radio190681/radio_playlist_9";
                builder = builder.addTracks(this, R.array.Radio190681_track_files, R.array.Radio190681_track_titles, R.array.Radio190681_track_descriptions, R.array.Radio190681_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio190681_track_types, R.array.Radio190681_track_files);
            }
            if (Radio190681_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Set up audio volume control to use stream music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // DONT_COPY_COLOR makes the initial tint come from the toolbar theme until a swatch
        // arrives through onToolbarSwatchReady.
        applyToolbarTint(DONT_COPY_COLOR);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Saving on pause covers every way of leaving the screen, so the list scroll position
        // survives process death as well as recreation.
        saveListState();
        retainingConfig = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /* Checks the cache state of every playlist item against the files and the player. */
    final class CacheStatusTask extends AsyncTask {
        /**
         * The loop reads the playlist and both services through this reference.
         */
        Radio190681 activity;

        /**
         * Reconciles each playlist item's cache record with the files on storage and with the
         * player. Records marked cached whose file is gone become uncached; downloaded records
         * become cached or NONE depending on the file; queued items are downloaded again when
         * downloads are allowed; stale PLAYING or STREAMING records become STOPPED. The loop
         * checks isCancelled for each item, so the cancel in onStop ends it early.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean networkAvailable = CacheSettings.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, items are compared against
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem current = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(current);
                            if (activity.cacheService.isInCache(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.cacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setCached(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.download(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlaying || !isCurrent)) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's record follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other player state the
                            // record is left unchanged.
                            if (isPlaying && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    changed = false;
                    // Without an audio service only the file checks run; records whose state
                    // already matches their file are skipped and do not mark the list as changed.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.cacheService.isInCache(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setCached(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setCached(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // The list is redrawn only when a record changed and the task was not cancelled, so an
            // unchanged cache causes no redraw.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
