package com.DrasaZa.mamasong.free;

import android.os.Binder;

/**
 * What a bound client gets: the service, whose CacheStore methods and public download, delete,
 * cancelDownload and selectFile it calls.
 */
public class CacheBinder extends Binder {

    private final AudioCacheService service;

    public CacheBinder(AudioCacheService service) {
        this.service = service;
    }

    public AudioCacheService getService() {
        return service;
    }
}
