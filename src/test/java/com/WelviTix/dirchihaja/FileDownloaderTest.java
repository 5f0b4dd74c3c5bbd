/*
 * Robolectric tests that start FileDownloader with intents, serve bodies from a LocalHttpServer
 * and judge each run by the broadcasts sent back and the file left on disk. Each test lets the
 * ServiceHost run until a terminal broadcast arrives, then reads that broadcast. The cancel tests
 * serve a slow path, so a download is still mid-transfer when the cancel is delivered, and they
 * open the server's latch only afterwards.
 */
package com.WelviTix.dirchihaja;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    /**
     * The tests read received in arrival order and take its last element as the reply that ended a
     * run.
     */
    private final Broadcasts broadcasts = new Broadcasts(FileDownloader.ACTION_DOWNLOADING,
            FileDownloader.ACTION_PROGRESS, FileDownloader.ACTION_DOWNLOADED,
            FileDownloader.ACTION_CANCELLED, FileDownloader.ACTION_ERROR);
    private final File dest = new File(app.getCacheDir(), "track.mp3");
    /**
     * Set by each test that serves something; close also counts the slow-path latch down, so no
     * held response stays blocked.
     */
    private LocalHttpServer server;

    @After
    public void closeServer() {
        if (server != null) {
            server.close();
        }
    }

    private static byte[] body(int size) {
        byte[] body = new byte[size];
        // A constant nonzero byte makes a zero-filled file of the right length fail
        // assertArrayEquals.
        Arrays.fill(body, (byte) 7);
        return body;
    }

    /** The intent AudioCacheService builds for a download. */
    private Intent downloadIntent(String url, String path) {
        // text/html is unacceptable, so a 200 answer of that type must end in ACTION_ERROR with no
        // file.
        ArrayList<String> unacceptable = new ArrayList<>();
        unacceptable.add("text/html");
        // EXTRA_TIMESTAMP is the current time, so a cancel stamped 1L is older than any download
        // built here; the cache-filename extra must come back unchanged on DOWNLOADED.
        return new Intent(app, FileDownloader.class)
                .putExtra(FileDownloader.EXTRA_FROM_URI, url)
                .putExtra(FileDownloader.EXTRA_TO_PATH, path)
                .putExtra(FileDownloader.EXTRA_ACCEPT_HEADER, "audio/*")
                .putExtra("com.WelviTix.dirchihaja.extra.AUDIO_CACHE_FILENAME", "cache")
                .putExtra(FileDownloader.EXTRA_TIMESTAMP, System.currentTimeMillis())
                .putExtra(FileDownloader.EXTRA_OVERWRITE, false)
                .putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptable);
    }

    /**
     * Runs until DOWNLOADED or ERROR and returns the newest broadcast; it replaces the server
     * field, so a test that calls it twice must close the first server itself.
     */
    private Intent download(String path, int status, String type, byte[] body) throws Exception {
        server = new LocalHttpServer().serve("/track.mp3", status, type, body, false);
        app.startService(downloadIntent(server.url("/track.mp3"), path));
        host.runUntil(() -> broadcasts.has(FileDownloader.ACTION_DOWNLOADED)
                || broadcasts.has(FileDownloader.ACTION_ERROR));
        return broadcasts.received.get(broadcasts.received.size() - 1);
    }

    @Test
    public void downloadEndsInDownloadedWithTheBytesOnDiskAfterProgress() throws Exception {
        // 3 * 1024 * 1024 = 3,145,728 bytes, which PROGRESS must report as EXTRA_TOTAL_BYTES,
        // matching the Content-Length the server sends.
        byte[] body = body(3 * 1024 * 1024);
        Intent done = download(dest.getPath(), 200, "audio/mpeg", body);
        assertEquals(FileDownloader.ACTION_DOWNLOADED, done.getAction());
        assertEquals(dest.getAbsolutePath(), done.getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertEquals("cache",
                done.getStringExtra("com.WelviTix.dirchihaja.extra.AUDIO_CACHE_FILENAME"));
        assertTrue(broadcasts.has(FileDownloader.ACTION_PROGRESS));
        assertEquals(body.length, broadcasts.first(FileDownloader.ACTION_PROGRESS)
                .getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
        assertArrayEquals(body, Files.readAllBytes(dest.toPath()));
        // The EXTRA_ACCEPT_HEADER value must arrive as the request's Accept header.
        assertEquals("audio/*", server.accept);
    }

    @Test
    public void htmlAndNotFoundAnswersEndInErrorWithNoFile() throws Exception {
        // The type carries a charset parameter but must still match the unacceptable "text/html",
        // and the error message must name that type.
        Intent html = download(dest.getPath(), 200, "text/html; charset=utf-8", body(10));
        assertEquals(FileDownloader.ACTION_ERROR, html.getAction());
        assertTrue(html.getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("text/html"));
        assertFalse(dest.exists());

        // Clearing the list keeps the second download's has() and last-element read from seeing
        // the earlier ERROR.
        server.close();
        broadcasts.received.clear();
        // A 404 with an acceptable type must still fail, and the status code must appear in the
        // message.
        Intent missing = download(dest.getPath(), 404, "audio/mpeg", body(10));
        assertEquals(FileDownloader.ACTION_ERROR, missing.getAction());
        assertTrue(missing.getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("404"));
        assertFalse(dest.exists());
    }

    @Test
    public void missingDestinationEndsInErrorWithInvalidParameters() {
        app.startService(downloadIntent("http://127.0.0.1:1/track.mp3", null));
        host.runUntil(() -> broadcasts.has(FileDownloader.ACTION_ERROR));
        assertEquals(app.getString(R.string.error_invalid_parameters), broadcasts
                .first(FileDownloader.ACTION_ERROR).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
    }

    @Test
    public void cancelWithNoSourceOlderThanTheRunningDownloadLeavesIt() throws Exception {
        // 6 * 1024 * 1024 = 6,291,456 bytes; the slow path sends 3,145,728 of them and then waits
        // on the latch.
        server = new LocalHttpServer().serve("/big.mp3", 200, "audio/mpeg",
                body(6 * 1024 * 1024), true);
        app.startService(downloadIntent(server.url("/big.mp3"), dest.getPath()));
        host.runUntil(() -> broadcasts.has(FileDownloader.ACTION_PROGRESS));
        // This cancel has no EXTRA_FROM_URI and timestamp 1L, older than the running download's,
        // so the test expects no CANCELLED and all 6,291,456 bytes on disk.
        app.startService(new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class)
                .putExtra(FileDownloader.EXTRA_TIMESTAMP, 1L));
        // One host step runs before the latch opens, so the cancel arrives while the transfer is
        // held back.
        host.step();
        server.release.countDown();
        host.runUntil(() -> broadcasts.has(FileDownloader.ACTION_DOWNLOADED)
                || broadcasts.has(FileDownloader.ACTION_CANCELLED));
        assertFalse(broadcasts.has(FileDownloader.ACTION_CANCELLED));
        assertEquals(6 * 1024 * 1024, dest.length());
    }

    private Intent cancelIntent(String url) {
        return new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class)
                .putExtra(FileDownloader.EXTRA_FROM_URI, url)
                .putExtra(FileDownloader.EXTRA_TIMESTAMP, System.currentTimeMillis());
    }

    /**
     * Intents without EXTRA_FROM_URI make url.equals false and are not counted.
     */
    private long count(String action, String url) {
        return broadcasts.received.stream().filter(i -> action.equals(i.getAction())
                && url.equals(i.getStringExtra(FileDownloader.EXTRA_FROM_URI))).count();
    }

    @Test
    public void cancelEndsTheRunningAndAQueuedDownloadCancelledAndTheOtherQueuedOneDownloaded()
            throws Exception {
        server = new LocalHttpServer().serve("/big.mp3", 200, "audio/mpeg",
                body(6 * 1024 * 1024), true).serve("/next.mp3", 200, "audio/mpeg", body(10), false)
                .serve("/later.mp3", 200, "audio/mpeg", body(10), false);
        String url = server.url("/big.mp3");
        String laterUrl = server.url("/later.mp3");
        File next = new File(app.getCacheDir(), "next.mp3");
        File later = new File(app.getCacheDir(), "later.mp3");
        app.startService(downloadIntent(url, dest.getPath()));
        app.startService(downloadIntent(server.url("/next.mp3"), next.getPath()));
        app.startService(downloadIntent(laterUrl, later.getPath()));
        host.runUntil(() -> broadcasts.has(FileDownloader.ACTION_PROGRESS));

        // Cancels the running big.mp3 and the queued later.mp3; next.mp3, queued between them,
        // must still download.
        app.startService(cancelIntent(url));
        app.startService(cancelIntent(laterUrl));
        host.step();
        server.release.countDown();
        // Waits only for later.mp3's result; next.mp3 was started before it, so its file is
        // expected to be complete by then.
        host.runUntil(() -> count(FileDownloader.ACTION_CANCELLED, laterUrl)
                + count(FileDownloader.ACTION_DOWNLOADED, laterUrl) > 0);
        assertEquals(1, count(FileDownloader.ACTION_CANCELLED, url));
        assertEquals(1, count(FileDownloader.ACTION_CANCELLED, laterUrl));
        assertFalse(dest.exists());
        assertTrue(next.exists());
        assertFalse(later.exists());
        assertFalse(broadcasts.has(FileDownloader.ACTION_ERROR));
    }
}
