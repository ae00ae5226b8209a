/*
 * Checks the track-info dialog of the audio screens for asset, URL and live-stream tracks, plus
 * the paths where the info cannot be fetched. Each test can swap the bundled playlist for a saved
 * one-track playlist, then long-presses a row and picks the track-info entry. It waits for a
 * dialog that has a title view and reads each field, with a hidden view read as null. Tag values
 * come from Robolectric's metadata shadow, keyed by data source. Live-stream status comes from a
 * local HTTP server whose request count is also checked. Servers and data-source state are torn
 * down after each test.
 */
package com.dallarix.religi.pallapa.mp3.terlengkap;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

/** Track info (context menu group 6): asset tags, a live stream's server status, and the error paths. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private final Host host = new Host();
    private final List<HttpServer> servers = new ArrayList<>();

    @After
    public void stopServers() {
        // Undoes the descriptor transform set by a test, so later tests key data sources normally.
        // Each server is then stopped with no delay.
        DataSource.reset();
        for (HttpServer server : servers) {
            server.stop(0);
        }
    }

    @Test
    public void assetTrackShowsItsTagsAndHidesEmptyRows() {
        // Robolectric keys a descriptor's data source by its toString(): give every asset one key
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_YEAR, "2008");
        Activity activity = open(Audio377234.class);
        contextMenu(activity, 0, R.string.audio_context_menu_track_info);
        Dialog dialog = infoDialog();
        assertEquals("Track 1", text(dialog, R.id.title_text));
        assertEquals("The Artist", text(dialog, R.id.artist_text));
        assertEquals("2008", text(dialog, R.id.year_text));
        assertEquals("First track", text(dialog, R.id.description_text));
        // Album has no tag, so both its text and its heading must be hidden. The status row is
        // hidden because this is not a live stream.
        assertNull(text(dialog, R.id.album_text));
        assertNull(text(dialog, R.id.album_heading));
        assertNull(text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void urlTrackShowsItsTags() throws IOException {
        String url = "http://127.0.0.1:9/track.mp3"; // Robolectric reads no audio: the tags are the shadow's
        // URL tracks are keyed by the URL string itself, so only the album tag exists and the
        // artist row stays hidden.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        savePlaylist(url, "URL");
        Activity activity = open(Audio377234.class);
        contextMenu(activity, 0, R.string.audio_context_menu_track_info);
        Dialog dialog = infoDialog();
        assertEquals("The Album", text(dialog, R.id.album_text));
        assertNull(text(dialog, R.id.artist_text));
    }

    @Test
    public void liveStreamShowsItsServerStatus() throws IOException {
        // The dialog turns this body into the text asserted below. 5 is shown as listeners, 4 as
        // unique, 12 as peak, 100 as max and 128 as bitrate. "Artist - Song" is appended to the
        // title after a blank line.
        String url = server("<html><body>5,1,12,100,4,128,Artist - Song</body></html>", new AtomicInteger());
        savePlaylist(url, "LIVE_STREAM");
        Activity activity = open(Audio377234.class);
        contextMenu(activity, 0, R.string.audio_context_menu_track_info);
        Dialog dialog = infoDialog();
        assertEquals("Radio\n\nArtist - Song", text(dialog, R.id.title_text));
        assertEquals("Status: online\nListeners: 5 (4 unique)\nPeak listeners: 12\nMax listeners: 100\n"
                + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
        assertNull(text(dialog, R.id.artist_text));
    }

    @Test
    public void badStatusPageShowsInfoWithoutStatusAndIsNotAskedAgain() throws IOException {
        AtomicInteger requests = new AtomicInteger();
        String url = server("<html><body>Welcome to my radio</body></html>", requests);
        savePlaylist(url, "LIVE_STREAM");
        Activity activity = open(Audio377234.class);
        // Opening the info twice checks both that each dialog looks the same and that the second
        // one makes no new request.
        for (int i = 0; i < 2; i++) {
            contextMenu(activity, 0, R.string.audio_context_menu_track_info);
            Dialog dialog = infoDialog();
            assertEquals("Radio", text(dialog, R.id.title_text));
            assertEquals("About the radio", text(dialog, R.id.description_text));
            assertNull(text(dialog, R.id.shoutcast_text));
            ok(dialog);
        }
        // Exactly one request over both openings: the page that could not be read is not fetched
        // again.
        assertEquals("the bad URL is remembered", 1, requests.get());
    }

    @Test
    public void assetThatCannotBeOpenedShowsInfoWithoutTags() throws IOException {
        // The saved playlist names an asset that does not exist, so the tags cannot be read but
        // the playlist's title and description still show.
        savePlaylist("missing.mp3", "ASSET");
        Activity activity = open(Audio377234.class);
        contextMenu(activity, 0, R.string.audio_context_menu_track_info);
        Dialog dialog = infoDialog();
        assertEquals("Radio", text(dialog, R.id.title_text));
        assertEquals("About the radio", text(dialog, R.id.description_text));
        assertNull(text(dialog, R.id.artist_text));
        assertNull(text(dialog, R.id.year_text));
        assertNull("the toast is only for a missing item", ShadowToast.getTextOfLatestToast());
        ok(dialog);

        // The progress dialog prepared with no item pending (as when it is restored after the task ended): the toast
        activity.showDialog(3);
        host.run();
        assertEquals("Unable to get track info.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void screenRecreatedWhileItsPlaylistLoadsShowsTheInfoItWasGetting() {
        // The same check runs on four screens. The screen's simple name is the assertion message,
        // so a failure names which one broke.
        for (Class<? extends Activity> screen : Arrays.asList(Audio377234.class, Audio377243.class, Audio377250.class,
                Audio377252.class)) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
            host.run();
            contextMenu(controller.get(), 0, R.string.audio_context_menu_track_info);
            // rotated while the progress dialog shows: the new screen asks its manager for the list again, and the
            // framework restores the dialog (Robolectric keeps no managed dialogs: shown as the restore does)
            controller.recreate().get().showDialog(3);
            Dialog dialog = infoDialog();
            assertEquals(screen.getSimpleName(), "Track 1", text(dialog, R.id.title_text));
            ok(dialog);
        }
    }

    //region Helpers
    private <T extends Activity> T open(Class<T> screen) {
        T activity = Robolectric.buildActivity(screen).setup().get();
        host.run();
        return activity;
    }

    /** A status server on 127.0.0.1 answering every path with body; returns a stream URL on it. */
    private String server(String body, AtomicInteger requests) throws IOException {
        // Port 0 lets the system pick a free port. The "/" context matches every path, so the
        // /live URL returned below is also counted.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The exact body length is sent as the content length before the body is written.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // Kept so stopServers can shut it down after the test.
        servers.add(server);
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
    }

    /** Saves 377234's playlist as the app does (fresh for a day), so the screen loads it instead of expanding. */
    static void savePlaylist(String file, String type) throws IOException {
        // A one-track playlist with title "Radio", description "About the radio" and the given
        // file and type. Saved under the name the screen looks for, it replaces the tracks the
        // screen would otherwise show.
        Playlist playlist = new Playlist.PlaylistExpander("Audio377234/playlist_4", "Audio377234/playlist_4")
                .addTracks(new String[]{file}, new String[]{"Radio"}, new String[]{"About the radio"},
                        new String[]{type}).build();
        new Playlist.PlaylistLoader(playlist).save(org.robolectric.RuntimeEnvironment.getApplication(),
                "Audio377234_playlist.json");
    }

    /** Long-presses a row and picks the context-menu entry with that title, as the window does. */
    static void contextMenu(Activity activity, int row, int title) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so the row
        // must be on screen.
        list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Entries are matched by their displayed title, so the string resource passed in must
            // be the menu text exactly.
            if (activity.getString(title).equals(item.getTitle().toString())) {
                activity.onContextItemSelected(item);
                return;
            }
        }
        fail("no context-menu entry " + activity.getString(title));
    }

    private Dialog infoDialog() {
        // Requiring the title_text view means a showing dialog without that view is not taken for
        // the info dialog.
        host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    private void ok(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
    }

    /** The text of a visible view, null when it is hidden. */
    private static String text(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        // INVISIBLE and GONE both read as null. A visible view that is not a TextView, such as a
        // heading, reads as "".
        return view.getVisibility() != View.VISIBLE ? null
                : view instanceof TextView ? ((TextView) view).getText().toString() : "";
    }
    //endregion
}
