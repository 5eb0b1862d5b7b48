/*
 * Checks how AudioCacheService saves, loads, merges and reloads cache files. It drives the service
 * partly by direct calls and partly by started intents that AndroidHost.run carries out, and
 * compares the answers as a space-joined list of short action names.
 */
package com.telroto.leopardos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheFilesTest {

    private static final String URI = "http://127.0.0.1/music/song.mp3";

    private Application context;
    private AudioCacheService service;

    @Before
    public void setUp() {
        context = AndroidHost.application();
        // This is the instance that later startService intents for AudioCacheService reach,
        // because AndroidHost keeps one per class.
        service = AndroidHost.controller(AudioCacheService.class).get();
    }

    private void startService(String action, String filename) {
        // setClass gives the intent a component, which AndroidHost.run needs to find the service
        // class.
        context.startService(new Intent("com.example.leopardos.AudioCache.action." + action)
                .setClass(context, AudioCacheService.class)
                .putExtra("com.example.leopardos.extra.FILENAME", filename));
    }

    private String actions(List<Intent> intents) {
        StringBuilder actions = new StringBuilder();
        for (Intent intent : intents) {
            // For example, SAVED then LOADED give "SAVED LOADED".
            actions.append(intent.getAction().replace("com.example.leopardos.AudioCache.broadcast.", " "));
        }
        return actions.toString().trim();
    }

    @Test
    public void savedItemsLoadBackIntoAFreshServiceAndAnUnchangedCacheIsNotSavedAgain() throws Exception {
        service.setCurrentFile("saved", false);
        AndroidHost.run();
        // Registered after the setup run, so answers caused by setCurrentFile are not counted.
        List<Intent> answers = AndroidHost.receive("SAVED", "LOADED");
        service.cacheMap.setFilePath(URI, "/music/song.mp3");
        service.setCached(URI, true);
        Intent saveIfChanged = new Intent("com.example.leopardos.AudioCache.action.SAVE_CACHE")
                .putExtra("com.example.leopardos.extra.ONLY_IF_CHANGED", true);
        // Called directly rather than through startService, so the test decides when the resulting
        // work runs.
        service.onStartCommand(new Intent("com.example.leopardos.AudioCache.action.SAVE_CACHE"), 0, 1);
        Thread.sleep(2);
        // A change made while the save runs is not counted as saved by its acknowledgement.
        service.setItemProgressStatus(URI, 100, CacheItem.Status.DOWNLOADED);
        AndroidHost.run();
        service.onStartCommand(saveIfChanged, 0, 1);
        // The change made after the first save request must make an ONLY_IF_CHANGED save start a
        // service; once that save is done, the next one must start nothing.
        assertNotNull(shadowOf(context).peekNextStartedService());
        AndroidHost.run();
        service.onStartCommand(saveIfChanged, 0, 1);
        assertNull(shadowOf(context).peekNextStartedService());

        // stopService is recorded and run destroys the instance, so the controller call below
        // creates a new one.
        context.stopService(new Intent(context, AudioCacheService.class));
        AndroidHost.run();
        AudioCacheService.registerCacheMap("saved", null);
        AudioCacheService fresh = AndroidHost.controller(AudioCacheService.class).get();
        fresh.setCurrentFile("saved", false);
        AndroidHost.run();
        // Two SAVED answers come from the two saves that ran, then LOADED from the fresh service.
        // The four item fields check the round trip through the file format.
        assertEquals("SAVED SAVED LOADED", actions(answers));
        CacheItem item = fresh.getItem(URI);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertEquals("/music/song.mp3", item.filePath);
        assertEquals(100, item.progress);
        assertTrue(item.cached);
    }

    @Test
    public void loadOfAMissingOrMalformedFileIsAnError() throws Exception {
        List<Intent> errors = AndroidHost.receive("ERROR");
        startService("LOAD_CACHE", "missing");
        AndroidHost.run();
        assertEquals(1, errors.size());
        // A line without tabs splits into one field, so AudioCacheMap.readFrom throws.
        Files.write(context.getFileStreamPath("malformed").toPath(), "not a cache line\n".getBytes("UTF-8"));
        startService("LOAD_CACHE", "malformed");
        AndroidHost.run();
        assertEquals(2, errors.size());
        assertNull(AudioCacheService.getCacheMap("malformed"));
    }

    @Test
    public void fileThatIsNotCurrentLoadsAgainOnTheNextRequest() throws Exception {
        // An empty map writes a zero-byte file, which reads back as a valid empty map.
        new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null).writeTo(context, "other");
        startService("LOAD_CACHE", "other");
        AndroidHost.run();
        AudioCacheMap first = AudioCacheService.getCacheMap("other");
        startService("LOAD_CACHE", "other");
        AndroidHost.run();
        // Each load of a file that is not current must register a new map instance.
        assertNotSame(first, AudioCacheService.getCacheMap("other"));
    }

    @Test
    public void loadOfTheFileBeingSavedWaitsForTheSave() throws Exception {
        service.setCurrentFile("busy", false);
        AndroidHost.run();
        List<Intent> answers = AndroidHost.receive("SAVED", "LOADED");
        service.save("busy");
        // While a save of "busy" is pending, the load request must not start a service of its own,
        // so the last started service is still the saver.
        service.onStartCommand(new Intent("com.example.leopardos.AudioCache.action.LOAD_CACHE"), 0, 1);
        List<Intent> started = shadowOf(context).getAllStartedServices();
        assertEquals(AudioCacheSaver.class.getName(), started.get(started.size() - 1).getComponent().getClassName());
        AndroidHost.run();
        assertEquals("SAVED LOADED", actions(answers));
    }

    @Test
    public void oldFileIsMergedIntoTheCurrentAndDeleted() throws Exception {
        AudioCacheMap old = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        old.setStatus("http://127.0.0.1/old.mp3", CacheItem.Status.DOWNLOADED);
        old.writeTo(context, "old");
        service.setCurrentFile("current", false);
        AndroidHost.run();
        service.setItemStatus(URI, CacheItem.Status.ERROR);
        List<Intent> loaded = AndroidHost.receive("LOADED");
        // The loader is started directly with MERGE_AND_DELETE; its answer carries FILENAME, which
        // the first assertion reads back.
        context.startService(new Intent(context, AudioCacheLoader.class)
                .putExtra("com.example.leopardos.extra.FILENAME", "old")
                .putExtra("com.example.leopardos.extra.MERGE_AND_DELETE", true));
        AndroidHost.run();
        assertEquals("old", loaded.get(0).getStringExtra("com.example.leopardos.extra.FILENAME"));
        assertTrue(service.isDownloaded("http://127.0.0.1/old.mp3"));
        // The merge keeps the items that the current file already had.
        assertEquals(CacheItem.Status.ERROR, service.getItem(URI).status);
        assertFalse(context.getFileStreamPath("old").exists());
        assertNull(AudioCacheService.getCacheMap("old"));
        // Asserts that a boolean preference named after the old file is set in AudioCacheService's
        // preferences.
        assertTrue(context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_old", false));
    }
}
