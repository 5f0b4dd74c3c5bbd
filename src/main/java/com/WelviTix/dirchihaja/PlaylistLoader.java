/*
 * Turns an AudioItem into the locations to play, on a new thread for each load call, and hands the
 * result to the listener through a main-looper Handler. resolve tries three cases in order: a
 * cached download whose file still exists, a location that isn't an .m3u, and an .m3u fetched over
 * HTTP whose non-comment lines become absolute URLs.
 */
package com.WelviTix.dirchihaja;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.WelviTix.dirchihaja.CacheItem.CacheStatus;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Resolves a playlist item to the locations to play on a background thread, and calls back on
 * the main thread: onLoaded, or onLoadStatus with -1 when an .m3u can't be read and -3 when it
 * holds no entry.
 */
final class PlaylistLoader {

    interface LoadListener {
        void onLoaded(LoadedPlaylist playlist);

        void onLoadStatus(String status, int errorCode);
    }

    private final Context context;
    private final AudioCacheInterface cache;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    PlaylistLoader(Context context, AudioCacheInterface cache) {
        this.context = context;
        this.cache = cache;
    }

    void load(final AudioItem item, final LoadListener listener) {
        // There is no cancel and no ordering: two loads may call back in either order.
        new Thread(new Runnable() {
            @Override
            public void run() {
                resolve(item, listener);
            }
        }).start();
    }

    private void resolve(AudioItem item, final LoadListener listener) {
        // It needs both the DOWNLOADED status and the file itself. If the status is left after the
        // file was removed, it falls back to the item's own location.
        if (cache != null && cache.getItem(item.location).status == CacheStatus.DOWNLOADED
                && new File(cache.getFilePath(item.location)).exists()) {
            loaded(listener, Collections.singletonList(cache.getFilePath(item.location)));
        } else if (!isM3u(item)) {
            loaded(listener, Collections.singletonList(item.location));
        } else {
            try {
                List<String> entries = readM3u(item.location);
                if (entries.isEmpty()) {
                    status(listener, context.getString(R.string.playlist_has_no_entries,
                            item.title), -3);
                } else {
                    loaded(listener, entries);
                }
            } catch (IOException e) {
                status(listener, context.getString(R.string.unable_to_read_playlist,
                        item.title), -1);
            }
        }
    }

    /** An .m3u item lists the locations to play instead of being one. */
    static boolean isM3u(AudioItem item) {
        // Case doesn't matter, so list.M3U counts. list.m3u?x=1 doesn't, because text follows the
        // suffix.
        return item.location.toLowerCase().endsWith(".m3u");
    }

    private static List<String> readM3u(String location) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(location).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + location);
            }
            List<String> entries = new ArrayList<>();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    connection.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (!line.isEmpty() && !line.startsWith("#")) {
                        entries.add(new URL(new URL(location), line).toString());
                    }
                }
            }
            return entries;
        } finally {
            // Runs on the error paths too.
            connection.disconnect();
        }
    }

    private void loaded(final LoadListener listener, final List<String> locations) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onLoaded(new LoadedPlaylist(locations));
            }
        });
    }

    private void status(final LoadListener listener, final String status, final int errorCode) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onLoadStatus(status, errorCode);
            }
        });
    }
}
