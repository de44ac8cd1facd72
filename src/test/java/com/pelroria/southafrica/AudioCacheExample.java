/*
 * Binds first so it can call the service directly, then registers a receiver that prints
 * broadcasts and checks the active notifications on each one. Each entry is sent through
 * host.start and settled before the next, so output follows the given order. For example,
 * SAVE_CACHE FILENAME=a.cache ONLY_IF_CHANGED=true sends that action with a String FILENAME and a
 * boolean ONLY_IF_CHANGED.
 */
package com.pelroria.southafrica;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The start: runs AudioCacheService with AndroidHost playing Android. With -Dcache=NAME that cache
 * is selected first, as an in-package client does. -Dintents holds the intents to send, split by
 * ';', each "ACTION KEY=VALUE ..." with the short names of the service's actions and extras, or
 * "ServiceName KEY=VALUE ..." for another of the project's services. Prints each AudioCache
 * broadcast and each notification posted, then the item held for each FROM_URI given.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheExample
{
	private static String describe(Bundle extras)
	{
		StringBuilder text = new StringBuilder();
		for (String key : extras.keySet())
		{
			// Extras are printed without their package prefix, such as FILENAME=a.cache.
			text.append(' ').append(key.replace("com.pelroria.southafrica.extra.", "")).append('=').append(extras.get(key));
		}
		return text.toString();
	}
	@Test
	public void run()
	{
		AndroidHost host = new AndroidHost();
		AudioCacheService service = host.bind();
		final NotificationManager notificationManager = service.getSystemService(NotificationManager.class);
		final Map<Integer, String> shown = new HashMap<>();
		// FileDownloader's PROGRESS is heard so that notification changes during a download get
		// printed; only AudioCache broadcasts are themselves printed.
		IntentFilter filter = new IntentFilter("com.pelroria.southafrica.FileDownloader.broadcast.PROGRESS");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String name : AndroidHost.BROADCASTS)
		{
			filter.addAction("com.pelroria.southafrica.AudioCache.broadcast." + name);
		}
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				if (intent.getAction().startsWith("com.pelroria.southafrica.AudioCache."))
				{
					System.out.println("broadcast " + intent.getAction().replace("com.pelroria.southafrica.AudioCache.broadcast.", "") + AudioCacheExample.describe(intent.getExtras()));
				}
				for (StatusBarNotification notification : notificationManager.getActiveNotifications())
				{
					Bundle extras = notification.getNotification().extras;
					String line = "notification " + extras.get(Notification.EXTRA_TITLE) + " | " + extras.get(Notification.EXTRA_TEXT) + " | " + extras.getInt(Notification.EXTRA_PROGRESS) + "/" + extras.getInt(Notification.EXTRA_PROGRESS_MAX);
					// put returns the line last shown for this id, so a notification is printed
					// only when its text or progress changes.
					if (!line.equals(shown.put(notification.getId(), line)))
					{
						System.out.println(line);
					}
				}
			}
		}, filter);
		String cache = System.getProperty("cache", "");
		if (cache.length() > 0)
		{
			System.out.println("> select " + cache);
			service.switchCache(cache, true);
			host.settle();
		}
		Set<String> uris = new LinkedHashSet<>();
		for (String entry : System.getProperty("intents", "").split(";"))
		{
			// An empty entry, such as one after a trailing ';', splits into one empty word and is
			// skipped.
			String[] words = entry.trim().split("\\s+");
			if (words[0].length() > 0)
			{
				Intent intent;
				try
				{
					// A first word naming a class in the package, such as FileDownloader, targets
					// that service; any other word, such as START, fails to load and becomes an
					// AudioCache action.
					intent = new Intent(host.app, Class.forName("com.pelroria.southafrica." + words[0]));
				}
				catch (ClassNotFoundException e)
				{
					intent = host.cacheIntent(words[0]);
				}
				for (int i = 1; i < words.length; i++)
				{
					// Split at the first '=' only, so a value containing '=' stays whole; a word
					// without '=' gets an empty value.
					String[] pair = words[i].split("=", 2);
					String value = pair.length > 1 ? pair[1] : "";
					String key = "com.pelroria.southafrica.extra." + pair[0];
					// Only exactly true or false become boolean extras; every other value, numbers
					// included, stays a String.
					if ("true".equals(value) || "false".equals(value))
					{
						intent.putExtra(key, Boolean.parseBoolean(value));
					}
					else
					{
						intent.putExtra(key, value);
					}
					// FROM_URI values are kept once each, in order, for the listing at the end.
					if ("FROM_URI".equals(pair[0]))
					{
						uris.add(value);
					}
				}
				System.out.println("> " + entry.trim());
				host.start(intent);
			}
		}
		for (String uri : uris)
		{
			CacheItem item = service.getItem(uri);
			// A missing file prints size 0, since File.length answers 0 for it.
			System.out.println("item " + uri + " status=" + item.status + " saved=" + item.saved + " path=" + item.path + " size=" + new File(item.path).length());
		}
		host.close();
	}
}
