/*
 * Activity that lists a radio playlist and controls its playback through a bound AudioService. The
 * playlist is either built inline from resource arrays or loaded, expanded and saved by
 * Radio190775_PlaylistManager, which reports back through local broadcasts. User actions from
 * buttons, list taps, the options menu and the item context menu become intents to AudioService,
 * AudioCacheService or SetRingtoneService. Replies arrive as local broadcasts handled by the inner
 * receivers, which update the title, the time text, the play/pause buttons and the list. onStart
 * binds the player and registers the receivers, and onStop saves the playlist, unbinds and
 * unregisters them, so the screen only follows the service between those two calls. Track details
 * are fetched by a background task while progress dialog 3 shows, then displayed in dialog 2.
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
 * Acts as the list adapter's item-click and context-menu listener and as the click listener for
 * the play, pause and stop buttons. Each of these events ends up in playTrack, onClick or
 * onContextItemSelected.
 */
public class Radio190775 extends MivorioActivity implements AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener, View.OnClickListener {

    /**
     * Set from the binder in playerConnection and cleared in onDestroy. It is null before the
     * first connection, so every use is guarded by a null check or by isPlayingThisPlaylist.
     */
    private AudioService audioService;
    /**
     * Set only by cacheConnection. Context-menu actions fall back to starting AudioCacheService
     * with an explicit intent whenever this is still null.
     */
    private AudioCacheService cacheService;
    /**
     * Last swatch color received in onToolbarSwatchReady, also used as the background of the music
     * controls bar.
     */
    private int toolbarColor;
    /**
     * Name of the playlist file passed to the playlist manager for load, save and expand requests,
     * and to the load intent built for download-then-play.
     */
    private static final String PLAYLIST_FILENAME = "Radio190775_playlist.json";
    /**
     * Cache file merged into the cache named by NORMAL_CACHE_FILENAME once the cache service
     * connects, after that cache has been made current.
     */
    private static final String AUDIO_CACHE_FILENAME = "Radio190775_cache.dat";
    private static final String NORMAL_CACHE_FILENAME = "audio_cache.dat";
    /**
     * Last text passed to setTrackTitle. It is saved under "StatusText" so the title survives
     * recreation, and it is compared with the no_track string to decide whether stale now-playing
     * text must be cleared.
     */
    private String statusText;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView trackList;
    private Playlist playlist;
    /**
     * True on a fresh launch that did not come from the notification. It is cleared once a start
     * has been attempted, either in onServiceConnected or in refreshList, whichever has both the
     * playlist and the service first.
     */
    private boolean autoPlay;
    /**
     * True when the track list is managed by Radio190775_PlaylistManager (loaded from file,
     * expanded, saved) instead of being built inline. It decides what onRestart reloads and
     * whether onStop saves the list.
     */
    private boolean playlistExpandable;
    private CacheRequest pendingRequest;

    /**
     * Together with serviceBinding this keeps onStart from binding twice. serviceBinding is set
     * before bindService and is only reset in onStop when the connection had been established.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    /**
     * Runs once the player service is bound. It adopts the service's playlist when both refer to
     * the same list, otherwise it hands the service ours if it has none, and it then performs any
     * pending automatic start.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder only carries a reference to the service, and the value read from it may
            // be null. That is why the following blocks check audioService again.
            audioService = (AudioService) ((LocalBinder) iBinder).serviceRef.get();
            serviceBound = true;
            hasPlaylistOrTrack();
            updatePlaybackUi();

            // When the service is paused on this playlist, the time text starts blinking at once
            // rather than waiting for the next state broadcast.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist playing = audioService.getPlaylist();
                // An empty or missing service playlist is replaced with ours, so the play button
                // and prev/next act on this list even before anything has played.
                if (playing == null || playing.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isAutoCacheEnabled());
                } else {
                    // For the same list, the activity switches to the service's instance so the
                    // current index and player state shown match what is actually playing, and the
                    // adapter is pointed at that instance.
                    if (playlist.isSameAs(playing)) {
                        playlist = playing;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(isAutoCacheEnabled());
                        isAutoCacheEnabled();
                        AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playing);
                        }
                    }
                }
                isAutoCacheEnabled();
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                // needPlay is true when the service is stopped, or when it is paused on a
                // different playlist. Example: launched with AutoPlayTrack 2 while the service is
                // stopped, playTrack(2) runs and autoPlayTrack returns to -1. If the service is
                // paused on this same list, nothing is restarted and the paused track stays
                // paused.
                boolean needPlay = audioService.isStopped() || (audioService.isPaused() && !same);
                if (autoPlayTrack >= 0) {
                    if (needPlay) {
                        playTrack(autoPlayTrack);
                    }
                    // Both the track request and the autoPlay flag are consumed here whether or
                    // not playback started, so a later connection or list refresh does not start
                    // playback again.
                    autoPlayTrack = -1;
                    autoPlay = false;
                } else if (autoPlay) {
                    if (needPlay) {
                        playTrack(0);
                    }
                    autoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };
    /**
     * Connection for AudioCacheService. On connect it makes NORMAL_CACHE_FILENAME the current
     * cache, then merges AUDIO_CACHE_FILENAME into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cacheService = (AudioCacheService) ((LocalBinder) iBinder).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentCache(NORMAL_CACHE_FILENAME);
            cacheService.mergeCache(AUDIO_CACHE_FILENAME);
            isAutoCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // A lost cache connection also drops any pending cache request, because it belonged to
            // the service instance that went away.
            pendingRequest = null;
            isAutoCacheEnabled();
        }
    };
    TrackInfoTask trackInfoTask;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start.
     * -1 (RecyclerView.NO_POSITION) means no specific track was asked for.
     */
    private int autoPlayTrack = -1;

    /**
     * Switches for the per-item context menu entries. With these starting values only the share
     * entry and the track info entry can be added, and onContextItemSelected checks the same flags
     * again before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareAsAction = true;

    /**
     * Stream mode read from PodcastPreferences on each onStart.
     */
    private StreamMode playerMode = StreamMode.STREAM;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Track-info dialog state. onPrepareDialog(2) reads the strings, onCreateDialog's buttons
     * clear showingTrackInfo, and onSaveInstanceState stores all of it so the dialog can be
     * rebuilt after recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * Item whose details are being fetched for dialog 3. It is saved as "GettingTrackInfo", and
     * onCreate uses its presence to ask the playlist manager for a load with a zero max age.
     */
    AudioItem pendingItem;
    /**
     * URL compared by differsFromLastBad. A live stream whose URL equals it skips the download and
     * shows an empty result. It is stored and restored with the instance state.
     */
    volatile String lastBadHtml;

    /**
     * One Toast reused by showToast, so quick repeated mode changes replace the shown text instead
     * of queueing several toasts.
     */
    private Toast toast = null;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and list position waiting for a permission
     * answer. -1 means nothing is pending. They carry the request across the write-settings screen
     * (request code 50) and the storage permission dialog, and every refusal path resets both.
     */
    private int pendingAction = -1;
    private int pendingTrack = -1;
    /**
     * -1 until onCreate picks the app's default source id. It is used for the station name in
     * share texts.
     */
    int stationId = -1;

    /**
     * Starting values only; applyToolbarColor(-1) in onCreate replaces both with values derived
     * from the toolbar theme.
     */
    private int toolbarTint = -536870913;
    private int toolbarAccent = -536870913;

    /**
     * Refresh menu item whose animation shows that the playlist is being expanded. It is null when
     * the menu has not been built or the refresh item was removed.
     */
    private MenuItem refreshItem;
    /**
     * Set when an animation was requested before the refresh item existed. onCreateOptionsMenu
     * starts the animation once the item is available. The flag is also saved and restored.
     */
    private boolean progressPending;
    /**
     * Whether the refresh item stays in the options menu. It is true for manager-backed playlists.
     */
    private boolean needRefresh;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retained;
    /**
     * Background cache reconciliation task. onStop cancels it so it does not keep running after
     * the screen is gone.
     */
    private CacheSyncTask cacheTask;
    /**
     * Display rotation captured in onCreate.
     */
    private int rotation = -1;

    /**
     * Looked up lazily by resetProgress and dropped in onStop. While it is null, progress updates
     * only change the time text.
     */
    private SeekBar seekBar;
    private static boolean enabled = true;
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    // Blinks the time view while playback is paused.
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, which is the main thread. Task callbacks
     * post dialog and toast work through it so they run on the UI thread.
     */
    final private Handler handler = new Handler();
    /**
     * Each run flips the time view between visible and invisible. The Blinker decides the timing,
     * and stopBlinking makes the view visible again.
     */
    private Blinker blinkHelper = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and time text once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Reposts itself every 1000 ms only while the service reports isPlaying. Once playback
            // stops or pauses, the loop ends by itself and must be restarted, as updatePlaybackUi
            // does.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 shows "0:00". The seek bar still receives the raw value.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar the same update goes only to the time text, and the repost is
                // attached to the time view instead.
                hasPlaylistOrTrack();
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(formatTime(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Records the pending request and checks the storage permission. When it is already granted,
     * the track is set at once and the request cleared. Otherwise the system dialog is requested,
     * with a rationale first when Android asks for one. The type doubles as the permission request
     * code, so onRequestPermissionsResult can map it back: type 2 becomes request code 2, which
     * becomes TYPE_NOTIFICATION.
     */
    private void requestSoundPermission(int type, int track) {

        pendingAction = type;
        pendingTrack = track;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingAction = -1;
                                        pendingTrack = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingAction holds the same value as type here, so the
                                        // request code still identifies the sound type.
                                        ActivityCompat.requestPermissions(Radio190775.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingAction);
                                        break;
                                    default:
                                        pendingAction = -1;
                                        pendingTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingAction = -1;
                                pendingTrack = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);

            }
        } else {
            // Types 1 to 3 map to ringtone, notification and alarm. Any other type does nothing
            // and is simply cleared.
            switch (type) {
                case 1:
                    setTrackAsSound(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(track, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingAction = -1;
            pendingTrack = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingAction = -1;
        pendingTrack = -1;
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio190775_activity_title);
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

    /**
     * Asks the shared static checker whether the parent screen can be reached, passing the
     * "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingAction != -1 && pendingTrack != -1) {
                    requestSoundPermission(pendingAction, pendingTrack);
                }
            } else {
                pendingAction = -1;
                pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {

                case R.id.play:
                    if (audioService != null) {
                        // The playlist is set before the PLAY intent is sent, so the service
                        // resolves the track index against this list and not a previous one.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        playIntent.putExtra("com.mivorio.dev665279.app677809.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYER_TYPE", 3);
                        startService(playIntent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(prevIntent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(nextIntent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.TrackAdvance.MANUAL);
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode repeatMode = getRepeatMode();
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
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {

        boolean handled = false;

        int position = menuItem.getItemId();
        if (position != -1) {
            int group = menuItem.getGroupId();
            switch (group) {
                case 4:
                    if (shareAllowed) {
                        String messageText = "";
                        Intent share = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(position);
                            if (item != null) {
                                messageText = describeItem(item);
                                if (messageText.length() == 0) {
                                    String title = AppInfo.getName(this, stationId);
                                    messageText = getString(R.string.listening_to, title);
                                }
                                share = new Intent(android.content.Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, messageText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (share != null) {
                            startActivity(share);
                        }
                    }
                    handled = true;
                    break;
                case 1:
                    // Each sound action first needs the write-settings permission. When it is
                    // missing, the request is parked in pendingAction and pendingTrack and resumes
                    // from onActivityResult.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestSoundPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    handled = true;
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestSoundPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    handled = true;
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestSoundPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    handled = true;
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            // Storing the item before showDialog(3) matters, because
                            // onPrepareDialog for dialog 3 reads pendingItem to start the fetch.
                            pendingItem = item;

                            // Show wait progress.
                            showDialog(3);
                        }
                    }
                    handled = true;
                    break;
                case 14:
                case 15:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    handled = true;
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            Intent deleteIntent;
                            // With the cache service bound, the file is removed directly.
                            // Otherwise the service is started with a DELETE action carrying the
                            // item's URI.
                            if (cacheService == null) {
                                deleteIntent = new Intent("com.mivorio.dev665279.app677809.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev665279.app677809.extra.FROM_URI", item.uri);
                                startService(deleteIntent);
                            } else {
                                cacheService.removeFromCache(item.uri);
                            }
                        }
                    }
                    handled = true;
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            // Only downloadable items that are not live streams are sent to the
                            // cache.
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                Intent downloadIntent;
                                if (cacheService == null) {
                                    downloadIntent = new Intent("com.mivorio.dev665279.app677809.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev665279.app677809.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.mivorio.dev665279.app677809.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                } else {
                                    cacheService.download(item.uri);
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            // Builds a PLAY intent for this track and playlist and wraps it in a
                            // PendingIntent for the cache service to fire once the download
                            // finishes. It also carries a PendingIntent that asks the playlist
                            // manager to load PLAYLIST_FILENAME. Each PendingIntent gets its own
                            // RequestCodes.next() value so Android does not treat the two, or
                            // earlier ones, as the same intent.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = item.title;
                            Intent playIntent = new Intent("com.mivorio.dev665279.app677809.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev665279.app677809.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYER_TYPE", 3);

                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYLIST_MANAGER_PREFIX", Radio190775_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev665279.app677809.extra.TITLE", title);
                            }

                            Intent loadIntent = Radio190775_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            playIntent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            // A null PendingIntent shows the unable-to-start toast and nothing is
                            // downloaded.
                            if (playPendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.downloadAndAutoplay(item.uri, false, true, playPendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev665279.app677809.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev665279.app677809.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.mivorio.dev665279.app677809.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev665279.app677809.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(downloadIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    handled = true;
                    break;
                case 16:
                    // Pause and stop from the menu only act when the service is playing this list
                    // and the chosen row is its current track.
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                        boolean canSelect = playlist.isCurrentIndex(position);
                        if (canSelect) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    handled = true;
                    break;
                case 17:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                        boolean canSelect = playlist.isCurrentIndex(position);
                        if (canSelect) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    handled = true;
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        // Resets the track's cached progress to 0. When it belongs to the playing
                        // playlist, the player is reset first; with no cache service only that
                        // reset happens.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            // Refresh list.
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                default:
                    break;
            }
        }
        if (!handled) {
            return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio190775_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID lets the inflated root keep the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            // If inflation yields no view, the stub is hidden so an empty controls area takes no
            // space.
            boolean success = stub.inflate() != null;
            if (!success) {
                stub.setVisibility(View.GONE);
            }
        }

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

        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true); // Optimization
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = AppInfo.getDefaultSourceId(this);
        }

        // gettingId is set when a track-info fetch was in progress before recreation. It changes
        // the max age requested from the playlist manager further down.
        boolean gettingId = false;
        if (savedInstanceState != null) {
            // Load state from bundle.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            AudioItem item = savedInstanceState.getParcelable("GettingTrackInfo");
            if ((pendingItem = item) != null) {
                gettingId = true;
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

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // After recreation autoPlayTrack is NO_POSITION, so a rotation does not restart the
            // track the launching intent asked for.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", RecyclerView.NO_POSITION) : RecyclerView.NO_POSITION;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlay = savedInstanceState == null && !fromNotification;

        // While the manager is already loading or expanding, no new request is sent and the
        // activity waits for its broadcast. needRefresh and playlistExpandable are only computed
        // on a fresh start because the saved state already holds them.
        if (Radio190775_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable =
                        Playlist.isExpandable(this, R.array.Radio190775_track_types, R.array.Radio190775_track_files);
            }
            if (Radio190775_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Radio190775_track_types, R.array.Radio190775_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // The max age is 86,400,000 ms, 24 hours, when no track-info state is pending. It
                // is 0 while the track-info dialog is showing or a fetch was in progress.
                long maxAge = !showingTrackInfo && !gettingId ? 86400000L : 0L;
                loadPlaylist(maxAge);
            } else {
                // The non-expandable path builds the list synchronously from the four track arrays
                // under the asset folder "Radio190775/radio_playlist_16". It uses the stored
                // shuffle mode, repeat OFF and the class name as the playlist id, then shows it
                // right away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio190775/radio_playlist_16";
                expander = expander.addTracks(this,
                                R.array.Radio190775_track_files,
                                R.array.Radio190775_track_titles,
                                R.array.Radio190775_track_descriptions,
                                R.array.Radio190775_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyToolbarColor derive the tint from the toolbar theme, since no swatch has
        // arrived yet.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        Context context = this;

        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
                dialogBuilder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int id) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = dialogBuilder.create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(context);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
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
    public boolean onCreateOptionsMenu(Menu menu) {

        // Create the menu from XML
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareAsAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.share: {
                // Get the track title and URL.
                String messageText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String websiteName = audioService.getNowPlayingText();
                    // The service's placeholder no_track text is not used as a title.
                    if (websiteName != null && websiteName.length() > 0 && !websiteName.equals(getString(R.string.no_track))) {
                        messageText = getString(R.string.listening_to, websiteName);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (messageText.length() > 0) {
                            messageText += " ";
                        }
                        messageText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    messageText = describeItem(playlist.getCurrentItem());
                }
                if (messageText.length() == 0) {
                    String websiteName = AppInfo.getName(this, stationId);
                    messageText = getString(R.string.listening_to, websiteName);
                }

                // Share via...
                Intent iShareVia = new Intent(android.content.Intent.ACTION_SEND);
                iShareVia.setType("text/plain");
                iShareVia.putExtra(Intent.EXTRA_TEXT, messageText);
                startActivity(iShareVia);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                handled = false;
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
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The top visible row and the current track are stored on every pause, so
        // restoreScrollPosition can return to them later.
        saveListState();
        retained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case 2:
                // Each section (heading, divider line, text) is shown only when its value is
                // non-empty and is hidden entirely otherwise. The title alone falls back to the
                // track_has_no_title string.
                if (showingTrackInfo && trackInfoView != null) {
                    // (Re-)populate track info fields.
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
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
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The saved scroll offset is applied after a post, once the
                                // description has been laid out. A scrollTo before layout would be
                                // clamped against a view that has no height yet.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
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
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Initiate finding metadata for current item.
                final AudioItem item = pendingItem;
                // Live streams are downloaded by Downloader unless their URL matches lastBadHtml,
                // in which case an empty result is shown at once. Other items are read by
                // AssetMetadataTask from an asset file descriptor, or by UrlMetadataTask from the
                // URL. Every task reports through showTrackInfo.
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (differsFromLastBad(item.uri)) {
                            // Initiate download.
                            pendingItem = item;
                            Downloader.DownloadListener completed = new Downloader.DownloadListener() {
                                @Override
                                public void onResult(DownloadResult result) {
                                    showTrackInfo(item, result);
                                }
                            };
                            Downloader task = new Downloader(completed);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    } else {

                        // Load metadata from the asset or URL.
                        this.pendingItem = item;

                        Downloader.DownloadListener downloadCompleted = new Downloader.DownloadListener() {
                            @Override
                            public void onResult(DownloadResult result) {
                                showTrackInfo(item, result);
                            }
                        };

                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(downloadCompleted);
                            trackInfoTask = task;
                            try {
                                // Always get full path.
                                String fileName = item.uri;
                                // Asset URIs are relative to the playlist folder. With folder
                                // "Radio190775/radio_playlist_16" and URI "track.mp3", the file
                                // opened is "Radio190775/radio_playlist_16/track.mp3". A null or
                                // empty folder leaves the URI unchanged.
                                String assetFolder = playlist != null ? playlist.folder : null;
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    fileName = assetFolder + "/" + fileName;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(fileName);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException exception) {
                                exception.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            String message = getString(R.string.not_connected_to_download_metadata);
                                            Toast.makeText(Radio190775.this, message, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            UrlMetadataTask task = new UrlMetadataTask(downloadCompleted);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                            String message = getString(R.string.not_connected_to_download_metadata);
                            Toast.makeText(Radio190775.this, message, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean handled = super.onPrepareOptionsMenu(menu);
        return handled;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.onActivityRestart();

            PlaylistStatus status = Radio190775_PlaylistManager.readStatus(this);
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
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is being kept across a configuration change. onPause clears the
        // flag again.
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getStreamMode(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev665279.app677809.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app677809.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev665279.app677809.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev665279.app677809.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev665279.app677809.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev665279.app677809.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app677809.Radio190775.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev665279.app677809.Radio190775.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev665279.app677809.Radio190775.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev665279.app677809.Radio190775.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev665279.app677809.Radio190775.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio190775_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        stopBlinking();

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(final int color, final int tint) {
        if (color != -1) {
            toolbarColor = color;
            final LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(tint);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Preferences file holding PLAYLIST_MODE and REPEAT_MODE. It is separate from the activity's
     * own getPreferences file, which holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev665279.app677809.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Updates both this playlist and the service's copy so the choice takes effect immediately,
     * then stores the enum name for getPlaylistMode. commit writes synchronously. Menu callers
     * pass null and get no toast.
     */
    private void setShuffleMode(Playlist.PlaylistMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        if (audioService != null && audioService.getPlaylist() != null) {
            audioService.getPlaylist().shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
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
     * Same pattern as setShuffleMode, except that the service is told through setRepeatMode and
     * the value read back by getRepeatMode is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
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

    /**
     * Fixed answers: hasPlaylistOrTrack and showsNowPlayingText return true, and
     * isAutoCacheEnabled returns false. Its false value is what onServiceConnected passes to the
     * service's setAutoPlay.
     */
    private static boolean hasPlaylistOrTrack() {
        return true;
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    private static boolean isAutoCacheEnabled() {
        return false;
    }

    /**
     * Asks the cache service for the file path of the URL and checks that the file exists. It is
     * false when the service is not bound or the URL is null or empty.
     */
    private boolean hasFileForItem(String url) {
        boolean bHasFile = false;
        if (cacheService != null && url != null && url.length() > 0) {
            File fileToCopy = new File(cacheService.getFilePath(url));
            bHasFile = fileToCopy.exists();
        }
        return bHasFile;
    }

    private static boolean isCacheLoaded() {
        boolean isLoaded = false;
        return isLoaded;
    }

    private static String formatTime(int timeMs) {
        return TimeFormatter.format(timeMs);
    }

    /**
     * Always yields "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With -1 the tint is the contrast color of the toolbar theme's background; otherwise the
     * given tint is used. The accent is derived from that background and the tint, and falls back
     * to the tint when the theme attribute is missing. SRC_IN keeps each icon's shape but replaces
     * its color.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarTint = ThemeUtils.getContrastColor(ThemeUtils.getBackgroundColor(Radio190775.this, toolbarTheme));
            }
        } else {
            toolbarTint = color;
        }
        toolbarAccent = toolbarTint;
        int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarAccent = ThemeUtils.getAccentColor(ThemeUtils.getBackgroundColor(Radio190775.this, toolbarTheme), toolbarTint);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarTint);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarTint);
        }
        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Asks the playlist manager to load PLAYLIST_FILENAME. The result arrives as PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED, and the latter triggers an expansion.
     */
    private void loadPlaylist(final long maxRefreshWaitMillis) {
        Intent intent = new Intent("com.mivorio.dev665279.app677809.Radio190775.PlaylistManager.action.LOAD", null, this, Radio190775_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.MAX_AGE_MILLISECS", maxRefreshWaitMillis);
        startService(intent);
    }
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev665279.app677809.Radio190775.PlaylistManager.action.SAVE", null, this, Radio190775_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The playlist is handed to the manager before the SAVE intent is started, so the manager
        // saves this list and not an older one.
        Radio190775_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    /**
     * Builds a playlist carrying only the folder, modes and id, without calling addTracks, and
     * registers it with the manager. The four track arrays go to the manager as resource ids
     * instead, and it saves the file after expanding. The result arrives as PLAYLIST_EXPANDED,
     * which stops the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev665279.app677809.Radio190775.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio190775_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio190775/radio_playlist_16";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Playlist expansion = expander.build();
        Radio190775_PlaylistManager.setCurrentPlaylist(expansion);

        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILES_RES_ID", R.array.Radio190775_track_files);
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio190775_track_titles);
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio190775_track_descriptions);
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio190775_track_types);
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Looks up the time view lazily, because onStop and the layout inflation order can leave the
     * field empty.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other type throws
     * IllegalArgumentException, so callers must only pass the three sound types.
     */
    private String getSoundTypeName(int type) {
        int soundName;
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                soundName = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundName = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                soundName = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(soundName);
    }

    private void setTrackTitle(String title) {
        // statusText is recorded even when the view cannot be found, so the text is still saved
        // with the instance state.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Checks in order that external storage is mounted, the position is valid, the item is not a
     * live stream, and, for ringtones, that the device has telephony. Only then does it start
     * SetRingtoneService with the item, its folder and the type. The outcome comes back to
     * SetRingtoneReceiver.
     */
    private void setTrackAsSound(int position, int type) {
        if (!isStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG
            ).show();
            return;
        }

        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev665279.app677809.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev665279.app677809.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev665279.app677809.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Creates the adapter on the first call, with this activity as its click and context-menu
     * listener, and afterwards only swaps in the new playlist. It then restores the scroll
     * position and applies the same automatic-play rule as onServiceConnected, so playback starts
     * on whichever of list load and service connection happens last.
     */
    private void refreshList() {
        if (trackList != null) {
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter == null) {
                trackList.setAdapter(new AudioListAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_radio190775));
            } else {
                AudioListAdapter listAdapter = (AudioListAdapter)adapter;
                if (listAdapter != null) {
                    listAdapter.setPlaylist(playlist);
                }
            }
            restoreScrollPosition();

            if (playlist != null && audioService != null) {
                boolean needPlay = false;
                if (autoPlayTrack >= 0) {
                    boolean same = playlist.isSameAs(audioService.getPlaylist());
                    needPlay = audioService.isStopped() || (audioService.isPaused() && !same);
                    if (needPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (autoPlay) {
                    boolean same = playlist.isSameAs(audioService.getPlaylist());
                    needPlay = audioService.isStopped() || (audioService.isPaused() && !same);
                    if (needPlay) {
                        playTrack(0);
                    }
                } else {
                    // With no requested track and no autoPlay, it returns before touching the
                    // flag.
                    return;
                }
                autoPlay = false;
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // If no row is completely visible, position 0 is stored instead of NO_POSITION.
            int visiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (visiblePosition == RecyclerView.NO_POSITION) {
                visiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor preferencesEditor = prefs.edit();
                if (preferencesEditor != null) {
                    // Save the position of the item at the top of the list.
                    preferencesEditor.putInt("listIndex", visiblePosition);

                    // Also save the player state and the current track.
                    if (playlist != null) {
                        // The player state is stored by enum name together with the current index.
                        // The index may be -1 when nothing is selected.
                        preferencesEditor.putString("playerState", playlist.playerState.name());
                        int trackIndex = playlist.getCurrentIndex();
                        preferencesEditor.putInt("currentTrack", trackIndex);
                    }

                    preferencesEditor.commit();
                }
            }
        }
    }

    private void restoreScrollPosition() {
        // Try and scroll the recycler view to the last position.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        // Falls back to the top of the list when no position was ever stored.
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private Playlist.PlaylistMode getPlaylistMode() {
        SharedPreferences prefs = getPrefs();
        // A stored mode name takes priority. Without one, the mode comes from this playlist, then
        // from the service, and finally defaults to SEQUENTIAL.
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

    // The stored mode; repeat is off until one is stored.
    private Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    /**
     * The current index is set before the item is looked up, so the service and the list agree on
     * the selection. Nothing happens without an adapter item or a bound service. trackTitleView is
     * cleared so updatePlaybackUi, which only sets the title when that view is null, takes the new
     * now-playing text.
     */
    private void playTrack(int position) {
        // Set the new current track.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev665279.app677809.extra.TRACK_INDEX", position);
                startService(intent);
                trackTitleView = null;
                // If the connection was lost, the PLAY intent is reused to bind again, and the UI
                // is refreshed later from onServiceConnected.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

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

    /**
     * Before Android 6.0 (API 23) there is no runtime write-settings permission, so it counts as
     * granted.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }
        return canWriteSettings;
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button appears only when the service is playing this playlist. Exactly one of
        // play and pause is visible when both views exist.
        isPlaying = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(LinearLayout.GONE);
            } else {
                playButton.setVisibility(LinearLayout.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(LinearLayout.VISIBLE);
            } else {
                pauseButton.setVisibility(LinearLayout.GONE);
            }
        }
    }

    /**
     * Stores the pending request and asks the user to open the system write-settings screen for
     * this package. The answer arrives in onActivityResult with request code 50, and any refusal
     * clears the pending values.
     */
    private void requestWriteSettingsPermission(final int type, final int position) {
        pendingAction = type;
        pendingTrack = position;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingAction = -1;
                                pendingTrack = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev665279.app677809"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingAction = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingAction = -1;
                        pendingTrack = -1;
                    }
                }
        );
    }

    /**
     * If the refresh item does not exist yet, the request is remembered in progressPending, and
     * onCreateOptionsMenu starts the animation once the item is available.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            RefreshIndicator.start(refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            RefreshIndicator.stop(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. A cancel by
     * back press goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Called from a task callback. The task and pending item are cleared at once so a later cancel
     * or save does not touch them. The dialog work is posted to the handler: close the progress
     * dialog, fill the fields, reset the scroll to the top and show dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult result) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    private void fillTrackInfo(AudioItem item, DownloadResult result) {
        String shoutcastInfo;
        // The empty result is compared by reference with DownloadResult.empty(). With real data
        // the title becomes the item title, a blank line and the song title. Example: "Jazz" and
        // "Blue" give "Jazz", two line separators, then "Blue". The stats block reads online when
        // status is non-zero. Artist, album and year are always blanked, and the description comes
        // from the item.
        if (result != null && result != DownloadResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = result.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + result.getSongTitle() : item.title;
            shoutcastInfo = new StringBuilder()
                    .append(getString(result.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(result.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(result.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(result.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * False for a null URL, so live streams without a URL go straight to the empty result.
     */
    private boolean differsFromLastBad(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    // Brings a newly loaded playlist in line with the one held by the audio service.
    private void syncPlaylist(Playlist newPlaylist) {
        // If the service holds no playlist, the new one is handed over directly. Otherwise callers
        // have already set the playlist field to newPlaylist, and a service list that neither
        // matches it nor is the same list is left untouched through the early return.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                if (!current.matches((Object) playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted when its item at that index is the one
                    // playing. Otherwise the playing item is searched in the new list, first as an
                    // item and then by URI. The result is applied only if it is a valid index
                    // there.
                    int newIndex = current.getCurrentIndex();
                    if (newIndex == -1 || !AudioItem.areSame(current.getItem(newIndex), audioService.getCurrentItem())) {
                        // Get the new index of the now playing item.
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            newIndex = newPlaylist.indexOf(item);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Produces "title (artist, album, year)" using only the non-empty parts. Example: title
     * "Song", no artist, album "B", year "1999" gives "Song (B, 1999)". Remote items get a space
     * and the URI appended. Without a title the URI is used alone. The result is always wrapped in
     * the listening_to string.
     */
    private String describeItem(AudioItem item) {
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
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    private boolean isPlayingThisPlaylist() {
        // True only when both exist and the service's playlist is the same list as the one shown
        // here. Most UI updates and the broadcast receiver depend on this test.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having telephony, so the ringtone entry stays
        // available in that case.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Acts only while the service is playing this list. It sets the title when the view has not
     * been found yet, shows the position or "0:00", and starts the once-a-second updater when
     * playing, since progressUpdater stops itself once playback ends.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? formatTime(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void startBlinking() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    // Cancel the blinking.
    private void stopBlinking() {
        // The view is made visible again after stopping, because the blink may have ended while it
        // was hidden. Nothing happens before the time view has been found.
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED install the manager's current
     * playlist with the stored repeat and shuffle modes, sync it with the service and redraw the
     * list. LOADED also saves it and refreshes the playback UI. NOT_LOADED falls back to an
     * expansion. An expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev665279.app677809.Radio190775.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService = true;
                // Decided before the playlist field is replaced. The service gets the new list
                // only if it had none or held the same list as the old field, so another list that
                // is playing is not swapped out.
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();
                Playlist current = Radio190775_PlaylistManager.getCurrentPlaylist();
                if (current != null) {
                    playlist = current;
                    // A new playlist takes the stored repeat mode and the mode from
                    // getPlaylistMode.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncPlaylist(playlist);
                    refreshList();
                    savePlaylist();

                    if (updateService) {
                        // Update the playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCacheLoaded();
                    hasPlaylistOrTrack();
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isAutoCacheEnabled();
                }
            } else if ("com.mivorio.dev665279.app677809.Radio190775.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev665279.app677809.Radio190775.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();
                Playlist current = Radio190775_PlaylistManager.getCurrentPlaylist();
                if (current != null) {
                    playlist = current;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncPlaylist(playlist);
                    refreshList();

                    if (updateService) {
                        // Update the playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isAutoCacheEnabled();
                }
                // The animation stops even when the manager returned no playlist.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev665279.app677809.Radio190775.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev665279.app677809.Radio190775.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // The status extra holds a PlaylistStatus enum name. Only ERROR_EXPANDING
                    // needs handling, because it is the one case with a running refresh animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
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
     * Receives the ringtone service's success and error broadcasts and takes no action on either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev665279.app677809.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev665279.app677809.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            isAutoCacheEnabled();
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this playlist. State changes update
     * the title, time text, buttons and blinking, then redraw the list so rows reflect the new
     * state. Position broadcasts move the seek bar and time. Now-playing text updates the title.
     * Errors show their message in the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev665279.app677809.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev665279.app677809.extra.STATE");
                intent.getIntExtra("com.mivorio.dev665279.app677809.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateStr)) {
                    // Preparing already shows the pause button and a zero time, so a tap during
                    // buffering pauses instead of starting again.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();

                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // Remove any old now playing text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        isCacheLoaded();
                        hasPlaylistOrTrack();
                        // Playing goes through updatePlaybackUi so the once-a-second progress loop
                        // is restarted.
                        updatePlaybackUi();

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
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev665279.app677809.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // SEEK_POSITION defaults to 0 when the extra is missing.
                    int position = intent.getIntExtra("com.mivorio.dev665279.app677809.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(formatTime(position));
                } else {
                    hasPlaylistOrTrack();
                    int position = intent.getIntExtra("com.mivorio.dev665279.app677809.extra.SEEK_POSITION", 0);
                    setTimeText(formatTime(position));
                }
            } else if ("com.mivorio.dev665279.app677809.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsNowPlayingText();
                // Update the track title.
                String text = intent.getStringExtra("com.mivorio.dev665279.app677809.extra.NOW_PLAYING_TEXT");
                // An empty text falls back to no_track. While stopped, a new text is blanked
                // unless the current title is already no_track, so old track names do not
                // reappear.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    // While stopped, clear the old now playing text.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev665279.app677809.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev665279.app677809.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev665279.app677809.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }



    /**
     * Reconciles each cache entry of the owner's playlist with the files on disk and the current
     * playback. All state is reached through owner. The loop checks isCancelled before each track,
     * and the list is redrawn only when something changed and the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio190775 owner;

        @Override
        protected final Object doInBackground(Object[] params) {

            boolean changed = false;

            Playlist playlist = owner.playlist;
            if (playlist != null && owner.cacheService != null) {

                boolean autoCacheAllTracks = CacheSettings.isCacheEnabled();
                boolean autoDownloadMissingTracks = CacheSettings.isDownloadAllowed();

                if (owner.audioService != null) {
                    boolean samePlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When another playlist is playing, no item of this list counts as now
                    // playing.
                    final AudioItem currentItem = samePlaylist ?
                            owner.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = owner.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem track = owner.playlist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            boolean isItemNowPlaying = track.isSameAs(currentItem);
                            if (owner.cacheService.isInCache(url)){
                                CacheItem cacheItem = owner.cacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    // A cached entry stays cached only while auto-caching is on
                                    // and its file exists. A DOWNLOADED entry becomes cached under
                                    // the same conditions, or drops back to NONE otherwise.
                                    if (!(autoCacheAllTracks && owner.hasFileForItem(cacheItem.fileName))) {
                                        owner.cacheService.setCached(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (autoCacheAllTracks && owner.hasFileForItem(cacheItem.fileName)) {
                                        owner.cacheService.setCached(url, true);
                                    } else {
                                        owner.cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are downloaded when downloads are allowed, for
                                // downloadable non-live tracks only. Entries still marked PLAYING
                                // or STREAMING that are not the current track of this playlist are
                                // set to STOPPED.
                                if (autoDownloadMissingTracks && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        owner.cacheService.download(track.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!samePlaylist || !isItemNowPlaying) {
                                        owner.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The now-playing item is marked STREAMING or PLAYING while playing
                            // and PAUSED while paused, so list rows can show the live state.
                            if (samePlaylist && isItemNowPlaying) {
                                if (owner.audioService.isPlaying()) {
                                    owner.cacheService.setState(url,
                                            owner.audioService.isStreaming() ? CacheItem.CacheState.STREAMING :
                                                    CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    changed = true;

                                }
                            }
                        }
                    }
                } else {

                    // The audioService is null.
                    int trackCount = owner.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem track = owner.playlist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            if (owner.cacheService.isInCache(url)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (!(autoCacheAllTracks && owner.hasFileForItem(cacheItem.fileName))) {

                                        owner.cacheService.setCached(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (autoCacheAllTracks && owner.hasFileForItem(cacheItem.fileName)) {
                                        owner.cacheService.setCached(url, true);
                                    } else {
                                        owner.cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.cacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean returned by doInBackground.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && owner.trackList != null) {
                RecyclerView.Adapter adapter = owner.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
