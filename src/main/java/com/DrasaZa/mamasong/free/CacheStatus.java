package com.DrasaZa.mamasong.free;

/**
 * Where a cache item stands. Its name is what the STATUS extras carry.
 */
public enum CacheStatus {
    NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
}
