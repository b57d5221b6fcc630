package com.mivorio.dev137436.app448512;

import android.app.Service;

/**
 * The binder that AudioService, SoundboardService and AudioCacheService return from onBind.
 */
public class LocalBinder<T extends Service> extends ServiceBinder {
    public LocalBinder(T service) {
        super(service);
    }
}
