/*
 * Drives one MediaPlayerWrapper through four states (Stopped, Preparing, Playing, Paused) over a
 * Playlist that a bound client hands in through setPlaylist. Start intents map to play, pause,
 * stop, skip, previous and rewind. A track is prepared asynchronously and starts in onPrepared;
 * onCompletion either moves on or stops. Every state change goes through setState, which mirrors
 * it into the playlist and broadcasts it. Audio focus is asked for when a track begins and given
 * up on stop, failure or a user pause; subclass hooks hear of progress, track changes and endings.
 */
package com.mivorio.dev137436.app448512;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.mivorio.dev137436.app448512.Playlist.AdvanceReason;
import com.mivorio.dev137436.app448512.Playlist.RepeatMode;
import com.mivorio.dev137436.app448512.Playlist.ShuffleMode;

import java.util.ArrayList;

/**
 * Plays the tracks of a playlist through a MediaPlayer. Clients bind it (LocalBinder) to hand it a
 * playlist and read its state, send it the action intents below, and follow its broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {
    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    public enum AudioFocus {
        NoFocus, Focused
    }

    /**
     * Actions matched in onStartCommand; SKIP and NEXT do the same thing.
     */
    private static final String ACTION_PLAY = "com.mivorio.dev137436.app448512.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.mivorio.dev137436.app448512.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.mivorio.dev137436.app448512.audio.action.STOP";
    private static final String ACTION_SKIP = "com.mivorio.dev137436.app448512.audio.action.SKIP";
    private static final String ACTION_REWIND = "com.mivorio.dev137436.app448512.audio.action.REWIND";
    private static final String ACTION_PREVIOUS = "com.mivorio.dev137436.app448512.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.mivorio.dev137436.app448512.audio.action.NEXT";
    static final String EXTRA_TRACK_INDEX = "com.mivorio.dev137436.app448512.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev137436.app448512.extra.PLAYER_TYPE";
    /**
     * Prefix of every broadcast action; broadcast() appends names such as STATE_CHANGED,
     * TRACK_CHANGED and ERROR.
     */
    private static final String BROADCAST = "com.mivorio.dev137436.app448512.broadcast.";
    private static final String CHANNEL_ID = "playback";

    /**
     * Changed only through setState, which also copies it into the playlist and broadcasts it.
     */
    PlaybackState state = PlaybackState.Stopped;
    MediaPlayerWrapper player;
    AudioFocusHelper focusHelper;
    AudioFocus audioFocus = AudioFocus.NoFocus;
    /**
     * Kept from the last PLAY intent that carried EXTRA_PLAYER_TYPE and echoed in each
     * STATE_CHANGED broadcast.
     */
    int playerType;
    private Playlist playlist;
    /**
     * Off by default: a finished track then moves on only when a repeat mode is set.
     */
    private boolean autoAdvance = false;
    /**
     * The uri of the track the player holds, for the progress reports.
     */
    private String playerUri;

    /**
     * 0 for this player, 1 for the soundboard.
     */
    int getPlaybackMode() {
        return 0;
    }

    int getNotificationId() {
        return 1;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getSkipAction() {
        return ACTION_SKIP;
    }

    public String getRewindAction() {
        return ACTION_REWIND;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    // Hooks for subclasses, called when the event happens.
    protected void onProgressUpdate(String track, long position) {
    }

    protected void onTrackChanged(String url) {
    }

    protected void onPlaybackError() {
    }

    protected void onPlaybackStopped() {
    }

    protected void onPlaybackPaused() {
    }

    protected void onPlaybackComplete() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        focusHelper = new AudioFocusHelper(this, this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder around this service.
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String command = intent.getAction();
            if (ACTION_PLAY.equals(command)) {
                play(intent);
            } else if (ACTION_PAUSE.equals(command)) {
                pause(true);
            } else if (ACTION_STOP.equals(command)) {
                stop();
            } else if (ACTION_SKIP.equals(command) || ACTION_NEXT.equals(command)) {
                skip();
            } else if (ACTION_PREVIOUS.equals(command)) {
                previous();
            } else if (ACTION_REWIND.equals(command)) {
                rewind();
            }
        }
        // The system does not recreate the service by itself after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // stop() runs first so progress is reported and focus given up while the player still
        // exists.
        stop();
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    /**
     * Plays the track at the TRACK_INDEX extra, or the current track without it. The track the
     * player holds resumes when paused and goes on when playing or preparing. The page moves the
     * shared playlist's index before it sends this, so the player's uri tells the same track.
     */
    void play(Intent intent) {
        // Without the extra the previous player type is kept.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        // Nothing plays until a client has set a playlist.
        if (playlist == null) {
            return;
        }
        if (index != -1) {
            playlist.setCurrentIndex(index);
        }
        // Compares the uri the player holds with the current track's uri; e.g. a PLAY with index 2
        // while track 2 is paused gives sameTrack true, and playback resumes rather than
        // restarting.
        boolean sameTrack = ObjectUtils.areEqual(playerUri, playlist.getUri(playlist.getCurrentIndex()));
        if (sameTrack && state == PlaybackState.Paused) {
            // The paused player is still prepared: it starts again as a newly prepared one does.
            resetPlaybackState();
            onPrepared(null);
        } else if (!sameTrack || state == PlaybackState.Stopped) {
            playCurrentTrack();
        }
    }

    /**
     * Readies the service for another track: the track being left reports its position, and audio
     * focus is requested.
     */
    void resetPlaybackState() {
        reportProgress();
        // Focus is asked for only when it is not already held; a refused request leaves audioFocus
        // at NoFocus and playback still goes ahead.
        if (audioFocus != AudioFocus.Focused && focusHelper != null && focusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
            audioFocus = AudioFocus.Focused;
        }
    }

    private void playCurrentTrack() {
        // An out-of-range current index falls back to the first track.
        if (!playlist.isValidIndex(playlist.getCurrentIndex())) {
            playlist.setCurrentIndex(0);
        }
        AudioItem item = getCurrentItem();
        // Null when even index 0 is invalid, as with an empty playlist.
        if (item == null) {
            return;
        }
        resetPlaybackState();
        if (player == null) {
            player = new MediaPlayerWrapper(this);
        }
        // Set before preparing, so a later play() recognises the same track even while it is still
        // Preparing.
        playerUri = item.uri;
        setState(PlaybackState.Preparing);
        sendTrackChanged();
        try {
            // Any exception from setting the source or starting preparation is handled like a
            // player error.
            player.setDataSource(this, item, playlist.folder);
            player.prepareAsync();
        } catch (Exception e) {
            playbackFailed();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Also reached with a null argument when a paused track resumes from play().
        setState(PlaybackState.Playing);
        updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        onPlaybackComplete();
        // The playlist picks what follows: the same track under ONE_TRACK, the next one, or none (-1)
        // at the end. Without auto-advance only a repeat mode moves on.
        boolean moveOn = (autoAdvance || (playlist != null && playlist.repeatMode != RepeatMode.OFF));
        if (moveOn && playlist != null && playlist.next(AdvanceReason.COMPLETED) != -1) {
            playCurrentTrack();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        playbackFailed();
        // Returning true tells MediaPlayer the error was handled, so onCompletion is not called
        // after it.
        return true;
    }

    /**
     * Losing focus pauses playback; the focus is not given up again.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            audioFocus = AudioFocus.Focused;
        } else if (focusChange < 0) {
            audioFocus = AudioFocus.NoFocus;
            pause(false);
        }
    }

    void startPlayer() {
        if (player != null) {
            player.start();
        }
    }

    /**
     * Pauses a playing track, and stops one still preparing. With releaseFocus the audio focus is
     * given up.
     */
    void pause(boolean releaseFocus) {
        if (state == PlaybackState.Playing) {
            player.pause();
            reportProgress();
            setState(PlaybackState.Paused);
            cancelNotification();
            onPlaybackPaused();
        } else if (state == PlaybackState.Preparing) {
            // MediaPlayer does not allow pause while preparing, so a preparing track is stopped
            // instead.
            stop();
        }
        // Focus is given up even when nothing was playing.
        if (releaseFocus) {
            abandonFocus();
        }
    }

    void stop() {
        // Repeated stops do nothing, so the hooks and broadcasts fire once per stop.
        if (state != PlaybackState.Stopped) {
            reportProgress();
            if (player != null) {
                player.stop();
                // stop then reset leaves the wrapper ready for a new setDataSource in
                // playCurrentTrack.
                player.reset();
            }
            setState(PlaybackState.Stopped);
            cancelNotification();
            abandonFocus();
            onPlaybackStopped();
        }
    }

    void skip() {
        // MANUAL tells the playlist that the user asked for the move; -1 means there is no track
        // to go to and nothing changes.
        if (playlist != null && playlist.next(AdvanceReason.MANUAL) != -1) {
            moved();
        }
    }

    void previous() {
        if (playlist != null && playlist.previous() != -1) {
            moved();
        }
    }

    /**
     * After a move the new track plays if the player was playing or preparing; otherwise the
     * player stops on it.
     */
    private void moved() {
        if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
            playCurrentTrack();
        } else {
            if (state == PlaybackState.Stopped) {
                setState(PlaybackState.Stopped); // stop() sends nothing then: the page still hears of the move
            }
            // From Paused this stops the player, so the new track starts from its beginning on the
            // next PLAY; sendTrackChanged then tells the page that the current track moved.
            stop();
            sendTrackChanged();
        }
    }

    /**
     * Back to the start of the track.
     */
    void rewind() {
        resetPosition();
    }

    void resetPosition() {
        // Only when the wrapper reports that seeking is allowed; otherwise rewind does nothing and
        // no POSITION_CHANGED is sent.
        if (player != null && player.canPerform(MediaPlayerWrapper.Operation.SEEK_TO)) {
            player.setPosition(0);
            sendBroadcast(broadcast("POSITION_CHANGED").putExtra("com.mivorio.dev137436.app448512.extra.SEEK_POSITION", 0));
        }
    }

    /**
     * Plays the uri in the intent's data as a playlist of its own.
     */
    void playUrl(Intent intent) {
        Uri uri = intent.getData();
        if (uri != null) {
            AudioItem.Builder itemBuilder = new AudioItem.Builder();
            itemBuilder.uri = uri.toString();
            itemBuilder.title = uri.getLastPathSegment();
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            builder.items = new ArrayList<AudioItem>();
            builder.items.add(itemBuilder.build());
            // Replaces whatever playlist was set, so the client's playlist is gone until it sets
            // one again.
            setPlaylist(builder.build());
            playCurrentTrack();
        }
    }

    void pauseIfPlaying() {
        if (isPlaying()) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (isPaused()) {
            play(intent);
        }
    }

    private void playbackFailed() {
        String title = getTrackTitle();
        if (player != null) {
            // Unlike stop(), no player.stop() is called and no progress is reported; the player
            // goes straight back to idle.
            player.reset();
        }
        setState(PlaybackState.Stopped);
        cancelNotification();
        abandonFocus();
        // The message embeds the track title, or its uri when it has no title.
        sendBroadcast(broadcast("ERROR").putExtra("com.mivorio.dev137436.app448512.extra.ERROR_MESSAGE", getString(R.string.audio_error_cannot_play, title)));
        onPlaybackError();
    }

    private void reportProgress() {
        int position = getPosition();
        // Nothing is reported before any track has been loaded or while the position is unknown.
        if (playerUri != null && position != -1) {
            onProgressUpdate(playerUri, position);
        }
    }

    private void abandonFocus() {
        if (audioFocus == AudioFocus.Focused && focusHelper != null) {
            focusHelper.abandonFocus();
        }
        // Reset even when no helper exists, so the next track asks for focus again.
        audioFocus = AudioFocus.NoFocus;
    }

    private Intent broadcast(String name) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void sendTrackChanged() {
        sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra("com.mivorio.dev137436.app448512.extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        sendBroadcast(broadcast("TRACK_CHANGED"));
        AudioItem item = getCurrentItem();
        // The hook gets null when the index is invalid.
        onTrackChanged(item != null ? item.uri : null);
    }

    void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Mirrors the state into the shared playlist, so pages reading the playlist see the
            // same state.
            playlist.playerState = newState;
        }
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra("com.mivorio.dev137436.app448512.extra.STATE", newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        // Null without a valid track, so receivers must allow a missing item.
        intent.putExtra("com.mivorio.dev137436.app448512.extra.CURRENT_ITEM", getCurrentItem());
        sendBroadcast(intent);
    }

    /**
     * Posts the playing notification with the given text, on its own channel from Android O.
     */
    void updateNotification(String text) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from Android O; the channel is created once and reused after that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.audio_channel_name), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(text)
                .setOngoing(true);
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            // Tapping the notification opens the app's launch activity; FLAG_IMMUTABLE keeps the
            // intent fixed.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, launch, PendingIntent.FLAG_IMMUTABLE));
        }
        manager.notify(getNotificationId(), builder.build());
    }

    private void cancelNotification() {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(getNotificationId());
    }

    /**
     * The current track's title, its uri when it has none, and "" without a track.
     */
    String getTrackTitle() {
        AudioItem item = getCurrentItem();
        if (item == null) {
            return "";
        }
        return (item.title != null && item.title.length() > 0) ? item.title : item.uri;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setAutoAdvance(boolean autoAdvance) {
        this.autoAdvance = autoAdvance;
    }

    public boolean hasCurrentTrack() {
        return playlist != null && playlist.isValidIndex(playlist.getCurrentIndex());
    }

    public String getNowPlayingText() {
        return hasCurrentTrack() ? getTrackTitle() : getString(R.string.no_track);
    }

    public AudioItem getCurrentItem() {
        return hasCurrentTrack() ? playlist.getCurrentItem() : null;
    }

    public ShuffleMode getShuffleMode() {
        // Without a playlist, sequential order is reported.
        return playlist != null ? playlist.shuffleMode : ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    /**
     * True for a track played from the web.
     */
    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        return item != null && item.isWebUri();
    }

    public PlaybackState getState() {
        return state;
    }

    /**
     * The position in milliseconds, -1 when none is known.
     */
    public int getPosition() {
        // Without a player the position is -1, which reportProgress skips.
        return player != null ? player.getPosition() : -1;
    }
}
