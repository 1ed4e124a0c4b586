package com.Seltarix.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind. A bound client takes the service itself from
 * serviceReference; the reference is weak, so a client holding the binder does not keep a
 * destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        this.serviceReference = new WeakReference<>(service);
    }
}
