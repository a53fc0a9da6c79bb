package unnamed;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tag readers' shared part: a file's title, artist, album and year as one line, for example
 * "Evening Chimes – Mivorio Studio, Station Idents (2024)"; missing tags are left out.
 */
final class MetadataTags {

    private MetadataTags() {
    }

    /** Reads from a retriever whose data source is set, then releases it. */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        try {
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            if (isEmpty(year)) {
                // Vorbis comments carry the year as DATE ("2024" or "2024-05-01").
                String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
                year = date != null && date.matches("\\d{4}.*") ? date.substring(0, 4) : null;
            }
            return new TrackInfo(title, artist, album, year);
        } finally {
            release(retriever);
        }
    }

    /** The tags as one line, the song title of a result whose figures are 0. */
    static DownloadResult result(TrackInfo tags) {
        return new DownloadResult(0, 0, 0, 0, 0, 0, join(tags.title, tags.artist, tags.album, tags.year));
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // Nothing is left to read from it.
        }
    }

    private static String join(String title, String artist, String album, String year) {
        StringBuilder line = new StringBuilder();
        if (!isEmpty(title)) {
            line.append(title);
        }
        String credits = !isEmpty(artist) && !isEmpty(album) ? artist + ", " + album
                : !isEmpty(artist) ? artist : !isEmpty(album) ? album : null;
        if (credits != null) {
            line.append(line.length() > 0 ? " – " : "").append(credits);
        }
        if (!isEmpty(year)) {
            line.append(line.length() > 0 ? " (" : "(").append(year).append(')');
        }
        return line.toString();
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }
}
