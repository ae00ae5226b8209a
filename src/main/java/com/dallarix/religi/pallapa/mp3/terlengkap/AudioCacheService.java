package com.dallarix.religi.pallapa.mp3.terlengkap;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each CacheController accessor delegates to the current map and returns a neutral value ("",
 * false or CacheItem.empty()) when cache is null, which is the case after onDestroy.
 */
public class AudioCacheService extends Service implements CacheController {

    /**
     * Name of the private SharedPreferences file that holds the persistent not-found marks written
     * by markNotFound.
     */
    public static final String PREFS_NAME = "AudioCacheService";
    /**
     * All outgoing BROADCAST_* actions are sent through localBroadcastManager with
     * CATEGORY_DEFAULT, so only receivers in this process see them.
     */
    public static final String BROADCAST_SAVED = "com.dallarix.religi.pallapa.mp3.terlengkap.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_LOADED = "com.dallarix.religi.pallapa.mp3.terlengkap.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_CANCELLED = "com.dallarix.religi.pallapa.mp3.terlengkap.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.dallarix.religi.pallapa.mp3.terlengkap.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_DOWNLOADING = "com.dallarix.religi.pallapa.mp3.terlengkap.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.dallarix.religi.pallapa.mp3.terlengkap.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DELETED = "com.dallarix.religi.pallapa.mp3.terlengkap.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.dallarix.religi.pallapa.mp3.terlengkap.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_STATUS_CHANGED = "com.dallarix.religi.pallapa.mp3.terlengkap.AudioCache.broadcast.STATUS_CHANGE";
    /**
     * Builds the preference key for a not-found mark; for example, filename "list.cache" becomes
     * the key "notfound_list.cache".
     */
    private static final String NOTFOUND_PREFIX = "notfound_";
    /**
     * Passed as the first constructor argument to every AudioCacheMap this service creates, and
     * exposed to other classes through getCacheSize.
     */
    private static final int CACHE_SIZE = 1024;

    /**
     * Assigned in onCreate; every broadcast helper and the status listener dereference it, so none
     * of them may run before onCreate.
     */
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    private AudioCacheMap cache;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Incremented once per started download by startForegroundNotification and decremented by
     * terminal download events. It is clamped at 0, and reaching 0 triggers saveIfChanged and
     * stopForeground.
     */
    private int activeDownloads;
    /**
     * Created lazily as an ArraySet and reset to null whenever it empties, so isPending and every
     * removal site check for null first.
     */
    private Set<String> pendingDownloads;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Set to the current time on every status change and on a successful merge or load;
     * hasUnsavedChanges compares it with savedAt.
     */
    private long changedAt;
    /**
     * Set only when the saver reports SAVED for savingFilename. For example, with changedAt 5000
     * and savedAt 4000 the map counts as unsaved; a later save at 6000 clears that until the next
     * change.
     */
    private long savedAt;
    /**
     * Name of the file with a save in flight, or "" when none. Saver results for any other name
     * are ignored, and startSaver will not start a second save for this name while it is set.
     */
    private String savingFilename;
    /**
     * Name of the file being loaded through startLoader, or "" when none. Loader results are
     * compared against it to decide whether to report cancellation or error.
     */
    private String loadingFilename;
    /**
     * When non-empty, this file is loaded as soon as the in-flight save ends, whether it was
     * saved, cancelled or failed.
     */
    private String queuedFilename;
    /**
     * Name under which the current map is registered and saved. It starts as "" and is changed
     * only by selectFile.
     */
    private String currentFilename;
    private CacheController.StatusListener listener;
    /**
     * Static, so the registry outlives any one service instance. It is created lazily as a
     * ConcurrentHashMap by registerCache and maps file names to the maps stored under them.
     */
    private static Map<String, AudioCacheMap> cachesByName;

    /**
     * Field initializers run before this body, so deleteCallback is already set here even though
     * it is declared below. The status listener is attached later, in onCreate.
     */
    public AudioCacheService() {
        currentFilename = "";
        queuedFilename = "";
        cache = new AudioCacheMap(CACHE_SIZE, deleteCallback);
    }

    /**
     * Reports the result of a map deletion: success sends DELETED with the URI and path, and
     * failure sends ERROR with a localized message that names the path.
     */
    private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(String fromUri, String filePath, boolean deleted) {
            if (deleted) {
                broadcastDeleted(fromUri, filePath);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * Every status change stamps changedAt, which makes the map dirty for saveIfChanged. It then
     * broadcasts the status enum name with the URI, and finally forwards to listener if one is
     * set.
     */
    private CacheController.StatusListener broadcastListener = new CacheController.StatusListener() {
        @Override
        public final void onStatusChanged(String fromUri, CacheItem.CacheStatus cacheStatus) {
            changedAt = System.currentTimeMillis();

            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_STATUS_CHANGED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.STATUS", cacheStatus.name());
            broadcast.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.FILE", fromUri);

            localBroadcastManager.sendBroadcast(broadcast);

            if(listener != null) {
                listener.onStatusChanged(fromUri, cacheStatus);
            }
        }
    };

    /**
     * Handles results from the loader service. The MERGE_AND_DELETE extra separates merge requests
     * made by mergeCache from ordinary loads made by startLoader, and each kind follows its own
     * branch below.
     */
    public final class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean found = false;
            boolean merge = false;

            String action = intent.getAction();

            if ("com.dallarix.religi.pallapa.mp3.terlengkap.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.FILENAME");
                // A LOADED broadcast with a missing or empty filename is ignored.
                if (filename != null && filename.length() > 0) {
                    merge = intent.getBooleanExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.MERGE_AND_DELETE", false);

                    // Merge path: the map the loader registered under filename is adopted as the
                    // current map. The old current map is folded into it through mergeFrom, and it
                    // is registered under currentFilename. The source file is then deleted, marked
                    // not found and removed from the registry.
                    if (merge) {
                        // Merging a file into itself is skipped. found stays false, so no LOADED
                        // broadcast goes out.
                        if (filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap savedCache = getCache(filename);
                            if (savedCache != null) {
                                if (savedCache != null) {
                                    // Listeners are rewired so that deletions and status changes
                                    // in the adopted map reach this service's broadcasts.
                                    savedCache.deleteListener = deleteCallback;
                                    savedCache.statusListener = broadcastListener;
                                    if (savedCache != cache && cache != null) {
                                        savedCache.mergeFrom(cache);
                                    }
                                    cache = savedCache;
                                    // The adopted map now stands under the current name; the entry
                                    // under the merged name is removed a few lines below.
                                    registerCache(currentFilename, cache);
                                }
                                // getFileStreamPath resolves the bare name inside the app's
                                // private files directory, where the saved map file lives.
                                File loadingFile = getFileStreamPath(filename);
                                String loadingFilePath = loadingFile.getAbsolutePath();
                                if (loadingFile.exists()) {
                                    // Deletion runs as a FileDeleteTask. On failure an ERROR
                                    // broadcast is sent whose FILE extra is the absolute path, not
                                    // a URI.
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public final void onResult(boolean deleted) {
                                            if (!deleted) {
                                                broadcastErrorMessage(loadingFilePath, getString(R.string.unable_to_delete_file, loadingFilePath));
                                            }
                                        }
                                    });
                                    deleteTask.execute(new String[]{loadingFilePath});
                                }
                                // The persisted mark makes mergeCache skip this name from now on,
                                // even after the process restarts.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cachesByName != null) {
                                    cachesByName.remove(filename);
                                }
                                found = true;
                            }
                        }
                        // found becomes true only when a map was registered under filename. If
                        // none was, the LOADED report passes silently.
                        if (found) {
                            changedAt = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        selectFile(filename, true);
                        // The queued request for this file has now been served, so it is cleared
                        // and not loaded again after the next save.
                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }
                        changedAt = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    } else if (filename.equals(loadingFilename)) {
                        loadingFilename = "";
                    }
                }
            } else {
                // Loader cancellation is reported only for the file currently marked as loading.
                if ("com.dallarix.religi.pallapa.mp3.terlengkap.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                    String filename = intent.getStringExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.FILENAME");
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastCancelled(filename);
                        loadingFilename = "";
                    }
                } else {
                    if ("com.dallarix.religi.pallapa.mp3.terlengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                        String filename = intent.getStringExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.FILENAME");
                        merge = intent.getBooleanExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.MERGE_AND_DELETE", false);
                        // A merge source that does not exist is marked, so later mergeCache calls
                        // skip it. For an ordinary load, an error is broadcast instead, and the
                        // fresh empty map from selectFile stays current.
                        if (merge) {
                            markNotFound(AudioCacheService.this, filename);
                        } else {
                            if (filename != null && filename.equals(loadingFilename)) {
                                broadcastError();
                                loadingFilename = "";
                            }
                        }
                    } else {
                        if ("com.dallarix.religi.pallapa.mp3.terlengkap.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                            String filename = intent.getStringExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.FILENAME");
                            merge = intent.getBooleanExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.MERGE_AND_DELETE", false);
                            // Merge errors are ignored and not marked not found, so a later
                            // mergeCache for the same name tries again.
                            if (! merge) {
                                if (filename != null && filename.equals(loadingFilename)) {
                                    broadcastError();
                                    loadingFilename = "";
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles saver results for savingFilename only. Every outcome clears the marker and starts
     * any queued load. Only success moves savedAt, so after a cancel or error the changes still
     * count as unsaved.
     */
    public final class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dallarix.religi.pallapa.mp3.terlengkap.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // After this, hasUnsavedChanges stays false until the next status change moves
                    // changedAt.
                    savedAt = System.currentTimeMillis();

                    Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.FILENAME", filename);

                    localBroadcastManager.sendBroadcast(savedIntent);

                    // The marker is cleared before the queued loader starts, so the saving and
                    // loading slots never both point at a finished save.
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else {
                if ("com.dallarix.religi.pallapa.mp3.terlengkap.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                    String filename = intent.getStringExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.FILENAME");

                    if (filename != null && filename.equals(savingFilename)) {
                        broadcastCancelled(filename);

                        savingFilename = "";
                        if (queuedFilename != null && queuedFilename.length() > 0) {
                            startLoader(queuedFilename);
                            queuedFilename = "";
                        }
                    }
                } else {
                    if ("com.dallarix.religi.pallapa.mp3.terlengkap.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                        String filename = intent.getStringExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.FILENAME");

                        if (filename != null && filename.equals(savingFilename)) {
                            broadcastError();

                            savingFilename = "";
                            if (queuedFilename != null && queuedFilename.length() > 0) {
                                startLoader(queuedFilename);
                                queuedFilename = "";
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which is started by FileDownloaderReceiver for
     * downloads that belong to a cache file other than the current one. The KEY extra carries the
     * source URI.
     */
    public final class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dallarix.religi.pallapa.mp3.terlengkap.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.AUTOPLAY", false);
                    // The autoplay PendingIntent fires once the update is reported. If the sender
                    // has cancelled it, CanceledException is swallowed and playback simply does
                    // not start.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Pending intent canceled
                            }
                        }
                    }
                    // Only URIs still in pendingDownloads were counted in activeDownloads, so only
                    // those decrement it. Others still get a DOWNLOADED broadcast.
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Shared pattern for a finished download: decrement, clamp at zero, and on
                        // the last one save the map if dirty and remove the foreground
                        // notification (stopForeground(true) also removes it).
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else {
                // Cancelled and failed updates do the same bookkeeping as success, but send no
                // broadcast.
                if ("com.dallarix.religi.pallapa.mp3.terlengkap.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                    String fromUri = intent.getStringExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.KEY");
                    if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                } else {
                    if ("com.dallarix.religi.pallapa.mp3.terlengkap.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                        String fromUri = intent.getStringExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.KEY");
                        if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * AUDIO_CACHE_FILENAME names the cache file the download was started for. Events are handled
     * when that name is current, or when the current map already holds the URI.
     */
    public final class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String cacheFilename = intent.getStringExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.AUDIO_CACHE_FILENAME");
            boolean forCurrentCache = (cacheFilename != null && cacheFilename.equals(currentFilename));
            if ("com.dallarix.religi.pallapa.mp3.terlengkap.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.FROM_URI");
                // Marks the item DOWNLOADING and adds it to the pending set. The set ignores
                // duplicates, so the URI already added by download is not counted twice.
                if (fromUri != null && fromUri.length() > 0 && (forCurrentCache || cache.contains(fromUri))) {
                    String toPath = intent.getStringExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.TO_PATH");

                    cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);

                    addPending(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            // This is a plain if, not else-if, but the actions are distinct, so a DOWNLOADING
            // event also enters the else chain below and matches nothing there.
            if ("com.dallarix.religi.pallapa.mp3.terlengkap.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrentCache || cache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.TO_PATH");

                        // The status change that follows fires broadcastListener, which stamps
                        // changedAt, so the new cached flag is included in the next saveIfChanged.
                        cache.setCached(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Pending intent canceled
                                }
                            }
                        }
                        // Must be computed before the URI is removed from pendingDownloads,
                        // because isPending would be false afterwards.
                        boolean updateNotification = forCurrentCache || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Decrements only when this download was counted, meaning it was started
                        // for the current cache or is still pending here.
                        if (updateNotification) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // When the download was started for another cache file, AudioCacheUpdater is
                    // started as a foreground service so that file's stored map records the
                    // result. This happens even if the current map also holds the URI.
                    if (! forCurrentCache) {
                        String toPath = intent.getStringExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.TO_PATH");
                        // All three values must be non-empty, or no update is sent.
                        if (cacheFilename != null && cacheFilename.length() > 0 && fromUri != null && fromUri.length() > 0 && toPath != null && toPath.length() > 0) {
                            Intent updateIntent = new Intent("com.dallarix.religi.pallapa.mp3.terlengkap.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // The original extras are copied first; the explicit puts that
                                // follow overwrite any keys with the same names.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            updateIntent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.KEY", fromUri);
                            updateIntent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.PATH", toPath);
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else {
                // Progress only updates the shared notification; neither the map nor the counters
                // change.
                if ("com.dallarix.religi.pallapa.mp3.terlengkap.FileDownloader.broadcast.PROGRESS".equals(action)) {
                    String fromUri = intent.getStringExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.FROM_URI");
                    if (fromUri != null && fromUri.length() > 0 && (forCurrentCache || cache.contains(fromUri))) {
                        // Both byte counts default to 0 when their extras are absent, and they are
                        // narrowed to int for setProgress.
                        long progress = intent.getLongExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.TO_PATH");
                        // Shows only the last path segment. For example, "/data/files/abc.mp3"
                        // becomes "abc.mp3", a backslash is tried only if no slash exists, and a
                        // path with no separator is shown whole.
                        String filename = "";
                        if (toPath != null) {
                            filename = toPath;
                            int sep = filename.lastIndexOf('/');
                            if (sep < 0) {
                                sep = filename.lastIndexOf('\\');
                            }
                            if (sep >= 0) {
                                filename = filename.substring(sep + 1);
                            }
                        }
                        // Reuses the single builder and the foreground notification id, so this
                        // replaces the notification shown by startForegroundNotification instead
                        // of adding a second one.
                        Notification notification = getNotificationBuilder().setContentText(filename).setProgress((int) total, (int) progress, false).build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                } else {
                    // Cancellation sets status CANCELLED and releases the download's count under
                    // the same condition as success.
                    if ("com.dallarix.religi.pallapa.mp3.terlengkap.FileDownloader.broadcast.CANCELLED".equals(action)) {
                        String fromUri = intent.getStringExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.FROM_URI");
                        if (fromUri != null && fromUri.length() > 0 && (forCurrentCache || cache.contains(fromUri))) {
                            cache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                            if (forCurrentCache || isPending(fromUri)) {
                                if (pendingDownloads != null) {
                                    pendingDownloads.remove(fromUri);
                                    if (pendingDownloads.isEmpty()) {
                                        pendingDownloads = null;
                                    }
                                }
                                activeDownloads--;
                                if (activeDownloads <= 0) {
                                    activeDownloads = 0;
                                    saveIfChanged();
                                    stopForeground(true);
                                }
                            }
                        }
                    } else {
                        if ("com.dallarix.religi.pallapa.mp3.terlengkap.FileDownloader.broadcast.ERROR".equals(action)) {
                            String fromUri = intent.getStringExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.FROM_URI");
                            if (fromUri != null && fromUri.length() > 0 && (forCurrentCache || cache.contains(fromUri))) {
                                cache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                                String errorMessage = intent.getStringExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.ERROR_MESSAGE");
                                // A non-empty message goes through broadcastError(String), which
                                // places it in the FILE extra. Otherwise FILE is "".
                                if (errorMessage != null && errorMessage.length() > 0) {
                                    broadcastError(errorMessage);
                                } else {
                                    broadcastError();
                                }
                                if (forCurrentCache || isPending(fromUri)) {
                                    if (pendingDownloads != null) {
                                        pendingDownloads.remove(fromUri);
                                        if (pendingDownloads.isEmpty()) {
                                            pendingDownloads = null;
                                        }
                                    }
                                    activeDownloads--;
                                    if (activeDownloads <= 0) {
                                        activeDownloads = 0;
                                        saveIfChanged();
                                        stopForeground(true);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    static int getCacheSize() {
        return CACHE_SIZE;
    }

    /**
     * Each call counts one more active download. Every download reuses the same notification id,
     * so concurrent downloads share one notification.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Ignores a null or empty filename. A null map removes the entry, and any other map replaces
     * the entry for that name.
     */
    public static void registerCache(String filename, AudioCacheMap savedCache) {
        if (filename != null && filename.length() > 0) {
            if (cachesByName == null) {
                cachesByName = new ConcurrentHashMap<>();
            }
            if (cachesByName != null) {
                if (savedCache != null) {
                    cachesByName.put(filename, savedCache);
                } else {
                    cachesByName.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, for an unregistered name, or before any map has been
     * registered.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap savedCache = null;
        if (filename != null && filename.length() > 0 && cachesByName != null) {
            savedCache = cachesByName.get(filename);
        }
        return savedCache;
    }

    /**
     * Writes a persistent true flag under NOTFOUND_PREFIX + filename. apply() updates the
     * in-memory preferences at once and writes to disk in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    String notFoundKey = NOTFOUND_PREFIX + filename;
                    editor.putBoolean(notFoundKey, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads the flag written by markNotFound and defaults to false when it is absent or the name
     * is empty.
     */
    private static boolean isMarkedNotFound(Context context, String filename) {
        boolean notFound = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (preferences != null) {
                String notFoundKey = NOTFOUND_PREFIX + filename;
                notFound = preferences.getBoolean(notFoundKey, false);
            }
        }
        return notFound;
    }

    /**
     * Registers the map under filename before starting the saver, which receives only the filename
     * in its intent. ContextCompat.startForegroundService picks the foreground start on API 26+
     * and a plain start below it.
     */
    private void startSaver(String filename, AudioCacheMap savingCache) {
        if (filename != null && filename.length() > 0 && savingCache != null && !filename.equals(savingFilename)) {
            Intent saver = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, savingCache);
            saver.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.FILENAME", filename);

            savingFilename = filename;
            android.support.v4.content.ContextCompat.startForegroundService(this, saver);
        }
    }

    /**
     * Does nothing while the same file is already loading. The loader gets a plain startService,
     * and a matching queued request is cleared so the file is not loaded twice.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent loader = new Intent(this, AudioCacheLoader.class);
            loader.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.FILENAME", filename);

            loadingFilename = filename;
            startService(loader);

            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * Creates the set on first use because every removal site nulls it once it empties.
     */
    private void addPending(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * The broadcast helpers build an intent with their action, CATEGORY_DEFAULT and the given
     * extras, and send it locally.
     */
    final void broadcastDownloading(String fromUri, String toPath) {
        Intent notification = new Intent();
        notification.setAction(BROADCAST_DOWNLOADING);
        notification.addCategory(Intent.CATEGORY_DEFAULT);
        notification.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.FROM_URI", fromUri);
        notification.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(notification);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent notification = new Intent();
        notification.setAction(BROADCAST_DOWNLOADED);
        notification.addCategory(Intent.CATEGORY_DEFAULT);
        notification.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.FROM_URI", fromUri);
        notification.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(notification);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent notification = new Intent();
        notification.setAction(BROADCAST_DELETED);
        notification.addCategory(Intent.CATEGORY_DEFAULT);
        notification.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.FROM_URI", fromUri);
        notification.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(notification);
    }

    final void broadcastLoaded(String filename) {
        Intent notification = new Intent();
        notification.setAction(BROADCAST_LOADED);
        notification.addCategory(Intent.CATEGORY_DEFAULT);
        notification.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(notification);
    }

    final void broadcastCancelled(String filename) {
        Intent notification = new Intent();
        notification.setAction(BROADCAST_CANCELLED);
        notification.addCategory(Intent.CATEGORY_DEFAULT);
        notification.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(notification);
    }

    /**
     * Sends ERROR with an empty FILE extra for failures not tied to a particular file or URI.
     */
    final void broadcastError() {
        Intent notification = new Intent();
        notification.setAction(BROADCAST_ERROR);
        notification.addCategory(Intent.CATEGORY_DEFAULT);
        notification.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.FILE", "");

        localBroadcastManager.sendBroadcast(notification);
    }

    final void broadcastError(String file) {
        Intent notification = new Intent();
        notification.setAction(BROADCAST_ERROR);
        notification.addCategory(Intent.CATEGORY_DEFAULT);
        notification.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.FILE", file);

        localBroadcastManager.sendBroadcast(notification);
    }

    final void broadcastErrorMessage(String file, String message) {
        Intent notification = new Intent();
        notification.setAction(BROADCAST_ERROR);
        notification.addCategory(Intent.CATEGORY_DEFAULT);
        notification.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.ERROR_MESSAGE", message);
        notification.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.FILE", file);

        localBroadcastManager.sendBroadcast(notification);
    }

    /**
     * Null-safe on both the set and the URI, so callers may pass unchecked intent extras.
     */
    final boolean isPending(String fromUri) {
        return (pendingDownloads != null) && (fromUri != null && pendingDownloads.contains(fromUri));
    }

    final void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent notification = new Intent();
        notification.setAction(BROADCAST_ALREADY_IN_CACHE);
        notification.addCategory(Intent.CATEGORY_DEFAULT);
        notification.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.FROM_URI", fromUri);
        notification.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(notification);
    }

    /**
     * Returns "" once the map has been released in onDestroy.
     */
    @Override
    public String getCacheDirectory() {
        String cacheDir = "";
        if (cache != null) {
            cacheDir = cache.getDirectory();
        }
        return cacheDir;
    }

    @Override
    public CacheItem getCacheItem(String fromUri) {
        CacheItem item;
        if (cache != null) {
            item = cache.getItem(fromUri);
        } else {
            item = CacheItem.empty();
        }
        return item;
    }

    @Override
    public boolean containsItem(String fromUri) {
        boolean exists = false;
        if (cache != null) {
            exists = cache.contains(fromUri);
        }
        return exists;
    }

    @Override
    public boolean isCached(String fromUri) {
        boolean cached = false;
        if (cache != null) {
            cached = cache.isCached(fromUri);
        }
        return cached;
    }

    @Override
    public String getFilePath(String fromUri) {
        String path = "";
        if (cache != null) {
            path = cache.getFilePath(fromUri);
        }
        return path;
    }

    @Override
    public String getFileName(String fromUri) {
        String name = "";
        if (cache != null) {
            name = cache.getFileName(fromUri);
        }
        return name;
    }

    @Override
    public void setProgress(String fromUri, int progress) {
        if (cache != null) {
            cache.setProgress(fromUri, progress);
        }
    }

    @Override
    public void setProgress(String fromUri, int progress, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setProgress(fromUri, progress, status);
        }
    }

    @Override
    public void setStatus(String fromUri, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setStatus(fromUri, status);
        }
    }

    /**
     * The complete flag maps onto the map's cached flag, the same flag set by a DOWNLOADED event.
     */
    @Override
    public void setComplete(String fromUri, boolean complete) {
        if (cache != null) {
            cache.setCached(fromUri, complete);
        }
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The request goes to FileDownloader with the
     * current cache name, and status and counters change later, when the downloader reports
     * CANCELLED.
     */
    public void cancelDownload(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheStatus status = cache.getStatus(fromUri);
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                Intent intent = new Intent("com.dallarix.religi.pallapa.mp3.terlengkap.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.FROM_URI", fromUri);
                intent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Returns true whenever the cache is enabled and the item is marked cached, even if the path
     * is empty or the async delete later fails; returns false otherwise. A missing file is reset
     * to not cached and READY without any broadcast.
     */
    public boolean deleteCache(final String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0 && CachePrefs.isCacheEnabled() && cache.isCached(fromUri)) {
            final String path = cache.getFilePath(fromUri);
            if (path != null && path.length() > 0) {
                File audioCache = new File(path);
                if (audioCache.exists()) {
                    // The callback reads the cache field when it runs, not when the delete was
                    // requested.
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public final void onResult(boolean deleted) {
                            if (deleted) {
                                cache.setCached(fromUri, false);
                                cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                                broadcastDeleted(fromUri, path);
                            } else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    deleteTask.execute(path);
                } else {
                    cache.setCached(fromUri, false);
                    cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Shortcut that never overwrites, never autoplays and passes no PendingIntent.
     */
    public boolean downloadAudio(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true if the URI is already pending, already cached with its file present, or newly
     * started. Returns false for a null map, a null or empty URI, or caching disabled. The pending
     * check comes first and is null-safe.
     */
    public boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {

        if (isPending(fromUri)) {
            return true;
        }

        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // Reuse requires both the cached flag and an existing file. If the flag is set but the
            // file is gone, the code falls through and downloads again.
            if (! overwrite) {
                if (cache.isCached(fromUri)) {
                    String toPath = cache.getFilePath(fromUri);
                    File existing = new File(toPath);
                    if (existing.exists()) {
                        cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                        broadcastAlreadyInCache(fromUri, toPath);
                        return true;
                    }
                }
            }
            if (CachePrefs.isCacheEnabled()) {
                // Setting QUEUED fires broadcastListener and marks the map changed. mkdirs returns
                // false when the directory already exists, and that result is not checked.
                cache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
                File cacheDir = new File(cache.getDirectory());
                cacheDir.mkdirs();
                // A fresh target path is assigned and stored in the map, and TO_PATH is read back
                // from the map so the two match.
                String toPath = cache.newFilePath(fromUri);
                cache.setFilePath(fromUri, toPath);
                Intent downloader = new Intent(this, FileDownloader.class);
                downloader.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.FROM_URI", fromUri);
                downloader.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.TO_PATH", cache.getFilePath(fromUri));
                downloader.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.ACCEPT_HEADER", "audio/*");
                downloader.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.AUTOPLAY", autoplay);
                downloader.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloader.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null) {
                    downloader.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.AUTOPLAY_INTENT", pendingIntent);
                }
                // overwrite only decides whether the cached copy above is reused. The downloader
                // always receives OVERWRITE as false.
                overwrite = false;
                downloader.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.OVERWRITE", overwrite);
                // The downloader is asked for audio and given text/html as a MIME type to reject.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloader.putStringArrayListExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                Notification notification = getNotificationBuilder()
                                                .setContentText("")
                                                .build();
                // Counts this download and enters the foreground before the downloader starts, so
                // the service is foreground while the download runs.
                startForegroundNotification(notification);
                // started, not only bound: the download outlives the screens that unbind
                startService(new Intent("com.dallarix.religi.pallapa.mp3.terlengkap.AudioCache.action.START", null, this, AudioCacheService.class));
                // The URI is added to pendingDownloads right after the downloader is started, in
                // the same call.
                startService(downloader);
                addPending(fromUri);
                return true;
            }
        }
        return false;
    }

    private void saveCache(String filename) {
        startSaver(filename, cache);
    }

    /**
     * Registers the map under its current name before starting the save.
     */
    private void saveCurrent() {
        registerCache(currentFilename, cache);
        saveCache(currentFilename);
    }

    /**
     * If no map is registered under filename, a fresh empty map with listeners becomes current, is
     * registered under that name, and a load starts. The LOADED result later calls back here with
     * merge=true. Otherwise the registered map is adopted with listeners rewired, and merge folds
     * the old map into it. currentFilename is updated last.
     */
    private void selectFile(String filename, boolean merge) {
        AudioCacheMap savedCache = getCache(filename);
        if (savedCache == null) {
            cache = new AudioCacheMap(CACHE_SIZE, deleteCallback);
            cache.statusListener = broadcastListener;
            registerCache(filename, cache);
            startLoader(filename);
        } else {
            savedCache.deleteListener = deleteCallback;
            savedCache.statusListener = broadcastListener;
            if (merge && cache != null && savedCache != cache) {
                savedCache.mergeFrom(cache);
            }
            cache = savedCache;
        }
        currentFilename = filename;
    }

    /**
     * True when a status change is newer than the last confirmed save.
     */
    private boolean hasUnsavedChanges() {
        return (changedAt > savedAt);
    }

    /**
     * Saves under currentFilename. startSaver ignores an empty name and any name already being
     * saved.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            saveCache(currentFilename);
        }
    }

    /**
     * filename must be non-null, because length() is called on it. The same name does nothing.
     * With no current name yet, selectFile is called with merge, which only matters if a map is
     * already registered under the new name. Otherwise the current map is saved under its old name
     * first, then replaced without merging.
     */
    public void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename == null || currentFilename.length() <= 0) {
                    selectFile(filename, true);
                    return;
                }
                saveCurrent();
            }
            selectFile(filename, false);
        }
    }

    /**
     * filename must be non-null. Names marked not found and the current name are skipped. Unlike
     * startLoader, loadingFilename is not set, so the result arrives in the merge branch of
     * AudioCacheLoaderReceiver.
     */
    public void mergeCache(String filename) {
        if (filename.length() > 0 && !isMarkedNotFound(AudioCacheService.this, filename)) {
            if (!filename.equals(currentFilename)) {
                Intent loader = new Intent(this, AudioCacheLoader.class);
                loader.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.FILENAME", filename);
                loader.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.MERGE_AND_DELETE", true);

                startService(loader);
            }
        }
    }

    /**
     * Built once and reused for every download, so content text and progress carry over between
     * updates. The channel id matches the one created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                                        .setContentTitle(getString(R.string.status_downloading))
                                        .setCategory(Notification.CATEGORY_SERVICE)
                                        .setSmallIcon(android.R.drawable.stat_sys_download)
                                        .setTicker("")
                                        .setOnlyAlertOnce(true)
                                        .setOngoing(true)
                                        .setShowWhen(false);
        }
        return notificationBuilder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only on API 26+. Low importance with lights, vibration and
        // badge off keeps the download notification quiet, and VISIBILITY_SECRET hides it on the
        // lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            String channelId = "audio_cache";
            CharSequence channelName = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel channel = new NotificationChannel(
                                                    channelId,
                                                    channelName,
                                                    importance
                                                );

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

            channel.setShowBadge(false);

            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the EMPTY sentinel, then attaches broadcastListener, which the
        // constructor's map did not get.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(CACHE_SIZE, deleteCallback);
        }
        cache.statusListener = broadcastListener;

        // Each receiver is registered once, guarded by its field, and is matched to one worker's
        // broadcast actions.
        if (downloaderReceiver == null) {

            IntentFilter filter = new IntentFilter("com.dallarix.religi.pallapa.mp3.terlengkap.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.dallarix.religi.pallapa.mp3.terlengkap.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.dallarix.religi.pallapa.mp3.terlengkap.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.dallarix.religi.pallapa.mp3.terlengkap.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.dallarix.religi.pallapa.mp3.terlengkap.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {

            IntentFilter filter = new IntentFilter("com.dallarix.religi.pallapa.mp3.terlengkap.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.dallarix.religi.pallapa.mp3.terlengkap.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.dallarix.religi.pallapa.mp3.terlengkap.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // In-flight markers start empty whenever their receiver is registered.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dallarix.religi.pallapa.mp3.terlengkap.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.dallarix.religi.pallapa.mp3.terlengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.dallarix.religi.pallapa.mp3.terlengkap.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.dallarix.religi.pallapa.mp3.terlengkap.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dallarix.religi.pallapa.mp3.terlengkap.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.dallarix.religi.pallapa.mp3.terlengkap.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.dallarix.religi.pallapa.mp3.terlengkap.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {

        // Receivers are removed first, so late worker results cannot change state during teardown.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The save is started after the saver receiver is gone, so its SAVED report is not
        // received by this instance. savingFilename was just reset, so an earlier save of the same
        // name cannot block this one.
        saveIfChanged();

        // Detaching the listeners and nulling cache puts every accessor on its fallback return
        // value.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Assumes a non-null intent with a non-null action; getAction() is dereferenced
        // immediately.
        String action = intent.getAction();

        // START exists only so that download can make the service started and not just bound.
        // Every branch returns START_NOT_STICKY, so the system does not recreate the service after
        // killing it.
        if (action.equals("com.dallarix.religi.pallapa.mp3.terlengkap.AudioCache.action.START")) {
            return START_NOT_STICKY;
        }

        if (action.equals("com.dallarix.religi.pallapa.mp3.terlengkap.AudioCache.action.SAVE_CACHE")) {

            // An empty or missing FILENAME falls back to currentFilename. With ONLY_IF_CHANGED
            // set, the save runs only when hasUnsavedChanges is true.
            String filename = intent.getStringExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            boolean onlyIfChanged = intent.getBooleanExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.ONLY_IF_CHANGED", false);
            if (! onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else {
            if (action.equals("com.dallarix.religi.pallapa.mp3.terlengkap.AudioCache.action.LOAD_CACHE")) {

                // Uses the same filename fallback as SAVE_CACHE, then startLoader, which ignores a
                // file that is already loading.
                String filename = intent.getStringExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.FILENAME");
                if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }

                startLoader(filename);
            } else {
                if (action.equals("com.dallarix.religi.pallapa.mp3.terlengkap.AudioCache.action.SET_ITEM")) {

                } else {
                    if (action.equals("com.dallarix.religi.pallapa.mp3.terlengkap.AudioCache.action.DOWNLOAD")) {

                        // Passes the extras straight to download, so its duplicate, cached and
                        // disabled checks apply here too.
                        String fromUri = intent.getStringExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.FROM_URI");

                        boolean overwrite = intent.getBooleanExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.OVERWRITE", false);
                        boolean autoplay = intent.getBooleanExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.AUTOPLAY", false);
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.AUTOPLAY_INTENT");

                        download(fromUri, overwrite, autoplay, pendingIntent);
                    } else {
                        // Delegates to deleteCache, whose boolean result is discarded here.
                        if (action.equals("com.dallarix.religi.pallapa.mp3.terlengkap.AudioCache.action.DELETE")) {
                            deleteCache(intent.getStringExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.FROM_URI"));
                        }
                    }
                }
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Each bind returns a new ServiceBinder wrapping this service instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }
}
