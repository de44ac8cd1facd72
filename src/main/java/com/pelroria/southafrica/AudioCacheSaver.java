package com.pelroria.southafrica;

import android.app.IntentService;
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
	@Override
	protected void onHandleIntent(Intent intent)
	{
		this.startForeground(2, new NotificationCompat.Builder(this, "audio_cache").setContentTitle(this.getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_sys_download).build());
		String filename = intent.getStringExtra("com.pelroria.southafrica.extra.FILENAME");
		AudioCacheMap cache = AudioCacheService.getCacheMap(filename);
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
