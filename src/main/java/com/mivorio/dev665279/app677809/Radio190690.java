/*
 * Runs a playlist screen that lists audio tracks in a RecyclerView and controls playback in
 * AudioService, sending started intents for commands and binding to the service to read its state
 * directly. The list comes either straight from resource arrays or from
 * Radio190690_PlaylistManager, which answers LOAD, EXPAND and SAVE requests with local broadcasts
 * that PlaylistManagerReceiver turns into the shared playlist field; that field is then pushed
 * into the service and the adapter. AudioServiceReceiver keeps the title, elapsed time, seek bar
 * and play/pause buttons in step with the service, but only while the service holds this screen's
 * list. onStart binds and registers the three receivers and onStop unbinds and unregisters them,
 * so service references and receivers live between those two calls. Context-menu actions set
 * ringtones after write-settings and storage permission steps, share text, drive the download
 * cache, and fetch track details through the managed dialogs numbered 2 and 3.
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
 * Serves as the click listener for the control buttons and as the row click and context-menu
 * listener for the list, since refreshPlaylistAdapter builds the AudioListAdapter with this
 * activity in both listener slots. Most state lives in fields shared between lifecycle callbacks,
 * service connection callbacks and broadcast receivers, all of which run on the main thread except
 * CacheSyncTask's background pass.
 */
public class Radio190690 extends MivorioActivity
        implements View.OnClickListener, AudioListAdapter.OnItemClickListener,
        AudioListAdapter.OnItemContextMenuListener {
    /**
     * -1 means no source chosen yet; onCreate replaces it with AppInfo.getDefaultSourceId, and the
     * value is later passed to AppInfo.getName to build the fallback share text when no track text
     * is available.
     */
    int themeIndex = -1;

    private CacheRequest pendingCacheTask;
    /**
     * pendingRingtoneType holds the menu code (1 ringtone, 2 notification, 3 alarm) and
     * pendingTrackIndex the row position while the write-settings screen or a permission dialog is
     * open; -1 in either means nothing is waiting. Both return to -1 when a request completes, is
     * declined or is cancelled.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences in every onStart.
     */
    private StreamMode playerMode = StreamMode.STREAM;
    /**
     * The list this screen shows. It is null until onCreate builds a fixed list or the manager
     * broadcasts a loaded or expanded one, and onServiceConnected may swap it for the service's
     * own instance when both describe the same list, so code must not assume the object stays the
     * same across those events.
     */
    private Playlist playlist;
    protected android.support.v7.widget.RecyclerView recyclerView;
    protected android.support.v7.widget.LinearLayoutManager layoutManager;
    private Toast toast = null;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Set from the LocalBinder in audioServiceConnection and cleared in onDestroy. Most command
     * paths check it for null and silently do nothing before the bind completes.
     */
    private AudioService audioService;
    /**
     * Set only by cacheServiceConnection. While it is null, the download and delete context
     * actions fall back to started intents aimed at AudioCacheService instead of direct calls.
     */
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and dropped in onStop; CacheSyncTask checks isCancelled between items so the
     * cancel cuts its loop short.
     */
    private CacheSyncTask cacheTask;
    /**
     * serviceBound becomes true only in onServiceConnected; serviceBindRequested is set before
     * each bindService call so onStart and playTrack do not start a second bind while the first is
     * still pending. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean cacheConnected;
    /**
     * These flags gate both which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them, so a stale menu item whose flag is false does nothing.
     * With the values set here only sharing is enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    /**
     * Read and then inverted by the blink runnable, so each run sets the visibility this value
     * names and the next run sets the opposite.
     */
    private boolean timeVisible = false;
    private final Handler handler = new Handler();
    /**
     * Track index from the launching intent's AutoPlayTrack extra, taken only on a fresh start.
     * Whichever of refreshPlaylistAdapter or onServiceConnected first finds both a playlist and a
     * bound service tries it once and resets it to -1.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * True on a fresh start not launched from a notification tap; asks for track 0 to play once
     * the playlist and the service are both available, and is cleared after that one attempt.
     */
    private boolean autoStartPending;
    private int lastRotation = -1;
    /**
     * Non-null only while the options menu is built and refresh is wanted. progressStartPending
     * records a spinner request made before the menu existed so onCreateOptionsMenu can start it,
     * and refreshActionNeeded decides whether the refresh item stays in the menu; both are saved
     * across recreation.
     */
    private MenuItem refreshMenuItem;
    private boolean progressStartPending;
    private boolean refreshActionNeeded;
    /**
     * True when the resource arrays describe a list that must be expanded by the manager; decides
     * whether onStop saves, onRestart reloads, and onCreate loads rather than building the list in
     * place.
     */
    private boolean playlistExpandable;
    /**
     * The track-info fields below hold what dialog 2 shows. showTrackInfo fills them,
     * onPrepareDialog copies them into the view, and onSaveInstanceState and onCreate carry them
     * across recreation so the restored dialog shows the same text and scroll offset.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is absent; saved in the
     * bundle and compared with the no_track text by the Stopped and NOW_PLAYING_TEXT_CHANGED
     * handlers.
     */
    private String statusText;
    /**
     * Item whose details dialog 3 is fetching. It is saved as a parcelable, so after recreation
     * onPrepareDialog for the restored dialog 3 starts the fetch again.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Running metadata task; cancelled when dialog 3 is cancelled and in onDestroy, and nulled by
     * showTrackInfo when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    private View trackInfoView;
    /**
     * Compared with a live stream's URI by isDifferentFromLastBad; a stream whose URI equals it is
     * shown without querying its server. Saved and restored under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * Set when the framework asks for a retained non-configuration instance and cleared in every
     * onPause.
     */
    private boolean retainingConfig;

    /**
     * With textColor -1 the foreground is derived as a contrast color against the background of
     * the toolbar theme attribute; when that attribute resolves to 0, themeColor keeps its
     * previous value. The secondary color starts equal to themeColor and becomes an accent over
     * the toolbar background when the attribute exists. The play, pause and stop icons are tinted
     * with SRC_IN, which keeps each icon's shape and replaces its color, and the title and time
     * texts take the same color; views absent from the layout are skipped.
     */
    private void applyControlColors(int textColor) {
        if (textColor == -1) {
            int tbid = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (tbid != 0) {
                textColor = ThemeUtils.getContrastColor(ThemeUtils.getBackgroundColor(this, tbid));
                themeColor = textColor;
            }
        } else {
            themeColor = textColor;
        }
        secondaryThemeColor = themeColor;
        int toolbarType = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarType != 0) {
            secondaryThemeColor = ThemeUtils.getAccentColor(ThemeUtils.getBackgroundColor(this, toolbarType), themeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (null != imageView) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (null != imageView) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (null != textView) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (null != textView) {
            textView.setTextColor(themeColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (null != imageView) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Only the fully mounted state counts; a read-only mount or a missing card fails the check.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * ringtoneType here is a RingtoneManager TYPE_ constant, not the 1 to 3 menu code. The checks
     * run in order: storage mounted, playlist present, index valid and resolving to an item, item
     * not a live stream, and for TYPE_RINGTONE a telephony radio; the first failure shows a long
     * toast and starts nothing. On success the item, the playlist folder and the type go to
     * SetRingtoneService as extras, and its outcome is broadcast to SetRingtoneReceiver.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        boolean setRingtoneOK;

        AudioItem audioItem;

        if (isExternalStorageMounted()) {
            if (null != playlist) {
                audioItem = playlist.isValidIndex(trackIndex) ?
                        playlist.getItem(trackIndex) : null;
                if (null != audioItem) {
                    if (audioItem.type.isLiveStream()) {
                        setRingtoneOK = false;
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // A device with no phone radio cannot get a ringtone, but notification
                        // and alarm sounds are still allowed there.
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            setRingtoneOK = false;
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            setRingtoneOK = true;
                        }
                    }
                    // Reached only when an item was found; every branch above has assigned the
                    // flag by now.
                    if (setRingtoneOK) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev665279.app677809.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev665279.app677809.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev665279.app677809.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            setRingtoneOK = false;
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * ringtoneType is the menu code 1, 2 or 3, and the same code doubles as the permission request
     * code so onRequestPermissionsResult can map it back to a RingtoneManager type. The pending
     * pair is stored first because the dialog and the permission callback read it later. When
     * storage permission is already granted, the code is mapped at once (3 becomes TYPE_ALARM) and
     * the pair is cleared; a code outside 1 to 3 sets nothing.
     */
    private void setRingtoneWithPermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        if (PackageManager.PERMISSION_GRANTED !=
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // When the system reports that a rationale is due, a dialog explains the request
            // first. OK requests the permission with pendingRingtoneType as the request code;
            // Cancel, any other button or dismissing the dialog clears the pending pair so a later
            // result cannot act on it.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio190690.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No rationale needed, so the system prompt is shown directly and the answer
                // arrives in onRequestPermissionsResult under the same code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            switch (ringtoneType) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Before API 23 (M) writing system settings needs no runtime grant, so the result is true;
     * from M on it is whatever Settings.System.canWrite reports for this app.
     */
    private boolean canWriteSettings() {
        boolean result = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(this)) {
                result = true;
            }
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Turns a RingtoneManager type into its display name for the failure toasts. TYPE_RINGTONE is
     * 1, TYPE_NOTIFICATION 2 and TYPE_ALARM 4, so passing menu code 3 instead of a type would
     * reach the default branch and throw IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resourceId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: "
                        + String.valueOf(ringtoneType));
        }
        return getString(resourceId);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * "Radio".toLowerCase() gives "radio", so the result is "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Negative positions such as RecyclerView.NO_POSITION, which the adapter may report for a row
     * being removed, are ignored; any other position is played through playTrack.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The group id names the action (6 track info, 1 ringtone, 2 notification sound, 3 alarm
     * sound, 4 share) and the item id carries the row position, which onContextItemSelected reads
     * back. Track info is offered only when the row resolves to an item, and the ringtone entry
     * also needs a telephony radio. With no playlist or an invalid position the menu gets neither
     * header nor entries.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (null != playlist && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (null != track) {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches the control buttons by view id. Play, pause and stop use action strings supplied
     * by the bound service, so they do nothing before the bind completes. Previous and next
     * command the service only while it holds this list; otherwise they just move this list's
     * current index and redraw the rows so the highlighted track changes without starting
     * playback.
     */
    @Override
    public void onClick(View view) {
        if (null != view) {
            int id = view.getId();
            if (id == R.id.play) {
                if (null != audioService) {
                    // The playlist is handed over before the intent is sent so the PLAY request
                    // applies to this list, starting at its current index, or 0 when there is no
                    // list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    intent.putExtra("com.mivorio.dev665279.app677809.extra.TRACK_INDEX",
                            null != playlist ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (null != audioService) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (null != audioService) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (null != playlist) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (null != playlist) {
                    playlist.next(Playlist.TrackAdvance.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle based on getShuffleMode, which prefers
                // the stored preference; the new mode is written to this list, the service's list
                // and the preference.
                if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    setCurrentPlaylistMode(Playlist.PlaylistMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setCurrentPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from the stored
                // REPEAT_MODE preference or OFF when none is stored. A stored string that is not a
                // constant name makes valueOf throw.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                switch (repeatMode) {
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

    /**
     * The group id selects the action and the item id carries the track position, as set in
     * onCreateItemContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 carries no row position, so the item is passed to the superclass
        // untouched.
        int index = item.getItemId();
        if (index != -1) {
            Intent serviceIntent = null;
            switch (item.getGroupId()) {
                // For the three sound actions, write-settings access is checked first; without it
                // the user is sent to the system screen (request 50) and onActivityResult resumes,
                // with it the storage permission step follows directly.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationSoundAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmSoundAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case 4:
                    // Sharing builds a text/plain ACTION_SEND from the row's now-playing text. An
                    // empty text falls back to the app name inside the same listening_to format,
                    // so the chooser always receives some text.
                    if (shareAllowed) {
                        if (null != playlist) {
                            AudioItem track = playlist.getItem(index);
                            if (null != track) {
                                String playingText = buildNowPlayingText(track);
                                if (playingText.length() == 0) {
                                    playingText = getString(R.string.listening_to,
                                            AppInfo.getName(this, themeIndex));
                                }
                                Intent intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, playingText);
                                serviceIntent = intent;
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (null != serviceIntent) {
                            startActivity(serviceIntent);
                        }
                    }
                    break;
                // Download-then-play for a downloadable, non-live row: a PLAY intent for
                // AudioService carries this row's index, player type 3, the playlist id, the
                // manager's action prefix, the title when present, and a nested service
                // PendingIntent that reloads Radio190690_playlist.json. That intent is wrapped in
                // its own service PendingIntent and given to the cache service as the autoplay
                // intent, directly when bound or as an extra of a DOWNLOAD intent when not. Both
                // PendingIntents take distinct codes from RequestCodes.next().
                case 11:
                    if (null != playlist) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            if (track.isDownloadable() && !track.type.isLiveStream()) {
                                PendingIntent replaceIntent = null;
                                int requestCode = RequestCodes.next();
                                // This local shadows the field only inside this case, so the id
                                // lookup below sees the same list the row came from.
                                Playlist playlist = this.playlist;
                                String title = track.title;
                                Intent intent = new Intent("com.mivorio.dev665279.app677809.audio.action.PLAY",
                                        null,
                                        this,
                                        AudioService.class);
                                intent.putExtra("com.mivorio.dev665279.app677809.extra.TRACK_INDEX",
                                        index);
                                intent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYER_TYPE",
                                        3);
                                if (null != playlist) {
                                    intent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYLIST_ID",
                                            playlist.id);
                                }
                                intent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio190690_PlaylistManager.getActionPrefix());
                                if ((null != title) && !title.isEmpty()) {
                                    intent.putExtra("com.mivorio.dev665279.app677809.extra.TITLE",
                                            title);
                                }
                                Intent loadPlaylistIntent = Radio190690_PlaylistManager.createLoadIntent(this,
                                        "Radio190690_playlist.json");
                                intent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this,
                                                RequestCodes.next(),
                                                loadPlaylistIntent,
                                                0));
                                replaceIntent = PendingIntent.getService(this,
                                        requestCode,
                                        intent,
                                        0);
                                if (null != replaceIntent) {
                                    if (null != audioCacheService) {
                                        audioCacheService.downloadAndAutoplay(track.uri,
                                                false,
                                                true,
                                                replaceIntent);
                                    } else {
                                        serviceIntent = new Intent("com.mivorio.dev665279.app677809.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                        serviceIntent.putExtra("com.mivorio.dev665279.app677809.extra.FROM_URI",
                                                track.uri);
                                        serviceIntent.putExtra("com.mivorio.dev665279.app677809.extra.AUTOPLAY",
                                                true);
                                        serviceIntent.putExtra("com.mivorio.dev665279.app677809.extra.AUTOPLAY_INTENT",
                                                replaceIntent);
                                        startService(serviceIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                // Download only: the same downloadable, non-live check as above, with AUTOPLAY
                // false when the cache service is not bound.
                case 12:
                    if (null != playlist) {
                        AudioItem track = playlist.getItem(index);
                        if (track
                                != null) {
                            if (track.isDownloadable() && !track.type.isLiveStream()) {
                                if (null == audioCacheService) {
                                    serviceIntent = new Intent("com.mivorio.dev665279.app677809.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    serviceIntent.putExtra("com.mivorio.dev665279.app677809.extra.FROM_URI",
                                            track.uri);
                                    serviceIntent.putExtra("com.mivorio.dev665279.app677809.extra.AUTOPLAY",
                                            false);
                                    startService(serviceIntent);
                                } else {
                                    audioCacheService.download(track.uri);
                                }
                            }
                        }
                    }
                    break;
                // Cancelling a download needs the bound cache service; unlike download and delete,
                // there is no intent fallback here.
                case 13:
                    if ((null != playlist) && (null != audioCacheService)) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                // Both play codes simply play the row at that position.
                case 14:
                case 15:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop below act only when this row is the service's current track on
                // this list; they also turn off the service's autoplay so playback does not resume
                // by itself.
                case 16:
                    // pause
                    if (null != audioService) {
                        if (playlist != null) {
                            boolean playingThis = playlist.isSameAs(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(index);

                            if (playingThis) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                serviceIntent = new Intent(audioService.getPauseAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                case 17:
                    // stop
                    if (null != audioService) {
                        if (playlist != null) {
                            boolean playingThis = playlist.isSameAs(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(index);

                            if (playingThis) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                serviceIntent = new Intent(audioService.getStopAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                // Resets the row's saved playback position to 0. When the row is the one playing,
                // the service is stopped first; otherwise the reset needs the bound cache service.
                // Rows are redrawn only when one of those changes happened. The whole action needs
                // a bound audio service.
                case 18:
                    boolean boolChanged;
                    if (null != audioService) {
                        if (playlist != null) {
                            boolean playingThis = playlist.isSameAs(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(index);

                            boolChanged = false;
                            if (playingThis) {
                                boolChanged = true;
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                audioService.stopPlayback();
                                if (null != audioCacheService) {
                                    audioCacheService.setProgress(playlist.getUri(index),
                                            0);
                                }
                            } else {
                                if (null != audioCacheService) {
                                    boolChanged = true;
                                    audioCacheService.setProgress(playlist.getUri(index),
                                            0);
                                }
                            }
                            if (boolChanged) {
                                RecyclerView.Adapter adapter =
                                        recyclerView.getAdapter();
                                if (null != adapter) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                // Removal from the cache goes straight to the bound cache service, or through a
                // DELETE intent when it is not bound.
                case 19:
                    // remove from cache
                    if (null != playlist) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            if (null == audioCacheService) {
                                serviceIntent = new Intent("com.mivorio.dev665279.app677809.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev665279.app677809.extra.FROM_URI",
                                        track.uri);
                                startService(serviceIntent);
                            } else {
                                audioCacheService.removeFromCache(track.uri);
                            }
                        }
                    }
                    break;
                // Remembers the item and opens progress dialog 3; its onPrepareDialog starts the
                // metadata fetch, and showTrackInfo later replaces it with dialog 2.
                case 6:
                    if (null != playlist) {
                        AudioItem track = playlist.getItem(index);
                        if (null != track) {
                            gettingTrackInfoItem = track;
                            showDialog(3);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Every recognised group consumes the selection, whether or not its action actually
            // ran.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * True only when bound and the service's list isSameAs this screen's. Many display updates
     * depend on it, because the service may be playing a different list whose state must not leak
     * into this screen.
     */
    private boolean isCurrentPlaylist() {
        return null != audioService && null != playlist &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * An empty title falls back to the URI. Otherwise the title is followed by a parenthesised,
     * comma-separated list of whichever of album, artist and year are non-empty, in that order,
     * then by the URI for a remote item. Example: title "Song", no album, artist "Band", year
     * "1999" gives "Song (Band, 1999)". The result is always passed through the listening_to
     * format string, even for a null track.
     */
    private String buildNowPlayingText(AudioItem track) {
        String nowPlaying = "";
        if (null != track) {
            if (null == track.title || track.title.length() == 0) {
                if (null != track.uri && track.uri.length() > 0) {
                    nowPlaying = track.uri;
                }
            } else {
                nowPlaying = track.title;
                boolean haveAlbum = null != track.album &&
                        track.album.length() > 0;
                boolean haveArtist = null != track.artist &&
                        track.artist.length() > 0;
                boolean haveYear = null != track.year &&
                        track.year.length() > 0;
                if (haveAlbum || haveArtist || haveYear) {
                    nowPlaying = nowPlaying + " (";
                    if (haveAlbum) {
                        nowPlaying = nowPlaying + track.album;
                        if (haveArtist) {
                            nowPlaying = nowPlaying + ", " + track.artist;
                            if (haveYear) {
                                nowPlaying = nowPlaying + ", " + track.year;
                            }
                        } else if (haveYear) {
                            nowPlaying = nowPlaying + ", " + track.year;
                        }
                    } else if (haveArtist) {
                        nowPlaying = nowPlaying + track.artist;
                        if (haveYear) {
                            nowPlaying = nowPlaying + ", " + track.year;
                        }
                    } else {
                        if (haveYear) {
                            nowPlaying = nowPlaying + track.year;
                        }
                    }
                    nowPlaying = nowPlaying + ")";
                }
                if (track.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += track.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Sets the list's current index, then takes the row through the adapter, so nothing plays when
     * there is no adapter or the index yields no item. The service gets this list and a PLAY
     * intent with the index, with autoplay turned off. Clearing trackTitleView makes the next
     * syncPlaybackState refresh the title. If the service is not yet bound, the same intent is
     * used to bind; otherwise the display is synced at once.
     */
    private void playTrack(int index) {
        if (null != playlist) {
            playlist.setCurrentIndex(index);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem track = null != adapter ?
                (AudioItem) ((AudioListAdapter) adapter).getItem(index) : null;
        if (null != track) {
            if (null != audioService) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra("com.mivorio.dev665279.app677809.extra.TRACK_INDEX",
                        index);
                startService(intent);
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent,
                            audioServiceConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    syncPlaybackState();
                }
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A container color of -1 leaves the controls' background as it was. The title color, which
     * may also be -1, goes to applyControlColors, where -1 means derive it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int containerColor,
                                        int titleTextColor) {
        if (containerColor != -1) {
            toolbarColor = containerColor;
            LinearLayout toolbarContainer = (LinearLayout) findViewById(R.id.music_controls);
            if (null != toolbarContainer) {
                toolbarContainer.setBackgroundColor(toolbarColor);
            }
        }
        applyControlColors(titleTextColor);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio190690_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * One private preferences file holds the PLAYLIST_MODE and REPEAT_MODE keys, so the chosen
     * modes outlive the activity and override what a loaded playlist carries.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev665279.app677809.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Precedence: the stored preference, then this list's shuffle mode, then the service's mode,
     * and SEQUENTIAL when none of these exists. A stored value that is not a constant name makes
     * valueOf throw.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        SharedPreferences pref = getAudioPreferences();
        Playlist.PlaylistMode mode = pref.contains("PLAYLIST_MODE") ?
                Playlist.PlaylistMode.valueOf(pref.getString("PLAYLIST_MODE", null)) : null;
        if (null == mode) {
            if (null != playlist) {
                mode = playlist.shuffleMode;
            } else {
                if (null != audioService) {
                    mode = audioService.getPlaylistMode();
                } else {
                    mode = Playlist.PlaylistMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Reads listIndex, default 0, from the activity's own preferences file written by
     * saveListPosition, and scrolls so that row is in view.
     */
    private void restoreListPosition() {
        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        if (null != pref) {
            int listIndex = pref.getInt("listIndex", 0);
            if (null != layoutManager) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Builds a playlist from the expander with only folder, automatic source, the current shuffle
     * mode, repeat off and the class name as id, and sets it as the manager's current playlist
     * before starting EXPAND. The intent names the four resource arrays (files, titles,
     * descriptions, types) and asks for the result to be saved to Radio190690_playlist.json.
     * Completion arrives as PLAYLIST_EXPANDED or ERROR, both of which stop the spinner started
     * here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev665279.app677809.Radio190690.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio190690_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio190690/radio_playlist_17";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio190690_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio190690_track_files);
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio190690_track_titles);
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio190690_track_descriptions);
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio190690_track_types);
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME",
                "Radio190690_playlist.json");
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Asks the manager to load the saved JSON list with the given maximum age; callers pass
     * 86400000 ms (24 × 60 × 60 × 1000, one day) or 0. The answer arrives as PLAYLIST_LOADED, or
     * as PLAYLIST_NOT_LOADED, which starts an expansion.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.mivorio.dev665279.app677809.Radio190690.PlaylistManager.action.LOAD", null,
                this, Radio190690_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME",
                "Radio190690_playlist.json");
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Creates the adapter on the first call, with this activity as context and both listeners, and
     * otherwise hands the existing adapter the new list; then restores the scroll position. With
     * both a list and a bound service, a pending explicit track or pending autostart plays only
     * when the service is stopped, or paused on another list (&& binds tighter than ||). Either
     * way the request is consumed, so it is tried once.
     */
    private void refreshPlaylistAdapter() {
        if (null != recyclerView) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (null == adapter) {
                recyclerView.setAdapter(new AudioListAdapter(this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_radio190690));
            } else {
                adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    ((AudioListAdapter) adapter).setPlaylist(playlist);
                }
            }
            restoreListPosition();
            if ((null != playlist) && (null != audioService)) {
                if (autoPlayTrackIndex >= 0) {
                    boolean currentTrackWasNotPlaying = !playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            audioService.isPaused() && currentTrackWasNotPlaying) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                } else if (autoStartPending) {
                    boolean currentTrackWasNotPlaying = !playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            audioService.isPaused() && currentTrackWasNotPlaying) {
                        playTrack(0);
                    }
                }
                autoStartPending = false;
            }
        }
    }

    /**
     * The manager's current playlist is set to this list before SAVE is started, so the save
     * writes this list to Radio190690_playlist.json.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev665279.app677809.Radio190690.PlaylistManager.action.SAVE", null,
                this, Radio190690_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME",
                "Radio190690_playlist.json");
        Radio190690_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The mode goes onto this list and onto the service's list, which may be the same object, and
     * is committed to preferences so later loads reuse it. The toast is skipped when the message
     * is null or empty, as the menu paths pass null.
     */
    private void setCurrentPlaylistMode(Playlist.PlaylistMode mode,
                                        String toastMessage) {
        if (null != playlist) {
            playlist.shuffleMode = mode;
        }
        Playlist serviceList = null != audioService ?
                audioService.getPlaylist() : null;
        if (null != serviceList) {
            serviceList.shuffleMode = mode;
        }

        SharedPreferences pref = getAudioPreferences();
        if (null != pref) {
            SharedPreferences.Editor editor = pref.edit();
            if (null != editor) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((null != toastMessage) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * The service is told through setRepeatMode rather than by writing its list's field; the mode
     * is also set on this list and committed to preferences. A null or empty message skips the
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (null != audioService) {
            audioService.setRepeatMode(mode);
        }
        if (null != playlist) {
            playlist.repeatMode = mode;
        }

        SharedPreferences pref = getAudioPreferences();
        if (null != pref) {
            SharedPreferences.Editor editor = pref.edit();
            if (null != editor) {
                editor.putString("REPEAT_MODE",
                        mode.name());
                editor.commit();
            }
        }

        if ((null != toastMessage) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Telephony is assumed present unless TelephonyManager reports PHONE_TYPE_NONE; a missing
     * manager also counts as present.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        if (null != tm) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }

    /**
     * Before the options menu exists there is no item to animate, so the request is recorded and
     * onCreateOptionsMenu starts the spinner once the refresh item is found.
     */
    private void showRefreshProgress() {
        if (null != refreshMenuItem) {
            RefreshIndicator.start(refreshMenuItem);
            progressStartPending = false;
        } else {
            progressStartPending = true;
        }
    }

    /**
     * Also cancels a spinner request still waiting for the menu.
     */
    private void hideRefreshProgress() {
        if (null != refreshMenuItem) {
            RefreshIndicator.stop(refreshMenuItem);
        }
        progressStartPending = false;
    }

    /**
     * Does nothing unless the service is bound and holds this list. The title is refreshed only
     * when trackTitleView is null, as it is after playTrack or onStop. A position of -1 shows
     * 0:00. While playing, progressUpdater is posted on the time view one second later, which
     * starts its per-second refresh loop.
     */
    private void syncPlaybackState() {
        if ((null != audioService) && isCurrentPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (null == trackTitleView) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPosition = audioService.getPosition();
                String positionString = currentPosition != -1 ?
                        TimeFormatter.format(currentPosition) : "0:00";
                setCurrentTime(positionString);
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTime("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The same click listener serves OK and Cancel and tells them apart by the which argument; the
     * cancel listener covers back-press or touches outside the dialog.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dlg = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok,
                        clickListener)
                .setNegativeButton(android.R.string.cancel,
                        clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        dlg.show();
    }

    /**
     * OK opens the system write-settings screen for this package with request code 50 and keeps
     * the pending pair so onActivityResult can resume; Cancel, any other button or dismissal
     * clears it.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev665279.app677809"));
                                startActivityForResult(intent, 50);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Only request 50 is handled here. If write access is now granted and a request is pending, it
     * resumes through setRingtoneWithPermission, which stores the pair again and moves on to the
     * storage permission step; otherwise the pending pair is dropped.
     */
    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode,
                                 Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1)) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Pause replaces play only when the service is playing this list; in every other case play is
     * shown. The buttons are looked up again whenever their references are null.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean onThisPlaylist = playing && isCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (onThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (onThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Called from metadata task callbacks, or directly with an empty or null result. The task and
     * item references are cleared, then the main handler removes progress dialog 3 and shows
     * dialog 2. With a non-empty result the title gets the stream's song title after a blank line,
     * and the stream text lists online status, current and unique listeners, peak, maximum and
     * bitrate, one per line. Artist, album and year are always reset to empty, so those sections
     * of dialog 2 are hidden.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult result) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcastInfo;
                    if ((result != null) &&
                            (result != DownloadResult.empty())) {
                        String newline = System.getProperty("line.separator");

                        trackTitle = (result.getSongTitle().length() > 0 ?
                                item.title + newline + newline +
                                        result.getSongTitle() :
                                item.title);
                        // A status of 0 reads as offline and any other value as online.
                        shoutcastInfo =
                                (getString(result.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) +
                                        newline +
                                        getString(R.string.metadata_current_listeners,
                                                result.currentListeners,
                                                result.uniqueListeners) +
                                        newline +
                                        getString(R.string.metadata_peak_listeners,
                                                result.peakListeners) +
                                        newline +
                                        getString(R.string.metadata_max_listeners,
                                                result.maxListeners) +
                                        newline +
                                        getString(R.string.metadata_bitrate,
                                                result.bitrate));
                    } else {
                        trackTitle = item.title;
                        shoutcastInfo = "";
                    }
                    trackShoutcast = shoutcastInfo;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * False for a null URI or one equal to lastBadHtml; while lastBadHtml is null, every non-null
     * URI counts as different.
     */
    private boolean isDifferentFromLastBad(String htmlValue) {
        return null != htmlValue &&
                !htmlValue.equals(lastBadHtml);
    }

    /**
     * Codes 1 to 3 are the menu codes used as request codes; each maps to its RingtoneManager type
     * and uses the stored pendingTrackIndex. Other codes go to the superclass. The pending pair is
     * cleared after every code, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Dialog 2 inflates the track-info layout and keeps it in trackInfoView so onPrepareDialog can
     * fill it before each show; OK or cancel clears showingTrackInfo so a later recreation does
     * not reopen it. Dialog 3 is an indeterminate progress dialog whose cancel stops the running
     * metadata task and removes the dialog, so the next showDialog(3) builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog pdialog = new ProgressDialog(this);
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = pdialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs before every show of a managed dialog, including when one is restored after recreation.
     * For dialog 2 it copies the stored fields into the view; for dialog 3 it starts fetching
     * details for gettingTrackInfoItem, so a restored dialog 3 fetches again.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Each optional section below shows its heading, divider and text only when its
                // value is non-empty, and hides all three otherwise; a missing title shows the
                // track_has_no_title text instead.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView =
                            (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText((trackTitle != null && trackTitle.length() > 0 ?
                                trackTitle :
                                getString(R.string.track_has_no_title)));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackArtist != null) && (trackArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackYear != null) && (trackYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackDescription != null) &&
                            (trackDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the new text is laid out;
                            // ScrollView clamps scrollTo to its content, so scrolling before
                            // layout could stop short of the saved offset.
                            final ScrollView scrollView = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {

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
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                AudioItem item = gettingTrackInfoItem;
                if (item != null) {
                    // A live stream is queried through Downloader on its URI unless the URI equals
                    // lastBadHtml, in which case the dialog opens at once with an empty result.
                    if (item.type.isLiveStream()) {
                        // Live stream: query the stream server for its metadata.
                        boolean getTrackInfo = isDifferentFromLastBad(item.uri);
                        if (getTrackInfo) {
                            gettingTrackInfoItem = item;
                            final AudioItem theItem = item;

                            Downloader.DownloadListener downloaderListener =
                                    new Downloader.DownloadListener() {
                                        @Override
                                        public void onResult(DownloadResult metaData) {
                                            showTrackInfo(theItem, metaData);
                                        }
                                    };
                            trackInfoTask = new Downloader(downloaderListener);
                            ((Downloader) trackInfoTask).execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    } else {
                        gettingTrackInfoItem = item;
                        final AudioItem theItem = item;
                        final Downloader.DownloadListener listener =
                                new Downloader.DownloadListener() {
                                    @Override
                                    public void onResult(DownloadResult result) {
                                        showTrackInfo(theItem, result);
                                    }
                                };
                        // An asset is opened from the playlist folder joined with the item's URI
                        // when a folder is set, for example folder "a/b" and URI "t.mp3" give
                        // "a/b/t.mp3". If openFd fails, as it does for a missing or compressed
                        // asset, showTrackInfo is posted with null, which shows only the title and
                        // description.
                        if (item.isAsset()) {
                            trackInfoTask = new AssetMetadataTask(listener);
                            try {
                                String fspec = item.uri;
                                String folder = null != playlist ? playlist.folder : null;
                                if ((null != folder) && !"".equals(folder)) {
                                    fspec = folder + "/" + fspec;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(fspec);
                                ((AssetMetadataTask) trackInfoTask).execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(theItem, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Any other non-live item has its metadata read from its URI by
                            // UrlMetadataTask.
                            trackInfoTask = new UrlMetadataTask(listener);
                            ((UrlMetadataTask) trackInfoTask).execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no item to fetch, as after a recreation that lost it, the progress
                    // dialog is removed on the next main-loop turn rather than left spinning.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Saves the item under fetch, the track-info fields, the refresh flags and the status text
     * under the keys onCreate reads back. The scroll offset is read from the live scroll view only
     * while dialog 2 is showing; otherwise the key is absent and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (null != gettingTrackInfoItem) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Marks that the instance is going through a configuration change; onPause clears the mark
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
        // Do nothing.
    }

    /**
     * statusText is stored even when the title view is absent, so the text survives into the saved
     * state and into the Stopped and now-playing checks.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (null != trackTitleView) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String time) {
        if (null == currentTimeView) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (null != currentTimeView) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Updates the time text, and the seek bar when one has been looked up, from the service
     * position, then reposts itself after 1000 ms while the service is playing, so the loop ends
     * on its own once playback stops or the service is gone. A position of -1 shows 0:00 and is
     * also written to the seek bar as is.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (null != audioService) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String timeStr = TimeFormatter.format(position);
                        setCurrentTime(timeStr);
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        String timeStr = TimeFormatter.format(position);
                        setCurrentTime(timeStr);
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The runnable flips the elapsed-time view between visible and invisible. start is called when
     * playback pauses; every stop (on playing, preparing, stopped and onStop) is followed by
     * forcing the view visible so it is never left hidden.
     */
    private Blinker timeBlinker =
            new Blinker(new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(timeVisible ?
                                View.VISIBLE : View.INVISIBLE);
                        timeVisible = !timeVisible;
                    }
                }
            });

    /**
     * True only with a bound cache service, a non-empty name and a file existing at the path the
     * service gives for that name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Background pass over the playlist that reconciles each cache record with the files on disk
     * and, when the audio service is bound, with what it is playing. owner must be set before
     * execute, since every access goes through it. The pass returns true when any record changed,
     * and onPostExecute then redraws the list; isCancelled is checked between items so a cancel
     * from onStop ends the loop early.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio190690 owner;

        @Override
        protected Object doInBackground(Object[] arr$) {
            boolean didSomething = false;
            // Nothing is reconciled without both a playlist and a bound cache service; the result
            // is then false.
            if ((null != owner.playlist) &&
                    (null != owner.audioCacheService)) {
                boolean canCache =
                        CacheSettings.isCacheEnabled();
                boolean autoDownload =
                        CacheSettings.isDownloadAllowed();
                // The current item is taken from the service only when the service holds this
                // list, so the playing-state updates below apply to at most that one track.
                if (null != owner.audioService) {
                    boolean isCurrentPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ?
                            owner.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = owner.playlist.size();
                    for (int i = 0; i < trackCount &&
                            !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String itemFromUri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (owner.audioCacheService.isInCache(itemFromUri)) {
                                CacheItem cacheItem = owner.audioCacheService
                                        .getCacheItem(itemFromUri);
                                // A record marked cached loses the mark when caching is disabled
                                // or its file is gone. A record not marked cached but in
                                // DOWNLOADED state becomes cached when caching is on and the file
                                // exists, and otherwise falls back to NONE.
                                if (cacheItem.cached) {
                                    if (!(canCache && owner.isCachedFileAvailable(cacheItem.fileName))) {
                                        owner.audioCacheService.setCached(itemFromUri,
                                                false);
                                        didSomething = true;
                                    }
                                } else {
                                    if (cacheItem.state ==
                                            CacheItem.CacheState.DOWNLOADED) {
                                        if (canCache && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                            owner.audioCacheService.setCached(itemFromUri, true);
                                        } else {
                                            owner.audioCacheService.setState(itemFromUri,
                                                    CacheItem.CacheState.NONE);
                                        }
                                        didSomething = true;
                                    }
                                }
                                // The state is read from the record fetched above. With automatic
                                // download on, a QUEUED downloadable non-live item starts
                                // downloading; a PLAYING or STREAMING record that is not the
                                // service's current track on this list is reset to STOPPED.
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.download(item.uri);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) &&
                                        (!isCurrentPlaylist || !isCurrent)) {
                                    owner.audioCacheService.setState(itemFromUri, CacheItem.CacheState.STOPPED);
                                    didSomething = true;
                                }
                            }
                            // The service's current track on this list gets STREAMING, PLAYING or
                            // PAUSED to match the player, whether or not it already had a cache
                            // record. When the player is neither playing nor paused, continue
                            // skips the write and leaves the record as it was.
                            if (isCurrentPlaylist && isCurrent) {
                                CacheItem.CacheState state;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                owner.audioCacheService.setState(itemFromUri,
                                        state);
                                didSomething = true;
                            }
                        }
                    }
                } else {
                    int trackCount = owner.playlist.size();
                    for (int i = 0; i < trackCount &&
                            !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String itemFromUri = item.uri;
                            if (owner.audioCacheService.isInCache(itemFromUri)) {
                                CacheItem cacheItem = owner.audioCacheService
                                        .getCacheItem(itemFromUri);
                                if (cacheItem.cached) {
                                    if (!(canCache && owner.isCachedFileAvailable(cacheItem.fileName))) {
                                        owner.audioCacheService.setCached(itemFromUri,
                                                false);
                                        didSomething = true;
                                    }
                                } else {
                                    if (cacheItem.state ==
                                            CacheItem.CacheState.DOWNLOADED) {
                                        if (canCache && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                            owner.audioCacheService.setCached(itemFromUri, true);
                                        } else {
                                            owner.audioCacheService.setState(itemFromUri,
                                                    CacheItem.CacheState.NONE);
                                        }
                                        didSomething = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Autoboxed to Boolean, which onPostExecute casts back.
            return didSomething;
        }

        @Override
        protected void onPostExecute(Object result) {
            boolean execResult = (Boolean) result;
            if (!isCancelled() && execResult &&
                    (null != owner.recyclerView)) {
                RecyclerView.Adapter adapter =
                        owner.recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    // Hands the freshly loaded playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service has no list yet, it simply receives the new one. The matches check
        // compares with the field, which callers have already set to newPlaylist.
        if ((null != audioService) && (null != newPlaylist)) {
            Playlist serviceList = audioService.getPlaylist();
            if (null != serviceList) {
                Playlist.prepare();
                // A service playing some other list keeps it, and the method returns without
                // handing anything over. For the same list in another instance, the service's
                // index is kept when its item is still the current item; otherwise the current
                // item is looked up in the new list by item, then by URI. Example: service index 3
                // but row 3 no longer holds the playing item, which sits at row 5 of the new list,
                // so 5 is used. An index of -1 or out of range leaves the new list's index alone.
                if (!serviceList.matches((Object) playlist)) {
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }
                    int newTrackIndex = serviceList.getCurrentIndex();
                    if ((newTrackIndex == -1) ||
                            !AudioItem.areSame(serviceList.getItem(newTrackIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (null != currentItem) {
                            newTrackIndex = newPlaylist.indexOf(currentItem);
                            if (newTrackIndex == -1) {
                                newTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            newTrackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(newTrackIndex)) {
                        newPlaylist.setCurrentIndex(newTrackIndex);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Handles the manager's results. LOADED and EXPANDED both adopt the manager's current
     * playlist, apply the preference modes, hand it to the service and the adapter; LOADED also
     * saves it back and resyncs the display, while EXPANDED stops the spinner. NOT_LOADED starts
     * an expansion. ERROR stops the spinner only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev665279.app677809.Radio190690.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old list, before the field is replaced, so a service that
                // held the previous list, or no list at all, is given the new one below.
                boolean isCurrent = false;
                if (null != audioService) {
                    isCurrent = (null == audioService.getPlaylist()) ||
                            audioService.getPlaylist().isSameAs(playlist);
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio190690_PlaylistManager.getCurrentPlaylist();
                if (null != newPlaylist) {
                    // The manager's static playlist becomes this activity's list. Repeat and
                    // shuffle come from the preferences, so modes stored in the loaded file never
                    // take effect here.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    savePlaylist();
                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlaybackState();
                    // A paused track on this list starts the time view blinking, matching what the
                    // Paused broadcast does.
                    if ((audioService != null) && isCurrentPlaylist() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev665279.app677809.Radio190690.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev665279.app677809.Radio190690.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same check against the old list as for LOADED, made before the field is
                // replaced.
                boolean isCurrent = false;
                if (null != audioService) {
                    isCurrent = (null == audioService.getPlaylist()) ||
                            audioService.getPlaylist().isSameAs(playlist);
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio190690_PlaylistManager.getCurrentPlaylist();
                if (null != newPlaylist) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
            } else if ("com.mivorio.dev665279.app677809.Radio190690.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev665279.app677809.Radio190690.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.STATUS");
                if (null != statusString) {
                    // valueOf throws if the STATUS extra is not a constant name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Only expandable lists are checked. The manager's stored status decides: EXPANDED starts a
     * new expansion, SAVED reloads the file with a maximum age of 86400000 ms (one day), and any
     * other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Radio190690_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause so restoreListPosition can return to it after
        // a reload or recreation.
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * When no row is fully visible, the index is NO_POSITION and 0 is stored instead. commit writes
     * synchronously.
     */
    private void saveListPosition() {
        if (null != layoutManager) {
            int listIndex =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (null != pref) {
                SharedPreferences.Editor editor = pref.edit();
                if (null != editor) {
                    editor.putInt("listIndex", listIndex);
                    // The playlist's player state name and current index are written alongside the
                    // list position.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev665279.app677809.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Do nothing at the moment.
            } else if ("com.mivorio.dev665279.app677809.SetRingtoneService.ERROR".equals(action)) {
                // Do nothing at the moment.
            }
        }
    }

    /**
     * Reads the stream mode, binds to AudioService with a START intent unless a bind is done or
     * pending, and registers the three local receivers, each only when absent, so repeated calls
     * do not register twice. broadcastManager comes from onCreate, which runs first. The final
     * sync does nothing until the bind completes, and onServiceConnected syncs again then.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getStreamMode(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev665279.app677809.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYER_TYPE",
                    3);
            bindService(intent,
                    audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app677809.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev665279.app677809.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev665279.app677809.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev665279.app677809.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev665279.app677809.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (null != audioServiceReceiver) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app677809.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev665279.app677809.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (null != setRingtoneReceiver) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app677809.Radio190690.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev665279.app677809.Radio190690.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev665279.app677809.Radio190690.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev665279.app677809.Radio190690.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev665279.app677809.Radio190690.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (null != playlistManagerReceiver) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        syncPlaybackState();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding it, cancels the
     * cache pass, unbinds, and unregisters and nulls each receiver so onStart registers fresh
     * ones. The title view and seek bar references are dropped so they are looked up again,
     * blinking stops with the time left visible, and the spinner stops.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio190690_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (null != cacheTask) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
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
        trackTitleView = null;
        seekBar = null;
        if (timeBlinker != null) {
            timeBlinker.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
        hideRefreshProgress();
    }

    /**
     * When sharing is enabled the share item is pinned to the action bar with its icon; otherwise
     * it is removed. The refresh item is kept only when refreshActionNeeded, and a spinner
     * requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu,
                menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (null != item) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (null != item) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshActionNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The menu stop button sends the same stop action as the stop control, but needs a
            // bound service.
            case R.id.stop:
                if (null != audioService) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            // Refresh saves the current scroll row first so restoreListPosition can return to it
            // once the expanded list is shown.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                // Prefers the service's now-playing text, ignoring an empty text or the no_track
                // text, whatever list the service holds, and adds the current item's URI when it
                // is remote. Without a service track it uses this list's current item, whose text
                // is already formatted with listening_to. An empty result falls back to the app
                // name.
                Intent serviceIntent = null;
                String nowPlaying = "";
                if ((null != audioService) &&
                        audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) &&
                            (title.length() > 0) &&
                            !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((null != currentItem) && currentItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + currentItem.uri;
                    }
                } else {
                    if ((null != playlist) && (playlist.getCurrentIndex() != -1)) {
                        nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            AppInfo.getName(this, themeIndex));
                }
                serviceIntent = new Intent(Intent.ACTION_SEND);
                serviceIntent.setType("text/plain");
                serviceIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(serviceIntent);
                handled = true;
                break;
            // The repeat items are handled only when a list exists, and they show no toast;
            // otherwise the superclass sees them.
            case R.id.repeat_mode_off:
                if (null != playlist) {
                    Playlist.RepeatMode curMode =
                            Playlist.RepeatMode.OFF;
                    setRepeatMode(curMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (null != playlist) {
                    Playlist.RepeatMode curMode =
                            Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(curMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (null != playlist) {
                    Playlist.RepeatMode curMode =
                            Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(curMode, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The shuffle items leave handled false, so after setting the mode the item is also
            // passed to the superclass.
            case R.id.shuffle_mode_on:
                setCurrentPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setCurrentPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * One Toast is reused, so a new message replaces the text of the one on screen instead of
     * queuing another behind it.
     */
    private void showToast(String message) {
        if ((null != message) && (message.length() > 0)) {
            if (null == toast) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (null != toast) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Every broadcast is dropped unless the service holds this list, so playback of another list
     * never changes this screen's title, time or buttons.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev665279.app677809.broadcast.STATE_CHANGED".equals(action)) {
                // valueOf throws if the STATE extra is missing or not a constant name.
                AudioService.PlaybackState state = AudioService
                        .PlaybackState
                        .valueOf(intent.getStringExtra("com.mivorio.dev665279.app677809.extra.STATE"));

                intent.getIntExtra("com.mivorio.dev665279.app677809.extra.PLAYER_TYPE", 0);
                switch (state) {
                    case Playing:
                        syncPlaybackState();
                        updatePlayPauseButtons(true);
                        if (timeBlinker != null && currentTimeView != null) {
                            timeBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Pausing shows play again and starts the time view blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;
                    // The seek bar is looked up if needed and both it and the time are reset. The
                    // title is cleared unless it already shows the no_track text, which is left in
                    // place.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)
                                    findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null && currentTimeView != null) {
                            timeBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // While preparing, the title takes the service's now-playing text and the
                    // pause button shows, with the time reset to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (timeBlinker != null && currentTimeView != null) {
                            timeBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }
                // After any state change the rows are redrawn so each row's playing indicator
                // follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev665279.app677809.broadcast.POSITION_CHANGED".equals(action)) {
                // SEEK_POSITION defaults to 0 when absent; the seek bar is moved only when it has
                // been looked up, but the time text always updates.
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.mivorio.dev665279.app677809.extra.SEEK_POSITION",
                            0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                } else {
                    int progress = intent.getIntExtra("com.mivorio.dev665279.app677809.extra.SEEK_POSITION",
                            0);
                    setCurrentTime(TimeFormatter.format(progress));
                }
            } else if ("com.mivorio.dev665279.app677809.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A missing or empty text becomes the no_track text. A real text is blanked when
                // the service is stopped and the title currently shows something other than
                // no_track, so a stopped player does not show a stale title.
                String nowPlaying = intent.getStringExtra("com.mivorio.dev665279.app677809.extra.NOW_PLAYING_TEXT");
                if ((nowPlaying == null) ||
                        (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if ((audioService.getState() == AudioService.PlaybackState.Stopped) &&
                                ((statusText != null) &&
                                        !statusText.equals(getString(R.string.no_track)))) {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev665279.app677809.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev665279.app677809.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the title; a missing one leaves the title
                // unchanged.
                String errorMessage =
                        intent.getStringExtra("com.mivorio.dev665279.app677809.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
        }
    }

    /**
     * Takes the service from the LocalBinder's serviceRef and syncs the display. If the service
     * already holds a non-empty list that isSameAs this one, this screen adopts the service's
     * instance so both share one object; if the service's list is missing or empty, it gets this
     * screen's list. A differing non-empty list is left in place. Then a pending auto-play or
     * autostart is tried once, under the same condition as in refreshPlaylistAdapter.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceBound = true;
            syncPlaybackState();
            if ((audioService != null) &&
                    isCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (timeBlinker != null) {
                        timeBlinker.start();
                    }
                }
            }
            if ((null != playlist) &&
                    (null != audioService)) {
                Playlist serviceList = audioService.getPlaylist();
                if ((null != serviceList) && (serviceList.size() != 0)) {
                    boolean theSame = playlist.isSameAs(serviceList);
                    if (theSame) {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = ((AudioListAdapter) recyclerView.getAdapter());
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // A pending auto-play from onCreate is handled here when the playlist arrived
                // before the service. As in refreshPlaylistAdapter, it plays only when the service
                // is stopped, or paused on another list.
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
                if (autoPlayTrackIndex >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoStartPending = false;
                } else if (autoStartPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoStartPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared here; onStart rebinds when it finds no bind done or
            // pending.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // cacheConnected follows the link; a disconnect also drops pendingCacheTask.
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheConnected = true;
            // The cache index lives in "audio_cache.dat"; this screen's earlier queue,
            // "Radio190690_cache.dat", is merged into it.
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.mergeCache("Radio190690_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheConnected = false;
            pendingCacheTask = null;
        }
    };

    @Override
    protected boolean isParentReachable() {
        return Radio190690.parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources()
                .getStringArray(R.array.activity_000_classes);
    }

    /**
     * One ParentChecker is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker =
            new MivorioActivity.ParentChecker();
    private static boolean enabled = true;

    @Override
    protected void setContentView() {
        // audio_main holds the ViewStub that onCreate replaces with radio_controls, plus the
        // recycler and the content ad container.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        // The content ad is loaded into contentAdLayout only after the superclass's delayed-ad
        // handling has run.
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancelling the metadata task and dropping the item before super.onDestroy stops a late
        // result from opening dialogs on a finished activity; the service reference is dropped
        // too.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: broadcastManager must exist before onStart registers receivers, and the
        // control stub must be inflated before the play, pause and stop buttons are looked up,
        // since they live in radio_controls.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio190690_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID lets the inflated controls keep the ids from their own layout instead of
            // taking the stub's id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        playButton = (ImageButton) findViewById(R.id.play);
        if (null != playButton) {
            playButton.setOnClickListener(this);
        }
        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (null != pauseButton) {
            pauseButton.setOnClickListener(this);
        }
        stopButton = (ImageButton) findViewById(R.id.stop);
        if (null != stopButton) {
            stopButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The RecyclerView's own size does not depend on its rows, so adapter changes need not
        // relayout the surrounding views.
        recyclerView.setHasFixedSize(true);
        layoutManager =
                new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeIndex == -1) {
            themeIndex = AppInfo.getDefaultSourceId(this);
        }
        boolean haveTrackInfoState = false;
        // Restores the track-info state, status text and refresh flags saved by
        // onSaveInstanceState; a saved item under fetch marks that dialog state is coming back.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem =
                    (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (null != gettingTrackInfoItem) {
                haveTrackInfoState = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",
                    0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        boolean isFromNotificationTap = false;
        if (null != intent) {
            // An auto-play track is honoured only on a fresh start, never after recreation, so
            // rotating the screen does not restart playback.
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack",
                    -1) : -1;
            isFromNotificationTap = intent.getBooleanExtra("fromNotification",
                    false);
        }
        // Autostart is wanted only on a fresh start that did not come from tapping the
        // notification.
        autoStartPending = (savedInstanceState == null) && !isFromNotificationTap;
        // When the manager is idle, an expandable list (judged from the track type and file
        // arrays) is loaded from the saved file, and a fixed list is built here from the four
        // resource arrays and shown at once. When the manager is already loading or expanding, the
        // list arrives later through PlaylistManagerReceiver and only the flags and spinner are
        // set here.
        if (!Radio190690_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Radio190690_track_types,
                            R.array.Radio190690_track_files);
            if (playlistExpandable) {
                refreshActionNeeded = true;
                // A maximum age of 0 is passed while track info is being restored; otherwise one
                // day (86400000 ms).
                loadPlaylist(((showingTrackInfo || haveTrackInfoState) ?
                        0L :
                        86400000L));
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio190690/radio_playlist_17";
                Playlist.PlaylistExpander loaded = expander.addTracks(this,
                        R.array.Radio190690_track_files,
                        R.array.Radio190690_track_titles,
                        R.array.Radio190690_track_descriptions,
                        R.array.Radio190690_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.id = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Radio190690_track_types,
                                R.array.Radio190690_track_files);
                // On recreation the saved refreshActionNeeded and playlistExpandable values are
                // kept; they are recomputed only on a fresh start.
                refreshActionNeeded = playlistExpandable;
            }
            if (Radio190690_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wind = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wind.getDefaultDisplay();
        if (null != display) {
            lastRotation = display.getRotation();
        }
        // -1 makes applyControlColors derive the control colors from the toolbar theme until
        // onToolbarSwatchReady supplies real ones.
        applyControlColors(-1);
    }

    private ImageButton pauseButton;
    private ImageButton stopButton;
    private ImageButton playButton;
    private SeekBar seekBar;
    /**
     * Replaced by applyControlColors once the theme defines a toolbar or a swatch color arrives.
     */
    private int themeColor = -536870913;
    private int secondaryThemeColor = -536870913;
    /**
     * Set by onToolbarSwatchReady and used as the background of the music controls.
     */
    private int toolbarColor;
}
