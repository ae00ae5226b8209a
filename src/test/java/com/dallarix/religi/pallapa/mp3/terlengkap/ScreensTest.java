package com.dallarix.religi.pallapa.mp3.terlengkap;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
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
import static org.robolectric.Shadows.shadowOf;

/** The other audio screens: each opens with its own title and plays a tapped track through AudioService. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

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
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.getChildAt(0).performLongClick();
        Audio377234Test.pick(host, "Track info");
        host.waitFor(() -> shadowOf(screen).getDialogById(2) != null && shadowOf(screen).getDialogById(2).isShowing());
        Dialog info = shadowOf(screen).getDialogById(2);
        assertEquals("Track 1", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Some Artist", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        // its Closure17 keeps the year in trackGenre
        assertEquals("2008", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
    }

    private AppCompatActivity opensAndPlaysTrack2(Class<? extends AppCompatActivity> cls, String title) {
        AppCompatActivity screen = Robolectric.buildActivity(cls).setup().get();
        host.run();
        assertEquals(title, screen.getSupportActionBar().getTitle());
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals(4, list.getAdapter().getItemCount());
        list.getChildAt(1).performClick();
        host.run();
        AudioService service = host.service(AudioService.class);
        assertEquals("Track 2", service.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Track 2", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        return screen;
    }
}
