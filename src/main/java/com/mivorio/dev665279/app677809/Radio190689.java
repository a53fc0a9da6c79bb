/*
 * Runs the radio playlist screen. It builds a playlist directly from four resource arrays, or
 * through the Radio190689_PlaylistManager service, which loads a saved JSON file and expands the
 * list when loading fails; the list is shown in a RecyclerView whose adapter reports taps and
 * context-menu picks back here. Playback goes through AudioService, bound in onStart and released
 * in onStop: the activity hands it the playlist, sends play, pause, stop, previous and next
 * actions as intents, and updates the title, time and buttons from local broadcasts, but only
 * while the service's playlist isSameAs the one shown. The fields playlist and audioService are
 * the state these paths share, and either may be null: the service until it is bound, the playlist
 * until one is built or loaded. Track details use two managed dialogs in turn: DIALOG_REFRESHING
 * starts a fetch in onPrepareDialog, and the result fills the fields that DIALOG_TRACK_INFO
 * displays.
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
import android.media.MediaMetadataRetriever;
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

public class Radio190689 extends MivorioActivity implements View.OnClickListener,
        AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener {

    /**
     * Managed-dialog ids passed to showDialog and removeDialog, and switched on in onCreateDialog
     * and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_REFRESHING = 3;
    /**
     * The three ACTION_* values serve three roles at once: context-menu group ids,
     * runtime-permission request codes, and values of pendingRequestType. They must stay distinct
     * from each other and from the other group ids used in onContextItemSelected.
     */
    private static final int ACTION_RINGTONE_SET = 1;
    private static final int ACTION_NOTIFICATION_SOUND_SET = 2;
    private static final int ACTION_ALARM_SOUND_SET = 3;
    /**
     * Request code for the system write-settings screen, kept apart from the ACTION_* codes so
     * that onActivityResult can recognise it.
     */
    private static final int ACTION_REQUEST_WRITE_SETTINGS = 50;
    /**
     * Context-menu group id for the track-info entry; the share entry uses group 4.
     */
    private static final int TYPE_MENU_CURRENT_TRACK = 6;
    /**
     * 86,400,000 ms is 24 × 60 × 60 × 1000, one day, passed as the maximum age when the saved
     * playlist file is loaded.
     */
    private static final int PLAYLIST_EXPIRY_MILLISECS = 86400000;

    /**
     * Keys for the instance-state bundle, written in onSaveInstanceState and read back in
     * onCreate. Each value must stay unique within the bundle.
     */
    private static final String SAVED_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVED_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVED_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVED_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVED_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SAVED_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SAVED_LAST_BAD_HTML = "LastBad7Html";
    /**
     * The key text differs from its field, but this key holds refreshInProgress.
     */
    private static final String SAVED_REFRESH_IN_PROGRESS = "StartProgressWhenActionReady";
    private static final String SAVED_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SAVED_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SAVED_STATUS_TEXT = "StatusText";

    /**
     * Lower-casing "Radio" gives the event name "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * One of the ACTION_* codes, or -1 when no ringtone request is waiting. It survives the
     * permission dialog and the write-settings screen so that the request can be resumed
     * afterwards.
     */
    private int pendingRequestType = -1;

    /**
     * Playlist index of the track for the waiting request; -1 alongside pendingRequestType == -1.
     */
    private int pendingRequestTrack = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the resource arrays need the manager service to expand them. This decides between
     * loading from file and building statically in onCreate, and whether onStop and onRestart save
     * or refresh the playlist.
     */
    private boolean playlistExpandable;
    /**
     * Controls whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
     * playlists.
     */
    private boolean needsRefresh;
    /**
     * True only when progress was requested before the refresh menu item existed;
     * onCreateOptionsMenu then starts the indicator. It is saved across recreation.
     */
    private boolean refreshInProgress;
    /**
     * Null until the options menu is created, or when the refresh item was removed;
     * showRefreshProgress and hideRefreshProgress touch the indicator only through this field.
     */
    private MenuItem refreshMenuItem;
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private CacheRequest pendingAudioCacheRequest;

    private String statusText;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    /**
     * Replaced in onStart by the stored stream preference.
     */
    private StreamMode streamType = StreamMode.STREAM;
    private Toast toast = null;
    private AudioServiceReceiver audioServiceReceiver;
    private SeekBar seekBar;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * ARGB white with alpha 0xDF, used until applyToolbarColor derives a color from the theme or
     * the swatch.
     */
    private int toolbarThemeColor = 0xDFFFFFFF;
    private int toolbarAccentColor = 0xDFFFFFFF;
    private int controlsBackgroundColor;
    /**
     * Background cache reconciliation task; onStop cancels it so that it stops iterating early.
     */
    private Radio190689.CacheSyncTask cacheSyncTask;
    /**
     * True from onServiceConnected until onStop unbinds or the connection reports a disconnect;
     * playTrack uses it to choose between updating the UI and binding.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called so that onStart and playTrack do not bind twice while a
     * connection is pending; cleared again only in onStop.
     */
    private boolean bindRequested = false;
    /**
     * These flags gate which context-menu entries are added and whether the matching picks are
     * acted on. Ringtone, notification and alarm start false, so those entries appear only if a
     * flag is turned on.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When true, the share item is forced into the action bar; otherwise it is removed from the
     * menu.
     */
    private boolean shareMenuShown = true;
    /**
     * Visibility that the next blink tick applies to the time view; it flips after every tick.
     */
    private boolean timeVisible = false;
    /**
     * True on a first launch that did not come from a notification. It is consumed once, by
     * whichever of onServiceConnected or refreshList first sees both a playlist and a service.
     */
    private boolean autoPlayPending;
    /**
     * Set when a non-configuration instance is retained and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Bound to the thread that constructs the activity, the main thread. Background results post
     * their dialog work through it.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, read only on a fresh start; -1
     * means none. It takes priority over autoPlayPending.
     */
    private int autoPlayTrack = -1;
    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private static boolean enabled = true;

    // Dialog state
    boolean showingTrackInfo;
    /**
     * -1 until onCreate fills it from AppInfo.getDefaultSourceId; it is passed to AppInfo.getName
     * for share text.
     */
    int listHeaderColor = -1;
    /**
     * Contents of the track-info dialog. They are filled before showDialog(DIALOG_TRACK_INFO),
     * bound to views in onPrepareDialog, and saved across recreation; empty or null fields hide
     * their section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched. It is non-null while DIALOG_REFRESHING work is
     * pending and is saved as a parcelable, so that after recreation onCreate knows a fetch was
     * under way.
     */
    AudioItem pendingTrack;
    /**
     * The running fetch, kept so that cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Vertical scroll of the description view. It is read from the live view on save and reapplied
     * by a posted scrollTo once the text is laid out.
     */
    int trackInfoScrollY;
    /**
     * Compared against a stream's uri by isNewBadHtml. It is volatile because background task
     * callbacks share this object with the main thread.
     */
    volatile String lastBadHtml;
    /**
     * Content view of the track-info dialog, inflated once in onCreateDialog and searched in
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * Builds share text: the title, followed by a parenthesised list of the non-empty album,
     * artist and year, then the uri for remote tracks. An untitled track falls back to its uri.
     * For example, title "Song", no album, artist "A" and year "1999" gives "Song (A, 1999)", and
     * a remote track with uri "u" gives "Song (A, 1999) u". The result always passes through the
     * listening_to format, even when the track or uri is missing and the inner text stays "".
     */
    private String describeTrack(AudioItem track) {
        String trackInfo = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                boolean hasDetails = hasAlbum || hasArtist || hasYear;
                // The details are joined with ", " in the fixed order album, artist, year,
                // skipping empty ones; the branches only decide which present value comes first,
                // with no leading comma.
                if (hasDetails) {
                    String details = title + " (";
                    if (hasAlbum) {
                        details += album;
                        if (hasArtist) {
                            details += ", " + artist;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        details += artist;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        details += year;
                    }
                    title = details + ")";
                }
                // Remote tracks append their uri so that the shared text carries the stream
                // address; local tracks share only their description.
                if (track.isRemote()) {
                    trackInfo = (title.length() > 0 ? title + " " : title) + track.uri;
                } else {
                    trackInfo = title;
                }
            } else {
                // No title: the uri alone is used, and a null or empty uri leaves the inner text
                // "".
                String filename = track.uri;
                if (filename != null && filename.length() > 0) {
                    trackInfo = track.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackInfo);
    }


    /**
     * Stores the request first, so the permission callbacks can resume it with the same type and
     * track. With storage write permission granted, it maps the ACTION_* code to a RingtoneManager
     * type, sets the ringtone at once and clears the pending request. Otherwise it asks for the
     * permission using the ACTION_* code as the request code, so onRequestPermissionsResult
     * switches on the same values; if the system wants a rationale shown, a confirm dialog comes
     * first.
     */
    private void requestRingtoneSet(int ringtoneType, int trackIndex) {

        // Store request for retry
        pendingRequestType = ringtoneType;
        pendingRequestTrack = trackIndex;

        // Do we have write permissions?
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED) {

            // An unrecognised type falls through without action, but the pending request is still
            // cleared below.
            switch (ringtoneType) {
                case ACTION_RINGTONE_SET:
                    setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case ACTION_NOTIFICATION_SOUND_SET:
                    setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ACTION_ALARM_SOUND_SET:
                    setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestType = -1;
            pendingRequestTrack = -1;

        } else {

            // Don't have write permissions.
            // Show explanation if requested or just request the permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestType equals ringtoneType here, so the request code
                                // is the same ACTION_* value as in the direct request below.
                                ActivityCompat.requestPermissions(Radio190689.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            // Cancel, or any button other than OK, drops the pending request, so a
                            // later permission result cannot act on it.
                            default:
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                                break;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;

                    }
                });

            } else {

                // Just request the permission
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);

            }
        }
    }

    /**
     * Asks the manager service to load the saved playlist file, no older than maxAgeMillis. The
     * answer arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * playlistManagerReceiver, and the second leads to expandPlaylist.
     */
    private void loadPlaylistFromFile(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev665279.app677809.Radio190689.PlaylistManager.action.LOAD",
                null, this, Radio190689_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME", "Radio190689_playlist.json");
        loadIntent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }


    /**
     * End point of every track-info fetch, called from task callbacks or the asset-open error
     * path. It clears the task and pending track at once, then posts the UI work to the main
     * thread: it removes the progress dialog, fills the dialog fields and shows DIALOG_TRACK_INFO,
     * whose views onPrepareDialog then binds.
     */
    private void showTrackInfo(final AudioItem track, final DownloadResult downloadResult) {

        trackInfoTask = null;
        pendingTrack = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_REFRESHING);

                    String shoutcast = "";
                    // The comparison with DownloadResult.empty() is by reference, so only that
                    // exact sentinel skips the statistics block and leaves the stats section
                    // hidden.
                    if (downloadResult != null && downloadResult != DownloadResult.empty()) {
                        String separator = System.getProperty("line.separator");
                        StringBuilder sb = new StringBuilder();

                        if (downloadResult.getSongTitle().length() > 0) {
                            // A live song title is appended after a blank line; for example, track
                            // "Radio A" playing "Tune" gives "Radio A", a separator twice, then
                            // "Tune".
                            trackInfoTitle = track.title + separator + separator + downloadResult.getSongTitle();
                        } else {
                            trackInfoTitle = track.title;
                        }

                        // A non-zero status selects the online text and zero the offline text; the
                        // listener, peak, maximum and bitrate lines follow, one per line.
                        sb.append(getString(downloadResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        sb.append(separator);
                        sb.append(getString(R.string.metadata_current_listeners,
                                downloadResult.currentListeners, downloadResult.uniqueListeners));
                        sb.append(separator);
                        sb.append(getString(R.string.metadata_peak_listeners,
                                downloadResult.peakListeners));
                        sb.append(separator);
                        sb.append(getString(R.string.metadata_max_listeners,
                                downloadResult.maxListeners));
                        sb.append(separator);
                        sb.append(getString(R.string.metadata_bitrate,
                                downloadResult.bitrate));
                        shoutcast = sb.toString();

                    } else {
                        trackInfoTitle = track.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked; only the tag listener fills them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(track.uri);
                }
            });
        }
    }

    /**
     * Both buttons share clickListener, which tells them apart by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE). Dismissal by back press or an outside touch reaches
     * cancelListener instead, so callers clear their pending state in both places.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Gate for the now-playing UI. It is true only when the service reference is set, a playlist
     * is shown, and the service's playlist isSameAs that one, so a list started from another
     * screen does not drive these controls.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Shows exactly one of play and pause, finding the buttons lazily and caching them. Pause
     * appears only when playback is reported and the service is on this playlist; otherwise play
     * shows.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        // Is current item playing, or at least optimistically assumed to be playing?
        boolean isPlaylistItemPlaying = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaylistItemPlaying) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaylistItemPlaying) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml, false for null or a match.
     * onPrepareDialog uses it to decide whether to download stream statistics or show the dialog
     * without them.
     */
    private boolean isNewBadHtml(String html) {
        if (html != null && !html.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

    /**
     * Needs a cache-service reference and a non-empty name, then checks that the file at the
     * service's path for that name exists. CacheSyncTask calls it from its background thread.
     */
    private boolean isCachedFileExisting(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Stores the request, then asks for confirmation. OK opens the system write-settings screen
     * through startActivityForResult, and onActivityResult resumes the stored request when the
     * permission now holds; Cancel or dismissal drops it.
     */
    private void requestWriteSettings(int ringtoneType, int trackIndex) {

        // Store request so we can continue after permissions are granted (or not)
        pendingRequestType = ringtoneType;
        pendingRequestTrack = trackIndex;
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package: data uri makes the settings screen open on this app's
                            // own entry.
                            intent.setData(Uri.parse("package:com.mivorio.dev665279.app677809"));
                            startActivityForResult(intent, ACTION_REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
    }

    /**
     * Hands newPlaylist to the service while keeping its playback position. The service's current
     * item is carried over to the matching index in the new list, and the new list inherits the
     * service's player state. With no service playlist, the new one is simply installed; without a
     * service or newPlaylist, nothing happens.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // The service is left untouched when it holds neither the activity's current
                // playlist object (matches) nor a playlist matching the new one (isSameAs).
                // In that case it is playing something else and keeps it.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Carry the service's current track over to the new playlist
                    int index = servicePlaylist.getCurrentIndex();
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
                    // An index of -1 or one past the end leaves the new playlist's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copied so that saving this playlist records what the service is actually doing.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // The same player type value 3 is set on every hand-off to the service in this class.
            audioService.playerType = 3;
        }
    }


    /**
     * Applies the shuffle mode to the shown playlist and to the service's playlist (which may be
     * the same object), and stores its name under PLAYLIST_MODE. getPlaybackMode reads that key
     * first, and loaded or expanded playlists receive it. commit writes synchronously. Menu
     * callers pass a null message, so only the shuffle indicator shows a toast.
     */
    private void setPlaybackMode(Playlist.PlaylistMode playbackMode, String toastMessage) {

        if (playlist != null) playlist.shuffleMode = playbackMode;
        Playlist currentPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (currentPlaylist != null) currentPlaylist.shuffleMode = playbackMode;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playbackMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the repeat mode on the service and the shown playlist and stores its name under
     * REPEAT_MODE, which getRepeatMode returns and which loaded or expanded playlists receive.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {

        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * One Toast is created on first use and reused, so rapid messages replace each other's text
     * instead of queueing; null or empty text is ignored.
     */
    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * Chooses the foreground color for the controls. An accentColor of -1 derives a contrast color
     * from the toolbar theme's background, and keeps the previous color when the theme attribute
     * does not resolve; any other value is used as given. toolbarAccentColor is then recomputed
     * from the same background, while play, pause, stop, the title and the time text are all
     * tinted with toolbarThemeColor.
     */
    private void applyToolbarColor(int accentColor) {

        // -1 means: derive the color from the toolbar theme
        if (accentColor == -1) {
            int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                toolbarThemeColor = ThemeUtils.getContrastColor(ThemeUtils.getBackgroundColor(this, themeResId));
            }
        }
        else {
            toolbarThemeColor = accentColor;
        }
        toolbarAccentColor = toolbarThemeColor;
        int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getBackgroundColor(this, themeResId), toolbarThemeColor);
        }
        ImageView v = (ImageView)findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView)findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);

        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarThemeColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarThemeColor);
        }
        v = (ImageView) findViewById(R.id.stop);
        if (v != null) {
            v.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the track is not a live stream, and that a ringtone is not being set on a
     * device without a phone radio. Each failure shows a long toast. On success,
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type, and
     * reports back by broadcast to SetRingtoneReceiver.
     */
    private void setTrackAsRingtone(int trackIndex, int ringtoneType) {

        if (isExternalStorageMounted()) {

            // Look up selected track and kick off save to ringtone
            AudioItem selectedItem = null;
            if (playlist != null) {
                selectedItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // Convert selected track to ringtone
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev665279.app677809.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.mivorio.dev665279.app677809.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev665279.app677809.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Looks up the time view on first use; it stays cached until onStop.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Each tick applies timeVisible and then flips it, so the time text blinks while playback is
     * paused. Starting from false, the first tick hides the text. Every stop path forces the view
     * back to VISIBLE.
     */
    private Blinker blinkTicker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Polls the service position once a second while it plays, rescheduling itself on the seek bar
     * when one has been found and on the time view otherwise. A position of -1 shows "0:00". Once
     * the service stops playing, the chain ends until updateNowPlaying posts it again.
     */
    private Runnable progressRunnable = new Runnable() {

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
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Still playing, so need to check again later
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Still playing, so need to check again later
                        timeCurrentView.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Plays a row by index. The playlist's current index is moved first, then the row's item is
     * read from the adapter; only with both an item and a service is the playlist handed over,
     * auto-play switched off and a play intent with TRACK_INDEX sent. When the service is not
     * bound yet, it binds with that same intent, and onServiceConnected refreshes the UI.
     */
    private void playTrack(int index) {

        // Update playlist before setting text, which may change it
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem playlistItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (playlistItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent startIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            startIntent.putExtra("com.mivorio.dev665279.app677809.extra.TRACK_INDEX", index);
            startService(startIntent);

            // Let the track title be looked up again
            trackTitleView = null;

            // If the service is already bound, just update the now playing info
            if (serviceBound) {
                updateNowPlaying();
            }
            else {
                bindRequested = true;
                bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Also records the text in statusText, which is saved across recreation and checked by the
     * Stopped and now-playing-text broadcasts.
     */
    private void setTrackTitle(String s) {

        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    /**
     * Binder callbacks for AudioService. The service comes from the binder's serviceRef; the
     * connection marks itself bound, refreshes the UI and starts blinking when this playlist is
     * paused.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {

            LocalBinder binder = (LocalBinder) service;
            audioService = (AudioService) binder.serviceRef.get();

            serviceBound = true;

            // Update interface
            updateNowPlaying();

            if (audioService != null) {

                // Blink the time display if this playlist is paused
                if (isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTicker != null)
                        blinkTicker.start();
                }
            }

            if (playlist != null && audioService != null) {

                // If the service is already playing the same playlist, use its instance
                Playlist servicePlaylist = audioService.getPlaylist();
                // When the service already holds a non-empty playlist matching this one, that
                // instance is adopted so both sides share one object and its current index. When
                // the service holds a non-empty different playlist, it is left playing that one.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // Update list
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // && binds tighter than ||, so this reads "stopped, or paused on a different
                // playlist". A service paused on this same playlist blocks auto-play, which keeps
                // the user's paused position.
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }

                    // Clear state and ignore following check for autoPlayPending
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {

                    // Auto-play first item
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag changes; the audioService reference stays set here.
            serviceBound = false;
        }
    };

    /**
     * Binder callbacks for AudioCacheService. On connect, it stores the service, selects
     * "audio_cache.dat" as the current cache and merges this screen's cache file into it; on
     * disconnect, any pending cache request is dropped.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();

            cacheBound = true;
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.mergeCache("Radio190689_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            pendingAudioCacheRequest = null;
        }
    };
    private boolean cacheBound;

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException, so callers must pass one of those types.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: resId = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: resId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: resId = R.string.alarm_sound; break;
            default: throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(resId);
    }

    /**
     * Builds an empty playlist shell with this screen's folder, stored shuffle mode and class-name
     * id, and sends the manager an EXPAND request naming the four resource arrays and the file to
     * save to. The filled list arrives as PLAYLIST_EXPANDED, which playlistManagerReceiver reads
     * back from the same static field. The refresh indicator runs until that broadcast or an
     * ERROR_EXPANDING error.
     */
    private void expandPlaylist() {

        // Create intent to expand playlist
        Intent expandIntent = new Intent("com.mivorio.dev665279.app677809.Radio190689.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio190689_PlaylistManager.class);

        Playlist.PlaylistExpander playlistBuilder =
                new Playlist.PlaylistExpander(this);
        playlistBuilder.folder = "Radio190689/radio_playlist_2";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getPlaybackMode();
        // Repeat is OFF in the shell; the receiver replaces it with the stored mode when the
        // expanded list arrives.
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.id = getClass().getName();
        // Pass playlist to service through a static field
        Radio190689_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        // Now we can expand
        expandIntent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILES_RES_ID", R.array.Radio190689_track_files);
        expandIntent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio190689_track_titles);
        expandIntent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio190689_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio190689_track_types);
        expandIntent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME", "Radio190689_playlist.json");
        expandIntent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // Show progress indicator
        showRefreshProgress();
    }

    /**
     * Needs the recycler view from onCreate. The first call creates the adapter with this activity
     * as both click and context-menu listener; later calls swap its playlist. The saved scroll
     * position is then restored, and a pending auto-play runs under the same rule as in
     * onServiceConnected, so whichever of the two first sees both a playlist and a service
     * consumes it.
     */
    private void refreshList() {
        if (recyclerView == null) return;

        // Update view
        if (recyclerView.getAdapter() == null) {

            // Create new list adapter
            recyclerView.setAdapter(new AudioListAdapter(this,
                    this,
                    this,
                    playlist, R.layout.audio_list_row_radio190689));
        }
        else {
            // Just update list
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore last position
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Play selected track if new or current playlist is acceptable
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Same condition as canAutoPlay: stopped, or paused on another playlist.
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // With nothing pending, the method returns before the flag reset below.
                if (!autoPlayPending) return;

                // Auto-play first item if current list is acceptable
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Private preferences holding the PLAYLIST_MODE and REPEAT_MODE names; the list scroll
     * position is kept separately in the activity's own preferences.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev665279.app677809.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored mode comes first, then the shown playlist's mode, then the service's, then
     * SEQUENTIAL. valueOf throws for a stored string that names no constant; setPlaybackMode
     * stores only constant names.
     */
    private Playlist.PlaylistMode getPlaybackMode() {

        // Get shuffle preference
        SharedPreferences preferences = getAudioPreferences();
        Playlist.PlaylistMode shuffleMode = preferences.contains("PLAYLIST_MODE") ? Playlist.PlaylistMode.valueOf(preferences.getString("PLAYLIST_MODE", null)) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else {
                if (audioService != null) {
                    shuffleMode = audioService.getPlaylistMode();
                }
                else {
                    shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    // The stored mode; repeat is off until one is stored.
    private Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }


    /**
     * Reads the index stored by saveListPosition from the activity's own preferences, defaulting
     * to 0, and scrolls there.
     */
    private void restoreListPosition() {

        // Restore saved state
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row. NO_POSITION, as with an empty list, is stored as 0. The
     * shown playlist's player state and current index are saved alongside it.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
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

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Inflates the menu, then keeps or removes the share and refresh items according to the flags.
     * When a refresh was requested before the menu existed, the indicator starts now that
     * refreshMenuItem is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuShown) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {

                // Show progress indicator
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The shuffle entries leave handled false, so after changing the mode they also reach the
     * superclass; the repeat entries count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaybackMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaybackMode(Playlist.PlaylistMode.SEQUENTIAL, null);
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
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            // Prefers the service's now-playing text, ignoring the no_track placeholder, and
            // appends the uri of a remote current item. Without a current track in the service, it
            // describes the playlist's selected item. When both give nothing, it shares the app
            // name.
            case R.id.share: {

                String shareInfo = "";

                // Is there a service to get current track info from?
                if (audioService != null && audioService.hasCurrentTrack()) {
                    // Share currently playing item.
                    String songInfo = audioService.getNowPlayingText();
                    if (songInfo != null && songInfo.length() > 0 && !songInfo.equals(getString(R.string.no_track))) {
                        shareInfo = getString(R.string.listening_to, songInfo);
                    }

                    AudioItem broadcast = audioService.getCurrentItem();
                    if (broadcast != null && broadcast.isRemote()) {
                        if (shareInfo.length() > 0)
                            shareInfo += " ";
                        shareInfo += broadcast.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Share selected item if not already playing.
                    shareInfo = describeTrack(playlist.getCurrentItem());
                }

                if (shareInfo.length() == 0) {
                    shareInfo = getString(R.string.listening_to, AppInfo.getName(this, listHeaderColor));
                }

                Intent shareActionIntent = new Intent(Intent.ACTION_SEND);
                shareActionIntent.setType("text/plain");
                shareActionIntent.putExtra(Intent.EXTRA_TEXT, shareInfo);
                startActivity(shareActionIntent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {

                    // Send to service
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            // The position is saved before expanding so that refreshList can scroll back to it
            // once the new list arrives.
            case R.id.refresh:

                // Save list position and reload the playlist
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
        }
        if (handled) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio190689_activity_title);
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
        return parentChecker.isReachable(this, "material");
    }

    /**
     * When returning from the write-settings screen with permission now granted, the stored
     * request is re-run through requestRingtoneSet, which goes on to handle the storage
     * permission. Without the permission, the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case ACTION_REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestType != -1 && pendingRequestTrack != -1) {
                        requestRingtoneSet(pendingRequestType, pendingRequestTrack);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingRequestTrack = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Order matters: the controls and list must exist before saved state calls setTrackTitle and
     * before refreshList. Auto-play flags are set before any playlist load that could consume
     * them, and the playlist source is chosen last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean gettingTrackInfo = false;
        boolean skipPlaylistLoad = false;
        super.onCreate(savedInstanceState);

        // Get broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio190689_activity_title);

        // Inflate audio controls stub
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID lets the inflated view keep the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) stub.setVisibility(View.GONE);
        }

        // Set up playback item click listeners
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

        // Find recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter changes never change its own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get list header color
        if (listHeaderColor == -1) {
            listHeaderColor = AppInfo.getDefaultSourceId(this);
        }

        // Restore saved state
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SAVED_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(SAVED_LAST_BAD_HTML);
            pendingTrack = (AudioItem) savedInstanceState.getParcelable(SAVED_GETTING_TRACK_INFO);
            if (pendingTrack != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(SAVED_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVED_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVED_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVED_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVED_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVED_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVED_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(SAVED_STATUS_TEXT);
            if (statusText != null)
                setTrackTitle(statusText);
            refreshInProgress = savedInstanceState.getBoolean(SAVED_REFRESH_IN_PROGRESS);
            needsRefresh = savedInstanceState.getBoolean(SAVED_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(SAVED_PLAYLIST_IS_EXPANDABLE);
        }

        Intent launchIntent = getIntent();
        boolean launchedFromNotification = false;
        if (launchIntent != null) {
            // Only a fresh start reads AutoPlayTrack, so recreating the activity, as on rotation,
            // does not replay the track.
            autoPlayTrack = savedInstanceState == null ? launchIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            launchedFromNotification = launchIntent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play if this is the first time the activity is loaded and we're not relaunching from a notification
        autoPlayPending = (savedInstanceState == null) && !launchedFromNotification;

        // Check stored playlist
        boolean isBusy = Radio190689_PlaylistManager.isLoadingOrExpanding(this);
        if (isBusy) {
            skipPlaylistLoad = true;

            // Show progress indicator
            if (savedInstanceState == null) {
                // The chained assignment sets needsRefresh and playlistExpandable to the same
                // result.
                needsRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio190689_track_types, R.array.Radio190689_track_files);
            }
            if (Radio190689_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        if (!skipPlaylistLoad) {

            // Expandable lists are loaded from the file and arrive through
            // playlistManagerReceiver; otherwise the static list is built at once from the four
            // resource arrays and shown.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio190689_track_types, R.array.Radio190689_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                if (showingTrackInfo || gettingTrackInfo) {
                    // Just load the playlist. Don't bother checking dates.
                    loadPlaylistFromFile(0L);
                } else {
                    loadPlaylistFromFile(PLAYLIST_EXPIRY_MILLISECS);
                }
            } else {
                // Just use the static playlist
                Playlist.PlaylistExpander playlistBuilder =
                        new Playlist.PlaylistExpander(this);
                playlistBuilder.folder = "Radio190689/radio_playlist_2";
                Playlist.PlaylistExpander trackBuilder = playlistBuilder.addTracks(this, R.array.Radio190689_track_files, R.array.Radio190689_track_titles, R.array.Radio190689_track_descriptions, R.array.Radio190689_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getPlaybackMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();
                refreshList();
            }
        }

        // Make sure volume keys adjust music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Attach content ad
        AdHelper.loadContentAd(
                this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) lastRotation = display.getRotation();

        // The initial tint is taken from the theme; onToolbarSwatchReady may replace it later.
        applyToolbarColor(-1);
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog, so content is bound
     * in onPrepareDialog, not here. Dismissing the info dialog clears showingTrackInfo so that it
     * is not reopened after recreation. Cancelling the progress dialog cancels the fetch and
     * clears pendingTrack so that its result is not waited on.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        ProgressDialog progressDialog;
        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog dialog = new AlertDialog.Builder(this)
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
                return dialog;
            case DIALOG_REFRESHING:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_REFRESHING);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(dialogId);
        }
    }


    /**
     * Runs on every showDialog. For DIALOG_TRACK_INFO, it binds the fields, hiding each empty
     * section and using a fallback title. For DIALOG_REFRESHING, it starts the fetch for
     * pendingTrack: stream statistics for live streams, and tag reading from an asset descriptor
     * or a URL for files. Every branch ends in showTrackInfo or the listener, which swap the
     * progress dialog for the info dialog.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog d) {
        super.onPrepareDialog(dialogId, d);
        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        // Set title
                        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleText != null) {
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                titleText.setText(trackInfoTitle);
                            } else {
                                titleText.setText(getString(R.string.track_has_no_title));
                            }

                        }
                        // Set artist
                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                            if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                            if (artistText != null) {
                                artistText.setText(trackInfoArtist);
                                artistText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                            if (artistLine != null) artistLine.setVisibility(View.GONE);
                            if (artistText != null) artistText.setVisibility(View.GONE);
                        }
                        // Set album
                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                            if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                            if (albumText != null) {
                                albumText.setText(trackInfoAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                            if (albumLine != null) albumLine.setVisibility(View.GONE);
                            if (albumText != null) albumText.setVisibility(View.GONE);
                        }
                        // Set year
                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                            if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                            if (yearText != null) {
                                yearText.setText(trackInfoYear);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                            if (yearLine != null) yearLine.setVisibility(View.GONE);
                            if (yearText != null) yearText.setVisibility(View.GONE);
                        }
                        // Set Shoutcast stats
                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeading != null)
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                            if (shoutcastText != null) {
                                shoutcastText.setText(trackInfoShoutcast);
                                shoutcastText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                            if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                            if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                        }
                        // Set description
                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                            if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                            if (descriptionText != null) {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);

                                // Restore scroll position of description text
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
                            if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                            if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                            if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_REFRESHING:
                if (pendingTrack != null) {
                    final AudioItem track = pendingTrack;
                    if (track.type.isLiveStream()) {
                        boolean isNewBadHtml = isNewBadHtml(track.uri);

                        // Manually update download info
                        if (isNewBadHtml) {
                            // pendingTrack stays set while the download runs, so a save during the
                            // fetch records it.
                            pendingTrack = track;
                            Downloader task = new Downloader(new Downloader.DownloadListener() {
                                @Override
                                public void onResult(DownloadResult result) {
                                    // Show results
                                    showTrackInfo(track, result);
                                }
                            });
                            trackInfoTask = task;
                            // The download runs off the main thread; showTrackInfo posts its
                            // result back through uiHandler.
                            task.execute(new String[]{track.uri});
                        } else {
                            // Show track info without stream statistics
                            showTrackInfo(track, DownloadResult.empty());
                        }
                    } else {
                        pendingTrack = track;
                        TrackInfoListener mediaMetadataRetrieverCallback =
                        new TrackInfoListener() {
                            // Heard on the main thread. The dialog shows the title and
                            // description from the AudioItem and the retriever's tags.
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                trackInfoTask = null;
                                pendingTrack = null;
                                removeDialog(DIALOG_REFRESHING);
                                trackInfoTitle = track.title;
                                trackInfoShoutcast = "";
                                trackInfoArtist = info != null ? info.artist : "";
                                trackInfoAlbum = info != null ? info.album : "";
                                trackInfoYear = info != null ? info.year : "";
                                trackInfoDescription = track.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };
                        if (track.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(mediaMetadataRetrieverCallback);
                            trackInfoTask = task;
                                try {
                                    String filename = track.uri;
                                    // A playlist folder is prefixed to the asset name; for
                                    // example, folder "Radio190689/radio_playlist_2" and uri
                                    // "a.mp3" open "Radio190689/radio_playlist_2/a.mp3".
                                    String folder = playlist != null ? playlist.folder : null;
                                    if (folder != null && !"".equals(folder)) {
                                        filename = folder + "/" + filename;
                                    }
                                    AssetFileDescriptor afd = getAssets().openFd(filename);
                                    task.execute(new AssetFileDescriptor[]{afd});
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    trackInfoTask = null;
                                    pendingTrack = null;
                                    if (uiHandler != null) {
                                        uiHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(DIALOG_REFRESHING);
                                                showTrackInfo(track, DownloadResult.empty());

                                            }
                                        });
                                    }
                                }
                        }
                        else {
                            UrlMetadataTask task = new UrlMetadataTask(mediaMetadataRetrieverCallback);
                            trackInfoTask = task;
                            task.execute(new String[]{track.uri});
                        }
                    }
                }
                else {
                    // No track to fetch: the progress dialog is removed in a posted step, after
                    // the current show finishes.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_REFRESHING);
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
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Reloads the content ad into the same container that onCreate used.
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels any running fetch so that its callback does not show dialogs on a destroyed
        // activity; the service reference is dropped too.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saved on every pause, so the list reopens at the same row.
        saveListPosition();

        // Mark that retained instance has been retrieved
        retainingInstance = false;
    }

    /**
     * Request codes are the ACTION_* values used by requestRingtoneSet. A grant resumes with the
     * stored track index, a denial does nothing, and in all cases the pending request is cleared
     * afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case ACTION_RINGTONE_SET:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case ACTION_NOTIFICATION_SOUND_SET:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ACTION_ALARM_SOUND_SET:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingRequestTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists refresh. EXPANDED status re-expands; SAVED reloads with the
        // one-day limit, and if the manager answers PLAYLIST_NOT_LOADED the receiver expands
        // instead.
        if (playlistExpandable) {
            AdHelper.onActivityRestart();

            // May need to refresh the playlist
            PlaylistStatus playlistStatus = Radio190689_PlaylistManager.getStoredStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                // Check for expired list and refresh if needed
                loadPlaylistFromFile(PLAYLIST_EXPIRY_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the instance as retained; onPause clears the mark again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        super.onSaveInstanceState(outState);

        // Stored only when non-null, so a missing key means no fetch was running when onCreate
        // restores.
        if (pendingTrack != null)
            outState.putParcelable(SAVED_GETTING_TRACK_INFO, pendingTrack);
        outState.putString(SAVED_LAST_BAD_HTML, lastBadHtml);

        outState.putBoolean(SAVED_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog shows;
        // otherwise the last stored value is not written.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(SAVED_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        outState.putString(SAVED_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(SAVED_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(SAVED_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(SAVED_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(SAVED_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(SAVED_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(SAVED_REFRESH_IN_PROGRESS, refreshInProgress);
        outState.putBoolean(SAVED_NEED_REFRESH_ACTION, needsRefresh);
        outState.putBoolean(SAVED_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(SAVED_STATUS_TEXT, statusText);
    }

    /**
     * Binds AudioService with a START intent carrying player type 3, then registers the three
     * local receivers once each; onStop unregisters them and nulls their fields. updateNowPlaying
     * does nothing until the service is connected.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Get streaming preference
        streamType = PodcastPreferences.getStreamMode(this);

        // bindRequested blocks a second bind while one is still pending.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev665279.app677809.audio.action.START",
                    null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev665279.app677809.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev665279.app677809.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev665279.app677809.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev665279.app677809.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev665279.app677809.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev665279.app677809.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev665279.app677809.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Radio190689.SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev665279.app677809.Radio190689.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev665279.app677809.Radio190689.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev665279.app677809.Radio190689.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev665279.app677809.Radio190689.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev665279.app677809.Radio190689.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updateNowPlaying();
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds, unregisters the receivers, drops cached views
     * and stops blinking.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save current playlist state
        if (playlistExpandable && !Radio190689_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Detach from service
        if (serviceBound) {
            // Only the binding ends here; the service itself keeps running when it has been
            // started, and the audioService field keeps its reference.
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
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

        // Cached views are dropped so that the next lookups find them afresh.
        trackTitleView = null;
        seekBar = null;
        if (blinkTicker != null) {
            blinkTicker.stop();
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }

        // Remove progress indicator
        hideRefreshProgress();
    }

    /**
     * A background of -1 leaves the controls' color alone. The accent is passed through, where -1
     * makes applyToolbarColor derive its color from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int accentColor) {
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyToolbarColor(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Hands the current playlist to the manager through its static field and asks for it to be
     * saved to the playlist file; the PLAYLIST_SAVED reply needs no handling.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev665279.app677809.Radio190689.PlaylistManager.action.SAVE",
                null, this, Radio190689_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME", "Radio190689_playlist.json");
        Radio190689_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void showRefreshProgress() {
        // Without a menu item yet, remember to show progress once the menu is created
        boolean showWhenReady;
        if (refreshMenuItem != null) {
            RefreshIndicator.start(refreshMenuItem);
            showWhenReady = false;
        } else {
            showWhenReady = true;
        }
        // refreshInProgress stays true only when showing had to be deferred; a started indicator
        // leaves it false.
        refreshInProgress = showWhenReady;
    }

    /**
     * Also clears any deferred request, so a menu created later will not start the indicator.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            RefreshIndicator.stop(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * Returns early while the service plays another playlist. The title is set only when the view
     * reference was cleared, as by playTrack or onStop. The time shows the service position, or
     * "0:00" when it has no track or reports -1, and polling starts when it plays; the buttons
     * follow the playing state.
     */
    private void updateNowPlaying() {
        if (audioService != null) {
            if (!isPlayingPlaylist()) return;
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Each entry's group id is its action and its item id is the track index, which
     * onContextItemSelected reads back. Nothing is added for an invalid index, and the ringtone
     * entry also requires a phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {

        // Set context menu
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TYPE_MENU_CURRENT_TRACK, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && isPhoneCapable()) {
                menu.add(ACTION_RINGTONE_SET, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundAllowed) {
                menu.add(ACTION_NOTIFICATION_SOUND_SET, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundAllowed) {
                menu.add(ACTION_ALARM_SOUND_SET, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The group id selects the action and the item id is the playlist index set when the menu was
     * built; an id of -1 goes to the superclass. Handled groups return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        String shareInfo;
        Intent shareActionIntent = null;
        int menuTypeId = item.getGroupId();
        switch (menuTypeId) {

            case TYPE_MENU_CURRENT_TRACK:

                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        // The dialog's onPrepareDialog starts the fetch for pendingTrack, so
                        // pendingTrack must be set before showDialog.
                        pendingTrack = selectedItem;
                        showDialog(DIALOG_REFRESHING);
                    }
                }
                break;
            case ACTION_RINGTONE_SET:

                // Set ringtone if permitted
                if (ringtoneAllowed) {

                    // Check for write settings permission
                    if (canWriteSettings()) {
                        requestRingtoneSet(ACTION_RINGTONE_SET, trackIndex);
                    }
                    else {
                        requestWriteSettings(ACTION_RINGTONE_SET, trackIndex);
                    }
                }
                break;
            case ACTION_NOTIFICATION_SOUND_SET:

                // Set notification sound if permitted
                if (notificationSoundAllowed) {

                    // Check for write settings permission
                    if (canWriteSettings()) {
                        requestRingtoneSet(ACTION_NOTIFICATION_SOUND_SET, trackIndex);
                    }
                    else {
                        requestWriteSettings(ACTION_NOTIFICATION_SOUND_SET, trackIndex);
                    }
                }
                break;
            case ACTION_ALARM_SOUND_SET:

                // Set alarm sound if permitted
                if (alarmSoundAllowed) {

                    // Check for write settings permission
                    if (canWriteSettings()) {
                        requestRingtoneSet(ACTION_ALARM_SOUND_SET, trackIndex);
                    }
                    else {
                        requestWriteSettings(ACTION_ALARM_SOUND_SET, trackIndex);
                    }
                }
                break;
            case 4:

                // Share playlist item if permitted
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            shareInfo = describeTrack(audioItem);
                            if (shareInfo.length() == 0) {
                                shareInfo = getString(R.string.listening_to, AppInfo.getName(this, listHeaderColor));
                            }
                            shareActionIntent = new Intent(Intent.ACTION_SEND);
                            shareActionIntent.setType("text/plain");
                            shareActionIntent.putExtra(Intent.EXTRA_TEXT, shareInfo);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareActionIntent != null) {
                        startActivity(shareActionIntent);
                    }
                }
                break;

            // Downloads the item and plays it when done. A PendingIntent wraps a play intent
            // carrying the index, player type, playlist id, manager prefix, optional title and a
            // pending playlist-load intent. Request codes from RequestCodes.next keep these
            // PendingIntents distinct. A bound cache service gets the call directly; otherwise the
            // service is started with a DOWNLOAD intent.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int uniqueRequestCode = RequestCodes.next();
                        Playlist playlistCopy = playlist;
                        String title = audioItem.title;

                        // Create play intent
                        Intent playIntent = new Intent("com.mivorio.dev665279.app677809.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev665279.app677809.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYER_TYPE", 3);
                        if (playlistCopy != null) {
                            playIntent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYLIST_ID",
                                    playlistCopy.id);
                        }
                        playIntent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio190689_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev665279.app677809.extra.TITLE",
                                    title);
                        }

                        // Create load intent and pending load intent
                        Intent loadIntent = Radio190689_PlaylistManager.createLoadIntent(this, "Radio190689_playlist.json");
                        PendingIntent pendingLoadIntent =
                                PendingIntent.getService(this,
                                        RequestCodes.next(), loadIntent, 0);
                        playIntent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYLIST_LOAD_INTENT",
                                pendingLoadIntent);

                        PendingIntent autoplayIntent = PendingIntent.getService(this, uniqueRequestCode, playIntent, 0);
                        if (autoplayIntent != null) {

                            if (audioCacheService != null) {
                                audioCacheService.downloadAndAutoplay(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                // Start AudioCacheService to download the selected file
                                Intent startCacheIntent = new Intent("com.mivorio.dev665279.app677809.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                startCacheIntent.putExtra("com.mivorio.dev665279.app677809.extra.FROM_URI", audioItem.uri);
                                startCacheIntent.putExtra("com.mivorio.dev665279.app677809.extra.AUTOPLAY", true);
                                startCacheIntent.putExtra("com.mivorio.dev665279.app677809.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(startCacheIntent);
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
            // Queues a download without playback, directly or through a DOWNLOAD intent with
            // AUTOPLAY false. Live streams and items that cannot be downloaded are ignored.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            Intent startCacheIntent = new Intent("com.mivorio.dev665279.app677809.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            startCacheIntent.putExtra("com.mivorio.dev665279.app677809.extra.FROM_URI", audioItem.uri);
                            startCacheIntent.putExtra("com.mivorio.dev665279.app677809.extra.AUTOPLAY", false);
                            startService(startCacheIntent);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; without one, nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:

                // Track selected. Start at beginning or restart current track
                playTrack(trackIndex);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the picked row is the current index of the playlist the
            // service is playing.
            case 16:

                // Pause selected item if it is the current one
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:

                // Stop selected item if it is the current one
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Stops playback when the row is current, and resets the row's stored cache progress
            // to 0 when a cache service is bound; the list is redrawn when either happened.
            case 18:

                if (audioService != null && playlist != null) {
                    boolean stopRequested = false;

                    // Stop selected item if playing
                    boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean currentItem = currentPlaylist && playlist.isCurrentIndex(trackIndex);
                    if (currentItem) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            String filename = playlist.getUri(trackIndex);
                            audioCacheService.setProgress(filename, 0);
                        }
                        stopRequested = true;

                    } else if (audioCacheService != null) {

                        String filename = playlist.getUri(trackIndex);
                        audioCacheService.setProgress(filename, 0);
                        stopRequested = true;

                    }

                    if (stopRequested) {
                        // Tell list that selected item has been deleted
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Removes the item's cached file through the bound service, or through a DELETE intent
            // when unbound.
            case 19:

                // Delete track from local storage
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.removeFromCache(audioItem.uri);
                        }
                        else {
                            Intent clearAudioCacheIntent = new Intent("com.mivorio.dev665279.app677809.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            clearAudioCacheIntent.putExtra("com.mivorio.dev665279.app677809.extra.FROM_URI", audioItem.uri);
                            startService(clearAudioCacheIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Receives the manager's results. Loaded and expanded lists replace playlist, take the stored
     * repeat and shuffle modes, sync into the service and refresh the list. A failed load triggers
     * expansion. Errors stop the refresh indicator only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Get service action
            String action = intent.getAction();
            if ("com.mivorio.dev665279.app677809.Radio190689.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Only hand the playlist to the service if it has none or already plays this one
                boolean currentPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // A loaded playlist gets the stored modes, not those saved with it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getPlaybackMode();

                // Check for playlist stored in memory
                Playlist tempPlaylist =
                        Radio190689_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {

                    playlist = tempPlaylist;

                    // Set loop preferences
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Update current playlist in service
                    syncServicePlaylist(playlist);

                    // Update view
                    refreshList();

                    // Save loaded playlist
                    savePlaylist();

                    if (currentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    // Blink the time display if this playlist is paused
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTicker != null)
                            blinkTicker.start();
                    }
                }
            }
            else if ("com.mivorio.dev665279.app677809.Radio190689.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // Expand playlist if we couldn't load it
                expandPlaylist();
            }
            else if ("com.mivorio.dev665279.app677809.Radio190689.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Only hand the playlist to the service if it has none or already plays this one
                boolean currentPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getPlaybackMode();

                // Check for playlist stored in memory
                Playlist tempPlaylist =
                        Radio190689_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {

                    playlist = tempPlaylist;

                    // Set loop preferences
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Update current playlist in service
                    syncServicePlaylist(playlist);

                    // Update view
                    refreshList();

                    if (currentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshProgress();
            }
            else if ("com.mivorio.dev665279.app677809.Radio190689.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

                // Nothing to do
            }
            else if ("com.mivorio.dev665279.app677809.Radio190689.PlaylistManager.broadcast.ERROR".equals(action)) {

                String statusName = intent.getStringExtra(
                        "com.mivorio.dev665279.app677809.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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
     * Registered for the ringtone service's success and error broadcasts from onStart to onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Get service action; no further handling is done
            String action = intent.getAction();
            if ("com.mivorio.dev665279.app677809.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev665279.app677809.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reflects AudioService broadcasts in the controls. Every action is ignored while the service
     * plays another playlist. State changes also redraw the list so rows can show the current
     * state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Get service action
            String action = intent.getAction();

            // Check service playlist in case user has switched away from current list
            if (!isPlayingPlaylist()) return;

            if ("com.mivorio.dev665279.app677809.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev665279.app677809.extra.STATE");
                intent.getIntExtra("com.mivorio.dev665279.app677809.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the pause button early, stops blinking and resets the time,
                    // since no position exists yet.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTicker != null && timeCurrentView != null) {
                            blinkTicker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) { seekBar.setProgress(0); }
                        setTimeText("0:00");

                        break;
                    case Stopped:
                        // Stopped is the only place the seek bar is looked up, and it stays cached
                        // until onStop. The title is cleared unless it already shows the no_track
                        // placeholder.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) { seekBar.setProgress(0); }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (blinkTicker != null && timeCurrentView != null) {
                            blinkTicker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // Clear track title after playback ends
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:

                        // updateNowPlaying also restarts the once-a-second position polling.
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (blinkTicker != null && timeCurrentView != null) {
                            blinkTicker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:

                        // Paused makes the time blink until playback resumes or stops.
                        updatePlayPauseButtons(false);
                        if (blinkTicker != null) {
                            blinkTicker.start();
                        }
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) a.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev665279.app677809.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev665279.app677809.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev665279.app677809.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev665279.app677809.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev665279.app677809.extra.NOW_PLAYING_TEXT");
                // Empty text shows the placeholder. When the service is stopped and the title is
                // not the placeholder, the text is blanked instead, matching the Stopped branch.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    if (audioService != null &&
                            (audioService.getState() == AudioService.PlaybackState.Stopped &&
                                    statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev665279.app677809.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            }
            else if ("com.mivorio.dev665279.app677809.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev665279.app677809.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles each playlist item's cache entry with the cache settings and with playback, off
     * the main thread; everything is read through radio, which must be set before execute. Entries
     * are un-cached when retention is off or the file is gone, and promoted from DOWNLOADED when
     * both hold. onPostExecute redraws the list when anything changed and the task was not
     * cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        Radio190689 radio;

        @Override
        protected Boolean doInBackground(Void... params) {

            boolean updated = false;

            // Check status of all cache items
            if (radio.playlist != null && radio.audioCacheService != null) {

                // Make sure cache items reflect current state
                boolean retainInCache = CacheSettings.isCacheEnabled();
                boolean canDownload = CacheSettings.isDownloadAllowed();

                if (radio.audioService != null) {

                    // Determine the currently playing track
                    boolean isCurrentPlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    // For another playlist, the empty item is used, so no row counts as playing.
                    AudioItem currentlyPlayingItem = isCurrentPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();

                    // Now check all items in playlist
                    int listSize = radio.playlist.size();
                    // Checking isCancelled each iteration lets the cancel in onStop end the loop
                    // early.
                    for (int i = 0; i < listSize && !isCancelled(); i++) {

                        AudioItem audioItem = radio.playlist.getItem(i);
                        if (audioItem == null) continue;

                        String uri = audioItem.uri;
                        boolean currentlyPlayingTrack = audioItem.isSameAs(currentlyPlayingItem);

                        // Check each item in playlist
                        if (radio.audioCacheService.isInCache(uri)) {

                            // There is a previously cached item
                            CacheItem cacheItem = radio.audioCacheService.getCacheItem(uri);
                            if (cacheItem.cached) {

                                // Mark item to be removed if not to be retained in cache
                                // or if the file doesn't exist
                                if (!(retainInCache && radio.isCachedFileExisting(cacheItem.fileName))) {
                                    radio.audioCacheService.setCached(uri, false);
                                    updated = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                // Mark item to be retained if it exists
                                if (retainInCache && radio.isCachedFileExisting(cacheItem.fileName)) {
                                    radio.audioCacheService.setCached(uri, true);
                                }
                                else {
                                    radio.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }

                                updated = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;

                            // Resume queued downloads; mark items no longer playing as stopped
                            if (canDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    radio.audioCacheService.download(audioItem.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING)
                                    && (!isCurrentPlaylist || !currentlyPlayingTrack)) {
                                radio.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                updated = true;
                            }
                        }

                        // Reflect the playback state of the current item
                        if (isCurrentPlaylist && currentlyPlayingTrack) {
                            if (radio.audioService.isPlaying()) {
                                if (radio.audioService.isStreaming()) {
                                    radio.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    radio.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                }
                                updated = true;
                            } else if (radio.audioService.isPaused()) {
                                radio.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the retention check runs; entries that are neither
                    // cached nor DOWNLOADED are skipped.
                    int listSize = radio.playlist.size();
                    for (int i = 0; i < listSize && !isCancelled(); i++) {

                        AudioItem audioItem = radio.playlist.getItem(i);
                        if (audioItem == null) continue;

                        String uri = audioItem.uri;
                        if (radio.audioCacheService.isInCache(uri)) {
                            CacheItem cacheItem = radio.audioCacheService.getCacheItem(uri);
                            if (cacheItem.cached) {
                                if (retainInCache && radio.isCachedFileExisting(cacheItem.fileName)) {
                                    continue;
                                }
                                radio.audioCacheService.setCached(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (retainInCache && radio.isCachedFileExisting(cacheItem.fileName)) {
                                    radio.audioCacheService.setCached(uri, true);
                                } else {
                                    radio.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            updated = true;
                        }
                    }
                }
            }

            return updated;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean updated) {
            if (!isCancelled() && updated && radio.recyclerView != null) {
                RecyclerView.Adapter a = radio.recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Before API 23 (M) there is no runtime write-settings permission, so the answer is true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A device whose TelephonyManager reports PHONE_TYPE_NONE has no phone radio; a missing
     * TelephonyManager counts as capable.
     */
    private boolean isPhoneCapable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Routes control-bar taps. Play hands the playlist over and starts the current index, or 0
     * when no playlist is shown. Previous and next go to the service while it plays this list;
     * otherwise they move the local selection and redraw. Shuffle toggles the stored mode, and
     * repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each change with a toast.
     */
    @Override
    public void onClick(View v) {

        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {

                // Start playback from the appropriate item.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent startIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    startIntent.putExtra("com.mivorio.dev665279.app677809.extra.TRACK_INDEX", playlist != null ?
                            playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYER_TYPE", 3);
                    startService(startIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {

                    // Send to service
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {

                    // Send to service
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    // Send to service
                    Intent previousIntent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(previousIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.TrackAdvance.MANUAL);
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getPlaybackMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    setPlaybackMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaybackMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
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
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Negative positions are ignored; RecyclerView.NO_POSITION is -1.
     */
    @Override
    public final void onItemClick(int adapterPosition) {

        if (adapterPosition < 0) { return; }

        // Track selected. Start at beginning or restart current track
        playTrack(adapterPosition);

        getEventName();
        getActivityTitleForAnalytics();
    }
}
