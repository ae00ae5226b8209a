/*
 * Runs playlist jobs (load, expand and save) on the IntentService's single worker thread, one
 * intent at a time. It reports each outcome as a local broadcast and writes its status to private
 * SharedPreferences, so the static isLoading, isExpanding, isSaving and readStatus methods can
 * query it from anywhere. Load reads a file through a PlaylistLoader and, if the file is fresh
 * enough, publishes it into the static currentPlaylist. Expand and save both start from that
 * static playlist, so a playlist must be loaded or set before either can succeed. Cancel is
 * handled in onStartCommand on the calling thread: it flags the live loader and expander so a job
 * already running on the worker stops.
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

public class Audio377250_PlaylistManager extends IntentService {

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread, and both sides read and replace these objects.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status passed to setStatus, so it is never null. broadcastError
     * and broadcastPlaylistNotLoaded copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives each service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist; the load and expand broadcasts replace it, and
     * expand and save read it.
     */
    private static Playlist currentPlaylist;

    private static final String ACTION_PREFIX
            = "com.dallarix.religi.pallapa.mp3.terlengkap.Audio377250.PlaylistManager.";

    //// ACTIONS
    static private final String  ACTION_LOAD    = ACTION_PREFIX + "action.LOAD";
    static private final String  ACTION_EXPAND  = ACTION_PREFIX + "action.EXPAND";
    static private final String  ACTION_SAVE    = ACTION_PREFIX + "action.SAVE";
    static private final String  ACTION_CANCEL  = ACTION_PREFIX + "action.CANCEL";

    static private final String  EXTRA_PREFIX         = "com.dallarix.religi.pallapa.mp3.terlengkap.PlaylistManager.extra.";
    static private final String  EXTRA_FILENAME       = EXTRA_PREFIX + "FILENAME";
    static private final String  EXTRA_MAX_AGE        = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static private final String  EXTRA_FILES_RES_ID         = EXTRA_PREFIX + "FILES_RES_ID";
    static private final String  EXTRA_TITLES_RES_ID        = EXTRA_PREFIX + "TITLES_RES_ID";
    static private final String  EXTRA_DESCRIPTIONS_RES_ID  = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static private final String  EXTRA_TRACK_TYPES_RES_ID   = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static private final String  EXTRA_PLAYLIST_ID          = EXTRA_PREFIX + "PLAYLIST_ID";
    static private final String  EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    static private final String  EXTRA_STATUS               = EXTRA_PREFIX + "STATUS";

    //// BROADCASTS
    static private final String  BROADCAST_PREFIX  = ACTION_PREFIX + "broadcast.";
    static private final String  BROADCAST_ACTION_ERROR                  = BROADCAST_PREFIX + "ERROR";
    static private final String  BROADCAST_ACTION_PLAYLIST_LOADED        = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static private final String  BROADCAST_ACTION_PLAYLIST_EXPANDED      = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static private final String  BROADCAST_ACTION_PLAYLIST_SAVED         = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static private final String  BROADCAST_ACTION_PLAYLIST_NOT_LOADED    = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    static private final String  PREFS_PREFIX = "com.dallarix.religi.pallapa.mp3.terlengkap.Audio377250.PlaylistManager";
    static private final String  STATUS_KEY = "STATUS";

    /**
     * Reads the persisted status rather than the instance field, so it works without a running
     * service; EXPANDING counts as loading here and also as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * The max age of 0 disables the freshness check in loadPlaylist, so the file is read however
     * old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio377250_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);

        return intent;
    }

    /**
     * UNKNOWN is returned when nothing has been stored yet. Enum valueOf throws
     * IllegalArgumentException if the stored string is not a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFS_PREFIX, Context.MODE_PRIVATE);
        if (null != preferences && preferences.contains(STATUS_KEY)) {
            String statusName = preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /** Primary constructor. */
    public Audio377250_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audio377250_PlaylistManager.class.getSimpleName());
    }

    // Public methods

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method sends through this manager, so it must be set here before any
        // intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving while status is SAVING is left alone so the write can finish.
        // Any other active load or save is flagged CANCELLED, and a pending or running expander is
        // cancelled.
        if (status != PlaylistStatus.SAVING && null != loader
                && (loader.isSaving() || loader.isLoading())) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (null != expander && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is 86,400,000 ms (one day); createLoadIntent always
                // sends 0, which turns the limit off.
                long max_age = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
                // A null or empty filename sets ERROR_LOADING, and the error broadcast carries no
                // filename, because broadcastError skips null values.
                if (null == filename || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist fromFile = loadPlaylist(filename, max_age);
                    // Cancellation is checked after loadPlaylist returns, so it overrides even a
                    // playlist that was read successfully.
                    if (cancelled || (null != loader && loader.isCancelled())
                            || (null != expander && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (null != fromFile) {
                        if (null != fromFile) {
                            broadcastPlaylistLoaded(fromFile, filename);
                        }
                    } else {
                        // The not-loaded broadcast carries whatever status loadPlaylist left:
                        // STALE, NOT_FOUND, ERROR_LOADING, or still LOADING if the loader reported
                        // failure without throwing.
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Get initial (pre-expansion) playlist (from current)
                Playlist prePlaylist = currentPlaylist;
                if (null == prePlaylist) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // The id is kept so the error broadcasts after expansion can name the playlist
                    // that was being expanded.
                    String prePlaylistId = prePlaylist.id;

                    // All four ids must be supplied; getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, such as the
                    // default 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descripsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int tracktypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a non-empty filename. A null filename passes this
                    // test, but savePlaylist then rejects it with ERROR_SAVING.
                    boolean save_after_expanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
                        ? true : false;

                    Playlist expanded = null;
                    // A cancel that arrived before this job began stops it before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, prePlaylist.id);
                        return;
                    } else if (null != prePlaylist) {
                        Resources resources = getResources();
                        if (null != resources) {
                            // Stored in the field, not a local, so a cancel arriving through
                            // onStartCommand can reach the expander while it builds.
                            expander = new Playlist.PlaylistExpander(prePlaylist.id
                                    , prePlaylist.name);
                            if (null != expander) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descripsResId);
                                String[] tracktypes = resources.getStringArray(tracktypesResId);
                                // The expanded playlist inherits the owner and the expansion,
                                // shuffle and repeat modes of the playlist it replaces.
                                expander.ownerClassName = prePlaylist.ownerClassName;
                                expander.expansionMode = prePlaylist.expansionMode;
                                expander.shuffleMode = prePlaylist.shuffleMode;
                                expander.repeatMode = prePlaylist.repeatMode;
                                expanded = expander.addTracks(files, titles, descriptions, tracktypes).build();
                            }
                        }
                    }
                    // A cancelled expander wins over a built result, so nothing is published or
                    // saved.
                    if (null != expander && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, prePlaylistId);
                    } else if (null != expanded) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the pre-expansion playlist before the
                        // broadcast below replaces currentPlaylist with the expanded one; the
                        // broadcast sends only the id, not the filename.
                        AudioService.onPlaylistExpanded(prePlaylist);
                        if (null != expanded) {
                            broadcastPlaylistExpanded(expanded, filename);
                        }
                        // The save happens after the broadcast, so currentPlaylist already points
                        // at the expanded playlist.
                        if (save_after_expanding) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, prePlaylistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist is current now, which may be null if nothing was loaded,
                // expanded or set; savePlaylist then reports ERROR_SAVING.
                Playlist current = Audio377250_PlaylistManager.currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(current, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so the flags take effect while
        // the worker is still busy with an earlier job. super still queues the cancel intent, and
        // onHandleIntent does nothing for it.
        if (null != intent && Audio377250_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (null != loader) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }

            if (null != expander) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    // Private methods

    private Playlist loadPlaylist(String filename, long max_age) {
        // Kept in the field so cancellation from another thread can reach it during load.
        loader = new Playlist.PlaylistLoader();
        Playlist fromFile = null;
        // This local shadows the field and holds only an outcome from an exception; it is applied
        // once, after the try block.
        PlaylistStatus status = null;
        if (null != loader) {
            try {
                long time_now = System.currentTimeMillis();
                loader.load(this, filename);
                // Do not try loading playlist file if job was cancelled
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with max_age 86,400,000 and a timestamp two hours old, age is
                    // 7,200,000, so the file is read as FRESH. A timestamp in the future gives a
                    // negative age, which is STALE unless max_age is 0 or less.
                    long age = time_now - loader.timestamp;
                    if (max_age <= 0 || age >= 0 && age <= max_age) {
                        fromFile = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the freshly read playlist here, before onHandleIntent
                        // broadcasts it.
                        AudioService.onPlaylistLoaded(fromFile);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
        }
        if (null != status) {
            setStatus(status);
        }
        return fromFile;
    }

    /**
     * Updates the field that broadcasts read and persists the same value, so static readers in
     * other components see it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(STATUS_KEY, status);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFS_PREFIX, Context.MODE_PRIVATE);
        if (null != preferences) {
            SharedPreferences.Editor editor = preferences.edit();
            if (null != editor) {
                editor.putString(key, status.name());
                // commit writes to disk synchronously, which is acceptable on the worker thread
                // and means the status is stored before the broadcast that follows.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The broadcast carries only the filename and id; receivers fetch the playlist itself
        // through getCurrentPlaylist, so it is set before sending.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist, String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Null filename or playlist id is left out of the intent rather than stored as a null extra.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlist_id) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
        // broadcast.
        if (null == playlist || null == filename || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any earlier loader with one wrapping this playlist. Because status is
            // SAVING, onDestroy will not cancel it, but a cancel intent still will.
            loader = new Playlist.PlaylistLoader(playlist);
            if (null != loader) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    // End Private methods
}
