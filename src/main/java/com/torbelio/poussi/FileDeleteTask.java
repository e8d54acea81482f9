/*
 * Wraps File.delete in an AsyncTask; its result reaches the callback through onPostExecute.
 */
package com.torbelio.poussi;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file whose path execute() gets, off the main thread, then tells its callback on the
 * main thread whether the file is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteCallback {
        void onDeleted(boolean result);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        File file = new File(paths[0]);
        // A file that could not be deleted but no longer exists, for example one already gone,
        // still counts as success.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean gone) {
        if (callback != null) callback.onDeleted(gone);
    }
}
