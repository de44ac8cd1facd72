/*
 * Each test makes one host, reaches the service through bind() or start(), and calls close() at
 * the end. Steps that can queue work end in settle(), which alternates delivering pending service
 * starts with draining the main looper. LocalBroadcastManager delivers broadcasts there, including
 * those sent from worker threads.
 */
package com.pelroria.southafrica;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part for the tests and the example. Robolectric runs no service that the app
 * starts, so each started service intent is delivered here: AudioCacheService's to its one
 * instance, any other to a new service that runs until it stops itself. Every AudioCache
 * broadcast is recorded in broadcasts.
 */
class AndroidHost
{
	/**
	 * Suffixes of the AudioCache broadcast actions recorded here; AudioCacheExample reuses them
	 * for its own filter.
	 */
	static final String[] BROADCASTS = {"STATUS_CHANGE", "ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED", "CANCELLED"};
	final Application app = RuntimeEnvironment.getApplication();
	final List<Intent> broadcasts = new ArrayList<>();
	ServiceController<AudioCacheService> controller;
	/**
	 * Rises by one for each start delivered to AudioCacheService, as Android's start ids do.
	 */
	private int startId;
	private final BroadcastReceiver recorder = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			AndroidHost.this.broadcasts.add(intent);
		}
	};
	AndroidHost()
	{
		// Makes Storage.isWritable answer true during tests.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		IntentFilter filter = new IntentFilter();
		// The services add CATEGORY_DEFAULT to their broadcasts, and a filter matches only if it
		// has every category the intent carries.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String name : BROADCASTS)
		{
			filter.addAction("com.pelroria.southafrica.AudioCache.broadcast." + name);
		}
		LocalBroadcastManager.getInstance(this.app).registerReceiver(this.recorder, filter);
	}
	AudioCacheService service()
	{
		// Built and created on first use only; after destroy() the next call builds a fresh
		// instance.
		if (null == this.controller)
		{
			this.controller = Robolectric.buildService(AudioCacheService.class).create();
		}
		return this.controller.get();
	}
	/**
	 * Binds as a client does and answers the service that the binder hands on.
	 */
	@SuppressWarnings("unchecked")
	AudioCacheService bind()
	{
		Intent intent = new Intent(this.app, AudioCacheService.class);
		// bindService will hand back this instance's own onBind result for the component.
		shadowOf(this.app).setComponentNameAndServiceForBindService(new ComponentName(this.app, AudioCacheService.class), this.service().onBind(intent));
		final List<AudioCacheService> bound = new ArrayList<>();
		this.app.bindService(intent, new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder)
			{
				bound.add(((LocalBinder<AudioCacheService>) binder).getService());
			}
			@Override
			public void onServiceDisconnected(ComponentName name)
			{
			}
		}, Context.BIND_AUTO_CREATE);
		// Robolectric records a bind as a start too; Android starts nothing for it.
		shadowOf(this.app).getNextStartedService();
		// Settling runs the main looper, where onServiceConnected fills bound, so bound.get(0)
		// must come after it.
		this.settle();
		return bound.get(0);
	}
	/**
	 * Starts a service as the app does, then settles.
	 */
	void start(Intent intent)
	{
		this.app.startService(intent);
		this.settle();
	}
	Intent cacheIntent(String action)
	{
		return new Intent(this.app, AudioCacheService.class).setAction("com.pelroria.southafrica.AudioCache.action." + action);
	}
	List<String> actions()
	{
		List<String> actions = new ArrayList<>();
		for (Intent intent : this.broadcasts)
		{
			actions.add(intent.getAction().replace("com.pelroria.southafrica.AudioCache.broadcast.", ""));
		}
		return actions;
	}
	Intent last(String name)
	{
		Intent last = null;
		for (Intent intent : this.broadcasts)
		{
			if (intent.getAction().endsWith("." + name))
			{
				last = intent;
			}
		}
		return last;
	}
	/**
	 * Delivers started services and runs the main thread until nothing is left to do.
	 */
	void settle()
	{
		int quiet = 0;
		// quiet counts idle rounds in a row; any work sets it to -1, which the loop's ++ makes 0,
		// so three idle rounds of about 10 ms, roughly 30 ms, end it. The 20 second limit stops it
		// regardless.
		for (long end = System.currentTimeMillis() + 20000; quiet < 3 && System.currentTimeMillis() < end; quiet++)
		{
			Intent intent = shadowOf(this.app).getNextStartedService();
			// FileDeleter runs on this pool and posts its result to the main looper, so busy or
			// queued tasks still count as work.
			ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
			if (null != intent)
			{
				this.deliver(intent);
				quiet = -1;
			}
			else if (this.runMainLooper() || pool.getActiveCount() > 0 || !pool.getQueue().isEmpty())
			{
				quiet = -1;
			}
			sleep();
		}
	}
	private void deliver(Intent intent)
	{
		Class<? extends Service> type;
		try
		{
			// A component class that is not a Service makes asSubclass throw ClassCastException.
			type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
		}
		catch (ClassNotFoundException e)
		{
			throw new IllegalStateException(e);
		}
		if (AudioCacheService.class == type)
		{
			this.service();
			// The single instance gets each intent through onStartCommand and keeps its state
			// between starts.
			this.controller.withIntent(intent).startCommand(0, ++this.startId);
			return;
		}
		// Any other service is a new instance started with id 1; an IntentService handles the
		// intent on its worker thread and stops itself when done.
		ServiceController<? extends Service> started = Robolectric.buildService(type, intent).create().startCommand(0, 1);
		// The main looper runs while waiting, so the worker's broadcasts reach their receivers as
		// they are sent.
		for (long end = System.currentTimeMillis() + 20000; !shadowOf(started.get()).isStoppedBySelf() && System.currentTimeMillis() < end; )
		{
			this.runMainLooper();
			sleep();
		}
		started.destroy();
		// Drains whatever is still posted, so the last broadcasts are delivered before the next
		// start.
		this.runMainLooper();
	}
	/**
	 * True if at least one task ran, which settle counts as work done.
	 */
	private boolean runMainLooper()
	{
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		boolean ran = false;
		while (!looper.isIdle())
		{
			looper.runOneTask();
			ran = true;
		}
		return ran;
	}
	private static void sleep()
	{
		try
		{
			Thread.sleep(10);
		}
		catch (InterruptedException e)
		{
			// Restores the interrupt flag that sleep cleared.
			Thread.currentThread().interrupt();
		}
	}
	void destroy()
	{
		this.controller.destroy();
		// Cleared so service() builds anew and close() does not destroy twice.
		this.controller = null;
	}
	/**
	 * Destroys the service if it runs, so that its receivers do not outlive the test.
	 */
	void close()
	{
		if (null != this.controller)
		{
			this.destroy();
		}
		LocalBroadcastManager.getInstance(this.app).unregisterReceiver(this.recorder);
	}
}
