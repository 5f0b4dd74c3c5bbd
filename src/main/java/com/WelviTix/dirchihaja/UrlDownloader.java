package com.WelviTix.dirchihaja;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL to a file over HTTP for FileDownloader.
 */
final class UrlDownloader {

    /**
     * Told the total length and, after each interval of bytes, the bytes downloaded so far.
     */
    interface ProgressListener {
        int getProgressInterval();

        /**
         * @return true to stop the download
         */
        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    private UrlDownloader() {
    }

    /**
     * Writes the body of sourceUrl to dest. A response that is not a success, or whose MIME type
     * is unacceptable, throws an IOException. A download that fails or is stopped by the listener
     * leaves no file at dest.
     */
    static void download(String sourceUrl, File dest, String acceptHeader,
                         Collection<String> unacceptableMimeTypes, ProgressListener listener)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(sourceUrl).openConnection();
        // Set only at the very end: any throw or early return leaves it false, and the finally
        // block deletes dest.
        boolean complete = false;
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            // Any 2xx code counts as success, 206 included.
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " for " + sourceUrl);
            }
            String contentType = connection.getContentType();
            // Parameters are dropped and case is folded: "Audio/MPEG; charset=x" becomes
            // "audio/mpeg".
            String mimeType = contentType == null ? ""
                    : contentType.split(";")[0].trim().toLowerCase(Locale.US);
            // A null collection refuses no type.
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException("Unacceptable MIME type " + mimeType + " for " + sourceUrl);
            }
            // -1 when the server sends no length.
            listener.setTotalBytes(connection.getContentLengthLong());
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(dest)) {
                byte[] buffer = new byte[8192];
                long total = 0;
                // The first report comes once the total reaches one interval. For example, with an
                // interval of 1000 and reads of 8192 bytes, reports come at 8192, next due at
                // 9192, so the second comes at 16384.
                long nextReport = listener.getProgressInterval();
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    total += count;
                    if (total >= nextReport) {
                        if (listener.onProgress(total)) {
                            // Skips complete = true, so the partial file is deleted.
                            // try-with-resources closes the streams before the finally block runs.
                            return;
                        }
                        // The interval is read again each time, so a listener may change it
                        // between reports.
                        nextReport = total + listener.getProgressInterval();
                    }
                }
            }
            complete = true;
        } finally {
            connection.disconnect();
            if (!complete) {
                // The result of the delete is ignored.
                dest.delete();
            }
        }
    }
}
