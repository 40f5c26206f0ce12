package com.mivorio.dev842139.app997605;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to its clients: it holds the service by a weak reference, so a
 * client that keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {

	/**
	 * get() returns null once the service has been collected, so every use must check for it.
	 */
	final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<>(service);
	}
}
