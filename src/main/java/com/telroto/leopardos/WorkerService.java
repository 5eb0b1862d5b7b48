/*
 * Base for the IntentService workers, each of which handles its intents one at a time on a single
 * worker thread. broadcast answers with the given action plus every extra of the handled intent.
 */
package com.telroto.leopardos;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * The workers of AudioCacheService: services that handle each intent off the main thread and
 * answer with local broadcasts that carry the intent's extras.
 */
abstract class WorkerService extends IntentService {

    WorkerService(String name) {
        super(name);
    }

    /**
     * For a worker started with startForegroundService, while it works.
     */
    final void startForeground() {
        startForeground(R.id.audio_download_notification,
                new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.ic_menu_save).build());
    }

    final void broadcast(String action, Intent intent) {
        Intent broadcastIntent = new Intent(action);
        // An intent with a category matches only filters that list it, so receivers must add
        // CATEGORY_DEFAULT, as AndroidHost.receive does.
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
