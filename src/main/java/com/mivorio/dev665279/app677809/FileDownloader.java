package com.mivorio.dev665279.app677809;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

import unnamed.HttpUtils;
import android.support.v4.content.LocalBroadcastManager;

/**
* <p>An {@link IntentService} subclass for handling asynchronous download 
* of file at given URL in a service on a separate handler thread.</p>
*/
public class FileDownloader extends IntentService {

    /** Sends local broadcasts about the download state. */
    LocalBroadcastManager broadcaster;

    /** Action: Cancel download */
    public static final String ACTION_CANCEL =
            "com.mivorio.dev665279.app677809.FileDownloader.action.CANCEL";

    /** Extra: URL of file to download. */
    public static final String EXTRA_FROM_URI =
            "com.mivorio.dev665279.app677809.extra.FROM_URI";

    /** Extra: timestamp for action. */
    public static final String EXTRA_TIMESTAMP =
            "com.mivorio.dev665279.app677809.extra.TIMESTAMP";

    /** Extra: Local path/filename of downloaded file. Can be an existing directory. */
    public static final String EXTRA_TO_PATH =
            "com.mivorio.dev665279.app677809.extra.TO_PATH";

    /** Extra: Optional Accept header for downloads. */
    public static final String EXTRA_ACCEPT_HEADER =
            "com.mivorio.dev665279.app677809.extra.ACCEPT_HEADER";

    /** Extra: Optional ArrayList of unacceptable MIME types for downloads. */
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            "com.mivorio.dev665279.app677809.extra.UNACCEPTABLE_MIME_TYPES";

    /** Extra: Overwrite any existing file. The default is true - set this to false to disable. */
    public static final String EXTRA_OVERWRITE =
            "com.mivorio.dev665279.app677809.extra.OVERWRITE";

    /** Broadcast action when download has progressed. */
    public static final String BROADCAST_PROGRESS =
            "com.mivorio.dev665279.app677809.FileDownloader.broadcast.PROGRESS";

    /** Broadcast action when download has started. */
    public static final String BROADCAST_DOWNLOADING =
            "com.mivorio.dev665279.app677809.FileDownloader.broadcast.DOWNLOADING";

    /** Broadcast action when download has cancelled. */
    public static final String BROADCAST_CANCELLED =
            "com.mivorio.dev665279.app677809.FileDownloader.broadcast.CANCELLED";

    /** Broadcast action when download has completed. */
    public static final String BROADCAST_DOWNLOADED =
            "com.mivorio.dev665279.app677809.FileDownloader.broadcast.DOWNLOADED";

    /** Broadcast action when an error has occurred. */
    public static final String BROADCAST_ERROR =
            "com.mivorio.dev665279.app677809.FileDownloader.broadcast.ERROR";

    /** Extra: total number of bytes to be downloaded. */
    public static final String EXTRA_TOTAL_BYTES =
            "com.mivorio.dev665279.app677809.extra.TOTAL_BYTES";

    /** Extra: progress in bytes downloaded. */
    public static final String EXTRA_PROGRESS_BYTES =
            "com.mivorio.dev665279.app677809.extra.PROGRESS_BYTES";

    /** Extra: error message on download failure. */
    public static final String EXTRA_ERROR_MESSAGE =
            "com.mivorio.dev665279.app677809.extra.ERROR_MESSAGE";

    /**
     * Set true by {@link #ACTION_CANCEL} or {@link #onDestroy}, to cancel the download in progress.
     */
    private volatile boolean cancelled;

    private volatile String fromUri; // current download, matched against cancel requests

    private volatile long timestamp; // current download, matched against cancel requests

    DownloadProgressListener progressListener;

    public FileDownloader() {
        // Names the worker thread that runs onHandleIntent.
        super("FileDownloader");
    }

    /**
     * Each broadcast copies all extras of the request, then sets its own keys on top, so receivers
     * see both.
     */
    void broadcastDownloading(String fromUri, String toPath, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADING);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            broadcastIntent.putExtras(originalIntent.getExtras());
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null && originalIntent.getExtras() != null)
            broadcastIntent.putExtras(originalIntent.getExtras());
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            broadcastIntent.putExtras(originalIntent.getExtras());
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            broadcastIntent.putExtras(originalIntent.getExtras());
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private File downloadFile(String fromUri, String toPath, String optionalAcceptHeader, Collection<String> unacceptableMimeTypes, boolean overwriteFile, Intent originalIntent) {
        // Returns null without any broadcast; onHandleIntent has already reported this case.
        if (fromUri == null || toPath == null) return null;
        File targetFile = new File(toPath);
        // Ensure a directory string contains the filename from the source
        if (targetFile.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            } else {
                targetFile = new File(targetFile, filename);
            }
        }

        // does the target file actually exist?
        if (!overwriteFile && targetFile.exists())
            return targetFile;
        // Keeps Wi-Fi up during the transfer. It is not reference counted, so the single release
        // in finally frees it on every path.
        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wifiLock != null) {
                wifiLock.setReferenceCounted(false);
                // catch failures setting up WIFI lock, move on anyway without wifi persistence
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            String targetPath = targetFile.getAbsolutePath();
            broadcastDownloading(fromUri, targetPath, originalIntent);
            // Kept in the field so cancel and onDestroy can reach the running listener. The intent
            // is copied so the listener keeps its own extras.
            DownloadProgressListener progressListener = (this.progressListener = new DownloadProgressListener(fromUri, new Intent(originalIntent)));
            if (fromUri == null)
                throw new IllegalArgumentException("spec cannot be null");
            HttpURLConnection connection = HttpUtils.openConnection(fromUri, optionalAcceptHeader, null, 30000, 60000);
            if (connection != null) {
                if (unacceptableMimeTypes != null && HttpUtils.matchesContentType(connection, unacceptableMimeTypes))
                    throw new FileNotFoundException("Unacceptable content-type.");
                HttpUtils.downloadToFile(connection, targetFile, progressListener);
            }
            return targetFile;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), originalIntent);
        } finally {
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        }
        return null;
    }

    final class DownloadProgressListener implements HttpUtils.ProgressListener {
        private long totalBytes;
        boolean cancelled;
        private String fromUri;
        private Intent originalIntent;

        DownloadProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        // report progress every 5% of the total, but at least 2 MB apart
        @Override
        public final int getProgressInterval() {
            // With 100 MB total the interval is 5 MB. With 10 MB, 5% is 500 KB, so it is raised to
            // 2 MB. An unknown total of 0 also gives 2 MB. The double-to-int cast saturates at
            // Integer.MAX_VALUE.
            return Math.max((int)(totalBytes * 0.05d), 2 * 1024 * 1024);
        }

        @Override
        public final void setTotalBytes(long sourceSize) {
            totalBytes = sourceSize;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                String fromUri = this.fromUri;
                long totalBytes = this.totalBytes;
                Intent originalIntent = this.originalIntent;
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PROGRESS);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null)
                    broadcastIntent.putExtras(originalIntent.getExtras());
                broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
                broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcaster.sendBroadcast(broadcastIntent);
            }
            // Returns the cancel flag. Once it is set, no more progress broadcasts are sent.
            return cancelled;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stops the progress listener too, so a download still running sees the cancel.
        cancelled = true;
        if (progressListener != null)
            progressListener.cancelled = true;
        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel requests were already handled in onStartCommand.
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;
        // Stored before downloading so cancel requests arriving on the main thread can match this
        // download.
        this.fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        this.timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String optionalAcceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwriting is on unless the intent explicitly says false.
        boolean overwriteFile = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        } else {
            File targetFile = downloadFile(fromUri, toPath, optionalAcceptHeader, unacceptableMimeTypes, overwriteFile, intent);
            // first check if the download was cancelled by the user
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
            } else if (targetFile != null)
                broadcastDownloaded(fromUri, targetFile.getAbsolutePath(), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here, on the main thread, because queued intents only reach
        // onHandleIntent after the running download ends. That is why the shared fields are
        // volatile.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_CANCEL)) {
                    String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                    long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
                    // A missing timestamp (0) on either side always matches. Otherwise only a
                    // cancel stamped at or after the current download counts. With current 1000, a
                    // cancel at 999 is ignored and one at 1000 is accepted.
                    boolean timestampOk = (timestamp == 0L || this.timestamp == 0L || timestamp >= this.timestamp);
                    // Because && binds tighter than ||, a cancel with no URI stops whatever is
                    // running, ignoring the timestamp. An empty URI never matches.
                    if (fromUri == null || fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampOk) {
                        cancelled = true;
                        if (this.progressListener != null)
                            this.progressListener.cancelled = true;
                        broadcastCancelled(this.fromUri, intent);
                        stopSelf();
                    }
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
