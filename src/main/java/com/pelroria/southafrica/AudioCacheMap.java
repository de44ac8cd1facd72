/*
 * Keeps each key's CacheItem in a LinkedHashMap in insertion order, so the eldest is the key added
 * first, and setting a field of an existing key leaves its place unchanged. Item reads and writes
 * go through synchronized methods, and statusListener is called while the lock is held. writeTo
 * stores key, path, saved and status but not progress, so an item read back by readFrom has
 * progress 0.
 */
package com.pelroria.southafrica;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cached items by URI, at most cacheSize of them: one more drops the eldest, whose saved file
 * is deleted and reported to deleteListener. Status changes reach statusListener. A cache file
 * holds the items as a JSON array, written and read here for the saver, loader and updater.
 */
public class AudioCacheMap
{
	public interface DeleteListener
	{
		void onDeleted(String key, String path, boolean success);
	}
	/**
	 * With a size of 0 this map keeps nothing: any put makes the size 1, which exceeds 0, so the
	 * new item is removed at once.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
	public StatusListener statusListener;
	public DeleteListener deleteListener;
	private final Map<String, CacheItem> items;
	public AudioCacheMap(final int cacheSize, DeleteListener deleteListener)
	{
		this.deleteListener = deleteListener;
		this.items = new LinkedHashMap<String, CacheItem>()
		{
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
			{
				// Checked after each put and each putAll entry; with cacheSize 3, adding a fourth
				// new key drops the first key added.
				if (this.size() > cacheSize)
				{
					// Deletion only starts here and finishes on a background task, so
					// deleteListener hears the outcome after the entry has already left the map.
					AudioCacheMap.this.deleteFile(eldest.getKey(), eldest.getValue());
					return true;
				}
				return false;
			}
		};
	}
	private void deleteFile(final String key, CacheItem item)
	{
		final String path = item.path;
		if (item.saved && new File(path).exists())
		{
			new FileDeleter(new FileDeleter.DeleteCallback()
			{
				@Override
				public void onResult(boolean success)
				{
					if (null != AudioCacheMap.this.deleteListener)
					{
						AudioCacheMap.this.deleteListener.onDeleted(key, path, success);
					}
				}
			}).execute(path);
		}
	}
	/**
	 * Gets or creates the item for key; every setter goes through here, so setting any field of an
	 * unknown key adds it to the map and may evict the eldest.
	 */
	private CacheItem putItem(String key)
	{
		CacheItem item = this.items.get(key);
		if (null == item)
		{
			item = new CacheItem();
			this.items.put(key, item);
		}
		return item;
	}
	public synchronized boolean contains(String key)
	{
		return this.items.containsKey(key);
	}
	public synchronized CacheItem getItem(String key)
	{
		CacheItem item = this.items.get(key);
		// A missing key yields a fresh empty item, not null; changing that item does not touch the
		// map.
		return null != item ? item : CacheItem.empty();
	}
	public boolean isSaved(String key)
	{
		return this.getItem(key).saved;
	}
	public String getPath(String key)
	{
		return this.getItem(key).path;
	}
	public String getFilename(String key)
	{
		return new File(this.getPath(key)).getName();
	}
	public String getDirectory()
	{
		return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
	}
	/**
	 * A path in the cache directory named after the URI's hash and its last segment.
	 */
	public String createPath(String uri)
	{
		// toHexString prints the hash unsigned, so a hash of -1 becomes ffffffff; a URI ending in
		// /b.mp3 gets that hex, an underscore and b.mp3, and a URI with no path segment gets the
		// hex alone.
		String name = Integer.toHexString(uri.hashCode());
		String segment = Uri.parse(uri).getLastPathSegment();
		if (null != segment)
		{
			name += "_" + segment;
		}
		return new File(this.getDirectory(), name).getPath();
	}
	public synchronized void setPath(String key, String path)
	{
		this.putItem(key).path = path;
	}
	public synchronized void setSaved(String key, boolean saved)
	{
		this.putItem(key).saved = saved;
	}
	public synchronized void setStatus(String key, CacheItem.Status status)
	{
		this.putItem(key).status = status;
		if (null != this.statusListener)
		{
			this.statusListener.onStatusChanged(key, status);
		}
	}
	public synchronized void setProgress(String key, int progress)
	{
		this.putItem(key).progress = progress;
	}
	public synchronized void setProgress(String key, int progress, CacheItem.Status status)
	{
		// Both steps run under one lock, so other synchronized callers see progress and status
		// change together.
		this.setProgress(key, progress);
		this.setStatus(key, status);
	}
	/**
	 * The other map's items come in, replacing this map's items of the same keys.
	 */
	public synchronized void mergeFrom(AudioCacheMap other)
	{
		synchronized (other)
		{
			// Entries go in one at a time, so eviction can drop entries during the merge; the
			// CacheItem objects are shared with other, not copied.
			this.items.putAll(other.items);
		}
	}
	public synchronized void writeTo(File file) throws IOException
	{
		JSONArray array = new JSONArray();
		try
		{
			for (Map.Entry<String, CacheItem> entry : this.items.entrySet())
			{
				CacheItem item = entry.getValue();
				array.put(new JSONObject().put("key", entry.getKey()).put("path", item.path).put("saved", item.saved).put("status", item.status.name()));
			}
		}
		catch (JSONException e)
		{
			throw new IOException(e);
		}
		FileOutputStream out = new FileOutputStream(file);
		try
		{
			out.write(array.toString().getBytes("UTF-8"));
		}
		finally
		{
			out.close();
		}
	}
	public static AudioCacheMap readFrom(File file) throws IOException
	{
		byte[] data = new byte[(int) file.length()];
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		try
		{
			in.readFully(data);
		}
		finally
		{
			in.close();
		}
		// Items arrive in file order under the service's size limit, so a file holding more items
		// than that keeps only the last ones; a key listed twice keeps its first place but takes
		// the later values.
		AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
		try
		{
			JSONArray array = new JSONArray(new String(data, "UTF-8"));
			for (int i = 0; i < array.length(); i++)
			{
				JSONObject object = array.getJSONObject(i);
				CacheItem item = cache.putItem(object.getString("key"));
				item.path = object.getString("path");
				item.saved = object.getBoolean("saved");
				item.status = CacheItem.Status.valueOf(object.getString("status"));
			}
		}
		catch (JSONException e)
		{
			throw new IOException(e);
		}
		return cache;
	}
}
