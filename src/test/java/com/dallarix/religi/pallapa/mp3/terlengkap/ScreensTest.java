/*
 * Opens each remaining audio screen in Robolectric and drives it with clicks, long presses and
 * menu picks, checking the result on the shared AudioService that Host creates and binds. Each
 * screen's fourth-row list plays its second track when tapped, and the long-press context menu
 * plays, rewinds, pauses, stops and shows track info. A second screen's play button shows the
 * track another screen already started. Only the first screen lacks Up, and Up from any other
 * leads back to it. Host.run or Host.waitFor follows each action so that started service intents
 * and worker threads finish before the assertions.
 */
package com.dallarix.religi.pallapa.mp3.terlengkap;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The other audio screens: each opens with its own title and plays a tapped track through AudioService; the track
 * context menu's playback entries, a screen taking over the playing track, and Up navigation.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * A new Host before each test resets the local broadcast receivers, the cache map and the
     * service instances.
     */
    private Host host;

    @Before
    public void setUp() {
        host = new Host();
    }

    @Test
    public void audio377243PlaysATappedTrack() {
        opensAndPlaysTrack2(Audio377243.class, "Murottal");
    }

    @Test
    public void audio377250PlaysATappedTrack() {
        opensAndPlaysTrack2(Audio377250.class, "Qasidah");
    }

    @Test
    public void audio377252PlaysATappedTrack() {
        opensAndPlaysTrack2(Audio377252.class, "Ceramah");
    }

    @Test
    public void audio377247PlaysATappedTrackAndShowsTrackInfo() {
        // every asset descriptor gets the same key, so the tags below are those of any asset track
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(new FileDescriptor(), 0, 0),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Some Artist");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(new FileDescriptor(), 0, 0),
                MediaMetadataRetriever.METADATA_KEY_YEAR, "2008");
        AppCompatActivity screen = opensAndPlaysTrack2(Audio377247.class, "Nasyid");

        // the first row's context menu, as a long press opens it: "Track info"
        longPressAndPick(screen, 0, "Track info");
        // The info dialog appears only after its loading work has run, so this polls while running
        // the app's threads.
        host.waitFor(() -> shadowOf(screen).getDialogById(2) != null && shadowOf(screen).getDialogById(2).isShowing());
        Dialog info = shadowOf(screen).getDialogById(2);
        assertEquals("Track 1", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Some Artist", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        // its Audio377247TrackInfoLoaded keeps the year in trackInfoYear
        assertEquals("2008", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
    }

    @Test
    public void contextMenuPlaysPausesStopsAndRewindsAnAssetTrack() {
        AppCompatActivity screen = open(Audio377252.class);
        AudioService service = host.service(AudioService.class);
        longPressAndPick(screen, 0, "Play");
        assertEquals("Track 1", service.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());

        // Host gives every clip 2000 ms, so 1500 lies inside the track and Rewind must bring it
        // below 500.
        service.seekTo(1500);
        longPressAndPick(screen, 0, "Rewind");
        assertTrue(service.getCurrentPosition() < 500);
        longPressAndPick(screen, 0, "Pause");
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        longPressAndPick(screen, 0, "Stop");
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
    }

    @Test
    public void aScreenPlayingTheFileAlreadyPlayingShowsIt() {
        AppCompatActivity first = open(Audio377247.class);
        ((RecyclerView) first.findViewById(R.id.recycler)).getChildAt(0).performClick();
        host.run();
        AppCompatActivity screen = open(Audio377243.class);
        screen.findViewById(R.id.play).performClick();
        host.run();
        // The second screen's Play shows the track already playing rather than its own first row.
        assertEquals("Track 1", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        // 2000 ms from Host's media info shows as 0:02, and the visible pause button confirms
        // playback.
        assertEquals("0:02", ((TextView) screen.findViewById(R.id.time_total)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void upLeadsFromAScreenToTheFirstOne() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        AppCompatActivity first = Robolectric.buildActivity(Audio377234.class, launcher).setup().get();
        // The first screen shows no Up arrow, while any other screen does.
        assertEquals(0, first.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        AppCompatActivity screen = Robolectric.buildActivity(Audio377243.class, launcher).setup().get();
        assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        // Home starts the first screen with CLEAR_TOP and finishes the current one.
        assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(Audio377234.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }

    private AppCompatActivity open(Class<? extends AppCompatActivity> cls) {
        AppCompatActivity screen = Robolectric.buildActivity(cls).setup().get();
        host.run();
        return screen;
    }

    private void longPressAndPick(AppCompatActivity screen, int row, String entry) {
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performLongClick();
        Audio377234Test.pick(host, entry);
    }

    private AppCompatActivity opensAndPlaysTrack2(Class<? extends AppCompatActivity> cls, String title) {
        AppCompatActivity screen = open(cls);
        assertEquals(title, screen.getSupportActionBar().getTitle());
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Each of these screens lists four tracks, and row 1 is the second of them, Track 2.
        assertEquals(4, list.getAdapter().getItemCount());
        list.getChildAt(1).performClick();
        // Delivers the play intent that the click started to AudioService before its state is
        // read.
        host.run();
        AudioService service = host.service(AudioService.class);
        assertEquals("Track 2", service.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Track 2", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        return screen;
    }
}
