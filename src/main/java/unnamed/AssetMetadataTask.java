package unnamed;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a file packed in the app's assets; execute it with the file's descriptor,
 * which it closes. The listener hears a DownloadResult whose song title joins the tags, or
 * onStatus(null, -1) when the file cannot be read; a TrackInfoListener hears the tags, or null.
 */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetMetadataTask(Downloader.DownloadListener listener) {
        super(listener);
    }

    public AssetMetadataTask(TrackInfoListener listener) {
        super(listener);
    }

    /** Reads the first descriptor. */
    @Override
    protected DownloadResult doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        } catch (RuntimeException e) {
            MetadataTags.release(retriever);
            return fail(null, Downloader.UNREACHABLE);
        } finally {
            try {
                file.close();
            } catch (IOException e) {
                // The tags are read or the failure is reported either way.
            }
        }
        tags = MetadataTags.read(retriever);
        return MetadataTags.result(tags);
    }
}
