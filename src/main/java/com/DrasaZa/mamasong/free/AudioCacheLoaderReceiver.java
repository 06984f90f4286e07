/*
 * Handles the cache loader's result broadcasts on behalf of AudioCacheService. Each action is
 * ignored unless its file name extra equals the file the service is currently loading, so results
 * for any other file are dropped. On LOADED the parcelled map replaces the service's cache, a
 * pending selection naming the same file is cleared, a listener is attached and the result is
 * rebroadcast. Every accepted outcome ends by clearing the service's loading flag and name. The
 * receiver reads and writes the service's package fields directly and keeps no state of its own.
 */
package com.DrasaZa.mamasong.free;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheLoaderReceiver extends BroadcastReceiver {

    final AudioCacheService service;
    
    public AudioCacheLoaderReceiver(AudioCacheService service) {
        this.service = service;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.DrasaZa.mamasong.free.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            String fileName = intent.getStringExtra("com.DrasaZa.mamasong.free.extra.FILENAME");
            if (fileName == null || !fileName.equals(service.loadingFileName))
                return;
            // The name is recorded first because selectFile compares new requests against
            // loadedFileName, and onDestroy saves the cache under it.
            service.loadedFileName = fileName;
            service.cache = (AudioCacheMap) intent.getParcelableExtra("com.DrasaZa.mamasong.free.extra.AUDIO_CACHE");
            if (fileName.equals(service.pendingFileName))
                service.pendingFileName = "";
            // The map that onCreate set up carried a ServiceCacheListener; this newly received map
            // gets a LoaderCacheListener built around this receiver instead.
            service.cache.setListener(new LoaderCacheListener(this));
            service.broadcastLoaded(fileName);
            service.loading = false;
            // An empty name marks the loader as idle, so a later loadCache for the same file is no
            // longer refused as a duplicate.
            service.loadingFileName = "";
        } else if ("com.DrasaZa.mamasong.free.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            String fileName = intent.getStringExtra("com.DrasaZa.mamasong.free.extra.FILENAME");
            if (fileName == null || !fileName.equals(service.loadingFileName))
                return;
            service.broadcastCancelled(fileName);
            service.loading = false;
            service.loadingFileName = "";
        } else if ("com.DrasaZa.mamasong.free.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            String fileName = intent.getStringExtra("com.DrasaZa.mamasong.free.extra.FILENAME");
            if (fileName == null || !fileName.equals(service.loadingFileName))
                return;
            service.broadcastError();
            service.loading = false;
            service.loadingFileName = "";
        }
    }
}
