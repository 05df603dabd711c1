/*
 * Each start intent downloads one URI and reports its stages as local broadcasts, whose action is
 * BROADCAST plus a stage name. Every broadcast copies the request's FROM_URI, TO_PATH and
 * AUDIO_CACHE_FILENAME, so receivers can match it to the request. onStartCommand runs on the main
 * thread and only records or clears cancellations in cancelledUris. onHandleIntent reads that
 * shared set before connecting and before every read, and removing a key consumes the cancel.
 */
package com.dalredor.Lestibismillahcinta;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time on the IntentService thread, and reports
 * each step as a FileDownloader broadcast. CANCEL is caught in onStartCommand, so it reaches a
 * download that is queued or already running.
 */
public class FileDownloader extends IntentService {

    private static final String EXTRA = "com.dalredor.Lestibismillahcinta.extra.";
    private static final String BROADCAST = "com.dalredor.Lestibismillahcinta.FileDownloader.broadcast.";
    private static final String ACTION_CANCEL = "com.dalredor.Lestibismillahcinta.FileDownloader.action.CANCEL";

    /**
     * Keyed by FROM_URI. It is concurrent because the main thread writes it and the worker thread
     * reads it; one cancel stops at most one download.
     */
    private final Set<String> cancelledUris = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intents without FROM_URI, and a null intent, leave the cancel set untouched.
        String key = (intent != null) ? intent.getStringExtra(EXTRA + "FROM_URI") : null;
        if (key != null) {
            // A new request for the same URI clears a cancel that came before it.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelledUris.add(key);
            } else {
                cancelledUris.remove(key);
            }
        }
        // Cancel intents are queued too; onHandleIntent returns on them at once.
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcast(Intent result, String name) {
        result.setAction(BROADCAST + name);
        // A copy is sent because result keeps changing, for example PROGRESS_BYTES, while earlier
        // broadcasts wait for asynchronous delivery.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ((intent == null) || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        final String from = intent.getStringExtra(EXTRA + "FROM_URI");
        final String to = intent.getStringExtra(EXTRA + "TO_PATH");
        Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA + "FROM_URI", from);
        result.putExtra(EXTRA + "TO_PATH", to);
        result.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        // A cancel that arrived while this intent was queued ends it before any connection, so no
        // file is created.
        if (cancelledUris.remove(from)) {
            broadcast(result, "CANCELLED");
            return;
        }
        File file = new File(to);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared, so "text/html; charset=utf-8" matches "text/html";
            // the error message keeps the full header.
            if ((type != null) && (unacceptable != null) && unacceptable.contains(type.split(";")[0].trim())) {
                throw new IOException("unacceptable content type " + type);
            }
            // This is -1 when the server gives no length; then read == total never holds and the
            // final partial step sends no PROGRESS.
            long total = connection.getContentLength();
            broadcast(result, "DOWNLOADING");
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long read = 0;
                long reported = 0;
                int count;
                // The assignment keeps why the loop ended: a consumed cancel or the end of the
                // stream.
                while (!(cancelled = cancelledUris.remove(from)) && ((count = in.read(buffer)) >= 0)) {
                    out.write(buffer, 0, count);
                    read += count;
                    // Progress goes out every 64 KiB and at the end.
                    if ((read - reported >= 65536) || (read == total)) {
                        reported = read;
                        result.putExtra(EXTRA + "PROGRESS_BYTES", read);
                        result.putExtra(EXTRA + "TOTAL_BYTES", total);
                        broadcast(result, "PROGRESS");
                    }
                }
            }
            // The partial file is removed so nothing incomplete stays at TO_PATH.
            if (cancelled) {
                file.delete();
                broadcast(result, "CANCELLED");
            } else {
                // The autoplay extras are passed on only with DOWNLOADED.
                result.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
                result.putExtra(EXTRA + "AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
                broadcast(result, "DOWNLOADED");
            }
        } catch (IOException e) {
            // Any failing step lands here, even one before the file was opened. The message
            // combines the URI and the exception text through a string resource.
            file.delete();
            result.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.unable_to_download, from, e.getMessage()));
            broadcast(result, "ERROR");
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
