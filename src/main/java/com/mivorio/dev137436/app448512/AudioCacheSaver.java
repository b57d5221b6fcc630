/*
 * Runs on the IntentService worker thread. The map is flattened into a Parcel and its raw bytes
 * are written to a private app file. A broadcast whose action ends in the result then reports back
 * with the file name. The byte format is the one AudioCacheLoader unmarshalls.
 */
package com.mivorio.dev137436.app448512;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap given in EXTRA_AUDIO_CACHE to the file EXTRA_FILENAME among the app's
 * files, and broadcasts SAVED, CANCELLED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Shared with AudioCacheLoader, which reads the same file name and answers with the map under
     * this key.
     */
    static final String EXTRA_AUDIO_CACHE = "com.mivorio.dev137436.app448512.extra.AUDIO_CACHE";
    static final String EXTRA_FILENAME = "com.mivorio.dev137436.app448512.extra.FILENAME";

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
        String result = "ERROR";
        // Without a file name or a map nothing is written and ERROR is broadcast.
        if (filename != null && cache != null) {
            Parcel parcel = Parcel.obtain();
            try {
                cache.writeToParcel(parcel, 0);
                FileOutputStream out = openFileOutput(filename, MODE_PRIVATE);
                try {
                    out.write(parcel.marshall());
                } finally {
                    out.close();
                }
                // Reached only after the write and close succeeded; a cancel that arrived
                // meanwhile still leaves the file written and only changes the result name.
                result = cancelled ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The Parcel is recycled on every path, including a failed write.
                parcel.recycle();
            }
        }
        Intent broadcast = new Intent("com.mivorio.dev137436.app448512.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
