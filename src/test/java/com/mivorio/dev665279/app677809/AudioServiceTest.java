/*
 * Tests AudioService by sending it play, pause, next, previous and stop intents through
 * onStartCommand and idling the main looper after each one. No URL is fetched: each one is
 * registered with the shadow media player as a 3000 ms track, so idling for that long plays a
 * track to its end. A three-track playlist is set on the service before each test. Broadcasts
 * records what the service sends, and states() reads the extra.STATE of each STATE_CHANGED
 * broadcast since the previous call. The last test has a fresh service load a saved playlist
 * through its playlist manager.
 */
package com.mivorio.dev665279.app677809;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String PREFIX = "com.mivorio.dev665279.app677809.";
    private static final String STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String ERROR = PREFIX + "broadcast.ERROR";
    private static final int DURATION = 3000;
    /**
     * The URLs are never opened; the media info registered in setUp is what lets the shadow player
     * prepare them.
     */
    private static final String[] URLS = {"http://127.0.0.1/a.ogg", "http://127.0.0.1/b.ogg", "http://127.0.0.1/c.ogg"};

    private Application app;
    private AudioService service;
    private Playlist playlist;
    private Broadcasts broadcasts;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        for (String url : URLS) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        }
        // The playlist id is a class name: the notification's content intent is expected to open
        // that component.
        playlist = new Playlist.PlaylistExpander("com.mivorio.dev665279.app677809.Radio190657", "folder")
                .expand(URLS, new String[]{"A", "B", "C"}, new String[]{"", "", ""}, new String[]{"url", "url", "url"})
                .build();
        service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(playlist);
        broadcasts = new Broadcasts(STATE_CHANGED, TRACK_CHANGED, ERROR);
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        intent.putExtra(PREFIX + "extra.TRACK_INDEX", index);
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", 3);
        service.onStartCommand(intent, 0, 1);
        // Idling lets the player's prepare and start callbacks, and the broadcasts they cause,
        // happen before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        broadcasts.actions();
        for (Intent intent : broadcasts.received) {
            if (STATE_CHANGED.equals(intent.getAction())) {
                states.add(intent.getStringExtra(PREFIX + "extra.STATE"));
            }
        }
        // Clearing the record means that each call returns only the states sent since the previous
        // call.
        broadcasts.received.clear();
        return states;
    }

    private void endTrack() {
        // Idling for the full track length lets the shadow player reach the end and fire
        // completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION));
    }

    @Test
    public void playPauseResumeNextPreviousStop() {
        send(service.getPlayAction(), 1);
        assertTrue(broadcasts.actions().contains(TRACK_CHANGED));
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals("B", service.getNowPlayingText());
        assertTrue(service.isStreaming());

        // a tap on the notification opens the playlist's screen, marked as coming from it
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(playlist.id, open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        send(service.getPauseAction(), 0);
        assertEquals(Arrays.asList("Paused"), states());
        send(service.getPlayAction(), 1);
        assertEquals(Arrays.asList("Playing"), states());

        send(service.getNextAction(), 0);
        // Next moves from index 1 to 2; a second next at the end wraps to 0, and previous from 0
        // goes back to 2.
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.getCurrentItem().isSameAs(playlist.getItem(2)));
        send(service.getNextAction(), 0);
        assertEquals("a manual next wraps at the end", 0, playlist.getCurrentIndex());
        send(service.getPreviousAction(), 0);
        assertEquals(2, playlist.getCurrentIndex());
        // This drains the broadcasts sent by the skips, so that the stop's list holds only
        // "Stopped".
        states();

        send(service.getStopAction(), 0);
        assertEquals(Arrays.asList("Stopped"), states());
        assertFalse(service.hasCurrentTrack());
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
    }

    @Test
    public void trackEndFollowsRepeatMode() {
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 2);
        // With ONE_TRACK, the end of track 2 starts track 2 again; with ALL_TRACKS, it wraps to 0;
        // with OFF, the end of track 0 moves to 1.
        endTrack();
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        endTrack();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        endTrack();
        assertEquals(1, playlist.getCurrentIndex());
        send(service.getPlayAction(), 2);
        states();
        // With OFF and the last track playing, its end has nowhere to go, so the service stops.
        endTrack();
        assertEquals(Arrays.asList("Stopped"), states());
    }

    @Test
    public void shuffledPassPlaysEveryTrackOnce() {
        playlist.shuffleMode = Playlist.PlaylistMode.SHUFFLE;
        // Index -1 means that no track is current, so three automatic advances have to visit
        // indexes 0, 1 and 2 once each.
        playlist.setCurrentIndex(-1);
        List<Integer> played = new ArrayList<>();
        for (int i = 0; i < URLS.length; i++) {
            assertTrue(playlist.next(Playlist.TrackAdvance.AUTOMATIC));
            played.add(playlist.getCurrentIndex());
        }
        assertTrue(played.containsAll(Arrays.asList(0, 1, 2)));
        assertFalse("the pass ends without repeat", playlist.next(Playlist.TrackAdvance.AUTOMATIC));
    }

    @Test
    public void playbackErrorIsBroadcastAndStops() {
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(DURATION, 0);
        // Playback fails 100 ms in, so idling for 200 ms is enough for the error to be broadcast.
        failing.scheduleErrorAtOffset(100, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URLS[0]), failing);
        send(service.getPlayAction(), 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent error = broadcasts.last();
        assertEquals(ERROR, error.getAction());
        // The error message is the error_playing_track string filled in with the title of the
        // failing track.
        assertEquals(app.getString(R.string.error_playing_track, "A"), error.getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }

    @Test
    public void delayedPlayReloadsSavedPlaylistThroughItsManager() throws Exception {
        Radio190657_PlaylistManager manager = Robolectric.buildIntentService(Radio190657_PlaylistManager.class).create().get();
        Radio190657_PlaylistManager.setLoadedPlaylist(playlist);
        Intent save = new Intent(PlaylistManagerTest.PREFIX + "action.SAVE", null, app, Radio190657_PlaylistManager.class);
        save.putExtra(PlaylistManagerTest.EXTRA + "FILENAME", PlaylistManagerTest.FILE);
        // The manager saves the playlist to PlaylistManagerTest.FILE, where the fresh service's
        // load request will find it.
        manager.onHandleIntent(save);

        AudioService fresh = Robolectric.buildService(AudioService.class).create().get();
        Intent play = new Intent(fresh.getPlayAction(), null, app, AudioService.class);
        play.putExtra(PREFIX + "extra.TRACK_INDEX", 1);
        play.putExtra(PREFIX + "extra.PLAYLIST_ID", playlist.id);
        play.putExtra(PREFIX + "extra.PLAYLIST_MANAGER_PREFIX", Radio190657_PlaylistManager.getActionPrefix());
        play.putExtra(PREFIX + "extra.TITLE", "B");
        play.putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                Radio190657_PlaylistManager.createLoadIntent(app, PlaylistManagerTest.FILE), 0));
        // The fresh service has no playlist: the intent names the playlist, its manager's prefix,
        // the title to show and a PendingIntent that loads the file.
        fresh.onStartCommand(play, 0, 1);
        // The title comes from extra.TITLE and is shown before the playlist has loaded.
        assertEquals("B", fresh.getNowPlayingText());

        // The service fires the load PendingIntent, which shows up as a started manager service
        // that the test hands to onHandleIntent.
        Intent load = shadowOf(app).getNextStartedService();
        assertEquals(Radio190657_PlaylistManager.class.getName(), load.getComponent().getClassName());
        manager.onHandleIntent(load);
        shadowOf(Looper.getMainLooper()).idle();
        // After the load, the service holds a playlist matching the saved one and plays its item
        // 1.
        assertTrue(fresh.getPlaylist().matches(playlist));
        assertTrue(fresh.getCurrentItem().isSameAs(playlist.getItem(1)));
        assertTrue(fresh.isPlaying());
    }
}
