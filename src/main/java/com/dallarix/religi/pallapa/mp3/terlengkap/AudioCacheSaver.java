/*
 * Writes an audio cache map to its file on a background worker, one request at a time, and reports
 * the outcome. Each start command first puts the service in the foreground with the low-importance
 * notification built by foregroundNotification, which AudioCacheUpdater also uses. onHandleIntent
 * then looks up the in-memory map for the FILENAME extra, writes it, and sends a local broadcast
 * that names the file with SAVED, CANCELLED or ERROR. The foreground state is dropped in
 * onDestroy, which IntentService reaches once its queue is empty.
 */
package com.dallarix.religi.pallapa.mp3.terlengkap;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to that private app file, in the
 * foreground, and broadcasts P.AudioCacheSaver.broadcast.SAVED (or CANCELLED, ERROR).
 */
public class AudioCacheSaver extends IntentService {

    public static final String BROADCAST_SAVED = "com.dallarix.religi.pallapa.mp3.terlengkap.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.dallarix.religi.pallapa.mp3.terlengkap.AudioCacheSaver.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.dallarix.religi.pallapa.mp3.terlengkap.AudioCacheSaver.broadcast.ERROR";

    static final String CHANNEL_ID = "audio_cache";
    private static final int NOTIFICATION_ID = 0x0ac5a7e;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for every start, so the notification is in place before the
        // intent is queued for onHandleIntent.
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The small notification the saver and the updater show while they run (channel "audio_cache", as
     * AudioCacheService's, created here on O and later).
     */
    static Notification foregroundNotification(Context context) {
        // Channels exist only from Android O on; the channel is created once, and later calls find
        // it already registered and skip creation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null && manager.getNotificationChannel(CHANNEL_ID) == null) {
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                        context.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
                channel.setShowBadge(false);
                manager.createNotificationChannel(channel);
            }
        }
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result;
        // With no registered map there is nothing to write, so the result is ERROR and the file is
        // not touched.
        if (map == null) {
            result = BROADCAST_ERROR;
        } else {
            try {
                map.writeFile(this, filename);
                result = BROADCAST_SAVED;
            } catch (InterruptedIOException e) {
                result = BROADCAST_CANCELLED;
            } catch (IOException | JSONException | RuntimeException e) {
                result = BROADCAST_ERROR;
            }
        }

        Intent broadcast = new Intent(result);
        // LocalBroadcastManager matches categories as any IntentFilter does, so only receivers
        // whose filter also lists CATEGORY_DEFAULT get this broadcast.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The file name lets a receiver tell which cache file the result is about; it is null when
        // the extra was missing.
        broadcast.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        // Removes the foreground notification as the service ends after its last queued intent.
        stopForeground(true);
        super.onDestroy();
    }
}
