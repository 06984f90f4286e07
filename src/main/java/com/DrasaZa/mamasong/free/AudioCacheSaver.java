/*
 * Runs each save request on the IntentService worker thread, one at a time, and reports to
 * AudioCacheSaverReceiver, which matches each result by the FILENAME extra that both SAVED and
 * ERROR carry.
 */
package com.DrasaZa.mamasong.free;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map to the app's private file FILENAME off the main thread, then
 * broadcasts SAVED, or ERROR when writing fails.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The map arrives rebuilt by AudioCacheMap.CREATOR from the bytes its own write produced.
        AudioCacheMap cache = intent.getParcelableExtra("com.DrasaZa.mamasong.free.extra.AUDIO_CACHE");
        String fileName = intent.getStringExtra("com.DrasaZa.mamasong.free.extra.FILENAME");
        Intent broadcastIntent = new Intent("com.DrasaZa.mamasong.free.AudioCacheSaver.broadcast.SAVED");
        // Closing the stream flushes the buffer, so a failure at that point also ends in ERROR;
        // MODE_PRIVATE replaces any earlier file of this name.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)))) {
            cache.write(out);
        } catch (IOException e) {
            broadcastIntent.setAction("com.DrasaZa.mamasong.free.AudioCacheSaver.broadcast.ERROR");
        }
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.DrasaZa.mamasong.free.extra.FILENAME", fileName);
        sendBroadcast(broadcastIntent);
    }
}
