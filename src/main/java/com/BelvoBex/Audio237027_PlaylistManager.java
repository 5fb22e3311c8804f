/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * picked by the Intent action, and reports each result through local broadcasts. Cancel intents
 * are caught first in onStartCommand on the main thread, which sets a flag and cancels the running
 * loader or expander so that the worker's checks after each step see it. Every step records a
 * status in a volatile field and in shared preferences, and the static helpers read it back from
 * there. A successful load or expand puts the playlist into a static field, and expand and save
 * take their input from that field, so they need a prior load or setCurrentPlaylist.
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

public class Audio237027_PlaylistManager extends IntentService
{
	// Constants.
	private static final String ACTION_PREFIX = "com.BelvoBex.Audio237027.PlaylistManager.";
	/**
	 * onHandleIntent compares the incoming action against these strings, which are all built on
	 * the prefix that getActionPrefix returns.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	// Broadcasts.
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	/**
	 * Every broadcast below also gets CATEGORY_DEFAULT added, so a receiver's IntentFilter has to
	 * include that category to match.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
			+ "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX
			+ "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	// Extras.
	private static final String EXTRA_PREFIX = "com.BelvoBex.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	/**
	 * Value in milliseconds; a value of zero or less turns the staleness check in loadPlaylist
	 * off.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "SAVE_AFTER_EXPANDING";
	/**
	 * Holds PlaylistStatus.name() of the status current when the broadcast is sent.
	 */
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	// Preferences.
	private static final String PREFS_NAME = "com.BelvoBex.Audio237027.PlaylistManager";
	/**
	 * Stores the enum name, and getStatus turns it back with valueOf.
	 */
	private static final String PREF_STATUS = "STATUS";
	// Objects.
	private volatile Playlist.PlaylistLoader playlistFile; // Need to be able to
													// terminate loading.
	private volatile Playlist.PlaylistExpander playlistBuilder; // Need to be able to
														// terminate expanding.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread. Nothing sets it
	 * back to false, so it stays true for the rest of this instance.
	 */
	private volatile boolean cancelled; // Set to true when we want to cancel
										// this Service's work.
	// Local broadcast manager, to send playlist broadcasts back to the app.
	private LocalBroadcastManager broadcastManager;
	// A static reference to the current playlist.
	private static Playlist currentPlaylist;

	/**
	 * Static, so it is shared by every instance and outlives the service. A successful load or
	 * expand replaces it.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Lets callers choose the playlist that ACTION_EXPAND and ACTION_SAVE will work on.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		Audio237027_PlaylistManager.currentPlaylist = playlist;
	}

	// Handle cancel Intents right away; all Intents are then passed on to the
	// worker thread.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so a cancel can reach a job that is
		// already running on the worker.
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) // Queue up this Service's
												// cancellation.
			{
				this.cancelled = true;

				// Want to stop any playlist-load in progress:
				if (this.playlistFile != null)
				{
					// loadPlaylist checks isCancelled once load returns, and then hands back null.
					this.playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}

				// Want to stop any playlist-expansion in progress:
				if (playlistBuilder != null)
				{
					this.playlistBuilder.cancel();
				}

				// The cancel intent is still passed to super below, and it reaches onHandleIntent
				// as a no-op.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager
				.getInstance(this);
	}

	/**
	 * The loader is left alone while SAVING because savePlaylist keeps its saving loader in the
	 * same playlistFile field. The expander is cancelled whenever it is pending or running.
	 */
	@Override
	public void onDestroy()
	{
		// Want to stop any playlist-load in progress:
		if (!this.status.equals(PlaylistStatus.SAVING)
				&& this.playlistFile != null
				&& (this.playlistFile.isPending() || this.playlistFile
						.isRunning()))
		{
			this.playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		// Want to stop any playlist-expansion in progress:
		if (this.playlistBuilder != null
				&& (this.playlistBuilder.isPending() || this.playlistBuilder
						.isRunning()))
		{
			this.playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	// Called by startService().
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Intents arrive here one at a time, in order, on the single worker thread.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra given the default is 24 * 60 * 60 * 1000 = 86,400,000 ms, which is
				// one day.
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				Playlist playlist = null;
				// A null or empty filename ends the job with ERROR_LOADING and a generic error
				// broadcast.
				if (filename != null && !"".equals(filename))
				{
					playlist = loadPlaylist(filename, maxAgeMillis);
				} else
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
					return;
				}
				// On a cancel, loadPlaylist returns null without setting a status, so
				// CANCELLED_LOADING is set here. This check runs before the null check on the
				// result.
				if (this.cancelled || (this.playlistFile != null && this.playlistFile.isCancelled())
						|| (playlistBuilder != null && playlistBuilder.isCancelled()))
				{
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);
					return;
				}

				// The static field is set before sending so that a receiver calling
				// getCurrentPlaylist gets this playlist.
				if (playlist != null)
				{
					if (playlist != null)
					{
						// Send the app a broadcast about this
						// Playlist, having been loaded.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent
								.addCategory(android.content.Intent.CATEGORY_DEFAULT);

						// Pass back a reference to the current
						// playlist.
						Audio237027_PlaylistManager.currentPlaylist = playlist;

						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
								playlist.id);
						this.broadcastManager.sendBroadcast(broadcastIntent);
					}
					return;
				} else // The Playlist wasn't loaded successfully.
				{
					// Send the app back a broadcast, then.
					final Intent broadcastIntent = new Intent();
					// The status set by loadPlaylist tells the receiver why there is no playlist,
					// e.g. STALE, NOT_FOUND or ERROR_LOADING.
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent
							.addCategory(android.content.Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					this.broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action))
			{
				this.setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// A snapshot, so a concurrent setCurrentPlaylist cannot swap the input while
				// expansion runs.
				final Playlist playlistCopy = currentPlaylist;
				String playlistId = null, filename = "";
				if (playlistCopy != null)
				{
					playlistId = playlistCopy.id;
					// All four array resource ids are needed; 0 is only the default used when an
					// extra is missing.
					final int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);

					filename = intent.getStringExtra(EXTRA_FILENAME);

					// A save happens only if the flag is set and the filename is not "". For
					// example, filename "" gives false whatever the flag says.
					final boolean saveAfterExpanding = "".equals(filename) ? false
							: intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);
					if (this.cancelled)
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistCopy.id);
						return;
					} else if (playlistCopy != null)
					{
						Resources rez = this.getResources();
						if (rez != null)
						{
							// Kept in a field so that onStartCommand and onDestroy can cancel it.
							// The settings copied below let the expanded playlist keep the
							// source's folder, owner, source and modes.
							this.playlistBuilder = new Playlist.PlaylistExpander(
									playlistCopy.id, playlistCopy.title);
							if (this.playlistBuilder != null)
							{
								final String[] files = rez
										.getStringArray(filesResId);
								final String[] titles = rez
										.getStringArray(titlesResId);
								final String[] descriptions = rez
										.getStringArray(descriptionsResId);
								final String[] trackTypes = rez
										.getStringArray(trackTypesResId);
								this.playlistBuilder.folder = playlistCopy.folder;
								this.playlistBuilder.ownerClassName = playlistCopy.ownerClassName;
								this.playlistBuilder.source = playlistCopy.source;
								this.playlistBuilder.shuffleMode = playlistCopy.shuffleMode;
								this.playlistBuilder.repeatMode = playlistCopy.repeatMode;
								playlist = this.playlistBuilder
										.expand(files, titles, descriptions,
												trackTypes).build();
							}
						}
					}
					// A cancel wins over any result, so a playlist built just before the cancel is
					// dropped.
					if (this.playlistBuilder != null
							&& this.playlistBuilder.isCancelled())
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
						return;
					}
					if (playlist != null)
					{
						// Order: the status becomes EXPANDED, AudioService is told, the static
						// field is replaced and the broadcast is sent. An optional save then moves
						// the status on to SAVING and then SAVED or ERROR_SAVING.
						this.setStatus(PlaylistStatus.EXPANDED);

						// Let AudioService know about the expanded playlist.
						AudioService.onPlaylistExpanded(playlist);

						// Pass back the full expanded playlist.
						if (playlist != null)
						{
							// Send the app a broadcast about this Playlist,
							// having been expanded.
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent
									.addCategory(android.content.Intent.CATEGORY_DEFAULT);

							// Pass back a reference to the current
							// playlist.
							Audio237027_PlaylistManager.currentPlaylist = playlist;

							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding)
						{
							this.savePlaylist(playlist, filename);
						}
					} else
					// Couldn't expand the playlist.
					{
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				} else
				// playlistCopy == null
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action))
			{
				// Saves whatever getCurrentPlaylist holds at this moment; savePlaylist reports an
				// error if that is null.
				this.setStatus(PlaylistStatus.SAVING);

				final Playlist playlistCopy = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				this.savePlaylist(playlistCopy, filename);
			} else if (ACTION_CANCEL.equals(action))
			{
				// Nothing to do here; cancelling is handled in
				// onStartCommand().
			}
		}
	}

	/**
	 * Needs a non-null playlist and a non-empty filename. If either is missing, or the save throws
	 * IOException, the result is ERROR_SAVING and an error broadcast; success returns early with
	 * SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			this.setStatus(PlaylistStatus.SAVING);

			// Stored in playlistFile, which is why onDestroy leaves this loader alone while
			// SAVING.
			this.playlistFile = new Playlist.PlaylistLoader(playlist);

			if (this.playlistFile == null)
			{
				return;
			}
			try
			{
				this.playlistFile.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				this.broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	// Called by onHandleIntent().
	private Playlist loadPlaylist(final String filename,
			final long maxAgeMillis)
	{
		// Returns the playlist or null. On null, the status tells why: it is left unchanged for a
		// cancel, which the caller detects, and set to ERROR_LOADING, STALE, NOT_FOUND or
		// ERROR_LOADING after an IOException.
		this.playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null)
		{
			try
			{
				// Taken before load, so the time spent loading does not count towards the file's
				// age.
				final long now = System.currentTimeMillis();
				this.playlistFile.load(this, filename); // Do the actual
														// loading of our
														// playlist.
				if (this.playlistFile.isCancelled()
						|| this.playlistFile.hasFailed()) // Loading was
													// stopped.
				{
					if (this.playlistFile.hasFailed())
						this.setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				// For example, with a max of 86,400,000 and a timestamp 90,000,000 ms before now,
				// the age is over the limit and the status is STALE. A negative age, meaning a
				// timestamp in the future, is also stale.
				final long fileAge = now - this.playlistFile.timestamp;
				if (maxAgeMillis > 0L
						&& (fileAge < 0L || fileAge > maxAgeMillis))
				{
					this.setStatus(PlaylistStatus.STALE);
					return null;
				}
				final Playlist result = this.playlistFile.createPlaylist(this);
				this.setStatus(PlaylistStatus.FRESH);

				// Let AudioService know about the loaded playlist.
				AudioService.onPlaylistLoaded(result);

				return result;
			} catch (FileNotFoundException e)
			{
				// Must come before the IOException catch, because FileNotFoundException is its
				// subclass. NOT_FOUND lets receivers tell a missing file apart from a read error.
				this.setStatus(PlaylistStatus.NOT_FOUND);
				return null;
			} catch (IOException e)
			{
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
		}
		return null;
	}

	/**
	 * Updates both the field, which is read by broadcasts from this instance, and shared
	 * preferences, which getStatus reads from other components.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor prefsEditor = settings.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString(key, status.name());
				// commit writes synchronously, so the stored status is current before the worker
				// goes on.
				prefsEditor.commit(); // Apply changes.
			}
		}
	}

	private void broadcastPlaylistSaved(String filename)
	{
		// Send the app a broadcast about this Playlist, having been saved.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String filename, String playlistId)
	{
		// Send the app a more generic 'error' broadcast.
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		// Pass the status, and the filename and playlist id if known.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Returns UNKNOWN when the key has never been written; otherwise it returns the last status
	 * stored, even after the service has stopped.
	 */
	static PlaylistStatus getStatus(ContextWrapper parent)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = parent.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(PREF_STATUS))
		{
			final String statusStr = settings.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusStr);
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper parent)
	{
		return getStatus(parent) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper parent)
	{
		final PlaylistStatus status = getStatus(parent);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper parent)
	{
		final PlaylistStatus status = getStatus(parent);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	// Create an Intent that has this Service load the given playlist file.
	static Intent createLoadIntent(final Context context, final String filename)
	{
		// A max age of 0 turns the staleness check off, so a saved file of any age is accepted.
		final Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio237027_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Audio237027_PlaylistManager()
	{
		// The name is passed to IntentService for its worker thread.
		super("Audio237027_PlaylistManager");
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
}
