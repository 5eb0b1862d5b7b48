/*
 * Checks AudioCacheMap on its own: eviction beyond its size, how download paths are named, and
 * merging in another map. Each test marks URIs as cached through the cache helper. The helper
 * creates a real empty file at the map's own download path before recording it, so eviction and
 * name clashes act on files that exist. The listener turns each deletion into one string, and the
 * tests compare the whole list.
 */
package com.telroto.leopardos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    private final List<String> deleted = new ArrayList<>();
    /**
     * Size 2 means caching a third URI forces one eviction. Each reported deletion is stored as
     * "uri path success" in deleted.
     */
    private final AudioCacheMap cacheMap = new AudioCacheMap(2, new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String fromUri, String path, boolean success) {
            deleted.add(fromUri + " " + path + " " + success);
        }
    });

    @Before
    public void setUp() {
        AndroidHost.application();
    }

    private File cache(String fromUri) throws Exception {
        File file = new File(cacheMap.getDownloadPath(fromUri));
        // The parent directories come first because createNewFile throws when the cache directory
        // does not exist yet.
        file.getParentFile().mkdirs();
        file.createNewFile();
        // The file path is recorded before the URI is marked cached.
        cacheMap.setFilePath(fromUri, file.getPath());
        cacheMap.setCached(fromUri, true);
        return file;
    }

    @Test
    public void oneCachedFileMoreThanTheSizeDeletesTheLeastRecentlyUsed() throws Exception {
        File a = cache("http://127.0.0.1/a.mp3");
        File b = cache("http://127.0.0.1/b.mp3");
        // Reading a here makes b, not a, the least recently used entry, so caching c must evict b.
        assertTrue(cacheMap.isCached("http://127.0.0.1/a.mp3"));
        File c = cache("http://127.0.0.1/c.mp3");
        assertFalse(b.exists());
        assertTrue(a.exists() && c.exists());
        assertFalse(cacheMap.isCached("http://127.0.0.1/b.mp3"));
        // Exactly one deletion, reported with success true, shows the eviction removed b's file
        // through the listener.
        assertEquals("[http://127.0.0.1/b.mp3 " + b.getPath() + " true]", deleted.toString());
    }

    @Test
    public void newFilePathsAreNamedAfterTheUriAndNeverMeetAFile() throws Exception {
        File a = cache("http://127.0.0.1/music/a.mp3");
        // The name comes from the URI's last segment, so music/a.mp3 becomes a.mp3 in the cache
        // directory. Asking again for the same URI returns that same path. A different URI with
        // the same last segment would hit the existing a.mp3, so it gets a-1.mp3.
        assertEquals(new File(cacheMap.getCacheDirectory(), "a.mp3"), a);
        assertEquals(a.getPath(), cacheMap.getDownloadPath("http://127.0.0.1/music/a.mp3"));
        assertEquals(new File(cacheMap.getCacheDirectory(), "a-1.mp3").getPath(),
                cacheMap.getDownloadPath("http://127.0.0.1/other/a.mp3"));
    }

    @Test
    public void mergedItemsWinAndStayTheirOwn() {
        AudioCacheMap other = new AudioCacheMap(2, null);
        cacheMap.setStatus("http://127.0.0.1/a.mp3", CacheItem.Status.ERROR);
        cacheMap.setStatus("http://127.0.0.1/b.mp3", CacheItem.Status.QUEUED);
        other.setProgressAndStatus("http://127.0.0.1/a.mp3", 100, CacheItem.Status.DOWNLOADED);
        // After the merge, a takes other's DOWNLOADED status and progress 100 over the local
        // ERROR, while b, present only here, keeps QUEUED.
        cacheMap.merge(other);
        assertTrue(cacheMap.isDownloaded("http://127.0.0.1/a.mp3"));
        assertEquals(100, cacheMap.getItem("http://127.0.0.1/a.mp3").progress);
        assertEquals(CacheItem.Status.QUEUED, cacheMap.getItem("http://127.0.0.1/b.mp3").status);
        // A change made to other after the merge must not reach this map.
        other.setStatus("http://127.0.0.1/a.mp3", CacheItem.Status.ERROR);
        assertNotEquals(CacheItem.Status.ERROR, cacheMap.getItem("http://127.0.0.1/a.mp3").status);
    }
}
