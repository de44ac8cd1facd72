/*
 * Runs an Android service that keeps an AudioCacheMap of audio entries keyed by source URI,
 * downloads entries into it, and has the map saved and loaded by name. Commands arrive as
 * onStartCommand actions or as direct calls through the binder, and the work goes to the
 * FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater services. Their results
 * come back as local broadcasts, which the four inner receivers registered in onCreate turn into
 * map updates and this service's own broadcasts. A process-wide static map holds one AudioCacheMap
 * per cache filename, so a helper that is given only a name can reach the same object. Active
 * downloads are counted in downloadCount and downloadingUrls; when the count falls to zero the
 * service saves the map if it changed and leaves the foreground. A save is needed when changedAt
 * is later than savedAt.
 */
package com.pelroria.southafrica;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound and started service; currentFilename names the cache that audioCacheMap belongs to, and
 * every status change in that map marks it as changed.
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
	/**
	 * Set in onCreate and used both to create the notification channel and to update the download
	 * notification with progress.
	 */
	private NotificationManager notificationManager;
	/**
	 * Built lazily and reused, so each progress update changes the same notification instead of
	 * building a new one.
	 */
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Number of downloads this service put in the foreground for that are not yet finished; every
	 * finishing path decrements it and clamps it at zero.
	 */
	private int downloadCount;
	/**
	 * Fixed capacity given to every AudioCacheMap this service creates.
	 */
	static int getCacheSize()
	{
		return 1024;
	}
	/**
	 * The notification id is fixed, so a second concurrent download replaces the same foreground
	 * notification while the counter still rises by one per download.
	 */
	private void startDownloadForeground(Notification notification)
	{
		this.downloadCount++;
		this.startForeground(R.id.audio_download_notification, notification);
	}
	/**
	 * Created on first put and shared by all instances in the process; a ConcurrentHashMap, so
	 * lookups by name from other components need no extra locking.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	/**
	 * A null or empty filename is ignored, and a null cache removes the entry, so putCacheMap("a",
	 * null) unregisters cache "a".
	 */
	public static void putCacheMap(String filename, AudioCacheMap cache)
	{
		if (null != filename && filename.length() > 0)
		{
			if (null == AudioCacheService.cacheMaps)
			{
				AudioCacheService.cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if (null != cache)
			{
				AudioCacheService.cacheMaps.put(filename, cache);
			}
			else
			{
				AudioCacheService.cacheMaps.remove(filename);
			}
		}
	}
	/**
	 * Stores the flag "notfound_" plus the filename as true in the private preferences file
	 * "AudioCacheService"; apply writes it asynchronously, and an empty or null filename writes
	 * nothing.
	 */
	private static void markNotFound(Context context, String filename)
	{
		if (null != filename && filename.length() > 0)
		{
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (null != prefs)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (null != editor)
				{
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}
	/**
	 * Returns null for a null or empty name and before anything has been put, so callers must
	 * treat null as "not registered".
	 */
	public static AudioCacheMap getCacheMap(String filename)
	{
		if (null != filename && filename.length() > 0 && null != AudioCacheService.cacheMaps)
		{
			return AudioCacheService.cacheMaps.get(filename);
		}
		return null;
	}
	/**
	 * Also the default target of the SAVE_CACHE and LOAD_CACHE actions when they carry no
	 * filename, and it tags each download so results can be matched to this cache.
	 */
	String currentFilename = "";
	/**
	 * Filename of the save in flight, or empty when none; startSave skips a second save of the
	 * same name, and the saver receiver ignores results for any other name.
	 */
	private String savingFilename;
	/**
	 * Filename of the load in flight, or empty when none; it blocks duplicate loads and filters
	 * CANCELLED, FILE_NOT_FOUND and ERROR results from the loader.
	 */
	private String loadingFilename;
	/**
	 * Time of the last save confirmed by AudioCacheSaver.
	 */
	private long savedAt;
	/**
	 * Time of the last status change or load; later than savedAt means unsaved changes.
	 */
	private long changedAt;
	AudioCacheMap audioCacheMap;
	LocalBroadcastManager localBroadcastManager;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * When non-empty, the saver receiver starts a load of this name once the pending save ends,
	 * whatever its outcome; startLoad clears it when it starts that same file.
	 */
	private String queuedLoadFilename = "";
	/**
	 * Passed to every map this service creates or adopts: a successful delete becomes a DELETED
	 * broadcast, a failed one an ERROR broadcast with a localized message that holds the path.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
	{
		@Override
		public void onDeleted(String key, String path, boolean success)
		{
			if (success)
			{
				broadcastDeleted(key, path);
			}
			else
			{
				broadcastError(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	{
		// Gives the instance a map before onCreate runs, so the delegating methods never see null
		// that early; the status listener is attached only in onCreate.
		this.audioCacheMap = new AudioCacheMap(AudioCacheService.getCacheSize(), deleteListener);
	}
	/**
	 * Created on first use and set back to null whenever it empties, and isDownloading treats null
	 * as an empty set.
	 */
	private Set<String> downloadingUrls;
	/**
	 * Adding a URL twice has no effect because this is a set, which is why the DOWNLOADING
	 * broadcast can call it again for a URL already tracked.
	 */
	private void trackDownload(String url)
	{
		if (null == this.downloadingUrls)
		{
			this.downloadingUrls = new ArraySet<>();
		}
		this.downloadingUrls.add(url);
	}
	/**
	 * Optional extra listener; it receives each status change after the local broadcast has gone
	 * out.
	 */
	private StatusListener statusListener;
	public final void setStatusListener(StatusListener statusListener)
	{
		this.statusListener = statusListener;
	}
	/**
	 * Every status change stamps changedAt, so the next needsSave is true, then sends
	 * STATUS_CHANGE with the status enum name and the entry key, and finally forwards to the
	 * external listener if one is set.
	 */
	private StatusListener internalStatusListener = new StatusListener()
	{
		@Override
		public void onStatusChanged(String key, CacheItem.Status status)
		{
			AudioCacheService.this.changedAt = System.currentTimeMillis();
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.pelroria.southafrica.AudioCache.broadcast.STATUS_CHANGE");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.pelroria.southafrica.extra.STATUS", status.name());
			broadcastIntent.putExtra("com.pelroria.southafrica.extra.FILE", key);
			AudioCacheService.this.localBroadcastManager.sendBroadcast(broadcastIntent);
			if (null != AudioCacheService.this.statusListener)
			{
				AudioCacheService.this.statusListener.onStatusChanged(key, status);
			}
		}
	};
	/**
	 * Saves the map currently in use under the given name, which may differ from currentFilename.
	 */
	final void save(final String filename)
	{
		this.startSave(filename, this.audioCacheMap);
	}
	/**
	 * Dispatches on the intent action; START and SET_ITEM only start the service, and
	 * START_NOT_STICKY keeps the system from recreating it after a kill.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		if (action.equals("com.pelroria.southafrica.AudioCache.action.START"))
		{
		}
		else if (action.equals("com.pelroria.southafrica.AudioCache.action.SAVE_CACHE"))
		{
			String filename = intent.getStringExtra("com.pelroria.southafrica.extra.FILENAME");
			// An empty or missing filename extra falls back to currentFilename; if both are empty,
			// filename stays empty and startSave does nothing.
			if ((null == filename || filename.length() == 0) && null != this.currentFilename && this.currentFilename.length() > 0)
			{
				filename = this.currentFilename;
			}
			boolean onlyIfChanged = intent.getBooleanExtra("com.pelroria.southafrica.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED set, the save happens only when a status change or load came
			// after the last confirmed save; without it, the save always runs.
			if (!onlyIfChanged || this.needsSave())
			{
				this.save(filename);
			}
		}
		else if (action.equals("com.pelroria.southafrica.AudioCache.action.LOAD_CACHE"))
		{
			String filename = intent.getStringExtra("com.pelroria.southafrica.extra.FILENAME");
			if ((null == filename || filename.length() == 0) && null != this.currentFilename && this.currentFilename.length() > 0)
			{
				filename = this.currentFilename;
			}
			this.startLoad(filename);
		}
		else if (action.equals("com.pelroria.southafrica.AudioCache.action.SET_ITEM"))
		{
		}
		else if (action.equals("com.pelroria.southafrica.AudioCache.action.DOWNLOAD"))
		{
			// Extras pass straight to download, where a missing FROM_URI makes the call return
			// false.
			String fromUri = intent.getStringExtra("com.pelroria.southafrica.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.pelroria.southafrica.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.pelroria.southafrica.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.pelroria.southafrica.extra.AUTOPLAY_INTENT");
			this.download(fromUri, overwrite, autoplay, autoplayIntent);
		}
		else if (action.equals("com.pelroria.southafrica.AudioCache.action.DELETE"))
		{
			String fromUri = intent.getStringExtra("com.pelroria.southafrica.extra.FROM_URI");
			// Runs the delete only when the entry is marked saved and storage is writable; its
			// result is not reported back to the caller here.
			this.deleteCached(fromUri);
		}
		return START_NOT_STICKY;
	}
	/**
	 * If no map is registered under the name, registers a fresh empty one and starts a load to
	 * fill it; otherwise adopts the registered map, reattaches both listeners and, when merge is
	 * true, copies in the entries of the map in use.
	 */
	final void switchCache(String filename, boolean merge)
	{
		AudioCacheMap newCache = AudioCacheService.getCacheMap(filename);
		if (null == newCache)
		{
			this.audioCacheMap = new AudioCacheMap(AudioCacheService.getCacheSize(), deleteListener);
			this.audioCacheMap.statusListener = this.internalStatusListener;
			AudioCacheService.putCacheMap(filename, this.audioCacheMap);
			// startLoad is skipped when this name is already the load in flight, so switching to a
			// name that is being loaded starts no second load.
			this.startLoad(filename);
		}
		else
		{
			newCache.deleteListener = this.deleteListener;
			newCache.statusListener = this.internalStatusListener;
			// The identity check keeps a map from merging into itself when the registered map is
			// already in use.
			if (merge && null != this.audioCacheMap && newCache != this.audioCacheMap)
			{
				newCache.mergeFrom(this.audioCacheMap);
			}
			this.audioCacheMap = newCache;
		}
		// Set last, after the map has been swapped, so downloads and results that are tagged from
		// now on refer to the new cache.
		this.currentFilename = filename;
	}
	@Override
	public IBinder onBind(Intent intent)
	{
		// Returns a new binder on each bind, which clients use to call the service methods
		// directly.
		return new LocalBinder<AudioCacheService>(this);
	}
	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true asks the system to call onRebind for later binds instead of onBind.
		return true;
	}
	@Override
	public void onCreate()
	{
		// The broadcast manager must exist before anything below registers a receiver or a status
		// change broadcasts.
		super.onCreate();
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		this.notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// This id must match the channel id used by getNotificationBuilder, or the download
			// notification has no channel on API 26 and later.
			String NOTIFICATION_CHANNEL_ID = "audio_cache";
			// Low importance, hidden on the lock screen, with no badge, lights or vibration, so
			// progress updates stay quiet.
			NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			this.notificationManager.createNotificationChannel(channel);
		}
		// Also replaces the EMPTY sentinel, so the service never starts with that map as its live
		// cache.
		if (null == this.audioCacheMap || this.audioCacheMap == AudioCacheMap.EMPTY)
		{
			this.audioCacheMap = new AudioCacheMap(AudioCacheService.getCacheSize(), deleteListener);
		}
		// Attached here rather than in the initializer, so changes to the map are broadcast only
		// once the broadcast manager exists.
		this.audioCacheMap.statusListener = this.internalStatusListener;
		if (null == this.downloaderReceiver)
		{
			// Each receiver is registered only if it is still null, so a repeated onCreate does
			// not register a second copy.
			IntentFilter downloaderFilter = new IntentFilter("com.pelroria.southafrica.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.pelroria.southafrica.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.pelroria.southafrica.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.pelroria.southafrica.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.pelroria.southafrica.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.downloaderReceiver = new FileDownloaderReceiver();
			this.localBroadcastManager.registerReceiver(this.downloaderReceiver, downloaderFilter);
		}
		if (null == this.saverReceiver)
		{
			IntentFilter receiverFilter = new IntentFilter("com.pelroria.southafrica.AudioCacheSaver.broadcast.SAVED");
			receiverFilter.addAction("com.pelroria.southafrica.AudioCacheSaver.broadcast.CANCELLED");
			receiverFilter.addAction("com.pelroria.southafrica.AudioCacheSaver.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.saverReceiver = new AudioCacheSaverReceiver();
			this.localBroadcastManager.registerReceiver(this.saverReceiver, receiverFilter);
			// Clears the in-flight save name together with registration, so no stale name can
			// block startSave.
			this.savingFilename = "";
		}
		if (null == this.loaderReceiver)
		{
			IntentFilter receiverFilter = new IntentFilter("com.pelroria.southafrica.AudioCacheLoader.broadcast.LOADED");
			receiverFilter.addAction("com.pelroria.southafrica.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			receiverFilter.addAction("com.pelroria.southafrica.AudioCacheLoader.broadcast.CANCELLED");
			receiverFilter.addAction("com.pelroria.southafrica.AudioCacheLoader.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.loaderReceiver = new AudioCacheLoaderReceiver();
			this.localBroadcastManager.registerReceiver(this.loaderReceiver, receiverFilter);
			// Same reset for loads, so startLoad is not blocked by a previous instance's state.
			this.loadingFilename = "";
		}
		if (null == this.updaterReceiver)
		{
			IntentFilter receiverFilter = new IntentFilter("com.pelroria.southafrica.AudioCacheUpdater.broadcast.SAVED");
			receiverFilter.addAction("com.pelroria.southafrica.AudioCacheUpdater.broadcast.CANCELLED");
			receiverFilter.addAction("com.pelroria.southafrica.AudioCacheUpdater.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.updaterReceiver = new AudioCacheUpdaterReceiver();
			this.localBroadcastManager.registerReceiver(this.updaterReceiver, receiverFilter);
		}
	}
	@Override
	public void onDestroy()
	{
		// Receivers are unregistered first so that no broadcast reaches the service while it is
		// being torn down.
		if (null != this.downloaderReceiver)
		{
			this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
			this.downloaderReceiver = null;
		}
		if (null != this.saverReceiver)
		{
			this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
			this.saverReceiver = null;
			this.savingFilename = "";
		}
		if (null != this.loaderReceiver)
		{
			this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
			this.loaderReceiver = null;
			this.loadingFilename = "";
		}
		if (null != this.updaterReceiver)
		{
			this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
			this.updaterReceiver = null;
		}
		// Runs after savingFilename was cleared above, so startSave is not blocked by a stale
		// in-flight name; the SAVED result is no longer received by this instance.
		this.saveIfChanged();
		if (null != this.audioCacheMap)
		{
			// The map may still be held in the static registry, so its listeners are removed to
			// stop it from calling back into the destroyed service.
			this.audioCacheMap.statusListener = null;
			this.audioCacheMap.deleteListener = null;
		}
		this.audioCacheMap = null;
		super.onDestroy();
	}
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}
	@Override
	public void onTaskRemoved(Intent intent)
	{
		super.onTaskRemoved(intent);
	}
	/**
	 * The saver receives only the filename, so the map is first registered in the static registry
	 * under that name; a null cache, an empty name or a save of the same name already in flight
	 * does nothing.
	 */
	private void startSave(String filename, AudioCacheMap cache)
	{
		if (null != filename && filename.length() > 0 && null != cache && !filename.equals(this.savingFilename))
		{
			Intent saveIntent = new Intent(this, AudioCacheSaver.class);
			AudioCacheService.putCacheMap(filename, cache);
			saveIntent.putExtra("com.pelroria.southafrica.extra.FILENAME", filename);
			this.savingFilename = filename;
			// On API 26 and later this starts AudioCacheSaver as a foreground service.
			ContextCompat.startForegroundService(this, saveIntent);
		}
	}
	/**
	 * Ignores an empty name and the name already loading; the loader is a plain started service,
	 * and its results arrive at AudioCacheLoaderReceiver.
	 */
	final void startLoad(String filename)
	{
		if (null != filename && filename.length() > 0 && !filename.equals(this.loadingFilename))
		{
			Intent loadIntent = new Intent(this, AudioCacheLoader.class);
			loadIntent.putExtra("com.pelroria.southafrica.extra.FILENAME", filename);
			this.loadingFilename = filename;
			this.startService(loadIntent);
			if (filename.equals(this.queuedLoadFilename))
			{
				this.queuedLoadFilename = "";
			}
		}
	}
	// the cache was changed after it was last saved
	private boolean needsSave()
	{
		// Both timestamps start at zero, so a fresh instance needs no save until a status change
		// or load stamps changedAt.
		return this.changedAt > this.savedAt;
	}
	private void saveIfChanged()
	{
		if (this.needsSave())
		{
			// Saves under currentFilename; when that is still empty, startSave does nothing.
			this.startSave(this.currentFilename, this.audioCacheMap);
		}
	}
	/**
	 * Uses the "audio_cache" channel created in onCreate; the same builder serves the start
	 * notification and every progress update.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (null == this.notificationBuilder)
		{
			this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
					.setContentTitle(this.getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true)
					.setOngoing(true).setShowWhen(false);
		}
		return this.notificationBuilder;
	}
	/**
	 * These delegating methods all go to the map in use; after onDestroy the map is null and they
	 * do nothing.
	 */
	public final void setProgress(String key, int progress)
	{
		if (null != this.audioCacheMap)
		{
			this.audioCacheMap.setProgress(key, progress);
		}
	}
	public final void setProgress(String key, int progress, CacheItem.Status status)
	{
		if (null != this.audioCacheMap)
		{
			this.audioCacheMap.setProgress(key, progress, status);
		}
	}
	public final void setStatus(String key, CacheItem.Status status)
	{
		if (null != this.audioCacheMap)
		{
			this.audioCacheMap.setStatus(key, status);
		}
	}
	public final void setSaved(String key, boolean saved)
	{
		if (null != this.audioCacheMap)
		{
			this.audioCacheMap.setSaved(key, saved);
		}
	}
	/**
	 * The read methods return neutral values when no map exists: an empty string, an empty
	 * CacheItem or false.
	 */
	public final String getDirectory()
	{
		if (null != this.audioCacheMap)
		{
			return this.audioCacheMap.getDirectory();
		}
		return "";
	}
	public final CacheItem getItem(String key)
	{
		if (null != this.audioCacheMap)
		{
			return this.audioCacheMap.getItem(key);
		}
		return CacheItem.empty();
	}
	public final boolean contains(String key)
	{
		if (null != this.audioCacheMap)
		{
			return this.audioCacheMap.contains(key);
		}
		return false;
	}
	public final boolean isSaved(String key)
	{
		if (null != this.audioCacheMap)
		{
			return this.audioCacheMap.isSaved(key);
		}
		return false;
	}
	public final String getPath(String key)
	{
		if (null != this.audioCacheMap)
		{
			return this.audioCacheMap.getPath(key);
		}
		return "";
	}
	public final String getFilename(String key)
	{
		if (null != this.audioCacheMap)
		{
			return this.audioCacheMap.getFilename(key);
		}
		return "";
	}
	/**
	 * True only for URLs recorded by trackDownload and not yet removed by a finishing broadcast.
	 */
	final boolean isDownloading(String url)
	{
		return null != this.downloadingUrls && null != url && this.downloadingUrls.contains(url);
	}
	/**
	 * Starts a download without overwrite or autoplay, with the same result rules as download.
	 */
	public final boolean queueDownload(String fromUri)
	{
		return this.download(fromUri, false, false, null);
	}
	/**
	 * Returns true when the URL is already downloading, already cached with its file present, or
	 * handed to FileDownloader; returns false with no map, a null or empty URL, or storage that is
	 * not writable.
	 */
	public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		if (this.isDownloading(fromUri))
		{
			return true;
		}
		if (null != this.audioCacheMap && null != fromUri && fromUri.length() > 0)
		{
			// An entry marked saved whose file has gone, for example deleted outside the app,
			// falls through and is downloaded again.
			if (!overwrite && this.audioCacheMap.isSaved(fromUri))
			{
				String cachedPath = this.audioCacheMap.getPath(fromUri);
				if (new File(cachedPath).exists())
				{
					this.audioCacheMap.setStatus(fromUri, CacheItem.Status.READY);
					this.broadcastAlreadyInCache(fromUri, cachedPath);
					return true;
				}
			}
			if (Storage.isWritable())
			{
				this.audioCacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
				// Ensures the cache directory exists before FileDownloader writes into it.
				new File(this.audioCacheMap.getDirectory()).mkdirs();
				// The path is stored in the map before the intent is built, so TO_PATH is read
				// back from the map and the entry already knows its target file.
				String toPath = this.audioCacheMap.createPath(fromUri);
				this.audioCacheMap.setPath(fromUri, toPath);
				Intent downloadIntent = new Intent(this, FileDownloader.class);
				downloadIntent.putExtra("com.pelroria.southafrica.extra.FROM_URI", fromUri);
				downloadIntent.putExtra("com.pelroria.southafrica.extra.TO_PATH", this.audioCacheMap.getPath(fromUri));
				downloadIntent.putExtra("com.pelroria.southafrica.extra.ACCEPT_HEADER", "audio/*");
				downloadIntent.putExtra("com.pelroria.southafrica.extra.AUTOPLAY", autoplay);
				// Tags the download with the cache it was started for; the downloader receiver
				// compares this tag with currentFilename to tell whether the result belongs to the
				// cache in use.
				downloadIntent.putExtra("com.pelroria.southafrica.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
				downloadIntent.putExtra("com.pelroria.southafrica.extra.TIMESTAMP", System.currentTimeMillis());
				if (null != autoplayIntent)
				{
					downloadIntent.putExtra("com.pelroria.southafrica.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				// The downloader always receives OVERWRITE false; the overwrite argument only
				// decides whether the already-cached check above is skipped.
				downloadIntent.putExtra("com.pelroria.southafrica.extra.OVERWRITE", false);
				ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
				// A text/html response is rejected by type, for example an HTML page served in
				// place of audio.
				unacceptableMimeTypes.add("text/html");
				downloadIntent.putStringArrayListExtra("com.pelroria.southafrica.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				// The foreground notification starts and downloadCount rises only for a download
				// that is handed to FileDownloader.
				this.startDownloadForeground(this.getNotificationBuilder().setContentText("").build());
				this.startService(downloadIntent);
				// Tracked after the service start, so isDownloading turns true only once the
				// download has been handed off.
				this.trackDownload(fromUri);
				return true;
			}
		}
		return false;
	}
	/**
	 * Returns true whenever the entry is saved and storage is writable, even when the path is
	 * empty or the delete is still pending; the real outcome arrives later as DELETED or ERROR.
	 */
	public final boolean deleteCached(final String fromUri)
	{
		if (null != this.audioCacheMap && null != fromUri && fromUri.length() > 0 && Storage.isWritable() && this.audioCacheMap.isSaved(fromUri))
		{
			final String path = this.audioCacheMap.getPath(fromUri);
			if (null != path && path.length() > 0)
			{
				if (new File(path).exists())
				{
					// FileDeleter runs the delete asynchronously; on success the entry stays in
					// the map but is marked unsaved and READY, so a later download fetches it
					// again.
					new FileDeleter(new FileDeleter.DeleteCallback()
					{
						@Override
						public void onResult(boolean success)
						{
							if (success)
							{
								AudioCacheService.this.audioCacheMap.setSaved(fromUri, false);
								AudioCacheService.this.audioCacheMap.setStatus(fromUri, CacheItem.Status.READY);
								AudioCacheService.this.broadcastDeleted(fromUri, path);
								return;
							}
							AudioCacheService.this.broadcastError(fromUri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
						}
					}).execute(path);
				}
				else
				{
					// With the file already gone, only the map is updated and no DELETED broadcast
					// is sent.
					this.audioCacheMap.setSaved(fromUri, false);
					this.audioCacheMap.setStatus(fromUri, CacheItem.Status.READY);
				}
			}
			return true;
		}
		return false;
	}
	/**
	 * Tells listeners that a download request was met from the cache; it carries the same URI and
	 * path extras as DOWNLOADED.
	 */
	private void broadcastAlreadyInCache(String fromUri, String toPath)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.pelroria.southafrica.AudioCache.broadcast.ALREADY_IN_CACHE");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.pelroria.southafrica.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.pelroria.southafrica.extra.TO_PATH", toPath);
		this.localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	private void broadcastDownloading(String fromUri, String toPath)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.pelroria.southafrica.AudioCache.broadcast.DOWNLOADING");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.pelroria.southafrica.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.pelroria.southafrica.extra.TO_PATH", toPath);
		this.localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	final void broadcastDownloaded(String fromUri, String toPath)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.pelroria.southafrica.AudioCache.broadcast.DOWNLOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.pelroria.southafrica.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.pelroria.southafrica.extra.TO_PATH", toPath);
		this.localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	final void broadcastDeleted(String fromUri, String toPath)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.pelroria.southafrica.AudioCache.broadcast.DELETED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.pelroria.southafrica.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.pelroria.southafrica.extra.TO_PATH", toPath);
		this.localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	/**
	 * Generic error with an empty FILE extra and no message, used when a save or load fails or no
	 * download message exists.
	 */
	final void broadcastError()
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.pelroria.southafrica.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.pelroria.southafrica.extra.FILE", "");
		this.localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	/**
	 * Error tied to one entry or file, carrying a readable message.
	 */
	final void broadcastError(String file, String errorMessage)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.pelroria.southafrica.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.pelroria.southafrica.extra.ERROR_MESSAGE", errorMessage);
		broadcastIntent.putExtra("com.pelroria.southafrica.extra.FILE", file);
		this.localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	/**
	 * Announces a confirmed save by cache filename.
	 */
	private void broadcastSaved(String filename)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.pelroria.southafrica.AudioCache.broadcast.SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.pelroria.southafrica.extra.FILENAME", filename);
		this.localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	final void broadcastLoaded(String filename)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.pelroria.southafrica.AudioCache.broadcast.LOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.pelroria.southafrica.extra.FILENAME", filename);
		this.localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	final void broadcastCancelled(String filename)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.pelroria.southafrica.AudioCache.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.pelroria.southafrica.extra.FILENAME", filename);
		this.localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	/**
	 * Handles only the result for the save in flight, so a late result for an earlier name is
	 * ignored; each of the three outcomes clears savingFilename and then starts the queued load,
	 * if any.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.pelroria.southafrica.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra("com.pelroria.southafrica.extra.FILENAME");
				if (null != filename && filename.equals(AudioCacheService.this.savingFilename))
				{
					// Stamping savedAt after changedAt makes needsSave false until the next status
					// change.
					AudioCacheService.this.savedAt = System.currentTimeMillis();
					AudioCacheService.this.broadcastSaved(filename);
					AudioCacheService.this.savingFilename = "";
					if (null != AudioCacheService.this.queuedLoadFilename && AudioCacheService.this.queuedLoadFilename.length() > 0)
					{
						AudioCacheService.this.startLoad(AudioCacheService.this.queuedLoadFilename);
						AudioCacheService.this.queuedLoadFilename = "";
					}
				}
			}
			else if ("com.pelroria.southafrica.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.pelroria.southafrica.extra.FILENAME");
				if (null != filename && filename.equals(AudioCacheService.this.savingFilename))
				{
					AudioCacheService.this.broadcastCancelled(filename);
					AudioCacheService.this.savingFilename = "";
					if (null != AudioCacheService.this.queuedLoadFilename && AudioCacheService.this.queuedLoadFilename.length() > 0)
					{
						AudioCacheService.this.startLoad(AudioCacheService.this.queuedLoadFilename);
						AudioCacheService.this.queuedLoadFilename = "";
					}
				}
			}
			else if ("com.pelroria.southafrica.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.pelroria.southafrica.extra.FILENAME");
				if (null != filename && filename.equals(AudioCacheService.this.savingFilename))
				{
					AudioCacheService.this.broadcastError();
					AudioCacheService.this.savingFilename = "";
					if (null != AudioCacheService.this.queuedLoadFilename && AudioCacheService.this.queuedLoadFilename.length() > 0)
					{
						AudioCacheService.this.startLoad(AudioCacheService.this.queuedLoadFilename);
						AudioCacheService.this.queuedLoadFilename = "";
					}
				}
			}
		}
	}
	/**
	 * Handles loader results; a plain load is accepted only for the cache in use, while a
	 * merge-and-delete load folds another saved cache into it.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.pelroria.southafrica.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.pelroria.southafrica.extra.FILENAME");
				if (null != filename && filename.length() > 0)
				{
					boolean mergeAndDelete = intent.getBooleanExtra("com.pelroria.southafrica.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete)
					{
						// Stays false when the loaded name is the cache in use or no map is
						// registered under it, and in that case no LOADED broadcast is sent.
						boolean mergeAndDeleteDone = false;
						if (!filename.equals(AudioCacheService.this.currentFilename))
						{
							AudioCacheMap newCache = AudioCacheService.getCacheMap(filename);
							if (null != newCache)
							{
								newCache.deleteListener = AudioCacheService.this.deleteListener;
								newCache.statusListener = AudioCacheService.this.internalStatusListener;
								// Entries of the map in use are merged into the loaded map, which
								// then takes over under currentFilename, so the merged result
								// replaces the current cache in the registry.
								if (newCache != AudioCacheService.this.audioCacheMap && null != AudioCacheService.this.audioCacheMap)
								{
									newCache.mergeFrom(AudioCacheService.this.audioCacheMap);
								}
								AudioCacheService.this.audioCacheMap = newCache;
								AudioCacheService.putCacheMap(AudioCacheService.this.currentFilename, AudioCacheService.this.audioCacheMap);
								// Resolves the name inside the app's private files directory; the
								// delete result is not acted on.
								File file = AudioCacheService.this.getFileStreamPath(filename);
								final String path = file.getAbsolutePath();
								if (file.exists())
								{
									new FileDeleter(new FileDeleter.DeleteCallback()
									{
										@Override
										public void onResult(boolean success)
										{
										}
									}).execute(path);
								}
								// Records the merged source as not found and drops it from the
								// registry, so it is not looked up again by that name.
								AudioCacheService.markNotFound(AudioCacheService.this, filename);
								AudioCacheService.cacheMaps.remove(filename);
								mergeAndDeleteDone = true;
							}
						}
						if (mergeAndDeleteDone)
						{
							// Stamping changedAt makes the merged cache count as unsaved, so it is
							// saved on the next saveIfChanged.
							AudioCacheService.this.changedAt = System.currentTimeMillis();
							AudioCacheService.this.broadcastLoaded(filename);
						}
					}
					else
					{
						// normal case
						if (filename.equals(AudioCacheService.this.currentFilename))
						{
							// Adopts the map registered under this name and merges in entries of
							// the map in use; if none is registered, switchCache creates an empty
							// map, and its startLoad is skipped because loadingFilename still
							// equals this name.
							AudioCacheService.this.switchCache(filename, true);
							if (filename.equals(AudioCacheService.this.queuedLoadFilename))
							{
								AudioCacheService.this.queuedLoadFilename = "";
							}
							// A load counts as a change, so the adopted map is saved again when
							// the service next saves if changed.
							AudioCacheService.this.changedAt = System.currentTimeMillis();
							AudioCacheService.this.broadcastLoaded(filename);
							AudioCacheService.this.loadingFilename = "";
						}
					}
				}
			}
			else if ("com.pelroria.southafrica.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.pelroria.southafrica.extra.FILENAME");
				if (null != filename && filename.equals(AudioCacheService.this.loadingFilename))
				{
					AudioCacheService.this.broadcastCancelled(filename);
					AudioCacheService.this.loadingFilename = "";
				}
			}
			else if ("com.pelroria.southafrica.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String filename = intent.getStringExtra("com.pelroria.southafrica.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.pelroria.southafrica.extra.MERGE_AND_DELETE", false);
				// A missing source for a merge only sets the not-found flag; no error is
				// broadcast.
				if (mergeAndDelete)
				{
					AudioCacheService.markNotFound(AudioCacheService.this, filename);
				}
				else
				{
					// A missing file for the load in flight is reported as a generic error and
					// frees the slot for the next load.
					if (null != filename && filename.equals(AudioCacheService.this.loadingFilename))
					{
						AudioCacheService.this.broadcastError();
						AudioCacheService.this.loadingFilename = "";
					}
				}
			}
			else if ("com.pelroria.southafrica.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.pelroria.southafrica.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.pelroria.southafrica.extra.MERGE_AND_DELETE", false);
				// Errors from merge-and-delete loads are dropped without a broadcast.
				if (!mergeAndDelete)
				{
					if (null != filename && filename.equals(AudioCacheService.this.loadingFilename))
					{
						AudioCacheService.this.broadcastError();
						AudioCacheService.this.loadingFilename = "";
					}
				}
			}
		}
	}
	/**
	 * Handles results from AudioCacheUpdater, which records downloads that were handed to it for a
	 * cache other than the one in use.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.pelroria.southafrica.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String key = intent.getStringExtra("com.pelroria.southafrica.extra.KEY");
				if (null != key && key.length() > 0)
				{
					String path = intent.getStringExtra("com.pelroria.southafrica.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.pelroria.southafrica.extra.AUTOPLAY", false);
					// Autoplay fires even when the key is not tracked here; a cancelled
					// PendingIntent is ignored, so a gone target does not stop the rest of the
					// handling.
					if (autoplay)
					{
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.pelroria.southafrica.extra.AUTOPLAY_INTENT");
						if (null != autoplayIntent)
						{
							try
							{
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException ignored)
							{
							}
						}
					}
					// Only a download this service tracked lowers the counter; an untracked key is
					// only announced as DOWNLOADED.
					if (AudioCacheService.this.isDownloading(key))
					{
						if (null != AudioCacheService.this.downloadingUrls)
						{
							AudioCacheService.this.downloadingUrls.remove(key);
							if (AudioCacheService.this.downloadingUrls.isEmpty())
							{
								AudioCacheService.this.downloadingUrls = null;
							}
						}
						AudioCacheService.this.broadcastDownloaded(key, path);
						AudioCacheService.this.downloadCount--;
						// When the last download ends, the changed map is saved and
						// stopForeground(true) removes the download notification; the clamp keeps
						// a duplicate result from driving the count below zero.
						if (AudioCacheService.this.downloadCount <= 0)
						{
							AudioCacheService.this.downloadCount = 0;
							AudioCacheService.this.saveIfChanged();
							stopForeground(true);
						}
					}
					else
					{
						AudioCacheService.this.broadcastDownloaded(key, path);
					}
				}
			}
			else if ("com.pelroria.southafrica.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("com.pelroria.southafrica.extra.KEY");
				if (null != key && key.length() > 0 && AudioCacheService.this.isDownloading(key))
				{
					if (null != AudioCacheService.this.downloadingUrls)
					{
						AudioCacheService.this.downloadingUrls.remove(key);
						if (AudioCacheService.this.downloadingUrls.isEmpty())
						{
							AudioCacheService.this.downloadingUrls = null;
						}
					}
					AudioCacheService.this.downloadCount--;
					if (AudioCacheService.this.downloadCount <= 0)
					{
						AudioCacheService.this.downloadCount = 0;
						AudioCacheService.this.saveIfChanged();
						stopForeground(true);
					}
				}
			}
			else if ("com.pelroria.southafrica.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("com.pelroria.southafrica.extra.KEY");
				if (null != key && key.length() > 0 && AudioCacheService.this.isDownloading(key))
				{
					if (null != AudioCacheService.this.downloadingUrls)
					{
						AudioCacheService.this.downloadingUrls.remove(key);
						if (AudioCacheService.this.downloadingUrls.isEmpty())
						{
							AudioCacheService.this.downloadingUrls = null;
						}
					}
					AudioCacheService.this.downloadCount--;
					if (AudioCacheService.this.downloadCount <= 0)
					{
						AudioCacheService.this.downloadCount = 0;
						AudioCacheService.this.saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}
	/**
	 * Handles FileDownloader broadcasts; a result updates the map in use when it was tagged with
	 * currentFilename or when the map already holds that URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			final String broadcastFilename = intent.getStringExtra("com.pelroria.southafrica.extra.AUDIO_CACHE_FILENAME");
			// False for a download started for another cache or with no tag, for example one
			// started before a cache switch.
			boolean broadcastIsCurrent = null != broadcastFilename && broadcastFilename.equals(AudioCacheService.this.currentFilename);
			if ("com.pelroria.southafrica.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("com.pelroria.southafrica.extra.FROM_URI");
				// The URL is tracked again here, which has no effect if download already tracked
				// it and otherwise lets later results decrement the counter.
				if (null != fromUri && fromUri.length() > 0 && (broadcastIsCurrent || AudioCacheService.this.audioCacheMap.contains(fromUri)))
				{
					String toPath = intent.getStringExtra("com.pelroria.southafrica.extra.TO_PATH");
					AudioCacheService.this.audioCacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
					AudioCacheService.this.trackDownload(fromUri);
					AudioCacheService.this.broadcastDownloading(fromUri, toPath);
				}
			}
			// Starts a new if-chain, which does not change dispatch because each broadcast carries
			// one action.
			if ("com.pelroria.southafrica.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.pelroria.southafrica.extra.FROM_URI");
				if (null != fromUri && fromUri.length() > 0)
				{
					if (broadcastIsCurrent || AudioCacheService.this.audioCacheMap.contains(fromUri))
					{
						String toPath = intent.getStringExtra("com.pelroria.southafrica.extra.TO_PATH");
						// Marks the entry saved before setting the status, so listeners reacting
						// to DOWNLOADED already see it as saved.
						AudioCacheService.this.audioCacheMap.setSaved(fromUri, true);
						AudioCacheService.this.audioCacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra("com.pelroria.southafrica.extra.AUTOPLAY", false);
						if (autoplay)
						{
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.pelroria.southafrica.extra.AUTOPLAY_INTENT");
							if (null != autoplayIntent)
							{
								try
								{
									autoplayIntent.send();
								}
								catch (PendingIntent.CanceledException ignored)
								{
								}
							}
						}
						// Computed before the URL is removed from the set below, because removal
						// would make isDownloading false.
						boolean doDecrement = broadcastIsCurrent || AudioCacheService.this.isDownloading(fromUri);
						if (null != AudioCacheService.this.downloadingUrls)
						{
							AudioCacheService.this.downloadingUrls.remove(fromUri);
							if (AudioCacheService.this.downloadingUrls.isEmpty())
							{
								AudioCacheService.this.downloadingUrls = null;
							}
						}
						AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
						if (doDecrement)
						{
							AudioCacheService.this.downloadCount--;
							if (AudioCacheService.this.downloadCount <= 0)
							{
								AudioCacheService.this.downloadCount = 0;
								AudioCacheService.this.saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// A download tagged for another cache is also handed to AudioCacheUpdater,
					// even when the map in use was updated above, so the cache it was started for
					// records the file too.
					if (!broadcastIsCurrent)
					{
						String toPath = intent.getStringExtra("com.pelroria.southafrica.extra.TO_PATH");
						// hand the download over to AudioCacheUpdater for the cache it belongs to
						if (null != broadcastFilename && broadcastFilename.length() > 0 && null != fromUri && fromUri.length() > 0 && null != toPath && toPath.length() > 0)
						{
							Intent updaterIntent = new Intent("com.pelroria.southafrica.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
							// Copies all original extras, including autoplay, and adds KEY and
							// PATH, which AudioCacheUpdaterReceiver reads back.
							updaterIntent.putExtras(intent.getExtras());
							updaterIntent.putExtra("com.pelroria.southafrica.extra.AUDIO_CACHE_FILENAME", broadcastFilename);
							updaterIntent.putExtra("com.pelroria.southafrica.extra.KEY", fromUri);
							updaterIntent.putExtra("com.pelroria.southafrica.extra.PATH", toPath);
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			}
			else if ("com.pelroria.southafrica.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra("com.pelroria.southafrica.extra.FROM_URI");
				if (null != fromUri && fromUri.length() > 0 && (broadcastIsCurrent || AudioCacheService.this.audioCacheMap.contains(fromUri)))
				{
					long downloaded = intent.getLongExtra("com.pelroria.southafrica.extra.PROGRESS_BYTES", 0);
					long totalSize = intent.getLongExtra("com.pelroria.southafrica.extra.TOTAL_BYTES", 0);
					String toPath = intent.getStringExtra("com.pelroria.southafrica.extra.TO_PATH");
					// Shows only the last path segment: "/cache/audio/track.mp3" gives
					// "track.mp3", a path with only backslashes is split on the last backslash,
					// and a path with no separator is shown whole.
					String filename = "";
					if (null != toPath)
					{
						int slashPos = toPath.lastIndexOf('/');
						if (slashPos < 0)
						{
							slashPos = toPath.lastIndexOf('\\');
						}
						filename = toPath;
						if (slashPos >= 0)
						{
							filename = toPath.substring(slashPos + 1);
						}
					}
					// Progress uses the fixed download notification id, so it updates the
					// foreground notification in place.
					Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(filename).setProgress((int) totalSize, (int) downloaded, false).build();
					AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			else if ("com.pelroria.southafrica.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.pelroria.southafrica.extra.FROM_URI");
				if (null != fromUri && fromUri.length() > 0 && (broadcastIsCurrent || AudioCacheService.this.audioCacheMap.contains(fromUri)))
				{
					AudioCacheService.this.audioCacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
				}
				// Lowered for a download tagged as current or one still tracked, even when the URI
				// is null or empty.
				if (broadcastIsCurrent || AudioCacheService.this.isDownloading(fromUri))
				{
					if (null != AudioCacheService.this.downloadingUrls)
					{
						AudioCacheService.this.downloadingUrls.remove(fromUri);
						if (AudioCacheService.this.downloadingUrls.isEmpty())
						{
							AudioCacheService.this.downloadingUrls = null;
						}
					}
					AudioCacheService.this.downloadCount--;
					if (AudioCacheService.this.downloadCount <= 0)
					{
						AudioCacheService.this.downloadCount = 0;
						AudioCacheService.this.saveIfChanged();
						stopForeground(true);
					}
				}
			}
			else if ("com.pelroria.southafrica.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.pelroria.southafrica.extra.FROM_URI");
				if (null != fromUri && fromUri.length() > 0 && (broadcastIsCurrent || AudioCacheService.this.audioCacheMap.contains(fromUri)))
				{
					AudioCacheService.this.audioCacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
					String errorMessage = intent.getStringExtra("com.pelroria.southafrica.extra.ERROR_MESSAGE");
					// A non-empty message from the downloader goes out in the FILE extra of the
					// ERROR broadcast; otherwise the generic error with an empty FILE is sent.
					if (null != errorMessage && errorMessage.length() > 0)
					{
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.pelroria.southafrica.AudioCache.broadcast.ERROR");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.pelroria.southafrica.extra.FILE", errorMessage);
						AudioCacheService.this.localBroadcastManager.sendBroadcast(broadcastIntent);
					}
					else
					{
						AudioCacheService.this.broadcastError();
					}
				}
				// Same counting rule as cancel: untrack, decrement, and when none remain save if
				// changed and leave the foreground.
				if (broadcastIsCurrent || AudioCacheService.this.isDownloading(fromUri))
				{
					if (null != AudioCacheService.this.downloadingUrls)
					{
						AudioCacheService.this.downloadingUrls.remove(fromUri);
						if (AudioCacheService.this.downloadingUrls.isEmpty())
						{
							AudioCacheService.this.downloadingUrls = null;
						}
					}
					AudioCacheService.this.downloadCount--;
					if (AudioCacheService.this.downloadCount <= 0)
					{
						AudioCacheService.this.downloadCount = 0;
						AudioCacheService.this.saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}
}
