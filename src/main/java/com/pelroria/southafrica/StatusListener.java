/*
 * Runs on the thread that set the status, inside AudioCacheMap's lock.
 */
package com.pelroria.southafrica;

public interface StatusListener
{
	void onStatusChanged(String key, CacheItem.Status status);
}
