package com.DrasaZa.mamasong.free;

/**
 * Ends a FileDeleteTask for one cache item: a deleted file leaves the item uncached and READY.
 */
public class DeleteCallback {

    private final AudioCacheService service;
    private final String from, to;

    public DeleteCallback(AudioCacheService service, String from, String to) {
        this.service = service;
        this.from = from;
        this.to = to;
    }

    void onDeleted(boolean deleted) {
        if (deleted) {
            service.setCached(from, false);
            service.setStatus(from, CacheStatus.READY);
            service.broadcastDeleted(from, to);
        } else {
            service.broadcastErrorMessage(from, "Could not delete " + to);
        }
    }
}
