package unnamed;

import android.os.AsyncTask;

/**
 * A track-info fetch running in the background; the screens hold the running one so that they can
 * cancel it. The outcome reaches the listener on the main thread, unless the task was cancelled:
 * a DownloadListener hears a DownloadResult (for a file, its tags joined as the song title), a
 * TrackInfoListener the tags one by one.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, DownloadResult> {

    private final Downloader.DownloadListener listener;
    private final TrackInfoListener trackInfoListener;
    private String failedUrl;
    private int failureCode;
    /** The tags a tag reader's doInBackground read; null when it read none. */
    TrackInfo tags;

    TrackInfoTask(Downloader.DownloadListener listener) {
        this.listener = listener;
        this.trackInfoListener = null;
    }

    TrackInfoTask(TrackInfoListener trackInfoListener) {
        this.listener = null;
        this.trackInfoListener = trackInfoListener;
    }

    /** For doInBackground: returns null, and the listener then hears onStatus(url, code). */
    final DownloadResult fail(String url, int code) {
        failedUrl = url;
        failureCode = code;
        return null;
    }

    @Override
    protected final void onPostExecute(DownloadResult result) {
        if (trackInfoListener != null) {
            trackInfoListener.onTrackInfo(tags);
        } else if (result != null) {
            listener.onResult(result);
        } else {
            listener.onStatus(failedUrl, failureCode);
            listener.onResult(DownloadResult.empty());
        }
    }
}
