/*
 * Fetches one URL through HttpURLConnection into a file on the worker thread and reports each
 * stage by local broadcast. onHandleIntent checks the target, response code and content type, then
 * download copies the body. The volatile cancelled flag, set by onDestroy on the main thread, is
 * the only state they share; it turns a stop into an IOException that the single catch block
 * handles.
 */
package com.telroto.leopardos;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH off the main thread. Each step is answered with a local broadcast
 * that carries the starting intent's extras: DOWNLOADING, PROGRESS, DOWNLOADED, ERROR, or CANCELLED
 * when the service is stopped before the file is complete. After ERROR or CANCELLED no partial file
 * stays.
 */
public class FileDownloader extends WorkerService {

    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * The running download stops at its next read.
     */
    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra("com.example.leopardos.extra.FROM_URI");
        File toFile = new File(intent.getStringExtra("com.example.leopardos.extra.TO_PATH"));
        // This check returns before connecting, so an existing file is left alone when OVERWRITE
        // is missing or false.
        if (toFile.exists() && !intent.getBooleanExtra("com.example.leopardos.extra.OVERWRITE", false)) {
            broadcastError(intent, "File exists: " + toFile);
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.example.leopardos.extra.ACCEPT_HEADER"));
            int responseCode = connection.getResponseCode();
            String contentType = connection.getContentType();
            ArrayList<String> unacceptableTypes =
                    intent.getStringArrayListExtra("com.example.leopardos.extra.UNACCEPTABLE_MIME_TYPES");
            // Integer division keeps the status class: 404 gives 4, and the -1 returned for a
            // reply that is not valid HTTP gives 0; both are errors.
            if (responseCode / 100 != 2) {
                broadcastError(intent, "HTTP " + responseCode + ": " + fromUri);
                return;
            }
            // Only the media type is compared, lower-cased and without parameters: "Audio/MPEG;
            // charset=x" becomes "audio/mpeg", so list entries must be lower case to match.
            if (contentType != null && unacceptableTypes != null &&
                    unacceptableTypes.contains(contentType.split(";")[0].trim().toLowerCase())) {
                broadcastError(intent, "Unacceptable content type " + contentType + ": " + fromUri);
                return;
            }
            broadcast("com.example.leopardos.FileDownloader.broadcast.DOWNLOADING", intent);
            // getContentLength gives -1 when the length is unknown, and that -1 is sent on as
            // TOTAL_BYTES.
            download(intent, connection.getInputStream(), toFile, connection.getContentLength());
            broadcast("com.example.leopardos.FileDownloader.broadcast.DOWNLOADED", intent);
        } catch (IOException e) {
            // Any IOException in the try deletes whatever is at TO_PATH, including an earlier file
            // when OVERWRITE was true. A failure caused by the stop is answered as CANCELLED
            // rather than ERROR.
            toFile.delete();
            if (cancelled) {
                broadcast("com.example.leopardos.FileDownloader.broadcast.CANCELLED", intent);
            }
            else {
                broadcastError(intent, e.toString());
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Copies the answer into toFile, sending PROGRESS at most once every PROGRESS_INTERVAL_MILLIS.
     */
    private void download(Intent intent, InputStream in, File toFile, long totalBytes) throws IOException {
        try (InputStream input = in; OutputStream output = new FileOutputStream(toFile)) {
            byte[] buffer = new byte[8192];
            long progressBytes = 0;
            long lastProgressTime = 0;
            // read returns -1 at the end of the body. The flag is checked after each read, so a
            // stop ends the copy within one buffer.
            for (int count = input.read(buffer); count >= 0 && !cancelled; count = input.read(buffer)) {
                output.write(buffer, 0, count);
                progressBytes += count;
                long now = System.currentTimeMillis();
                // lastProgressTime starts at 0, so the first chunk always sends PROGRESS. Chunks
                // arriving 100 ms and 300 ms after it send only at 300 ms, and the final chunk may
                // send none.
                if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
                    lastProgressTime = now;
                    // A copy, so PROGRESS_BYTES and TOTAL_BYTES never reach the intent that later
                    // answers DOWNLOADED.
                    Intent progressIntent = new Intent(intent);
                    progressIntent.putExtra("com.example.leopardos.extra.PROGRESS_BYTES", progressBytes);
                    progressIntent.putExtra("com.example.leopardos.extra.TOTAL_BYTES", totalBytes);
                    broadcast("com.example.leopardos.FileDownloader.broadcast.PROGRESS", progressIntent);
                }
            }
        }
        // Turns a stop into onHandleIntent's IOException path, which deletes the partial file and
        // answers CANCELLED.
        if (cancelled) {
            throw new IOException("Cancelled");
        }
    }

    private void broadcastError(Intent intent, String message) {
        Intent errorIntent = new Intent(intent);
        errorIntent.putExtra("com.example.leopardos.extra.ERROR_MESSAGE", message);
        broadcast("com.example.leopardos.FileDownloader.broadcast.ERROR", errorIntent);
    }
}
