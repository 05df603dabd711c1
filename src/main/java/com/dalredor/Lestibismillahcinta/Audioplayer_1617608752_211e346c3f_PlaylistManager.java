/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time. LOAD reads a
 * playlist file and checks its age. EXPAND builds a larger playlist from the current one plus
 * track lists held in string-array resources. SAVE writes the current playlist to a file. Each
 * action moves a PlaylistState that is kept in a field and persisted to SharedPreferences, so the
 * static readStatus and is… helpers can report progress without a service instance. Results go out
 * as local broadcasts, and the loaded or expanded playlist is kept in a static field and handed to
 * AudioService. A CANCEL intent is caught in onStartCommand on the main thread, ahead of the
 * queue, and flags the running loader or expander.
 */
package com.dalredor.Lestibismillahcinta;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1617608752_211e346c3f_PlaylistManager extends IntentService {
    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand and onDestroy read them on the main thread
     * while onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * This field is static, so it outlives any one service instance. LOAD and EXPAND set it on
     * success, and EXPAND and SAVE read it as their source.
     */
    private static Playlist currentPlaylist;
    /**
     * Holds the last status written by updateStatus. broadcastError and the not-loaded broadcast
     * send its name, so the status must be set before they are sent.
     */
    private volatile PlaylistState status = PlaylistState.UNKNOWN;
    /**
     * Only a CANCEL intent sets this, and nothing here resets it, so it stays true for the rest of
     * this instance's life.
     */
    private volatile boolean cancelled;

    private static final String ACTION_LOAD = "com.dalredor.Lestibismillahcinta.Audioplayer_1617608752_211e346c3f.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.dalredor.Lestibismillahcinta.Audioplayer_1617608752_211e346c3f.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.dalredor.Lestibismillahcinta.Audioplayer_1617608752_211e346c3f.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.dalredor.Lestibismillahcinta.Audioplayer_1617608752_211e346c3f.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME = "com.dalredor.Lestibismillahcinta.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalredor.Lestibismillahcinta.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.dalredor.Lestibismillahcinta.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.dalredor.Lestibismillahcinta.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dalredor.Lestibismillahcinta.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalredor.Lestibismillahcinta.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalredor.Lestibismillahcinta.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalredor.Lestibismillahcinta.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.dalredor.Lestibismillahcinta.PlaylistManager.extra.STATUS";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.dalredor.Lestibismillahcinta.Audioplayer_1617608752_211e346c3f.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dalredor.Lestibismillahcinta.Audioplayer_1617608752_211e346c3f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.dalredor.Lestibismillahcinta.Audioplayer_1617608752_211e346c3f.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.dalredor.Lestibismillahcinta.Audioplayer_1617608752_211e346c3f.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.dalredor.Lestibismillahcinta.Audioplayer_1617608752_211e346c3f.PlaylistManager.broadcast.ERROR";

    /**
     * One preferences file that holds a single key, the status name written by persistStatus.
     */
    private static final String PREFS_NAME = "com.dalredor.Lestibismillahcinta.Audioplayer_1617608752_211e346c3f.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel intent reaches this method on the main thread before it is queued, so it can
        // interrupt the intent onHandleIntent is working on. It is still passed to super below and
        // later handled as a no-op.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.cancelReason = Playlist.PlaylistLoader.LoadCancelReason.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while status is SAVING, because during a save playlistLoader is
        // the object writing the file. Otherwise a pending or running loader gets the CANCELLED
        // reason.
        if ((status != PlaylistState.SAVING) && (playlistLoader != null)) {
            if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                playlistLoader.cancelReason = Playlist.PlaylistLoader.LoadCancelReason.CANCELLED;
            }
        }
        if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    public Audioplayer_1617608752_211e346c3f_PlaylistManager() {
        super("Audioplayer_1617608752_211e346c3f_PlaylistManager");
    }

    /**
     * Sets the field and persists the same value, so code in this instance and the static readers
     * agree.
     */
    private void updateStatus (PlaylistState status) {
        this.status = status;
        persistStatus(PREF_KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved (String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the current status name, so receivers can tell which stage failed, for example
     * CANCELLED_LOADING or ERROR_SAVING. The filename and playlist id are added only when they are
     * non-null.
     */
    private void broadcastError (String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    private void persistStatus (String key, PlaylistState status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so the worker thread waits until the status is on
                // disk before going on.
                editor.commit();
            }
        }
    }

    /**
     * Falls back to UNKNOWN when no status was ever written. It needs only a context, so it works
     * when no service instance exists.
     */
    static PlaylistState readStatus (ContextWrapper contextWrapper) {
        PlaylistState status = PlaylistState.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREF_KEY_STATUS)) {
            status = PlaylistState.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistState.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding (ContextWrapper contextWrapper) {
        boolean expanding = false;
        PlaylistState status = readStatus(contextWrapper);
        if (status == PlaylistState.EXPANDING) {
            expanding = true;
        }
        return expanding;
    }

    static boolean isLoadingOrExpanding (ContextWrapper contextWrapper) {
        boolean loadingOrExpanding = false;
        PlaylistState status = readStatus(contextWrapper);
        if (status == PlaylistState.LOADING || status == PlaylistState.EXPANDING) {
            loadingOrExpanding = true;
        }
        return loadingOrExpanding;
    }

    static boolean isSavingOrExpanding (ContextWrapper contextWrapper) {
        boolean savingOrExpanding = false;
        PlaylistState status = readStatus(contextWrapper);
        if (status == PlaylistState.SAVING || status == PlaylistState.EXPANDING) {
            savingOrExpanding = true;

        }
        return savingOrExpanding;
    }

    /**
     * A null or empty filename is accepted here; once handled, it ends in ERROR_LOADING.
     */
    static Intent createLoadIntent (Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1617608752_211e346c3f_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check. Without this extra, onHandleIntent
        // defaults to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the loader finished without cancel or failure and the file is
     * fresh enough; status then becomes FRESH and AudioService is told. Other outcomes return null
     * with status STALE, NOT_FOUND or ERROR_LOADING. The exception is a cancelled load that did
     * not fail, which leaves status at LOADING for the caller to change.
     */
    private Playlist loadPlaylist (String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;

        // Stored in the field rather than a local so that onStartCommand and onDestroy can cancel
        // it while load() runs.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before load() starts, so the age is measured from the start of loading.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // If the loader is cancelled or has failed after load, null is returned; a
                // failed load ends in ERROR_LOADING.
                if (! playlistLoader.isCancelled() && ! playlistLoader.hasFailed()) {
                    // With the default one-day limit of 86,400,000 ms, a timestamp two days old
                    // gives an age of 172,800,000, which exceeds the limit and marks the playlist
                    // STALE. A timestamp later than now gives a negative age, which is also STALE.
                    // A limit of 0 or less skips the check.
                    long age = now - playlistLoader.timestamp;
                    if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
                        updateStatus(PlaylistState.STALE);
                    }
                    else {
                        playlist = playlistLoader.getPlaylist(this);
                        updateStatus(PlaylistState.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistLoader.hasFailed()) {
                    updateStatus(PlaylistState.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // Caught before IOException because FileNotFoundException is its subclass; a
                // missing file is reported as NOT_FOUND rather than as a read error.
                updateStatus(PlaylistState.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistState.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes through a new loader wrapped around the playlist, which replaces the playlistLoader
     * field. A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING
     * with an error broadcast. On success, SAVED is set before the filename is broadcast.
     */
    private void savePlaylist (Playlist playlist, String filename) {
        if (playlist != null && filename != null && ! "".equals(filename)) {
            updateStatus(PlaylistState.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    updateStatus(PlaylistState.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    updateStatus(PlaylistState.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            updateStatus(PlaylistState.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    static Playlist getCurrentPlaylist () {
        return currentPlaylist;
    }

    /**
     * Lets other code replace the source that EXPAND and SAVE use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Matches the start of each ACTION_ and BROADCAST_ string and PREFS_NAME, but not the EXTRA_
     * keys.
     */
    public static String getPrefix () {
        return "com.dalredor.Lestibismillahcinta.Audioplayer_1617608752_211e346c3f.PlaylistManager.";
    }

    /**
     * Runs on the worker thread one intent at a time, so LOAD, EXPAND and SAVE never overlap. Each
     * one first sets its in-progress status, then sets a result status and sends a broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                updateStatus(PlaylistState.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (filename != null && ! "".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    // A cancelled loader or expander at this point counts as cancelled,
                    // even if a playlist was read.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        updateStatus(PlaylistState.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast is sent, so a receiver that calls
                            // getCurrentPlaylist sees the new playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // Sends the status that loadPlaylist left behind, for example STALE or
                        // NOT_FOUND, so receivers can tell a stale file from a missing one.
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
                else {
                    updateStatus(PlaylistState.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistState.EXPANDING);
                // A snapshot of the static field, so a setCurrentPlaylist call made during the
                // expansion does not change its source.
                final Playlist sourcePlaylist = currentPlaylist;
                String playlistId = null;
                boolean shouldSave = false;
                Playlist playlist = null;
                if (sourcePlaylist != null) {
                    playlistId = sourcePlaylist.id;
                    // All four array resource ids must be supplied. A missing extra reads as 0,
                    // and getStringArray throws Resources.NotFoundException for an id that does
                    // not exist.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename turns saving off. A null filename still reads the
                    // flag, and savePlaylist then ends in ERROR_SAVING.
                    if (! "".equals(filename)) {
                        shouldSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // A cancel that arrived before this point stops the work before any expander
                    // is built, and the error broadcast carries the source id.
                    if (cancelled) {
                        updateStatus(PlaylistState.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else {
                        if (sourcePlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The expander starts from the source's id and title, and the
                                // lines below copy the source's author, genre, album and year into
                                // it.
                                playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                                if (playlistExpander != null) {
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    playlistExpander.author = sourcePlaylist.author;
                                    playlistExpander.genre = sourcePlaylist.genre;
                                    playlistExpander.album = sourcePlaylist.album;
                                    playlistExpander.year = sourcePlaylist.year;
                                    playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // A cancelled expander is treated as cancelled, even when build()
                    // returned a playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        updateStatus(PlaylistState.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        updateStatus(PlaylistState.EXPANDED);
                        // AudioService receives the expanded playlist, which also becomes
                        // currentPlaylist.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // Saving runs after the expanded broadcast, so receivers see EXPANDED
                        // first and then SAVED or an error. The final status is the save result,
                        // not EXPANDED.
                        if (shouldSave) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        updateStatus(PlaylistState.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // There is no current playlist to expand, so the error broadcast carries
                    // neither a filename nor an id.
                    updateStatus(PlaylistState.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves the static current playlist; when currentPlaylist is null, savePlaylist
                // reports ERROR_SAVING.
                updateStatus(PlaylistState.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }
}
