package com.mivorio.dev137436.app448512;

import android.os.AsyncTask;

/**
 * Fetches one track's info off the main thread. A fetch that throws or finds nothing ends in
 * fail(), which runs onFailure; otherwise the result goes to deliver().
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
    final Runnable onFailure;

    TrackInfoTask(Runnable onFailure) {
        this.onFailure = onFailure;
    }

    abstract R load(P param) throws Exception;

    abstract void deliver(R result);

    void fail() {
        if (onFailure != null) {
            onFailure.run();
        }
    }

    @Override
    protected R doInBackground(P... params) {
        try {
            return load(params[0]);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(R result) {
        if (result != null) {
            deliver(result);
        } else {
            fail();
        }
    }
}
