/*
 * Works on the start intent itself: TOTAL_BYTES, PROGRESS_BYTES and ERROR_MESSAGE are put into it,
 * and every broadcast copies all of its extras, so later answers carry everything set so far. A
 * run sends DOWNLOADING, then PROGRESS for each chunk read, then DOWNLOADED or ERROR. Requests run
 * one after another on the IntentService thread.
 */
package com.pelroria.southafrica;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI into TO_PATH on its worker thread. Each answer is a local broadcast that
 * carries the extras the download was started with.
 */
public class FileDownloader extends IntentService
{
	public FileDownloader()
	{
		super("FileDownloader");
	}
	private void broadcast(String action, Intent intent)
	{
		final Intent broadcastIntent = new Intent(action);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
	/**
	 * The body goes to TO_PATH.part first and is renamed when whole, so a failed download leaves
	 * nothing at TO_PATH.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		File toFile = new File(intent.getStringExtra("com.pelroria.southafrica.extra.TO_PATH"));
		File partFile = new File(toFile.getPath() + ".part");
		this.broadcast("com.pelroria.southafrica.FileDownloader.broadcast.DOWNLOADING", intent);
		HttpURLConnection connection = null;
		try
		{
			// A malformed FROM_URI throws MalformedURLException, an IOException, so it ends in
			// ERROR like a network failure.
			connection = (HttpURLConnection) new URL(intent.getStringExtra("com.pelroria.southafrica.extra.FROM_URI")).openConnection();
			connection.setRequestProperty("Accept", intent.getStringExtra("com.pelroria.southafrica.extra.ACCEPT_HEADER"));
			// Any code from 400 up fails the download; a 404 gives a message beginning HTTP 404.
			if (connection.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST)
			{
				throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
			}
			// Parameters after ';' are dropped, so audio/mpeg; charset=x is checked as audio/mpeg.
			String mimeType = null != connection.getContentType() ? connection.getContentType().split(";")[0].trim() : "";
			ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.pelroria.southafrica.extra.UNACCEPTABLE_MIME_TYPES");
			if (null != unacceptableMimeTypes && unacceptableMimeTypes.contains(mimeType))
			{
				throw new IOException("Unacceptable MIME type " + mimeType);
			}
			// getContentLength answers -1 when the length is unknown, and TOTAL_BYTES then carries
			// -1.
			intent.putExtra("com.pelroria.southafrica.extra.TOTAL_BYTES", (long) connection.getContentLength());
			long progressBytes = 0;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(partFile);
			try
			{
				byte[] buffer = new byte[8192];
				int count;
				// read returns -1 at the end of the body, which ends the loop.
				while ((count = in.read(buffer)) > 0)
				{
					out.write(buffer, 0, count);
					progressBytes += count;
					// PROGRESS_BYTES is cumulative: chunks of 8192 and 1000 bytes give 8192 and
					// then 9192.
					intent.putExtra("com.pelroria.southafrica.extra.PROGRESS_BYTES", progressBytes);
					this.broadcast("com.pelroria.southafrica.FileDownloader.broadcast.PROGRESS", intent);
				}
			}
			finally
			{
				in.close();
				out.close();
			}
			if (!partFile.renameTo(toFile))
			{
				throw new IOException("Unable to write " + toFile);
			}
			this.broadcast("com.pelroria.southafrica.FileDownloader.broadcast.DOWNLOADED", intent);
		}
		catch (IOException e)
		{
			partFile.delete();
			// ERROR_MESSAGE holds the exception text, such as the HTTP or Unacceptable MIME type
			// messages built above.
			intent.putExtra("com.pelroria.southafrica.extra.ERROR_MESSAGE", e.getMessage());
			this.broadcast("com.pelroria.southafrica.FileDownloader.broadcast.ERROR", intent);
		}
		finally
		{
			if (null != connection)
			{
				connection.disconnect();
			}
		}
	}
}
