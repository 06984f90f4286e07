package com.DrasaZa.mamasong.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the tests share: starting services as Android would, waiting, and reading broadcasts. */
final class Host {

    static final String EXTRA = "com.DrasaZa.mamasong.free.extra.";

    private Host() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static Intent action(String action) {
        return new Intent("com.DrasaZa.mamasong.free.AudioCache.action." + action);
    }

    /** AudioCacheService created and started with the START intent. */
    static ServiceController<AudioCacheService> start() {
        return Robolectric.buildService(AudioCacheService.class, action("START")).create().startCommand(0, 1);
    }

    /** Builds and starts the helper service from the next intent that the app started. */
    static <T extends Service> T runNext(Class<T> type) {
        Intent intent = shadowOf(app()).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
    }

    /** Runs the main looper until done holds, for ten seconds at most. */
    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return;
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        fail("timed out");
    }

    /** The app's broadcasts so far, copied while the downloader's thread may add more. */
    static List<Intent> broadcasts() {
        return new ArrayList<Intent>(shadowOf(app()).getBroadcastIntents());
    }

    /** The actions of the app's broadcasts so far, with the given prefix cut off. */
    static List<String> sent(String prefix) {
        List<String> actions = new ArrayList<String>();
        for (Intent intent : broadcasts())
            if (intent.getAction().startsWith(prefix))
                actions.add(intent.getAction().substring(prefix.length()));
        return actions;
    }

    /** The last broadcast with the AudioCache.broadcast action given. */
    static Intent last(String name) {
        Intent found = null;
        for (Intent intent : broadcasts())
            if (intent.getAction().equals("com.DrasaZa.mamasong.free.AudioCache.broadcast." + name))
                found = intent;
        return found;
    }
}
