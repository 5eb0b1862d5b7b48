/*
 * Exercises AudioCacheService directly, without any network download: binding, the already-cached
 * shortcut, deletion and status broadcasts. Each test first subscribes to one broadcast action
 * with AndroidHost.receive, then acts on the service. It calls AndroidHost.run before reading the
 * intents collected in that list, so the order receive, act, run matters. The cache helper writes
 * an empty file and records its path in the service's cacheMap before marking the URI cached
 * through the service.
 */
package com.telroto.leopardos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String URI = "http://127.0.0.1/music/song.mp3";

    private Application context;
    private AudioCacheService service;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        service = AndroidHost.controller(AudioCacheService.class).get();
    }

    /** A cached URI at path with its file written. */
    private File cache(String path) throws Exception {
        File file = new File(path);
        file.getParentFile().mkdirs();
        file.createNewFile();
        service.cacheMap.setFilePath(URI, path);
        service.setCached(URI, true);
        return file;
    }

    @Test
    public void bindingGivesThisServiceAndOnCreateMadeTheChannel() {
        // onBind returns a ServiceBinder that hands back this same instance. The audio_cache
        // channel must already exist without any further call.
        ServiceBinder<?> binder = (ServiceBinder<?>) service.onBind(new Intent(context, AudioCacheService.class));
        assertSame(service, binder.getService());
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(notificationManager.getNotificationChannel("audio_cache"));
    }

    @Test
    public void cachedUriWithItsFileIsAlreadyInCacheAndNoNetworkStartsNoDownload() throws Exception {
        List<Intent> alreadyInCache = AndroidHost.receive("ALREADY_IN_CACHE");
        // Caching at the service's own download path makes the map and the file on disk agree.
        String path = cache(service.getDownloadPath(URI)).getPath();
        service.onStartCommand(new Intent("com.example.leopardos.AudioCache.action.DOWNLOAD")
                .putExtra("com.example.leopardos.extra.FROM_URI", URI), 0, 1);
        AndroidHost.run();
        // The ALREADY_IN_CACHE broadcast carries the cached path as TO_PATH, and the item ends
        // READY.
        assertEquals(path, alreadyInCache.get(0).getStringExtra("com.example.leopardos.extra.TO_PATH"));
        assertEquals(CacheItem.Status.READY, service.getItem(URI).status);
        // No started service and no foreground notification show that a cached URI with its file
        // begins no download.
        assertNull(shadowOf(context).peekNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());

        // With no active network, startDownload on an uncached URI returns false and still posts
        // no foreground notification.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.startDownload("http://127.0.0.1/music/other.mp3", false, false, null));
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        List<Intent> deleted = AndroidHost.receive("DELETED");
        File file = cache(service.getDownloadPath(URI));
        // Deleting a local file needs no network.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // DELETE arrives through startService as an intent action, and AndroidHost.run carries it
        // out.
        context.startService(new Intent("com.example.leopardos.AudioCache.action.DELETE")
                .setClass(context, AudioCacheService.class)
                .putExtra("com.example.leopardos.extra.FROM_URI", URI));
        AndroidHost.run();
        assertFalse(file.exists());
        assertEquals(URI, deleted.get(0).getStringExtra("com.example.leopardos.extra.FROM_URI"));
        // After the deletion the URI is no longer cached, but its item remains with status READY.
        assertFalse(service.isCached(URI));
        assertEquals(CacheItem.Status.READY, service.getItem(URI).status);
    }

    @Test
    public void fileThatCannotBeDeletedGivesError() throws Exception {
        List<Intent> errors = AndroidHost.receive("ERROR");
        // A directory that is not empty cannot be deleted, not even by root.
        File directory = cache(new File(context.getCacheDir(), "full").getPath());
        // cache made an empty regular file there. It is replaced by a directory holding a child at
        // the same path, so the service's delete must fail.
        directory.delete();
        new File(directory, "inside").mkdirs();
        // deleteItem returns true although the deletion fails. The failure shows only as an ERROR
        // broadcast whose message names the path, and the URI stays cached.
        assertTrue(service.deleteItem(URI));
        AndroidHost.run();
        assertEquals(context.getString(R.string.unable_to_delete_file, directory.getPath()),
                errors.get(0).getStringExtra("com.example.leopardos.extra.ERROR_MESSAGE"));
        assertTrue(service.isCached(URI));
    }

    @Test
    public void statusSetThroughTheManagerIsBroadcast() throws Exception {
        List<Intent> changes = AndroidHost.receive("STATUS_CHANGE");
        // Status set through the AudioCacheManager view of the service must broadcast the same
        // way.
        AudioCacheManager manager = service;
        manager.setItemProgressStatus(URI, 40, CacheItem.Status.DOWNLOADING);
        manager.setItemStatus(URI, CacheItem.Status.ERROR);
        AndroidHost.run();
        // Each call broadcasts once, with FILE holding the URI and STATUS the enum name.
        // setItemStatus keeps the progress of 40 set just before, and ERROR does not count as
        // downloaded.
        assertEquals(2, changes.size());
        assertEquals(URI, changes.get(1).getStringExtra("com.example.leopardos.extra.FILE"));
        assertEquals("ERROR", changes.get(1).getStringExtra("com.example.leopardos.extra.STATUS"));
        assertEquals(40, manager.getItem(URI).progress);
        assertFalse(manager.isDownloaded(URI));
    }
}
