/*
 * Runs a radio screen that lists a playlist in a RecyclerView, hands playback to a bound
 * AudioService, and keeps the play, pause, stop, title and elapsed-time controls in step with that
 * service. A separate playlist-manager service loads, expands or saves the playlist, and its
 * results come back as local broadcasts to the inner receivers; player state changes arrive the
 * same way. On a fresh start the screen may auto-play a track index passed in the launching
 * intent, or else the first track, and whichever of refreshList or the service connection callback
 * first finds both a playlist and a service does this. Per-row actions cover sharing, track info,
 * cache downloads, and setting a track as ringtone, notification or alarm sound once
 * write-settings and storage permissions are granted. onStart binds the service and registers the
 * receivers, and onStop undoes both.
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
 * Acts as the listener for the player buttons and for AudioListAdapter's row clicks and row
 * context menus, and is handed to the adapter in refreshList.
 */
public class Radio190677 extends MivorioActivity
        implements View.OnClickListener, AudioListAdapter.OnItemClickListener,
        AudioListAdapter.OnItemContextMenuListener {

    private static boolean debugEnabled = true;

    /**
     * One checker is shared by all instances, and isParentReachable asks it about the "material"
     * parent.
     */
    private static MivorioActivity.ParentChecker parentResolver = new MivorioActivity.ParentChecker();

    /**
     * Text and icon tint for the control bar; applyToolbarColor overwrites this starting value in
     * onCreate and again when a toolbar swatch arrives.
     */
    private int toolbarTextColor = -536870913;
    /**
     * Recomputed in applyToolbarColor from the toolbar theme background and toolbarTextColor.
     */
    private int accentColor = -536870913;
    /**
     * Background of the music-controls bar, stored only when onToolbarSwatchReady receives a
     * colour other than -1.
     */
    private int toolbarColor;

    /**
     * Stays -1 until onCreate resolves it through AppInfo.getDefaultSourceId; the share texts use
     * it to name the app when no track can be described.
     */
    int defaultTitleId = -1;

    /**
     * Sound action (1 ringtone, 2 notification, 3 alarm) that is waiting for a settings or storage
     * grant, or -1 for none; it also serves as the runtime-permission request code.
     */
    private int pendingRequestCode = -1;
    // Track index to use when we get write permission
    private int pendingTrackIndex = -1;

    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private StreamMode streamingMode = StreamMode.STREAM;

    /**
     * The one Toast that showToast reuses, created on its first message.
     */
    private Toast toast = null;

    /**
     * True from the audio connection's onServiceConnected until onServiceDisconnected or the
     * unbind in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set whenever bindService is called so that onStart does not bind twice; onStop clears it
     * only when it unbinds a connected service.
     */
    private boolean serviceBindRequested = false;

    /**
     * Feature switches for the row context menu: an entry is added only when its flag is set
     * (ringtone also needs telephony), and onContextItemSelected checks the flag again before
     * acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * shareEnabled controls the per-row share entry; shareVisible decides in onCreateOptionsMenu
     * whether the toolbar share action stays.
     */
    private boolean shareEnabled = true;
    private boolean shareVisible = true;

    /**
     * Blink phase of the elapsed-time view while paused; each Blinker tick applies it and then
     * flips it.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so runnables posted to it run on the main thread; the metadata
     * callbacks use it before they touch dialogs or views.
     */
    private final Handler handler = new Handler();

    /**
     * Last text given to setTrackTitle. It is saved across recreation, and the audio receiver
     * compares it with the "no track" string.
     */
    private String statusText;
    /**
     * Taken from the LocalBinder on connection; null before the first connection and after
     * onDestroy.
     */
    private AudioService audioService;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list this screen shows. Loads and expansions replace it, and so does the service's equal
     * playlist object on connection.
     */
    private Playlist playlist;
    private CacheRequest cacheSession;

    /**
     * Track index from the launching intent's AutoPlayTrack extra on a fresh start; -1 when there
     * is none or once it has been handled.
     */
    private int pendingAutoPlayTrack = -1;
    /**
     * True on a fresh start that did not come from a notification; the first path that finds both
     * a playlist and a service consumes it.
     */
    private boolean shouldAutoPlay;

    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Whether the resource arrays describe a playlist that the playlist manager must expand; when
     * true the list is loaded, refreshed and saved through that service.
     */
    private boolean playlistExpandable;
    /**
     * Toolbar refresh item; null until the options menu is built, or when refresh has been removed
     * from the menu.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner start asked for before refreshMenuItem existed, so that
     * onCreateOptionsMenu can run it.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh action in the options menu; it is set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * View lookups cached lazily. onStop resets trackTitleView and seekBar to null, and a null
     * trackTitleView also makes updatePlaybackUi fetch the now-playing title again.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Local-broadcast receivers registered in onStart and unregistered in onStop; null means not
     * registered.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Process-local broadcast registry, obtained in onCreate before onStart registers any
     * receiver.
     */
    private LocalBroadcastManager receiverRegistry;

    /**
     * Track-info dialog state is kept in fields so that onPrepareDialog can refill the dialog and
     * onSaveInstanceState can persist it across recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog. It is captured in onSaveInstanceState, reapplied in
     * onPrepareDialog and reset to 0 for each new result.
     */
    int trackInfoScrollY;

    /**
     * Item whose metadata the progress dialog is fetching; it is saved under GettingTrackInfo, so
     * a non-null value marks a fetch still wanted.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch, cancelled from the progress dialog's cancel listener and from onDestroy.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Uri of a live stream whose lookup is not repeated; volatile so that a write on one thread is
     * seen by others. It is saved under the LastBad7Html key.
     */
    volatile String lastBadUrl;

    /**
     * Set true by onRetainCustomNonConfigurationInstance and reset by each onPause.
     */
    private boolean retainingInstance;

    /**
     * Reference and bound flag kept by cacheConnection; while the reference is null, the cache
     * actions fall back to startService intents.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    /**
     * Background cache reconciliation; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Shares one playlist with the service and then runs any pending auto-play. If the service
     * already holds a non-empty playlist equal to this one, the activity adopts the service's
     * object so both see one current index; otherwise the service gets this screen's playlist.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is a LocalBinder whose serviceRef yields the service instance.
            audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
            serviceBound = true;

            // Title, time and buttons can be filled now that the service state can be read.
            updatePlaybackUi();

            // A paused playback of this playlist restarts the elapsed-time blinking.
            if (audioService != null && isPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // An absent or empty service playlist is replaced by this screen's playlist.
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (playlist.isSameAs(audioServicePlaylist)) {
                        // Use the AudioService playlist if it is the same.
                        playlist = audioServicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // Refresh so the highlight shows on the correct item.
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // && binds tighter than ||, so this is stopped, or paused on a different playlist.
                // Example: a stopped service gives true, one paused on this playlist gives false,
                // and one that is playing gives false, so current playback is not interrupted.
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
                // A track index from the launching intent takes priority over auto-playing track
                // 0, and both requests are cleared even when the service state blocks playback.
                if (pendingAutoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(pendingAutoPlayTrack);
                    }
                    pendingAutoPlayTrack = -1;
                    shouldAutoPlay = false;
                    return;
                }
                if (shouldAutoPlay) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    shouldAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is reset; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect it makes audio_cache.dat the current cache and merges this screen's
     * Radio190677_cache.dat into it; on disconnect it drops the cache session.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheServiceBound = true;
            cacheService.setCurrentCache("audio_cache.dat");
            cacheService.mergeCache("Radio190677_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheSession = null;
        }
    };

    // Toggles the visibility of the elapsed time while playback is paused.
    private Blinker progressBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and the time label, and reposts itself every
     * 1000 ms while the service reports playing. A position of -1 shows 0:00. If the seek bar was
     * never looked up, the repost goes through currentTimeView.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setTimeText(TimeFormatter.format(progress));
                    } else {
                        // The -1 position goes to the seek bar unchanged while the label shows
                        // 0:00.
                        seekBar.setProgress(progress);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        setTimeText(TimeFormatter.format(progress));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Lower-cases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getEventKey() {
        return "Radio".toLowerCase() + "_event";
    }

    private boolean isPlaylistPlaying() {
        // Returns true only if there is an AudioService whose current playlist matches our own.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Maps the three RingtoneManager types to display strings, and any other value throws
     * IllegalArgumentException; every caller in this class passes one of those three constants.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Final step of a sound action. The checks run in order: external storage mounted, a playlist
     * present, a valid index holding an item, not a live stream, and a telephony-capable device
     * when the type is ringtone. Each failure shows a long toast and stops.
     */
    private void setTrackAsSound(int trackIndex, int ringtoneType) {
        Playlist updatedList = this.playlist;
        if (isExternalStorageMounted()) {
            if (updatedList != null) {
                AudioItem audioItem = null;
                if (updatedList.isValidIndex(trackIndex)) {
                    audioItem = updatedList.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The item, the playlist folder and the sound type travel as extras, and
                    // SetRingtoneService does the actual setting.
                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra(
                            "com.mivorio.dev665279.app677809.SetRingtoneService.AUDIO_ITEM",
                            audioItem);
                    serviceIntent.putExtra(
                            "com.mivorio.dev665279.app677809.SetRingtoneService.AUDIO_FOLDER",
                            updatedList.folder);
                    serviceIntent.putExtra(
                            "com.mivorio.dev665279.app677809.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(serviceIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds share text. Example: title "Song", no album, artist "X" and year "1999" give "Song
     * (X, 1999)", and a remote item then gets a space and its uri. An untitled item falls back to
     * its uri, and a null item gives an empty description. The result is always formatted into the
     * listening_to string.
     */
    private String describeItem(AudioItem audioItem) {
        String description = "";

        if (audioItem != null) {
            String name = audioItem.title;
            if (name != null && name.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Parentheses appear only when at least one of album, artist or year is non-empty,
                // listed in that order and separated by commas.
                if (hasAlbum || hasArtist || hasYear) {
                    name = name + " (";
                    if (hasAlbum) {
                        name += album;
                        if (hasArtist) {
                            name += ", " + artist;
                        }
                        if (hasYear) {
                            name = name + ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            name += artist;
                            if (hasYear) {
                                name = name + ", " + year;
                            }
                        } else {
                            name += year;
                        }
                    }
                    name += ")";
                }

                // name started from a non-empty title, so the space before the uri is always
                // added.
                if (audioItem.isRemote()) {
                    if (name.length() > 0) {
                        name += " ";
                    }
                    name += audioItem.uri;
                }

                description = name;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    description = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * Sends the playlist manager a LOAD request for Radio190677_playlist.json and passes
     * maxAgeMillis through unchanged; PlaylistManagerReceiver handles the outcome.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev665279.app677809.Radio190677.PlaylistManager.action.LOAD",
                null, this, Radio190677_PlaylistManager.class);
        String jsonFileName = "Radio190677_playlist.json";
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME", jsonFileName);
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Called from a stream lookup result. Task and item are cleared first so that a later save
     * does not mark a fetch as pending. The dialog swap (remove progress dialog 3, fill the
     * fields, reset the scroll, show info dialog 2) is posted so that it runs on the main thread.
     */
    private void showTrackInfo(final AudioItem audioItem, final DownloadResult result) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(audioItem, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadUrl(audioItem.uri);
                }
            });
        }
    }

    /**
     * Writes the mode into this playlist and the service's playlist, stores its name under
     * PLAYLIST_MODE in the audio preferences, and toasts message when it is non-empty; the menu
     * callers pass null to stay silent.
     */
    private void setShuffleMode(Playlist.PlaylistMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * Same pattern as setShuffleMode, except that the service receives the mode through
     * setRepeatMode and the name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Fills the info fields from a stream lookup. A non-empty result appends the song title after
     * two line separators and builds five status lines (online state, listeners, peak, max,
     * bitrate); otherwise only the item title is used and the status is empty. Artist, album and
     * year are always cleared here.
     */
    private void fillTrackInfo(AudioItem audioItem, DownloadResult result) {
        String statusInfo;
        if (result != null && result != DownloadResult.empty()) {
            String eol = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title + eol + eol + result.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }
            StringBuilder buf = new StringBuilder();
            // A status of 0 reads as offline and any other value as online.
            buf.append(getString(result.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline));
            buf.append(eol);
            buf.append(getString(R.string.metadata_current_listeners,
                    result.currentListeners, result.uniqueListeners));
            buf.append(eol);
            buf.append(getString(R.string.metadata_peak_listeners,
                    result.peakListeners));
            buf.append(eol);
            buf.append(getString(R.string.metadata_max_listeners,
                    result.maxListeners));
            buf.append(eol);
            buf.append(getString(R.string.metadata_bitrate,
                    result.bitrate));
            statusInfo = buf.toString();
        } else {
            trackInfoTitle = audioItem.title;
            statusInfo = "";
        }
        trackInfoShoutcast = statusInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Both buttons share one listener, which tells them apart through its which argument;
     * cancelListener covers dismissal by back or by touching outside.
     */
    private void showPermissionDialog(String rationale, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Shows exactly one of play and pause when both views exist. playing is forced to false unless
     * the service is on this playlist, so playback started elsewhere shows a play button here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlaylistPlaying();

        // Play button
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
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
     * True only with a bound cache service, a non-empty name, and an existing file at the path the
     * service resolves.
     */
    private boolean cacheFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Returns false for a null uri or for one equal to lastBadUrl; while lastBadUrl is null, every
     * non-null uri counts as new.
     */
    private boolean isNewBadUrl(String uri) {
        // Avoid repeating a request for a stream that has already failed.
        return (uri != null && !uri.equals(lastBadUrl));
    }

    /**
     * First permission step for sound actions. It records the action and track, then offers to
     * open the system write-settings screen for this package. That screen reports back to
     * onActivityResult with request code 50; declining or cancelling clears the pending pair.
     */
    private void requestWriteSettings(int type, int position) {
        pendingRequestCode = type;
        pendingTrackIndex = position;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev665279.app677809"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                listener, cancelListener);
    }

    /**
     * Aligns a freshly loaded playlist with what the service is playing before handing it over.
     * When the service's playlist is not the one this screen held but is the same list as
     * newPlaylist, the current index is carried over: the service's own index if it still points
     * at the service's current item, otherwise that item's position in the new list, found by
     * object and then by uri.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        // A service playlist related to neither the old list nor the new one is
                        // left in place, because the method returns before setPlaylist.
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever a service playlist exists, even when the
                // index step was skipped.
                newPlaylist.playerState = audioService.getState();
            }
            // With no service playlist, newPlaylist is installed directly.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * One Toast is reused so that a new message replaces the text on screen; null or empty
     * messages are ignored.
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

    /**
     * Resolves the control colours and tints the player bar. An accentColor of -1 takes the
     * contrast of the toolbar theme's background, and leaves the text colour unchanged if the
     * theme attribute is missing; any other value is used as is. The accent field is then derived
     * from that background and the text colour.
     */
    private void applyToolbarColor(int accentColor) {
        if (accentColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                int primaryColor = ThemeUtils.getContrastColor(ThemeUtils.getBackgroundColor(this, toolbarThemeId));
                toolbarTextColor = primaryColor;
            }
        } else {
            toolbarTextColor = accentColor;
        }

        this.accentColor = toolbarTextColor;
        int toolbarThemeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.getBackgroundColor(this, toolbarThemeId),
                    toolbarTextColor);
        }

        // The views are looked up fresh rather than through the cached fields, so tinting works
        // whether or not those fields are set yet.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(toolbarTextColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(toolbarTextColor);
        }
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Caches the elapsed-time view on first use and does nothing if the layout lacks it.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Makes position current and reads the row item from the adapter. Only when that item exists
     * and the service is connected does it install this playlist in the service and send the play
     * action with the track index.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(position);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.dev665279.app677809.extra.TRACK_INDEX",
                    position);
            startService(intent);
            // A null title view makes the next updatePlaybackUi fetch the now-playing text again.
            trackTitleView = null;

            // Before any connection exists, the play intent also serves to bind; otherwise the
            // controls refresh at once.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Records the text in statusText even when the view is missing, so that it survives
     * recreation.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Starts a full rebuild. An empty playlist with folder, modes and id becomes the manager's
     * current playlist, the intent names the four resource arrays and asks for a save after
     * expanding, and the refresh spinner starts. PLAYLIST_EXPANDED or ERROR ends it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev665279.app677809.Radio190677.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio190677_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio190677/radio_playlist_5";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio190677_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio190677_track_files);
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio190677_track_titles);
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio190677_track_descriptions);
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio190677_track_types);
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME",
                "Radio190677_playlist.json");
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshProgress();
    }

    /**
     * Binds the playlist to the list: the first call creates the adapter and later calls swap its
     * playlist. It then restores the saved scroll row and, when both playlist and service exist,
     * runs a pending auto-play using the same stopped-or-paused-elsewhere rule as the service
     * connection.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter =
                    new AudioListAdapter(this, this, this, playlist,
                            R.layout.audio_list_row_radio190677);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        // Without a playlist or a service, the auto-play requests stay set for the other path to
        // handle.
        if (playlist == null || audioService == null) {
            return;
        }
        // Auto-play only a requested track, or the first one on a fresh start.
        if (pendingAutoPlayTrack >= 0) {
            boolean playlistChanged = !playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && playlistChanged)) {
                playTrack(pendingAutoPlayTrack);
            }
            pendingAutoPlayTrack = -1;
        } else if (shouldAutoPlay) {
            boolean playlistChanged = !playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && playlistChanged)) {
                playTrack(0);
            }
        } else {
            return;
        }
        shouldAutoPlay = false;
    }

    /**
     * Named preferences file that holds PLAYLIST_MODE and REPEAT_MODE, separate from the
     * activity-private getPreferences file that holds the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev665279.app677809.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored mode; without one, the playlist's, the service's, then SEQUENTIAL.
     */
    private Playlist.PlaylistMode getPlaylistMode() {
        // valueOf throws IllegalArgumentException if the stored name matches no PlaylistMode
        // constant.
        SharedPreferences prefs = getAudioPreferences();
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
     * Scrolls to the row that saveListPosition stored, or to row 0 when nothing is stored.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row; NO_POSITION, when no row is fully visible, is stored as
     * 0. The player state and current track are stored alongside it.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Stops the blinking and leaves the time visible; it does nothing until currentTimeView has
     * been looked up.
     */
    private void stopBlinking() {
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Below Build.VERSION_CODES.M, writing system settings needs no runtime grant, so the result
     * there is always true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Zeroes the seek bar, looking it up if needed, and shows 0:00.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * A missing TelephonyManager counts as telephony present; only a reported PHONE_TYPE_NONE
     * returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only the MEDIA_MOUNTED state counts, so read-only or removed storage returns false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With no refresh item yet, the start is deferred through startProgressWhenReady until
     * onCreateOptionsMenu finds the item.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            RefreshIndicator.start(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also cancels a deferred start.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            RefreshIndicator.stop(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void startBlinking() {
        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }

    /**
     * Acts only while the service plays this playlist. It sets the title (only when the cached
     * title view is null), the elapsed time or 0:00, the 1000 ms updater while playing, and the
     * play/pause buttons.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlaylistPlaying()) {
            int pos;
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                pos = audioService.getPosition();
                if (pos != -1) {
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Publishes the playlist through the manager's static setter and then sends the SAVE request
     * naming Radio190677_playlist.json.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev665279.app677809.Radio190677.PlaylistManager.action.SAVE",
                null, this, Radio190677_PlaylistManager.class);
        String jsonFileName = "Radio190677_playlist.json";
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME", jsonFileName);
        Radio190677_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * A tapped row plays; negative positions such as RecyclerView.NO_POSITION are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the row position, so onContextItemSelected can recover it, and the
     * group id picks the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share). Without a
     * playlist or a valid position, no entry is added.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio190677_activity_title);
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
        // Class names of screens that can act as this screen's parent, read from the
        // activity_000_classes array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Result of the write-settings screen opened with request code 50. If access is now granted,
     * the pending action (for example type 2 on track 5) moves on to the storage-permission step;
     * otherwise it is dropped. Every result is also passed to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    applySoundAction(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play installs this playlist in the service and starts its current track (0 without a
     * playlist), and pause and stop forward the service's own actions. Previous and next drive the
     * service only while it plays this playlist; otherwise they just move this playlist's cursor
     * and redraw the rows, or toast when there is no playlist.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev665279.app677809.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventKey();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.next(Playlist.TrackAdvance.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE starting from the effective mode that
            // getPlaylistMode returns.
            if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // The switch starts from the stored mode.
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the new mode
            // at each step.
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

    /**
     * The item id is the row position stored when the menu was built, and the group id selects the
     * action. An id of -1 and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        boolean handled = true;

        switch (item.getGroupId()) {
            case 1:
                // Groups 1 to 3 check their feature flag again, then either ask for write-settings
                // access first or go straight to the storage-permission step.
                if (ringtoneEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettings(1, position);
                    } else {
                        applySoundAction(1, position);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettings(2, position);
                    } else {
                        applySoundAction(2, position);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettings(3, position);
                    } else {
                        applySoundAction(3, position);
                    }
                }
                break;
            // Sends a text/plain ACTION_SEND built by describeItem; a toast replaces it when the
            // item or the playlist is missing.
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Fall back to the player name when there is no description.
                            String description = describeItem(audioItem);
                            if (description.length() == 0) {
                                description = getString(R.string.listening_to,
                                        AppInfo.getName(this, defaultTitleId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, description);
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
            // Remembering the item before showDialog(3) lets onPrepareDialog start the metadata
            // fetch for it.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Download-then-play, only for downloadable items that are not live streams. A PLAY
            // PendingIntent for AudioService carries the track index, player type, playlist id,
            // manager prefix, title, and a nested PendingIntent that reloads the saved playlist;
            // it goes to the cache service's autoplay download, called directly or through a
            // DOWNLOAD intent when the service is not bound.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own RequestCodes.next() value, so the play
                        // and load PendingIntents remain distinct.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev665279.app677809.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev665279.app677809.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio190677_PlaylistManager.getPackagePrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev665279.app677809.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio190677_PlaylistManager.createLoadIntent(this,
                                "Radio190677_playlist.json");
                        playIntent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.downloadAndAutoplay(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent di = new Intent("com.mivorio.dev665279.app677809.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                di.putExtra("com.mivorio.dev665279.app677809.extra.FROM_URI", audioItem.uri);
                                di.putExtra("com.mivorio.dev665279.app677809.extra.AUTOPLAY", true);
                                di.putExtra("com.mivorio.dev665279.app677809.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(di);
                            }
                            getEventKey();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Same eligibility check as download-then-play, but with no autoplay.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                        } else {
                            Intent i = new Intent("com.mivorio.dev665279.app677809.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.mivorio.dev665279.app677809.extra.FROM_URI", audioItem.uri);
                            i.putExtra("com.mivorio.dev665279.app677809.extra.AUTOPLAY", false);
                            startService(i);
                        }
                    }
                }
                break;
            }
            // Cancelling needs a bound cache service; there is no intent fallback.
            case 13: {
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Groups 14 and 15 both play the row.
            case 14:
            case 15: {
                playTrack(position);
                getEventKey();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause, and stop below, act only when the service plays this playlist and the row is
            // its current track.
            case 16: {
                if (audioService != null && playlist != null) {
                    boolean playing = playlist.isSameAs(audioService.getPlaylist());
                    if (playing && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null) {
                    boolean playing = playlist.isSameAs(audioService.getPlaylist());
                    if (playing && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            }
            // If the row is the playing current track, playback stops. The cache's stored progress
            // for the row's uri goes to 0 whenever the cache service is bound, and the rows redraw
            // only when one of these happened.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean playing = playlist.isSameAs(audioService.getPlaylist());
                    boolean setMode = false;
                    if (playing && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        setMode = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            setMode = true;
                        }
                    }
                    if (setMode) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Removes the row's uri from the cache, directly or through a DELETE intent when the
            // service is not bound.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.removeFromCache(audioItem.uri);
                        } else {
                            Intent di = new Intent("com.mivorio.dev665279.app677809.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            di.putExtra("com.mivorio.dev665279.app677809.extra.FROM_URI", audioItem.uri);
                            startService(di);
                        }
                    }
                }
                break;
            }
            default:
                handled = false;
                break;
        }

        if (!handled) {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Builds the screen and decides where the playlist comes from. After the controls and list are
     * wired, saved state restores the dialog, title and refresh flags. An idle playlist manager is
     * asked to load an expandable playlist, while a plain one is built from the resource arrays at
     * once; a busy manager gets only the flags and the spinner, and its broadcast later delivers
     * the list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        receiverRegistry = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio190677_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID lets the inflated layout keep its own root id instead of taking the
            // stub's id.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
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
        // Row changes do not change the RecyclerView's own size, so it can skip full relayouts.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultTitleId == -1) {
            defaultTitleId = AppInfo.getDefaultSourceId(this);
        }

        boolean dialogShowing = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            // A saved in-flight item means a metadata fetch was interrupted, and that keeps the
            // playlist max age at 0 below.
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                dialogShowing = true;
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromList = false;
        Intent intent = getIntent();
        if (intent != null) {
            // Intent extras count only on a fresh start, so recreation does not replay an
            // auto-play request.
            pendingAutoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromList = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-playing the first track is wanted only on a fresh start that was not opened from a
        // notification.
        shouldAutoPlay = (savedInstanceState == null && !fromList);

        if (!Radio190677_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio190677_track_types,
                    R.array.Radio190677_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = 0;
                // With a pending or visible track-info dialog the max age stays 0; otherwise it is
                // 24 × 60 × 60 × 1000 = 86,400,000 ms.
                if (!dialogShowing && !showingTrackInfo) {
                    // Use a 24-hour expiration if there are no other pending async operations.
                    maxAge = (long) 24 * 60 * 60 * 1000;
                }
                loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // in the fixed asset folder, with the stored shuffle mode, repeat off, and the
                // class name as id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio190677/radio_playlist_5";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                        R.array.Radio190677_track_files, R.array.Radio190677_track_titles,
                        R.array.Radio190677_track_descriptions, R.array.Radio190677_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // Restored state already holds the expandable flag, so it is recomputed only on a
            // fresh start; the spinner is shown while the manager is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio190677_track_types,
                        R.array.Radio190677_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio190677_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 derives the control colours from the toolbar theme until a swatch arrives.
        applyToolbarColor(-1);
    }

    /**
     * Managed dialogs: id 2 shows the track info and id 3 is the indeterminate progress shown
     * while metadata is fetched. Both the OK button and cancelling dialog 2 clear
     * showingTrackInfo, so the dialog is not treated as open after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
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
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog, so the next showDialog(3)
                // builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Share is pinned as an always-visible action when shareVisible is set. Refresh stays only
     * when needRefreshAction is set, and then a spinner start deferred earlier runs now that the
     * item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareVisible) {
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
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any metadata fetch and drops the service reference; unbinding has already happened
     * in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Refresh saves the scroll row and re-expands the playlist. The repeat entries need a
     * playlist. Share uses the service's now-playing title and a remote uri, else the playlist's
     * current item, else the app name. Stop forwards the service's stop action, and any item not
     * marked handled reaches the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The "no track" placeholder is never shared as a title.
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeItem(playlist.getCurrentItem());
                }
                String text = shareText.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getName(this, defaultTitleId))
                        : shareText;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Stores the list position every time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Dialog 2 is refilled from the trackInfo fields each time it is shown. Each optional section
     * (artist, album, year, stream status, description) has a heading, a divider line and a text
     * view, and all three are hidden together when the value is empty. Dialog 3 starts the
     * metadata fetch for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv;
                    tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        String title = trackInfoTitle;
                        // A missing title shows the track_has_no_title string.
                        if (title == null || title.length() == 0) {
                            title = getString(R.string.track_has_no_title);
                        }
                        tv.setText(title);
                    }
                    View heading;
                    View line;

                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            // The saved offset is applied in a posted runnable so that it takes
                            // effect after the new text is laid out.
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
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // There are three fetch paths. A live stream is queried through Downloader unless its
            // uri equals lastBadUrl, in which case an empty result is shown at once. An asset item
            // reads tags from the packaged file, and any other item reads tags from its uri. Every
            // result is posted to handler, which replaces the progress dialog with the info
            // dialog.
            case 3: {
                final AudioItem audioItem = trackInfoItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        if (isNewBadUrl(audioItem.uri)) {
                            trackInfoItem = audioItem;
                            Downloader downloader = new Downloader(new Downloader.DownloadListener() {
                                @Override
                                public void onResult(DownloadResult result) {
                                    showTrackInfo(audioItem, result);
                                }
                            });
                            trackInfoTask = downloader;
                            downloader.execute(audioItem.uri);
                        } else {
                            showTrackInfo(audioItem, DownloadResult.empty());
                        }
                        break;
                    }
                    trackInfoItem = audioItem;
                    TrackInfoListener metadataListener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // A null TrackInfo leaves every tag null, so the dialog shows only the
                            // item's own title and description.
                            final String title = info != null ? info.title : null;
                            final String album = info != null ? info.album : null;
                            final String artist = info != null ? info.artist : null;
                            final String year = info != null ? info.year : null;
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        // A non-empty tag title takes priority over the playlist
                                        // title.
                                        trackInfoTitle = title != null && title.length() > 0
                                                ? title : audioItem.title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = audioItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    if (audioItem.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
                        trackInfoTask = assetTask;
                        try {
                            String uri = audioItem.uri;
                            // Asset paths are prefixed with the playlist folder, or with the fixed
                            // folder when there is no playlist; for example song.mp3 becomes
                            // Radio190677/radio_playlist_5/song.mp3.
                            String folder = playlist != null ? playlist.folder : "Radio190677/radio_playlist_5";
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            assetTask.execute(getAssets().openFd(uri));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(
                                                Radio190677.this,
                                                getString(R.string.error_unable_to_get_track_info,
                                                        audioItem.title),
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                        break;
                    }
                    UrlMetadataTask metadataTask = new UrlMetadataTask(metadataListener);
                    trackInfoTask = metadataTask;
                    metadataTask.execute(audioItem.uri);
                } else {
                    // Without a remembered item there is nothing to fetch, so only a toast
                    // appears.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(Radio190677.this,
                                        R.string.error_no_audio_item_selected,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Storage-permission results for request codes 1 to 3, which are the sound action types; a
     * grant runs the matching setTrackAsSound with the remembered track. The pending pair is
     * cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return to an expandable playlist, the manager's saved status decides: EXPANDED starts a
     * new expansion, and SAVED loads with an 86,400,000 ms (24-hour) max age. Other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Radio190677_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The info dialog's scroll offset is read from its ScrollView only while that dialog is
     * showing; otherwise the key is left out and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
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

    /**
     * Binds to AudioService with a START intent unless it is already bound or a bind is pending,
     * registers each of the three local receivers once (guarded by null), and refreshes the
     * controls from any service already connected.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamingMode = PodcastPreferences.getStreamMode(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev665279.app677809.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection,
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
                receiverRegistry.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app677809.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev665279.app677809.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                receiverRegistry.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev665279.app677809.Radio190677.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev665279.app677809.Radio190677.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev665279.app677809.Radio190677.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev665279.app677809.Radio190677.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev665279.app677809.Radio190677.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                receiverRegistry.registerReceiver(playlistReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Undoes onStart. An expandable playlist is saved unless the manager is already saving or
     * expanding, the cache sync stops, the service is unbound, and the receivers are unregistered
     * and nulled so that onStart can register them again. Cached views are dropped, and blinking
     * and the spinner stop.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio190677_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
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
            receiverRegistry.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            receiverRegistry.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            receiverRegistry.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopBlinking();
        stopRefreshProgress();
    }

    /**
     * A background other than -1 paints the controls bar, and the accent goes to
     * applyToolbarColor, where -1 means derive from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int accentColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(this.toolbarColor);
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
     * Second permission step for sound actions: WRITE_EXTERNAL_STORAGE must be granted before
     * setTrackAsSound runs. Without the grant, the pending pair is kept and the request uses
     * actionType as its code, shown behind a rationale dialog when the platform asks for one. With
     * the grant, 1, 2 or 3 maps to ringtone, notification or alarm, and the pending pair is
     * cleared.
     */
    private void applySoundAction(int actionType, int trackIndex) {
        pendingRequestCode = actionType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener permissionDialogListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio190677.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        permissionDialogListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, actionType);
            }
        } else {
            switch (actionType) {
                case 1:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Registered for SetRingtoneService's RINGTONE_SET and ERROR broadcasts; it reads the action
     * and changes no state.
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
     * Applies the playlist manager's outcomes. A loaded or expanded playlist replaces the screen's
     * list and takes the stored repeat and shuffle modes, a failed load falls back to expansion,
     * and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev665279.app677809.Radio190677.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the list is replaced, so it compares the service with the old
                // playlist. It is false without a service, or when the service holds a different
                // non-null playlist, because && binds tighter than ||.
                boolean isSameAsAudioServicePlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    isSameAsAudioServicePlaylist = false;
                }
                Playlist.RepeatMode loadedRepeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.PlaylistMode loadedShuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio190677_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Every load takes repeat and shuffle from the stored modes, ignoring anything
                    // stored with the loaded playlist.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = loadedRepeatMode;
                    playlist.shuffleMode = loadedShuffleMode;
                    syncServicePlaylist(playlist);

                    // refreshList may start auto-play, and the freshly loaded list is then saved
                    // back.
                    refreshList();
                    savePlaylist();

                    if (isSameAsAudioServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // A paused playback of the reloaded list resumes the elapsed-time blinking.
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev665279.app677809.Radio190677.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Handle this by expanding the playlist
                expandPlaylist();
            } else if ("com.mivorio.dev665279.app677809.Radio190677.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean isSameAs = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    isSameAs = false;
                }
                Playlist.RepeatMode loadedRepeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.PlaylistMode loadedShuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio190677_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = loadedRepeatMode;
                    playlist.shuffleMode = loadedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();

                    if (isSameAs) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops on every EXPANDED broadcast, even one with no playlist
                // available.
                stopRefreshProgress();
            } else if ("com.mivorio.dev665279.app677809.Radio190677.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusStr = intent.getStringExtra(
                        "com.mivorio.dev665279.app677809.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Copies AudioService broadcasts into the controls, but only while the service plays this
     * screen's playlist; any other broadcast is dropped first.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev665279.app677809.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev665279.app677809.extra.STATE");
                intent.getIntExtra("com.mivorio.dev665279.app677809.extra.PLAYER_TYPE", 0);

                // The state extra must name a PlaybackState constant, because a null or unknown
                // name makes valueOf throw.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the new title, a pause button and zeroed progress.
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
                    // Stopped zeroes the progress and blanks the title, unless statusText is null
                    // or already shows the "no track" text.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    case Playing:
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
                // Every state change redraws the rows so that each row follows the new player
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev665279.app677809.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int newPosition = intent.getIntExtra(
                            "com.mivorio.dev665279.app677809.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setTimeText(TimeFormatter.format(newPosition));
                } else {
                    int newPosition = intent.getIntExtra(
                            "com.mivorio.dev665279.app677809.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(newPosition));
                }
            } else if ("com.mivorio.dev665279.app677809.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Ignore new now-playing text while stopped unless the title is empty or "no track".
                String text = intent.getStringExtra("com.mivorio.dev665279.app677809.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows the "no track" placeholder.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev665279.app677809.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev665279.app677809.broadcast.ERROR".equals(action)) {
                // An error replaces the title text when the broadcast carries a message.
                String msg = intent.getStringExtra("com.mivorio.dev665279.app677809.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Reconciles cache records with the playlist and the player off the main thread, stopping
     * early once cancelled. For each track found in the cache, a cached flag is cleared when
     * caching is off or the file is gone, and a DOWNLOADED entry becomes cached or resets to NONE.
     * With a service, queued items download when allowed, and stale PLAYING or STREAMING marks
     * become STOPPED.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio190677 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean hasChanges = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean keepCached = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isDownloadAllowed();
                int i, count;
                AudioItem audioItem;
                CacheItem cacheItem;
                if (activity.audioService != null) {
                    // When the service is on another playlist, rows are compared with
                    // AudioItem.empty() instead of with the service's current item.
                    boolean isTrackPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isTrackPlaying
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    String uri;
                    boolean isCurrentTrack;
                    count = activity.playlist.size();
                    for (i = 0; i < count && !isCancelled(); i++) {
                        audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        uri = audioItem.uri;
                        isCurrentTrack = audioItem.isSameAs(currentItem);
                        if (activity.cacheService.isInCache(uri)) {
                            cacheItem = activity.cacheService.getCacheItem(uri);
                            if (cacheItem.cached) {
                                // Example: with keepCached false, or with the file missing, the
                                // cached flag is cleared.
                                if (!(keepCached && activity.cacheFileExists(cacheItem.fileName))) {
                                    activity.cacheService.setCached(uri, false);
                                    hasChanges = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (keepCached && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setCached(uri, true);
                                } else {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                hasChanges = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.cacheService.download(audioItem.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING)
                                    && (!isTrackPlaying || !isCurrentTrack)) {
                                activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                hasChanges = true;
                            }
                        }
                        // The current track's mark follows the player: STREAMING or PLAYING while
                        // playing, PAUSED while paused, and unchanged otherwise.
                        if (isTrackPlaying && isCurrentTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                }
                                hasChanges = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                hasChanges = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the cached and DOWNLOADED records are reconciled.
                    count = activity.playlist.size();
                    for (i = 0; i < count && !isCancelled(); i++) {
                        audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.uri;
                        if (activity.cacheService.isInCache(uri)) {
                            cacheItem = activity.cacheService.getCacheItem(uri);
                            if (cacheItem.cached) {
                                if (keepCached && activity.cacheFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setCached(uri, false);
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (keepCached && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setCached(uri, true);
                                } else {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                            } else {
                                // Other states need no update when nothing is playing.
                                continue;
                            }
                            hasChanges = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            return hasChanges;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Redraws the rows after reconciliation unless the task was cancelled or nothing changed.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean hasChanges = (Boolean) result;
            if (!isCancelled() && hasChanges && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
