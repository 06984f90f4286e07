/*
 * Robolectric tests that send cache maps through AudioCacheSaver and AudioCacheLoader and check
 * what a service holds afterwards and which AudioCache broadcasts it sends. Each test starts a
 * service with Host and feeds it LOAD_CACHE or SAVE_CACHE. It then runs the queued intent service
 * and waits on the service's fields or on the event names that Host.sent lists under a prefix.
 */
package com.DrasaZa.mamasong.free;

import static com.DrasaZa.mamasong.free.Host.EXTRA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheSaverLoaderTest {

    private static final String A = "http://example.test/a.mp3", B = "http://example.test/b.mp3";
    private static final String CACHE = "com.DrasaZa.mamasong.free.AudioCache.broadcast.";

    /**
     * Waits on loadedFileName because AudioCacheLoaderReceiver sets it only after the map for this
     * name has replaced the cache.
     */
    private static void load(AudioCacheService service, String fileName) throws Exception {
        service.onStartCommand(Host.action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", fileName), 0, 2);
        Host.runNext(AudioCacheLoader.class);
        Host.await(() -> fileName.equals(service.loadedFileName));
    }

    /**
     * Decodes a saved file directly, so the check does not depend on the loader or on the service.
     */
    private static AudioCacheMap readFile(String fileName) throws Exception {
        try (DataInputStream in = new DataInputStream(Host.app().openFileInput(fileName))) {
            return AudioCacheMap.read(in);
        }
    }

    @Test
    public void savedItemsLoadBackWhole() throws Exception {
        AudioCacheService saving = Host.start().get();
        saving.setItem(A, 100, CacheStatus.DOWNLOADED);
        saving.setPath(A, "/music/a.mp3");
        saving.setCached(A, true);
        saving.setItem(B, 20, CacheStatus.ERROR);
        saving.onStartCommand(Host.action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "songs.dat"), 0, 2);
        Host.runNext(AudioCacheSaver.class);
        Host.await(() -> Host.sent(CACHE).contains("SAVED"));

        AudioCacheService loading = Host.start().get();
        load(loading, "songs.dat");
        assertEquals("/music/a.mp3", loading.getPath(A));
        assertTrue(loading.isCached(A));
        assertEquals(CacheStatus.DOWNLOADED, loading.getStatus(A));
        assertEquals(100, loading.getItem(A).progress);
        assertFalse(loading.isCached(B));
        assertEquals(CacheStatus.ERROR, loading.getStatus(B));
        assertEquals(20, loading.getItem(B).progress);
        assertEquals("songs.dat", Host.last("LOADED").getStringExtra(EXTRA + "FILENAME"));

        // The first two events are the STATUS_CHANGE broadcasts from the two setItem calls;
        // AudioCacheMap.read sets fields without setStatus, so loading adds only LOADED.
        assertEquals(Arrays.asList("SAVED", "LOADED"), Host.sent(CACHE).subList(2, 4));
        // The loaded map sends its status changes too.
        loading.setStatus(B, CacheStatus.READY);
        Host.await(() -> Host.sent(CACHE).size() == 5);
        assertEquals("STATUS_CHANGE", Host.sent(CACHE).get(4));

        // This save has no FILENAME, and the map is expected in
        // com.DrasaZa.mamasong.free_cache.dat; saving never loaded a file, so it still holds B.
        saving.onStartCommand(Host.action("SAVE_CACHE"), 0, 3);
        Host.runNext(AudioCacheSaver.class);
        Host.await(() -> Collections.frequency(Host.sent(CACHE), "SAVED") == 2);
        assertTrue(readFile("com.DrasaZa.mamasong.free_cache.dat").contains(B));
    }

    /**
     * Selecting a file writes the map to the loaded file before the loader runs; second.dat does
     * not exist, so it loads as an empty map and A is gone.
     */
    @Test
    public void selectFileSavesTheLoadedFileFirst() throws Exception {
        AudioCacheService service = Host.start().get();
        load(service, "first.dat");
        service.setStatus(A, CacheStatus.READY);

        service.selectFile("second.dat");
        Host.runNext(AudioCacheSaver.class);
        Host.await(() -> Host.sent(CACHE).contains("SAVED"));
        assertTrue(readFile("first.dat").contains(A));
        Host.runNext(AudioCacheLoader.class);
        Host.await(() -> "second.dat".equals(service.loadedFileName));
        assertFalse(service.contains(A));
    }

    /**
     * The text cannot be read as a map, so the loader broadcasts ERROR; its receiver then keeps
     * the old cache and leaves loadedFileName empty.
     */
    @Test
    public void fileWithoutMapLeavesCacheAsItWas() throws Exception {
        try (FileOutputStream out = Host.app().openFileOutput("broken.dat", 0)) {
            out.write("not a map".getBytes("UTF-8"));
        }
        AudioCacheService service = Host.start().get();
        service.setStatus(A, CacheStatus.READY);
        service.onStartCommand(Host.action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "broken.dat"), 0, 2);
        Host.runNext(AudioCacheLoader.class);
        Host.await(() -> Host.sent(CACHE).contains("ERROR"));

        assertTrue(service.contains(A));
        assertEquals("", service.loadedFileName);
    }

    @Test
    public void stoppingSavesTheLoadedFile() throws Exception {
        // Destroying the service is expected to queue a save of kept.dat, which is checked here
        // through the saver's own broadcast prefix.
        ServiceController<AudioCacheService> controller = Host.start();
        load(controller.get(), "kept.dat");
        controller.get().setStatus(A, CacheStatus.READY);
        controller.destroy();

        Host.runNext(AudioCacheSaver.class);
        Host.await(() -> Host.sent("com.DrasaZa.mamasong.free.AudioCacheSaver.broadcast.").contains("SAVED"));
        assertTrue(readFile("kept.dat").contains(A));
    }
}
