package com.WelviTix.dirchihaja;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part that Robolectric leaves out: runs each service the app started with its
 * intent, destroys a service once it stopped itself, and hands a bound service's binder to the
 * connection.
 */
public final class ServiceHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    private final Map<Service, Integer> lastStartIds = new HashMap<>();
    private final List<Intent> bindIntents = new ArrayList<>();
    /**
     * Counts up across all services, so every onStartCommand gets a fresh start id, the first
     * being 1.
     */
    private int startId;

    /** Each test is a new app process: the broadcast manager starts with no receivers. */
    public ServiceHost() {
        // Without this the static singleton would keep the context and receivers of an earlier
        // test.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /**
     * One instance per class name, created with onCreate on first use and kept until it has
     * stopped itself.
     */
    private Service instance(String className) {
        Service service = services.get(className);
        if (service == null) {
            try {
                service = Robolectric.buildService(
                        Class.forName(className).asSubclass(Service.class)).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(className, service);
        }
        return service;
    }

    /** Creates the service and answers every bindService of the app with its binder. */
    public <T extends Service> T bind(Class<T> type) {
        T service = type.cast(instance(type.getName()));
        // Remembered so that step() skips the start Robolectric records for this bind.
        bindIntents.add(new Intent(app, type));
        ComponentName name = new ComponentName(app, type);
        shadowOf(app).setComponentNameAndServiceForBindService(name,
                service.onBind(new Intent(app, type)));
        return service;
    }

    /** Runs the started services and the main looper once. */
    public void step() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (isBind(intent)) {
                continue;  // Robolectric records a bindService as a start too.
            }
            Service service = instance(intent.getComponent().getClassName());
            // Kept so that a stopSelf with an older start id leaves the service running.
            lastStartIds.put(service, ++startId);
            service.onStartCommand(intent, 0, startId);
            destroyIfStopped(service);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Copied first, because destroyIfStopped removes entries from the map during the loop.
        for (Service service : services.values().toArray(new Service[0])) {
            destroyIfStopped(service);
        }
    }

    private boolean isBind(Intent intent) {
        for (Intent bind : bindIntents) {
            if (bind.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    private void destroyIfStopped(Service service) {
        ShadowService shadow = shadowOf(service);
        Integer last = lastStartIds.get(service);
        // A service that was only bound has no start id and is never destroyed here; a stop id of
        // 0 or the latest start id destroys it.
        if (shadow.isStoppedBySelf() && last != null
                && (shadow.getStopSelfId() == 0 || shadow.getStopSelfId() == last)) {
            services.values().remove(service);
            lastStartIds.remove(service);
            service.onDestroy();
        }
    }

    /** Steps until done holds; fails after ten seconds. */
    public void runUntil(BooleanSupplier done) {
        // Wall-clock time, because step() does not advance it and the sleep gives other threads
        // real time.
        long end = System.currentTimeMillis() + 10000;
        // Steps once even if done already holds.
        step();
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            step();
        }
    }
}
