/*
 * Fetches one uri over HttpURLConnection on the worker thread into a .part file beside the target,
 * and renames it into place only after the whole body arrived. Before any body is read, it rejects
 * three cases: an existing target without OVERWRITE, a non-2xx status, and a listed MIME type.
 * Progress broadcasts are throttled by time, and the cancel flag is polled between buffers.
 */
package com.torbelio.poussi;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Downloads FROM_URI into TO_PATH, sending ACCEPT_HEADER as Accept. The bytes go to TO_PATH.part
 * first, so a partial download never stands at TO_PATH. Broadcasts DOWNLOADING, PROGRESS (with
 * PROGRESS_BYTES and TOTAL_BYTES), DOWNLOADED, ERROR (with ERROR_MESSAGE) or CANCELLED, each with the
 * extras it was started with.
 */
public class FileDownloader extends CancellableIntentService {

    /** PROGRESS goes out at most this often. */
    private static final long PROGRESS_INTERVAL_MS = 250;

    public FileDownloader() {
        super("FileDownloader", 0);
    }

    @Override
    protected void handle(Intent intent) {
        send(reply(intent, "DOWNLOADING"));
        final File target = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        final File part = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            // Checked before connecting, so an existing file is kept without any network traffic.
            if (target.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false))
                throw new IOException("File already exists: " + target);
            connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            String type = connection.getContentType();
            List<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Parameters after the semicolon are cut and case is lowered, so "Text/HTML;
            // charset=utf-8" matches a list entry "text/html"; list entries must be lower case to
            // match.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase()))
                throw new IOException("Unacceptable content type " + type);

            // -1 when the server sends no length; then the bytes == total test never fires and
            // only the timer sends PROGRESS.
            long total = connection.getContentLength();
            long bytes = 0;
            long lastProgress = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    if (cancelled) break;
                    out.write(buffer, 0, n);
                    bytes += n;
                    long now = System.currentTimeMillis();
                    // Example: with a buffer every 100 ms, PROGRESS goes out on the first buffer,
                    // since lastProgress starts at 0, and then on about every third. When the
                    // length is known, the final buffer always reports the full count.
                    if (now - lastProgress >= PROGRESS_INTERVAL_MS || bytes == total) {
                        lastProgress = now;
                        send(reply(intent, "PROGRESS")
                                .putExtra(EXTRA + "PROGRESS_BYTES", bytes)
                                .putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            }
            if (cancelled) {
                part.delete();
                send(reply(intent, "CANCELLED"));
                return;
            }
            // Removes any old target first, since File.renameTo can fail when the destination
            // exists on some platforms.
            target.delete();
            if (!part.renameTo(target)) throw new IOException("Cannot write " + target);
            send(reply(intent, "DOWNLOADED"));
        } catch (IOException e) {
            // A failure at any step leaves no .part file behind.
            part.delete();
            send(reply(intent, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
