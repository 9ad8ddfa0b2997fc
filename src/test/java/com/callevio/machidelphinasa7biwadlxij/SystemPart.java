package com.callevio.machidelphinasa7biwadlxij;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the system's part that Robolectric leaves out: each service the app starts is created once
 * and handed its start intents, and background workers and the main looper run until idle.
 */
final class SystemPart {

    final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;
    /** Off while a test needs a worker to keep running in the background. */
    boolean waitForWorkers = true;

    /** Starts the intent as the app would, then runs every started service until nothing is left. */
    void start(Intent intent) {
        RuntimeEnvironment.getApplication().startService(intent);
        run();
    }

    void run() {
        for (int round = 0; round < 100; round++) {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (next == null) {
                idle();
                next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
                if (next == null) {
                    return;
                }
            }
            ServiceController<? extends Service> controller = services.get(next.getComponent().getClassName());
            if (controller == null) {
                try {
                    controller = Robolectric.buildService(Class.forName(next.getComponent().getClassName())
                            .asSubclass(Service.class), next).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                services.put(next.getComponent().getClassName(), controller);
            }
            controller.withIntent(next).startCommand(0, ++startId);
        }
    }

    void idle() {
        for (int i = 0; i < 3; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (waitForWorkers && looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            ShadowLooper.idleMainLooper();
        }
    }

    /** Runs the main looper until the condition holds (at most five seconds). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }
}
