package com.dallarix.religi.pallapa.mp3.terlengkap;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by a local service's onBind; the client reads
 * {@code ((ServiceBinder) binder).serviceReference.get()}. The reference is weak so that a
 * client holding the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
