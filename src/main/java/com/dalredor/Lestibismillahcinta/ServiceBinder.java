package com.dalredor.Lestibismillahcinta;

import android.os.Binder;

/**
 * The binder a bound client receives; it hands back the service itself.
 */
public class ServiceBinder<T> extends Binder {

    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
