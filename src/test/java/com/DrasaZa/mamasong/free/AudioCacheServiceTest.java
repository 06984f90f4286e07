/*
 * Robolectric tests of the service as a CacheStore: values set through a bound client, the
 * STATUS_CHANGE broadcast, and the SET_ITEM start intent.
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

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String A = "http://example.test/a.mp3", B = "http://example.test/b.mp3";

    /**
     * A URI that was never set answers with CacheItem defaults: absent, NONE and an empty path;
     * createPath joins the directory with the last path segment, a.mp3.
     */
    @Test
    public void boundClientSetsAndReadsItems() {
        AudioCacheService service = ((CacheBinder) Host.start().get().onBind(new Intent())).getService();
        service.setItem(A, 30, CacheStatus.DOWNLOADING);
        service.setPath(A, "/music/a.mp3");
        service.setCached(B, true);
        service.setStatus(B, CacheStatus.READY);

        assertEquals(30, service.getItem(A).progress);
        assertEquals(CacheStatus.DOWNLOADING, service.getStatus(A));
        assertEquals("/music/a.mp3", service.getPath(A));
        // setItem and setPath never touch the cached flag, so A stays uncached.
        assertFalse(service.isCached(A));
        assertTrue(service.isCached(B) && service.contains(B));
        assertEquals(CacheStatus.READY, service.getItem(B).status);
        assertFalse(service.contains("http://example.test/c.mp3"));
        assertEquals(CacheStatus.NONE, service.getStatus("http://example.test/c.mp3"));
        assertEquals("", service.getPath("http://example.test/c.mp3"));
        assertEquals(new java.io.File(service.getDirectory(), "a.mp3").getPath(), service.createPath(A));
    }

    /**
     * AudioCacheMap.setStatus returns early when the status is unchanged, so the second call is
     * expected to send nothing; the single event carries the URI as FILE and the enum name as
     * STATUS.
     */
    @Test
    public void statusChangeIsBroadcastOnce() {
        AudioCacheService service = Host.start().get();
        service.setStatus(A, CacheStatus.QUEUED);
        service.setStatus(A, CacheStatus.QUEUED);

        assertEquals(Arrays.asList("STATUS_CHANGE"), Host.sent("com.DrasaZa.mamasong.free.AudioCache.broadcast."));
        Intent change = Host.last("STATUS_CHANGE");
        assertEquals(A, change.getStringExtra(EXTRA + "FILE"));
        assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));
        assertTrue(change.hasCategory(Intent.CATEGORY_DEFAULT));
    }

    /**
     * A SET_ITEM intent without STATUS is expected to change nothing: B is not even added, though
     * PROGRESS is given.
     */
    @Test
    public void setItemIntentNeedsStatus() {
        AudioCacheService service = Host.start().get();
        service.onStartCommand(Host.action("SET_ITEM").putExtra(EXTRA + "FROM_URI", A)
                .putExtra(EXTRA + "PROGRESS", 40).putExtra(EXTRA + "STATUS", "DOWNLOADED"), 0, 2);
        service.onStartCommand(Host.action("SET_ITEM").putExtra(EXTRA + "FROM_URI", B)
                .putExtra(EXTRA + "PROGRESS", 50), 0, 3);

        // The values 40 and DOWNLOADED come from the extras, with the status parsed from its name.
        assertEquals(40, service.getItem(A).progress);
        assertEquals(CacheStatus.DOWNLOADED, service.getStatus(A));
        assertFalse(service.contains(B));
    }
}
