/*
 * Shows a station's playlist in a RecyclerView and drives playback through the bound AudioService,
 * sending it play, pause, stop, previous and next commands as start-service intents. onCreate
 * builds the playlist from four parallel resource arrays, or for an expandable playlist asks
 * Radio88684_PlaylistManager to load or expand it, and the result comes back as broadcasts.
 * onStart binds the audio and cache services and registers three receivers, and onStop undoes each
 * of these. The receivers and the service connections update the shared playlist, audioService and
 * cacheService fields and refresh the title, time and buttons. CacheSyncTask reconciles each
 * track's cache state with the files on disk and with what the service is playing, and it starts
 * only once both a playlist and the cache service exist.
 */
package com.mivorio.dev137436.app448512;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev137436.app448512.AudioService.PlaybackState;
import com.mivorio.dev137436.app448512.CacheItem.CacheState;
import com.mivorio.dev137436.app448512.Playlist.AdvanceReason;
import com.mivorio.dev137436.app448512.Playlist.RepeatMode;
import com.mivorio.dev137436.app448512.Playlist.ShuffleMode;
import com.mivorio.dev137436.app448512.Playlist.UpdateMode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is its own listener for the control buttons and for the adapter's track-click and
 * context-menu callbacks, which is why refreshAdapter passes this three times to PlaylistAdapter.
 */
public class Radio88684 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    /**
     * Activity-preferences key under which savePlaylistState stores the name of the playlist's
     * playerState.
     */
    private static final String PLAYER_STATE_KEY = "playerState";
    /**
     * Cache file name given to AudioCacheService when it connects; the service compares it with
     * the file it already has loaded before loading or saving anything.
     */
    static final String PLAYLIST_CACHE_FILE = "Radio88684_cache.dat";
    private static boolean autoStartEnabled = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about the "material" parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Created with no Looper argument, so it posts to the thread that built the activity; task
     * callbacks use it to remove dialog 3 and show track info on that thread.
     */
    private final Handler mainHandler = new Handler();
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private TextView titleView;
    private TextView currentTimeView;
    /**
     * The running track-info fetch behind progress dialog 3. Cancelling that dialog or destroying
     * the activity cancels it, and showTrackInfo clears it once results arrive.
     */
    TrackInfoTask trackInfoTask;
    private View trackInfoView;
    private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
    private ImageButton stopButton;
	/**
	 * Stays -1 until onCreate resolves it through PageIdResolver; the share actions use it to look
	 * up the station title when no track text is available.
	 */
	int stationId = -1;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner is requested before the refresh menu item exists;
     * onCreateOptionsMenu applies it later, and it is saved across recreation under
     * "StartProgressWhenActionReady".
     */
    private boolean progressPending;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Ringtone request kind, 1, 2 or 3, matching TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM
     * in setRingtoneWithPermission; -1 means no request. It also serves as the permission request
     * code.
     */
    private int pendingPermissionType = -1;
    /**
     * Track index of the pending ringtone request. It must outlive the permission dialog or the
     * system settings screen, which is why it is a field and not a parameter.
     */
    private int pendingTrackIndex = -1;
    private boolean cacheBound;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingConfig;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for expandable
     * playlists and is restored from saved state on recreation.
     */
    private boolean needRefreshAction;
    /**
     * Whether the playlist comes from Radio88684_PlaylistManager; it decides between loading
     * through the manager and building from resources, and gates saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True while the track-info dialog 2 is meant to be visible. It is saved so a recreated
     * activity reopens the dialog and fetches the playlist with a zero max age.
     */
    boolean showingTrackInfo;
    /**
     * Tint for the play, pause and stop icons and the title and time text; applyThemeColor
     * replaces this default.
     */
    private int accentColor = 0xdfffffff;
    private int derivedColor = 0xdfffffff;
    /**
     * Background of the music controls bar, taken from the toolbar swatch in onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playMode = PlayerType.STREAM;
    /**
     * These flags decide which context-menu entries onTrackContextMenu adds. onContextItemSelected
     * checks the same flags, so a disabled action does nothing even if its group id arrives.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareInMenu = false;
    /**
     * Display rotation recorded at creation.
     */
    private int lastRotation = -1;
    /**
     * At most one sync task is tracked: startCacheSync cancels the previous task before it starts
     * a new one, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCache playlistLoader;
    /**
     * The activity's playlist. It can be swapped for the service's instance in playerConnection or
     * for the manager's loaded instance in PlaylistManagerReceiver.
     */
    private Playlist playlist;
    /**
     * The last text passed to setTrackTitle, kept even when the view is missing. It is saved
     * across recreation and compared with no_track to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Set when a bind to AudioService has been started and not yet undone. Together with
     * serviceBound it stops onStart from binding twice, and onStop resets both.
     */
    private boolean bindRequested;
    private boolean serviceBound;
    /**
     * When true, the next refreshAdapter or service connection plays track 0 and clears the flag;
     * onCreate starts it at false.
     */
    private boolean pendingPlaylistSync;

    /**
     * Connection to AudioCacheService. It tells the service which cache file this activity uses
     * and then starts a cache sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder; its serviceReference gives the running service
            // instance.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            if (PLAYLIST_CACHE_FILE.length() > 0) {
                // Three cases. If the service holds a different file, it saves that one and
                // records this activity's file as pendingLoad; if it holds the same file,
                // pendingLoad is cleared; if it holds none, this file is loaded directly. For
                // example, with loadedFile "Other.dat", pendingLoad becomes this file and
                // saveCache("Other.dat") runs.
                if (cacheService.loadedFile != null && cacheService.loadedFile.length() != 0) {
                    if (!PLAYLIST_CACHE_FILE.equals(cacheService.loadedFile)) {
                        cacheService.pendingLoad = PLAYLIST_CACHE_FILE;
                        cacheService.saveCache(cacheService.loadedFile);
                    } else {
                        cacheService.pendingLoad = "";
                    }
                } else {
                    cacheService.loadCache(PLAYLIST_CACHE_FILE);
                }
            }
            // Runs the sync only if the playlist already exists; otherwise refreshAdapter starts
            // it once the playlist is built.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Marks the cache service as gone and drops playlistLoader.
            cacheBound = false;
            playlistLoader = null;
        }
    };
    // Toggles the visibility of the current time text while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The time view is looked up lazily by setTimeText, so a tick that comes before that
            // lookup does nothing and leaves blinkVisible unchanged.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flipping after each tick alternates the view between shown and hidden on
                // successive ticks.
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Starts false, so the first tick after startBlinking hides the time, and the next one shows
     * it again.
     */
    private boolean blinkVisible = false;

    @Override
    protected String getActivityTypeForAnalytics() {
        // Label reported to analytics for this activity.
        return "Radio";
    }

    // Returns the "listening to" text for the given track.
    private String getNowPlayingText(AudioItem currentTrack) {
        // Stays empty when no track is given.
        String currentTitle = "";

        if (currentTrack != null) {
            // With a title, the text is the title, then optional details in parentheses, then the
            // URI for web tracks.
            if (currentTrack.title != null && currentTrack.title.length() > 0) {
                currentTitle = currentTrack.title;

                String artistInfo = currentTrack.artist;
                String albumInfo = currentTrack.album;
                String yearInfo = currentTrack.year;
                // A field counts as present only when it is non-null and non-empty.
                boolean haveArtist = (artistInfo != null && artistInfo.length() > 0);
                boolean haveAlbum = (albumInfo != null && albumInfo.length() > 0);
                boolean haveYear = (yearInfo != null && yearInfo.length() > 0);

                // The details appear in the order artist, album, year, joined with ", ", with
                // missing fields skipped. For example, title "Song", artist "A", no album and year
                // "1999" give "Song (A, 1999)".
                if (haveArtist || haveAlbum || haveYear) {
                    currentTitle += " (";
                    if (haveArtist) {
                        currentTitle += artistInfo;
                        if (haveAlbum) {
                            currentTitle += ", " + albumInfo;
                        }
                        if (haveYear) {
                            currentTitle += ", " + yearInfo;
                        }
                    } else if (haveAlbum) {
                        currentTitle += albumInfo;
                        if (haveYear) {
                            currentTitle += ", " + yearInfo;
                        }
                    } else if (haveYear) {
                        currentTitle += yearInfo;
                    }
                    currentTitle += ")";
                }

                if (currentTrack.isWebUri()) {
                    if (currentTitle.length() > 0) {
                        currentTitle += " ";
                    }
                    currentTitle += currentTrack.uri;
                }
            } else if (currentTrack.uri != null && currentTrack.uri.length() > 0) {
                currentTitle = currentTrack.uri;
            }
        }

        // Even an empty title goes through the listening_to format resource.
        return getString(R.string.listening_to, currentTitle);
    }

    /**
     * Stores the request, then either starts setting the ringtone at once, if storage permission
     * is already granted, or asks for it. The answer arrives in onRequestPermissionsResult with
     * permissionType as the request code, and that method reads the stored track index.
     */
    private void setRingtoneWithPermission(int permissionType, int trackIndex) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;

        // WRITE_EXTERNAL_STORAGE must be granted before SetRingtoneService is started.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation; the permission is requested again once the user confirms.
                String rationale = getString(R.string.file_save_permission_request);
                // One listener serves both buttons that showPermissionDialog creates, so the
                // button id in which decides the outcome.
                DialogInterface.OnClickListener rationaleClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the stored type, so
                                // onRequestPermissionsResult can map it back to a ringtone kind.
                                ActivityCompat.requestPermissions(Radio88684.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining or any other button drops the pending request, so a
                                // later permission result cannot use a stale index.
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                // Dismissing the dialog with back or a touch outside also drops the pending
                // request.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(rationale, rationaleClickListener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionType);
            }
        } else {
            // Permission has already been granted
            switch (permissionType) {
                // Maps the request kind to the RingtoneManager type: 1 ringtone, 2 notification, 3
                // alarm. Any other value starts nothing.
                case 1:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // No permission callback follows in this branch, so the pending request is cleared
            // here.
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Used when the app may not modify system settings. It stores the request and, once the user
     * confirms, opens the system write-settings screen for this package; the return lands in
     * onActivityResult with request code 50.
     */
    private void requestWriteSettingsPermission(int permissionType, int trackIndex) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The settings action is given by its string and opened for this
                                // app's package URI.
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev137436.app448512"));
                                // Request code 50 is the one onActivityResult checks for.
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * The same click listener is used for OK and Cancel; cancelListener covers dismissal without a
     * button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis for
     * it to judge the saved copy. onCreate passes 0 when track info is shown or restored, and
     * 86400000 ms (24 hours) otherwise. The outcome comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev137436.app448512.Radio88684.PlaylistManager.action.LOAD",
                null, this, Radio88684_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev137436.app448512.PlaylistManager.extra.FILENAME", "Radio88684_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app448512.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Content of the track-info dialog. showTrackInfo or the info callbacks fill these fields,
     * onPrepareDialog(2) copies them into the view, and all of them are saved across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * Track whose info is being fetched. It is set before showDialog(3), read by
     * onPrepareDialog(3) and saved as a Parcelable so a recreated activity can resume the fetch.
     */
    AudioItem pendingTrack;

    /**
     * URI that hasNewBadHtml compares against to skip the remote status fetch for live streams. It
     * is volatile so a write on one thread is seen by the others, and it is saved under
     * "LastBad7Html".
     */
    volatile String lastBadHtml;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Parent reachability is decided by the shared static checker for the "material" parent.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 50, the write-settings screen, is handled here; every other code goes
        // only to super.
        if (requestCode == 50) {
            // Rechecked because the user can return from the settings screen without granting
            // access.
            if (canWriteSettings()) {
                // Both pending values must still be set. Re-entering setRingtoneWithPermission
                // then handles the storage permission step.
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                // Access still denied, so the pending request is dropped.
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        // Every view id used below is looked up in this layout or in the control panel inflated
        // into its stub.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Hands the activity's playlist to the service and sends the play command with the
            // current index, or 0 without a playlist, so the service plays the track the list
            // shows. Nothing happens until the service is bound.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    // Player type 3 is written everywhere this activity hands a playlist to the
                    // service, and it is repeated in the intent extra.
                    audioService.playerType = 3;

                    // Start service and send info to ensure correct track is played:
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev137436.app448512.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.mivorio.dev137436.app448512.extra.PLAYER_TYPE", 3);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                // Pause and stop are forwarded only while the service is bound.
                if (audioService != null) {
                    // Send pause command:
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    // Send stop command:
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is playing this playlist, it moves to the previous track
                // itself. Otherwise only the local current index moves, and the list is redrawn to
                // show it.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        // Advance back and update ui:
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // Same split as previous: the service advances when it owns this playlist, and
                // otherwise the local index moves with AdvanceReason.MANUAL and the list is
                // redrawn.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        // Advance forward and update ui:
                        playlist.next(AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggle: SEQUENTIAL switches to SHUFFLE, and any other mode switches to
                // SEQUENTIAL; the toast confirms the new state.
                if (getPlaylistShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // With no playlist the mode counts as OFF, so the first tap picks ONE_TRACK. Taps
                // cycle OFF to ONE_TRACK to ALL_TRACKS and back to OFF, and setRepeatMode also
                // updates the service and the stored preference.
                RepeatMode currentRepeatMode = (playlist != null ? playlist.repeatMode : RepeatMode.OFF);
                switch (currentRepeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Stays true for every group handled here; unknown groups take super's answer.
        boolean handled = true;
        // Switch on groupId for menu sections, track index in itemId.
        int trackIndex = item.getItemId();
        // An item id of -1 carries no track, so super handles it.
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                // Group 6, track info: records the track and shows progress dialog 3.
                // onPrepareDialog(3) then starts the fetch that matches the track type.
                case 6:
                    if (playlist != null) {
                        AudioItem pendingTrack = playlist.getItem(trackIndex);
                        if (pendingTrack != null) {
                            if (pendingTrack.type.isLiveStream()) {
                                // Both branches store the track and open the same dialog;
                                // onPrepareDialog(3) checks isLiveStream again.
                                this.pendingTrack = pendingTrack;
                                showDialog(3);
                            } else {
                                this.pendingTrack = pendingTrack;
                                showDialog(3);
                            }
                        }
                    }
                    break;
                case 1:
                    // Groups 1 to 3 follow the same path: if the app may already write settings it
                    // goes straight to the storage-permission step, and otherwise it asks for
                    // write-settings access first and resumes in onActivityResult.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;
                // Share: sends the track's now-playing text as plain text, or the station title
                // when that text is empty. A missing playlist or item shows a toast and sends
                // nothing.
                case 4:
                    Intent intent = null;
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(trackIndex);
                            if (track != null) {
                                String shareText = getNowPlayingText(track);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, PageIdResolver.getPageTitle(this, stationId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Groups 14 and 15 both start playback of the chosen track.
                case 14:
                    playTrack(trackIndex);
                    break;
                case 15:
                    playTrack(trackIndex);
                    break;
                // Group 16 pauses only when the service owns this playlist and the chosen track is
                // its current one; other tracks are ignored. Auto-advance is turned off first.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean same = playlist.matches(audioService.getPlaylist());
                        if (same) {
                            same = playlist.isCurrentIndex(trackIndex);
                        }
                        if (same) {
                            audioService.playerType = 3;
                            audioService.setAutoAdvance(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                // Group 17 stops under the same rule as pause: the service must own this playlist
                // and the track must be current.
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean same = playlist.matches(audioService.getPlaylist());
                        if (same) {
                            same = playlist.isCurrentIndex(trackIndex);
                        }
                        if (same) {
                            audioService.playerType = 3;
                            audioService.setAutoAdvance(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                // Group 18 resets the stored progress of the track to 0. For the service's current
                // track it also resets the service position. The list is redrawn only if something
                // was reset, so with no cache service and a non-current track nothing happens.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        boolean same = playlist.matches(audioService.getPlaylist());
                        if (same) {
                            same = playlist.isCurrentIndex(trackIndex);
                        }
                        if (same) {
                            audioService.playerType = 3;
                            audioService.setAutoAdvance(false);
                            audioService.resetPosition();
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                            changed = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(trackIndex), 0);
                                changed = true;
                            }
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Group 13 cancels a download, and only when the cache reports the track's URI as
                // DOWNLOADING. The cancel intent goes to FileDownloader through the cache
                // service's context.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            String uri = track.uri;
                            if (cacheService.mCache != null && uri != null && uri.length() > 0) {
                                CacheState state = cacheService.mCache.getStatus(uri);
                                if (state != CacheState.QUEUED && state == CacheState.DOWNLOADING) {
                                    Intent cancelIntent = new Intent("com.mivorio.dev137436.app448512.FileDownloader.action.CANCEL",
                                            null, cacheService.getApplicationContext(), FileDownloader.class);
                                    cancelIntent.putExtra("com.mivorio.dev137436.app448512.extra.FROM_URI", uri);
                                    cacheService.startService(cancelIntent);
                                }
                            }
                        }
                    }
                    break;
                // Group 11 downloads a non-live, downloadable track with autoplay on, through the
                // bound cache service or, if it is not bound, through a DOWNLOAD intent. The last
                // startDownload argument matches the AUTOPLAY extra of the intent path.
                case 11:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            if (cacheService != null) {
                                // Start download:
                                cacheService.startDownload(track.uri, false, true);
                            } else {
                                // Start download:
                                Intent downloadIntent = new Intent("com.mivorio.dev137436.app448512.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev137436.app448512.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.mivorio.dev137436.app448512.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                // Group 12 is the same download as group 11 with autoplay off.
                case 12:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            if (cacheService != null) {
                                // Start download:
                                cacheService.startDownload(track.uri, false, false);
                            } else {
                                // Start download:
                                Intent downloadIntent = new Intent("com.mivorio.dev137436.app448512.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev137436.app448512.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.mivorio.dev137436.app448512.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                // Group 19 deletes the track's cached file, directly when the cache service is
                // bound and through a DELETE intent otherwise.
                case 19:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            if (cacheService != null) {
                                cacheService.deleteFile(track.uri);
                            } else {
                                // Start delete:
                                Intent deleteIntent = new Intent("com.mivorio.dev137436.app448512.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev137436.app448512.extra.FROM_URI", track.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate sets the content view, so every findViewById below can see the layout.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio88684_activity_title);

        // Play button:
        ViewStub playStub = findViewById(R.id.music_controls);
        if (playStub != null) {
            // The stub is replaced by the radio control panel, which holds the play, pause and
            // stop buttons looked up next.
            playStub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout.
            playStub.setInflatedId(View.NO_ID);
            View panel = playStub.inflate();
            if (panel == null) {
                playStub.setVisibility(View.GONE);
            }
        }
        // The button fields are only filled when empty; updatePlayPauseButtons uses the same lazy
        // lookup.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // Pause button:
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Stop button:
        if (stopButton == null) {
            stopButton = findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
		// Fixed size means adapter changes do not make RecyclerView re-measure itself.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// The station id is resolved only once per instance.
		if (stationId == -1) {
			stationId = PageIdResolver.getPageId(this);
		}
        // Becomes true only on recreation when track info was visible or still being fetched; a
        // fresh start sets it to false.
        boolean refreshTrackInfo = true;
		if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            refreshTrackInfo = showingTrackInfo || pendingTrack != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored status text is shown right away, before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            refreshTrackInfo = false;
        }
        // A newly created activity does not auto-play track 0.
        pendingPlaylistSync = false;
		// Skipped while the manager is already loading; that load's broadcast will deliver the
		// playlist.
		if (!Radio88684_PlaylistManager.isLoading(this)) {
            // Expandable playlists are loaded by the manager service. A zero max age is passed
            // when track info must be restored, and one day (86400000 ms) otherwise.
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;

                loadPlaylist((showingTrackInfo || refreshTrackInfo) ? 0L : 86400000L);
            } else {
				// Create playlist builder:
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(Radio88684.this);
				playlistBuilder.name = "Radio88684/radio_playlist_448512_137436_88684";
                playlistBuilder.state = Playlist.PlaylistBuilder.BuilderState.BUILDING;
                Resources resources = getResources();
                String[] tracks = resources.getStringArray(R.array.Radio88684_track_files);
                String[] titles = resources.getStringArray(R.array.Radio88684_track_titles);
                String[] descriptions = resources.getStringArray(R.array.Radio88684_track_descriptions);
                String[] types = resources.getStringArray(R.array.Radio88684_track_types);
                playlistBuilder.items = null;
                playlistBuilder.state = Playlist.PlaylistBuilder.BuilderState.BUILDING;
                buildItems: {
                    // All four arrays must be non-null and equally long; otherwise items stay null
                    // and the playlist is built with no items. For example, 5 files with 4 titles
                    // give no items.
                    if (tracks != null && titles != null && descriptions != null && types != null && tracks.length == titles.length && tracks.length == descriptions.length && tracks.length == types.length) {
                        playlistBuilder.items = new ArrayList<>(tracks.length);
                        int count = tracks.length;
                        for (int i = 0; i < count; ++i) {
                            // A CANCELLED builder leaves the labelled block, which skips the
                            // creation time and the BUILT state.
                            if (playlistBuilder.state == Playlist.PlaylistBuilder.BuilderState.CANCELLED) {
                                break buildItems;
                            }
                            String track = tracks[i];
                            // Each entry in the types array must be the name of a TrackType
                            // constant, or valueOf throws IllegalArgumentException.
                            AudioItem.TrackType type = AudioItem.TrackType.valueOf(types[i]);
                            AudioItem.Builder itemBuilder = new AudioItem.Builder();
                            itemBuilder.uri = track;
                            itemBuilder.title = titles[i];
                            itemBuilder.description = descriptions[i];
                            itemBuilder.type = type;
                            AudioItem audioItem = itemBuilder.build();
                            playlistBuilder.items.add(audioItem);
                        }
                    }
                    // createdTime is one of the fields copyServicePlaybackState compares to decide
                    // whether two playlists are the same.
                    playlistBuilder.createdTime = System.currentTimeMillis();
                    playlistBuilder.state = Playlist.PlaylistBuilder.BuilderState.BUILT;
                }
                playlistBuilder.updateMode = UpdateMode.AUTOMATIC;
				// Shuffle comes from getPlaylistShuffleMode, which here falls back to the
				// service's mode or SEQUENTIAL because playlist is still null.
				playlistBuilder.shuffleMode = getPlaylistShuffleMode();
				playlistBuilder.repeatMode = RepeatMode.OFF;
				playlistBuilder.ownerClassName = this.getClass().getName();
				playlist = playlistBuilder.build();
				// Creates the adapter, restores the saved scroll position and starts the cache
				// sync.
				refreshAdapter();
			}
		} else {
            // A load is already running. On a fresh start the flags are recomputed; on recreation
            // the restored values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            // Shows the refresh spinner, or defers it until the menu exists, while the manager is
            // expanding.
            if (Radio88684_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdBannerLoader.loadBanner(this, findViewById(R.id.contentAdLayout));

        // Records the current display rotation in lastRotation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColor derive the accent from the toolbar theme.
        applyThemeColor(-1);
    }

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
            // Dialog 2 inflates its content into trackInfoView, which onPrepareDialog(2) and
            // onSaveInstanceState read later.
            case 2: // Track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag stops onSaveInstanceState from recording the
                                // dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                dialog = builder.create();
                break;
            case 3:
                // Dialog 3 is an indeterminate spinner shown while track info is fetched.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner cancels the fetch and removes the dialog, so the
                        // next showDialog(3) builds and prepares it again. With no running task,
                        // cancel does nothing more.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is kept only when shareInMenu is set, and then it is shown as an
        // always-visible action with a share icon.
        if (shareInMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for playlists that need it, and any spinner requested
        // earlier is applied now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

		// Goes through the base class's menu overload with the inflater and false.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A fetch still running would later call back into this destroyed activity, so it is
        // cancelled.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        // The service reference is dropped; its binding was already released in onStop.
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// Shuffle items leave this false, so they also reach super after the mode is set.
		boolean handled = false;
		switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Always shows the no-current-track toast.
                Toast.makeText(Radio88684.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Saves the scroll position before the playlist is rebuilt, so refreshAdapter can
                // restore it afterwards.
                savePlaylistState();
                expandPlaylist();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat items count as handled only when a playlist exists.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                // Send stop command:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.share:
                // Share text priority: the service's now-playing text unless it equals no_track,
                // plus the web URI of its current item; otherwise the local current item when one
                // is selected; last, the station title.
                String shareText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isWebUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentTrack.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareText = getNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, PageIdResolver.getPageTitle(Radio88684.this, stationId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
        }

        // Unhandled items, and the shuffle items, fall through to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position and the player state are stored whenever the activity leaves the
        // foreground.
        savePlaylistState();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Dialog 2 shows the stored track-info fields, and dialog 3 starts the fetch for
        // pendingTrack.
        super.onPrepareDialog(id, dialog);
        if (id == 2) { // Track info
            // The view is filled only when track info is meant to be visible and dialog 2 has been
            // created.
            if (showingTrackInfo && trackInfoView != null) {
                TextView text;
                View heading, line;
                boolean visible;
                text = trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    // An empty title is replaced by the track_has_no_title text rather than
                    // hidden.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        text.setText(trackInfoTitle);
                    } else {
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Each optional section has a heading, a divider line and a text view. All three
                // are shown when the field has text and set to GONE when it is null or empty, and
                // each view may be missing from the layout.
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                text = trackInfoView.findViewById(R.id.artist_text);
                visible = (trackInfoArtist != null && trackInfoArtist.length() > 0);
                if (visible) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = trackInfoView.findViewById(R.id.album_text);
                visible = (trackInfoAlbum != null && trackInfoAlbum.length() > 0);
                if (visible) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = trackInfoView.findViewById(R.id.year_text);
                visible = (trackInfoYear != null && trackInfoYear.length() > 0);
                if (visible) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = trackInfoView.findViewById(R.id.shoutcast_text);
                visible = (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0);
                if (visible) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = trackInfoView.findViewById(R.id.description_text);
                visible = (trackInfoDescription != null && trackInfoDescription.length() > 0);
                if (visible) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The scroll is restored only when a description is shown.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the view has been laid out with the
                            // new text.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) { // Getting track info
            // Copied to a final local because the IOException handler below clears the field but
            // still needs the track.
            final AudioItem pendingTrack = this.pendingTrack;
            if (pendingTrack != null) {
                // For live streams, the remote status page is fetched unless this URI matches
                // lastBadHtml; in that case the dialog shows with empty metadata.
                if (pendingTrack.type.isLiveStream()) {
                    if (hasNewBadHtml(pendingTrack.uri)) {
                        this.pendingTrack = pendingTrack;
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(new Radio88684TrackInfoCallback(this, pendingTrack), new Radio88684ErrorRunnable(this));
                        trackInfoTask = task;
                        task.execute(pendingTrack.uri);
                    } else {
                        // The status page of this stream was bad last time, so don't request it again.
                        showTrackInfo(pendingTrack, StreamMetadata.empty());
                    }
                } else {
                    this.pendingTrack = pendingTrack;
                    LocalTrackInfoTask.OnLocalAudioFileMetadataReceivedListener listener = new Radio88684DialogCallback(this, pendingTrack);
                    // Asset tracks are opened from the APK's assets, prefixed by the playlist
                    // folder when one is set. For example, folder "audio" and URI "a.mp3" open
                    // "audio/a.mp3".
                    if (pendingTrack.isAsset()) {
                        LocalTrackInfoTask task = new LocalTrackInfoTask(listener, new Radio88684ErrorRunnable(this));
                        trackInfoTask = task;
                        try {
                            String filePath = pendingTrack.uri;
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                filePath = folder + "/" + filePath;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(filePath);
                            task.execute(fd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            this.pendingTrack = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Radio88684RefreshRunnable(this, pendingTrack));
                            }
                        }
                    } else {
                        // Other non-live tracks are read from their URI by the stream task.
                        StreamTrackInfoTask task = new StreamTrackInfoTask(listener, new Radio88684ErrorRunnable(this));
                        trackInfoTask = task;
                        task.execute(pendingTrack.uri);
                    }
                }
            } else {
                // With no pending track, dialog 3 is removed on a later main-loop pass instead of
                // during its own preparation.
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the ringtone kind set in setRingtoneWithPermission, and the track
        // comes from pendingTrackIndex.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted:
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted:
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted:
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                // Other request codes are passed to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear pending permission request info:
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart. EXPANDED makes the manager expand
        // again, and SAVED reloads with a one-day max age.
        if (playlistExpandable) {
            AdBannerLoader.refresh();
            PlaylistStatus status = Radio88684_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set before super returns so later callbacks can tell a configuration change from a real
        // exit; onPause clears it.
        retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        // An in-progress fetch is saved so the recreated activity can prepare dialog 3 again.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the dialog shows; otherwise the last stored value
        // is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

        // The default play mode is reread each time the activity becomes visible.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Binding only when neither bound nor pending avoids a second connection to AudioService.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The bind intent carries the START action and player type 3.
            Intent intent = new Intent("com.mivorio.dev137436.app448512.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app448512.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, and onStop unbinds it every time, so the two
        // calls pair up.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Each receiver is registered only when its field is null; onStop unregisters it and nulls
		// the field, so each start registers once.
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app448512.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev137436.app448512.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev137436.app448512.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev137436.app448512.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev137436.app448512.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, intentFilter);
			}
		}

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app448512.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev137436.app448512.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

		if (playlistReceiver == null) {
			// Set up broadcast receiver:
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app448512.Radio88684.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev137436.app448512.Radio88684.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev137436.app448512.Radio88684.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev137436.app448512.Radio88684.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev137436.app448512.Radio88684.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, intentFilter);
			}
		}

        // Does nothing until playerConnection has set audioService, and then only if the service
        // is playing this playlist.
        updateNowPlayingUi();
    }

	@Override
	protected void onStop() {
		super.onStop();

        // Expandable playlists are handed back to the manager to save unless a save is already in
        // progress.
        if (playlistExpandable && !Radio88684_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // The sync task reads activity fields on a background thread, so it is stopped before the
        // services are unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        unbindService(cacheConnection);
        cacheBound = false;

        // Resetting both flags lets the next onStart bind the audio service again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // Each receiver is unregistered and nulled so onStart registers a fresh one.
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these views forces a new lookup, and a null titleView makes updateNowPlayingUi
        // set the title again.
        titleView = null;
		seekBar = null;

        // The spinner is cleared and progressPending reset, so it does not reappear after
        // returning.
        hideRefreshProgress();
	}

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int color) {
        // -1 means no swatch color, so the controls keep their background and only the accent is
        // updated.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        // Passing the swatch's color retints the controls; -1 derives the accent from the theme
        // instead.
        applyThemeColor(color);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    public void onTrackClick(int trackIndex) {
        // Negative indexes are ignored.
        if (trackIndex >= 0) {
            playTrack(trackIndex);
        }
	}

    @Override
    public void onTrackContextMenu(ContextMenu menu, int trackIndex) {
        // Entries are added only for a valid index. Each one uses the track index as its item id
        // and the action as its group, which onContextItemSelected decodes.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem currentTrack = playlist.getItem(trackIndex);
            if (currentTrack != null) {
                menu.setHeaderTitle(currentTrack.title);
                // Track info is offered only when the item could be read; otherwise the header
                // shows a generic title.
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                // If ringtone is enabled, only show it if telephony is supported, since it requires that:
                if (hasTelephony()) {
                    menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
		}
	}

    /**
     * Passes checks in order: external storage mounted, playlist present, valid index, not a live
     * stream, and for ringtones a telephony radio. Only then does it start SetRingtoneService with
     * the item, the playlist folder and the type; each failure shows its own toast.
     */
    private void startSetRingtone(final int trackIndex, final int type) {
        String status = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            // Extract audio item and start SetRingtoneService:
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // getRingtoneTypeName throws for any type but the three RingtoneManager
                        // types, and every caller here passes one of those.
                        Toast.makeText(Radio88684.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Radio88684.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(Radio88684.this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev137436.app448512.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev137436.app448512.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev137436.app448512.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Radio88684.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio88684.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Radio88684.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the local current index, then asks the service to play that index. The item is checked
     * through the adapter's playlist, so nothing happens if the adapter has no playlist or no item
     * there, or if the service is not bound.
     */
    private void playTrack(final int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) Radio88684.this.recyclerView.getAdapter();
        AudioItem itemToPlay = null;
        if (adapter != null && adapter.playlist != null) {
            itemToPlay = adapter.playlist.getItem(trackIndex);
        }
        if (itemToPlay != null) {
            if (audioService != null) {
                audioService.setPlaylist(this.playlist);
                audioService.playerType = 3;
                audioService.setAutoAdvance(false);
                // Start music player service:
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev137436.app448512.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Re-setup UI:
                titleView = null;
                // If the service is not bound yet, it is bound with the same play intent;
                // updateNowPlayingUi then runs from onServiceConnected.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlayingUi();
                }
            }
        }
    }
    private void setTrackTitle(String text) {
        // Recorded even when the view is missing, so it can be saved and restored.
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }
    private void setTimeText(String currentTimeString) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeString);
        }
    }
    private String getRingtoneTypeName(int type) {
        String name;

        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            default:
                // Any value other than the three RingtoneManager types throws.
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return name;
    }
    /**
     * Hands the manager an empty playlist with only its metadata, plus the ids of the four track
     * arrays, and asks it to build the items and save the result. Completion arrives as
     * PLAYLIST_EXPANDED and failure as an ERROR broadcast; the spinner runs until then.
     */
    private void expandPlaylist() {
        Context appContext = getApplicationContext();
        Intent intent = new Intent("com.mivorio.dev137436.app448512.Radio88684.PlaylistManager.action.EXPAND", null, appContext, Radio88684_PlaylistManager.class);

        // Create playlist builder:
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Radio88684/radio_playlist_448512_137436_88684";
        playlistBuilder.updateMode = UpdateMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getPlaylistShuffleMode();
        playlistBuilder.repeatMode = RepeatMode.OFF;
        playlistBuilder.ownerClassName = this.getClass().getName();
        // The manager gets the template through its static current playlist, not through the
        // intent.
        Radio88684_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        intent.putExtra("com.mivorio.dev137436.app448512.PlaylistManager.extra.FILES_RES_ID", R.array.Radio88684_track_files);
        intent.putExtra("com.mivorio.dev137436.app448512.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio88684_track_titles);
        intent.putExtra("com.mivorio.dev137436.app448512.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio88684_track_descriptions);
        intent.putExtra("com.mivorio.dev137436.app448512.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio88684_track_types);
        intent.putExtra("com.mivorio.dev137436.app448512.PlaylistManager.extra.FILENAME", "Radio88684_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app448512.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshProgress();
    }
    private void refreshAdapter() {
        if (recyclerView != null) {
            PlaylistAdapter adapter;
            // The first call creates the adapter; later calls only swap its playlist.
            if (recyclerView.getAdapter() == null) {
                adapter = new PlaylistAdapter(this, this, this, Radio88684.this.playlist);
                recyclerView.setAdapter(adapter);
            } else {
                adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Restore current scroll position:
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // Scrolls back to the position savePlaylistState stored, or 0 if none was stored.
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (pendingPlaylistSync && playlist != null && audioService != null) {
                // Play first track:
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||, so track 0 plays if the service is stopped, or if it
                // is paused on another playlist. For example, paused on this same playlist does
                // not restart, and playing never restarts.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
                pendingPlaylistSync = false;
            }
        }
        // Runs even when recyclerView is null, as long as the playlist and cache service exist.
        startCacheSync();
    }

    /**
     * Runs the cache sync once both the cache service and the playlist are there.
     */
    private void startCacheSync() {
        // A new task is made for each run because an AsyncTask can execute only once. Cancelling
        // the old one keeps two syncs from writing cache states at the same time.
        if (playlist != null && cacheService != null) {
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }
    private boolean isPlayingCurrentPlaylist() {
        // True only when both exist and the service's playlist matches this one.
        boolean same = (audioService != null && playlist != null);
        if (same) {
            same = playlist.matches(audioService.getPlaylist());
        }
        return same;
    }

    private ShuffleMode getPlaylistShuffleMode() {
        ShuffleMode shuffleMode;
        // Priority: the activity's playlist, then the service's mode, then SEQUENTIAL.
        if (playlist != null) {
            shuffleMode = playlist.shuffleMode;
        } else if (audioService != null) {
            shuffleMode = audioService.getShuffleMode();
        } else {
            shuffleMode = ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            // Stores the first fully visible row; NO_POSITION, as with an empty list, is saved as
            // 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        ed.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    ed.commit();
                }
            }
        }
    }
    private boolean canWriteSettings() {
        boolean canWrite = true;

        // Before Android M the permission is granted at install time, so the method reports true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        boolean telephonyExists = true;
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as
        // none.
        if ((tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
            telephonyExists = false;
        }
        return telephonyExists;
    }

    private void showRefreshProgress() {
        // Replaces the refresh icon with an indeterminate progress view; without the item, the
        // request waits in progressPending.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            // The refresh menu item may not exist yet, so show the progress once it does.
            progressPending = true;
        }
    }
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressPending = false;
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app448512.Radio88684.PlaylistManager.action.SAVE",
                null, this, Radio88684_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev137436.app448512.PlaylistManager.extra.FILENAME", "Radio88684_playlist.json");
        // The manager reads the playlist to save from its static current playlist, so it is set
        // before the intent is sent.
        Radio88684_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void updateNowPlayingUi() {
        // Nothing changes unless the service is playing this playlist.
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // The title is set only after the view reference has been cleared, so an existing
                // title is not overwritten on each call.
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                // A position of -1 shows "0:00".
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // While playing, progressUpdater starts one second later and reposts
                        // itself each second.
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button is shown only while the service is playing this playlist; otherwise the
        // play button is shown.
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            // The running flag stops a second post of the runnable from being added.
            if (!blinkTimer.running) {
                blinkTimer.handler.postDelayed(blinkTimer.runnable, blinkTimer.interval);
                blinkTimer.running = true;
            }
        }
    }

    private void stopBlinking() {
        // Removes pending ticks and leaves the time visible, whatever state the last tick left.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.handler.removeCallbacks(blinkTimer.runnable);
            blinkTimer.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private boolean isCachedFile(String uri) {
        // Checks that the cache service's file for the URI exists on disk.
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
    }

    // Copies the current track and playback state of the service's playlist into the given playlist.
    private void copyServicePlaybackState(Playlist loadedPlaylist) {
        // Skipped unless the service is bound and a playlist is given.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                Playlist current = playlist;
                boolean samePlaylist;
                // The activity playlist counts as the service's when it is the same object or when
                // its ten identity fields and items are equal.
                if (current == servicePlaylist) {
                    samePlaylist = true;
                } else if (current != null) {
                    samePlaylist = ObjectUtils.areEqual(servicePlaylist.createdTime, current.createdTime)
                            && ObjectUtils.areEqual(servicePlaylist.ownerClassName, current.ownerClassName)
                            && ObjectUtils.areEqual(servicePlaylist.updateMode, current.updateMode)
                            && ObjectUtils.areEqual(servicePlaylist.folder, current.folder)
                            && ObjectUtils.areEqual(servicePlaylist.shuffleMode, current.shuffleMode)
                            && ObjectUtils.areEqual(servicePlaylist.sourceName, current.sourceName)
                            && ObjectUtils.areEqual(servicePlaylist.repeatMode, current.repeatMode)
                            && ObjectUtils.areEqual(servicePlaylist.sourceUri, current.sourceUri)
                            && ObjectUtils.areEqual(servicePlaylist.items, current.items)
                            && ObjectUtils.areEqual(servicePlaylist.name, current.name);
                } else {
                    samePlaylist = false;
                }
                // When they differ, the service playlist must still match the loaded one, or the
                // method returns without touching either.
                if (!samePlaylist) {
                    if (!servicePlaylist.matches(loadedPlaylist)) {
                        return;
                    }
                    int currentTrackIndex = servicePlaylist.getCurrentIndex();
                    // Recomputed when the service has no current index or its item at that index
                    // is not the one playing.
                    if (currentTrackIndex == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // First look for an exact match:
                            currentTrackIndex = (loadedPlaylist.items != null ? loadedPlaylist.items.indexOf(currentItem) : -1);
                            if (currentTrackIndex == -1) {
                                // Then compare the uris, ignoring case:
                                String oldUriString = currentItem.uri;
                                if (loadedPlaylist.items != null && oldUriString != null) {
                                    int count = loadedPlaylist.items.size();
                                    for (int i = 0; i < count; ++i) {
                                        String newUriString = loadedPlaylist.items.get(i).uri;
                                        if (oldUriString.equalsIgnoreCase(newUriString)) {
                                            currentTrackIndex = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the loaded playlist's current index
                    // unchanged.
                    if (loadedPlaylist.isValidIndex(currentTrackIndex)) {
                        loadedPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // The service's playback state is copied in both the same and the matching case.
                loadedPlaylist.playerState = audioService.getState();
            }
            // Reached even when the service had no playlist, so the service always ends up with
            // the loaded playlist.
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    private boolean hasNewBadHtml(final String current) {
        // True when the URI is non-null and differs from lastBadHtml; with lastBadHtml null, any
        // non-null URI passes.
        return (current != null) && (!current.equals(lastBadHtml));
    }
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // The task and pending track are cleared right away, and the dialog work is posted to the
        // main thread.
        trackInfoTask = null;
        pendingTrack = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // Uses identity against StreamMetadata.empty(), so only that instance counts
                    // as no metadata.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String newline = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            // A song title from the stream goes below the track title, after a
                            // blank line.
                            trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Any non-zero streamStatus counts as online.
                        String status = metadata.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        // One line each for status, current and unique listeners, peak, maximum
                        // and bitrate, filled into string resources.
                        trackInfoShoutcast = (status)
                                + newline + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                                + newline + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                + newline + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                + newline + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Streams have no artist, album or year, so those sections are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0; // Scroll text to top.
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    /** Builds the track info view through onCreateDialog(2) when no dialog has built it yet. */
    void ensureTrackInfoWidgets() {
        // The dialog created here is dropped; only its side effect of setting trackInfoView is
        // used.
        if (trackInfoView == null) {
            onCreateDialog(2);
        }
    }

    /** Fills the track info view from the fields through onPrepareDialog(2). */
    void prepareTrackInfoDialog() {
        // The dialog argument is only passed to super; the work touches trackInfoView, and only
        // while showingTrackInfo is true.
        onPrepareDialog(2, new Dialog(this));
    }

    /** New track info starts scrolled to the top, as in showTrackInfo. */
    void updateTrackInfo() {
        trackInfoScrollY = 0;
    }
    private void setShuffleMode(final ShuffleMode newMode, final String statusMsg) {
        // Sets the mode on both the local and the service playlist, then stores it under
        // "PLAYLIST_MODE" in the shared audio-activity preferences.
        if (playlist != null) {
            playlist.shuffleMode = newMode;
        }
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app448512.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", newMode.name());
                ed.commit();
            }
        }
        // Menu callers pass null, so no toast appears for them.
        if (statusMsg != null && statusMsg.length() > 0) {
            showToast(statusMsg);
        }
    }
    private void setRepeatMode(final RepeatMode newMode, final String statusMsg) {
        // The service gets the mode through its own setter, and the local playlist gets it by
        // field; the name is stored under "REPEAT_MODE".
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app448512.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", newMode.name());
                ed.commit();
            }
        }
        if (statusMsg != null && statusMsg.length() > 0) {
            showToast(statusMsg);
        }
    }

    /**
     * One Toast is reused so that rapid toggles replace its text instead of queueing several
     * toasts.
     */
    private Toast toast = null;
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    private void applyThemeColor(int currentThemeColor) {
        // -1 picks a color that contrasts with the toolbar theme background; if the theme
        // attribute does not resolve, the current accent stays.
        if (currentThemeColor == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getContrastColor(ThemeUtils.getBackgroundColor(this, toolbarTheme));
            }
        } else {
            accentColor = currentThemeColor;
        }
        // The derived color is the accent blended with the toolbar background when the theme
        // resolves, and the plain accent otherwise.
        derivedColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            derivedColor = ThemeUtils.blendColor(ThemeUtils.getBackgroundColor(this, toolbarTheme), accentColor);
        }

        // Tints play, pause and stop with SRC_IN and colors the title and time text.
        ImageView button = findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        button = findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        button = findViewById(R.id.stop);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Raw AsyncTask that checks every track's cache entry on a background thread and returns
     * whether anything changed. The activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio88684 activity;
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                String state = Environment.getExternalStorageState();
                // Read-only storage still allows the file existence check.
                boolean externalStorageAvailable = (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
                boolean wifiConnected = ConnectivityUtils.isWifiConnected();

                if (activity.audioService != null) {
                    boolean isServicePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());

                    // Without a service match, AudioItem.empty() is used, and isCurrentTrack is
                    // only acted on together with isServicePlaylist.
                    AudioItem currentTrack = isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; ++i) {
                        // Exit if cancelled:
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = false;
                            if (currentTrack != null && item.uri != null && currentTrack.uri != null) {
                                // URIs are normalized and compared ignoring case.
                                isCurrentTrack = (AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentTrack.uri)));
                            }

                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // If item is marked as downloaded, but the physical file isn't found, clear the flag:
                                if (cacheItem.downloaded) {
                                    boolean fileFound = (externalStorageAvailable && activity.isCachedFile(uri));
                                    if (!fileFound) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                CacheState currentStatus = cacheItem.state;

                                // Queued downloads start only on Wi-Fi and only for downloadable,
                                // non-live tracks.
                                if (wifiConnected && currentStatus == CacheState.QUEUED) {
                                    // Start queued downloads:
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.startDownload(item.uri, false, false);
                                    }
                                } else if ((currentStatus == CacheState.PLAYING || currentStatus == CacheState.STREAMING)
                                        && (!isServicePlaylist || !isCurrentTrack)) {
                                    activity.cacheService.setStatus(uri, CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track gets STREAMING or PLAYING from the service, or
                            // PAUSED; other service states leave it unchanged.
                            if (isServicePlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only make sure no item is incorrectly marked as downloaded:
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; ++i) {
                        // Exit if cancelled:
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean fileFound = (externalStorageAvailable && activity.isCachedFile(uri));
                                    if (!fileFound) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Boxed because the raw AsyncTask passes results as Object.
            return new Boolean(changed);
        }
        @Override
        protected final void onCancelled() {

        }
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Redraws only when something changed and the task was not cancelled.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Connection to AudioService. It fills the service field, refreshes the UI and reconciles the
     * service's playlist with the activity's.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateNowPlayingUi();

            if (audioService != null) {
                // A paused track restored from the service starts the time blinking.
                if (isPlayingCurrentPlaylist() && audioService.getState() == PlaybackState.Paused) {
                    // Start blink timer if restoring a paused track:
                    startBlinking();
                }
            }

            // Playlist could be null if indicated playlist is not fully loaded yet:
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service holds a non-empty playlist that matches, the activity adopts that
                // instance so both share one current index and state. If it holds none, the
                // activity's playlist is given to it. A different non-empty playlist is left
                // alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        // Use the already running playlist instead of the one the activity re-created:
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoAdvance(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Stored service playlist doesn't exist yet, so use the one the activity re-created:
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoAdvance(false);
                }
                // A pending auto-play starts track 0 once the service exists.
                if (pendingPlaylistSync) {
                    // Play first track:
                    playTrack(0);
                    pendingPlaylistSync = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };
    /**
     * Reschedules itself every second while the service is playing, through the seek bar's queue
     * or, without it, the time view's queue. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Broadcasts are ignored entirely while the service is playing another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Don't process broadcasts for other playlists:
            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev137436.app448512.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.mivorio.dev137436.app448512.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev137436.app448512.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name a PlaybackState constant; Enum.valueOf throws for
                    // null or for an unknown name.
                    PlaybackState playerState = PlaybackState.valueOf(stateString);
                    switch (playerState) {
                        // Preparing shows the new title, shows pause, stops blinking and resets
                        // progress to 0.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        case Playing:
                            updateNowPlayingUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        // Paused shows play and starts blinking the time.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // Stopped blanks the title unless it already shows no_track.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the list so the rows reflect the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev137436.app448512.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The seek bar moves only if its view was found; the time text is updated
                        // either way.
                        int seekPosition = intent.getIntExtra("com.mivorio.dev137436.app448512.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);

                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev137436.app448512.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.mivorio.dev137436.app448512.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String currentTrackInfo = intent.getStringExtra("com.mivorio.dev137436.app448512.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. While stopped, any other text is replaced by an
                    // empty title if the current status is something other than no_track.
                    if (currentTrackInfo == null || currentTrackInfo.length() == 0) {
                        currentTrackInfo = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == PlaybackState.Stopped) {
                        boolean repurposedCurrentTrackInfo = (statusText != null && !statusText.equals(getString(R.string.no_track)));
                        if (repurposedCurrentTrackInfo) {
                            currentTrackInfo = "";
                        }
                    }
                    setTrackTitle(currentTrackInfo);
                } else if ("com.mivorio.dev137436.app448512.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev137436.app448512.broadcast.ERROR".equals(action)) {
                    // Service errors replace the track title; a missing message is ignored.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app448512.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Both ringtone outcomes are matched, and neither changes the UI.
            if ("com.mivorio.dev137436.app448512.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev137436.app448512.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev137436.app448512.Radio88684.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before playlist is replaced, so it compares the service with the old
                // activity playlist; a service with no playlist also counts.
                boolean needUpdates = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(Radio88684.this.playlist)));
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getPlaylistShuffleMode();
                Playlist loadedPlaylist = Radio88684_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Update the playlist associated with the activity.
                    playlist = loadedPlaylist;
                    // Set repeat and shuffle modes:
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Moves the service's current index and state onto the new playlist before the
                    // adapter shows it.
                    copyServicePlaybackState(playlist);

                    refreshAdapter();
                    // The loaded playlist is handed back to the manager to save.
                    savePlaylist();

                    if (needUpdates) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();

                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist() && audioService.getState() == PlaybackState.Paused) {
                            // Start blink timer if restoring a paused track:
                            startBlinking();
                        }
                    }
                }
            } else if ("com.mivorio.dev137436.app448512.Radio88684.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev137436.app448512.Radio88684.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load, except the manager saves the result itself because
                // SAVE_AFTER_EXPANDING was set, and the spinner is hidden.
                boolean needUpdates = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(Radio88684.this.playlist)));
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getPlaylistShuffleMode();

                Playlist loadedPlaylist = Radio88684_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					// Update the playlist associated with the activity.
					playlist = loadedPlaylist;
					// Set repeat and shuffle modes:
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

                    copyServicePlaybackState(playlist);

                    refreshAdapter();

                    if (needUpdates) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
				}
                hideRefreshProgress();
			} else if ("com.mivorio.dev137436.app448512.Radio88684.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev137436.app448512.Radio88684.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev137436.app448512.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // triggers an action, hiding the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
