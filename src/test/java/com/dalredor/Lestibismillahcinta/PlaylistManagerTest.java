/*
 * Exercises both playlist manager services through their intents. Each test starts a load, expand,
 * save or cancel intent and lets TestHost deliver it and run the looper. It then waits for the
 * named local broadcast and checks its extras, the status stored in shared preferences, and the
 * manager's current playlist. The constructor registers one receiver for all five broadcast names
 * under both managers' prefixes. run clears that list before each intent, so a lookup sees only
 * the broadcasts from that intent.
 */
package com.dalredor.Lestibismillahcinta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Extras use this one prefix for both managers, so the other manager's STATUS is read through
     * it as well.
     */
    private static final String EXTRA = "com.dalredor.Lestibismillahcinta.PlaylistManager.extra.";
    /**
     * Actions and broadcasts are named PREFIX + "action." or "broadcast." + name.
     */
    private static final String PREFIX = Audioplayer_1617608752_211e346c3f_PlaylistManager.getPrefix();
    private final TestHost host;
    private final List<Intent> received;

    public PlaylistManagerTest() {
        host = new TestHost();
        // Five names under two prefixes give ten actions, one manager's at even indices and the
        // other's at odd ones.
        String[] names = {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"};
        String[] actions = new String[names.length * 2];
        for (int i = 0; i < names.length; i++) {
            actions[2 * i] = PREFIX + "broadcast." + names[i];
            actions[2 * i + 1] = Audioplayer_1617608749_6c95bf2b8a_PlaylistManager.getActionPrefix() + "broadcast." + names[i];
        }
        // The receiver is registered before any intent starts, on the broadcast manager the host
        // has just reset.
        received = host.listen(actions);
    }

    private static Playlist playlist() {
        // One track and all header fields are set, so expand tests can check which fields survive
        // and that a failed expand still leaves one track.
        Playlist playlist = new Playlist("id1", "Title");
        playlist.author = "Author";
        playlist.genre = "Genre";
        playlist.album = "Album";
        playlist.year = "2021";
        playlist.tracks.add(new AudioItem("http://127.0.0.1:1/a.mp3", "A", "About A", "audio/mpeg"));
        return playlist;
    }

    private File save(String filename) throws Exception {
        new Playlist.PlaylistLoader(playlist()).save(host.app, filename);
        // Returns the file so a caller can change its modification time.
        return host.app.getFileStreamPath(filename);
    }

    // Starts the intent and returns the broadcast it ends with.
    private Intent run(Intent intent, String prefix, String broadcast) throws Exception {
        // Clearing drops earlier broadcasts; otherwise the second PLAYLIST_NOT_LOADED lookup in a
        // test would find the first one.
        received.clear();
        // Under Robolectric this only queues the intent; until hands it to the service through
        // TestHost.runServices.
        host.app.startService(intent);
        host.until(() -> TestHost.find(received, prefix + "broadcast." + broadcast) != null);
        return TestHost.find(received, prefix + "broadcast." + broadcast);
    }

    private Intent intent(String action, String filename) {
        // The explicit component lets TestHost.runServices find the service class by name.
        return new Intent(PREFIX + "action." + action, null, host.app, Audioplayer_1617608752_211e346c3f_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", filename);
    }

    private static Intent arrays(Intent intent, int titles) {
        // Files, descriptions and track types are fixed, and only the titles array varies, so a
        // test can pass one of a different length.
        return intent.putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files).putExtra(EXTRA + "TITLES_RES_ID", titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
    }

    private void saveNotAPlaylist(String filename) throws Exception {
        try (FileOutputStream out = host.app.openFileOutput(filename, Context.MODE_PRIVATE)) {
            // These bytes are not JSON, so loading the file fails.
            out.write("not json".getBytes("UTF-8"));
        }
    }

    private PlaylistState status() {
        return Audioplayer_1617608752_211e346c3f_PlaylistManager.readStatus(host.app);
    }

    private Playlist loaded(String filename) throws Exception {
        // Reads the file back with a separate loader, apart from the manager's state.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(host.app, filename);
        return loader.getPlaylist(host.app);
    }

    @Test
    public void loadOfASavedFileIsFreshAndMakesItCurrent() throws Exception {
        save("p.json");
        Intent loaded = run(Audioplayer_1617608752_211e346c3f_PlaylistManager.createLoadIntent(host.app, "p.json"), PREFIX, "PLAYLIST_LOADED");
        assertEquals("id1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistState.FRESH, status());
        Playlist current = Audioplayer_1617608752_211e346c3f_PlaylistManager.getCurrentPlaylist();
        assertEquals("About A", current.tracks.get(0).description);
        assertEquals("2021", current.year);
    }

    @Test
    public void loadReportsStaleMissingUnreadableAndEmptyNames() throws Exception {
        // Dates the file two days back; setLastModified returns false if it could not, hence the
        // assert.
        assertTrue(save("old.json").setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        // A maximum age of one day (86400000 ms) against a file two days old gives STALE.
        Intent stale = intent("LOAD", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
        assertEquals("STALE", run(stale, PREFIX, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // A missing file also ends in PLAYLIST_NOT_LOADED, with status NOT_FOUND.
        assertEquals("NOT_FOUND", run(intent("LOAD", "none.json"), PREFIX, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // A file that is not a playlist leaves the loader failed and the status ERROR_LOADING.
        saveNotAPlaylist("bad.json");
        assertEquals("ERROR_LOADING", run(intent("LOAD", "bad.json"), PREFIX, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // An empty name ends in the ERROR broadcast instead of PLAYLIST_NOT_LOADED, with the same
        // status text.
        assertEquals("ERROR_LOADING", run(intent("LOAD", ""), PREFIX, "ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandBuildsFromTheArraysAndSavesAfterExpanding() throws Exception {
        // Expand works on the current playlist, which is set here directly.
        Audioplayer_1617608752_211e346c3f_PlaylistManager.setCurrentPlaylist(playlist());
        // SAVE_AFTER_EXPANDING adds a save to e.json, so run waits for PLAYLIST_SAVED; the earlier
        // PLAYLIST_EXPANDED is still in the list.
        Intent expand = arrays(intent("EXPAND", "e.json"), R.array.playlist_titles).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        run(expand, PREFIX, "PLAYLIST_SAVED");
        assertEquals("id1", TestHost.find(received, PREFIX + "broadcast.PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistState.SAVED, status());
        Playlist expanded = Audioplayer_1617608752_211e346c3f_PlaylistManager.getCurrentPlaylist();
        // The three array entries replace the fixture's single track.
        assertEquals(3, expanded.tracks.size());
        assertEquals("Placeholder track 2", expanded.tracks.get(1).title);
        // The header fields of the current playlist survive expanding.
        assertEquals("Title|Author|Genre|Album|2021", expanded.title + "|" + expanded.author + "|" + expanded.genre
                + "|" + expanded.album + "|" + expanded.year);
        // Read back from e.json, showing that the save wrote the expanded tracks.
        assertEquals("http://localhost:8000/track3.mp3", loaded("e.json").tracks.get(2).url);
        // The same object is handed to AudioService.playlist.
        assertSame(expanded, AudioService.playlist);
    }

    @Test
    public void expandWithoutACurrentPlaylistOrWithUnevenArraysFails() throws Exception {
        Intent expand = arrays(intent("EXPAND", "e.json"), R.array.playlist_titles);
        // With no current playlist, since the host cleared it, expanding ends in ERROR with
        // ERROR_EXPANDING.
        assertEquals("ERROR_EXPANDING", run(expand, PREFIX, "ERROR").getStringExtra(EXTRA + "STATUS"));

        Audioplayer_1617608752_211e346c3f_PlaylistManager.setCurrentPlaylist(playlist());
        // track_actions as titles differs in length from the other arrays, so expanding fails and
        // the playlist keeps its one track.
        Intent uneven = arrays(intent("EXPAND", "e.json"), R.array.track_actions);
        assertEquals("id1", run(uneven, PREFIX, "ERROR").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistState.ERROR_EXPANDING, status());
        assertEquals(1, Audioplayer_1617608752_211e346c3f_PlaylistManager.getCurrentPlaylist().tracks.size());
    }

    @Test
    public void saveWritesTheCurrentPlaylistOrFailsWithoutOne() throws Exception {
        // With no current playlist, saving ends in ERROR with ERROR_SAVING.
        assertEquals("ERROR_SAVING", run(intent("SAVE", "s.json"), PREFIX, "ERROR").getStringExtra(EXTRA + "STATUS"));

        Audioplayer_1617608752_211e346c3f_PlaylistManager.setCurrentPlaylist(playlist());
        assertEquals("s.json", run(intent("SAVE", "s.json"), PREFIX, "PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals("A", loaded("s.json").tracks.get(0).title);
    }

    @Test
    public void cancelWhileLoadingEndsCancelledLoading() throws Exception {
        save("p.json");
        Audioplayer_1617608752_211e346c3f_PlaylistManager manager = host.service(Audioplayer_1617608752_211e346c3f_PlaylistManager.class);
        // Both commands go in back to back, before until runs the looper, so the cancel reaches
        // the manager while the load is still pending.
        manager.onStartCommand(intent("LOAD", "p.json"), 0, 1);
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 2);
        host.until(() -> TestHost.find(received, PREFIX + "broadcast.ERROR") != null);
        assertEquals(PlaylistState.CANCELLED_LOADING, status());
        // The cancelled load never announces PLAYLIST_LOADED.
        assertEquals(null, TestHost.find(received, PREFIX + "broadcast.PLAYLIST_LOADED"));
    }

    @Test
    public void statusHelpersAnswerFromTheStoredStatus() throws Exception {
        // With nothing stored, the status reads UNKNOWN.
        assertEquals(PlaylistState.UNKNOWN, status());
        for (PlaylistState state : new PlaylistState[] {PlaylistState.LOADING, PlaylistState.EXPANDING, PlaylistState.SAVING}) {
            // Writes the status by enum name under the STATUS key of the manager's preferences
            // file.
            host.app.getSharedPreferences("com.dalredor.Lestibismillahcinta.Audioplayer_1617608752_211e346c3f.PlaylistManager",
                    Context.MODE_PRIVATE).edit().putString("STATUS", state.name()).commit();
            assertEquals(state, status());
            // EXPANDING counts for both combined helpers; LOADING is only loading-or-expanding,
            // and SAVING only saving-or-expanding.
            assertEquals(state == PlaylistState.EXPANDING, Audioplayer_1617608752_211e346c3f_PlaylistManager.isExpanding(host.app));
            assertEquals(state != PlaylistState.SAVING, Audioplayer_1617608752_211e346c3f_PlaylistManager.isLoadingOrExpanding(host.app));
            assertEquals(state != PlaylistState.LOADING, Audioplayer_1617608752_211e346c3f_PlaylistManager.isSavingOrExpanding(host.app));
        }
    }

    @Test
    public void theOtherManagerLoadsAndExpandsUnderItsOwnActions() throws Exception {
        // The other manager uses its own action prefix for actions and broadcasts, while extras
        // keep EXTRA.
        String prefix = Audioplayer_1617608749_6c95bf2b8a_PlaylistManager.getActionPrefix();
        save("p.json");
        run(Audioplayer_1617608749_6c95bf2b8a_PlaylistManager.createLoadIntent(host.app, "p.json"), prefix, "PLAYLIST_LOADED");
        assertEquals("id1", Audioplayer_1617608749_6c95bf2b8a_PlaylistManager.getCurrentPlaylist().id);

        // No filename and no save flag are given, so run waits on PLAYLIST_EXPANDED.
        Intent expand = arrays(new Intent(prefix + "action.EXPAND", null, host.app, Audioplayer_1617608749_6c95bf2b8a_PlaylistManager.class),
                R.array.playlist_titles);
        run(expand, prefix, "PLAYLIST_EXPANDED");
        Playlist expanded = Audioplayer_1617608749_6c95bf2b8a_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, expanded.tracks.size());
        assertEquals("Album", expanded.album);
        assertSame(expanded, AudioService.playlist);
        assertNotNull(Audioplayer_1617608749_6c95bf2b8a_PlaylistManager.readStatus(host.app));
        // After expanding, the stored status no longer reports work in progress.
        assertFalse(Audioplayer_1617608749_6c95bf2b8a_PlaylistManager.isLoadingOrExpanding(host.app));

        saveNotAPlaylist("bad.json");
        Intent load = Audioplayer_1617608749_6c95bf2b8a_PlaylistManager.createLoadIntent(host.app, "bad.json");
        // A file that is not JSON fails the same way under the other manager, and its status then
        // reports no work in progress.
        assertEquals("ERROR_LOADING", run(load, prefix, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertFalse(Audioplayer_1617608749_6c95bf2b8a_PlaylistManager.isLoadingOrExpanding(host.app));
    }
}
