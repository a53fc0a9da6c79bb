/*
 * Tests that the ringtone service, given an audio item, its asset folder and a ringtone type,
 * either registers the track as the system default for that type and broadcasts the success
 * action, or broadcasts the error action and leaves the default unset. Each test drives the
 * service through the request helper, then checks both the last broadcast and the ringtone
 * manager's state.
 */
package com.mivorio.dev665279.app677809;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private static final String PREFIX = "com.mivorio.dev665279.app677809.SetRingtoneService.";
    private static final String FOLDER = "Radio190657/radio_playlist_0";

    private Broadcasts request(String uri, int type) {
        Application app = RuntimeEnvironment.getApplication();
        // Built before the service runs so it is in place during handleIntent, and last() is read
        // afterwards.
        Broadcasts broadcasts = new Broadcasts(PREFIX + "RINGTONE_SET", PREFIX + "ERROR");
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", new AudioItem(uri, "Evening Chimes", "", AudioItem.TrackType.ASSET));
        intent.putExtra(PREFIX + "AUDIO_FOLDER", FOLDER);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        // handleIntent runs the service's work on the test thread, so everything after this call
        // sees its outcome.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).handleIntent();
        return broadcasts;
    }

    @Test
    public void setsAssetTrackAsAlarmSound() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Broadcasts broadcasts = request("chimes.ogg", RingtoneManager.TYPE_ALARM);
        assertEquals(PREFIX + "RINGTONE_SET", broadcasts.last().getAction());
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        byte[] asset = new byte[8192];
        byte[] copy = new byte[8192];
        try (InputStream original = app.getAssets().open(FOLDER + "/chimes.ogg");
             InputStream registered = app.getContentResolver().openInputStream(sound)) {
            // Only the first read of up to 8192 bytes is compared: equal counts, plus equal
            // buffers whose unread tails stay zero in both.
            assertEquals(original.read(asset), registered.read(copy));
        }
        assertArrayEquals(asset, copy);
    }

    @Test
    public void reportsErrorWhenAudioCannotBeHad() {
        // The test expects missing.ogg not to exist under FOLDER, so the asset cannot be opened.
        Broadcasts broadcasts = request("missing.ogg", RingtoneManager.TYPE_RINGTONE);
        assertEquals(PREFIX + "ERROR", broadcasts.last().getAction());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), RingtoneManager.TYPE_RINGTONE));
    }
}
