/*
 * Keeps the state of one cache file in a LinkedHashMap in access order, so each lookup or update
 * moves a URI to the recent end and trimming evicts from the other end. Readers answer an unknown
 * URI with a default item, while setters create the item first through putItem. Only setCached and
 * merge trim. writeTo and readFrom carry the map to and from a tab-separated private file and keep
 * its order.
 */
package com.telroto.leopardos;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items of one cache file, keyed by URI and kept in least recently used order. At most
 * size items are cached: caching one more deletes the file of the least recently used cached item,
 * drops the item and reports it to deleteListener. Every method holds the map's lock, so a worker
 * thread may read the map while the main thread writes it.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String fromUri, String path, boolean success);
    }

    /**
     * With size 0, any item set cached on this map is trimmed again at once.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    volatile AudioCacheManager.StatusListener statusListener;
    volatile DeleteListener deleteListener;

    private final int size;
    /**
     * The third argument gives least-recently-accessed-first iteration; get and put both count as
     * access, so even the read-only getters reorder items.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int size, DeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        // The default item is never put in the map, so a lookup adds no entry and changes made to
        // the returned item are lost.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Callers must hold the lock. Every setter goes through here, so the first write to a URI
     * creates its item.
     */
    private CacheItem putItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(fromUri, item);
        }
        return item;
    }

    public synchronized boolean isCached(String fromUri) {
        return getItem(fromUri).cached;
    }

    public synchronized boolean isDownloaded(String fromUri) {
        return getItem(fromUri).status == CacheItem.Status.DOWNLOADED;
    }

    public synchronized String getFilePath(String fromUri) {
        return getItem(fromUri).filePath;
    }

    public synchronized void setFilePath(String fromUri, String filePath) {
        putItem(fromUri).filePath = filePath;
    }

    public synchronized void setProgress(String fromUri, int progress) {
        putItem(fromUri).progress = progress;
    }

    public synchronized void setStatus(String fromUri, CacheItem.Status status) {
        putItem(fromUri).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(fromUri, status);
        }
    }

    public synchronized void setProgressAndStatus(String fromUri, int progress, CacheItem.Status status) {
        putItem(fromUri).progress = progress;
        setStatus(fromUri, status);
    }

    /**
     * The trim runs before this returns, so marking one item cached can delete another item's
     * file.
     */
    public synchronized void setCached(String fromUri, boolean cached) {
        putItem(fromUri).cached = cached;
        trimToSize();
    }

    /**
     * The other map's items are copied in, replacing this map's items for the same URIs.
     */
    public synchronized void merge(AudioCacheMap other) {
        synchronized (other) {
            // Iterating does not reorder the other map, but each put moves that URI to this map's
            // recent end, ahead of all of this map's own items.
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                CacheItem item = entry.getValue();
                put(entry.getKey(), item.filePath, item.status, item.progress, item.cached);
            }
        }
        trimToSize();
    }

    private void put(String fromUri, String filePath, CacheItem.Status status, int progress, boolean cached) {
        CacheItem item = putItem(fromUri);
        item.filePath = filePath;
        item.status = status;
        item.progress = progress;
        item.cached = cached;
    }

    /**
     * Counts the cached items, then walks from the least recent end removing cached ones until the
     * count fits; uncached items are never removed. Example: with size 2 and A cached, B not, C
     * cached, D cached in that order, the count is 3, so only A is removed and its file deleted.
     */
    private void trimToSize() {
        int cachedCount = 0;
        for (CacheItem item : items.values()) {
            if (item.cached) {
                cachedCount++;
            }
        }
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        while (cachedCount > size && iterator.hasNext()) {
            Map.Entry<String, CacheItem> entry = iterator.next();
            if (entry.getValue().cached) {
                iterator.remove();
                cachedCount--;
                File file = new File(entry.getValue().filePath);
                // A file that is already gone counts as deleted, and so does an empty path,
                // because delete fails and exists is false.
                boolean success = file.delete() || !file.exists();
                if (deleteListener != null) {
                    deleteListener.onDeleted(entry.getKey(), file.getPath(), success);
                }
            }
        }
    }

    /**
     * java.io.tmpdir is the app's cache directory on Android.
     */
    public String getCacheDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /**
     * A path in the cache directory named after the URI's last path segment, numbered when a file
     * of that name exists already.
     */
    public String createFilePath(String fromUri) {
        String name = Uri.parse(fromUri).getLastPathSegment();
        if (name == null) {
            name = "audio";
        }
        // Because the test is dot > 0, a leading dot stays in the base: ".hidden" gets no
        // extension and becomes ".hidden-1".
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(getCacheDirectory(), name);
        // Example: if song.mp3 and song-1.mp3 exist, the result is song-2.mp3. The file is not
        // created, so two calls made before either file exists return the same path.
        for (int number = 1; file.exists(); number++) {
            file = new File(getCacheDirectory(), base + "-" + number + extension);
        }
        return file.getPath();
    }

    public synchronized String getDownloadPath(String fromUri) {
        String filePath = getFilePath(fromUri);
        // An item with its default empty path gets a new path, and that path is not stored in the
        // item.
        return filePath.length() > 0 ? filePath : createFilePath(fromUri);
    }

    /**
     * The cache file format shared by AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater:
     * one line an item, least recently used first, holding its URI, file path, status, progress
     * and cached flag separated by tabs, in the app's private file of the given name.
     */
    synchronized void writeTo(Context context, String filename) throws IOException {
        try (Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8")) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                // The status is written by its enum name, which readFrom turns back with valueOf.
                // A URI or path must hold no tab or line break to read back as one line.
                writer.write(entry.getKey() + "\t" + item.filePath + "\t" + item.status + "\t"
                        + item.progress + "\t" + item.cached + "\n");
            }
        }
    }

    /**
     * Adds the items of the private file written by writeTo. A malformed line throws IOException
     * or IllegalArgumentException.
     */
    synchronized void readFrom(Context context, String filename) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                // The limit -1 keeps empty fields at the end, so the five-field check sees every
                // tab.
                String[] fields = line.split("\t", -1);
                if (fields.length != 5) {
                    throw new IOException("Malformed cache line: " + line);
                }
                // parseBoolean reads anything but "true" in any case as false and never throws.
                // Lines apply in file order, so a repeated URI keeps its last line and the file's
                // order is rebuilt; no trimming happens here.
                put(fields[0], fields[1], CacheItem.Status.valueOf(fields[2]),
                        Integer.parseInt(fields[3]), Boolean.parseBoolean(fields[4]));
            }
        }
    }
}
