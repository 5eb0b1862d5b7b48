package com.telroto.leopardos;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService holds under FILENAME to the app's private file of that
 * name, in the foreground, and answers SAVED, or ERROR when there is no such map or the write
 * fails. The answer carries the starting intent's extras.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(R.id.audio_download_notification,
                new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.ic_menu_save).build());
        String filename = intent.getStringExtra("com.example.leopardos.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        String action = "com.example.leopardos.AudioCacheSaver.broadcast.ERROR";
        try {
            if (cacheMap != null) {
                cacheMap.writeTo(this, filename);
                action = "com.example.leopardos.AudioCacheSaver.broadcast.SAVED";
            }
        } catch (IOException e) {
            // Answered with ERROR.
        }
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
