/*
 * Downloads a URL to a file with a single blocking HTTP GET. The status and content type are
 * checked before the file is opened. It then copies the body in chunks of the callback's buffer
 * size and reports the running byte count after each chunk. The copy stops when the callback
 * returns true. The connection is disconnected on every path.
 */
package com.elmemex.offline.okay;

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
 * Downloads a URL to a file with an HTTP GET, reporting its progress to a TransferCallback.
 */
final class HttpDownloader {

    /**
     * getBufferSize is called once for each download.
     */
    interface TransferCallback {
        int getBufferSize();

        /**
         * Returns true to stop the transfer.
         */
        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    /**
     * There are no instances; download is static.
     */
    private HttpDownloader() {
    }

    /**
     * Throws IOException for an error status or an unacceptable content type, before the file is
     * written. A transfer that fails or is stopped leaves no file.
     */
    static void download(String fromUri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes, TransferCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // getResponseCode sends the request, and a status outside 200 to 299, such as 404,
            // throws before any file is created.
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // The type is reduced to its lower-case media type, so "Audio/MPEG; charset=x"
                // becomes "audio/mpeg". The unacceptable set must hold lower-case entries.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
                }
            }
            // getContentLength returns -1 when the length is unknown, and that is reported as 0.
            callback.setTotalBytes(Math.max(connection.getContentLength(), 0));
            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[callback.getBufferSize()];
                long progress = 0;
                int count;
                // stopped is checked before each read, so nothing more is read once the callback
                // asks to stop.
                while (!stopped && (count = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, count);
                    progress += count;
                    // The progress is a running total, for example reads of 8192, 8192 and 100
                    // bytes report 8192, 16384 and 16484.
                    stopped = callback.onProgress(progress);
                }
            } catch (IOException e) {
                // A failed read or write deletes the partial file and rethrows the same exception.
                file.delete();
                throw e;
            }
            if (stopped) {
                // A stopped transfer deletes its file after the streams close, and it throws
                // nothing.
                file.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
