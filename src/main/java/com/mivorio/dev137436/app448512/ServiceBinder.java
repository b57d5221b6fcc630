package com.mivorio.dev137436.app448512;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * A binder for a service that runs in this process: clients read the service itself from
 * serviceReference. The reference is weak, so a binder held after the service ends does not keep it.
 */
public class ServiceBinder extends Binder {
    final WeakReference<Service> serviceReference;

    ServiceBinder(Service service) {
        serviceReference = new WeakReference<Service>(service);
    }
}
