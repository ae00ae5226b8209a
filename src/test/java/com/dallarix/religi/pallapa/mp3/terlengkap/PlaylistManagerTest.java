/*
 * Drives Audio377252_PlaylistManager through its EXPAND and LOAD intents and records every local
 * broadcast it sends back. Each test builds a skeleton playlist, sends EXPAND so the file-backed
 * track arrays fill it in and save it, then sends LOAD with a maximum age and checks which
 * broadcast and STATUS extra come back. The received list is cleared before each intent, so its
 * positions show the broadcasts of that one request in order.
 */
package com.dallarix.religi.pallapa.mp3.terlengkap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/** Audio377252_PlaylistManager run through its intents the way its screen sends them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Both the action names and the broadcast names start with this; the extras use the different
     * EXTRA prefix below.
     */
    private static final String PREFIX = "com.dallarix.religi.pallapa.mp3.terlengkap.Audio377252.PlaylistManager.";
    private static final String EXTRA = "com.dallarix.religi.pallapa.mp3.terlengkap.PlaylistManager.extra.";
    /**
     * Created in the app's files directory, which the tests check for directly.
     */
    private static final String FILE = "Audio377252_playlist.json";

    /**
     * JUnit makes a new instance for each test, and field initializers run in textual order. So
     * Host clears the LocalBroadcastManager singleton before the initializer block below registers
     * on a fresh one.
     */
    private final Host host = new Host();
    private final List<Intent> received = new ArrayList<>();

    {
        IntentFilter filter = new IntentFilter();
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + b);
        }
        // An intent matches a filter only if the filter lists every category the intent carries,
        // so broadcasts that carry DEFAULT still get through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /** The screen's _expandPlaylist: a skeleton list as current, then EXPAND with its arrays. */
    private void expand(int filesRes) {
        received.clear();
        // Only name, repeat mode and owner are set, so the current playlist holds no tracks until
        // EXPAND fills it.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app);
        expander.name = "Audio377252/playlist_7";
        expander.repeatMode = Playlist.PlaylistRepeatMode.ALL_TRACKS;
        expander.ownerClassName = Audio377252.class.getName();
        // Set before EXPAND is sent, because the service expands whatever playlist is current.
        Audio377252_PlaylistManager.setCurrentPlaylist(expander.build());
        Intent intent = new Intent(PREFIX + "action.EXPAND", null, host.app, Audio377252_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", filesRes)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio377252_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio377252_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio377252_track_types)
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        // host.run then hands this started intent to the service and idles its worker looper until
        // nothing is pending.
        host.app.startService(intent);
        host.run();
    }

    /** The screen's LOAD; returns the broadcast it gets back. */
    private Intent load(long maxAge) {
        received.clear();
        host.app.startService(new Intent(PREFIX + "action.LOAD", null, host.app, Audio377252_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
        host.run();
        // Each LOAD is expected to answer with exactly one broadcast, loaded or not.
        assertEquals(1, received.size());
        return received.get(0);
    }

    private static String name(Intent broadcast) {
        // Strips PREFIX, e.g. PREFIX + "broadcast.ERROR" gives "broadcast.ERROR".
        return broadcast.getAction().substring(PREFIX.length());
    }

    @Test
    public void expandSavesAndLaterLoadsTheSameList() throws Exception {
        // No file has been written yet, so the answer is NOT_FOUND rather than STALE.
        Intent missing = load(60000);
        assertEquals("broadcast.PLAYLIST_NOT_LOADED", name(missing));
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

        expand(R.array.Audio377252_track_files);
        // Expansion is broadcast first and the save second, because SAVE_AFTER_EXPANDING is set.
        assertEquals("broadcast.PLAYLIST_EXPANDED", name(received.get(0)));
        assertEquals("broadcast.PLAYLIST_SAVED", name(received.get(1)));
        Playlist expanded = Audio377252_PlaylistManager.getCurrentPlaylist();
        assertEquals("Audio377252/playlist_7", expanded.id);
        assertEquals("two assets and the playlist file's two tracks", 4, expanded.size());
        assertEquals(AudioItem.TrackType.LIVE_STREAM, expanded.getItem(2).type);
        assertTrue(new File(host.app.getFilesDir(), FILE).exists());
        assertEquals(PlaylistStatus.SAVED, Audio377252_PlaylistManager.readStatus(host.app));

        // A 60 s maximum age accepts the file just written.
        Intent loaded = load(60000);
        assertEquals("broadcast.PLAYLIST_LOADED", name(loaded));
        assertEquals(expanded.id, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist read = Audio377252_PlaylistManager.getCurrentPlaylist();
        // Loading reads a new Playlist object from the file, which matches the expanded one in
        // order and repeat mode.
        assertNotSame(expanded, read);
        assertTrue(read.hasSameOrder(expanded));
        assertEquals(Playlist.PlaylistRepeatMode.ALL_TRACKS, read.repeatMode);

        // Waits past the 1 ms maximum age used next, so the same file counts as STALE.
        Thread.sleep(5);
        Intent stale = load(1);
        assertEquals("broadcast.PLAYLIST_NOT_LOADED", name(stale));
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandingAnUnreadablePlaylistFileIsAnError() {
        // the class-name array puts "…Audio377247" where the types say PLAYLIST: no such asset
        expand(R.array.activity_000_classes);
        // Only the ERROR broadcast arrives, with neither EXPANDED nor SAVED.
        assertEquals(1, received.size());
        assertEquals("broadcast.ERROR", name(received.get(0)));
        assertEquals("ERROR_EXPANDING", received.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("Audio377252/playlist_7", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        // A failed expansion writes no playlist file.
        assertFalse(new File(host.app.getFilesDir(), FILE).exists());
    }
}
