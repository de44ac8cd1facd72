/*
 * Only MEDIA_MOUNTED counts as writable; MEDIA_MOUNTED_READ_ONLY and every other state answer
 * false.
 */
package com.pelroria.southafrica;

import android.os.Environment;

public class Storage
{
	/**
	 * The cache directory lives on external storage, so it can be written only while that is
	 * mounted.
	 */
	public static boolean isWritable()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
