package com.DrasaZa.mamasong.free;

/**
 * Sends each status change of a loaded map as a status broadcast of the receiver's service.
 */
public class LoaderCacheListener extends ServiceCacheListener {

    public LoaderCacheListener(AudioCacheLoaderReceiver receiver) {
        super(receiver.service);
    }
}
