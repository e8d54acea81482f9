/*
 * Hands a bound client the service object itself, typed by T, so the client calls its methods
 * directly.
 */
package com.torbelio.poussi;

import android.os.Binder;

/**
 * Binder that a service returns from onBind, so that a client in this process can reach the
 * service itself.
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
