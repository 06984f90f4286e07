package com.DrasaZa.mamasong.free;

/**
 * One URI's entry in the cache.
 */
public class CacheItem {

    public int progress;
    public CacheStatus status = CacheStatus.NONE;
    public boolean cached;
    public String path = "";

    /** A new item for a URI that the cache does not hold. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
