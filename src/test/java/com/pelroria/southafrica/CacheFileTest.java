/*
 * Tests how AudioCacheService keeps its maps in private files: saving on demand and only when
 * changed, loading a file from an earlier run, merging another file in and deleting it, and saving
 * on destroy. Each test binds in @Before and closes the host in @After, so no service or receiver
 * outlives it.
 */
package com.pelroria.southafrica;

import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CacheFileTest
{
	private final AndroidHost host = new AndroidHost();
	private AudioCacheService service;
	@Before
	public void bind()
	{
		this.service = this.host.bind();
	}
	@After
	public void close()
	{
		this.host.close();
	}
	private void select(String filename)
	{
		// Settling lets the switch's load finish, and clearing drops its broadcasts so that each
		// test checks only its own.
		this.service.switchCache(filename, true);
		this.host.settle();
		this.host.broadcasts.clear();
	}
	/**
	 * Writes a cache file of one saved item, as an earlier run of the app left it.
	 */
	private void writeCacheFile(String filename, String key) throws IOException
	{
		// Leaves no map registered under the name, so a later load takes this cache from the file
		// written here.
		AudioCacheService.putCacheMap(filename, null);
		AudioCacheMap cache = new AudioCacheMap(10, null);
		cache.setPath(key, "/music/" + key);
		cache.setSaved(key, true);
		cache.writeTo(this.host.app.getFileStreamPath(filename));
	}
	private Intent save(String filename, boolean onlyIfChanged)
	{
		// A null FILENAME saves the current cache, as the test below shows by finding save.cache
		// written.
		return this.host.cacheIntent("SAVE_CACHE").putExtra("com.pelroria.southafrica.extra.FILENAME", filename).putExtra("com.pelroria.southafrica.extra.ONLY_IF_CHANGED", onlyIfChanged);
	}
	@Test
	public void saveWritesTheItemsOnlyIfChangedWhenAsked() throws IOException, InterruptedException
	{
		this.select("save.cache");
		this.service.setStatus("k", CacheItem.Status.QUEUED);
		// Saving under another name writes the current items there and answers SAVED with that
		// name.
		this.host.start(this.save("other.cache", false));
		assertEquals("other.cache", this.host.last("SAVED").getStringExtra("com.pelroria.southafrica.extra.FILENAME"));
		assertEquals(CacheItem.Status.QUEUED, AudioCacheMap.readFrom(this.host.app.getFileStreamPath("other.cache")).getItem("k").status);
		this.host.start(this.save(null, false));
		File file = this.host.app.getFileStreamPath("save.cache");
		assertTrue(file.delete());
		// Nothing changed since the last save, so nothing is written and the deleted file stays
		// gone.
		this.host.start(this.save(null, true));
		assertFalse(file.exists());
		Thread.sleep(5);
		this.service.setStatus("k", CacheItem.Status.READY);
		// After a change, the same save writes the file again.
		this.host.start(this.save(null, true));
		assertEquals(CacheItem.Status.READY, AudioCacheMap.readFrom(file).getItem("k").status);
	}
	@Test
	public void switchCacheLoadsAFileSavedEarlier() throws IOException
	{
		this.writeCacheFile("earlier.cache", "k");
		this.service.switchCache("earlier.cache", true);
		// Set while the load is pending; both keys are present afterwards, so loading merges
		// rather than replaces.
		this.service.setStatus("meanwhile", CacheItem.Status.QUEUED);
		this.host.settle();
		assertEquals("earlier.cache", this.host.last("LOADED").getStringExtra("com.pelroria.southafrica.extra.FILENAME"));
		assertEquals("/music/k", this.service.getPath("k"));
		assertTrue(this.service.isSaved("k") && this.service.contains("meanwhile"));
		this.writeCacheFile("earlier.cache", "k2");
		// Reloading the current file keeps the items already held, so k and k2 are both saved.
		this.host.start(this.host.cacheIntent("LOAD_CACHE"));
		assertTrue(this.service.isSaved("k2") && this.service.isSaved("k"));
		this.host.broadcasts.clear();
		this.select("none.cache");
		// Switching to a cache with no file answers a single ERROR.
		this.service.switchCache("no-file.cache", true);
		this.host.settle();
		assertEquals("[ERROR]", this.host.actions().toString());
	}
	@Test
	public void mergeFoldsAnotherFileIntoTheCurrentCache() throws IOException
	{
		this.select("current.cache");
		this.service.setStatus("current", CacheItem.Status.QUEUED);
		this.writeCacheFile("old.cache", "old");
		this.host.settle();
		this.host.broadcasts.clear();
		for (String filename : new String[] {"old.cache", "missing.cache"})
		{
			// Started directly with MERGE_AND_DELETE; after both the existing and the missing
			// file, the service has set notfound_ plus the name in its preferences.
			this.host.start(new Intent(this.host.app, AudioCacheLoader.class).putExtra("com.pelroria.southafrica.extra.FILENAME", filename).putExtra("com.pelroria.southafrica.extra.MERGE_AND_DELETE", true));
			assertTrue(this.host.app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_" + filename, false));
		}
		// Only the existing file answers LOADED; the missing one leaves no recorded broadcast.
		assertEquals("[LOADED]", this.host.actions().toString());
		assertEquals("old.cache", this.host.last("LOADED").getStringExtra("com.pelroria.southafrica.extra.FILENAME"));
		assertTrue(this.service.isSaved("old") && this.service.contains("current"));
		assertFalse(this.host.app.getFileStreamPath("old.cache").exists());
	}
	@Test
	public void destroySavesAChangedCache() throws IOException
	{
		this.select("destroy.cache");
		this.service.setStatus("k", CacheItem.Status.DOWNLOADED);
		// Destroying the service writes the changed current cache to its file, read back below.
		this.host.destroy();
		this.host.settle();
		assertEquals(CacheItem.Status.DOWNLOADED, AudioCacheMap.readFrom(this.host.app.getFileStreamPath("destroy.cache")).getItem("k").status);
	}
}
