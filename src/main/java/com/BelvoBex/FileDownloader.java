/*
 * Runs downloads on the service's worker thread while cancels are recorded on the main thread as
 * they arrive. onStartCommand notes each CANCEL in cancelTimes before the intent is queued, so a
 * download already running sees it between chunks. onHandleIntent streams the response into a
 * ".part" file beside the target, sending DOWNLOADING, then PROGRESS, then one of DOWNLOADED,
 * CANCELLED or ERROR. cancelTimes is read and written by both threads, which is why it is a
 * concurrent map.
 */
package com.BelvoBex;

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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request after another. Each result broadcast carries the
 * request's extras. A CANCEL for a uri stops its requests made before the CANCEL, running or
 * queued.
 */
public class FileDownloader extends IntentService
{
	private static final String BROADCAST = "com.BelvoBex.FileDownloader.broadcast.";
	
	/** The time of the last CANCEL for each uri. */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
	
	public FileDownloader()
	{
		super("FileDownloader");
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread ahead of the queue, so the cancel takes effect even while
		// an earlier request is still downloading. A CANCEL without TIMESTAMP counts as made now.
		if (intent != null && "com.BelvoBex.FileDownloader.action.CANCEL".equals(intent.getAction()))
		{
			String uri = intent.getStringExtra("com.BelvoBex.extra.FROM_URI");
			if (uri != null)
				cancelTimes.put(uri, intent.getLongExtra("com.BelvoBex.extra.TIMESTAMP",
					System.currentTimeMillis()));
		}
		// The CANCEL intent is still queued, but onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	private boolean isCancelled(Intent request)
	{
		Long cancelTime = cancelTimes.get(request.getStringExtra("com.BelvoBex.extra.FROM_URI"));
		// Any CANCEL at or after the request's own time stops it. A request stamped 1000 is
		// stopped by a cancel at 1500, but a later one stamped 2000 still runs. A request without
		// TIMESTAMP counts as 0, so any recorded cancel for its uri stops it.
		return (cancelTime != null &&
			cancelTime >= request.getLongExtra("com.BelvoBex.extra.TIMESTAMP", 0));
	}
	
	private void broadcast(String result, Intent request)
	{
		// The result becomes the action's suffix, so a receiver filters on the prefix plus a
		// result such as DOWNLOADED.
		Intent intent = new Intent(BROADCAST + result);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
	@Override
	protected void onHandleIntent(Intent request)
	{
		if (request == null || "com.BelvoBex.FileDownloader.action.CANCEL".equals(request.getAction()))
			return;
		if (isCancelled(request))
		{
			broadcast("CANCELLED", request);
			return;
		}
		File target = new File(request.getStringExtra("com.BelvoBex.extra.TO_PATH"));
		// An existing target counts as already downloaded unless OVERWRITE is set.
		if (!request.getBooleanExtra("com.BelvoBex.extra.OVERWRITE", false) && target.exists())
		{
			broadcast("DOWNLOADED", request);
			return;
		}
		broadcast("DOWNLOADING", request);
		// Writing to a separate file keeps a partial download from ever appearing at the target
		// path.
		File part = new File(target.getPath() + ".part");
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection)new URL(request.getStringExtra("com.BelvoBex.extra.FROM_URI"))
				.openConnection();
			String accept = request.getStringExtra("com.BelvoBex.extra.ACCEPT_HEADER");
			if (accept != null)
				connection.setRequestProperty("Accept", accept);
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			String mimeType = connection.getContentType();
			ArrayList<String> unacceptable =
				request.getStringArrayListExtra("com.BelvoBex.extra.UNACCEPTABLE_MIME_TYPES");
			// Only the media type is compared, after lowercasing: "Audio/MPEG; charset=x" becomes
			// "audio/mpeg", so the list's entries must be lowercase to match.
			if (mimeType != null && unacceptable != null &&
				unacceptable.contains(mimeType.split(";")[0].trim().toLowerCase()))
				throw new IOException("Unacceptable content type " + mimeType);
			// This is -1 when the server sends no length, and it is passed on unchanged in
			// TOTAL_BYTES.
			long total = connection.getContentLength();
			long progress = 0;
			long lastReport = 0;
			boolean cancelled = false;
			try (InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(part))
			{
				byte[] buffer = new byte[16384];
				for (int count; (count = in.read(buffer)) >= 0; )
				{
					if (isCancelled(request))
					{
						cancelled = true;
						break;
					}
					out.write(buffer, 0, count);
					progress += count;
					long now = System.currentTimeMillis();
					// Progress is reported at most every 500 ms; because lastReport starts at 0,
					// the first chunk is always reported.
					if (now - lastReport >= 500)
					{
						lastReport = now;
						Intent progressIntent = new Intent(request);
						progressIntent.putExtra("com.BelvoBex.extra.PROGRESS_BYTES", progress);
						progressIntent.putExtra("com.BelvoBex.extra.TOTAL_BYTES", total);
						broadcast("PROGRESS", progressIntent);
					}
				}
			}
			// Where the rename fails, for example because the target already exists, the target is
			// deleted and the rename is tried once more. If that also fails, the IOException path
			// removes the part file.
			if (cancelled)
			{
				part.delete();
				broadcast("CANCELLED", request);
			}
			else if (part.renameTo(target) || (target.delete() && part.renameTo(target)))
				broadcast("DOWNLOADED", request);
			else
				throw new IOException("Unable to write " + target);
		}
		catch (IOException e)
		{
			// Any failure, including a bad status or an unacceptable content type, deletes the
			// part file and reports the exception's message.
			part.delete();
			Intent errorIntent = new Intent(request);
			errorIntent.putExtra("com.BelvoBex.extra.ERROR_MESSAGE", e.getMessage());
			broadcast("ERROR", errorIntent);
		}
		finally
		{
			if (connection != null)
				connection.disconnect();
		}
	}
}
