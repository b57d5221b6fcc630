/*
 * Keeps an in-memory cache of audio items keyed by source URI and answers the AudioCache calls by
 * passing them to mCache, with fixed defaults once mCache is null after onDestroy. Downloads,
 * saves and loads are handed to FileDownloader, AudioCacheSaver and AudioCacheLoader through
 * startService. Their results come back as broadcasts to three inner receivers registered in
 * onCreate, which update the cache and rebroadcast under AudioCache actions. The fields saving,
 * savingFile, loading, loadingFile and pendingLoad drop repeat requests for a file name already in
 * flight and hold back a load of the file currently being saved. onDestroy unregisters the
 * receivers, saves the map back to loadedFile and drops it.
 */
package com.mivorio.dev137436.app448512;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import com.mivorio.dev137436.app448512.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * A bound service that manages downloading and caching of audio files.
 */
public class AudioCacheService extends Service implements AudioCache{
    /**
     * Handler bound to the looper of the thread that created the service.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Replaced as a whole when a load finishes and set to null in onDestroy, which is why every
     * delegating method checks it first. saveCache and the loader receiver cast it to
     * AudioCacheMap, so it has to stay that type.
     */
    AudioCache mCache = new AudioCacheMap();

    /**
     * Name of the save in progress, or empty when none. saveCache ignores a second request for
     * this same name, and a load of this name is held in pendingLoad until the save reports back.
     */
    private String savingFile;
    private boolean saving;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of a load held back because that file was being saved; empty means none is waiting. The
     * saver receiver starts it on any save outcome.
     */
    String pendingLoad = "";
    /**
     * Name of the last file whose load completed. onDestroy saves the map back under this name, so
     * while it stays empty the destroy-time save is skipped by saveCache's empty-name check.
     */
    String loadedFile = "";
    /**
     * Name of the load in progress. Loader results for any other name are ignored, and a second
     * loadCache call with this name does nothing.
     */
    private String loadingFile;
    private boolean loading;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Extra listener that the cache's status callback notifies after broadcasting the change.
     */
    private StatusListener listener;

    /**
     * Like the other delegating methods below, this falls back to a neutral value (an empty item,
     * empty string, false or NONE) when the cache has already been released by onDestroy.
     */
    @Override
    public final CacheItem getCacheItem(String fromUri) {
        return (mCache!=null)?mCache.getCacheItem(fromUri):CacheItem.empty();
    }

    @Override
    public final String getCacheDirPath() {
        return (mCache!=null)?mCache.getCacheDirPath():"";
    }

    @Override
    public final void setListener(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public final void setProgress(String fromUri, int progress) {
        if (mCache != null)
            mCache.setProgress(fromUri, progress);
    }

    @Override
    public final void setProgressAndStatus(String fromUri, int progress, CacheState status) {
        if (mCache!=null)
            mCache.setProgressAndStatus(fromUri,progress,status);
    }

    @Override
    public final void setStatus(String fromUri, CacheState state) {
        if (mCache!=null)
            mCache.setStatus(fromUri, state);
    }

    @Override
    public final void setFilePath(String fromUri, String toPath) {
        if (mCache!=null)
            mCache.setFilePath(fromUri, toPath);
    }

    @Override
    public final void setDownloaded(String fromUrl, boolean downloaded) {
        if (mCache!=null)
            mCache.setDownloaded(fromUrl, downloaded);
    }


    /**
     * Starts downloading a file, unless it is already in the cache.
     * @param fromUri The URL of the file.
     * @param overwrite If true, downloads the file even if it exists already.
     * @param autoplay If true, plays the file as soon as it is downloaded.
     * @return Returns true if the file is successfully queued for download, or it already exists. Note that it does not guarantee that the download
     * will succeed (e.g., a 404 might occur).
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay) {
        // Returns false for a null or empty URI, after onDestroy, or, further down, when there is
        // no connectivity.
        if (mCache!=null && fromUri != null && fromUri.length() > 0) {
            // The cache shortcut applies only when overwrite is false and the record says cached.
            // If the record says cached but the file is missing on disk, control falls through and
            // the file is downloaded again.
            if (!overwrite && mCache.isCached(fromUri)) {
                // Check if the file exists, and if not, download it
                final String filePath = mCache.getFilePath(fromUri);
                File destFile = new File(filePath);
                if (destFile.exists()) {
                    mCache.setStatus(fromUri, CacheState.READY);
                    // Broadcast as complete
                    Intent intent = new Intent();
                    // Clients get ALREADY_IN_CACHE rather than DOWNLOADED, with the same URI, path
                    // and autoplay extras, so they can play the file the same way either way.
                    intent.setAction("com.mivorio.dev137436.app448512.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev137436.app448512.extra.FROM_URI", fromUri);
                    intent.putExtra("com.mivorio.dev137436.app448512.extra.TO_PATH", filePath);
                    intent.putExtra("com.mivorio.dev137436.app448512.extra.AUTOPLAY", autoplay);
                    sendBroadcast(intent);
                    return true;
                }
            }
            // Without connectivity nothing is queued, the item's status is left as it was, and the
            // method returns false.
            if (ConnectivityUtils.isAvailable()) {
                // Mark as queued
                mCache.setStatus(fromUri, CacheState.QUEUED);
                // Create the cache directory if it does not exist
                File dir = new File(mCache.getCacheDirPath());
                // Creates any missing parent directories; when the directory already exists this
                // does nothing.
                dir.mkdirs();
                // A fresh path is generated and stored on the item before the intent is built, so
                // the TO_PATH extra read back from the cache is the path that this download writes
                // to.
                String filePath = mCache.createFilePath(fromUri);
                mCache.setFilePath(fromUri, filePath);
                // Start the download
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev137436.app448512.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev137436.app448512.extra.TO_PATH", mCache.getFilePath(fromUri));
                intent.putExtra("com.mivorio.dev137436.app448512.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev137436.app448512.extra.AUTOPLAY", autoplay);
                intent.putExtra("com.mivorio.dev137436.app448512.extra.OVERWRITE", overwrite);
                ArrayList<String> badTypes = new ArrayList<String>();
                badTypes.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev137436.app448512.extra.UNACCEPTABLE_MIME_TYPES", badTypes);
                // startService returns at once. True therefore only means queued, and the outcome
                // arrives later through FileDownloaderReceiver.
                startService(intent);
                return true;
            }
        }
        return false;
    }

    /**
     * Generic error broadcast with an empty FILE extra and no message. It is used for failed or
     * unmatched loader and saver results, and for downloader errors that carry no message.
     */
    final  void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app448512.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app448512.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * Called from the status listener set on the cache. The state travels as its enum name string,
     * together with the source URI under the FILE extra.
     */
    final void broadcastStatus(String fromUri, CacheState state) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app448512.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app448512.extra.STATUS", state.name());
        intent.putExtra("com.mivorio.dev137436.app448512.extra.FILE", fromUri);
        sendBroadcast(intent);
    }

    @Override
    public final boolean contains(String fromUri) {
        return (mCache!=null)?mCache.contains(fromUri):false;
    }

    @Override
    public final boolean isCached(String fromUri) {
        return (mCache!=null)?mCache.isCached(fromUri):false;
    }

    @Override
    public final CacheState getStatus(String fromUri) {
        return (mCache!=null)?mCache.getStatus(fromUri):CacheState.NONE;

    }

    @Override
    public final String getFilePath(String fromUri) {
        return (mCache!=null)?mCache.getFilePath(fromUri):"";

    }

    @Override
    public final String getFileLabel(String fromUrl) {
        return (mCache!=null)?mCache.getFileLabel(fromUrl):"";
    }

    @Override
    public final String createFilePath(String fromUrl) {
        return (mCache!=null)?mCache.createFilePath(fromUrl):"";
    }

    /**
     * Ignores null or empty names, a released cache, and a name that is already being saved. The
     * whole map is parcelled into the intent, so the saver works on a snapshot taken at this
     * moment. saving and savingFile are set before the service starts and are cleared only by the
     * saver receiver.
     */
    final void saveCache(String filename) {
        if (filename != null && filename.length()>0 && mCache!=null && !filename.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            intent.putExtra("com.mivorio.dev137436.app448512.extra.AUDIO_CACHE", (AudioCacheMap)mCache);
            intent.putExtra("com.mivorio.dev137436.app448512.extra.FILENAME", filename);
            saving = true;
            savingFile = filename;
            startService(intent);
        }
    }

    /**
     * Example: while "a.dat" is being saved, loadCache("a.dat") only stores it in pendingLoad and
     * returns. When the saver reports on "a.dat", the receiver clears savingFile and calls
     * loadCache("a.dat") again, which now gets past this check and starts the loader.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length()>0 && mCache!=null && !filename.equals(loadingFile)) {
            // A load of the file being saved waits for the save to end.
            if (saving && filename.equals(savingFile)) {
                pendingLoad = filename;
                return;
            }
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev137436.app448512.extra.FILENAME", filename);
            loading = true;
            loadingFile = filename;
            startService(intent);
            // Clears pendingLoad when this call is the held-back load being started now.
            if (filename.equals(pendingLoad))
                pendingLoad = "";
        }
    }

    /**
     * Deletes a file from the cache, updates status and notifies status listeners.
     * @param fromUri The URL of the file.
     */
    public final boolean deleteFile(String fromUri) {
        // Returns true whenever the item is cached, even when its path is empty or the file is
        // already gone. The outcome of a real deletion is reported later by broadcast, not by this
        // return value.
        if (mCache!=null && fromUri != null && fromUri.length() > 0 && mCache.isCached(fromUri)) {
            // Check that the file exists
            final String path = mCache.getFilePath(fromUri);
            if (path!=null && path.length()>0) {
                File destFile = new File(path);
                if (destFile.exists()) {
                    // Delete the file in a background thread
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {

                        @Override
                        public final void handle(boolean success) {
                            if (success) {
                                // The item stays in the cache after deletion, marked not
                                // downloaded with status READY. The DELETED broadcast carries both
                                // the URI and the removed path.
                                mCache.setDownloaded(fromUri, false);
                                mCache.setStatus(fromUri, CacheState.READY);
                                Intent intent = new Intent();
                                intent.setAction("com.mivorio.dev137436.app448512.AudioCache.broadcast.DELETED");
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.putExtra("com.mivorio.dev137436.app448512.extra.FROM_URI", fromUri);
                                intent.putExtra("com.mivorio.dev137436.app448512.extra.TO_PATH", path);
                                sendBroadcast(intent);
                            } else {
                                // The error text is a string resource formatted with the file
                                // path, and it is sent with the source URI under the FILE extra.
                                String errorMessage = getString(R.string.unable_to_delete_file, path);
                                Intent intent = new Intent();
                                intent.setAction("com.mivorio.dev137436.app448512.AudioCache.broadcast.ERROR");
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.putExtra("com.mivorio.dev137436.app448512.extra.ERROR_MESSAGE", errorMessage);
                                intent.putExtra("com.mivorio.dev137436.app448512.extra.FILE", fromUri);
                                sendBroadcast(intent);
                            }
                        }

                    });
                    task.execute(path);
                } else {
                    // The file is already missing, so the record is reset right away with no task
                    // and no DELETED broadcast.
                    mCache.setDownloaded(fromUri, false);
                    mCache.setStatus(fromUri, CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Shared by the loader and saver receivers; the broadcast names the affected cache file, not a
     * URI.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app448512.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app448512.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    /**
     * Receives the results of AudioCacheLoader.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }

        /**
         * Acts only on results whose file name matches loadingFile, so results for an earlier or
         * unrelated load are ignored. Every matching outcome clears loading and loadingFile, which
         * allows that name to be loaded again.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app448512.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app448512.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    loadedFile = filename;
                    // The received map replaces the current one outright. Entries or status
                    // changes made in memory before the load finished are not merged into it.
                    mCache = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev137436.app448512.extra.AUDIO_CACHE");
                    if (filename.equals(pendingLoad))
                        pendingLoad = "";
                    // The new map needs the same forwarding listener that onCreate set on the
                    // first map, or status changes would no longer be broadcast or passed to the
                    // external listener.
                    mCache.setListener(new StatusListener() {
                        @Override
                        public void onStatusChanged(String fromUri, CacheState state) {
                            broadcastStatus(fromUri, state);
                            if (listener!=null)
                                listener.onStatusChanged(fromUri, state);
                        }
                    });
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev137436.app448512.AudioCache.broadcast.LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev137436.app448512.extra.FILENAME", filename);
                    sendBroadcast(broadcast);
                    loading = false;
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev137436.app448512.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app448512.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loading = false;
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev137436.app448512.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app448512.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loading = false;
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Receives the results of AudioCacheSaver and starts a pending load afterwards.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }

        /**
         * On saved, cancelled or error for the file in savingFile, this broadcasts the result,
         * clears the save state and then starts any held-back load.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app448512.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app448512.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev137436.app448512.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev137436.app448512.extra.FILENAME", filename);
                    sendBroadcast(broadcast);
                    saving = false;
                    savingFile = "";
                    // The save state has to be cleared before this call. Otherwise loadCache would
                    // see the same file still being saved, store it in pendingLoad again, and the
                    // load would never start.
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        loadCache(pendingLoad);
                        // Reset even when loadCache declined the request, for instance because
                        // that name was already loading, so a stale value cannot fire after a
                        // later save.
                        pendingLoad = "";
                    }
                }
            } else if ("com.mivorio.dev137436.app448512.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app448512.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    saving = false;
                    savingFile = "";
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        loadCache(pendingLoad);
                        pendingLoad = "";
                    }
                }
            } else if ("com.mivorio.dev137436.app448512.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app448512.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    saving = false;
                    savingFile = "";
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        loadCache(pendingLoad);
                        pendingLoad = "";
                    }
                }
            }
        }
    }

    /**
     * Receives the progress and results of FileDownloader.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        /**
         * Every branch acts only on URIs the cache already contains, so broadcasts about downloads
         * this cache did not record are ignored. The DOWNLOADING check stands apart from the
         * else-if chain below, but the action strings differ, so at most one branch runs.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app448512.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // Notify receivers when a new file is downloading
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app448512.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && mCache.contains(fromUri)) {
                    final String filePath = intent.getStringExtra("com.mivorio.dev137436.app448512.extra.TO_PATH");
                    mCache.setStatus(fromUri, CacheState.DOWNLOADING);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev137436.app448512.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev137436.app448512.extra.FROM_URI", fromUri);
                    broadcast.putExtra("com.mivorio.dev137436.app448512.extra.TO_PATH", filePath);
                    sendBroadcast(broadcast);
                }
            }
            if ("com.mivorio.dev137436.app448512.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // Notify receivers when a new file has been downloaded
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app448512.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && mCache.contains(fromUri)) {
                    final String filePath = intent.getStringExtra("com.mivorio.dev137436.app448512.extra.TO_PATH");
                    // The downloaded flag is set before the status so anything reacting to the
                    // DOWNLOADED status already sees the item as downloaded.
                    mCache.setDownloaded(fromUri, true);
                    mCache.setStatus(fromUri, CacheState.DOWNLOADED);
                    // Check if the file should be played
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev137436.app448512.extra.AUTOPLAY", false);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev137436.app448512.AudioCache.broadcast.DOWNLOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev137436.app448512.extra.FROM_URI", fromUri);
                    broadcast.putExtra("com.mivorio.dev137436.app448512.extra.TO_PATH", filePath);
                    broadcast.putExtra("com.mivorio.dev137436.app448512.extra.AUTOPLAY", autoplay);
                    sendBroadcast(broadcast);
                }
            } else if ("com.mivorio.dev137436.app448512.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Update the status when a download has been cancelled
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app448512.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && mCache.contains(fromUri)) {
                    // A cancelled download only changes the item's status; this receiver sends no
                    // broadcast of its own.
                    mCache.setStatus(fromUri, CacheState.CANCELLED);
                }
            } else if ("com.mivorio.dev137436.app448512.FileDownloader.broadcast.ERROR".equals(action)) {
                // Mark the download as failed and broadcast the error
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app448512.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && mCache.contains(fromUri)) {
                    mCache.setStatus(fromUri, CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app448512.extra.ERROR_MESSAGE");
                    // A non-empty downloader message is forwarded with the URI. Otherwise the
                    // generic error is sent, and that one carries an empty FILE extra.
                    if (errorMessage!=null && errorMessage.length()>0) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev137436.app448512.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.mivorio.dev137436.app448512.extra.ERROR_MESSAGE", errorMessage);
                        broadcast.putExtra("com.mivorio.dev137436.app448512.extra.FILE", fromUri);
                        sendBroadcast(broadcast);
                    } else
                        broadcastError();
                }
            }
        }

    }

    /**
     * Each bind returns a LocalBinder around this service, so clients in the same process can call
     * its public methods directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioCacheService>(this);
    }

        /**
         * ConnectivityUtils is initialised here, before any startDownload can query it. The map is
         * replaced when it is missing or is the EMPTY instance, and then gets the listener that
         * broadcasts status changes and forwards them. Each receiver is created and registered
         * only when its field is null, and the matching save or load state is reset at that
         * moment.
         */
        @Override
    public void onCreate() {
        ConnectivityUtils.init(this);
        if (mCache==null || mCache == AudioCacheMap.EMPTY)
            mCache = new AudioCacheMap();
        mCache.setListener(new StatusListener() {
            @Override
            public void onStatusChanged(String fromUri, CacheState state) {
                broadcastStatus(fromUri, state);
                if (listener!=null)
                    listener.onStatusChanged(fromUri, state);
            }
        });
        // Register the downloader receiver
        if (downloaderReceiver==null) {
            IntentFilter downloaderBroadcastFilter = new IntentFilter("com.mivorio.dev137436.app448512.FileDownloader.broadcast.DOWNLOADED");
            downloaderBroadcastFilter.addAction("com.mivorio.dev137436.app448512.FileDownloader.broadcast.DOWNLOADING");
            downloaderBroadcastFilter.addAction("com.mivorio.dev137436.app448512.FileDownloader.broadcast.CANCELLED");
            downloaderBroadcastFilter.addAction("com.mivorio.dev137436.app448512.FileDownloader.broadcast.ERROR");
            downloaderBroadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                registerReceiver(downloaderReceiver, downloaderBroadcastFilter);
        }
        // Register the saver receiver
        if (saverReceiver==null) {
            IntentFilter saverBroadcastFilter = new IntentFilter("com.mivorio.dev137436.app448512.AudioCacheSaver.broadcast.SAVED");
            saverBroadcastFilter.addAction("com.mivorio.dev137436.app448512.AudioCacheSaver.broadcast.CANCELLED");
            saverBroadcastFilter.addAction("com.mivorio.dev137436.app448512.AudioCacheSaver.broadcast.ERROR");
            saverBroadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerReceiver(saverReceiver, saverBroadcastFilter);
                saving = false;
                savingFile = "";
            }
        }
        // Register the loader receiver
        if (loaderReceiver==null) {
            IntentFilter loaderBroadcastFilter = new IntentFilter("com.mivorio.dev137436.app448512.AudioCacheLoader.broadcast.LOADED");
            loaderBroadcastFilter.addAction("com.mivorio.dev137436.app448512.AudioCacheLoader.broadcast.CANCELLED");
            loaderBroadcastFilter.addAction("com.mivorio.dev137436.app448512.AudioCacheLoader.broadcast.ERROR");
            loaderBroadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerReceiver(loaderReceiver, loaderBroadcastFilter);
                loading = false;
                loadingFile = "";
            }
        }
    }

    /**
     * The receivers are unregistered first, so late results cannot change the map, and that also
     * clears savingFile. Because of that, the save of loadedFile below is not skipped as a repeat
     * of an earlier save. Its own result arrives after the saver receiver is gone, so nothing here
     * observes it.
     */
    @Override
    public void onDestroy() {
        // Unregister the downloader receiver
        if (downloaderReceiver!=null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        // Unregister the saver receiver
        if (saverReceiver!=null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }
        // Unregister the loader receiver
        if (loaderReceiver!=null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }
        // Save the cache to the file it was loaded from
        saveCache(loadedFile);
        // Detach the status listener from the cache
        if (mCache!=null)
            mCache.setListener(null);
        // From here on, the delegating methods return their defaults and startDownload,
        // deleteFile, saveCache and loadCache do nothing.
        mCache = null;
    }

    /**
     * SAVE_CACHE and LOAD_CACHE fall back to a fixed file name when none is given, so they read
     * and write the same file by default. START and SET_ITEM only make sure the service is
     * running. START_NOT_STICKY means the system does not recreate the service after killing it
     * unless start requests are still pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Check the intent action
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev137436.app448512.AudioCache.action.START")) {
            // Nothing to do
        } else if (action.equals("com.mivorio.dev137436.app448512.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev137436.app448512.extra.FILENAME");
            if (filename == null || filename.length()==0)
                filename = "com.mivorio.dev137436.app448512_cache.dat";
            saveCache(filename);
        } else if (action.equals("com.mivorio.dev137436.app448512.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev137436.app448512.extra.FILENAME");
            if (filename == null || filename.length()==0)
                filename = "com.mivorio.dev137436.app448512_cache.dat";
            loadCache(filename);
        } else if (action.equals("com.mivorio.dev137436.app448512.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if (action.equals("com.mivorio.dev137436.app448512.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev137436.app448512.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev137436.app448512.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev137436.app448512.extra.AUTOPLAY", false);
            startDownload(fromUri, overwrite, autoplay);
        } else if (action.equals("com.mivorio.dev137436.app448512.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev137436.app448512.extra.FROM_URI");
            deleteFile(fromUri);
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Have onRebind called when clients bind again
        return true;
    }
}
