/*
 * Binding runs on a newly started thread against the application context with BIND_AUTO_CREATE.
 * The connection callback stores the service, marks it bound, gives it to a LorsaviaActivity and
 * notifies the delegate. If an unbind is asked for before that callback, the request is kept as a
 * flag and the callback carries it out instead of connecting. On disconnection the service is
 * cleared in both places, while serviceIsBound keeps its value.
 */
package com.lorsavia.android.ScienceMagazine.service;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.lorsavia.android.ScienceMagazine.activities.LorsaviaActivity;

/**
 * Binds an activity to LorsaviaService and forwards the connection events to a delegate.
 */
public class ServiceConnectionHelper {

    boolean serviceIsBound = false;
    LorsaviaService service;
    Activity activity;
    ServiceDelegate delegate;
    /**
     * Once set, it stays set; a later doBindService through this helper therefore ends in an
     * immediate unbind.
     */
    boolean unbindRequested = false;

    /**
     * The activity becomes the delegate only if it implements ServiceDelegate; otherwise no
     * connection events are forwarded.
     */
    public ServiceConnectionHelper(Activity activity) {
        this.activity = activity;
        if (activity instanceof ServiceDelegate) {
            this.delegate = (ServiceDelegate) activity;
        }
    }

    public ServiceConnectionHelper(Activity activity, ServiceDelegate delegate) {
        this.activity = activity;
        this.delegate = delegate;
    }

    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceIn) {
            // An unbind asked for before this callback is done now.
            if (unbindRequested) {
                activity.getApplicationContext().unbindService(this);
                return;
            }
            // The cast holds because the binder comes from LorsaviaService.onBind in the same
            // process.
            service = ((LorsaviaService.LorsaviaServiceBinder) serviceIn).getService();
            if (service != null) {
                serviceIsBound = true;
            }
            // A LorsaviaActivity also gets the service reference, so it can queue operations
            // directly.
            if (activity instanceof LorsaviaActivity) {
                ((LorsaviaActivity) activity).setLorsaviaService(service);
            }
            if (delegate != null) {
                delegate.serviceConnected();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The binding is still registered after this callback, so the system can call
            // onServiceConnected again if the service comes back.
            service = null;
            if (activity instanceof LorsaviaActivity) {
                ((LorsaviaActivity) activity).setLorsaviaService(null);
            }
            if (delegate != null) {
                delegate.serviceDisconnected();
            }

        }
    };

    public void doBindService() {

        // bindService is called from a worker thread, while the ServiceConnection callbacks are
        // delivered on the main thread.
        Thread th = new Thread() {
            @Override
            public void run() {
                // The application context is used for both binding and unbinding, because an
                // unbind must go through the same context as the bind.
                activity.getApplicationContext().bindService(
                        new Intent(activity, LorsaviaService.class), serviceConnection,
                        Context.BIND_AUTO_CREATE);
            }
        };
        th.start();

    }

    public void doUnbindService() {

        // Unbinds when the connect callback marked the service as bound; before that callback the
        // unbind is left to it.
        if (serviceIsBound) {
            // Detach our existing connection.
            activity.getApplicationContext().unbindService(serviceConnection);
            serviceIsBound = false;
        } else {
            unbindRequested = true;
        }
    }

    public boolean isServiceIsBound() {
        return serviceIsBound;
    }

    public void setServiceIsBound(boolean serviceIsBound) {
        this.serviceIsBound = serviceIsBound;
    }

    public LorsaviaService getLorsaviaService() {
        return service;
    }

    public void setLorsaviaService(LorsaviaService service) {
        this.service = service;
    }

}
