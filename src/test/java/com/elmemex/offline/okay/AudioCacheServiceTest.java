/*
 * Drives AudioCacheService under Robolectric in two ways: by starting it with intents whose
 * actions use the ACTION prefix, and through the object a bound client gets. It checks the
 * broadcasts sent under the CACHE prefix and their extras under the EXTRA prefix. The tests cover
 * downloading from a local HTTP server, answering a repeat request from the cache, deleting,
 * cancelling a running download, saving and reloading cache files, merging one in, and writing a
 * download into another cache file. Each test gets a fresh Host, which listens for the seven
 * broadcasts and is closed afterwards.
 */
package com.elmemex.offline.okay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * These tests pass only while the three prefixes match the names the service and
     * FileDownloader use.
     */
    static final String ACTION = "com.elmemex.offline.okay.AudioCache.action.";
    static final String CACHE = "com.elmemex.offline.okay.AudioCache.broadcast.";
    static final String EXTRA = "com.elmemex.offline.okay.extra.";

    private Host host;

    @Before
    public void setUp() {
        host = new Host().listen(CACHE + "DOWNLOADED", CACHE + "ALREADY_IN_CACHE", CACHE + "DELETED", CACHE + "STATUS_CHANGE",
                CACHE + "SAVED", CACHE + "LOADED", CACHE + "ERROR");
    }

    @After
    public void tearDown() {
        host.close();
    }

    Intent request(String action, String key) {
        // Names the service class explicitly and passes the track URL as FROM_URI, which is the
        // key the cache files it under.
        return new Intent(ACTION + action, null, host.app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", key);
    }

    /**
     * A client's view of the service, through the binder that onBind returns.
     */
    @SuppressWarnings("unchecked")
    AudioCacheService bind() {
        // Calls onBind directly and unwraps the ServiceBinder, so a test uses the service as a
        // bound client would, without a ServiceConnection.
        return ((ServiceBinder<AudioCacheService>) host.service(AudioCacheService.class).get().onBind(new Intent())).getService();
    }

    @Test
    public void downloadsIntoTheCacheOnceAndDeletes() throws IOException {
        HttpServer server = Host.serve(200, "audio/mpeg", Host.BODY, "/song.mp3");
        String key = Host.url(server, "/song.mp3");
        AudioCacheService service = host.start(request("DOWNLOAD", key));
        String path = host.awaitBroadcast(CACHE + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        // The server stops once the file is in, so the second DOWNLOAD below can only be answered
        // from the cache.
        server.stop(0);

        // The file must sit in the cache directory and hold exactly the served bytes.
        assertEquals(new File(service.getCacheDirectory()), new File(path).getParentFile());
        assertArrayEquals(Host.BODY, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isCached(key));
        Intent status = host.find(CACHE + "STATUS_CHANGE");
        assertEquals(key, status.getStringExtra(EXTRA + "FILE"));
        // The STATUS_CHANGE found reports QUEUED, even though the item itself has since reached
        // DOWNLOADED.
        assertEquals("QUEUED", status.getStringExtra(EXTRA + "STATUS"));
        assertEquals(CacheItem.State.DOWNLOADED, service.getCacheItem(key).state);
        assertTrue(shadowOf(service).isForegroundStopped());

        // A repeat request for a cached key gets ALREADY_IN_CACHE with the same path and leaves
        // the service out of the foreground again.
        host.start(request("DOWNLOAD", key));
        assertEquals(path, host.awaitBroadcast(CACHE + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());

        host.start(request("DELETE", key));
        assertEquals(path, host.awaitBroadcast(CACHE + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(key));
    }

    @Test
    public void aDeletionThatEndsAfterTheServiceIsGoneIsStillReported() throws IOException {
        HttpServer server = Host.serve(200, "audio/mpeg", Host.BODY, "/late.mp3");
        String key = Host.url(server, "/late.mp3");
        AudioCacheService service = bind();
        assertTrue(service.download(key));
        String path = host.awaitBroadcast(CACHE + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        server.stop(0);

        assertTrue(service.deleteCachedFile(key));
        // The service is stopped before DELETED arrives, which shows the report does not depend on
        // the service still running.
        host.stop(AudioCacheService.class);
        assertEquals(path, host.awaitBroadcast(CACHE + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
    }

    @Test
    public void cancelDownloadEndsARunningDownloadCancelled() throws Exception {
        // The slow server holds its response until this latch is released, so the download stays
        // in DOWNLOADING.
        CountDownLatch release = new CountDownLatch(1);
        HttpServer server = Host.serveSlowly(release, "/long.mp3");
        String key = Host.url(server, "/long.mp3");
        AudioCacheService service = bind();
        assertTrue(service.download(key));
        NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        String fileName = new File(service.getCachedPath(key)).getName();
        // The download notification's text showing the cached file name is taken as the sign that
        // the download is running.
        host.await(() -> fileName.equals(
                shadowOf(shadowOf(notifications).getNotification(R.id.audio_download_notification)).getContentText()));
        assertEquals(CacheItem.State.DOWNLOADING, service.getCacheItem(key).state);

        service.cancelDownload(key);
        // Cancelling is awaited, because the state change happens off the test thread.
        host.await(() -> service.getCacheItem(key).state == CacheItem.State.CANCELLED);
        host.stop(FileDownloader.class);
        // Releasing the held response only after FileDownloader has stopped means nothing can
        // complete the cancelled download.
        release.countDown();
        server.stop(0);
        assertFalse(service.isCached(key));
    }

    @Test
    public void savesACacheFileAndLoadsItInANewService() {
        String key = "http://127.0.0.1/kept.mp3";
        AudioCacheService first = bind();
        first.setCurrentFile("saved.cache");
        first.setItemComplete(key, true);
        first.setItemState(key, CacheItem.State.DOWNLOADED);
        host.start(new Intent(ACTION + "SAVE_CACHE", null, host.app, AudioCacheService.class));
        assertEquals("saved.cache", host.awaitBroadcast(CACHE + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        host.stop(AudioCacheService.class);

        // A new process: no cache map is registered yet.
        AudioCacheService.registerCache("saved.cache", null);
        // Old broadcasts are cleared so the await below cannot match the LOADED or SAVED of
        // earlier steps.
        host.broadcasts.clear();
        AudioCacheService second = bind();
        // Setting the current file on a service with no registered map loads it and broadcasts
        // LOADED.
        second.setCurrentFile("saved.cache");
        assertEquals("saved.cache", host.awaitBroadcast(CACHE + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(second.isCached(key));
        assertEquals(CacheItem.State.DOWNLOADED, second.getCacheItem(key).state);

        // LOAD_CACHE with no name reads the current file again.
        host.broadcasts.clear();
        host.start(new Intent(ACTION + "LOAD_CACHE", null, host.app, AudioCacheService.class));
        assertEquals("saved.cache", host.awaitBroadcast(CACHE + "LOADED").getStringExtra(EXTRA + "FILENAME"));

        // Switching to another file saves the one in use, under its old name. The key is then
        // untracked, because the new file's map lacks it.
        second.setCurrentFile("next.cache");
        host.broadcasts.clear();
        assertEquals("saved.cache", host.awaitBroadcast(CACHE + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertFalse(second.isTracked(key));
    }

    @Test
    public void aChangeMadeWhileASaveRunsIsSavedAgain() {
        AudioCacheService service = bind();
        service.setCurrentFile("changing.cache");
        host.start(new Intent(ACTION + "SAVE_CACHE", null, host.app, AudioCacheService.class));
        // Moves the clock a millisecond, so the change made next is later than the save just
        // started.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        service.setItemState("http://127.0.0.1/changed.mp3", CacheItem.State.DOWNLOADED);
        host.awaitBroadcast(CACHE + "SAVED");

        host.broadcasts.clear();
        // With ONLY_IF_CHANGED, SAVED still arrives, which shows the change made during the first
        // save was not counted as saved.
        host.start(new Intent(ACTION + "SAVE_CACHE", null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertEquals("changing.cache", host.awaitBroadcast(CACHE + "SAVED").getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void loadAndMergeFoldsAnotherFileInAndDeletesIt() throws IOException {
        // Serializes a separate map holding one complete key into the app's files folder, where
        // loadAndMerge looks.
        AudioCacheMap other = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        other.setItemComplete("http://127.0.0.1/other.mp3", true);
        File file = host.app.getFileStreamPath("other.cache");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(other);
        }
        AudioCacheService service = bind();
        service.setItemComplete("http://127.0.0.1/own.mp3", true);
        service.loadAndMerge("other.cache");
        host.awaitBroadcast(CACHE + "LOADED");
        // The file's removal is awaited rather than checked at once, as the test does not tie it
        // to the LOADED broadcast.
        host.await(() -> !file.exists());
        assertTrue(service.isCached("http://127.0.0.1/other.mp3"));
        assertTrue(service.isCached("http://127.0.0.1/own.mp3"));
    }

    @Test
    public void aDownloadForAnotherCacheFileIsWrittenIntoThatFile() throws Exception {
        // Creating the service first lets it receive the local broadcast sent below.
        host.service(AudioCacheService.class);
        // Built like FileDownloader's DOWNLOADED broadcast, with extras naming a cache file other
        // than the current one.
        Intent downloaded = new Intent("com.elmemex.offline.okay.FileDownloader.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA + "FROM_URI", "http://127.0.0.1/elsewhere.mp3")
                .putExtra(EXTRA + "TO_PATH", "/cache/elsewhere.mp3")
                .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "elsewhere.cache");
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(downloaded);
        assertEquals("/cache/elsewhere.mp3", host.awaitBroadcast(CACHE + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));

        // The download must be written into elsewhere.cache and that cache registered, not only
        // re-broadcast.
        AudioCacheMap written = AudioCacheLoader.read(host.app.getFileStreamPath("elsewhere.cache"));
        assertTrue(written.isCached("http://127.0.0.1/elsewhere.mp3"));
        assertEquals("/cache/elsewhere.mp3", written.getCachedPath("http://127.0.0.1/elsewhere.mp3"));
        assertNotNull(AudioCacheService.findCache("elsewhere.cache"));
    }
}
