package com.mivorio.dev137436.app448512;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path in the background and hands the result to the callback.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void handle(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.handle(success);
    }
}
