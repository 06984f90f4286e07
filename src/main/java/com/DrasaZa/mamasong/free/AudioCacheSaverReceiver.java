/*
 * Handles the cache saver's result broadcasts on behalf of AudioCacheService, ignoring any whose
 * file name extra is not the file the service is currently saving. Saved, cancelled and error
 * outcomes all report upward, clear the saving flag and name, and then start the load that
 * selectFile queued in pendingFileName. This is how a switch of cache file runs as
 * save-old-then-load-new. The pending load starts even after a cancelled or failed save.
 */
package com.DrasaZa.mamasong.free;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheSaverReceiver extends BroadcastReceiver {

    final AudioCacheService service;
    
    public AudioCacheSaverReceiver(AudioCacheService service) {
        this.service = service;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.DrasaZa.mamasong.free.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            String fileName = intent.getStringExtra("com.DrasaZa.mamasong.free.extra.FILENAME");
            if (fileName == null || !fileName.equals(service.savingFileName))
                return;
            service.broadcastSaved(fileName);
            service.saving = false;
            service.savingFileName = "";
            // Example: with "a" loaded, selectFile("b") sets pending to "b" and saves "a". When
            // SAVED arrives for "a", "b" is loaded here.
            if (service.pendingFileName != null && service.pendingFileName.length() > 0) {
                service.loadCache(service.pendingFileName);
                // loadCache clears the pending name itself when it starts, but it returns early if
                // that file is already loading; this line clears it in that case too.
                service.pendingFileName = "";
            }
        } else if ("com.DrasaZa.mamasong.free.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            String fileName = intent.getStringExtra("com.DrasaZa.mamasong.free.extra.FILENAME");
            if (fileName == null || !fileName.equals(service.savingFileName))
                return;
            service.broadcastCancelled(fileName);
            service.saving = false;
            service.savingFileName = "";
            if (service.pendingFileName != null && service.pendingFileName.length() > 0) {
                service.loadCache(service.pendingFileName);
                service.pendingFileName = "";
            }
        } else if ("com.DrasaZa.mamasong.free.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            String fileName = intent.getStringExtra("com.DrasaZa.mamasong.free.extra.FILENAME");
            if (fileName == null || !fileName.equals(service.savingFileName))
                return;
            service.broadcastError();
            service.saving = false;
            service.savingFileName = "";
            if (service.pendingFileName != null && service.pendingFileName.length() > 0) {
                service.loadCache(service.pendingFileName);
                service.pendingFileName = "";
            }
        }
    }
    
}
