/*
 * Loads one saved cache map in the background. It reads the named file from the app's files dir
 * into an AudioCacheMap and registers that map with AudioCacheService under the same filename. It
 * then broadcasts the outcome locally, and the action suffix tells a missing file apart from any
 * other read or parse failure.
 */
package com.WelviTix.dirchihaja;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map file FILENAME from the app's files dir, registers it under its name and
 * answers with LOADED, FILE_NOT_FOUND or ERROR, echoing MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Only echoed. The request's value, or false when the request has none, goes back on the reply
     * broadcast.
     */
    static final String EXTRA_MERGE_AND_DELETE = "com.WelviTix.dirchihaja.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        // Stays ERROR when readFrom throws a plain IOException, such as for malformed JSON.
        // FileNotFoundException is caught first because it is a subclass of IOException.
        String result = "ERROR";
        try {
            AudioCacheService.registerCache(filename,
                    AudioCacheMap.readFrom(getFileStreamPath(filename)));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent()
                .setAction("com.WelviTix.dirchihaja.AudioCacheLoader.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioCacheSaver.EXTRA_FILENAME, filename)
                .putExtra(EXTRA_MERGE_AND_DELETE,
                        intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)));
    }
}
