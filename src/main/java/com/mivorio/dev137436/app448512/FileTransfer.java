/*
 * Opens HTTP connections with timeouts and extra request headers, checks an answer's content type,
 * and copies streams or writes an answer to a file in 8192-byte blocks. A caller opens a
 * connection with openConnection, may check it with hasContentType, then passes it to download.
 * download reports the total length and the running byte count through ProgressCallback and lets
 * the callback stop the transfer. download always disconnects the connection it is given, whether
 * it finishes, is stopped or throws.
 */
package com.mivorio.dev137436.app448512;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Map;

/**
 * HTTP downloads to files, and stream copies.
 */
public final class FileTransfer {
    public interface ProgressCallback {
        /**
         * Called after each block with the bytes written so far; returns true to stop.
         */
        boolean onProgress(long progressBytes);

        /**
         * Called once, before any block, with the answer's Content-Length when that is positive;
         * not called at all when the length is unknown (-1) or zero.
         */
        void addTotalBytes(long addBytes);
    }

    private FileTransfer() {
    }

    public static HttpURLConnection openConnection(String uri, String acceptHeader, Map<String, String> headers,
                                                   int connectTimeout, int readTimeout) throws IOException {
        // Only configures the connection; nothing is sent until the caller reads from it, as
        // download does with getInputStream.
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (acceptHeader != null)
            connection.setRequestProperty("Accept", acceptHeader);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet())
                connection.setRequestProperty(header.getKey(), header.getValue());
        }
        return connection;
    }

    /**
     * True when the answer's content type, without its parameters, is one of the types.
     */
    public static boolean hasContentType(HttpURLConnection connection, Collection<String> types) {
        String contentType = connection.getContentType();
        if (contentType == null)
            return false;
        // Drops the parameters and surrounding spaces, so "audio/mpeg; charset=UTF-8" compares as
        // "audio/mpeg", with case ignored.
        contentType = contentType.split(";")[0].trim();
        for (String type : types) {
            if (type.equalsIgnoreCase(contentType))
                return true;
        }
        return false;
    }

    /**
     * Copies all of source to target and closes both.
     */
    public static void copy(InputStream source, OutputStream target) throws IOException {
        try (InputStream in = source; OutputStream out = target) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
    }

    /**
     * Writes the answer to the file. A transfer that is stopped or fails leaves no file behind.
     */
    public static void download(HttpURLConnection connection, File file, ProgressCallback callback) throws IOException {
        try {
            InputStream in = connection.getInputStream();
            boolean complete = false;
            // The file is created only after getInputStream has succeeded, so a failed request
            // never creates a file.
            try (OutputStream out = new FileOutputStream(file)) {
                long length = connection.getContentLength();
                if (length > 0)
                    callback.addTotalBytes(length);
                byte[] buffer = new byte[8192];
                long progress = 0;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    progress += n;
                    // Returning here skips setting complete, so the finally below deletes the
                    // partial file.
                    if (callback.onProgress(progress))
                        return;
                }
                complete = true;
            } finally {
                // By the time this runs, the try-with-resources has already closed the output
                // stream; a read or write failure also leaves complete false, so the file is
                // deleted in that case too.
                in.close();
                if (!complete)
                    file.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
