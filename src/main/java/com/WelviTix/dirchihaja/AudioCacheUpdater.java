package com.WelviTix.dirchihaja;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.WelviTix.dirchihaja.CacheItem.CacheStatus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download in a cache that is not the current one: sets KEY's path to PATH and its
 * status to DOWNLOADED in the cache AUDIO_CACHE_FILENAME (the registered map, else its file),
 * saves that cache and answers with SAVED or ERROR, echoing the extras it got.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Same as in AudioCacheSaver: startForeground on every start, before the work is queued.
        startForeground(R.id.audio_cache_notification,
                AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename =
                intent.getStringExtra("com.WelviTix.dirchihaja.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.WelviTix.dirchihaja.extra.KEY");
        String result = "ERROR";
        try {
            final File file = getFileStreamPath(filename);
            // The registered map wins over the file, so an in-memory cache is updated and written,
            // not overwritten by an older copy on disk.
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                try {
                    cache = AudioCacheMap.readFrom(file);
                } catch (FileNotFoundException e) {
                    // A missing file starts an empty map; an unreadable one goes to ERROR without
                    // writing.
                    cache = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
                }
            }
            // Path before status, so whoever hears DOWNLOADED can already read the path.
            cache.setFilePath(key, intent.getStringExtra("com.WelviTix.dirchihaja.extra.PATH"));
            cache.setStatus(key, CacheStatus.DOWNLOADED);
            cache.writeTo(file);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A copy of the request, so KEY, PATH and the filename return as extras; the component
        // named this service and is cleared.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(intent)
                .setComponent(null)
                .setAction("com.WelviTix.dirchihaja.AudioCacheUpdater.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT));
    }
}
