/*
 * Shows a radio track list in a RecyclerView and drives playback through a bound AudioService,
 * which it sends play, pause, stop, previous and next requests as service intents. The playlist is
 * either built directly from string-array resources or, when it is expandable, loaded, expanded
 * and saved by Radio190695_PlaylistManager, which reports back through local broadcasts handled by
 * PlaylistManagerReceiver. AudioServiceReceiver keeps the title, elapsed-time text and play/pause
 * buttons in step with the service, but only while the service holds this activity's playlist. A
 * per-track context menu offers track info dialogs, sharing, cache actions and setting a track as
 * ringtone, notification or alarm sound once the needed permissions are granted. onStart binds the
 * audio service and registers the three receivers, and onStop unbinds it and unregisters them.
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

public class Radio190695 extends MivorioActivity implements AudioListAdapter.OnItemClickListener,
        AudioListAdapter.OnItemContextMenuListener, View.OnClickListener {

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about the "material" parent.
     */
    private static MivorioActivity.ParentChecker parentNavigator = new MivorioActivity.ParentChecker();
    /**
     * Filled in by audioServiceConnection once binding completes and cleared in onDestroy. Binding
     * is asynchronous, so every method that uses it checks for null first.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * True from onServiceConnected until the service disconnects or onStop unbinds it; onStart and
     * playTrack read it to avoid binding twice.
     */
    private boolean serviceBound;
    private boolean configChanging;
    private boolean cacheServiceBound;
    /**
     * When true, onCreateOptionsMenu forces the share item onto the action bar with an icon; when
     * false it removes the item.
     */
    private boolean shareMenuShown = true;
    private static boolean enabled = true;
    /**
     * Request id of a ringtone operation waiting on a permission step: 1 ringtone, 2 notification,
     * 3 alarm, and -1 when nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Despite its name, this holds the track index passed through setAsRingtoneWithPermission and
     * requestWriteSettingsPermission, so it can be used again after a permission dialog or the
     * settings screen returns; -1 when nothing is pending.
     */
    private int pendingRingtoneType = -1;
    private int controlsBackgroundColor;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private StreamMode playerMode = StreamMode.STREAM;
    /**
     * Created once by showToast and then reused, so a new message replaces the text of the one on
     * screen instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Starting value only; applyThemeColor overwrites it in onCreate and again whenever
     * onToolbarSwatchReady supplies colours.
     */
    private int accentColor = -536870913;
    private int toolbarColor = -536870913;
    /**
     * These four flags decide which context-menu entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them; only sharing starts enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Visibility that the blinker will apply to the time text on its next run, flipped after each
     * run.
     */
    private boolean textVisible = false;
    /**
     * Runs the constructor's runnable to blink the elapsed-time text while playback is paused;
     * Stopped, Playing and Preparing broadcasts and onStop stop it and leave the text visible.
     */
    private Blinker blinker;
    /**
     * Last text put in the track title, kept even when the view is missing, so onSaveInstanceState
     * can store it and onCreate can restore it.
     */
    private String statusText;
    /**
     * Created while the activity is being constructed, so posts run on the main thread; task
     * callbacks use it to show or remove dialogs.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Records a refresh-spinner start requested before the options menu existed;
     * onCreateOptionsMenu starts the spinner once refreshItem is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Controls whether the refresh item stays in the options menu; set only for playlists that can
     * be expanded.
     */
    private boolean needRefreshAction;
    /**
     * True when the playlist comes from Radio190695_PlaylistManager (load, expand and save a JSON
     * file) rather than being built directly from resources.
     */
    private boolean playlistExpandable;
    /**
     * Plays the first track once, on a fresh launch that did not come from a notification; cleared
     * by whichever of onServiceConnected or refreshPlaylistView handles it first.
     */
    private boolean autoPlayFirst;
    private MenuItem refreshItem;
    private TextView timeCurrent;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView trackTitle;
    /**
     * View of track-info dialog 2, inflated in onCreateDialog and filled in by onPrepareDialog
     * each time the dialog is shown.
     */
    private View trackInfoView;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * Local playlist; it may be replaced by the service's own instance when both describe the same
     * list, or by one the playlist manager has loaded.
     */
    private Playlist playlist;
    /**
     * Display rotation recorded at the end of onCreate; -1 until then or when no display is
     * returned.
     */
    private int rotation = -1;
    /**
     * Set when a bind is requested so a second bindService call is not made while the first
     * connection is still pending; onStop resets it.
     */
    private boolean serviceStarted;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True while track-info dialog 2 is on screen, saved across recreation and cleared by the
     * dialog's OK and cancel handlers.
     */
    private boolean showingTrackInfo;
    /**
     * The fields from here to trackInfoDescription are the values dialog 2 displays, kept as
     * fields so onSaveInstanceState can store them and a recreated activity can show the same
     * dialog again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while progress dialog 3 is shown; saved as a parcelable
     * so onCreate can tell a fetch was under way.
     */
    AudioItem pendingItem;
    /**
     * Fetch started by onPrepareDialog for dialog 3; cancelled when the progress dialog is
     * cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, read only on a fresh start; -1
     * means none, and the value is cleared after it is used once.
     */
    private int autoPlayTrackIndex;
    /**
     * Compared by isNewFailedUrl before a live-stream fetch, and saved and restored with the
     * instance state; volatile because it may be read off the main thread.
     */
    volatile String lastFailedUrl;
    /**
     * Cancelled and dropped in onStop when one exists.
     */
    CacheSyncTask cacheTask;

    /**
     * -1 until onCreate fills it with AppInfo's default source id; used to name the app in share
     * text.
     */
    int themeIndex;
    private ServiceConnection audioServiceConnection;
    private ServiceConnection cacheServiceConnection;
    private CacheRequest pendingCache;

    /**
     * Sets the -1 defaults and builds the blinker and both service connections here, because each
     * captures this instance's fields.
     */
    public Radio190695() {
        autoPlayTrackIndex = -1;
        themeIndex = -1;
        // Each run flips the time text between visible and invisible, so repeated calls from the
        // blinker make it blink; nothing happens before timeCurrent is looked up.
        blinker = new Blinker(new Runnable() {
            @Override
            public void run() {
                if (timeCurrent != null) {
                    if (textVisible) {
                        timeCurrent.setVisibility(View.VISIBLE);
                    } else {
                        timeCurrent.setVisibility(View.INVISIBLE);
                    }
                    textVisible = !textVisible;
                }
            }
        });
        audioServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                // The binder wraps the service in a reference, so the result of get() can be null
                // and is checked below.
                audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
                serviceBound = true;
                // Called before the null check because updatePlaybackUi does its own check and
                // does nothing unless the service holds this playlist.
                updatePlaybackUi();
                if (audioService != null) {
                    // Reconnecting to a service that is paused on this playlist restarts the
                    // blinking time text, as the Paused broadcast would have.
                    if (isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }

                    if (playlist != null && audioService != null) {
                        Playlist currentList = audioService.getPlaylist();
                        // A service with no playlist, or an empty one, is given this list without
                        // auto play. If it already holds an equal list, its instance is adopted
                        // here and in the adapter so the activity and service share one current
                        // index and player state.
                        if (currentList == null || currentList.size() == 0) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 3;

                            audioService.setAutoPlay(false);
                        } else {
                            if (playlist.isSameAs(currentList)) {
                                playlist = currentList;
                                audioService.playerType = 3;

                                audioService.setAutoPlay(false);
                                AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
                                if (adapter != null) {
                                    adapter.setPlaylist(currentList);
                                }
                            }
                        }

                        // An explicit AutoPlayTrack index from the launch intent wins over
                        // autoPlayFirst. Both are cleared so auto play fires only once. As in
                        // refreshPlaylistView, this path plays only when the service is stopped,
                        // or paused on another list.
                        boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
                        if (autoPlayTrackIndex >= 0) {
                            if (canAutoPlay) {
                                playTrack(autoPlayTrackIndex);
                            }
                            autoPlayTrackIndex = -1;
                            autoPlayFirst = false;
                        } else {
                            if (autoPlayFirst) {
                                if (canAutoPlay) {
                                    playTrack(0);
                                }
                                autoPlayFirst = false;
                            }
                        }
                    }
                }
            }
            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                // Only the flag is cleared; audioService keeps its last value until onDestroy.
                serviceBound = false;
            }
        };
        cacheServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                // Once bound, the cache service is told which cache file to use and to merge this
                // activity's own cache file into it.
                cacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
                cacheServiceBound = true;

                cacheService.setCurrentCache("audio_cache.dat");
                cacheService.mergeCache("Radio190695_cache.dat");
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                cacheServiceBound = false;
                // A disconnect drops any cache request still waiting for the service.
                pendingCache = null;
            }
        };
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent is reachable only when the shared checker accepts this activity for the
        // "material" key.
        return parentNavigator.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The analytics title is the same string resource used for the toolbar title in onCreate.
        int resId = R.string.Radio190695_activity_title;
        String label = getString(resId);
        return label;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Builds the "listening to" share text from an item's tags. The title comes first, followed by
     * the artist, album and year that are present, inside parentheses and separated by commas; a
     * remote item also gets its uri appended. With no title the uri is used alone, and with
     * neither (or a null item) the resource is formatted with an empty label.
     */
    private String buildTrackLabel(AudioItem item) {
        String label = "";
        if (item != null) {
            final String title = item.title;
            boolean noTitle = true;
            if (title != null && title.length() > 0) {
                noTitle = false;
                label = title;
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // Example: title "Song", artist empty, album "Live", year "1999" gives "Song
                // (Live, 1999)"; with no artist, album or year the parentheses are left out.
                if (hasArtist || hasAlbum || hasYear) {
                    label += " (";
                    if (hasArtist) {
                        label += artist;
                        if (hasAlbum) {
                            label += (", " + album);
                        }
                        if (hasYear) {
                            label += (", " + year);
                        }
                    } else {
                        if (hasAlbum) {
                            label += album;
                            if (hasYear) {
                                label += (", " + year);
                            }
                        } else {
                            if (hasYear) {
                                label += year;
                            }
                        }
                    }
                    label += ")";
                }
                // For remote items the link is added after a space, for example "Song (Artist) "
                // followed by the uri.
                if (item.isRemote()) {
                    if (label.length() > 0) {
                        label += " ";
                    }
                    label += item.uri;
                }
            } else {
                // An item without a title falls back to its uri, when the uri is non-empty.
                final String url = item.uri;
                if (url != null) {
                    if (url.length() > 0) {
                        noTitle = false;
                        label = item.uri;
                    }
                }
            }
            if (noTitle) {
                label = "";
            }
        }
        // The label fills the format argument of the listening_to string resource.
        final String text = getString(R.string.listening_to, label);
        return text;
    }

    /**
     * Negative positions are ignored, so a row click that cannot be mapped to an index does
     * nothing; any other position starts playback of that track.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        final String event = getEventName();
        final String label = getActivityTitleForAnalytics();
    }

    /**
     * Routes clicks from the play, pause, stop, previous, next, shuffle and repeat controls by
     * view id; ids not listed are ignored.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        final int viewId = view.getId();
        if (viewId == R.id.play) {
            // Play only works once the service is bound. It hands the service this playlist and
            // asks it to start at the playlist's current index (0 when there is no playlist) with
            // player type 3.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = 0;
                if (playlist != null) {
                    index = playlist.getCurrentIndex();
                }
                intent.putExtra("com.mivorio.dev665279.app677809.extra.TRACK_INDEX", index);
                intent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYER_TYPE", 3);
                startService(intent);
                final String event = getEventName();
                final String label = getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                // Pause and stop are sent as service intents built from the service's own action
                // strings and class, so they need a bound service too.
                final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // When the service holds this playlist, it moves to the previous track itself.
            // Otherwise only the local current index moves and the list is redrawn so the
            // highlight follows; nothing starts playing.
            if (isPlayingCurrentPlaylist()) {
                final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // Same pattern as previous, moving forward as a MANUAL advance when the service is
                // not on this list.
                playlist.next(Playlist.TrackAdvance.MANUAL);
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE starting from getPlaylistMode, so the stored
            // preference decides the current state.
            if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, showing a toast for
            // each step.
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
            }
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist (which may be the same
     * object), then stores the enum name under PLAYLIST_MODE for getPlaylistMode. commit() writes
     * synchronously. A null or empty message skips the toast, which is how the options-menu items
     * call it.
     */
    private void setPlaylistMode(Playlist.PlaylistMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist currentList = null;
        if (audioService != null) {
            currentList = audioService.getPlaylist();
        }
        if (currentList != null) {
            currentList.shuffleMode = mode;
        }
        final SharedPreferences sp = getAudioPreferences();
        if (sp != null) {
            final SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString("PLAYLIST_MODE", mode.name());
                spe.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same steps as setPlaylistMode for the repeat mode: the service is set through its
     * setRepeatMode, and the name is stored under REPEAT_MODE, which getRepeatMode reads back.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        final SharedPreferences sp = getAudioPreferences();
        if (sp != null) {
            final SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString("REPEAT_MODE", mode.name());
                spe.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The same listener handles OK and Cancel, so it must check the button in its which argument;
     * dismissing by back or touching outside goes to cancelCallback instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener callback,
                                   DialogInterface.OnCancelListener cancelCallback) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, callback)
                .setNegativeButton(android.R.string.cancel, callback)
                .setOnCancelListener(cancelCallback)
                .create().show();
    }

    /**
     * Second step of setting a sound: the request id (1 ringtone, 2 notification, 3 alarm) and the
     * track index are stored first so a later permission callback can finish the job. With storage
     * permission granted it acts at once and clears the pending pair. Otherwise it shows a
     * rationale dialog first when Android asks for one, and then requests the permission with the
     * request id as the request code.
     */
    private void setAsRingtoneWithPermission(int requestId, final int type) {
        pendingRequestCode = requestId;
        pendingRingtoneType = type;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final DialogInterface.OnClickListener permissionListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the stored pending id, which
                                        // onRequestPermissionsResult maps back to a sound type.
                                        ActivityCompat.requestPermissions(Radio190695.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        return;
                                    // Any button other than OK abandons the request and clears the
                                    // pending pair, as cancelling the dialog does.
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        return;
                                }
                            }
                        };
                final DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };
                final String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, permissionListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestId);
            }
        } else {
            // Maps request ids to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm;
            // other ids do nothing, and the pending pair is cleared either way.
            switch (requestId) {
                case 1:
                    setAsRingtone(type, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(type, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Codes 1 to 3 are the storage-permission requests made above. Only a non-empty result whose
     * first entry is granted goes on to setAsRingtone, with the stored track index. An empty
     * result, which Android gives when the request is interrupted, does nothing. The pending pair
     * is cleared for every code, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
            case 2:
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Ringtone is the default, so code 1 needs no case of its own.
                    int type = RingtoneManager.TYPE_RINGTONE;
                    switch (requestCode) {
                        case 2:
                            type = RingtoneManager.TYPE_NOTIFICATION;
                            break;
                        case 3:
                            type = RingtoneManager.TYPE_ALARM;
                    }
                    setAsRingtone(pendingRingtoneType, type);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * First step when the app may not change system settings: store the pending pair and ask the
     * user to allow it. OK opens the system write-settings screen for this package with request
     * code 50; any other button or cancelling clears the pending pair.
     */
    private void requestWriteSettingsPermission(int requestId, int type) {
        pendingRequestCode = requestId;
        pendingRingtoneType = type;
        final DialogInterface.OnClickListener permissionListener =
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev665279.app677809"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        return;
                }
            }
        };
        final DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };
        final String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, permissionListener, cancelListener);
    }

    private boolean canWriteSettings() {
        boolean canWrite;
        // Before Android 6.0 the WRITE_SETTINGS permission is granted at install time, so no
        // runtime check is needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            canWrite = true;
        } else {
            // 6.0 or higher
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Request code 50 returns from the write-settings screen. The permission is rechecked directly
     * instead of reading resultCode; if it is now allowed, the stored pair re-enters
     * setAsRingtoneWithPermission for the storage-permission step, otherwise it is discarded.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    setAsRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * The menu group id encodes the action and the item id encodes the track index, and
     * onContextItemSelected decodes both. Nothing is added for a missing playlist or an invalid
     * index. The info entry (group 6) needs a real item, and the ringtone entry also needs
     * telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, final int trackIndex) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index; -1 cannot be one of this activity's entries, so the
        // superclass handles it.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent = null;
        String fromUri;
        switch (item.getGroupId()) {
            // Groups 1 to 3 set a ringtone, notification or alarm sound. With settings access they
            // go straight to the storage-permission step; otherwise they ask for write-settings
            // access first. Both paths store the request id and track index.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setAsRingtoneWithPermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setAsRingtoneWithPermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setAsRingtoneWithPermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            case 4:
                // Sharing sends the track label as plain text, or the app name when the label is
                // empty; a missing playlist or item shows an error toast and sends nothing.
                if (shareAllowed) {
                    int messageId = 0;
                    if (playlist != null) {
                        final AudioItem playlistItem = playlist.getItem(trackIndex);
                        if (playlistItem != null) {
                            String text = buildTrackLabel(playlistItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        AppInfo.getName(this, themeIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            messageId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        messageId = R.string.error_no_playlist;
                    }
                    if (messageId > 0) {
                        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                // Stores the item and shows progress dialog 3; onPrepareDialog then starts the
                // fetch for pendingItem.
                if (playlist != null) {
                    final AudioItem playlistItem = playlist.getItem(trackIndex);
                    if (playlistItem != null) {
                        pendingItem = playlistItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                // Downloads a downloadable, non-live item and plays it afterwards. A play intent
                // for AudioService is built with the track index, player type 3, playlist id,
                // manager action prefix and title, plus a pending intent that reloads the playlist
                // file, so the cache service can start playback once the download ends.
                if (playlist != null) {
                    final AudioItem playlistItem = playlist.getItem(trackIndex);
                    if (playlistItem != null) {
                        if (playlistItem.isDownloadable()) {
                            if (!playlistItem.type.isLiveStream()) {
                                int flags = 0;
                                // Each pending intent gets a fresh request code, because Android
                                // reuses an existing PendingIntent whose intent matches even when
                                // its extras differ.
                                int requestCode = RequestCodes.next();
                                Playlist useList = playlist;
                                boolean autoplay = true;
                                final String trackName = playlistItem.title;
                                final Intent playIntent = new Intent("com.mivorio.dev665279.app677809.audio.action.PLAY", null,
                                        this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev665279.app677809.extra.TRACK_INDEX", trackIndex);
                                playIntent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYER_TYPE", 3);
                                if (useList != null) {
                                    playIntent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYLIST_ID", useList.id);
                                }
                                playIntent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio190695_PlaylistManager.getActionPrefix());
                                if (trackName != null && !trackName.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev665279.app677809.extra.TITLE", trackName);
                                }
                                final Intent loadIntent = Radio190695_PlaylistManager.createLoadIntent(this,
                                        "Radio190695_playlist.json");
                                final PendingIntent playlistPendingIntent = PendingIntent.getService(this,
                                        RequestCodes.next(), loadIntent, 0);
                                playIntent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYLIST_LOAD_INTENT",
                                        playlistPendingIntent);
                                final PendingIntent playPendingIntent = PendingIntent.getService(this,
                                        requestCode, playIntent, flags);
                                if (playPendingIntent != null) {
                                    // A bound cache service is called directly; otherwise the same
                                    // request goes out as a DOWNLOAD intent with the uri,
                                    // auto-play flag and play intent as extras.
                                    if (cacheService != null) {
                                        cacheService.downloadAndAutoplay(playlistItem.uri, false, autoplay,
                                                playPendingIntent);
                                    } else {
                                        fromUri = playlistItem.uri;
                                        intent = new Intent(
                                                "com.mivorio.dev665279.app677809.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev665279.app677809.extra.FROM_URI", fromUri);
                                        intent.putExtra("com.mivorio.dev665279.app677809.extra.AUTOPLAY", autoplay);
                                        intent.putExtra("com.mivorio.dev665279.app677809.extra.AUTOPLAY_INTENT",
                                                playPendingIntent);
                                        startService(intent);
                                    }
                                    final String event = getEventName();
                                    final String label = getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
                break;
            case 12:
                // Download only: the same checks as group 11, but no auto play and no play intent.
                if (playlist != null) {
                    final AudioItem playlistItem = playlist.getItem(trackIndex);
                    if (playlistItem != null) {
                        if (playlistItem.isDownloadable()) {
                            if (!playlistItem.type.isLiveStream()) {
                                boolean autoplay = false;
                                fromUri = playlistItem.uri;
                                if (cacheService != null) {
                                    cacheService.download(fromUri);
                                } else {
                                    intent = new Intent("com.mivorio.dev665279.app677809.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev665279.app677809.extra.FROM_URI", fromUri);
                                    intent.putExtra("com.mivorio.dev665279.app677809.extra.AUTOPLAY", autoplay);
                                    startService(intent);
                                }
                            }
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs a bound cache service; without one this does nothing.
                if (playlist != null && cacheService != null) {
                    final AudioItem playlistItem = playlist.getItem(trackIndex);
                    if (playlistItem != null) {
                        cacheService.cancelDownload(playlistItem.uri);
                    }
                }
                break;
            case 14:
            // Groups 14 and 15 both simply play the chosen track.
            case 15: {
                playTrack(trackIndex);
                final String event = getEventName();
                final String label = getActivityTitleForAnalytics();
                break;
            }
            case 16:
                // Pause acts only when the service holds this playlist and the chosen track is its
                // current one; otherwise the selection is ignored.
                if (audioService != null && playlist != null) {
                    Playlist currentList = audioService.getPlaylist();
                    final boolean samePlaylist = playlist.isSameAs(currentList);
                    final boolean sameTrack = samePlaylist && playlist.isCurrentIndex(trackIndex);
                    if (samePlaylist && sameTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                // Stop uses the same guard as pause: same playlist and same current track.
                if (audioService != null && playlist != null) {
                    Playlist currentList = audioService.getPlaylist();
                    final boolean samePlaylist = playlist.isSameAs(currentList);
                    final boolean sameTrack = samePlaylist && playlist.isCurrentIndex(trackIndex);
                    if (samePlaylist && sameTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18:
                // Resets playback progress for a track. If it is the track the service is on,
                // playback stops first; in either case a bound cache service gets its saved
                // progress set to 0 and the list is redrawn.
                if (audioService != null && playlist != null) {
                    boolean listChanged = false;
                    boolean cacheChanged = false;
                    Playlist currentList = audioService.getPlaylist();
                    final boolean samePlaylist = playlist.isSameAs(currentList);
                    final boolean sameTrack = samePlaylist && playlist.isCurrentIndex(trackIndex);
                    if (samePlaylist && sameTrack) {
                        listChanged = true;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheChanged = true;
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                    } else {
                        if (cacheService != null) {
                            cacheChanged = true;
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                    }
                    if (listChanged || cacheChanged) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Removes the item from the cache, through the bound service when there is one and
                // otherwise through a DELETE intent.
                if (playlist != null) {
                    final AudioItem playlistItem = playlist.getItem(trackIndex);
                    if (playlistItem != null) {
                        if (cacheService == null) {
                            fromUri = playlistItem.uri;
                            intent = new Intent("com.mivorio.dev665279.app677809.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev665279.app677809.extra.FROM_URI", fromUri);
                            startService(intent);
                        } else {
                            cacheService.removeFromCache(playlistItem.uri);
                        }
                    }
                }
                break;
            default:
                // Groups this activity does not know go to the superclass; the known groups return
                // true even when their checks prevented any action.
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the screen in this order: controls, buttons and list, then restored state, then
     * auto-play choice, then the playlist (built now or requested from the manager), then volume
     * stream, ads, rotation and theme colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        int titleId = R.string.Radio190695_activity_title;
        setToolbarTitle(titleId);
        ViewStub controlStubView = findViewById(R.id.music_controls);
        if (controlStubView != null) {
            // The stub is replaced by the radio_controls layout; an inflated id of -1 keeps
            // whatever id the layout's root declares.
            controlStubView.setLayoutResource(R.layout.radio_controls);
            int stubInflateId = -1;
            controlStubView.setInflatedId(stubInflateId);
            View controlLayout = controlStubView.inflate();
            if (controlLayout == null) {
                controlStubView.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        boolean autoPlay = false;
        trackList = findViewById(R.id.recycler);
        // Row additions and removals do not change the RecyclerView's own size, which lets it skip
        // a full relayout when the adapter changes.
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);
        if (themeIndex == -1) {
            themeIndex = AppInfo.getDefaultSourceId(this);
        }
        boolean showingInfo = false;
        String lastStatusText = null;
        // Restores everything onSaveInstanceState stored. A saved pendingItem means a track-info
        // fetch was under way, so it counts as showing info for the playlist load below.
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            lastStatusText = savedInstanceState.getString("StatusText");
            statusText = lastStatusText;
            if (lastStatusText != null) {
                setTrackTitle(lastStatusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean loadedFromNotification = false;
        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            // The AutoPlayTrack extra is read only on a fresh start, so recreation after rotation
            // does not play the track again.
            if (savedInstanceState == null) {
                autoPlayTrackIndex = launchIntent.getIntExtra("AutoPlayTrack", -1);
            }
            loadedFromNotification = launchIntent.getBooleanExtra("fromNotification", false);
        }
        // Auto play needs a fresh start not opened from a notification. Example: first launch
        // gives true, a launch with fromNotification true gives false, and any recreation gives
        // false.
        autoPlay = savedInstanceState == null && !loadedFromNotification;
        autoPlayFirst = autoPlay;
        // When the manager is not already loading or expanding, this activity starts the work;
        // otherwise it waits for the manager's broadcast and only restores flags and the spinner.
        if (!Radio190695_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio190695_track_types,
                    R.array.Radio190695_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The load uses a max age of 86400000 (one day in milliseconds), but 0 while track
                // info is shown or being fetched.
                long maxAge = 0L;
                if (!(showingTrackInfo || showingInfo)) {
                    maxAge = 86400000L;
                }
                loadPlaylist(maxAge);
            } else {
                // A list that cannot be expanded is built at once from four parallel string arrays
                // under a fixed asset folder, using the stored shuffle mode, repeat off and the
                // class name as id, and then shown.
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Radio190695/radio_playlist_22";
                final Playlist.PlaylistExpander filled = builder.addTracks(this,
                                R.array.Radio190695_track_files,
                                R.array.Radio190695_track_titles,
                                R.array.Radio190695_track_descriptions,
                                R.array.Radio190695_track_types
                        );
                filled.source = Playlist.PlaylistSource.AUTOMATIC;
                filled.shuffleMode = getPlaylistMode();
                filled.repeatMode = Playlist.RepeatMode.OFF;
                filled.id = getClass().getName();
                playlist = filled.build();
                refreshPlaylistView();
            }
        } else {
            // On recreation these flags came from the saved state; only a fresh start recomputes
            // them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio190695_track_types, R.array.Radio190695_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio190695_PlaylistManager.isExpanding(this)) {
                // The spinner starts now if the refresh item exists, or is marked to start once
                // the options menu is created.
                startRefreshSpinner();
            }
        }
        // Set the hardware buttons to control music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ad banners if used
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 tells applyThemeColor to derive the accent from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Asks the playlist manager service to load the JSON playlist file, passing the maximum age as
     * an extra. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
     * second triggers an expand.
     */
    private void loadPlaylist(long validTime) {
        final Intent intent = new Intent(
                "com.mivorio.dev665279.app677809.Radio190695.PlaylistManager.action.LOAD", null,
                this, Radio190695_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME",
                "Radio190695_playlist.json");
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.MAX_AGE_MILLISECS",
                validTime);
        startService(intent);
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only or absent storage reports false.
     */
    private static boolean isExternalStorageMounted() {
        final String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Telephony is assumed present when no TelephonyManager is returned; only PHONE_TYPE_NONE
     * reports false.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        final TelephonyManager manager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            final int phoneType = manager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }

    /**
     * Creates managed dialogs: 2 is the track-info dialog, 3 the indeterminate progress shown
     * while info is fetched, and any other id goes to the superclass. The info view is kept in
     * trackInfoView so onPrepareDialog can fill it, and OK or cancel clear showingTrackInfo so the
     * dialog is not restored later.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        boolean loadNow = true;
        switch (id) {
            case 2:
                final LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                final AlertDialog result = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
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
                loadNow = false;
                dialog = result;
                break;
            case 3:
                final ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels a running fetch, forgets the pending item
                // and removes the managed dialog; with no task running it does nothing.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                loadNow = false;
                break;
        }
        if (loadNow) {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Runs every time showDialog shows a dialog: for 2 it copies the stored values into the view,
     * and for 3 it starts fetching details for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Each of artist, album, year, statistics and description has a heading, a divider
                // line and a text view; all three are shown only for a non-empty value and set to
                // GONE otherwise, so no empty sections appear. The title falls back to the
                // track_has_no_title string.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView =
                            (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        String trackTitle = "";
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            trackTitle = trackInfoTitle;
                        } else {
                            trackTitle = getString(R.string.track_has_no_title);
                        }
                        titleView.setText(trackTitle);
                    }
                    View artistHeading =
                            trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine =
                            trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText =
                            (TextView)trackInfoView.findViewById(R.id.artist_text);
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
                    View albumHeading =
                            trackInfoView.findViewById(R.id.album_heading);
                    View albumLine =
                            trackInfoView.findViewById(R.id.album_line);
                    TextView albumText =
                            (TextView)trackInfoView.findViewById(R.id.album_text);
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
                    View yearHeading =
                            trackInfoView.findViewById(R.id.year_heading);
                    View yearLine =
                            trackInfoView.findViewById(R.id.year_line);
                    TextView yearText =
                            (TextView)trackInfoView.findViewById(R.id.year_text);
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
                    View shoutcastHeading =
                            trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine =
                            trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText =
                            (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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
                    View descriptionHeading =
                            trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine =
                            trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText =
                            (TextView)trackInfoView.findViewById(R.id.description_text);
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
                            // The saved scroll offset is applied in a post, after the dialog has
                            // been laid out and the content height is known.
                            final ScrollView scrollView =
                                    (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            final Runnable scroller = new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            };
                            if (scrollView != null) {
                                scrollView.post(scroller);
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
                break;
            case 3:
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams fetch server statistics with a Downloader when the uri differs
                    // from lastFailedUrl; otherwise the dialog opens with the empty result,
                    // showing only title and description.
                    if (item.type.isLiveStream()) {
                        if (isNewFailedUrl(item.uri)) {
                            pendingItem = item;
                            final Downloader.DownloadListener dlListener = new Downloader.DownloadListener() {
                                @Override
                                public void onResult(DownloadResult result) {
                                    showTrackInfo(item, result);
                                }
                            };
                            final Downloader downloader = new Downloader(dlListener);
                            trackInfoTask = downloader;
                            downloader.execute(new String[] { item.uri });
                        } else {
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    } else {
                        // Other tracks have their tags read, from the asset directly or from the
                        // URL, and the listener below shows the result.
                        pendingItem = item;
                        final TrackInfoListener mdListener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo details) {
                                // A file whose tags could not be read (null) is treated as a
                                // failure. UI work in both outcomes is posted to mainHandler.
                                {
                                    if (details != null) {
                                        pendingItem = null;
                                        trackInfoArtist = details.artist;
                                        trackInfoAlbum = details.album;
                                        trackInfoTitle = details.title;
                                        trackInfoYear = details.year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = "";
                                        trackInfoScrollY = 0;
                                        trackInfoTask = null;
                                        showingTrackInfo = true;
                                        if (mainHandler != null) {
                                            mainHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    showDialog(2);
                                                }
                                            });
                                        }
                                    } else {
                                        trackInfoTask = null;
                                        pendingItem = null;
                                        if (mainHandler != null) {
                                            mainHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    removeDialog(3);
                                                    Toast.makeText(Radio190695.this,
                                                            R.string.error_getting_metadata,
                                                            Toast.LENGTH_LONG).show();
                                                }
                                            });
                                        }
                                    }
                                }
                            }
                        };
                        // The asset path is the playlist folder joined to the track file with "/".
                        // Example: folder "Radio190695/radio_playlist_22" and file "a.mp3" give
                        // "Radio190695/radio_playlist_22/a.mp3"; with no folder the file name is
                        // used alone.
                        if (item.isAsset()) {
                            final AssetMetadataTask assetTask = new AssetMetadataTask(mdListener);
                            trackInfoTask = assetTask;
                            try {
                                final String trackFile = item.uri;
                                final String folder = playlist != null ? playlist.folder : null;
                                final String asset;
                                if (folder == null || "".equals(folder)) {
                                    asset = trackFile;
                                } else {
                                    asset = folder + "/" + trackFile;
                                }
                                // openFd throws an IOException when the asset is missing or cannot
                                // be opened as a file descriptor; the catch clears the task and
                                // shows an error toast.
                                final AssetFileDescriptor afd = getAssets().openFd(asset);
                                assetTask.execute(new AssetFileDescriptor[] { afd });
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            Toast.makeText(Radio190695.this,
                                                    R.string.error_getting_metadata,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            final UrlMetadataTask urlTask = new UrlMetadataTask(mdListener);
                            trackInfoTask = urlTask;
                            urlTask.execute(new String[] { item.uri });
                        }
                    }
                } else {
                    // With no pending item there is nothing to fetch, so the progress dialog is
                    // simply removed in a post.
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }


    /**
     * The task and pending item are cleared first so a restore will not start the fetch again.
     * With DownloadResult.empty() only the title and description are shown. Otherwise the server
     * title is appended after a blank line. The statistics text then holds one line each for
     * status (online when status is non-zero), current and unique listeners, peak listeners,
     * maximum listeners and bitrate.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult result) {
        // Both are cleared before posting, so a recreation that happens before the post runs does
        // not start the fetch again.
        trackInfoTask = null;
        pendingItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String info = "";
                    // The empty result is one shared instance, so it is recognised by reference.
                    if (result != null && result != DownloadResult.empty()) {
                        final String lineSep = System.getProperty("line.separator");
                        String title = "";
                        if (result.getSongTitle().length() > 0) {
                            title = item.title + lineSep
                                    + lineSep + result.getSongTitle();
                        } else {
                            title = item.title;
                        }
                        trackInfoTitle = title;
                        String status = getString((result.status != 0)
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        final StringBuilder sb = new StringBuilder();
                        sb.append(status);
                        sb.append(lineSep);
                        sb.append(getString(R.string.metadata_current_listeners,
                                                result.currentListeners, result.uniqueListeners));
                        sb.append(lineSep);
                        sb.append(getString(R.string.metadata_peak_listeners,
                                                result.peakListeners));
                        sb.append(lineSep);
                        sb.append(getString(R.string.metadata_max_listeners,
                                                result.maxListeners));
                        sb.append(lineSep);
                        sb.append(getString(R.string.metadata_bitrate,
                                                result.bitrate));
                        info = sb.toString();
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = info;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewFailedUrl(item.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null url that differs from lastFailedUrl. Example: with lastFailedUrl
     * null, any non-null url gives true, and a null url always gives false.
     */
    private boolean isNewFailedUrl(String url) {
        final boolean isNew = url != null && !url.equals(lastFailedUrl);
        return isNew;
    }

    /**
     * Empty text is ignored. The single toast instance gets its text replaced and is shown again,
     * so quick repeated changes update one message.
     */
    private void showToast(String text) {
        if (text == null || text.length() == 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * A colour of -1 means derive the accent as a contrast colour to the toolbar theme's
     * background; any other value is used as given. toolbarColor is then derived from that
     * background and the accent, and the accent tints the play, pause and stop icons and the title
     * and time text.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            final int resId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (resId != 0) {
                accentColor = ThemeUtils.getContrastColor(ThemeUtils.getBackgroundColor(this, resId));
            }
        } else {
            accentColor = color;
        }
        toolbarColor = accentColor;
        final int resId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (resId != 0) {
            toolbarColor = ThemeUtils.getAccentColor(ThemeUtils.getBackgroundColor(this, resId), accentColor);
        }

        final ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView songTitle = findViewById(R.id.track_title);
        if (songTitle != null) {
            songTitle.setTextColor(accentColor);
        }
        final TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }
        final ImageView stop = findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The first argument is a track index and the second a RingtoneManager type. Checks run in
     * order: storage mounted, playlist present, valid index, not a live stream, and telephony for
     * the ringtone type. Work that passes goes to SetRingtoneService; any failure becomes one long
     * toast.
     */
    private void setAsRingtone(int trackIndex, final int type) {
        int messageId = 0;
        final boolean mounted = isExternalStorageMounted();
        if (mounted) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        messageId = R.string.unable_to_set_live_stream;
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        messageId = R.string.unable_to_set_ringtone_on_wifi;
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev665279.app677809.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev665279.app677809.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev665279.app677809.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    messageId = R.string.error_could_not_get_selected_item;
                }
            } else {
                messageId = R.string.error_no_playlist;
            }
        } else {
            messageId = R.string.unable_to_set_no_external_storage;
        }

        if (messageId > 0) {
            String message;
            // The storage and live-stream messages name the sound type, for example "ringtone";
            // the other messages take no argument.
            if (messageId == R.string.unable_to_set_no_external_storage) {
                final String typeString = describeRingtoneType(type);
                message = getString(messageId, typeString);
            } else {
                if (messageId == R.string.unable_to_set_live_stream) {
                    final String typeString = describeRingtoneType(type);
                    message = getString(messageId, typeString);
                } else {
                    message = getString(messageId);
                }
            }
            Toast.makeText(Radio190695.this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Turns one of the three RingtoneManager types into its display string; any other value
     * throws. setAsRingtone only receives the three types mapped from request ids 1 to 3.
     */
    private String describeRingtoneType(int type) {
        int typeId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        String typeString = getString(typeId);
        return typeString;
    }

    private static String getEventName() {
        // Gives "radio_event".
        String event = "Radio".toLowerCase() + "_event";
        return event;
    }

    /**
     * The share item is forced onto the action bar with an icon, or removed. The refresh item is
     * kept only when needRefreshAction is set, and is remembered so spinner calls can find it; a
     * start requested before the menu existed is carried out here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuShown) {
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
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        boolean handled = super.onCreateOptionsMenu(inflater, menu, false);
        return handled;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        final int itemId = item.getItemId();
        switch (itemId) {
            // This activity has no jump to the current track, so this item only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(Radio190695.this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding so refreshPlaylistView can restore
                // it when the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                final String event = getEventName();
                final String label = getActivityTitleForAnalytics();
                handled = true;
                break;
            // The repeat items count as handled only when a playlist exists; otherwise they reach
            // the superclass.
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
            // The shuffle items change the mode without marking the event handled, so the
            // superclass sees them as well.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.share:
                String text = "";
                // When the service has a current track, its now-playing text is shared unless it
                // is the no_track placeholder, and a remote item's uri is appended. Otherwise the
                // local current item's label is used, and an empty result falls back to the app
                // name.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String songTitle = audioService.getNowPlayingText();
                    if (songTitle != null && songTitle.length() > 0
                            && !songTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, songTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = buildTrackLabel(playlist.getCurrentItem());
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            AppInfo.getName(this, themeIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio190695.this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean handled = super.onPrepareOptionsMenu(menu);
        return handled;
    }

    /**
     * Saving here keeps the scroll position even if the activity is not resumed again.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        configChanging = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Binds to the audio service with a START intent and player type 3 unless a bind is active or
     * pending; BIND_AUTO_CREATE creates the service if needed. Each receiver is registered on the
     * local broadcast manager only when its field is null, and onStop unregisters and nulls it, so
     * registration happens once per start.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getStreamMode(this);
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            final Intent intent = new Intent("com.mivorio.dev665279.app677809.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev665279.app677809.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev665279.app677809.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev665279.app677809.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev665279.app677809.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev665279.app677809.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev665279.app677809.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev665279.app677809.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev665279.app677809.Radio190695.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.mivorio.dev665279.app677809.Radio190695.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.mivorio.dev665279.app677809.Radio190695.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.mivorio.dev665279.app677809.Radio190695.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "com.mivorio.dev665279.app677809.Radio190695.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Shared preference file for the stored shuffle and repeat modes; scroll position uses the
     * activity's own getPreferences file instead.
     */
    private SharedPreferences getAudioPreferences() {
        final SharedPreferences sp = getSharedPreferences("com.mivorio.dev665279.app677809.AudioActivity",
                Context.MODE_PRIVATE);
        return sp;
    }

    /**
     * Scrolls back to the row saved by saveListPosition, or to the top when none was saved.
     */
    private void restoreScrollPosition() {
        final SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
        if (sp != null) {
            int listIndex = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row (0 when none is), plus the playlist's player state name
     * and current index when there is a playlist.
     */
    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }
        final SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
        if (sp != null) {
            final SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putInt("listIndex", listIndex);
                if (playlist != null) {
                    spe.putString("playerState", playlist.playerState.name());
                    spe.putInt("currentTrack", playlist.getCurrentIndex());
                }
                spe.commit();
            }
        }
    }

    /**
     * True when the service is bound and its playlist is the same as this one; the receivers,
     * buttons and play controls use it to ignore playback of other lists.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean isCurrentList =
                audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
        return isCurrentList;
    }

    /**
     * Needs a bound cache service and a non-empty name, and then checks that the file exists at
     * the path the service gives for it.
     */
    private boolean isCachedFilePresent(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    private void setCurrentTimeText(String text) {
        if (timeCurrent == null) {
            timeCurrent = findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(text);
        }
    }

    /**
     * statusText is updated even when the view is not found, so saved state still has the latest
     * text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitle == null) {
            trackTitle = findViewById(R.id.track_title);
        }
        if (trackTitle != null) {
            trackTitle.setText(text);
        }
    }

    private void updateControlButtons(boolean isPlaying) {
        // The pause button shows only while the service is playing this playlist; otherwise the
        // play button shows, so exactly one of the two is visible.
        final boolean playing = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A stored PLAYLIST_MODE wins; otherwise the local playlist's mode, then the service's, then
     * SEQUENTIAL. The stored value is an enum name written by setPlaylistMode.
     */
    private Playlist.PlaylistMode getPlaylistMode() {
        final SharedPreferences prefs = getAudioPreferences();
        Playlist.PlaylistMode mode = prefs.contains("PLAYLIST_MODE") ? Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", null)) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getPlaylistMode();
                } else {
                    mode = Playlist.PlaylistMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    // The stored mode; repeat is off until one is stored.
    private Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    /**
     * Starts the spinner when the refresh item exists; otherwise it records the request so
     * onCreateOptionsMenu can start it.
     */
    private void startRefreshSpinner() {
        boolean needStart = true;
        if (refreshItem != null) {
            RefreshIndicator.start(refreshItem);
            needStart = false;
        }
        startProgressWhenReady = needStart;
    }

    /**
     * Also clears a deferred start, so a spinner that was never shown will not start later.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            RefreshIndicator.stop(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays and save it to the
     * JSON file afterwards. The template handed over has the same folder, source, modes and id
     * that onCreate uses, so the result matches a directly built list. The outcome arrives as a
     * PLAYLIST_EXPANDED or ERROR broadcast, and the spinner runs until then.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent(
                "com.mivorio.dev665279.app677809.Radio190695.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio190695_PlaylistManager.class);
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Radio190695/radio_playlist_22";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio190695_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio190695_track_files);
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio190695_track_titles);
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio190695_track_descriptions);
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio190695_track_types);
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME",
                "Radio190695_playlist.json");
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * The playlist is handed over through the manager's static current-playlist slot before the
     * SAVE request that writes it to the JSON file.
     */
    private void savePlaylist() {
        final Intent intent = new Intent(
                "com.mivorio.dev665279.app677809.Radio190695.PlaylistManager.action.SAVE", null,
                this, Radio190695_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME",
                "Radio190695_playlist.json");
        Radio190695_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the given playlist to the audio service, keeping the track the service is on selected.
    private void syncPlaylistWithService(Playlist list) {
        if (audioService != null && list != null) {
            Playlist currentList = audioService.getPlaylist();
            if (currentList != null) {
                Playlist.prepare();
                // If the service's list does not match this activity's playlist and is not the
                // same as the given list, the service is left untouched. Otherwise the service's
                // current item is looked up in the new list, first as an item and then by uri.
                // Example: a track at index 4 in the old list and index 2 in the new one makes 2
                // current.
                if (!currentList.matches(playlist)) {
                    if (!currentList.isSameAs(list)) {
                        return;
                    }
                    int trackIndex = currentList.getCurrentIndex();
                    if (trackIndex == -1
                            || !AudioItem.areSame(currentList.getItem(trackIndex), audioService.getCurrentItem())) {
                        final AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            trackIndex = list.indexOf(playingItem);
                            if (trackIndex == -1) {
                                trackIndex = list.indexOfUri(playingItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (list.isValidIndex(trackIndex)) {
                        list.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes over the service's player state before being handed over; a
                // service with no playlist just receives the list.
                list.playerState = audioService.getState();
            }
            audioService.setPlaylist(list);
            audioService.playerType = 3;
        }
    }

    /**
     * The adapter is created on the first call and given the new list afterwards, and the saved
     * scroll position is restored. Auto play then follows the same rule as onServiceConnected: it
     * needs both a playlist and a service, plays only when the service is stopped or paused on
     * another list, and clears the flags so it fires once.
     */
    private void refreshPlaylistView() {
        if (trackList == null) {
            return;
        }
        RecyclerView.Adapter baseAdapter = trackList.getAdapter();
        if (baseAdapter == null) {
            final int itemLayout = R.layout.audio_list_row_radio190695;
            baseAdapter =
                    new AudioListAdapter(this, this, this,
                                playlist, itemLayout);
            trackList.setAdapter(baseAdapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter)trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist == null || audioService == null) {
            return;
        }
        if (autoPlayTrackIndex >= 0) {
            final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped()
                    || (audioService.isPaused() && !samePlaylist)) {
                playTrack(autoPlayTrackIndex);
            }
            autoPlayTrackIndex = -1;
            autoPlayFirst = false;
        } else {
            if (autoPlayFirst) {
                final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    /**
     * Marks the track current, then takes the item from the adapter, so the index must fit the
     * adapter's list. With a bound service the playlist is handed over and a PLAY intent with the
     * index is sent; without an item or service nothing happens.
     */
    private void playTrack(final int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        RecyclerView.Adapter baseAdapter = trackList.getAdapter();
        AudioItem item = null;
        if (baseAdapter != null) {
            item = (AudioItem) ((AudioListAdapter)baseAdapter).getItem(trackIndex);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                audioService.setAutoPlay(false);
                final Intent intent = new Intent(audioService.getPlayAction(), null,
                        Radio190695.this, audioService.getClass());
                intent.putExtra("com.mivorio.dev665279.app677809.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Clearing the title view makes updatePlaybackUi fetch the service's now-playing
                // text again.
                trackTitle = null;
                if (!serviceBound) {
                    serviceStarted = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Acts only while the service holds this playlist. The title is set only when its view
     * reference was cleared, the time shows the position (or "0:00" for -1), and while playing the
     * progress updater is posted to run after 1000 ms; the buttons follow the play state.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitle == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String trackCurrentTime = "0:00";
                if (position != -1) {
                    trackCurrentTime = TimeFormatter.format(position);
                }
                setCurrentTimeText(trackCurrentTime);
                if (audioService.isPlaying()) {
                    if (timeCurrent != null) {
                        timeCurrent.postDelayed(progressUpdater, 1000L);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updateControlButtons(audioService.isPlaying());
        }
    }

    /**
     * Refreshes the elapsed time, and the seek bar once it has been found, then posts itself again
     * after 1000 ms for as long as the service reports playing. A position of -1 leaves the text
     * at "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                String currentTimeText = "0:00";
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTimeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(position);
                    }
                    setCurrentTimeText(currentTimeText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        String time = TimeFormatter.format(position);
                        currentTimeText = time;
                    }
                    setCurrentTimeText(currentTimeText);
                    if (audioService.isPlaying()) {
                        timeCurrent.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels
     * background work, unbinds, and unregisters all three receivers. The bind flags are reset so
     * onStart binds again, and the cached title and seek bar references are dropped. The time text
     * is left visible and the spinner stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Radio190695_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitle = null;
        seekBar = null;
        if (blinker != null) {
            blinker.stop();
            if (timeCurrent != null) {
                timeCurrent.setVisibility(View.VISIBLE);
            }
        }
        stopRefreshSpinner();
    }

    @Override
    public void onDestroy() {
        // Cancelling here keeps a late fetch result from trying to show dialogs after the activity
        // is gone.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Runs only when the activity is being recreated for a configuration change; onPause
        // clears the flag again.
        configChanging = true;
        Object retain = super.onRetainCustomNonConfigurationInstance();
        return retain;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable lists, the manager's stored status decides what to do on restart:
        // EXPANDED expands again, SAVED reloads with a one-day maximum age, and any other status
        // does nothing.
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status =  Radio190695_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev665279.app677809.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            } else {
                if ("com.mivorio.dev665279.app677809.SetRingtoneService.ERROR".equals(action)) {
                    return;
                }
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts. LOADED and EXPANDED adopt the manager's current
     * playlist with the stored repeat and shuffle modes, sync it with the service and redraw the
     * list. NOT_LOADED starts an expand, and ERROR with status ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev665279.app677809.Radio190695.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean samePlaylist = false;
                // Worked out before playlist is replaced: true when the service has no list or
                // holds the old one, so the service is moved onto the new instance below.
                if (audioService != null) {
                    final Playlist serviceList = audioService.getPlaylist();
                    samePlaylist = serviceList == null || serviceList.isSameAs(playlist);
                }
                // A loaded playlist takes the stored repeat and shuffle modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getPlaylistMode();
                final Playlist loadedPlaylist = Radio190695_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    // A loaded list is saved again at once, and playback UI and blinking are
                    // refreshed for a service paused on it.
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else {
                if ("com.mivorio.dev665279.app677809.Radio190695.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                        .equals(action)) {
                    expandPlaylist();
                } else {
                    if ("com.mivorio.dev665279.app677809.Radio190695.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                            .equals(action)) {
                        boolean samePlaylist = false;
                        if (audioService != null) {
                            final Playlist serviceList = audioService.getPlaylist();
                            samePlaylist = serviceList == null || serviceList.isSameAs(playlist);
                        }
                        Playlist.RepeatMode repeatMode = getRepeatMode();
                        Playlist.PlaylistMode shuffleMode = getPlaylistMode();
                        final Playlist loadedPlaylist = Radio190695_PlaylistManager.getCurrentPlaylist();
                        if (loadedPlaylist != null) {
                            playlist = loadedPlaylist;
                            playlist.repeatMode = repeatMode;
                            playlist.shuffleMode = shuffleMode;
                            syncPlaylistWithService(playlist);
                            refreshPlaylistView();
                            if (samePlaylist) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 3;
                            }
                        }
                        // The spinner is stopped whether or not a playlist came back.
                        stopRefreshSpinner();
                    } else {
                        if ("com.mivorio.dev665279.app677809.Radio190695.PlaylistManager.broadcast.PLAYLIST_SAVED"
                                .equals(action)) {
                            // nothing to do after saving
                        } else {
                            if ("com.mivorio.dev665279.app677809.Radio190695.PlaylistManager.broadcast.ERROR"
                                    .equals(action)) {
                                final String statusName = intent.getStringExtra(
                                        "com.mivorio.dev665279.app677809.PlaylistManager.extra.STATUS");
                                if (statusName != null) {
                                    final PlaylistStatus currentStatus = PlaylistStatus.valueOf(statusName);
                                    switch (currentStatus) {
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
                }
            }
        }
    }


    /**
     * Every broadcast is ignored unless the service holds this playlist, so playback of another
     * list never changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev665279.app677809.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName =
                        intent.getStringExtra("com.mivorio.dev665279.app677809.extra.STATE");
                intent.getIntExtra("com.mivorio.dev665279.app677809.extra.PLAYER_TYPE", 0);
                // Stopped resets the seek bar, time and buttons, stops blinking and blanks the
                // title unless it already shows no_track. Paused shows play and starts blinking.
                // Playing refreshes the UI and shows pause. Preparing shows the service's
                // now-playing text and the pause button early, with position reset.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updateControlButtons(false);
                        if (blinker != null && timeCurrent != null) {
                            blinker.stop();
                            timeCurrent.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Paused:
                        updateControlButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updateControlButtons(true);
                        if (blinker != null && timeCurrent != null) {
                            blinker.stop();
                            timeCurrent.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControlButtons(true);
                        if (blinker != null && timeCurrent != null) {
                            blinker.stop();
                            timeCurrent.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // The list is redrawn after each state change so rows can reflect the new state.
                final RecyclerView.Adapter baseAdapter = trackList.getAdapter();
                if (baseAdapter != null) {
                    baseAdapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev665279.app677809.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Missing positions count as 0; the seek bar is updated only once it has been
                    // looked up.
                    final int position = intent.getIntExtra("com.mivorio.dev665279.app677809.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String text = TimeFormatter.format(position);
                    setCurrentTimeText(text);
                } else {
                    final int position = intent.getIntExtra("com.mivorio.dev665279.app677809.extra.SEEK_POSITION", 0);
                    String text = TimeFormatter.format(position);
                    setCurrentTimeText(text);
                }
            } else if ("com.mivorio.dev665279.app677809.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying =
                        intent.getStringExtra("com.mivorio.dev665279.app677809.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track string. Non-empty text that arrives while the
                // service is stopped blanks the title instead, unless the title already shows
                // no_track.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev665279.app677809.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev665279.app677809.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev665279.app677809.extra.ERROR_MESSAGE");
                // Service errors replace the track title with their message; a broadcast without a
                // message changes nothing.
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

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Stores what onCreate reads back. pendingItem is written only when present, so a missing key
     * restores as null. The scroll offset is read from the view only while dialog 2 is shown;
     * otherwise the key is absent and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                final View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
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

    // Saved state is read back in onCreate()
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
        // A primary colour of -1 leaves the controls background unchanged; the secondary colour
        // always goes to applyThemeColor, where -1 means derive it from the toolbar theme.
        if (primaryColor != -1) {
            controlsBackgroundColor = primaryColor;
            final LinearLayout ll = findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColor(secondaryColor);
    }

    @Override
    protected void setContentView() {
        // Supplies the audio_main layout, which holds the music_controls stub and the recycler
        // that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Load ad banners if used
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }


    /**
     * Reconciles the cache service's records for every playlist item with the files actually on
     * storage and, when the service holds this list, with the current playback state. It returns
     * true when any record changed so onPostExecute redraws the list. The activity field must be
     * set before execute, because doInBackground uses it without a null check.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio190695 activity;
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean updated = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // With the external cache disabled no file counts as present, so every item
                // flagged as downloaded is reset.
                boolean externalStorage = CacheSettings.isCacheEnabled();
                boolean useAutoDownload = CacheSettings.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean scanningCurrentList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    // Only the service's own list has a current item; other lists compare against
                    // an empty item, which no entry matches.
                    if (scanningCurrentList) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int total = activity.playlist.size();
                    for (int i = 0; i < total; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem mediaItem = activity.playlist.getItem(i);
                        if (mediaItem != null) {
                            String path = mediaItem.uri;
                            boolean isCurrentItem = mediaItem.isSameAs(currentItem);
                            if (activity.cacheService.isInCache(path)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(path);
                                // A downloaded flag whose file is missing is cleared. A record in
                                // state DOWNLOADED without the flag is flagged when its file
                                // exists, or reset to NONE when it does not.
                                if (cacheItem.downloaded) {
                                    boolean present = externalStorage
                                            && activity.isCachedFilePresent(cacheItem.fileName);
                                    if (!present) {
                                        activity.cacheService.setDownloaded(path, false);
                                        updated = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean present = externalStorage
                                                && activity.isCachedFilePresent(cacheItem.fileName);
                                        if (present) {
                                            activity.cacheService.setDownloaded(path, true);
                                        } else {
                                            activity.cacheService.setState(path, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are downloaded automatically when downloads are
                                // allowed, skipping items that cannot be downloaded and live
                                // streams.
                                if (useAutoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (mediaItem.isDownloadable()) {
                                        if (!mediaItem.type.isLiveStream()) {
                                            activity.cacheService.download(mediaItem.uri);
                                        }
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING
                                            || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING state on anything other than the
                                    // service's current item is left over, so it becomes STOPPED.
                                    if (!(scanningCurrentList && isCurrentItem)) {
                                        activity.cacheService.setState(path, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The current item takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. Otherwise continue
                            // leaves its record unchanged.
                            if (scanningCurrentList && isCurrentItem) {
                                CacheItem.CacheState cacheState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    cacheState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                activity.cacheService.setState(path, cacheState);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only downloaded flags and file presence are
                    // reconciled. Records that are already consistent are skipped with continue;
                    // any other record counts as a change.
                    int total = activity.playlist.size();
                    for (int i = 0; i < total; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem mediaItem = activity.playlist.getItem(i);
                        if (mediaItem != null) {
                            String path = mediaItem.uri;
                            if (activity.cacheService.isInCache(path)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(path);
                                boolean present = externalStorage
                                        && activity.isCachedFilePresent(cacheItem.fileName);
                                if (cacheItem.downloaded) {
                                    if (present) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(path, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (present) {
                                        activity.cacheService.setDownloaded(path, true);
                                    } else {
                                        activity.cacheService.setState(path, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
            return updated;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The list is redrawn only when the task ran to completion and something changed.
            boolean refresh = !isCancelled() && result;
            if (refresh) {
                if (activity.trackList != null) {
                    RecyclerView.Adapter baseAdapter = activity.trackList.getAdapter();
                    if (baseAdapter != null) {
                        baseAdapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
