/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * field and in private shared preferences, so other components can poll it through readStatus()
 * and the is... helpers without a service instance. A loaded or expanded playlist is published in
 * the static currentPlaylist before its broadcast goes out, and SAVE writes whatever is current at
 * that moment. A CANCEL intent is acted on in onStartCommand(), on the main thread, by flagging
 * the worker and cancelling the active loader or expander.
 */
package com.BelvoBex;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio238031_PlaylistManager extends IntentService {
	/**
	 * Written by the worker thread through setStatus() and read by onDestroy() and the broadcast
	 * helpers, hence volatile; it mirrors the value stored in preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The loader used by the current load or save; it is replaced on each call to loadPlaylist()
	 * or savePlaylist() and reached from the main thread for cancellation.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistBuilder;
	/**
	 * Set on the main thread by a CANCEL intent and checked by the worker between steps; nothing
	 * in this class clears it, so it stays set for the rest of this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it is shared by every instance of this service and by any caller of
	 * getCurrentPlaylist() or setCurrentPlaylist().
	 */
	private static Playlist currentPlaylist;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	
	public Audio238031_PlaylistManager() {
		super("Audio238031_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.BelvoBex.Audio238031.PlaylistManager.action.LOAD", null, context, Audio238031_PlaylistManager.class);
		intent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", filename);

		// Zero means "load whatever's on disk (if it exists), regardless of age."
		intent.putExtra("com.BelvoBex.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * The status queries read the stored preference rather than the field; before any status has
	 * been stored they see UNKNOWN and return false.
	 */
	static boolean isExpanding(ContextWrapper context) {
		boolean expanding = false;
		PlaylistStatus status = readStatus(context);			
		if (status == PlaylistStatus.EXPANDING) {
			expanding = true;
		}
		return expanding;
	}
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean isLoadingOrExpanding = false;
		PlaylistStatus status = readStatus(context);			
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			isLoadingOrExpanding = true;
		}
		return isLoadingOrExpanding;
	}
	/**
	 * EXPANDING counts here as well, since an expansion can end in a save when
	 * SAVE_AFTER_EXPANDING is set.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean isSaving = false;
		PlaylistStatus status = readStatus(context);			
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			isSaving = true;
		}
		return isSaving;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left to finish, so a write in progress is not marked
		// cancelled; loading and expanding work is flagged or cancelled.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.BelvoBex.Audio238031.PlaylistManager.action.LOAD".equals(action)) {
				// The labelled block lets each failure path report once and then skip the rest
				// with break end.
				end: {
					setStatus(PlaylistStatus.LOADING);
					
					String filename = intent.getStringExtra("com.BelvoBex.PlaylistManager.extra.FILENAME");
					Playlist playlist = null;

					// A missing extra defaults to 86,400,000 ms, which is 24 hours;
					// createLoadIntent() always supplies 0, which turns the age check off.
					long maxAge = intent.getLongExtra("com.BelvoBex.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
					// A null or empty filename fails at once with ERROR_LOADING, and no load is
					// attempted.
					if (filename != null && !"".equals(filename)) {
						playlist = loadPlaylist(filename, maxAge);
					} else {
						setStatus(PlaylistStatus.ERROR_LOADING);
						sendErrorBroadcast(filename, null);
						break end;
					}
					
					// Checked after loading, so a cancel that arrives during the load overrides
					// its result and the broadcast status is CANCELLED_LOADING.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
						break end;
					}

					else if (playlist != null) {
							// Publish the playlist before broadcasting, so receivers can fetch it by its id.
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.BelvoBex.Audio238031.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(playlist);
								broadcastIntent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", filename);
								broadcastIntent.putExtra("com.BelvoBex.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
					}
					else {
						// The status here is whatever loadPlaylist() left, for example STALE,
						// NOT_FOUND or ERROR_LOADING, and it travels in the STATUS extra.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.BelvoBex.Audio238031.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.BelvoBex.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					break end;
				}
            }
			else if ("com.BelvoBex.Audio238031.PlaylistManager.action.EXPAND".equals(action)) {
				end: {
					setStatus(PlaylistStatus.EXPANDING);
					Playlist playlist = null;
					// Expansion builds on the published playlist; with none, the outer else
					// reports ERROR_EXPANDING and sends neither filename nor id.
					Playlist oldPlaylist = getCurrentPlaylist();
					if (oldPlaylist != null) {
						String filename = "";
						String oldPlaylistId = oldPlaylist.id;						
						Resources resources = null;
						// All four resource ids are needed because their arrays go to expand()
						// together; a missing extra leaves 0, which getStringArray() rejects with
						// Resources.NotFoundException.
						int filesResId = intent.getIntExtra("com.BelvoBex.PlaylistManager.extra.FILES_RES_ID", 0);
						int titlesResId = intent.getIntExtra("com.BelvoBex.PlaylistManager.extra.TITLES_RES_ID", 0);
						int descriptionsResId = intent.getIntExtra("com.BelvoBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
						int trackTypesResId = intent.getIntExtra("com.BelvoBex.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
						boolean saveAfterExpanding = false;
						filename = intent.getStringExtra("com.BelvoBex.PlaylistManager.extra.FILENAME");
						// A save after expansion is considered only when the filename differs from
						// the empty string.
						if (!"".equals(filename)) {
							saveAfterExpanding = intent.getBooleanExtra("com.BelvoBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
						}
						if (cancelled) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							sendErrorBroadcast(null, oldPlaylist.id);
							break end;
						}
						else if (oldPlaylist != null) {
							resources = this.getResources();
							if (resources != null) {
								playlistBuilder = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
								if (playlistBuilder != null) {
									String[] newPlaylistFiles; 
									String[] newPlaylistTitles; 
									String[] newPlaylistDescriptions;
									String[] newPlaylistTrackTypes;
									newPlaylistFiles = resources.getStringArray(filesResId);
									newPlaylistTitles = resources.getStringArray(titlesResId);
									newPlaylistDescriptions = resources.getStringArray(descriptionsResId);
									newPlaylistTrackTypes = resources.getStringArray(trackTypesResId);
									// The expanded playlist keeps the folder, owner, source and modes of the current one.
									playlistBuilder.folder = oldPlaylist.folder;
									playlistBuilder.ownerClassName = oldPlaylist.ownerClassName;
									playlistBuilder.source = oldPlaylist.source;
									playlistBuilder.shuffleMode = oldPlaylist.shuffleMode;
									playlistBuilder.repeatMode = oldPlaylist.repeatMode;
									playlist = 
										playlistBuilder.expand(newPlaylistFiles, newPlaylistTitles, newPlaylistDescriptions, newPlaylistTrackTypes)
											.build();
								}
							}
						}
						// A cancel from onStartCommand() during expand() is seen here, and the
						// result is dropped before it is published.
						if (playlistBuilder != null && playlistBuilder.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							sendErrorBroadcast(null, oldPlaylist.id);
							break end;
						}
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// Called with the new playlist, before it is published through
							// setCurrentPlaylist().
							AudioService.onPlaylistExpanded(playlist);
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							sendErrorBroadcast(null, oldPlaylistId);
							break end;
						}
						// The new playlist is published before the broadcast so receivers that
						// call getCurrentPlaylist() get it; a requested save follows and sends its
						// own SAVED or ERROR broadcast.
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.BelvoBex.Audio238031.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra("com.BelvoBex.PlaylistManager.extra.PLAYLIST_ID", playlist.id);							
							broadcaster.sendBroadcast(broadcastIntent);
		
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						}
						break end;
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, null);
						break end;
					}
				}
			}
			else if ("com.BelvoBex.Audio238031.PlaylistManager.action.SAVE".equals(action)) {
				// SAVE writes the currently published playlist; if there is none, or no filename
				// is given, savePlaylist() reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlistToSave = getCurrentPlaylist();
				String filename = intent.getStringExtra("com.BelvoBex.PlaylistManager.extra.FILENAME");
				savePlaylist(playlistToSave, filename);
			} else if ("com.BelvoBex.Audio238031.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, outside the worker's queue, so a cancel reaches work already in
		// progress; the intent is still passed on and later reaches onHandleIntent(), which
		// ignores it.
		if (intent != null && "com.BelvoBex.Audio238031.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (playlistBuilder != null) {
				playlistBuilder.cancel();
			}
			// Once the service stops, onDestroy() cancels whatever loader or expander is still
			// pending or running.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	// Load a playlist file; a positive maxAgeMillis rejects files that are too old.
	//
	// Private helper for onHandleIntent().
 	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			// The time is taken before loading, so the age is measured from the start of the load.
			// For example, with maxAgeMillis 86,400,000 and a file stamped 25 hours earlier, diff
			// is 90,000,000, the status becomes STALE and null is returned.
			long now = System.currentTimeMillis();
			try {
				playlistFile.load(this, filename);
				// A cancelled load sets no status here and leaves LOADING, which onHandleIntent()
				// turns into CANCELLED_LOADING.
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					long timeStamp = playlistFile.timestamp;
					long diff = now - timeStamp;
					// A timestamp in the future also counts as stale.
					if (maxAgeMillis > 0 && (diff < 0 || diff > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// Only a fresh file, or any file when the age check is off, becomes a
						// Playlist; AudioService is told before the caller publishes it.
						playlist = playlistFile.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// The file doesn't exist.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	// Save a playlist, and notify receivers via a local broadcast when it's been saved.
	private void savePlaylist(Playlist playlist, String deviceFilename) {		
		// A null playlist, a null or empty filename and an IOException all fall through to the
		// ERROR_SAVING report at the end.
		if (playlist != null && deviceFilename != null && !"".equals(deviceFilename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, deviceFilename);
				setStatus(PlaylistStatus.SAVED);
				sendPlaylistSavedBroadcast(deviceFilename);
				// Saved; skip the error path below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(deviceFilename, null);
	}
	
	private void sendPlaylistSavedBroadcast(String deviceFilename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.BelvoBex.Audio238031.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", deviceFilename);
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * The broadcast helpers read the field, so setStatus() must run before any of them is called.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusPref("STATUS", status);
	}
	// The status is persisted in shared preferences so that readStatus() can query it.
	private void saveStatusPref(String key, PlaylistStatus value) {
		// commit() writes synchronously, so the stored value is in place when setStatus() returns
		// and a later readStatus() sees it.
		SharedPreferences prefs = getSharedPreferences("com.BelvoBex.Audio238031.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
	    		editor.putString(key, value.name());
				editor.commit();
			}
		}
	}
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.BelvoBex.Audio238031.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// valueOf() needs the stored text to be an exact constant name, which setStatus()
				// provides by storing name().
				status = PlaylistStatus.valueOf(
						prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()) );
			}
		}
		return status;
	}
	/**
	 * The prefix matches the action and broadcast names, but not the extra keys, which begin with
	 * com.BelvoBex.PlaylistManager.
	 */
	public static String getActionPrefix() {
		return "com.BelvoBex.Audio238031.PlaylistManager.";
	}

	private void sendErrorBroadcast(String filename, String oldPlaylistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.BelvoBex.Audio238031.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The STATUS extra carries the current status, so receivers can tell a cancellation from
		// an error; a null argument leaves its extra out.
		broadcastIntent.putExtra("com.BelvoBex.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", filename);
		}
		if (oldPlaylistId != null) {
			broadcastIntent.putExtra("com.BelvoBex.PlaylistManager.extra.PLAYLIST_ID", oldPlaylistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

}
