/*
 * IntentService that loads, expands and saves playlists on its worker thread, handling LOAD,
 * EXPAND, SAVE and CANCEL actions. Results go out as broadcasts. Each step records a
 * PlaylistStatus both in a field and in a private shared-preferences file, so other components
 * read it through the static getStatus helpers. A loaded or expanded playlist is kept in a static
 * field, and EXPAND and SAVE work from whatever that field holds. CANCEL is acted on in
 * onStartCommand on the main thread, where it flags the loader or builder that the worker checks.
 */
package com.mivorio.dev137436.app448512;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio88684_PlaylistManager extends IntentService {

	// Private Class members
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy touch these on the main thread while
	 * onHandleIntent runs on the worker.
	 */
	private volatile Playlist.Storage playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Only ever set to true. Once CANCEL arrives, each later LOAD or EXPAND handled by this
	 * instance reports a cancellation.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Attempts to load the passed in playlist file
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxPlaylistAgeMS) {
		Playlist playlistResult = null;
		// A fresh Storage on each call, kept in the field so that a CANCEL can mark it.
		playlistLoader = new Playlist.Storage();
		
		if (playlistLoader != null) {
			try {
				// Time is taken before loading, so the age is measured from the start of the load.
				long timeNow = System.currentTimeMillis();
				playlistLoader.load(this, playlistFilename);
				// A cancelled or failed load returns null; a failed one sets ERROR_LOADING.
				boolean createError = (playlistLoader.isCancelled() || playlistLoader.state == Playlist.Storage.State.FAILED); 
				if (!createError) {
					// For example, timeNow 100,000,000 and a timestamp of 10,000,000 give an age
					// of 90,000,000 ms, over the 86,400,000 default, so the status is STALE and
					// null is returned. A negative age, meaning a timestamp in the future, is also
					// stale, and a maximum of 0 or less turns the check off.
					long playlistAge = timeNow - playlistLoader.timestamp;
					if (maxPlaylistAgeMS > 0 && (playlistAge < 0 || playlistAge > maxPlaylistAgeMS)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlistResult = new Playlist(playlistLoader, this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else {
					// A cancelled load leaves the status at LOADING; onHandleIntent then reports
					// CANCELLED_LOADING.
					playlistResult = null;
					if (playlistLoader.state == Playlist.Storage.State.FAILED)
						setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException so that a missing file gets its own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} 
		
		return playlistResult;
	}
	
	/**
	 * Attempts to save the passed in playlist to the given file
	 */
	private void savePlaylist(Playlist playlistOut, String outputFilename) {
		// A missing playlist or an empty or null name gives an error broadcast without any write.
		if (playlistOut == null 
			|| outputFilename == null 
				|| "".equals(outputFilename)) 
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(outputFilename, null);
		} else {
			
			setStatus(PlaylistStatus.SAVING);
			// Kept in the field so that onDestroy can see the save's state.
			playlistLoader = new Playlist.Storage(playlistOut);
			try {
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.Storage.State.SAVING;
					DataOutputStream dout = null;
					try {
						dout = new DataOutputStream(new BufferedOutputStream(
								openFileOutput(outputFilename, Context.MODE_PRIVATE)));
						playlistLoader.write(dout);
						playlistLoader.state = Playlist.Storage.State.SAVED;
					} catch (IOException e) {
						playlistLoader.state = Playlist.Storage.State.FAILED;
						throw e;
					} finally {
						// The stream is flushed and closed even after a write error, and closed even
						// when the flush fails. An IOException from this step goes to the outer catch.
						if (dout != null) {
							try {
								dout.flush();
							} catch (IOException e2) {
								throw e2;
							} finally {
								dout.close();
							}
						}
					}
					
					// Reached only when the write, flush and close all succeed.
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev137436.app448512.Radio88684.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.dev137436.app448512.PlaylistManager.extra.FILENAME", outputFilename);
					sendBroadcast(broadcastIntent);
				}
				// Returning here skips the error reporting below, which only an IOException
				// reaches.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(outputFilename, null);
		}
	}
	
	// Marks the status, which is stored in preferences. If pref stored in
	// shared preferences, you must query the shared prefs to determine the
	// current status.
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// commit writes synchronously, so the stored status is in place before any broadcast that
		// follows.
		SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev137436.app448512.Radio88684.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(
				"com.mivorio.dev137436.app448512.Radio88684.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status field's current value, so callers set the status before calling this.
		broadcastIntent.putExtra("com.mivorio.dev137436.app448512.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcastIntent.putExtra("com.mivorio.dev137436.app448512.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadcastIntent.putExtra("com.mivorio.dev137436.app448512.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(broadcastIntent);
	}
	
	// Reads the status stored in shared preferences.
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences("com.mivorio.dev137436.app448512.Radio88684.PlaylistManager", Context.MODE_PRIVATE);
		// A missing key gives UNKNOWN. valueOf throws if the stored name is not a PlaylistStatus
		// constant.
		if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
			String statusName = sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			returnStatus = PlaylistStatus.valueOf(statusName);
		}
		return returnStatus; 
	}
	
	/**
	 * These helpers read the stored status, so they need only a ContextWrapper and no reference to
	 * a running service. isSaving is true for EXPANDING as well as SAVING.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	// Constructors
	public Radio88684_PlaylistManager() {
		// The name is given to the IntentService worker thread.
		super("Radio88684_PlaylistManager");
	}

	// Callbacks
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so the flags take effect while the
		// worker is busy. The intent still reaches onHandleIntent, which ignores it.
		if (intent != null && "com.mivorio.dev137436.app448512.Radio88684.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.Storage.State.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// Stopping leads to onDestroy, which also cancels a pending or building expander.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
    }
	
	@Override
	public void onDestroy() {
		// Cancel a running load unless a save is in progress
		if (this.status != PlaylistStatus.SAVING)
			if (playlistLoader != null) {
				if (playlistLoader.state == Playlist.Storage.State.LOADING
						|| playlistLoader.state == Playlist.Storage.State.SAVING)
					playlistLoader.state = Playlist.Storage.State.CANCELLED;
			}
		
		// The expander is cancelled only while it is pending or still building.
		if (playlistExpander != null)
			if (playlistExpander.state == Playlist.PlaylistBuilder.BuilderState.PENDING
					|| playlistExpander.state == Playlist.PlaylistBuilder.BuilderState.BUILDING)
				playlistExpander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if ("com.mivorio.dev137436.app448512.Radio88684.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String playlistFilename = intent.getStringExtra("com.mivorio.dev137436.app448512.PlaylistManager.extra.FILENAME");
				// Defaults to 86,400,000 ms, which is 24 hours, when the extra is absent.
				final long maxPlaylistAgeMilliseconds = intent
						.getLongExtra("com.mivorio.dev137436.app448512.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			
				if (playlistFilename == null || "".equals(playlistFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				} else {
					Playlist playlist = loadPlaylist(playlistFilename, maxPlaylistAgeMilliseconds);
					// Checked after every load. A cancelled load reports CANCELLED_LOADING even if
					// a playlist was read, and an expander left over from an earlier EXPAND also
					// counts.
					if (cancelled || (playlistLoader != null 
							&& playlistLoader.isCancelled()) 
						|| (playlistExpander != null 
							&& playlistExpander.isCancelled())) 
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev137436.app448512.Radio88684.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast, so receivers can read it through
							// getCurrentPlaylist. The status stays FRESH.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.mivorio.dev137436.app448512.PlaylistManager.extra.FILENAME", playlistFilename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						// Return error 
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev137436.app448512.Radio88684.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra("com.mivorio.dev137436.app448512.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.mivorio.dev137436.app448512.PlaylistManager.extra.FILENAME", playlistFilename);
						sendBroadcast(broadcastIntent);
					}
				}
			} else if ("com.mivorio.dev137436.app448512.Radio88684.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once, so the whole expansion works from one source playlist.
				final Playlist fromList = currentPlaylist;
				if (fromList != null) {
					final String currentPlaylistId = fromList.id;
					
					Playlist playlist = null;
					// All four resource extras are needed. An id of 0 makes getStringArray throw
					// Resources.NotFoundException, which nothing here catches.
					final int fileListResource = intent.getIntExtra("com.mivorio.dev137436.app448512.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titleListResource = intent.getIntExtra("com.mivorio.dev137436.app448512.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descListResource = intent.getIntExtra("com.mivorio.dev137436.app448512.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypeListResource = intent.getIntExtra("com.mivorio.dev137436.app448512.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String completedFilename = intent.getStringExtra("com.mivorio.dev137436.app448512.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty-string test, so a requested save then goes
					// to savePlaylist, which reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(completedFilename)
							&& intent.getBooleanExtra("com.mivorio.dev137436.app448512.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, fromList.id);
						playlist = null;
					} else if (fromList != null) {
						// Expand the playlist ids and titles
						Resources resources = getResources();
						if (resources != null) {
							// Kept in the field so that CANCEL and onDestroy can reach the
							// builder. It takes the source's id and title, and the metadata is
							// copied below.
							playlistExpander = new Playlist.PlaylistBuilder(fromList.id, fromList.title);
							
							if (playlistExpander != null) {
								String[] trackFiles = resources.getStringArray(fileListResource);
								String[] playlistTitles = resources.getStringArray(titleListResource);
								String[] playlistDescriptions = resources.getStringArray(descListResource);
								String[] trackTypes = resources.getStringArray(trackTypeListResource);
								playlistExpander.description = fromList.description;
								playlistExpander.imageUrl = fromList.imageUrl;
								playlistExpander.author = fromList.author;
								playlistExpander.link = fromList.link;
								playlist = playlistExpander
										.addTracks(trackFiles, playlistTitles, playlistDescriptions, trackTypes)
										.build();
							}
						}
					}
					
					// A cancellation during the build wins over any playlist it produced.
					if (playlistExpander != null && playlistExpander.isCancelled()) 
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev137436.app448512.Radio88684.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the shared one before the broadcast
							// is sent.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.mivorio.dev137436.app448512.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(broadcastIntent);
						}
						// The save runs after the expanded broadcast, and its own statuses
						// overwrite EXPANDED.
						if (saveAfterExpanding) {
							savePlaylist(playlist, completedFilename);
						}
					} else {
						//Return error
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				} else {
					// Without a current playlist, the error broadcast carries neither a filename
					// nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev137436.app448512.Radio88684.PlaylistManager.action.SAVE".equals(action)) {
				final String newFilename = intent.getStringExtra("com.mivorio.dev137436.app448512.PlaylistManager.extra.FILENAME");
				// savePlaylist sets SAVING again when its inputs are valid, or replaces it with
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, newFilename);
			} else if ("com.mivorio.dev137436.app448512.Radio88684.PlaylistManager.action.CANCEL".equals(action)) {
				// Do nothing, is being handled in onStartCommand()
			}
		}
	}
}
