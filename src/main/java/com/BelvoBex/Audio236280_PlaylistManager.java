/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and keeps the result in the static currentPlaylist, which other code reads and replaces
 * through the static accessors. Each step records a PlaylistStatus in the status field and in
 * private SharedPreferences, so readStatus and the is... helpers can report progress without a
 * service instance. Results go out as LocalBroadcastManager broadcasts that carry the file name,
 * playlist id or status, and as direct AudioService calls for loaded and expanded playlists. A
 * CANCEL intent is caught in onStartCommand on the main thread, which sets volatile flags that the
 * worker checks once a load or expansion returns.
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

public class Audio236280_PlaylistManager extends IntentService {
	
	/**
	 * Last status set by setStatus; onDestroy reads it, and it is copied into the error and
	 * not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Loader and expander the current worker job is using; volatile because onStartCommand and
	 * onDestroy, on the main thread, mark them cancelled while the worker runs them.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Set only by a CANCEL intent and never cleared in this class, so later LOAD or EXPAND jobs in
	 * the same service instance also end as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so it outlives service instances; LOAD and EXPAND replace it and SAVE writes it out.
	 */
	private static Playlist currentPlaylist;

	public Audio236280_PlaylistManager() {
		super("Audio236280_PlaylistManager");
	}
	
	/**
	 * Builds a LOAD request with a max age of 0, which loadPlaylist treats as no age limit, so the
	 * stored playlist is accepted whatever its timestamp.
	 */
	static Intent buildLoadIntent(Context context, String listFileName) {
		Intent loadIntent = new Intent("com.BelvoBex.Audio236280.PlaylistManager.action.LOAD", null, context, Audio236280_PlaylistManager.class);
		
		// put the extra parameter(s) into the intent
		loadIntent.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", listFileName);
		loadIntent.putExtra("com.BelvoBex.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
		
		return loadIntent;
	}
	
	/**
	 * Turns the file into a Playlist only if loading was not cancelled, did not fail and the file
	 * is young enough; otherwise returns null and leaves the reason in status (STALE, NOT_FOUND or
	 * ERROR_LOADING), or leaves status at LOADING on cancellation so onHandleIntent can report it.
	 */
	private Playlist loadPlaylist(String listFileName, long maxAgeInMillis) {
		Playlist loadedPlaylist = null;
		
		// Kept in the field rather than a local so a CANCEL in onStartCommand can flag this loader
		// while load is running.
		playlistFile = new Playlist.PlaylistLoader();
		
		if ( playlistFile != null ) {
			try {
				// Taken before loading, so age is measured from the moment the request started.
				long timeNow = System.currentTimeMillis();
				playlistFile.load(this, listFileName);
				
				if ( !playlistFile.isCancelled() ) {
					if ( !playlistFile.hasFailed() ) {
						// Example: with maxAgeInMillis 86,400,000 (24 hours) and a timestamp
						// 90,000,000 ms before timeNow, the age is over the limit and the result
						// is STALE; a timestamp after timeNow gives a negative age, also STALE
						// unless the limit is 0 or less.
						long ageInMS = timeNow - playlistFile.timestamp;
						if ( maxAgeInMillis <= 0 || ( ageInMS >= 0 && ageInMS <= maxAgeInMillis ) ) {
							loadedPlaylist = playlistFile.createPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							// AudioService is told before onHandleIntent sends the PLAYLIST_LOADED
							// broadcast.
							AudioService.onPlaylistLoaded(loadedPlaylist);
						} else {
							setStatus(PlaylistStatus.STALE);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// for a missing file to give NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return loadedPlaylist;
	}
	
	/**
	 * Reads the status that saveStatus stored under the STATUS key, or UNKNOWN when none is stored
	 * yet, so other components can poll progress without binding to the service.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctxWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN; 
		final SharedPreferences sharedPrefs = ctxWrapper.getSharedPreferences( "com.BelvoBex.Audio236280.PlaylistManager", Context.MODE_PRIVATE );
		if ( sharedPrefs != null ) {
			if ( sharedPrefs.contains( "STATUS" ) ) {
				status = PlaylistStatus.valueOf(sharedPrefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ));
			}
		}
		return status;
	}
	
	/**
	 * Prefix shared by the action and broadcast strings used in this class.
	 */
	public static String getActionPrefix() {
		return "com.BelvoBex.Audio236280.PlaylistManager.";
	}

	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	

	/**
	 * Success gives SAVED and a PLAYLIST_SAVED broadcast; a null playlist, a null or empty name,
	 * or an IOException all fall through to ERROR_SAVING and an ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, String listFileName) {
		if ( playlist != null && listFileName != null && !"".equals(listFileName)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Stored in the field while status is SAVING, which makes onDestroy leave this loader
			// uncancelled.
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if ( playlistFile != null ) {
				try {
					playlistFile.save(this, listFileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(listFileName);
					
					// Returning here skips the shared failure path below.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(listFileName,null);
	}
	
	/**
	 * Updates the field and the persisted copy together, so readStatus in other components sees
	 * each change.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus( "STATUS", newStatus );
	}
	
	private void broadcastPlaylistSaved(String listFileName) {
		Intent intent = new Intent();  
        intent.setAction( "com.BelvoBex.Audio236280.PlaylistManager.broadcast.PLAYLIST_SAVED" );  
        intent.addCategory( Intent.CATEGORY_DEFAULT );  
        intent.putExtra( "com.BelvoBex.PlaylistManager.extra.FILENAME", listFileName );
        
        broadcastManager.sendBroadcast(intent);
	}
	
	private void saveStatus( final String fieldName, final PlaylistStatus newStatus ) {
		final SharedPreferences sharedPrefs = getSharedPreferences( "com.BelvoBex.Audio236280.PlaylistManager", Context.MODE_PRIVATE );
		if ( sharedPrefs != null ) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if ( editor != null ) {
				editor.putString( fieldName, newStatus.name() );
				// commit writes synchronously on the worker thread, so the stored status is
				// current before the next step or broadcast.
				editor.commit();
			}
		}
	}
	
	/**
	 * The status name tells receivers which stage failed; the file name and playlist id extras are
	 * added only when non-null.
	 */
	private void broadcastError(String listFileName, String playlistId) {
		Intent intent = new Intent();  
        intent.setAction( "com.BelvoBex.Audio236280.PlaylistManager.broadcast.ERROR" );  
        intent.addCategory( Intent.CATEGORY_DEFAULT );  
        intent.putExtra( "com.BelvoBex.PlaylistManager.extra.STATUS", status.name() );
        if ( listFileName != null ) {
        	intent.putExtra( "com.BelvoBex.PlaylistManager.extra.FILENAME", listFileName );
        }
        if ( playlistId != null ) {
        	intent.putExtra( "com.BelvoBex.PlaylistManager.extra.PLAYLIST_ID", playlistId );
        }
        
        broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper ctxWrapper) {
		PlaylistStatus currentStatus = readStatus(ctxWrapper);
		return ( currentStatus == PlaylistStatus.EXPANDING );
	}
	
	/**
	 * These helpers read the persisted status, so they report the last step recorded by any
	 * instance, not this object's field.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper) {
		PlaylistStatus currentStatus = readStatus(ctxWrapper);
		return ( currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING );
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctxWrapper) {
		PlaylistStatus currentStatus = readStatus(ctxWrapper);
		return ( currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING );
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, since every broadcast helper uses it.
		broadcastManager  = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// An active loader is marked CANCELLED unless a save is under way, and an active expander
		// is cancelled, so the worker's cancellation checks see it.
		if ( status != PlaylistStatus.SAVING ) {
			if ( playlistFile != null ) {
				if ( playlistFile.isPending() || playlistFile.isRunning() )
					playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
			
		if ( playlistExpander != null ) {
			if ( playlistExpander.isPending() || playlistExpander.isRunning() )
				playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Each action first sets a starting status, so readers of the persisted status see the job
		// as under way.
		if (intent != null) {
			final String action = intent.getAction();
			
			if ( "com.BelvoBex.Audio236280.PlaylistManager.action.LOAD".equals(action) ) {
				setStatus(PlaylistStatus.LOADING);
				
				final String listFileName = intent.getStringExtra("com.BelvoBex.PlaylistManager.extra.FILENAME");
				// Defaults to 24 hours (24 × 60 × 60000 = 86,400,000 ms) when the intent has no
				// max-age extra; buildLoadIntent always supplies 0 instead.
				final long maxAgeInMinutes = intent.getLongExtra( "com.BelvoBex.PlaylistManager.extra.MAX_AGE_MILLISECS", 24l * 60l * 60000l);
				
				Playlist playlist = null;
				if ( listFileName == null || "".equals(listFileName) ) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(listFileName,null);
				} else {
					playlist = loadPlaylist(listFileName,maxAgeInMinutes);
					// Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING
					// even if a playlist came back; && binds tighter than ||, so each null check
					// guards only its own isCancelled call.
					if ( cancelled || playlistFile != null && playlistFile.isCancelled() || playlistExpander != null && playlistExpander.isCancelled() ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(listFileName,null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent intentX = new Intent();  
					        intentX.setAction( "com.BelvoBex.Audio236280.PlaylistManager.broadcast.PLAYLIST_LOADED" );  
					        intentX.addCategory( Intent.CATEGORY_DEFAULT );  

					        // Published before the broadcast so receivers that call
					        // getCurrentPlaylist get the new playlist.
					        currentPlaylist = playlist;
					        
					        intentX.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", listFileName);
					        intentX.putExtra("com.BelvoBex.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					        
					        broadcastManager.sendBroadcast(intentX);
						}
					} else {
						Intent intentX = new Intent();  
				        intentX.setAction( "com.BelvoBex.Audio236280.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );  
				        intentX.addCategory( Intent.CATEGORY_DEFAULT );  
				        
				        // Tells receivers why nothing was loaded: STALE, NOT_FOUND or ERROR_LOADING.
				        intentX.putExtra( "com.BelvoBex.PlaylistManager.extra.STATUS", status.name() );
				        intentX.putExtra("com.BelvoBex.PlaylistManager.extra.FILENAME", listFileName);
				        
				        broadcastManager.sendBroadcast(intentX);
					}
				}
			} else if ( "com.BelvoBex.Audio236280.PlaylistManager.action.EXPAND".equals(action) ) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion works on whatever playlist is current; with none, the job ends at
				// ERROR_EXPANDING with no ids.
				final Playlist loadedPlaylist = Audio236280_PlaylistManager.currentPlaylist;
				if ( loadedPlaylist != null ) {
					final String playlistId = loadedPlaylist.id;
					Playlist expandedPlaylist = null;
					
					final int filesResId = intent.getIntExtra("com.BelvoBex.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.BelvoBex.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int numbersResId = intent.getIntExtra("com.BelvoBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typesResId = intent.getIntExtra("com.BelvoBex.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String listFileName = intent.getStringExtra("com.BelvoBex.PlaylistManager.extra.FILENAME");
					// A missing filename extra gives null, and !"".equals(null) is true, so the
					// flag alone decides; savePlaylist then reports ERROR_SAVING for the null
					// name.
					final boolean saveAfterExpanding = ( !"".equals(listFileName) && intent.getBooleanExtra("com.BelvoBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING",false) );
					
					// Catches a CANCEL that arrived before the expander was created.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,loadedPlaylist.id);
						return;
					} else if ( loadedPlaylist != null ) {
						final Resources resources = getResources();
						if ( resources != null ) {
							// Stored in the field so onStartCommand and onDestroy can cancel it
							// while expand runs.
							playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
							if ( playlistExpander != null ) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] numbers = resources.getStringArray(numbersResId);
								String[] types = resources.getStringArray(typesResId);
								
								// Copies the loaded playlist's folder, owner, source and playback
								// modes so the expanded one keeps them.
								playlistExpander.folder = loadedPlaylist.folder;
								playlistExpander.ownerClassName = loadedPlaylist.ownerClassName;
								playlistExpander.source = loadedPlaylist.source;
								playlistExpander.shuffleMode = loadedPlaylist.shuffleMode;
								playlistExpander.repeatMode = loadedPlaylist.repeatMode;
								
								expandedPlaylist = playlistExpander.expand(files, titles, numbers, types).build();
							}
						}
					}
					
					// As in the load branch, cancellation wins over a built result.
					if ( playlistExpander != null && playlistExpander.isCancelled() ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,playlistId);
					} else
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if (expandedPlaylist != null) {
							Intent intentX = new Intent();  
					        intentX.setAction( "com.BelvoBex.Audio236280.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );  
					        intentX.addCategory( Intent.CATEGORY_DEFAULT );  

					        // Replaced before the broadcast and before the optional save, which
					        // writes expandedPlaylist.
					        currentPlaylist = expandedPlaylist;
					        
					        intentX.putExtra( "com.BelvoBex.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
					        broadcastManager.sendBroadcast(intentX);
						}
						
						if ( saveAfterExpanding )
							savePlaylist(expandedPlaylist,listFileName);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
				}
			} else if ( "com.BelvoBex.Audio236280.PlaylistManager.action.SAVE".equals(action) ) {
				// savePlaylist sets SAVING again and handles a null current playlist or file name.
				setStatus(PlaylistStatus.SAVING);
				
				final Playlist loadedPlaylist = Audio236280_PlaylistManager.currentPlaylist;
				
				final String listFileName = intent.getStringExtra("com.BelvoBex.PlaylistManager.extra.FILENAME");
				
				savePlaylist(loadedPlaylist,listFileName);
				
			} else if ( "com.BelvoBex.Audio236280.PlaylistManager.action.CANCEL".equals(action) ) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    if (intent != null) {
	        final String action = intent.getAction();
	        if (action != null) {
	        	// Runs on the main thread before the intent is queued, so the flags reach a job
	        	// already running on the worker; onHandleIntent ignores the CANCEL action itself.
	        	if ( "com.BelvoBex.Audio236280.PlaylistManager.action.CANCEL".equals(action) ) {
	        		cancelled = true;
	        		
	        		if ( playlistFile != null )
	        			playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	        		
	        		if ( playlistExpander != null )
	        			playlistExpander.cancel();
	        		
	        		this.stopSelf();
	        	}
	        }
	    }

	    return super.onStartCommand(intent, flags, startId);
	}
}
