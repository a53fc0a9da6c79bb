package radio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class RadioStandInTest {

    @Test
    public void streamListenerShowsOnStatusPageAndFilesComeWithTheirLength() throws Exception {
        File clip = new File(RadioStandIn.DEFAULT_CLIP);
        RadioStandIn radio = new RadioStandIn(0, clip, 4);
        radio.start();
        try {
            String base = "http://127.0.0.1:" + radio.getPort();
            HttpURLConnection stream = (HttpURLConnection) new URL(base + "/stream").openConnection();
            assertEquals("audio/ogg", stream.getContentType());
            byte[] head = stream.getInputStream().readNBytes(4);
            assertArrayEquals("OggS".getBytes(StandardCharsets.ISO_8859_1), head);

            String status = read(base + "/7.html");
            String[] fields = status.replace("<html><body>", "").replace("</body></html>", "").split(",", 7);
            // current, stream up, peak, max, unique, bitrate of the 4 s clip, title
            assertEquals("1", fields[0]);
            assertEquals("1", fields[1]);
            assertEquals("1", fields[2]);
            assertEquals("4", fields[3]);
            assertEquals("1", fields[4]);
            assertEquals(String.valueOf(Math.round(clip.length() * 8 / 4f / 1000)), fields[5]);
            assertFalse(fields[6].isEmpty());
            stream.disconnect();

            assertTrue(read(base + "/live.pls").contains("File1=" + base + "/stream\n"));

            HttpURLConnection file = (HttpURLConnection) new URL(base + "/files/" + clip.getName()).openConnection();
            assertEquals(clip.length(), file.getContentLengthLong());
            assertEquals(clip.length(), file.getInputStream().readAllBytes().length);
            HttpURLConnection missing = (HttpURLConnection) new URL(base + "/files/none.ogg").openConnection();
            assertEquals(404, missing.getResponseCode());
        } finally {
            radio.stop();
        }
    }

    private static String read(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
