/*
 * Drives the FileDownloader service through Host. Each test builds a start intent carrying a
 * source URI and a target path, has Host start the service and pump the main looper, and then
 * checks the broadcasts the service sends, in order, along with the file left on disk. Local HTTP
 * servers from Host supply a success, a refusal, a wrong content type and a deliberately stalled
 * body. setUp registers for the five broadcast actions before any download starts, and tearDown
 * closes Host so its receiver and service instances end with the test.
 */
package com.elmemex.offline.okay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Each broadcast action the tests listen for is this prefix followed by a suffix such as
     * DOWNLOADED or ERROR.
     */
    static final String BROADCAST = "com.elmemex.offline.okay.FileDownloader.broadcast.";
    static final String EXTRA = "com.elmemex.offline.okay.extra.";

    private Host host;
    private File target;

    @Before
    public void setUp() {
        host = new Host().listen(BROADCAST + "DOWNLOADING", BROADCAST + "PROGRESS", BROADCAST + "DOWNLOADED",
                BROADCAST + "ERROR", BROADCAST + "CANCELLED");
        // Every test writes to this one cache file. The folder case relies on it: the URI path
        // /track.mp3 under the cache folder resolves to this same path.
        target = new File(host.app.getCacheDir(), "track.mp3");
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Builds a fresh intent on each call, so later putExtra calls can replace TO_PATH or add
     * extras without changing other requests.
     */
    Intent download(String uri) {
        return new Intent(host.app, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", uri)
                .putExtra(EXTRA + "TO_PATH", target.getPath());
    }

    @Test
    public void downloadsAUriToAPath() throws IOException {
        HttpServer server = Host.serve(200, "audio/mpeg", Host.BODY, "/track.mp3");
        String uri = Host.url(server, "/track.mp3");
        host.start(download(uri));
        Intent downloaded = host.awaitBroadcast(BROADCAST + "DOWNLOADED");

        assertEquals(BROADCAST + "DOWNLOADING", host.broadcasts.get(0).getAction());
        Intent progress = host.find(BROADCAST + "PROGRESS");
        // find returns the first PROGRESS broadcast. With the 14-byte BODY, both totals equal 14
        // only if that first report already covers the whole body.
        assertEquals(Host.BODY.length, progress.getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        assertEquals(Host.BODY.length, progress.getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        assertEquals(uri, downloaded.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(target.getPath(), downloaded.getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(Host.BODY, Files.readAllBytes(target.toPath()));

        // A folder as the target takes its file name from the URI.
        host.broadcasts.clear();
        host.start(download(uri).putExtra(EXTRA + "TO_PATH", target.getParent()));
        // With TO_PATH set to the cache folder and the URI ending in /track.mp3, the reported path
        // must be cache/track.mp3, which equals target.
        assertEquals(target.getPath(), host.awaitBroadcast(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        // stop(0) shuts the server down without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void reportsRefusedDownloadsAsErrorsAndLeavesNoFile() throws IOException {
        HttpServer server = Host.serve(404, "text/plain", Host.BODY, "/missing.mp3");
        host.start(download(Host.url(server, "/missing.mp3")));
        // The error message must contain the status code 404, and no target file may be left
        // behind.
        assertTrue(host.awaitBroadcast(BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        server.stop(0);
        assertFalse(target.exists());

        host.broadcasts.clear();
        server = Host.serve(200, "text/html; charset=utf-8", Host.BODY, "/page.mp3");
        // The server answers 200, but its Content-Type carries a charset parameter. The test still
        // expects it to match the listed text/html and be refused.
        host.start(download(Host.url(server, "/page.mp3"))
                .putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Collections.singletonList("text/html"))));
        assertTrue(host.awaitBroadcast(BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        server.stop(0);
        assertFalse(target.exists());

        host.broadcasts.clear();
        // A null FROM_URI must be answered with the app's error_invalid_parameters string as the
        // message.
        host.start(download(null));
        assertEquals(host.app.getString(R.string.error_invalid_parameters),
                host.awaitBroadcast(BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void withoutOverwriteKeepsTheFileThatIsThere() throws IOException {
        Files.write(target.toPath(), "old".getBytes());
        // No server listens in this test. With OVERWRITE false and a file already at the target,
        // the service must still report DOWNLOADED, send no DOWNLOADING, and leave the bytes "old"
        // in place.
        host.start(download("http://127.0.0.1:9/unused.mp3").putExtra(EXTRA + "OVERWRITE", false));
        host.awaitBroadcast(BROADCAST + "DOWNLOADED");
        assertNull(host.find(BROADCAST + "DOWNLOADING"));
        assertArrayEquals("old".getBytes(), Files.readAllBytes(target.toPath()));
    }

    @Test
    public void cancelStopsTheRunningDownloadUnlessItIsOlder() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // serveSlowly sends half the body and then blocks until release counts down, so the
        // download is still running when the cancels arrive.
        HttpServer server = Host.serveSlowly(release, "/slow.mp3");
        String uri = Host.url(server, "/slow.mp3");
        host.start(download(uri).putExtra(EXTRA + "TIMESTAMP", 2000L));
        // Waiting for the first PROGRESS makes sure the download is under way before any cancel is
        // sent.
        host.awaitBroadcast(BROADCAST + "PROGRESS");

        Intent cancel = new Intent("com.elmemex.offline.okay.FileDownloader.action.CANCEL", null, host.app, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", uri);
        // A cancel stamped 1000 is older than the download's 2000, so no CANCELLED broadcast may
        // appear for it.
        host.start(new Intent(cancel).putExtra(EXTRA + "TIMESTAMP", 1000L));
        assertNull(host.find(BROADCAST + "CANCELLED"));

        // A cancel stamped 3000 is newer than 2000, so this one has to take effect.
        host.start(new Intent(cancel).putExtra(EXTRA + "TIMESTAMP", 3000L));
        // The service instance is destroyed before the server sends the rest of the body. The
        // download therefore has to end by the cancel and not by completing.
        host.stop(FileDownloader.class);
        release.countDown();
        // Pumps the looper and started services until exactly two CANCELLED broadcasts have
        // arrived, and fails after ten seconds.
        host.await(() -> host.broadcasts.stream().filter(b -> b.getAction().equals(BROADCAST + "CANCELLED")).count() == 2);
        server.stop(0);
        // After the cancel, no DOWNLOADED broadcast and no partial target file may remain.
        assertNull(host.find(BROADCAST + "DOWNLOADED"));
        assertFalse(target.exists());
    }
}
