/*
 * Robolectric tests of how AudioCacheService removes a cached song. The first test marks a real
 * file on disk as a finished download and sends a DELETE intent. It then checks that the file is
 * gone, the entry is uncached with status READY, and the DELETED broadcast carries the URI and
 * path. The second test calls delete directly for a recorded file that was never created, then for
 * a URI the service never saw.
 */
package com.DrasaZa.mamasong.free;

import static com.DrasaZa.mamasong.free.Host.EXTRA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DeleteTest {

    private static final String A = "http://example.test/a.mp3";

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        // Host.start creates the service and runs its START command as start id 1.
        AudioCacheService service = Host.start().get();
        File file = new File(service.createPath(A));
        file.getParentFile().mkdirs();
        // createNewFile fails if the file is already there, so the test knows a real file exists
        // for DELETE to remove.
        assertTrue(file.createNewFile());
        service.setPath(A, file.getPath());
        service.setCached(A, true);
        service.setStatus(A, CacheStatus.DOWNLOADED);

        // Start id 2 follows the START command's 1.
        service.onStartCommand(Host.action("DELETE").putExtra(EXTRA + "FROM_URI", A), 0, 2);
        // The file and cache checks run only once the DELETED broadcast has appeared.
        Host.await(() -> Host.last("DELETED") != null);
        assertFalse(file.exists());
        assertFalse(service.isCached(A));
        assertEquals(CacheStatus.READY, service.getStatus(A));
        Intent deleted = Host.last("DELETED");
        assertEquals(A, deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(file.getPath(), deleted.getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void fileAlreadyGoneIsUncachedAtOnce() {
        AudioCacheService service = Host.start().get();
        // The path points at a file that is never created.
        service.setPath(A, new File(service.getDirectory(), "gone.mp3").getPath());
        service.setCached(A, true);

        assertTrue(service.delete(A));
        assertFalse(service.isCached(A));
        assertEquals(CacheStatus.READY, service.getStatus(A));
        // A URI with no cache entry makes delete return false.
        assertFalse(service.delete("http://example.test/unknown.mp3"));
    }
}
