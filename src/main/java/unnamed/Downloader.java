package unnamed;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's Shoutcast status page, /7.html on the stream's host and port, whose body
 * is CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 * Execute it with the stream's URL.
 */
public class Downloader extends TrackInfoTask<String> {

    /**
     * Hears how a track-info task ended, on the main thread: every finished task hands on its
     * result, DownloadResult.empty() when it failed, and a failure is told to onStatus first.
     */
    public interface DownloadListener {
        void onResult(DownloadResult result);

        /**
         * url is the address asked for, null when there is none; code -1: the server could not
         * be reached or read, -2: it answered with an HTTP error, -3: its page is no status page.
         */
        default void onStatus(String url, int code) {
        }
    }

    static final int UNREACHABLE = -1;
    static final int HTTP_ERROR = -2;
    static final int NOT_A_STATUS_PAGE = -3;

    private static final int TIMEOUT_MILLIS = 15000;

    public Downloader(DownloadListener listener) {
        super(listener);
    }

    /** Reads the status page of the first URL. */
    @Override
    protected DownloadResult doInBackground(String... streamUrls) {
        String streamUrl = streamUrls[0];
        String page;
        try {
            URL stream = new URL(streamUrl);
            URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) statusPage.openConnection();
            try {
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                // Shoutcast servers send the status page to browsers only, the stream to others.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return fail(streamUrl, HTTP_ERROR);
                }
                page = read(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return fail(streamUrl, UNREACHABLE);
        }
        DownloadResult result = parse(page);
        return result != null ? result : fail(streamUrl, NOT_A_STATUS_PAGE);
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * The page's text, markup and entities resolved, split at its first six commas: the song title
     * is all that follows the sixth. Null when the six figures are not there.
     */
    @SuppressWarnings("deprecation")
    private static DownloadResult parse(String page) {
        String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        int[] figures = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                figures[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new DownloadResult(figures[0], figures[1], figures[2], figures[3], figures[4], figures[5],
                fields[6].trim());
    }
}
