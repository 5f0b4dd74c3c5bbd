package com.WelviTix.dirchihaja;

import android.os.Binder;

/**
 * Gives a bound local service back to the one that binds it.
 */
public class LocalBinder<T> extends Binder {
    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    /**
     * Returns the same instance given to the constructor, so every binder user shares its state.
     */
    public T getService() {
        return service;
    }
}
