/*
 * Saves the registered map of one cache file from a worker thread, running in the foreground for
 * the length of the write, and reports the outcome by local broadcast.
 */
package com.telroto.leopardos;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService holds under FILENAME to the app's private file of that
 * name, in the foreground, and answers SAVED, or ERROR when there is no such map or the write
 * fails. The answer carries the starting intent's extras.
 */
public class AudioCacheSaver extends WorkerService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground();
        String filename = intent.getStringExtra("com.example.leopardos.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        // ERROR is the default, so an unregistered name and a failed write end the same way. The
        // write holds the map's lock, so changes to the map wait until it ends.
        String action = "com.example.leopardos.AudioCacheSaver.broadcast.ERROR";
        try {
            if (cacheMap != null) {
                cacheMap.writeTo(this, filename);
                action = "com.example.leopardos.AudioCacheSaver.broadcast.SAVED";
            }
        } catch (IOException e) {
            // Answered with ERROR.
        }
        broadcast(action, intent);
    }
}
