/*
 * Binds AudioService the way the screens do, hands it a two-track asset playlist, sends it play,
 * pause, previous, next and stop intents, and checks the state, now-playing and error broadcasts
 * it sends through the local broadcast manager. The instance initializer registers the receiver
 * and the MediaPlayer create listener before binding, so nothing sent from the first intent on is
 * missed, and it idles the main looper so the connection callback has set service before any test
 * runs. send() starts each intent and calls host.run(), so the broadcasts are in the lists when
 * assertions read them.
 */
package com.dallarix.religi.pallapa.mp3.terlengkap;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** AudioService bound and driven by intents as the screens do, followed through its local broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Prefix of every action and extra name used here; full names are built from it.
     */
    private static final String P = "com.dallarix.religi.pallapa.mp3.terlengkap.";
    private static final String ID = "Audio377252/playlist_7";

    private final Host host = new Host();
    /**
     * Values kept in order of arrival, so tests assert whole sequences such as Preparing then
     * Playing.
     */
    private final List<String> states = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    /**
     * Every MediaPlayer created during the test, in creation order, so a test can raise an error
     * on the newest one.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    /**
     * Only the latest now-playing text is kept; stop sets it to the empty string.
     */
    private String nowPlaying;
    private AudioService service;

    {
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(P + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Actions are told apart by suffix; anything that is neither a state change nor an
                // error is the now-playing text.
                if (intent.getAction().endsWith("STATE_CHANGED")) {
                    states.add(intent.getStringExtra(P + "extra.STATE"));
                } else if (intent.getAction().endsWith("ERROR")) {
                    errors.add(intent.getStringExtra(P + "extra.ERROR_MESSAGE"));
                } else {
                    nowPlaying = intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT");
                }
            }
        }, filter);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // bound as the screens bind it, then handed the screen's list
        host.app.bindService(new Intent(P + "audio.action.START", null, host.app, AudioService.class)
                .putExtra(P + "extra.PLAYER_TYPE", 0), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder holds a reference to the service; the test takes the instance itself
                // to call its methods.
                service = (AudioService) ((ServiceBinder<?>) binder).serviceReference.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // The bind's connection callback runs on the main looper, so idling it here is what
        // assigns service.
        ShadowLooper.idleMainLooper();
    }

    private static Playlist playlist(String... files) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(ID, ID);
        expander.ownerClassName = Audio377252.class.getName();
        // Two titles and two ASSET types are given, so callers pass exactly two files: the first
        // is titled Track 1, the second Track 2.
        return expander.addTracks(files, new String[]{"Track 1", "Track 2"}, null, new String[]{"ASSET", "ASSET"}).build();
    }

    private void send(String action, int index) {
        // The class comes from the bound instance; PLAYER_TYPE 0 is sent as on binding.
        host.app.startService(new Intent(action, null, host.app, service.getClass()).putExtra(P + "extra.TRACK_INDEX", index)
                .putExtra(P + "extra.PLAYER_TYPE", 0));
        host.run();
    }

    private String current() {
        // The current item's uri, or null when there is no current item.
        return service.getCurrentItem() == null ? null : service.getCurrentItem().uri;
    }

    /** Lets the playing clip (2000 ms) run to its end. */
    private void finishTrack() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        host.run();
    }

    @Test
    public void playPauseStopPreviousNext() {
        service.setPlaylist(playlist("audio_track_1.mp3", "audio_track_2.mp3"));
        send(service.getPlayAction(), 1);
        // Play with index 1 goes through Preparing to Playing and announces the second title.
        assertEquals(asList("Preparing", "Playing"), states);
        assertEquals("Track 2", nowPlaying);
        assertEquals("audio_track_2.mp3", current());
        assertEquals(2000, service.getDuration());

        send(service.getPauseAction(), 1);
        assertTrue(service.isPaused());
        send(service.getPlayAction(), 1);
        // Play after pause adds only Playing, with no second Preparing, so the paused player is
        // resumed rather than prepared again.
        assertEquals("resumes the paused track", asList("Preparing", "Playing", "Paused", "Playing"), states);

        // From the second track, previous goes to the first and keeps playing; next then returns
        // to the second and updates the now-playing text.
        send(service.getPrevAction(), -1);
        assertEquals("audio_track_1.mp3", current());
        assertEquals("Playing", states.get(states.size() - 1));
        send(service.getNextAction(), -1);
        assertEquals("audio_track_2.mp3", current());
        assertEquals("Track 2", nowPlaying);

        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertEquals("Stopped", states.get(states.size() - 1));
        // Stop ends with a Stopped state and clears the now-playing text to "".
        assertEquals("", nowPlaying);
    }

    @Test
    public void endOfTrackAdvancesByRepeatMode() {
        service.setPlaylist(playlist("audio_track_1.mp3", "audio_track_2.mp3"));
        send(service.getPlayAction(), 0);
        finishTrack();
        assertEquals("OFF: the next track follows", "audio_track_2.mp3", current());
        assertTrue(service.isPlaying());
        finishTrack();
        // With repeat off, the end of the last track stops playback instead of wrapping to the
        // first.
        assertTrue("OFF: stops after the last", service.isStopped());

        // ONE_TRACK is set on the service directly, not through an intent.
        service.setRepeatMode(Playlist.PlaylistRepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 0);
        finishTrack();
        assertEquals("ONE_TRACK plays it again", "audio_track_1.mp3", current());
        assertTrue(service.isPlaying());
    }

    @Test
    public void trackThatCannotBePlayedIsAnError() {
        service.setPlaylist(playlist("missing.mp3", "audio_track_2.mp3"));
        send(service.getPlayAction(), 0);
        // A file that cannot be opened fails at play time: one error naming the track's title, and
        // the service stops.
        assertEquals(asList("Unable to play Track 1"), errors);
        assertTrue(service.isStopped());

        send(service.getPlayAction(), 1);
        // The second track does start, so its failure is injected by firing the error listener of
        // the player created last.
        shadowOf(players.get(players.size() - 1)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        host.run();
        assertEquals("Unable to play Track 2", errors.get(errors.size() - 1));
        assertTrue(service.isStopped());
    }

    @Test
    public void playOfAnotherPlaylistWaitsForItsManagerToLoadIt() throws Exception {
        Playlist saved = playlist("audio_track_1.mp3", "audio_track_2.mp3");
        // The intent carries another list's id, its manager's action prefix and a PendingIntent
        // that starts that manager's load, so the service can only get the list through that
        // manager.
        Intent play = new Intent(P + "audio.action.PLAY", null, host.app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYLIST_ID", ID)
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio377252_PlaylistManager.getActionPrefix())
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 7,
                        Audio377252_PlaylistManager.createLoadIntent(host.app, "Audio377252_playlist.json"), 0));

        host.app.startService(play);
        host.run();
        // Without a saved file the load fails: one error, and the service stays stopped.
        assertEquals("no saved list: the manager can't load it", asList("Unable to load the playlist"), errors);
        assertTrue(service.isStopped());

        // Saving under the file name the load intent names lets the same play intent succeed.
        new Playlist.PlaylistLoader(saved).save(host.app, "Audio377252_playlist.json");
        host.app.startService(play);
        host.run();
        // The loaded list is the saved one and its index 1 plays.
        assertTrue(saved.isSamePlaylist(service.getPlaylist()));
        assertEquals("audio_track_2.mp3", current());
        assertEquals("Playing", states.get(states.size() - 1));
    }
}
