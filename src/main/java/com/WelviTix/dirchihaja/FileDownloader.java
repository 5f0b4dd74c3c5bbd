package com.WelviTix.dirchihaja;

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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileDownloader extends IntentService {
    // tells the service to stop
    public static final String ACTION_CANCEL =
            "com.WelviTix.dirchihaja.FileDownloader.action.CANCEL";
    public static final String ACTION_DOWNLOADING =
            "com.WelviTix.dirchihaja.FileDownloader.broadcast.DOWNLOADING";
    public static final String ACTION_DOWNLOADED =
            "com.WelviTix.dirchihaja.FileDownloader.broadcast.DOWNLOADED";
    public static final String ACTION_CANCELLED =
            "com.WelviTix.dirchihaja.FileDownloader.broadcast.CANCELLED";
    public static final String ACTION_ERROR =
            "com.WelviTix.dirchihaja.FileDownloader.broadcast.ERROR";
    public static final String ACTION_PROGRESS =
            "com.WelviTix.dirchihaja.FileDownloader.broadcast.PROGRESS";
    // URL of the remote source (String)
    public static final String EXTRA_FROM_URI =
            "com.WelviTix.dirchihaja.extra.FROM_URI";
    public static final String EXTRA_ERROR_MESSAGE =
            "com.WelviTix.dirchihaja.extra.ERROR_MESSAGE";
    // bytes downloaded so far (long)
    public static final String EXTRA_PROGRESS_BYTES =
            "com.WelviTix.dirchihaja.extra.PROGRESS_BYTES";
    public static final String EXTRA_TIMESTAMP =
            "com.WelviTix.dirchihaja.extra.TIMESTAMP";
    // total bytes to be downloaded (long)
    public static final String EXTRA_TOTAL_BYTES =
            "com.WelviTix.dirchihaja.extra.TOTAL_BYTES";
    public static final String EXTRA_TO_PATH =
            "com.WelviTix.dirchihaja.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER =
            "com.WelviTix.dirchihaja.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            "com.WelviTix.dirchihaja.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE =
            "com.WelviTix.dirchihaja.extra.OVERWRITE";

    private volatile boolean cancelled;
    LocalBroadcastManager broadcastManager;
    DownloadProgressListener progressListener;
    private volatile String sourceUri;
    private volatile long timestamp;
    // cancels of downloads still queued, by source URI, with their timestamps
    private final Map<String, Long> queuedCancels = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    private File downloadFile(String sourceUrl, String fileDest, String acceptHeader,
                              Collection<String> unacceptableMimeTypes, boolean overWrite,
                              Intent originalIntent) {
        // nothing to do without a source and a destination
        File result = null;
        if (sourceUrl == null || fileDest == null) {
            return result;
        }
        File dest = new File(fileDest);

        // check to see if the destination is a directory, if so, 
        // come up with a name based on the source URI
        if (dest.isDirectory()) {
            // Passing null content disposition and MIME type makes the name come from the URL
            // alone.
            String generatedName = URLUtil.guessFileName(sourceUrl, null, null);

            // give up if no file name can be guessed
            if (generatedName == null) {
                // Thrown outside the try, so this escapes to onHandleIntent instead of being
                // reported as an error broadcast.
                throw new IllegalArgumentException(getString(
                        R.string.unable_to_determine_filename));
            }

            // we were able to guess the file name
            else {
                dest = new File(dest, generatedName);
            }
        }

        // check to see if the destination exists
        if (!overWrite && dest.exists()) {
            return dest;
        }
        // set up a WifiLock to keep the Wifi interface from "sleeping"
        // while downloading
        WifiManager wifiManager = (WifiManager) getApplicationContext()
                .getSystemService(
                        Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(
                WifiManager.WIFI_MODE_FULL,
                "Andromo-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference-counted, so a single release always frees it however often acquire
                // ran.
                wifiLock.setReferenceCounted(false);
                // try to protect against low level issues
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            // broadcast that we are started
            String fileAbsolutePath = dest.getAbsolutePath();
            Intent downloadingIntent = new Intent();
            downloadingIntent.setAction(ACTION_DOWNLOADING);
            downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null) {
                // copy the sender's extras
                downloadingIntent.putExtras(originalIntent.getExtras());
            }
            downloadingIntent.putExtra(EXTRA_FROM_URI, sourceUrl);
            downloadingIntent.putExtra(EXTRA_TO_PATH, fileAbsolutePath);
            broadcastManager.sendBroadcast(downloadingIntent);

            // try to download the file
            progressListener = new DownloadProgressListener(sourceUrl, new Intent(originalIntent));
            UrlDownloader.download(sourceUrl, dest, acceptHeader, unacceptableMimeTypes, progressListener);
            result = dest;
        } catch (IOException e) {
            e.printStackTrace();
            sendError(sourceUrl, e.getMessage(), originalIntent);
        } finally {
            // release the wifi lock
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return result;
    }

    private void sendCancelled(String sourceUrl, Intent originalIntent) {
        // broadcast that the download was cancelled
        Intent intent = new Intent();
        intent.setAction(ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            // copy the sender's extras
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, sourceUrl);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendError(String sourceUrl, String error, Intent originalIntent) {
        // broadcast the fact that download failed
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            // copy the sender's extras
            errorIntent.putExtras(originalIntent.getExtras());
        }
        errorIntent.putExtra(EXTRA_FROM_URI, sourceUrl);
        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, error);
        broadcastManager.sendBroadcast(errorIntent);
    }

    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    public void onDestroy() {
        // Flags both this service and the active listener so a transfer in progress stops at its
        // next progress callback.
        cancelled = true;
        DownloadProgressListener listener = progressListener;
        if (listener != null)
            listener.cancelled = true;
        super.onDestroy();
    }

    protected void onHandleIntent(Intent intent) {
        // a cancel was handled in onStartCommand
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        cancelled = false;
        // parse the intent extras
        sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String destinationPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent
                .getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwriting is the default when the sender gives no preference.
        boolean overWrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // make sure that we have values for the required fields
        if (sourceUri == null || destinationPath == null) {
            // Both source and destination are required; a missing one ends the request with an
            // error broadcast and no download.
            sendError(sourceUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        // a cancel that came while this download was queued; as in onStartCommand, an older
        // cancel is ignored only when both timestamps are nonzero
        Long cancelledAt = queuedCancels.remove(sourceUri);
        if (cancelledAt != null
                && (cancelledAt == 0 || timestamp == 0 || cancelledAt >= timestamp)) {
            sendCancelled(sourceUri, intent);
            return;
        }
        // try to perform the download file
        File result = downloadFile(sourceUri, destinationPath, acceptHeader, unacceptableMimeTypes,
                overWrite, intent);
        // Checked before the null result so a cancelled run reports cancellation rather than
        // staying silent; a run that ended before the cancel was seen leaves no file either.
        if (cancelled) {
            if (result != null) {
                result.delete();
            }
            sendCancelled(sourceUri, intent);
            return;
        }
        if (result == null) {
            return;
        }

        // broadcast the successful download
        String fileAbsolutePath = result.getAbsolutePath();
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction(ACTION_DOWNLOADED);
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            // copy the sender's extras
            downloadedIntent.putExtras(intent.getExtras());
        }
        downloadedIntent.putExtra(EXTRA_FROM_URI, sourceUri);
        downloadedIntent.putExtra(EXTRA_TO_PATH, fileAbsolutePath);
        broadcastManager.sendBroadcast(downloadedIntent);
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // A null action is simply passed through to the normal queue below.
            if (action == null)
                ;
            else if (action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

                // see if the request has a timestamp, and if it does, see if
                // it is newer than the currently scheduled request (if any)
                boolean isNewerRequest = true;
                // An older cancel is ignored only when both timestamps are nonzero; a zero on
                // either side counts as newer, so untimed requests always pass this check.
                if (timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp) {
                    // this is an old version of the request
                    isNewerRequest = false;
                }
                // try to make sure it's for the file we are downloading
                if ((fromUri == null
                        || (fromUri.length() > 0
                        && fromUri.equals(sourceUri)))
                        && isNewerRequest) {
                    // flags the running download only; onHandleIntent broadcasts CANCELLED once
                    // the transfer has stopped, and the downloads queued behind it stay
                    cancelled = true;
                    DownloadProgressListener listener = progressListener;
                    if (listener != null)
                        listener.cancelled = true;
                } else if (fromUri != null && fromUri.length() > 0) {
                    // not the running download: kept for onHandleIntent, in case it is queued
                    queuedCancels.put(fromUri, timestamp);
                }
            }
        }
        // Every intent, including a cancel, is still handed to IntentService; onHandleIntent
        // ignores a cancel.
        return super.onStartCommand(intent, flags, startId);
    }

    final class DownloadProgressListener implements UrlDownloader.ProgressListener {
        boolean cancelled;
        private long totalBytes;

        private String fromUri;
        private Intent originalIntent;

        DownloadProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        // bytes between progress reports: 5% of the total, at least 2 MB
        @Override
        public final int getProgressInterval() {
            // Five percent of the total, but never below 2048*1024 bytes; a 100 MB file reports
            // about every 5 MB, while a 10 MB file reports every 2 MB since 5% of it is only 0.5
            // MB.
            return Math.max((int) (totalBytes * 0.05), 2048 * 1024);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                // broadcast service status
                Intent intent = new Intent();
                intent.setAction(ACTION_PROGRESS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    // copy the sender's extras
                    intent.putExtras(originalIntent.getExtras());
                }
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(intent);
            }
            // Returning true asks the downloader to stop, so a cancel set from onStartCommand or
            // onDestroy ends the transfer at the next progress report.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

}
