/*
 * Runs a radio playlist screen: it shows the tracks in a RecyclerView, drives playback through a
 * bound AudioService and tracks download state through a bound AudioCacheService. The playlist
 * comes from one of two places. It is built straight from resource arrays, or it is loaded,
 * expanded and saved by the Radio190696_PlaylistManager service, which answers with local
 * broadcasts. The playlist field is shared with the audio service, which may adopt this activity's
 * instance or hand back its own, and one-shot auto-play flags are consumed by whichever of
 * onServiceConnected or refreshPlaylistView first sees both a playlist and a service. onStart
 * binds and registers receivers, and onStop undoes both and saves the playlist. Side flows fetch
 * track metadata into a managed dialog and walk the user through write-settings and storage
 * permissions before asking a service to set a track as a system sound.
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
 * The activity is its own listener for the control buttons and for row clicks and row context
 * menus from AudioListAdapter. All of these are routed into the playback, share, cache and sound
 * methods below.
 */
public class Radio190696 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached, using the key "material".
     */
    private static MivorioActivity.ParentChecker parentLookup = new MivorioActivity.ParentChecker();
    /**
     * Set in onCreate only on a fresh launch that did not come from a notification. It is cleared
     * once a first-track auto-play has been considered, so a track is started at most once per
     * launch.
     */
    private boolean autoPlayFirstTrack;
    /**
     * Track index from the "AutoPlayTrack" launch extra, or -1 for none. It is read only when
     * there is no saved state, so a rotation does not replay it, and it takes precedence over
     * autoPlayFirstTrack.
     */
    private int autoPlayTrack;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recycler;
    /**
     * Swatch color from onToolbarSwatchReady, painted behind the music controls.
     */
    private int toolbarColor;
    private AudioCacheService cacheService;
    /**
     * Set and cleared by cacheServiceConnection to mirror whether the cache service is connected.
     */
    private boolean cacheBound;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private CacheUpdateTask cacheTask;
    private MenuItem refreshMenuItem;
    /**
     * True when the refresh spinner was asked for before the refresh menu item existed.
     * onCreateOptionsMenu starts the spinner once the item is found, and the flag survives
     * recreation through the saved state.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps its refresh item. It is only set true when the playlist is
     * expandable, and it is saved across recreation.
     */
    private boolean refreshActionNeeded;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    private AudioService audioService;
    private TextView currentTimeView;
    private ImageButton playButton;
    private AudioServiceReceiver audioServiceReceiver;
    private Toast toast;
    private LocalBroadcastManager broadcastManager;
    /**
     * Tint for the play, pause and stop icons and the title and time text; recalculated by
     * applyToolbarColors.
     */
    private int accentColor;
    /**
     * Derived from accentColor and the toolbar theme background in applyToolbarColors.
     */
    private int secondaryColor;
    private TextView trackTitleView;
    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing, saved
     * under "StatusText", and compared with the no_track string by the receivers.
     */
    private String statusText;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    /**
     * True between onServiceConnected and unbinding or disconnect.
     */
    private boolean serviceBound;
    /**
     * Guards against a second bindService while one is pending. onStop clears it together with
     * serviceBound after unbinding.
     */
    private boolean bindRequested;
    /**
     * True when the playlist is managed by Radio190696_PlaylistManager, which loads, expands and
     * saves it. False when it is built directly from the resource arrays in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Menu feature switches read by onCreateItemContextMenu and onContextItemSelected. The
     * constructor leaves the three sound options off and share on.
     */
    private boolean ringtoneEnabled;
    private boolean notificationSoundEnabled;
    private boolean alarmSoundEnabled;
    private boolean shareEnabled;
    private boolean shareAsAction;
    /**
     * Flipped on every blinker tick so the time text alternates between visible and invisible.
     */
    private boolean timeBlinkVisible;
    /**
     * Source id passed to AppInfo.getName for the share text fallback; -1 until onCreate resolves
     * it.
     */
    int fallbackTextId;
    /**
     * Sound type awaiting a permission: 1 ringtone, 2 notification, 3 alarm, matching the context
     * menu groups. -1 means nothing is pending; pendingTrackIndex below uses the same sentinel.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private StreamMode playerType;
    /**
     * Display rotation seen in onCreate, or -1 when there is no display.
     */
    private int lastRotation;
    /**
     * Created with the activity, so it posts to the thread that built it. The metadata callbacks
     * use it to remove and show dialogs from there.
     */
    private final Handler handler = new Handler();
    /**
     * Connection to AudioService. Besides recording the service, it reconciles the two playlists
     * and performs any pending auto-play, because both need the service to exist.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is the service's LocalBinder. serviceRef.get() can return null, which is
            // why later checks test audioService again.
            audioService = (AudioService)((LocalBinder)binder).serviceRef.get();
            serviceBound = true;
            // Refreshes controls first, so title, time and buttons reflect the service before any
            // playlist is swapped.
            updatePlaybackUi();
            // A service that is already paused on this playlist gets the blinking clock, the same
            // as a Paused broadcast would give.
            if(audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused && blinker != null) {
                blinker.start();
            }
            // Reconciles playlists. If the service holds a non-empty playlist that is the same as
            // ours, this activity adopts the service's instance, keeping its current index and
            // state. If the service holds nothing or an empty list, ours is handed over. If it
            // holds a different non-empty playlist, neither side changes.
            if(playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    if(playlist.isSameAs(servicePlaylist)) {
                        Radio190696.this.playlist = servicePlaylist;
                        // Every service intent from this activity also carries the player type 3,
                        // so the field and the extras agree.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter playlistAdapter = (AudioListAdapter)recycler.getAdapter();
                        if(playlistAdapter != null) {
                            // The adapter is pointed at the adopted instance so the rows show the
                            // service's current track.
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(Radio190696.this.playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // The && binds tighter than ||, so this reads stopped OR (paused AND a different
                // playlist). Example: paused on this same playlist gives false and the user's
                // paused track is left alone; stopped gives true.
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
                // A specific track wins over the first track. Both flags are cleared either way,
                // and the return keeps the first-track branch from also running.
                if(autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirstTrack = false;
                    return;
                }

                if(autoPlayFirstTrack) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayFirstTrack = false;
                }
            }

        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService, used directly by the context menu and cache update code
     * when it is bound. Those callers fall back to service intents when it is not.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService)((LocalBinder)binder).serviceRef.get();
            cacheBound = true;
            // The shared cache file is selected before this activity's own cache file is passed to
            // mergeCache.
            cacheService.setCurrentCache("audio_cache.dat");
            cacheService.mergeCache("Radio190696_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // pendingLoader is dropped together with the connection.
            pendingLoader = null;
        }
    };
    /**
     * Tick body for the Blinker. It is started while playback is paused and stopped in every other
     * state, and onStop makes the time visible again after stopping it.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if(currentTimeView != null) {
                TextView textView;
                int visible;
                if(timeBlinkVisible) {
                    textView = currentTimeView;
                    visible = View.VISIBLE;
                } else {
                    textView = currentTimeView;
                    visible =  View.INVISIBLE;
                }

                textView.setVisibility(visible);
                timeBlinkVisible = !timeBlinkVisible;
            }

        }
    });
    /**
     * Keeps seek bar and time text in step with the service. A position of -1 is shown as "0:00".
     * The runnable reposts itself 1000 ms later only while the service reports playing, so the
     * loop ends by itself after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int position = audioService.getPosition();
                    if(position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if(audioService.isPlaying() ) {
                        // When a seek bar exists it carries the repost; otherwise the time view
                        // does.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else if(audioService != null) {
                    int position = audioService.getPosition();
                    if(position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }

                    if(audioService.isPlaying() ) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }

        }
    };
    /**
     * Track info dialog state. All of these are written to the saved state and read back in
     * onCreate, so an open dialog or a running fetch survives recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Item whose metadata is being fetched. It is non-null while the progress dialog (id 3) is
     * meant to be up, and it is cleared when the result arrives or the fetch is cancelled.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running metadata fetch. onDestroy and the progress dialog's cancel listener cancel it.
     */
    TrackInfoTask trackInfoTask;
    private View trackInfoView;
    /**
     * Path handed to the downloader's onStatus callback. A live stream whose uri equals it is not
     * fetched again. It is volatile so a write from that callback is seen on the main thread
     * whichever thread the callback uses.
     */
    volatile String lastBadHtml;
    /**
     * The activity's playlist. It can be replaced by the service's instance in onServiceConnected
     * or by the manager's result in PlaylistManagerReceiver.
     */
    private Playlist playlist;
    private CacheRequest pendingLoader;

    /**
     * Every -1 here is the "unset" sentinel tested elsewhere. The two colors start at one fixed
     * value and are overwritten by applyToolbarColors during onCreate.
     */
    public Radio190696() {
        this.fallbackTextId = -1;
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
        this.playerType = StreamMode.STREAM;
        this.toast = null;
        this.accentColor = -536870913;
        this.secondaryColor = -536870913;
        this.serviceBound = false;
        this.bindRequested = false;
        this.ringtoneEnabled = false;
        this.notificationSoundEnabled = false;
        this.alarmSoundEnabled = false;
        this.shareEnabled = true;
        this.shareAsAction = true;
        this.timeBlinkVisible = false;
        this.lastRotation = -1;
        this.autoPlayTrack = -1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        long maxAgeMillis;
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio190696_activity_title);
        // Swaps the radio controls layout into the music_controls stub. With View.NO_ID as
        // inflated id, the inflated root keeps the id from its own layout.
        ViewStub nowPlayingStub = (ViewStub)findViewById(R.id.music_controls);
        if(nowPlayingStub != null) {
            nowPlayingStub.setLayoutResource(R.layout.radio_controls);
            nowPlayingStub.setInflatedId(View.NO_ID);
            if(nowPlayingStub.inflate() == null) {
                nowPlayingStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not already known and gets this activity as click
        // listener, so onClick handles all three.
        if(this.playButton == null) {
            this.playButton = (ImageButton)findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if(this.stopButton == null) {
            this.stopButton = (ImageButton)findViewById(R.id.stop);
        }

        if(this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        // The adapter is attached later, in refreshPlaylistView, once a playlist exists.
        this.recycler = (RecyclerView)findViewById(R.id.recycler);
        this.recycler.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recycler.setLayoutManager(this.layoutManager);
        // Resolved only once, since the constructor sets -1.
        if(fallbackTextId == -1) {
            fallbackTextId = AppInfo.getDefaultSourceId(this);
        }

        // true while a track info dialog was showing or being fetched
        boolean restoringTrackInfo = false;
        // Restores state written by onSaveInstanceState; every key here must match the one used
        // there.
        if(savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = this.showingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.gettingTrackInfo = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was in progress also counts as restoring a dialog, which changes the
            // load age chosen below.
            if(this.gettingTrackInfo != null) {
                restoringTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Puts the previous title text back on screen.
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            // The spinner request and the menu's refresh flag carry over, so the rebuilt menu can
            // resume the spinner.
            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        boolean fromNotification = false;
        if(intent != null) {
            // With saved state present the extra is ignored, so recreation never restarts a track.
            this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        boolean autoPlay = false;
        // Example: a first launch from the launcher auto-plays, while a launch with
        // fromNotification true or any recreation does not.
        if(savedInstanceState == null && !fromNotification) {
            autoPlay = true;
        }

        this.autoPlayFirstTrack = autoPlay;
        // When the manager is idle this activity chooses the source now. Otherwise a load or
        // expansion is under way and the result arrives through PlaylistManagerReceiver.
        if(!Radio190696_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio190696_track_types, R.array.Radio190696_track_files);
            // Expandable playlists go through the manager. The maximum age passed is 86,400,000
            // ms, which is 24 hours, or 0 when a track info dialog is shown or being restored.
            if(this.playlistExpandable) {
                this.refreshActionNeeded = true;
                if(!this.showingTrackInfo && !restoringTrackInfo) {
                    maxAgeMillis = 86400000L;
                } else {
                    maxAgeMillis = 0L;
                }

                this.loadPlaylist(maxAgeMillis);
            } else {
                // Non-expandable playlists are built here from the four resource arrays, with the
                // stored shuffle mode, repeat off and the class name as id. expandPlaylist uses
                // the same folder and id.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Radio190696/radio_playlist_1";
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Radio190696_track_files, R.array.Radio190696_track_titles, R.array.Radio190696_track_descriptions, R.array.Radio190696_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshPlaylistView();
            }
        } else {
            // Only a fresh start recomputes expandability here; after recreation the saved values
            // stand.
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio190696_track_types, R.array.Radio190696_track_files);
                this.refreshActionNeeded = this.playlistExpandable;
            }

            // If an expansion is running the spinner is shown, or marked pending until the menu
            // exists.
            if(Radio190696_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            lastRotation = display.getRotation();
        }
        // -1 asks applyToolbarColors to derive the accent from the toolbar theme.
        this.applyToolbarColors(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int swatchTitleColor) {
        if(swatchRgb != -1) {
            this.toolbarColor = swatchRgb;
            LinearLayout nowPlaying = (LinearLayout)findViewById(R.id.music_controls);
            if(nowPlaying != null) {
                nowPlaying.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarColors(swatchTitleColor);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentLookup.isReachable(this, "material");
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
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getStreamMode(this);
        if(!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            // The START action and player type 3 ride on the bind intent. BIND_AUTO_CREATE creates
            // the service if needed, and onServiceConnected follows later on the main thread.
            Intent serviceIntent = new Intent("com.mivorio.dev665279.app677809.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYER_TYPE", 3);
            this.bindService(serviceIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Every action listed here is checked in AudioServiceReceiver.onReceive;
        // LocalBroadcastManager only delivers broadcasts sent within this process.
        if(this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app677809.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev665279.app677809.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev665279.app677809.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev665279.app677809.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev665279.app677809.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        // Listens for the two outcomes announced by SetRingtoneService.
        if(this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app677809.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev665279.app677809.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if(this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        // Covers every outcome of the manager's load, save and expand requests.
        if(this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app677809.Radio190696.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev665279.app677809.Radio190696.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev665279.app677809.Radio190696.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev665279.app677809.Radio190696.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev665279.app677809.Radio190696.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if(this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // Does nothing until the service is bound; onServiceConnected repeats it.
        this.updatePlaybackUi();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written only while a fetch is running, so onCreate can tell a fetch from a finished
        // dialog.
        if(this.gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", this.gettingTrackInfo);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read live from the dialog's scroll view, so the restored dialog
        // reopens at the same place.
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollViewView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollViewView != null) {
                this.trackInfoScrollY = scrollViewView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.refreshActionNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdHelper.onActivityRestart();
            final PlaylistStatus status = Radio190696_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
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
        super.onPause();
        this.saveListPosition();
        this.retainingInstance = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // A save is skipped while the manager is already saving or expanding, so the two requests
        // do not overlap.
        if(this.playlistExpandable && !Radio190696_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if(this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // Unbinding clears both flags so the next onStart binds again.
        if(this.serviceBound) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if(this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if(this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Cached views are forgotten. A null trackTitleView also makes the next updatePlaybackUi
        // take the title from the service again.
        this.trackTitleView = null;
        this.seekBar = null;
        // Stopping the blinker could leave the time hidden mid-blink, so it is made visible.
        if(this.blinker != null) {
            this.blinker.stop();
            if(this.currentTimeView != null) {
                this.currentTimeView.setVisibility(View.VISIBLE);
            }
        }
        // Stops the spinner and clears any pending spinner request.
        this.hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        if(this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.gettingTrackInfo = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case 2: {
                // Without the dialog's view, created in onCreateDialog, there is nothing to fill.
                if (!this.showingTrackInfo || this.trackInfoView == null) {
                    return;
                }
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                String text = "";
                if (textView != null) {
                    // A null or empty title is replaced by the track_has_no_title string.
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        text = this.getString(R.string.track_has_no_title);
                    } else {
                        text = this.trackInfoTitle;
                    }

                    textView.setText(text);
                }

                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View separator = this.trackInfoView.findViewById(R.id.artist_line);
                TextView fieldText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Each optional field shows its heading, separator line and text only when its
                // value is non-empty, and hides all three otherwise. Artist, album, year, stream
                // statistics and description follow the same pattern.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }

                    if (fieldText != null) {
                        fieldText.setText(this.trackInfoArtist);
                        fieldText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }

                    if (fieldText != null) {
                        fieldText.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                separator = this.trackInfoView.findViewById(R.id.album_line);
                fieldText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }

                    if (fieldText != null) {
                        fieldText.setText(this.trackInfoAlbum);
                        fieldText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }

                    if (fieldText != null) {
                        fieldText.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                separator = this.trackInfoView.findViewById(R.id.year_line);
                fieldText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }

                    if (fieldText != null) {
                        fieldText.setText(this.trackInfoYear);
                        fieldText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }

                    if (fieldText != null) {
                        fieldText.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                separator = this.trackInfoView.findViewById(R.id.shoutcast_line);
                fieldText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }

                    if (fieldText != null) {
                        fieldText.setText(this.trackInfoShoutcast);
                        fieldText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }

                    if (fieldText != null) {
                        fieldText.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                separator = this.trackInfoView.findViewById(R.id.description_line);
                fieldText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }

                    if (fieldText != null) {
                        fieldText.setText(this.trackInfoDescription);
                        fieldText.setVisibility(View.VISIBLE);
                        // The scroll restore is posted so it runs after the dialog has laid out
                        // its content. It only happens when a description is present.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio190696.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }

                    if (fieldText != null) {
                        fieldText.setVisibility(View.GONE);
                    }
                }

                return;
            }
            case 3: {
                // Nothing to fetch, for example when the dialog is recreated after the fetch
                // finished, so the progress dialog removes itself through a posted call.
                if (this.gettingTrackInfo == null) {
                    if (this.handler != null) {
                        this.handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                Radio190696.this.removeDialog(3);
                            }
                        });
                    }

                    return;
                }

                final AudioItem ad = this.gettingTrackInfo;
                String path;
                // Live streams ask a Downloader for stream statistics, unless their uri equals
                // lastBadHtml. In that case the dialog is shown at once with
                // DownloadResult.empty(). Example: a second request for a uri that was recorded by
                // onStatus skips the download.
                if (ad.type.isLiveStream()) {
                    if (this.isNewLastBadHtml(ad.uri)) {
                        this.gettingTrackInfo = ad;
                        Downloader.DownloadListener metadataListener = new Downloader.DownloadListener() {
                            @Override
                            public final void onResult(DownloadResult downloadResult) {
                                // Both outcomes end in showTrackInfo, which removes the progress
                                // dialog and opens dialog 2.
                                showTrackInfo(ad, downloadResult);
                            }

                            @Override
                            public final void onStatus(String path, int code) {
                                lastBadHtml = path;
                            }
                        };
                        Downloader downloader = new Downloader(metadataListener);
                        this.trackInfoTask = downloader;
                        path = ad.uri;
                        downloader.execute(new String[]{path});
                        return;
                    } else {
                        this.showTrackInfo(ad, DownloadResult.empty());
                        return;
                    }
                } else {
                    this.gettingTrackInfo = ad;
                    // Other items are read for tags. The callback clears the fetch state first,
                    // then posts the dialog swap. With tags, a new item takes the tag title,
                    // artist, album and year but keeps the original description and uri. Empty
                    // values are stored as null so onPrepareDialog hides them.
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public final void onTrackInfo(final TrackInfo tags) {
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        AudioItem info = ad;
                                        if (tags != null) {
                                            info = new AudioItem(ad.uri, tags.title, ad.description, ad.type);
                                            info.artist = tags.artist;
                                            info.album = tags.album;
                                            info.year = tags.year;
                                        }
                                        if (info.title != null && info.title.length() != 0) {
                                            trackInfoTitle = info.title;
                                        } else {
                                            trackInfoTitle = null;
                                        }

                                        if (info.artist != null && info.artist.length() != 0) {
                                            trackInfoArtist = info.artist;
                                        } else {
                                            trackInfoArtist = null;
                                        }

                                        if (info.album != null && info.album.length() != 0) {
                                            trackInfoAlbum = info.album;
                                        } else {
                                            trackInfoAlbum = null;
                                        }

                                        if (info.year != null && info.year.length() != 0) {
                                            trackInfoYear = info.year;
                                        } else {
                                            trackInfoYear = null;
                                        }

                                        if (info.description != null && info.description.length() != 0) {
                                            trackInfoDescription = info.description;
                                        } else {
                                            trackInfoDescription = null;
                                        }

                                        // Tag lookups never show stream statistics, and the dialog
                                        // starts at the top.
                                        trackInfoShoutcast = null;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }

                        }
                    };
                    // Bundled assets live under the playlist folder unless it is null or empty.
                    // Example: folder "Radio190696/radio_playlist_1" and uri "a.mp3" give
                    // "Radio190696/radio_playlist_1/a.mp3".
                    if (ad.isAsset()) {
                        AssetMetadataTask assetTrackTask = new AssetMetadataTask(listener);
                        this.trackInfoTask = assetTrackTask;
                        try {
                            path = ad.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor, which lands in the catch below.
                            assetTrackTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.gettingTrackInfo = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        trackInfoTitle = ad.title;
                                        trackInfoShoutcast = "";
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoDescription = ad.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        // Remaining items are passed to the URL reader with their uri.
                        UrlMetadataTask urlTrackTask = new UrlMetadataTask(listener);
                        this.trackInfoTask = urlTrackTask;
                        path = ad.uri;
                        urlTrackTask.execute(new String[]{path});
                    }

                    return;
                }
            }
            default:
                break;
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if(this.shareAsAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                // SHOW_AS_ACTION_ALWAYS keeps share in the toolbar.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(this.refreshActionNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed starts now.
            if(this.progressPending) {
                this.showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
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
        boolean result = false;
        switch(item.getItemId()) {
            // Always answers with the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.refresh:
                // Saves the list position before expansion replaces the playlist and redraws the
                // list.
                this.saveListPosition();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                result = true;
                break;
            // Builds share text. With a service track: the listening_to text for its now-playing
            // text, unless that is empty or equals no_track, followed by the uri for remote items.
            // Example: "Song" on a remote item gives the formatted "Song" plus " " plus the uri.
            // Without one, the playlist's current item is used, and an empty result falls back to
            // the app name.
            case R.id.share:
                String nowPlayingText = "";
                if(this.audioService != null && this.audioService.hasCurrentTrack()) {
                    // Starts as the empty string, so a track with no usable now-playing text
                    // shares only its uri, or nothing.
                    String playingText = nowPlayingText;
                    nowPlayingText = this.audioService.getNowPlayingText();
                    if(nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(this.getString(R.string.no_track))) {
                        playingText = this.getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if(currentItem != null && currentItem.isRemote()) {
                        String httpText = currentItem.uri;
                        if(playingText.length() > 0) {
                            playingText = playingText + " ";
                        }

                        playingText = playingText + httpText;
                    }

                    nowPlayingText = playingText;
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = this.playlist.getCurrentItem();
                    nowPlayingText = this.getListeningToText(currentItem);
                }

                if(nowPlayingText.length() == 0) {
                    nowPlayingText = this.getString(R.string.listening_to, AppInfo.getName(this, fallbackTextId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                this.startActivity(intent);
                result = true;
                break;
            case R.id.stop:
                // Stopping is asked for through a service intent rather than a direct call.
                if(this.audioService != null) {
                    Intent serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(serviceIntent);
                }
                result = true;
                break;
            // Repeat items only act, and only count as handled, when a playlist exists.
            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.shuffle_mode_off:
                this.setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            default:
                break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if(this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(this.ringtoneEnabled && this.hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationSoundEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmSoundEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if(trackIndex != -1) {
            Intent shareIntent;
            switch(item.getGroupId()) {
                // The sound groups first need the system write-settings permission. If it is held,
                // applySoundWithPermission continues with storage permission; if not, the user is
                // asked to grant it in system settings. The group number travels on as the sound
                // type.
                case 1:
                    if(this.ringtoneEnabled) {
                        if(this.canWriteSettings()) {
                            this.applySoundWithPermission(1, trackIndex);
                        } else {
                            this.requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if(this.notificationSoundEnabled) {
                        if(this.canWriteSettings()) {
                            this.applySoundWithPermission(2, trackIndex);
                        } else {
                            this.requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;
                case 3:
                    if(this.alarmSoundEnabled) {
                        if(this.canWriteSettings()) {
                            this.applySoundWithPermission(3, trackIndex);
                        } else {
                            this.requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;
                // Shares one row's listening text, with the app-name fallback when it is empty, or
                // shows a toast when there is no playlist or item.
                case 4:
                    if(this.shareEnabled) {
                        shareIntent = null;
                        if(this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(trackIndex);
                            if(audioItem != null) {
                                String playingText = this.getListeningToText(audioItem);
                                if(playingText.length() == 0) {
                                    playingText = this.getString(R.string.listening_to, AppInfo.getName(this, fallbackTextId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, playingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if(shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;
                // Recording the item before showDialog(3) matters: onPrepareDialog for id 3 reads
                // gettingTrackInfo to start the fetch.
                case 6:
                    if(this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if(audioItem != null) {
                            this.gettingTrackInfo = audioItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                // Download-then-play, only for downloadable non-live items. The play intent is
                // wrapped in a PendingIntent that also carries a PendingIntent for loading the
                // playlist file. Each gets its own code from RequestCodes.next, so the system does
                // not treat them as one.
                case 11:
                    if(this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            Playlist playlist = this.playlist;
                            String title = audioItem.title;
                            Intent autoPlayIntent = new Intent("com.mivorio.dev665279.app677809.audio.action.PLAY", null, this, AudioService.class);
                            autoPlayIntent.putExtra("com.mivorio.dev665279.app677809.extra.TRACK_INDEX", trackIndex);
                            autoPlayIntent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYER_TYPE", 3);
                            if(playlist != null) {
                                autoPlayIntent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYLIST_ID", playlist.id);
                            }

                            autoPlayIntent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYLIST_MANAGER_PREFIX", Radio190696_PlaylistManager.getActionPrefix());
                            if(title != null && !title.isEmpty()) {
                                autoPlayIntent.putExtra("com.mivorio.dev665279.app677809.extra.TITLE", title);
                            }

                            Intent loadIntent = Radio190696_PlaylistManager.createLoadIntent(this, "Radio190696_playlist.json");
                            autoPlayIntent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent finalAutoPlayIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                            if(finalAutoPlayIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request goes out as a DOWNLOAD intent to the service.
                                if(this.cacheService != null) {
                                    this.cacheService.downloadAndAutoplay(audioItem.uri, false, true, finalAutoPlayIntent);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev665279.app677809.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev665279.app677809.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev665279.app677809.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev665279.app677809.extra.AUTOPLAY_INTENT", finalAutoPlayIntent);
                                    this.startService(intent);
                                }

                                getAnalyticsEventName();
                                this.getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Plain download with the same eligibility rules; the fallback intent sets
                // AUTOPLAY false.
                case 12:
                    if(this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if(this.cacheService != null) {
                                this.cacheService.download(audioItem.uri);
                            } else {
                                shareIntent = new Intent("com.mivorio.dev665279.app677809.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                shareIntent.putExtra("com.mivorio.dev665279.app677809.extra.FROM_URI", audioItem.uri);
                                shareIntent.putExtra("com.mivorio.dev665279.app677809.extra.AUTOPLAY", false);
                                this.startService(shareIntent);
                            }
                        }
                    }
                    break;
                // Cancelling needs a bound cache service; there is no intent fallback here.
                case 13:
                    if(this.playlist != null && this.cacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if(audioItem != null) {
                            this.cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    this.playTrack(trackIndex);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                // Pause and stop (groups 16 and 17) only act on the row that is current in the
                // playlist the service is playing.
                case 16:
                    if(this.audioService != null && this.playlist != null
                            && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        shareIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(shareIntent);
                    }
                    break;
                case 17:
                    if(this.audioService != null && this.playlist != null
                            && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        shareIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(shareIntent);
                    }
                    break;
                // Resets the track's cached progress; see unlockTrack.
                case 18:
                    this.unlockTrack(trackIndex);
                    break;
                // Removes the track from the cache, by direct call or by DELETE intent.
                case 19:
                    if(this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if(audioItem != null) {
                            if(this.cacheService != null) {
                                this.cacheService.removeFromCache(audioItem.uri);
                            } else {
                                shareIntent = new Intent("com.mivorio.dev665279.app677809.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                shareIntent.putExtra("com.mivorio.dev665279.app677809.extra.FROM_URI", audioItem.uri);
                                this.startService(shareIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onItemClick(int position) {
        if(position < 0) {
        } else {
            this.playTrack(position);
            getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onClick(View view) {
        if(view != null) {
            Intent serviceIntent;
            int target;
            switch(target = view.getId()) {
                case R.id.indicator_repeat:
                    // Each press steps the repeat mode OFF to ONE_TRACK to ALL_TRACKS and back to
                    // OFF, with a toast naming the new mode. The return has the same effect as
                    // break, since nothing follows the switch.
                    Playlist.RepeatMode currentMode = this.getRepeatMode();
                    switch(currentMode) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Toggles between sequential and shuffle; any mode other than SEQUENTIAL
                    // becomes SEQUENTIAL.
                    Playlist.PlaylistMode mode = this.getPlaylistMode();
                    if(mode == Playlist.PlaylistMode.SEQUENTIAL) {
                        this.setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    } else {
                        this.setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.prev:
                    if(this.isPlayingThisPlaylist()) {
                        serviceIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                        this.startService(serviceIntent);
                    } else if(this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recycler.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if(this.isPlayingThisPlaylist()) {
                        serviceIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                        this.startService(serviceIntent);
                    } else if(this.playlist != null) {
                        this.playlist.next(Playlist.TrackAdvance.MANUAL);
                        RecyclerView.Adapter adapter = this.recycler.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.play:
                    // Play hands this playlist to the service and asks it to play the playlist's
                    // current index, or 0 when there is no playlist. The variable target is reused
                    // to hold that index.
                    if(this.audioService != null) {
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.playerType = 3;
                        serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        target = 0;
                        if(this.playlist != null) {
                            target = this.playlist.getCurrentIndex();
                        }

                        serviceIntent.putExtra("com.mivorio.dev665279.app677809.extra.TRACK_INDEX", target);
                        serviceIntent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYER_TYPE", 3);
                        this.startService(serviceIntent);
                        getAnalyticsEventName();
                        this.getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if(this.audioService != null) {
                        serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(serviceIntent);
                    }
                    break;
                case R.id.stop:
                    if(this.audioService != null) {
                        serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(serviceIntent);
                    }
            }
        }

    }

    /**
     * Builds the "listening to" line for an item. Examples: title T with artist A, album B and
     * year Y gives "T (A, B, Y)". T with only year Y gives "T (Y)". T with album B and year Y
     * gives "T (B, Y)". With none of the three it is just "T". Remote items add " " and the uri.
     * An item without a title shows only its uri.
     */
    private String getListeningToText(AudioItem item) {
        StringBuilder sb = new StringBuilder();
        sb.append("");
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if(hasArtist || hasAlbum || hasYear) {
                    String text = title + " (";
                    title = text;
                    if(hasArtist) {
                        text = text + artist;
                        title = text;
                        if(hasAlbum) {
                            title = text + ", " + album;
                        }

                        text = title;
                        if(hasYear) {
                            text = title + ", " + year;
                        }
                    } else if(!hasAlbum) {
                        text = title;
                        if(hasYear) {
                            text = title + year;
                        }
                    } else {
                        text = title + album;
                        if(hasYear) {
                            text = text + ", " + year;
                        }
                    }

                    // The closing parenthesis is added only when the opening one was.
                    text = text + ")";
                    title = text;
                }

                sb.append(title);
                if(item.isRemote()) {
                    title = sb.toString();
                    if(title.length() > 0) {
                        sb.append(" ").append(item.uri);
                    } else {
                        sb.append(item.uri);
                    }
                }
            } else {
                title = item.uri;
                if(title != null && title.length() > 0) {
                    sb.append(item.uri);
                }
            }
        }

        // The result always goes through the listening_to format, including when the builder is
        // empty.
        return this.getString(R.string.listening_to, sb.toString());
    }

    private void setCurrentTrack(int index) {
        Playlist playlist = this.playlist;
        if(playlist != null) {
            playlist.setCurrentIndex(index);
        }

    }

    /**
     * Marks the index current, then asks the service to play it. This needs both an adapter item
     * at that index and a service reference. A null trackTitleView makes the next UI refresh pull
     * the title from the service.
     */
    private void playTrack(int index) {
        this.setCurrentTrack(index);
        AudioListAdapter listAdapter = (AudioListAdapter)this.recycler.getAdapter();
        AudioItem item = null;
        if(listAdapter != null) {
            item = (AudioItem)listAdapter.getItem(index);
        }

        if(item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev665279.app677809.extra.TRACK_INDEX", index);
            this.startService(serviceIntent);
            this.trackTitleView = null;
            // If the connection was lost, the play intent also rebinds; otherwise the UI is
            // refreshed at once.
            if(!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(serviceIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updatePlaybackUi();
            }

        }
    }

    /**
     * If this playlist drives the service, playback is reset first. In either case the track's
     * cached progress is reset, and the list is redrawn only when something changed.
     */
    private void unlockTrack(final int trackIndex) {
        boolean matched = false;
        if(this.audioService != null && this.playlist != null) {
            matched = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex);
            if(matched) {
                this.audioService.playerType = 3;
                this.audioService.setAutoPlay(false);
                // Playback is stopped with a direct call before the progress reset.
                this.audioService.stopPlayback();
                if(this.cacheService != null) {
                    this.cacheService.setProgress(this.playlist.getUri(trackIndex), 0);
                }
            } else if(this.cacheService != null) {
                this.cacheService.setProgress(this.playlist.getUri(trackIndex), 0);
                matched = true;
            }

            if(matched) {
                RecyclerView.Adapter adapter = this.recycler.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while playing and only when the
     * service plays this playlist. Example: playing another playlist still shows play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isThisPlaylist = isPlaying && this.isPlayingThisPlaylist();
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(isThisPlaylist) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(isThisPlaylist) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Brings title, time and buttons up to date from the service, but only when it plays this
     * playlist. The title is set only when no title view is cached. While playing, a
     * progressUpdater run is scheduled one second later.
     */
    private void updatePlaybackUi() {
        if(this.audioService != null && this.isPlayingThisPlaylist()) {
            int position;
            if(this.audioService.hasCurrentTrack()) {
                if(this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                position = this.audioService.getPosition();
                if(position != -1) {
                    this.setTimeText(TimeFormatter.format(position));
                } else {
                    this.setTimeText("0:00");
                }

                if(this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000);
                }
            } else {
                this.setTimeText( "0:00");
            }

            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }

    }

    /**
     * Records the text even when the view is missing, so it is still saved and restored.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }

    }

    /**
     * The time view is looked up lazily and then cached, until onStop or the blinker code needs it
     * again.
     */
    private void setTimeText(String text) {
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * With -1 the accent is the contrast color of the toolbar theme's background, and if that
     * theme attribute does not resolve the previous accent stays. Any other value is used as is.
     * SRC_IN tinting paints each icon in the accent color while keeping its shape.
     */
    private void applyToolbarColors(int rgb) {
        if(rgb == -1) {
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0) {
                int accentId = ThemeUtils.getContrastColor(ThemeUtils.getBackgroundColor(this, toolbarTheme));
                this.accentColor = accentId;
            }
        } else {
            this.accentColor = rgb;
        }

        // The secondary color starts as the accent and is adjusted against the toolbar background
        // when the theme resolves.
        this.secondaryColor = this.accentColor;
        int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0) {
            this.secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getBackgroundColor(this, toolbarTheme), this.accentColor);
        }

        ImageView playImage = (ImageView)this.findViewById(R.id.play);
        if(playImage != null) {
            playImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        playImage = (ImageView)this.findViewById(R.id.pause);
        if(playImage != null) {
            playImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView)this.findViewById(R.id.track_title);
        if(titleText != null) {
            titleText.setTextColor(this.accentColor);
        }

        titleText = (TextView)this.findViewById(R.id.time_current);
        if(titleText != null) {
            titleText.setTextColor(this.accentColor);
        }

        playImage = (ImageView)this.findViewById(R.id.stop);
        if(playImage != null) {
            playImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Without the menu item the request is deferred through progressPending, which
     * onCreateOptionsMenu picks up.
     */
    private void showRefreshAction() {
        if(this.refreshMenuItem != null) {
            RefreshIndicator.start(this.refreshMenuItem);
            this.progressPending = false;
        } else {
            this.progressPending = true;
        }

    }

    private void hideRefreshAction() {
        if(this.refreshMenuItem != null) {
            RefreshIndicator.stop(this.refreshMenuItem);
        }

        this.progressPending = false;
    }

    /**
     * Asks the manager to load the saved playlist file, passing the maximum acceptable age in
     * milliseconds. PlaylistManagerReceiver reacts to the manager's PLAYLIST_LOADED and
     * PLAYLIST_NOT_LOADED broadcasts.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev665279.app677809.Radio190696.PlaylistManager.action.LOAD",
                null, this,
                Radio190696_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME", "Radio190696_playlist.json");
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * The playlist reaches the manager through the static setCurrentPlaylist, which must run
     * before the intent, since the intent only names the file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev665279.app677809.Radio190696.PlaylistManager.action.SAVE",
                null,
                this,
                Radio190696_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME", "Radio190696_playlist.json");
        Radio190696_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Asks the manager to build the playlist from the four resource arrays and save it afterwards.
     * The template carries folder, source, shuffle and repeat modes and id, but no tracks, which
     * come from the array ids in the extras. The application context is used for the intent, and
     * the spinner runs until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev665279.app677809.Radio190696.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Radio190696_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Radio190696/radio_playlist_1";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = this.getClass().getName();
        Radio190696_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILES_RES_ID", R.array.Radio190696_track_files);
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio190696_track_titles);
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio190696_track_descriptions);
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio190696_track_types);
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME", "Radio190696_playlist.json");
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshAction();
    }

    /**
     * Attaches an adapter on first use and later just swaps its playlist, then restores the scroll
     * position. With a service present it performs any pending auto-play by the same rule as
     * onServiceConnected.
     */
    private void refreshPlaylistView() {
        if(this.recycler == null) {
        } else {
            if(this.recycler.getAdapter() == null) {
                this.recycler.setAdapter(new AudioListAdapter(this, (AudioListAdapter.OnItemClickListener)this, (AudioListAdapter.OnItemContextMenuListener)this, this.playlist, R.layout.audio_list_row_radio190696));
            } else {
                AudioListAdapter playlistAdapter = (AudioListAdapter)this.recycler.getAdapter();
                if(playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }

            this.restoreListPosition();
            if(this.playlist != null && this.audioService != null) {
                boolean playIt = true;
                // A specific track is played only when the service is stopped, or paused on a
                // different playlist, and the request is cleared either way. autoPlayFirstTrack is
                // also cleared after either branch, but the early return leaves it untouched when
                // neither request is pending.
                if(this.autoPlayTrack >= 0) {
                    playIt = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !playIt) {
                        this.playTrack(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                } else if(this.autoPlayFirstTrack) {
                    playIt = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !playIt) {
                        this.playTrack(0);
                    }
                } else {
                    return;
                }

                this.autoPlayFirstTrack = false;
            }

        }
    }

    // Hands a freshly loaded playlist to the service, keeping its current track where possible.
    private void syncServicePlaylist(Playlist playlist) {
        if(this.audioService != null && playlist != null) {
            // When the service holds no playlist, the new one is simply handed over below.
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.prepare();
                if(!servicePlaylist.matches((Object)this.playlist)) {
                    // A service playlist that neither matches ours nor is the same as the new one
                    // is left alone, and the new playlist is not handed over.
                    if(!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }

                    // The service's own index is trusted only if it points at the item the service
                    // is playing. Otherwise that item is looked up in the new list, first as an
                    // item and then by uri. Example: the service index is -1 but it plays uri u at
                    // position 4 of the new list, so index 4 is set.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if(currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        AudioItem item = this.audioService.getCurrentItem();
                        if(item != null) {
                            currentIndex = playlist.indexOf(item);
                            if(currentIndex == -1) {
                                currentIndex = playlist.indexOfUri(item.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    if(playlist.isValidIndex(currentIndex)) {
                        playlist.setCurrentIndex(currentIndex);
                    }
                }

                // The new playlist takes over the service's playback state before being handed to
                // it.
                playlist.playerState = this.audioService.getState();
            }

            this.audioService.setPlaylist(playlist);
            this.audioService.playerType = 3;
        }
    }

    private boolean isPlayingThisPlaylist() {
        // The same-playlist test against the service's playlist; false whenever either side is
        // missing.
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Stores the first fully visible row, with NO_POSITION (none fully visible) stored as 0, plus
     * the playlist's state and current index. commit writes synchronously because this runs while
     * pausing.
     */
    private void saveListPosition() {
        if(this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", position);
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }

        }
    }

    /**
     * Scrolls back to the row saved by saveListPosition, or to the top when nothing is stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(position);
            }

        }
    }

    /**
     * Applies the shuffle mode to the local and service playlists, then stores its name so
     * getPlaylistMode and later launches use it. The toast is optional.
     */
    private void setPlaylistMode(Playlist.PlaylistMode mode, String toastMsg) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist;
        if(this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = this.getAppPreferences();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if(toastMsg != null && toastMsg.length() > 0) {
            this.showToast(toastMsg);
        }

    }

    /**
     * A stored mode name wins; valueOf throws if the stored text is not a PlaylistMode name.
     * Without one, the mode comes from the local playlist, then the service, then SEQUENTIAL.
     */
    private Playlist.PlaylistMode getPlaylistMode() {
        SharedPreferences prefs = this.getAppPreferences();
        Playlist.PlaylistMode mode = prefs.contains("PLAYLIST_MODE") ? Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", null)) : null;
        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if(this.audioService != null) {
                mode = this.audioService.getPlaylistMode();
            } else {
                mode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    // The stored mode; repeat is off until one is stored.
    private Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.valueOf(this.getAppPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    /**
     * Applies the repeat mode to the service and the local playlist and stores its name for
     * getRepeatMode; the toast is optional.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = this.getAppPreferences();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(toastMsg != null && toastMsg.length() > 0) {
            this.showToast(toastMsg);
        }

    }

    /**
     * One named preferences file holds both the repeat and shuffle modes, so any code opening the
     * same name sees them.
     */
    private SharedPreferences getAppPreferences() {
        return this.getSharedPreferences("com.mivorio.dev665279.app677809.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * One Toast is created and reused, with its text replaced on each call. Null or empty messages
     * show nothing.
     */
    private void showToast(String msg) {
        if(msg != null && msg.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(msg);
                this.toast.show();
            }

        }
    }

    /**
     * The same listener serves OK and Cancel and tells them apart by the button it receives; the
     * cancel listener covers back or outside touches.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index with an item, not a
     * live stream, and for ringtones a telephony-capable device. Each failure shows its own toast.
     * Only then is SetRingtoneService started with the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setAsSound(int trackIndex, int type) {
        if(!isStorageMounted()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        } else if(this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            AudioItem audioItem = null;
            if(this.playlist.isValidIndex(trackIndex)) {
                audioItem = this.playlist.getItem(trackIndex);
            }

            if(audioItem != null) {
                if(audioItem.type.isLiveStream()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                } else if(!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev665279.app677809.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev665279.app677809.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev665279.app677809.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }

        }
    }

    /**
     * Accepts only the RingtoneManager ringtone, notification and alarm types. Any other value
     * throws, so callers must turn menu group 3 into TYPE_ALARM first.
     */
    private String getSoundTypeName(int soundType) {
        int nameId;
        switch(soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
        }

        return this.getString(nameId);
    }

    /**
     * The literal is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Counts as telephony-capable when no TelephonyManager is available. Otherwise, PHONE_TYPE_NONE
     * means no phone radio.
     */
    private boolean hasTelephony() {
        boolean result = true;
        // "phone" is the name of the telephony system service.
        TelephonyManager tm = (TelephonyManager)this.getSystemService("phone");
        if(tm != null) {
            result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return result;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio190696_activity_title);
    }

    /**
     * Lower-cases the type name, giving "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * True only for a non-null path that differs from lastBadHtml. Example: with lastBadHtml null,
     * any non-null uri gives true.
     */
    private boolean isNewLastBadHtml(String currentPath) {
        boolean result = false;
        if(currentPath != null && !currentPath.equals(this.lastBadHtml)) {
            result = true;
        }

        return result;
    }

    /**
     * Clears the fetch state right away, then posts the dialog swap to the handler. A real result
     * adds the song title after two line separators, plus an online or offline status, current and
     * unique listeners, peak, maximum and bitrate, each on its own line. Artist, album and year
     * are blanked, so those rows are hidden.
     */
    private void showTrackInfo(final AudioItem ad, final DownloadResult r) {
        this.trackInfoTask = null;
        this.gettingTrackInfo = null;
        if(this.handler == null) {
        } else {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio190696.this.removeDialog(3);
                    String shoutcastInfo = "";
                    String loc = System.getProperty("line.separator");
                    // DownloadResult.empty() is compared by identity and means no stream statistics
                    // are available.
                    if(r != null && r != DownloadResult.empty()) {
                        if(r.getSongTitle().length() > 0) {
                            trackInfoTitle = ad.title + loc + loc + r.getSongTitle();
                        } else {
                            trackInfoTitle = ad.title;
                        }

                        // A non-zero status reads as online, and zero as offline.
                        int status = r.status != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline;
                        shoutcastInfo = getString(status) + loc
                                + getString(R.string.metadata_current_listeners, new Object[]{
                                Integer.valueOf(r.currentListeners),
                                Integer.valueOf(r.uniqueListeners)
                        }) + loc + getString(R.string.metadata_peak_listeners, new Object[]{
                                Integer.valueOf(r.peakListeners)
                        }) + loc + getString(R.string.metadata_max_listeners, new Object[]{
                                Integer.valueOf(r.maxListeners)
                        }) + loc + getString(R.string.metadata_bitrate, new Object[]{
                                Integer.valueOf(r.bitrate)
                        });
                    } else {
                        trackInfoTitle = ad.title;
                    }

                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = ad.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewLastBadHtml(ad.uri);
                }
            });
        }
    }

    /**
     * Stores the pending sound type and track before asking. OK opens the system write-settings
     * screen for this package with request code 50, and onActivityResult continues from there.
     * Cancelling the dialog clears the pending action.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int trackIndex) {
        pendingRequestCode = ringtoneType;
        pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Anything but positive drops the pending action.
                        switch(which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev665279.app677809"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }

                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Second step of the sound flow. Without storage permission it requests it, showing a
     * rationale dialog first when the platform says to, and uses the sound type as request code.
     * With permission it maps group 1, 2 or 3 to the RingtoneManager type, sets the sound and
     * clears the pending state.
     */
    private void applySoundWithPermission(int soundType, int trackIndex) {
        pendingRequestCode = soundType;
        pendingTrackIndex = trackIndex;
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") !=
                PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch(which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio190696.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                }

                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, soundType);
            }
        } else {
            switch(soundType) {
                case 1:
                    this.setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                // Menu group 3, the alarm, maps to RingtoneManager.TYPE_ALARM, which is the value
                // setAsSound and getSoundTypeName expect for alarms.
                case 3:
                    this.setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }

    }

    /**
     * Before API 23 the write-settings permission is granted at install, so the check only runs
     * from Marshmallow on.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                // Only one permission is requested, so grantResults[0] decides.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch(requestCode) {
            case 50:
                if(this.canWriteSettings()) {
                    if(this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                        this.applySoundWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                    }
                } else {
                    this.pendingRequestCode = -1;
                    this.pendingTrackIndex = -1;
                }
                break;
            default:
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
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
                        }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage( this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancel only tears down when a fetch exists; otherwise the dialog just
                        // closes.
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.mivorio.dev665279.app677809.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev665279.app677809.SetRingtoneService.ERROR".equals(action);
            }

        }
    }

    /**
     * Reacts to the playlist manager. LOADED and EXPANDED install the manager's current playlist
     * with the stored repeat and shuffle modes, sync it into the service and redraw the list.
     * NOT_LOADED falls back to expansion. An ERROR with status ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev665279.app677809.Radio190696.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean samePlaylist = true;
                // Computed before this.playlist is replaced. It is true when the service exists
                // and holds no playlist or one that is the same as ours. Example: a bound service
                // with no playlist gives true.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(Radio190696.this.playlist)) {
                    samePlaylist = false;
                }
                // A loaded playlist takes the stored repeat and shuffle modes, whatever the saved
                // file holds.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode mode = getPlaylistMode();
                final Playlist playlist = Radio190696_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio190696.this.playlist = playlist;
                    Radio190696.this.playlist.repeatMode = repeatMode;
                    Radio190696.this.playlist.shuffleMode = mode;
                    syncServicePlaylist(Radio190696.this.playlist);
                    refreshPlaylistView();
                    // Only the loaded path saves the playlist again; the expansion request already
                    // asked the manager to save.
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(Radio190696.this.playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();
                    // A paused service playing this playlist gets the blinking clock, as in
                    // onServiceConnected.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && blinker != null) {
                        blinker.start();
                    }
                }
            } else if ("com.mivorio.dev665279.app677809.Radio190696.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev665279.app677809.Radio190696.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(Radio190696.this.playlist)) {
                    samePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode mode = getPlaylistMode();
                final Playlist playlist = Radio190696_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio190696.this.playlist = playlist;
                    Radio190696.this.playlist.repeatMode = repeatMode;
                    Radio190696.this.playlist.shuffleMode = mode;
                    syncServicePlaylist(Radio190696.this.playlist);
                    refreshPlaylistView();
                    if (samePlaylist) {
                        audioService.setPlaylist(Radio190696.this.playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops even when the manager returned no playlist.
                hideRefreshAction();
            } else if (!"com.mivorio.dev665279.app677809.Radio190696.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev665279.app677809.Radio190696.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws if the status extra is not a PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch(status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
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
     * Applies the audio service's broadcasts to the screen, but only while the service plays this
     * playlist; broadcasts about another playlist are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!Radio190696.this.isPlayingThisPlaylist()) {
                return;
            }

            if("com.mivorio.dev665279.app677809.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev665279.app677809.extra.STATE");
                intent.getIntExtra("com.mivorio.dev665279.app677809.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the exact name of an AudioService.PlaybackState. Enum.valueOf
                // throws on an unknown name and on null.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch(state) {
                    // Preparing shows the service's title, the pause button, a steady clock and a
                    // progress reset to zero.
                    case Preparing:
                        if(Radio190696.this.audioService != null) {
                            Radio190696.this.setTrackTitle(Radio190696.this.audioService.getNowPlayingText());
                        }

                        Radio190696.this.updatePlayPauseButtons(true);
                        if(Radio190696.this.blinker != null && Radio190696.this.currentTimeView != null) {
                            Radio190696.this.blinker.stop();
                            Radio190696.this.currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if(Radio190696.this.seekBar != null) {
                            Radio190696.this.seekBar.setProgress(0);
                        }

                        Radio190696.this.setTimeText("0:00");
                        break;
                    // Stopped resets progress and shows play. The title is cleared unless it
                    // already shows no_track.
                    case Stopped:
                        if(Radio190696.this.seekBar == null) {
                            Radio190696.this.seekBar = (SeekBar)Radio190696.this.findViewById(R.id.seekbar);
                        }

                        if(Radio190696.this.seekBar != null) {
                            Radio190696.this.seekBar.setProgress(0);
                        }

                        Radio190696.this.setTimeText("0:00");
                        Radio190696.this.updatePlayPauseButtons(false);
                        if(Radio190696.this.blinker != null && Radio190696.this.currentTimeView != null) {
                            Radio190696.this.blinker.stop();
                            Radio190696.this.currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if(Radio190696.this.statusText != null && !Radio190696.this.statusText.equals(Radio190696.this.getString(R.string.no_track))) {
                            Radio190696.this.setTrackTitle("");
                        }
                        break;
                    // Playing refreshes everything through updatePlaybackUi, which also restarts
                    // the progress loop, then shows pause and a steady clock.
                    case Playing:
                        Radio190696.this.updatePlaybackUi();
                        Radio190696.this.updatePlayPauseButtons(true);
                        if(Radio190696.this.blinker != null && Radio190696.this.currentTimeView != null) {
                            Radio190696.this.blinker.stop();
                            Radio190696.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused blinks the clock; the other states stop the blinker and show the time.
                    case Paused:
                        Radio190696.this.updatePlayPauseButtons(false);
                        if(Radio190696.this.blinker != null) {
                            Radio190696.this.blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // After any state change the rows are redrawn so they reflect the new playback
                // state.
                RecyclerView.Adapter playlistAdapter = Radio190696.this.recycler.getAdapter();
                if(playlistAdapter != null) {
                    playlistAdapter.notifyDataSetChanged();
                }

            } else if("com.mivorio.dev665279.app677809.broadcast.POSITION_CHANGED".equals(action)) {
                // Moves the seek bar when one exists; the time text follows the broadcast position
                // in both cases.
                if(Radio190696.this.seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev665279.app677809.extra.SEEK_POSITION", 0);
                    Radio190696.this.seekBar.setProgress(seekPosition);
                    Radio190696.this.setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev665279.app677809.extra.SEEK_POSITION", 0);
                    Radio190696.this.setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if("com.mivorio.dev665279.app677809.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text becomes no_track. Non-empty text is blanked while the
                // service is stopped and a real title is showing. Example: stopped with "Song A"
                // shown, new text "Song B" gives "".
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev665279.app677809.extra.NOW_PLAYING_TEXT");
                if(nowPlayingText != null && nowPlayingText.length() != 0) {
                    if(Radio190696.this.audioService != null &&
                            Radio190696.this.audioService.getState() == AudioService.PlaybackState.Stopped &&
                            Radio190696.this.statusText != null && !Radio190696.this.statusText.equals(Radio190696.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = Radio190696.this.getString(R.string.no_track);
                }

                Radio190696.this.setTrackTitle(nowPlayingText);
            } else if("com.mivorio.dev665279.app677809.broadcast.TRACK_CHANGED".equals(action)) {
            } else if("com.mivorio.dev665279.app677809.broadcast.ERROR".equals(action)) {
                // Errors replace the title text; a broadcast without a message changes nothing.
                String errorMessage = intent.getStringExtra("com.mivorio.dev665279.app677809.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
                    Radio190696.this.setTrackTitle(errorMessage);
                }
            }

        }
    }

    /**
     * Background pass that brings the cache service's per-track records in line with the files on
     * disk and with what the audio service is doing. It returns Boolean true when any record
     * changed, and onPostExecute then redraws the list.
     */
    final class CacheUpdateTask extends AsyncTask {

        @Override
        protected final Object doInBackground(Object... arg0) {
            boolean changed = false;
            String path = null;
            CacheItem.CacheState cacheState = null;
            int count;
            int index;
            AudioItem playlistItem;
            boolean available;
            CacheItem cacheItem;
            if(Radio190696.this.playlist != null && Radio190696.this.cacheService != null) {
                // Both settings are read once per run, so a change mid-run is seen only on the
                // next run.
                boolean allowOffline = CacheSettings.isCacheEnabled();
                boolean allowDownloads = CacheSettings.isDownloadAllowed();
                boolean isPlayingThisList = false;
                AudioItem currentItem = null;
                if(Radio190696.this.audioService != null) {
                    isPlayingThisList = Radio190696.this.playlist.isSameAs(Radio190696.this.audioService.getPlaylist());
                    if(isPlayingThisList) {
                        currentItem = Radio190696.this.audioService.getCurrentItem();
                    } else {
                        // AudioItem.empty() stands in as the current item when another playlist is
                        // playing; the current-track branches below also require
                        // isPlayingThisList.
                        currentItem = AudioItem.empty();
                    }

                    count = Radio190696.this.playlist.size();

                    for(index = 0; index < count && !this.isCancelled(); ++index) {
                        playlistItem = Radio190696.this.playlist.getItem(index);
                        if(playlistItem != null) {
                            path = playlistItem.uri;
                            boolean current = playlistItem.isSameAs(currentItem);
                            if(Radio190696.this.cacheService.isInCache(path)) {
                                cacheItem = Radio190696.this.cacheService.getCacheItem(path);
                                // A cached entry stays cached only while offline use is enabled
                                // and its file still exists under the service's file path.
                                // Otherwise it is uncached.
                                if(cacheItem.cached) {
                                    available = allowOffline
                                            && Radio190696.this.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && (new File(Radio190696.this.cacheService.getFilePath(cacheItem.fileName))).exists();
                                    if(!available) {
                                        Radio190696.this.cacheService.setCached(path, false);
                                        changed = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    available = allowOffline
                                            && Radio190696.this.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && (new File(Radio190696.this.cacheService.getFilePath(cacheItem.fileName))).exists();
                                    if(available) {
                                        Radio190696.this.cacheService.setCached(path, true);
                                    } else {
                                        Radio190696.this.cacheService.setState(path, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                cacheState = cacheItem.state;
                                // Queued entries start downloading when downloads are allowed and
                                // the item is a downloadable, non-live track.
                                if(allowDownloads && cacheState == CacheItem.CacheState.QUEUED) {
                                    if(playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                        Radio190696.this.cacheService.download(playlistItem.uri);
                                    }
                                } else if(cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if(!isPlayingThisList || !current) {
                                        Radio190696.this.cacheService.setState(path, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track is marked STREAMING or PLAYING while playing, or
                            // PAUSED while paused; a stopped service leaves its mark alone.
                            if(isPlayingThisList && current) {
                                if(Radio190696.this.audioService.isPlaying()) {
                                    if(Radio190696.this.audioService.isStreaming()) {
                                        Radio190696.this.cacheService.setState(path, CacheItem.CacheState.STREAMING);
                                    } else {
                                        Radio190696.this.cacheService.setState(path, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                } else if(Radio190696.this.audioService.isPaused()) {
                                    Radio190696.this.cacheService.setState(path, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service, only the cached and DOWNLOADED file checks run; no
                    // download or playback marks change.
                    count = Radio190696.this.playlist.size();

                    for(index = 0; index < count && !this.isCancelled(); ++index) {
                        playlistItem = Radio190696.this.playlist.getItem(index);
                        if(playlistItem != null) {
                            path = playlistItem.uri;
                            if(Radio190696.this.cacheService.isInCache(path)) {
                                cacheItem = Radio190696.this.cacheService.getCacheItem(path);
                                if(cacheItem.cached) {
                                    available = allowOffline
                                            && Radio190696.this.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && (new File(Radio190696.this.cacheService.getFilePath(cacheItem.fileName))).exists();
                                    if(!available) {
                                        Radio190696.this.cacheService.setCached(path, false);
                                        changed = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    available = allowOffline
                                            && Radio190696.this.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && (new File(Radio190696.this.cacheService.getFilePath(cacheItem.fileName))).exists();
                                    if(available) {
                                        Radio190696.this.cacheService.setCached(path, true);
                                    } else {
                                        Radio190696.this.cacheService.setState(path, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if(Radio190696.this.playlist != null) {
                AudioCacheService service = Radio190696.this.cacheService;
            }

            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if(!this.isCancelled() && changed.booleanValue() && Radio190696.this.recycler != null) {
                RecyclerView.Adapter playlistAdapter = Radio190696.this.recycler.getAdapter();
                if(playlistAdapter != null) {
                    playlistAdapter.notifyDataSetChanged();
                }
            }

        }
    }
}
