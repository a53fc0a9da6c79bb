/*
 * Shows a fixed list of radio tracks taken from resource arrays and drives a bound AudioService to
 * play it, reflecting the service's local broadcasts in the play, pause and time controls. The
 * list is either built at once in onCreate or, when Playlist.isExpandable says so, loaded or
 * expanded by the Radio190679_PlaylistManager service, which hands the result back through its
 * static loaded-playlist slot plus a local broadcast. The playlist and audioService fields are the
 * shared state: autoplay and list hand-over are decided both in setupPlaylistView and in the
 * service connection, since either the list or the service may arrive first. onStart binds and
 * registers receivers and onStop undoes both, so every callback assumes it runs between them.
 * Context-menu actions lead through write-settings and storage permission steps to
 * SetRingtoneService, or through a progress dialog and a metadata task to a track info dialog.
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
 * Serves as click listener for the transport buttons and, through setupPlaylistView, as row click
 * and context-menu listener of the list adapter it creates.
 */
public class Radio190679 extends MivorioActivity implements View.OnClickListener,
        AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener {
    private static boolean enabled = true;

    /**
     * One checker shared by every instance; isParentReachable asks it about the "material" parent.
     */
    private static MivorioActivity.ParentChecker parentResolver = new MivorioActivity.ParentChecker();
    /**
     * Yields "radio_event": the lowercased literal followed by the suffix.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Last toolbar color from onToolbarSwatchReady other than -1; it also becomes the control
     * bar's background.
     */
    private int toolbarColor;

    /**
     * Both are set in onCreate before any playlist exists; setupPlaylistView, playTrack and the
     * receivers reach the adapter through recyclerView.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh entry of the options menu; null before the menu is built or when onCreateOptionsMenu
     * removed it because no refresh is needed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner was asked for while refreshMenuItem was null, so
     * onCreateOptionsMenu can start it later; kept across recreation in the bundle.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps its refresh entry; onCreate sets it when the playlist is
     * expandable, and the bundle carries it across recreation.
     */
    private boolean needsRefresh;
    /**
     * True only on a fresh launch that did not come from the notification; cleared once a start
     * attempt is made with both a list and a service present.
     */
    private boolean shouldAutoPlay;
    /**
     * Row to start from the launching intent's AutoPlayTrack extra, or -1; it takes precedence
     * over shouldAutoPlay and is reset to -1 after one attempt.
     */
    private int autoPlayTrack = -1;

    /**
     * Looked up lazily, so every later use checks for null first.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private StreamMode playbackMode = StreamMode.STREAM;

    /**
     * Taken from the binder in audioConnection and nulled in onDestroy; it stays set after
     * unbinding in onStop, so a non-null value alone doesn't mean the service is bound.
     */
    private AudioService audioService;
    /**
     * Set only from cacheConnection; every user either falls back to an intent to
     * AudioCacheService or skips the step when it is null.
     */
    private AudioCacheService cacheService;

    /**
     * All three receivers register with it, so they hear only broadcasts sent inside this app's
     * process.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The list shown; when the service holds a list with the same id, this field is replaced by
     * the service's own instance so index and state changes are shared between them.
     */
    private Playlist playlist;
    /**
     * Whether tracks come from Radio190679_PlaylistManager rather than straight from the resource
     * arrays; it decides saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Resource id given to AppInfo.getName for the fallback share text; -1 until onCreate fills
     * it.
     */
    int fallbackIconRes = -1;

    /**
     * Created on first use by showToast and reused after that.
     */
    private Toast toast = null;

    /**
     * Replaced by applyThemeColor, which uses it to tint the controls.
     */
    private int themeColor = 0xDFFFFFFF;
    /**
     * Recomputed in applyThemeColor from the toolbar background and themeColor.
     */
    private int accentColor = 0xDFFFFFFF;

    /**
     * These flags gate both the context-menu entries and their handlers; with these initial values
     * the ringtone, notification and alarm entries are not offered.
     */
    private boolean alarmSoundAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean ringtoneAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;

    /**
     * Set when bindService has been called but no connection has arrived yet, so onStart doesn't
     * bind twice; onStop clears both flags together.
     */
    private boolean serviceBindRequested = false;
    private boolean serviceBound = false;
    private boolean cacheServiceBound;

    /**
     * Which visibility the next blink run applies.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Each run flips the time view between visible and invisible, so a repeating Blinker makes it
     * blink while paused; every place that stops the blinker then forces the view visible so it
     * never stays hidden.
     */
    private Blinker blinkTask = new Blinker(new Runnable() {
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
     * Menu type (1 ringtone, 2 notification, 3 alarm) and row index kept across the rationale
     * dialog, the system permission request and the settings screen; -1 means nothing pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrack = -1;

    /**
     * Screen rotation when onCreate ran, or -1 if no display was found.
     */
    private int displayRotation = -1;

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Last text given to setTrackTitle, saved and restored so the title survives recreation; the
     * Stopped and empty-text handling compare it with no_track.
     */
    private String statusText;

    /**
     * Track info dialog state. All of it is written to the bundle and read back in onCreate, so
     * the dialog can be rebuilt with the same content after recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * Item whose info is being fetched; non-null while dialog 3 is up, and its presence in the
     * bundle makes onCreate treat track info as being restored.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running metadata task, cancelled when dialog 3 is cancelled or the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A live-stream uri equal to this value gets no metadata fetch; onPrepareDialog shows the
     * dialog with an empty result instead.
     */
    volatile String lastBadHtml;

    /**
     * True from onRetainCustomNonConfigurationInstance, which runs during a configuration change,
     * until the next onPause.
     */
    private boolean retainingConfig;

    /**
     * The manager reads the list from its static slot, so setLoadedPlaylist must run before
     * startService; the file name matches the one used for loading and expanding.
     */
    private void savePlaylistToFile() {
        Intent saveIntent = new Intent("com.mivorio.dev665279.app677809.Radio190679.PlaylistManager.action.SAVE", null,
                this, Radio190679_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME",
                "Radio190679_playlist.json");
        Radio190679_PlaylistManager.setLoadedPlaylist(playlist);
        this.startService(saveIntent);
    }

    /**
     * Builds the controls and list view, restores saved state, then either builds the playlist
     * directly or leaves it to the manager; binding to the service waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio190679_activity_title);

        // The controls are swapped in from radio_controls; if inflation yields no view the stub is
        // hidden so it takes no space.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID lets the inflated controls keep the id from their own layout.
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // The fields may already be set, so a lookup happens only while they are null; each button
        // found routes its clicks to onClick.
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

        // Its result is used without a null check, so the content layout must supply
        // R.id.recycler. setHasFixedSize tells the RecyclerView that item changes don't alter its
        // own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Filled once per instance from AppInfo.
        if (fallbackIconRes == -1) {
            fallbackIconRes = AppInfo.getDefaultSourceId(this);
        }

        // true while track info was showing or still being fetched before the restart
        boolean restoringTrackInfo;
        // Restores what onSaveInstanceState wrote, key for key; a fresh start leaves all of these
        // at their defaults.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch interrupted by recreation counts as track info being restored, which later
            // keeps the playlist load from using the 24-hour age limit.
            if (pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // statusText is shown again right away; setTrackTitle also writes it back to the
            // field.
            statusText =savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // Only a fresh start reads AutoPlayTrack, so a rotation can't restart playback from
            // the same extra.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A recreated activity or a launch from the notification never autoplays.
        shouldAutoPlay = savedInstanceState == null && !fromNotification;

        // If the manager isn't already loading, the list is either requested from it or built
        // here; otherwise the broadcast from the running load will deliver it.
        if (!Radio190679_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio190679_track_types, R.array.Radio190679_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                // The max age 86400000 ms is 24 hours; while track info is showing or pending, 0
                // is sent as the max age instead.
                loadPlaylistFromFile(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Without expansion the list is built synchronously from the four resource arrays
                // and shown at once. Repeat starts OFF here, while the loaded and expanded paths
                // apply the stored repeat mode.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The folder and id must equal the ones set in expandPlaylist. Every isSameAs check
                // between the activity's playlist and the service's playlist relies on the id,
                // whichever path built the playlist.
                expander.folder = "Radio190679/radio_playlist_7";
                expander = expander.addTracks(this, R.array.Radio190679_track_files,
                        R.array.Radio190679_track_titles,
                        R.array.Radio190679_track_descriptions,
                        R.array.Radio190679_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = this.getClass().getName();
                playlist = expander.build();
                setupPlaylistView();
            }
        } else {
            // A restored activity keeps playlistExpandable and needsRefresh from the bundle; a
            // fresh one recomputes them while the manager is busy.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio190679_track_types, R.array.Radio190679_track_files);
                needsRefresh = playlistExpandable;
            }

            // Shows the spinner again for an expansion still running, or marks it pending until
            // the menu exists.
            if (Radio190679_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The content ad is loaded here and again from onDelayedAdLoad.
        LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);

        // getDefaultDisplay may return null, in which case displayRotation stays -1.
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColor to derive the color from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Attaches the playlist to the list, restores the scroll row and, once the service is also
     * known, makes the one autoplay attempt. It runs after every list build or load, so the
     * adapter is created the first time and only given the new list afterwards.
     */
    private void setupPlaylistView() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_radio190679));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Autoplay needs both playlist and service; if the service isn't bound yet,
        // audioConnection makes the same decision on connect. Playback starts only if the service
        // is stopped or paused on another list, so a pause on this same list keeps the user's
        // place. Example: autoPlayTrack 2 with the service stopped plays row 2, then autoPlayTrack
        // becomes -1.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean matches = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (shouldAutoPlay) {
                boolean matches = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
                    playTrack(0);
                }
            } else {
                // Nothing is pending, so shouldAutoPlay needs no clearing.
                return;
            }

            shouldAutoPlay = false;
        }
    }

    /**
     * Scrolls to the row saved by saveListPosition, or row 0 if none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, so a partly scrolled-off row isn't the one restored.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible, so the top is stored.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            saveListPosition(listIndex);
        }
    }

    /**
     * Also records the list's player state and current index; commit writes synchronously before
     * returning.
     */
    private void saveListPosition(int listIndex) {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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

    /**
     * Shuffle and repeat modes live in this named preferences file, separate from the activity's
     * own getPreferences file that holds the list position.
     */
    private SharedPreferences getAudioPreferences() {
        SharedPreferences prefs = null;
        prefs = getSharedPreferences("com.mivorio.dev665279.app677809.AudioActivity",
                MODE_PRIVATE);

        return prefs;
    }

    /**
     * Writes the mode to the activity's list and to the service's list, which may be the same
     * object, persists it, and toasts only when a non-empty message is given.
     */
    private void setShuffleMode(Playlist.PlaylistMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        // This local shadows the field, so the lines below touch the service's list only.
        Playlist playlist = null;
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * A stored mode wins; otherwise the activity's list, then the service, then SEQUENTIAL
     * supplies it. valueOf throws IllegalArgumentException for a stored name that isn't a
     * PlaylistMode constant.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        SharedPreferences prefs = getAudioPreferences();
        Playlist.PlaylistMode shuffleMode = prefs.contains("PLAYLIST_MODE") ? Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", null)) : null;

        if (shuffleMode == null) {
            if (playlist != null) { // use playlist
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) { // use service
                shuffleMode = audioService.getPlaylistMode();
            } else { // get default
                shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    // The stored mode; repeat is off until one is stored.
    private Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    /**
     * The service gets the mode through its setter and the activity's list directly; the choice is
     * also persisted for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * Shows pause instead of play only when playing and the service's list is this one. Example:
     * with the service playing a list from another screen, isPlaying true still shows play here.
     */
    private void updateControls(boolean isPlaying) {
        boolean currentTrack = isPlaying && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (currentTrack) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (currentTrack) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Takes the service from the binder, brings the controls up to date, then reconciles lists: a
     * service list with the same id replaces the activity's list so both share one object, and an
     * empty or missing service list is replaced by the activity's list.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            // Paused playback of this list resumes the time blink.
            if (audioService != null && isCurrentPlaylistPlaying() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // playerType 3 matches the PLAYER_TYPE extra sent in onStart; each
                        // hand-over in this class sets it together with autoplay off.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // As in setupPlaylistView, the connect path plays only when the service is stopped,
                // or paused on another list.
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
                // Either way the pending requests are cleared, so at most one start attempt
                // happens per launch.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    shouldAutoPlay = false;
                } else if (shouldAutoPlay) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    shouldAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its old reference.
            serviceBound = false;
        }
    };

    /**
     * Once connected, the service is pointed at the shared audio cache file and this activity's
     * own cache file is merged into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();

            cacheServiceBound = true;

            cacheService.setCurrentCache("audio_cache.dat");
            cacheService.mergeCache("Radio190679_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            pendingTask = null;
        }
    };

    private CacheRequest pendingTask;

    /**
     * Updates the controls from the service's broadcasts. Every broadcast is ignored while the
     * service plays a list other than this one, so another screen's playback never moves these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev665279.app677809.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev665279.app677809.extra.STATE");
                intent.getIntExtra("com.mivorio.dev665279.app677809.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
                switch (playbackState) {
                    // Preparing resets the position to 0:00 and shows the time steadily; the title
                    // comes from the service's now-playing text.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // Playing re-reads the position and starts the once-a-second progress loop
                        // through refreshPlaybackUi.
                        refreshPlaybackUi();
                        updateControls(true);
                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;
                    case Paused:
                        updateControls(false);
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;
                    // Stopped resets seek bar and time; a real status text is blanked, while null
                    // or no_track is left as is.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updateControls(false);
                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (!(statusText == null || statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after any state change so each row's play state matches the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev665279.app677809.broadcast.POSITION_CHANGED".equals(action)) {
                // The time text is updated even when no seek bar was found.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra(
                            "com.mivorio.dev665279.app677809.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                } else {
                    int seekPos = intent.getIntExtra(
                            "com.mivorio.dev665279.app677809.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.mivorio.dev665279.app677809.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. Text arriving while the service is stopped blanks
                // the title when it currently holds real text; for example statusText "Song" with
                // state Stopped gives "", while statusText no_track lets the new text through.
                String newStatusText = intent.getStringExtra("com.mivorio.dev665279.app677809.extra.NOW_PLAYING_TEXT");
                if (newStatusText == null || newStatusText.length() == 0) {
                    newStatusText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (!(statusText == null || statusText.equals(getString(R.string.no_track)))) {
                            newStatusText = "";
                        }
                    }
                }
                setTrackTitle(newStatusText);

            } else if (!"com.mivorio.dev665279.app677809.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev665279.app677809.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches here, since the condition excludes TRACK_CHANGED; its
                // message, when present, replaces the title.
                String errorMessage = intent.getStringExtra("com.mivorio.dev665279.app677809.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev665279.app677809.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev665279.app677809.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Takes results from Radio190679_PlaylistManager. On load or expansion the manager's static
     * loaded playlist becomes this activity's list, with the stored repeat and shuffle modes, and
     * is handed to the service and the view.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev665279.app677809.Radio190679.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the field is replaced, so it compares the old list; a service
                // with no list counts as current.
                boolean isCurrentPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                // The stored repeat and shuffle modes carry over to the loaded list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();

                Playlist playlist = Radio190679_PlaylistManager.getLoadedPlaylist();
                if (playlist != null) {
                    Radio190679.this.playlist = playlist;
                    Radio190679.this.playlist.repeatMode = repeatMode;
                    Radio190679.this.playlist.shuffleMode = shuffleMode;

                    // The service gets the list first, so setupPlaylistView's autoplay check
                    // compares against the new list.
                    setupPlaylistPlayer(Radio190679.this.playlist);
                    setupPlaylistView();

                    // A loaded list is written back to the file at once.
                    savePlaylistToFile();

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(Radio190679.this.playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();

                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }

            } else if ("com.mivorio.dev665279.app677809.Radio190679.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports no load, a fresh expansion is started instead.
                expandPlaylist();
            } else if ("com.mivorio.dev665279.app677809.Radio190679.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as a load, without an explicit save, because the expand request
                // carried SAVE_AFTER_EXPANDING. The spinner stops whether or not a list was
                // returned.
                boolean isCurrentPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();

                Playlist playlist = Radio190679_PlaylistManager.getLoadedPlaylist();
                if (playlist != null) {
                    Radio190679.this.playlist = playlist;
                    Radio190679.this.playlist.repeatMode = repeatMode;
                    Radio190679.this.playlist.shuffleMode = shuffleMode;

                    setupPlaylistPlayer(Radio190679.this.playlist);
                    setupPlaylistView();

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(Radio190679.this.playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshProgress();
            } else if ("com.mivorio.dev665279.app677809.Radio190679.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev665279.app677809.Radio190679.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error stops the spinner; other statuses are left alone.
                String statusName = intent.getStringExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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
     * Hands source to the service while keeping its place. If the service's list differs in
     * content but has the same id, the current track is found in source: by the service list's own
     * index when it still points at the service's current item, else by searching source for that
     * item, then by its uri. Example: the service plays an item at index 4 of its list that sits
     * at index 6 of source, so source's index becomes 6. A service list with another id is left
     * untouched.
     */
    private void setupPlaylistPlayer(Playlist source) {
        if (audioService != null && source != null) {
            Playlist destination = audioService.getPlaylist();
            if (destination != null) {
                Playlist.prepare();

                // Callers assign the field to source before calling, so this compares the
                // service's list with source.
                if (!destination.matches(playlist)) {
                    if (!destination.isSameAs(source)) {
                        return;
                    }
                    int trackIndex = destination.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(destination.getItem(trackIndex), audioService.getCurrentItem())) {
                        trackIndex = -1;
                        AudioItem track = audioService.getCurrentItem();
                        if (track != null) {
                            trackIndex = source.indexOf(track);
                            if (trackIndex == -1) {
                                trackIndex = source.indexOfUri(track.uri);
                            }
                        }
                    }
                    if (source.isValidIndex(trackIndex)) {
                        source.setCurrentIndex(trackIndex);
                    }
                }
                // source takes the service's playback state, so rows draw the right state.
                source.playerState = audioService.getState();
            }
            audioService.setPlaylist(source);
            audioService.playerType = 3;
        }
    }

    /**
     * Asks the manager to expand the list in the background. The skeleton placed in its static
     * slot carries folder, id and modes but no tracks; the four resource array ids, the file name
     * and the save-after-expanding flag travel as extras.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev665279.app677809.Radio190679.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio190679_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio190679/radio_playlist_7";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;

        expander.id = this.getClass().getName();

        Playlist playlist = expander.build();
        Radio190679_PlaylistManager.setLoadedPlaylist(playlist);
        expandIntent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio190679_track_files);
        expandIntent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio190679_track_titles);
        expandIntent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio190679_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio190679_track_types);


        expandIntent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME",
                "Radio190679_playlist.json");
        expandIntent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        startRefreshProgress();
    }

    /**
     * maxAge is passed in milliseconds; onCreate and onRestart use 24 hours.
     */
    private void loadPlaylistFromFile(long maxAge) {
        Intent loadIntent = new Intent("com.mivorio.dev665279.app677809.Radio190679.PlaylistManager.action.LOAD",
                null, this, Radio190679_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME",
                "Radio190679_playlist.json");
        loadIntent.putExtra(
                "com.mivorio.dev665279.app677809.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        this.startService(loadIntent);
    }

    /**
     * Syncs title, time and buttons with the service, only when it plays this list. The title is
     * written only when trackTitleView is null, which holds after onStop and after playTrack clear
     * it. A position of -1 shows 0:00; while playing, progressUpdater is scheduled one second
     * later.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isCurrentPlaylistPlaying()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPos = audioService.getPosition();
                if (currentPos != -1) {
                    setCurrentTimeText(TimeFormatter.format(currentPos));
                } else {
                    String timeText = "0:00";
                    setCurrentTimeText(timeText);
                }
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                String timeText = "0:00";
                setCurrentTimeText(timeText);
            }
            updateControls(audioService.isPlaying());
        }
    }

    /**
     * The id comparison behind every check of whether the service plays this activity's list;
     * false whenever either side is missing.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Spins the refresh icon now, or marks it pending until onCreateOptionsMenu supplies the item.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            RefreshIndicator.start(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * The pending flag is cleared even without a menu item, so a later menu build won't start a
     * spinner for finished work.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            RefreshIndicator.stop(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Second step of setting a sound: it needs WRITE_EXTERNAL_STORAGE. The menu type doubles as
     * the permission request code, so onRequestPermissionsResult can tell the three cases apart
     * and use pendingTrack. A rationale dialog comes first when the system asks for one; declining
     * or cancelling it clears the pending values.
     */
    private void setSoundWithPermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrack = trackIndex;
        boolean permissionChecked =
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED;
        if (!permissionChecked) {
            boolean shouldShowRequestPermissionRationale =
                    ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldShowRequestPermissionRationale) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio190679.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE: // cancelling
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrack = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrack = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Menu type 3 maps to TYPE_ALARM, the value getSoundTypeLabel expects for an alarm.
            // Types outside 1 to 3 are ignored.
            switch (ringtoneType) {
                case 1:
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrack = -1;
        }
    }



    /**
     * Saves what onCreate restores under the same keys; the dialog's scroll offset is captured
     * only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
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
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
    }

    /**
     * Binds with BIND_AUTO_CREATE, which creates the service if it isn't running, and registers
     * the three local receivers; each is registered only while its field is null, and onStop nulls
     * them, so each start registers once.
     */
    @Override
    public void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getStreamMode(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent startIntent = new Intent("com.mivorio.dev665279.app677809.audio.action.START", null,
                    this, AudioService.class);
            // The same type value later assigned to audioService.playerType.
            startIntent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYER_TYPE", 3);
            this.bindService(startIntent, audioConnection,
                    Context.BIND_AUTO_CREATE);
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
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app677809.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev665279.app677809.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app677809.Radio190679.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev665279.app677809.Radio190679.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev665279.app677809.Radio190679.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev665279.app677809.Radio190679.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev665279.app677809.Radio190679.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Brings the controls up to date if the service is already bound from an earlier start.
        refreshPlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The list position is saved on every pause, so restoreListPosition finds it on the next
     * build.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * An expandable list is refreshed on return: re-expanded if the manager's last status was
     * EXPANDED, reloaded with the 24-hour limit if SAVED; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Radio190679_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromFile(86400000L);
            }
        }
    }

    /**
     * Undoes onStart: saves an expandable list unless the manager is already saving, cancels the
     * cache task, unbinds, unregisters the receivers and stops the blink.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio190679_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so the next lookup finds fresh ones; a null trackTitleView also
        // makes refreshPlaybackUi rewrite the title.
        trackTitleView = null;
        seekBar = null;
        if (blinkTask != null) {
            blinkTask.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }

        stopRefreshProgress();
    }

    /**
     * Cancels a pending metadata fetch; a bundle saved before this still holds the item, so a
     * recreated activity can start the fetch again.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * Moves seek bar and time once a second while the service plays, by posting itself again; it
     * stops rescheduling as soon as playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPos = audioService.getPosition();
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTimeText(TimeFormatter.format(currentPos));
                    } else {
                        seekBar.setProgress(currentPos);
                        String timeText = "0:00";
                        setCurrentTimeText(timeText);
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int currentPos = audioService.getPosition();
                    if (currentPos != -1) {
                        setCurrentTimeText(TimeFormatter.format(currentPos));
                    } else {
                        String timeText = "0:00";
                        setCurrentTimeText(timeText);
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };


    @Override
    protected String getActivityTitleForAnalytics() {
        String title = getString(R.string.Radio190679_activity_title);

        return title;

    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Reconciles the cache service's records with files on disk and with playback, off the main
     * thread, and redraws the list when anything changed; activity must be set before execute. For
     * each row in the cache, a cached flag whose file is gone is cleared, and a DOWNLOADED record
     * is flagged cached if its file exists, else reset to NONE.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        Radio190679 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean cacheItemsUpdated = false;

            if (activity.playlist != null && activity.cacheService != null) {

                boolean allowCache = CacheSettings.isCacheEnabled();
                boolean allowDownload = CacheSettings.isDownloadAllowed();

                // With the service known, queued downloads also start and stale PLAYING or
                // STREAMING states become STOPPED.
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    // The placeholder never decides anything: every use of isCurrentItem is
                    // combined with isCurrentPlaylist.
                    AudioItem currentTrack = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistLength = activity.playlist.size();
                    for (int index = 0; index < playlistLength && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }

                        String fileUri = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentTrack);

                        if (activity.cacheService.isInCache(fileUri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(fileUri);
                            if (cacheItem.cached) {
                                // A file counts only when caching is enabled and the record names
                                // a non-empty file that exists at the service's path.
                                boolean cachedFileExists =
                                        (allowCache && activity.cacheService != null && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0
                                                && (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists());
                                if (!cachedFileExists) {
                                    activity.cacheService.setCached(fileUri, false);
                                    cacheItemsUpdated = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cachedFileExists =
                                            (allowCache && activity.cacheService != null && cacheItem.fileName != null
                                                    && cacheItem.fileName.length() > 0
                                                    && (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists());
                                    if (!cachedFileExists) {
                                        activity.cacheService.setState(fileUri, CacheItem.CacheState.NONE);
                                    } else {
                                        activity.cacheService.setCached(fileUri, true);
                                    }
                                    cacheItemsUpdated = true;
                                }
                            }
                            CacheItem.CacheState downloadState = cacheItem.state;
                            // Queued items are downloaded only if downloads are allowed and the
                            // item is downloadable and not a live stream.
                            if (allowDownload && downloadState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.download(item.uri);
                                }
                            } else if (downloadState == CacheItem.CacheState.PLAYING
                                    || downloadState == CacheItem.CacheState.STREAMING) {

                                if (!isCurrentPlaylist || !isCurrentItem) {
                                    activity.cacheService.setState(fileUri, CacheItem.CacheState.STOPPED);
                                    cacheItemsUpdated = true;
                                }
                            }
                        }

                        // The playing row of this list gets STREAMING, PLAYING or PAUSED from the
                        // service's state.
                        if (isCurrentPlaylist) {
                            if (isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(fileUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setState(fileUri, CacheItem.CacheState.PLAYING);
                                    }
                                    cacheItemsUpdated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(fileUri, CacheItem.CacheState.PAUSED);
                                    cacheItemsUpdated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run.
                    int playlistLength = activity.playlist.size();
                    for (int index = 0; index < playlistLength && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }

                        String fileUri = item.uri;
                        if (activity.cacheService.isInCache(fileUri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(fileUri);
                            if (cacheItem.cached) {
                                boolean cachedFileExists =
                                        (allowCache && activity.cacheService != null && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0
                                                && (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists());
                                if (!cachedFileExists) {
                                    activity.cacheService.setCached(fileUri, false);
                                    cacheItemsUpdated = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cachedFileExists =
                                            (allowCache && activity.cacheService != null && cacheItem.fileName != null
                                                    && cacheItem.fileName.length() > 0
                                                    && (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists());
                                    if (!cachedFileExists) {
                                        activity.cacheService.setState(fileUri, CacheItem.CacheState.NONE);
                                    } else {
                                        activity.cacheService.setCached(fileUri, true);
                                    }
                                    cacheItemsUpdated = true;
                                }
                            }
                        }
                    }
                }
            }

            return cacheItemsUpdated;
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(Boolean cacheChanged) {
            // A cancelled task never touches the views.
            if (isCancelled()) {
                return;
            }

            if (cacheChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Share is forced into the action bar or removed; refresh is kept only when needsRefresh, and
     * a deferred spinner starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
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
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);

    }

    /**
     * Entries whose case doesn't set handled, such as the shuffle ones, also reach super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The position is saved before the list is rebuilt so restoreListPosition can return
            // to it.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                handled = true;


                getEventName();
                getActivityTitleForAnalytics();

                break;
            // Prefers the service's now-playing text plus the uri of a remote item, separated by a
            // space; falls back to the list's current item, then to the app name.
            case R.id.share:
                String shareMessage = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0
                            && !nowPlayingText.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isRemote()) {
                        shareMessage += shareMessage.length() > 0 ? (" " + currentTrack.uri) : (currentTrack.uri);
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentTrack = playlist.getCurrentItem();
                    shareMessage = buildListeningText(currentTrack);
                }
                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to, AppInfo.getName(this, fallbackIconRes));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(shareIntent);

                handled = true;

                break;
            // Repeat entries act only once a list exists; otherwise they fall to super.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF,null);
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
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));

                }
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();

    }

    private String buildListeningText(AudioItem item) {
        String itemInfo = "";
        String podcastTitle;

        if (item != null) {
            podcastTitle = item.title;
            if (podcastTitle != null && podcastTitle.length() > 0) {
                String trackTitle = item.album;
                String trackHost = item.artist;
                String trackSponsor = item.year;

                boolean hasTitle = trackTitle != null && trackTitle.length() > 0;
                boolean hasHost = trackHost != null && trackHost.length() > 0;
                boolean hasSponsor = trackSponsor != null && trackSponsor.length() > 0;
                if (hasTitle || hasHost || hasSponsor) {
                    itemInfo = podcastTitle + " (";
                    if (hasTitle) {
                        itemInfo += trackTitle;
                        if (hasHost) {
                            itemInfo += ", " + trackHost;
                        }
                        if (hasSponsor) {
                            itemInfo += ", " + trackSponsor;
                        }
                    } else if (hasHost) {
                        itemInfo += trackHost;
                        if (hasSponsor) {
                            itemInfo += ", " + trackSponsor;
                        }
                    } else {
                        if (hasSponsor) {
                            itemInfo = itemInfo + trackSponsor;
                        }
                    }
                    itemInfo += ")";
                } else {
                    itemInfo = podcastTitle;
                }

                if (item.isRemote()) {
                    itemInfo += itemInfo == null || itemInfo.length() <= 0 ? "" : " ";
                    itemInfo += item.uri;
                }
            } else {
                String fileName = item.uri;
                if (fileName != null && fileName.length() > 0) {
                    itemInfo = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, itemInfo);
    }

    /**
     * Play hands the list to the service and starts it at the list's current index. Prev and next
     * go through the service only when it plays this list; otherwise they only move the list's
     * cursor and redraw.
     */
    @Override
    public void onClick(View view) {
        Playlist.PlaylistMode shuffle;
        Intent intent;

        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        intent = new Intent(audioService.getPlayAction(), null,
                                this, audioService.getClass());

                        int startingTrack = 0;
                        if (playlist != null) {
                            startingTrack = playlist.getCurrentIndex();
                        }

                        intent.putExtra("com.mivorio.dev665279.app677809.extra.TRACK_INDEX", startingTrack);
                        intent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYER_TYPE", 3);

                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass()));
                    }
                    break;
                case R.id.prev:
                    if (isCurrentPlaylistPlaying()) {
                        startService(new Intent(audioService.getPreviousAction(),
                                null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isCurrentPlaylistPlaying()) {
                        startService(new Intent(audioService.getNextAction(),
                                null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.next(Playlist.TrackAdvance.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    break;
                // Toggles between the two shuffle modes based on the stored one, not on the list's
                // field.
                case R.id.indicator_shuffle:
                    shuffle = getShuffleMode();
                    if (shuffle == Playlist.PlaylistMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.PlaylistMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting each new mode.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode)
                    {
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
                    break;
            }

        }

    }

    /**
     * False only when a TelephonyManager reports PHONE_TYPE_NONE; without a manager the device is
     * assumed to have phone service.
     */
    private boolean hasPhoneService() {
        boolean hasService = true;

        TelephonyManager mTelephonyMgr;
        mTelephonyMgr = (TelephonyManager)
                this.getSystemService(Context.TELEPHONY_SERVICE);
        if (mTelephonyMgr != null) {
            int simState = mTelephonyMgr.getPhoneType();
            hasService = simState != TelephonyManager.PHONE_TYPE_NONE;
        }

        return hasService;
    }

    /**
     * Negative positions are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        int itemPosition = position;
        if (itemPosition < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Only MEDIA_MOUNTED counts; any other storage state means no sound can be set.
     */
    private static boolean isExternalStorageMounted() {
        boolean isMounted = false;

        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            isMounted = true;
        }

        return isMounted;
    }

    /**
     * The group id encodes the action and the item id carries the row index, which
     * onContextItemSelected reads back. An invalid index adds nothing.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem selectedItem = playlist.getItem(index);

            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                // Track info is offered only for a row that has an item.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);

            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices with phone service. setItemAsSound
            // refuses TYPE_RINGTONE without it as well.
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the entry's group id, with the row index taken from its item id.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        String trackTitle;
        AudioItem track;
        Intent intent;
        boolean handled = true;

        // The group ids match those added in onCreateItemContextMenu. Unknown groups fall through
        // to super.
        switch (item.getGroupId()) {
            // Groups 1 to 3 set a sound: the write-settings check comes first, then storage
            // permission inside setSoundWithPermission.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, index);
                    } else {
                        requestWriteSettings(1, index);
                    }
                }
                break;
            case 2:
                if (notificationSoundAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, index);
                    } else {
                        requestWriteSettings(2, index);
                    }
                }
                break;
            case 3:
                if (alarmSoundAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, index);
                    } else {
                        requestWriteSettings(3, index);
                    }
                }
                break;
            // Share sends the row's listening text, or toasts when the row or list is missing.
            case 4:
                if (shareAllowed) {
                    intent = null;
                    if (playlist != null) {
                        track = playlist.getItem(index);
                        if (track != null) {
                            String shareText = buildListeningText(track);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppInfo.getName(this, fallbackIconRes));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            String messageType = "text/plain";
                            intent.setType(messageType);
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Showing dialog 3 makes onPrepareDialog start the fetch; its result opens dialog 2.
            case 6:
                track = null;
                if (playlist != null) {
                    track = playlist.getItem(index);
                    if (track != null) {
                        pendingTrackInfoItem = track;
                        showDialog(3);
                    }
                }
                break;
            // Downloads the track and plays it when done; live streams and non-downloadable items
            // are skipped. The system treats two PendingIntents as one when their request codes
            // and intents match apart from extras, so each play request and its companion load
            // request get their own codes from RequestCodes.
            case 11:
                if (playlist != null) {
                    track = playlist.getItem(index);
                    if (track != null && track.isDownloadable()) {
                        if (!track.type.isLiveStream()) {
                            int num = RequestCodes.next();

                            String playlistId = playlist.id;
                            trackTitle = track.title;

                            Intent playIntent = new Intent("com.mivorio.dev665279.app677809.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev665279.app677809.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYER_TYPE", 3);

                            if (playlist != null) {
                                playIntent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYLIST_ID",
                                        playlistId);
                            }
                            playIntent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio190679_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev665279.app677809.extra.TITLE", trackTitle);
                            }

                            Intent loadIntent = Radio190679_PlaylistManager.createLoadIntent(this,
                                    "Radio190679_playlist.json");

                            playIntent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(),
                                            loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, num, playIntent, 0);
                            if (pendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.downloadAndAutoplay(track.uri, false, true, pendingIntent);
                                } else {

                                    intent = new Intent("com.mivorio.dev665279.app677809.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev665279.app677809.extra.FROM_URI", track.uri);
                                    intent.putExtra("com.mivorio.dev665279.app677809.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev665279.app677809.extra.AUTOPLAY_INTENT", pendingIntent);

                                    this.startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            // Download without autoplay, directly or through an intent to AudioCacheService.
            case 12:
                if (playlist != null) {
                    track = playlist.getItem(index);
                    if (track != null && track.isDownloadable()) {
                        if (!track.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(track.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev665279.app677809.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev665279.app677809.extra.FROM_URI", track.uri);
                                intent.putExtra("com.mivorio.dev665279.app677809.extra.AUTOPLAY", false);

                                this.startService(intent);
                            }
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null && cacheService != null) {
                    track = playlist.getItem(index);
                    if (track != null) {
                        cacheService.cancelDownload(track.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(index);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop apply only when the row is the current one of the list the service
            // plays.
            case 16:
                if (audioService != null) {
                    if (playlist != null) {
                        boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        boolean handleIndex = currentPlaylist && playlist.isCurrentIndex(index);
                        if (handleIndex) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
            case 17:
                if (audioService != null) {
                    if (playlist != null) {
                        boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        boolean handleIndex = currentPlaylist && playlist.isCurrentIndex(index);
                        if (handleIndex) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
            // Resets the row's saved progress to 0, stopping playback first when it is the current
            // row; the list redraws only if something was done.
            case 18:
                if (audioService != null) {
                    boolean handleIndex = false;
                    if (playlist != null) {
                        boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        handleIndex = currentPlaylist && playlist.isCurrentIndex(index);
                        if (handleIndex) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                            handleIndex = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                                handleIndex = true;
                            }
                        }
                    }

                    if (handleIndex) {

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Removes the row's cached file, directly or through a DELETE intent.
            case 19:
                if (playlist != null) {
                    track = playlist.getItem(index);
                    if (track != null) {
                        if (cacheService != null) {
                            cacheService.removeFromCache(track.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev665279.app677809.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev665279.app677809.extra.FROM_URI", track.uri);

                            this.startService(intent);
                        }
                    }
                }
                break;
            // Unknown groups leave handled false so super handles them.
            default:
                handled = false;
                break;
        }

        return handled || super.onContextItemSelected(item);
    }

    /**
     * Looks the view up on first use, so time updates work after onStop dropped nothing but the
     * seek bar.
     */
    private void setCurrentTimeText(String currentTimeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the saved text stays current.
     */
    private void setTrackTitle(String newText) {
        statusText = newText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(newText);
        }
    }

    /**
     * Sets the list's current row, then asks the service to play it after handing it the list. The
     * item comes from the adapter, so nothing plays before a list is attached. Dropping
     * trackTitleView makes the next refreshPlaybackUi write the title; if the service isn't bound
     * yet, the play intent is also used to bind.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem track = null;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) track = (AudioItem) ((AudioListAdapter)adapter).getItem(index);
        if (track != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent playIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev665279.app677809.extra.TRACK_INDEX", index);

                startService(playIntent);
                this.trackTitleView = null;

                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }

    }

    /**
     * ringtoneType must be a RingtoneManager type, as getSoundTypeLabel requires. Needs mounted
     * external storage and a valid index, and live streams are rejected.
     */
    private void setItemAsSound(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(index)) {
                    selectedItem = playlist.getItem(index);
                }

                if (selectedItem != null) {
                    if (!selectedItem.type.isLiveStream()) {
                        // Only the ringtone type requires phone service; notification and alarm
                        // sounds go ahead without it.
                        if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.mivorio.dev665279.app677809.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            ringtoneIntent.putExtra("com.mivorio.dev665279.app677809.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("com.mivorio.dev665279.app677809.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                            startService(ringtoneIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }

                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getSoundTypeLabel(ringtoneType)}), Toast.LENGTH_LONG).show();
                    }

                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }

        } else {

            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getSoundTypeLabel(ringtoneType)}), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the RingtoneManager ringtone, notification and alarm types. Any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeLabel(int soundType) {
        String soundTypeLabel;

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeLabel = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeLabel = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundTypeLabel = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }

        return soundTypeLabel;
    }

    /**
     * Below VERSION_CODES.M writing system settings needs no runtime grant, so this returns true.
     */
    private boolean canWriteSettings() {
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        }
        return hasPermission;
    }

    /**
     * Records the pending sound, then offers the system write-settings screen for this package;
     * its return lands in onActivityResult under request code 50.
     */
    private void requestWriteSettings(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrack = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev665279.app677809"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE: // cancelling
                            default:
                                pendingRingtoneType = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrack = -1;
                    }
                });
    }

    /**
     * The request codes are the menu types 1 to 3 from setSoundWithPermission, mapped to the
     * matching RingtoneManager types. Denial or an empty result does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending values are cleared after any result, granted or not.
        pendingRingtoneType = -1;
        pendingTrack = -1;
    }

    /**
     * Request code 50 is the write-settings screen. The grant is re-checked with canWriteSettings
     * rather than read from resultCode; if granted, the pending request continues to the storage
     * permission step.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrack != -1) {
                    setSoundWithPermission(pendingRingtoneType, pendingTrack);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reuses one Toast, so a new message replaces the text of the current one instead of queueing
     * another.
     */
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
        boolean parentReachable = parentResolver.isReachable(this, "material");

        return parentReachable;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * -1 means derive: the contrast color of the toolbar background; any other value is used as
     * given. The accent follows from the background and the theme color, which tints the play,
     * pause and stop icons and colors title and time. If the toolbar theme attribute resolves to
     * 0, the earlier color is kept.
     */
    private void applyThemeColor(int themeColor) {
        if (themeColor == -1) {
            int matIcsThemeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (matIcsThemeId != 0) {
                int attrId = matIcsThemeId;
                int iconColorId = ThemeUtils.getBackgroundColor(this, attrId);
                int newThemeColor = ThemeUtils.getContrastColor(iconColorId);
                this.themeColor = newThemeColor;
            }
        } else {
            this.themeColor = themeColor;
        }

        accentColor = this.themeColor;
        int matIcsThemeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (matIcsThemeId != 0) {
            int attrId = matIcsThemeId;
            int iconColorId = ThemeUtils.getBackgroundColor(this, attrId);
            int newAccentColor = ThemeUtils.getAccentColor(iconColorId, this.themeColor);
            accentColor = newAccentColor;
        }
        ImageView playImageView = (ImageView) findViewById(R.id.play);

        if (playImageView != null) {
            playImageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(this.themeColor);
        }
        TextView timeTextView = (TextView) findViewById(R.id.time_current);

        if (timeTextView != null) {
            timeTextView.setTextColor(this.themeColor);
        }
        ImageView stopImageView = (ImageView) findViewById(R.id.stop);
        if (stopImageView != null) {
            stopImageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * A toolbarColor of -1 leaves the control bar's background unchanged; the title color always
     * reaches applyThemeColor, where -1 again means derive.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int titleColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controlLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColor(titleColor);
    }

    /**
     * Dialog 2 shows track info; its view is kept in trackInfoView for onPrepareDialog and
     * onSaveInstanceState, and closing it clears showingTrackInfo. Dialog 3 is the fetch progress;
     * cancelling it stops the task and removes the dialog so the next showDialog(3) builds a new
     * one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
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
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Dialog 2 is filled from the trackInfo fields only while showingTrackInfo; each empty field
     * hides its heading, divider and text. Dialog 3 starts the metadata fetch for
     * pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistView != null) artistView.setVisibility(View.GONE);
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumView != null) albumView.setVisibility(View.GONE);
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearView != null) yearView.setVisibility(View.GONE);
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionView != null) descriptionView.setVisibility(View.GONE);
                    } else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied in a posted runnable, after
                            // layout, and only when a description is present.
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
                    }
                }
                break;
            case 3:
                final AudioItem item = pendingTrackInfoItem;
                // With no item the dialog is removed through the handler, after the framework has
                // finished preparing it.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                } else {
                    // Live streams are fetched with Downloader unless the uri equals lastBadHtml,
                    // in which case an empty result shows the dialog at once.
                    if (item.type.isLiveStream()) {
                        boolean getNow = differsFromLastBad(item.uri);
                        if (getNow) {
                            pendingTrackInfoItem = item;
                            Downloader.DownloadListener listener = new Downloader.DownloadListener() {
                                @Override
                                public void onResult(DownloadResult result) {
                                    showTrackInfo(item, result);
                                }
                            };
                            Downloader shoutcastTask = new Downloader(listener);
                            trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;

                        Downloader.DownloadListener listener = new Downloader.DownloadListener() {
                            @Override
                            public void onResult(DownloadResult result) {
                                showTrackInfo(item, result);
                            }
                        };
                        // Assets are opened under the playlist's folder: folder
                        // "Radio190679/radio_playlist_7" and uri "a.mp3" give
                        // "Radio190679/radio_playlist_7/a.mp3". An IOException drops the progress
                        // dialog and clears the pending fetch.
                        if (item.isAsset()) {
                            AssetMetadataTask fileTask = new AssetMetadataTask(listener);
                            trackInfoTask = fileTask;


                            try {
                                String fileName = item.uri;
                                String assetFolder = playlist != null ? playlist.folder : null;
                                String trueFileName = assetFolder != null && !"".equals(assetFolder) ?
                                        assetFolder + "/" + fileName : fileName;
                                AssetFileDescriptor afd = this.getAssets().openFd(trueFileName);
                                fileTask.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Any other item is read by UrlMetadataTask from its uri.
                            UrlMetadataTask mediaTask = new UrlMetadataTask(listener);
                            trackInfoTask = mediaTask;
                            mediaTask.execute(item.uri);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * True only for a non-null location unequal to lastBadHtml; a null lastBadHtml makes every
     * non-null location differ.
     */
    private boolean differsFromLastBad(String location) {
        boolean differs = false;
        if (location != null) {
            if (!location.equals(lastBadHtml)) {
                differs = true;
            }
        }

        return differs;
    }

    /**
     * Called by the metadata listeners; the UI work is posted to the handler created with the
     * activity, so it runs there. It removes the progress dialog, fills the trackInfo fields and
     * opens dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String trackInfoShoutcastAll = "";
                    String trackTitle;
                    String linefeed;
                    // DownloadResult.empty() is compared by identity. With a real result the title
                    // gets two line breaks and the song title when there is one, and the stream
                    // block lists status (online when status is non-zero), current and unique
                    // listeners, peak, maximum and bitrate, one per line.
                    if (result != null && result != DownloadResult.empty()) {

                        linefeed = System.getProperty("line.separator");
                        trackTitle = result.getSongTitle();
                        trackInfoTitle = trackTitle.length() > 0 ? (item.title + linefeed + linefeed + result.getSongTitle()) : item.title;
                        String status = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfoShoutcastAll = status + linefeed;
                        String currentListeners = getString(R.string.metadata_current_listeners,
                                new Object[]{Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)});
                        trackInfoShoutcastAll += currentListeners + linefeed;
                        trackInfoShoutcastAll += getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(result.peakListeners)}) + linefeed;
                        trackInfoShoutcastAll += getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(result.maxListeners)}) + linefeed;
                        trackInfoShoutcastAll += getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(result.bitrate)});
                    } else {
                        trackInfoTitle = item.title;

                    }
                    trackInfoShoutcast = trackInfoShoutcastAll;
                    // Artist, album and year are emptied so their sections hide; the scroll offset
                    // restarts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    differsFromLastBad(item.uri);
                }
            });
        }
    }

}
