/*
 * Handles one ringtone request at a time on a worker thread. onHandleIntent reads the extras, and
 * copyAndInsert copies the bytes that open supplies into a public folder and registers the copy as
 * a media row. The row's uri then becomes the default for the requested type. Both the broadcast
 * and the toast report one outcome, so any failure ends as ERROR with no detail kept.
 */
package com.BelvoBex;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the default ringtone, notification or alarm sound (RINGTONE_TYPE, a
 * RingtoneManager type): copies AUDIO_ITEM (a bundled file under AUDIO_FOLDER, or a remote file, from the cache if it is downloaded)
 * into the public Ringtones, Notifications or Alarms folder, adds it to the MediaStore and makes
 * it the default. It tells the result by a toast and by a RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService
{
	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}
	
	/**
	 * Assets are opened relative to folder when one is given: folder "sounds" with uri "bell.mp3"
	 * opens "sounds/bell.mp3". Other items are read from their cache path when that file exists,
	 * and otherwise fetched from the uri.
	 */
	private InputStream open(AudioItem item, String folder) throws IOException
	{
		if (item.isAsset())
			return getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
		File cached = new File(AudioCacheMap.createPath(item.uri));
		return (cached.exists() ? new FileInputStream(cached) : new URL(item.uri).openStream());
	}
	
	private Uri copyAndInsert(AudioItem item, String folder, int type) throws IOException
	{
		// Any type other than notification or alarm, including the default, goes to Ringtones.
		File directory = Environment.getExternalStoragePublicDirectory(
			type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS :
			type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS :
			Environment.DIRECTORY_RINGTONES);
		// The result is ignored; if the folder cannot be made, opening the output file throws an
		// IOException.
		directory.mkdirs();
		// The copy is named after the uri's last segment, so a uri ending "/tones/bell.mp3" gives
		// "bell.mp3". A file of that name is overwritten.
		File file = new File(directory, item.uri.substring(item.uri.lastIndexOf('/') + 1));
		try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(file))
		{
			byte[] buffer = new byte[16384];
			for (int count; (count = in.read(buffer)) >= 0; )
				out.write(buffer, 0, count);
		}
		
		String path = file.getAbsolutePath();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, TextUtils.isEmpty(item.title) ? file.getName() : item.title);
		// The type is guessed from the extension and can be null for an unknown one.
		values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
		values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
		// Only the flag matching the type is true; any other type value leaves all three false.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		ContentResolver resolver = getContentResolver();
		// A row left by an earlier copy of the same file is replaced.
		resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
		// A null from insert is turned into an IOException so that it is reported as an error.
		Uri uri = resolver.insert(table, values);
		if (uri == null)
			throw new IOException("Unable to add " + path + " to the media store");
		return uri;
	}
	
	@Override
	protected void onHandleIntent(Intent request)
	{
		if (request == null)
			return;
		AudioItem item = request.getParcelableExtra("com.BelvoBex.SetRingtoneService.AUDIO_ITEM");
		String folder = request.getStringExtra("com.BelvoBex.SetRingtoneService.AUDIO_FOLDER");
		int type = request.getIntExtra("com.BelvoBex.SetRingtoneService.RINGTONE_TYPE",
			RingtoneManager.TYPE_RINGTONE);
		// A missing AUDIO_ITEM leaves success false and is reported as ERROR, just as a caught
		// IOException or SecurityException is.
		boolean success = false;
		try
		{
			if (item != null)
			{
				RingtoneManager.setActualDefaultRingtoneUri(this, type, copyAndInsert(item, folder, type));
				success = true;
			}
		}
		catch (IOException | SecurityException e)
		{
		}
		
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(success ?
			"com.BelvoBex.SetRingtoneService.RINGTONE_SET" : "com.BelvoBex.SetRingtoneService.ERROR")
			.addCategory(Intent.CATEGORY_DEFAULT));
		final String message = getString(success ? R.string.ringtone_set : R.string.unable_to_set,
			getString(type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound :
				type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound : R.string.ringtone));
		// onHandleIntent runs on a worker thread, so the toast is posted to the main looper, using
		// the application context rather than the service, which can be destroyed once its queue
		// is empty.
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
			}
		});
	}
}
