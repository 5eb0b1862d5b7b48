/*
 * Mutable per-URI state held in public fields; a new item is READY, with progress 0, an empty
 * path, and not cached.
 */
package com.telroto.leopardos;

/**
 * The state of one URI in an AudioCacheMap.
 */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public Status status = Status.READY;
    public int progress;
    public String filePath = "";
    public boolean cached;

    static CacheItem empty() {
        return new CacheItem();
    }
}
