/*
 * Tests how the audio cache service deletes the file of a saved item. Before each test a cache
 * file with one saved item, "old", is written to disk, and its empty file really exists. The
 * service is then switched to that cache. Deletion is triggered in three ways: a DELETE start
 * intent, a direct deleteCached call, and eviction when one item too many is added.
 */
package com.pelroria.southafrica;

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
public class DeleteTest
{
	private final AndroidHost host = new AndroidHost();
	private AudioCacheService service;
	private File file;
	/**
	 * Selects a cache file holding one saved item, "old", whose file exists.
	 */
	@Before
	public void loadCacheWithASavedFile() throws IOException
	{
		this.service = this.host.bind();
		this.file = new File(this.service.getDirectory(), "old.mp3");
		this.file.getParentFile().mkdirs();
		assertTrue(this.file.createNewFile());
		AudioCacheMap cache = new AudioCacheMap(10, null);
		cache.setPath("old", this.file.getPath());
		cache.setSaved("old", true);
		// The map is written under the name that switchCache loads next, so the service reads
		// "old" from disk.
		cache.writeTo(this.host.app.getFileStreamPath("delete.cache"));
		AudioCacheService.putCacheMap("delete.cache", null);
		this.service.switchCache("delete.cache", true);
		// Settling lets the switch finish, and clearing the broadcasts leaves each test seeing
		// only the ones it causes.
		this.host.settle();
		this.host.broadcasts.clear();
	}
	@After
	public void close()
	{
		this.host.close();
	}
	private void assertDeleted()
	{
		// The key travels as FROM_URI and the deleted file's path as TO_PATH.
		assertEquals("old", this.host.last("DELETED").getStringExtra("com.pelroria.southafrica.extra.FROM_URI"));
		assertEquals(this.file.getPath(), this.host.last("DELETED").getStringExtra("com.pelroria.southafrica.extra.TO_PATH"));
		assertFalse(this.file.exists());
	}
	@Test
	public void deleteRemovesTheFileOfASavedItem()
	{
		this.host.start(this.host.cacheIntent("DELETE").putExtra("com.pelroria.southafrica.extra.FROM_URI", "old"));
		this.assertDeleted();
		assertFalse(this.service.isSaved("old"));
		// The item stays in the cache as READY. Only its saved flag and its file go.
		assertEquals(CacheItem.Status.READY, this.service.getItem("old").status);
	}
	@Test
	public void undeletableOrMissingFilesAndUnknownItems() throws IOException
	{
		// Swapping the file for a non-empty directory makes deletion fail. deleteCached still
		// returns true, but an ERROR broadcast names the path and the item stays saved.
		assertTrue(this.file.delete() && this.file.mkdir() && new File(this.file, "inside").createNewFile());
		assertTrue(this.service.deleteCached("old"));
		this.host.settle();
		assertEquals("Unable to delete " + this.file.getPath(), this.host.last("ERROR").getStringExtra("com.pelroria.southafrica.extra.ERROR_MESSAGE"));
		assertTrue(this.service.isSaved("old"));
		new File(this.file, "inside").delete();
		// With the file now missing, deletion clears the saved flag and sends no DELETED
		// broadcast.
		assertTrue(this.file.delete());
		this.host.broadcasts.clear();
		assertTrue(this.service.deleteCached("old"));
		this.host.settle();
		assertFalse(this.service.isSaved("old") || this.host.actions().contains("DELETED"));
		assertFalse(this.service.deleteCached("unknown"));
	}
	@Test
	public void oneItemPastTheCacheSizeEvictsTheEldest()
	{
		// Adds getCacheSize() - 1 items, so together with "old" the cache is exactly full. For a
		// size of 10, that is new1..new9 plus old. Adding "last" then evicts "old" as the eldest,
		// which deletes its saved file.
		for (int i = 1; i < AudioCacheService.getCacheSize(); i++)
		{
			this.service.setStatus("new" + i, CacheItem.Status.READY);
		}
		assertTrue(this.service.contains("old"));
		this.service.setStatus("last", CacheItem.Status.READY);
		this.host.settle();
		assertFalse(this.service.contains("old"));
		this.assertDeleted();
	}
}
