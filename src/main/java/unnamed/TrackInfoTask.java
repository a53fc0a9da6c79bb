package unnamed;

import android.os.AsyncTask;

/**
 * A track-info fetch running in the background; the screens hold the running one so that they can
 * cancel it. The outcome reaches the listener on the main thread, unless the task was cancelled.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, DownloadResult> {

    private final Downloader.DownloadListener listener;
    private String failedUrl;
    private int failureCode;

    TrackInfoTask(Downloader.DownloadListener listener) {
        this.listener = listener;
    }

    /** For doInBackground: returns null, and the listener then hears onStatus(url, code). */
    final DownloadResult fail(String url, int code) {
        failedUrl = url;
        failureCode = code;
        return null;
    }

    @Override
    protected final void onPostExecute(DownloadResult result) {
        if (result != null) {
            listener.onResult(result);
        } else {
            listener.onStatus(failedUrl, failureCode);
        }
    }
}
