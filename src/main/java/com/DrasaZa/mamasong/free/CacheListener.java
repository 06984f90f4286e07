package com.DrasaZa.mamasong.free;

/**
 * Told when an item's status changes.
 */
public interface CacheListener {

    void onStatusChanged(String from, CacheStatus status);
}
