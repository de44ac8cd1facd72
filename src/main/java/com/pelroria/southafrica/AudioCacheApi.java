/*
 * Item queries and setters take a cache key, while queueDownload, download and deleteCached take
 * the source URI; the tests use that URI itself as the key.
 */
package com.pelroria.southafrica;

import android.app.PendingIntent;

/**
 * The cache calls that a bound client makes on AudioCacheService.
 */
public interface AudioCacheApi
{
	void setStatusListener(StatusListener statusListener);
	void setProgress(String key, int progress);
	/**
	 * Sets progress and status together; only the status part reaches the status listener.
	 */
	void setProgress(String key, int progress, CacheItem.Status status);
	void setStatus(String key, CacheItem.Status status);
	void setSaved(String key, boolean saved);
	String getDirectory();
	CacheItem getItem(String key);
	boolean contains(String key);
	boolean isSaved(String key);
	String getPath(String key);
	String getFilename(String key);
	boolean queueDownload(String fromUri);
	boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
	boolean deleteCached(String fromUri);
}
