/*
 * Declares the per-URI reads and writes that a bound client may make on the audio cache, plus
 * StatusListener for status changes. Most methods share their names with AudioCacheMap's, and
 * every item method is keyed by the item's source URI.
 */
package com.telroto.leopardos;

/**
 * What a bound client can ask of the audio cache. AudioCacheService implements it.
 */
public interface AudioCacheManager {

    /**
     * Told of every status set on a cache item.
     */
    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.Status status);
    }

    CacheItem getItem(String fromUri);

    boolean isCached(String fromUri);

    boolean isDownloaded(String fromUri);

    String getFilePath(String fromUri);

    String getDownloadPath(String fromUri);

    String getCacheDirectory();

    void setCached(String fromUri, boolean cached);

    void setItemStatus(String fromUri, CacheItem.Status status);

    void setItemProgressStatus(String fromUri, int progress, CacheItem.Status status);

    void setItemProgress(String fromUri, int progress);

    boolean downloadItem(String fromUri);

    boolean deleteItem(String fromUri);
}
