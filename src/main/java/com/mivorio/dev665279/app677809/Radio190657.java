/*
 * Shows a fixed radio playlist in a RecyclerView and drives playback through a bound AudioService,
 * with play, pause, stop, seek and time controls above the list. When the track arrays are
 * expandable, a PlaylistManager service loads a saved JSON playlist or expands the resource
 * arrays, then answers by local broadcast; otherwise the list is built directly in onCreate.
 * Playback commands reach the service as startService intents, and the binding is used to read
 * state and to hand over the playlist. Service broadcasts update the title, timer, seek bar and
 * play/pause buttons only while the service holds this activity's playlist. Row context menus set
 * a track as a ringtone, notification or alarm sound through a permission flow, share it, or show
 * a track-info dialog that a background metadata task fills. Receivers and the audio binding are
 * set up in onStart and released in onStop.
 */
package com.mivorio.dev665279.app677809;

import android.app.Activity;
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

public class Radio190657 extends MivorioActivity
    implements View.OnClickListener
    , AudioListAdapter.OnItemClickListener
    , AudioListAdapter.OnItemContextMenuListener
{
    private static boolean enabled = true;
    /**
     * Static, so every instance of the activity shares one checker; isParentReachable is its only
     * use here.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Set only when onToolbarSwatchReady receives a real swatch (not -1), and then used as the
     * background of the music controls.
     */
    private int toolbarColor;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * in instance state, and the Stopped and now-playing handlers compare it with the no_track
     * string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared in onDestroy. Nearly every playback path checks it for
     * null, because commands built before the binding completes have no service class or action to
     * use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * When this is null, the context-menu cache actions fall back to sending intents straight to
     * AudioCacheService, so they work without the binding.
     */
    private AudioCacheService audioCacheService;
    private Radio190657.SetRingtoneReceiver setRingtoneReceiver;
    private Radio190657.PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcaster;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * The trackInfo fields hold the content of track-info dialog 2. They are filled by
     * setTrackInfo, read by onPrepareDialog, and carried across recreation through the
     * instance-state bundle.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. A non-null value means the progress dialog is pending.
     * showTrackInfo and the progress dialog's cancel handler clear it, and onCreate treats a
     * restored non-null value as a dialog that was visible.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running metadata task, kept so the progress dialog's cancel handler and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewHtml treats a uri equal to this value as already seen, so live streams matching it skip
     * the network fetch. Declared volatile because it is read and written from task callbacks and
     * the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays must be expanded by the playlist manager. This decides whether
     * onStop saves the playlist file and whether onRestart checks the manager's status.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification. It is consumed once by
     * refreshList or onServiceConnected, whichever sees a bound service with a playlist first.
     */
    private boolean autoPlay;
    private boolean retaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that refresh progress was asked for before the options menu existed.
     * onCreateOptionsMenu starts the indicator once the refresh item is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu. It is saved across recreation so
     * the menu matches after rotation.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * The activity's own copy of the list. It is replaced wholesale by PlaylistManagerReceiver, or
     * by the service's instance in onServiceConnected when both describe the same list.
     */
    private Playlist playlist;
    private CacheRequest pendingCache;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 until onCreate fetches the app's default source id. The share actions pass it to
     * AppInfo.getName to build fallback text.
     */
    int defaultTitleIndex = -1;
    /**
     * pendingType and pendingTrackIndex carry a sound request (menu group 1 to 3, and the row)
     * across the permission and write-settings dialogs. -1 in both means no request is pending.
     */
    private int pendingType = -1;
    private int pendingTrackIndex = -1;
    private StreamMode playerType = StreamMode.STREAM;
    /**
     * Created lazily by showToast and reused so messages replace each other.
     */
    private Toast toast = null;
    private int themeColor = -536870913;
    private int themeAccentColor = -536870913;
    /**
     * audioBound follows the service connection. bindRequested keeps onStart from issuing a second
     * bindService while the first is still pending. onStop resets both after unbinding.
     */
    private boolean audioBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate the matching context-menu items and their handlers. Ringtone, notification
     * and alarm start off, so those items are not added unless the flags are set elsewhere;
     * sharing starts on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Toggled on each blinker tick; the tick shows the time view when this is true and hides it
     * when false.
     */
    private boolean blinkState = false;
    /**
     * Bound to the thread that constructs the activity, so task callbacks use it to run dialog
     * work on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at creation.
     */
    private int lastRotation = -1;
    /**
     * A track index from the launch intent's AutoPlayTrack extra, or -1. It wins over autoPlay and
     * is cleared after one attempt.
     */
    private int autoPlayTrack = -1;

    /**
     * On connect, the activity takes the service reference, refreshes the now-playing display,
     * reconciles the two playlists and then attempts any pending auto-play. The reconciliation
     * must come first so auto-play checks the list the service actually holds.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            LocalBinder binder = (LocalBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            audioBound = true;
            // Runs after audioService and audioBound are set, because updateNowPlaying does
            // nothing without a service.
            updateNowPlaying();
            // The service may already be paused on this list from an earlier session, so blinking
            // resumes as soon as the connection exists.
            if(audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused && blinker != null) {
                blinker.start();
            }

            // If the service holds a non-empty list with the same identity, the activity adopts
            // the service's instance so index and state are shared; if the service holds nothing,
            // the activity hands over its own list. A different non-empty list in the service is
            // left alone.
            if(playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if(serviceList != null && serviceList.size() != 0) {
                    if(playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Since && binds tighter than ||, this reads as "stopped, or paused on another
                // list". Example: the service was empty and has just been given this list, then
                // paused, so canAutoPlay is false and a paused session is not restarted.
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
                // Both pending flags are cleared whether or not playback starts, so a later
                // reconnect does not replay the launch request.
                if(autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlay = false;
                } else if(autoPlay) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlay = false;
                }
            }

        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            audioBound = false;
        }
    };

    /**
     * On connect, the cache service is pointed at the shared cache file first; then this
     * activity's own cache file is merged into it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            LocalBinder binder = (LocalBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.mergeCache("Radio190657_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // A pending cache request has no service to go to once the connection drops, so it is
            // discarded.
            cacheBound = false;
            pendingCache = null;
        }
    };

    /**
     * Alternates the current time between visible and invisible on each tick. Invisible
     * keeps the view's space, so the layout does not shift. Started while paused and stopped on
     * play or stop.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if(currentTimeView != null) {
                int visibility;
                if(blinkState) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }

                currentTimeView.setVisibility(visibility);
                blinkState = !blinkState;
            }

        }
    });

    /**
     * Updates the timer (and the seek bar when one is set) from the service position, then
     * re-posts itself one second later while the service is playing. When playback is not running
     * it stops re-posting, which ends the loop without an explicit cancel.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            String currentTimeString;
            if(audioService != null) {
                if(seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has no position, and the timer shows
                    // 0:00.
                    if(position != -1) {
                        seekBar.setProgress(position);
                        currentTimeString = TimeFormatter.format(position);
                        setCurrentTimeText(currentTimeString);
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if(position != -1) {
                        currentTimeString = TimeFormatter.format(position);
                        setCurrentTimeText(currentTimeString);
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if(audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }

        }
    };

    /**
     * Builds the share text for an item: the title, then album, artist and year in parentheses
     * (only those present, comma-separated), then the uri for remote items. With no title, the uri
     * alone is used. The result is always passed through the listening_to format.
     */
    private String getListeningToText(AudioItem item) {
        String about = "";
        if(item != null) {
            if(item.title != null && item.title.length() > 0) {
                String trackTitle = item.title;
                String albumName = item.album;
                String artistName = item.artist;
                String year = item.year;
                boolean haveAlbum = albumName != null && albumName.length() > 0;
                boolean haveArtist = artistName != null && artistName.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // Example: title "Song", album "Album", no artist, year "1999" gives "Song (Album,
                // 1999)". A remote item then appends a space and its uri.
                about = trackTitle;
                if(haveAlbum || haveArtist || haveYear) {
                    about = about + " (";
                    if(haveAlbum) {
                        about = about + albumName;
                        if(haveArtist) {
                            about = about + ", ";
                            about = about + artistName;
                        }

                        if(haveYear) {
                            about = about + ", ";
                            about = about + year;
                        }
                    } else if(haveArtist) {
                        about = about + artistName;
                        if(haveYear) {
                            about = about + ", ";
                            about = about + year;
                        }
                    } else if(haveYear) {
                        about = about + year;
                    }

                    about = about + ")";
                }

                if(item.isRemote()) {
                    if(about.length() > 0) {
                        about = about + " ";
                    }

                    about = about + item.uri;
                }
            } else if(item.uri != null && item.uri.length() > 0) {
                // An untitled item falls back to its bare uri. An item with neither title nor uri
                // leaves about empty.
                about = item.uri;
            }
        }

        return this.getString(R.string.listening_to, new Object[]{about});
    }

    /**
     * soundType is the RingtoneManager type of ringtone, notification or alarm. Mounted external
     * storage is required. Live streams cannot be set, and neither can a ringtone on a device
     * without phone service.
     */
    private void setAsSound(int trackIndex, int soundType) {
        // Checks run in order: external storage mounted, playlist present, valid index, not a live
        // stream, and phone service for ringtones. Each failure shows its own toast and nothing is
        // sent.
        if(isStorageMounted()) {
            AudioItem item = null;
            if(playlist != null) {
                if(playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if(item != null) {
                    if(item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{this.getSoundTypeName(soundType)}), Toast.LENGTH_LONG).show();
                    } else if(!this.hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService does the copy and registration. It reports back with
                        // RINGTONE_SET or ERROR broadcasts, which SetRingtoneReceiver listens for.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev665279.app677809.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev665279.app677809.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev665279.app677809.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getSoundTypeName(soundType)}), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * type is a menu group (1 ringtone, 2 notification, 3 alarm) and is mapped to the matching
     * RingtoneManager type. The same group value is the permission request code, which
     * onRequestPermissionsResult maps the same way. The pending fields carry the track across the
     * permission dialog and go back to -1 once the dialog is settled.
     */
    private void setAsSoundWithPermission(int type, int trackIndex) {
        // Stored before the permission check, so that the rationale dialog and
        // onRequestPermissionsResult can read the request after this method returns.
        pendingType = type;
        pendingTrackIndex = trackIndex;
        // With storage permission already granted, the menu group is mapped straight to its
        // RingtoneManager type and the pending request is cleared. Otherwise a rationale dialog or
        // the system prompt takes over.
        int permissionCheck = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        switch(permissionCheck) {
        case PackageManager.PERMISSION_GRANTED:
            switch(type) {
            case 1:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
            }

            pendingType = -1;
            pendingTrackIndex = -1;
            break;
        default:
            // When the rationale dialog is needed, the system request is made only from its
            // positive button; any other outcome clears the pending request.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                        // Any other button drops the request.
                        case DialogInterface.BUTTON_POSITIVE:
                            // The request code is the menu group (1 to 3), which
                            // onRequestPermissionsResult switches on to pick the sound type.
                            ActivityCompat.requestPermissions(Radio190657.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingType);
                            break;
                        default:
                            pendingType = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), confirmListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        }

    }

    private static boolean isStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Sets the index on the activity's playlist, then looks the track up through the adapter, so
     * the index must be a row position. Nothing is sent when there is no adapter, no track at that
     * row, or no bound service.
     */
    private void playTrack(int trackIndex) {
        if(playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem track = adapter != null? (AudioItem)adapter.getItem(trackIndex): null;
        if(track != null) {
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), (Uri)null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev665279.app677809.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Clearing the cached title view makes updateNowPlaying look it up again and write
                // the new now-playing text, because that method sets the title only when the view
                // reference is null.
                trackTitleView = null;
                // If the binding is gone, the same play intent is used to bind, and
                // onServiceConnected then refreshes the display. Otherwise the display is
                // refreshed now.
                if(!audioBound) {
                    bindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlaying();
                }
            }

        }
    }

    @Override
    public void onClick(View sender) {
        if(sender != null) {
            // Play restarts at the playlist's current index (0 with no playlist). Previous and
            // next go to the service only while it holds this list; otherwise they move the local
            // current index and redraw the rows.
            int id = sender.getId();
            if(id == R.id.play) {
                if(audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), (Uri)null, this, audioService.getClass());
                    int trackIndex = playlist != null?playlist.getCurrentIndex():0;
                    intent.putExtra("com.mivorio.dev665279.app677809.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if(id == R.id.pause) {
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), (Uri)null, this, audioService.getClass());
                    startService(intent);
                }
            } else if(id == R.id.stop) {
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), (Uri)null, this, audioService.getClass());
                    startService(intent);
                }
            } else if(id == R.id.prev) {
                if(isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), (Uri)null, this, audioService.getClass());
                    startService(intent);
                } else if(playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.next) {
                if(isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), (Uri)null, this, audioService.getClass());
                    startService(intent);
                } else if(playlist != null) {
                    playlist.next(Playlist.TrackAdvance.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.indicator_shuffle) {
                // Shuffle toggles from the stored mode rather than the playlist field, so the
                // button follows what was last saved.
                if(getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if(id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming each new mode.
                switch(getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                }
            }

        }
    }

    /**
     * Writes the mode to the activity's playlist, the service's playlist and the preferences, so
     * all three agree. commit writes synchronously. Menu callers pass a null message, and then no
     * toast is shown.
     */
    private void setPlaylistMode(Playlist.PlaylistMode audioPlaylistMode, String message) {
        if(playlist != null) {
            playlist.shuffleMode = audioPlaylistMode;
        }

        if(audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null) {
                servicePlaylist.shuffleMode = audioPlaylistMode;
            }
        }

        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", audioPlaylistMode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * The stored name wins. Otherwise it falls back to the activity's playlist, then the service,
     * then SEQUENTIAL. valueOf throws if the stored name no longer matches a PlaylistMode
     * constant.
     */
    private Playlist.PlaylistMode getPlaylistMode() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.PlaylistMode mode = prefs.contains("PLAYLIST_MODE")? Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", null)): null;
        if(mode == null) {
            if(playlist != null) {
                mode = playlist.shuffleMode;
            } else if(audioService != null) {
                mode = audioService.getPlaylistMode();
            } else {
                mode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    // The stored mode; repeat is off until one is stored.
    private Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.valueOf(this.getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    /**
     * The service is updated through setRepeatMode rather than its playlist field, then the local
     * list and the preferences follow.
     */
    private void setRepeatMode(Playlist.RepeatMode audioRepeatMode, String message) {
        if(audioService != null) {
            audioService.setRepeatMode(audioRepeatMode);
        }

        if(playlist != null) {
            playlist.repeatMode = audioRepeatMode;
        }

        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", audioRepeatMode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument. Back or
     * an outside touch reaches cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Compares playlist identity only, so it is true whenever the service holds this list,
     * whatever its playback state.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null?playlist.isSameAs(audioService.getPlaylist()):false;
    }

    /**
     * Pause shows only while this list is playing; otherwise play shows. GONE keeps the hidden
     * button from taking space.
     */
    private void updatePlayButtons(boolean isPlaying) {
        // 1 means "show pause". Example: the service is playing but holds another list, so the
        // value is 0 and play stays visible here.
        int visibility;
        if(isPlaying && this.isCurrentPlaylistPlaying()) {
            visibility = 1;
        } else {
            visibility = 0;
        }

        if(playButton == null) {
            playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(playButton != null) {
            if(visibility != 0) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(pauseButton != null) {
            if(visibility != 0) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * The text is stored even when the title view cannot be found, so it still reaches the saved
     * instance state.
     */
    private void setTrackTitle(String status) {
        this.statusText = status;
        if(trackTitleView == null) {
            trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(trackTitleView != null) {
            trackTitleView.setText(status);
        }

    }

    private void setCurrentTimeText(String s) {
        if(currentTimeView == null) {
            currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if(currentTimeView != null) {
            currentTimeView.setText(s);
        }

    }

    /**
     * Only the RingtoneManager ringtone, notification and alarm types are accepted. The alarm menu
     * group 3 must be mapped to TYPE_ALARM before it reaches this method, or the method throws.
     */
    private String getSoundTypeName(int type) {
        // Callers from the menu must map group 3 to TYPE_ALARM first, as setAsSoundWithPermission
        // and onRequestPermissionsResult do.
        int resId;
        switch(type) {
        case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return this.getString(resId);
    }

    /**
     * PHONE_TYPE_NONE means no telephony radio. An unavailable TelephonyManager is treated as having
     * phone service.
     */
    private boolean hasPhoneService() {
        // "phone" is the value of Context.TELEPHONY_SERVICE.
        TelephonyManager tm = (TelephonyManager)this.getSystemService("phone");
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Below API 23 (M), write-settings access is granted at install, so the check returns true
     * there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M? Settings.System.canWrite(this): true;
    }

    /**
     * Opens the system write-settings screen for this package. Request code 50 brings the result
     * to onActivityResult, which resumes the stored request. Cancel or dismissal clears the
     * pending values.
     */
    private void requestWriteSettingsForSound(int type, int trackIndex) {
        pendingType = type;
        pendingTrackIndex = trackIndex;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.mivorio.dev665279.app677809"));
                    startActivityForResult(intent, 50);
                    break;
                default:
                    pendingType = -1;
                    pendingTrackIndex = -1;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        };
        builder.setMessage(this.getString(R.string.write_settings_permission_request)).setPositiveButton(android.R.string.ok, confirmListener).setNegativeButton(android.R.string.cancel, confirmListener).setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Acts only while the service holds this list. The title is written only when the title view
     * reference is null, which happens on first use and after playTrack or onStop clear it. The
     * progress loop starts only while playing.
     */
    private void updateNowPlaying() {
        if(audioService != null && this.isCurrentPlaylistPlaying()) {
            if(audioService.hasCurrentTrack()) {
                if(trackTitleView == null) {
                    this.setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                String s;
                if(position != -1) {
                    s = TimeFormatter.format(position);
                } else {
                    s = "0:00";
                }

                this.setCurrentTimeText(s);
                if(audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                this.setCurrentTimeText("0:00");
            }

            this.updatePlayButtons(audioService.isPlaying());
        }

    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Reads from the activity-private preferences file, separate from getPrefs, and scrolls to the
     * saved row (the top when none was saved).
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(Activity.MODE_PRIVATE);
        if(prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

    }

    /**
     * Saves the first fully visible row, plus the playlist's player state and current index when a
     * playlist exists.
     */
    private void saveListPosition() {
        if(layoutManager != null) {
            // NO_POSITION, meaning no row is fully visible, is saved as 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences preferences = this.getPreferences(Activity.MODE_PRIVATE);
            if(preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if(editor != null) {
                    editor.putInt("listIndex", position);
                    if(playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * The first call creates the adapter with this activity as its click and context-menu
     * listener; later calls only swap in the new playlist. The pending auto-play is then attempted
     * with the same rule as onServiceConnected.
     */
    private void refreshList() {
        if(recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio190657));
            } else {
                AudioListAdapter playlistAdapter = (AudioListAdapter)adapter;
                if(playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }

            this.restoreListPosition();
            if(playlist != null && audioService != null) {
                boolean thisIsPlaying;
                // Without a bound service, both pending flags stay set until onServiceConnected
                // handles them.
                if(autoPlayTrack >= 0) {
                    thisIsPlaying = playlist.isSameAs(audioService.getPlaylist());
                    // The pending track plays when the service is stopped, or paused on another
                    // list. autoPlayTrack is cleared below either way.
                    if(audioService.isStopped() || audioService.isPaused() && !thisIsPlaying) {
                        this.playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                } else if(autoPlay) {
                    thisIsPlaying = playlist.isSameAs(audioService.getPlaylist());
                    if(audioService.isStopped() || audioService.isPaused() && !thisIsPlaying) {
                        this.playTrack(0);
                    }
                } else {
                    // Nothing was pending, so no flags need clearing.
                    return;
                }

                autoPlay = false;
            }
        }

    }

    /**
     * One Toast is reused, so a new message replaces the old one instead of queueing behind it.
     */
    private void showToast(String msg) {
        if(msg != null && msg.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }

    }

    /**
     * A null uri never counts as new.
     */
    private boolean isNewHtml(String sHtml) {
        return sHtml != null && !sHtml.equals(lastBadHtml);
    }

    /**
     * -1 means "derive": the text color becomes the contrast of the toolbar theme's background. If
     * no toolbar theme resolves, the previous themeColor is kept. The accent is then computed from
     * that background and the chosen color.
     */
    private void applyToolbarTheme(int pickColor) {
        if(pickColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0) {
                int swatch = ThemeUtils.getBackgroundColor(this, toolbarTheme);
                pickColor = ThemeUtils.getContrastColor(swatch);
                themeColor = pickColor;
            }
        } else {
            themeColor = pickColor;
        }

        // The accent defaults to the main color when no toolbar theme attribute resolves.
        themeAccentColor = themeColor;
        int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0) {
            int swatch = ThemeUtils.getBackgroundColor(this, toolbarTheme);
            themeAccentColor = ThemeUtils.getAccentColor(swatch, themeColor);
        }

        ImageView iv = (ImageView)this.findViewById(R.id.play);
        if(iv != null) {
            iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)this.findViewById(R.id.pause);
        if(iv != null) {
            iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView)this.findViewById(R.id.track_title);
        if(tv != null) {
            tv.setTextColor(themeColor);
        }

        tv = (TextView)this.findViewById(R.id.time_current);
        if(tv != null) {
            tv.setTextColor(themeColor);
        }

        iv = (ImageView)this.findViewById(R.id.stop);
        if(iv != null) {
            iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * The playlist travels to the manager through a static holder rather than as an intent extra,
     * so it is set before startService.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev665279.app677809.Radio190657.PlaylistManager.action.SAVE", (Uri)null, this, Radio190657_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME", "Radio190657_playlist.json");
        Radio190657_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    // Resolves a cached item's stored path through the cache service and checks it on disk.
    private boolean fileExists(String path) {
        // False without a bound cache service or with a null or empty path.
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getFilePath(path)).exists();
    }

    // Carries the service's current track and state over to a newly loaded playlist and hands it to the service.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if(audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.prepare();
                // At both call sites, playlist is the same object as loadedPlaylist. Index
                // recovery is skipped when the service list already matches it, and the sync stops
                // entirely when the service holds a different list.
                if(!servicePlaylist.matches(playlist)) {
                    if(!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }

                    // The service's index is kept while it still points at the service's current
                    // item. Otherwise the current item is searched in the loaded list by equality,
                    // then by uri. Example: the item moved from row 2 to row 5 in the reloaded
                    // file, so indexOf returns 5.
                    int newIndex = servicePlaylist.getCurrentIndex();
                    if(newIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if(currentItem != null) {
                            newIndex = loadedPlaylist.indexOf(currentItem);
                            if(newIndex == -1) {
                                newIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }

                    // A -1 result leaves the loaded list's own index untouched.
                    if(loadedPlaylist.isValidIndex(newIndex)) {
                        loadedPlaylist.setCurrentIndex(newIndex);
                    }
                }

                // The loaded list takes the service's playback state so row indicators match right
                // away.
                loadedPlaylist.playerState = audioService.getState();
            }

            // The service receives the loaded list even when it held no playlist before.
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Handles the playlist manager's replies. A loaded or expanded list replaces the activity's
     * playlist, takes the stored repeat and shuffle modes, is synced to the service and redrawn. A
     * missing saved file starts an expansion, and an expansion error stops the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev665279.app677809.Radio190657.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before it is replaced. It is true when the
                // service holds no list at all and false when there is no service.
                boolean thisIsPlaying = true;
                if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    thisIsPlaying = false;
                }

                // The stored modes override whatever the file held, so user choices survive a
                // reload.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode prefsMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio190657_PlaylistManager.getLoadedPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = prefsMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // After a load, the list is written back straight away, so the file reflects
                    // the synced index and modes.
                    savePlaylistFile();
                    if(thisIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();
                    if(audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused && blinker != null) {
                        blinker.start();
                    }
                }
            } else if("com.mivorio.dev665279.app677809.Radio190657.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file, so the arrays are expanded from resources instead.
                startExpandPlaylist();
            } else if("com.mivorio.dev665279.app677809.Radio190657.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean thisIsPlaying = true;
                if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    thisIsPlaying = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode prefsMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio190657_PlaylistManager.getLoadedPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = prefsMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if(thisIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The refresh indicator stops even when no expanded list was handed over.
                endRefreshProgress();
            } else if(!"com.mivorio.dev665279.app677809.Radio190657.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev665279.app677809.Radio190657.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR broadcasts reach here; SAVED needs no action. valueOf throws on an
                // unknown status name, and only ERROR_EXPANDING is acted on.
                String statusName = intent.getStringExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.STATUS");
                if(statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status) {
                    case ERROR_EXPANDING:
                        endRefreshProgress();
                    }
                }
            }

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev665279.app677809.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if("com.mivorio.dev665279.app677809.SetRingtoneService.ERROR".equals(action)) {
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors the service's broadcasts into the controls. Everything is ignored while the service
     * holds another list, so this screen never shows another list's progress.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!isCurrentPlaylistPlaying()) {
                return;
            }
            if("com.mivorio.dev665279.app677809.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev665279.app677809.extra.STATE");
                intent.getIntExtra("com.mivorio.dev665279.app677809.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or unknown.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch(state) {
                // Preparing shows pause at once, resets progress, and stops blinking with the time
                // made visible, since a blink tick may have left it hidden.
                case Preparing:
                    if(audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    updatePlayButtons(true);
                    if(blinker != null && currentTimeView != null) {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }

                    if(seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText("0:00");
                    break;
                // Stopped resets progress and restores play. The title is blanked unless it
                // already shows the no_track text.
                case Stopped:
                    if(seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }

                    if(seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText("0:00");
                    updatePlayButtons(false);
                    if(blinker != null && currentTimeView != null) {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }

                    if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                case Playing:
                    updateNowPlaying();
                    updatePlayButtons(true);
                    if(blinker != null && currentTimeView != null) {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;
                // Paused starts blinking the time; any of the other states stops it again.
                case Paused:
                    updatePlayButtons(false);
                    if(blinker != null) {
                        blinker.start();
                    }
                }

                // Rows are redrawn after every state change so per-row play indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.mivorio.dev665279.app677809.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing position extra counts as 0.
                int position;
                if(seekBar != null) {
                    position = intent.getIntExtra("com.mivorio.dev665279.app677809.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    position = intent.getIntExtra("com.mivorio.dev665279.app677809.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if("com.mivorio.dev665279.app677809.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev665279.app677809.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. While stopped, any other incoming text blanks
                // the title unless it already shows no_track. Example: stopped with "Song" shown,
                // and a new text arrives, so the title becomes "".
                if(nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }

                setTrackTitle(nowPlaying);
            } else if(!"com.mivorio.dev665279.app677809.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev665279.app677809.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED needs no work here. An ERROR with a message shows it in the title.
                String msg = intent.getStringExtra("com.mivorio.dev665279.app677809.extra.ERROR_MESSAGE");
                if(msg != null) {
                    setTrackTitle(msg);
                }
            }

        }
    }

    /**
     * Reconciles cache records with files on disk and, when bound, with the service's playback
     * state for each track. The radio field must be set before execute. The result says whether
     * any record changed, and onPostExecute redraws the rows only then and only if not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio190657 radio;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = ((Boolean)result).booleanValue();
            if(!isCancelled() && changed && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            }
        }

        @Override
        protected final Object doInBackground(Object[] unused) {
            // Each loop checks isCancelled, so the cancel in onStop ends the scan early.
            boolean changed = false;
            if(radio.playlist != null && radio.audioCacheService != null) {
                // When caching is disabled, every file check counts as missing. Example: a record
                // marked cached with its file present is still unmarked.
                boolean deleteIgnored = CacheSettings.isCacheEnabled();
                boolean downloadQueued = CacheSettings.isDownloadAllowed();
                int n;
                if(radio.audioService != null) {
                    Playlist playlist = radio.audioService.getPlaylist();
                    boolean isSame = radio.playlist.isSameAs(playlist);
                    AudioItem currentTrack = isSame? radio.audioService.getCurrentItem(): AudioItem.empty();
                    int count = radio.playlist.size();

                    for(int i = 0; i < count && !isCancelled(); ++i) {
                        n = 0;
                        AudioItem track = radio.playlist.getItem(i);
                        if(track != null) {
                            String uri = track.uri;
                            boolean trackIsCurrent = track.isSameAs(currentTrack);
                            CacheItem item;
                            CacheItem.CacheState cacheState;
                            if(radio.audioCacheService.isInCache(uri)) {
                                item = radio.audioCacheService.getCacheItem(uri);
                                // A cached record whose file is missing loses its cached flag.
                                if(item.cached) {
                                    n = deleteIgnored && radio.fileExists(item.fileName)? 1: 0;
                                    if(n == 0) {
                                        radio.audioCacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                } else if(item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download not yet marked cached is promoted if its
                                    // file exists and reset to NONE otherwise; either way the
                                    // record changed.
                                    n = deleteIgnored && radio.fileExists(item.fileName)? 1: 0;
                                    if(n != 0) {
                                        radio.audioCacheService.setCached(uri, true);
                                    } else {
                                        radio.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                cacheState = item.state;
                                // Queued downloads resume only when downloads are allowed, and
                                // only for downloadable, non-live tracks.
                                if(downloadQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                    if(track.isDownloadable() && !track.type.isLiveStream()) {
                                        radio.audioCacheService.download(track.uri);
                                    }
                                } else if((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isSame || !trackIsCurrent)) {
                                    // A record still marked playing or streaming that is not the
                                    // service's current track is set to STOPPED.
                                    radio.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the live service state.
                            if(isSame && trackIsCurrent) {
                                if(radio.audioService.isPlaying()) {
                                    if(radio.audioService.isStreaming()) {
                                        radio.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        radio.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                } else if(radio.audioService.isPaused()) {
                                    radio.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the file checks run; no playback states change.
                    int count = radio.playlist.size();
                    for(n = 0; n < count && !isCancelled(); ++n) {
                        AudioItem track = radio.playlist.getItem(n);
                        if(track != null) {
                            String uri = track.uri;
                            if(radio.audioCacheService.isInCache(uri)) {
                                CacheItem item = radio.audioCacheService.getCacheItem(uri);
                                if(item.cached) {
                                    boolean fileExists = deleteIgnored && radio.fileExists(item.fileName);
                                    if(!fileExists) {
                                        radio.audioCacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                } else if(item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = deleteIgnored && radio.fileExists(item.fileName);
                                    if(fileExists) {
                                        radio.audioCacheService.setCached(uri, true);
                                    } else {
                                        radio.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if(radio.playlist != null) {
                AudioCacheService audioCacheService = radio.audioCacheService;
            }

            return Boolean.valueOf(changed);
        }
    }

    /**
     * Can be called from a task callback, so the task fields are cleared at once and the dialog
     * work is posted to the UI thread.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult info) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the progress dialog, so the next request builds it
                    // again and onPrepareDialog starts a new fetch.
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }

    }

    /**
     * With a result, the title gets the stream's song title below it, separated by two line
     * separators, and the status text lists online state, listeners, peak, maximum and bitrate.
     * Artist, album and year are always blanked, so those dialog sections are hidden.
     */
    private void setTrackInfo(AudioItem item, DownloadResult info) {
        String sListeners;
        if(info != null && info != DownloadResult.empty()) {
            String nl = System.getProperty("line.separator");
            // Example: item title "Station" and song title "Track" give "Station", a blank line,
            // then "Track".
            if(info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + nl + nl + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // Any non-zero status is shown as online.
            String status = getString(info.status != 0? R.string.metadata_status_online: R.string.metadata_status_offline);
            String listeners = getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)});
            String peakListeners = getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.peakListeners)});
            String maxListeners = getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.maxListeners)});
            String bitrate = getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.bitrate)});
            sListeners = status + nl + listeners + nl + peakListeners + nl + maxListeners + nl + bitrate;
        } else {
            trackInfoTitle = item.title;
            sListeners = "";
        }

        trackInfoShoutcast = sListeners;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The request code is the menu group passed to requestPermissions. A grant resumes the stored
     * row with the matching sound type. A denial or empty results (an interrupted request) do
     * nothing. The pending request is cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
        case 1:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Request 50 returns from the write-settings screen. If access is now held and a request is
     * pending, the flow continues into the storage-permission step; otherwise the request is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
        case 50:
            if(this.canWriteSettings()) {
                if(pendingType != -1 && pendingTrackIndex != -1) {
                    this.setAsSoundWithPermission(pendingType, pendingTrackIndex);
                }
            } else {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        default:
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Negative positions are ignored and reach neither the playlist nor the adapter.
     */
    @Override
    public final void onItemClick(int index) {
        if(index < 0) {
            return;
        }

        this.playTrack(index);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * The group id picks the action and the item id carries the row, which onContextItemSelected
     * reads back. Track info appears only for a real item, and ringtone also needs phone service.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if(playlist != null && playlist.isValidIndex(position)) {
            AudioItem contextItem = playlist.getItem(position);
            if(contextItem != null) {
                menu.setHeaderTitle(contextItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(ringtoneEnabled && this.hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if(notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the row position set in onCreateItemContextMenu, and -1 goes to the
        // superclass. Groups 1 to 3 first need write-settings access, then storage permission.
        int trackIndex = menuItem.getItemId();
        if(trackIndex != -1) {
            switch(menuItem.getGroupId()) {
            case 1:
                if(ringtoneEnabled) {
                    if(this.canWriteSettings()) {
                        this.setAsSoundWithPermission(1, trackIndex);
                    } else {
                        this.requestWriteSettingsForSound(1, trackIndex);
                    }
                }
                break;
            case 2:
                if(notificationEnabled) {
                    if(this.canWriteSettings()) {
                        this.setAsSoundWithPermission(2, trackIndex);
                    } else {
                        this.requestWriteSettingsForSound(2, trackIndex);
                    }
                }
                break;
            case 3:
                if(alarmEnabled) {
                    if(this.canWriteSettings()) {
                        this.setAsSoundWithPermission(3, trackIndex);
                    } else {
                        this.requestWriteSettingsForSound(3, trackIndex);
                    }
                }
                break;
            case 4:
                if(shareEnabled) {
                    // Shares the item's listening text, or the app name when that text is empty,
                    // as plain text through the system chooser flow.
                    String sToNum = null;
                    Intent share = null;
                    if(playlist != null) {
                        AudioItem contextItem = playlist.getItem(trackIndex);
                        if(contextItem != null) {
                            sToNum = this.getListeningToText(contextItem);
                            if(sToNum.length() == 0) {
                                sToNum = this.getString(R.string.listening_to, new Object[]{AppInfo.getName(this, defaultTitleIndex)});
                            }

                            share = new Intent("android.intent.action.SEND");
                            share.setType("text/plain");
                            share.putExtra("android.intent.extra.TEXT", sToNum);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if(share != null) {
                        this.startActivity(share);
                    }
                }
                break;
            case 6:
                if(playlist != null) {
                    AudioItem contextItem = playlist.getItem(trackIndex);
                    if(contextItem != null) {
                        gettingTrackInfo = contextItem;
                        this.showDialog(3);
                    }
                }
                break;
            // Builds a play intent for this row, wraps it as a PendingIntent, and hands it to the
            // cache service to fire when the download finishes. The play intent also carries a
            // PendingIntent that reloads this playlist file.
            case 11:
                if(playlist != null) {
                    AudioItem contextItem = playlist.getItem(trackIndex);
                    if(contextItem != null && contextItem.isDownloadable() && !contextItem.type.isLiveStream()) {
                        PendingIntent autoPlayIntent = null;
                        // Each PendingIntent gets its own request code, so the load and play
                        // intents do not replace one another in the system.
                        int code = RequestCodes.next();
                        Playlist listener = playlist;
                        String title = contextItem.title;
                        Intent intent = new Intent("com.mivorio.dev665279.app677809.audio.action.PLAY", (Uri)null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev665279.app677809.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYER_TYPE", 3);
                        if(listener != null) {
                            intent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYLIST_ID", listener.id);
                        }

                        intent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYLIST_MANAGER_PREFIX", Radio190657_PlaylistManager.getActionPrefix());
                        if(title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev665279.app677809.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio190657_PlaylistManager.createLoadIntent(this, "Radio190657_playlist.json");
                        PendingIntent onLoadIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                        intent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYLIST_LOAD_INTENT", onLoadIntent);
                        autoPlayIntent = PendingIntent.getService(this, code, intent, 0);
                        if(autoPlayIntent != null) {
                            // Without the binding, the same download with auto-play is requested
                            // by intent.
                            if(audioCacheService != null) {
                                audioCacheService.downloadAndAutoplay(contextItem.uri, false, true, autoPlayIntent);
                            } else {
                                Intent intentService = new Intent("com.mivorio.dev665279.app677809.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                intentService.putExtra("com.mivorio.dev665279.app677809.extra.FROM_URI", contextItem.uri);
                                intentService.putExtra("com.mivorio.dev665279.app677809.extra.AUTOPLAY", true);
                                intentService.putExtra("com.mivorio.dev665279.app677809.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                this.startService(intentService);
                            }

                            getEventName();
                            this.getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only, for downloadable non-live tracks, by binding or by intent.
            case 12:
                if(playlist != null) {
                    AudioItem contextItem = playlist.getItem(trackIndex);
                    if(contextItem != null && contextItem.isDownloadable() && !contextItem.type.isLiveStream()) {
                        if(audioCacheService != null) {
                            audioCacheService.download(contextItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev665279.app677809.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev665279.app677809.extra.FROM_URI", contextItem.uri);
                            intent.putExtra("com.mivorio.dev665279.app677809.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; there is no intent fallback.
            case 13:
                if(playlist != null && audioCacheService != null) {
                    AudioItem contextItem = playlist.getItem(trackIndex);
                    if(contextItem != null) {
                        audioCacheService.cancelDownload(contextItem.uri);
                    }
                }
                break;
            // Both groups simply play the row.
            case 14:
            case 15:
                this.playTrack(trackIndex);
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            // Pause (16) and stop (17) act only when the row is the current track of this list in
            // the service.
            case 16:
                if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), (Uri)null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), (Uri)null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Resets the row's saved progress to 0. If the row is playing in the service, playback
            // is stopped first. Rows are redrawn only when something was reset.
            case 18:
                if(audioService != null && playlist != null) {
                    boolean queueCleared = false;
                    if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if(audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        queueCleared = true;
                    } else if(audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        queueCleared = true;
                    }

                    if(queueCleared) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if(playlist != null) {
                    AudioItem contextItem = playlist.getItem(trackIndex);
                    if(contextItem != null) {
                        if(audioCacheService != null) {
                            audioCacheService.removeFromCache(contextItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev665279.app677809.AudioCache.action.DELETE", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev665279.app677809.extra.FROM_URI", contextItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
            }

            // Any recognised group reports handled, even when its enabled flag blocked the action.
            return true;
        } else {
            return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * A bgColor of -1 leaves the controls' background alone. The text color goes to
     * applyToolbarTheme, where -1 means "derive from the theme".
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if(bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout llc = (LinearLayout)this.findViewById(R.id.music_controls);
            if(llc != null) {
                llc.setBackgroundColor(toolbarColor);
            }
        }

        this.applyToolbarTheme(textColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio190657_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Builds an empty playlist with folder, source, modes and id, and stores it for the manager.
     * The resource array ids go in the intent, and the manager expands, saves and then broadcasts
     * PLAYLIST_EXPANDED. The refresh indicator starts now or as soon as the menu exists.
     */
    private void startExpandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev665279.app677809.Radio190657.PlaylistManager.action.EXPAND", (Uri)null, this.getApplicationContext(), Radio190657_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Radio190657/radio_playlist_0";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // The class name as id matches the list built in onCreate, so both are recognised as the
        // same playlist.
        builder.id = this.getClass().getName();
        Playlist playlist = builder.build();
        Radio190657_PlaylistManager.setLoadedPlaylist(playlist);
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILES_RES_ID", R.array.Radio190657_track_files);
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio190657_track_titles);
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio190657_track_descriptions);
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio190657_track_types);
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME", "Radio190657_playlist.json");
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        beginRefreshProgress();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the controls, wires the buttons and list, restores dialog and refresh state, reads
     * the launch intent's auto-play request, then gets a playlist by one of three paths: load or
     * expand through the manager, build directly, or wait for a manager already working.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcaster = LocalBroadcastManager.getInstance(this);
        boolean restoredTrackInfoWasVisible = false;
        setToolbarTitle(R.string.Radio190657_activity_title);
        // The stub is filled with the radio controls layout; if inflation yields nothing, the stub
        // is hidden.
        ViewStub vsControls = (ViewStub)this.findViewById(R.id.music_controls);
        if(vsControls != null) {
            vsControls.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the inflated layout's own ids, so play, pause and stop can be found
            // by findViewById below.
            vsControls.setInflatedId(View.NO_ID);
            View inflatedControls = vsControls.inflate();
            if(inflatedControls == null) {
                vsControls.setVisibility(View.GONE);
            }
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if(this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }

        if(this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        // The list must exist before refreshList or restoreListPosition run later in this method.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if(this.defaultTitleIndex == -1) {
            this.defaultTitleIndex = AppInfo.getDefaultSourceId(this);
        }
        // Only fields are restored here. The dialogs come back through the managed-dialog
        // mechanism, which calls onPrepareDialog again.
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(gettingTrackInfo != null) {
                restoredTrackInfoWasVisible = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            String status = savedInstanceState.getString("StatusText");
            if(status != null) {
                setTrackTitle(status);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        int selectedTrack = -1;
        Intent intent = this.getIntent();
        boolean fromNotification = false;
        if(intent != null) {
            // The auto-play extra is honoured only on fresh creation, so a rotation does not
            // restart the track.
            selectedTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayTrack = selectedTrack;
        // Opening from a notification returns to running playback instead of starting the first
        // track.
        this.autoPlay = savedInstanceState == null && !fromNotification;
        // When the manager is already loading or expanding, no new request starts; its broadcast
        // will deliver the list.
        if(!Radio190657_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio190657_track_types, R.array.Radio190657_track_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                // The load uses a max age of 0 instead of a day (86,400,000 ms) when the
                // track-info dialog was showing or being fetched.
                long ageLimit = this.showingTrackInfo || restoredTrackInfoWasVisible? 0L: 86400000L;
                this.loadPlaylistIfStale(ageLimit);
            } else {
                // Without expansion, the list comes straight from the resource arrays and is shown
                // at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Radio190657/radio_playlist_0";
                builder = builder.addTracks(this, R.array.Radio190657_track_files, R.array.Radio190657_track_titles, R.array.Radio190657_track_descriptions, R.array.Radio190657_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = this.getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = this.getClass().getName();
                playlist = builder.build();
                this.refreshList();
            }
        } else {
            // Restored values are kept after recreation; only a fresh start recomputes
            // expandability.
            if(savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio190657_track_types, R.array.Radio190657_track_files);
            }

            if(Radio190657_PlaylistManager.isExpanding(this)) {
                this.beginRefreshProgress();
            }
        }

        // The volume keys change playback volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // "window" is the value of Context.WINDOW_SERVICE.
        WindowManager wm = (WindowManager)this.getSystemService("window");
        Display display = wm.getDefaultDisplay();
        if(display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes the controls take colors from the toolbar theme until a real swatch arrives.
        applyToolbarTheme(-1);
    }

    /**
     * Managed dialogs: 2 is track info and 3 is the fetch progress. Each is created once and
     * reused until removeDialog. The inflated info view is kept for onPrepareDialog and
     * onSaveInstanceState.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int which) {
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    showingTrackInfo = false;
                }
            }).create();
            break;
        // The progress dialog is indeterminate because the metadata tasks report no progress.
        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    // Cancelling stops the task and removes the dialog, so a later request creates
                    // it again and triggers a new fetch.
                    if(trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        gettingTrackInfo = null;
                        removeDialog(3);
                    }
                }
            });
            break;
        default:
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Runs before each show of a managed dialog. Dialog 2 is filled from the trackInfo fields, and
     * dialog 3 starts the fetch for gettingTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section's heading, rule line and text are hidden with GONE when its field is empty,
        // so no blank rows appear.
        if(id == 2) {
            if(showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(titleText != null) {
                    // A missing title shows track_has_no_title rather than an empty heading.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0? trackInfoTitle: getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if(artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if(artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if(albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if(albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if(albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if(albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0) {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if(yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if(yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if(yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if(yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if(shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if(descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable, so it takes
                        // effect after the new text has been laid out.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if(descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == 3) {
            // Live streams are fetched with Downloader only when their uri is new to isNewHtml;
            // otherwise an empty result opens the dialog at once. Assets are read through a file
            // descriptor, and any other item by url.
            final AudioItem item = this.gettingTrackInfo;
            if(item != null) {
                if(item.type.isLiveStream()) {
                    if(isNewHtml(item.uri)) {
                        this.gettingTrackInfo = item;
                        Downloader downloader = new Downloader(new Downloader.DownloadListener() {
                            @Override
                            public void onResult(DownloadResult info) {
                                showTrackInfo(item, info);
                            }
                        });
                        trackInfoTask = downloader;
                        downloader.execute(new String[]{item.uri});
                        return;
                    }

                    showTrackInfo(item, DownloadResult.empty());
                    return;
                }

                this.gettingTrackInfo = item;
                Downloader.DownloadListener listener = new Downloader.DownloadListener() {
                    @Override
                    public void onResult(DownloadResult info) {
                        showTrackInfo(item, info);
                    }
                };
                if(item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "Radio190657/radio_playlist_0" and uri "a.mp3" give
                        // "Radio190657/radio_playlist_0/a.mp3". An empty or null folder leaves the
                        // uri as is.
                        String path = folder != null && !"".equals(folder)? folder + "/" + uri: uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened (openFd also fails on compressed assets),
                        // the dialog still opens with an empty result instead of spinning forever.
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.gettingTrackInfo = null;
                        if(handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, DownloadResult.empty());
                                }
                            });
                        }
                        return;
                    }
                }

                UrlMetadataTask urlTask = new UrlMetadataTask(listener);
                trackInfoTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }

            // With no item, the removal is posted so it runs after the show now in progress.
            if(handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * The scroll offset is read from the live view only while the info dialog is showing;
     * otherwise the last stored value is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if(gettingTrackInfo != null) {
            bundle.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }

        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Before the menu exists the indicator cannot start, so the request is remembered for
     * onCreateOptionsMenu.
     */
    private void beginRefreshProgress() {
        boolean needDelay = true;
        if(refreshMenuItem != null) {
            RefreshIndicator.start(refreshMenuItem);
            needDelay = false;
        }

        startProgressWhenReady = needDelay;
    }

    private void endRefreshProgress() {
        if(refreshMenuItem != null) {
            RefreshIndicator.stop(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * The share item is pinned to the action bar or removed. The refresh item is kept and captured
     * only when refresh is needed, and any progress deferred earlier starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if(shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady) {
                beginRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Items left unhandled fall through to the superclass, including both shuffle items, which
     * change the mode but report false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch(item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        // The list position is saved before expanding, so the reloaded list reopens at the same
        // row.
        case R.id.refresh:
            this.saveListPosition();
            this.startExpandPlaylist();
            getEventName();
            this.getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.share:
            // The text comes from the service's now-playing text (plus the uri for remote items),
            // else from the playlist's current item, else from the app name.
            String sToNum = "";
            if(audioService != null && audioService.hasCurrentTrack()) {
                String sTitle = audioService.getNowPlayingText();
                if(sTitle != null && sTitle.length() > 0 && !sTitle.equals(this.getString(R.string.no_track))) {
                    sToNum = sToNum + this.getString(R.string.listening_to, new Object[]{sTitle});
                }

                AudioItem current = audioService.getCurrentItem();
                if(current != null && current.isRemote()) {
                    if(sToNum.length() > 0) {
                        sToNum = sToNum + " ";
                    }

                    sToNum = sToNum + current.uri;
                }
            } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                sToNum = this.getListeningToText(playlist.getCurrentItem());
            }

            // Example: nothing playing and no current index, so the text is listening_to with the
            // app name.
            if(sToNum.length() == 0) {
                sToNum = this.getString(R.string.listening_to, new Object[]{AppInfo.getName(this, defaultTitleIndex)});
            }

            Intent share = new Intent("android.intent.action.SEND");
            share.setType("text/plain");
            share.putExtra("android.intent.extra.TEXT", sToNum);
            this.startActivity(share);
            handled = true;
            break;
        // Repeat items act only when a playlist exists.
        case R.id.repeat_mode_all:
            if(playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, (String)null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_off:
            if(playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, (String)null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if(playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, (String)null);
                handled = true;
            }
            break;
        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, (String)null);
            break;
        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, (String)null);
            break;
        case R.id.stop:
            if(audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), (Uri)null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;
        default:
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Marks that a configuration change is retaining state; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A named preferences file holding the repeat and shuffle modes, separate from the
     * activity-private file used for the list position.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev665279.app677809.AudioActivity", Context.MODE_PRIVATE);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The list position is written on every pause, so a reload or relaunch can restore it.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        retaining = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * On return to an expandable list: if the manager reports EXPANDED, the expansion runs again,
     * and if it reports SAVED, the file is reloaded when older than a day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Radio190657_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                startExpandPlaylist();
                return;
            }

            if(status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    /**
     * Reads the stream mode, binds to the audio service once, registers the three local receivers,
     * and refreshes the now-playing display.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getStreamMode(this);
        // The START intent both creates the service and carries the player type. BIND_AUTO_CREATE
        // keeps the service alive while bound.
        if(!this.audioBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev665279.app677809.audio.action.START", (Uri)null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, so a repeated onStart does not
        // register it twice.
        if(this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app677809.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev665279.app677809.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev665279.app677809.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev665279.app677809.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev665279.app677809.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Radio190657.AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.localBroadcaster.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if(this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app677809.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev665279.app677809.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new Radio190657.SetRingtoneReceiver();
            if(this.setRingtoneReceiver != null) {
                this.localBroadcaster.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if(this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app677809.Radio190657.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev665279.app677809.Radio190657.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev665279.app677809.Radio190657.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev665279.app677809.Radio190657.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev665279.app677809.Radio190657.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new Radio190657.PlaylistManagerReceiver();
            if(this.playlistManagerReceiver != null) {
                this.localBroadcaster.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        updateNowPlaying();
    }

    /**
     * Cancels any metadata fetch and drops the service reference before the activity goes away.
     */
    @Override
    public void onDestroy() {
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The manager decides from the max age whether the saved file is fresh enough. It replies with
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts an expansion.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev665279.app677809.Radio190657.PlaylistManager.action.LOAD", (Uri)null, this, Radio190657_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME", "Radio190657_playlist.json");
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Saves the playlist, cancels the cache sync, unbinds, unregisters the receivers, and resets
     * the controls. This undoes what onStart set up, so the next start rebinds cleanly.
     */
    @Override
    public void onStop() {
        super.onStop();
        // The save is skipped while the manager is saving or expanding, so two writes do not
        // overlap.
        if(this.playlistExpandable && !Radio190657_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylistFile();
        }

        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindRequested is reset too, so the next onStart binds again.
        if(this.audioBound) {
            this.unbindService(this.audioServiceConnection);
            this.audioBound = false;
            this.bindRequested = false;
        }

        if(this.audioServiceReceiver != null) {
            this.localBroadcaster.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.setRingtoneReceiver != null) {
            this.localBroadcaster.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if(this.playlistManagerReceiver != null) {
            this.localBroadcaster.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // The cached views are dropped so the next updateNowPlaying looks them up again and
        // rewrites the title.
        this.trackTitleView = null;
        this.seekBar = null;
        // Blinking stops and the time is left visible, since a tick may have hidden it.
        if(this.blinker != null) {
            this.blinker.stop();
            if(this.currentTimeView != null) {
                this.currentTimeView.setVisibility(View.VISIBLE);
            }
        }

        // The refresh indicator stops because its broadcast can no longer arrive once the receiver
        // is unregistered.
        this.endRefreshProgress();
    }

}
