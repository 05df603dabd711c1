/*
 * On create it registers one receiver for playlist and cache broadcasts, starts and binds the
 * cache service and asks the playlist manager to load playlist.json; the receiver builds a default
 * playlist when none loaded and otherwise redraws the grid from the current playlist. audioCache
 * stays null until the connection arrives, so rows, taps and actions fall back while unbound.
 * Playback always goes through AudioService with either a cached file path or a fetched URL. Track
 * info is read in the background with a time-out on the main thread, and a token object lets only
 * the latest, still-pending read hand on its result.
 */
package com.dalredor.Lestibismillahcinta;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The player screen: the playlist's tracks in a grid, each with its download status. A tap plays a
 * track; a long press offers track info and the download actions of the bound audio cache.
 * Dialog 3 shows while track info is read, dialog 2 shows it.
 */
public class Audioplayer_1617608752_211e346c3f extends AppCompatActivity {

    /**
     * Loaded in onCreate and named as the save target when the default playlist is expanded.
     */
    static final String PLAYLIST_FILE = "playlist.json";
    /**
     * Named as the current cache each time the cache service connects.
     */
    static final String CACHE_FILE = "audio_cache.json";
    private static final int DEFAULT_COLUMNS = 2;
    /**
     * After 10000 ms, that is 10 s, TrackInfoTimeout shows dialog 2 with blank artist, album and
     * description.
     */
    private static final long TRACK_INFO_TIMEOUT_MILLISECS = 10000;
    private static final String PLAYLIST_EXTRA = "com.dalredor.Lestibismillahcinta.PlaylistManager.extra.";
    private static final String CACHE_BROADCAST = "com.dalredor.Lestibismillahcinta.AudioCache.broadcast.";

    // Set by TrackFetchListener when a fetch fails; shown once the fetch has ended.
    String fetchErrorMessage;

    // Filled by TrackInfoHandler or TrackInfoTimeout for dialog 2.
    String trackUrl;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackDescription;
    String trackComment;
    /**
     * False from the start of a read until dialog 2's text has been prepared.
     */
    boolean trackInfoReady;
    /**
     * The message dialog 2 is built with; empty until the first prepareTrackInfoDialog.
     */
    private String trackInfoText = "";
    /**
     * Token of the pending metadata read, compared by identity; null once the read has been
     * answered or stopped.
     */
    private Object trackInfoRead;
    /**
     * Only the latest read's time-out is kept here, so removeTrackInfoTimeout cancels that one
     * alone.
     */
    private Runnable trackInfoTimeout;

    /**
     * Made while the activity is constructed on the main thread, so everything posted to it runs
     * there.
     */
    private final Handler handler = new Handler();
    /**
     * Copied from the current playlist by showTracks; the adapter reads only this list.
     */
    private final List<AudioItem> tracks = new ArrayList<>();
    private RecyclerView trackList;
    /**
     * Null before the service connects and after it disconnects; every use below checks for that.
     */
    private AudioCacheApi audioCache;
    private LocalBroadcastManager broadcastManager;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // No saved playlist could be loaded, so a default one is built.
            if ((Audioplayer_1617608752_211e346c3f_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                expandPlaylist();
            } else if ((CACHE_BROADCAST + "ERROR").equals(action)) {
                String message = intent.getStringExtra("com.dalredor.Lestibismillahcinta.extra.ERROR_MESSAGE");
                // A missing or empty message shows no toast.
                if ((message != null) && (message.length() > 0)) {
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                }
            } else {
                // A playlist was loaded or expanded, or a track's cache status changed.
                showTracks();
            }
        }
    };

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Relies on the cache service's binder being a ServiceBinder whose service is an
            // AudioCacheApi; otherwise these casts throw ClassCastException.
            audioCache = (AudioCacheApi) ((ServiceBinder<?>) binder).getService();
            // Rows bound before this point showed CacheItem.empty(); showTracks redraws them with
            // real statuses.
            audioCache.setCurrentCache(CACHE_FILE);
            showTracks();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCache = null;
        }
    };

    private final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(getLayoutInflater().inflate(R.layout.track_row, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            CacheItem cacheItem = (audioCache != null) ? audioCache.getCacheItem(item.url) : CacheItem.empty();
            // A cached item shows DOWNLOADED whatever its stored status; the label is picked by
            // ordinal from R.array.cache_statuses, so that array needs one entry per CacheStatus
            // in enum order.
            CacheItem.CacheStatus status = cacheItem.flag ? CacheItem.CacheStatus.DOWNLOADED : cacheItem.status;
            ((TextView) holder.itemView.findViewById(R.id.track_title)).setText(item.title);
            ((TextView) holder.itemView.findViewById(R.id.track_status))
                    .setText(getResources().getStringArray(R.array.cache_statuses)[status.ordinal()]);
            // The long press returns true, so the tap listener does not also fire.
            holder.itemView.setOnClickListener(view -> play(item));
            holder.itemView.setOnLongClickListener(view -> {
                showActions(item);
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);
        trackList = findViewById(R.id.tracks);
        trackList.setAdapter(adapter);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"}) {
            filter.addAction(Audioplayer_1617608752_211e346c3f_PlaylistManager.getPrefix() + "broadcast." + name);
        }
        for (String name : new String[] {"STATUS_CHANGE", "DOWNLOADED", "DELETED", "ERROR"}) {
            filter.addAction(CACHE_BROADCAST + name);
        }
        // Senders that add CATEGORY_DEFAULT match only if the filter lists it, since every
        // category of an intent must be in the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(receiver, filter);

        // The same intent starts and binds the service, so it keeps running after onDestroy
        // unbinds.
        Intent cacheIntent = new Intent("com.dalredor.Lestibismillahcinta.AudioCache.action.START", null, this, AudioCacheService.class);
        startService(cacheIntent);
        bindService(cacheIntent, connection, BIND_AUTO_CREATE);
        // Its answer is handled by the receiver registered above.
        startService(Audioplayer_1617608752_211e346c3f_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set each time the screen is shown, so a changed column setting applies.
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, DEFAULT_COLUMNS));
    }

    @Override
    protected void onDestroy() {
        broadcastManager.unregisterReceiver(receiver);
        unbindService(connection);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.player, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        if (item.getItemId() == R.id.stop) {
            // AudioService releases its player and stops itself on STOP.
            startService(new Intent(AudioService.ACTION_STOP, null, this, AudioService.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * With no current playlist the grid empties.
     */
    private void showTracks() {
        Playlist playlist = Audioplayer_1617608752_211e346c3f_PlaylistManager.getCurrentPlaylist();
        tracks.clear();
        if (playlist != null) {
            tracks.addAll(playlist.tracks);
        }
        adapter.notifyDataSetChanged();
    }

    // No saved playlist: a new current playlist, expanded from the arrays in res and saved.
    private void expandPlaylist() {
        Audioplayer_1617608752_211e346c3f_PlaylistManager.setCurrentPlaylist(new Playlist("default", getString(R.string.app_name)));
        Intent intent = new Intent(Audioplayer_1617608752_211e346c3f_PlaylistManager.getPrefix() + "action.EXPAND", null,
                this, Audioplayer_1617608752_211e346c3f_PlaylistManager.class);
        intent.putExtra(PLAYLIST_EXTRA + "FILES_RES_ID", R.array.playlist_files);
        intent.putExtra(PLAYLIST_EXTRA + "TITLES_RES_ID", R.array.playlist_titles);
        intent.putExtra(PLAYLIST_EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
        intent.putExtra(PLAYLIST_EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
        intent.putExtra(PLAYLIST_EXTRA + "FILENAME", PLAYLIST_FILE);
        intent.putExtra(PLAYLIST_EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void showActions(final AudioItem item) {
        // The index follows R.array.track_actions: 0 shows info, 1 downloads, 2 cancels and any
        // other deletes; info works unbound, the other actions are dropped while audioCache is
        // null.
        new AlertDialog.Builder(this).setTitle(item.title).setItems(R.array.track_actions, (dialog, which) -> {
            if (which == 0) {
                showTrackInfo(item);
            } else if (audioCache != null) {
                if (which == 1) {
                    audioCache.downloadItem(item.url);
                } else if (which == 2) {
                    audioCache.cancelDownload(item.url);
                } else {
                    audioCache.deleteCache(item.url);
                }
            }
        }).show();
    }

    // A cached track plays from its file; any other is checked by a Fetcher first.
    private void play(AudioItem item) {
        // The cached flag alone is not enough: a flagged item whose file is gone is fetched from
        // its URL instead.
        if ((audioCache != null) && audioCache.isCached(item.url) && new File(audioCache.getItemPath(item.url)).exists()) {
            startAudio(audioCache.getItemPath(item.url));
        } else {
            // Cleared so a message left by an earlier fetch is not shown again.
            fetchErrorMessage = null;
            new Fetcher(item.url, new TrackFetchListener(this, item)).start(() -> {
                if (fetchErrorMessage != null) {
                    Toast.makeText(this, fetchErrorMessage, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    private void startAudio(String source) {
        startService(new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class)
                .putExtra(AudioService.EXTRA_SOURCE, source));
    }

    static void playFetchedItem(Audioplayer_1617608752_211e346c3f player, AudioItem item, FetchResult fetchResult) {
        // Plays the fetch result's URL, which may differ from the item's own.
        player.startAudio(fetchResult.url);
    }

    // Dialog 3 while the metadata is read off the main thread; TrackInfoHandler takes the result,
    // TrackInfoTimeout the time-out, TrackInfoFailure a failed read. A read that was stopped hands
    // nothing on.
    private void showTrackInfo(final AudioItem item) {
        trackInfoReady = false;
        showDialog(3);
        // A cached item is read from its file path, any other from its URL.
        final String source = ((audioCache != null) && audioCache.isCached(item.url)) ? audioCache.getItemPath(item.url) : item.url;
        final TrackInfoListener listener = new TrackInfoHandler(this, item);
        // A fresh token per read; a newer read replaces it, so an older read's result is dropped.
        final Object read = new Object();
        trackInfoRead = read;
        trackInfoTimeout = new TrackInfoTimeout(this, item);
        // The time-out is posted before the read starts, so even a read that never finishes ends
        // in dialog 2.
        handler.postDelayed(trackInfoTimeout, TRACK_INFO_TIMEOUT_MILLISECS);
        AsyncTask.execute(() -> {
            Runnable result;
            try {
                final TrackInfo trackInfo = readTrackInfo(source, item.description);
                result = () -> listener.onCompleteTrackInfo(trackInfo);
            } catch (IOException | RuntimeException e) {
                result = () -> {
                    stopTrackInfoRead(this);
                    removeTrackInfoTimeout(this);
                    new TrackInfoFailure(this).run();
                };
            }
            final Runnable handOn = result;
            // Back on the main thread, the result runs only if this read's token is still current;
            // a read taking 12 s finds the token nulled by the time-out at 10 s and is dropped.
            handler.post(() -> {
                if (trackInfoRead == read) {
                    handOn.run();
                }
            });
        });
    }

    private static TrackInfo readTrackInfo(String source, String description) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A leading slash marks a local file; anything else is opened as a URL with no extra
            // headers.
            if (source.startsWith("/")) {
                retriever.setDataSource(source);
            } else {
                retriever.setDataSource(source, new HashMap<String, String>());
            }
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            // Only when both are missing is null returned, and one missing field becomes an empty
            // string; a null result makes the handler blank the description too.
            if ((artist == null) && (album == null)) {
                return null;
            }
            return new TrackInfo((artist != null) ? artist : "", (album != null) ? album : "", description);
        } finally {
            // Released on every path, including the early return and exceptions.
            retriever.release();
        }
    }

    // Stops the running metadata read: its result is no longer handed on.
    static void stopTrackInfoRead(Audioplayer_1617608752_211e346c3f player) {
        player.trackInfoRead = null;
    }

    // Dialog 2 is made anew, with this text, the next time it is shown.
    static void prepareTrackInfoDialog(Audioplayer_1617608752_211e346c3f player) {
        // Drops the kept dialog so onCreateDialog builds it again with the new text; otherwise
        // showDialog would reuse the old one.
        player.removeDialog(2);
        // R.string.track_info takes title, artist, album, description and URL in that order;
        // trackComment is not part of it.
        player.trackInfoText = player.getString(R.string.track_info, player.trackTitle, player.trackArtist,
                player.trackAlbum, player.trackDescription, player.trackUrl);
    }

    static void removeTrackInfoTimeout(Audioplayer_1617608752_211e346c3f player) {
        player.handler.removeCallbacks(player.trackInfoTimeout);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2's message is fixed when it is built, which is why prepareTrackInfoDialog
        // removes it first.
        if (id == 3) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.reading_track_info));
            return progressDialog;
        }
        if (id == 2) {
            return new AlertDialog.Builder(this).setMessage(trackInfoText).setPositiveButton(android.R.string.ok, null).create();
        }
        return super.onCreateDialog(id);
    }

    /**
     * Static, so it holds the player and item explicitly; handed to the Fetcher that play starts.
     */
    private static final class TrackFetchListener
        implements Fetcher.FetchListener
    {
        /**
         * Hands the item and the fetch result back to the outer player.
         */
        @Override
        public final void onFetchComplete(FetchResult fetchResult)
        {
            playFetchedItem(this.outer, item, fetchResult);
        }

        @Override
        public final void onFetchFailed(String errorMessage, int errorType)
        {
            // Only ERROR_STATUS and ERROR_REQUEST store the message. Every other type is ignored.
            if (errorType == Fetcher.ERROR_STATUS || errorType == Fetcher.ERROR_REQUEST)
            {
                outer.fetchErrorMessage = errorMessage;
            }
        }

        final Audioplayer_1617608752_211e346c3f outer;
        final AudioItem item;

        TrackFetchListener(Audioplayer_1617608752_211e346c3f player, AudioItem audioitem)
        {
            super();
            outer = player;
            item = audioitem;
        }
    }

    /**
     * Runs on the main thread, posted by showTrackInfo only while its read's token is current.
     */
    private static final class TrackInfoHandler
        implements TrackInfoListener
    {
        /**
         * With no track info, artist, album and description become empty strings. The comment is
         * always cleared. URL and title always come from the item.
         */
        @Override
        public final void onCompleteTrackInfo(TrackInfo trackInfo)
        {
            // Removing dialog 3 also dismisses it if it is showing.
            outer.removeDialog(3);
            // With the token nulled nothing else from this read is handed on.
            stopTrackInfoRead(this.outer);
            outer.trackUrl = item.url;
            if (trackInfo != null)
            {
                outer.trackArtist = trackInfo.artist;
                outer.trackAlbum = trackInfo.album;
                outer.trackDescription = trackInfo.description;
            }
            else
            {
                outer.trackArtist = "";
                outer.trackAlbum = "";
                outer.trackDescription = "";
            }
            outer.trackComment = "";
            outer.trackTitle = item.title;
            prepareTrackInfoDialog(this.outer);
            // Set before removeTrackInfoTimeout and before dialog 2 is shown.
            outer.trackInfoReady = true;
            // Cancels the time-out so it does not show dialog 2 a second time.
            removeTrackInfoTimeout(this.outer);
            outer.showDialog(2);
        }

        final Audioplayer_1617608752_211e346c3f outer;
        final AudioItem item;

        TrackInfoHandler(final Audioplayer_1617608752_211e346c3f player, final AudioItem audioitem)
        {
            super();
            outer = player;
            item = audioitem;
        }
    }

    /**
     * Posted with a 10 s delay by showTrackInfo and cancelled when the read is answered first.
     */
    private static final class TrackInfoTimeout
        implements Runnable
    {
        /**
         * Same result as the listener with null track info. Here removeTrackInfoTimeout runs before
         * the fields are filled and before trackInfoReady is set.
         */
        @Override
        public final void run()
        {
            this.outer.removeDialog(3);
            // Nulls the token so a result that arrives later is dropped.
            stopTrackInfoRead(outer);
            removeTrackInfoTimeout(outer);
            outer.trackUrl = item.url;
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackDescription = "";
            outer.trackComment = "";
            outer.trackTitle = item.title;
            prepareTrackInfoDialog(this.outer);
            outer.trackInfoReady = true;
            this.outer.showDialog(2);
        }

        final Audioplayer_1617608752_211e346c3f outer;
        final AudioItem item;

        TrackInfoTimeout(Audioplayer_1617608752_211e346c3f player, AudioItem audioitem)
        {
            super();
            outer = player;
            item = audioitem;
        }
    }

    /**
     * Run on the main thread after the failed read has cleared its token and time-out.
     */
    private static final class TrackInfoFailure
        implements Runnable
    {
        @Override
        public final void run()
        {
            outer.removeDialog(3);
            // Dialog 3 is removed first so it does not stay on screen.
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        final Audioplayer_1617608752_211e346c3f outer;

        TrackInfoFailure(Audioplayer_1617608752_211e346c3f player)
        {
            super();
            outer = player;
        }
    }
}
