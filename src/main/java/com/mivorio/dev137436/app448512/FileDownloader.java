/*
 * Downloads one URL per queued intent to a local file and reports each stage by broadcast:
 * downloading, progress, downloaded, error or cancelled. onHandleIntent runs on the IntentService
 * worker thread, reads the request extras and calls download, which resolves the target file,
 * holds a WiFi lock, opens the connection through FileTransfer, rejects listed content types and
 * streams the body while a DownloadProgressListener broadcasts progress. Cancel intents are
 * handled on the main thread in onStartCommand, and onDestroy does the same. Both set the service
 * flag and the current listener's flag, so the running transfer stops at its next progress
 * callback. The volatile fields fromUri, cancelled and progressListener carry this state between
 * the two threads.
 */
package com.mivorio.dev137436.app448512;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Action for cancel requests. onStartCommand acts on it, and onHandleIntent skips it when the
     * same intent reaches the queue.
     */
    private static final String ACTION_CANCEL = "com.mivorio.dev137436.app448512.FileDownloader.action.CANCEL";

    /**
     * Source URL of a request, also put into every outgoing broadcast so receivers can tell which
     * download an event belongs to.
     */
    private static final String EXTRA_FROM_URI = "com.mivorio.dev137436.app448512.extra.FROM_URI";

    // List of Mime types that are not acceptable for download
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev137436.app448512.extra.UNACCEPTABLE_MIME_TYPES";

    // true to overwrite existing file
    private static final String EXTRA_OVERWRITE = "com.mivorio.dev137436.app448512.extra.OVERWRITE";

    // Accept header to be used when requesting download
    private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev137436.app448512.extra.ACCEPT_HEADER";

    /**
     * Read only after a successful download and passed back unchanged in the downloaded broadcast.
     */
    private static final String EXTRA_AUTOPLAY = "com.mivorio.dev137436.app448512.extra.AUTOPLAY";

    /**
     * URL of the intent being handled. It is written on the worker thread and read in
     * onStartCommand to match cancel requests.
     */
    private volatile String fromUri;
    private volatile boolean cancelled;

    /**
     * Replaced for each download, so the cancel paths always reach the listener of the transfer in
     * progress.
     */
    volatile DownloadProgressListener progressListener;
    /**
     * Connects FileTransfer callbacks to progress broadcasts; its own cancelled flag is the only
     * way the shown code stops a transfer midway.
     */
    private final class DownloadProgressListener implements FileTransfer.ProgressCallback {
        private long totalBytes;
        private String fromUri;
        /**
         * Set from the main thread while onProgress runs on the worker thread.
         */
        volatile boolean cancelled;
        DownloadProgressListener(String fromUri) {
            this.fromUri = fromUri;
        }

        // Broadcasts progress unless cancelled; returns true to stop the transfer.
        @Override
        public final boolean onProgress(long progressBytes) {
            if(!cancelled) {
                broadcastProgress(fromUri, progressBytes, totalBytes);
            }
            return cancelled;
        }

        @Override
        public final void addTotalBytes(long addBytes) {
            // Totals accumulate: addTotalBytes(1000) then addTotalBytes(500) makes later progress
            // broadcasts report 1500 total bytes.
            totalBytes += addBytes;
        }
    }

    /**
     * Request target, either a file path or a directory into which a file name guessed from the
     * URL is placed.
     */
    private static final String EXTRA_TO_PATH = "com.mivorio.dev137436.app448512.extra.TO_PATH";

    public static final String BROADCAST_ERROR = "com.mivorio.dev137436.app448512.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_PROGRESS = "com.mivorio.dev137436.app448512.FileDownloader.broadcast.PROGRESS";
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev137436.app448512.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev137436.app448512.extra.TOTAL_BYTES";

    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev137436.app448512.extra.ERROR_MESSAGE";
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev137436.app448512.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev137436.app448512.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev137436.app448512.FileDownloader.broadcast.CANCELLED";

    /**
     * Holds the same string as EXTRA_TO_PATH, so the resolved path in broadcasts travels under the
     * same key as the request's target.
     */
    public static final String EXTRA_TO_PATH_OUT = "com.mivorio.dev137436.app448512.extra.TO_PATH";

    public FileDownloader() {
        // The name is given to the IntentService worker thread.
        super("FileDownloader");
    }

    // Start downloading a file.
    // if not overwriting and file already exists, just return File.
    // Returns File object for localized path
    private File download(String fromUri, String toPath, // shared parameters
                          String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite)
    {
        // Stays null when either argument is null, which the caller treats as nothing to report.
        File f = null;
        if(fromUri != null && toPath != null) {
            f = new File(toPath);
            if(f.isDirectory()) {
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if(filename == null) {
                    // Thrown outside the try block, so it is not turned into an error broadcast
                    // and propagates out of onHandleIntent.
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                f = new File(f, filename);
            }
            // Without overwrite, an existing file skips the network entirely and is returned as
            // is, so the caller reports it as downloaded.
            if (overwrite || !f.exists()) {
                WifiManager.WifiLock wifiLock = null;
                try {
                    // The lock keeps WiFi active during the transfer. Non-reference-counted mode
                    // means the single release in finally frees it. A failed acquire is only
                    // logged, and the download goes ahead.
                    wifiLock = ((WifiManager) getSystemService(WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Northwind-FileDownloader");
                    if (wifiLock != null) {
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }

                    // The resolved absolute path replaces the request path, so the downloading
                    // broadcast names the real file.
                    toPath = f.getAbsolutePath();
                    broadcastDownloading(fromUri, toPath);

                    progressListener = new DownloadProgressListener(fromUri);
                    if (fromUri == null) {
                        throw new IllegalArgumentException("spec cannot be null");
                    }
                    // A null connection skips the transfer, but f is still returned non-null.
                    HttpURLConnection connection = FileTransfer.openConnection(fromUri, acceptHeader, null, 30000, 60000);
                    if (connection != null) {
                        // Check Mime type to avoid downloading unacceptable content.
                        if (unacceptableMimeTypes != null && FileTransfer.hasContentType(connection, unacceptableMimeTypes)) {
                            // FileNotFoundException is an IOException, so a rejected type goes
                            // through the catch below: an error broadcast, and null is returned.
                            throw new FileNotFoundException("Unacceptable content-type.");
                        }
                        FileTransfer.download(connection, f, progressListener);
                    }
                    } catch (IOException e) {
                        // Any I/O failure sends its message as an error broadcast and returns
                        // null, so onHandleIntent sends no downloaded broadcast.
                        e.printStackTrace();
                        broadcastError(fromUri, e.getMessage());
                        f = null;
                    } finally {
                        // isHeld guards against releasing a lock whose acquire failed.
                        if (wifiLock != null && wifiLock.isHeld()) {
                            wifiLock.release();
                        }
                    }
            }
        }
        return f;
    }

    private void broadcastError(String fromUri, String message) {
        // Each broadcast adds CATEGORY_DEFAULT, so receivers registered with that category in
        // their filter match it.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendBroadcast(intent);
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes) {
        // Sent on every onProgress callback until cancelled; the total is whatever FileTransfer
        // has added so far.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        sendBroadcast(intent);
    }

    private void broadcastDownloaded(String fromUri, boolean autoplay, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH_OUT, toPath);
        intent.putExtra(EXTRA_AUTOPLAY, autoplay);
        sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH_OUT, toPath);
        sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // Marks the service and the running transfer cancelled, so the worker thread stops
        // streaming at its next progress callback.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel request was handled in onStartCommand and is no download.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Stored in the field so onStartCommand can match later cancel requests against it.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite is on when the extra is absent.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if(fromUri == null || toPath == null) {
            // fromUri may itself be null in this error broadcast.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters));
        } else {
            File f = download(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite);
            // Checked before the file result, so a transfer stopped by the listener is reported as
            // cancelled, not downloaded, even when download returned a file.
            if(cancelled) {
                broadcastCancelled(fromUri);
            } else if(f != null) {

                boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

                broadcastDownloaded(fromUri, autoplay, f.getAbsolutePath());
            }
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called every time the service is started; handles cancel requests.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                // A cancel without a URL stops whatever is running. With a URL, it must be
                // non-empty and equal the current one: "" matches nothing.
                if(fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri))) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    // Reports the URL being handled, which for a null-URL cancel differs from the
                    // request.
                    broadcastCancelled(this.fromUri);
                    stopSelf();
                }
            }
        }
        // The superclass call queues the intent for onHandleIntent, which ignores a cancel.
        return super.onStartCommand(intent, flags, startId);
    }
}
