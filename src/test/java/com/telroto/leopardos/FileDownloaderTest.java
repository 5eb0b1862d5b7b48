/*
 * Runs real downloads from a local HttpServer through AudioCacheService and FileDownloader. setUp
 * fills two byte arrays from seeded Random objects, so their contents are fixed and differ. It
 * then registers four paths: two audio files, one served as HTML, and a slow one that declares
 * more bytes than its body. Every handler writes its body, then keeps writing a zero byte every 10
 * ms until the release latch opens. Tests that need complete responses therefore open the latch
 * first, and tearDown always opens it so no handler is left running. Downloads start by intent,
 * and AndroidHost.run finishes them before the checks.
 */
package com.telroto.leopardos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    /**
     * The length of audioA is also the declared length of /slow.mp3, which the progress
     * notification's maximum is compared against.
     */
    private final byte[] audioA = new byte[100000];
    private final byte[] audioB = new byte[3000];
    /**
     * Only handlers whose body is audioA count here, so /slow.mp3, which sends audioB, is never
     * counted.
     */
    private final AtomicInteger requestsForA = new AtomicInteger();
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private Application context;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        new Random(1).nextBytes(audioA);
        new Random(2).nextBytes(audioB);
        // Port 0 lets the system pick a free port, and uri reads it back from the server's
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/a.mp3", "audio/mpeg", audioA, audioA.length);
        serve("/b.mp3", "audio/mpeg", audioB, audioB.length);
        serve("/page.mp3", "text/html; charset=utf-8", audioB, audioB.length);
        // Sends audioB of a longer answer, then a byte every 10 ms until the test releases it.
        serve("/slow.mp3", "audio/mpeg", audioB, audioA.length);
        server.start();
        context = AndroidHost.application();
        service = AndroidHost.controller(AudioCacheService.class).get();
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    private void serve(String path, final String contentType, final byte[] body, final long length) {
        server.createContext(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Compares by reference, picking out the handler given the audioA array itself.
                if (body == audioA) {
                    requestsForA.incrementAndGet();
                }
                exchange.getResponseHeaders().set("Content-Type", contentType);
                // The declared length can exceed the body. For /slow.mp3 it is audioA.length,
                // 100000, while the body is 3000 bytes followed by trickled zeros, so that
                // download stays unfinished until the latch opens.
                exchange.sendResponseHeaders(200, length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                    // await returns true at once on an open latch, so after countDown the loop
                    // never runs and the response ends right after the body.
                    while (!release.await(10, TimeUnit.MILLISECONDS)) {
                        out.write(0);
                        out.flush();
                    }
                } catch (InterruptedException e) {
                    // handle may only throw IOException, so the interruption is wrapped in one.
                    throw new IOException(e);
                }
            }
        });
    }

    private String uri(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private void download(String name, PendingIntent autoplayIntent) {
        context.startService(new Intent("com.example.leopardos.AudioCache.action.DOWNLOAD")
                .setClass(context, AudioCacheService.class)
                .putExtra("com.example.leopardos.extra.FROM_URI", uri(name))
                .putExtra("com.example.leopardos.extra.AUTOPLAY", autoplayIntent != null)
                .putExtra("com.example.leopardos.extra.AUTOPLAY_INTENT", autoplayIntent));
    }

    @Test
    public void downloadsEachUriOnceIntoTheCacheAndAutoplays() throws Exception {
        // Opens the latch so every response ends right after its body.
        release.countDown();
        List<Intent> downloaded = AndroidHost.receive("DOWNLOADED");
        PendingIntent autoplay = PendingIntent.getBroadcast(context, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        download("a.mp3", autoplay);
        download("b.mp3", autoplay);
        // a.mp3 is requested twice. A single request for it and only two DOWNLOADED broadcasts
        // show that the repeat started no second download.
        download("a.mp3", autoplay);
        AndroidHost.run();
        assertEquals(1, requestsForA.get());
        assertEquals(2, downloaded.size());
        assertArrayEquals(audioA, Files.readAllBytes(new File(service.getFilePath(uri("a.mp3"))).toPath()));
        assertArrayEquals(audioB, Files.readAllBytes(new File(service.getFilePath(uri("b.mp3"))).toPath()));
        // Downloaded files land directly in the service's cache directory.
        assertEquals(new File(service.getCacheDirectory()), new File(service.getFilePath(uri("b.mp3"))).getParentFile());
        assertTrue(service.isDownloaded(uri("a.mp3")) && service.isCached(uri("a.mp3")));
        assertTrue(service.isDownloaded(uri("b.mp3")) && service.isCached(uri("b.mp3")));
        // The autoplay PendingIntent fires as a broadcast with action autoplay, recorded second
        // among the context's broadcasts. isForegroundStopped shows the service left the
        // foreground once both downloads ended.
        assertEquals("autoplay", shadowOf(context).getBroadcastIntents().get(1).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void htmlAndHttpErrorsEndInError() throws Exception {
        release.countDown();
        List<Intent> errors = AndroidHost.receive("ERROR");
        // page.mp3 fails because its Content-Type is text/html. missing.mp3 fails because no
        // server context matches it, so the server answers 404. Each ends in ERROR with no file
        // left at its path.
        download("page.mp3", null);
        download("missing.mp3", null);
        AndroidHost.run();
        assertEquals(2, errors.size());
        for (String name : new String[] {"page.mp3", "missing.mp3"}) {
            assertEquals(CacheItem.Status.ERROR, service.getItem(uri(name)).status);
            assertFalse(new File(service.getFilePath(uri(name))).exists());
        }
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void existingFileIsNotOverwritten() throws Exception {
        release.countDown();
        File kept = new File(context.getCacheDir(), "kept.mp3");
        Files.write(kept.toPath(), audioB);
        // FileDownloader is started directly with a TO_PATH that already holds audioB. Zero
        // requests for a and unchanged bytes show that an existing file is neither fetched nor
        // overwritten.
        context.startService(new Intent(context, FileDownloader.class)
                .putExtra("com.example.leopardos.extra.FROM_URI", uri("a.mp3"))
                .putExtra("com.example.leopardos.extra.TO_PATH", kept.getPath()));
        AndroidHost.run();
        assertEquals(0, requestsForA.get());
        assertArrayEquals(audioB, Files.readAllBytes(kept.toPath()));
    }

    @Test
    public void stopBeforeTheFileIsCompleteCancelsAndLeavesNoFile() throws Exception {
        // The latch stays closed in this test, so slow.mp3 never completes. downloadItem leaves
        // the FileDownloader start among the context's started services, where it is picked up
        // next.
        service.downloadItem(uri("slow.mp3"));
        // Started by hand, as AndroidHost.run would wait for the download to end.
        AndroidHost.controller(FileDownloader.class).withIntent(shadowOf(context).getNextStartedService()).startCommand(0, 1);
        // The notification shows the first PROGRESS, sent once the file has its first bytes.
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification;
        // Sleeping lets bytes reach the download, and idling the main looper delivers its progress
        // to the notification. The loop ends at the first non-zero progress.
        do {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            notification = shadowOf(notificationManager).getNotification(R.id.audio_download_notification);
        } while (shadowOf(notification).getProgress() == 0);
        assertEquals("slow.mp3", shadowOf(notification).getContentText());
        // The maximum is the declared Content-Length, audioA.length, not the 3000 bytes actually
        // sent. The text is the file name taken from the URI.
        assertEquals(audioA.length, shadowOf(notification).getMax());
        // The path is read before stopping, so the test can then check that the partial file is
        // gone.
        File file = new File(service.getFilePath(uri("slow.mp3")));
        context.stopService(new Intent(context, FileDownloader.class));
        AndroidHost.run();
        // Stopping FileDownloader mid-download marks the item CANCELLED and removes the partial
        // file.
        assertEquals(CacheItem.Status.CANCELLED, service.getItem(uri("slow.mp3")).status);
        assertFalse(file.exists());
    }

    @Test
    public void downloadOfAFileNoLongerCurrentIsRecordedInThatFile() throws Exception {
        release.countDown();
        // Makes fileA current. run lets that switch finish before the DOWNLOADED subscription
        // starts.
        service.setCurrentFile("fileA", false);
        AndroidHost.run();
        List<Intent> downloaded = AndroidHost.receive("DOWNLOADED");
        service.downloadItem(uri("b.mp3"));
        String path = service.getFilePath(uri("b.mp3"));
        // The current file changes to fileB after the download is queued but before it runs.
        // Completion must therefore be recorded in fileA's map.
        service.setCurrentFile("fileB", false);
        AndroidHost.run();
        assertEquals(uri("b.mp3"), downloaded.get(0).getStringExtra("com.example.leopardos.extra.FROM_URI"));
        assertTrue(shadowOf(service).isForegroundStopped());
        // A fresh map read back from fileA's stored state shows b cached and downloaded, at the
        // same path it was given when queued.
        AudioCacheMap fileA = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        fileA.readFrom(context, "fileA");
        assertTrue(fileA.isCached(uri("b.mp3")) && fileA.isDownloaded(uri("b.mp3")));
        assertEquals(path, fileA.getFilePath(uri("b.mp3")));
    }
}
