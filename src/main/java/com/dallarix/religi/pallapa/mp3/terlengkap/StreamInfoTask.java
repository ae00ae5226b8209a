package com.dallarix.religi.pallapa.mp3.terlengkap;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file (http/https URL) or a local file (path or file:// URI) and hands them to
 * the callback on the main thread: null when there are none or the track can't be read.
 */
public class StreamInfoTask extends InfoLoadTask<String, TrackInfo> {

    private final TrackInfoCallback callback;

    public StreamInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        final String uri = ((params != null) && (params.length > 0)) ? params[0] : null;
        if ((uri == null) || (uri.length() == 0)) {
            return null;
        }
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            final String lower = uri.toLowerCase(java.util.Locale.US);
            if (lower.startsWith("http://") || lower.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else if (lower.startsWith("file:")) {
                retriever.setDataSource(Uri.parse(uri).getPath());
            } else {
                retriever.setDataSource(uri);
            }
            return TrackInfo.read(retriever);
        } catch (final RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                retriever.release();
            } catch (final Exception ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        if (callback != null) {
            callback.onTrackInfoLoaded(info);
        }
    }
}
