/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step is recorded both in mStatus and in
 * private SharedPreferences, so the static isSaving, isLoading and isExpanding checks can read it
 * from any Context without a service instance. The playlist being worked on is held in the static
 * sCurrentPlaylist. A successful load or expansion replaces it before its broadcast goes out, and
 * expand and save read it as their input, so a playlist must be set or loaded before either is
 * requested. A cancel intent is handled on the main thread in onStartCommand, which flags the
 * running loader or expander so the worker can stop and report a cancelled status.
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

public class Audio377243_PlaylistManager extends IntentService {
	/**
	 * Request actions handled by onHandleIntent; ACTION_CANCEL is intercepted earlier in
	 * onStartCommand and has no branch there.
	 */
	private static final String ACTION_LOAD =
		"com.dallarix.religi.pallapa.mp3.terlengkap.Audio377243.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND =
		"com.dallarix.religi.pallapa.mp3.terlengkap.Audio377243.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE =
		"com.dallarix.religi.pallapa.mp3.terlengkap.Audio377243.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL =
		"com.dallarix.religi.pallapa.mp3.terlengkap.Audio377243.PlaylistManager.action.CANCEL";

	/** Prefix of the actions and broadcasts. */
	public static String getActionPrefix()
		{ return "com.dallarix.religi.pallapa.mp3.terlengkap.Audio377243.PlaylistManager."; }

	/**
	 * Keys for the extras read from request intents and placed on outgoing broadcasts; senders and
	 * receivers must use these same constants.
	 */
	private static final String EXTRA_PREFIX =
			"com.dallarix.religi.pallapa.mp3.terlengkap.PlaylistManager.extra.";

	private static final String EXTRA_FILES_RES_ID          =
			EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID         =
			EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID   =
			EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID    =
			EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Broadcast actions sent through LocalBroadcastManager, so only receivers registered in this
	 * app's process get them; the expanded broadcast builds its action inline in
	 * broadcastPlaylistExpanded.
	 */
	static final String ACTION_LOADED =
			getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	static final String ACTION_SAVED =
			getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	static final String ACTION_NOT_LOADED =
			getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_ERROR =
			getActionPrefix() + "broadcast.ERROR";


	/*
	 * Constants.
	 */
	static final int DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;  // 1 day

	/**
	 * Private preferences file and key holding the last status name, written by saveStatus and
	 * read by sGetStatus.
	 */
	private static final String ANDROID_SHARED_PREFS =
			"com.dallarix.religi.pallapa.mp3.terlengkap.Audio377243.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";

	/**
	 * Shared by every caller in the process and outlives the service instance, which is why expand
	 * and save can work on a playlist loaded by an earlier request.
	 */
	private static Playlist sCurrentPlaylist;

	/**
	 * Volatile because these are written on the worker thread and read or flagged from the main
	 * thread in onStartCommand and onDestroy.
	 */
	private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader mLoader;
	private volatile Playlist.PlaylistExpander mExpander;
	private volatile boolean mCancelled;
	private LocalBroadcastManager mBroadcastManager;

	/**
	 * Constructor.
	 */
	public Audio377243_PlaylistManager() {
		super("Audio377243_PlaylistManager");
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; the stored string is always an enum name
	 * written by saveStatus, since valueOf would throw on any other value.
	 */
	static PlaylistStatus sGetStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(ANDROID_SHARED_PREFS, MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(KEY_STATUS)) {
			String str = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(str);
		}
		return status;
	}

	/**
	 * Keeps the in-memory status, used for broadcast extras and onDestroy, in step with the stored
	 * one read by the static checks.
	 */
	private void setStatus(PlaylistStatus status) {
		mStatus = status;
		saveStatus(KEY_STATUS, status);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		sCurrentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return sCurrentPlaylist;
	}

	/**
	 * True if the manager is saving a playlist.
	 *
	 * @param context   for accessing application resources
	 * @return          true if the stored status is saving or expanding
	 */
    static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = sGetStatus(context);
    	return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

	/**
	 * True if the manager is loading a fresh playlist.
	 *
	 * @param context   for accessing application resources
	 * @return          true if the stored status is loading or expanding
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = sGetStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * True if the manager is expanding a playlist.
	 *
	 * @param context   for accessing application resources
	 * @return          true if the stored status is expanding
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (sGetStatus(context) == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
        super.onCreate();
		// Set here, before any intent is handled, because every broadcast method dereferences it.
		mBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	private void saveStatus(final String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(ANDROID_SHARED_PREFS, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so a static status check made
				// after it returns sees the new value.
				editor.commit();
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while a
		// long load or expansion is still running on the worker, which checks these flags
		// afterwards.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			mCancelled = true;
			if (mLoader != null)
				mLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
			if (mExpander != null)
				mExpander.cancel();
			stopSelf();
		}
		// The cancel intent is still passed on and queued, but onHandleIntent has no branch for
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A save in progress (mStatus SAVING) is left to finish, while loads and expansions are
		// cancelled when the service is destroyed.
		if ((mStatus != PlaylistStatus.SAVING) &&
			(mLoader != null) && (mLoader.isLoading() || mLoader.isSaving()))
			mLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
		if ((mExpander != null) && (mExpander.isRunning() || mExpander.isPending()))
			mExpander.cancel();
		super.onDestroy();
	}

	/**
	 * Called on background thread.
	 *
	 * @param intent    the Intent to execute
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// A null or empty filename fails at once with ERROR_LOADING; otherwise the request
			// ends as cancelled, loaded or not loaded.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					DEFAULT_MAX_AGE_MILLISECS);
				Playlist playlist = null;
				if ((filename != null) && !"".equals(filename))
					playlist = loadPlaylist(filename, maxAgeInMilliseconds);
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Checked after loading because a cancel can arrive while loadPlaylist runs; a
				// playlist read in the meantime is not broadcast and sCurrentPlaylist is left
				// unchanged.
				if (mCancelled || ((mLoader != null) && mLoader.isCancelled()) ||
					((mExpander != null) && mExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// A null playlist means stale, missing, failed or cancelled inside the loader, and
				// mStatus tells which, for example STALE or NOT_FOUND.
				if (playlist != null) {
					broadcastPlaylistLoaded(playlist, filename);
				} else
					broadcastPlaylistDidNotLoad(filename);
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Reads the playlist from the previous load or expansion; without one there is
				// nothing to expand.
				Playlist originalPlaylist = sCurrentPlaylist;
				if (originalPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Kept for the error broadcasts below.
				String originalPlaylistId = originalPlaylist.id;
				// Resource ids default to 0, which getStringArray rejects with
				// Resources.NotFoundException, so all four must be supplied.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs both the flag and a filename other than the empty string; a null
				// filename passes this test, and savePlaylist then reports ERROR_SAVING.
				boolean shouldSave = ((!"".equals(filename)) ?
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false);
				Playlist newPlaylist = null;
				if (mCancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylist.id);
					return;
				} else if (originalPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						// The new playlist keeps the original id and name and copies its owner
						// class name and its expansion, shuffle and repeat modes before the
						// resource tracks are added.
						mExpander = new Playlist.PlaylistExpander(originalPlaylist.id,
								originalPlaylist.name);
						if (mExpander != null) {
							String[] filenames = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							mExpander.ownerClassName = originalPlaylist.ownerClassName;
							mExpander.expansionMode = originalPlaylist.expansionMode;
							mExpander.shuffleMode = originalPlaylist.shuffleMode;
							mExpander.repeatMode = originalPlaylist.repeatMode;
							newPlaylist = mExpander.addTracks(filenames, titles, descriptions, trackTypes).build();
						}
					}
				}
		    	// Cancellation is checked first so a build interrupted by cancel() is reported as
		    	// CANCELLED_EXPANDING rather than as an expansion.
		    	if ((mExpander != null) && mExpander.isCancelled()) {
		    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylistId);
		    	} else if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told with the original playlist, before
					// broadcastPlaylistExpanded replaces sCurrentPlaylist with the new one.
					AudioService.onPlaylistExpanded(originalPlaylist);
					broadcastPlaylistExpanded(newPlaylist);
	    	    	// Saving runs after the broadcast, so listeners see EXPANDED first and then
	    	    	// SAVED or an error.
	    	    	if (shouldSave) {
						savePlaylist(newPlaylist, filename);
	    	    	}
		    	} else {
	    			setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		broadcastError(null, originalPlaylistId);
		    	}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever sCurrentPlaylist holds; savePlaylist reports ERROR_SAVING if it
				// is null or the filename is null or empty.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = sCurrentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
		}
	}

	/**
	 * Loads a playlist from a file.
	 *
	 * @param filename              the file name and extension without any path specification
	 * @param maxAgeInMilliseconds  the maximum allowable age of a playlist expressed in
	 *                              milliseconds
	 * @return                      the loaded playlist if successful, null otherwise
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
		Playlist playlist = null;
		// Stored in the field so onStartCommand and onDestroy can cancel this load.
		mLoader = new Playlist.PlaylistLoader();
		if (mLoader != null) {
			try {
				long beforeTime = System.currentTimeMillis();
				mLoader.load(this, filename);
				// When the loader was cancelled or failed without throwing, the status stays
				// LOADING and null is returned.
				if (!mLoader.isCancelled() && !mLoader.hasFailed()) {
					// Age is measured from the time taken before loading, against the timestamp
					// the loader read from the file.
					long fileAge = beforeTime - mLoader.timestamp;
					// A max age of 0 or less disables the check, as createLoadIntent does. With
					// the one-day default of 86,400,000 ms, a file stamped 90,000,000 ms earlier
					// is STALE, as is one with a future timestamp (negative age); stale files are
					// not read.
					if ((maxAgeInMilliseconds > 0L) && ((fileAge < 0L) ||
                            (fileAge > maxAgeInMilliseconds))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// AudioService is told before onHandleIntent broadcasts the playlist.
						playlist = mLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException fnfe) {
				// FileNotFoundException is a subclass of IOException, so it is caught first to
				// report NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Saves a playlist to a file.  Called on background thread.
	 *
	 * @param playlist  an instance of Playlist
	 * @param filename  file to save to or overwrite
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		// Requires a playlist and a non-empty filename; otherwise nothing is written and the error
		// path below runs.
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The save loader also goes into mLoader, so onDestroy sees it but leaves it running
			// while mStatus is SAVING.
			mLoader = new Playlist.PlaylistLoader(playlist);
			if (mLoader == null)
				return;
	        try {
				mLoader.save(this, filename);
				success = true;
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
	        } catch (IOException se) {
	        	se.printStackTrace();
	        }
		}
		// Reached when the inputs were rejected or save threw; the broadcast carries ERROR_SAVING
		// as its status.
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Static method for loading a playlist.
	 *
	 * @param filename  file containing the playlist
	 * @return          instance of the Intent class whose action is ACTION_LOAD with
	 *                  an extra specifying the playlist's file name and a maximum age of
	 *                  zero, meaning no age limit
	 */
	static Intent createLoadIntent(Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio377243_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero turns off the age check in loadPlaylist, so a load started with this intent never
		// reports STALE.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Replaced before sending so receivers of the broadcast can read the new playlist
			// through getCurrentPlaylist.
			sCurrentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			mBroadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistDidNotLoad(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status tells receivers why nothing loaded, such as STALE, NOT_FOUND, ERROR_LOADING
		// or LOADING after a loader failure.
		intent.putExtra(EXTRA_STATUS, mStatus.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		mBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		mBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, mStatus.name());
		// Filename and playlist id are added only when non-null, so receivers must read the status
		// extra to know which step failed.
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		mBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			// The action string is built here rather than from a named constant, so receivers must
			// build it the same way.
			intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			sCurrentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			mBroadcastManager.sendBroadcast(intent);
		}
	}

}
