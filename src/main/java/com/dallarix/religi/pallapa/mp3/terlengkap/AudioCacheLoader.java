/*
 * Handles load requests one at a time on the IntentService worker thread, using the cache size
 * from AudioCacheService as the map's capacity. Each intent, even one with no filename, ends in
 * exactly one local broadcast whose action is the outcome.
 */
package com.dallarix.religi.pallapa.mp3.terlengkap;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * Reads the cache file FILENAME into a new AudioCacheMap, registers it with AudioCacheService.registerCache
 * and then broadcasts P.AudioCacheLoader.broadcast.LOADED (or FILE_NOT_FOUND, CANCELLED, ERROR).
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Public so receivers can register for them. Every broadcast echoes the FILENAME extra, even
     * when it is null.
     */
    public static final String BROADCAST_LOADED = "com.dallarix.religi.pallapa.mp3.terlengkap.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND = "com.dallarix.religi.pallapa.mp3.terlengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_CANCELLED = "com.dallarix.religi.pallapa.mp3.terlengkap.AudioCacheLoader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.dallarix.religi.pallapa.mp3.terlengkap.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.FILENAME");
        boolean merge = intent.getBooleanExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.MERGE_AND_DELETE", false);
        String result;
        // A missing or empty filename is reported as ERROR without touching storage.
        if (filename == null || filename.length() == 0) {
            result = BROADCAST_ERROR;
        } else {
            try {
                AudioCacheMap map = AudioCacheMap.readFile(this, filename, AudioCacheService.getCacheSize());
                // readFile returns null when the file does not exist, which is reported as
                // FILE_NOT_FOUND rather than an error.
                if (map == null) {
                    result = BROADCAST_FILE_NOT_FOUND;
                } else {
                    AudioCacheService.registerCache(filename, map);
                    result = BROADCAST_LOADED;
                }
            } catch (InterruptedIOException e) {
                result = BROADCAST_CANCELLED;
            } catch (IOException | JSONException | RuntimeException e) {
                result = BROADCAST_ERROR;
            }
        }

        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.FILENAME", filename);
        // MERGE_AND_DELETE is echoed with LOADED, FILE_NOT_FOUND and ERROR, but not with
        // CANCELLED.
        if (!BROADCAST_CANCELLED.equals(result)) {
            broadcast.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.MERGE_AND_DELETE", merge);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
