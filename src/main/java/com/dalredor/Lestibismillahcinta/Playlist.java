/*
 * Holds a playlist's metadata and tracks, plus two workers that produce one. PlaylistLoader parses
 * a JSON file from the app's private files into a Playlist and saves it back with the same keys,
 * so a saved playlist reloads with the same fields. PlaylistExpander gathers AudioItems from
 * parallel arrays and builds a Playlist only when every item was added without cancellation. Both
 * keep volatile started and running flags for other threads to poll. They check cancellation
 * between steps and never interrupt work in progress.
 */
package com.dalredor.Lestibismillahcinta;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. It is kept as a small JSON file in the app's files dir: PlaylistLoader
 * reads and writes it, PlaylistExpander builds a new playlist from string arrays.
 */
public class Playlist {

    String id;
    String title;
    String author;
    String genre;
    String album;
    String year;
    /**
     * load and build fill this list and save reads it; the list itself is never replaced.
     */
    final List<AudioItem> tracks = new ArrayList<>();

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Reads a playlist file (load, then getPlaylist) or, made with a playlist, writes one (save).
     */
    static class PlaylistLoader {

        enum LoadCancelReason { NONE, CANCELLED }

        /**
         * Volatile so that another thread can set it during load; load checks it only once, after
         * the bytes are read and before parsing.
         */
        volatile LoadCancelReason cancelReason = LoadCancelReason.NONE;
        // Modification time of the file read, in milliseconds.
        long timestamp;
        private Playlist playlist;
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean failed;

        PlaylistLoader() {
        }

        /**
         * Used for save; a loader built without a playlist has none until a load succeeds.
         */
        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        // A missing file throws FileNotFoundException; a file that is not a playlist leaves the
        // loader failed.
        void load(Context context, String filename) throws IOException {
            // Set before any I/O, so isPending is false even when load throws.
            started = running = true;
            try {
                File file = context.getFileStreamPath(filename);
                // The file length is cast to int and sizes the whole buffer; readFully fills it
                // exactly.
                byte[] data = new byte[(int) file.length()];
                try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                    in.readFully(data);
                }
                // Recorded before the cancel check, so a cancelled load still updates timestamp.
                timestamp = file.lastModified();
                // A cancelled load leaves playlist unchanged and failed false.
                if (isCancelled()) {
                    return;
                }
                // getString and getJSONArray throw on a missing id, title, tracks or track url or
                // title; optString gives "" for an absent optional key.
                JSONObject json = new JSONObject(new String(data, "UTF-8"));
                Playlist loaded = new Playlist(json.getString("id"), json.getString("title"));
                loaded.author = json.optString("author");
                loaded.genre = json.optString("genre");
                loaded.album = json.optString("album");
                loaded.year = json.optString("year");
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    loaded.tracks.add(new AudioItem(track.getString("url"), track.getString("title"),
                            track.optString("description"), track.optString("type")));
                }
                // Assigned only after every track has parsed, so getPlaylist never sees a partly
                // read playlist.
                playlist = loaded;
            } catch (JSONException e) {
                // IOException is not caught here and reaches the caller; running is still reset.
                failed = true;
            } finally {
                running = false;
            }
        }

        /**
         * Returns the playlist given to the constructor or the last one loaded, and null if there
         * is neither.
         */
        Playlist getPlaylist(Context context) {
            return playlist;
        }

        void save(Context context, String filename) throws IOException {
            started = running = true;
            // org.json drops a key whose value is null. A null author is therefore not written,
            // and it comes back as "" when loaded. JSONException is rethrown as IOException, so
            // callers handle one type.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray tracks = new JSONArray();
                for (AudioItem track : playlist.tracks) {
                    tracks.put(new JSONObject().put("url", track.url).put("title", track.title)
                            .put("description", track.description).put("type", track.type));
                }
                JSONObject json = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                        .put("author", playlist.author).put("genre", playlist.genre)
                        .put("album", playlist.album).put("year", playlist.year).put("tracks", tracks);
                // UTF-8 here matches the decoding in load.
                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                running = false;
            }
        }

        /**
         * True only before load or save has started and while the loader is not cancelled.
         */
        boolean isPending() {
            return !started && !isCancelled();
        }

        boolean isRunning() {
            return running;
        }

        boolean isCancelled() {
            return cancelReason == LoadCancelReason.CANCELLED;
        }

        boolean hasFailed() {
            return failed;
        }
    }

    /**
     * Builds a new playlist with the given id, title and fields from four parallel arrays of
     * track files, titles, descriptions and types.
     */
    static class PlaylistExpander {

        final String id;
        final String title;
        String author;
        String genre;
        String album;
        String year;
        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        private volatile boolean complete;

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        // Arrays that are missing or of different lengths leave nothing to build.
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Set even when the arrays are rejected; complete then stays false and build returns
            // null.
            started = running = true;
            if ((files != null) && (titles != null) && (descriptions != null) && (trackTypes != null)
                    && (titles.length == files.length) && (descriptions.length == files.length)
                    && (trackTypes.length == files.length)) {
                // Cancellation is checked before each item; a cancel midway stops adding and
                // leaves complete false.
                for (int i = 0; (i < files.length) && !cancelled; i++) {
                    tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
                }
                // For example, four arrays of length 3 with no cancel add three tracks and set
                // complete.
                complete = !cancelled;
            }
            running = false;
            return this;
        }

        /**
         * Fields set on the expander after construction carry over; an incomplete expansion yields
         * null.
         */
        Playlist build() {
            if (!complete) {
                return null;
            }
            Playlist playlist = new Playlist(id, title);
            playlist.author = author;
            playlist.genre = genre;
            playlist.album = album;
            playlist.year = year;
            // The playlist gets its own list holding the same AudioItem objects.
            playlist.tracks.addAll(tracks);
            return playlist;
        }

        void cancel() {
            cancelled = true;
        }

        boolean isPending() {
            return !started && !cancelled;
        }

        boolean isRunning() {
            return running;
        }

        boolean isCancelled() {
            return cancelled;
        }
    }
}
