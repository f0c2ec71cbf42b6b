package com.evravel.sabyan.mp3.offline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * A binder for clients in the same process: it hands out the bound service itself through
 * {@link #serviceReference}. The reference is weak, so a client holding the binder does not keep
 * a destroyed service alive.
 */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public LocalBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
