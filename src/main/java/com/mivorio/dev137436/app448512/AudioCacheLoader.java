/*
 * Runs on the IntentService worker thread. The saved file is read whole into memory, unmarshalled
 * into a Parcel and rebuilt through AudioCacheMap.CREATOR. The outcome goes out as a broadcast
 * whose action ends in the result name. The file name travels back in the broadcast so a receiver
 * can match the reply to its request.
 */
package com.mivorio.dev137436.app448512;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the AudioCacheMap from the file EXTRA_FILENAME among the app's files, and broadcasts
 * LOADED with it in EXTRA_AUDIO_CACHE (an empty map when the file does not exist yet), CANCELLED
 * or ERROR.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Set from onDestroy on the main thread and read on the worker thread, hence volatile; it only
     * changes the reported result, not the reading.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        AudioCacheMap cache = null;
        if (filename != null) {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                FileTransfer.copy(openFileInput(filename), bytes);
                Parcel parcel = Parcel.obtain();
                try {
                    parcel.unmarshall(bytes.toByteArray(), 0, bytes.size());
                    // unmarshall leaves the position at the end of the data; rewinding to 0 lets
                    // createFromParcel read from the first field.
                    parcel.setDataPosition(0);
                    cache = AudioCacheMap.CREATOR.createFromParcel(parcel);
                } finally {
                    parcel.recycle();
                }
            } catch (FileNotFoundException e) {
                // No saved file yet counts as success, with an empty map.
                cache = new AudioCacheMap();
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
        // A null cache means either no filename extra or a failed read or parse; either way ERROR
        // wins over CANCELLED.
        String result = (cache == null) ? "ERROR" : cancelled ? "CANCELLED" : "LOADED";
        Intent broadcast = new Intent("com.mivorio.dev137436.app448512.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheSaver.EXTRA_FILENAME, filename);
        broadcast.putExtra(AudioCacheSaver.EXTRA_AUDIO_CACHE, cache);
        sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
