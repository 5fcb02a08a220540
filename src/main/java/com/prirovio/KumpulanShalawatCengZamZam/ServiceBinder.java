/*
 * Wraps a local service in a weak reference so a bound client can call it directly; get() returns
 * null once the service has been collected.
 */
package com.prirovio.KumpulanShalawatCengZamZam;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind. A bound client reaches the service itself
 * through serviceReference.get(); the reference is weak so a binder kept by a client does not
 * keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		serviceReference = new WeakReference<T>(service);
	}
}
