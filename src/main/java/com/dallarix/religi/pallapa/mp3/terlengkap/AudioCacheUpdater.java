/*
 * Records one finished download in a named cache file on a background worker and reports the
 * outcome by local broadcast. Each start puts the service in the foreground with AudioCacheSaver's
 * notification. onHandleIntent checks that the file name, key and path extras are all non-empty,
 * then takes the registered map for that file, or reads it from the file, or starts an empty one.
 * It marks the key as downloaded at the path and writes the map back. Intents with another action
 * are ignored without any broadcast.
 */
package com.dallarix.religi.pallapa.mp3.terlengkap;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * Marks a finished download as cached in a cache file that is not the current one (AUDIO_CACHE_FILENAME):
 * KEY is cached at PATH. The map is the registered one or else read from the file; it is written back.
 * Broadcasts P.AudioCacheUpdater.broadcast.SAVED (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT), or CANCELLED / ERROR (KEY).
 */
public class AudioCacheUpdater extends IntentService {

    public static final String ACTION_SET_DOWNLOADED = "com.dallarix.religi.pallapa.mp3.terlengkap.AudioCacheUpdater.action.SET_DOWNLOADED";
    public static final String BROADCAST_SAVED = "com.dallarix.religi.pallapa.mp3.terlengkap.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.dallarix.religi.pallapa.mp3.terlengkap.AudioCacheUpdater.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.dallarix.religi.pallapa.mp3.terlengkap.AudioCacheUpdater.broadcast.ERROR";

    private static final int NOTIFICATION_ID = 0x0ac0da7;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A wrong or missing action sends no broadcast at all, unlike the ERROR sent for bad
        // extras below.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.KEY");
        String path = intent.getStringExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.PATH");
        String result;
        // Any of the three extras being null or empty gives ERROR; for example, an intent with KEY
        // and PATH but no file name never reads or writes a file.
        if (filename == null || filename.length() == 0 || key == null || key.length() == 0 || path == null || path.length() == 0) {
            result = BROADCAST_ERROR;
        } else {
            try {
                AudioCacheMap map = AudioCacheService.getCache(filename);
                if (map == null) {
                    // Fallback order: the in-memory map first, then the file on disk, then, when
                    // both give null, a fresh empty map sized by the service's cache size.
                    map = AudioCacheMap.readFile(this, filename, AudioCacheService.getCacheSize());
                }
                if (map == null) {
                    map = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
                }
                // The path, the cached flag and the DOWNLOADED status are all set before the
                // single write below, so that one write stores all three.
                map.setFilePath(key, path);
                map.setCached(key, true);
                map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                map.writeFile(this, filename);
                result = BROADCAST_SAVED;
            } catch (InterruptedIOException e) {
                result = BROADCAST_CANCELLED;
            } catch (IOException | JSONException | RuntimeException e) {
                result = BROADCAST_ERROR;
            }
        }

        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // KEY is sent with every result, even ERROR, and may be null there.
        broadcast.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.KEY", key);
        if (BROADCAST_SAVED.equals(result)) {
            broadcast.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.PATH", path);
            // AUTOPLAY defaults to false; it and the autoplay PendingIntent are passed through
            // unchanged for the receiver to act on.
            broadcast.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.AUTOPLAY", intent.getBooleanExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.AUTOPLAY", false));
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
                broadcast.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
