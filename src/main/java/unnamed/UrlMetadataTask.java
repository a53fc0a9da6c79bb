package unnamed;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a file on a server; execute it with the file's URL. The listener hears a
 * DownloadResult whose song title joins the tags, or onStatus(url, -1) when the file cannot be
 * read; a TrackInfoListener hears the tags, or null.
 */
public class UrlMetadataTask extends TrackInfoTask<String> {

    public UrlMetadataTask(Downloader.DownloadListener listener) {
        super(listener);
    }

    public UrlMetadataTask(TrackInfoListener listener) {
        super(listener);
    }

    /** Reads the first URL. */
    @Override
    protected DownloadResult doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
        } catch (RuntimeException e) {
            MetadataTags.release(retriever);
            return fail(urls[0], Downloader.UNREACHABLE);
        }
        tags = MetadataTags.read(retriever);
        return MetadataTags.result(tags);
    }
}
