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
import unnamed.TrackInfoTask;
import unnamed.UrlMetadataTask;

/**
 * Serves as click listener for the transport buttons and as the adapter's row click and context
 * menu listener, so onCreate and setupAdapter can pass this one object for all three roles.
 */
public class Radio190685 extends MivorioActivity implements View.OnClickListener,
        AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener {
    private static boolean loggingEnabled = true;
    /**
     * Static, so it is shared by every instance; isParentReachable asks it with this activity and
     * the "material" tag.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Last swatch color passed to onToolbarSwatchReady, also painted as the background of the
     * music controls bar.
     */
    private int toolbarColor;
    /**
     * Text last put in the title view by setTrackTitle. It is saved as StatusText, and it is
     * compared with the no_track string to decide whether a stop or an empty now-playing text
     * clears the title.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and nulled in onDestroy; null means no service reference yet, so
     * most uses check it before calling into the service.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * When null, the cache actions fall back to startService intents addressed to
     * AudioCacheService instead of calling the service directly.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop, so a sync never outlives the started state.
     */
    private Radio190685.CacheSyncTask cacheTask;
    /**
     * Inflated once in onCreateDialog for dialog 2, refilled in onPrepareDialog, and read in
     * onSaveInstanceState for the scroll offset of its description.
     */
    private View trackInfoView;
    /**
     * These track info fields hold the text of dialog 2 apart from its view, so
     * onSaveInstanceState can carry them across recreation and onPrepareDialog can rebuild the
     * dialog from them.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is non-null while the progress dialog (id 3) waits, and
     * it is saved as GettingTrackInfo so onCreate knows a fetch was underway.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata fetch; the progress dialog's cancel and onDestroy both cancel it and
     * clear it.
     */
    TrackInfoTask infoTask;
    /**
     * Volatile, so the main thread's isNewHtml check sees the latest value written from any
     * thread; it is restored from and saved under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe an expandable playlist. It decides whether the
     * playlist goes through the manager service in onCreate, onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate only for a fresh launch that did not come from a notification; it asks for
     * track 0 to start once a playlist and a service are both present.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item; null until onCreateOptionsMenu runs, and kept null when the refresh
     * action is removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers that the refresh spinner was asked to start before the menu item existed;
     * onCreateOptionsMenu replays the request. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; onCreate sets it when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be open; set by showTrackInfo and cleared by
     * the dialog's OK button or cancel.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheRequest serviceTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 until onCreate asks AppInfo for the default source id; the share actions use it to name
     * the app when there is nothing better to share.
     */
    int sourceId = -1;
    /**
     * The pending request code and track index together describe one ringtone request held across
     * the rationale dialog, the settings screen and the permission prompt; -1 in either means none
     * is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private StreamMode preferredMode = StreamMode.STREAM;
    /**
     * Created lazily by showToast and then reused for every message.
     */
    private Toast toast = null;
    private int themeColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBound is true between onServiceConnected and onStop or a disconnect. serviceBinding
     * marks a bind in flight, so onStart does not bind twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate the ringtone, notification, alarm and share entries both when the context
     * menu is built and when an entry is handled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * Phase of the pause blink: false means the next tick hides the time label, true means it
     * shows it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it from showTrackInfo
     * and onPrepareDialog touch views on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the AutoPlayTrack extra of a fresh launch; -1 means none. It is consumed
     * once by setupAdapter or onServiceConnected.
     */
    private int autoPlayTrack = -1;
    /**
     * Receives the AudioService binding that onStart and playTrack ask for, and on connect
     * reconciles this screen's playlist with the service's and starts any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The LocalBinder carries a reference to the service object; the null checks that
            // follow allow get to yield nothing.
            Radio190685.this.audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
            Radio190685.this.serviceBound = true;
            // Refreshes the title, time and buttons first, so the controls are right even when no
            // auto-play follows.
            Radio190685.this.updateNowPlaying();
            // A service already paused on this playlist resumes the blinking time label that
            // onStop stopped.
            if (Radio190685.this.audioService != null && Radio190685.this.isPlayingPlaylist()
                    && Radio190685.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Radio190685.this.startTimeBlink();
            }
            // Reconciliation needs both a local playlist and a service; with no local playlist
            // yet, PlaylistManagerReceiver does this work once the playlist arrives.
            if (Radio190685.this.playlist != null && Radio190685.this.audioService != null) {
                Playlist servicePlaylist = Radio190685.this.audioService.getPlaylist();
                // A non-empty service playlist that matches this one replaces the local object, so
                // the screen and the service share one current index and state. A non-matching one
                // is left alone, so a list the service is already playing is not taken over.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Radio190685.this.playlist.isSameAs(servicePlaylist)) {
                        Radio190685.this.playlist = servicePlaylist;
                        Radio190685.this.audioService.playerType = 3;
                        Radio190685.this.audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) Radio190685.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // An empty or missing service playlist is simply given this screen's playlist,
                    // with auto-play turned off so it starts only on request.
                    Radio190685.this.audioService.setPlaylist(Radio190685.this.playlist);
                    Radio190685.this.audioService.playerType = 3;
                    Radio190685.this.audioService.setAutoPlay(false);
                }

                // An explicit track from the launching intent wins over the plain auto-play of
                // track 0. Returning here still clears both flags, so the start happens only once.
                // As in setupAdapter, playback starts only if the service is stopped, or paused on
                // a different playlist.
                boolean canStart = Radio190685.this.audioService.isStopped() || Radio190685.this.audioService.isPaused()
                        && !Radio190685.this.playlist.isSameAs(Radio190685.this.audioService.getPlaylist());
                // Example: launched with AutoPlayTrack 5 while the service is stopped,
                // playTrack(5) runs and track 0 is never started.
                if (Radio190685.this.autoPlayTrack >= 0) {
                    if (canStart) {
                        Radio190685.this.playTrack(Radio190685.this.autoPlayTrack);
                    }
                    Radio190685.this.autoPlayTrack = -1;
                    Radio190685.this.autoPlayPending = false;
                    return;
                }
                // Reached only when no explicit track was requested; the flag is cleared even when
                // canStart is false, so a later connection does not retry.
                if (Radio190685.this.autoPlayPending) {
                    if (canStart) {
                        Radio190685.this.playTrack(0);
                    }
                    Radio190685.this.autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            Radio190685.this.serviceBound = false;
        }
    };
    /**
     * Receives an AudioCacheService binding; once connected, cache actions call the service
     * directly instead of sending intents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Radio190685.this.cacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
            Radio190685.this.cacheBound = true;
            // The shared audio_cache.dat is made the current cache before this screen's own cache
            // file is merged into it, so the merge has a target.
            Radio190685.this.cacheService.setCurrentCache("audio_cache.dat");
            Radio190685.this.cacheService.mergeCache("Radio190685_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio190685.this.cacheBound = false;
            Radio190685.this.serviceTask = null;
        }
    };
    // Toggles the elapsed time label on and off while playback is paused.
    private Blinker blinkHelper = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Does nothing until setCurrentTime or updateNowPlaying has looked up the time label.
            if (Radio190685.this.currentTimeView != null) {
                // The label is set from the flag and the flag is flipped afterwards, so the first
                // tick hides the label and later ticks alternate.
                if (Radio190685.this.blinkVisible) {
                    Radio190685.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Radio190685.this.currentTimeView.setVisibility(View.INVISIBLE);
                }

                Radio190685.this.blinkVisible = !Radio190685.this.blinkVisible;
            }
        }
    });
    /**
     * Updates the seek bar and time label from the service's position, then posts itself again
     * 1000 ms later while the service is still playing, so the loop ends on its own when playback
     * stops or pauses.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio190685.this.audioService != null) {
                int position;
                if (Radio190685.this.seekBar != null) {
                    position = Radio190685.this.audioService.getPosition();
                    // Position -1 means the service has no position; the label then shows 0:00,
                    // while the seek bar still receives the -1.
                    if (position != -1) {
                        Radio190685.this.seekBar.setProgress(position);
                        Radio190685.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        Radio190685.this.seekBar.setProgress(position);
                        Radio190685.this.setCurrentTime("0:00");
                    }

                    // Reposts on the seek bar when it exists, and otherwise on the time label,
                    // since either view can carry the delayed runnable.
                    if (Radio190685.this.audioService.isPlaying()) {
                        Radio190685.this.seekBar.postDelayed(Radio190685.this.progressUpdater, 1000L);
                    }
                } else {
                    // Without a seek bar only the label is updated; this branch needs
                    // currentTimeView to be non-null for the repost below.
                    position = Radio190685.this.audioService.getPosition();
                    if (position != -1) {
                        Radio190685.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        Radio190685.this.setCurrentTime("0:00");
                    }

                    if (Radio190685.this.audioService.isPlaying()) {
                        Radio190685.this.currentTimeView.postDelayed(Radio190685.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item and wraps it in the listening_to string, so the result
     * holds that string's text even for a null item. Example: title "Song", artist "A", no album,
     * year "1999" gives "Song (A, 1999)"; album "B" with year "1999" and no artist gives "Song (B,
     * 1999)"; a year alone gives "Song (1999)".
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

                // The parentheses are added only when at least one detail is present, so a bare
                // title stays bare.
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
                        // Neither artist nor album: the year, which must be present to reach here,
                        // is the only detail.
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

                // Remote items get their uri appended after a space, e.g. "Song (A) " followed by
                // the uri; local items share only the title.
                if (item.isRemote()) {
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    text = title;
                }
            } else {
                // Without a title, the uri alone is shared when present; otherwise the text stays
                // empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // The only return, so the listening_to format is always applied, with the empty string
        // when nothing was found.
        return this.getString(R.string.listening_to, text);
    }

    /**
     * Saves the request so it can be finished after the rationale dialog or the system permission
     * prompt returns. Request codes 1, 2 and 3 stand for the RingtoneManager ringtone,
     * notification and alarm types, both here and in onRequestPermissionsResult.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        // Stored before any branch so the dialog callbacks and onRequestPermissionsResult can find
        // the request again after the activity regains control.
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // Writing the ringtone file needs external storage write access; only a missing grant
        // takes the dialog or prompt paths.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // A rationale is due when the user has refused before; the app's own confirm dialog
            // then explains before the system prompt is shown again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Any outcome but the positive button drops the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                                Radio190685.this.pendingRequestCode = -1;
                                Radio190685.this.pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored code rather than the parameter, which is the
                                // same value, as the permission request code, so
                                // onRequestPermissionsResult can map it back to the ringtone type.
                                ActivityCompat.requestPermissions(Radio190685.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio190685.this.pendingRequestCode);
                                break;
                            default:
                                Radio190685.this.pendingRequestCode = -1;
                                Radio190685.this.pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio190685.this.pendingRequestCode = -1;
                        Radio190685.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                // No rationale needed: the system prompt is shown directly, and its answer arrives
                // in onRequestPermissionsResult under the same code.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Already granted: the ringtone is set at once. Codes other than 1, 2 and 3 do
            // nothing.
            switch (requestCode) {
                case 1:
                    this.setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Cleared after acting so a later permission result cannot replay this request.
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist. The answer arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter triggers refreshPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev665279.app677809.Radio190685.PlaylistManager.action.LOAD", null, this, Radio190685_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME", "Radio190685_playlist.json");
        // onCreate passes 86400000 ms (24 hours) normally and 0 when track info is showing or
        // pending; onRestart always passes 86400000.
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Fills the track info dialog for a live stream from the download result and shows it. An
     * empty or null result still shows the item's title and description, with no listener
     * statistics.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        // The fetch is over once this runs, so the task and the pending item are cleared at once,
        // before the posted work.
        this.infoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            // The dialog work is posted to the main-thread handler because callers may report from
            // a background task.
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog (id 3) is removed first so only the info dialog remains.
                    Radio190685.this.removeDialog(3);
                    String shoutcastText;
                    // The result is compared by identity with DownloadResult.empty(), so only that
                    // shared empty object counts as no data.
                    if (result != null && result != DownloadResult.empty()) {
                        String separator = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            Radio190685.this.trackInfoTitle = item.title + separator + separator + result.getSongTitle();
                        } else {
                            Radio190685.this.trackInfoTitle = item.title;
                        }

                        // A non-zero status selects the online text. Each statistic then goes on
                        // its own line: current and unique listeners, peak, maximum and bitrate.
                        shoutcastText = Radio190685.this.getString(result.status != 0
                                        ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + separator
                                + Radio190685.this.getString(R.string.metadata_current_listeners,
                                        Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))
                                + separator
                                + Radio190685.this.getString(R.string.metadata_peak_listeners,
                                        Integer.valueOf(result.peakListeners))
                                + separator
                                + Radio190685.this.getString(R.string.metadata_max_listeners,
                                        Integer.valueOf(result.maxListeners))
                                + separator
                                + Radio190685.this.getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
                    } else {
                        Radio190685.this.trackInfoTitle = item.title;
                        shoutcastText = "";
                    }

                    // A stream result has no artist, album or year, so those fields are blanked
                    // and onPrepareDialog hides their sections.
                    Radio190685.this.trackInfoShoutcast = shoutcastText;
                    Radio190685.this.trackInfoArtist = "";
                    Radio190685.this.trackInfoAlbum = "";
                    Radio190685.this.trackInfoYear = "";
                    Radio190685.this.trackInfoDescription = item.description;
                    Radio190685.this.trackInfoScrollY = 0;
                    Radio190685.this.showingTrackInfo = true;
                    Radio190685.this.showDialog(2);
                    Radio190685.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the shuffle mode to the local playlist and to the service's playlist, which may be a
     * different object, then persists it under PLAYLIST_MODE so getPlaylistMode and later
     * playlists pick it up.
     */
    private void setShuffleMode(Playlist.PlaylistMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }

        // servicePlaylist stays null when no service is bound, and then only the local list and
        // the preferences change.
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        // commit writes synchronously, so the value is stored before getPlaylistMode or a later
        // click reads it.
        SharedPreferences preferences = this.getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Same pattern as setShuffleMode: the service, the local playlist and the REPEAT_MODE
     * preference all receive the mode. The message toast is skipped when null, as from the options
     * menu.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service is told through setRepeatMode rather than through its playlist's field.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        SharedPreferences preferences = this.getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument. Back or an
     * outside touch goes to the cancel listener instead, so callers must clear their pending state
     * in both.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows the pause button only when playing and the service holds this playlist; in every other
     * case the play button shows. Example: the service playing another list leaves play visible.
     */
    private void updateControls(boolean playing) {
        // Both buttons are looked up lazily, because onStop and others may leave them unset.
        boolean showPause = playing && this.isPlayingPlaylist();

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False without a cache service or a file name; otherwise checks that the cache service's path
     * for the name exists on disk.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0
                && new File(this.cacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for a non-null uri that differs from lastBadHtml. showTrackInfo and onPrepareDialog use
     * it to choose between a fresh stream fetch and showing the stream's info with an empty
     * result.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Shown when the app may not change system settings. The positive button opens the system
     * screen for this package under request code 50, and onActivityResult then continues with the
     * storage step.
     */
    private void requestSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Radio190685.this.pendingRequestCode = -1;
                        Radio190685.this.pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // The positive button keeps the pending request alive for
                        // onActivityResult; the other outcomes drop it.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev665279.app677809"));
                        // 50 is the code onActivityResult checks to resume the ringtone flow.
                        Radio190685.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Radio190685.this.pendingRequestCode = -1;
                        Radio190685.this.pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio190685.this.pendingRequestCode = -1;
                Radio190685.this.pendingTrackIndex = -1;
            }
        });
    }

    // Makes the service use the given playlist, keeping the service's current track selected in it.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. With a service but no service
        // playlist, the new one is simply handed over below.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Callers assign newPlaylist to this.playlist first, so this compares the
                // service's list with the new one. A match skips the index search, and the player
                // state is still copied.
                if (!servicePlaylist.matches((Object) this.playlist)) {
                    // A service list unrelated to this screen's playlist stops the sync here,
                    // leaving the service and its list untouched.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service's own current index is trusted only while it still points at the
                    // item the service is playing.
                    int index = servicePlaylist.getCurrentIndex();
                    // Otherwise the current item is searched in the new list, first as an item and
                    // then by uri. Example: the item moved from index 4 to 2 after expanding, so
                    // indexOf finds 2.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1, from no current item or no match, leaves the new list's
                    // current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes over the service's state, such as Paused, so UI that reads it
                // stays correct.
                newPlaylist.playerState = this.audioService.getState();
            }

            // The service is given the new list whether or not a current index was carried over.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * One Toast is reused, so a new message replaces the shown text instead of queueing behind it.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created empty on first use and then only retexted, so rapid messages
            // replace one another.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * A color of -1 means derive one: the contrast color of the toolbar theme's background, with
     * themeColor kept as it was if the theme attribute is absent. The accent is then computed from
     * that background and themeColor, and the transport views are tinted.
     */
    private void applyThemeColor(int color) {
        // onCreate passes -1, while onToolbarSwatchReady passes the swatch's text color.
        if (color == -1) {
            int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getContrastColor(ThemeUtils.getBackgroundColor(this, themeResId));
                this.themeColor = color;
            }
        } else {
            this.themeColor = color;
        }

        // The accent falls back to the theme color when the toolbar theme attribute cannot be
        // resolved.
        this.accentColor = this.themeColor;
        // The attribute is resolved again here because the explicit color path skipped the first
        // lookup.
        int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.getBackgroundColor(this, themeResId), this.themeColor);
        }

        // SRC_IN makes each icon take the theme color in its own shape.
        ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.themeColor);
        }

        TextView timeView = (TextView) this.findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.themeColor);
        }

        ImageView stopView = (ImageView) this.findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: storage mounted, playlist present, valid index, not a live stream, and
     * a phone radio for the ringtone type. Only then is SetRingtoneService started with the item,
     * folder and type.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (isStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                } else {
                    item = null;
                }

                if (item != null) {
                    // Live streams have no file to copy, so they are refused with the type's name
                    // in the message.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!this.hasCellular() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The service receives the item, its asset folder and the RingtoneManager
                        // type; SetRingtoneService answers with RINGTONE_SET or ERROR, which
                        // SetRingtoneReceiver hears.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev665279.app677809.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev665279.app677809.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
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
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the time label lazily and quietly does nothing while it is missing from the layout.
     */
    private void setCurrentTime(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Selects the track locally, then asks the service to play it with the play action and the
     * TRACK_INDEX extra. The item comes from the adapter, so the recycler view must exist, and
     * without an adapter row or a service only the local index changes.
     */
    private void playTrack(int trackIndex) {
        // The index is set before the service is given the list, so the service sees the chosen
        // track as current.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        } else {
            item = null;
        }

        // Auto-play is turned off so the service plays just the requested index.
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            // startService delivers the play command even while the bind below is still pending.
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev665279.app677809.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // Clearing the cached title view makes updateNowPlaying look it up again and rewrite
            // the title, which it skips while the view is cached.
            this.trackTitleView = null;
            // When not yet bound, binds with the same intent and onServiceConnected refreshes the
            // screen; otherwise it is refreshed now.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateNowPlaying();
            }
        }
    }

    /**
     * statusText is stored even when the view is missing, so the title survives into
     * onSaveInstanceState and onCreate.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    // The stored mode; repeat is off until one is stored.
    private Playlist.RepeatMode getDefaultRepeatMode() {
        // Enum.valueOf throws IllegalArgumentException if the stored name matches no RepeatMode.
        return Playlist.RepeatMode.valueOf(this.getPlayerPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    /**
     * Only the RingtoneManager ringtone, notification and alarm types are valid; any other throws.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameResId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return this.getString(nameResId);
    }

    /**
     * Yields "radio_event"; the callers discard the value.
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager. An empty expander-built
     * playlist with the folder, the stored shuffle mode and this class's name as id becomes the
     * manager's current playlist, then EXPAND is started. The answer is PLAYLIST_EXPANDED or
     * ERROR.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.mivorio.dev665279.app677809.Radio190685.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio190685_PlaylistManager.class);
        // Repeat OFF here is provisional; PlaylistManagerReceiver applies the stored repeat mode
        // when the expanded list arrives.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio190685/radio_playlist_12";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        // The manager reads this playlist as the target of the expansion, so it must be set before
        // startService.
        Radio190685_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILES_RES_ID", R.array.Radio190685_track_files);
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio190685_track_titles);
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio190685_track_descriptions);
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio190685_track_types);
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME", "Radio190685_playlist.json");
        // The manager is told to save the expanded list itself, which is why the EXPANDED handler
        // does not call savePlaylist.
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The spinner stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
        this.startRefreshSpinner();
    }

    /**
     * Attaches the current playlist to the list: the adapter is created on first use and later
     * only given the new playlist, which keeps its state. The saved scroll position is reapplied,
     * and then any pending auto-play is started.
     */
    private void setupAdapter() {
        if (this.recyclerView == null) {
            return;
        }

        // The adapter is built with this activity as its context, click listener and context menu
        // listener, and with the radio row layout.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio190685));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        // The scroll is restored after the adapter has its rows, so the saved index can be
        // reached.
        this.restoreScrollPosition();
        // Without a service, both auto-play flags stay set for onServiceConnected.
        if (this.playlist != null && this.audioService != null) {
            boolean samePlaylist;
            // An explicit track wins. Example: the service paused on this same list is left alone,
            // while paused on another list it switches to the requested track.
            if (this.autoPlayTrack >= 0) {
                samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
            } else if (this.autoPlayPending) {
                // Plain auto-play of track 0 follows the same stopped-or-paused-elsewhere rule.
                samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }
            } else {
                // Nothing pending: returns without touching autoPlayPending.
                return;
            }

            // Cleared whether or not playback started, so auto-play is tried only once.
            this.autoPlayPending = false;
        }
    }

    /**
     * A fixed file name, not tied to this activity, unlike getPreferences used for the list
     * position.
     */
    private SharedPreferences getPlayerPreferences() {
        return this.getSharedPreferences("com.mivorio.dev665279.app677809.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored PLAYLIST_MODE wins. Without one, the local playlist's mode is used, then the
     * service's, and finally SEQUENTIAL. A stored name that matches no enum constant makes valueOf
     * throw.
     */
    private Playlist.PlaylistMode getPlaylistMode() {
        SharedPreferences prefs = this.getPlayerPreferences();
        // contains is checked first, so the null default is never passed to valueOf.
        Playlist.PlaylistMode mode = prefs.contains("PLAYLIST_MODE") ? Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", null)) : null;
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getPlaylistMode();
            } else {
                mode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * listIndex defaults to 0, so the first visit shows the top of the list.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // The key is written by saveListState in onPause and before a refresh.
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * The first fully visible row is stored, with NO_POSITION (none visible) stored as 0, together
     * with the player state and the current track.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }

            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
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
     * The label is forced visible after stopping, so it is not left hidden mid-blink. Nothing
     * happens before the label has been looked up.
     */
    private void stopTimeBlink() {
        if (this.blinkHelper != null && this.currentTimeView != null) {
            this.blinkHelper.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only when the service's playlist is the same as this screen's; the transport and
     * broadcast handling use it to ignore another screen's playback.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Before Android M no runtime grant exists for system settings, so the check passes.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Returns the seek bar and time label to the start, looking the seek bar up if onStop cleared
     * it.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }

        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTime("0:00");
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasCellular() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Compares with the literal value of Environment.MEDIA_MOUNTED; read-only media does not
     * count.
     */
    private static boolean isStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Spins the refresh icon now if the menu item exists, or else records the request for
     * onCreateOptionsMenu to replay.
     */
    private void startRefreshSpinner() {
        boolean startLater;
        if (this.refreshItem != null) {
            RefreshIndicator.start(this.refreshItem);
            startLater = false;
        } else {
            startLater = true;
        }

        // Reset to false once the spinner starts, so a menu rebuild does not start it twice.
        this.startProgressWhenReady = startLater;
    }

    /**
     * Also clears the deferred flag, so a later menu build does not restart a finished refresh.
     */
    private void stopRefreshSpinner() {
        if (this.refreshItem != null) {
            RefreshIndicator.stop(this.refreshItem);
        }

        this.startProgressWhenReady = false;
    }

    private void startTimeBlink() {
        if (this.blinkHelper != null) {
            this.blinkHelper.start();
        }
    }

    /**
     * Syncs the title, time label and buttons with the service, but only for this screen's
     * playlist.
     */
    private void updateNowPlaying() {
        if (this.audioService != null && this.isPlayingPlaylist()) {
            // Without a current track only the time resets; the title is left as it is.
            if (this.audioService.hasCurrentTrack()) {
                // The title is written only when no title view is cached yet; playTrack and onStop
                // clear the cache to force a fresh write.
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                int position = this.audioService.getPosition();
                this.setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");
                // Starts the one-second progress loop when the service is playing and the label
                // exists to post on.
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.setCurrentTime("0:00");
            }

            // Runs even without a current track, so a stopped service shows the play button.
            this.updateControls(this.audioService.isPlaying());
        }
    }

    /**
     * Hands the local playlist to the manager as its current one and asks it to save to the JSON
     * file; the manager reports back with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev665279.app677809.Radio190685.PlaylistManager.action.SAVE", null, this, Radio190685_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME", "Radio190685_playlist.json");
        // Set before startService so the manager saves this list and not an older one.
        Radio190685_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * A row tap plays that row.
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        this.playTrack(position);
        getAnalyticsEvent();
        this.getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item; otherwise a generic header
                // is shown.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio, matching the check in setRingtone.
            if (this.ringtoneAllowed && this.hasCellular()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio190685_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static checker with the "material" tag.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Resumes the ringtone flow after the system write-settings screen returns. With the grant, it
     * goes on to the storage permission step using the saved request; without it, the request is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code requestSettingsPermission starts the settings screen with; every result
        // still reaches super.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                // Both pending values must still be set; a cleared request is not revived.
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.requestStoragePermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons and the shuffle and repeat indicators; a null view or an
     * unknown id does nothing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands the local list to the service and starts the current index, or index
                // 0 when there is no local playlist.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // A playlist with no current index passes -1 here, and what happens next is
                    // the service's decision.
                    intent.putExtra("com.mivorio.dev665279.app677809.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    getAnalyticsEvent();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist, prev and next are sent to the service;
                // otherwise only the local current index moves and the rows are redrawn.
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    // Moving locally does not start playback; play then starts the newly selected
                    // track.
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.TrackAdvance.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles against the effective mode from getPlaylistMode: SEQUENTIAL
                // turns shuffle on, and any other mode turns it off.
                if (this.getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.PlaylistMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles through the stored mode. Example: OFF becomes ONE_TRACK, then
                // ALL_TRACKS, then OFF again, with a toast at each step.
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handles the context menu entries by group id and uses the item id as the row position.
     * Entries with item id -1 and unknown groups go to super, and every handled group returns
     * true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // An item id of -1 cannot be a row position, so such items are left to super.
        if (itemId != -1) {
            int groupId = menuItem.getGroupId();
            // Group 6 only records the item and opens the progress dialog; onPrepareDialog for id
            // 3 starts the actual fetch.
            if (groupId == 6) {
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.trackInfoItem = item;
                        // removeDialog in showTrackInfo and in the cancel paths makes the next
                        // showDialog(3) run onPrepareDialog again for the new item.
                        this.showDialog(3);
                    }
                }
            } else {
                switch (groupId) {
                    case 1:
                        if (this.ringtoneAllowed) {
                            // When settings cannot be written, the settings screen comes first and
                            // onActivityResult then reaches the storage step. The flag is checked
                            // again here because the entry was added only when it was set.
                            if (this.canWriteSettings()) {
                                this.requestStoragePermission(1, itemId);
                            } else {
                                this.requestSettingsPermission(1, itemId);
                            }
                        }
                        break;
                    case 2:
                        if (this.notificationAllowed) {
                            if (this.canWriteSettings()) {
                                this.requestStoragePermission(2, itemId);
                            } else {
                                this.requestSettingsPermission(2, itemId);
                            }
                        }
                        break;
                    case 3:
                        if (this.alarmAllowed) {
                            if (this.canWriteSettings()) {
                                this.requestStoragePermission(3, itemId);
                            } else {
                                this.requestSettingsPermission(3, itemId);
                            }
                        }
                        break;
                    case 4:
                        if (this.shareAllowed) {
                            // The share intent is built only for an existing item; the error
                            // toasts cover a missing item or playlist.
                            Intent shareIntent = null;
                            if (this.playlist != null) {
                                AudioItem item = this.playlist.getItem(itemId);
                                if (item != null) {
                                    // describeItem always wraps its text in listening_to, so the
                                    // app-name fallback below applies only when that result comes
                                    // back empty.
                                    String text = this.describeItem(item);
                                    if (text.length() == 0) {
                                        text = this.getString(R.string.listening_to, AppInfo.getName(this, this.sourceId));
                                    }

                                    shareIntent = new Intent("android.intent.action.SEND");
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra("android.intent.extra.TEXT", text);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if (shareIntent != null) {
                                this.startActivity(shareIntent);
                            }
                        }
                        break;
                    default:
                        Intent intent;
                        switch (groupId) {
                            // Group 11 downloads the item and then plays it. Live streams and
                            // items that cannot be downloaded are skipped without a message.
                            case 11:
                                if (this.playlist != null) {
                                    AudioItem item = this.playlist.getItem(itemId);
                                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                                        // Two separate codes from RequestCodes.next are used,
                                        // since a PendingIntent's identity includes its request
                                        // code and sharing one code could replace the earlier
                                        // PendingIntent.
                                        int requestCode = RequestCodes.next();
                                        Playlist currentPlaylist = this.playlist;
                                        String title = item.title;
                                        Intent playIntent = new Intent("com.mivorio.dev665279.app677809.audio.action.PLAY", null, this, AudioService.class);
                                        playIntent.putExtra("com.mivorio.dev665279.app677809.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYER_TYPE", 3);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYLIST_ID", currentPlaylist.id);
                                        }

                                        playIntent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYLIST_MANAGER_PREFIX", Radio190685_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.mivorio.dev665279.app677809.extra.TITLE", title);
                                        }

                                        Intent loadIntent = Radio190685_PlaylistManager.createLoadIntent(this, "Radio190685_playlist.json");
                                        // The wrapped load intent lets the play request reload
                                        // this screen's JSON playlist when it fires later.
                                        playIntent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                        // A PendingIntent the cache service can fire when the
                                        // download ends, to start playback of this track.
                                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (autoplayIntent != null) {
                                            // The bound service is called directly; otherwise the
                                            // same request goes out as a DOWNLOAD intent with
                                            // AUTOPLAY true and the PendingIntent attached.
                                            if (this.cacheService != null) {
                                                this.cacheService.downloadAndAutoplay(item.uri, false, true, autoplayIntent);
                                            } else {
                                                intent = new Intent("com.mivorio.dev665279.app677809.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                                intent.putExtra("com.mivorio.dev665279.app677809.extra.FROM_URI", item.uri);
                                                intent.putExtra("com.mivorio.dev665279.app677809.extra.AUTOPLAY", true);
                                                intent.putExtra("com.mivorio.dev665279.app677809.extra.AUTOPLAY_INTENT", autoplayIntent);
                                                this.startService(intent);
                                            }

                                            getAnalyticsEvent();
                                            this.getActivityTitleForAnalytics();
                                        } else {
                                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                                break;
                            // Group 12 downloads without playing, under the same downloadable,
                            // non-live rule as group 11.
                            case 12:
                                if (this.playlist != null) {
                                    AudioItem item = this.playlist.getItem(itemId);
                                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                                        if (this.cacheService == null) {
                                            intent = new Intent("com.mivorio.dev665279.app677809.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra("com.mivorio.dev665279.app677809.extra.FROM_URI", item.uri);
                                            intent.putExtra("com.mivorio.dev665279.app677809.extra.AUTOPLAY", false);
                                            this.startService(intent);
                                        } else {
                                            this.cacheService.download(item.uri);
                                        }
                                    }
                                }
                                break;
                            // Cancelling needs the bound cache service; without it the entry does
                            // nothing.
                            case 13:
                                if (this.playlist != null && this.cacheService != null) {
                                    AudioItem item = this.playlist.getItem(itemId);
                                    if (item != null) {
                                        this.cacheService.cancelDownload(item.uri);
                                    }
                                }
                                break;
                            // Groups 14 and 15 both play the row.
                            case 14:
                            case 15:
                                this.playTrack(itemId);
                                getAnalyticsEvent();
                                this.getActivityTitleForAnalytics();
                                break;
                            // Pause and stop act only when the row is the service's current track
                            // on this same playlist, so other rows cannot pause unrelated
                            // playback.
                            case 16:
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.playerType = 3;
                                    this.audioService.setAutoPlay(false);
                                    intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                                    this.startService(intent);
                                }
                                break;
                            case 17:
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.playerType = 3;
                                    this.audioService.setAutoPlay(false);
                                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                                    this.startService(intent);
                                }
                                break;
                            // Group 18 resets the saved progress of the row's uri to 0. If the row
                            // is currently playing, playback stops first.
                            case 18:
                                if (this.audioService != null && this.playlist != null) {
                                    boolean changed = false;
                                    // The current track stops even without a cache service and
                                    // still counts as a change; other rows change only when a
                                    // cache service can reset them.
                                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                        this.audioService.playerType = 3;
                                        this.audioService.setAutoPlay(false);
                                        this.audioService.stopPlayback();
                                        if (this.cacheService != null) {
                                            this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                                        }

                                        changed = true;
                                    } else if (this.cacheService != null) {
                                        this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                                        changed = true;
                                    }

                                    // Rows are redrawn only after a reset, so their cache state
                                    // shows.
                                    if (changed) {
                                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                }
                                break;
                            // Group 19 removes the row's file from the cache, through the bound
                            // service or else through a DELETE intent.
                            case 19:
                                if (this.playlist != null) {
                                    AudioItem item = this.playlist.getItem(itemId);
                                    if (item != null) {
                                        if (this.cacheService == null) {
                                            intent = new Intent("com.mivorio.dev665279.app677809.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra("com.mivorio.dev665279.app677809.extra.FROM_URI", item.uri);
                                            this.startService(intent);
                                        } else {
                                            this.cacheService.removeFromCache(item.uri);
                                        }
                                    }
                                }
                                break;
                            // Any other group falls through to super, which decides the return
                            // value.
                            default:
                                return super.onContextItemSelected(menuItem);
                        }
                }
            }

            return true;
        } else {
            return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * Sets up views, restores saved state, reads the launch intent and then picks a playlist
     * source. The steps are ordered so auto-play flags and the expandable flag exist before
     * loadPlaylist or setupAdapter can use them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed before onStart registers the local receivers.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio190685_activity_title);
        // The controls stub is inflated with the radio controls layout, so the play, pause and
        // stop lookups below find their views.
        ViewStub controlsStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID lets the inflated controls keep the id their layout root already has.
            controlsStub.setInflatedId(View.NO_ID);
            // A null inflation result hides the stub rather than leaving empty space.
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Each button is wired only if the layout has it; a missing one is skipped.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }

        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        // The recycler view is required here, and later code calls into it without a null check.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip relayout of itself when rows change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // sourceId starts at -1 on a new instance, so the default is always fetched here.
        if (this.sourceId == -1) {
            this.sourceId = AppInfo.getDefaultSourceId(this);
        }

        boolean trackInfoPending;
        // trackInfoPending is true when the info dialog was open or a fetch was waiting; it later
        // chooses the load age.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved item means the progress dialog was up, which counts as pending even if the
            // dialog flag was false.
            if (this.trackInfoItem != null) {
                trackInfoPending = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The restored title is written back to the view at once.
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            // The spinner and refresh flags come back so onCreateOptionsMenu rebuilds the same
            // menu state.
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // A null intent leaves autoPlayTrack at -1 and counts as not from a notification.
        Intent intent = this.getIntent();
        boolean fromNotification;
        if (intent != null) {
            // Read only on a fresh launch, so recreation after rotation does not restart the
            // track.
            this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }

        // Example: the first launch from a launcher sets it, while a relaunch from the playback
        // notification or a recreation does not.
        this.autoPlayPending = savedInstanceState == null && !fromNotification;
        // When the manager is idle, the playlist is built here: an expandable list is loaded
        // asynchronously, and a fixed list is built from the arrays and shown at once.
        if (!Radio190685_PlaylistManager.isLoadingOrExpanding(this)) {
            // The arrays' track types and files decide expandability.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio190685_track_types, R.array.Radio190685_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Max age 0 is passed while track info is shown or pending, and 86400000 ms (24
                // hours) otherwise.
                this.loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // A fixed playlist is built synchronously from the four arrays, so setupAdapter
                // can run right away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio190685/radio_playlist_12";
                // Repeat OFF is only the starting value; clicks and the receivers apply the stored
                // modes later.
                Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Radio190685_track_files,
                        R.array.Radio190685_track_titles, R.array.Radio190685_track_descriptions,
                        R.array.Radio190685_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = this.getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.id = this.getClass().getName();
                // The class name serves as the playlist id, which isSameAs comparisons elsewhere
                // can rely on.
                this.playlist = loaded.build();
                // With the service already bound, setupAdapter may start auto-play here; otherwise
                // onServiceConnected does.
                this.setupAdapter();
            }
        } else {
            // The manager is already working, so its broadcast will bring the playlist. On a fresh
            // launch the flags are recomputed, while a recreation keeps its saved values.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio190685_track_types, R.array.Radio190685_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // An expansion in progress shows the spinner, deferred if the menu is not built yet.
            if (Radio190685_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpinner();
            }
        }

        // The hardware volume keys change media volume while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The content ad is loaded once here and again from onDelayedAdLoad.
        AdHelper.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // Casts the window service and reads the rotation of the default display.
        Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 derives the control colors from the toolbar theme until onToolbarSwatchReady supplies
        // a swatch.
        this.applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach
                // its children.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // The OK button and cancel both clear the flag, so a recreation does not
                        // reopen the dialog.
                        Radio190685.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio190685.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                // Indeterminate, since the fetch reports no progress.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the fetch, forgets the item and
                        // removes the dialog, so the next request builds it afresh. Nothing
                        // happens when no task is set.
                        if (Radio190685.this.infoTask != null) {
                            Radio190685.this.infoTask.cancel(true);
                            Radio190685.this.infoTask = null;
                            Radio190685.this.trackInfoItem = null;
                            Radio190685.this.removeDialog(3);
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When share is not shown it is removed instead.
        if (this.showShareAction) {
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

        // The refresh item is stored so spinner calls can find it; removing it sets the field to
        // null and makes startRefreshSpinner defer.
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            // Replays a spinner start that came before the menu existed.
            if (this.startProgressWhenReady) {
                this.startRefreshSpinner();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }

        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                // The current-track action only reports that there is none.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved first so the refreshed list reopens at the same row.
                this.saveListState();
                this.refreshPlaylist();
                getAnalyticsEvent();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share:
                // The share text prefers the service's current track, falls back to the local
                // current item, and finally to the app name.
                String text = "";
                // Example: now-playing text "T" with a remote current item whose uri is U gives
                // listening_to of "T", a space, then U.
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }

                    // A remote item's uri is appended even when the title text was empty.
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }

                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.describeItem(this.playlist.getCurrentItem());
                }

                // Empty text falls back to listening_to with the app's name for sourceId.
                String shareText = text.length() == 0
                        ? this.getString(R.string.listening_to, AppInfo.getName(this, this.sourceId)) : text;
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                // Stop goes to the service as an intent; without a service the item is still
                // marked handled.
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
        }

        // Unhandled or half-handled items still reach the base class.
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Runs before retainingInstance is reset.
        this.saveListState();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Only an open dialog with an inflated view is filled; otherwise the dialog keeps its
            // previous contents.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
                            ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }

                // Each section's heading, divider and text are shown or hidden together; artist,
                // album and year are blank for streams, so they hide.
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // An empty or null artist hides all three of its views.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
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

                // The same visibility rule repeats for album, year, listener statistics and
                // description.
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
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

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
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

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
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

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The description section also restores the saved scroll offset.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after layout, when the content height is
                            // known.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio190685.this.trackInfoScrollY);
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
        } else if (id == 3) {
            // With no item a NoTrackInfoRunnable is posted instead.
            AudioItem item = this.trackInfoItem;
            if (item != null) {
                // Live streams go through Downloader for stream statistics, unless their uri is
                // the last one recorded as bad.
                if (item.type.isLiveStream()) {
                    // Reaching a known-bad uri shows the dialog with an empty result, which shows
                    // the title and description only.
                    if (this.isNewHtml(item.uri)) {
                        this.trackInfoItem = item;
                        StreamInfoListener streamListener = new StreamInfoListener(this, item);
                        Downloader downloader = new Downloader(streamListener);
                        this.infoTask = downloader;
                        downloader.execute(new String[]{item.uri});
                    } else {
                        // The empty result makes showTrackInfo skip the statistics lines.
                        this.showTrackInfo(item, DownloadResult.empty());
                    }
                    return;
                }

                // Other items read tags, from the packaged assets for asset items and from the uri
                // otherwise.
                this.trackInfoItem = item;
                TagInfoListener tagListener = new TagInfoListener(this, item);
                // Assets are read through a file descriptor opened from the APK's assets.
                if (item.isAsset()) {
                    AssetMetadataTask assetReader = new AssetMetadataTask(tagListener);
                    this.infoTask = assetReader;
                    try {
                        String uri = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // The playlist folder is prefixed when set. Example: folder
                        // "Radio190685/radio_playlist_12" and uri "a.mp3" open
                        // "Radio190685/radio_playlist_12/a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        // openFd throws IOException when the asset cannot be opened, for instance
                        // when it is missing.
                        assetReader.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        // The pending fetch is cleared before posting the error, so a recreation
                        // does not retry it.
                        this.infoTask = null;
                        this.trackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new TrackInfoErrorRunnable(this, item));
                        }
                    }
                    return;
                }

                // Items that are neither live streams nor assets are read by uri.
                UrlMetadataTask remoteReader = new UrlMetadataTask(tagListener);
                this.infoTask = remoteReader;
                remoteReader.execute(new String[]{item.uri});
            } else if (this.handler != null) {
                // Posted rather than run directly because onPrepareDialog runs inside showDialog.
                this.handler.post(new NoTrackInfoRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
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
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Pending state is cleared for every code, granted or not, including codes passed to
        // super.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Fixed playlists need no reload, since onCreate built them from the arrays.
        if (this.playlistExpandable) {
            AdHelper.onActivityRestart();
            // EXPANDED triggers a fresh expansion and SAVED a load with the 24-hour age; any other
            // status leaves the list as it is.
            PlaylistStatus status = Radio190685_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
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
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is written only when set, so onCreate reads null otherwise.
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise no offset
        // is written and onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.preferredMode = PodcastPreferences.getStreamMode(this);
        // serviceBinding stops a second bind while the first connection is still pending.
        // BIND_AUTO_CREATE creates the service if it is not running.
        if (!this.serviceBound && !this.serviceBinding) {
            // Binds with the START action and player type 3. onServiceConnected clears
            // serviceBinding's purpose by setting serviceBound.
            this.serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev665279.app677809.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created only when absent, so onStart after onStop registers them again but
        // never twice.
        if (this.audioReceiver == null) {
            // The audio filter covers state, now-playing text, position, track change and error
            // broadcasts.
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app677809.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev665279.app677809.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev665279.app677809.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev665279.app677809.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev665279.app677809.broadcast.ERROR");
            // The DEFAULT category is added to each filter.
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app677809.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev665279.app677809.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app677809.Radio190685.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev665279.app677809.Radio190685.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev665279.app677809.Radio190685.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev665279.app677809.Radio190685.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev665279.app677809.Radio190685.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // Runs even before the bind completes; it does nothing until audioService is set.
        this.updateNowPlaying();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The save is skipped while the manager is saving or expanding, so the two do not clash.
        if (this.playlistExpandable && !Radio190685_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // Unbinding only when bound; both flags are reset so the next onStart binds again.
        if (this.serviceBound) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Cached views are cleared so the next start looks them up again and updateNowPlaying
        // rewrites the title.
        this.trackTitleView = null;
        this.seekBar = null;
        // The blink is stopped because the paused state is rechecked on the next connection.
        this.stopTimeBlink();
        this.stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // The controls bar is painted with the swatch so it matches the toolbar.
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev665279.app677809.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev665279.app677809.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the manager's results. LOADED and EXPANDED install its current playlist; NOT_LOADED
     * starts an expansion; SAVED needs nothing; ERROR stops the spinner when expanding failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Decides whether to hand the new list to the service. It is false when no service is
            // bound or the service holds a different list, so unrelated playback is not disturbed.
            boolean attachToService = true;
            if ("com.mivorio.dev665279.app677809.Radio190685.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Checked before this.playlist is replaced, so it compares the service's list with
                // the old local one.
                if (Radio190685.this.audioService == null || Radio190685.this.audioService.getPlaylist() != null
                        && !Radio190685.this.audioService.getPlaylist().isSameAs(Radio190685.this.playlist)) {
                    attachToService = false;
                }

                // The stored repeat and shuffle modes override whatever the loaded file held.
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.PlaylistMode shuffleMode = Radio190685.this.getPlaylistMode();
                // The manager keeps the loaded playlist as its current one; null leaves the screen
                // unchanged.
                Playlist loaded = Radio190685_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Radio190685.this.playlist = loaded;
                    Radio190685.this.playlist.repeatMode = repeatMode;
                    Radio190685.this.playlist.shuffleMode = shuffleMode;
                    // Synced before setupAdapter, so auto-play inside setupAdapter sees the
                    // service already on the new list.
                    Radio190685.this.syncServicePlaylist(Radio190685.this.playlist);
                    Radio190685.this.setupAdapter();
                    // The merged modes are written back to the JSON file.
                    Radio190685.this.savePlaylist();
                    // Example: the service was idle with no playlist, so the new list is handed
                    // over and becomes current for playback.
                    if (attachToService) {
                        Radio190685.this.audioService.setPlaylist(Radio190685.this.playlist);
                        Radio190685.this.audioService.playerType = 3;
                    }

                    Radio190685.this.updateNowPlaying();
                    // A paused service on this list gets its time blink back.
                    if (Radio190685.this.audioService != null && Radio190685.this.isPlayingPlaylist()
                            && Radio190685.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio190685.this.startTimeBlink();
                    }
                }
                return;
            }

            // No saved playlist could be loaded, so the list is built afresh from the resource
            // arrays.
            if ("com.mivorio.dev665279.app677809.Radio190685.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio190685.this.refreshPlaylist();
                return;
            }

            // Same as LOADED except there is no save, because SAVE_AFTER_EXPANDING asks the
            // manager to save, and the spinner stops even when no playlist came back.
            if ("com.mivorio.dev665279.app677809.Radio190685.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Radio190685.this.audioService == null || Radio190685.this.audioService.getPlaylist() != null
                        && !Radio190685.this.audioService.getPlaylist().isSameAs(Radio190685.this.playlist)) {
                    attachToService = false;
                }

                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.PlaylistMode shuffleMode = Radio190685.this.getPlaylistMode();
                // null leaves the old list in place.
                Playlist expanded = Radio190685_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Radio190685.this.playlist = expanded;
                    Radio190685.this.playlist.repeatMode = repeatMode;
                    Radio190685.this.playlist.shuffleMode = shuffleMode;
                    Radio190685.this.syncServicePlaylist(Radio190685.this.playlist);
                    Radio190685.this.setupAdapter();
                    if (attachToService) {
                        Radio190685.this.audioService.setPlaylist(Radio190685.this.playlist);
                        Radio190685.this.audioService.playerType = 3;
                    }
                }

                // Every EXPANDED broadcast ends the refresh spinner.
                Radio190685.this.stopRefreshSpinner();
                return;
            }

            // SAVED needs no action; of the error statuses, only ERROR_EXPANDING changes the
            // screen.
            if (!"com.mivorio.dev665279.app677809.Radio190685.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev665279.app677809.Radio190685.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must name a PlaylistStatus constant, or valueOf throws.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            Radio190685.this.stopRefreshSpinner();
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

    /**
     * Mirrors the service's broadcasts into the transport UI, for this screen's playlist only.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Playback of another screen's list is ignored entirely.
            if (!Radio190685.this.isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev665279.app677809.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must name a PlaybackState constant; valueOf throws for an
                // unknown name and for null.
                String state = intent.getStringExtra("com.mivorio.dev665279.app677809.extra.STATE");
                intent.getIntExtra("com.mivorio.dev665279.app677809.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title and the pause button and resets the progress
                    // to zero.
                    case Preparing:
                        if (Radio190685.this.audioService != null) {
                            Radio190685.this.setTrackTitle(Radio190685.this.audioService.getNowPlayingText());
                        }

                        Radio190685.this.updateControls(true);
                        Radio190685.this.stopTimeBlink();
                        if (Radio190685.this.seekBar != null) {
                            Radio190685.this.seekBar.setProgress(0);
                        }

                        Radio190685.this.setCurrentTime("0:00");
                        break;
                    // Stopped resets the progress and shows play. A real title is blanked, while
                    // the no_track placeholder is kept.
                    case Stopped:
                        Radio190685.this.resetProgress();
                        Radio190685.this.updateControls(false);
                        Radio190685.this.stopTimeBlink();
                        // Both null and no_track leave the title alone.
                        if (Radio190685.this.statusText != null
                                && !Radio190685.this.statusText.equals(Radio190685.this.getString(R.string.no_track))) {
                            Radio190685.this.setTrackTitle("");
                        }
                        break;
                    // Playing refreshes the title, time and progress loop through
                    // updateNowPlaying.
                    case Playing:
                        Radio190685.this.updateNowPlaying();
                        Radio190685.this.updateControls(true);
                        Radio190685.this.stopTimeBlink();
                        break;
                    // Paused shows play and starts the blinking time label.
                    case Paused:
                        Radio190685.this.updateControls(false);
                        Radio190685.this.startTimeBlink();
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so their playing marks update.
                RecyclerView.Adapter adapter = Radio190685.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // The SEEK_POSITION extra defaults to 0; the seek bar moves only if it was looked up.
            if ("com.mivorio.dev665279.app677809.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio190685.this.seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev665279.app677809.extra.SEEK_POSITION", 0);
                    Radio190685.this.seekBar.setProgress(position);
                    Radio190685.this.setCurrentTime(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev665279.app677809.extra.SEEK_POSITION", 0);
                    Radio190685.this.setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }

            // Empty text becomes no_track. Non-empty text is blanked while the service is stopped
            // and a real title is shown, so a stopped screen keeps an empty title.
            if ("com.mivorio.dev665279.app677809.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev665279.app677809.extra.NOW_PLAYING_TEXT");
                // Example: the service stopped with statusText "Song" and a new text arrives, so
                // the title becomes empty.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (Radio190685.this.audioService != null
                            && Radio190685.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Radio190685.this.statusText != null
                            && !Radio190685.this.statusText.equals(Radio190685.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    // A missing or empty text shows the no_track placeholder.
                    nowPlaying = Radio190685.this.getString(R.string.no_track);
                }

                Radio190685.this.setTrackTitle(nowPlaying);
                return;
            }

            // Among the rest, only ERROR changes the screen; its message, when present, replaces
            // the title.
            if (!"com.mivorio.dev665279.app677809.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev665279.app677809.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev665279.app677809.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio190685.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the cached files and the player.
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * The activity whose playlist and services are read; it must be set before the task runs.
         */
        Radio190685 activity;

        /**
         * Runs off the main thread and walks every playlist item, stopping early when cancelled.
         * It returns true if any cache entry changed, so onPostExecute knows whether to redraw.
         */
        @Override
        protected final Boolean doInBackground(Void... params) {
            Playlist currentPlaylist = this.activity.playlist;
            boolean changed = false;
            // Nothing is checked without a playlist and a bound cache service.
            if (currentPlaylist != null && this.activity.cacheService != null) {
                // isCacheEnabled decides whether cached files count as usable, and
                // isDownloadAllowed decides whether queued items start downloading.
                boolean storageReadable = CacheSettings.isCacheEnabled();
                boolean storageWritable = CacheSettings.isDownloadAllowed();
                if (this.activity.audioService != null) {
                    // Without this playlist in the service, currentItem is the empty item, so no
                    // row counts as current.
                    boolean playingThis = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThis ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    // isCancelled is checked each pass, so a cancel from onStop ends the walk
                    // between items.
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            // Only uris the cache service knows about are reconciled.
                            if (this.activity.cacheService.isInCache(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                                // A cached flag is dropped when caching is off or the file is
                                // gone. Example: a cached item whose file was deleted gets
                                // setCached false and the list redraws.
                                if (cacheItem.cached) {
                                    if (!(storageReadable && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        this.activity.cacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download without the cached flag gains it when
                                    // its file is usable, and otherwise drops back to NONE.
                                    if (storageReadable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.cacheService.setCached(uri, true);
                                    } else {
                                        this.activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // The state was read before the updates above, so a row reset to
                                // NONE here is still judged by its earlier state.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading when downloads are allowed,
                                // provided they are downloadable and not live streams.
                                if (storageWritable && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThis || !isCurrent)) {
                                    // A PLAYING or STREAMING mark left on a row that is not the
                                    // service's current track becomes STOPPED.
                                    this.activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current row takes the service's state: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped service leaves it
                            // untouched.
                            if (playingThis && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run; no play-state marks
                    // change.
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.cacheService.isInCache(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (!(storageReadable && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        this.activity.cacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReadable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.cacheService.setCached(uri, true);
                                    } else {
                                        this.activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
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

        /**
         * Runs on the main thread and redraws the rows only when something changed and the task
         * was not cancelled.
         */
        @Override
        protected final void onPostExecute(Boolean changed) {
            // A missing recycler view or adapter skips the redraw.
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
