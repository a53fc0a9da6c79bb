/*
 * An activity that lists one radio playlist, drives playback through a bound AudioService and
 * mirrors the service's state in its play, pause and stop controls. The playlist reaches the
 * `playlist` field in one of two ways: it is built directly from resource arrays, or it arrives
 * from Radio190686_PlaylistManager, which this activity asks to load, expand or save by service
 * intents and which answers through local broadcasts. onStart binds the audio service and
 * registers three local receivers, and onStop saves the playlist, unbinds and unregisters them, so
 * all UI updates from the service happen between those two calls. Long-pressing a row opens a
 * context menu with track info, sharing, ringtone-style settings and cache downloads. Track info
 * is fetched by background tasks while a managed progress dialog is shown, and the result is kept
 * in fields that survive recreation through the saved-instance bundle.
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
import unnamed.TrackInfo;
import unnamed.TrackInfoListener;
import unnamed.TrackInfoTask;
import unnamed.UrlMetadataTask;

public class Radio190686 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener {
    private static boolean enabled = true;

    /**
     * Shared by every instance of the activity. isParentReachable asks it whether the "material"
     * parent can be reached from this activity.
     */
    private static MivorioActivity.ParentChecker parentResolver = new MivorioActivity.ParentChecker();

    /**
     * Builds a fixed key: "Radio" lower-cased plus "_event" gives "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The empty body does not call super, so nothing runs when the user leaves the activity.
     */
    @Override
    protected void onUserLeaveHint() {}

    /**
     * The value -1 means "not chosen yet". onCreate replaces it with AppInfo.getDefaultSourceId,
     * and the share paths pass it to AppInfo.getName when they fall back to the app's name.
     */
    int iconRes = -1;

    @Override
    public String[] getParentClassNamesArray() {
        // Returns the string array resource R.array.activity_000_classes as the list of parent
        // class names.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * These two fields carry a pending ringtone-style request across the permission dialog, the
     * system permission prompt and the write-settings screen. The value -1 means nothing is
     * pending. Request codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound.
     * Despite its name, pendingRingtoneType holds the playlist position that is later passed to
     * setRingtone as currentPosition.
     */
    private int permissionRequestCode = -1;
    private int pendingRingtoneType = -1;
    /**
     * A single Toast is created lazily and reused by showToast, which changes its text each time
     * instead of making a new toast per message.
     */
    private Toast toast = null;
    /**
     * These colours start at the literal value and are replaced by applyToolbarColor. swatchColor
     * is only set from onToolbarSwatchReady.
     */
    private int textColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    private int swatchColor;

    /**
     * audioService is set by audioConnection. serviceBound becomes true once the connection is up.
     * serviceBinding is true from the moment a bind is requested, which stops onStart from binding
     * a second time. onStop resets both flags.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * These flags decide which context-menu entries are added and which groups
     * onContextItemSelected acts on. Nothing in this class assigns them after initialization, so
     * only share starts enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;

    /**
     * This flag is flipped on each run of the blinker runnable and decides whether the time label
     * is shown or hidden on that run.
     */
    private boolean blinkVisible = false;
    /**
     * Refreshed from PodcastPreferences.getStreamMode in every onStart.
     */
    private StreamMode playerType = StreamMode.STREAM;

    protected RecyclerView recycler;

    protected LinearLayoutManager layoutManager;

    /**
     * The activity's own playlist. onCreate builds it from resources, or a PLAYLIST_LOADED or
     * PLAYLIST_EXPANDED broadcast replaces it. After a service connection it may be the very
     * object the service holds, so changes to its index or modes can be seen by both.
     */
    private Playlist playlist;

    // Cache service members
    private AudioCacheService audioCache;
    /**
     * Set by cacheConnection. The null checks on audioCache decide whether cache work is done by a
     * direct call or by a service intent.
     */
    private boolean cacheBound;

    private CacheRequest loader;

    /**
     * Each receiver is registered in onStart only while its field is null, and is unregistered and
     * nulled in onStop. So no receiver is registered twice, and none stays registered while the
     * activity is stopped.
     */
    private LocalBroadcastManager localBroadcaster;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The seek bar is looked up lazily when a Stopped state arrives and is dropped in onStop. When
     * it is null, progress only shows up in the time text.
     */
    private SeekBar seekBar;
    private TextView timeCurrent;
    private TextView trackTitle;
    private ImageButton playButton, pauseButton, stopButton;

    /**
     * onStop cancels the running sync task and clears the field.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * The handler is created while the activity is constructed, so work posted to it from task
     * callbacks runs on the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * The display rotation, recorded in onCreate.
     */
    private int rotation = -1;
    /**
     * A one-shot auto-play request. autoPlayIndex comes from the "AutoPlayTrack" intent extra.
     * autoPlayFirst means "play track 0" on a fresh launch that did not come from a notification.
     * Whichever of onServiceConnected or updatePlaylistView first runs with both a playlist and a
     * service consumes the request, and it is cleared even when playback was not allowed to start.
     */
    private int autoPlayIndex = -1;
    private boolean autoPlayFirst;

    // This ServiceConnection object handles the life cycle
    // of the service connection for this activity.
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Runs once the bind from onStart or playTrack completes. It refreshes the controls,
        // restarts the blinking time if this playlist is paused, and reconciles the two playlists.
        // An empty service playlist is replaced by ours. A playlist the service considers the same
        // replaces ours, so both sides share one object. Any other service playlist is left alone.
        // It ends by consuming a pending auto-play request.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service runs in our own process, so the binder
            // gives direct access to the service object.
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            // The reference taken from the binder is checked before every use below, because the
            // service calls need it to be non-null.
            if (audioService != null) {
                // A paused track is shown by making the time label blink, which matches the Paused
                // case in AudioServiceReceiver.
                if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist mediaServicePlaylist = audioService.getPlaylist();
                // The service has nothing to play, so it takes this playlist with player type 3
                // and autoplay off.
                if (mediaServicePlaylist == null || mediaServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(mediaServicePlaylist)) {
                    // Adopting the service's instance keeps its current index and state, and
                    // pointing the adapter at it makes the rows draw from the same object the
                    // service updates.
                    playlist = mediaServicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(mediaServicePlaylist);
                    }
                }

                // Because && binds tighter than ||, this reads as "stopped, or paused on a
                // different playlist". For example, a service paused on this same playlist gives
                // false, so reopening the activity does not restart or move the paused track.
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
                // An explicit track index takes priority over "play the first track". Both
                // requests are cleared whether or not playback started, so auto-play is tried at
                // most once per launch.
                if (autoPlayIndex >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayFirst = false;
                }
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. The audioService reference is kept, so methods that check
            // audioService for null still see the old object.
            serviceBound = false;
        }
    };

    // This ServiceConnection object handles the life cycle
    // of the cache service connection for this activity.
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // When the cache connects, the current cache file is set to "audio_cache.dat" first,
            // and only then is "Radio190686_cache.dat" merged into it. The merge depends on that
            // order.
            audioCache = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheBound = true;
            audioCache.setCurrentCache("audio_cache.dat");
            audioCache.mergeCache("Radio190686_cache.dat");
        }

        public void onServiceDisconnected(ComponentName className) {
            // Losing the cache service also drops the loader request.
            cacheBound = false;
            loader = null;
        }
    };

    /**
     * Each run of the runnable shows or hides the time label by turning blinkVisible over. Every
     * path that stops the blinker also forces the label back to VISIBLE, because the last run may
     * have left it hidden.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrent != null) {
                if (blinkVisible) {
                    timeCurrent.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrent.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service's position into the seek bar and the time label, then reposts itself one
     * second later while the service reports that it is playing. The chain ends on the first run
     * after playback stops. A position of -1 is shown as "0:00". The repost is attached to the
     * seek bar when one exists and to the time label otherwise.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {

                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        // In this branch the seek bar receives the -1 position unchanged, while
                        // the text shows "0:00".
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
                else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrent.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the text for R.string.listening_to. It uses the title plus a parenthesised list of
     * whichever of album, artist and year are non-empty, in that order and joined by ", ". For
     * example, title "Song", no album, artist "Band" and year "1999" gives "Song (Band, 1999)".
     * Remote items get a space and their uri appended. With no title the uri alone is used. A null
     * item yields the format string filled with "".
     */
    private String getListeningText(AudioItem audioItem) {
        String listeningTo="";
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                listeningTo = audioItem.title;
                if (hasAlbum || hasArtist || hasYear) {
                    listeningTo += " (";
                    if (hasAlbum) {
                        listeningTo += album;
                        if (hasArtist) {
                            listeningTo += ", " + artist;
                        }
                        if (hasYear) {
                            listeningTo += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        listeningTo += artist;
                        if (hasYear) {
                            listeningTo += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        listeningTo += year;
                    }
                    listeningTo += ")";
                }

                if (audioItem.isRemote()) {
                    if (listeningTo.length() > 0) listeningTo += " ";
                    listeningTo += audioItem.uri;
                }
            }
            else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                listeningTo = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, listeningTo);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Records the request code and playlist position, then makes sure WRITE_EXTERNAL_STORAGE is
     * granted. If it is missing, the code either shows a rationale dialog before requesting it or
     * requests it at once; either way the outcome arrives in onRequestPermissionsResult under the
     * same code. If it is already held, the action runs now and the pending state is cleared.
     */
    private void checkStoragePermission(int ringtoneRequestCode, int ringtoneType) {
        permissionRequestCode = ringtoneRequestCode;
        pendingRingtoneType = ringtoneType;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The positive button requests the permission with the stored code. Negative, any
                // other button, or cancelling the dialog clears the pending request, so nothing
                // runs later.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio190686.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneRequestCode);
            }
        }
        else {
            // Maps the request code to a RingtoneManager type. For example, code 2 with position 5
            // calls setRingtone(5, TYPE_NOTIFICATION). Codes other than 1 to 3 do nothing but
            // still clear the pending state.
            switch (ringtoneRequestCode) {
                case 1:
                    setRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // returning from the write settings screen
        if (requestCode == 50) {
            // Request code 50 comes from requestWriteSettingsPermission. The result code is
            // ignored and the permission is checked again instead. If granted with a request still
            // pending, the flow moves on to the storage-permission step. If not granted, the
            // request is dropped. super always receives the result.
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingRingtoneType != -1) {
                    checkStoragePermission(permissionRequestCode, pendingRingtoneType);
                }
            }
            else {
                permissionRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The pending action runs only when the first grant result is PERMISSION_GRANTED. An empty
        // results array, which is what an interrupted prompt gives, does nothing. Unknown codes go
        // to super. The pending fields are cleared in every case, including the ones passed to
        // super.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a click on a row no longer bound to an item, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onClick(View v) {

        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    // Commands go to the service as start intents built from the action string the
                    // service supplies and the service's own class.
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev665279.app677809.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }

            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.TrackAdvance.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The current shuffle mode is read through getPlaylistMode, so a stored preference
                // wins over the playlist's own field.
                if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Each tap cycles the mode OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
                // showing a toast for the new mode.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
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
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, which may be the same
     * object. It then stores the mode's name under "PLAYLIST_MODE" with a synchronous commit so
     * the next getPlaylistMode call sees it. The options menu passes null text to skip the toast.
     */
    private void setShuffleMode(Playlist.PlaylistMode mode, String text) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist mediaServicePlaylist = null;
        if (audioService != null) {
            mediaServicePlaylist = audioService.getPlaylist();
        }
        if (mediaServicePlaylist != null) {
            mediaServicePlaylist.shuffleMode = mode;
        }

        // save to shared prefs
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * The repeat mode goes through the service's setter, into the local playlist and into
     * "REPEAT_MODE" in the same preferences file that getRepeatMode reads.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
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

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while the service is playing this
     * playlist. For example, if the service is playing a different playlist, isPlaying is true but
     * play is still shown, because our buttons would act on this list. The buttons are looked up
     * lazily and cached.
     */
    private void updatePlayControls(boolean isPlaying) {

        boolean showPlay = !isPlaying;
        if (!isPlayingThisPlaylist()) {
            showPlay = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPlay) {
                playButton.setVisibility(View.VISIBLE);
            }
            else {
                playButton.setVisibility(View.GONE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPlay) {
                pauseButton.setVisibility(View.GONE);
            }
            else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        // The same click listener handles both buttons and tells them apart by the `which`
        // argument. Dismissing the dialog with back or an outside touch goes to the cancel
        // listener instead.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create();
        dialog.show();
    }

    private boolean isPlayingThisPlaylist() {
        // True whenever the connected service holds a playlist that Playlist.isSameAs matches with
        // ours, whether it is playing, paused or stopped.
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    private void setTrackTitle(String title) {
        // statusText is recorded before the view is touched, so onSaveInstanceState keeps the
        // title even when the view is missing. The view is cached, and playTrack and onStop clear
        // the cache.
        statusText = title;

        if (trackTitle == null) {
            trackTitle = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitle != null) {
            trackTitle.setText(title);
        }
    }

    private void applyToolbarColor(int textColor) {

        // A value of -1 means "derive the text colour": the background of the toolbar_theme
        // attribute gives a contrast colour. If the attribute resolves to 0, the previous
        // textColor stays. The accent is derived from the same swatch and is only stored.
        if (textColor == -1) {
            int prefTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (prefTheme != 0) {
                int swatchColor = ThemeUtils.getBackgroundColor(this, prefTheme);
                textColor = ThemeUtils.getContrastColor(swatchColor);
                this.textColor = textColor;
            }
        }
        else {
            this.textColor = textColor;
        }

        accentColor = this.textColor;
        int prefTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (prefTheme != 0) {
            int swatchColor = ThemeUtils.getBackgroundColor(this, prefTheme);
            accentColor = ThemeUtils.getAccentColor(swatchColor, this.textColor);
        }

        // These locals shadow the cached fields. The icons are tinted with SRC_IN so only their
        // shape takes the text colour, and the cached button fields are left unchanged.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.textColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.textColor);
        }

        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

    }

    private void showToast(String message) {
        // Null or empty messages are ignored.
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

    private void setTimeText(String time) {
        // The time label is looked up once and cached. Nothing is shown if the layout lacks it.
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(time);
        }
    }

    /**
     * Reads "listIndex" from the activity's own preferences (getPreferences), not from the named
     * file returned by getPrefs. It defaults to 0 and only scrolls the list; the current track is
     * not changed.
     */
    private void restoreListIndex() {
        int listIndex = 0;
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            listIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // Stores the first fully visible row, using 0 when none is fully visible
            // (NO_POSITION). The playlist's player state name and current index are stored
            // alongside it with a synchronous commit.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private SharedPreferences getPrefs() {
        // A named preferences file that holds the shuffle and repeat modes, kept apart from the
        // per-activity file used for the list position.
        return getSharedPreferences("com.mivorio.dev665279.app677809.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.PlaylistMode getPlaylistMode() {
        SharedPreferences prefs = getPrefs();
        // Order of precedence: the stored preference, then the local playlist, then the service,
        // then SEQUENTIAL. A stored name that is not a PlaylistMode constant makes valueOf throw
        // IllegalArgumentException.
        Playlist.PlaylistMode mode = prefs.contains("PLAYLIST_MODE") ? Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", null)) : null;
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

    // The stored mode; repeat is off until one is stored.
    private Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    private void playTrack(int trackIndex) {
        // The local index is moved first so the list shows the choice even if playback cannot
        // start. Playback starts only when the adapter has an item at that index and the service
        // is connected.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem item = null;
        AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev665279.app677809.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing the cached title view makes updatePlaybackUi set the title again from the
            // service's now-playing text, because it only writes the title when this field is
            // null.
            trackTitle = null;
            // If the service is not connected yet, binding with the play intent lets
            // onServiceConnected refresh the controls. Otherwise they are refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    private void expandPlaylist() {
        // Publishes an empty playlist, with the folder, the stored shuffle mode and repeat off,
        // through the manager's static setter. Only then does it start the manager with the four
        // resource arrays that describe the tracks. The manager saves the result to
        // "Radio190686_playlist.json" and answers with PLAYLIST_EXPANDED or ERROR. The refresh
        // spinner runs until one of them arrives.
        Intent intent = new Intent("com.mivorio.dev665279.app677809.Radio190686.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio190686_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio190686/radio_playlist_13";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio190686_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILES_RES_ID", R.array.Radio190686_track_files);
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio190686_track_titles);
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio190686_track_descriptions);
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio190686_track_types);
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME", "Radio190686_playlist.json");
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefresh();

    }

    private void loadPlaylist(long maxAgeMillis) {
        // Asks the manager to read "Radio190686_playlist.json", passing maxAgeMillis along. It
        // answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the receiver
        // expand the playlist instead.
        Intent intent = new Intent("com.mivorio.dev665279.app677809.Radio190686.PlaylistManager.action.LOAD", null, this, Radio190686_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME", "Radio190686_playlist.json");
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        // The playlist is handed over through the manager's static setter before the SAVE intent
        // is sent, because the intent carries only the file name.
        Intent intent = new Intent("com.mivorio.dev665279.app677809.Radio190686.PlaylistManager.action.SAVE", null, this, Radio190686_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME", "Radio190686_playlist.json");
        Radio190686_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updatePlaylistView() {

        // Before the first call the list gets an adapter that uses this activity for clicks and
        // context menus. Later calls only swap the adapter's playlist. The scroll position is
        // restored either way.
        if (recycler == null) {
            return;
        }

        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio190686));
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListIndex();

        // Consumes a pending auto-play request with the same rule as onServiceConnected: start
        // only if the service is stopped, or paused on another playlist. Nothing happens until
        // both the playlist and the service are present, so the request waits for whichever
        // arrives last.
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            }
            else {
                if (!autoPlayFirst) {
                    // Neither request is pending, so there is nothing to clear.
                    return;
                }
                boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }

    }

    private void showTrackInfo(final AudioItem item, final DownloadResult result) {
        // Called with a Downloader result for a live stream. The task state is cleared at once,
        // and the dialog work is posted to the handler so it runs on the main thread. A non-empty
        // result adds the song title below the item title after two line separators, plus five
        // lines: status (0 means offline), current and unique listeners, peak, maximum and
        // bitrate. Artist, album and year are blanked because a stream result does not fill them.
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    String shoutcastInfo = "";

                    if (result != null && result != DownloadResult.empty()) {
                        final String newline = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle += newline + newline + result.getSongTitle();
                        }
                        final String statusString = getString(result.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online);
                        final String currentString = getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                        final String peakString = getString(R.string.metadata_peak_listeners, result.peakListeners);
                        final String maxString = getString(R.string.metadata_max_listeners, result.maxListeners);
                        final String bitrateString = getString(R.string.metadata_bitrate, result.bitrate);
                        shoutcastInfo = statusString + newline + currentString + newline
                                + peakString + newline + maxString + newline + bitrateString;
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog makes onPrepareDialog copy these fields into the dialog's views.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadUrl(item.uri);
                }
            });
        }
    }

    private boolean isNewBadUrl(String urlString) {
        // True for any non-null URL that differs from lastBadUrl. While lastBadUrl is null, every
        // non-null URL counts as new.
        return urlString != null && !urlString.equals(lastBadUrl);
    }

    private boolean isCachedFilePresent(String fileName) {
        // Needs a connected cache service and a non-empty file name. It then checks whether a file
        // exists at the path the cache service gives for that name.
        return audioCache != null && fileName != null && fileName.length() > 0
                && new File(audioCache.getFilePath(fileName)).exists();
    }

    private void setRingtone(int currentPosition, int ringtoneType) {
        // Checks are made in order: external storage mounted, a playlist present, a valid
        // position. Live streams are refused, and the phone ringtone can only be set on devices
        // with telephony, while notification and alarm sounds work anywhere. SetRingtoneService
        // does the actual work, and each failed check shows a long toast instead.
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(currentPosition)) {
                    audioItem = playlist.getItem(currentPosition);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String ringtoneTypeString = getRingtoneTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeString), Toast.LENGTH_LONG).show();
                    } else if (isPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev665279.app677809.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev665279.app677809.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev665279.app677809.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                    else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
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
        else {
            String ringtoneTypeString = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeString), Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneTypeString = "";
        // Only the three RingtoneManager types are accepted, and any other value throws
        // IllegalArgumentException. Every caller in this class passes one of those three
        // constants.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeString = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeString = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeString = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return ringtoneTypeString;
    }

    private boolean isPhone() {
        // Only a telephony manager that reports PHONE_TYPE_NONE makes this false. A missing
        // manager counts as a phone.
        boolean isPhone = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                isPhone = false;
            }
        }
        return isPhone;
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        // Before API 23 (M) the write-settings permission is granted at install, so no runtime
        // check is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(Radio190686.this);
        }
        return canWriteSettings;
    }

    private void requestWriteSettingsPermission(int ringtoneRequestCode, int ringtoneType) {

        // Stores the pending request, then asks the user to open the system write-settings screen
        // for this package. The screen's result returns to onActivityResult under code 50, which
        // resumes the request if the permission is now held.
        permissionRequestCode = ringtoneRequestCode;

        pendingRingtoneType = ringtoneType;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent writeSettingsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.parse("package:com.mivorio.dev665279.app677809");
                        writeSettingsIntent.setData(uri);
                        startActivityForResult(writeSettingsIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingRingtoneType = -1;
            }
        });
    }

    private static boolean isStorageMounted() {
        // Only the MEDIA_MOUNTED state counts; a read-only mount does not.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Contents of the track-info dialog. They are saved in onSaveInstanceState and restored in
     * onCreate so the dialog can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
            trackInfoShoutcast, trackInfoDescription;
    /**
     * Non-null only while a lookup is running. It is saved as "GettingTrackInfo" so the lookup can
     * start again after recreation.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup task, cancelled by the progress dialog's cancel listener and by
     * onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * Declared volatile because a task on another thread may read it while the main thread writes
     * it.
     */
    volatile String lastBadUrl;
    private boolean playlistExpandable;
    private boolean retainingConfig;
    /**
     * refreshItem is the toolbar refresh entry. It stays null until onCreateOptionsMenu runs, or
     * when refresh is unavailable.
     */
    private MenuItem refreshItem;
    /**
     * True means the spinner should start as soon as the menu item exists; see showRefresh.
     */
    private boolean refreshing;
    private boolean refreshAvailable;
    boolean showingTrackInfo;
    private View trackInfoView;
    private String statusText;

    /**
     * IDs for the activity's managed dialogs, used with showDialog, removeDialog, onCreateDialog
     * and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Setup order: inflate the controls, wire the buttons and the list, restore saved dialog
        // and refresh state, work out auto-play, then obtain the playlist. Obtaining it depends on
        // whether the playlist manager is busy and whether the track list can be expanded.
        super.onCreate(savedInstanceState);

        localBroadcaster = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio190686_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the ID from its own layout instead of taking the
            // stub's ID.
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Each button sends its clicks to onClick, which tells them apart by view ID.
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

        // There is no null check, so the layout must contain R.id.recycler.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        // Set the hasFixedSize flag to be true if changes in content do not change the layout size of the RecyclerView
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (iconRes == -1) {
            iconRes = AppInfo.getDefaultSourceId(this);
        }

        // True when the activity was recreated while a track-info lookup was running.
        boolean trackInfoShowing = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match the ones written in onSaveInstanceState, including the unusual
            // "LastBad7Html".
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoShowing = true;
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

            refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play extra is honoured only on a fresh creation, so a rotation does not
            // start the track again. Launching from a notification also suppresses playing the
            // first track.
            autoPlayIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = savedInstanceState == null && !fromNotification;

        // If the manager is idle, this activity decides how to get the playlist now. If the
        // manager is busy, its result will arrive through the receiver registered in onStart.
        if (!Radio190686_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio190686_track_types, R.array.Radio190686_track_files);
            if (playlistExpandable) {
                refreshAvailable = true;
                // check if cached playlist has expired
                long maxAgeMillis = 1000 * 60 * 60 * 24;  // 1 day in milliseconds
                if (showingTrackInfo || trackInfoShowing) {
                    maxAgeMillis = 0L;
                }
                // Normally one day: 1000 * 60 * 60 * 24 = 86,400,000 ms. The age becomes 0 when a
                // track-info dialog was showing or loading when the activity was saved.
                loadPlaylist(maxAgeMillis);
            }
            else {
                // A list that cannot be expanded is built synchronously from the four resource
                // arrays, with the same folder, modes and id as the expander uses, and shown at
                // once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio190686/radio_playlist_13";
                Playlist.PlaylistExpander loadedExpander = expander.addTracks(this, R.array.Radio190686_track_files, R.array.Radio190686_track_titles, R.array.Radio190686_track_descriptions, R.array.Radio190686_track_types);
                loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedExpander.shuffleMode = getPlaylistMode();
                loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
                loadedExpander.id = getClass().getName();
                playlist = loadedExpander.build();
                updatePlaylistView();
            }
        }
        else {
            // On a fresh start the refresh flags are worked out here. After recreation they come
            // from the bundle. An expansion in progress gets its spinner back.
            if (savedInstanceState == null) {
                boolean containsPlaylistType = Playlist.isExpandable(this, R.array.Radio190686_track_types, R.array.Radio190686_track_files);
                playlistExpandable = containsPlaylistType;
                refreshAvailable = containsPlaylistType;
            }
            if (Radio190686_PlaylistManager.isExpanding(this)) {
                showRefresh();
            }
        }

        // While this activity is in front, the volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(Radio190686.this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // Passing -1 gives theme-derived colours until onToolbarSwatchReady supplies real ones.
        applyToolbarColor(-1);
    }

    private void showRefresh() {
        // If the menu item does not exist yet, refreshing is set to true so onCreateOptionsMenu
        // starts the spinner later. Otherwise the spinner starts now and the flag is cleared.
        refreshing = refreshItem == null;
        if (refreshItem != null) {
            RefreshIndicator.start(refreshItem);
        }
    }

    private void hideRefresh() {
        // Stops the spinner if the menu item exists, and clears any deferred start either way.
        if (refreshItem != null) {
            RefreshIndicator.stop(refreshItem);
        }
        refreshing = false;
    }

    @Override
    public void onStart() {
        // Binds unless a bind is already up or requested. BIND_AUTO_CREATE creates the service if
        // needed, and the START action and player type 3 travel in the bind intent. Receivers are
        // registered through the LocalBroadcastManager, so they only get broadcasts sent inside
        // this process. The final refresh only acts once audioService is set.
        super.onStart();

        playerType = PodcastPreferences.getStreamMode(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev665279.app677809.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app677809.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev665279.app677809.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev665279.app677809.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev665279.app677809.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev665279.app677809.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcaster.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app677809.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev665279.app677809.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            localBroadcaster.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app677809.Radio190686.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev665279.app677809.Radio190686.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev665279.app677809.Radio190686.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev665279.app677809.Radio190686.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev665279.app677809.Radio190686.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            localBroadcaster.registerReceiver(playlistReceiver, filter);
        }

        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        // The playlist is saved unless the manager is already saving or expanding it. Stopping
        // also cancels the cache sync, unbinds, unregisters the receivers and drops the cached
        // views, because each onStart looks them up and registers again.
        super.onStop();

        if (playlistExpandable && !Radio190686_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcaster.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcaster.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcaster.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitle = null;
        seekBar = null;
        if (blinker != null) {
            // The blinker is stopped, and the label is forced visible because the last blink may
            // have hidden it.
            blinker.stop();
            if (timeCurrent != null) {
                timeCurrent.setVisibility(View.VISIBLE);
            }
        }

        hideRefresh();
    }

    private void updatePlaybackUi() {
        // Does nothing unless the service holds this playlist. The title is written only when no
        // title view is cached, the time shows the service position or "0:00", and the progress
        // chain starts one second later while playing.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitle == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int time = audioService.getPosition();
                if (time != -1) {
                    setTimeText(TimeFormatter.format(time));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && timeCurrent != null) {
                    // Each call while playing posts a new progressUpdater run.
                    timeCurrent.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayControls(audioService.isPlaying());
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio190686_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch of -1 leaves the controls' background unchanged. The text colour is always
        // passed on, and -1 there again means it comes from the theme.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.swatchColor);
            }
        }
        applyToolbarColor(textColor);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is forced into the toolbar with its own icon, or removed. The refresh
        // item is kept only when refresh is available, and its reference is stored so showRefresh
        // can animate it, starting now a spin deferred earlier. The menu then goes to
        // MivorioActivity's three-argument overload.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem itemShare = menu.findItem(R.id.share);
            if (itemShare != null) {
                itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (itemShare != null) {
                itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                itemShare.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (refreshAvailable) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshing) {
                showRefresh();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean viewCreated = super.onPrepareOptionsMenu(menu);
        return viewCreated;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shuffle items leave handled false, so after changing the mode they also reach super.
        // Repeat items count as handled only when a playlist exists. Stop is always handled.
        boolean handled = false;
        Playlist.PlaylistMode mode;
        Playlist.RepeatMode repeatMode;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                mode = Playlist.PlaylistMode.SHUFFLE;
                setShuffleMode(mode, null);
                break;
            case R.id.shuffle_mode_off:
                mode = Playlist.PlaylistMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding so the rebuilt list can restore
                // it.
                saveListState();
                expandPlaylist();
                handled = true;

                getEventName();
                getActivityTitleForAnalytics();

                break;
            case R.id.share:
                String listeningTo = "";
                // When the service has a current track, sharing uses its now-playing text, leaving
                // out the R.string.no_track placeholder, and appends the uri for remote items.
                // Without one, it uses the playlist's current item. If neither gives text, the
                // app's name is shared instead.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (listeningTo.length() > 0) listeningTo += " ";
                        listeningTo += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    listeningTo = getListeningText(audioItem);
                }

                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to, AppInfo.getName(this, iconRes));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                // The send intent is started directly as text/plain, without a chooser.
                startActivity(intent);
                handled = true;
                break;

        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The group ID encodes the action and the item ID encodes the row position, which
        // onContextItemSelected reads back: 6 is track info, 1 to 3 are ringtone, notification and
        // alarm, and 4 is share. The ringtone entry also needs a telephony device. Invalid
        // positions get no menu entries.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    int groupId = 6;
                    int itemId = position;
                    menu.add(groupId, itemId, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneAllowed && isPhone()) {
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
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent intent = null;
        boolean handled = false;

        // The item ID is the row position; -1 sends the item on to super. For groups 1 to 3,
        // write-settings access is obtained first and storage permission second, and the ringtone
        // is only set once both are held.
        int position = menuItem.getItemId();
        if (position != -1) {
            handled = true;
            switch (menuItem.getGroupId()) {
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            checkStoragePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;

                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            checkStoragePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;

                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            checkStoragePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;

                case 4:
                    if (shareAllowed) {
                        // A missing playlist or item shows a toast, and the share intent is built
                        // only when there is no error.
                        AudioItem audioItem = null;
                        int errorMessage = -1;
                        String listeningTo = "";

                        if (playlist != null) {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                listeningTo = getListeningText(audioItem);
                                if (listeningTo.length() == 0) {
                                    listeningTo = getString(R.string.listening_to, AppInfo.getName(this, iconRes));
                                }
                            }
                            else {
                                errorMessage = R.string.error_could_not_get_selected_item;
                            }
                        }
                        else {
                            errorMessage = R.string.error_no_playlist;
                        }

                        if (errorMessage != -1) {
                            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                        }
                        else {
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // track info dialog
                case 6:
                    // Only the item is recorded here. Showing the progress dialog makes
                    // onPrepareDialog start the lookup for trackInfoItem.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                    break;

                // download to the cache and play
                case 11:
                    // Only downloadable items that are not live streams qualify. The play intent
                    // carries the position, player type 3, the playlist id, the manager's action
                    // prefix, the title, and a PendingIntent that reloads the playlist file. The
                    // cache service fires it when the download completes.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            PendingIntent pending = null;
                            Playlist listToPlay = playlist;
                            String itemName = item.title;

                            Intent intentToPlay = new Intent("com.mivorio.dev665279.app677809.audio.action.PLAY", null, this, AudioService.class);
                            intentToPlay.putExtra("com.mivorio.dev665279.app677809.extra.TRACK_INDEX", position);
                            intentToPlay.putExtra("com.mivorio.dev665279.app677809.extra.PLAYER_TYPE", 3);
                            if (listToPlay != null) {
                                intentToPlay.putExtra("com.mivorio.dev665279.app677809.extra.PLAYLIST_ID", listToPlay.id);
                            }
                            intentToPlay.putExtra("com.mivorio.dev665279.app677809.extra.PLAYLIST_MANAGER_PREFIX", Radio190686_PlaylistManager.getActionPrefix());

                            if (itemName != null && !itemName.isEmpty()) {
                                intentToPlay.putExtra("com.mivorio.dev665279.app677809.extra.TITLE", itemName);
                            }

                            Intent loadIntent = Radio190686_PlaylistManager.createLoadIntent(this, "Radio190686_playlist.json");
                            // Each PendingIntent gets a fresh request code from
                            // RequestCodes.next(). PendingIntents that differ only in extras are
                            // otherwise treated as the same one and keep their old extras under
                            // flags 0.
                            intentToPlay.putExtra("com.mivorio.dev665279.app677809.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            pending = PendingIntent.getService(this, requestCode, intentToPlay, 0);
                            if (pending != null) {
                                // A connected cache service is called directly. Otherwise a
                                // DOWNLOAD intent carrying the same pending intent starts it.
                                if (audioCache != null) {
                                    audioCache.downloadAndAutoplay(item.uri, false, true, pending);
                                }
                                else {
                                    intent = new Intent("com.mivorio.dev665279.app677809.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev665279.app677809.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.mivorio.dev665279.app677809.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev665279.app677809.extra.AUTOPLAY_INTENT", pending);
                                    startService(intent);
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

                // download to the cache
                case 12:
                    // Downloads without playing, under the same checks as group 11. With no cache
                    // service connected, it is started with autoplay off.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (audioCache == null) {
                                intent = new Intent("com.mivorio.dev665279.app677809.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev665279.app677809.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev665279.app677809.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCache.download(item.uri);
                            }
                        }
                    }
                    break;

                // cancel download
                case 13:
                    // Cancelling needs the cache service to be connected; there is no intent
                    // fallback.
                    if (playlist != null && audioCache != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            audioCache.cancelDownload(item.uri);
                        }
                    }
                    break;

                // delete from the cache
                case 19:
                    // Deletion goes through the connected cache service, or through a DELETE
                    // intent that starts it.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            if (audioCache == null) {
                                intent = new Intent("com.mivorio.dev665279.app677809.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev665279.app677809.extra.FROM_URI", item.uri);
                                startService(intent);
                            } else {
                                audioCache.removeFromCache(item.uri);
                            }
                        }
                    }
                    break;

                // Both groups play the row in the same way as a plain click.
                case 14:
                case 15:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // pause
                case 16:
                    // Pausing only happens when the service holds this playlist and this row is
                    // its current index, so it never pauses an unrelated track.
                    if (audioService != null && playlist != null) {
                        boolean isPlayingThisItem = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (isPlayingThisItem) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // stop through the service intent
                case 17:
                    // Same condition as pause; the stop is sent as a service intent.
                    if (audioService != null && playlist != null) {
                        boolean isPlayingThisItem = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (isPlayingThisItem) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // stop and reset the cached progress
                case 18:
                    // For the current row, playback is stopped directly on the service and the
                    // stored progress is reset to 0. For other rows only the progress is reset,
                    // which needs the cache service. The list is redrawn only when something
                    // changed.
                    if (audioService != null && playlist != null) {
                        boolean cacheUpdated = false;
                        boolean isPlayingThisItem = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (isPlayingThisItem) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCache != null) {
                                audioCache.setProgress(playlist.getUri(position), 0);
                            }
                            cacheUpdated = true;
                        }
                        else if (audioCache != null) {
                            audioCache.setProgress(playlist.getUri(position), 0);
                            cacheUpdated = true;
                        }
                        if (cacheUpdated) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(menuItem);
                    break;
            }
        }
        else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * An inner task that matches cache entries against the files on disk and against the service's
     * current track. `radio` is never set by a constructor, so it must be assigned before execute.
     * doInBackground returns a boxed Boolean that onPostExecute casts back, and the list is
     * redrawn only when the result is true and the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio190686 radio;

        @Override
        protected final void onPostExecute(Object resultObj) {
            Boolean result = (Boolean) resultObj;
            if (!isCancelled()) {
                if (result && radio.recycler != null) {
                    RecyclerView.Adapter adapter = radio.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] objects) {
            // Sync the status of the cached items with the status of the Audio Service
            boolean dataChanged = false;
            // For each playlist item in the cache, the cached flag is cleared unless caching is
            // enabled and the file still exists. A DOWNLOADED entry not yet marked cached becomes
            // cached or is reset to NONE. The loop checks isCancelled on every item so a cancel
            // stops it early.
            if (radio.playlist != null && radio.audioCache != null) {

                boolean keepCachedWhenStopped = CacheSettings.isCacheEnabled();
                boolean downloadWhileStreaming = CacheSettings.isDownloadAllowed();

                if (radio.audioService != null) {
                    boolean matchesService = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    // When the service holds another playlist, an empty item is used for
                    // comparison.
                    AudioItem currentAudioServiceTrack = matchesService ? radio.audioService.getCurrentItem() : AudioItem.empty();

                    int totalItems = radio.playlist.size();
                    for (int i = 0; i < totalItems && !isCancelled(); i++) {
                        AudioItem playlistItem = radio.playlist.getItem(i);
                        if (playlistItem != null) {
                            String playlistUrl = playlistItem.uri;
                            boolean serviceTrackMatchesThisItem = playlistItem.isSameAs(currentAudioServiceTrack);

                            if (radio.audioCache.isInCache(playlistUrl)) {
                                CacheItem cachedItem = radio.audioCache.getCacheItem(playlistUrl);
                                if (cachedItem.cached) {
                                    // The file is kept only if the cache setting is on and the
                                    // file is present. For example, if caching was turned off,
                                    // every cached entry is unmarked.
                                    if (!(keepCachedWhenStopped && radio.isCachedFilePresent(cachedItem.fileName))) {
                                        radio.audioCache.setCached(playlistUrl, false);
                                        dataChanged = true;
                                    }
                                }
                                else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {  // item cached, not marked for deletion
                                    if (keepCachedWhenStopped && radio.isCachedFilePresent(cachedItem.fileName)) {
                                        radio.audioCache.setCached(playlistUrl, true);
                                    } else {
                                        radio.audioCache.setState(playlistUrl, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }

                                CacheItem.CacheState otherState = cachedItem.state;
                                // A QUEUED entry starts downloading only if downloading while
                                // streaming is allowed and the item is downloadable and not live.
                                // PLAYING or STREAMING entries that are not the service's current
                                // track are set to STOPPED.
                                if (downloadWhileStreaming && otherState == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                        radio.audioCache.download(playlistItem.uri);
                                    }
                                } else if (otherState == CacheItem.CacheState.PLAYING || otherState == CacheItem.CacheState.STREAMING) {
                                    if (!matchesService || !serviceTrackMatchesThisItem) {
                                        radio.audioCache.setState(playlistUrl, CacheItem.CacheState.STOPPED);
                                        dataChanged = true;
                                    }
                                }
                            }

                            // The service's current track is marked STREAMING or PLAYING while it
                            // plays, or PAUSED when paused. Other states leave its entry
                            // unchanged.
                            if (matchesService && serviceTrackMatchesThisItem) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.audioCache.setState(playlistUrl, CacheItem.CacheState.STREAMING);
                                    } else {
                                        radio.audioCache.setState(playlistUrl, CacheItem.CacheState.PLAYING);
                                    }
                                    dataChanged = true;
                                } else if (radio.audioService.isPaused()) {
                                    radio.audioCache.setState(playlistUrl, CacheItem.CacheState.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the file check runs, so play states are left as they
                    // were.
                    int totalItems = radio.playlist.size();
                    for (int i = 0; i < totalItems && !isCancelled(); i++) {
                        AudioItem playlistItem = radio.playlist.getItem(i);
                        if (playlistItem != null) {
                            String playlistUrl = playlistItem.uri;
                            if (radio.audioCache.isInCache(playlistUrl)) {
                                CacheItem cachedItem = radio.audioCache.getCacheItem(playlistUrl);
                                if (cachedItem.cached) {
                                    if (!(keepCachedWhenStopped && radio.isCachedFilePresent(cachedItem.fileName))) {
                                        radio.audioCache.setCached(playlistUrl, false);
                                        dataChanged = true;
                                    }
                                }
                                else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCachedWhenStopped && radio.isCachedFilePresent(cachedItem.fileName)) {
                                        radio.audioCache.setCached(playlistUrl, true);
                                    } else {
                                        radio.audioCache.setState(playlistUrl, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (radio.playlist != null) {
                if (radio.audioCache != null) {

                }
            }
            // The return value reports whether any entry changed, and onPostExecute redraws the
            // list only when it did.
            return dataChanged;
        }

        @Override
        protected final void onCancelled() {
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed here. EXPANDED status expands again, SAVED
        // reloads with a one-day age limit, and any other status does nothing.
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Radio190686_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Loads the content ad into the same container that onCreate uses.
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position and current track are saved on every pause.
        saveListState();

        retainingConfig = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {

        // The running lookup is cancelled and references are dropped before super.onDestroy runs.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is keeping state. onPause sets it back to false.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Managed dialogs are prepared each time they are shown, including when they are restored
        // after recreation. For the info dialog, the title falls back to
        // R.string.track_has_no_title. Artist, album, year, stream data and description each show
        // their heading, divider and text only when the text is non-empty, and otherwise all three
        // are hidden.
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = null;

                titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title = "";
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title = trackInfoTitle;
                    } else {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(title);
                }

                final View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                final View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                final View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                final View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                final View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // Posting delays the scroll until the dialog's layout has been
                            // measured, so the offset saved before recreation is applied to real
                            // content.
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }

                    }

                } else {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            // Preparing the progress dialog starts the lookup. Because a restored dialog is
            // prepared again, a lookup cut short by recreation starts over from the saved
            // trackInfoItem. Live streams use a Downloader unless the URL equals lastBadUrl.
            // Assets use AssetMetadataTask and other items use UrlMetadataTask. Every path ends in
            // the info dialog or a toast.
            final AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (isNewBadUrl(audioItem.uri)) {
                        trackInfoItem = audioItem;
                        Downloader task = new Downloader(new Downloader.DownloadListener() {
                            @Override
                            public void onResult(final DownloadResult result) {
                                showTrackInfo(audioItem, result);
                            }

                        });
                        infoTask = task;
                        task.execute(audioItem.uri);
                    }
                    else {
                        // A URL that is not new skips the network request and shows only the
                        // item's own title and description.
                        showTrackInfo(audioItem, DownloadResult.empty());
                    }
                }
                else {
                    trackInfoItem = audioItem;
                    TrackInfoListener trackInfoListener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo) {
                            // Heard on the main thread; the tags fill artist, album and year.
                            infoTask = null;
                            // A null TrackInfo leaves artist, album and year empty, so their
                            // sections are hidden in the dialog.
                            trackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                            trackInfoTitle = audioItem.title;
                            trackInfoShoutcast = "";
                            trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                            trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                            trackInfoYear = trackInfo != null ? trackInfo.year : "";
                            trackInfoDescription = audioItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };

                    if (audioItem.isAsset()) {
                        final AssetMetadataTask assetTask = new AssetMetadataTask(trackInfoListener);
                        infoTask = assetTask;

                        try {
                            String fileName = audioItem.uri;
                            // The asset path joins the playlist folder and the item uri. For
                            // example, folder "Radio190686/radio_playlist_13" and uri "track.mp3"
                            // give "Radio190686/radio_playlist_13/track.mp3". A null or empty
                            // folder uses the uri alone.
                            String playlistFilePath = playlist != null ? playlist.folder : null;
                            String path = fileName;
                            if (playlistFilePath != null && !"".equals(playlistFilePath)) {
                                path = playlistFilePath + "/" + fileName;
                            }

                            AssetFileDescriptor fd = getAssets().openFd(path);
                            assetTask.execute(fd);
                        } catch (IOException e) {
                            // If the asset cannot be opened, the lookup state is reset, and the
                            // dialog removal and error toast are posted so they run after this
                            // prepare call returns.
                            e.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                        Toast.makeText(Radio190686.this, String.format(getString(R.string.error_could_not_open_asset), audioItem.uri), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }
                    else {
                        UrlMetadataTask urlTask = new UrlMetadataTask(trackInfoListener);
                        infoTask = urlTask;
                        urlTask.execute(audioItem.uri);
                    }
                }
            }
            else {
                // No item was recorded, for example after a recreation that saved none. The
                // progress dialog is removed through a posted runnable and an error toast is
                // shown.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                            Toast.makeText(Radio190686.this, R.string.error_no_selected_item, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }

        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            // The inflated view is kept in trackInfoView for onPrepareDialog and
            // onSaveInstanceState. Both OK and cancel clear showingTrackInfo, so the dialog is not
            // recreated after rotation.
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_TRACK_INFO_PROGRESS:
                // Cancelling stops the running lookup and removes the dialog, so the next
                // showDialog creates it afresh.
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys must match the reads in onCreate. "GettingTrackInfo" is written only while a
        // lookup is running. The scroll offset is read from the live view only while the info
        // dialog is showing.
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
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

        outState.putBoolean("StartProgressWhenActionReady", refreshing);
        outState.putBoolean("NeedRefreshAction", refreshAvailable);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    // Matches a freshly loaded playlist against the one held by the audio service
    private void syncWithServicePlaylist(Playlist loadedPlaylist) {
        // Runs after the caller has already set `playlist` to the loaded list, so the match check
        // compares the service's list with the loaded one. A service list that neither matches nor
        // isSameAs the loaded one is left in place. Otherwise the current index is kept, or found
        // again by item and then by uri. For example, if the service is at index 3 but its current
        // item now sits at index 4 in the loaded list, index 4 is chosen. The service's state is
        // copied over, and the service receives the loaded list.
        if (audioService != null && loadedPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.prepare();
                if (!audioServicePlaylist.matches((Object) playlist)) {
                    if (!audioServicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    // Find the position of the current audioservice track and set it
                    int currentIndex = audioServicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only while the item at that index is
                    // still the service's current item.
                    if (currentIndex == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        int itemIndex = -1;
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            itemIndex = loadedPlaylist.indexOf(audioItem);
                            if (itemIndex == -1) {
                                itemIndex = loadedPlaylist.indexOfUri(audioItem.uri);
                            }
                        }
                        currentIndex = itemIndex;
                    }

                    if (loadedPlaylist.isValidIndex(currentIndex)) {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                loadedPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    // Receives status broadcasts from the AudioService
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Every broadcast is ignored unless the service holds this playlist, so another screen's
         * playback never changes these controls. Any STATE_CHANGED ends by redrawing the list, so
         * the rows show the new state.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            boolean isPlayingThisPlaylist = isPlayingThisPlaylist();
            if (!isPlayingThisPlaylist) {
                return;
            }

            // Check action so we can discard spurious/unexpected intents
            if ("com.mivorio.dev665279.app677809.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev665279.app677809.extra.STATE");
                intent.getIntExtra("com.mivorio.dev665279.app677809.extra.PLAYER_TYPE", 0);

                // The state extra must name a PlaybackState constant, or valueOf throws.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayControls(false);

                        if (blinker != null && timeCurrent != null) {
                            blinker.stop();
                            timeCurrent.setVisibility(View.VISIBLE);
                        }

                        // After a stop the title is blanked, unless it already shows the
                        // R.string.no_track placeholder.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }

                        break;
                    case Playing:
                        // updatePlaybackUi restarts the one-second progress chain, and the blinker
                        // is stopped with the label forced visible.
                        updatePlaybackUi();
                        updatePlayControls(true);

                        if (blinker != null && timeCurrent != null) {
                            blinker.stop();
                            timeCurrent.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayControls(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // While preparing, the pause button is shown and the time reset, so the
                    // controls already act on the starting track.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayControls(true);

                        if (blinker != null && timeCurrent != null) {
                            blinker.stop();
                            timeCurrent.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev665279.app677809.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // With no position extra the time shows position 0.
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
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev665279.app677809.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the R.string.no_track placeholder. A real text that
                // arrives while the service is stopped is blanked, unless the title already shows
                // the placeholder. For example, a late title update after a stop keeps the title
                // empty.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    nowPlayingText = "";
                                }
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev665279.app677809.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev665279.app677809.broadcast.ERROR".equals(action)) {
                // Error messages from the service are shown in place of the track title.
                String message = intent.getStringExtra("com.mivorio.dev665279.app677809.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Receives status broadcasts from the SetRingtoneService
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.mivorio.dev665279.app677809.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev665279.app677809.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Receives status broadcasts from the playlist manager
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * LOADED and EXPANDED both adopt the manager's playlist, apply the stored repeat and
         * shuffle modes, sync it with the service and redraw the list. LOADED also saves the list
         * and refreshes the controls, while EXPANDED skips the save because the manager was asked
         * to save after expanding, and hides the spinner. NOT_LOADED falls back to expanding. An
         * ERROR hides the spinner only for ERROR_EXPANDING.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev665279.app677809.Radio190686.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is computed before `playlist` is replaced, so it asks whether the service
                // held the previous list. A service with no playlist counts as holding it. Without
                // a service the value stays false, so the hand-over below never runs with a null
                // service.
                boolean isPlayingThisPlaylist = false;
                if (audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    if (audioServicePlaylist != null) {
                        isPlayingThisPlaylist = audioServicePlaylist.isSameAs(playlist);
                    }
                    else {
                        isPlayingThisPlaylist = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode sequentialMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio190686_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = sequentialMode;

                    syncWithServicePlaylist(playlist);

                    updatePlaylistView();
                    // Writes the adopted list, with the current modes, back to the playlist file.
                    savePlaylist();

                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if (audioService != null) {
                        if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev665279.app677809.Radio190686.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.mivorio.dev665279.app677809.Radio190686.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same check as in the LOADED branch, done before the expanded list replaces the
                // old one.
                boolean isPlayingThisPlaylist = false;
                if (audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    if (audioServicePlaylist != null) {
                        isPlayingThisPlaylist = audioServicePlaylist.isSameAs(playlist);
                    }
                    else {
                        isPlayingThisPlaylist = true;
                    }
                }
                Playlist loadedPlaylist  = null;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode sequentialMode = getPlaylistMode();
                loadedPlaylist = Radio190686_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = sequentialMode;

                    syncWithServicePlaylist(playlist);

                    updatePlaylistView();

                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner is hidden even when the manager returned no playlist.
                hideRefresh();
            }
            else if ("com.mivorio.dev665279.app677809.Radio190686.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev665279.app677809.Radio190686.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatusString = intent.getStringExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.STATUS");
                if (playlistStatusString != null) {
                    // The status extra must name a PlaylistStatus constant, or valueOf throws.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusString);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefresh();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
