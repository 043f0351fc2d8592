package com.telvovo.bcs.lagupss.sleman;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound client the service itself; weak, so a leaked binder does not keep it alive. */
class ServiceBinder<T> extends Binder {
    final WeakReference<T> serviceRef;

    ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
