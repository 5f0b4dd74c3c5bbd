/*
 * Saves a cache map from memory to disk in the background. It looks up the map AudioCacheService
 * has registered under the requested filename, writes it as JSON to that file in the app's files
 * dir, and broadcasts SAVED or ERROR along with the filename. Each start request first puts the
 * service in the foreground. AudioCacheUpdater reuses its notification builder.
 */
package com.WelviTix.dirchihaja;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to that file in the app's files dir, and answers
 * with SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Also read by AudioCacheLoader, so load and save requests name their file with the same
     * extra.
     */
    static final String EXTRA_FILENAME = "com.WelviTix.dirchihaja.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of a cache service started with startForegroundService.
     */
    static Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Enters the foreground on each start request, before super.onStartCommand queues the
        // intent for onHandleIntent.
        startForeground(R.id.audio_cache_notification, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = "ERROR";
        // If no map is registered under this name, the result is ERROR and the file is left
        // untouched.
        if (cache != null) {
            try {
                cache.writeTo(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent()
                .setAction("com.WelviTix.dirchihaja.AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_FILENAME, filename));
    }
}
