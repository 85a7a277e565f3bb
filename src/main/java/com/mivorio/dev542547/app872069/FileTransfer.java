/*
 * A single static method streams an HTTP body into a temporary file, calls the listener's
 * setTotalBytes once and then onProgress as bytes arrive, and renames the file into place at the
 * end.
 */
package com.mivorio.dev542547.app872069;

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
 * Downloads over HTTP into a file. The body goes to destFile + TEMP_SUFFIX first and is renamed to
 * destFile only when it is complete, so a partial file never stands at destFile.
 */
final class FileTransfer {

    static final String TEMP_SUFFIX = ".part";

    interface TransferListener {
        int getUpdateThreshold();

        void setTotalBytes(long totalBytes);

        /**
         * Returns true to stop the transfer.
         */
        boolean onProgress(long progressBytes);
    }

    /**
     * onProgress is called each time getUpdateThreshold() more bytes have come, and at least once
     * a second while bytes come, and once more when all have come; when it returns true the
     * transfer stops and destFile is left as it was. Throws an IOException naming the problem for
     * an answer other than 2xx or a content type in unacceptableMimeTypes.
     */
    static void download(String fromUri, File destFile, String acceptHeader,
                         Collection<String> unacceptableMimeTypes, TransferListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        File tempFile = new File(destFile.getPath() + TEMP_SUFFIX);
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + " for " + fromUri);
            }
            String contentType = connection.getContentType();
            // Only the media type before any parameters counts, lowercased: "Audio/MPEG;
            // charset=x" becomes "audio/mpeg"; a missing header gives an empty string.
            String mimeType = contentType != null ? contentType.split(";")[0].trim().toLowerCase(Locale.US) : "";
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + mimeType + " for " + fromUri);
            }
            // getContentLength gives -1 when the length is unknown, and the listener receives that
            // value as is.
            listener.setTotalBytes(connection.getContentLength());
            int threshold = listener.getUpdateThreshold();
            long progress = 0;
            long reported = 0;
            long reportedMillis = System.currentTimeMillis();
            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tempFile)) {
                byte[] buffer = new byte[8192];
                int n;
                // read returns -1 at end of stream; a stop request ends the loop before the next
                // read.
                while (!stopped && (n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    progress += n;
                    // With threshold 65536 and full 8192-byte reads, reports come at 65536, 131072
                    // and so on, or sooner once a second has passed.
                    if (progress - reported >= threshold || System.currentTimeMillis() - reportedMillis >= 1000) {
                        reported = progress;
                        reportedMillis = System.currentTimeMillis();
                        stopped = listener.onProgress(progress);
                    }
                }
            }
            // Short-circuiting orders the end: after a stop there is no final report and no
            // rename; otherwise the rename happens only when the final report returns false.
            if (!stopped && !listener.onProgress(progress) && !tempFile.renameTo(destFile)) {
                throw new IOException("Unable to rename " + tempFile + " to " + destFile);
            }
        } finally {
            // After a successful rename nothing remains at the temporary path; otherwise this
            // removes the partial body, also when an exception is thrown.
            tempFile.delete();
            connection.disconnect();
        }
    }
}
