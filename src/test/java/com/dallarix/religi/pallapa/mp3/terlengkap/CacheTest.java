/*
 * Checks AudioCacheService's downloads, deletes and cancels through Audio377234's track context
 * menu, with an in-process HTTP server supplying the files, and checks AudioCacheMap's eviction on
 * its own. start() saves a playlist whose single entry is the server's .m3u, so the screen shows
 * its three tracks as rows. menu() rebuilds a row's context menu as a long press would and indexes
 * it by group id; select() hands one entry to the screen. Tests then wait on the cache service's
 * state and the files it writes, and one test ends screen and services and starts again with a new
 * Host to see the cache map saved on destroy read back.
 */
package com.dallarix.religi.pallapa.mp3.terlengkap;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The offline cache driven from Audio377234's track context menu, against tracks a server on 127.0.0.1
 * serves: the screen loads a saved playlist that lists song.mp3 (served whole), slow.mp3 (trickled) and gone.mp3 (404).
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    /**
     * 3000 bytes, each set to 7 in setUp, so a downloaded file can be compared byte for byte.
     */
    private static final byte[] SONG = new byte[3000];
    private final Context app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String base;
    /**
     * Counts the 1 KiB chunks the slow handler has written; the cancel test checks it stayed under
     * 400.
     */
    private final AtomicInteger slowChunks = new AtomicInteger();

    @Before
    public void setUp() throws IOException {
        Arrays.fill(SONG, (byte) 7);
        // Port 0 lets the system pick a free port, which base reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread pool lets the trickling response run without holding up the other paths.
        server.setExecutor(Executors.newCachedThreadPool());
        // The .m3u lists relative names; tests address each track as base plus its name.
        server.createContext("/list.m3u", ex -> reply(ex, 200, "song.mp3\nslow.mp3\ngone.mp3\n".getBytes()));
        server.createContext("/song.mp3", ex -> reply(ex, 200, SONG));
        server.createContext("/gone.mp3", ex -> reply(ex, 404, "gone".getBytes()));
        server.createContext("/slow.mp3", ex -> {
            ex.getResponseHeaders().add("Content-Type", "audio/mpeg");
            ex.sendResponseHeaders(200, 1000000);
            try (OutputStream out = ex.getResponseBody()) {
                // 400 writes of 1024 bytes, 25 ms apart, take at least 10 s, long enough for the
                // test to cancel while the download runs.
                for (int i = 0; i < 400; i++, slowChunks.incrementAndGet()) {
                    out.write(new byte[1024]);
                    out.flush();
                    Thread.sleep(25);
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
        // Only a 200 reply is labelled audio; the 404 body is plain text.
        ex.getResponseHeaders().add("Content-Type", code == 200 ? "audio/mpeg" : "text/plain");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Saves the screen's playlist as expanded from the server's .m3u, then starts the screen, which loads it. */
    private ActivityController<Audio377234> start(Host host, boolean savePlaylist) {
        // The restart test passes false: the playlist file saved by the first start is still
        // there.
        if (savePlaylist) {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio377234/playlist_4", "Audio377234/playlist_4");
            expander.ownerClassName = Audio377234.class.getName();
            // A single PLAYLIST entry pointing at the .m3u; the screen should end with one row per
            // line of the file.
            Audio377234_PlaylistManager.setCurrentPlaylist(expander.addTracks(new String[]{base + "list.m3u"},
                    new String[]{"Served"}, new String[]{""}, new String[]{"PLAYLIST"}).build());
            app.startService(new Intent(Audio377234_PlaylistManager.ACTION_SAVE, null, app, Audio377234_PlaylistManager.class)
                    .putExtra(Audio377234_PlaylistManager.EXTRA_FILENAME, "Audio377234_playlist.json"));
            host.run();
        }
        ActivityController<Audio377234> controller = Robolectric.buildActivity(Audio377234.class).setup();
        host.run();
        // Three rows confirm the .m3u was fetched and expanded before tests use row positions 0 to
        // 2.
        assertEquals(3, list(controller.get()).getAdapter().getItemCount());
        return controller;
    }

    private static RecyclerView list(Audio377234 activity) {
        return activity.findViewById(R.id.recycler);
    }

    /** The row's context menu as the framework builds it on a long press: group id → entry. */
    private static Map<Integer, MenuItem> menu(Audio377234 activity, int position) {
        RecyclerView list = list(activity);
        // Measuring and laying out at the current size makes the RecyclerView bind its rows, so
        // the view holder for the position exists.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        // createContextMenu fills a ContextMenuBuilder as the framework does on a long press,
        // without showing a dialog.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        // Keyed by group id; if two entries shared a group, the later one would replace the
        // earlier.
        Map<Integer, MenuItem> groups = new HashMap<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.put(menu.getItem(i).getGroupId(), menu.getItem(i));
        }
        return groups;
    }

    private static void select(Audio377234 activity, int position, int group) {
        // Fails naming the group id when the row's current state does not offer that entry.
        MenuItem item = menu(activity, position).get(group);
        assertTrue("menu entry " + group, item != null);
        // The entry goes straight to onContextItemSelected, as after a user picks it.
        activity.onContextItemSelected(item);
    }

    /**
     * Downloads row 0, checks the bytes, then ends screen and services and starts again with a new
     * Host to see the copy survive and be deleted.
     */
    @Test
    public void downloadKeepsTheFileAcrossARestartAndDeleteRemovesIt() throws Exception {
        Host host = new Host();
        ActivityController<Audio377234> screen = start(host, true);
        String url = base + "song.mp3";
        // Before the download the menu has no group 19, the entry that later deletes the cached
        // copy.
        assertFalse(menu(screen.get(), 0).containsKey(19));
        // The entry object is kept so the same item can be selected again after the copy exists.
        MenuItem download = menu(screen.get(), 0).get(12);
        screen.get().onContextItemSelected(download);
        AudioCacheService cache = host.service(AudioCacheService.class);
        // The download runs off the main thread, so the test polls until the URL is cached.
        host.waitFor(() -> cache.isCached(url));
        File file = new File(cache.getFilePath(url));
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        Map<Integer, MenuItem> cachedMenu = menu(screen.get(), 0);
        // Once cached, the menu offers 19 and no longer offers 12 or 11.
        assertTrue(cachedMenu.containsKey(19) && !cachedMenu.containsKey(12) && !cachedMenu.containsKey(11));
        // Download again from the menu opened before: the copy is there, and the service leaves the foreground
        screen.get().onContextItemSelected(download);
        host.run();
        assertTrue(shadowOf(cache).isForegroundStopped());

        // the process ends: screen and services go, the cache map is saved, the statics are lost
        screen.pause().stop().destroy();
        host.run();
        host.service(AudioService.class).onDestroy();
        // Each service's onDestroy is called directly; the cache map file checked next is written
        // by then.
        host.service(AudioCacheService.class).onDestroy();
        host.run();
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());
        AudioCacheService.registerCache("audio_cache.dat", null);
        // A new Host stands for the new process; start(host2, false) reuses the playlist file
        // already saved.
        Host host2 = new Host();
        ActivityController<Audio377234> again = start(host2, false);
        AudioCacheService cache2 = host2.service(AudioCacheService.class);
        // The new cache service must report the URL cached from the map read back from that file.
        host2.waitFor(() -> cache2.isCached(url));
        select(again.get(), 0, 19);
        // Deleting with 19 removes both the map entry and the file, and the menu offers 12 again.
        host2.waitFor(() -> !cache2.isCached(url));
        assertFalse(file.exists());
        assertTrue(menu(again.get(), 0).containsKey(12));
    }

    @Test
    public void downloadAndPlayPlaysTheCachedCopyAndRewindRestartsIt() {
        Host host = new Host();
        ActivityController<Audio377234> screen = start(host, true);
        // Group 11 downloads and then plays: the player ends on the song's URI, the copy is cached
        // and isStreaming is false.
        select(screen.get(), 0, 11);
        AudioService player = host.service(AudioService.class);
        host.waitFor(player::isPlaying);
        assertEquals(base + "song.mp3", player.getCurrentItem().uri);
        assertTrue(host.service(AudioCacheService.class).isCached(base + "song.mp3"));
        assertFalse(player.isStreaming());

        // rewind (18) takes the playing track back to its start
        player.seekTo(1500);
        host.run();
        assertTrue(player.getCurrentPosition() >= 1500);
        select(screen.get(), 0, 18);
        host.run();
        assertTrue(player.getCurrentPosition() < 500);
    }

    @Test
    public void failedAndCancelledDownloadsLeaveNoFile() {
        Host host = new Host();
        Audio377234 screen = start(host, true).get();
        AudioCacheService cache = host.service(AudioCacheService.class);
        List<String> errors = new ArrayList<>();
        // The receiver records the FILE extra of each cache error; for the 404 it holds the status
        // code.
        IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.FILE"));
            }
        }, filter);

        String gone = base + "gone.mp3";
        // Row 2 is gone.mp3; group 12 starts a download that must end in ERROR.
        select(screen, 2, 12);
        host.waitFor(() -> cache.getCacheItem(gone).status == CacheItem.CacheStatus.ERROR);
        assertEquals(1, errors.size());
        assertTrue(errors.get(0).contains("404"));
        // A failed download leaves no file at the cache path.
        assertFalse(new File(cache.getFilePath(gone)).exists());

        String slow = base + "slow.mp3";
        select(screen, 1, 12);
        // While slow.mp3 downloads, its bytes go to the cache path plus .part.
        File part = new File(cache.getFilePath(slow) + ".part");
        // host.run() would wait for the worker to finish; only hand out the started intents while bytes trickle in
        deliverUntil(host, () -> cache.getCacheItem(slow).status == CacheItem.CacheStatus.DOWNLOADING && part.length() > 0);
        Map<Integer, MenuItem> downloading = menu(screen, 1);
        // During the download the row offers 13 and not 12.
        assertTrue(downloading.containsKey(13) && !downloading.containsKey(12));
        // Selecting 13 cancels; afterwards neither the .part file nor the final file may remain
        // and the URL is not cached.
        select(screen, 1, 13);
        host.waitFor(() -> cache.getCacheItem(slow).status == CacheItem.CacheStatus.CANCELLED);
        assertFalse(part.exists() || new File(cache.getFilePath(slow)).exists() || cache.isCached(slow));
        // Fewer than 400 chunks written shows the transfer ended before the server finished
        // sending.
        assertTrue("stopped mid-way", slowChunks.get() < 400);
    }

    private void deliverUntil(Host host, BooleanSupplier condition) {
        // Gives up after 10 s of wall-clock time, since the download runs on real threads.
        long end = System.currentTimeMillis() + 10000;
        // Pre-incremented, so delivered intents get start ids 1001, 1002 and so on, each distinct.
        int startId = 1000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Intent intent;
            // Each started-service intent queued on the application is taken off and passed to
            // onStartCommand of the host's instance of its class, found by the component's class
            // name.
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                try {
                    host.service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
                            .onStartCommand(intent, 0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            // The 20 ms pause gives the download thread time to write between checks.
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @Test
    public void pastCapacityTheLeastRecentlyUsedEntryAndItsFileGo() throws IOException {
        List<String> deleted = new ArrayList<>();
        // Capacity 2; the callback records each removal as its URI and ok flag.
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, ok) -> deleted.add(uri + " " + ok));
        File[] files = new File[3];
        for (int i = 0; i < 3; i++) {
            files[i] = new File(app.getFilesDir(), "t" + i + ".mp3");
            assertTrue(files[i].createNewFile());
        }
        map.setFilePath("http://h/t0.mp3", files[0].getPath());
        map.setFilePath("http://h/t1.mp3", files[1].getPath());
        map.getItem("http://h/t0.mp3"); // t1 is now the least recently used
        // A third entry past capacity evicts t1: the callback reports it with true, its file is
        // deleted, and t0 and t2 stay.
        map.setFilePath("http://h/t2.mp3", files[2].getPath());

        assertEquals(Arrays.asList("http://h/t1.mp3 true"), deleted);
        assertFalse(files[1].exists() || map.contains("http://h/t1.mp3"));
        assertTrue(files[0].exists() && map.contains("http://h/t0.mp3") && map.contains("http://h/t2.mp3"));
    }
}
