/*
 * Robolectric tests that drive AudioCacheService through its methods and start intents, and
 * observe it through the local broadcasts recorded in received. TestHost provides the app, the
 * service instances and the local URLs the downloads fetch. The constructor selects cache file
 * c.json and waits for its first load, so each test starts from an empty cache. Because waitFor
 * returns the first matching intent recorded, tests clear received before awaiting a broadcast
 * again.
 */
package com.dalredor.Lestibismillahcinta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String EXTRA = "com.dalredor.Lestibismillahcinta.extra.";
    /**
     * Only the six stages listed below are recorded in received.
     */
    private static final String BROADCAST = "com.dalredor.Lestibismillahcinta.AudioCache.broadcast.";
    private final TestHost host = new TestHost();
    /**
     * Field initializers run in order, so the listener is registered before the service exists and
     * catches its earliest broadcasts.
     */
    private final List<Intent> received = host.listen(BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE",
            BROADCAST + "DELETED", BROADCAST + "SAVED", BROADCAST + "LOADED", BROADCAST + "ERROR");
    private final AudioCacheService cache = host.service(AudioCacheService.class);

    public AudioCacheServiceTest() throws Exception {
        // c.json is registered first and then selected as the current cache.
        AudioCacheService.registerCacheMap("c.json", null);
        cache.setCurrentCache("c.json");
        // No cache file yet: the loader answers FILE_NOT_FOUND, an ERROR with no message.
        waitFor("ERROR");
        // Cleared so that tests awaiting ERROR do not find the constructor's one.
        received.clear();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Polls until a matching intent is recorded, then returns the first one; older matches hide
     * newer ones unless received was cleared.
     */
    private Intent waitFor(String broadcast) throws Exception {
        host.until(() -> TestHost.find(received, BROADCAST + broadcast) != null);
        return TestHost.find(received, BROADCAST + broadcast);
    }

    private Intent action(String action) {
        // An explicit intent to AudioCacheService whose action is the action prefix plus the given
        // name.
        return new Intent("com.dalredor.Lestibismillahcinta.AudioCache.action." + action, null, host.app, AudioCacheService.class);
    }

    private String download() throws Exception {
        // 5000 zero bytes served as audio/mpeg; serve returns the base URL, and the path is
        // appended.
        String url = host.serve("/a.mp3", 200, "audio/mpeg", new byte[5000]) + "/a.mp3";
        cache.downloadItem(url);
        waitFor("DOWNLOADED");
        received.clear();
        return url;
    }

    @Test
    public void theDownloadActionFetchesIntoTheCacheAndAutoplays() throws Exception {
        String url = host.serve("/a.mp3", 200, "audio/mpeg", new byte[100000]) + "/a.mp3";
        // An immutable PendingIntent that starts AudioService playing url; it rides in the
        // DOWNLOAD intent as the autoplay target.
        PendingIntent play = PendingIntent.getService(host.app, 0, new Intent(AudioService.ACTION_PLAY, null, host.app,
                AudioService.class).putExtra(AudioService.EXTRA_SOURCE, url), PendingIntent.FLAG_IMMUTABLE);
        host.app.startService(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url).putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", play));
        String path = waitFor("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        // The file lands directly in the cache directory with all 100000 bytes.
        assertEquals(cache.getCacheDirectory(), new File(path).getParent());
        assertEquals(100000, new File(path).length());
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getCacheItem(url).status);
        assertEquals(url, cache.getItemKey(path));
        // Autoplay is shown by AudioService having a player.
        host.until(() -> host.service(AudioService.class).player != null);
    }

    @Test
    public void aSecondRequestAnswersAlreadyInCache() throws Exception {
        String url = download();
        // downloadItem returns true for a cached URL, and the entry's status stays READY.
        assertTrue(cache.downloadItem(url));
        assertEquals(url, waitFor("ALREADY_IN_CACHE").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(CacheItem.CacheStatus.READY, cache.getCacheItem(url).status);
        assertTrue(cache.isCached(url));
        // No download is running, so the service is not left in the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void theDeleteActionRemovesTheFile() throws Exception {
        String url = download();
        String path = cache.getItemPath(url);
        host.app.startService(action("DELETE").putExtra(EXTRA + "FROM_URI", url));
        assertEquals(path, waitFor("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(url));
    }

    @Test
    public void aSavedCacheIsReadBackByANewService() throws Exception {
        // The entry is written directly; the port-1 URL is never fetched.
        cache.setItemProgressWithStatus("http://127.0.0.1:1/a.mp3", 40, CacheItem.CacheStatus.DOWNLOADED);
        cache.setItemFlag("http://127.0.0.1:1/a.mp3", true);
        host.app.startService(action("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertEquals("c.json", waitFor("SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(host.app.getFileStreamPath("c.json").exists());
        // Unchanged since: no save is started.
        cache.onStartCommand(action("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 0);
        assertNull(shadowOf(host.app).getNextStartedService());

        // Registered again for a second service instance that reads c.json from disk.
        AudioCacheService.registerCacheMap("c.json", null);
        AudioCacheService restarted = Robolectric.buildService(AudioCacheService.class).create().get();
        restarted.setCurrentCache("c.json");
        // Loading is asynchronous, so the test waits until the entry appears.
        host.until(() -> restarted.hasItem("http://127.0.0.1:1/a.mp3"));
        assertTrue(restarted.isCached("http://127.0.0.1:1/a.mp3"));
        assertEquals(40, restarted.getCacheItem("http://127.0.0.1:1/a.mp3").progress);
    }

    @Test
    public void mergeCacheTakesInAnotherFileAndDeletesIt() throws Exception {
        // Capacity 10, with no eviction listener.
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setStatus("http://127.0.0.1:1/b.mp3", CacheItem.CacheStatus.CANCELLED);
        other.writeFile(host.app.getFileStreamPath("other.json"));
        cache.mergeCache("other.json");
        assertEquals("other.json", waitFor("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getCacheItem("http://127.0.0.1:1/b.mp3").status);
        // The merged file disappears some time after LOADED, hence the polling.
        host.until(() -> !host.app.getFileStreamPath("other.json").exists());
    }

    @Test
    public void aDownloadEndingAfterASwitchIsRecordedInTheOldCacheFile() throws Exception {
        // The latch holds the slow response back until release, so the cache switch happens
        // mid-download.
        CountDownLatch release = new CountDownLatch(1);
        String url = host.serveSlowly("/slow.mp3", release) + "/slow.mp3";
        cache.downloadItem(url);
        host.until(() -> cache.getCacheItem(url).status == CacheItem.CacheStatus.DOWNLOADING);
        cache.setCurrentCache("d.json");
        release.countDown();
        assertEquals(url, waitFor("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        // The entry is not in d.json; the finished download is recorded in c.json, whose file
        // holds 1 << 20 = 1048576 bytes.
        assertFalse(cache.hasItem(url));
        AudioCacheMap old = AudioCacheMap.readFile(host.app.getFileStreamPath("c.json"));
        assertTrue(old.isCached(url));
        assertEquals(1 << 20, new File(old.getPath(url)).length());
    }

    @Test
    public void anHtmlPageOrAnErrorStatusGivesAnErrorWithItsReason() throws Exception {
        String base = host.serve("/page.html", 200, "text/html; charset=utf-8", "<html></html>".getBytes("UTF-8"));
        List<String> messages = new ArrayList<>();
        // /missing.mp3 is not served and is expected to answer 404.
        for (String path : new String[] {"/page.html", "/missing.mp3"}) {
            received.clear();
            cache.downloadItem(base + path);
            messages.add(waitFor("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
            assertEquals(CacheItem.CacheStatus.ERROR, cache.getCacheItem(base + path).status);
            // Neither failure leaves a file at the item's path.
            assertFalse(new File(cache.getItemPath(base + path)).exists());
        }
        // The message ends with the full header, parameters included.
        assertTrue(messages.get(0), messages.get(0).endsWith("unacceptable content type text/html; charset=utf-8"));
        assertTrue(messages.get(1), messages.get(1).endsWith("HTTP 404 Not Found"));
    }

    @Test
    public void aMapPastItsCapacityDeletesTheEvictedFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 1: the listener records each evicted key with whether its file was deleted.
        AudioCacheMap map = new AudioCacheMap(1, (key, path, deleteOK) -> deleted.add(key + " " + deleteOK));
        File first = File.createTempFile("first", ".mp3");
        map.setPath("a", first.getPath());
        map.setFlag("a", true);
        // Adding b evicts a and deletes its file, giving "a true".
        map.setPath("b", "");
        assertEquals("[a true]", deleted.toString());
        assertFalse(first.exists());
        assertFalse(map.contains("a"));
    }
}
