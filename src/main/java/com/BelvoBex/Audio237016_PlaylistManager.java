/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, choosing the work
 * by intent action. Each step records a PlaylistStatus twice: in the status field, and under
 * "STATUS" in a private SharedPreferences file. Other components can then poll it through
 * readStatus, isLoading, isSaving and isExpanding. Results go out as local broadcasts. The static
 * loadedPlaylist is the playlist that EXPAND and SAVE work on, so a successful LOAD, an EXPAND or
 * setCurrentPlaylist must fill it first. CANCEL is caught in onStartCommand on the main thread,
 * which flags the running loader or expander while the worker is still busy.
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

public class Audio237016_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives each service instance; LOAD and EXPAND replace it only on success.
	 */
	static private Playlist loadedPlaylist;

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader; 
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Set only by a CANCEL intent and never reset, so it affects the rest of this instance's
	 * queue.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value written to preferences and is copied into NOT_LOADED and ERROR
	 * broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistExpander expander;

	public Audio237016_PlaylistManager() {
		super("Audio237016_PlaylistManager");
	}
	
	/**
	 * Passes a max age of 0, which loadPlaylist treats as no limit; the 86400000 ms default in
	 * onHandleIntent applies only when the extra is missing.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.BelvoBex.Audio237016.PlaylistManager.action.LOAD", null, context, Audio237016_PlaylistManager.class);
		intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", filename);
		long maxAgeMillis = 0; //no age limit
		intent.putExtra("com.BelvoBex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		return intent;
	}
	
	/**
	 * Returns a playlist only if the file loads and is young enough; otherwise it returns null
	 * with status STALE, ERROR_LOADING or NOT_FOUND, and a cancelled load leaves status at LOADING
	 * for the caller to detect.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the read, so the time spent loading does not count toward the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// Example: with a limit of 86400000 and a timestamp two hours before now, age
					// is 7200000 and passes. A timestamp in the future gives a negative age, which
					// counts as stale whenever a limit is set.
					if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears about the playlist before the PLAYLIST_LOADED
						// broadcast is sent.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	public static String getPrefix() {
		return "com.BelvoBex.Audio237016.PlaylistManager.";
	}

	/**
	 * Gives UNKNOWN when the key has never been written; stored values come from name(), so
	 * valueOf maps them back.
	 */
	static PlaylistStatus readStatus(ContextWrapper pcontext) {
		PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;
		// Must match the file name used in writeStatusPref.
		final String PREFERENCE_FILE = "com.BelvoBex.Audio237016.PlaylistManager";
		String statusString;
		SharedPreferences settings = pcontext.getSharedPreferences(PREFERENCE_FILE, MODE_PRIVATE);
		if (settings != null) {
			String key = "STATUS";
			if (settings.contains(key)) {
				statusString = settings.getString(key, PlaylistStatus.UNKNOWN.name());
				returnValue = PlaylistStatus.valueOf(statusString);
			}
		}
		return returnValue;
	}
	
	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * EXPANDING counts here and in isSaving, so both report true while an expansion runs.
	 */
	static boolean isLoading(ContextWrapper pcontext) {
		PlaylistStatus currentStatus = readStatus(pcontext);
		return ((currentStatus == PlaylistStatus.LOADING) ||
								(currentStatus == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(ContextWrapper pcontext) {
		PlaylistStatus currentStatus = readStatus(pcontext);
		return ((currentStatus == PlaylistStatus.SAVING) ||
								(currentStatus == PlaylistStatus.EXPANDING));
	}
	
	static boolean isExpanding(ContextWrapper pcontext) {
		return (readStatus(pcontext) == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// The loader is not marked cancelled while SAVING, whereas an active expander is cancelled
		// whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED; 	//signal cancellation to loader
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			String action = intent.getAction();
			//Load play list...
			if ("com.BelvoBex.Audio237016.PlaylistManager.action.LOAD".equals(action)) {

				// Written first, so isLoading reports true for the whole read.
				setStatus(PlaylistStatus.LOADING);	//update shared prefs

				String filename = intent.getStringExtra("com.BelvoBex.PlaylistManager.extra.FILENAME");
				long maxAgeMillis = intent.getLongExtra("com.BelvoBex.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				boolean loadSuccessful = false;
				Playlist playlist = null;
				
				if (filename != null) {
					if (!("".equals(filename))) {
						
						//Load from file
						playlist = loadPlaylist(filename, maxAgeMillis); 
						
						// Any of the three cancel signals ends the load with CANCELLED_LOADING and
						// an ERROR broadcast instead of NOT_LOADED.
						if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
							return;
						} else {
							loadSuccessful = (playlist != null);
						}

						if (loadSuccessful) {
							if (playlist != null) {
								String action_playlist_loaded = "com.BelvoBex.Audio237016.PlaylistManager.broadcast.PLAYLIST_LOADED";
								
								Intent i = new Intent();
								i.setAction(action_playlist_loaded);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced only here, so a failed load keeps the previous
								// playlist.
								loadedPlaylist = playlist;
								
								//TODO: DO WE ACTUALLY NEED TO SEND THE ID VS THE FILENAME?
								i.putExtra("com.BelvoBex.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								i = i.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", filename);

								localBroadcastManager.sendBroadcast(i);
							}
						} else {
							// The status extra carries the reason loadPlaylist set, such as STALE
							// or NOT_FOUND.
							Intent i = new Intent();
							i.setAction("com.BelvoBex.Audio237016.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra("com.BelvoBex.PlaylistManager.extra.STATUS", status.name());	
							i = i.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", filename);

							localBroadcastManager.sendBroadcast(i);
						}
						return;
					}
				}
				
				// Reached when the filename is null or empty.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				
				return;
			
			} else if ("com.BelvoBex.Audio237016.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				//we need an already-loaded playlist for the expander
				Playlist playlist = loadedPlaylist;
				
				boolean doUpdateDiskCopy = false;
				Playlist expanded = null;
				String expandedid = null; 
				if (playlist == null) {	
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					expandedid = playlist.id;
					// Each id falls back to 0 when its extra is absent and is passed straight to
					// getStringArray.
					int fileResId = intent.getIntExtra("com.BelvoBex.PlaylistManager.extra.FILES_RES_ID", 0);
					int titleResId = intent.getIntExtra("com.BelvoBex.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descResId = intent.getIntExtra("com.BelvoBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypeResId = intent.getIntExtra("com.BelvoBex.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String savePath = intent.getStringExtra("com.BelvoBex.PlaylistManager.extra.FILENAME");
					// A null savePath is not "", so it still allows a save; savePlaylist then
					// rejects it with ERROR_SAVING.
					doUpdateDiskCopy = !"".equals(savePath)
							&& intent.getBooleanExtra("com.BelvoBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						Resources resources = getResources();
						if (resources != null) {
							// Stored in the field so a CANCEL or onDestroy during expand can reach
							// it.
							this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(fileResId);
								String[] titles = resources.getStringArray(titleResId);
								String[] descs = resources.getStringArray(descResId);
								String[] trackTypes = resources.getStringArray(trackTypeResId);
								// Copies the source playlist's settings so the expanded playlist
								// keeps them.
								expander.folder = playlist.folder;
								expander.ownerClassName = playlist.ownerClassName;
								expander.source = playlist.source;
								expander.shuffleMode = playlist.shuffleMode;
								expander.repeatMode = playlist.repeatMode;
								
								expanded = expander.expand(files, titles, descs, trackTypes).build();
							}
						}
					}

					// Checked before loadedPlaylist or AudioService change, so a cancel leaves the
					// old playlist in place.
					if (expander != null) {
						if (expander.isCancelled()) {
							//quit out now before we change anything
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, expandedid);
							return;
						}
					}

					if (expanded != null) {
						// Order: EXPANDED, AudioService, then the new loadedPlaylist and its
						// broadcast, then the optional save, which moves status on to SAVED or
						// ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						// This passes the expanded playlist.
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null) {
							Intent i = new Intent();
							String action_playlist_expanded = "com.BelvoBex.Audio237016.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
							i.setAction(action_playlist_expanded);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = expanded;

							i.putExtra("com.BelvoBex.PlaylistManager.extra.PLAYLIST_ID", expanded.id);

							localBroadcastManager.sendBroadcast(i);
						}
						
						//try to do the save
						if (doUpdateDiskCopy) {
							savePlaylist(expanded, savePath);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, expandedid);
					}
				}
			
			} else if ("com.BelvoBex.Audio237016.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// A null loadedPlaylist reaches savePlaylist and ends in ERROR_SAVING.
				Playlist playlist = loadedPlaylist; //assume it is something we loaded
				String filename = intent.getStringExtra("com.BelvoBex.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			
			} else if ("com.BelvoBex.Audio237016.PlaylistManager.action.CANCEL".equals(action)) {
				//TODO: what to do?  just drop through at the moment
			
			}
		}
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all fall through to
	 * ERROR_SAVING and an ERROR broadcast. Only success returns early, with SAVED and
	 * PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null) {
			if (filename != null) {
				if (!("".equals(filename))) {
			
					setStatus(PlaylistStatus.SAVING);	//update shared prefs

					// Replaces the load-time loader, so onDestroy's SAVING check now covers this
					// saver.
					loader = new Playlist.PlaylistLoader(playlist);

					if (loader == null) {
						return;
					}
					try {
						loader.save(this, filename);
						setStatus(PlaylistStatus.SAVED);
						broadcastPlaylistSaved(filename);
						return;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
		return;
	}
	/**
	 * Runs on the main thread before the intent is queued. The CANCEL intent is still passed to
	 * super, and onHandleIntent later does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if ("com.BelvoBex.Audio237016.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					//signal cancellation to loader
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Every status change goes through here, keeping the field and the preference in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatusPref("STATUS", status);
	}

	private void writeStatusPref(String preferenceKey, PlaylistStatus status) {
		final String PREFERENCE_FILE = "com.BelvoBex.Audio237016.PlaylistManager";
		SharedPreferences settings = getSharedPreferences(PREFERENCE_FILE, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor settingsEditor = settings.edit();
			if (settingsEditor != null) {
				settingsEditor.putString(preferenceKey, status.name());
				// commit writes synchronously, so readStatus sees the new value once setStatus
				// returns.
				settingsEditor.commit();
			}
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		String action = "com.BelvoBex.Audio237016.PlaylistManager.broadcast.PLAYLIST_SAVED";
		i.setAction(action);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i = i.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(i);
	}
	
	/**
	 * Status is always included; filename and playlist id are added only when non-null, so
	 * receivers must allow either to be missing.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		String action = "com.BelvoBex.Audio237016.PlaylistManager.broadcast.ERROR";
		i.setAction(action);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.BelvoBex.PlaylistManager.extra.STATUS", status.name());	
		if (filename != null) {
			i = i.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			i.putExtra("com.BelvoBex.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		localBroadcastManager.sendBroadcast(i);
	}

}
