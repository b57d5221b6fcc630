/*
 * Drives AudioCacheService and the IntentServices it starts under Robolectric, against a local
 * StationServer on port 18088 that each test starts and stops. The platform does not run the
 * started work here. Instead the tests pop each started intent and run it inline, idling the main
 * looper so posted broadcasts arrive. They then check cache state, files on disk and broadcast
 * intents; AsyncTasks run inline too, so their results land before the next step.
 */
package com.mivorio.dev137436.app448512;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;

import com.mivorio.dev137436.app448512.CacheItem.CacheState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix of the action, broadcast and extra names that the tests build by hand.
     */
    private static final String P = "com.mivorio.dev137436.app448512.";
    private static final String TRACK = "http://localhost:18088/track.mp3";
    private static final String LIVE = "http://localhost:18088/live";
    private StationServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = new StationServer(18088);
        server.start();
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTask background work runs on the calling thread, so no test waits on a task's own
        // thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private AudioCacheService newCache() {
        // Only onCreate runs; tests then call onStartCommand directly with their own start ids.
        return Robolectric.buildService(AudioCacheService.class).create().get();
    }

    private static Intent action(String action, String uri) {
        return new Intent(P + "AudioCache.action." + action).putExtra(P + "extra.FROM_URI", uri);
    }

    /** Runs the service that the app last started, as the platform would. */
    private void runStarted(Class<? extends android.app.IntentService> type) {
        // Pops the oldest started intent; if the wrong service is at the head, the test fails here
        // instead of running it.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // handleIntent runs onHandleIntent synchronously on the test thread.
        Robolectric.buildIntentService(type, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if (action.equals(intent.getAction())) found.add(intent);
        return found;
    }

    /**
     * Polls up to 500 times with 20 ms sleeps, about ten seconds, idling the main looper each
     * round so broadcasts sent from a worker thread get delivered; the final assert fails the test
     * if the condition never held.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle(); // deliver what the last broadcasts carry
        assertTrue(condition.call());
    }

    @Test
    public void downloadsIntoTheCacheOnceWithProgress() throws Exception {
        AudioCacheService cache = newCache();
        cache.onStartCommand(action("DOWNLOAD", TRACK), 0, 1);
        // Starting only queues the download; the state stays QUEUED until the FileDownloader
        // intent is run.
        assertEquals(CacheState.QUEUED, cache.getStatus(TRACK));
        runStarted(FileDownloader.class);

        File file = new File(cache.getFilePath(TRACK));
        assertTrue(file.exists());
        assertEquals(new File(cache.getCacheDirPath()), file.getParentFile());
        assertTrue(cache.isCached(TRACK));
        assertEquals(CacheState.DOWNLOADED, cache.getStatus(TRACK));
        assertEquals(1, broadcasts(P + "AudioCache.broadcast.DOWNLOADING").size());
        assertEquals(file.getPath(), broadcasts(P + "AudioCache.broadcast.DOWNLOADED").get(0).getStringExtra(P + "extra.TO_PATH"));
        List<Intent> progress = broadcasts(FileDownloader.BROADCAST_PROGRESS);
        Intent last = progress.get(progress.size() - 1);
        // The last progress broadcast reports the full size as both bytes done and total, so a
        // progress bar ends at 100%.
        assertEquals(file.length(), last.getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, -1));
        assertEquals(file.length(), last.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, -1));

        // A second request finds the file and starts no download.
        cache.onStartCommand(action("DOWNLOAD", TRACK), 0, 2);
        assertEquals(1, broadcasts(P + "AudioCache.broadcast.ALREADY_IN_CACHE").size());
        assertEquals(null, shadowOf(app).getNextStartedService());

        // With overwrite, the file on disk is fetched again.
        long size = file.length();
        // Shrinking the file to one byte makes the re-download visible: only a real fetch restores
        // the original size.
        Files.write(file.toPath(), new byte[] {1});
        cache.onStartCommand(action("DOWNLOAD", TRACK).putExtra(P + "extra.OVERWRITE", true), 0, 3);
        runStarted(FileDownloader.class);
        assertEquals(size, file.length());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        AudioCacheService cache = newCache();
        cache.onStartCommand(action("DOWNLOAD", LIVE), 0, 1);
        Intent intent = shadowOf(app).getNextStartedService();
        // Starting the service queues the download on the IntentService's own worker thread, so
        // this test thread stays free to send the cancel while LIVE is still transferring.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1);
        await(() -> broadcasts(FileDownloader.BROADCAST_PROGRESS).size() > 0);
        assertEquals(CacheState.DOWNLOADING, cache.getStatus(LIVE));

        Intent cancel = new Intent(P + "FileDownloader.action.CANCEL").putExtra(P + "extra.FROM_URI", LIVE);
        downloader.get().onStartCommand(cancel, 0, 2);
        // The cancel takes effect inside onStartCommand, before any worker runs, and makes the
        // downloader stop itself.
        assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
        downloader.destroy();
        // The cache state and the partial file are checked only once two CANCELLED broadcasts have
        // arrived.
        await(() -> broadcasts(FileDownloader.BROADCAST_CANCELLED).size() == 2);
        assertEquals(CacheState.CANCELLED, cache.getStatus(LIVE));
        assertFalse(cache.isCached(LIVE));
        assertFalse(new File(cache.getFilePath(LIVE)).exists());
        assertTrue(broadcasts(FileDownloader.BROADCAST_DOWNLOADED).isEmpty());

        // The cancel request, queued for the worker as every start is, is no download there.
        Robolectric.buildIntentService(FileDownloader.class, cancel).create().handleIntent();
        assertTrue(broadcasts(FileDownloader.BROADCAST_ERROR).isEmpty());
    }

    @Test
    public void deleteRemovesTheFile() {
        AudioCacheService cache = newCache();
        cache.onStartCommand(action("DOWNLOAD", TRACK), 0, 1);
        runStarted(FileDownloader.class);
        File file = new File(cache.getFilePath(TRACK));

        cache.onStartCommand(action("DELETE", TRACK), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
        assertFalse(cache.isCached(TRACK));
        // Deleting returns the entry to READY rather than dropping it.
        assertEquals(CacheState.READY, cache.getStatus(TRACK));
        assertEquals(file.getPath(), broadcasts(P + "AudioCache.broadcast.DELETED").get(0).getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void savedCacheLoadsIntoANewService() {
        AudioCacheService cache = newCache();
        // The path need not exist: the loaded cache below still reports the entry as cached, so
        // loading keeps saved entries without checking their files.
        cache.setFilePath(TRACK, "/music/track.mp3");
        cache.setDownloaded(TRACK, true);
        cache.setStatus(TRACK, CacheState.PAUSED);
        cache.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.FILENAME", "test_cache.dat"), 0, 1);
        runStarted(AudioCacheSaver.class);
        assertEquals(1, broadcasts(P + "AudioCache.broadcast.SAVED").size());

        AudioCacheService loaded = newCache();
        loaded.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(P + "extra.FILENAME", "test_cache.dat"), 0, 1);
        runStarted(AudioCacheLoader.class);
        assertEquals("test_cache.dat", loaded.loadedFile);
        assertTrue(loaded.isCached(TRACK));
        assertEquals("/music/track.mp3", loaded.getFilePath(TRACK));
        assertEquals(CacheState.PAUSED, loaded.getStatus(TRACK));
        // Only entries set before saving come back; LIVE was never added.
        assertFalse(loaded.contains(LIVE));

        // A cache file that does not exist yet loads as an empty cache, which is saved to it later.
        loaded.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(P + "extra.FILENAME", "new_cache.dat"), 0, 2);
        runStarted(AudioCacheLoader.class);
        assertEquals("new_cache.dat", loaded.loadedFile);
        assertFalse(loaded.contains(TRACK));
    }

    @Test
    public void htmlAnswerIsRefused() {
        AudioCacheService cache = newCache();
        // The status page answers with HTML, which the downloader must refuse by its content type.
        String page = "http://localhost:18088/7.html";
        cache.onStartCommand(action("DOWNLOAD", page), 0, 1);
        runStarted(FileDownloader.class);

        assertEquals("Unacceptable content-type.", broadcasts(FileDownloader.BROADCAST_ERROR).get(0).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
        assertTrue(broadcasts(FileDownloader.BROADCAST_DOWNLOADED).isEmpty());
        assertEquals(CacheState.ERROR, cache.getStatus(page));
        assertFalse(cache.isCached(page));
        assertFalse(new File(cache.getFilePath(page)).exists());
    }

    @Test
    public void radioPageSyncsTheCacheWithTheFiles() throws Exception {
        // An active, connected Wi-Fi network is reported to anything that asks the
        // ConnectivityManager while the page starts.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        final AudioCacheService[] bound = new AudioCacheService[1];
        // Binding, rather than newCache, creates the service instance that the page reaches too,
        // so the entries set below are the ones it syncs.
        app.bindService(new Intent(app, AudioCacheService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                bound[0] = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Idling delivers onServiceConnected, which fills bound[0].
        shadowOf(Looper.getMainLooper()).idle();
        AudioCacheService cache = bound[0];
        // The track's file is gone and its download is queued; the live stream's file is there.
        cache.setFilePath(TRACK, new File(cache.getCacheDirPath(), "gone.mp3").getPath());
        cache.setDownloaded(TRACK, true);
        cache.setStatus(TRACK, CacheState.QUEUED);
        // The kept file is created empty in the app's files folder, outside the cache folder; its
        // existence alone is what keeps LIVE cached.
        File kept = new File(app.getFilesDir(), "kept.mp3");
        assertTrue(kept.createNewFile());
        cache.setFilePath(LIVE, kept.getPath());
        cache.setDownloaded(LIVE, true);
        cache.setStatus(LIVE, CacheState.QUEUED);

        // setup runs the activity through create, start and resume, which starts the playlist
        // manager.
        Robolectric.buildActivity(Radio88684.class).setup();
        // The page loads its playlist through the playlist manager; run what it starts.
        Set<String> downloads = new HashSet<>();
        String cacheFile = null;
        // Drains the started-service queue, idling the main looper after each intent so services
        // started by the work just run join the queue.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
            String name = intent.getComponent().getClassName();
            // Only the playlist manager is run; downloads and the cache load are merely recorded,
            // so the test sees what was requested without any transfers.
            if (name.equals(Radio88684_PlaylistManager.class.getName()))
                Robolectric.buildIntentService(Radio88684_PlaylistManager.class, intent).create().handleIntent();
            else if (name.equals(FileDownloader.class.getName()))
                downloads.add(intent.getStringExtra(P + "extra.FROM_URI"));
            else if (name.equals(AudioCacheLoader.class.getName()))
                cacheFile = intent.getStringExtra(P + "extra.FILENAME");
        }

        assertEquals(Radio88684.PLAYLIST_CACHE_FILE, cacheFile); // the bound cache loads the page's file
        // The sync drops the cached flag of the entry whose file is missing and asks to download
        // only that one; LIVE keeps its flag because its file exists.
        assertFalse(cache.isCached(TRACK));
        assertTrue(cache.isCached(LIVE));
        assertEquals(Collections.singleton(TRACK), downloads);
    }
}
