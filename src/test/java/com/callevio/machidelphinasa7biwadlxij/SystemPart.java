package com.callevio.machidelphinasa7biwadlxij;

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

/**
 * Plays the system's part that Robolectric leaves out: each service the app starts is created once
 * and handed its start intents, and background workers and the main looper run until idle.
 */
final class SystemPart {

    final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    /** Starts the intent as the app would, then runs every started service until nothing is left. */
    void start(Intent intent) {
        RuntimeEnvironment.getApplication().startService(intent);
        run();
    }

    void run() {
        for (int round = 0; round < 100; round++) {
            idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (next == null) {
                return;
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

    static void idle() {
        for (int i = 0; i < 3; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            ShadowLooper.idleMainLooper();
        }
    }
}
