/*
 * Handles playlist requests one at a time on the IntentService worker thread: it loads a playlist
 * file, expands the last playlist with track lists read from string-array resources, and saves a
 * playlist. Each step writes a PlaylistStatus to private shared preferences, where the static
 * isLoading, isExpanding and isSaving helpers read it, and reports its outcome with a local
 * broadcast. The static lastPlaylist links the steps: a successful load or expand stores into it,
 * and expand and save read from it. A CANCEL intent is caught in onStartCommand on the main
 * thread, which sets flags that the worker checks.
 */
package com.BelvoBex;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio237021_PlaylistManager extends IntentService
{
	/**
	 * Loader for the current load or save. It is volatile because onStartCommand and onDestroy
	 * mark it cancelled on the main thread while the worker is using it.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander builder;
	/**
	 * Only a CANCEL intent sets this flag, and nothing resets it, so it stays set for the rest of
	 * this service instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status passed to setStatus, which broadcastError and the
	 * NOT_LOADED broadcast send out.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the result of a load or expand is still there for a later request even if a new
	 * service instance handles it.
	 */
	private static Playlist lastPlaylist;
	private LocalBroadcastManager broadcastManager;


	/**
	 * Returns UNKNOWN when the key was never written. valueOf only works because setStatus is the
	 * only writer and it stores the enum name().
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs =
			context.getSharedPreferences("com.BelvoBex.Audio237021.PlaylistManager", MODE_PRIVATE);

		if(prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf( prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return status;
	}


	public static String getActionPrefix() { return "com.BelvoBex.Audio237021.PlaylistManager."; }
	static Playlist getLastPlaylist() { return lastPlaylist; }
	static void setLastPlaylist(Playlist playlist) { lastPlaylist = playlist; }


	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;

		saveStatusPref("STATUS", newStatus);
	}


	public Audio237021_PlaylistManager()
	{
		super("Audio237021_PlaylistManager");
	}


	/**
	 * EXPANDING also counts as loading here. isSaving below counts it as saving too, since an
	 * expand may end in a save.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}


	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) ==  PlaylistStatus.EXPANDING;
	}


	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}


	/**
	 * A max age of 0 means no age limit in loadPlaylist. An intent built without this extra falls
	 * back to a one-day limit in onHandleIntent.
	 */
	static Intent createLoadIntent( Context context, String filename )
	{
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context,
								   Audio237021_PlaylistManager.class);

		intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.BelvoBex.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);

		return intent;
	}


	@Override public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	/**
	 * The loader is not marked cancelled while status is SAVING, so a save in progress is left
	 * alone. A running or pending expander is always cancelled.
	 */
	@Override public void onDestroy()
	{
		if(status != PlaylistStatus.SAVING &&
		   playlistFile != null &&
		   (playlistFile.isPending() || playlistFile.isRunning()) )
		{
			playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		if(builder != null && (builder.isRunning() || builder.isPending()) )
			builder.cancel();

		super.onDestroy();
	}


	/**
	 * Returns null when the file is missing, fails, is cancelled or is stale. A cancelled load
	 * that has not failed leaves status at LOADING, and onHandleIntent then records
	 * CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxPlaylistAgeMillisecs)
	{
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();

		if(playlistFile != null)
		{
			try
			{
				// The time is taken before the load, so the time spent reading the file does not
				// count toward the playlist's age.
				long now = System.currentTimeMillis();

				playlistFile.load(this, filename);

				// file has been loaded
				if(!playlistFile.isCancelled() && !playlistFile.hasFailed())
				{
					// Example: with a limit of 86,400,000 ms and a timestamp 90,000,000 ms before
					// now, the age is over the limit and the status becomes STALE. A timestamp in
					// the future gives a negative age, which is also STALE whenever the limit is
					// positive.
					long ageMillisecs = now - playlistFile.timestamp;

					if(maxPlaylistAgeMillisecs <= 0 ||
					  (ageMillisecs >= 0 && ageMillisecs <= maxPlaylistAgeMillisecs) )
					{
						playlist = playlistFile.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if(playlistFile.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}


	/**
	 * This runs on the main thread before the intent is queued, so CANCEL takes effect while
	 * earlier work is still running. super still queues the CANCEL intent, and onHandleIntent
	 * ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction()))
		{
			cancelled = true;

			if(playlistFile != null)
				playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

			if(builder != null)
				builder.cancel();

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}


	/**
	 * commit() writes synchronously, so the status is stored before the next step runs.
	 */
	private void saveStatusPref(String name, PlaylistStatus value)
	{
		SharedPreferences prefs =
			getSharedPreferences("com.BelvoBex.Audio237021.PlaylistManager", MODE_PRIVATE);

		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if(editor != null)
			{
				editor.putString(name, value.name());
				editor.commit();
			}
		}
	}


	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();

			if( (getActionPrefix() + "action.LOAD").equals(action) )
			{
				// LOADING is set before the filename is checked, so an empty filename moves from
				// LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);

				final String filename =
					intent.getStringExtra("com.BelvoBex.PlaylistManager.extra.FILENAME");
				// The default of 24*60*60*1000 is 86,400,000 ms, which is one day.
				final long maxPlaylistAgeMillisecs =
					intent.getLongExtra("com.BelvoBex.PlaylistManager.extra.MAX_AGE_MILLISECS",
										24 * 60 * 60 * 1000);

				if(filename != null && !"".equals(filename))
				{
					Playlist thisPlaylist = null;
					thisPlaylist = loadPlaylist(filename, maxPlaylistAgeMillisecs);

					// Cancellation is checked after the load. Any of the three signals, including
					// an expander left from an earlier EXPAND, turns the result into
					// CANCELLED_LOADING.
					if(!cancelled && (playlistFile == null || !playlistFile.isCancelled()) &&
							(builder == null || !builder.isCancelled()) )
					{
						if(thisPlaylist != null)
						{
							Playlist thisPlaylist2 = thisPlaylist;

							if(thisPlaylist2 != null)
							{
								Intent bcastIntent = new Intent();
								bcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
								bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// lastPlaylist is stored before the broadcast goes out, so
								// receivers that call getLastPlaylist see the new playlist.
								lastPlaylist = thisPlaylist2;
								bcastIntent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", filename);
								bcastIntent.putExtra("com.BelvoBex.PlaylistManager.extra.PLAYLIST_ID",
															thisPlaylist2.id);

								broadcastManager.sendBroadcast(bcastIntent);
							}
						}
						else
						{
							Intent bcastIntent = new Intent();
							bcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why nothing was loaded, for example
							// STALE, NOT_FOUND or ERROR_LOADING.
							bcastIntent.putExtra("com.BelvoBex.PlaylistManager.extra.STATUS",
														status.name());
							bcastIntent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", filename);

							broadcastManager.sendBroadcast(bcastIntent);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if( (getActionPrefix() + "action.EXPAND").equals(action) )
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist basePlaylist = lastPlaylist;

				if(basePlaylist != null)
				{
					Playlist playlist = null;
					String playlistId = basePlaylist.id;

					// Each id defaults to 0. Resources.getStringArray throws for an id that does
					// not exist, so callers must supply all four ids.
					final int fileListResId =
						intent.getIntExtra("com.BelvoBex.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titleListResId =
						intent.getIntExtra("com.BelvoBex.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionListResId =
						intent.getIntExtra("com.BelvoBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typeListResId =
						intent.getIntExtra("com.BelvoBex.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename =
						intent.getStringExtra("com.BelvoBex.PlaylistManager.extra.FILENAME");
					// A save follows only when the filename is non-empty and the flag is set. A
					// null filename with the flag set still reaches savePlaylist, which reports
					// ERROR_SAVING.
					final boolean saveAfterIntegrating =
						("".equals(filename) ? false :
							intent.getBooleanExtra("com.BelvoBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
												   false));

					// This checks for a cancel that arrived before the expansion started. A cancel
					// during expansion shows up through builder.isCancelled below.
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					}
					else if(basePlaylist != null)
					{
						Resources resources = getResources();

						if(resources != null)
						{
							builder = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);

							if(builder != null)
							{
								String[] fileList = resources.getStringArray(fileListResId);
								String[] titleList = resources.getStringArray(titleListResId);
								String[] descriptionList =
									resources.getStringArray(descriptionListResId);
								String[] typeList =
									resources.getStringArray(typeListResId);

								// The expanded playlist keeps the folder, owner, source and modes of the current one.
								builder.folder = basePlaylist.folder;
								builder.ownerClassName = basePlaylist.ownerClassName;
								builder.source = basePlaylist.source;
								builder.shuffleMode = basePlaylist.shuffleMode;
								builder.repeatMode = basePlaylist.repeatMode;

								playlist =	builder.
												expand(fileList, titleList, descriptionList, typeList).
												build();
							}
						}
					}

					if(builder != null && builder.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if(playlist != null)
					{
						// AudioService is notified before the broadcast, the same order the load
						// path uses.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);

						if(playlist != null)
						{
							Playlist playlist2 = playlist;

							if(playlist2 != null)
							{
								Intent bcastIntent = new Intent();
								bcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
								bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces lastPlaylist, so a later SAVE
								// writes the expanded version.
								lastPlaylist = playlist2;
								bcastIntent.putExtra("com.BelvoBex.PlaylistManager.extra.PLAYLIST_ID",
															playlist2.id);

								broadcastManager.sendBroadcast(bcastIntent);
							}
						}

						// Status moves from EXPANDED through SAVING to SAVED or ERROR_SAVING, and
						// the EXPANDED broadcast has already been sent.
						if(saveAfterIntegrating)
							savePlaylist(playlist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if( (getActionPrefix() + "action.SAVE").equals(action) )
			{
				setStatus(PlaylistStatus.SAVING);

				// This saves whatever lastPlaylist currently holds, from the most recent
				// successful load or expand.
				savePlaylist(lastPlaylist,
							 intent.getStringExtra("com.BelvoBex.PlaylistManager.extra.FILENAME"));
			}
			else if( (getActionPrefix() + "action.CANCEL").equals(action) )
			{
			}
		}
	}


	/**
	 * Wraps the playlist in a loader and writes it to the file. Success broadcasts PLAYLIST_SAVED.
	 * A null playlist, a null or empty filename, or an IOException gives ERROR_SAVING plus an
	 * error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if(playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if(playlistFile != null)
			{
				try
				{
					playlistFile.save(this, filename);

					setStatus(PlaylistStatus.SAVED);

					broadcastSaved(filename);
				}
				catch(IOException e)
				{
					e.printStackTrace();

					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}


	private void broadcastSaved(String filename)
	{
		Intent bcastIntent = new Intent();
		bcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcastIntent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", filename);

		broadcastManager.sendBroadcast(bcastIntent);
	}


	/**
	 * The current status name goes into the broadcast so receivers can tell which step failed. The
	 * filename and playlist id are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent bcastIntent = new Intent();
		bcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcastIntent.putExtra("com.BelvoBex.PlaylistManager.extra.STATUS", status.name());
		if(filename != null)
			bcastIntent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", filename);
		if(playlistId != null)
			bcastIntent.putExtra("com.BelvoBex.PlaylistManager.extra.PLAYLIST_ID", playlistId);

		broadcastManager.sendBroadcast(bcastIntent);
	}
}
