package com.dalredor.Lestibismillahcinta;

/**
 * One entry of an audio cache map: its download status, the path of its file, the download
 * progress, and the flag that is true while the file is cached.
 */
public class CacheItem {

    public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public CacheStatus status = CacheStatus.READY;
    public String path = "";
    public int progress;
    public boolean flag;

    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.status = status;
        item.path = path;
        item.progress = progress;
        item.flag = flag;
        return item;
    }
}
