/*
 * An IntentService that loads, expands and saves playlists on its worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. Every step records a PlaylistStatus
 * both in a volatile field and in private shared preferences, so the static helpers can read
 * progress from any context. The playlist that was loaded or expanded is kept in a static field
 * that the save and expand actions read back. A cancel intent is handled in onStartCommand on the
 * main thread, which flags the current loader or expander; the worker checks those flags after
 * each long step.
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

public class Audio235709_PlaylistManager extends IntentService
{
	/**
	 * Shared across service instances: written after a successful load or expand and by
	 * setCurrentPlaylist, and read by the expand and save actions.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy on the main thread mark these as cancelled
	 * while onHandleIntent is using them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set to true by a cancel intent and checked by the load and expand branches.
	 */
	private volatile boolean cancelled;
	/**
	 * Obtained in onCreate, so every broadcast relies on the service having been created.
	 */
	private LocalBroadcastManager localBroadcastManager;

	public Audio235709_PlaylistManager() {
		super("Audio235709_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the saved file whatever its age.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(LOAD_ACTION, null, context, Audio235709_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA, filename);
		intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
		return intent;
	}

	/**
	 * Returns a playlist only when the load finishes and the file is young enough; otherwise it
	 * returns null with the status saying why. A cancelled load sets no status here and is
	 * detected by the caller. The loader is stored in the field so that a cancel can reach it
	 * mid-load.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null)
		{
			try 
			{
				// The time is taken before loading, so the time the load takes is not added to the
				// file's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename); //-- load the data contained in the file
				
				if(!loader.isCancelled() && !loader.hasFailed())
				{
					// Example: with the one-day default of 86,400,000 ms, a file saved 2 hours ago
					// gives 7,200,000 and is FRESH, while one saved 25 hours ago is STALE. A
					// negative age is stale whenever maxAge is positive.
					long cacheAge = now - loader.timestamp;
					
					if(maxAge <= 0 || (cacheAge >= 0 && cacheAge <= maxAge))
					{
						playlist = loader.createPlaylist(this); //-- create a Playlist from the data in loader
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
				else if(loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			} 
			catch (FileNotFoundException e)
			{
				// This catch must stay before the IOException catch, because FileNotFoundException
				// is a subclass and would otherwise be reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Every action and broadcast name is built from getPrefix(); extras use their own
	 * EXTRA_PREFIX.
	 */
	public static final String LOAD_ACTION = Audio235709_PlaylistManager.getPrefix() + "action.LOAD";
	public static final String EXPAND_ACTION = Audio235709_PlaylistManager.getPrefix() + "action.EXPAND";
	public static final String SAVE_ACTION = Audio235709_PlaylistManager.getPrefix() + "action.SAVE";
	public static final String CANCEL_ACTION = Audio235709_PlaylistManager.getPrefix() + "action.CANCEL";
	public static final String PLAYLIST_LOADED_BROADCAST = Audio235709_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_EXPANDED_BROADCAST = Audio235709_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_NOT_LOADED_BROADCAST = Audio235709_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_SAVED_BROADCAST = Audio235709_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String ERROR_BROADCAST = Audio235709_PlaylistManager.getPrefix() + "broadcast.ERROR";
	public static final String EXTRA_PREFIX = "com.BelvoBex.PlaylistManager.extra.";
	public static final String FILENAME_EXTRA = EXTRA_PREFIX + "FILENAME";
	public static final String MAX_AGE_MILLISECS_EXTRA = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String STATUS_EXTRA = EXTRA_PREFIX + "STATUS";
	public static final String STATUS_PREF = "STATUS";
	public static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "PLAYLIST_ID";
	/**
	 * One day in milliseconds, used when a load intent has no max-age extra.
	 */
	private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

	public static String getPrefix()
	{
		return "com.BelvoBex.Audio235709.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an
	 * error broadcast; success ends in SAVED and a saved broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if(playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field with one wrapping the playlist; onDestroy leaves it alone
			// while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null)
				return;
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch(IOException ioexception) {
				ioexception.printStackTrace();
			}
		}
		//-- If we get here, we encountered an error while saving.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field and the stored preference are updated together, so the static helpers see the same
	 * status as this instance.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus(STATUS_PREF, status);
	}

	/**
	 * The broadcast carries the current status name, so callers must call setStatus before this to
	 * report which stage failed.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(ERROR_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS_EXTRA, status.name());
		if(filename != null)
			intent.putExtra(FILENAME_EXTRA, filename);
		if(playlistId != null)
			intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = Audio235709_PlaylistManager.this.getSharedPreferences("com.BelvoBex.Audio235709.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread and returns only once the write
				// is done.
				editor.commit();
			}
		}
	}

	private void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME_EXTRA, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the
	 * stored name matches no enum constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.BelvoBex.Audio235709.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains(STATUS_PREF))
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static Playlist getCurrentPlaylist()
	{
		return Audio235709_PlaylistManager.currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING also counts as loading.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context); 
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Obtained before any intent reaches onHandleIntent, which sends every broadcast through
		// it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader is left to finish while a save is in progress; otherwise a pending or running
		// load is marked cancelled, as is any active expander.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		if(expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one intent at a time; each branch sets a final status, broadcasts
	 * the outcome and returns.
	 */
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if(intent != null)
		{
			Playlist playlist = null;
			String action = intent.getAction();

			if(LOAD_ACTION.equals(action))
			{
				// LOADING is stored before the filename is checked, so isLoading turns true at
				// once.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(FILENAME_EXTRA);
				long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, DEFAULT_PLAYLIST_MAX_AGE_MILLISECS); 

				if(filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				playlist = loadPlaylist(filename, maxAge);

				// Cancellation is checked only after loadPlaylist returns, and it wins over any
				// result, including a playlist that was already built.
				if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{ //-- Loading was cancelled
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if(playlist != null)
				{
					if(playlist != null)
					{
						Intent bi = new Intent();
						bi.setAction(PLAYLIST_LOADED_BROADCAST);
						bi.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is updated before sending, so receivers can fetch it
						// through getCurrentPlaylist.
						currentPlaylist = playlist;
						bi.putExtra(FILENAME_EXTRA, filename);
						bi.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
						localBroadcastManager.sendBroadcast(bi);
					}
				}
				else
				{ //-- Loading was not successful, or the file was not the right age (too old or not old enough)
					Intent bi = new Intent();
					bi.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
					bi.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers whether the file was STALE, NOT_FOUND or
					// ERROR_LOADING.
					bi.putExtra(STATUS_EXTRA, status.name());
					bi.putExtra(FILENAME_EXTRA, filename);
					localBroadcastManager.sendBroadcast(bi);
				}
				return;
			}

			// Expanding works on currentPlaylist; if none is set, this branch reports
			// ERROR_EXPANDING with no id.
			if(EXPAND_ACTION.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist oldPlaylist = currentPlaylist;
				String plId = null;
				Playlist expandedPlaylist = null;
				if(oldPlaylist != null)
					plId = oldPlaylist.id;
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// All four array ids must be supplied, because a missing one defaults to 0 and
				// getStringArray(0) throws Resources.NotFoundException.
				int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
				int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
				int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
				int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
				String filename = intent.getStringExtra(FILENAME_EXTRA);
				// Saving needs the extra to be true and a filename that is not empty. A missing
				// filename passes this check, and savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false));
				if(cancelled)
				{ //-- Expanding was cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);
					return;
				}
				else if(oldPlaylist != null)
				{
					Resources resources = getResources();
					if(resources != null)
					{
						// The new expander copies the id, title, folder, owner class, source,
						// shuffle and repeat modes, so the expanded playlist keeps them. It is
						// stored in the field so that a cancel can reach it.
						expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
						if(expander != null)
						{
							String[] playlistFiles = resources.getStringArray(filesResId);
							String[] playlistTitles = resources.getStringArray(titlesResId);
							String[] playlistDescriptions = resources.getStringArray(descriptionsResId);
							String[] playlistTrackTypes = resources.getStringArray(trackTypesResId);
							expander.folder = oldPlaylist.folder;
							expander.ownerClassName = oldPlaylist.ownerClassName;
							expander.source = oldPlaylist.source;
							expander.shuffleMode = oldPlaylist.shuffleMode;
							expander.repeatMode = oldPlaylist.repeatMode;
							Playlist.PlaylistExpander workingExpander = expander.expand(playlistFiles, playlistTitles, playlistDescriptions, playlistTrackTypes);
							expandedPlaylist = workingExpander.build();
						}
					}
				}
				// A cancel that arrives during expansion is reported with the old playlist's id,
				// and the expanded result is dropped.
				if(expander != null && expander.isCancelled())
				{ //-- Expanding was cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, plId);
					return;
				}
				if(expandedPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told before the broadcast is sent and before currentPlaylist
					// is replaced.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if(expandedPlaylist != null)
					{
						Intent bi = new Intent();
						bi.setAction(PLAYLIST_EXPANDED_BROADCAST);
						bi.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						bi.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
						localBroadcastManager.sendBroadcast(bi);
					}
					// The save runs after the expanded broadcast, so the status moves on to SAVING
					// and then to SAVED or ERROR_SAVING.
					if(saveAfterExpanding)
						savePlaylist(expandedPlaylist, filename);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, plId);
				}
				return;
			}

			if(SAVE_ACTION.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist was last loaded or expanded; if there is none,
				// savePlaylist reports ERROR_SAVING.
				playlist = currentPlaylist;
				String filename = intent.getStringExtra(FILENAME_EXTRA);
				savePlaylist(playlist, filename);
				return;
			}

			if(CANCEL_ACTION.equals(action))
			{
				//-- Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is still busy with an earlier intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startid)
	{
		if(intent != null)
		{
			String s = intent.getAction();
			// This literal equals CANCEL_ACTION, so the two must be changed together.
			if("com.BelvoBex.Audio235709.PlaylistManager.action.CANCEL".equals(s))
			{
				cancelled = true;
				if(loader != null)
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if(expander != null)
					expander.cancel();
				// stopSelf ends the service, which leads to onDestroy; the parent call below still
				// queues the cancel intent, and onHandleIntent does nothing for it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startid);
	}
}
