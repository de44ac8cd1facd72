/*
 * Tests the cache service's downloads against a local HTTP server on a free loopback port. The
 * server logs each request path. It answers .mp3 with the AUDIO bytes as audio/mpeg, .html with
 * the same bytes as text/html, and anything else with a 404 and no body. Downloads are started
 * through DOWNLOAD intents or direct service calls. Tests then check the broadcast order, the
 * file's bytes, the item's status and saved flag, the cache file on disk, the end of the
 * foreground state, and whether the autoplay PendingIntent fired.
 */
package com.pelroria.southafrica;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.service.notification.StatusBarNotification;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest
{
	/**
	 * Shared by all tests and refilled with 7s in each setup, so the bytes of a downloaded file
	 * can be compared exactly.
	 */
	static final byte[] AUDIO = new byte[20000];
	private final AndroidHost host = new AndroidHost();
	private HttpServer server;
	/**
	 * Request paths in arrival order, so tests can tell whether a download reached the network.
	 */
	private final List<String> requests = new ArrayList<>();
	private AudioCacheService service;
	@Before
	public void startServer() throws IOException
	{
		Arrays.fill(AUDIO, (byte) 7);
		// Port 0 lets the system pick a free port, which url() reads back.
		this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		this.server.createContext("/", new HttpHandler()
		{
			@Override
			public void handle(HttpExchange exchange) throws IOException
			{
				String path = exchange.getRequestURI().getPath();
				DownloadTest.this.requests.add(path);
				boolean found = path.endsWith(".mp3") || path.endsWith(".html");
				exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
				// A length of -1 sends no body. When found, Content-Length is set to AUDIO.length.
				exchange.sendResponseHeaders(found ? 200 : 404, found ? AUDIO.length : -1);
				OutputStream out = exchange.getResponseBody();
				if (found)
				{
					out.write(AUDIO);
				}
				// Closing the body ends the exchange, and this is needed for the 404 case as well.
				out.close();
			}
		});
		this.server.start();
		this.service = this.host.bind();
		// Downloads are recorded in downloads.cache, which setup checks against later.
		this.service.switchCache("downloads.cache", true);
		this.host.settle();
		this.host.broadcasts.clear();
	}
	@After
	public void close()
	{
		this.host.close();
		this.server.stop(0);
	}
	private String url(String path)
	{
		// Built from the port the server actually bound. The full URL is also the item key the
		// tests look up.
		return "http://127.0.0.1:" + this.server.getAddress().getPort() + path;
	}
	private void download(String path, boolean overwrite)
	{
		this.host.start(this.host.cacheIntent("DOWNLOAD").putExtra("com.pelroria.southafrica.extra.FROM_URI", this.url(path)).putExtra("com.pelroria.southafrica.extra.OVERWRITE", overwrite));
	}
	private void assertSavedAndForegroundGone()
	{
		assertTrue(this.host.actions().contains("SAVED"));
		assertTrue(this.host.app.getFileStreamPath("downloads.cache").exists());
		// Once a download has finished, the service must have left the foreground.
		assertTrue(shadowOf(this.service).isForegroundStopped());
	}
	@Test
	public void downloadFetchesTheFileIntoTheCache() throws IOException
	{
		final NotificationManager notificationManager = this.service.getSystemService(NotificationManager.class);
		final List<String> texts = new ArrayList<>();
		// Each PROGRESS broadcast snapshots the text of every active notification. Later the test
		// requires that the item's filename showed up in one of them while the download ran.
		IntentFilter progress = new IntentFilter("com.pelroria.southafrica.FileDownloader.broadcast.PROGRESS");
		progress.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this.host.app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				for (StatusBarNotification notification : notificationManager.getActiveNotifications())
				{
					texts.add(notification.getNotification().extras.getString(Notification.EXTRA_TEXT));
				}
			}
		}, progress);
		// A broadcast PendingIntent with action "play". The test expects it to be the first
		// broadcast the app sends once the download finishes.
		PendingIntent autoplay = PendingIntent.getBroadcast(this.host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
		this.host.start(this.host.cacheIntent("DOWNLOAD").putExtra("com.pelroria.southafrica.extra.FROM_URI", this.url("/a.mp3"))
				.putExtra("com.pelroria.southafrica.extra.AUTOPLAY", true).putExtra("com.pelroria.southafrica.extra.AUTOPLAY_INTENT", autoplay));
		String key = this.url("/a.mp3");
		String path = this.host.last("DOWNLOADED").getStringExtra("com.pelroria.southafrica.extra.TO_PATH");
		assertTrue(this.host.actions().indexOf("DOWNLOADING") < this.host.actions().indexOf("DOWNLOADED"));
		assertEquals(this.service.getPath(key), path);
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
		assertTrue(this.service.isSaved(key));
		assertEquals(CacheItem.Status.DOWNLOADED, this.service.getItem(key).status);
		assertTrue(texts.contains(this.service.getFilename(key)));
		assertEquals("play", shadowOf(this.host.app).getBroadcastIntents().get(0).getAction());
		this.assertSavedAndForegroundGone();
		this.host.broadcasts.clear();
		// A queued download also runs once settled and ends in another DOWNLOADED.
		assertTrue(this.service.queueDownload(this.url("/b.mp3")));
		this.host.settle();
		assertTrue(this.host.actions().contains("DOWNLOADED"));
	}
	@Test
	public void downloadEndingAfterACacheSwitchUpdatesItsOwnCacheFile() throws IOException
	{
		String key = this.url("/a.mp3");
		PendingIntent autoplay = PendingIntent.getBroadcast(this.host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
		// The cache is switched while this download is still running. After settling, the item is
		// saved with an existing file in downloads.cache, the cache it started in, and autoplay
		// still fires.
		assertTrue(this.service.download(key, false, true, autoplay));
		this.service.switchCache("other.cache", true);
		this.host.settle();
		CacheItem item = AudioCacheMap.readFrom(this.host.app.getFileStreamPath("downloads.cache")).getItem(key);
		assertTrue(item.saved && new File(item.path).exists());
		assertEquals(item.path, this.host.last("DOWNLOADED").getStringExtra("com.pelroria.southafrica.extra.TO_PATH"));
		assertEquals("play", shadowOf(this.host.app).getBroadcastIntents().get(0).getAction());
	}
	@Test
	public void cachedFileIsFetchedOnlyWithOverwrite()
	{
		this.download("/a.mp3", false);
		this.host.broadcasts.clear();
		this.download("/a.mp3", false);
		assertEquals(this.service.getPath(this.url("/a.mp3")), this.host.last("ALREADY_IN_CACHE").getStringExtra("com.pelroria.southafrica.extra.TO_PATH"));
		// The second request without overwrite is answered ALREADY_IN_CACHE from the cached path,
		// and the server sees no new request.
		assertEquals(1, this.requests.size());
		this.host.broadcasts.clear();
		this.download("/b.mp3", false);
		this.assertSavedAndForegroundGone();
		this.download("/a.mp3", true);
		// Only the overwriting download fetches "/a.mp3" a second time.
		assertEquals(Arrays.asList("/a.mp3", "/b.mp3", "/a.mp3"), this.requests);
	}
	@Test
	public void failedDownloadsAreErrorsAndBadRequestsAreRefused()
	{
		// A 404 and a text/html response both leave the item in ERROR with no file, and the FILE
		// extra holds the reason.
		for (String path : new String[] {"/missing.ogg", "/page.html"})
		{
			this.host.broadcasts.clear();
			this.download(path, false);
			assertEquals(CacheItem.Status.ERROR, this.service.getItem(this.url(path)).status);
			assertFalse(new File(this.service.getPath(this.url(path))).exists());
			String message = this.host.last("ERROR").getStringExtra("com.pelroria.southafrica.extra.FILE");
			assertTrue(message, message.contains(path.endsWith(".html") ? "text/html" : "404"));
		}
		// The queued download of a missing file is still pending when the cache switch happens.
		// Settling lets both finish.
		assertTrue(this.service.queueDownload(this.url("/gone.ogg")));
		this.service.switchCache("other.cache", true);
		this.host.settle();
		assertFalse(this.service.queueDownload(""));
		// With external storage unmounted, downloads are refused and the service leaves the
		// foreground.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertFalse(this.service.queueDownload(this.url("/c.mp3")));
		assertTrue(shadowOf(this.service).isForegroundStopped());
	}
}
