/*
 * Checks a URL with one blocking request on a new thread and delivers the outcome on the main
 * thread. start posts whatever fetch returns to a main-looper Handler. fetch does all network work
 * and returns the outcome as a Runnable rather than calling the listener itself. The listener
 * therefore runs on the main thread, followed by whenEnded, whether the check succeeded or failed.
 */
package com.dalredor.Lestibismillahcinta;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Checks a URL before it is played: one HTTP request on a worker thread that follows redirects
 * and reads no body. The listener, then the given Runnable, run on the main thread.
 */
public class Fetcher {

    interface FetchListener {
        void onFetchComplete(FetchResult fetchResult);

        void onFetchFailed(String errorMessage, int errorType);
    }

    // The request failed.
    static final int ERROR_REQUEST = -1;
    // The server answered with an error status.
    static final int ERROR_STATUS = -3;

    private final String url;
    private final FetchListener listener;

    Fetcher(String url, FetchListener listener) {
        this.url = url;
        this.listener = listener;
    }

    /**
     * whenEnded runs after the listener on both success and failure, so it suits cleanup; it must
     * not be null.
     */
    void start(final Runnable whenEnded) {
        // Bound to the main looper explicitly, so start may be called from any thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Blocking I/O happens here; the returned Runnable is the only thing handed to the
                // main thread.
                final Runnable result = fetch();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        result.run();
                        whenEnded.run();
                    }
                });
            }
        }).start();
    }

    private Runnable fetch() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // After 15000 ms without a connection or data, a SocketTimeoutException, an
            // IOException, ends up as ERROR_REQUEST.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Sends the request and reads only the status line and headers; no input stream is
            // opened.
            final int code = connection.getResponseCode();
            final String message = "HTTP " + code + " " + connection.getResponseMessage() + ": " + url;
            // Everything the Runnable needs is captured now, because the finally block disconnects
            // before it runs.
            final FetchResult fetchResult = new FetchResult(connection.getURL().toString(), connection.getContentType());
            return new Runnable() {
                @Override
                public void run() {
                    // For example, a 404 gives "HTTP 404 Not Found: " plus the URL with
                    // ERROR_STATUS; any code below 400 completes.
                    if (code >= 400) {
                        listener.onFetchFailed(message, ERROR_STATUS);
                    } else {
                        listener.onFetchComplete(fetchResult);
                    }
                }
            };
        } catch (final IOException e) {
            return new Runnable() {
                @Override
                public void run() {
                    listener.onFetchFailed(e.getMessage() + ": " + url, ERROR_REQUEST);
                }
            };
        } finally {
            // Runs after the Runnable has been built but before it is posted, on every path,
            // including failure.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
