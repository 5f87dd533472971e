package com.elvonia.iTutor2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays Android's part for the services that the app starts, which Robolectric only records: each
 * service is created at its first start, and each start hands it its start command. Call run() on
 * the main thread, as Android does.
 */
public final class StartedServices {

    private final Map<String, ServiceController<? extends Service>> created = new HashMap<>();
    private int startId;

    public void run() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
            ServiceController<? extends Service> service = created.get(name);
            if (service == null) {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                created.put(name, service);
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }
}
