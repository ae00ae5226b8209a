/*
 * Runs playlist jobs one at a time on the IntentService worker thread: loading a playlist file,
 * expanding the current playlist with tracks from string-array resources, and saving it. Each job
 * moves the status through setStatus, which keeps it in a field and also commits it to private
 * SharedPreferences, so the static readStatus checks can see it from other components. Results go
 * out as local broadcasts carrying a filename, a playlist id or the status name. A loaded or
 * expanded playlist becomes the static current playlist that later EXPAND and SAVE jobs work on.
 * CANCEL is handled in onStartCommand on the main thread, so it can flag a job that is already
 * running.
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

public class Audio377252_PlaylistManager extends IntentService {

	/**
	 * Volatile because onStartCommand and onDestroy mark the loader and expander cancelled on the
	 * main thread while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager broadcaster;

	/**
	 * In-memory copy of the last status. Broadcasts send its name; other components read the
	 * persisted copy through readStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set by a CANCEL command and never cleared in this class, so any later LOAD or EXPAND handled
	 * by the same instance ends as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives the service instance and is what EXPAND and SAVE read when they run.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Actions and Broadcasts append to this prefix, and receivers can get it from getActionPrefix.
	 * Extras keys use their own prefix, without it.
	 */
	private static final String ACTION_PREFIX = "com.dallarix.religi.pallapa.mp3.terlengkap.Audio377252.PlaylistManager.";

	private static final String PREFS_NAME = "com.dallarix.religi.pallapa.mp3.terlengkap.Audio377252.PlaylistManager";

	private static final String STATUS_KEY = "STATUS";

	private static class Actions {

		private static final String LOAD = ACTION_PREFIX + "action.LOAD";

		private static final String SAVE = ACTION_PREFIX + "action.SAVE";

		private static final String EXPAND = ACTION_PREFIX + "action.EXPAND";

		private static final String CANCEL = ACTION_PREFIX + "action.CANCEL";
	}

	private static class Broadcasts {

			private static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

			private static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

			private static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

			private static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

			private static final String ERROR = ACTION_PREFIX + "broadcast.ERROR";
	}

	private static class Extras {

			private static final String FILENAME = "com.dallarix.religi.pallapa.mp3.terlengkap.PlaylistManager.extra.FILENAME";

			private static final String MAX_AGE_MILLISECS = "com.dallarix.religi.pallapa.mp3.terlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";

			private static final String STATUS = "com.dallarix.religi.pallapa.mp3.terlengkap.PlaylistManager.extra.STATUS";

			private static final String SAVE_AFTER_EXPANDING = "com.dallarix.religi.pallapa.mp3.terlengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

			private static final String FILES_RES_ID = "com.dallarix.religi.pallapa.mp3.terlengkap.PlaylistManager.extra.FILES_RES_ID";

			private static final String TITLES_RES_ID = "com.dallarix.religi.pallapa.mp3.terlengkap.PlaylistManager.extra.TITLES_RES_ID";

			private static final String DESCRIPTIONS_RES_ID = "com.dallarix.religi.pallapa.mp3.terlengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

			private static final String TRACK_TYPES_RES_ID = "com.dallarix.religi.pallapa.mp3.terlengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
			
			private static final String PLAYLIST_ID = "com.dallarix.religi.pallapa.mp3.terlengkap.PlaylistManager.extra.PLAYLIST_ID";
	}

	public Audio377252_PlaylistManager() {
		super("Audio377252_PlaylistManager");
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is read.
	 * Without this extra, onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Actions.LOAD, null, context, Audio377252_PlaylistManager.class);
		intent.putExtra(Extras.FILENAME, filename);
		intent.putExtra(Extras.MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	/**
	 * Reads the status last committed by setStatus. Returns UNKNOWN when none was ever stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains(STATUS_KEY)) {
				status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the stored status, not the field, so they work from any context.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is still loading or saving is marked CANCELLED, unless the status is
		// SAVING, so destruction does not interrupt a save in progress.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			// Status goes to LOADING first; loadPlaylist then sets FRESH, STALE, NOT_FOUND or
			// ERROR_LOADING.
			if (Actions.LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(Extras.FILENAME);
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. This applies only when the extra
				// is absent; createLoadIntent always sets 0.
				long maxAgeMillisecs = intent.getLongExtra(Extras.MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				// A missing or empty filename fails at once with ERROR_LOADING. The error
				// broadcast then leaves out the filename extra when it is null.
				if (filename == null || (filename != null && "".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked after loading, from the service flag, the loader
					// state, or an expander left from an earlier EXPAND. Any of these turns the
					// result into CANCELLED_LOADING, even when a playlist was read.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// Null means the file was missing, stale or unreadable, and the status
						// extra tells which. It stays LOADING when the loader reported failure
						// without throwing.
						if (playlist == null) {
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(Broadcasts.PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notLoadedIntent.putExtra(Extras.STATUS, this.status.name());
							notLoadedIntent.putExtra(Extras.FILENAME, filename);
							broadcaster.sendBroadcast(notLoadedIntent);
						} else {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(Broadcasts.PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is made current before the broadcast, so receivers
							// calling getCurrentPlaylist see it.
							setCurrentPlaylist(playlist);
							loadedIntent.putExtra(Extras.FILENAME, filename);
							loadedIntent.putExtra(Extras.PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(loadedIntent);
						}
					}
				}
			} else if (Actions.EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist originalPlaylist = getCurrentPlaylist();
				// Expansion needs a current playlist from an earlier LOAD or setCurrentPlaylist;
				// without one it ends with ERROR_EXPANDING and no id.
				if (originalPlaylist != null) {
					String playlistId = originalPlaylist.id;
					int filesResourceId = intent.getIntExtra(Extras.FILES_RES_ID, 0);
					int titlesResourceId = intent.getIntExtra(Extras.TITLES_RES_ID, 0);
					int descriptionsResourceId = intent.getIntExtra(Extras.DESCRIPTIONS_RES_ID, 0);
					int trackTypesResourceId = intent.getIntExtra(Extras.TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(Extras.FILENAME);
					// Saving needs the extra set and a filename other than "". A null filename
					// passes this test, and savePlaylist then ends with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(Extras.SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					} else {
						if (originalPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// Stored in the field so CANCEL and onDestroy can cancel it while
								// addTracks runs. It copies the owner, expansion, shuffle and
								// repeat modes so the built playlist keeps them.
								expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
								if (expander != null) {
									// The four arrays go to addTracks in this order: files,
									// titles, descriptions, track types.
									String[] files = resources.getStringArray(filesResourceId);
									String[] titles = resources.getStringArray(titlesResourceId);
									String[] descriptions = resources.getStringArray(descriptionsResourceId);
									String[] trackTypes = resources.getStringArray(trackTypesResourceId);
									expander.ownerClassName = originalPlaylist.ownerClassName;
									expander.expansionMode = originalPlaylist.expansionMode;
									expander.shuffleMode = originalPlaylist.shuffleMode;
									expander.repeatMode = originalPlaylist.repeatMode;
									expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// Checked after building, so a cancel during addTracks wins over a built
					// playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);

							// AudioService gets the original playlist, before the expanded one
							// replaces it as current.
							AudioService.onPlaylistExpanded(originalPlaylist);
							
							if (expandedPlaylist != null) {
								Intent expandedIntent = new Intent();
								expandedIntent.setAction(Broadcasts.PLAYLIST_EXPANDED);
								expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(expandedPlaylist);
								expandedIntent.putExtra(Extras.PLAYLIST_ID, expandedPlaylist.id);
								broadcaster.sendBroadcast(expandedIntent);
							}
							// Runs after the EXPANDED broadcast, so the status moves on to SAVING
							// and then to SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (Actions.SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist or an empty filename ends in ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(Extras.FILENAME));
			} else if (Actions.CANCEL.equals(action)) {
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as each command arrives, while onHandleIntent
		// waits behind earlier jobs. The CANCEL intent is still passed to super and queued, where
		// onHandleIntent ignores it.
		if (intent != null) {
			String action = intent.getAction();
			if (Actions.CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Example: with a max age of 86,400,000 and a file timestamp 90,000,000 ms before
				// now, the difference exceeds the max age and the status becomes STALE. A
				// timestamp in the future gives a negative difference and is also STALE.
				long dateTimestamp = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed load sets no status and returns null.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long timeDiff = dateTimestamp - loader.timestamp;
					// a max age of zero or less disables the staleness check
					if (maxAgeMillisecs > 0 && (timeDiff < 0 || timeDiff > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService is told only after the status is FRESH.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the loader field, so CANCEL and onDestroy act on the saving loader.
			// Every path ends with either SAVED plus PLAYLIST_SAVED, or ERROR_SAVING plus an error
			// broadcast.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Broadcasts.PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Extras.FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(Broadcasts.ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status field's name, so callers call setStatus before this.
		errorIntent.putExtra(Extras.STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(Extras.FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(Extras.PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(errorIntent);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The field and the stored copy change together. commit writes to storage before
		// returning.
		saveStatus(STATUS_KEY, status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

}
