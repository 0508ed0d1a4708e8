/*
 * An IntentService that downloads one URI at a time to a file or directory and reports each stage
 * to in-process listeners through LocalBroadcastManager. onHandleIntent runs on the worker thread:
 * it reads the request extras, calls download, then broadcasts CANCELLED or DOWNLOADED, while
 * download itself sends DOWNLOADING and, on I/O failure, ERROR. Cancel requests are caught in
 * onStartCommand on the main thread and matched against the running request by URI and timestamp.
 * The two threads share the volatile fields and the current ProgressCallback, whose flag makes
 * onProgress report the cancel back to HttpDownloader.
 */
package com.elmemex.offline.okay;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Start time of the request being handled, taken from its TIMESTAMP extra, 0 when absent;
     * cancel requests older than it are ignored.
     */
    private volatile long timestamp;
    /**
     * URI of the request being handled; a cancel naming a URI only takes effect when it equals
     * this.
     */
    private volatile String sourceUri;
    /**
     * Written on the main thread by a cancel or onDestroy and read on the worker thread after
     * download returns.
     */
    private volatile boolean cancelled;
    /**
     * Callback of the transfer in progress, kept here so the main thread can set its cancel flag.
     */
    volatile ProgressCallback progressListener;
    /**
     * Set in onCreate, before any intent reaches onStartCommand or onHandleIntent.
     */
    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file when it is downloaded or already exists and overwrite is false, and
     * null when an argument is null or an IOException occurs, in which case ERROR has already been
     * broadcast.
     */
    private File download(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        File result = null;
        if (fromUri != null && toPath != null) {
            File file = new File(toPath);
            // For a directory the file name is guessed from the URI and the download goes to that
            // name inside the directory.
            if (file.isDirectory()) {
                String fileName = URLUtil.guessFileName(fromUri, null, null);
                if (fileName == null) {
                    // Not an IOException, so no ERROR broadcast is sent and the exception leaves
                    // download and onHandleIntent.
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                file = new File(file, fileName);
            }
            // An existing file with overwrite false is returned without any network access and is
            // later reported as downloaded.
            if (overwrite || !file.exists()) {
                WifiManager wm = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE));
                WifiManager.WifiLock lock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
                try {
                    if (lock != null) {
                        // Without reference counting one release in finally frees the lock however
                        // often it was acquired.
                        lock.setReferenceCounted(false);
                        try {
                            lock.acquire();
                        } catch (UnsupportedOperationException ex) {
                            ex.printStackTrace();
                        }
                    }

                    String path = file.getAbsolutePath();
                    Intent notifyIntent = new Intent();
                    notifyIntent.setAction("com.elmemex.offline.okay.FileDownloader.broadcast.DOWNLOADING");
                    notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Listeners get the caller's extras back, with FROM_URI and the resolved
                    // absolute TO_PATH added.
                    if (intent != null) {
                        notifyIntent.putExtras(intent.getExtras());
                    }
                    notifyIntent.putExtra("com.elmemex.offline.okay.extra.FROM_URI", fromUri);
                    notifyIntent.putExtra("com.elmemex.offline.okay.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(notifyIntent);

                    // A new callback is made for each download and published in the field before
                    // the blocking call, so a cancel arriving meanwhile can flag it.
                    progressListener = new ProgressCallback(fromUri, new Intent(intent));
                    HttpDownloader.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressListener);
                    result = file;
                } catch (IOException ex) {
                    ex.printStackTrace();
                    broadcastError(fromUri, ex.getMessage(), intent);
                } finally {
                    // Released only when actually held, since acquire may have failed.
                    if (lock != null && lock.isHeld()) {
                        lock.release();
                    }
                }
            } else {
                result = file;
            }
        }
        return result;
    }

    /**
     * Sends CANCELLED with the caller's extras and the source URI.
     */
    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent notifyIntent = new Intent();
        notifyIntent.setAction("com.elmemex.offline.okay.FileDownloader.broadcast.CANCELLED");
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            notifyIntent.putExtras(intent.getExtras());
        }
        notifyIntent.putExtra("com.elmemex.offline.okay.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(notifyIntent);
    }

    /**
     * Sends ERROR with the caller's extras, the source URI and the message.
     */
    private void broadcastError(String fromUri, String errorMessage, Intent intent) {
        Intent notifyIntent = new Intent();
        notifyIntent.setAction("com.elmemex.offline.okay.FileDownloader.broadcast.ERROR");
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            notifyIntent.putExtras(intent.getExtras());
        }
        notifyIntent.putExtra("com.elmemex.offline.okay.extra.FROM_URI", fromUri);
        notifyIntent.putExtra("com.elmemex.offline.okay.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(notifyIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both so a running transfer stops at its next progress report and onHandleIntent
        // reports it as cancelled.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stored in fields before downloading so onStartCommand can match cancel requests against
        // this request.
        sourceUri = intent.getStringExtra("com.elmemex.offline.okay.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.elmemex.offline.okay.extra.TIMESTAMP", 0);
        String destinationPath = intent.getStringExtra("com.elmemex.offline.okay.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.elmemex.offline.okay.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.elmemex.offline.okay.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true, so an existing file is fetched again unless the caller says
        // otherwise.
        boolean overwrite = intent.getBooleanExtra("com.elmemex.offline.okay.extra.OVERWRITE", true);
        if (sourceUri != null && destinationPath != null) {
            File file = download(sourceUri, destinationPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Cancellation wins: even when a file came back, CANCELLED is sent instead of
            // DOWNLOADED. A null file without cancel sends nothing more here, since download
            // already broadcast ERROR.
            if (cancelled) {
                broadcastCancelled(sourceUri, intent);
            } else {
                if (file != null) {
                    broadcastDownloaded(sourceUri, file.getAbsolutePath(), intent);
                }
            }
        } else {
            // Reached when FROM_URI or TO_PATH is missing; sourceUri may be null in this
            // broadcast.
            broadcastError(sourceUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    private void broadcastDownloaded(String fromUri, String filePath, Intent intent) {
        Intent notifyIntent = new Intent();
        notifyIntent.setAction("com.elmemex.offline.okay.FileDownloader.broadcast.DOWNLOADED");
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            notifyIntent.putExtras(intent.getExtras());
        }
        notifyIntent.putExtra("com.elmemex.offline.okay.extra.FROM_URI", fromUri);
        notifyIntent.putExtra("com.elmemex.offline.okay.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(notifyIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a cancel is seen while the worker thread is still busy
        // downloading.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.elmemex.offline.okay.FileDownloader.action.CANCEL")) {
                    String fromUri = intent.getStringExtra("com.elmemex.offline.okay.extra.FROM_URI");
                    long timestamp = intent.getLongExtra("com.elmemex.offline.okay.extra.TIMESTAMP", 0);
                    boolean good = true;
                    // Example: a cancel stamped 100 against a download stamped 200 predates it and
                    // is ignored; a zero stamp on either side skips this check.
                    if (timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp) {
                        // Sent before the current download started. Ignore.
                        good = false;
                    }
                    // A null FROM_URI cancels whatever is running regardless of timestamp, while
                    // an empty one matches nothing.
                    if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(sourceUri) && good)) {
                        // The request matches the current download or cancelling all (null!)
                        cancelled = true;
                        if (progressListener != null) {
                            progressListener.cancelled = true;
                        }
                        broadcastCancelled(sourceUri, intent);
                        stopSelf();
                    }
                }
            }
        }
        // Every intent, cancel requests included, is still handed to IntentService, which queues
        // it for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Per-download bridge from HttpDownloader back to this service: sizes the buffer, forwards
     * progress as broadcasts and returns the cancel flag.
     */
    final class ProgressCallback implements HttpDownloader.TransferCallback {
        volatile boolean cancelled;
        private long totalBytes;
        private String url;
        private Intent intent;

        ProgressCallback(String url, Intent intent) {
            this.url = url;
            this.intent = intent;
        }

        /**
         * Example: 100,000,000 total bytes gives 5,000,000; 10,000,000 gives 500,000, so 2,097,152
         * is used, as it is before setTotalBytes is called.
         */
        @Override
        public final int getBufferSize() {
            // 2M or 5% of total size, whichever is larger.
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no more PROGRESS broadcasts are sent, and true is returned to
            // HttpDownloader.
            if (!cancelled) {
                FileDownloader.this.broadcastProgress(url, progressBytes, totalBytes, intent);
            }

            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    /**
     * Sends PROGRESS with the bytes loaded so far and the total last passed to setTotalBytes, 0 if
     * none was set.
     */
    private void broadcastProgress(String fromUri, long bytesLoaded, long bytesTotal, Intent intent) {
        Intent notifyIntent = new Intent();
        notifyIntent.setAction("com.elmemex.offline.okay.FileDownloader.broadcast.PROGRESS");
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            notifyIntent.putExtras(intent.getExtras());
        }
        notifyIntent.putExtra("com.elmemex.offline.okay.extra.FROM_URI", fromUri);
        notifyIntent.putExtra("com.elmemex.offline.okay.extra.PROGRESS_BYTES", bytesLoaded);
        notifyIntent.putExtra("com.elmemex.offline.okay.extra.TOTAL_BYTES", bytesTotal);
        broadcastManager.sendBroadcast(notifyIntent);
    }
}
