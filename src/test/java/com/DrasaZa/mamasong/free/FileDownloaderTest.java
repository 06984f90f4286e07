/*
 * Tests of downloading through AudioCacheService and FileDownloader against a local HttpServer
 * that each test gets fresh from serve and loses in stop. A test sends DOWNLOAD intents to the
 * service, which starts FileDownloader. Host.runNext builds the downloader from the first intent
 * the service started; any later intent is handed to that same instance through onStartCommand.
 * Results are checked in the files on disk, the cache flags and statuses, and the broadcasts the
 * app sent. No network and an already cached file without overwrite both stop a download before
 * any service starts.
 */
package com.DrasaZa.mamasong.free;

import static com.DrasaZa.mamasong.free.Host.EXTRA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    /**
     * The two songs differ in content and length, so the bytes on disk show which one was written.
     */
    private static final byte[] SONG_A = {1, 2, 3, 4}, SONG_B = {5, 6, 7};

    private HttpServer server;
    private String base;
    private AudioCacheService service;

    @Before
    public void serve() throws IOException {
        // Port 0 lets the system pick a free port, and backlog 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serveBytes("/a.mp3", "audio/mpeg", SONG_A);
        serveBytes("/b.mp3", "audio/mpeg", SONG_B);
        // The audio path serves an HTML content type, which the downloader must treat as an error.
        serveBytes("/page.mp3", "text/html; charset=utf-8", "<html></html>".getBytes("UTF-8"));
        // Sends a chunk every 20 ms, for four seconds at most.
        server.createContext("/slow.mp3", exchange -> {
            // A length of 0 sends a chunked body of unknown length, so the download stays running
            // while chunks arrive: 200 chunks every 20 ms come to 800 bytes over four seconds.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 200; i++) {
                    out.write(SONG_A);
                    out.flush();
                    Thread.sleep(20);
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        server.start();
        // The base URL takes the port that was actually bound.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        service = Host.start().get();
    }

    private void serveBytes(String path, String type, byte[] body) {
        // The declared length matches the body, and close ends the exchange so the client sees a
        // complete response.
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    @After
    public void stop() {
        // A delay of 0 stops at once without waiting for open exchanges such as the slow one.
        server.stop(0);
    }

    private void download(String path, boolean overwrite, boolean autoplay) {
        // The URL and both flags travel as extras, with start id 2 after the START command's 1.
        service.onStartCommand(Host.action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", base + path)
                .putExtra(EXTRA + "OVERWRITE", overwrite).putExtra(EXTRA + "AUTOPLAY", autoplay), 0, 2);
    }

    /**
     * Gives the STATUS extra of every broadcast whose FILE extra matches the URL, in the order
     * they were sent.
     */
    private List<String> statuses(String from) {
        List<String> statuses = new ArrayList<String>();
        for (Intent intent : Host.broadcasts())
            if (from.equals(intent.getStringExtra(EXTRA + "FILE")))
                statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
        return statuses;
    }

    @Test
    public void downloadsTwoFilesIntoTheCache() throws Exception {
        download("/a.mp3", false, false);
        download("/b.mp3", false, true);
        // The first started intent builds the downloader, and the second queued download is handed
        // to the same instance.
        FileDownloader downloader = Host.runNext(FileDownloader.class);
        downloader.onStartCommand(shadowOf(Host.app()).getNextStartedService(), 0, 2);
        // Waiting for b alone is enough because it was queued last.
        Host.await(() -> service.getStatus(base + "/b.mp3") == CacheStatus.DOWNLOADED);

        // The file for a is named after the last part of its URL inside the service's directory.
        assertArrayEquals(SONG_A, Files.readAllBytes(new File(service.getDirectory(), "a.mp3").toPath()));
        assertArrayEquals(SONG_B, Files.readAllBytes(new File(service.getPath(base + "/b.mp3")).toPath()));
        assertTrue(service.isCached(base + "/a.mp3") && service.isCached(base + "/b.mp3"));
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(base + "/a.mp3"));
        assertEquals(base + "/b.mp3", Host.last("DOWNLOADING").getStringExtra(EXTRA + "FROM_URI"));
        Intent downloaded = Host.last("DOWNLOADED");
        assertEquals(service.getPath(base + "/b.mp3"), downloaded.getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(downloaded.getBooleanExtra(EXTRA + "AUTOPLAY", false));
    }

    @Test
    public void cachedFileIsFetchedAgainOnlyWithOverwrite() throws Exception {
        String from = base + "/a.mp3";
        File file = new File(service.createPath(from));
        file.getParentFile().mkdirs();
        // The file holds SONG_B, so finding SONG_A there later proves it was fetched again.
        Files.write(file.toPath(), SONG_B);
        service.setPath(from, file.getPath());
        service.setCached(from, true);

        download("/a.mp3", false, true);
        assertEquals(CacheStatus.READY, service.getStatus(from));
        assertTrue(Host.last("ALREADY_IN_CACHE").getBooleanExtra(EXTRA + "AUTOPLAY", false));
        // Without overwrite the cached file is reused and no downloader is started.
        assertNull(shadowOf(Host.app()).getNextStartedService());

        download("/a.mp3", true, false);
        Host.runNext(FileDownloader.class);
        Host.await(() -> service.getStatus(from) == CacheStatus.DOWNLOADED);
        assertArrayEquals(SONG_A, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void htmlAndMissingFilesAreErrors() throws Exception {
        download("/page.mp3", false, false);
        // No context serves this path, so HttpServer answers 404.
        download("/missing.mp3", false, false);
        FileDownloader downloader = Host.runNext(FileDownloader.class);
        downloader.onStartCommand(shadowOf(Host.app()).getNextStartedService(), 0, 2);
        Host.await(() -> service.getStatus(base + "/missing.mp3") == CacheStatus.ERROR);

        assertEquals(CacheStatus.ERROR, service.getStatus(base + "/page.mp3"));
        // One ERROR broadcast is expected for each of the two URLs.
        assertEquals(2, Host.sent("com.DrasaZa.mamasong.free.AudioCache.broadcast.ERROR").size());
        assertFalse(new File(service.getPath(base + "/page.mp3")).exists());
        assertFalse(new File(service.getPath(base + "/missing.mp3")).exists());
        assertFalse(service.isCached(base + "/page.mp3"));
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        String from = base + "/slow.mp3";
        download("/slow.mp3", false, false);
        FileDownloader downloader = Host.runNext(FileDownloader.class);
        // The cancel is sent only while bytes are still arriving.
        Host.await(() -> service.getStatus(from) == CacheStatus.DOWNLOADING);

        service.cancelDownload(from);
        // After runNext took the download intent, the next started intent goes to the same running
        // downloader.
        downloader.onStartCommand(shadowOf(Host.app()).getNextStartedService(), 0, 2);
        Host.await(() -> service.getStatus(from) == CacheStatus.CANCELLED);
        // The partly written file is removed after the cancel.
        assertFalse(new File(service.getPath(from)).exists());
    }

    @Test
    public void noNetworkMeansNoDownload() {
        ConnectivityManager manager = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, download returns false, the status stays NONE and no downloader
        // is started.
        shadowOf(manager).setActiveNetworkInfo(null);

        assertFalse(service.download(base + "/a.mp3", false, false));
        assertEquals(CacheStatus.NONE, service.getStatus(base + "/a.mp3"));
        assertNull(shadowOf(Host.app()).getNextStartedService());
    }
}
