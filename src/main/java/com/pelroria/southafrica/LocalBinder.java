/*
 * Works only within one process: the client casts the IBinder it receives back to LocalBinder and
 * calls getService.
 */
package com.pelroria.southafrica;

import android.os.Binder;

/**
 * Returned by onBind so that a client in the same process gets the service itself.
 */
public class LocalBinder<T> extends Binder
{
	private final T service;
	public LocalBinder(T service)
	{
		this.service = service;
	}
	public T getService()
	{
		return this.service;
	}
}
