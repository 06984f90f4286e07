package com.DrasaZa.mamasong.free;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into an AudioCacheMap off the main thread and broadcasts
 * LOADED with it. A file that does not exist yet loads as an empty map; one that holds no map
 * gives ERROR.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.DrasaZa.mamasong.free.extra.FILENAME");
        Intent broadcastIntent = new Intent("com.DrasaZa.mamasong.free.AudioCacheLoader.broadcast.LOADED");
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)))) {
            broadcastIntent.putExtra("com.DrasaZa.mamasong.free.extra.AUDIO_CACHE", AudioCacheMap.read(in));
        } catch (FileNotFoundException e) {
            broadcastIntent.putExtra("com.DrasaZa.mamasong.free.extra.AUDIO_CACHE", new AudioCacheMap());
        } catch (IOException | IllegalArgumentException e) {
            broadcastIntent.setAction("com.DrasaZa.mamasong.free.AudioCacheLoader.broadcast.ERROR");
        }
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.DrasaZa.mamasong.free.extra.FILENAME", fileName);
        sendBroadcast(broadcastIntent);
    }
}
