/*
 * Plays one playlist's tracks with a MediaPlayer, driven by start actions and by screens bound to
 * it. onStartCommand dispatches each action; play builds a new player per track and prepares it
 * asynchronously, and onPrepared, onCompletion and onError carry the cycle on. Every state change
 * goes through setState, which copies the state into the shared playlist, broadcasts it, moves the
 * service in or out of the foreground and restarts the once-a-second position broadcasts. A PLAY
 * for a playlist other than the held one waits on a one-shot receiver for the manager's load
 * result, then takes the copy handed over through the static loadedPlaylist.
 */
package com.mivorio.dev665279.app677809;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

import unnamed.LocalBinder;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plays the tracks of one playlist on a MediaPlayer. Screens hand it their playlist through the
 * binder and send it the actions below; it reports through local broadcasts. A PLAY fired later
 * by a PendingIntent may name a playlist that is gone with its screen: the service then has the
 * playlist's manager load the saved copy before playing.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * The service starts in Stopped; Preparing lasts from prepareAsync until onPrepared or
     * onError.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * Screens get these action strings through the getters near the end of the class.
     */
    private static final String PREFIX = "com.mivorio.dev665279.app677809.";
    private static final String ACTION_START = PREFIX + "audio.action.START";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREV = PREFIX + "audio.action.PREV";

    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    /**
     * Prepended to the two MANAGER_ suffixes to form the actions the manager broadcasts, for
     * example a prefix "p." gives "p.broadcast.PLAYLIST_LOADED".
     */
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /** What the playlist managers broadcast when a load ends, after their action prefix. */
    private static final String MANAGER_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    private static final String MANAGER_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Unlike the two suffixes above, this key is complete and is not joined to the manager prefix.
     */
    private static final String MANAGER_EXTRA_PLAYLIST_ID = PREFIX + "PlaylistManager.extra.PLAYLIST_ID";

    private static final String NOTIFICATION_CHANNEL = "audio_playback";
    private static final int NOTIFICATION_ID = 1;
    private static final int POSITION_INTERVAL_MILLIS = 1000;

    /** The playlist a manager loaded last, for a PLAY that waits for its playlist. */
    private static volatile Playlist loadedPlaylist;

    /** Which kind of screen drives the player; the screens set 3. */
    public int playerType;

    /**
     * Volatile, so a value written on one thread is seen by reads on another.
     */
    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    private volatile PlaybackState state = PlaybackState.Stopped;
    private volatile boolean streaming;
    private boolean autoPlay;
    private String nowPlayingText = "";
    private MediaPlayer player;
    private LocalBroadcastManager broadcaster;
    private Handler handler;
    private BroadcastReceiver playlistLoadReceiver;

    /**
     * Reposts itself only while Playing, so the chain ends on its first run after the state leaves
     * Playing; setState removes any pending run before posting, which keeps at most one chain
     * alive.
     */
    private final Runnable positionUpdate = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing) {
                Intent intent = broadcastIntent(BROADCAST_POSITION_CHANGED);
                intent.putExtra(EXTRA_SEEK_POSITION, getPosition());
                broadcaster.sendBroadcast(intent);
                handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    /** A manager read a saved playlist. */
    public static void onPlaylistLoaded(Playlist playlist) {
        // Overwrites any earlier copy; loadThenPlay uses it only when its id matches the playlist
        // it waits for.
        loadedPlaylist = playlist;
    }

    /** A manager expanded the given playlist; a copy of it loaded earlier is out of date. */
    public static void onPlaylistExpanded(Playlist playlist) {
        // Once cleared, a later LOADED for this playlist finds no copy and plays nothing unless a
        // manager calls onPlaylistLoaded again.
        Playlist loaded = loadedPlaylist;
        if (loaded != null && loaded.isSameAs(playlist)) {
            loadedPlaylist = null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        handler = new Handler(Looper.getMainLooper());
        // Channels exist only from API 26; below that NotificationCompat ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches no branch and only returns.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // Without the extra, playerType keeps its previous value.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            Playlist current = playlist;
            // With playlist "A" held, a PLAY naming "B" goes through loadThenPlay; a PLAY naming
            // "A" or no playlist plays the index in the held playlist.
            if (playlistId != null && (current == null || !playlistId.equals(current.id))) {
                loadThenPlay(intent, playlistId, index);
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // Pausing while Preparing or Stopped is ignored.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stopPlayback();
        } else if (ACTION_NEXT.equals(action)) {
            Playlist current = playlist;
            // next returns false when the modes allow no further track; the current track then
            // plays on.
            if (current != null && current.next(Playlist.TrackAdvance.MANUAL)) {
                play(current.getCurrentIndex());
            }
        } else if (ACTION_PREV.equals(action)) {
            Playlist current = playlist;
            if (current != null && current.size() > 0) {
                current.previous();
                play(current.getCurrentIndex());
            }
        } else if (ACTION_START.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        return START_NOT_STICKY;
    }

    /**
     * Fires the manager's load intent, then plays once the manager reports the playlist loaded.
     * The title of the track stands as the now-playing text meanwhile.
     */
    private void loadThenPlay(Intent intent, final String playlistId, final int index) {
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        // Both extras are needed to load the playlist and to know which broadcasts to wait for.
        if (loadIntent == null || managerPrefix == null) {
            broadcastError(getString(R.string.error_playing_track, playlistId));
            return;
        }
        final String loaded = managerPrefix + MANAGER_PLAYLIST_LOADED;
        // Only one load is awaited at a time: a newer PLAY drops the receiver of an earlier one.
        clearPlaylistLoadReceiver();
        playlistLoadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent result) {
                // The filter holds just the two actions, so this branch is NOT_LOADED, which ends
                // the wait with an error whatever playlist it names.
                if (!loaded.equals(result.getAction())) {
                    clearPlaylistLoadReceiver();
                    broadcastError(getString(R.string.error_playing_track, playlistId));
                } else if (playlistId.equals(result.getStringExtra(MANAGER_EXTRA_PLAYLIST_ID))) {
                    clearPlaylistLoadReceiver();
                    Playlist saved = loadedPlaylist;
                    // If the copy is missing or belongs to another playlist, the receiver is
                    // already gone and nothing plays, with no error.
                    if (saved != null && playlistId.equals(saved.id)) {
                        setPlaylist(saved);
                        play(index);
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter(loaded);
        filter.addAction(managerPrefix + MANAGER_PLAYLIST_NOT_LOADED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load intent is sent, so a quick reply is not missed.
        broadcaster.registerReceiver(playlistLoadReceiver, filter);
        String title = intent.getStringExtra(EXTRA_TITLE);
        if (title != null) {
            setNowPlayingText(title);
        }
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            clearPlaylistLoadReceiver();
            broadcastError(getString(R.string.error_playing_track, playlistId));
        }
    }

    private void clearPlaylistLoadReceiver() {
        if (playlistLoadReceiver != null) {
            broadcaster.unregisterReceiver(playlistLoadReceiver);
            playlistLoadReceiver = null;
        }
    }

    /** Resumes a paused track, or starts track index of the playlist from its beginning. */
    private void play(int index) {
        Playlist current = playlist;
        if (current == null || !current.isValidIndex(index)) {
            return;
        }
        // Only a paused track at the same index resumes; any other case, including the playing
        // index, restarts from the beginning.
        if (state == PlaybackState.Paused && current.isCurrentIndex(index)) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        current.setCurrentIndex(index);
        AudioItem item = current.getItem(index);
        // The old player is released before a new one is made, so only one player exists at a
        // time.
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // The playlist's folder is joined to the asset locator; MediaPlayer lets the
                // descriptor be closed once setDataSource returns.
                AssetFileDescriptor descriptor = getAssets().openFd(item.getAssetPath(current.folder));
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
                streaming = false;
            } else {
                player.setDataSource(item.uri);
                streaming = true;
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            stopPlayback();
            broadcastError(getString(R.string.error_playing_track, item.title));
            return;
        }
        // Now-playing text and track change go out before Preparing, so listeners know the track
        // when the state arrives.
        setNowPlayingText(item.title);
        broadcaster.sendBroadcast(broadcastIntent(BROADCAST_TRACK_CHANGED));
        setState(PlaybackState.Preparing);
        // Returns at once; onPrepared or onError follows on the player's callback.
        player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    /** Moves on by the repeat and shuffle modes, or stops at the end of the list. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        Playlist current = playlist;
        // AUTOMATIC lets the playlist apply its repeat and shuffle modes; false means the list has
        // ended.
        if (current != null && current.next(Playlist.TrackAdvance.AUTOMATIC)) {
            play(current.getCurrentIndex());
        } else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        AudioItem item = currentItem;
        // The item is read first because stopPlayback clears currentItem; returning true tells
        // MediaPlayer the error is handled, so onCompletion is not called as well.
        stopPlayback();
        broadcastError(getString(R.string.error_playing_track, item != null ? item.title : ""));
        return true;
    }

    /** Stops and releases the player, before its track's cached copy is deleted or reset. */
    public void stopPlayback() {
        releasePlayer();
        currentItem = null;
        setNowPlayingText("");
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        Playlist current = playlist;
        if (current != null) {
            // Written into the screen's own playlist instance, so the screen sees the state
            // without a broadcast.
            current.playerState = newState;
        }
        Intent intent = broadcastIntent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcaster.sendBroadcast(intent);
        handler.removeCallbacks(positionUpdate);
        if (newState == PlaybackState.Stopped) {
            // Removes the notification along with the foreground status.
            stopForeground(true);
        } else {
            // The notification is rebuilt on every non-stopped state, so its icon and ongoing flag
            // follow the state.
            startForeground(NOTIFICATION_ID, buildNotification());
            handler.post(positionUpdate);
        }
    }

    private void setNowPlayingText(String text) {
        // Null is stored as "", which getNowPlayingText treats as no text.
        nowPlayingText = text != null ? text : "";
        Intent intent = broadcastIntent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = broadcastIntent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcaster.sendBroadcast(intent);
    }

    private static Intent broadcastIntent(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /** A tap opens the screen that owns the playlist; its id is that screen's class name. */
    private Notification buildNotification() {
        Intent open = new Intent();
        Playlist current = playlist;
        // Without a playlist id the intent names no class.
        if (current != null && current.id != null) {
            open.setClassName(this, current.id);
        }
        open.putExtra("fromNotification", true);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
                .setOngoing(state != PlaybackState.Paused)
                .build();
    }

    @Override
    public void onDestroy() {
        // The receiver and pending position updates go before the player, so neither runs against
        // a released service.
        clearPlaylistLoadReceiver();
        handler.removeCallbacks(positionUpdate);
        releasePlayer();
        super.onDestroy();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The screen's own instance is kept, so index and state changes are shared with it. With
     * auto-play on, a stopped service starts the playlist's current track.
     */
    public void setPlaylist(Playlist playlist) {
        // Not copied: the screen and the service share this instance from here on.
        this.playlist = playlist;
        if (autoPlay && playlist != null && state == PlaybackState.Stopped) {
            play(playlist.getCurrentIndex());
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREV;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean hasCurrentTrack() {
        return currentItem != null && state != PlaybackState.Stopped;
    }

    /** The current track's title, or the no-track text when nothing is current. */
    public String getNowPlayingText() {
        // With no track and "" text this gives the no-track string; while loadThenPlay waits,
        // currentItem is null but the title set there is shown.
        return hasCurrentTrack() || !"".equals(nowPlayingText) ? nowPlayingText : getString(R.string.no_track);
    }

    /** Milliseconds into the current track; -1 when unknown. */
    public int getPosition() {
        // Preparing and Stopped both give -1, since the player has no valid position then.
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)
                ? player.getCurrentPosition() : -1;
    }

    /** True while the current track plays from the network. */
    public boolean isStreaming() {
        // The flag is not reset on stop, so hasCurrentTrack gates it.
        return streaming && hasCurrentTrack();
    }

    public Playlist.PlaylistMode getPlaylistMode() {
        Playlist current = playlist;
        // Without a playlist the mode reads as SEQUENTIAL.
        return current != null ? current.shuffleMode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    /** Taken by the playlist, whose next track follows it. */
    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        Playlist current = playlist;
        if (current != null) {
            // Without a playlist the mode is dropped.
            current.repeatMode = repeatMode;
        }
    }
}
