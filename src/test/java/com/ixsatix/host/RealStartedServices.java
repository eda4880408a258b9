package com.ixsatix.host;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * startService as Android does it. Robolectric only records the intent, and runs a service only
 * while a client is bound (it destroys it at the last unbind). Here the system creates the service
 * if it is not running, holds it with a binding of its own until the service stops itself
 * ({@link RealService}), and hands it the intent in onStartCommand. Registered in
 * robolectric.properties.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class RealStartedServices extends ShadowContextImpl {

    /** The system's binding of each started service that has not stopped itself. */
    static final Map<ComponentName, ServiceConnection> started = new HashMap<>();
    private static int startId;

    @Implementation
    @Override
    protected ComponentName startService(Intent service) {
        ComponentName component = super.startService(service);
        start(service, service);
        return component;
    }

    /** Starts the service, or gives a running one the intent (null: a sticky restart). */
    static synchronized void start(Intent service, Intent delivered) {
        ComponentName component = service.getComponent();
        if (!started.containsKey(component)) {
            ServiceConnection system = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            };
            RuntimeEnvironment.getApplication().bindService(service, system, Context.BIND_AUTO_CREATE);
            started.put(component, system);
        }
        int id = ++startId;
        // After onCreate, which the binding posts to the main thread.
        new Handler(Looper.getMainLooper()).post(() -> running(component).onStartCommand(delivered, 0, id));
    }

    /** The service stopped itself: the system lets it go; it is destroyed once no client is bound. */
    static synchronized void stopped(Service service) {
        ServiceConnection system = started.remove(new ComponentName(service, service.getClass()));
        if (system != null) {
            RuntimeEnvironment.getApplication().unbindService(system);
        }
    }

    private static Service running(ComponentName component) {
        try {
            Object record = ((Map<?, ?>) Phone.field(Phone.realBoundServices(), "records")).get(component);
            return (Service) Phone.field(record, "service");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
