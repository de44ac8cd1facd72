/*
 * A new item has an empty path, saved false, status READY and progress 0; empty() builds a new one
 * on each call, so no two callers share it.
 */
package com.pelroria.southafrica;

/**
 * One entry of the audio cache: where its file is, whether that file is saved, and its download
 * state.
 */
public class CacheItem
{
	public enum Status
	{
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}
	public String path = "";
	public boolean saved;
	public Status status = Status.READY;
	public int progress;
	/**
	 * What is answered for a key that the cache does not hold.
	 */
	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
