/*
 * Drives Radio190657_PlaylistManager by calling onHandleIntent directly, then checks which local
 * broadcasts it sent and what playlist it left in its static loaded slot. Each test gets a fresh
 * manager and a Broadcasts recorder for the five result actions, and the playlist is stored in the
 * app's private files under FILE. Only the expand-and-load test starts RadioStandIn, because
 * expanding resolves a .pls entry over the network; without a server, expanding ends in
 * ERROR_EXPANDING. Cancelling goes through onStartCommand, and the load and expand handled after
 * it both report that they were cancelled.
 */
package com.mivorio.dev665279.app677809;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import java.io.OutputStream;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import radio.RadioStandIn;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Actions are this plus "action." and a name, and broadcasts are this plus "broadcast.";
     * extras use EXTRA, which lacks the screen segment, so the two prefixes cannot be swapped.
     */
    static final String PREFIX = "com.mivorio.dev665279.app677809.Radio190657.PlaylistManager.";
    static final String EXTRA = "com.mivorio.dev665279.app677809.PlaylistManager.extra.";
    static final String FILE = "Radio190657_playlist.json";
    private static final String LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ERROR = PREFIX + "broadcast.ERROR";

    private Application app;
    private Radio190657_PlaylistManager manager;
    private Broadcasts broadcasts;
    /**
     * Only tests that need a server set this; tearDown stops it when it is set, which frees the
     * port for the next test.
     */
    private RadioStandIn radio;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        manager = Robolectric.buildIntentService(Radio190657_PlaylistManager.class).create().get();
        // Registered before any intent is handled, so it records the first broadcast of every
        // test.
        broadcasts = new Broadcasts(LOADED, NOT_LOADED, EXPANDED, SAVED, ERROR);
    }

    @After
    public void tearDown() {
        if (radio != null) {
            radio.stop();
        }
    }

    private Intent intent(String action) {
        // Names the manager class explicitly and gives no data URI; only the action string differs
        // between requests.
        return new Intent(PREFIX + "action." + action, null, app, Radio190657_PlaylistManager.class);
    }

    /** The screen's seed: its id and folder, no tracks yet. */
    static Playlist seed() {
        // Sets only the id and the folder, so build gives a playlist with no tracks, the state a
        // screen starts from.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        builder.id = "com.mivorio.dev665279.app677809.Radio190657";
        builder.folder = "Radio190657/radio_playlist_0";
        return builder.build();
    }

    private void expandAndSave() {
        // Expansion starts from the playlist in the manager's static slot, which is why the seed
        // goes there first and why its folder is still present afterwards.
        Radio190657_PlaylistManager.setLoadedPlaylist(seed());
        Intent expand = intent("EXPAND");
        // The four arrays are parallel: entry i of each holds one track's file, title, description
        // and type, as in the one-track expand call further down.
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Radio190657_track_files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio190657_track_titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio190657_track_descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio190657_track_types);
        expand.putExtra(EXTRA + "FILENAME", FILE);
        // This flag is why a successful run broadcasts EXPANDED and then SAVED.
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        manager.onHandleIntent(expand);
    }

    private Intent load(long maxAge) {
        Intent load = intent("LOAD");
        load.putExtra(EXTRA + "FILENAME", FILE);
        // A negative maxAge leaves the extra out, so load(-1) accepts the file whatever its age.
        if (maxAge >= 0) {
            load.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        }
        return load;
    }

    @Test
    public void expandResolvesPlaylistEntryThenSavesAndLoadReadsItBack() throws Exception {
        // The .pls entry is fetched from this server, and the stream it names carries the same
        // port, as the URI check below shows.
        radio = new RadioStandIn(RadioStandIn.DEFAULT_PORT);
        radio.start();
        expandAndSave();
        assertEquals(Arrays.asList(EXPANDED, SAVED), broadcasts.actions());
        Playlist expanded = Radio190657_PlaylistManager.getLoadedPlaylist();
        assertEquals(4, expanded.size());
        // the .pls entry became the stream it names, with the title the playlist gives it
        assertEquals("http://127.0.0.1:" + RadioStandIn.DEFAULT_PORT + "/stream", expanded.getUri(1));
        assertEquals(AudioItem.TrackType.LIVE, expanded.getItem(1).type);
        assertEquals("tones", expanded.getItem(1).title);
        assertEquals("Radio190657/radio_playlist_0", expanded.folder);

        // Clearing the slot ensures the next checks read what the load put there, not the expanded
        // list that was still held.
        Radio190657_PlaylistManager.setLoadedPlaylist(null);
        // Uses the manager's own factory, so this also checks that its intent is one
        // onHandleIntent accepts.
        manager.onHandleIntent(Radio190657_PlaylistManager.createLoadIntent(app, FILE));
        assertEquals(LOADED, broadcasts.last().getAction());
        Playlist loaded = Radio190657_PlaylistManager.getLoadedPlaylist();
        assertTrue(loaded.matches(expanded));
        assertEquals(expanded.folder, loaded.folder);
        assertEquals("Evening Chimes", loaded.getItem(2).title);
        // Item 2 is the bundled track: its title comes from the resources and isAsset reports it
        // as an asset.
        assertTrue(loaded.getItem(2).isAsset());
    }

    @Test
    public void expandFailsWhenPlaylistServerIsUnreachable() {
        // No server is running here, so fetching the .pls entry fails.
        expandAndSave();
        Intent error = broadcasts.last();
        assertEquals(ERROR, error.getAction());
        assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void loadReportsMissingDamagedStaleAndFreshFiles() throws Exception {
        // A fresh test has no saved file, so the first load reports NOT_FOUND.
        manager.onHandleIntent(load(-1));
        assertEquals(NOT_LOADED, broadcasts.last().getAction());
        assertEquals("NOT_FOUND", broadcasts.last().getStringExtra(EXTRA + "STATUS"));

        try (OutputStream out = app.openFileOutput(FILE, 0)) {
            // A file that is not valid JSON gives ERROR_LOADING rather than NOT_FOUND.
            out.write("{damaged".getBytes());
        }
        manager.onHandleIntent(load(-1));
        assertEquals("ERROR_LOADING", broadcasts.last().getStringExtra(EXTRA + "STATUS"));
        // After the failure the manager must report itself idle, not still loading or expanding.
        assertFalse(Radio190657_PlaylistManager.isLoadingOrExpanding(app));

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander("list", "folder");
        // One bundled track: file a.ogg, title A, an empty description and type asset.
        builder.expand(new String[]{"a.ogg"}, new String[]{"A"}, new String[]{""}, new String[]{"asset"});
        Radio190657_PlaylistManager.setLoadedPlaylist(builder.build());
        Intent save = intent("SAVE");
        save.putExtra(EXTRA + "FILENAME", FILE);
        manager.onHandleIntent(save);
        assertEquals(SAVED, broadcasts.last().getAction());

        // Waiting 5 ms makes the saved file older than the 1 ms limit of the next load, so it is
        // reported STALE.
        Thread.sleep(5);
        manager.onHandleIntent(load(1));
        assertEquals(NOT_LOADED, broadcasts.last().getAction());
        assertEquals("STALE", broadcasts.last().getStringExtra(EXTRA + "STATUS"));

        // With no age limit the same file loads, and the slot now holds the list with id "list".
        manager.onHandleIntent(load(-1));
        assertEquals(LOADED, broadcasts.last().getAction());
        assertEquals("list", Radio190657_PlaylistManager.getLoadedPlaylist().id);
    }

    @Test
    public void cancelDropsLoadAndExpandInProgress() {
        // With the slot empty, the assertNull below shows that the cancelled load put nothing
        // there.
        Radio190657_PlaylistManager.setLoadedPlaylist(null);
        // The cancel is delivered through onStartCommand as the system would deliver it; the load
        // and the expand handled after it both report it.
        manager.onStartCommand(intent("CANCEL"), 0, 1);
        manager.onHandleIntent(load(-1));
        assertEquals(ERROR, broadcasts.last().getAction());
        assertEquals("CANCELLED_LOADING", broadcasts.last().getStringExtra(EXTRA + "STATUS"));
        assertNull(Radio190657_PlaylistManager.getLoadedPlaylist());

        // an expand that the cancel reached before it began ends with that one error
        broadcasts.received.clear();
        expandAndSave();
        assertEquals(Arrays.asList(ERROR), broadcasts.actions());
        assertEquals("CANCELLED_EXPANDING", broadcasts.last().getStringExtra(EXTRA + "STATUS"));
    }
}
