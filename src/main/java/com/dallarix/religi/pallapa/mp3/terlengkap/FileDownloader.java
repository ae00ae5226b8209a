/*
 * Handles download requests one at a time on the IntentService worker thread, while cancel
 * requests are recorded at once in a static map that running and queued downloads both consult. A
 * request is checked, skipped if it is cancelled or its target already exists, then streamed by
 * download() into a temporary file that is renamed onto the target. Each outcome goes out as a
 * local broadcast that repeats the request's FROM_URI and AUDIO_CACHE_FILENAME, so receivers can
 * match it to the cache entry.
 */
package com.dallarix.religi.pallapa.mp3.terlengkap;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI into TO_PATH (through TO_PATH.part, renamed when complete) and reports it with the
 * P.FileDownloader.broadcast.* broadcasts AudioCacheService listens to. The CANCEL action is taken as it
 * arrives (onStartCommand), so it stops a download that is running or still queued.
 */
public class FileDownloader extends IntentService {

    public static final String ACTION_CANCEL = "com.dallarix.religi.pallapa.mp3.terlengkap.FileDownloader.action.CANCEL";
    public static final String BROADCAST_DOWNLOADING = "com.dallarix.religi.pallapa.mp3.terlengkap.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = "com.dallarix.religi.pallapa.mp3.terlengkap.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADED = "com.dallarix.religi.pallapa.mp3.terlengkap.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.dallarix.religi.pallapa.mp3.terlengkap.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.dallarix.religi.pallapa.mp3.terlengkap.FileDownloader.broadcast.ERROR";

    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;
    /**
     * When the length is unknown, progress is reported each time this many more bytes have
     * arrived.
     */
    private static final long PROGRESS_STEP_BYTES = 64 * 1024;

    // uri -> time of its latest cancel request; a download asked for at or before that time is cancelled
    private static final Map<String, Long> cancelled = new ConcurrentHashMap<>();

    /**
     * Extends IOException so it passes through download()'s throws clause and its finally block,
     * then is caught ahead of the general IOException handler.
     */
    private static class CancelledException extends IOException {
    }

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect without waiting behind the downloads already in the queue.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.FROM_URI");
            if (fromUri != null) {
                // A cancel without a timestamp counts as made now, so it cancels every request for
                // this uri made up to this moment.
                long timestamp = intent.getLongExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.TIMESTAMP", System.currentTimeMillis());
                Long previous = cancelled.get(fromUri);
                // Only the latest cancel time is kept: if 2000 is stored, a cancel stamped 1500
                // that arrives later leaves it at 2000.
                if (previous == null || previous < timestamp) {
                    cancelled.put(fromUri, timestamp);
                }
            }
        }
        // the CANCEL intent is still queued (as a no-op) so the service stops when its queue is done
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A request at 1000 is cancelled by a cancel at 1000 or later, while a request at 1001 made
     * after a cancel at 1000 proceeds; a request without TIMESTAMP reads as 0, so any cancel for
     * its uri stops it.
     */
    static boolean isCancelled(String fromUri, long requestedAt) {
        Long cancelledAt = cancelled.get(fromUri);
        return cancelledAt != null && cancelledAt >= requestedAt;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancels were already recorded in onStartCommand, so nothing is left to do here.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.TO_PATH");
        long requestedAt = intent.getLongExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.TIMESTAMP", 0);
        if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0) {
            broadcast(BROADCAST_ERROR, intent, "Nothing to download");
            return;
        }
        AudioCacheMap.setContext(this);
        // Checked before any network or file work, so a request cancelled while still queued ends
        // here.
        if (isCancelled(fromUri, requestedAt)) {
            broadcast(BROADCAST_CANCELLED, intent, null);
            return;
        }
        File target = new File(toPath);
        boolean overwrite = intent.getBooleanExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.OVERWRITE", false);
        // An existing non-empty target counts as already downloaded unless OVERWRITE is set; an
        // empty file is downloaded again.
        if (!overwrite && target.isFile() && target.length() > 0) {
            broadcast(BROADCAST_DOWNLOADED, intent, null);
            return;
        }
        broadcast(BROADCAST_DOWNLOADING, intent, null);
        // Bytes go to the .part file, so toPath only ever holds a complete download.
        File temp = new File(toPath + ".part");
        try {
            download(intent, fromUri, requestedAt, temp);
            // File.renameTo is not guaranteed to replace an existing file, so the old copy is
            // deleted first.
            if (target.exists() && !target.delete()) {
                throw new IOException("Unable to replace " + toPath);
            }
            if (!temp.renameTo(target)) {
                throw new IOException("Unable to write " + toPath);
            }
            broadcast(BROADCAST_DOWNLOADED, intent, null);
        } catch (CancelledException e) {
            temp.delete();
            broadcast(BROADCAST_CANCELLED, intent, null);
        } catch (InterruptedIOException e) {
            temp.delete();
            broadcast(isCancelled(fromUri, requestedAt) ? BROADCAST_CANCELLED : BROADCAST_ERROR, intent, e.toString());
        } catch (IOException | RuntimeException e) {
            temp.delete();
            broadcast(BROADCAST_ERROR, intent, e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    private void download(Intent intent, String fromUri, long requestedAt, File temp) throws IOException {
        URLConnection connection = new URL(fromUri).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        String accept = intent.getStringExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.ACCEPT_HEADER");
        if (accept != null && accept.length() > 0) {
            connection.setRequestProperty("Accept", accept);
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            // Only HTTP connections get a status check; codes below 400 pass, and other URL
            // schemes go straight to reading.
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;
                http.setRequestMethod("GET");
                int code = http.getResponseCode();
                if (code >= 400) {
                    throw new IOException("HTTP " + code + " " + (http.getResponseMessage() != null ? http.getResponseMessage() : "") + ": " + fromUri);
                }
            }
            String mimeType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.UNACCEPTABLE_MIME_TYPES");
            if (mimeType != null && unacceptable != null) {
                // Parameters and case are dropped before comparing, e.g. "Audio/MPEG; charset=x"
                // becomes "audio/mpeg".
                String mime = mimeType.split(";")[0].trim().toLowerCase(Locale.US);
                for (String type : unacceptable) {
                    if (type != null && mime.equals(type.trim().toLowerCase(Locale.US))) {
                        throw new IOException("Unacceptable MIME type " + mime + ": " + fromUri);
                    }
                }
            }
            // A total of 0 means the length is unknown; a missing, negative or unparsable
            // Content-Length gives 0.
            long total = 0;
            String length = connection.getHeaderField("Content-Length");
            if (length != null) {
                try {
                    total = Math.max(0, Long.parseLong(length.trim()));
                } catch (NumberFormatException e) {
                    total = 0;
                }
            }
            // The mkdirs result is ignored, because a missing directory shows up as an exception
            // from FileOutputStream.
            File parent = temp.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            in = connection.getInputStream();
            out = new FileOutputStream(temp);
            byte[] buffer = new byte[8192];
            long done = 0;
            long reported = -1;
            int count;
            while ((count = in.read(buffer)) != -1) {
                // Checked after each read and before writing, so at most one buffer is read after
                // a cancel or a thread interrupt.
                if (isCancelled(fromUri, requestedAt) || Thread.currentThread().isInterrupted()) {
                    throw new CancelledException();
                }
                out.write(buffer, 0, count);
                done += count;
                // With a known total the report follows the whole percent: for total 1,000,000,
                // the first 8192-byte chunk is always reported, and at done 16384 the value 1
                // differs from 0, so it is reported as well. Without a total, a report is sent
                // once 65536 bytes have arrived since the last one.
                boolean step = (total > 0) ? (done * 100 / total != reported * 100 / total) : (done - reported >= PROGRESS_STEP_BYTES);
                if (reported < 0 || step) {
                    reported = done;
                    broadcastProgress(intent, done, total);
                }
            }
            out.flush();
            // A final report carries the exact byte count when the last chunk did not cross a
            // step; an empty body still reports 0 here.
            if (reported != done) {
                broadcastProgress(intent, done, total);
            }
        } finally {
            // The output is closed here, before onHandleIntent renames the file; errors while
            // closing are ignored.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // nothing more to write
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing more to read
                }
            }
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
        // A cancel that arrives after the last read still discards the download, because the
        // thrown exception makes onHandleIntent delete the .part file.
        if (isCancelled(fromUri, requestedAt)) {
            throw new CancelledException();
        }
    }

    /**
     * TOTAL_BYTES is 0 when the length is unknown, so receivers cannot turn the report into a
     * percentage.
     */
    private void broadcastProgress(Intent request, long done, long total) {
        Intent progress = newBroadcast(BROADCAST_PROGRESS, request);
        progress.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.PROGRESS_BYTES", done);
        progress.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.TOTAL_BYTES", total);
        progress.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.TO_PATH", request.getStringExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.TO_PATH"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
    }

    private void broadcast(String action, Intent request, String errorMessage) {
        Intent broadcast = newBroadcast(action, request);
        // TO_PATH is added only to DOWNLOADING and DOWNLOADED (progress adds it on its own); the
        // AUTOPLAY flag and intent are forwarded only with DOWNLOADED, including when the file
        // already existed.
        if (BROADCAST_DOWNLOADING.equals(action) || BROADCAST_DOWNLOADED.equals(action)) {
            broadcast.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.TO_PATH", request.getStringExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.TO_PATH"));
        }
        if (BROADCAST_DOWNLOADED.equals(action)) {
            broadcast.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.AUTOPLAY", request.getBooleanExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.AUTOPLAY", false));
            PendingIntent autoplayIntent = request.getParcelableExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
                broadcast.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
        }
        if (errorMessage != null) {
            broadcast.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.ERROR_MESSAGE", errorMessage);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Each broadcast, progress included, starts from this one, so FROM_URI and
     * AUDIO_CACHE_FILENAME are always copied from the request, as null if it had none.
     */
    private static Intent newBroadcast(String action, Intent request) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.FROM_URI", request.getStringExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.FROM_URI"));
        broadcast.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.AUDIO_CACHE_FILENAME", request.getStringExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.AUDIO_CACHE_FILENAME"));
        return broadcast;
    }
}
