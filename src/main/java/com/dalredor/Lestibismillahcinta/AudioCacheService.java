/*
 * Runs as an Android service that keeps one in-memory audio cache map as the current cache and
 * drives separate worker services that load, save, update and download into it. Requests arrive as
 * onStartCommand intents or as AudioCacheApi calls from bound clients; downloads are handed to
 * FileDownloader, whose broadcasts come back through local receivers registered in onCreate. Those
 * receivers update item status in currentCache, rebroadcast AudioCache events, and decrement
 * activeDownloadCount; when the count reaches zero the cache is saved and the foreground
 * notification is removed. A static repository keyed by filename hands cache maps to the saver and
 * loader services. The loadingFilename and savingFilename fields stop the same file from being
 * loaded or saved twice at once.
 */
package com.dalredor.Lestibismillahcinta;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi so that bound clients and intent-driven requests act on the same
 * instance state; onBind wraps this instance in a ServiceBinder.
 */
public class AudioCacheService extends Service
    implements AudioCacheApi {

    /**
     * Each receiver is created and registered in onCreate only while its field is null, and is
     * unregistered and set back to null in onDestroy, so a field is non-null exactly while its
     * receiver is registered.
     */
    private FileDownloaderReceiver      downloaderReceiver;
    private AudioCacheSaverReceiver     saverReceiver;
    private AudioCacheLoaderReceiver    loaderReceiver;
    private AudioCacheUpdaterReceiver   updaterReceiver;
    /**
     * Counts downloads this service has queued and not yet seen finish, cancel or fail.
     * requestDownload raises it through startForegroundWithNotification, and the receivers lower
     * it and clamp it at 0. Example: two downloads queued gives 2; the first DOWNLOADED gives 1
     * and the notification stays; the second gives 0, which triggers saveCurrentCache and
     * stopForeground.
     */
    private int activeDownloadCount;

    /**
     * Wall-clock milliseconds compared by isSaveNeeded. Status changes and completed loads or
     * merges advance lastChangeTime; a SAVED report for savingFilename advances lastSaveTime. Both
     * start at 0, so nothing counts as unsaved until the first change.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * An empty currentFilename means no named cache has been chosen yet; setCurrentCache treats
     * that case as a first selection and merges instead of saving the old cache.
     */
    private String currentFilename  = "";
    /**
     * Guards against starting a second load or save of the same file. Both are null until onCreate
     * sets them to "" when registering the receivers, and each receiver clears its name when a
     * matching result arrives.
     */
    private String loadingFilename;
    private String savingFilename;
    /**
     * When non-empty, the saver receiver starts a load of this file once the current save ends in
     * any way; startLoader clears it when it starts that same file.
     */
    private String queuedFilename   = "";

    // Global repository of caches, keyed by filename
    private static Map<String, AudioCacheMap> cacheMaps;

    // Capacity given to each new cache map
    static int getMaxCacheSize() {
        // Capacity passed to every AudioCacheMap constructed in this class: the field initializer,
        // setCurrentFilename and onCreate.
        return 1024;
    }

    /**
     * Keys of downloads tracked by this service. The set is created lazily by trackPendingUrl, and
     * every removal site resets it to null once it empties, so null and empty mean the same thing
     * to isPending.
     */
    private Set<String>   pendingUrls;

    /**
     * Set first in onCreate; every broadcast and receiver registration here goes through it, so
     * events stay inside the app process.
     */
    LocalBroadcastManager broadcastManager;

    private NotificationManager notificationManager;
    /**
     * Created lazily by getNotificationBuilder and reused, so progress updates rebuild the same
     * notification instead of starting a new one.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Called after each status broadcast when non-null, giving a bound client a direct callback in
     * addition to the broadcast.
     */
    private AudioCacheApi.StatusListener statusCallback;

    /**
     * The count is raised before startForeground, and every call uses the same notification id. As
     * a result the PROGRESS handler's notify call updates this foreground notification, and
     * stopForeground(true) removes it.
     */
    private void startForegroundWithNotification(Notification notification) {
        ++activeDownloadCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    // registerCacheMap
    // Add, change, or delete entry in the cache map repository.
    // To delete, pass in null for cache map and filename of cache to delete.
    public static void registerCacheMap(String filename, AudioCacheMap cache) {
        // A null or empty filename is ignored, so the repository never holds an empty key and
        // getCacheMap can rely on the same check.
        if ((filename != null) && (filename.length() > 0)) {
            // The ConcurrentHashMap is created on first registration because other services read
            // the repository through getCacheMap.
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                // A null cache deletes the entry, which is how the loader receiver drops a merged
                // file's map by name.
                if (cache != null) {
                    cacheMaps.put(filename, cache);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    // getCacheMap
    // Return cached map object with this filename, or null if not in repository
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap cacheMap = null;
        // Returns null for a null or empty filename, before any map has been registered, and for a
        // name that is not registered; callers treat null as "must load from disk".
        if ((filename != null) && (filename.length() > 0) && (cacheMaps != null)) {
            cacheMap = cacheMaps.get(filename);
        }
        return cacheMap;
    }

    // markNotFound
    // Remember filenames whose cache files could not be found (for the purpose of merging)
    private static void markNotFound(Context context, String filename) {
        // Stores the boolean "notfound_" + filename in the private "AudioCacheService"
        // preferences; mergeCache reads the same key and skips the merge. apply() writes to disk
        // asynchronously, but the in-memory preferences see the value at once.
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    // startSaver
    // Start the AudioCacheSaver service
    private void startSaver(String filename, AudioCacheMap cache) {
        // Skips the call when this filename is already being saved; savingFilename is cleared by
        // the saver receiver on SAVED, CANCELLED or ERROR, and in onDestroy.
        if ((filename != null) && (filename.length() > 0) && (cache != null) && (!filename.equals(savingFilename))) {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            // Register the cache map being saved, so it can be retrieved by the AudioCacheSaver service
            registerCacheMap(filename, cache);
            // Pass in the filename of the cache to save
            saveIntent.putExtra("com.dalredor.Lestibismillahcinta.extra.FILENAME", filename);
            // Recorded before the start call so that an immediate second request for the same file
            // is already rejected by the check above.
            savingFilename = filename;
            // ContextCompat uses startForegroundService on Android O and later, where background
            // services cannot simply be started, and falls back to startService on earlier
            // versions.
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    // setCurrentFilename
    // Set the current filename and currentCache.
    // If the cache is not in the repository yet, create it and load it from disk.
    // If 'load' is true, merge the previous current cache into the one from the repository.
    private void setCurrentFilename(String filename, boolean load) {
        // When the repository has no map for this filename, a fresh empty map replaces
        // currentCache, is registered, and the loader is started. The LOADED broadcast later calls
        // this method again with load true, and by then the repository map is found. In the found
        // case, load true merges the entries of the in-memory currentCache into the repository map
        // when the two are different objects. currentFilename is set last, after the cache has
        // switched.
        AudioCacheMap cacheMap = getCacheMap(filename);
        if (cacheMap == null) {
            currentCache = new AudioCacheMap(getMaxCacheSize(), deleteCallback);
            // The constructor already installs deleteCallback as the change listener, so only the
            // status listener has to be set here.
            currentCache.statusListener = cacheStatusCallback;
            registerCacheMap(filename, currentCache);
            startLoader(filename);
        } else {
            // A map taken from the repository gets this service's listeners again, so its
            // deletions and status changes reach the broadcasts below.
            cacheMap.changeListener = deleteCallback;
            cacheMap.statusListener = cacheStatusCallback;
            if (load && (currentCache != null) && (cacheMap != currentCache)) {
                cacheMap.mergeFrom(currentCache);
            }
            currentCache = cacheMap;
        }
        currentFilename = filename;
    }

    // saveCurrentCache
    // If there is anything to save, proceed
    private void saveCurrentCache() {
        // Saves only when a change is newer than the last confirmed save. It runs when active
        // downloads drain to zero and in onDestroy.
        if (isSaveNeeded()) {
            startSaver(currentFilename, currentCache);
        }
    }

    /**
     * AudioCacheMap reports each item deletion here with its outcome; success becomes a DELETED
     * broadcast and failure becomes an ERROR broadcast with a formatted message. Java runs field
     * initializers in source order, so this field must stay above currentCache; moved below it,
     * the map at that line would receive null.
     */
    private AudioCacheMap.CacheChangeListener deleteCallback =
            new AudioCacheMap.CacheChangeListener() {
                @Override
                public void onItemDeleted(String key, String path, boolean deleteOK) {
                    if (deleteOK) {
                        broadcastDeleted(key, path);
                    } else {
                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                    }
                }
            };

    /**
     * The initial map gets deleteCallback but no status listener, because cacheStatusCallback is
     * declared further down and is still null at this point; onCreate attaches it.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getMaxCacheSize(), deleteCallback);

    // broadcastDeleted
    // Broadcast a message that a cache file has been deleted
    final void broadcastDeleted(String key, String path) {
        // The deleted key goes in FROM_URI and the file path in TO_PATH, the same layout as the
        // downloaded and already-cached broadcasts. Both deleteCallback and deleteCache use it.
        Intent delIntent = new Intent();
        delIntent.setAction("com.dalredor.Lestibismillahcinta.AudioCache.broadcast.DELETED");
        delIntent.addCategory(Intent.CATEGORY_DEFAULT);
        delIntent.putExtra("com.dalredor.Lestibismillahcinta.extra.FROM_URI", key);
        delIntent.putExtra("com.dalredor.Lestibismillahcinta.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(delIntent);
    }

    /**
     * Uses the same ERROR action as broadcastError but also carries the message and the key in
     * FILE, so a listener can tell which item failed.
     */
    final void broadcastErrorMessage(String key, String errString) {
        Intent errIntent = new Intent();
        errIntent.setAction("com.dalredor.Lestibismillahcinta.AudioCache.broadcast.ERROR");
        errIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errIntent.putExtra("com.dalredor.Lestibismillahcinta.extra.ERROR_MESSAGE", errString);
        errIntent.putExtra("com.dalredor.Lestibismillahcinta.extra.FILE", key);
        broadcastManager.sendBroadcast(errIntent);
    }

    /**
     * Every status change stamps lastChangeTime, which makes isSaveNeeded true until the next
     * save. It then broadcasts the status enum name as a string with the key, and finally forwards
     * the change to statusCallback.
     */
    private AudioCacheApi.StatusListener cacheStatusCallback =
            new AudioCacheApi.StatusListener() {
                @Override
                public void onStatusChanged(String key, CacheItem.CacheStatus status) {
                    lastChangeTime = System.currentTimeMillis();
                    Intent statusIntent = new Intent();
                    statusIntent.setAction("com.dalredor.Lestibismillahcinta.AudioCache.broadcast.STATUS_CHANGE");
                    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    statusIntent.putExtra("com.dalredor.Lestibismillahcinta.extra.STATUS", status.name());
                    statusIntent.putExtra("com.dalredor.Lestibismillahcinta.extra.FILE", key);
                    broadcastManager.sendBroadcast(statusIntent);
                    if (statusCallback != null) {
                        statusCallback.onStatusChanged(key, status);
                    }
                }
            };

    // broadcastAlreadyCached
    // Broadcast a message that the requested item is already in cache
    private void broadcastAlreadyCached(String key, String path) {
        // requestDownload sends this instead of downloading when the item is cached, overwrite is
        // false, and the file exists.
        Intent dupIntent = new Intent();
        dupIntent.setAction("com.dalredor.Lestibismillahcinta.AudioCache.broadcast.ALREADY_IN_CACHE");
        dupIntent.addCategory(Intent.CATEGORY_DEFAULT);
        dupIntent.putExtra("com.dalredor.Lestibismillahcinta.extra.FROM_URI", key);
        dupIntent.putExtra("com.dalredor.Lestibismillahcinta.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(dupIntent);
    }

    // broadcastDownloaded
    // Broadcast a message that a file has downloaded
    final void broadcastDownloaded(String key, String path) {
        Intent dlIntent = new Intent();
        dlIntent.setAction("com.dalredor.Lestibismillahcinta.AudioCache.broadcast.DOWNLOADED");
        dlIntent.addCategory(Intent.CATEGORY_DEFAULT);
        dlIntent.putExtra("com.dalredor.Lestibismillahcinta.extra.FROM_URI", key);
        dlIntent.putExtra("com.dalredor.Lestibismillahcinta.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(dlIntent);
    }

    private boolean isSaveNeeded() {
        // Example: lastChangeTime 5000 and lastSaveTime 4000 gives true; once SAVED sets
        // lastSaveTime to 6000 it is false until another change.
        return (lastChangeTime > lastSaveTime);
    }

    // getNotificationBuilder
    // Return an instance of a notification builder. If it isn't set up,
    // set it up here.
    private NotificationCompat.Builder getNotificationBuilder() {
        // The channel id "audio_cache" matches the channel that onCreate creates on Android O and
        // later. Ongoing and only-alert-once let repeated progress rebuilds update silently.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading)) // title of the notification
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    // saveCache
    // Save the current cache under the given filename.
    private void saveCache(String filename) {
        // Unlike saveCurrentCache, this does not check isSaveNeeded and saves currentCache under
        // the given name. Since startSaver registers the map under that name, saving under another
        // name leaves the repository holding the same map object under both names.
        startSaver(filename, currentCache);
    }

    private void trackPendingUrl(String key) {
        // An ArraySet ignores duplicate keys, so a key reported again adds nothing. This method
        // never changes activeDownloadCount.
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(key);
    }

    // startLoader
    // Start the AudioCacheLoader service
    final void startLoader(String filename) {
        // Skips the call when this filename is already loading. The loader receiver clears
        // loadingFilename on LOADED for the current file and on CANCELLED, ERROR or FILE_NOT_FOUND
        // for a non-merge load.
        if ((filename != null) && (filename.length() > 0) && (!filename.equals(loadingFilename))) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            // Pass in the filename to be read from
            loadIntent.putExtra("com.dalredor.Lestibismillahcinta.extra.FILENAME", filename);
            loadingFilename = filename;
            // Unlike the saver, the loader is started with plain startService.
            startService(loadIntent);
            // A load that is started directly also satisfies a queued load of the same file, so
            // the queue is cleared to keep the saver receiver from loading it again.
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    // broadcastLoaded
    // Broadcast a message that the cache file has been loaded
    final void broadcastLoaded(String filename) {
        Intent loadIntent = new Intent();
        loadIntent.setAction("com.dalredor.Lestibismillahcinta.AudioCache.broadcast.LOADED");
        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadIntent.putExtra("com.dalredor.Lestibismillahcinta.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(loadIntent);
    }

    // broadcastCancelled
    // Broadcast a message that the operation was cancelled
    final void broadcastCancelled(String filename) {
        Intent cancelIntent = new Intent();
        cancelIntent.setAction("com.dalredor.Lestibismillahcinta.AudioCache.broadcast.CANCELLED");
        cancelIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelIntent.putExtra("com.dalredor.Lestibismillahcinta.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(cancelIntent);
    }

    // broadcastError
    // Broadcast a message that an error has occurred
    final void broadcastError() {
        Intent errIntent = new Intent();
        errIntent.setAction("com.dalredor.Lestibismillahcinta.AudioCache.broadcast.ERROR");
        errIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries an empty FILE extra and no message, so listeners get only the fact that
        // something failed.
        errIntent.putExtra("com.dalredor.Lestibismillahcinta.extra.FILE", "");
        broadcastManager.sendBroadcast(errIntent);
    }

    final boolean isPending(String key) {
        // False for a null key or when no set exists, so callers need no null checks of their own.
        return ((pendingUrls != null) && (key != null) && (pendingUrls.contains(key)));
    }

    /**
     * Handles FileDownloader broadcasts. A download counts as current when its
     * AUDIO_CACHE_FILENAME equals currentFilename; otherwise a branch runs its cache updates only
     * when the key is already present in currentCache.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context c, Intent i) {

            String action = i.getAction();
            String filename = i.getStringExtra("com.dalredor.Lestibismillahcinta.extra.AUDIO_CACHE_FILENAME");
            // updateCache decides whether a finished download lowers activeDownloadCount. It
            // starts equal to isCurrent, and in the DOWNLOADED branch it is replaced by isPending
            // for downloads that belong to another cache file.
            boolean isCurrent = ((filename != null) && (filename.equals(currentFilename)));
            boolean updateCache = isCurrent;

            // This test is separate from the if/else chain below. A DOWNLOADING action matches
            // none of the later tests, so only this block runs for it.
            if ("com.dalredor.Lestibismillahcinta.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String key = i.getStringExtra("com.dalredor.Lestibismillahcinta.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    // We only care if this file is in our current audio cache
                    if (isCurrent || currentCache.contains(key)) {

                        String path = i.getStringExtra("com.dalredor.Lestibismillahcinta.extra.TO_PATH");
                        // Marking a key DOWNLOADING also adds it to pendingUrls, even when this
                        // service did not queue it, so later results for that key are treated as
                        // tracked; activeDownloadCount is not raised here.
                        currentCache.setStatus(key, CacheItem.CacheStatus.DOWNLOADING);
                        trackPendingUrl(key);
                        Intent downIntent = new Intent();
                        downIntent.setAction("com.dalredor.Lestibismillahcinta.AudioCache.broadcast.DOWNLOADING");
                        downIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downIntent.putExtra("com.dalredor.Lestibismillahcinta.extra.FROM_URI", key);
                        downIntent.putExtra("com.dalredor.Lestibismillahcinta.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(downIntent);
                    }
                }
            }

            if ("com.dalredor.Lestibismillahcinta.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String key = i.getStringExtra("com.dalredor.Lestibismillahcinta.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {

                    if (isCurrent || currentCache.contains(key)) {

                        String path = i.getStringExtra("com.dalredor.Lestibismillahcinta.extra.TO_PATH");
                        // Sets the flag that deleteCache clears after removing the file, before
                        // the status change fires the status callback and its broadcast.
                        currentCache.setFlag(key, true);
                        currentCache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                        // Autoplay, if indicated
                        boolean autoplay = i.getBooleanExtra("com.dalredor.Lestibismillahcinta.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pendingIntent = i.getParcelableExtra("com.dalredor.Lestibismillahcinta.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    // Sending lets the requester start playback; a
                                    // CanceledException means the PendingIntent was cancelled, and
                                    // the download result stands anyway.
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Do nothing
                                }
                            }
                        }
                        // Only decrement the active download count for downloads this service tracks
                        if (!isCurrent) {
                            // Example: a download for another cache file whose key is also in
                            // currentCache has isCurrent false, so it lowers the count only if
                            // this service queued it. This check must run before the removal
                            // below, which would otherwise make isPending false.
                            updateCache = isPending(key);
                        }
                        if ((pendingUrls != null) && (key != null)) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        // When the last tracked download ends, the cache is saved while the
                        // service is still in the foreground, and then stopForeground(true)
                        // removes the notification.
                        if (updateCache) {
                            --activeDownloadCount;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }

                    // This runs whenever the key is non-empty, even if the key is not in
                    // currentCache. It forwards the result to AudioCacheUpdater with all the
                    // original extras, and adds the filename, key and path under the updater's own
                    // names, so the cache file named in the download gets the item. The updater's
                    // SAVED, CANCELLED or ERROR broadcast returns to AudioCacheUpdaterReceiver.
                    if (!isCurrent) {
                        // Send this to the AudioCacheUpdater so the download is recorded
                        // in the cache it belongs to.
                        String path = i.getStringExtra("com.dalredor.Lestibismillahcinta.extra.TO_PATH");
                        if ((filename != null) && (!filename.isEmpty()) &&
                            (key != null) && (!key.isEmpty()) &&
                            (path != null) && (!path.isEmpty())) {
                            Intent updIntent = new Intent("com.dalredor.Lestibismillahcinta.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (i != null) {
                                updIntent.putExtras(i.getExtras());
                            }
                            updIntent.putExtra("com.dalredor.Lestibismillahcinta.extra.AUDIO_CACHE_FILENAME", filename);
                            updIntent.putExtra("com.dalredor.Lestibismillahcinta.extra.KEY", key);
                            updIntent.putExtra("com.dalredor.Lestibismillahcinta.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updIntent);
                        }
                    }
                }

            } else {

                // Progress only updates the notification text and bar; the cache status is not
                // changed here.
                if ("com.dalredor.Lestibismillahcinta.FileDownloader.broadcast.PROGRESS".equals(action)) {
                    String key = i.getStringExtra("com.dalredor.Lestibismillahcinta.extra.FROM_URI");
                    if ((key != null) && (key.length() > 0)) {
                        if (isCurrent || currentCache.contains(key)) {
                            long bytesRead = i.getLongExtra("com.dalredor.Lestibismillahcinta.extra.PROGRESS_BYTES", 0);
                            long totalBytes = i.getLongExtra("com.dalredor.Lestibismillahcinta.extra.TOTAL_BYTES", 0);
                            String filePath = i.getStringExtra("com.dalredor.Lestibismillahcinta.extra.TO_PATH");
                            String fileName = "";
                            int pos;
                            if (filePath != null) {
                                // Takes the text after the last '/' or, when there is none, after
                                // the last '\\'. Example: "/a/b/song.mp3" gives "song.mp3",
                                // "x\\y.mp3" gives "y.mp3", and a path without separators is used
                                // whole.
                                pos = filePath.lastIndexOf('/');
                                if (pos < 0) {
                                    pos = filePath.lastIndexOf('\\');
                                }
                                if (pos >= 0) {
                                    fileName = filePath.substring(pos + 1);
                                } else {
                                    fileName = filePath;
                                }
                            }
                            Notification notification = getNotificationBuilder()
                                    .setContentText(fileName) // filename on first line
                                    .setProgress((int) totalBytes, (int) bytesRead, false)
                                    .build();
                            // Uses the same id as the foreground notification, so this replaces
                            // the notification that requestDownload started.
                            notificationManager.notify(R.id.audio_download_notification, notification);
                        }
                    }
                } else {

                    if ("com.dalredor.Lestibismillahcinta.FileDownloader.broadcast.CANCELLED".equals(action)) {

                        String key = i.getStringExtra("com.dalredor.Lestibismillahcinta.extra.FROM_URI");
                        if ((key != null) && (key.length() > 0)) {
                            if (isCurrent || currentCache.contains(key)) {
                                // The status is set for any known key, but the pending set and the
                                // count change only for current or tracked downloads.
                                currentCache.setStatus(key, CacheItem.CacheStatus.CANCELLED);
                                if (isCurrent || isPending(key)) {
                                    if ((pendingUrls != null) && (key != null)) {
                                        pendingUrls.remove(key);
                                        if (pendingUrls.isEmpty()) {
                                            pendingUrls = null;
                                        }
                                    }
                                    --activeDownloadCount;
                                    if (activeDownloadCount <= 0) {
                                        activeDownloadCount = 0;
                                        saveCurrentCache();
                                        stopForeground(true);
                                    }
                                }
                            }
                        }

                    } else {

                        // Error handling mirrors CANCELLED and also reports the failure: a
                        // non-empty ERROR_MESSAGE is rebroadcast without a FILE extra, otherwise
                        // the generic broadcastError is sent.
                        if ("com.dalredor.Lestibismillahcinta.FileDownloader.broadcast.ERROR".equals(action)) {

                            String key = i.getStringExtra("com.dalredor.Lestibismillahcinta.extra.FROM_URI");
                            if ((key != null) && (key.length() > 0)) {
                                if (isCurrent || currentCache.contains(key)) {
                                    currentCache.setStatus(key, CacheItem.CacheStatus.ERROR);
                                    String errString = i.getStringExtra("com.dalredor.Lestibismillahcinta.extra.ERROR_MESSAGE");
                                    if ((errString != null) && (errString.length() > 0)) {
                                        Intent errIntent = new Intent();
                                        errIntent.setAction("com.dalredor.Lestibismillahcinta.AudioCache.broadcast.ERROR");
                                        errIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                        errIntent.putExtra("com.dalredor.Lestibismillahcinta.extra.ERROR_MESSAGE", errString);
                                        broadcastManager.sendBroadcast(errIntent);
                                    } else {
                                        broadcastError();
                                    }
                                    if (isCurrent || isPending(key)) {
                                        if ((pendingUrls != null) && (key != null)) {
                                            pendingUrls.remove(key);
                                            if (pendingUrls.isEmpty()) {
                                                pendingUrls = null;
                                            }
                                        }
                                        --activeDownloadCount;
                                        if (activeDownloadCount <= 0) {
                                            activeDownloadCount = 0;
                                            saveCurrentCache();
                                            stopForeground(true);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results. A result is acted on only when its filename matches
     * savingFilename, so reports for other files are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context c, Intent i) {

            String action = i.getAction();

            if ("com.dalredor.Lestibismillahcinta.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = i.getStringExtra("com.dalredor.Lestibismillahcinta.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFilename))) {
                    // The save time is taken when the SAVED report arrives, and this is what makes
                    // isSaveNeeded false again.
                    lastSaveTime = System.currentTimeMillis();
                    Intent saveIntent = new Intent();
                    saveIntent.setAction("com.dalredor.Lestibismillahcinta.AudioCache.broadcast.SAVED");
                    saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    saveIntent.putExtra("com.dalredor.Lestibismillahcinta.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(saveIntent);
                    // savingFilename is cleared before the queued load starts, so a new save of
                    // any file can begin while that load runs.
                    savingFilename = "";
                    // Is there a queued load operation after the save finished?
                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        startLoader(queuedFilename);
                        // startLoader clears the queue itself when it starts that file; clearing
                        // it here also covers a loader skipped because the same file was already
                        // loading.
                        queuedFilename = "";
                    }
                }
            } else {

                if ("com.dalredor.Lestibismillahcinta.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                    String filename = i.getStringExtra("com.dalredor.Lestibismillahcinta.extra.FILENAME");
                    if ((filename != null) && (filename.equals(savingFilename))) {
                        broadcastCancelled(filename);
                        savingFilename = "";
                        // Is there a queued load operation after the save was cancelled?
                        if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                            startLoader(queuedFilename);
                            queuedFilename = "";
                        }
                    }
                } else {

                    if ("com.dalredor.Lestibismillahcinta.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                        String filename = i.getStringExtra("com.dalredor.Lestibismillahcinta.extra.FILENAME");
                        if ((filename != null) && (filename.equals(savingFilename))) {
                            broadcastError();
                            savingFilename = "";
                            // Is there a queued load operation after the save failed?
                            if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                                startLoader(queuedFilename);
                                queuedFilename = "";
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. MERGE_AND_DELETE separates merges requested by mergeCache
     * from ordinary loads of the current cache.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context c, Intent i) {

            String action = i.getAction();

            if ("com.dalredor.Lestibismillahcinta.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = i.getStringExtra("com.dalredor.Lestibismillahcinta.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {

                    // Are we merging, or just loading cache for the current app use?
                    if (i.getBooleanExtra("com.dalredor.Lestibismillahcinta.extra.MERGE_AND_DELETE", false)) {

                        // Merge the loaded cache with the current cache in memory, and then
                        // delete the loaded cache file from disk.
                        if ((filename.length() > 0) && (!filename.equals(currentFilename))) {
                            // The merge branch needs the loaded map in the repository under its
                            // filename; when none is there, nothing in this branch runs and no
                            // LOADED broadcast is sent.
                            AudioCacheMap cacheMap = getCacheMap(filename);
                            if (cacheMap != null) {
                                if (cacheMap != null) {
                                    cacheMap.changeListener = deleteCallback;
                                    cacheMap.statusListener = cacheStatusCallback;
                                    // The current entries are merged into the loaded map, and that
                                    // map then becomes currentCache under currentFilename, so the
                                    // current file now holds both sets of items.
                                    if ((cacheMap != currentCache) && (currentCache != null)) {
                                        cacheMap.mergeFrom(currentCache);
                                    }
                                    currentCache = cacheMap;
                                    registerCacheMap(currentFilename, currentCache);
                                }

                                File file = getFileStreamPath(filename);
                                String cachePath = file.getAbsolutePath();
                                if ((file != null) && (file.exists())) {
                                    // This callback does nothing.
                                    FileDeleteTask task = new FileDeleteTask(
                                            new FileDeleteTask.DeleteCallback() {
                                                @Override
                                                public void onComplete(boolean result) {
                                                }
                                            });
                                    task.execute(new String[]{cachePath});
                                }
                                markNotFound(AudioCacheService.this, filename);

                                // Remove the merged cache from the repository
                                if ((filename != null) && (filename.length() > 0)) {
                                    if (cacheMaps != null) {
                                        cacheMaps.remove(filename);
                                    }
                                }

                                // Stamping a change makes the next drain of downloads, or
                                // onDestroy, save the merged result under currentFilename.
                                lastChangeTime = System.currentTimeMillis();

                                broadcastLoaded(filename);
                            }
                        }
                    } else {
                        // An ordinary LOADED report is acted on only when the file is still
                        // current; setCurrentFilename with load true merges the in-memory entries
                        // into the loaded map and adopts it.
                        if (filename.equals(currentFilename)) {
                            setCurrentFilename(filename, true);
                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // Cleared last, so until this point a repeated load request for the
                            // same file is still rejected by startLoader.
                            loadingFilename = "";
                        }
                    }
                }
            } else {

                if ("com.dalredor.Lestibismillahcinta.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                    String filename = i.getStringExtra("com.dalredor.Lestibismillahcinta.extra.FILENAME");
                    if ((filename != null) && (filename.equals(loadingFilename))) {
                        broadcastCancelled(filename);
                        loadingFilename = "";
                    }
                } else {

                    if ("com.dalredor.Lestibismillahcinta.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                        // When merging, remember which cache file was not found, so later merges of it are skipped.
                        // Otherwise, report an error.
                        String filename = i.getStringExtra("com.dalredor.Lestibismillahcinta.extra.FILENAME");
                        // A missing merge source is only remembered, so mergeCache will skip it; a
                        // missing current file is reported as an error only if it is the one being
                        // loaded.
                        if (i.getBooleanExtra("com.dalredor.Lestibismillahcinta.extra.MERGE_AND_DELETE", false)) {
                            markNotFound(AudioCacheService.this, filename);
                        } else {
                            if ((filename != null) && (filename.equals(loadingFilename))) {
                                broadcastError();
                                loadingFilename = "";
                            }
                        }
                    } else {

                        if ("com.dalredor.Lestibismillahcinta.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                            String filename = i.getStringExtra("com.dalredor.Lestibismillahcinta.extra.FILENAME");
                            // Errors during a merge are dropped silently; only an ordinary load of
                            // loadingFilename produces an error broadcast.
                            if (!i.getBooleanExtra("com.dalredor.Lestibismillahcinta.extra.MERGE_AND_DELETE", false)) {
                                if ((filename != null) && (filename.equals(loadingFilename))) {
                                    broadcastError();
                                    loadingFilename = "";
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that belonged to another cache file. Tracked
     * keys are removed from pendingUrls and lower activeDownloadCount in the same way as
     * FileDownloaderReceiver.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        public AudioCacheUpdaterReceiver() {
        }

        @Override
        public void onReceive(Context c, Intent i) {

            String action = i.getAction();

            if ("com.dalredor.Lestibismillahcinta.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                String key = i.getStringExtra("com.dalredor.Lestibismillahcinta.extra.KEY");
                if ((key != null) && (key.length() > 0)) {

                    String path = i.getStringExtra("com.dalredor.Lestibismillahcinta.extra.PATH");
                    // Autoplay, if indicated
                    boolean autoplay = i.getBooleanExtra("com.dalredor.Lestibismillahcinta.extra.AUTOPLAY", false);
                    // The AUTOPLAY extras here come from the updater's broadcast, not from the
                    // original download broadcast.
                    if (autoplay) {
                        PendingIntent pendingIntent = i.getParcelableExtra("com.dalredor.Lestibismillahcinta.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Do nothing
                            }
                        }
                    }
                    // Has this item been requested for download by this service?
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        --activeDownloadCount;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else {

                if ("com.dalredor.Lestibismillahcinta.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                    String key = i.getStringExtra("com.dalredor.Lestibismillahcinta.extra.KEY");
                    if ((key != null) && (key.length() > 0)) {
                        // Is this download pending?
                        if (isPending(key)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(key);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            --activeDownloadCount;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                } else {

                    if ("com.dalredor.Lestibismillahcinta.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                        String key = i.getStringExtra("com.dalredor.Lestibismillahcinta.extra.KEY");
                        if ((key != null) && (key.length() > 0)) {
                            // Is this download pending?
                            if (isPending(key)) {
                                if (pendingUrls != null) {
                                    pendingUrls.remove(key);
                                    if (pendingUrls.isEmpty()) {
                                        pendingUrls = null;
                                    }
                                }
                                --activeDownloadCount;
                                if (activeDownloadCount <= 0) {
                                    activeDownloadCount = 0;
                                    saveCurrentCache();
                                    stopForeground(true);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // broadcastManager is set first because every later step and every receiver depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Oreo cares about channels
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id must match the builder's "audio_cache". Low importance, secret
            // lockscreen visibility, and no badge, lights or vibration keep the download
            // notification quiet.
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Make sure there is a usable cache with the delete and status callbacks
        if ((currentCache == null) || (currentCache == AudioCacheMap.NONE)) {
            currentCache = new AudioCacheMap(getMaxCacheSize(), deleteCallback);
        }
        // Attached here because cacheStatusCallback was still null when the field initializer
        // built currentCache.
        currentCache.statusListener = cacheStatusCallback;

        // Register a receiver for downloader callbacks.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.dalredor.Lestibismillahcinta.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.dalredor.Lestibismillahcinta.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.dalredor.Lestibismillahcinta.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.dalredor.Lestibismillahcinta.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.dalredor.Lestibismillahcinta.FileDownloader.broadcast.ERROR");
            // The broadcasts this class sends add CATEGORY_DEFAULT, and the filters list the same
            // category so that intents carrying it match.
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        // Register a receiver for saver callbacks
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.dalredor.Lestibismillahcinta.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.dalredor.Lestibismillahcinta.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.dalredor.Lestibismillahcinta.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Resetting the name on registration starts each service instance with no save in
                // progress, and the same holds for loadingFilename below.
                savingFilename = "";
            }
        }

        // Register a receiver for loader callbacks
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.dalredor.Lestibismillahcinta.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.dalredor.Lestibismillahcinta.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.dalredor.Lestibismillahcinta.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.dalredor.Lestibismillahcinta.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFilename = "";
            }
        }

        // Register for updater callbacks
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.dalredor.Lestibismillahcinta.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.dalredor.Lestibismillahcinta.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.dalredor.Lestibismillahcinta.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent i, int flags, int startId) {

        // Each action string selects one branch. START and SET_ITEM only bring the service up, and
        // the others map to the public API methods.
        String action = i.getAction();

        if (action.equals("com.dalredor.Lestibismillahcinta.AudioCache.action.START")) {

            // Do nothing.

        } else {

            if (action.equals("com.dalredor.Lestibismillahcinta.AudioCache.action.SAVE_CACHE")) {
                String filename = i.getStringExtra("com.dalredor.Lestibismillahcinta.extra.FILENAME");
                // An empty filename falls back to currentFilename. If both are empty, startSaver
                // rejects the empty name and nothing is saved.
                if (((filename == null) || (filename.length() == 0))
                        && (currentFilename != null) && (currentFilename.length() > 0)) {
                    filename = currentFilename;
                }
                boolean onlyIfChanged = i.getBooleanExtra("com.dalredor.Lestibismillahcinta.extra.ONLY_IF_CHANGED", false);
                // Example: ONLY_IF_CHANGED true with no change since the last save skips the save;
                // without that extra the save runs whether or not anything changed.
                if (!onlyIfChanged || isSaveNeeded()) {
                    saveCache(filename);
                }
            } else {

                if (action.equals("com.dalredor.Lestibismillahcinta.AudioCache.action.LOAD_CACHE")) {
                    String filename = i.getStringExtra("com.dalredor.Lestibismillahcinta.extra.FILENAME");
                    // Uses the same fallback to currentFilename as SAVE_CACHE; startLoader rejects
                    // an empty name and a file that is already loading.
                    if (((filename == null) || (filename.length() == 0))
                            && (currentFilename != null) && (currentFilename.length() > 0)) {
                        filename = currentFilename;
                    }
                    startLoader(filename);
                } else {

                    if (action.equals("com.dalredor.Lestibismillahcinta.AudioCache.action.SET_ITEM")) {
                        // Nothing to do
                    } else {

                        if (action.equals("com.dalredor.Lestibismillahcinta.AudioCache.action.DOWNLOAD")) {
                            final String key = i.getStringExtra("com.dalredor.Lestibismillahcinta.extra.FROM_URI");
                            final boolean overwrite = i.getBooleanExtra("com.dalredor.Lestibismillahcinta.extra.OVERWRITE", false);
                            boolean autoPlay = i.getBooleanExtra("com.dalredor.Lestibismillahcinta.extra.AUTOPLAY", false);
                            final PendingIntent pendingPlay = i.getParcelableExtra("com.dalredor.Lestibismillahcinta.extra.AUTOPLAY_INTENT");
                            requestDownload(key, overwrite, autoPlay, pendingPlay);
                        } else {
                            if (action.equals("com.dalredor.Lestibismillahcinta.AudioCache.action.DELETE")) {
                                String key = i.getStringExtra("com.dalredor.Lestibismillahcinta.extra.FROM_URI");
                                deleteCache(key);
                            }
                        }
                    }
                }
            }
        }
        // START_NOT_STICKY tells the system not to recreate the service after killing it, since
        // every request arrives in its own intent.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent i) {
        // Allow rebinding
        return true;
    }

    @Override
    public IBinder onBind(Intent i) {
        // Each bind gets a new binder wrapping this same instance, so every client shares one
        // currentCache.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {

        // Receivers are unregistered first so that no late broadcast changes the cache while it is
        // being saved and detached.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFilename means the save in saveCurrentCache is not rejected as a
            // duplicate of a save still running for the same file.
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Save the current audio cache if necessary.
        saveCurrentCache();
        if (currentCache != null) {
            // Detaching the listeners stops a map that stays in the repository from calling back
            // into this destroyed service.
            currentCache.statusListener = null;
            currentCache.changeListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    // Methods to implement AudioCache interface
    // These allow the service to be started once and used by multiple clients,
    // reading from and downloading into the same cache for the life of the service.

    // Load the given cache file and merge it into the current cache, then delete it.
    // Skipped if the file was found missing before or is the current cache.
    public final void mergeCache(String filename) {
        // Reads the flag that markNotFound sets, and skips files flagged missing or already merged
        // as well as the current file. This goes straight to the loader, so it does not set
        // loadingFilename or pass through startLoader's duplicate check; the result arrives in the
        // merge branch of AudioCacheLoaderReceiver.
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences sharedPreferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (sharedPreferences != null) {
                    notFound = sharedPreferences.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFound && !filename.equals(currentFilename)) {
                Intent mergeIntent = new Intent(this, AudioCacheLoader.class);
                mergeIntent.putExtra("com.dalredor.Lestibismillahcinta.extra.FILENAME", filename);
                mergeIntent.putExtra("com.dalredor.Lestibismillahcinta.extra.MERGE_AND_DELETE", true);
                startService(mergeIntent);
            }
        }
    }

    // Set the current cache filename
    public final void setCurrentCache(String filename) {
        // The same name returns at once. If no name is set yet, the new name is adopted with load
        // true, merging in-memory entries into a registered map. Otherwise the old cache is
        // registered and saved under its own name, then the new one is set without merging.
        // Example: current "a", call with "b": "a" is saved; "b" becomes current from the
        // repository, or as a fresh map that starts loading.
        if (filename.length() > 0) {
            if (currentCache != null) {
                if (!filename.equals(currentFilename)) {
                    // Save away the current cache before switching.
                    if ((currentFilename == null) || (currentFilename.length() <= 0)) {
                        setCurrentFilename(filename, true);
                        return;
                    } else {
                        registerCacheMap(currentFilename, currentCache);
                        saveCache(currentFilename);
                    }
                } else {
                    return;
                }
            }
            setCurrentFilename(filename, false);
        }
    }

    // Return directory for audio caches
    public final String getCacheDirectory() {
        // Each API accessor below falls back to an empty or false result when currentCache is
        // null, which happens after onDestroy.
        return ((currentCache != null) ? currentCache.getDirectory() : "");
    }

    // Return a new CacheItem representing the status of the cached item
    public final CacheItem getCacheItem(String key) {
        // CacheItem.empty() stands in for a missing cache so callers always get an object, never
        // null.
        return ((currentCache != null) ? currentCache.getItem(key) : CacheItem.empty());
    }

    // Return whether a key is in the current cache or not
    public final boolean hasItem(String key) {
        return ((currentCache != null) ? currentCache.contains(key) : false);
    }

    // Return whether a file is cached or not
    public final boolean isCached(String key) {
        return ((currentCache != null) ? currentCache.isCached(key) : false);
    }

    // Return the path to a cached file
    public final String getItemPath(String key) {
        return ((currentCache != null) ? currentCache.getPath(key) : "");
    }

    // Return the key for an item from a file path
    public final String getItemKey(String path) {
        return ((currentCache != null) ? currentCache.getKey(path) : "");
    }

    // Set the status of an item by URL.
    public final void setItemStatus(String key, CacheItem.CacheStatus status) {
        if (currentCache != null) {
            // The setters below change currentCache directly; setStatus and setProgressWithStatus
            // fire the status listener when the map reports the change.
            currentCache.setStatus(key, status);
        }
    }

    // Set the progress and status of an item by URL.
    public final void setItemProgressWithStatus(String key, int progress, CacheItem.CacheStatus status) {
        if (currentCache != null) {
            currentCache.setProgressWithStatus(key, progress, status);
        }
    }

    // Set the progress of an item by key.
    public final void setItemProgress(String key, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(key, progress);
        }
    }

    // Set a flag for an item by key.
    public final void setItemFlag(String key, boolean flag) {
        if (currentCache != null) {
            currentCache.setFlag(key, flag);
        }
    }

    // Request a download
    // If the file is already cached and no overwrite is requested, report it as already in cache.
    // Otherwise, when the network is available, queue the download with FileDownloader.
    // If autoPlay, the pending intent is sent when the download completes.
    public final boolean requestDownload(String key, boolean overwrite, boolean autoPlay, PendingIntent pendingPlay) {

        // A key that is already tracked counts as accepted without starting another download or
        // raising the count.
        if (isPending(key)) {
            return true;
        }

        if ((currentCache != null) && (key != null) && (key.length() > 0)) {
            // A cache record is trusted only when its file still exists; a recorded file missing
            // from disk falls through and is downloaded again.
            if (!overwrite && currentCache.isCached(key)) {
                String path = currentCache.getPath(key);
                if (new File(path).exists()) {
                    currentCache.setStatus(key, CacheItem.CacheStatus.READY);
                    broadcastAlreadyCached(key, path);
                    return true;
                }
            }
            // Offline requests return false without changing status or the count.
            if (NetworkUtils.isOnline()) {
                // Only a queued download raises activeDownloadCount; its broadcasts lower it.
                startForegroundWithNotification(getNotificationBuilder().setContentText("").build());
                currentCache.setStatus(key, CacheItem.CacheStatus.QUEUED);
                // The cache directory is created before a path inside it is generated and stored,
                // so the downloader's TO_PATH is the path the cache records.
                new File(currentCache.getDirectory()).mkdirs();
                String path = currentCache.generatePath(key);
                currentCache.setPath(key, path);
                Intent i = new Intent(this, FileDownloader.class);
                i.putExtra("com.dalredor.Lestibismillahcinta.extra.FROM_URI", key);
                i.putExtra("com.dalredor.Lestibismillahcinta.extra.TO_PATH", currentCache.getPath(key));
                i.putExtra("com.dalredor.Lestibismillahcinta.extra.ACCEPT_HEADER", "audio/*");
                i.putExtra("com.dalredor.Lestibismillahcinta.extra.AUTOPLAY", autoPlay);
                // The receivers compare this name with currentFilename. If the current cache
                // switches before the download ends, the result goes through AudioCacheUpdater to
                // this file.
                i.putExtra("com.dalredor.Lestibismillahcinta.extra.AUDIO_CACHE_FILENAME", currentFilename);
                i.putExtra("com.dalredor.Lestibismillahcinta.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingPlay != null) {
                    i.putExtra("com.dalredor.Lestibismillahcinta.extra.AUTOPLAY_INTENT", pendingPlay);
                }
                // The downloader receives false here; the overwrite argument only decides whether
                // the cached-file check above is skipped.
                i.putExtra("com.dalredor.Lestibismillahcinta.extra.OVERWRITE", false);
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                i.putStringArrayListExtra("com.dalredor.Lestibismillahcinta.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableTypes);
                startService(i);
                // The key is tracked after the downloader starts; its results then lower the count
                // and can trigger the final save.
                trackPendingUrl(key);
                return true;
            }
        }
        return false;
    }

    // Queue a single URL by key to be downloaded if not already downloaded
    public final boolean downloadItem(String key) {
        // Same as requestDownload with no overwrite and no autoplay, so an existing cached file is
        // reported instead of fetched again.
        return requestDownload(key, false, false, null);
    }

    // Cancel a download
    // The data for a given key must be in queue or downloading or this has no effect.
    public final void cancelDownload(String key) {

        if ((currentCache != null) && (key != null) && (key.length() > 0)) {
            CacheItem.CacheStatus status = currentCache.getStatus(key);
            // Only items in QUEUED or DOWNLOADING state are cancelled. The count and status change
            // later, when FileDownloader's CANCELLED broadcast arrives.
            if ((status == CacheItem.CacheStatus.QUEUED) || (status == CacheItem.CacheStatus.DOWNLOADING)) {
                Intent i = new Intent("com.dalredor.Lestibismillahcinta.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                i.putExtra("com.dalredor.Lestibismillahcinta.extra.FROM_URI", key);
                i.putExtra("com.dalredor.Lestibismillahcinta.extra.TIMESTAMP", System.currentTimeMillis());
                i.putExtra("com.dalredor.Lestibismillahcinta.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(i);
            }
        }
    }

    // Delete the cached file of an entry
    // The file is erased from disk and the entry is marked READY and not cached.
    // Returns true if the entry was cached, false if there is no network or the entry isn't cached.
    public final boolean deleteCache(String key) {

        // The file is deleted asynchronously; the callback clears the flag, resets the status to
        // READY and broadcasts the result. A file already missing from disk is reset at once
        // without a broadcast. The return value is true for any cached entry with a non-empty
        // path, before the deletion result is known.
        if ((currentCache != null) && (key != null) && (key.length() > 0) && NetworkUtils.isOnline()) {
            if (currentCache.isCached(key)) {
                final String path = currentCache.getPath(key);
                if ((path != null) && (path.length() > 0)) {
                    File file = new File(path);
                    if ((file != null) && (file.exists())) {
                        FileDeleteTask task = new FileDeleteTask(
                                new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onComplete(boolean result) {
                                        if (result) {
                                            currentCache.setFlag(key, false);
                                            currentCache.setStatus(key, CacheItem.CacheStatus.READY);
                                            broadcastDeleted(key, path);
                                        } else {
                                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                });
                        task.execute(new String[]{path});
                    } else {
                        currentCache.setFlag(key, false);
                        currentCache.setStatus(key, CacheItem.CacheStatus.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }
}
