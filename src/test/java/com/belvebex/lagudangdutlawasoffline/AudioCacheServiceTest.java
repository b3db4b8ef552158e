/*
 * Drives AudioCacheService under Robolectric against a local HttpServer that serves a fixed
 * 100000-byte body. Download commands start FileDownloader, which writes the body to a cache file,
 * while AudioCacheLoader and AudioCacheSaver read and write the cache map file named by CACHE. The
 * run helper takes the next service intent recorded by the shadow application, checks its class,
 * handles it on the test thread and idles the main looper. Tests that need a download to stay
 * under way use a "/slow" path, whose response stops after 1000 bytes until the release latch
 * opens.
 */
package com.belvebex.lagudangdutlawasoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import com.belvebex.lagudangdutlawasoffline.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix joined to the action and extra names below.
     */
    private static final String P = "com.belvebex.lagudangdutlawasoffline.";
    /**
     * Name of the cache map file; a later test reads it back from app-private storage through
     * getFileStreamPath.
     */
    private static final String CACHE = "audio_cache.dat";

    @Rule public TemporaryFolder storage = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled in setUp from a Random seeded with 1, so every run serves the same bytes and the
     * downloaded file can be compared byte for byte.
     */
    private final byte[] body = new byte[100_000];
    /**
     * Opened by a test or by tearDown; until then a "/slow" handler waits for up to 10 seconds
     * before sending the rest of the body.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        // External storage is pointed at the temporary folder and reported as mounted, so anything
        // written there goes under a folder JUnit deletes after each test.
        ShadowEnvironment.setExternalStorageDirectory(storage.getRoot().toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheService.registerCache(CACHE, null);
        new Random(1).nextBytes(body);
        // Port 0 lets the system pick a free port; base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // A response length of -1 sends a 404 with no body, which is the refused-download
            // case.
            if (path.startsWith("/missing")) {
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
            }
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The full length is announced first and the first 1000 bytes are flushed, so the
            // client has data before a "/slow" handler starts to wait.
            ex.sendResponseHeaders(200, body.length);
            OutputStream out = ex.getResponseBody();
            out.write(body, 0, 1000);
            out.flush();
            try {
                if (path.startsWith("/slow")) release.await(10, TimeUnit.SECONDS);
                out.write(body, 1000, body.length - 1000);
            } catch (Exception ignored) {
                // the client went away after cancelling
            }
            ex.close();
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // The latch is opened before the server stops, so a handler still waiting on a "/slow"
        // request can finish.
        release.countDown();
        server.stop(0);
    }

    @Test
    public void downloadAutoplaysSurvivesRestartAndDeletes() throws Exception {
        String url = base + "/song.mp3";
        ServiceController<AudioCacheService> first = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService acs = first.get();
        acs.setCurrentCache(CACHE); // as a screen does once bound
        run(AudioCacheLoader.class); // nothing saved yet
        // The PLAY intent is passed as AUTOPLAY_INTENT with AUTOPLAY true; the test expects it to
        // be started once the download ends.
        PendingIntent play = PendingIntent.getService(app, 1,
                new Intent(P + "audio.action.PLAY").setClassName(app, P + "AudioService"), PendingIntent.FLAG_IMMUTABLE);
        acs.onStartCommand(command("DOWNLOAD", url).putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", play), 0, 1);
        // run handles the FileDownloader intent synchronously, so the whole body has been fetched
        // when it returns.
        run(FileDownloader.class);

        CacheItem item = acs.getCacheItem(url);
        assertEquals(CacheStatus.DOWNLOADED, item.status);
        assertTrue(item.cached);
        File file = new File(acs.getCacheFilePath(item.fileName));
        // The file named by the item must be the same file that getCachePath gives for the URL.
        assertEquals(new File(acs.getCachePath(url)), file);
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        assertEquals(P + "audio.action.PLAY", shadowOf(app).getNextStartedService().getAction());
        run(AudioCacheSaver.class); // the last download ended: the cache is saved
        first.destroy();

        // Registering again before building a second service means the downloaded state can only
        // come from the saved file.
        AudioCacheService.registerCache(CACHE, null); // as in a new process
        AudioCacheService again = Robolectric.buildService(AudioCacheService.class).create().get();
        again.setCurrentCache(CACHE);
        run(AudioCacheLoader.class);
        assertTrue(again.isItemDownloaded(url));
        assertEquals(file.getPath(), again.getCachePath(url));
        again.onStartCommand(command("DOWNLOAD", url), 0, 2); // already in the cache
        // For a URL that is already cached, no service start and no foreground notification are
        // expected.
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(again).getLastForegroundNotification());

        again.onStartCommand(command("DELETE", url), 0, 3);
        // DELETE is checked by polling rather than by run; the item must then stop counting as
        // downloaded and its file must be gone.
        await(() -> !again.isItemDownloaded(url));
        assertFalse(file.exists());
        // After a delete the item remains known to the service, with status READY.
        assertEquals(CacheStatus.READY, again.getCacheItem(url).status);
    }

    @Test
    public void mergedScreenCacheIsSavedAsItsOldFileGoes() throws Exception {
        String url = base + "/old.mp3";
        // An old per-screen map that marks the URL downloaded at "old.mp3" is written under its
        // own file name in app-private storage.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setPath(url, "old.mp3");
        old.setDownloaded(url, true);
        try (OutputStream out = app.openFileOutput("Audio460385_cache.dat", 0)) {
            out.write(old.toJson().getBytes("UTF-8"));
        }
        AudioCacheService acs = Robolectric.buildService(AudioCacheService.class).create().get();
        acs.setCurrentCache(CACHE); // as a screen does once bound
        run(AudioCacheLoader.class);
        // The merge is expected to start a further AudioCacheLoader and then a saver, because next
        // fails unless those classes were started; the assertion reads the CACHE file itself and
        // expects the old entry in it.
        acs.mergeAndDeleteCache("Audio460385_cache.dat");
        run(AudioCacheLoader.class);
        run(AudioCacheSaver.class);
        assertTrue(AudioCacheMap.fromJson(new String(Files.readAllBytes(app.getFileStreamPath(CACHE).toPath()), "UTF-8")).isDownloaded(url));
    }

    @Test
    public void downloadAndPlayOfADownloadUnderWayPlaysWhenItEnds() throws Exception {
        AudioCacheService acs = Robolectric.buildService(AudioCacheService.class).create().get();
        String url = base + "/slow.mp3";
        acs.onStartCommand(command("DOWNLOAD", url), 0, 1);
        // Started through onStartCommand rather than run, so the intent is handled on the
        // IntentService worker thread and the test thread stays free while the "/slow" response
        // blocks.
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
        downloader.onStartCommand(next(FileDownloader.class), 0, 1); // runs on its worker thread
        await(() -> acs.getCacheItem(url).status == CacheStatus.DOWNLOADING);
        // A second request for the same URL, carrying a PLAY PendingIntent, arrives while the
        // first download is held at 1000 bytes; PLAY is expected only after the status reaches
        // DOWNLOADED.
        acs.downloadAudio(url, false, true, PendingIntent.getService(app, 1,
                new Intent(P + "audio.action.PLAY").setClassName(app, P + "AudioService"), PendingIntent.FLAG_IMMUTABLE));
        release.countDown();
        await(() -> acs.getCacheItem(url).status == CacheStatus.DOWNLOADED);
        assertEquals(P + "audio.action.PLAY", shadowOf(app).getNextStartedService().getAction());
        // Stops the downloader's worker thread started above.
        downloader.onDestroy();
    }

    @Test
    public void refusedDownloadEndsAsErrorWithNothingLeft() {
        AudioCacheService acs = Robolectric.buildService(AudioCacheService.class).create().get();
        String url = base + "/missing.mp3";
        acs.onStartCommand(command("DOWNLOAD", url), 0, 1);
        run(FileDownloader.class);
        assertEquals(CacheStatus.ERROR, acs.getCacheItem(url).status);
        // The cache folder must be empty after a 404, with no partial file left behind.
        assertEquals(0, new File(acs.getCachePath(url)).getParentFile().list().length);
    }

    @Test
    public void cancelledDownloadEndsAsCancelledWithNothingLeft() throws Exception {
        AudioCacheService acs = Robolectric.buildService(AudioCacheService.class).create().get();
        String url = base + "/slow.mp3";
        acs.onStartCommand(command("DOWNLOAD", url), 0, 1);
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
        downloader.onStartCommand(next(FileDownloader.class), 0, 1); // runs on its worker thread
        await(() -> acs.getCacheItem(url).status == CacheStatus.DOWNLOADING);
        // The cancel is expected to start FileDownloader again; next fails otherwise, and its
        // intent is handed to the downloader that is still running.
        acs.cancelDownload(url);
        downloader.onStartCommand(next(FileDownloader.class), 0, 2);
        // Releasing after the cancel lets the handler write the rest of the body; its catch
        // absorbs the failure if the client has already gone.
        release.countDown();
        await(() -> acs.getCacheItem(url).status == CacheStatus.CANCELLED);
        assertEquals(0, new File(acs.getCachePath(url)).getParentFile().list().length);
        downloader.onDestroy();
    }

    /**
     * Explicit intent to AudioCacheService with the action "AudioCache.action.<action>" under the
     * package prefix and the URL in FROM_URI.
     */
    private Intent command(String action, String url) {
        return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", url);
    }

    /**
     * Takes the next recorded service start and fails with "<name> not started" if there is none
     * or if it targets another class.
     */
    private Intent next(Class<?> type) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull(type.getSimpleName() + " not started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Builds the IntentService with the intent, handles it on the test thread, then idles the main
     * looper so work posted there runs before the asserts.
     */
    private void run(Class<? extends IntentService> type) {
        Robolectric.buildIntentService(type, next(type)).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Up to 500 checks 10 ms apart, about 5 seconds, idling the main looper between checks; the
     * final assert fails if the condition never held.
     */
    private void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
