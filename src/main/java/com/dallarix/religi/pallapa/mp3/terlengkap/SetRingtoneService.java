/*
 * Each request runs on the IntentService worker thread. onHandleIntent reads three extras and
 * hands them to setSound, which picks the public folder from the type and names the target with
 * fileNameOf. setSound then removes any MediaStore row for that path, has copy stream the source
 * opened by open into the file, and inserts a fresh row. A false result, IOException or
 * RuntimeException anywhere on this path selects the error broadcast instead of escaping the
 * service.
 */
package com.dallarix.religi.pallapa.mp3.terlengkap;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies it (asset, file or URL) into the
 * public Ringtones, Notifications or Alarms folder, adds the copy to the MediaStore with the matching flag and
 * sets it with RingtoneManager.setActualDefaultRingtoneUri. Broadcasts SetRingtoneService.RINGTONE_SET locally on
 * success and SetRingtoneService.ERROR on any failure.
 */
public class SetRingtoneService extends IntentService {

    private static final String TAG = "SetRingtoneService";
    /**
     * Applied to both the connect and the read timeout of HTTP sources, so each phase may take up
     * to 10 seconds.
     */
    private static final int TIMEOUT_MS = 10000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stays false unless setSound returns true, so a null intent, missing extras or a caught
        // exception all lead to the ERROR action.
        boolean done = false;
        try {
            done = (intent != null) && setSound(
                    intent.getParcelableExtra("com.dallarix.religi.pallapa.mp3.terlengkap.SetRingtoneService.AUDIO_ITEM"),
                    intent.getStringExtra("com.dallarix.religi.pallapa.mp3.terlengkap.SetRingtoneService.AUDIO_FOLDER"),
                    intent.getIntExtra("com.dallarix.religi.pallapa.mp3.terlengkap.SetRingtoneService.RINGTONE_TYPE", -1));
        } catch (final IOException | RuntimeException e) {
            Log.w(TAG, "Could not set the sound", e);
        }
        final Intent broadcast = new Intent(done
                ? "com.dallarix.religi.pallapa.mp3.terlengkap.SetRingtoneService.RINGTONE_SET"
                : "com.dallarix.religi.pallapa.mp3.terlengkap.SetRingtoneService.ERROR");
        // An intent filter matches only if it lists every category of the intent, so local
        // receivers must declare CATEGORY_DEFAULT.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        // An item with no usable uri, or one typed as a live stream, yields false before any
        // folder, file or MediaStore work.
        if ((item == null) || (item.uri == null) || (item.uri.length() == 0)
                || ((item.type != null) && item.type.isLiveStream())) {
            return false;
        }
        final String directory;
        // Only the three RingtoneManager constants pass; any other value, including the -1 default
        // for a missing extra, returns false.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                return false;
        }

        //region Copy the track
        final File dir = Environment.getExternalStoragePublicDirectory(directory);
        // mkdirs is only tried when the folder is absent; if it cannot be created, the IOException
        // ends in the ERROR broadcast.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        final File file = new File(dir, fileNameOf(item));
        final String path = file.getAbsolutePath();
        // Drop an older row for the same file first: deleting a row may delete its file too
        final ContentResolver resolver = getContentResolver();
        // The same content URI, chosen from the path, serves both the delete below and the later
        // insert, so both act on the same table.
        final Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        copy(item, folder, file);
        //endregion

        //region Add it to the MediaStore
        final String title = ((item.title != null) && (item.title.length() > 0)) ? item.title : file.getName();
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        // Read after the copy has finished, so the size is the number of bytes actually written.
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        if ((item.artist != null) && (item.artist.length() > 0)) {
            values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        }
        // The switch above admits only one type, so exactly one of these three flags is true.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        final Uri newUri = resolver.insert(contentUri, values);
        // On a refused insert the copied file stays in the folder, and the default sound is left
        // unchanged.
        if (newUri == null) {
            Log.w(TAG, "MediaStore refused " + path);
            return false;
        }
        //endregion

        //region Make it the default
        RingtoneManager.setActualDefaultRingtoneUri(this, type, newUri);
        //endregion
        return true;
    }

    private void copy(AudioItem item, String folder, File target) throws IOException {
        final InputStream in = open(item, folder);
        // Becomes true only after the loop and out.close both succeed; otherwise the finally block
        // deletes the partial target. The input is closed even if opening the output throws.
        boolean copied = false;
        try {
            final OutputStream out = new FileOutputStream(target);
            try {
                final byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
            copied = true;
        } finally {
            in.close();
            if (!copied) {
                target.delete();
            }
        }
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        final String uri = item.uri;
        if (item.isAsset()) {
            // With folder "audio" and uri "a.mp3" the asset path is "audio/a.mp3"; a null or empty
            // folder uses the uri alone.
            final String path = ((folder != null) && !"".equals(folder)) ? (folder + "/" + uri) : uri;
            return getAssets().open(path);
        }
        final String lower = uri.toLowerCase(Locale.US);
        if (lower.startsWith("http://") || lower.startsWith("https://")) {
            final HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any code other than 200, such as 404 or 206, disconnects and throws.
            final int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + code + " for " + uri);
            }
            return connection.getInputStream();
        }
        if (lower.startsWith("file:")) {
            return new FileInputStream(Uri.parse(uri).getPath());
        }
        // Anything that is neither an asset, an HTTP URL nor a file: URI is opened as a plain
        // filesystem path.
        return new FileInputStream(uri);
    }

    /** The last segment of the track's uri, made safe for a file name, with an extension. */
    private static String fileNameOf(AudioItem item) {
        String name = item.uri;
        final int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        // When there is no slash, lastIndexOf gives -1 and the +1 keeps the whole string.
        name = name.substring(name.lastIndexOf('/') + 1);
        try {
            name = Uri.decode(name);
        } catch (final RuntimeException ignored) {
        }
        // Path separators, characters not allowed in file names and control characters become '_',
        // e.g. "x<y>.mp3" becomes "x_y_.mp3".
        name = name.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_").trim();
        // Empty or hidden names get a prefix: "" becomes "track" and ".mp3" becomes "track.mp3".
        if ((name.length() == 0) || name.startsWith(".")) {
            name = "track" + name;
        }
        // A result of 0 or less means there is no dot, or only a leading one, so "song" becomes
        // "song.mp3" while "song.ogg" is kept.
        if (name.lastIndexOf('.') <= 0) {
            name = name + ".mp3";
        }
        return name;
    }
}
