/*
 * Drives the Audio377234 screen through its views, toolbar menu and context menus while a real
 * AudioService runs in the same Robolectric host, then checks both what the views show and what
 * the service reports. Each interaction helper acts and then calls host.run(), so every assertion
 * sees the effects the action set off in the screen and the service. setUp makes a fresh Host per
 * test and keeps its AudioService, so tests can compare the screen with the service's current
 * item, playback state, position and modes. Screens are built with open(), and building a second
 * one lets a test check state carried from one screen to the next.
 */
package com.dallarix.religi.pallapa.mp3.terlengkap;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static com.dallarix.religi.pallapa.mp3.terlengkap.AudioService.PlaybackState.Paused;
import static com.dallarix.religi.pallapa.mp3.terlengkap.AudioService.PlaybackState.Playing;
import static com.dallarix.religi.pallapa.mp3.terlengkap.AudioService.PlaybackState.Stopped;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The model screen's jobs 1-4, 7 (refresh) and 9, driven through its views and menus with AudioService running. */
@RunWith(RobolectricTestRunner.class)
public class Audio377234Test {

    /**
     * Rebuilt in setUp before each test.
     */
    private Host host;
    private AudioService service;

    @Before
    public void setUp() {
        host = new Host();
        // The service the screen works with; assertions read its current item, state, position and
        // modes directly.
        service = host.service(AudioService.class);
    }

    @Test
    public void opensWithTitleTracksAndControls() {
        Audio377234 screen = open();
        assertEquals("Sholawat", screen.getSupportActionBar().getTitle());
        // the two asset tracks and the two entries of the expanded asset playlist
        assertEquals("Track 1", rowTitle(screen, 0));
        assertEquals(4, list(screen).getAdapter().getItemCount());
        assertEquals("Downloadable track", ((AudioListAdapter) list(screen).getAdapter()).getItem(3).title);
        // Before anything plays, the title shows the placeholder and, of play and pause, only play
        // is visible.
        assertEquals("No track", text(screen, R.id.track_title));
        assertTrue(shown(screen, R.id.play) && shown(screen, R.id.prev) && shown(screen, R.id.next)
                && shown(screen, R.id.indicator_shuffle) && shown(screen, R.id.indicator_repeat));
        assertFalse(shown(screen, R.id.pause));
    }

    @Test
    public void playsTappedRowAndControlsFollowTheService() {
        Audio377234 screen = open();
        // Tapping row 1 both selects Track 2 in the service and starts it; the controls then
        // follow the service.
        tap(screen, 1);
        assertEquals("Track 2", service.getCurrentItem().title);
        assertEquals(Playing, service.getPlaybackState());
        assertEquals("Track 2", text(screen, R.id.track_title));
        // The clip is 2000 ms: 2000 / 1000 = 2 s and 0 minutes, so TimeFormat gives "0:02".
        assertEquals("0:02", text(screen, R.id.time_total));
        assertTrue(shown(screen, R.id.pause) && !shown(screen, R.id.play));
        assertTrue(list(screen).getChildAt(1).isActivated() && !list(screen).getChildAt(0).isActivated());

        SeekBar bar = screen.findViewById(R.id.seekbar);
        // A user drag to 1500 ms updates the current-time label at once (1500 / 1000 truncates to
        // 1 s, so "0:01"), while the service's position changes only after host.run().
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
        assertEquals("0:01", text(screen, R.id.time_current));
        host.run();
        assertEquals(1500, service.getCurrentPosition());

        click(screen, R.id.pause);
        assertEquals(Paused, service.getPlaybackState());
        assertTrue(shown(screen, R.id.play) && !shown(screen, R.id.pause));
        // Advancing the main looper 500 ms while paused must leave the current-time label
        // INVISIBLE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        // Previous moves both the service and the highlighted row back to row 0; next then returns
        // to Track 2 and the state is Playing again.
        click(screen, R.id.prev);
        assertEquals("Track 1", service.getCurrentItem().title);
        assertEquals("Track 1", text(screen, R.id.track_title));
        assertTrue(list(screen).getChildAt(0).isActivated() && !list(screen).getChildAt(1).isActivated());
        click(screen, R.id.next);
        assertEquals("Track 2", service.getCurrentItem().title);
        assertEquals(Playing, service.getPlaybackState());

        // After a stop from the toolbar menu, play starts the same item again, so stopping keeps
        // the current item.
        menu(screen, R.id.stop);
        assertEquals(Stopped, service.getPlaybackState());
        assertTrue(shown(screen, R.id.play));
        click(screen, R.id.play);
        assertEquals("Track 2", service.getCurrentItem().title);
        assertEquals(Playing, service.getPlaybackState());
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuPersist() {
        Audio377234 screen = open();
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        // The filter is captured before the click, so the check needs only a different filter, not
        // a specific colour.
        ColorFilter off = shuffle.getColorFilter();
        click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertNotEquals(off, shuffle.getColorFilter()); // the indicator lights up
        // the rows show the shuffled order: the tapped row is what plays, and it is the highlighted one
        String[] shown = {rowTitle(screen, 0), rowTitle(screen, 1), rowTitle(screen, 2)};
        // Each of the first three rows is tapped in turn; the title read before tapping must be
        // the one that plays and that row must become activated, which holds only if the adapter
        // lists the shuffled order.
        for (int row = 0; row < 3; row++) {
            tap(screen, row);
            assertEquals(shown[row], service.getCurrentItem().title);
            assertTrue(list(screen).getChildAt(row).isActivated());
        }
        // From off, one click of the repeat button gives one-track repeat; the menu then sets
        // all-tracks repeat, which the service reports.
        click(screen, R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        menu(screen, R.id.repeat_mode_all);
        assertEquals(Playlist.PlaylistShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.PlaylistRepeatMode.ALL_TRACKS, service.getRepeatMode());

        // a new screen reads the modes back: its buttons move on from them
        Audio377234 again = open();
        // The new screen starts from the service's modes: shuffle was on, so a click turns it off,
        // and repeat was ALL_TRACKS, so a click turns it off rather than to one-track repeat.
        click(again, R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        click(again, R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        // The menu's shuffle choice is kept as well: a third screen's button click turns shuffle
        // off again.
        menu(again, R.id.shuffle_mode_on);
        click(open(), R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesNowPlayingFromMenuAndATrackFromContextMenu() {
        Audio377234 screen = open();
        // Tapping row 1 makes Track 2 the now-playing item that the toolbar share describes.
        tap(screen, 1);
        menu(screen, R.id.share);
        assertEquals("Listening to Track 2", sharedText());

        // the third row's context menu, as a long press opens it
        list(screen).getChildAt(2).performLongClick();
        // The context-menu Share builds its text from that row's title and URI, not from the
        // playing item.
        pick(host, "Share");
        assertEquals("Listening to Live radio http://stream.example.com:8000/live", sharedText());
    }

    @Test
    public void goToCurrentTrackAnswers() {
        Audio377234 screen = open();
        // With nothing playing the item is still handled and only shows a toast.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.goto_current_track));
        assertEquals("There is no current track.", ShadowToast.getTextOfLatestToast());

        // the third row plays; the list, one row high, is scrolled to its end
        tap(screen, 2);
        RecyclerView list = list(screen);
        ((LinearLayout.LayoutParams) list.getLayoutParams()).weight = 0;
        list.getLayoutParams().height = list.getChildAt(0).getHeight();
        list.requestLayout();
        list.scrollToPosition(3);
        host.run();
        LinearLayoutManager rows = (LinearLayoutManager) list.getLayoutManager();
        assertEquals(3, rows.findFirstVisibleItemPosition());
        // Going to the current track scrolls back so row 2, the playing one, is first visible.
        menu(screen, R.id.goto_current_track);
        assertEquals(2, rows.findFirstVisibleItemPosition());
        // Only one toast was shown in the whole test, so the second go-to scrolls without a toast.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void refreshExpandsASavedPlaylistThroughItsManager() {
        // a list saved less than a day ago, holding one track: the screen loads it instead of expanding
        Audio377234_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Audio377234/playlist_4", null)
                .addTracks(new String[]{"audio_track_1.mp3"}, new String[]{"Saved track"}, new String[]{""},
                        new String[]{"ASSET"}).build());
        // The save is a started-service intent to the manager; host.run() lets it finish before
        // the screen opens.
        host.app.startService(new Intent(Audio377234_PlaylistManager.ACTION_SAVE, null, host.app,
                Audio377234_PlaylistManager.class).putExtra(Audio377234_PlaylistManager.EXTRA_FILENAME,
                "Audio377234_playlist.json"));
        host.run();
        Audio377234 screen = open();
        assertEquals(1, list(screen).getAdapter().getItemCount());
        assertEquals("Saved track", rowTitle(screen, 0));

        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // While refreshing, the refresh item carries an action view; it is cleared once host.run()
        // lets the expansion finish, and the list then holds the four expanded rows.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        assertNotNull(refresh.getActionView());
        host.run();
        assertNull(refresh.getActionView());
        assertEquals(4, list(screen).getAdapter().getItemCount());
        assertEquals("Track 1", rowTitle(screen, 0));
        // After the refresh the manager reports the expanded list as saved.
        assertEquals(PlaylistStatus.SAVED, Audio377234_PlaylistManager.getStatus(host.app));
    }

    @Test
    public void timeFormatRules() {
        // the controls show the service's times; a missing position (-1) and long tracks get these forms
        assertEquals("0:00", TimeFormat.format(-1));
        // 3723000 ms is 3723 s: 1 hour, (3723 / 60) % 60 = 2 minutes, 3723 % 60 = 3 seconds,
        // giving the hour form "1:02:03"; -1 takes the ms <= 0 branch.
        assertEquals("1:02:03", TimeFormat.format(3723000));
    }

    //region helpers
    private Audio377234 open() {
        // setup() runs create, start and resume; host.run() then handles what start-up queued, so
        // rows and controls are in place.
        Audio377234 screen = Robolectric.buildActivity(Audio377234.class).setup().get();
        host.run();
        return screen;
    }

    /**
     * Rows are found by child index, which matches the adapter position only while the first row
     * is the first visible child.
     */
    private void tap(Activity screen, int row) {
        list(screen).getChildAt(row).performClick();
        host.run();
    }

    private void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    private void menu(Activity screen, int id) {
        shadowOf(screen).clickMenuItem(id);
        host.run();
    }

    /** Clicks the entry with that title in the context menu a long press opened. */
    static void pick(Host host, String title) {
        // The long press shows its context menu as an AlertDialog, so the latest dialog's list
        // holds the entries, matched by their String.valueOf text.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (title.equals(String.valueOf(items.getAdapter().getItem(i)))) {
                items.performItemClick(null, i, i);
                host.run();
                return;
            }
        }
        // Failing with the title shows which entry was missing instead of passing silently.
        throw new AssertionError("no " + title + " in the context menu");
    }

    private String sharedText() {
        // Share starts an activity, so the intent is taken from the application's started-activity
        // queue; each call consumes one.
        Intent sent = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static RecyclerView list(Activity screen) {
        return screen.findViewById(R.id.recycler);
    }

    private static String rowTitle(Activity screen, int row) {
        return ((TextView) list(screen).getChildAt(row).findViewById(R.id.row_title)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Only VISIBLE counts as shown; INVISIBLE and GONE both count as hidden.
     */
    private static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }
    //endregion
}
