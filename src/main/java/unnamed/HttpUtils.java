package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * HTTP downloads for the file downloader.
 */
public final class HttpUtils {

    /**
     * Told the size of a download, then of its progress; it can stop the download.
     */
    public interface ProgressListener {
        /** Bytes between two progress reports. */
        int getProgressInterval();

        /** The size of the download, 0 when the server does not tell it. */
        void setTotalBytes(long sourceSize);

        /** @return true to stop the download */
        boolean onProgress(long progressBytes);
    }

    private HttpUtils() {
    }

    /**
     * Opens a GET request; nothing is sent until the response is asked for.
     *
     * @param accept    the Accept header, or null for none
     * @param userAgent the User-Agent header, or null for the default
     */
    public static HttpURLConnection openConnection(String url, String accept, String userAgent,
            int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (accept != null)
            connection.setRequestProperty("Accept", accept);
        if (userAgent != null)
            connection.setRequestProperty("User-Agent", userAgent);
        return connection;
    }

    /**
     * @return true if the response's content type, without its parameters, is one of the given
     * types (case ignored)
     */
    public static boolean matchesContentType(HttpURLConnection connection, Collection<String> types) {
        String contentType = connection.getContentType();
        if (contentType == null)
            return false;
        int end = contentType.indexOf(';');
        if (end >= 0)
            contentType = contentType.substring(0, end);
        contentType = contentType.trim();
        for (String type : types) {
            if (contentType.equalsIgnoreCase(type))
                return true;
        }
        return false;
    }

    /**
     * Writes the response body to the file, reporting progress every interval and once at the
     * end. An error status throws before the file is touched; a failed or stopped download
     * leaves no file behind.
     */
    public static void downloadToFile(HttpURLConnection connection, File file, ProgressListener listener) throws IOException {
        try (InputStream in = connection.getInputStream()) {
            listener.setTotalBytes(Math.max(0, connection.getContentLengthLong()));
            boolean complete = false;
            try (OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[64 * 1024];
                long done = 0;
                long reported = 0;
                int n;
                while ((n = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, n);
                    done += n;
                    if (done - reported >= listener.getProgressInterval()) {
                        reported = done;
                        if (listener.onProgress(done))
                            return;
                    }
                }
                complete = !listener.onProgress(done);
            } finally {
                if (!complete)
                    file.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
