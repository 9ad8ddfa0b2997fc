package com.callevio.machidelphinasa7biwadlxij;

import android.os.Binder;

/**
 * The binder a local service returns from onBind; it gives the bound client the service itself.
 */
public final class ServiceBinder<T> extends Binder {

	private final T service;

	public ServiceBinder(T service) {

		this.service = service;
	}

	public T getService() {

		return service;
	}
}
