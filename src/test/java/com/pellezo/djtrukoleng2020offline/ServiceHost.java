package com.pellezo.djtrukoleng2020offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the app's services in a test: starts each service that the app asks
 * for (one running instance per class, as Android keeps), and collects the local broadcasts named.
 */
final class ServiceHost {
    static final String EXTRA = "com.pellezo.djtrukoleng2020offline.extra.";
    static final String CACHE = "com.pellezo.djtrukoleng2020offline.AudioCache.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> running = new LinkedHashMap<>();
    final List<Intent> received = new CopyOnWriteArrayList<>();
    private int startId;

    ServiceHost(String... broadcasts) {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : broadcasts) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        return (T) running.computeIfAbsent(serviceClass.getName(),
                name -> Robolectric.buildService(serviceClass).create()).get();
    }

    /** Starts the intent's service with it, as startService does. */
    void start(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = running.get(name);
        if (controller == null) {
            try {
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            running.put(name, controller);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    void command(Class<? extends Service> serviceClass, Intent intent) {
        service(serviceClass);
        start(intent.setClassName(app, serviceClass.getName()));
    }

    /** Stops and forgets the running instance, so the next start makes a new one. */
    void stop(Class<? extends Service> serviceClass) {
        ServiceController<? extends Service> controller = running.remove(serviceClass.getName());
        if (controller != null) {
            controller.destroy();
        }
    }

    void stopAll() {
        for (String name : new ArrayList<>(running.keySet())) {
            running.remove(name).destroy();
        }
    }

    /** Runs the main looper and the services asked for until the named broadcast arrives. */
    Intent await(String action) {
        final Intent[] found = new Intent[1];
        until(action, () -> {
            for (Intent intent : received) {
                if (action.equals(intent.getAction())) {
                    received.remove(intent);
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Runs the main looper and the services asked for until done holds, for 10 s at most. */
    void until(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
                start(next);
            }
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out waiting for " + what);
    }
}
