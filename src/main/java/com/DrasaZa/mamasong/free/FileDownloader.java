/*
 * Runs download requests one at a time on the IntentService worker, while onStartCommand sees each
 * intent first on the main thread. The two threads share only running and cancelled: a CANCEL
 * whose URI equals running sets cancelled, and the copy loop polls that flag. A download that
 * passes its checks broadcasts DOWNLOADING, then one of DOWNLOADED, CANCELLED or ERROR; a download
 * rejected before that point sends only ERROR.
 */
package com.DrasaZa.mamasong.free;

import android.app.IntentService;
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
 * Fetches FROM_URI into TO_PATH off the main thread, one download at a time, and broadcasts
 * DOWNLOADING, DOWNLOADED, ERROR or CANCELLED. The CANCEL action is taken as it arrives, not
 * after the queue, and stops the running download of its URI.
 */
public class FileDownloader extends IntentService {

    /**
     * URI of the download in progress, null between downloads; it is read on the main thread,
     * hence volatile.
     */
    private volatile String running;
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel for a URI that is only queued or already finished leaves the flag alone, so a
        // queued download still runs later.
        if (intent != null && "com.DrasaZa.mamasong.free.FileDownloader.action.CANCEL".equals(intent.getAction())
                && intent.getStringExtra("com.DrasaZa.mamasong.free.extra.FROM_URI").equals(running))
            cancelled = true;
        // The cancel is queued too, so that the service stops only after the downloads before it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || "com.DrasaZa.mamasong.free.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        String from = intent.getStringExtra("com.DrasaZa.mamasong.free.extra.FROM_URI");
        String to = intent.getStringExtra("com.DrasaZa.mamasong.free.extra.TO_PATH");
        ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.DrasaZa.mamasong.free.extra.UNACCEPTABLE_MIME_TYPES");
        File file = new File(to);
        // Cleared before running is set, so a cancel left over from an earlier download cannot
        // stop this one.
        cancelled = false;
        running = from;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            String accept = intent.getStringExtra("com.DrasaZa.mamasong.free.extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Codes of 400 and up take the IOException path: the file is deleted and ERROR carries
            // a message such as "HTTP 404 Not Found".
            if (code >= HttpURLConnection.HTTP_BAD_REQUEST)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            String type = connection.getContentType();
            // Parameters are cut off before matching, so "audio/mpeg; charset=utf-8" is compared
            // as "audio/mpeg"; a null type or a null list skips the check.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim()))
                throw new IOException("Unacceptable content type " + type);
            sendBroadcast(result("DOWNLOADING", from).putExtra("com.DrasaZa.mamasong.free.extra.TO_PATH", to));
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // The flag is checked before each read, so a cancel takes effect within one
                // 8192-byte buffer.
                for (int n; !cancelled && (n = in.read(buffer)) != -1; )
                    out.write(buffer, 0, n);
            }
            if (cancelled) {
                file.delete();
                sendBroadcast(result("CANCELLED", from));
            } else {
                sendBroadcast(result("DOWNLOADED", from).putExtra("com.DrasaZa.mamasong.free.extra.TO_PATH", to)
                        .putExtra("com.DrasaZa.mamasong.free.extra.AUTOPLAY", intent.getBooleanExtra("com.DrasaZa.mamasong.free.extra.AUTOPLAY", false)));
            }
        } catch (IOException e) {
            // The message may be null, and FileDownloaderReceiver then falls back to
            // broadcastError.
            file.delete();
            sendBroadcast(result("ERROR", from).putExtra("com.DrasaZa.mamasong.free.extra.ERROR_MESSAGE", e.getMessage()));
        } finally {
            // Cleared so that a cancel arriving after this download matches nothing.
            running = null;
            if (connection != null)
                connection.disconnect();
        }
    }

    private static Intent result(String event, String from) {
        Intent broadcastIntent = new Intent("com.DrasaZa.mamasong.free.FileDownloader.broadcast." + event);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.DrasaZa.mamasong.free.extra.FROM_URI", from);
        return broadcastIntent;
    }
}
