package com.pellezo.djtrukoleng2020offline;

import android.os.Binder;

/**
 * Hands a bound caller the service itself.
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
