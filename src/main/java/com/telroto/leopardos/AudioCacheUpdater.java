/*
 * Applies a finished download to a cache file other than the current one, on a worker thread in
 * the foreground. It changes that file's map in memory and writes the whole map back to the file.
 * A registered map is changed in place, so the service sees the change too.
 */
package com.telroto.leopardos;

import android.content.Intent;

import java.io.IOException;

/**
 * Records a finished download in a cache file that is no longer current (action SET_DOWNLOADED):
 * in the foreground, marks KEY cached and DOWNLOADED at PATH in the map of AUDIO_CACHE_FILENAME
 * (the registered one, else the one read from that private file, else a new one) and writes that
 * file. Answers SAVED, or ERROR when that fails, carrying the starting intent's extras.
 */
public class AudioCacheUpdater extends WorkerService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground();
        String filename = intent.getStringExtra("com.example.leopardos.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.leopardos.extra.KEY");
        String action = "com.example.leopardos.AudioCacheUpdater.broadcast.SAVED";
        try {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            if (cacheMap == null) {
                cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                // A missing file is not an error here: the new empty map is used instead, and that
                // map is never registered.
                if (getFileStreamPath(filename).exists()) {
                    cacheMap.readFrom(this, filename);
                }
            }
            // Setting the path first creates the item. setCached then trims, and since the key was
            // just accessed, it is evicted only when the map's size is 0.
            cacheMap.setFilePath(key, intent.getStringExtra("com.example.leopardos.extra.PATH"));
            cacheMap.setCached(key, true);
            cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
            cacheMap.writeTo(this, filename);
        } catch (IOException | IllegalArgumentException e) {
            action = "com.example.leopardos.AudioCacheUpdater.broadcast.ERROR";
        }
        broadcast(action, intent);
    }
}
