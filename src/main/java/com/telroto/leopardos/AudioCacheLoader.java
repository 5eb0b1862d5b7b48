/*
 * Loads one saved cache file on a worker thread and hands the result to AudioCacheService. It
 * reads the file into a fresh map that has the default size and no delete listener, and registers
 * that map only when every line parsed. It then answers with a local broadcast whose extras are
 * the starting intent's.
 */
package com.telroto.leopardos;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a new AudioCacheMap, registers it with
 * AudioCacheService under that name and answers LOADED; FILE_NOT_FOUND when there is no such
 * file, ERROR when it cannot be read. The answer carries the starting intent's extras, so
 * FILENAME and MERGE_AND_DELETE come back as they were given.
 */
public class AudioCacheLoader extends WorkerService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.leopardos.extra.FILENAME");
        AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        String action;
        try {
            cacheMap.readFrom(this, filename);
            AudioCacheService.registerCacheMap(filename, cacheMap);
            action = "com.example.leopardos.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            // FileNotFoundException is an IOException, so it has to be caught ahead of the general
            // case to tell a missing file from an unreadable one.
            action = "com.example.leopardos.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            // IllegalArgumentException covers an unknown status name and, through its subclass
            // NumberFormatException, a progress that is not a number. A map left half filled by
            // such a failure is dropped and never registered.
            action = "com.example.leopardos.AudioCacheLoader.broadcast.ERROR";
        }
        broadcast(action, intent);
    }
}
