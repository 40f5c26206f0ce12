/*
 * Deletes each given path on a worker thread, then passes the callback, if there is one, a single
 * result on the main thread. The result is true only when none of the files is left.
 */
package com.mivorio.dev842139.app997605;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether they are all gone.
 */
class FileDeleter extends AsyncTask<String, Void, Boolean> {

    interface DeleteResultCallback {
        void onResult(boolean result);
    }

    private final DeleteResultCallback callback;

    FileDeleter(DeleteResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            File file = new File(path);
            // A path that was already gone counts as deleted. Only a failed delete with the file
            // still there makes the result false.
            if (!file.delete() && file.exists()) {
                deleted = false;
            }
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (callback != null) {
            callback.onResult(result);
        }
    }
}
