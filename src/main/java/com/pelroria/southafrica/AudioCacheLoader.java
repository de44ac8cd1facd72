/*
 * Runs on an IntentService worker thread, one request at a time. Apart from registering the map,
 * its only output is a local broadcast, and every request ends in exactly one, so a receiver
 * waiting on a load always hears back.
 */
package com.pelroria.southafrica;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a new map, registers it under that name, and answers
 * LOADED, FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE as given.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}
	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.pelroria.southafrica.extra.FILENAME");
		File file = this.getFileStreamPath(filename);
		// The answer starts as FILE_NOT_FOUND and is overwritten only when the file exists, so a
		// missing file needs no branch of its own.
		final Intent broadcastIntent = new Intent("com.pelroria.southafrica.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.pelroria.southafrica.extra.FILENAME", filename);
		broadcastIntent.putExtra("com.pelroria.southafrica.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.pelroria.southafrica.extra.MERGE_AND_DELETE", false));
		if (file.exists())
		{
			try
			{
				// The map is registered before LOADED is sent, so a receiver of LOADED can already
				// fetch it by FILENAME.
				AudioCacheService.putCacheMap(filename, AudioCacheMap.readFrom(file));
				broadcastIntent.setAction("com.pelroria.southafrica.AudioCacheLoader.broadcast.LOADED");
			}
			catch (IOException e)
			{
				broadcastIntent.setAction("com.pelroria.southafrica.AudioCacheLoader.broadcast.ERROR");
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
