package com.garvovik.songs.ikhits;

import android.os.Binder;

/**
 * Binder for a local service; hands the service itself to the bound client.
 */
public class ServiceBinder<T> extends Binder {
	private final T service;

	public ServiceBinder (T service) {
		this.service = service;
	}

	public T getService() {
		return service;
	}
}
