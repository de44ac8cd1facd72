/*
 * Started with execute(paths); the single Boolean result is handed to the callback from
 * onPostExecute.
 */
package com.pelroria.southafrica;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether all were deleted.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean>
{
	public interface DeleteCallback
	{
		void onResult(boolean success);
	}
	private final DeleteCallback callback;
	public FileDeleter(DeleteCallback callback)
	{
		this.callback = callback;
	}
	@Override
	protected Boolean doInBackground(String... paths)
	{
		boolean success = true;
		for (String path : paths)
		{
			// &= does not short-circuit, so every path is still tried after a failure; with no
			// paths the answer is true.
			success &= new File(path).delete();
		}
		return success;
	}
	@Override
	protected void onPostExecute(Boolean success)
	{
		this.callback.onResult(success);
	}
}
