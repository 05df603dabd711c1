/*
 * Keeps per-key download state in an access-ordered LinkedHashMap guarded by the map's own lock.
 * Setters create a missing item through item(), so touching an unknown key adds it and may evict
 * the least recently used entry; readers go through getItem and never add keys. writeFile saves
 * entries in access order and readFile re-inserts them in that order, so recency survives a round
 * trip.
 */
package com.dalredor.Lestibismillahcinta;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Audio cache: URL key to CacheItem, in access order. Past its capacity the least recently used
 * entry leaves, its file is deleted and the change listener is told. Saver, loader and updater
 * keep a map in one JSON file (writeFile, readFile).
 */
public class AudioCacheMap {

    interface CacheChangeListener {
        void onItemDeleted(String key, String path, boolean deleteOK);
    }

    /**
     * With capacity 0 every put leaves size 1 > 0, so the new entry is evicted at once: this map
     * stays empty and every read gives CacheItem.empty().
     */
    static final AudioCacheMap NONE = new AudioCacheMap(0, null);

    AudioCacheApi.StatusListener statusListener;
    CacheChangeListener changeListener;

    private final LinkedHashMap<String, CacheItem> items;

    AudioCacheMap(final int capacity, CacheChangeListener listener) {
        changeListener = listener;
        // The true argument orders entries by access, so get and put move a key to the end;
        // containsKey and iteration do not reorder.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Called after each put; for example with capacity 2, adding a third key gives
                // size 3 > 2 and the eldest goes.
                if (size() <= capacity) {
                    return false;
                }
                CacheItem item = eldest.getValue();
                // Only a flagged item with a non-empty path has its file deleted and reported, and
                // the entry leaves even when deletion failed, deleteOK telling so; other evicted
                // entries leave without a listener call.
                if (item.flag && (item.path.length() > 0)) {
                    boolean deleted = new File(item.path).delete();
                    if (changeListener != null) {
                        changeListener.onItemDeleted(eldest.getKey(), item.path, deleted);
                    }
                }
                return true;
            }
        };
    }

    /**
     * Get-or-create without locking; callers hold this map's lock, except readFile, which fills a
     * map no one else sees yet.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void tellStatus(String key, CacheItem.CacheStatus status) {
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * Returns item.copy() rather than the stored item, and CacheItem.empty() for an unknown key
     * without adding it; the get counts as an access.
     */
    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.copy() : CacheItem.empty();
    }

    synchronized CacheItem.CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    /**
     * The listener runs outside the lock, so its code never executes while this map is locked.
     */
    void setStatus(String key, CacheItem.CacheStatus status) {
        synchronized (this) {
            item(key).status = status;
        }
        tellStatus(key, status);
    }

    synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    void setProgressWithStatus(String key, int progress, CacheItem.CacheStatus status) {
        synchronized (this) {
            CacheItem item = item(key);
            item.progress = progress;
            item.status = status;
        }
        tellStatus(key, status);
    }

    synchronized void setFlag(String key, boolean flag) {
        item(key).flag = flag;
    }

    synchronized boolean isCached(String key) {
        return getItem(key).flag;
    }

    synchronized String getPath(String key) {
        return getItem(key).path;
    }

    synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    // The key whose item has this path, or "" when none has.
    synchronized String getKey(String path) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (entry.getValue().path.equals(path)) {
                return entry.getKey();
            }
        }
        return "";
    }

    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Lestibismillahcinta/audio").getAbsolutePath();
    }

    String generatePath(String key) {
        return new File(getDirectory(), UUID.randomUUID().toString()).getAbsolutePath();
    }

    // Takes in every entry of the other map; its entries win over this map's.
    void mergeFrom(AudioCacheMap other) {
        // Copies are taken under the other map's lock and put under this one, so both locks are
        // never held together; the puts land as most recent and can evict: with capacity 3 holding
        // A, B, C, merging D evicts A.
        LinkedHashMap<String, CacheItem> others = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                others.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            items.putAll(others);
        }
    }

    synchronized void writeFile(File file) throws IOException {
        JSONArray array = new JSONArray();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject().put("key", entry.getKey()).put("status", item.status.name())
                        .put("path", item.path).put("progress", item.progress).put("flag", item.flag));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(array.toString().getBytes("UTF-8"));
        }
    }

    static AudioCacheMap readFile(File file) throws IOException {
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        }
        // The new map has no change listener, so entries evicted while loading an over-long file,
        // the earliest ones in it, lose their files without notice.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
        try {
            JSONArray array = new JSONArray(new String(data, "UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = map.item(object.getString("key"));
                item.status = CacheItem.CacheStatus.valueOf(object.getString("status"));
                item.path = object.getString("path");
                item.progress = object.getInt("progress");
                item.flag = object.getBoolean("flag");
            }
        } catch (JSONException | IllegalArgumentException e) {
            // A missing field, a wrong type or an unknown status name all surface as IOException,
            // which the loader reports as ERROR.
            throw new IOException(e);
        }
        return map;
    }
}
