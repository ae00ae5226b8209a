package com.dallarix.religi.pallapa.mp3.terlengkap;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the device's part under Robolectric: the services that the app binds or starts are created once, as Android
 * would, started intents are handed to them, and each audio clip gets a duration (Robolectric decodes no audio).
 */
final class Host {

    /**
     * The application that Robolectric builds for this test; every service and broadcast here goes
     * through it.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance per service class, as on a device, so a bind and later starts reach the same
     * object.
     */
    final Map<Class<?>, Service> services = new HashMap<>();
    private int startId;

    /** A new "process": no receivers or cache map left behind by an earlier test (their holders are static). */
    Host() {
        // Clears the static LocalBroadcastManager instance, so receivers registered by an earlier
        // test get nothing from this one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        AudioCacheService.registerCache("audio_cache.dat", null);
        // Every source reports 2000 ms with no preparation delay, so a screen shows "0:02" as the
        // total time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // the screens bind the player under several actions, the cache under its START action
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class).onBind(new Intent()));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.dallarix.religi.pallapa.mp3.terlengkap.AudioCache.action.START", null, app,
                        AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), service(AudioCacheService.class).onBind(new Intent()));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        // Created on first use only, whether by a bind in the constructor or by a start in run();
        // later calls return that same instance.
        return (T) services.computeIfAbsent(cls, c -> Robolectric.buildService((Class<T>) c).create().get());
    }

    /** Hands every started intent to its service until none is left, letting the main looper and workers run. */
    void run() {
        // Capped at 200 rounds so services that keep starting each other cannot hang a test;
        // reaching the cap just returns.
        for (int round = 0; round < 200; round++) {
            ShadowLooper.idleMainLooper();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                // Nothing is queued, but idling a worker may post to the main looper or start
                // another service. So the main looper is idled and the queue checked again before
                // stopping.
                if (!workersBusy()) {
                    ShadowLooper.idleMainLooper();
                    if (shadowOf(app).peekNextStartedService() == null) {
                        return;
                    }
                }
                continue;
            }
            try {
                // Started intents must name their component explicitly; one without a component
                // throws a NullPointerException here.
                Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                // Start ids grow by one per delivery for the life of this Host, as Android numbers
                // them.
                service(cls).onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits up to 10 s for a condition, running the app's threads meanwhile. */
    void waitFor(BooleanSupplier condition) {
        // A wall-clock deadline, because the app's workers run on real threads as well as on
        // loopers.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Run between checks, so each poll lets pending starts and looper work make progress.
            run();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private boolean workersBusy() {
        boolean busy = false;
        for (Service service : services.values()) {
            if (service instanceof IntentService) {
                try {
                    // IntentService keeps its worker looper in a private field; if that field
                    // cannot be read, the test fails rather than skipping the worker.
                    Field field = IntentService.class.getDeclaredField("mServiceLooper");
                    field.setAccessible(true);
                    ShadowLooper looper = shadowOf((Looper) field.get(service));
                    if (!looper.isIdle()) {
                        busy = true;
                        // The worker's queue is drained here, but the method still reports busy,
                        // so run() takes another round to pick up anything the work started.
                        looper.idle();
                    }
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
        return busy;
    }
}
