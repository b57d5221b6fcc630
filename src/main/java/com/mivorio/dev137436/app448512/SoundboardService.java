/*
 * A playback service built on AudioService that fixes its own playback mode, notification id and
 * action strings, and routes incoming intents by action to the inherited playback operations. The
 * progress, track, error, stop, pause and completion hooks are empty. play rewinds to the start
 * when a track is already playing, so a repeated play request starts the sound over. When the
 * player is prepared, the state becomes Playing, the notification is updated, and then the player
 * starts.
 */
package com.mivorio.dev137436.app448512;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    private static final String SOUNDBOARD_ACTION_PLAY = "com.mivorio.dev137436.app448512.soundboard.action.PLAY";
    private static final String SOUNDBOARD_ACTION_PAUSE = "com.mivorio.dev137436.app448512.soundboard.action.PAUSE";
    private static final String SOUNDBOARD_ACTION_STOP = "com.mivorio.dev137436.app448512.soundboard.action.STOP";
    private static final String SOUNDBOARD_ACTION_SKIP = "com.mivorio.dev137436.app448512.soundboard.action.SKIP";
    private static final String SOUNDBOARD_ACTION_REWIND = "com.mivorio.dev137436.app448512.soundboard.action.REWIND";
    /**
     * Returned by getNotificationId for this service's notification.
     */
    private static final int NOTIFY_ID = 2;

    @Override
    final int getPlaybackMode() {
        return 1;
    }

    @Override
    final int getNotificationId() {
        return NOTIFY_ID;
    }

    /**
     * These getters expose the same strings that onStartCommand matches against.
     */
    @Override
    public final String getPlayAction() {
        return SOUNDBOARD_ACTION_PLAY;
    }

    @Override
    public final String getPauseAction() {
        return SOUNDBOARD_ACTION_PAUSE;
    }

    @Override
    public final String getStopAction() {
        return SOUNDBOARD_ACTION_STOP;
    }

    @Override
    public final String getSkipAction() {
        return SOUNDBOARD_ACTION_SKIP;
    }

    @Override
    public final String getRewindAction() {
        return SOUNDBOARD_ACTION_REWIND;
    }

    /**
     * Empty, so these base-class events cause no extra work in this service.
     */
    @Override
    protected final void onProgressUpdate(String track, long position) {
    }

    @Override
    protected final void onTrackChanged(String url) {
    }

    @Override
    protected final void onPlaybackError() {
    }

    @Override
    protected final void onPlaybackStopped() {
    }

    @Override
    protected final void onPlaybackPaused() {
    }

    @Override
    protected final void onPlaybackComplete() {
    }

    /**
     * Overridden here so soundboard playback always starts from the beginning
     *
     * @param intent the intent to be processed
     */
    @Override
    final void play(Intent intent) {
        // When playing and the player supports seeking, the position goes to 0 before super.play;
        // if it cannot seek, super.play still runs from the current position.
        if (state == PlaybackState.Playing && player != null && player.canPerform(MediaPlayerWrapper.Operation.SEEK_TO)) {
            player.setPosition(0);
        }

        super.play(intent);
    }

    @Override
    final void resetPlaybackState() {
        // Requests focus only when not already focused and a helper exists; audioFocus changes
        // only if the request succeeds.
        if (audioFocus != AudioFocus.Focused && focusHelper != null && focusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
            audioFocus = AudioFocus.Focused;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that holds this service.
        return new LocalBinder<SoundboardService>(this);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // The state is set before the notification is built, and the player starts last.
        setState(PlaybackState.Playing);
        updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent does nothing and falls through to the return.
        if (intent != null) {
            String command = intent.getAction();

            // The constant is the receiver of equals, so a null action matches nothing; unknown
            // actions are ignored.
            if (SOUNDBOARD_ACTION_PLAY.equals(command)) {
                play(intent);
            } else if (SOUNDBOARD_ACTION_PAUSE.equals(command)) {
                pause(true);
            } else if (SOUNDBOARD_ACTION_SKIP.equals(command)) {
                skip();
            } else if (SOUNDBOARD_ACTION_STOP.equals(command)) {
                stop();
            } else if (SOUNDBOARD_ACTION_REWIND.equals(command)) {
                rewind();
            } else if ("com.mivorio.dev137436.app448512.soundboard.action.URL".equals(command)) {
                playUrl(intent);
            } else if ("com.mivorio.dev137436.app448512.soundboard.action.PAUSE_IF_PLAYING".equals(command)) {
                pauseIfPlaying();
            } else if ("com.mivorio.dev137436.app448512.soundboard.action.PLAY_IF_PAUSED".equals(command)) {
                playIfPaused(intent);
            }
        }

        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // new start intents are pending.
        return START_NOT_STICKY;
    }
}
