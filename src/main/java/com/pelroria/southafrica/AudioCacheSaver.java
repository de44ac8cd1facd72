/*
 * Takes the map the service has registered under FILENAME and serialises it with
 * AudioCacheMap.writeTo on the worker thread. It then reports the outcome to the service's
 * receivers through LocalBroadcastManager.
 */
package com.pelroria.southafrica;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the registered map of FILENAME to the app's private file of that name and answers SAVED
 * or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}
	/**
	 * The foreground notification, on the "audio_cache" channel, of the services that write a
	 * cache file.
	 */
	static Notification notification(Context context)
	{
		return new NotificationCompat.Builder(context, "audio_cache").setContentTitle(context.getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_sys_download).build();
	}
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// The process runs as a foreground service for the whole write; the notification id
		// differs from the updater's 3.
		this.startForeground(2, AudioCacheSaver.notification(this));
		String filename = intent.getStringExtra("com.pelroria.southafrica.extra.FILENAME");
		AudioCacheMap cache = AudioCacheService.getCacheMap(filename);
		// ERROR is the default and is replaced by SAVED only after writeTo returns, so a missing
		// map and a failed write both answer ERROR.
		final Intent broadcastIntent = new Intent("com.pelroria.southafrica.AudioCacheSaver.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.pelroria.southafrica.extra.FILENAME", filename);
		if (null != cache)
		{
			try
			{
				cache.writeTo(this.getFileStreamPath(filename));
				broadcastIntent.setAction("com.pelroria.southafrica.AudioCacheSaver.broadcast.SAVED");
			}
			catch (IOException ignored)
			{
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
