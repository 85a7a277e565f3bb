/*
 * A Binder for in-process binding that carries only a weak reference to its service; callers must
 * check serviceRef.get() for null.
 */
package com.mivorio.dev542547.app872069;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that AudioService and AudioCacheService return. The reference is weak, so a binder
 * held after its service is gone gives null instead of keeping the service alive.
 */
public class LocalBinder<S> extends Binder {
    public final WeakReference<S> serviceRef;

    public LocalBinder(S service) {
        serviceRef = new WeakReference<>(service);
    }
}
