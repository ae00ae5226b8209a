/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread and reports each
 * outcome as a local broadcast. A status is kept both in the instance field and in
 * SharedPreferences through setStatus, so the static query helpers can read the latest state from
 * any Context, even after the service has stopped. LOAD reads a file and, if it is fresh enough,
 * publishes it as the static currentPlaylist. EXPAND needs currentPlaylist to be set first, by a
 * load or by setCurrentPlaylist; it builds a new playlist from four string-array resources and can
 * then save it. SAVE writes currentPlaylist, and CANCEL is intercepted in onStartCommand on the
 * main thread so it can flag work the worker is already doing.
 */
package com.dallarix.religi.pallapa.mp3.terlengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio377234_PlaylistManager extends IntentService {
	
	/**
	 * Request actions dispatched in onHandleIntent; CANCEL is acted on only in onStartCommand.
	 */
	public static final String ACTION_LOAD = 
			"com.dallarix.religi.pallapa.mp3.terlengkap.Audio377234.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = 
			"com.dallarix.religi.pallapa.mp3.terlengkap.Audio377234.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = 
			"com.dallarix.religi.pallapa.mp3.terlengkap.Audio377234.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL =
			"com.dallarix.religi.pallapa.mp3.terlengkap.Audio377234.PlaylistManager.action.CANCEL";

	/**
	 * Results sent through LocalBroadcastManager, each with CATEGORY_DEFAULT; receivers filter on
	 * these actions.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = 
			"com.dallarix.religi.pallapa.mp3.terlengkap.Audio377234.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			"com.dallarix.religi.pallapa.mp3.terlengkap.Audio377234.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = 
			"com.dallarix.religi.pallapa.mp3.terlengkap.Audio377234.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = 
			"com.dallarix.religi.pallapa.mp3.terlengkap.Audio377234.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR= 
			"com.dallarix.religi.pallapa.mp3.terlengkap.Audio377234.PlaylistManager.broadcast.ERROR";
	
	/**
	 * EXTRA_STATUS carries a PlaylistStatus name, and the four resource-id extras are only read by
	 * EXPAND.
	 */
	public static final String EXTRA_FILENAME = 
			"com.dallarix.religi.pallapa.mp3.terlengkap.PlaylistManager.extra.FILENAME";		
	public static final String EXTRA_PLAYLIST_ID = 
			"com.dallarix.religi.pallapa.mp3.terlengkap.PlaylistManager.extra.PLAYLIST_ID";		
	public static final String EXTRA_STATUS = 
			"com.dallarix.religi.pallapa.mp3.terlengkap.PlaylistManager.extra.STATUS";		
	public static final String EXTRA_FILES_RES_ID =
			"com.dallarix.religi.pallapa.mp3.terlengkap.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
			"com.dallarix.religi.pallapa.mp3.terlengkap.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.dallarix.religi.pallapa.mp3.terlengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.dallarix.religi.pallapa.mp3.terlengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.dallarix.religi.pallapa.mp3.terlengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.dallarix.religi.pallapa.mp3.terlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Name of the SharedPreferences file holding the persisted status under the STATUS key.
	 */
	private static final String PLAYLIST_MANAGER = "com.dallarix.religi.pallapa.mp3.terlengkap.Audio377234.PlaylistManager";
	private static final String STATUS = "STATUS";

	/**
	 * Static so a playlist loaded by one service instance is still there for a later EXPAND or
	 * SAVE, and for getCurrentPlaylist callers.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because onStartCommand and onDestroy touch these on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader fileHandler;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
    /**
     * Set only by a CANCEL request and not cleared in this class, so any load or expand handled
     * later by the same instance takes its cancelled path.
     */
    private volatile boolean cancelled;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
	
	//
	//
	//	Constructors
	//
	//

	public Audio377234_PlaylistManager() {
		super("Audio377234_PlaylistManager");
	}

	//
	//
	//	Static helpers to create Intents and retrieve state data
	//
	//

	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 makes loadPlaylist accept a file of any age; when this extra is absent,
		// onHandleIntent uses a 24-hour default instead.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio377234_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	//
	//
	//	Private state data helpers
	//
	//

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Returns the playlist only when the loader neither failed nor was cancelled and the file
		// is young enough; otherwise it returns null with status set to STALE, NOT_FOUND or
		// ERROR_LOADING, or left at the caller's LOADING after a failure or cancel.
		Playlist playlist = null;
		fileHandler = new Playlist.PlaylistLoader();
		if (fileHandler != null) {
			try {
				long now = System.currentTimeMillis();				
				fileHandler.load(this, filename);
				// don't process result if cancelled
				if (!fileHandler.isCancelled() && !fileHandler.hasFailed()) {
					// The time is taken before load(), so load time counts towards the age; with
					// maxAge 86400000 a file stamped two hours earlier has age 7200000 and is
					// read, while a negative age (timestamp ahead of now) counts as stale.
					long fileAge = now - fileHandler.timestamp;
					if (maxAgeMillis <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillis)) {
						playlist = fileHandler.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent stores the playlist as
						// currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// Caught ahead of IOException because FileNotFoundException is a subclass and
				// needs its own status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}			
		}
		return playlist;
	}

	/**
	 * Reads the persisted status, so it reflects the last setStatus from any instance; UNKNOWN
	 * when nothing was ever stored, and valueOf throws if the stored name matches no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN; 
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS)) {
				String name = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(name);
			}
		}
		return status;
	}

	/**
	 * Common prefix of the ACTION_ and BROADCAST_ strings; the EXTRA_ keys use a different prefix.
	 */
	public static String getActionPrefix() {
		return "com.dallarix.religi.pallapa.mp3.terlengkap.Audio377234.PlaylistManager.";
	}

	/**
	 * Lets callers provide the playlist that EXPAND or SAVE will use without going through LOAD.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Null playlist, null filename and empty filename all end as ERROR_SAVING with an error
		// broadcast and no file access.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		fileHandler = new Playlist.PlaylistLoader(playlist);
		if (fileHandler != null) {
			try {
				fileHandler.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}			
		}
	}

	/**
	 * Writes both copies: the field feeds broadcastError and NOT_LOADED extras, the preference
	 * feeds getStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String statusKey, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER, MODE_PRIVATE); 
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(statusKey, status.name());
				// commit() is synchronous, so the status is stored before the broadcast that
				// follows; blocking here is fine on the worker thread.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status, so callers set the specific error status before calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		// These read the persisted status, so they answer from the last recorded state even while
		// no service instance exists.
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}

	//
	//
	//	Lifecycle methods
	//
	//

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because every broadcast helper assumes it is non-null by the time
		// onHandleIntent runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; otherwise an active load or save is flagged
		// cancelled, and a running or pending expansion is always cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (fileHandler != null) {
				if (fileHandler.isLoading() || fileHandler.isSaving()) {
					fileHandler.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist;
		// Only one action branch runs per intent; each one returns after setting a final status.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default max age is 86400000 ms, which is 24 hours, when the sender did not
				// supply one.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					
					// Cancellation can come from the instance flag, the loader or the expander;
					// any one of them turns the result into CANCELLED_LOADING.
					if (!cancelled && (fileHandler == null || !fileHandler.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent intentBroadcast = new Intent();
								intentBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before broadcasting so receivers calling
								// getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								intentBroadcast.putExtra(EXTRA_FILENAME, filename);
								intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(intentBroadcast);
							}
						} else {
							Intent intentBroadcast = new Intent();
							intentBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Here the status says why nothing was loaded: STALE, NOT_FOUND,
							// ERROR_LOADING, or still LOADING after a loader failure.
							intentBroadcast.putExtra(EXTRA_STATUS, status.name());
							intentBroadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(intentBroadcast);
						}							
						return;
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);	
						return;
					}
				}
				// Reached only for a null or empty filename.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist originalPlaylist = currentPlaylist;
				String id = "";
				if (originalPlaylist != null) {
					id = originalPlaylist.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// All four ids must be provided; a missing extra gives 0, which getStringArray
				// rejects with Resources.NotFoundException.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this check, so savePlaylist rejects it afterwards with
				// ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expandedPlaylist = null;
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylist.id);	
					return;
				} else if (originalPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// The modes are copied from the original so the expanded playlist
							// keeps the same owner, expansion, shuffle and repeat settings.
							expander.ownerClassName = originalPlaylist.ownerClassName;
							expander.expansionMode = originalPlaylist.expansionMode;
							expander.shuffleMode = originalPlaylist.shuffleMode;
							expander.repeatMode = originalPlaylist.repeatMode;
							expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}							
					}
				}
				
				// Catches a cancel that arrives from the main thread while tracks are being added
				// or built.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);	
					return;
				}
				
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the original playlist, while currentPlaylist is
					// replaced by the expanded one before the broadcast goes out.
					AudioService.onPlaylistExpanded(originalPlaylist);
					if (expandedPlaylist != null) {
						Intent intentBroadcast = new Intent();
						intentBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(intentBroadcast);
					}
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);	// sets intermediate status for save, and error status on failure
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);	
				}
				return;
			}
			if (ACTION_SAVE.equals(action)) {
				// SAVING is set before savePlaylist runs, which then moves it to SAVED or
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);	// sets intermediate status for save, and error status on failure
				return;
			}
			if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand(Intent, int, int) below
			}
		}
	}

	@Override
	public int onStartCommand(android.content.Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so cancel acts
			// at once instead of waiting behind the queued work; the intent still reaches
			// onHandleIntent, which does nothing with it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (fileHandler != null) {
					fileHandler.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}		
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
