/*
 * Keeps its own copy of the MediaPlayer's state, updated by each call it makes and by the
 * prepared, completion and error callbacks. Before each call it checks that state against the
 * operation's allowed states. The usual order is setDataSource, then prepareAsync, then start once
 * the owning AudioService hears onPrepared; pause, stop, setPosition and getPosition are skipped
 * in states that do not allow them. After release the state is END, every Operation check fails
 * and reset does nothing.
 */
package com.mivorio.dev137436.app448512;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;

import java.io.IOException;
import java.util.EnumSet;

/**
 * Wraps a MediaPlayer and follows its state, so that an operation the player does not allow in its
 * current state is skipped instead of failing. Its events go to the AudioService that owns it.
 */
public class MediaPlayerWrapper {
    /**
     * setDataSource moves IDLE to INITIALIZED, prepareAsync moves it to PREPARING, and the
     * prepared callback moves it to PREPARED; COMPLETED and ERROR come only from the player's
     * callbacks.
     */
    enum State {
        IDLE, INITIALIZED, PREPARING, PREPARED, STARTED, PAUSED, STOPPED, COMPLETED, ERROR, END
    }

    /**
     * Each operation lists the player states that allow it.
     */
    enum Operation {
        PREPARE(State.INITIALIZED, State.STOPPED),
        START(State.PREPARED, State.STARTED, State.PAUSED, State.COMPLETED),
        PAUSE(State.STARTED, State.PAUSED),
        STOP(State.PREPARED, State.STARTED, State.PAUSED, State.STOPPED, State.COMPLETED),
        SEEK_TO(State.PREPARED, State.STARTED, State.PAUSED, State.COMPLETED),
        GET_POSITION(State.PREPARED, State.STARTED, State.PAUSED, State.COMPLETED);

        final EnumSet<State> states;

        Operation(State first, State... rest) {
            // EnumSet.of takes a first element plus varargs, so every operation names at least one
            // state.
            states = EnumSet.of(first, rest);
        }
    }

    private final MediaPlayer mediaPlayer = new MediaPlayer();
    State state = State.IDLE;

    MediaPlayerWrapper(final AudioService service) {
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The state is set before the service hears the event, so a start() called from
                // onPrepared finds PREPARED and goes through.
                state = State.PREPARED;
                service.onPrepared(mp);
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                state = State.COMPLETED;
                service.onCompletion(mp);
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // ERROR is in no operation's set, so after an error only reset, or a setDataSource
                // (which resets first), brings the player back to IDLE.
                state = State.ERROR;
                return service.onError(mp, what, extra);
            }
        });
    }

    boolean canPerform(Operation operation) {
        return operation.states.contains(state);
    }

    /**
     * Opens the item's source: an asset from the playlist's folder in the app's assets, anything
     * else (a web uri or a file path) by its uri.
     */
    void setDataSource(Context context, AudioItem item, String assetFolder) throws IOException {
        if (state != State.IDLE) {
            // MediaPlayer accepts a data source only when idle, so any earlier source is cleared
            // first; if opening the new one then throws, the state stays IDLE.
            reset();
        }
        if (item.isAsset()) {
            AssetFileDescriptor afd = context.getAssets().openFd(assetFolder != null ? assetFolder + "/" + item.uri : item.uri);
            // setDataSource(AssetFileDescriptor) exists from API level 24; older levels pass the
            // descriptor's file and byte range instead.
            if (Build.VERSION.SDK_INT >= 24) {
                mediaPlayer.setDataSource(afd);
            } else {
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            }
            afd.close();
        } else {
            mediaPlayer.setDataSource(item.uri);
        }
        state = State.INITIALIZED;
    }

    void prepareAsync() {
        // PREPARING is not in START's set, so a start() made before the prepared callback is
        // skipped.
        if (canPerform(Operation.PREPARE)) {
            state = State.PREPARING;
            mediaPlayer.prepareAsync();
        }
    }

    void start() {
        if (canPerform(Operation.START)) {
            mediaPlayer.start();
            state = State.STARTED;
        }
    }

    void pause() {
        if (canPerform(Operation.PAUSE)) {
            mediaPlayer.pause();
            state = State.PAUSED;
        }
    }

    void stop() {
        if (canPerform(Operation.STOP)) {
            mediaPlayer.stop();
            state = State.STOPPED;
        }
    }

    void setPosition(int milliseconds) {
        if (canPerform(Operation.SEEK_TO)) {
            mediaPlayer.seekTo(milliseconds);
        }
    }

    /**
     * -1 while the player has no prepared source.
     */
    int getPosition() {
        return canPerform(Operation.GET_POSITION) ? mediaPlayer.getCurrentPosition() : -1;
    }

    void reset() {
        if (state != State.END) {
            mediaPlayer.reset();
            state = State.IDLE;
        }
    }

    void release() {
        mediaPlayer.release();
        state = State.END;
    }
}
