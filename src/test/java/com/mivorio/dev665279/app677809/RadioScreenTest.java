/*
 * Runs every screen listed in screens() through one shared set of tests, each run taking a Screen
 * that holds the class, its asset folder and what its track info shows. setUp starts RadioStandIn
 * on its default port, makes ShadowMediaPlayer give every source a 60000 ms duration, binds
 * screens to a real AudioService through Host, and opens the screen from the launcher as a user
 * would. Every tap, menu choice and open is followed by host.runStartedServices, so started
 * services and their broadcasts finish before anything is asserted. The tests cover the track
 * rows, playback controls, stored shuffle and repeat modes, refresh, the track-info dialog for a
 * stream and for an asset, sharing and Up navigation.
 */
package com.mivorio.dev665279.app677809;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import radio.RadioStandIn;

/**
 * Each radio screen's jobs, run the way a user does: from the launcher, the controls and the menus.
 * Every screen lists the same stand-in tracks; what a screen does its own way is in its Screen.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp")
public class RadioScreenTest {

    /**
     * The stream the .pls entry resolves to; the share text must end with it.
     */
    private static final String STREAM = "http://127.0.0.1:" + RadioStandIn.DEFAULT_PORT + "/stream";
    private static final String ARTIST = "Mivorio Studio";
    private static final String ALBUM = "Station Idents";
    private static final String YEAR = "2024";
    /**
     * This is never set on the metadata retriever, so when it appears it comes from the track's
     * description, not from its tags.
     */
    private static final String DESCRIPTION = "A station ident";
    /** The context-menu group of "track info", the same in every screen. */
    private static final int INFO_GROUP = 6;

    /** A screen under test: its class, its asset folder, and what it does its own way. */
    static final class Screen {
        final Class<? extends Activity> type;
        /**
         * Used to open chimes.ogg from the assets, so that its offset keys the stubbed tags.
         */
        final String folder;
        /** What an asset's track info shows beside its title: its tags and its description. */
        List<String> assetInfo = Arrays.asList(ARTIST, ALBUM, YEAR, DESCRIPTION);

        Screen(Class<? extends Activity> type, String folder) {
            this.type = type;
            this.folder = folder;
        }

        /**
         * Replaces the whole default list and returns this, so it can be chained inside screens().
         */
        Screen assetInfo(String... shown) {
            assetInfo = Arrays.asList(shown);
            return this;
        }

        /**
         * The simple name prefixes the screen's own resource names and its playlist file name.
         */
        String name() {
            return type.getSimpleName();
        }

        @Override
        public String toString() {
            return name();
        }
    }

    /**
     * The label "{0}" uses Screen.toString, so each run is named after its screen class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // One constructor argument per row; the two rows that call assetInfo(ARTIST, ALBUM, YEAR)
        // expect no description in the asset's track info.
        return Arrays.asList(new Object[][] {
            {new Screen(Radio190657.class, "Radio190657/radio_playlist_0")},
            {new Screen(Radio190658.class, "Radio190658/radio_playlist_3")},
            {new Screen(Radio190659.class, "Radio190659/radio_playlist_4")},
            {new Screen(Radio190677.class, "Radio190677/radio_playlist_5")},
            {new Screen(Radio190678.class, "Radio190678/radio_playlist_6")},
            {new Screen(Radio190679.class, "Radio190679/radio_playlist_7")},
            {new Screen(Radio190680.class, "Radio190680/radio_playlist_8")},
            {new Screen(Radio190681.class, "Radio190681/radio_playlist_9")},
            {new Screen(Radio190682.class, "Radio190682/radio_playlist_10")},
            {new Screen(Radio190684.class, "Radio190684/radio_playlist_11")},
            {new Screen(Radio190685.class, "Radio190685/radio_playlist_12")},
            {new Screen(Radio190686.class, "Radio190686/radio_playlist_13")},
            {new Screen(Radio190687.class, "Radio190687/radio_playlist_14")},
            {new Screen(Radio190688.class, "Radio190688/radio_playlist_15")},
            {new Screen(Radio190689.class, "Radio190689/radio_playlist_2")},
            {new Screen(Radio190690.class, "Radio190690/radio_playlist_17")},
            {new Screen(Radio190691.class, "Radio190691/radio_playlist_18")},
            {new Screen(Radio190692.class, "Radio190692/radio_playlist_19")},
            {new Screen(Radio190693.class, "Radio190693/radio_playlist_20").assetInfo(ARTIST, ALBUM, YEAR)},
            {new Screen(Radio190694.class, "Radio190694/radio_playlist_21")},
            {new Screen(Radio190695.class, "Radio190695/radio_playlist_22").assetInfo(ARTIST, ALBUM, YEAR)},
            {new Screen(Radio190696.class, "Radio190696/radio_playlist_1")},
            {new Screen(Radio190775.class, "Radio190775/radio_playlist_16")},
        });
    }

    private final Screen spec;
    private RadioStandIn radio;
    private Host host;
    /**
     * Replaced when a test opens the screen again.
     */
    private Activity screen;

    public RadioScreenTest(Screen spec) {
        this.spec = spec;
    }

    @Before
    public void setUp() throws Exception {
        radio = new RadioStandIn(RadioStandIn.DEFAULT_PORT);
        radio.start();
        // Every data source reports a 60000 ms duration and no preparation delay, so playback can
        // start and the time readout can advance once the looper runs.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Created before open so that the screen's bind to AudioService reaches the service Host
        // holds.
        host = new Host();
        screen = open();
    }

    @After
    public void tearDown() {
        // Stopping frees the default port for the next parameterized run.
        radio.stop();
    }

    /** Taps the screen's title in the launcher and lets the services answer. */
    private Activity open() throws Exception {
        RadioLauncher launcher = Robolectric.buildActivity(RadioLauncher.class).setup().get();
        // The launcher position is the index of the class name in radio_screen_classes; an
        // unlisted class gives -1, and entry then fails.
        int position = Arrays.asList(launcher.getResources().getStringArray(R.array.radio_screen_classes))
                .indexOf(spec.type.getName());
        TextView entry = RadioLauncherTest.entry(launcher, position);
        // Checks that the launcher label is this screen's own string, for example
        // Radio190657_activity_title.
        assertEquals(launcher.getString(resource("string", "_activity_title")), entry.getText().toString());
        entry.performClick();
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        // The intent the launcher started is handed to the new activity, so the screen receives
        // exactly what the tap sent.
        Activity opened = Robolectric.buildActivity(spec.type, intent).setup().get();
        // Runs the services the screen started while being set up, so its tracks are expanded,
        // saved and playing before any test body runs.
        host.runStartedServices();
        return opened;
    }

    /** The screen's own resource of the kind, named after it with the suffix. */
    private int resource(String kind, String suffix) {
        Context app = host.app;
        // getIdentifier returns 0 when no resource has that name, for example "Radio190657" +
        // "_activity_title" of kind "string".
        return app.getResources().getIdentifier(spec.name() + suffix, kind, app.getPackageName());
    }

    private String playlistFile() {
        return spec.name() + "_playlist.json";
    }

    private List<String> rowTitles() {
        RecyclerView rows = screen.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        // Reads only the rows attached as children, not every adapter item.
        for (int i = 0; i < rows.getChildCount(); i++) {
            titles.add(((TextView) rows.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    private View row(int position) {
        // Takes a child index, not an adapter position; the two are the same only while the list
        // is unscrolled.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position);
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        // Runs the services the tap started, so the service state and the broadcasts are settled
        // before the next check.
        host.runStartedServices();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void selectMenu(int id) throws Exception {
        // A RoboMenuItem carries only the id, which is all onOptionsItemSelected is given here.
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        host.runStartedServices();
    }

    /** Long-presses a row and picks the context-menu item of the group. */
    private void selectContextItem(int position, int group) {
        // The row fills the builder as a long press would; the first item in the group goes to the
        // activity, and if none is found the test fails.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                screen.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("no menu item of group " + group);
    }

    @Test
    public void opensFromLauncherWithItsTracksExpandedAndSaved() {
        // The .pls entry is listed under "tones", the title the server's playlist gives it.
        assertEquals(Arrays.asList("Mivorio Live", "tones", "Evening Chimes", "Tone Study"), rowTitles());
        // The file is named after the screen's simple name plus "_playlist.json".
        assertTrue(screen.getFileStreamPath(playlistFile()).exists());
        assertEquals(screen.getString(resource("string", "_activity_title")), screen.getTitle().toString());
        // a fresh start plays the first track
        assertTrue(host.audioService.isPlaying());
        assertEquals("Mivorio Live", host.audioService.getCurrentItem().title);
    }

    @Test
    public void controlsFollowTheService() throws Exception {
        row(3).performClick();
        host.runStartedServices();
        assertEquals("Tone Study", text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        // Advancing the clock 2000 ms lets the timer tick, so the readout shows "0:02".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals("0:02", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(shown(R.id.play));
        assertEquals(AudioService.PlaybackState.Paused, host.audioService.getState());
        // paused, the time blinks; playing again, it shows steadily
        boolean blinked = false;
        // Visibility is sampled twice at 500 ms intervals and the results are combined with OR, so
        // one sample taken in the visible phase does not fail the check.
        for (int i = 0; i < 2; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            blinked |= !shown(R.id.time_current);
        }
        assertTrue("the time blinks while paused", blinked);
        click(R.id.play);
        assertTrue(shown(R.id.pause));
        // After a full second of playing, the readout must be visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(shown(R.id.time_current));

        // Next from row 3, the last row, wraps to row 0, the live stream.
        click(R.id.next);
        assertEquals("Mivorio Live", text(R.id.track_title));
        assertTrue(host.audioService.isStreaming());
        click(R.id.prev);
        assertEquals("Tone Study", text(R.id.track_title));

        click(R.id.stop);
        assertTrue(shown(R.id.play));
        // Stopping resets the readout to 0:00.
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(AudioService.PlaybackState.Stopped, host.audioService.getState());

        // a bundled track plays from the assets
        row(2).performClick();
        host.runStartedServices();
        assertEquals("Evening Chimes", text(R.id.track_title));
        assertTrue(host.audioService.isPlaying());
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreKeptInPreferences() throws Exception {
        // The modes are stored in the preferences file named after AudioActivity and are read here
        // directly.
        SharedPreferences prefs = screen.getSharedPreferences("com.mivorio.dev665279.app677809.AudioActivity", 0);
        click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        click(R.id.indicator_shuffle);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));

        List<String> repeats = new ArrayList<>();
        // Each tap moves repeat one step from its start: ONE_TRACK, ALL_TRACKS, then OFF again
        // after three taps.
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            repeats.add(prefs.getString("REPEAT_MODE", null));
        }
        assertEquals(Arrays.asList("ONE_TRACK", "ALL_TRACKS", "OFF"), repeats);

        // The menu items set the modes directly instead of cycling through them.
        selectMenu(R.id.shuffle_mode_on);
        selectMenu(R.id.repeat_mode_all);
        // a screen opened later loads its list with the kept modes
        screen = open();
        host.runStartedServices();
        // Tapping a row hands the loaded playlist to the service, and the service's copy is the
        // one checked.
        row(0).performClick();
        host.runStartedServices();
        Playlist playing = host.audioService.getPlaylist();
        assertEquals(Playlist.PlaylistMode.SHUFFLE, playing.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playing.repeatMode);
    }

    @Test
    public void refreshExpandsThroughTheManagerAndSaves() throws Exception {
        RoboMenu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        MenuItem refresh = menu.findItem(R.id.refresh);
        // deleteFile returns true only when the file existed, which confirms the save at open; the
        // exists check afterwards then proves that refresh saved it again.
        assertTrue(screen.deleteFile(playlistFile()));
        screen.onOptionsItemSelected(refresh);
        // Only the looper is idled, not the services, so the indicator is seen while the refresh
        // is still running.
        Host.idle();
        assertNotNull("the refresh indicator runs", refresh.getActionView());
        host.runStartedServices();
        // Once the services have run, the refresh indicator has been removed.
        assertNull(refresh.getActionView());
        assertTrue(screen.getFileStreamPath(playlistFile()).exists());
        assertEquals(4, rowTitles().size());
    }

    /** Waits for the track-info dialog, then gives the text of each of its views that shows. */
    private List<String> trackInfo() throws InterruptedException {
        // All three conditions must hold, so the texts are read only from a dialog that is showing
        // and already has its title view.
        Host.await(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("the track-info dialog shows", dialog.findViewById(R.id.title_text));
        List<String> texts = new ArrayList<>();
        // getRootView climbs to the top of the dialog's view tree, so text from every view in the
        // window is collected.
        collectTexts(dialog.findViewById(R.id.title_text).getRootView(), texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        // A hidden view is skipped with everything under it, so no text inside a hidden parent is
        // collected.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty TextViews are left out, so the list holds only text the user can read.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /**
     * Matches substrings, so a part still counts when it appears inside a longer, formatted line.
     */
    private static boolean anyContains(List<String> texts, String part) {
        for (String text : texts) {
            if (text.contains(part)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void trackInfoOfLiveStreamShowsItsStatusPage() throws Exception {
        // The stream is played before its info is asked for.
        row(0).performClick();
        host.runStartedServices();
        selectContextItem(0, INFO_GROUP);
        List<String> texts = trackInfo();
        assertTrue(texts.toString(), anyContains(texts, "tones (pass "));
        assertTrue(texts.toString(), anyContains(texts, screen.getString(R.string.metadata_status_online)));
        // The max-listeners line is formatted with the server's DEFAULT_MAX_LISTENERS.
        assertTrue(texts.toString(), anyContains(texts,
                screen.getString(R.string.metadata_max_listeners, RadioStandIn.DEFAULT_MAX_LISTENERS)));
    }

    @Test
    public void trackInfoOfAssetShowsItsTags() throws Exception {
        AssetFileDescriptor file = screen.getAssets().openFd(spec.folder + "/chimes.ogg");
        // openFd gives the asset's start offset, and the transform keys each descriptor as
        // "asset@" plus its offset, so the tags below are filed under the same key the retriever
        // gets for chimes.ogg.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset@" + offset);
        String source = "asset@" + file.getStartOffset();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Evening Chimes");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, ARTIST);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, ALBUM);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DATE, YEAR);
        selectContextItem(2, INFO_GROUP);
        List<String> texts = trackInfo();
        assertTrue(texts.toString(), anyContains(texts, "Evening Chimes"));
        for (String part : new String[] {ARTIST, ALBUM, YEAR, DESCRIPTION}) {
            // Each part must appear exactly when the screen's assetInfo lists it, so a screen
            // whose list leaves out the description fails if the description shows.
            assertEquals(texts.toString() + " " + part, spec.assetInfo.contains(part), anyContains(texts, part));
        }
    }

    @Test
    public void trackInfoWithoutReachableServerShowsTheTrackAlone() throws Exception {
        // With the server down its status cannot be fetched; the dialog must show the track
        // without reporting the stream as either online or offline.
        radio.stop();
        selectContextItem(0, INFO_GROUP);
        List<String> texts = trackInfo();
        assertTrue(texts.toString(), anyContains(texts, "Mivorio Live"));
        assertFalse(texts.toString(), anyContains(texts, screen.getString(R.string.metadata_status_online)));
        assertFalse(texts.toString(), anyContains(texts, screen.getString(R.string.metadata_status_offline)));
    }

    @Test
    public void shareSendsWhatIsPlaying() throws Exception {
        row(0).performClick();
        host.runStartedServices();
        selectMenu(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The expected text is listening_to formatted with the title, then a space, then STREAM.
        assertEquals(screen.getString(R.string.listening_to, "Mivorio Live") + " " + STREAM,
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void upGoesBackToTheLauncher() throws Exception {
        // android.R.id.home is the id of the Up button; the screen must start the launcher and
        // finish itself.
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(RadioLauncher.class.getName(), up.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
