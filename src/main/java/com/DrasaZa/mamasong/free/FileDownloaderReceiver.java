/*
 * Turns FileDownloader broadcasts into status changes on the service's current map and
 * rebroadcasts some of them under AudioCache actions. Each branch drops broadcasts whose source
 * URI is missing, empty or not in the map. DOWNLOADING and DOWNLOADED update the entry and are
 * forwarded with the target path. CANCELLED only records the status. ERROR records the status and
 * sends an AudioCache error broadcast, carrying the message when there is one. The receiver reads
 * service.cache directly on each broadcast, so it acts on whichever map the loader has most
 * recently installed.
 */
package com.DrasaZa.mamasong.free;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class FileDownloaderReceiver extends BroadcastReceiver {

    final AudioCacheService service;
    
    public FileDownloaderReceiver(AudioCacheService service) {
        this.service = service;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.DrasaZa.mamasong.free.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            String from = intent.getStringExtra("com.DrasaZa.mamasong.free.extra.FROM_URI");
            // The contains check drops updates for URIs absent from the current map, which can be
            // the case for a download started before the loader swapped in a different map.
            if (from == null || from.length() <= 0 || !service.cache.contains(from))
                return;
            String to = intent.getStringExtra("com.DrasaZa.mamasong.free.extra.TO_PATH");
            service.cache.setStatus(from, CacheStatus.DOWNLOADING);
            service.broadcastDownloading(from, to);
        }
        if ("com.DrasaZa.mamasong.free.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            String from = intent.getStringExtra("com.DrasaZa.mamasong.free.extra.FROM_URI");
            if (from == null || from.length() <= 0 || !service.cache.contains(from))
                return;
            String to = intent.getStringExtra("com.DrasaZa.mamasong.free.extra.TO_PATH");
            // Marking the entry cached lets a later download call without overwrite take the
            // ALREADY_IN_CACHE shortcut while the file exists.
            service.cache.setCached(from, true);
            service.cache.setStatus(from, CacheStatus.DOWNLOADED);
            boolean autoplay = intent.getBooleanExtra("com.DrasaZa.mamasong.free.extra.AUTOPLAY", false);
            service.broadcastDownloaded(from, to, autoplay);
        } else if ("com.DrasaZa.mamasong.free.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String from = intent.getStringExtra("com.DrasaZa.mamasong.free.extra.FROM_URI");
            if (from == null || from.length() <= 0 || !service.cache.contains(from))
                return;
            // No AudioCache broadcast is sent for a cancelled download; the CANCELLED status on
            // the entry is the only record.
            service.cache.setStatus(from, CacheStatus.CANCELLED);
        } else if ("com.DrasaZa.mamasong.free.FileDownloader.broadcast.ERROR".equals(action)) {
            String from = intent.getStringExtra("com.DrasaZa.mamasong.free.extra.FROM_URI");
            if (from == null || from.length() <= 0 || !service.cache.contains(from))
                return;
            service.cache.setStatus(from, CacheStatus.ERROR);
            String error = intent.getStringExtra("com.DrasaZa.mamasong.free.extra.ERROR_MESSAGE");
            // A non-empty message goes out in the FILE extra through broadcastErrorFile; otherwise
            // broadcastError sends FILE as an empty string.
            if (error != null && error.length() > 0) {
                service.broadcastErrorFile(error);
            } else {
                service.broadcastError();
            }
        }
    }
    
}
