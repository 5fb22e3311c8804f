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

/* Carga, expande y guarda la lista de reproducción en segundo plano e informa del resultado mediante broadcasts locales */
public class Audio237861_PlaylistManager extends IntentService {
	/**
	 * All action and broadcast names share this prefix, so receivers can filter on it through
	 * getActionPrefix().
	 */
	private static final String ACTION_PREFIX = "com.BelvoBex.Audio237861.PlaylistManager.";
	private static final String PLAYLIST_LOADED_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ERROR_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.ERROR";
	private static final String LOAD_ACTION = ACTION_PREFIX + "action.LOAD";
	private static final String EXPAND_ACTION = ACTION_PREFIX + "action.EXPAND";
	private static final String SAVE_ACTION = ACTION_PREFIX + "action.SAVE";
	private static final String CANCEL_ACTION = ACTION_PREFIX + "action.CANCEL";
	private static final String FILENAME_EXTRA = "com.BelvoBex.PlaylistManager.extra.FILENAME";
	private static final String PLAYLIST_ID_EXTRA = "com.BelvoBex.PlaylistManager.extra.PLAYLIST_ID";
	private static final String FILES_RES_ID_EXTRA = "com.BelvoBex.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID_EXTRA = "com.BelvoBex.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_EXTRA = "com.BelvoBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_EXTRA = "com.BelvoBex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String STATUS_EXTRA = "com.BelvoBex.PlaylistManager.extra.STATUS";
	private static final String SAVE_AFTER_EXPANDING_EXTRA = "com.BelvoBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String MAX_AGE_MILLISECS_EXTRA = "com.BelvoBex.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * 86400000 ms is 24 hours. It applies only when a load intent has no max-age extra.
	 * createLoadIntent always passes 0.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	private static final String STATUS_PREF_KEY = "STATUS";
	/**
	 * Static, so the playlist outlives each intent and each service instance. Other components
	 * read it through getCurrentPlaylist().
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	private volatile boolean cancelled;
	
	// Constructor
	public Audio237861_PlaylistManager() {
		super("Audio237861_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Si el servicio se destruye a medio trabajo, propaga la cancelación al cargador y al expansor
		if(this.status!=PlaylistStatus.SAVING && this.loader!=null && (this.loader.isPending() || this.loader.isRunning())) {
			this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		// A pending or running expander is cancelled, so the EXPAND branch still reports
		// CANCELLED_EXPANDING if the service dies before it checks.
		if(this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}
	
	/* Crea el intent para cargar el archivo de lista indicado, sin límite de antigüedad */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent(LOAD_ACTION, null, context, Audio237861_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA, playlistFilename);
		intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);// 0: sin límite de antigüedad
		return intent;
	}

	/* Carga la lista de reproducción del archivo filename; si maxAgeMillis es mayor que cero y la lista es más antigua,
	 * no se carga y el status pasa a STALE */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		this.loader = new Playlist.PlaylistLoader();
		Playlist p = null;
		if(this.loader!=null) {
			try {
				long startTime = System.currentTimeMillis();
				this.loader.load(this, filename);
				// The list is built only when the loader was neither cancelled nor failed;
				// otherwise null is returned, with ERROR_LOADING when it failed.
				if(!this.loader.isCancelled() && !this.loader.hasFailed()) {
					// Antigüedad de la lista guardada
					long earliestMillisecs = startTime - this.loader.timestamp;
					if(maxAgeMillis > 0) {
						// A negative age, meaning the saved time is later than now, also counts as
						// stale.
						if(earliestMillisecs<0 || earliestMillisecs>maxAgeMillis) {
							setStatus(PlaylistStatus.STALE);
							return p;
						}
					}
					p = this.loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(p);
				}
				else if(this.loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}
	
	// Lee el status guardado en las preferencias
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences("com.BelvoBex.Audio237861.PlaylistManager", Context.MODE_PRIVATE);
		if(sp != null && sp.contains(STATUS_PREF_KEY)) {
			// valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
			// name.
			status = PlaylistStatus.valueOf(sp.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	// Get Action Prefix Method
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	// Set Current Playlist Method
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if(LOAD_ACTION.equals(action)) {
				// The status is stored before any work, so readStatus callers in other components
				// see LOADING at once.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				final long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, DEFAULT_MAX_AGE_MILLISECS);
				// Sin nombre de archivo no se puede cargar
				if(filename==null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} 
				else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Si se canceló el servicio, el cargador o el expansor...
					if(this.cancelled || (this.loader!=null && this.loader.isCancelled()) || (this.expander!=null && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if(playlist != null) {
						if(playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced only on a successful, uncancelled
							// load.
							currentPlaylist = playlist;
							broadcast.putExtra(FILENAME_EXTRA, filename);
							broadcast.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
							this.broadcastManager.sendBroadcast(broadcast);
						}
					}
					else {
						// La lista no se cargó
						Intent broadcast = new Intent();
						broadcast.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status name tells receivers why the load failed: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcast.putExtra(STATUS_EXTRA, this.status.name());
						broadcast.putExtra(FILENAME_EXTRA, filename);
						this.broadcastManager.sendBroadcast(broadcast);
					}
				}
			}
			else if(EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlistTemp = currentPlaylist;
				if(playlistTemp != null) {
					String id = playlistTemp.id;
					// A missing resource extra falls back to 0, which is passed straight to
					// getStringArray.
					final int filesResourceId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
					final int titlesResourceId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
					final int descriptionsResourceId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
					final int trackTypesResourceId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
					final String filename = intent.getStringExtra(FILENAME_EXTRA);
					// A null filename passes this check. savePlaylist then rejects it and reports
					// ERROR_SAVING.
					final boolean savePlaylist = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
					Playlist expandedPlaylist = null;
					if(this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistTemp.id);
						return;
					}
					else if(playlistTemp != null) {
						Resources r = getResources();
						if(r != null) {
							// The expander starts from the current playlist's id, name and fields,
							// then appends the resource tracks.
							this.expander = new Playlist.PlaylistExpander(playlistTemp.id, playlistTemp.name);
							if(this.expander != null) {
								// Arrays de recursos con los temas que se añaden
								final String[] files = r.getStringArray(filesResourceId);
								final String[] titles = r.getStringArray(titlesResourceId);
								final String[] descriptions = r.getStringArray(descriptionsResourceId);
								final String[] trackTypes = r.getStringArray(trackTypesResourceId);
								this.expander.folder = playlistTemp.folder;
								this.expander.ownerClassName = playlistTemp.ownerClassName;
								this.expander.source = playlistTemp.source;
								this.expander.shuffleMode = playlistTemp.shuffleMode;
								this.expander.repeatMode = playlistTemp.repeatMode;
								expandedPlaylist = this.expander
									.expand(files, titles, descriptions, trackTypes)
									.build();
							}
						}
					}
					if(this.expander!=null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else if(expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The service is notified with the expanded playlist.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if(expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is swapped before saving, so a later SAVE
							// action writes the expanded list.
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
							this.broadcastManager.sendBroadcast(broadcast);
						}
						if(savePlaylist) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				// No hay lista actual que expandir
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if(SAVE_ACTION.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// If there is no current playlist or no filename, this ends in ERROR_SAVING and an
				// error broadcast.
				savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME_EXTRA));
			}
			else if(CANCEL_ACTION.equals(action)) {
				// La cancelación se gestiona en onStartCommand()
			}
		}
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context)==PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return s==PlaylistStatus.LOADING || s==PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return s==PlaylistStatus.SAVING || s==PlaylistStatus.EXPANDING;
	}

	// La acción CANCEL se atiende aquí, antes de que el intent llegue a la cola de onHandleIntent()
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread, so CANCEL reaches a loader or expander that onHandleIntent
		// is still running. The intent is still queued through super and ignored there.
		if(intent!=null && CANCEL_ACTION.equals(intent.getAction())) {
			this.cancelled = true;
			if(this.loader != null) {
				this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if(this.expander != null) {
				this.expander.cancel();
			}
			// stopSelf leads to onDestroy, which cancels again whatever is still running.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	// Guarda el status en memoria y en las preferencias
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		storeStatus(STATUS_PREF_KEY, newStatus);
	}
	
	private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences("com.BelvoBex.Audio237861.PlaylistManager", Context.MODE_PRIVATE);
		if(sp != null) {
			SharedPreferences.Editor edit = sp.edit();
			if(edit != null) {
				edit.putString(key, status.name());
				// commit writes synchronously, so readStatus in another component sees the new
				// value as soon as this returns.
				edit.commit();
			}
		}
	}
	
	// Guarda la lista en el archivo filename e informa del resultado por broadcast
	private void savePlaylist(Playlist playlistToSave, String filename) {
		if(playlistToSave!=null && filename!=null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing loader here is why onDestroy skips loader cancellation while the status is
			// SAVING.
			this.loader = new Playlist.PlaylistLoader(playlistToSave);
			if(this.loader == null) {
				return;
			}
			try {
				this.loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException e) { e.printStackTrace(); }
		}
		// This is reached on a null playlist, a null or empty filename, or an IOException during
		// save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(FILENAME_EXTRA, filename);
		this.broadcastManager.sendBroadcast(broadcast);
	}

	// Broadcast de error con el status actual y, si los hay, el nombre de archivo y el id de la lista
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ERROR_BROADCAST_ACTION);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is taken from the field, so setStatus must run before this is called.
		broadcast.putExtra(STATUS_EXTRA, this.status.name());
		if(filename != null) {
			broadcast.putExtra(FILENAME_EXTRA, filename);
		}
		if(playlistId != null) {
			broadcast.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
		this.broadcastManager.sendBroadcast(broadcast);
	}

	// Lista de reproducción actualmente cargada
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
}
