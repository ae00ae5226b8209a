/*
 * Tests Playlist on its own: moving through tracks under each repeat mode and with shuffle, the
 * three ways two lists compare, and PlaylistExpander turning PLAYLIST entries into tracks. The
 * expansion test serves .pls and .m3u bodies from an in-process HTTP server on loopback, and a
 * bundled asset list fills in the rest. It also checks that an unreadable playlist makes build()
 * return null.
 */
package com.dallarix.religi.pallapa.mp3.terlengkap;


import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import static com.dallarix.religi.pallapa.mp3.terlengkap.Playlist.AdvanceReason.COMPLETED;
import static com.dallarix.religi.pallapa.mp3.terlengkap.Playlist.AdvanceReason.MANUAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Playlist rules: navigation under the repeat modes and shuffle, identity, expansion and saving. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Uses each uri as its own title, passes no descriptions and marks every track ASSET. The ids
     * of the lists built here differ only in the first constructor argument.
     */
    private static Playlist list(String id, Playlist.PlaylistRepeatMode repeat, String... uris) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "Audio377252/playlist_7");
        expander.repeatMode = repeat;
        String[] types = new String[uris.length];
        java.util.Arrays.fill(types, "ASSET");
        return expander.addTracks(uris, uris, null, types).build();
    }

    @Test
    public void nextAndPreviousFollowRepeatMode() {
        Playlist p = list("a", Playlist.PlaylistRepeatMode.OFF, "1.mp3", "2.mp3", "3.mp3");
        // Trace under OFF: -1, MANUAL to 0, previous stays 0, COMPLETED to 1, MANUAL to 2,
        // COMPLETED past the end to -1.
        assertEquals("a new list has no current track", -1, p.getCurrentIndex());
        p.moveToNext(MANUAL);
        p.previous();
        assertEquals("previous at the first track stays", 0, p.getCurrentIndex());
        p.moveToNext(COMPLETED);
        p.moveToNext(MANUAL);
        assertEquals(2, p.getCurrentIndex());
        p.moveToNext(COMPLETED);
        assertEquals("OFF: nothing after the last track", -1, p.getCurrentIndex());

        p.repeatMode = Playlist.PlaylistRepeatMode.ONE_TRACK;
        p.setCurrentIndex(1);
        // Under ONE_TRACK a COMPLETED advance stays on 1, but two MANUAL advances go 1 to 2 to -1.
        p.moveToNext(COMPLETED);
        assertEquals("ONE_TRACK repeats a finished track", 1, p.getCurrentIndex());
        p.moveToNext(MANUAL);
        p.moveToNext(MANUAL);
        assertEquals("ONE_TRACK: the user's next still ends the list", -1, p.getCurrentIndex());

        p.repeatMode = Playlist.PlaylistRepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        // Under ALL_TRACKS, COMPLETED at index 2 wraps to 0, and previous at 0 wraps back to 2.
        p.moveToNext(COMPLETED);
        assertEquals("ALL_TRACKS wraps to the first", 0, p.getCurrentIndex());
        p.previous();
        assertEquals("ALL_TRACKS wraps back to the last", 2, p.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsItemsAndWalksTheNewOrder() {
        String[] uris = {"1.mp3", "2.mp3", "3.mp3", "4.mp3", "5.mp3", "6.mp3"};
        Playlist p = list("a", Playlist.PlaylistRepeatMode.OFF, uris);
        p.shuffleMode = Playlist.PlaylistShuffleMode.SHUFFLE;
        p.shuffle();
        List<String> walked = new ArrayList<>();
        // Starts from -1 and advances with COMPLETED until the index drops back to -1, which
        // repeat mode OFF makes happen after the last track.
        for (p.moveToNext(COMPLETED); p.getCurrentIndex() >= 0; p.moveToNext(COMPLETED)) {
            walked.add(p.getCurrentItem().uri);
        }
        // Equal sets together with a size of 6 mean each uri was walked exactly once.
        assertEquals("every track once, then the end", new HashSet<>(java.util.Arrays.asList(uris)), new HashSet<>(walked));
        assertEquals(uris.length, walked.size());
    }

    @Test
    public void identityAndOrder() {
        Playlist p = list("Audio377252/playlist_7", Playlist.PlaylistRepeatMode.OFF, "1.mp3", "2.mp3");
        Playlist copy = list("Audio377252/playlist_7", Playlist.PlaylistRepeatMode.OFF, "1.mp3", "2.mp3");
        Playlist reversed = list("Audio377252/playlist_7", Playlist.PlaylistRepeatMode.OFF, "2.mp3", "1.mp3");
        Playlist other = list("Audio377234/playlist_4", Playlist.PlaylistRepeatMode.OFF, "1.mp3", "2.mp3");
        // isSamePlaylist follows the id: the same id with the same tracks is true, a different id
        // is false, and null is false.
        assertTrue(p.isSamePlaylist(copy));
        assertFalse(p.isSamePlaylist(other));
        assertFalse(p.isSamePlaylist(null));
        assertTrue(p.matches(p));
        assertFalse("matches is the same instance, not the same id", p.matches(copy));
        // hasSameOrder compares the track sequence, so the reversed copy fails.
        assertTrue(p.hasSameOrder(copy));
        assertFalse(p.hasSameOrder(reversed));
    }

    @Test
    public void expanderReplacesPlaylistEntriesFromAssetsAndHttp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back to build base.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        serve(server, "/radio.pls", "[playlist]\nFile1=" + base + "/live\nTitle1=Radio\nFile2=" + base + "/a/song.mp3\n"
                + "NumberOfEntries=2\n");
        serve(server, "/list.m3u", "#EXTM3U\n#EXTINF:10,Relative\nsong2.mp3\n");
        server.start();
        try {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("keep-id", "Audio377252/playlist_7");
            // Count: 1 asset track, 2 from the bundled audio_playlist.m3u (items 1 and 2), 2 from
            // radio.pls (items 3 and 4) and 1 from list.m3u (item 5) make 6. The given id survives
            // expansion.
            Playlist p = expander.addTracks(
                    new String[]{"audio_track_1.mp3", "audio_playlist.m3u", base + "/radio.pls", base + "/list.m3u"},
                    new String[]{"Track 1", "Asset list", "Radio list", "M3U"}, null,
                    new String[]{"ASSET", "PLAYLIST", "PLAYLIST", "PLAYLIST"}).build();
            assertEquals("keep-id", p.id);
            assertEquals(6, p.size());
            assertEquals(AudioItem.TrackType.ASSET, p.getItem(0).type);
            assertEquals(AudioItem.TrackType.LIVE_STREAM, p.getItem(1).type);
            assertEquals("http://media.example.com/audio/track3.mp3", p.getItem(2).uri);
            assertEquals(AudioItem.TrackType.URL, p.getItem(2).type);
            assertEquals(AudioItem.TrackType.LIVE_STREAM, p.getItem(3).type);
            // Item 3 takes the Title1 from the .pls file.
            assertEquals("Radio", p.getItem(3).title);
            assertEquals(AudioItem.TrackType.URL, p.getItem(4).type);
            // The relative entry song2.mp3 resolves against the m3u's own URL, base + "/list.m3u",
            // to give base + "/song2.mp3".
            assertEquals(base + "/song2.mp3", p.getItem(5).uri);
            assertEquals(AudioItem.TrackType.URL, p.getItem(5).type);

            Playlist.PlaylistExpander missing = new Playlist.PlaylistExpander("x", "x");
            // Nothing serves /gone.m3u, so that PLAYLIST entry cannot be read even though the
            // asset before it is valid.
            missing.addTracks(new String[]{"audio_track_1.mp3", base + "/gone.m3u"}, null, null,
                    new String[]{"ASSET", "PLAYLIST"});
            assertNull("a playlist file that can't be read fails the expansion", missing.build());
        } finally {
            server.stop(0);
        }
    }

    /**
     * HttpServer contexts match by path prefix, so the exact-path check answers 404 with no body
     * (length -1) for any longer path. The matching path gets the body as UTF-8 with its exact
     * length.
     */
    private static void serve(HttpServer server, String path, String body) {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            if (!exchange.getRequestURI().getPath().equals(path)) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, bytes.length);
                exchange.getResponseBody().write(bytes);
            }
            exchange.close();
        });
    }
}
