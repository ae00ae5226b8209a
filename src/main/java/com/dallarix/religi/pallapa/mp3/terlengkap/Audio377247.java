/*
 * Runs one track-list screen. It builds its playlist straight from resource arrays, or, when the
 * list needs expanding, through Audio377247_PlaylistManager, whose load, expand and error
 * broadcasts hand the result back. onStart binds AudioService and AudioCacheService and registers
 * the two local receivers, and onStop saves the list, cancels the cache sync and undoes the
 * bindings and registrations, so they last from onStart to onStop. Player broadcasts and most
 * controls act on the service only while it holds this screen's list, as isPlaylistPlaying checks.
 * Context-menu items carry the action in their group id and the track index in their item id, and
 * track info runs through showDialog(PROGRESS_DIALOG), onPrepareDialog, loadTrackInfo, a
 * background task and showTrackInfo.
 */
package com.dallarix.religi.pallapa.mp3.terlengkap;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The fifth audio screen: its own track list, played by the shared AudioService, expanded and saved by
 * Audio377247_PlaylistManager, cached by AudioCacheService. Track info comes back through
 * Audio377247StreamStatusListener, Audio377247TrackInfoLoaded, Audio377247ShowTrackDescription and
 * Audio377247TrackInfoFailed, which write the package-private track-info fields below.
 */
public class Audio377247 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.TrackContextListener {

    //region Field declarations
    static final int TRACK_INFO_DIALOG = 2;
    /**
     * Ids for the two managed dialogs, matched by onCreateDialog and onPrepareDialog and passed to
     * showDialog and removeDialog. They must differ from each other. Both are package-private, so
     * the other classes of the package can read them.
     */
    static final int PROGRESS_DIALOG = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult matches it. It stays
     * apart from 1 to 3, which are the context-menu group ids that double as runtime-permission
     * request codes.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;
    /**
     * 24 h in milliseconds (24 × 60 × 60 × 1000 = 86,400,000). It is the oldest saved playlist
     * that loadPlaylist will accept on a normal start or restart.
     */
    private static final long PLAYLIST_MAX_AGE = 86400000L;
    /**
     * Name given to every list built by newExpander, both the list built from resources and the
     * one handed to the manager before expanding.
     */
    private static final String PLAYLIST_NAME = "Audio377247/playlist_5";
    /**
     * Single file name used to load, expand-and-save and save this screen's list. It is also used
     * for the reload intent nested in downloadAndPlay, so all these paths read and write the same
     * file.
     */
    private static final String PLAYLIST_FILENAME = "Audio377247_playlist.json";
    /**
     * SharedPreferences file that holds the shuffle and repeat modes. Any code that opens a file
     * with the same name reads and changes the same modes.
     */
    private static final String MODE_PREFS = "com.dallarix.religi.pallapa.mp3.terlengkap.AudioActivity";
    /**
     * Both keys store an enum constant's name(). The getters read it back with valueOf, which
     * throws IllegalArgumentException for a name that is not a constant of that enum.
     */
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";

    /**
     * Static, so every instance of the screen shares one checker. isReachable ignores the theme
     * argument and looks only at the first parent class name.
     */
    private static final AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Set in onCreate and needed by onStart to register the receivers, so onCreate must run first,
     * as the lifecycle ensures.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver is non-null exactly while it is registered. onStart registers it only when
     * null, and onStop unregisters it and sets it back to null, so a receiver is never registered
     * twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it can still
     * hold the last service after onStop unbinds.
     */
    private AudioService audioService;
    /**
     * serviceBound turns true when the connection arrives. bindRequested turns true as soon as
     * bindService is called, so a second onStart, or playTrackAt, does not bind again while a
     * connection is pending. onStop unbinds when either flag is set and clears both.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    /**
     * cacheBound holds bindService's own result, so a failed bind is tried again on the next
     * onStart. cacheService is filled in only by the connection callback.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * The running cache sync. Each new connection cancels and replaces it, and onStop cancels it
     * before unbinding clears cacheService.
     */
    private CacheSyncTask cacheTask;

    /**
     * The list shown by the adapter. It can be swapped for the service's own instance when the
     * service plays the same list, or for the manager's freshly loaded one.
     */
    private Playlist playlist;
    /**
     * True when Playlist.isExpandable says the track types and files need expanding. It picks the
     * manager path over building from resources, and gates saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh menu item. It is set only for expandable lists and is saved across
     * recreation.
     */
    private boolean needRefresh;
    /**
     * Records a request to show the refresh spinner made before the options menu existed.
     * onCreateOptionsMenu starts the spinner once refreshItem is known.
     */
    private boolean progressWhenReady;
    private MenuItem refreshItem;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra. -1 means none. It is used
     * once, either by refreshList or by the player connection, and then reset to -1.
     */
    private int autoPlayIndex = -1;
    /**
     * This screen's index in the app's screen list, or -1. The share fallback uses it to name the
     * screen, or the app when it is -1.
     */
    private int activityId = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text passed to setTitleText, kept even when the title view is missing. It is saved
     * across recreation and compared with the no_track string to decide whether the title may be
     * overwritten.
     */
    private String statusText;
    /**
     * Starting colours until applyToolbarColors replaces accentColor from the toolbar theme and
     * derives dimColor. Active indicators use accentColor, inactive ones dimColor.
     */
    private int accentColor = -536870913;
    private int dimColor = accentColor;
    /**
     * Flipped on each blinker tick to hide and show the current-time label.
     */
    private boolean blinkVisible;
    /**
     * One Toast, reused, so a new mode message replaces the shown one instead of queuing behind
     * it.
     */
    private Toast toast;
    /**
     * Created with the activity on the main thread, so posted runnables run there. onDestroy drops
     * all pending ones.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Ringtone action waiting for a permission: the context-menu group (1 ringtone, 2
     * notification, 3 alarm) and the track index. -1 in either means nothing is pending. Every
     * failing or refused branch resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;

    //region Track info (written by the track-info listeners)
    private View trackInfoView;
    /**
     * Address of a stream whose info request failed. loadTrackInfo does not ask it again. It is
     * volatile, so a write from any thread is seen by the main thread's next read.
     */
    volatile String lastBadHtml;
    /**
     * Texts shown by the track-info dialog. All are saved in onSaveInstanceState and restored in
     * onCreate, so a dialog restored after rotation shows the same data.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackDescription;
    /**
     * True while the track-info dialog should show its data. showTrackInfo sets it, and the
     * dialog's OK and cancel clear it. onPrepareDialog fills nothing while it is false.
     */
    boolean trackInfoReady;
    /**
     * The task fetching track info, or null when none runs. The progress dialog's cancel and
     * onDestroy cancel it.
     */
    InfoLoadTask infoTask;
    /**
     * The item whose info is being fetched. It is saved as a Parcelable so a restored progress
     * dialog can restart the fetch. It is set before showDialog(PROGRESS_DIALOG), because
     * onPrepareDialog reads it.
     */
    AudioItem pendingItem;
    /**
     * Scroll offset of the info dialog. onSaveInstanceState reads it from the live view, and
     * onPrepareDialog applies it after layout.
     */
    int trackInfoScrollY;
    //endregion
    //endregion

    //region AndromoActivity configuration
    @Override
    protected void setContentView() {
        // Called by the base onCreate before it looks for R.id.toolbar, so audio_main must contain
        // the toolbar for the base to install it.
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The whole app screen list serves as the parent list, and the base uses only its first
        // entry. If that entry is this class itself, or not a declared screen, findParentClassName
        // gives null and no Up arrow is shown.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // True when the first screen in activity_000_classes is a different declared screen. The
        // "material" argument does not change the result.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // No status-bar colouring by the base. Not a detail screen, so the Up arrow depends only
        // on isParentReachable. The toolbar is enabled, so the base installs it and later calls
        // onToolbarSwatchReady.
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio377247_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    //endregion

    //region Android lifecycle methods
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base runs setContentView, sets up the toolbar and schedules onDelayedAdLoad one
        // second later, so the views looked up below already exist.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio377247_activity_title);

        // Swaps the stub for the music_controls layout. With NO_ID as inflated id, the inflated
        // root keeps the id written in its own layout instead of taking the stub's.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        playButton = findViewById(R.id.play);
        pauseButton = findViewById(R.id.pause);
        // Each control present in the inflated layout sends its clicks to onClick. Ids the layout
        // lacks are skipped.
        int[] buttonIds = {R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat};
        for (int buttonId : buttonIds) {
            View button = findViewById(buttonId);
            if (button != null) {
                button.setOnClickListener(this);
            }
        }

        recyclerView = findViewById(R.id.recycler);
        // Tells the RecyclerView that content changes do not alter its own size, so adapter
        // updates do not re-measure the list.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looks this class up by name in activity_000_classes; -1 if it is not listed.
        activityId = AppInfo.getActivityId(this);

        // True while the track info dialog is shown or its data is still being fetched
        boolean restoringTrackInfo = false;
        // Restores every key written by onSaveInstanceState. The key strings on both sides must
        // stay identical, or the value silently falls back to null, false or 0.
        if (savedInstanceState != null) {
            trackInfoReady = savedInstanceState.getBoolean("ShowingTrackInfo");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A dialog is being restored when the info dialog was showing or a fetch was under
            // way.
            restoringTrackInfo = trackInfoReady || pendingItem != null;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved title back at once, before any service connection refreshes it.
            if (statusText != null) {
                setTitleText(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A launch from a notification may name the track to play. -1 when absent.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
        }

        // When the manager is not already busy for this screen, start a fresh path. Otherwise a
        // load from before recreation is still running, and its broadcast, caught once onStart
        // registers the receiver, brings the list.
        if (!Audio377247_PlaylistManager.isLoading(this)) {
            // Expandable lists go through the manager. Fixed lists are built from the four
            // resource arrays here and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio377247_track_types, R.array.Audio377247_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Reuse a saved playlist for a day; any age will do while a dialog is being restored
                loadPlaylist(restoringTrackInfo ? 0L : PLAYLIST_MAX_AGE);
            } else {
                playlist = newExpander().fromResources(this, R.array.Audio377247_track_files, R.array.Audio377247_track_titles,
                        R.array.Audio377247_track_descriptions, R.array.Audio377247_track_types).build();
                // Creates the adapter, restores the scroll position and may start the requested
                // track.
                refreshList();
            }
        } else {
            // On a fresh start the flags come from the resources. After recreation the saved flags
            // are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio377247_track_types, R.array.Audio377247_track_files);
                needRefresh = playlistExpandable;
            }
            // Shows the spinner for an expansion still running. If the menu is not built yet, the
            // request waits in progressWhenReady.
            if (Audio377247_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Loads the content ad now. onDelayedAdLoad loads it again about a second later.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // -1 means no foreground colour yet, so the theme's text colour is used. onPostCreate
        // later calls onToolbarSwatchReady with the toolbar's colours.
        applyToolbarColors(-1);
    }

    @Override
    public void onStart() {
        super.onStart();

        //region Bind services
        if (!serviceBound && !bindRequested) {
            // Set before bindService so an onStart or playTrackAt before the connection arrives
            // does not bind a second time.
            bindRequested = true;
            // START action with player type 0. BIND_AUTO_CREATE creates the service if it is not
            // running.
            Intent intent = new Intent("com.dallarix.religi.pallapa.mp3.terlengkap.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            Intent intent = new Intent("com.dallarix.religi.pallapa.mp3.terlengkap.AudioCache.action.START", null, this, AudioCacheService.class);
            // Keeps the bind result. false leaves cacheService null, and the next onStart tries
            // again.
            cacheBound = bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        //endregion

        //region Register receivers
        if (audioServiceReceiver == null) {
            // Local broadcasts from the player: state, now-playing text, position, track change
            // and error. AudioServiceReceiver handles all but the track change.
            IntentFilter filter = new IntentFilter("com.dallarix.religi.pallapa.mp3.terlengkap.broadcast.STATE_CHANGED");
            filter.addAction("com.dallarix.religi.pallapa.mp3.terlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dallarix.religi.pallapa.mp3.terlengkap.broadcast.POSITION_CHANGED");
            filter.addAction("com.dallarix.religi.pallapa.mp3.terlengkap.broadcast.TRACK_CHANGED");
            filter.addAction("com.dallarix.religi.pallapa.mp3.terlengkap.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (playlistReceiver == null) {
            // Manager results for this screen's list only, since every action carries the
            // Audio377247 prefix.
            IntentFilter filter = new IntentFilter("com.dallarix.religi.pallapa.mp3.terlengkap.Audio377247.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dallarix.religi.pallapa.mp3.terlengkap.Audio377247.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dallarix.religi.pallapa.mp3.terlengkap.Audio377247.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dallarix.religi.pallapa.mp3.terlengkap.Audio377247.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dallarix.religi.pallapa.mp3.terlengkap.Audio377247.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        //endregion

        updatePlayerUi();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stores the first fully visible row, so refreshList can return to it after the list is
        // rebuilt.
        saveScrollPosition();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are reloaded on return from the stopped state. The manager's last
        // status decides how.
        if (playlistExpandable) {
            AdManager.reset();
            // EXPANDED expands again to get fresh content. SAVED loads the saved file if it is
            // under a day old. Any other status leaves the list as it is.
            PlaylistStatus status = Audio377247_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        //region Save playlist
        if (playlistExpandable && playlist != null && !Audio377247_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        //endregion
        //region Stop cache task
        if (cacheTask != null) {
            // The sync task reads cacheService and audioService from its background thread, so it
            // is stopped before unbinding clears them.
            cacheTask.cancel(true);
            cacheTask = null;
        }
        //endregion
        //region Unbind services
        if (serviceBound || bindRequested) {
            // Unbinds when a bind was merely requested too, since bindService registered the
            // connection at the call.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            // cacheService is cleared here because onServiceDisconnected is not called for an
            // unbind made by the client.
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }
        //endregion
        //region Unregister receivers
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        //endregion
        titleView = null;
        // Dropped so the next updatePlayerUi looks them up again. titleView being null also lets
        // updatePlayerUi take the title from the service. stopRefreshAnimation removes the spinner
        // view from the menu item.
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        //region Stop info task
        if (infoTask != null) {
            // Cancels the running info fetch and clears the item, so a task still delivering does
            // not act on a destroyed screen.
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        // Removes every runnable posted to mainHandler, such as a pending showTrackInfo, so none
        // runs after the activity is gone.
        mainHandler.removeCallbacksAndMessages(null);
        //endregion
        blinker.stop();
        audioService = null;
        // super runs last, and the base then removes its delayed ad callback.
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written only when set. getParcelable returns null for a missing key, which onCreate
        // treats as no fetch under way.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", trackInfoReady);
        // The scroll offset is read from the live dialog only while it is shown. Otherwise the key
        // is omitted and onCreate reads 0.
        if (trackInfoReady && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // -1 is the base's "not set". The controls bar takes the toolbar background only when a
        // colour is known. R.id.music_controls must be a LinearLayout, or the cast fails.
        if (backgroundColor != -1) {
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(backgroundColor);
            }
        }
        // Passes the foreground on, even when it is -1; applyToolbarColors then falls back to the
        // theme text colour.
        applyToolbarColors(foregroundColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Second ad load, after the base's one-second delay.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the system write-settings screen, continues only if the right is now
        // granted and an action is still pending. handleRingtonePermission then checks the storage
        // permission. Any other outcome drops the pending action.
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings() && pendingRequestCode != -1 && pendingItemId != -1) {
                handleRingtonePermission(pendingRequestCode, pendingItemId);
            } else {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the context-menu groups passed by handleRingtonePermission, so
        // getRingtoneType can turn the code back into the sound type. Example: code 3 becomes
        // TYPE_ALARM.
        switch (requestCode) {
            case 1:
            case 2:
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingItemId, getRingtoneType(requestCode));
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending action is cleared after any result, granted or not.
        pendingRequestCode = -1;
        pendingItemId = -1;
    }
    //endregion

    //region Options menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is forced onto the toolbar with its own icon, whatever the menu resource says.
        MenuItem shareItem = menu.findItem(R.id.share);
        if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }

        // The refresh item exists only for expandable lists. A spinner requested before the menu
        // existed is started now that refreshItem is known.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Calls the base overload, which adds no common items and returns true, so the menu is
        // shown.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null && shuffleModeItem.getSubMenu() != null) {
            // Marks the submenu entries matching the stored modes each time the menu opens.
            // Example: a stored SHUFFLE checks shuffle_mode_on. Repeat ONE_TRACK checks
            // repeat_mode_single, and any other value besides ALL_TRACKS checks repeat_mode_off.
            int checkedId = getShuffleMode() == Playlist.PlaylistShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
            MenuItem checkedItem = shuffleModeItem.getSubMenu().findItem(checkedId);
            if (checkedItem != null) {
                checkedItem.setChecked(true);
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null && repeatModeItem.getSubMenu() != null) {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            int checkedId;
            switch (getRepeatMode()) {
                case ONE_TRACK:
                    checkedId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    checkedId = R.id.repeat_mode_all;
                    break;
                default:
                    checkedId = R.id.repeat_mode_off;
                    break;
            }
            MenuItem checkedItem = repeatModeMenu.findItem(checkedId);
            if (checkedItem != null) {
                checkedItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Scrolls to the current track only when the service plays this list. Otherwise a
                // toast says there is none.
                if (isPlaylistPlaying() && playlist.getCurrentItem() != null) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                    return true;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;

            case R.id.refresh:
                // Saves the scroll position first, so the rebuilt list returns to the same rows.
                saveScrollPosition();
                expandPlaylist();
                return true;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;

            case R.id.share:
                shareNowPlaying();
                return true;

            case R.id.shuffle_mode_off:
                // Menu choices pass null, so showToast shows no message.
                setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, null);
                return true;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE, null);
                return true;

            case R.id.repeat_mode_off:
                // Repeat changes need a list. Without one the item falls through to the base
                // handler.
                if (playlist != null) {
                    setRepeatMode(Playlist.PlaylistRepeatMode.OFF, null);
                    return true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.PlaylistRepeatMode.ONE_TRACK, null);
                    return true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.PlaylistRepeatMode.ALL_TRACKS, null);
                    return true;
                }
                break;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    //endregion

    //region Music controls
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();

        // Hands this list to the service and plays its current track from the start, or track 0
        // when there is no list. Without a bound service the click does nothing.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.PLAYER_TYPE", 0);
                startService(intent);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // While the service plays this list, the service moves. Otherwise only the list's
            // cursor moves, and the redraw shows the new current row.
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                notifyListChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                notifyListChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between the two modes and shows a toast naming the new one.
            if (getShuffleMode() == Playlist.PlaylistShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.PlaylistRepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.PlaylistRepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.PlaylistRepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    private boolean isPlaylistPlaying() {
        // True only when the service is bound and holds the same list as this screen
        // (isSamePlaylist). Most player actions and every broadcast handler depend on it.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isCurrentTrack(int index) {
        // The row at index is the service's current track, and the service plays this list.
        return isPlaylistPlaying() && playlist.isCurrentIndex(index);
    }

    private void playTrackAt(int position) {
        if (playlist != null) {
            // The cursor moves even when no service is bound yet.
            playlist.setCurrentIndex(position);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem selectedAudio = adapter != null ? adapter.getItem(position) : null;

        // Plays only when the adapter has a row there and a service reference exists. Auto-resume
        // is turned off and playback starts at position 0.
        if (selectedAudio != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.TRACK_INDEX", position);
            startService(intent);
            // Forces the next updatePlayerUi to take the title from the service.
            titleView = null;

            // When not bound, binds with the play intent. updatePlayerUi then runs from
            // onServiceConnected.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }
    //endregion

    //region AudioListAdapter.ItemClickListener and TrackContextListener methods
    @Override
    public void onItemSelected(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrackAt(position);
        }
    }

    @Override
    public void onTrackContextMenu(ContextMenu menu, int position) {
        // Nothing is added for an index the list does not hold. The group id of each item names
        // its action, and the item id carries the track index read back in onContextItemSelected.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Info is offered only for a real item. Otherwise a generic header is shown.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry appears only on devices with telephony. Notification, alarm sound and
        // share are always offered.
        if (hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
    //endregion

    //region Context menu
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index. -1 marks an item not created by this screen, which goes
        // to the base.
        final int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        AudioItem selectedAudio = playlist != null ? playlist.getItem(trackIndex) : null;

        switch (item.getGroupId()) {
            //region Ringtone, notification and alarm sound
            case 1:
            case 2:
            case 3:
                // Groups 1 to 3 first need the system write-settings right (Android 6 and later).
                // handleRingtonePermission then needs the storage permission.
                if (canWriteSettings()) {
                    handleRingtonePermission(item.getGroupId(), trackIndex);
                } else {
                    requestWriteSettingsPermission(item.getGroupId(), trackIndex);
                }
                break;
            //endregion

            //region Share
            case 4:
                // Share reports a missing list or item. Otherwise it shares the track label, which
                // startShare replaces with the app text when it is empty.
                if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } else if (selectedAudio == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else {
                    startShare(buildTrackLabel(selectedAudio));
                }
                break;
            //endregion

            //region Track info
            case 6:
                if (selectedAudio != null) {
                    // pendingItem must be set before showDialog, because onPrepareDialog reads it
                    // to start the fetch.
                    pendingItem = selectedAudio;
                    showDialog(PROGRESS_DIALOG);
                }
                break;
            //endregion

            //region Download and play
            case 11:
                // Only cacheable files that are not live streams can be downloaded.
                if (selectedAudio != null && selectedAudio.isCacheable() && !selectedAudio.type.isLiveStream()) {
                    downloadAndPlay(trackIndex, selectedAudio);
                }
                break;
            //endregion

            //region Download
            case 12:
                if (selectedAudio != null && selectedAudio.isCacheable() && !selectedAudio.type.isLiveStream()) {
                    // Calls the bound cache service directly, or starts it with a DOWNLOAD intent
                    // with AUTOPLAY false.
                    if (cacheService != null) {
                        cacheService.downloadAudio(selectedAudio.uri);
                    } else {
                        Intent intent = new Intent("com.dallarix.religi.pallapa.mp3.terlengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.FROM_URI", selectedAudio.uri);
                        intent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
                break;
            //endregion

            //region Cancel download
            case 13:
                // Cancelling needs the bound cache service. Without it the item does nothing.
                if (selectedAudio != null && cacheService != null) {
                    cacheService.cancelDownload(selectedAudio.uri);
                }
                break;
            //endregion

            //region Play, pause, stop
            case 14:
            // Groups 14 and 15 both play the track from the start.
            case 15:
                playTrackAt(trackIndex);
                break;

            case 16:
                // Pause and stop act only on the service's current track of this list.
                if (isCurrentTrack(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                if (isCurrentTrack(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            //endregion

            //region Rewind
            case 18:
                if (audioService != null && playlist != null) {
                    // The current track is sought to 0. The cache's saved progress for the track
                    // is set to 0 when the cache is bound. The list is redrawn when either
                    // happened.
                    boolean current = isCurrentTrack(trackIndex);
                    if (current) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                    }
                    if (cacheService != null) {
                        cacheService.setProgress(playlist.getItemKey(trackIndex), 0);
                    }
                    if (current || cacheService != null) {
                        notifyListChanged();
                    }
                }
                break;
            //endregion

            //region Delete cached file
            case 19:
                if (selectedAudio != null) {
                    // Deletes through the bound cache service, or starts it with a DELETE intent
                    // when unbound.
                    if (cacheService != null) {
                        cacheService.deleteCache(selectedAudio.uri);
                    } else {
                        Intent intent = new Intent("com.dallarix.religi.pallapa.mp3.terlengkap.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.FROM_URI", selectedAudio.uri);
                        startService(intent);
                    }
                }
                break;
            //endregion

            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group reports the item as consumed.
        return true;
    }

    // Downloads the track into the cache; AudioCacheService then sends the PLAY intent, which reloads this
    // screen's playlist first if the service is playing another one.
    private void downloadAndPlay(int trackIndex, AudioItem audio) {
        // The PLAY intent carries index, player type, list id, manager prefix and title, so the
        // service can play the track once the download finishes, even if this screen is gone.
        Intent playIntent = new Intent("com.dallarix.religi.pallapa.mp3.terlengkap.audio.action.PLAY", null, this, AudioService.class);
        playIntent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.PLAYER_TYPE", 0);
        playIntent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.PLAYLIST_ID", playlist.id);
        playIntent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.PLAYLIST_MANAGER_PREFIX", Audio377247_PlaylistManager.getActionPrefix());
        if (audio.title != null && audio.title.length() > 0) {
            playIntent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.TITLE", audio.title);
        }
        // A nested PendingIntent that reloads this screen's saved list file, for the service to
        // send first.
        Intent loadIntent = Audio377247_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
        playIntent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));

        // The request code comes from NotificationIds.next(). PendingIntents whose intents differ
        // only in extras are told apart solely by request code, so a reused code would return the
        // earlier one with its old extras.
        PendingIntent pendingIntent = PendingIntent.getService(this, NotificationIds.next(), playIntent, 0);
        // A null PendingIntent stops here with a toast, before any download starts.
        if (pendingIntent == null) {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            return;
        }

        if (cacheService != null) {
            // Bound: the cache service gets the address, false, true and the PendingIntent.
            // Unbound: a DOWNLOAD intent with AUTOPLAY true and the PendingIntent as
            // AUTOPLAY_INTENT.
            cacheService.download(audio.uri, false, true, pendingIntent);
        } else {
            Intent intent = new Intent("com.dallarix.religi.pallapa.mp3.terlengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.FROM_URI", audio.uri);
            intent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.AUTOPLAY", true);
            intent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.AUTOPLAY_INTENT", pendingIntent);
            startService(intent);
        }
    }
    //endregion

    //region Dialog methods
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG:
                // Each dialog is created once per id until removeDialog. The inflated view is kept
                // for onPrepareDialog and onSaveInstanceState.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so a later recreation does
                                // not show the dialog again.
                                trackInfoReady = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                trackInfoReady = false;
                            }
                        })
                        .create();

            case PROGRESS_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and removes the dialog, so the next
                        // showDialog builds a fresh one. With no task running, nothing is changed.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Runs on every showDialog, and when a dialog is restored after recreation. The info
        // dialog is filled only when data is ready.
        if (id == TRACK_INFO_DIALOG) {
            if (!trackInfoReady || trackInfoView == null) {
                return;
            }
            TextView titleText = trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // An empty title shows the track_has_no_title text instead.
                titleText.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
            }
            setInfoLine(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackArtist);
            setInfoLine(R.id.album_heading, R.id.album_line, R.id.album_text, trackAlbum);
            setInfoLine(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
            setInfoLine(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
            setInfoLine(R.id.description_heading, R.id.description_line, R.id.description_text, trackDescription);

            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // Posted so the scroll applies after the ScrollView has laid out its new content.
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.scrollTo(0, trackInfoScrollY);
                    }
                });
            }
        } else if (id == PROGRESS_DIALOG) {
            // Each showing of the progress dialog starts a fetch, including one restored with the
            // saved pendingItem.
            loadTrackInfo(pendingItem);
        }
    }

    // Starts the task that fetches the info of the item; its listener closes the progress dialog and shows the info
    private void loadTrackInfo(AudioItem selectedItem) {
        if (selectedItem == null) {
            // With no item there is nothing to fetch, so the failure runnable is posted.
            mainHandler.post(new Audio377247TrackInfoFailed(this));
            return;
        }

        pendingItem = selectedItem;
        // Three sources. A live stream asks the server for its status. An asset reads tags from
        // the packaged file. Anything else reads tags from its address.
        if (selectedItem.type.isLiveStream()) {
            // A stream that already failed is not asked again
            if (selectedItem.uri != null && !selectedItem.uri.equals(lastBadHtml)) {
                Downloader downloader = new Downloader(new Audio377247StreamStatusListener(this, selectedItem));
                infoTask = downloader;
                downloader.execute(selectedItem.uri);
            } else {
                // A stream without an address, or one that failed before, shows only its title and
                // description.
                showTrackInfo(selectedItem, ResolvedTrack.empty());
            }
        } else if (selectedItem.isAsset()) {
            AssetInfoTask assetInfoTask = new AssetInfoTask(new Audio377247TrackInfoLoaded(this, selectedItem));
            infoTask = assetInfoTask;
            try {
                String assetFile = selectedItem.uri;
                String folder = playlist != null ? playlist.folder : null;
                // Asset paths are relative to the list's folder. Example: folder "music" and uri
                // "a.mp3" open "music/a.mp3". An empty or missing folder uses the uri alone.
                if (folder != null && !"".equals(folder)) {
                    assetFile = folder + "/" + assetFile;
                }
                assetInfoTask.execute(getAssets().openFd(assetFile));
            } catch (IOException e) {
                // An asset that cannot be opened clears the fetch and shows the item's own
                // description instead.
                e.printStackTrace();
                infoTask = null;
                pendingItem = null;
                mainHandler.post(new Audio377247ShowTrackDescription(this, selectedItem));
            }
        } else {
            StreamInfoTask streamInfoTask = new StreamInfoTask(new Audio377247TrackInfoLoaded(this, selectedItem));
            infoTask = streamInfoTask;
            streamInfoTask.execute(selectedItem.uri);
        }
    }

    private void setInfoLine(int headingId, int lineId, int textId, String value) {
        // An empty value hides its heading, separator and text together. The text is set only when
        // there is a value.
        boolean hasValue = value != null && value.length() > 0;
        int visibility = hasValue ? View.VISIBLE : View.GONE;

        View heading = trackInfoView.findViewById(headingId);
        if (heading != null) {
            heading.setVisibility(visibility);
        }
        View line = trackInfoView.findViewById(lineId);
        if (line != null) {
            line.setVisibility(visibility);
        }
        TextView text = trackInfoView.findViewById(textId);
        if (text != null) {
            if (hasValue) {
                text.setText(value);
            }
            text.setVisibility(visibility);
        }
    }

    /**
     * Static bridge through which the listeners of this package reach the private showTrackInfo.
     */
    static void showResolvedTrackInfo(Audio377247 activity, AudioItem item, ResolvedTrack info) {
        activity.showTrackInfo(item, info);
    }

    // Shows the info of a live stream: its server status, or just its title when there is none
    private void showTrackInfo(final AudioItem item, final ResolvedTrack info) {
        // The fetch fields are cleared at once. The rest runs on the main thread through
        // mainHandler.
        infoTask = null;
        pendingItem = null;

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(PROGRESS_DIALOG);

                String shoutcastStatus = "";
                trackTitle = item.title;
                // ResolvedTrack.empty() is compared by reference, so the placeholder that
                // loadTrackInfo passes for a skipped stream adds no server lines.
                if (info != null && info != ResolvedTrack.empty()) {
                    String newLine = System.getProperty("line.separator");
                    // A non-empty song title goes under the stream title after a blank line.
                    // Example: "Radio" and "Song" give "Radio", a blank line, then "Song".
                    if (info.getSongTitle().length() > 0) {
                        trackTitle = item.title + newLine + newLine + info.getSongTitle();
                    }
                    // The status line says online when status is non-zero, followed by listeners,
                    // peak, maximum and bitrate, one per line.
                    shoutcastStatus = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + newLine + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                            + newLine + getString(R.string.metadata_peak_listeners, info.peakListeners)
                            + newLine + getString(R.string.metadata_max_listeners, info.maxListeners)
                            + newLine + getString(R.string.metadata_bitrate, info.bitrate);
                }

                trackInfoShoutcast = shoutcastStatus;
                // Tag fields are blanked, so values from an earlier file track do not show for a
                // stream.
                trackArtist = "";
                trackAlbum = "";
                trackInfoYear = "";
                trackDescription = item.description;
                trackInfoScrollY = 0;
                trackInfoReady = true;
                showDialog(TRACK_INFO_DIALOG);
            }
        });
    }
    //endregion

    //region Service connections
    private final ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Takes the service from the binder's reference and refreshes the controls before
            // looking at playlists.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updatePlayerUi();

            // The current-time label blinks when the service is paused on this list.
            if (isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                blinker.start();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // An empty service gets this list without starting playback. The same list is
                // replaced by the service's own instance, so the rows show its current track.
                // Another screen's list is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Show the list the service plays, with its current track
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A track requested by the launching intent plays once the service is there, and
                // only once.
                if (autoPlayIndex >= 0) {
                    playTrackAt(autoPlayIndex);
                    autoPlayIndex = -1;
                }
            }

            // Indicators show the stored modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last reference, and bindRequested
            // stays true, so onStart does not bind again.
            serviceBound = false;
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Nothing is done when the binder holds no service.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            if (cacheService == null) {
                return;
            }
            // Selects the shared cache file, then merges this screen's own cache file into it,
            // before syncing.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeCache("Audio377247_cache.dat");

            // A newer connection replaces any sync still running. The activity reference is set
            // before execute, because doInBackground reads it.
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio377247.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };
    //endregion

    //region Updates
    private void updatePlayerUi() {
        // Looked up on each call, since onStop clears it. Layouts without a seek bar skip all
        // player UI.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (isPlaylistPlaying()) {
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is taken from the service only when the title view was not looked up
                // yet, no text is known, or the text is "no track", so an error message stays
                // visible.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int position = audioService.getCurrentPosition();
                // Negative positions are drawn as 0.
                seekBar.setProgress(Math.max(position, 0));
                setCurrentTimeText(TimeFormat.format(position));
                setTotalTimeText(TimeFormat.format(audioService.getDuration()));

                if (audioService.isPlaying()) {
                    // Removing first keeps a single chain of per-second updates.
                    seekBar.removeCallbacks(progressUpdater);
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(seekBarListener);
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            // The service is not playing this list, so the controls reset to "no track" and the
            // rows lose any playing mark.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTitleText(getString(R.string.no_track));
            stopBlinking();
            notifyListChanged();
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only while playing this list. Play shows otherwise.
        boolean isPlaying = playing && isPlaylistPlaying();
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    private void setTitleText(String title) {
        // Stored before the view check, so the text survives into saved state even without a title
        // view.
        statusText = title;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTimeText(String currentTime) {
        // Looked up lazily once, then reused.
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void stopBlinking() {
        // Stops the blinker and makes the label visible, since a tick may have left it hidden.
        blinker.stop();
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void notifyListChanged() {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void startRefreshAnimation() {
        // Puts the indeterminate progress view in place of the refresh icon. Without the menu item
        // yet, the request is recorded in progressWhenReady.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            progressWhenReady = false;
        } else {
            // The menu is not there yet: onCreateOptionsMenu starts it
            progressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            // Restores the icon and drops any recorded request.
            MenuItemCompat.setActionView(refreshItem, null);
        }
        progressWhenReady = false;
    }

    private void applyToolbarColors(int foregroundColor) {
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        // Foreground comes from the argument when set, else from the toolbar theme's text colour,
        // else the current accentColor is kept. dimColor is derived from the theme when there is
        // one.
        if (foregroundColor != -1) {
            accentColor = foregroundColor;
        } else if (themeId != 0) {
            accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
        }
        dimColor = themeId != 0 ? ThemeUtils.getDimColor(ThemeUtils.getThemedContext(this, themeId), accentColor) : accentColor;

        int[] buttonIds = {R.id.play, R.id.pause, R.id.prev, R.id.next};
        for (int buttonId : buttonIds) {
            ImageView button = findViewById(buttonId);
            if (button != null) {
                // SRC_IN tints every opaque pixel of the icon with the colour.
                button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            }
        }
        int[] textIds = {R.id.track_title, R.id.time_current, R.id.time_total};
        for (int textId : textIds) {
            TextView text = findViewById(textId);
            if (text != null) {
                text.setTextColor(accentColor);
            }
        }
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void updateShuffleIndicator(Playlist.PlaylistShuffleMode shuffleMode) {
        ImageView imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setImageResource(R.drawable.ic_shuffle_black_24dp);
            // Accent when shuffle is on, dim when off.
            imageView.setColorFilter(shuffleMode == Playlist.PlaylistShuffleMode.SHUFFLE ? accentColor : dimColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.PlaylistRepeatMode repeatMode) {
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            // The single-repeat icon is used for ONE_TRACK. The icon is dim only for OFF.
            imageView.setImageResource(repeatMode == Playlist.PlaylistRepeatMode.ONE_TRACK
                    ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp);
            imageView.setColorFilter(repeatMode == Playlist.PlaylistRepeatMode.OFF ? dimColor : accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void showToast(String message) {
        // null or empty messages, as menu actions pass, show nothing.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(message);
            toast.show();
        }
    }

    private final SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            // Only user drags seek, and only while the service plays this list. The time label
            // follows the thumb either way.
            if (fromUser && audioService != null) {
                if (isPlaylistPlaying()) {
                    audioService.seekTo(progress);
                }
                setCurrentTimeText(TimeFormat.format(progress));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar bar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
        }
    };

    // Toggles the current time label while playback is paused
    private final BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the label's visibility. Nothing happens until the label has been
            // looked up.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Redraws position and time, then reschedules itself one second later while playing. A
            // pause or stop, or a seek bar cleared by onStop, ends the chain.
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                seekBar.setProgress(Math.max(position, 0));
                setCurrentTimeText(TimeFormat.format(position));
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    //endregion

    //region View
    private void refreshList() {
        // Nothing is drawn before onCreate has found the list view.
        if (recyclerView == null) {
            return;
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter == null) {
            // The first call creates the adapter with this screen as click and context listener.
            // Later calls only swap the list.
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio377247));
        } else {
            adapter.setPlaylist(playlist);
        }
        restoreScrollPosition();

        // A notification tap asks for a track: play it unless the service is busy with another list
        if (playlist != null && audioService != null && autoPlayIndex >= 0) {
            // The requested track starts when the service is stopped, or paused on another list
            // (&& binds before ||). Example: paused on this same list, the track is not started.
            // The index is used up either way.
            boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist) {
                playTrackAt(autoPlayIndex);
            }
            autoPlayIndex = -1;
        }
    }

    private void restoreScrollPosition() {
        if (layoutManager != null) {
            // Row saved by saveScrollPosition, or 0 on first use.
            layoutManager.scrollToPosition(getPreferences(MODE_PRIVATE).getInt("listIndex", 0));
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, when no row is fully visible, is stored as 0.
            if (firstItem == RecyclerView.NO_POSITION) {
                firstItem = 0;
            }
            // commit writes synchronously, so the value is on disk before the screen stops.
            getPreferences(MODE_PRIVATE).edit().putInt("listIndex", firstItem).commit();
        }
    }
    //endregion

    //region Preferences
    private SharedPreferences getModePrefs() {
        return getSharedPreferences(MODE_PREFS, MODE_PRIVATE);
    }

    private Playlist.PlaylistShuffleMode getShuffleMode() {
        // Defaults: SEQUENTIAL shuffle and OFF repeat when nothing is stored.
        return Playlist.PlaylistShuffleMode.valueOf(getModePrefs().getString(PLAYLIST_MODE_KEY, Playlist.PlaylistShuffleMode.SEQUENTIAL.name()));
    }

    private Playlist.PlaylistRepeatMode getRepeatMode() {
        return Playlist.PlaylistRepeatMode.valueOf(getModePrefs().getString(REPEAT_MODE_KEY, Playlist.PlaylistRepeatMode.OFF.name()));
    }

    private void setShuffleMode(Playlist.PlaylistShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            // Shuffling the local list reorders it, so the rows are redrawn. Turning shuffle off
            // only changes the mode.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.PlaylistShuffleMode.SHUFFLE) {
                playlist.shuffle();
                notifyListChanged();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            // The service's list takes the same mode, which then also holds while another screen's
            // list is playing.
            servicePlaylist.shuffleMode = shuffleMode;
            // The service may play this very list, which is then shuffled already
            if (shuffleMode == Playlist.PlaylistShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);
        // The choice is stored before the toast, so the next newExpander and getter see it.
        getModePrefs().edit().putString(PLAYLIST_MODE_KEY, shuffleMode.name()).commit();
        showToast(toastMessage);
    }

    private void setRepeatMode(Playlist.PlaylistRepeatMode repeatMode, String toastMessage) {
        // Service, local list, indicator and stored value all take the same mode.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);
        getModePrefs().edit().putString(REPEAT_MODE_KEY, repeatMode.name()).commit();
        showToast(toastMessage);
    }
    //endregion

    //region Share
    private void shareNowPlaying() {
        String text = "";

        // Prefers the service's now-playing text plus the track's public address. Without a track,
        // it uses this list's current item. An empty result makes startShare use the app text.
        if (audioService != null && audioService.hasTrack()) {
            String nowPlaying = audioService.getNowPlayingText();
            if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                text = getString(R.string.listening_to, nowPlaying);
            }
            // Add the direct address, if any
            AudioItem current = audioService.getCurrentItem();
            if (current != null && current.hasPublicUri()) {
                // Example: text "Listening to X" and address "u" give "Listening to X u". With no
                // text, only "u".
                text = text.length() > 0 ? text + " " + current.uri : current.uri;
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            text = buildTrackLabel(playlist.getCurrentItem());
        }

        startShare(text);
    }

    private void startShare(String text) {
        // Empty text becomes "listening to" with the screen's label, or the app's label when the
        // index names no screen.
        if (text == null || text.length() == 0) {
            text = getString(R.string.listening_to, AppInfo.getName(this, activityId));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(intent);
    }

    // "Listening to Title (album, artist, year) address", or "" when the item has neither title nor address
    private String buildTrackLabel(AudioItem audio) {
        // Example: title "A", album "B", no artist, year "2000" gives "A (B, 2000)", plus the
        // address if public. With no title, the bare address is used. The result is wrapped in
        // listening_to.
        String label = "";

        if (audio != null) {
            if (audio.title != null && audio.title.length() > 0) {
                label = audio.title;
                String details = "";
                for (String detail : new String[] {audio.album, audio.artist, audio.year}) {
                    if (detail != null && detail.length() > 0) {
                        details = details.length() > 0 ? details + ", " + detail : detail;
                    }
                }
                if (details.length() > 0) {
                    label += " (" + details + ")";
                }
                if (audio.hasPublicUri()) {
                    label += " " + audio.uri;
                }
            } else if (audio.uri != null) {
                label = audio.uri;
            }
        }

        return label.length() > 0 ? getString(R.string.listening_to, label) : "";
    }
    //endregion

    //region Ringtone, notification and alarm sound
    private static int getRingtoneType(int requestCode) {
        // Group 2 means notification and 3 alarm. 1, and any other value, means ringtone.
        switch (requestCode) {
            case 2:
                return RingtoneManager.TYPE_NOTIFICATION;
            case 3:
                return RingtoneManager.TYPE_ALARM;
            default:
                return RingtoneManager.TYPE_RINGTONE;
        }
    }

    private boolean canWriteSettings() {
        // Before API 23 the right comes with installation. From 23 on, the user grants it in
        // system settings.
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    /**
     * Stores the action, then asks. OK opens this package's system page, whose result arrives in
     * onActivityResult. Cancel or back drops the action.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package name is written out, so it must equal the app's id for the page
                    // to open on this app.
                    intent.setData(Uri.parse("package:com.dallarix.religi.pallapa.mp3.terlengkap"));
                    startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                } else {
                    pendingRequestCode = -1;
                    pendingItemId = -1;
                }
            }
        });
    }

    private void handleRingtonePermission(int requestCode, int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;

        // With storage access it starts at once. If a rationale is due, it explains first.
        // Otherwise it asks directly. The group code doubles as the permission request code.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            startSetRingtoneService(itemId, getRingtoneType(requestCode));
            pendingRequestCode = -1;
            pendingItemId = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        ActivityCompat.requestPermissions(Audio377247.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                    } else {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                }
            });
        } else {
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by which. Dismissing the dialog drops
     * the pending action.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                })
                .create()
                .show();
    }

    private void startSetRingtoneService(int itemId, int type) {
        // Checks in order: storage mounted, a list, a valid item, not a live stream, and telephony
        // for ringtones. Each failure shows its own toast.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem selectedAudio = playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null;
        if (selectedAudio == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (selectedAudio.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (type == RingtoneManager.TYPE_RINGTONE && !hasTelephony()) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        // The service gets the item, the list's folder for asset paths, and the RingtoneManager
        // type.
        intent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.SetRingtoneService.AUDIO_ITEM", selectedAudio);
        intent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    private String getSoundTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                return getString(R.string.ringtone);
        }
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Treats a missing TelephonyManager as a phone. Only PHONE_TYPE_NONE counts as no
        // telephony.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    //endregion

    //region PlaylistManager
    private Playlist.PlaylistExpander newExpander() {
        // Every list built here has the same name, automatic expansion, the stored modes and this
        // class as owner.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = PLAYLIST_NAME;
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        return expander;
    }

    private void loadPlaylist(long maxAgeMilliSecs) {
        // The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED when no usable file
        // exists. The second triggers expandPlaylist.
        Intent intent = Audio377247_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
        intent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.dallarix.religi.pallapa.mp3.terlengkap.Audio377247.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio377247_PlaylistManager.class);
        // Seeds the manager with a list built from the expander's settings, then passes the
        // resource ids to expand. The result is saved to the same file afterwards.
        Audio377247_PlaylistManager.setLoadedPlaylist(newExpander().build());
        intent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio377247_track_files);
        intent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio377247_track_titles);
        intent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio377247_track_descriptions);
        intent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio377247_track_types);
        intent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED, or an ERROR with status ERROR_EXPANDING.
        startRefreshAnimation();
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.dallarix.religi.pallapa.mp3.terlengkap.Audio377247.PlaylistManager.action.SAVE", null, this, Audio377247_PlaylistManager.class);
        intent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager takes the list through its static slot, so this must be set before the SAVE
        // intent is handled.
        Audio377247_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    // Takes the manager's list, with the saved modes, and hands it to the service if the service plays this list
    private boolean takeManagerPlaylist() {
        // null means the manager holds no list, and nothing changes.
        Playlist loaded = Audio377247_PlaylistManager.getLoadedPlaylist();
        if (loaded == null) {
            return false;
        }

        playlist = loaded;
        // Stored modes override whatever the loaded list carried.
        playlist.repeatMode = getRepeatMode();
        playlist.shuffleMode = getShuffleMode();
        syncAudioServicePlaylist();
        refreshList();
        updateShuffleIndicator(playlist.shuffleMode);
        updateRepeatIndicator(playlist.repeatMode);
        return true;
    }

    // Keeps the service's current track when it plays the same list; leaves another screen's list alone
    private void syncAudioServicePlaylist() {
        if (audioService == null) {
            return;
        }

        // With no list in the service, this list is simply handed over.
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.sync();

            // An equal list needs no matching. A different list that is not the same playlist
            // belongs to another screen and is left in place.
            if (!servicePlaylist.matches(playlist)) {
                if (!servicePlaylist.isSamePlaylist(playlist)) {
                    return;
                }

                int index = servicePlaylist.getCurrentIndex();
                AudioItem current = audioService.getCurrentItem();
                // Keeps the service's index when its item is the service's current item. Otherwise
                // it looks the current item up in the new list, then by address. Example: a track
                // moved from 3 to 5 in a re-expanded list becomes current at 5.
                if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), current)) {
                    index = -1;
                    if (current != null) {
                        index = playlist.indexOf(current);
                        if (index == -1) {
                            index = playlist.indexOfUri(current.uri);
                        }
                    }
                }
                if (playlist.isValidIndex(index)) {
                    playlist.setCurrentIndex(index);
                }
            }

            // The new list takes the service's playback state before replacing the service's list.
            playlist.state = audioService.getPlaybackState();
        }

        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
    }

    private final class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A loaded list is saved back and the controls refreshed. Blinking resumes if the
            // service is paused on it.
            if ("com.dallarix.religi.pallapa.mp3.terlengkap.Audio377247.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (takeManagerPlaylist()) {
                    savePlaylist();
                    updatePlayerUi();
                    if (isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        blinker.start();
                    }
                }
            } else if ("com.dallarix.religi.pallapa.mp3.terlengkap.Audio377247.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so it is built afresh.
                expandPlaylist();
            } else if ("com.dallarix.religi.pallapa.mp3.terlengkap.Audio377247.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                takeManagerPlaylist();
                stopRefreshAnimation();
            } else if ("com.dallarix.religi.pallapa.mp3.terlengkap.Audio377247.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.dallarix.religi.pallapa.mp3.terlengkap.PlaylistManager.extra.STATUS");
                // The status string must be a PlaylistStatus name, or valueOf throws. Only
                // ERROR_EXPANDING stops the spinner.
                if (status != null && PlaylistStatus.valueOf(status) == PlaylistStatus.ERROR_EXPANDING) {
                    stopRefreshAnimation();
                }
            }
        }
    }
    //endregion

    //region CacheService
    // Brings the cache entries of the playlist's tracks in line with the files on disk and the player state
    static final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Static, so the task holds the screen only through this field. It reads the screen's
         * fields from its background thread.
         */
        Audio377247 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            Playlist playlist = activity.playlist;
            AudioCacheService cache = activity.cacheService;
            AudioService player = activity.audioService;
            boolean changed = false;

            if (playlist == null || cache == null) {
                return false;
            }

            // With caching off, no file counts as existing, so complete entries are marked
            // incomplete below.
            boolean cacheEnabled = CachePrefs.isCacheEnabled();
            boolean autoDownload = CachePrefs.isAutoDownload();
            // The playing item is looked at only when the service plays this list. Otherwise
            // AudioItem.empty() stands in for it.
            boolean servicePlaylistLoaded = player != null && playlist.isSamePlaylist(player.getPlaylist());
            AudioItem playingItem = servicePlaylistLoaded ? player.getCurrentItem() : AudioItem.empty();

            // Stops early when cancelled.
            for (int i = 0, n = playlist.size(); i < n && !isCancelled(); ++i) {
                AudioItem item = playlist.getItem(i);
                if (item == null) {
                    continue;
                }
                String key = item.uri;
                boolean itemPlaying = item.matches(playingItem);

                if (cache.containsItem(key)) {
                    CacheItem cacheItem = cache.getCacheItem(key);
                    boolean fileExists = cacheEnabled && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                            && new File(cache.getFilePath(key)).exists();

                    // A complete entry whose file is gone becomes incomplete. A DOWNLOADED entry
                    // not yet complete becomes complete if its file exists, or returns to NONE
                    // otherwise.
                    if (cacheItem.complete) {
                        if (!fileExists) {
                            cache.setComplete(key, false);
                            changed = true;
                        }
                    } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                        if (fileExists) {
                            cache.setComplete(key, true);
                        } else {
                            cache.setStatus(key, CacheItem.CacheStatus.NONE);
                        }
                        changed = true;
                    }

                    // With a player bound, queued items start downloading when auto-download is
                    // on. Entries still marked playing or streaming for a track that is not
                    // playing become STOPPED.
                    if (player != null) {
                        CacheItem.CacheStatus status = cacheItem.status;
                        if (autoDownload && status == CacheItem.CacheStatus.QUEUED) {
                            if (item.isCacheable() && !item.type.isLiveStream()) {
                                cache.downloadAudio(key);
                            }
                        } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && !itemPlaying) {
                            cache.setStatus(key, CacheItem.CacheStatus.STOPPED);
                            changed = true;
                        }
                    }
                }

                // The playing track's entry takes the player's state: STREAMING or PLAYING while
                // playing, PAUSED while paused.
                if (servicePlaylistLoaded && itemPlaying) {
                    if (player.isPlaying()) {
                        cache.setStatus(key, player.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
                        changed = true;
                    } else if (player.isPaused()) {
                        cache.setStatus(key, CacheItem.CacheStatus.PAUSED);
                        changed = true;
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // Redraws only when something changed and the task was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                activity.notifyListChanged();
            }
        }
    }
    //endregion

    //region Receiver
    private final class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another screen's list are not ours
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.dallarix.religi.pallapa.mp3.terlengkap.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.STATE");

                // Preparing shows the new title and the pause button, resets the time, and stops
                // the blink.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        setTitleText(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Playing refreshes the whole player UI, which also restarts the per-second
                    // updates.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows play and blinks the time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        blinker.start();
                        break;

                    case Stopped:
                        // Stopped resets seek and time. It blanks the title unless it already says
                        // "no track".
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                }

                // Rows are redrawn after every state change, so the playing mark follows.
                notifyListChanged();
            } else if ("com.dallarix.religi.pallapa.mp3.terlengkap.broadcast.POSITION_CHANGED".equals(action)) {
                // Only the seek bar and time label move. The value is the SEEK_POSITION extra, 0
                // if absent.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.dallarix.religi.pallapa.mp3.terlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.NOW_PLAYING_TEXT");
                // Empty text shows "no track". While stopped, any other text is blanked unless the
                // title already says "no track".
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }
                setTitleText(title);
            } else if ("com.dallarix.religi.pallapa.mp3.terlengkap.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.ERROR_MESSAGE");
                // A player error replaces the title text. Messages without text are ignored.
                if (message != null) {
                    setTitleText(message);
                }
            }
        }
    }
    //endregion
}
