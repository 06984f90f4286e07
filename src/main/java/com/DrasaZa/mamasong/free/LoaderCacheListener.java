package com.DrasaZa.mamasong.free;

/**
 * Sends each status change of a loaded map as a status broadcast of the receiver's service.
 */
public class LoaderCacheListener implements CacheListener {

    final AudioCacheLoaderReceiver receiver;

    public LoaderCacheListener(AudioCacheLoaderReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void onStatusChanged(String from, CacheStatus status) {
        receiver.service.broadcastStatusChange(from, status);
    }
}
