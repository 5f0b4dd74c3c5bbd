package com.WelviTix.dirchihaja;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and tells its callback on the main thread.
 */
final class FileDeleter extends AsyncTask<String, Void, Boolean> {

    interface DeleteCallback {
        void onDeleted(boolean succeeded);
    }

    private final DeleteCallback callback;

    FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. The result is false when the file is missing or can't be
        // removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean succeeded) {
        // onPostExecute runs on the main thread, so the callback does too.
        callback.onDeleted(succeeded);
    }
}
