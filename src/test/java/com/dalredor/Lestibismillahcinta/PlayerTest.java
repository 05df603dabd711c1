/*
 * Drives the player activity end to end under Robolectric. Each test saves a playlist file or
 * none, starts the activity, and waits in TestHost.until for the track list to fill. It then acts
 * on rows by tap, by long press and a dialog item, or through the options menu. It checks row
 * status text, toasts, dialogs, cached files and the audio service's media player. TestHost runs
 * the started services, the main looper and a local HTTP server, and tearDown stops that server
 * after each test.
 */
package com.dalredor.Lestibismillahcinta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /**
     * 200000 zero bytes served as the track body; the download test checks that the cached file
     * has exactly this length.
     */
    private static final byte[] AUDIO = new byte[200000];
    /**
     * A new host per test instance resets the app's statics and the broadcast manager in its
     * constructor, before any activity is built.
     */
    private final TestHost host = new TestHost();
    private ActivityController<Audioplayer_1617608752_211e346c3f> controller;
    private Audioplayer_1617608752_211e346c3f player;

    @After
    public void tearDown() {
        // Frees the HTTP server's port after each test; this does nothing when the test served
        // nothing.
        host.stop();
    }

    // Saves a playlist of the given URLs (titled T0, T1, ...) where the player loads it from.
    private void savePlaylist(String... urls) throws Exception {
        Playlist playlist = new Playlist("saved", "Saved");
        for (int i = 0; i < urls.length; i++) {
            // The titles T0, T1, … are what trackInfo waits for, as "Title: T" + position.
            playlist.tracks.add(new AudioItem(urls[i], "T" + i, "Description " + i, "audio/mpeg"));
        }
        // The file is written under the player's PLAYLIST_FILE name, so this must run before start
        // for the activity to load it.
        new Playlist.PlaylistLoader(playlist).save(host.app, Audioplayer_1617608752_211e346c3f.PLAYLIST_FILE);
    }

    private void start(int rows) throws Exception {
        controller = Robolectric.buildActivity(Audioplayer_1617608752_211e346c3f.class).setup();
        player = controller.get();
        // Waits for both the item count and a title in row 0, because the adapter can report its
        // items before any view holder is bound; until then row returns "".
        host.until(() -> list().getAdapter().getItemCount() == rows && !row(0, R.id.track_title).isEmpty());
    }

    private RecyclerView list() {
        return player.findViewById(R.id.tracks);
    }

    private String row(int position, int viewId) {
        RecyclerView.ViewHolder holder = list().findViewHolderForAdapterPosition(position);
        // A null holder means the row is not laid out, so polling callers see "" instead of an
        // exception.
        return (holder == null) ? "" : ((TextView) holder.itemView.findViewById(viewId)).getText().toString();
    }

    // Long press on a row, then one of Track info, Download, Cancel download, Delete download.
    private void action(int position, int which) {
        // Assumes the row has a holder; callers only act on rows that start has already waited
        // for.
        list().findViewHolderForAdapterPosition(position).itemView.performLongClick();
        // The latest AlertDialog is the row's action list, and clickOnItem picks by index in that
        // list.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
    }

    // Starts with one served track and downloads it from its row.
    private String startWithADownloadedTrack() throws Exception {
        // serve returns only the base URL, so the path is appended here.
        String url = host.serve("/a.mp3", 200, "audio/mpeg", AUDIO) + "/a.mp3";
        savePlaylist(url);
        start(1);
        // Item 1 is Download, and the row's "Downloaded" status is the signal that the cached file
        // is complete.
        action(0, 1);
        host.until(() -> row(0, R.id.track_status).equals("Downloaded"));
        return url;
    }

    private String cachedPath(String url) {
        // Uses the host's cache service instance, the same one TestHost binds for the app.
        return host.service(AudioCacheService.class).getItemPath(url);
    }

    // Track info on a row; returns dialog 2's text.
    private String trackInfo(int position) throws Exception {
        action(position, 0);
        // Checks the title prefix as well as the flag, because a dialog from an earlier row may
        // still be the latest; position 1 waits for "Title: T1".
        host.until(() -> player.trackInfoReady && dialogMessage().startsWith("Title: T" + position));
        return dialogMessage();
    }

    private String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Reads the message view, so this works only on a dialog built with a message, not on the
        // item list that action opens.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private void assertPlays(String source) throws Exception {
        // The service creates its player on its own schedule, so this polls until it exists and is
        // playing.
        host.until(() -> host.service(AudioService.class).player != null && host.service(AudioService.class).player.isPlaying());
        // Both sides go through DataSource, so a URL and a file path are compared in the form the
        // shadow player recorded.
        assertEquals(DataSource.toDataSource(source), shadowOf(host.service(AudioService.class).player).getDataSource());
    }

    @Test
    public void withNoSavedPlaylistThePlaceholderTracksShowAndAreSaved() throws Exception {
        start(3);
        // With no saved file, the three placeholder rows are built and then saved; the SAVED
        // status shows that the file below was written.
        host.until(() -> Audioplayer_1617608752_211e346c3f_PlaylistManager.readStatus(player) == PlaylistState.SAVED);
        assertEquals("Placeholder track 1", row(0, R.id.track_title));
        assertEquals("Not downloaded", row(0, R.id.track_status));
        assertTrue(player.getFileStreamPath(Audioplayer_1617608752_211e346c3f.PLAYLIST_FILE).exists());
    }

    @Test
    public void aSavedPlaylistShowsItsTracks() throws Exception {
        String base = host.serve("/a.mp3", 200, "audio/mpeg", AUDIO);
        // Only a.mp3 is served; b.mp3 needs no handler because this test reads only titles and
        // status.
        savePlaylist(base + "/a.mp3", base + "/b.mp3");
        start(2);
        assertEquals("T1", row(1, R.id.track_title));
        // FRESH shows the rows came from the saved file.
        assertEquals(PlaylistState.FRESH, Audioplayer_1617608752_211e346c3f_PlaylistManager.readStatus(player));
    }

    @Test
    public void downloadShowsTheRowDownloadedAndThenDeleteRemovesIt() throws Exception {
        String url = startWithADownloadedTrack();
        File file = new File(cachedPath(url));
        assertEquals(AUDIO.length, file.length());
        // The downloaded file sits directly in the cache service's directory.
        assertEquals(host.service(AudioCacheService.class).getCacheDirectory(), file.getParent());

        // Item 3 is Delete download, which should return the row to its first status and remove
        // the file.
        action(0, 3);
        host.until(() -> row(0, R.id.track_status).equals("Not downloaded"));
        assertFalse(file.exists());
    }

    @Test
    public void cancelDownloadStopsARunningDownload() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // serveSlowly sends the headers and one byte, then blocks on the latch, so the download
        // stays at "Downloading" until release.
        String url = host.serveSlowly("/slow.mp3", release) + "/slow.mp3";
        savePlaylist(url);
        start(1);
        action(0, 1);
        host.until(() -> row(0, R.id.track_status).equals("Downloading"));
        // Cancel is chosen while the body is held back, and the latch opens only afterwards, so
        // the download cannot finish first.
        action(0, 2);
        release.countDown();
        host.until(() -> row(0, R.id.track_status).equals("Download cancelled"));
        // A cancelled download leaves no file at the URL's cached path.
        assertFalse(new File(cachedPath(url)).exists());
    }

    @Test
    public void aDownloadFromAnUnreachableUrlShowsItsError() throws Exception {
        // Nothing answers on loopback port 1, so the connection fails at once.
        savePlaylist("http://127.0.0.1:1/none.mp3");
        start(1);
        action(0, 1);
        host.until(() -> row(0, R.id.track_status).equals("Download failed"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Unable to download http://127.0.0.1:1/none.mp3"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void settingsOpenWithTheCheckboxTitleWrapped() throws Exception {
        start(3);
        shadowOf(player).clickMenuItem(R.id.settings);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(player).getNextStartedActivity()).setup().get();
        // Gives the settings fragment 100 ms on the main looper to attach and lay out before its
        // title view is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        TextView title = settings.getSupportFragmentManager().findFragmentById(android.R.id.content)
                .getView().findViewById(android.R.id.title);
        assertEquals(player.getString(R.string.adaptive_columns_title), title.getText().toString());
        // NATIVE graphics mode measures text for real, so a line count above 1 means the title
        // wrapped.
        assertTrue(title.getLineCount() > 1);
    }

    @Test
    @Config(qualifiers = "+land")
    public void landscapeGivesMoreColumnsUnlessTheSettingIsOff() throws Exception {
        start(3);
        // The "+land" qualifier gives a landscape configuration, where the grid should use more
        // than 2 columns.
        host.until(() -> ((GridLayoutManager) list().getLayoutManager()).getSpanCount() > 2);
        // Detached and attached again, the grid keeps its count.
        int columns = ((GridLayoutManager) list().getLayoutManager()).getSpanCount();
        ViewGroup parent = (ViewGroup) list().getParent();
        RecyclerView list = list();
        // Removing and adding the list again detaches and reattaches the RecyclerView; its span
        // count must stay the same.
        parent.removeView(list);
        parent.addView(list);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(columns, ((GridLayoutManager) list().getLayoutManager()).getSpanCount());
        PreferenceManager.getDefaultSharedPreferences(player).edit()
                .putBoolean(player.getString(R.string.pref_adaptive_columns), false).commit();
        // A pause and resume after the preference is turned off must bring the grid back to 2
        // columns.
        controller.pause().resume();
        host.until(() -> ((GridLayoutManager) list().getLayoutManager()).getSpanCount() == 2);
    }

    @Test
    public void tappingAServedTrackPlaysItsUrlAndStopStops() throws Exception {
        String url = host.serve("/a.mp3", 200, "audio/mpeg", AUDIO) + "/a.mp3";
        savePlaylist(url);
        start(1);
        list().findViewHolderForAdapterPosition(0).itemView.performClick();
        assertPlays(url);

        shadowOf(player).clickMenuItem(R.id.stop);
        // Stop in the options menu ends with the service holding no player.
        host.until(() -> host.service(AudioService.class).player == null);
    }

    @Test
    public void aCachedTrackPlaysItsFile() throws Exception {
        String url = startWithADownloadedTrack();
        // With the server stopped, a playing track proves that the source is the cached file.
        host.stop();
        list().findViewHolderForAdapterPosition(0).itemView.performClick();
        assertPlays(cachedPath(url));
    }

    @Test
    public void aMissingOrUnreachableTrackShowsTheFetchErrorAndPlaysNothing() throws Exception {
        String base = host.serve("/a.mp3", 200, "audio/mpeg", AUDIO);
        // missing.mp3 has no handler, so the server answers 404; the second URL is refused.
        savePlaylist(base + "/missing.mp3", "http://127.0.0.1:1/none.mp3");
        start(2);
        for (int i = 0; i < 2; i++) {
            // Cleared on each pass so the wait sees only this tap's toast.
            ShadowToast.reset();
            list().findViewHolderForAdapterPosition(i).itemView.performClick();
            host.until(() -> ShadowToast.getTextOfLatestToast() != null);
            assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast()
                    .startsWith((i == 0) ? "HTTP 404" : "Connection refused"));
        }
        // Neither failing tap leaves a player in the service.
        assertNull(host.service(AudioService.class).player);
    }

    @Test
    public void trackInfoShowsTheTrackMetadataAndDescription() throws Exception {
        savePlaylist("http://127.0.0.1:1/a.mp3", "http://127.0.0.1:1/b.mp3");
        // Metadata is keyed by data source, so only a.mp3 gets an artist and an album.
        DataSource source = DataSource.toDataSource("http://127.0.0.1:1/a.mp3", new HashMap<>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "An artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "An album");
        start(2);
        assertEquals("Title: T0\nArtist: An artist\nAlbum: An album\nDescription: Description 0\n"
                + "URL: http://127.0.0.1:1/a.mp3", trackInfo(0));

        // With no metadata registered, T1's Artist and Album come out empty.
        assertEquals("Title: T1\nArtist: \nAlbum: \nDescription: \nURL: http://127.0.0.1:1/b.mp3", trackInfo(1));
    }

    @Test
    public void aFailingTrackInfoReadShowsAToastAndNoDialog() throws Exception {
        savePlaylist("http://127.0.0.1:1/a.mp3");
        // The shadow retriever throws for this source, so the info read fails.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://127.0.0.1:1/a.mp3", new HashMap<>()),
                new IllegalArgumentException("unreadable"));
        start(1);
        action(0, 0);
        host.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(player.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // The flag stays false after a failed read.
        assertFalse(player.trackInfoReady);
        // Only the row's actions and dialog 3 were shown.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void aTrackInfoReadSlowerThanTheTimeOutShowsEmptyFields() throws Exception {
        savePlaylist("http://127.0.0.1:1/a.mp3");
        // This registers metadata by the plain URL, so without the time-out the artist would show.
        ShadowMediaMetadataRetriever.addMetadata("http://127.0.0.1:1/a.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "An artist");
        start(1);
        // The read waits behind this task, longer than the time-out.
        CountDownLatch release = new CountDownLatch(1);
        // AsyncTask.execute runs on the serial executor, so this blocking task holds it and any
        // task queued after it waits.
        AsyncTask.execute(() -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        action(0, 0);
        // Advancing the main looper by 11 seconds passes the time-out, so the dialog shows with
        // empty fields.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(player.trackInfoReady);
        assertEquals("Title: T0\nArtist: \nAlbum: \nDescription: \nURL: http://127.0.0.1:1/a.mp3", dialogMessage());
        // Releasing the latch lets the blocked task finish, so the serial executor is free again
        // for later tests.
        release.countDown();
    }
}
