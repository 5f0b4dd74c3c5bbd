/*
 * Runs AudioCacheService under Robolectric against a local HTTP server. It checks downloads,
 * cancellation, deletion, the saving and merging of cache files, and the capacity of
 * AudioCacheMap. The constructor sets up a three-byte file and a 6 MB one on the server, binds the
 * service, and waits until the LocalBinder has given back the AudioCacheInterface. Each test then
 * drives the service and waits for a cache status or a recorded broadcast.
 */
package com.WelviTix.dirchihaja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.IBinder;

import com.WelviTix.dirchihaja.CacheItem.CacheStatus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The receiver is a field, so it is registered before the constructor body binds the service,
     * and nothing broadcast while binding is missed.
     */
    private static final String PREFIX = "com.WelviTix.dirchihaja.AudioCache.broadcast.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    private final Broadcasts broadcasts = new Broadcasts(PREFIX + "DOWNLOADED",
            PREFIX + "DOWNLOADING", PREFIX + "DELETED", PREFIX + "LOADED", PREFIX + "SAVED",
            PREFIX + "STATUS_CHANGE");
    private final LocalHttpServer server;
    private final AudioCacheService service;
    private AudioCacheInterface cache;

    public AudioCacheServiceTest() throws Exception {
        // slow.mp3 is 6 * 1024 * 1024 = 6291456 bytes, the length checked in the second-cache
        // test.
        server = new LocalHttpServer()
                .serve("/a.mp3", 200, "audio/mpeg", new byte[] {1, 2, 3}, false)
                .serve("/slow.mp3", 200, "audio/mpeg", new byte[6 * 1024 * 1024], true);
        service = host.bind(AudioCacheService.class);
        app.bindService(new Intent(app, AudioCacheService.class), new ServiceConnection() {
            @Override
            @SuppressWarnings("unchecked")
            public void onServiceConnected(ComponentName name, IBinder binder) {
                cache = ((LocalBinder<AudioCacheInterface>) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // bindService delivers the connection later, so the constructor waits until
        // onServiceConnected has set cache.
        host.runUntil(() -> cache != null);
    }

    @After
    public void closeServer() {
        server.close();
    }

    private String download(String path) {
        String url = server.url(path);
        // Online, downloadFile must accept the URL; the helper then waits for DOWNLOADED.
        assertTrue(cache.downloadFile(url));
        host.runUntil(() -> cache.getItem(url).status == CacheStatus.DOWNLOADED);
        return url;
    }

    @Test
    public void downloadEndsDownloadedWithItsFileAndLeavesTheForeground() {
        String url = download("/a.mp3");
        assertTrue(broadcasts.has(PREFIX + "DOWNLOADED"));
        assertEquals(3, new File(cache.getFilePath(url)).length());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    private void goOffline() {
        ConnectivityManager manager =
                (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, NetworkUtils.isOnline answers false.
        shadowOf(manager).setActiveNetworkInfo(null);
    }

    @Test
    public void offlineDownloadAnswersFalseWithNoForegroundNotification() {
        goOffline();
        assertFalse(cache.downloadFile(server.url("/a.mp3")));
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void cancelDownloadEndsCancelledAndOfflineDeleteCacheRemovesTheFile() {
        String slow = server.url("/slow.mp3");
        cache.downloadFile(slow);
        host.runUntil(() -> broadcasts.has(PREFIX + "DOWNLOADING"));
        // Cancelled once bytes are flowing. The later download of a.mp3 on the same service shows
        // that a cancel leaves it able to download again.
        cache.cancelDownload(slow);
        host.runUntil(() -> cache.getItem(slow).status == CacheStatus.CANCELLED);

        String url = download("/a.mp3");
        File file = new File(cache.getFilePath(url));
        goOffline();
        // Deleting needs no network: it answers true, and after DELETED the file is gone and the
        // entry is READY again.
        assertTrue(cache.deleteCache(url));
        host.runUntil(() -> broadcasts.has(PREFIX + "DELETED"));
        assertFalse(file.exists());
        assertEquals(CacheStatus.READY, cache.getItem(url).status);
    }

    @Test
    public void savedCacheLoadsAgainWithItsItems() {
        cache.setActiveCache("saved.cache");
        String url = download("/a.mp3");
        host.runUntil(() -> broadcasts.has(PREFIX + "SAVED"));
        service.onDestroy();
        AudioCacheService.registerCache("saved.cache", null);

        // This is a new instance, so DOWNLOADED and the file path can only come from what was
        // saved to saved.cache.
        AudioCacheService again = Robolectric.buildService(AudioCacheService.class).create().get();
        again.setActiveCache("saved.cache");
        host.runUntil(() -> broadcasts.has(PREFIX + "LOADED"));
        assertEquals(CacheStatus.DOWNLOADED, again.getItem(url).status);
        assertTrue(new File(again.getFilePath(url)).exists());
    }

    @Test
    public void firstActiveCacheKeepsTheEntriesDownloadedBeforeIt() {
        String url = download("/a.mp3");
        cache.setActiveCache("first.cache");
        host.step();
        // The entry downloaded while no cache was active is still DOWNLOADED after the first cache
        // is set.
        assertEquals(CacheStatus.DOWNLOADED, cache.getItem(url).status);
    }

    @Test
    public void downloadOfAnotherCacheIsRecordedInItsOwnFile() throws Exception {
        cache.setActiveCache("first.cache");
        String slow = server.url("/slow.mp3");
        cache.downloadFile(slow);
        host.runUntil(() -> broadcasts.has(PREFIX + "DOWNLOADING"));
        // The switch comes after DOWNLOADING and before server.release is counted down. The
        // download begun under first.cache therefore finishes while second.cache is active.
        cache.setActiveCache("second.cache");
        server.release.countDown();
        host.runUntil(() -> broadcasts.has(PREFIX + "DOWNLOADED"));

        // Read straight from the file: the entry and its full 6 MB file belong to first.cache, and
        // the service, now on second.cache, doesn't hold it.
        AudioCacheMap first = AudioCacheMap.readFrom(app.getFileStreamPath("first.cache"));
        assertEquals(CacheStatus.DOWNLOADED, first.getStatus(slow));
        assertEquals(6 * 1024 * 1024, new File(first.getFilePath(slow)).length());
        assertFalse(service.containsItem(slow));
    }

    @Test
    public void entryPastTheCapacityHasItsFileDeletedAndReported() throws Exception {
        File first = new File(app.getCacheDir(), "first.mp3");
        assertTrue(first.createNewFile());
        List<String> deleted = new ArrayList<>();
        // Capacity 1, so the second setFilePath pushes out the first entry. That entry's file
        // exists and is deleted, so the callback gets true; the kept second entry's path is never
        // touched.
        AudioCacheMap map = new AudioCacheMap(1, (uri, path, ok) -> deleted.add(uri + " " + ok));
        map.setFilePath("http://a/first.mp3", first.getPath());
        map.setFilePath("http://a/second.mp3", "/nowhere/second.mp3");
        host.runUntil(() -> !deleted.isEmpty());
        assertEquals("[http://a/first.mp3 true]", deleted.toString());
        assertFalse(first.exists());
        assertFalse(map.containsItem("http://a/first.mp3"));
    }

    @Test
    public void mergeAndDeleteTakesTheOldFilesEntriesAndDeletesIt() throws Exception {
        AudioCacheMap old = new AudioCacheMap(4, null);
        old.setFilePath("http://old/track.mp3", "/old/track.mp3");
        old.setStatus("http://old/track.mp3", CacheStatus.DOWNLOADED);
        File file = app.getFileStreamPath("old.cache");
        old.writeTo(file);

        cache.setActiveCache("current.cache");
        service.mergeAndDelete("old.cache");
        // The wait ends once mergeAndDelete has deleted old.cache, and by then its entry must be
        // readable through the active cache.
        host.runUntil(() -> !file.exists());
        assertEquals("/old/track.mp3", cache.getFilePath("http://old/track.mp3"));
        assertEquals(CacheStatus.DOWNLOADED, cache.getItem("http://old/track.mp3").status);
    }
}
