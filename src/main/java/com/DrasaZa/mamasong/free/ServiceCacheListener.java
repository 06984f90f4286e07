package com.DrasaZa.mamasong.free;

/**
 * Sends each status change of the service's own map as a status broadcast.
 */
public class ServiceCacheListener implements CacheListener {

    final AudioCacheService service;

    public ServiceCacheListener(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onStatusChanged(String from, CacheStatus status) {
        service.broadcastStatusChange(from, status);
    }
}
