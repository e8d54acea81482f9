/*
 * Drives the download path end to end against a local HTTP server bound to a free port. Each test
 * sends DOWNLOAD commands to a bound AudioCacheService, and Host.startNext starts the
 * FileDownloader or AudioCacheUpdater services the code asked for. A Host.Recorder collects the
 * AudioCache broadcasts, and Host.await idles the main looper until their count reaches what the
 * test expects, which is why every assertion follows an await. Each test begins with reset static
 * state and a new server, and hits counts the requests per path so a test can tell whether a file
 * was fetched again.
 */
package com.torbelio.poussi;

import static com.torbelio.poussi.AudioCacheServiceTest.EXTRA;
import static com.torbelio.poussi.AudioCacheServiceTest.bindCacheService;
import static com.torbelio.poussi.AudioCacheServiceTest.cacheAction;
import static com.torbelio.poussi.Host.await;
import static com.torbelio.poussi.Host.command;
import static com.torbelio.poussi.Host.noneStarted;
import static com.torbelio.poussi.Host.startNext;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Requests per URL path, updated from the server's own threads, hence the concurrent map. A
     * missing key means the path was never requested.
     */
    final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
    /**
     * Two bodies of different lengths and patterns, so a mix-up between a.mp3 and b.mp3 fails the
     * byte comparison. The 200,000 bytes also give a progress maximum the first test looks for.
     */
    final byte[] songA = bytes(200_000, 7);
    final byte[] songB = bytes(50_000, 13);
    HttpServer server;
    Host.Recorder relayed;

    /**
     * Fills a repeatable pattern in which byte i is i*seed truncated to eight bits. For example,
     * seed 7 gives 0, 7, 14, … and i=37 gives 259, stored as 3.
     */
    static byte[] bytes(int length, int seed) {
        byte[] b = new byte[length];
        for (int i = 0; i < length; i++) b[i] = (byte) (i * seed);
        return b;
    }

    @Before
    public void setUp() throws IOException {
        // Static state is cleared before the recorder registers with LocalBroadcastManager;
        // registering first would attach it to an instance that newProcess then drops.
        Host.newProcess();
        relayed = new Host.Recorder("com.torbelio.poussi.AudioCache.broadcast.",
                "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR");
        // Port 0 lets the system choose a free port, which uri() reads back. Backlog 0 takes the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Routes by path: missing.mp3 answers 404 with no body, slow.mp3 streams slowly, page.mp3
        // is labelled text/html, b.mp3 returns songB, and any other path returns songA as
        // audio/mpeg.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            hits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
            byte[] body = path.equals("/b.mp3") ? songB : songA;
            exchange.getResponseHeaders().set("Content-Type", path.equals("/page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.equals("/missing.mp3")) {
                    exchange.sendResponseHeaders(404, -1);
                } else if (path.equals("/slow.mp3")) {
                    // Sends 500 chunks of 1000 bytes with 20 ms pauses, roughly ten seconds of
                    // streaming, so the download is still running when the cancel test acts.
                    exchange.sendResponseHeaders(200, 1_000_000);
                    for (int i = 0; i < 500; i++) {
                        out.write(body, 0, 1000);
                        out.flush();
                        Thread.sleep(20);
                    }
                } else {
                    exchange.sendResponseHeaders(200, body.length);
                    out.write(body);
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Delay 0 closes the server at once, so the port and handler threads do not outlive the
        // test.
        server.stop(0);
    }

    String uri(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /**
     * Builds the cache service's DOWNLOAD command with the source URI as an extra; callers chain
     * further extras such as AUTOPLAY or OVERWRITE.
     */
    Intent download(String name) {
        return cacheAction("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri(name));
    }

    @Test
    public void downloadsTwoUrisIntoTheCacheWithProgressAndAutoplay() throws IOException {
        AudioCacheService service = bindCacheService();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Integer> progressShown = new ArrayList<>();
        // This recorder, on each PROGRESS broadcast, reads the download notification as shown at
        // that moment and keeps its progress maximum. The test can then check that a maximum equal
        // to the song's length was displayed.
        new Host.Recorder("com.torbelio.poussi.FileDownloader.broadcast.", "PROGRESS") {
            @Override
            public void onReceive(Context context, Intent intent) {
                Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
                progressShown.add(shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            }
        };
        // An immutable broadcast PendingIntent with an action used only here; counting broadcasts
        // of that action afterwards shows whether autoplay fired and how often.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);

        // Both commands are queued before any downloader runs, and each startNext then starts one
        // requested FileDownloader in the order the requests were made.
        command(service, download("a.mp3").putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        command(service, download("b.mp3"));
        startNext(FileDownloader.class);
        startNext(FileDownloader.class);
        await(() -> relayed.count("DOWNLOADED") == 2);

        assertEquals(2, relayed.count("DOWNLOADING"));
        assertArrayEquals(songA, Files.readAllBytes(new File(service.getFilePath(uri("a.mp3"))).toPath()));
        assertArrayEquals(songB, Files.readAllBytes(new File(service.getFilePath(uri("b.mp3"))).toPath()));
        assertEquals(new File(service.getCacheFolder(), "b.mp3").getPath(), service.getFilePath(uri("b.mp3")));
        assertTrue(service.isCached(uri("a.mp3")));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(uri("b.mp3")).status);
        assertTrue(progressShown.contains(songA.length));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
        // Exactly one autoplay broadcast is expected, because only the a.mp3 request asked for
        // autoplay.
        assertEquals(1, shadowOf(app).getBroadcastIntents().stream().filter(i -> "test.AUTOPLAY".equals(i.getAction())).count());
    }

    @Test
    public void cachedUriIsNotFetchedAgainUnlessOverwriteIsAsked() {
        AudioCacheService service = bindCacheService();
        command(service, download("a.mp3"));
        startNext(FileDownloader.class);
        await(() -> relayed.count("DOWNLOADED") == 1);

        // A second request for a cached URI, with the idle letting the service answer. The answer
        // must be ALREADY_IN_CACHE, with no new downloader and no second request to the server.
        command(service, download("a.mp3"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, relayed.count("ALREADY_IN_CACHE"));
        assertTrue(noneStarted(FileDownloader.class));
        assertEquals(1, hits.get("/a.mp3").get());
        assertTrue(shadowOf(service).isForegroundStopped());

        // OVERWRITE makes the same URI download again, so the server's count for the path rises to
        // 2.
        command(service, download("a.mp3").putExtra(EXTRA + "OVERWRITE", true));
        startNext(FileDownloader.class);
        await(() -> relayed.count("DOWNLOADED") == 2);
        assertEquals(2, hits.get("/a.mp3").get());
    }

    @Test
    public void downloadUnderAnotherCacheFileIsRecordedThereByTheUpdater() throws IOException {
        AudioCacheService service = bindCacheService();
        // The cache file is switched after the download is requested and before the downloader
        // runs. The result still belongs in first.cache and is written there by the
        // AudioCacheUpdater started below.
        service.setCurrentFile("first.cache", false);
        command(service, download("a.mp3"));
        service.setCurrentFile("second.cache", false);
        startNext(FileDownloader.class);
        startNext(AudioCacheUpdater.class);
        await(() -> relayed.count("DOWNLOADED") == 1);

        // The current cache, second.cache, must not report the URI. first.cache, read through
        // AudioCacheMap.load, must hold the entry and a file on disk.
        assertFalse(service.isDownloaded(uri("a.mp3")));
        AudioCacheService.registerCacheMap("first.cache", null);
        AudioCacheMap first = AudioCacheMap.load(app, "first.cache");
        assertTrue(first.isCached(uri("a.mp3")));
        assertTrue(new File(first.getFilePath(uri("a.mp3"))).exists());
    }

    @Test
    public void errorAnswersLeaveNoFile() {
        AudioCacheService service = bindCacheService();
        command(service, download("missing.mp3"));
        command(service, download("page.mp3"));
        startNext(FileDownloader.class);
        startNext(FileDownloader.class);
        await(() -> relayed.count("ERROR") == 2);

        // Each pair names a path and text its error message must contain: the 404 status for
        // missing.mp3 and the text/html content type for page.mp3.
        for (String[] answer : new String[][] {{"missing.mp3", "404"}, {"page.mp3", "text/html"}}) {
            String uri = uri(answer[0]);
            assertEquals(CacheItem.Status.ERROR, service.getCacheItem(uri).status);
            assertFalse(new File(service.getFilePath(uri)).exists());
            assertTrue(relayed.received.stream().anyMatch(error -> uri.equals(error.getStringExtra(EXTRA + "FILE"))
                    && error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains(answer[1])));
        }
        assertEquals(0, relayed.count("DOWNLOADED"));
    }

    @Test
    public void cancelStopsARunningDownload() {
        AudioCacheService service = bindCacheService();
        command(service, download("slow.mp3"));
        ServiceController<FileDownloader> downloader = startNext(FileDownloader.class);
        await(() -> relayed.count("DOWNLOADING") == 1);
        // CANCEL goes straight to the running FileDownloader instance rather than through the
        // cache service. Waiting for DOWNLOADING first ensures the transfer has begun.
        command(downloader.get(), new Intent("com.torbelio.poussi.FileDownloader.action.CANCEL"));
        await(() -> service.getCacheItem(uri("slow.mp3")).status == CacheItem.Status.CANCELLED);
        assertFalse(new File(service.getFilePath(uri("slow.mp3"))).exists());
        // After cancelling, neither the target file nor a .part file beside it may remain.
        assertFalse(new File(service.getFilePath(uri("slow.mp3")) + ".part").exists());
    }

    @Test
    public void withoutANetworkNothingIsFetched() {
        AudioCacheService service = bindCacheService();
        // A null active network makes the shadowed ConnectivityManager report no connection.
        // startDownload must then return false, start no downloader and never reach the server.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.startDownload(uri("a.mp3"), false, false, null));
        assertTrue(noneStarted(FileDownloader.class));
        assertTrue(hits.isEmpty());
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
