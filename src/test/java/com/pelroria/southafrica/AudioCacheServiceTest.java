/*
 * Checks AudioCacheService through AndroidHost. Starting it creates the notification channel and
 * registers its receivers, and destroying it unregisters them. A bound client's changes and
 * queries go through its map.
 */
package com.pelroria.southafrica;

import android.app.NotificationManager;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	private final AndroidHost host = new AndroidHost();
	@After
	public void close()
	{
		this.host.close();
	}
	/**
	 * Sends the broadcast FileDownloader would send, to see whether the service relays it as an
	 * AudioCache DOWNLOADING.
	 */
	private void sendDownloading()
	{
		Intent intent = new Intent("com.pelroria.southafrica.FileDownloader.broadcast.DOWNLOADING");
		intent.putExtra("com.pelroria.southafrica.extra.AUDIO_CACHE_FILENAME", "");
		intent.putExtra("com.pelroria.southafrica.extra.FROM_URI", "http://127.0.0.1/a.mp3");
		LocalBroadcastManager.getInstance(this.host.app).sendBroadcast(intent);
		this.host.settle();
	}
	@Test
	public void startCreatesChannelAndReceiversAndDestroyUnregistersThem()
	{
		this.host.start(this.host.cacheIntent("START"));
		this.host.start(this.host.cacheIntent("SET_ITEM"));
		NotificationManager notificationManager = this.host.app.getSystemService(NotificationManager.class);
		assertEquals("Audio cache", notificationManager.getNotificationChannel("audio_cache").getName().toString());
		this.sendDownloading();
		assertTrue(this.host.actions().contains("DOWNLOADING"));
		this.host.destroy();
		this.host.broadcasts.clear();
		// With the service destroyed, the same broadcast yields no AudioCache broadcast at all.
		this.sendDownloading();
		assertEquals(new ArrayList<String>(), this.host.actions());
	}
	@Test
	public void boundClientQueriesAndChangesTheMap()
	{
		AudioCacheService service = this.host.bind();
		final List<String> heard = new ArrayList<>();
		service.setStatusListener(new StatusListener()
		{
			@Override
			public void onStatusChanged(String key, CacheItem.Status status)
			{
				heard.add(key + " " + status);
			}
		});
		// Only status changes reach the listener: setProgress with a status notifies once and
		// setSaved not at all, hence two entries.
		service.setStatus("k", CacheItem.Status.QUEUED);
		service.setProgress("k", 40, CacheItem.Status.DOWNLOADING);
		service.setSaved("k", true);
		this.host.settle();
		assertEquals("[k QUEUED, k DOWNLOADING]", heard.toString());
		Intent statusChange = this.host.last("STATUS_CHANGE");
		// STATUS_CHANGE names the key under FILE and gives the status by its enum name.
		assertEquals("DOWNLOADING", statusChange.getStringExtra("com.pelroria.southafrica.extra.STATUS"));
		assertEquals("k", statusChange.getStringExtra("com.pelroria.southafrica.extra.FILE"));
		assertTrue(service.contains("k") && service.isSaved("k"));
		assertEquals(40, service.getItem("k").progress);
		assertEquals(CacheItem.Status.DOWNLOADING, service.getItem("k").status);
		// An unknown key is neither contained nor saved, since getItem answers an empty item.
		assertFalse(service.contains("other") || service.isSaved("other"));
		assertTrue(service.queueDownload("http://127.0.0.1/b.mp3"));
		// queueDownload gives the URI a path inside getDirectory whose name ends with the URI's
		// last segment.
		assertTrue(service.getPath("http://127.0.0.1/b.mp3").startsWith(service.getDirectory() + "/"));
		assertTrue(service.getFilename("http://127.0.0.1/b.mp3").endsWith("b.mp3"));
	}
}
