/*
 * When a map is registered under the name, it is changed there, so a bound client sees the change
 * at once. Otherwise the change exists only in the file written here.
 */
package com.pelroria.southafrica;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Finishes a download for the cache AUDIO_CACHE_FILENAME, which need not be current: KEY is marked
 * saved at PATH and DOWNLOADED in that cache's map (the registered one, else its private file),
 * and the file is written. Answers SAVED with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT, or ERROR
 * with KEY.
 */
public class AudioCacheUpdater extends IntentService
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}
	@Override
	protected void onHandleIntent(Intent intent)
	{
		this.startForeground(3, AudioCacheSaver.notification(this));
		String filename = intent.getStringExtra("com.pelroria.southafrica.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.pelroria.southafrica.extra.KEY");
		String path = intent.getStringExtra("com.pelroria.southafrica.extra.PATH");
		final Intent broadcastIntent = new Intent("com.pelroria.southafrica.AudioCacheUpdater.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.pelroria.southafrica.extra.KEY", key);
		try
		{
			File file = this.getFileStreamPath(filename);
			AudioCacheMap cache = AudioCacheService.getCacheMap(filename);
			// With no registered map the cache is read from its private file; a missing file
			// throws FileNotFoundException, an IOException, and so answers ERROR.
			if (null == cache)
			{
				cache = AudioCacheMap.readFrom(file);
			}
			// Path and saved are set before the status, so a status listener told DOWNLOADED
			// already finds the saved path.
			cache.setPath(key, path);
			cache.setSaved(key, true);
			cache.setStatus(key, CacheItem.Status.DOWNLOADED);
			cache.writeTo(file);
			// PATH, AUTOPLAY and AUTOPLAY_INTENT are added only on success; an ERROR answer
			// carries KEY alone, and AUTOPLAY defaults to false.
			broadcastIntent.setAction("com.pelroria.southafrica.AudioCacheUpdater.broadcast.SAVED");
			broadcastIntent.putExtra("com.pelroria.southafrica.extra.PATH", path);
			broadcastIntent.putExtra("com.pelroria.southafrica.extra.AUTOPLAY", intent.getBooleanExtra("com.pelroria.southafrica.extra.AUTOPLAY", false));
			broadcastIntent.putExtra("com.pelroria.southafrica.extra.AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra("com.pelroria.southafrica.extra.AUTOPLAY_INTENT"));
		}
		catch (IOException ignored)
		{
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
