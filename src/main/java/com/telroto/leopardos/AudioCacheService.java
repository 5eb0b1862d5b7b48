/*
 * Runs the audio cache as an Android service that can be started with action intents or bound
 * through ServiceBinder, and keeps one current AudioCacheMap plus a static registry of maps keyed
 * by cache file name. Work is handed to the helper services FileDownloader, AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater, and each one reports back through local broadcasts to
 * one of four inner receivers that onCreate registers. Those receivers update item status in the
 * map, the set of pending downloads, the in-flight save and load names and a foreground counter,
 * then re-broadcast AudioCache events for the UI. Each started download raises the counter and
 * puts the service in the foreground. When a pending download finishes, is cancelled or fails, the
 * counter falls, and at zero the map is saved if it changed and the foreground notification is
 * removed. Change and save timestamps decide whether a save is needed.
 */
package com.telroto.leopardos;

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
 * Holds and manages the AudioCacheMap. Bind to the service from an activity to perform
 * operations such as startDownload().
 */
public class AudioCacheService extends Service implements AudioCacheManager {

    /**
     * Set in onCreate. Every outgoing broadcast and every receiver registration goes through it,
     * so the broadcast helpers must not run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Name of the cache file that cacheMap belongs to. It is empty until setCurrentFile runs.
     * startDownload stamps it on each download request so that downloader replies can be matched
     * to the file that was current at request time.
     */
    String currentFilename = "";

    /**
     * Each receiver field is non-null only while it is registered. onCreate registers a receiver
     * only when its field is null, and onDestroy unregisters it and sets the field back to null.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * File a save is running for, or empty when none is running. It stops a second save of the
     * same file and makes startLoader defer loads of that file until the saver replies.
     */
    private String saverFilename;
    /**
     * File a loader is running for, or empty. A repeated startLoader call for the same name is
     * ignored until the loader's reply clears it.
     */
    private String loaderFilename;
    /**
     * Load deferred by startLoader because a save of the same file was in flight.
     * AudioCacheSaverReceiver starts it once that save ends in any way.
     */
    private String pendingLoadFilename = "";
    /**
     * Start time of the last save that reported SAVED. It is copied from saveStartTime, not taken
     * when the reply arrives.
     */
    private long lastSaveTime;
    private long saveStartTime;
    /**
     * Wall-clock milliseconds of the latest status change, load or merge. hasChangedSinceSave
     * compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * URIs whose download is in flight. The set is created lazily and reset to null whenever it
     * empties, so null and empty both mean no pending downloads.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of startForeground calls not yet balanced by a finished, cancelled or failed pending
     * download. It is clamped at zero, and reaching zero triggers saveIfNeeded and stopForeground.
     */
    private int foregroundCount;

    /**
     * When non-null, it receives every status change after the STATUS_CHANGE broadcast has been
     * sent.
     */
    private AudioCacheManager.StatusListener listener;
    /**
     * Static, so registered maps outlive any single service instance and can be reached through
     * getCacheMap without a binding. It is created on the first registration.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Raises the counter before entering the foreground. The notification id is the same one the
     * progress updates post under, so later progress notifications replace this one instead of
     * adding another.
     */
    private void startForegroundNotification(Notification notification) {
        this.foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Capacity argument given to every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * A null or empty filename is ignored. A null map removes the entry instead of storing it,
     * because ConcurrentHashMap rejects null values.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMap != null) {
                cacheMaps.put(filename, cacheMap);
            }
            else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Writes a true flag under the key "notfound_" plus the file name into the private preferences
     * file "AudioCacheService". For example, "list.bin" becomes "notfound_list.bin". apply()
     * writes to disk asynchronously. A null or empty name writes nothing.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Does nothing for a null or empty name, a null map, or a name whose save is already running.
     * The map is registered first so that getCacheMap(filename) returns it while the save runs.
     * saveStartTime is taken before the saver starts, so any change stamped later still counts as
     * unsaved once SAVED arrives.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(saverFilename)) {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(filename, cacheMap);
            saveIntent.putExtra("com.example.leopardos.extra.FILENAME", filename);
            saverFilename = filename;
            saveStartTime = System.currentTimeMillis();
            // On API 26 and later ContextCompat uses startForegroundService, which lets the saver
            // start even while the app is in the background.
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or when nothing
     * is registered under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0) {
            return cacheMaps != null ? cacheMaps.get(filename) : null;
        }
        return null;
    }

    /**
     * Saves the current map under currentFilename only when something changed after the last
     * completed save began. startSaver ignores an empty currentFilename.
     */
    private void saveIfNeeded() {
        if (hasChangedSinceSave()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Sent when startDownload finds the item already cached with its file on disk. No download is
     * started and nothing is added to pendingDownloads.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.leopardos.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.leopardos.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.example.leopardos.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Strictly greater, so a change stamped in the same millisecond as the save's start counts as
     * saved. lastChangeTime is set by status changes and loads. lastSaveTime is set only when a
     * matching SAVED broadcast arrives, to the time that save started.
     */
    private boolean hasChangedSinceSave() {
        // Worked case: a save starts at 1000 and a status change is stamped at 1500 while it runs.
        // When SAVED arrives, lastSaveTime becomes 1000, and 1500 > 1000 keeps the map marked as
        // changed.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Create the standard download notification builder for the app, once.
     */
    private NotificationCompat.Builder getDownloadNotificationBuilder() {
        // The builder is shared, and every use overwrites its content text and progress.
        // startDownload therefore resets the text to "" before building its notification. The
        // channel id "audio_cache" matches the channel that onCreate creates.
        if (this.notificationBuilder == null) {
            this.notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * The set ignores duplicates, so a URI reported DOWNLOADING more than once is still pending
     * only once.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Always passes the current map, so a name other than currentFilename stores the current map
     * under that name and registers it there.
     */
    final void save(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * This setter and the two below do nothing when cacheMap is null, which is the case after
     * onDestroy.
     */
    @Override
    public final void setItemProgress(String fromUri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    @Override
    public final void setItemProgressStatus(String fromUri, int progress, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setProgressAndStatus(fromUri, progress, status);
        }
    }

    @Override
    public final void setItemStatus(String fromUri, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    /**
     * Also sent by AudioCacheUpdaterReceiver for downloads recorded into a cache file that is not
     * current.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.leopardos.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.leopardos.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.example.leopardos.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * If no map is registered under the name, a new empty map is created, registered and made
     * current, and the loader is started to fill it, so loadIntoCache has no effect in that case.
     * If a map is registered, it gets this service's listeners. When loadIntoCache is true and it
     * differs from the current map, merge is called on it with the current map as argument, and it
     * becomes current.
     */
    final void setCurrentFile(String filename, boolean loadIntoCache) {
        AudioCacheMap currentMap = getCacheMap(filename);
        if (currentMap == null) {
            // We need to create the new map and initialize it.
            cacheMap = new AudioCacheMap(
                    AudioCacheService.getDefaultCacheSize(),
                    cacheListener);
            cacheMap.statusListener = statusListener;
            registerCacheMap(filename, cacheMap);
            startLoader(filename);
        }
        else {
            // Listeners are rebound because a registered map may still carry those of an earlier
            // service instance, or none after onDestroy cleared them.
            currentMap.deleteListener = cacheListener;
            currentMap.statusListener = statusListener;
            if (loadIntoCache && cacheMap != null && currentMap != cacheMap) {
                currentMap.merge(cacheMap);
            }
            cacheMap = currentMap;
        }
        // Set last, after cacheMap already points at the map for this name.
        currentFilename = filename;
    }

    /**
     * Each bind gets a new ServiceBinder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Return the communication channel to the service.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // startDownload calls NetworkChecker.isAvailable(). NetworkChecker is given the
        // application context here, which outlives the service.
        NetworkChecker.context = getApplicationContext();
        this.notificationManager = (NotificationManager)getSystemService( NOTIFICATION_SERVICE );
        // Notification channels exist only on API 26 and later. This one is low importance, hidden
        // on the lock screen and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer has already built a map. It is replaced only when it is null or
        // the EMPTY instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(
                    AudioCacheService.getDefaultCacheSize(),
                    cacheListener);
        }
        cacheMap.statusListener = statusListener;

        // Each helper's replies get their own receiver. Filters include CATEGORY_DEFAULT, which
        // the helper broadcasts are expected to carry. At most one of the action branches in each
        // receiver matches a given intent.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.leopardos.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.leopardos.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.leopardos.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.leopardos.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.leopardos.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.leopardos.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.leopardos.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.leopardos.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, filter);
            // Clearing the name keeps the in-flight guards from starting out set.
            saverFilename = "";
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.leopardos.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.leopardos.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.leopardos.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.leopardos.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, filter);
            loaderFilename = "";
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.leopardos.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.leopardos.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.leopardos.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first so that no helper reply changes state during teardown.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing saverFilename before saveIfNeeded below means the final save is never
            // skipped as already in flight. Its SAVED reply will not reach this instance, because
            // the receiver is gone.
            saverFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loaderFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfNeeded();
        // The map may stay in the static registry, so its listeners are cleared to keep it from
        // calling back into this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    /**
     * Returning true makes the system call onRebind, not onBind, when clients bind again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every branch ends with START_NOT_STICKY, so a service killed by the system is not
        // restarted until another start intent arrives.
        final String action = intent.getAction();
        if (action.equals("com.example.leopardos.AudioCache.action.START")) {
        }
        else if (action.equals("com.example.leopardos.AudioCache.action.SAVE_CACHE")) {
            // Falls back to the current file when the extra is missing or empty. For example, no
            // extra and currentFilename "list1" saves "list1". If both are empty, startSaver
            // ignores the call.
            String filename = intent.getStringExtra("com.example.leopardos.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    this.currentFilename != null && this.currentFilename.length() > 0) {
                filename = this.currentFilename;
            }
            // With ONLY_IF_CHANGED set, the save runs only if hasChangedSinceSave is true. Without
            // it, the save runs every time.
            boolean onlyIfChanged = intent.getBooleanExtra("com.example.leopardos.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChangedSinceSave()) {
                save(filename);
            }
        }
        else if (action.equals("com.example.leopardos.AudioCache.action.LOAD_CACHE")) {
            // Uses the same fallback to currentFilename as SAVE_CACHE. startLoader ignores an
            // empty result.
            String filename = intent.getStringExtra("com.example.leopardos.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    this.currentFilename != null && this.currentFilename.length() > 0) {
                filename = this.currentFilename;
            }
            startLoader(filename);
        }
        else if (action.equals("com.example.leopardos.AudioCache.action.SET_ITEM")) {

        }
        else if (action.equals("com.example.leopardos.AudioCache.action.DOWNLOAD")) {
            // The OVERWRITE extra becomes forceIntoCache, which skips the check for an already
            // cached file.
            startDownload(
                    intent.getStringExtra("com.example.leopardos.extra.FROM_URI"),
                    intent.getBooleanExtra("com.example.leopardos.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.example.leopardos.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.example.leopardos.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("com.example.leopardos.AudioCache.action.DELETE")) {
            deleteItem(
                    intent.getStringExtra("com.example.leopardos.extra.FROM_URI"));
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Handles AudioCacheLoader replies in two modes selected by the MERGE_AND_DELETE extra. The
     * normal mode adopts a loaded file as the current map. The merge mode folds another file's map
     * into the current file and then discards that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A LOADED reply with a null or empty FILENAME is ignored.
            if ("com.example.leopardos.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fromFilename = intent.getStringExtra("com.example.leopardos.extra.FILENAME");
                if (fromFilename != null && fromFilename.length() > 0) {
                    if (intent.getBooleanExtra("com.example.leopardos.extra.MERGE_AND_DELETE", false)) {
                        boolean success = false;
                        // Merge mode only acts on a file other than the current one. Otherwise
                        // success stays false and nothing is broadcast.
                        if (!fromFilename.equals(currentFilename)) {
                            // Merge the loaded map with the current one, then delete the loaded file.
                            AudioCacheMap loadedCacheMap = getCacheMap(fromFilename);
                            if (loadedCacheMap != null) {
                                loadedCacheMap.deleteListener = cacheListener;
                                loadedCacheMap.statusListener = statusListener;
                                // merge is called on the loaded map with the current map as
                                // argument. The loaded map then becomes current and is registered
                                // under the current name, so getCacheMap(currentFilename) returns
                                // the merged result.
                                if (loadedCacheMap != cacheMap && cacheMap != null) {
                                    loadedCacheMap.merge(cacheMap);
                                }
                                cacheMap = loadedCacheMap;

                                registerCacheMap(currentFilename, cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete runs through FileDeleteTask and its
                                // result is ignored.
                                File lastfile = getFileStreamPath(fromFilename);
                                final String lastfilePath = lastfile.getAbsolutePath();
                                if (lastfile.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean result) {
                                        }
                                    }).execute(lastfilePath);
                                }
                                // The old name is flagged as not found in preferences and dropped
                                // from the registry, so it no longer resolves to the merged map.
                                markNotFound(AudioCacheService.this, fromFilename);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(fromFilename);
                                }
                                success = true;
                            } // if (loadedCacheMap != null)
                        } // Is different file?
                        if (success) {
                            // Stamping the change time marks the merged map as unsaved.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fromFilename);
                        }
                    } // MERGE_AND_DELETE
                    else {
                        // Only a reply for the file that is still current switches maps. A reply
                        // for a file that is no longer current is ignored, but it still clears
                        // loaderFilename below.
                        if (fromFilename.equals(currentFilename)) {
                            // loadIntoCache is true, so if the registered map for this name is not
                            // the current one, merge is called on it with the current map as
                            // argument before it replaces the current map.
                            setCurrentFile(fromFilename, true);

                            if (fromFilename.equals(pendingLoadFilename)) {
                                pendingLoadFilename = "";
                            }

                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fromFilename);
                        }
                        if (fromFilename.equals(loaderFilename)) {
                            loaderFilename = "";
                        }
                    }
                }
            }
            else if ("com.example.leopardos.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Cancellation is reported only for the load currently in flight. Replies for
                // other names are ignored.
                String fromFilename = intent.getStringExtra("com.example.leopardos.extra.FILENAME");
                if (fromFilename != null && fromFilename.equals(loaderFilename)) {
                    broadcastCancelled(fromFilename);
                    loaderFilename = "";
                }
            }
            else if ("com.example.leopardos.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // In merge mode a missing file is only flagged in preferences. In normal mode it
                // is reported as a generic error, but only for the load in flight.
                String fromFilename = intent.getStringExtra("com.example.leopardos.extra.FILENAME");
                if (intent.getBooleanExtra("com.example.leopardos.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fromFilename);
                }
                else {
                    if (fromFilename != null && fromFilename.equals(loaderFilename)) {
                        broadcastError();
                        loaderFilename = "";
                    }
                }
            }
            else if ("com.example.leopardos.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Loader errors in merge mode are dropped without any broadcast.
                String fromFilename = intent.getStringExtra("com.example.leopardos.extra.FILENAME");
                if (!intent.getBooleanExtra("com.example.leopardos.extra.MERGE_AND_DELETE", false)) {
                    if (fromFilename != null && fromFilename.equals(loaderFilename)) {
                        broadcastError();
                        loaderFilename = "";
                    }
                }
            }
        }
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.leopardos.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.leopardos.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.example.leopardos.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.leopardos.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.leopardos.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * False for a null URI or when no downloads are pending.
     */
    final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    final void broadcastCancelled(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.leopardos.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.leopardos.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Generic error with an empty FILE extra and no message. broadcastErrorMessage carries both.
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.leopardos.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.leopardos.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastErrorMessage(String filename, String message) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.leopardos.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.leopardos.extra.ERROR_MESSAGE", message);
        broadcastIntent.putExtra("com.example.leopardos.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Three cases. A null or empty name does nothing. A name that is being saved is only recorded
     * in pendingLoadFilename, for example a save of "x" running turns startLoader("x") into a
     * deferred load. A name not already loading starts AudioCacheLoader, which is started with
     * plain startService, not as a foreground service.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0) {
            if (filename.equals(saverFilename)) {
                // Deferred until the save of this file ends; AudioCacheSaverReceiver starts it.
                pendingLoadFilename = filename;
            }
            else if (!filename.equals(loaderFilename)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.example.leopardos.extra.FILENAME", filename);
                loaderFilename = filename;
                startService(loadIntent);
                // If this load was the deferred one, starting it clears the deferral.
                if (filename.equals(pendingLoadFilename)) {
                    pendingLoadFilename = "";
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater, which FileDownloaderReceiver starts to record a
     * finished download into a cache file that is not current.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.leopardos.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.leopardos.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String path = intent.getStringExtra("com.example.leopardos.extra.PATH");
                    // The autoplay PendingIntent is fired at most once here. If its creator has
                    // cancelled it, CanceledException is swallowed and playback is simply skipped.
                    if (intent.getBooleanExtra("com.example.leopardos.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.example.leopardos.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // If the downloader's DOWNLOADED reply already removed the URI from the
                    // pending set, this reply only re-broadcasts. The download is then not counted
                    // down a second time.
                    if (AudioCacheService.this.isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, path);
                        // The counter is clamped so that extra replies cannot make it negative. At
                        // zero the map is saved if it changed, and stopForeground(true) also
                        // removes the notification.
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfNeeded();
                            stopForeground(true);
                        }
                    }
                    else {
                        // No longer pending. Just broadcast success.
                        broadcastDownloaded(fromUri, path);
                    }
                }
            }
            else if ("com.example.leopardos.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancellation releases the pending entry and the foreground count without any
                // broadcast of its own. Non-pending URIs are ignored.
                String fromUri = intent.getStringExtra("com.example.leopardos.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && AudioCacheService.this.isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfNeeded();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.example.leopardos.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Handled the same way as cancellation: only pending URIs are affected, and no
                // error is re-broadcast.
                String fromUri = intent.getStringExtra("com.example.leopardos.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && AudioCacheService.this.isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfNeeded();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Receives delete outcomes from AudioCacheMap. Success becomes DELETED, and failure becomes an
     * ERROR whose message is the unable_to_delete_file string formatted with the path.
     */
    private AudioCacheMap.DeleteListener cacheListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String fromUri, String path, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, path);
            }
            else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Must stay below cacheListener. Instance initializers run in textual order and this one reads
     * cacheListener, so moving it above would give the map no delete listener.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), cacheListener);

    /**
     * Every item status change stamps lastChangeTime, which is what marks the map as unsaved. It
     * also broadcasts the status by enum name with the URI as FILE, then forwards the change to
     * listener.
     */
    private AudioCacheManager.StatusListener statusListener = new AudioCacheManager.StatusListener() {
        @Override
        public void onStatusChanged(String fromUri, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.example.leopardos.AudioCache.broadcast.STATUS_CHANGE");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.example.leopardos.extra.STATUS", status.name());
            broadcastIntent.putExtra("com.example.leopardos.extra.FILE", fromUri);
            localBroadcastManager.sendBroadcast(broadcastIntent);

            if (listener != null) {
                listener.onStatusChanged(fromUri, status);
            }
        }
    };

    /**
     * Receives downloader status broadcasts so this service can keep the list up to date.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // This is the currentFilename that startDownload stamped on the request. current is
            // false when the download was started for a file that is no longer current, for
            // example started under "a" after a switch to "b".
            final String filename = intent.getStringExtra("com.example.leopardos.extra.AUDIO_CACHE_FILENAME");
            final boolean current =
                    filename != null &&
                            filename.equals(currentFilename);
            // DOWNLOADING marks the item as downloading and pending, but it does not touch the
            // foreground counter. Only startDownload raises that counter.
            if ("com.example.leopardos.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.leopardos.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (current || cacheMap.isDownloaded(fromUri))) {
                    String toPath = intent.getStringExtra("com.example.leopardos.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    addPendingDownload(fromUri);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.example.leopardos.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.example.leopardos.extra.FROM_URI", fromUri);
                    broadcastIntent.putExtra("com.example.leopardos.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            }

            // A finished download updates the current map when it belongs to the current file or
            // the map already reports isDownloaded. When it belongs to another file, it is also
            // passed to AudioCacheUpdater below. Both can happen for one reply.
            if ("com.example.leopardos.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.leopardos.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || cacheMap.isDownloaded(fromUri)) {
                        String filePath = intent.getStringExtra("com.example.leopardos.extra.TO_PATH");
                        cacheMap.setCached(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.example.leopardos.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent =
                                    intent.getParcelableExtra("com.example.leopardos.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Read before the URI is removed from the set, since isPending is false
                        // after removal. For the current file it counts as pending even if the set
                        // has no entry for it.
                        boolean wasPending = current || AudioCacheService.this.isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, filePath);
                        if (wasPending) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfNeeded();
                                stopForeground(true);
                            }
                        }
                    }

                    // Forwarded only when filename, URI and path are all non-empty. The updater
                    // gets every original extra plus the cache file name, KEY and PATH, and its
                    // replies arrive at AudioCacheUpdaterReceiver.
                    if (!current) {
                        // The download belongs to another cache file; have the updater record it there.
                        final String toPath = intent.getStringExtra("com.example.leopardos.extra.TO_PATH");
                        if ((filename != null && !filename.isEmpty()) &&
                                (fromUri != null && !fromUri.isEmpty()) &&
                                (toPath != null && !toPath.isEmpty())) {
                            Intent updateIntent =
                                    new Intent(
                                            "com.example.leopardos.AudioCacheUpdater.action.SET_DOWNLOADED",
                                            null,
                                            AudioCacheService.this.getApplicationContext(),
                                            AudioCacheUpdater.class);
                            updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("com.example.leopardos.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.example.leopardos.extra.KEY", fromUri);
                            updateIntent.putExtra("com.example.leopardos.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }

                }
            }

            // The notification text is the last path element. A '/' separator wins, and '\\' is
            // used only when there is no '/'. For example, "/cache/song.mp3" gives "song.mp3",
            // "C:\\a\\b.mp3" gives "b.mp3", and a path with neither separator is used whole.
            if ("com.example.leopardos.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.leopardos.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (current || cacheMap.isDownloaded(fromUri))) {
                    long progressBytes = intent.getLongExtra("com.example.leopardos.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.example.leopardos.extra.TOTAL_BYTES", 0);
                    // Extract the title from the last path element, possibly delimited by forward
                    // or back slash.
                    String toPath = intent.getStringExtra("com.example.leopardos.extra.TO_PATH");
                    String text = "";
                    if (toPath != null) {
                        text = toPath;
                        int pos = text.lastIndexOf('/');
                        if (pos < 0) {
                            pos = text.lastIndexOf('\\');
                        }
                        if (pos >= 0) {
                            text = text.substring(pos + 1);
                        }
                    }
                    Notification notification = getDownloadNotificationBuilder()
                            .setContentText(text)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Posted under the same id that startForeground used, so progress replaces the
                    // foreground notification instead of adding another.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            // A cancelled download gets status CANCELLED. If it was pending, it releases its
            // pending entry and one foreground count, saving and leaving the foreground at zero.
            if ("com.example.leopardos.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.leopardos.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (current || cacheMap.isDownloaded(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    boolean wasPending = current || AudioCacheService.this.isPending(fromUri);
                    if (wasPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfNeeded();
                            stopForeground(true);
                        }
                    }
                }
            }

            // Sends the downloader's message with the URI when a message is present, otherwise the
            // generic error. It then releases the pending entry and foreground count just as
            // cancellation does.
            if ("com.example.leopardos.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.leopardos.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (current || cacheMap.isDownloaded(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                    String message = intent.getStringExtra("com.example.leopardos.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.example.leopardos.AudioCache.broadcast.ERROR");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.example.leopardos.extra.ERROR_MESSAGE", message);
                        broadcastIntent.putExtra("com.example.leopardos.extra.FILE", fromUri);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                    else {
                        broadcastError();
                    }

                    boolean wasPending = current || AudioCacheService.this.isPending(fromUri);
                    if (wasPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfNeeded();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver replies, matched against saverFilename, so replies for other names
     * are ignored. Every matched outcome clears the in-flight name and starts any load that
     * startLoader deferred.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.leopardos.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.example.leopardos.extra.FILENAME");
                if (filename != null && filename.equals(saverFilename)) {
                    // The save's start time is used, not the time of this reply, so changes
                    // stamped while the save ran still count as unsaved.
                    lastSaveTime = saveStartTime;
                    // Broadcast that saving is finished
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.example.leopardos.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.example.leopardos.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    saverFilename = "";
                    // The in-flight name is cleared first, so this startLoader call actually
                    // starts the loader instead of deferring again.
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
            else if ("com.example.leopardos.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.leopardos.extra.FILENAME");
                if (filename != null && filename.equals(saverFilename)) {
                    // Cancellation re-broadcasts as AudioCache CANCELLED for the file and leaves
                    // lastSaveTime unchanged, so the map stays marked as changed.
                    broadcastCancelled(filename);
                    saverFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }

                }
            }
            else if ("com.example.leopardos.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.leopardos.extra.FILENAME");
                if (filename != null && filename.equals(saverFilename)) {
                    // A failed save reports a generic error and also leaves lastSaveTime
                    // unchanged.
                    broadcastError();
                    saverFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Downloads without forcing, without autoplay and without an autoplay intent.
     */
    @Override
    public final boolean downloadItem(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Returns true whenever the item is cached, even when its path is empty or the file deletion
     * is still running. It returns false for no map, a null or empty URI, or an item that is not
     * cached.
     */
    @Override
    public final boolean deleteItem(final String fromUri) {
        if (cacheMap != null) {
            if (fromUri != null && fromUri.length() > 0) {
                if (cacheMap.isCached(fromUri)) {
                    final String toPath = cacheMap.getFilePath(fromUri);
                    if (toPath != null && toPath.length() > 0) {
                        File toFile = new File(toPath);
                        if (toFile.exists()) {
                            // Deletion is asynchronous. Only its callback clears the cached flag,
                            // sets READY and broadcasts, and on failure it reports the path in an
                            // error message.
                            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onResult(boolean success) {
                                    if (success) {
                                        cacheMap.setCached(fromUri, false);
                                        cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                                        broadcastDeleted(fromUri, toPath);
                                    } else {
                                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
                                    }
                                }
                            }).execute(toPath);

                        } else {
                            // When the file is already gone, the entry is reset to uncached and
                            // READY without a DELETED broadcast.
                            cacheMap.setCached(fromUri, false);
                            cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                        }
                    }
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public final CacheItem getItem(String fromUri) {
        // CacheItem.empty() stands in when there is no map, for example after onDestroy.
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    @Override
    public final boolean isDownloaded(String fromUri) {
        return cacheMap != null ? cacheMap.isDownloaded(fromUri) : false;
    }

    @Override
    public final boolean isCached(String fromUri) {
        return cacheMap != null ? cacheMap.isCached(fromUri) : false;
    }

    /**
     * Returns true if the URI is already pending, if it is cached with its file present, or if a
     * download was started. It returns false for no map, a null or empty URI, or no network. A
     * cached entry whose file is missing falls through and is downloaded again.
     */
    public final boolean startDownload(String fromUri, boolean forceIntoCache, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(fromUri)) {
            return true;
        }

        if (cacheMap != null) {
            if (fromUri != null && fromUri.length() > 0) {
                // forceIntoCache skips this check, so a cached item is downloaded again.
                if (!forceIntoCache && cacheMap.isCached(fromUri)) {
                    String toPath = cacheMap.getFilePath(fromUri);
                    File toFile = new File(toPath);
                    if (toFile.exists()) {
                        // Already have it, don't need to do anything else
                        cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                        broadcastAlreadyInCache(fromUri, toPath);
                        return true;
                    }
                }
                if (NetworkChecker.isAvailable()) {
                    // The status is set to QUEUED and the cache directory is created before the
                    // target path is generated and stored in the map. The intent reads the path
                    // back from the map.
                    cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
                    File cacheDirectory = new File(cacheMap.getCacheDirectory());
                    cacheDirectory.mkdirs();
                    String filePath = cacheMap.createFilePath(fromUri);
                    cacheMap.setFilePath(fromUri, filePath);

                    Intent downloaderIntent = new Intent(AudioCacheService.this, FileDownloader.class);
                    downloaderIntent.putExtra("com.example.leopardos.extra.FROM_URI", fromUri);
                    downloaderIntent.putExtra("com.example.leopardos.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                    downloaderIntent.putExtra("com.example.leopardos.extra.ACCEPT_HEADER", "audio/*");
                    downloaderIntent.putExtra("com.example.leopardos.extra.AUTOPLAY", autoplay);
                    // Lets FileDownloaderReceiver tell whether a reply belongs to the file still
                    // current when it arrives.
                    downloaderIntent.putExtra("com.example.leopardos.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    long timestamp = System.currentTimeMillis();
                    downloaderIntent.putExtra("com.example.leopardos.extra.TIMESTAMP", timestamp);
                    if (autoplayIntent != null) {
                        downloaderIntent.putExtra("com.example.leopardos.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    // The downloader always gets OVERWRITE false, whatever forceIntoCache was.
                    downloaderIntent.putExtra("com.example.leopardos.extra.OVERWRITE", false);
                    // text/html is listed as unacceptable, so the downloader is told not to accept
                    // an HTML response in place of audio.
                    ArrayList<String> invalidTypes = new ArrayList<>();
                    invalidTypes.add("text/html");
                    downloaderIntent.putStringArrayListExtra("com.example.leopardos.extra.UNACCEPTABLE_MIME_TYPES", invalidTypes);

                    {
                        // Keep the service in the foreground while downloads run.
                        Notification notification = getDownloadNotificationBuilder()
                                .setContentText("")
                                .build();
                        // Each started download adds one to foregroundCount, which a later
                        // DOWNLOADED, CANCELLED or ERROR reply for the pending URI takes back.
                        startForegroundNotification(notification);
                    }
                    startService(downloaderIntent);
                    // Marking the URI pending is what makes a repeated startDownload call return
                    // true at once instead of starting a second download.
                    addPendingDownload(fromUri);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public final String getCacheDirectory() {
        // The delegating getters below return "" when there is no map.
        return cacheMap != null ? cacheMap.getCacheDirectory() : "";
    }

    @Override
    public final void setCached(String fromUri, boolean cached) {
        // Ignored when there is no map.
        if (cacheMap != null) {
            cacheMap.setCached(fromUri, cached);
        }
    }

    @Override
    public final String getFilePath(String fromUri) {
        return cacheMap != null ? cacheMap.getFilePath(fromUri) : "";
    }

    @Override
    public final String getDownloadPath(String fromUri) {
        return cacheMap != null ? cacheMap.getDownloadPath(fromUri) : "";
    }
}
