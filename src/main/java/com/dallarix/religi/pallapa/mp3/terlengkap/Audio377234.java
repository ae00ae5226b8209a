/*
 * Shows a list of audio tracks with play, pause, skip, seek, shuffle and repeat controls, driving
 * playback through a bound AudioService and download state through a bound AudioCacheService. The
 * playlist is built straight from string-array resources, or loaded and expanded by the
 * Audio377234_PlaylistManager service, whose results arrive as local broadcasts. onStart binds
 * both services and registers the receivers, and onStop saves an expandable playlist, cancels the
 * cache sync, unbinds and unregisters. audioService and audioCacheService stay null until their
 * connections report in, so every use checks them. Context menu actions set sounds after
 * permission checks, and track info is fetched behind a progress dialog.
 */
package com.dallarix.religi.pallapa.mp3.terlengkap;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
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
 * Acts as the click listener for the transport buttons and as both callbacks of AudioListAdapter,
 * so row taps and row context menus come back into this activity.
 */
public class Audio377234 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.TrackContextListener {

	private static boolean firstLaunch = true;

	/**
	 * Static, so one checker is shared by every instance; isParentReachable passes it this
	 * activity and the string "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	@Override
	public String[] getParentClassNamesArray() {
		// The class names come from the activity_000_classes string-array resource rather than
		// from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

    //region Field declarations
	private int toolbarColor;
	/**
	 * Obtained in onCreate; all three receivers registered in onStart go through it, so they only
	 * see broadcasts sent with LocalBroadcastManager inside this process.
	 */
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Set when cacheConnection reports in and read by the context menu and CacheSyncTask; while it
	 * is null, download and delete requests fall back to starting AudioCacheService with an
	 * intent.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Holds the value bindService returned, so a failed bind leaves it false and the next onStart
	 * tries again; onStop only unbinds when it is true.
	 */
	private boolean cacheBound;
	/**
	 * Started by cacheConnection once the cache service is bound, and cancelled and dropped in
	 * onStop.
	 */
	private CacheSyncTask cacheTask;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Dialog ids for showDialog. TRACK_INFO has the same value 2 as NOTIFICATION below, but one is
	 * only used as a dialog id and the other only as a sound type.
	 */
	static final int TRACK_INFO = 2;
	static final int PROGRESS_DIALOG = 3;
	/**
	 * Root of the inflated track info layout, created in onCreateDialog and searched by
	 * onPrepareDialog and onSaveInstanceState.
	 */
	private View trackInfoView;
	/**
	 * The trackInfo fields are filled by showTrackInfo, saved to and restored from the instance
	 * Bundle, and copied into the dialog views by onPrepareDialog, so a recreated dialog shows the
	 * same content.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched; non-null while the progress dialog's task runs,
	 * cleared when the task is cancelled or showTrackInfo runs, and saved in the Bundle so
	 * onCreate knows a fetch was in flight.
	 */
	AudioItem gettingTrackInfo;
	InfoLoadTask infoTask;
	/**
	 * Compared by isNewUrl with a stream URI; a match makes onPrepareDialog skip the network
	 * fetch. Declared volatile, so a value written on any thread is seen by the next read.
	 */
	volatile String lastBadHtml;

	private Playlist playlist;
	private AudioService audioService;
	/**
	 * bindPending is set as soon as bindService is called, so onStart does not issue a second bind
	 * before onServiceConnected sets serviceBound; onStop unbinds if either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;

	/**
	 * needRefreshAction decides whether the refresh menu item is kept; startPending asks
	 * refreshList or the service connection to play track 0; progressPending remembers a refresh
	 * animation requested before the menu existed.
	 */
	private boolean needRefreshAction;
	private boolean startPending;
	private boolean progressPending;
	/**
	 * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retaining;
	/**
	 * Kept from onCreateOptionsMenu only while needRefreshAction is true and null otherwise, which
	 * is how startRefreshAnimation knows it must defer.
	 */
	private MenuItem refreshItem;

	private String statusText;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private ImageButton playButton, pauseButton;

    /**
     * Sound type codes sent to SetRingtoneService. They differ from the request codes 1 to 3 used
     * for context menu groups and permission requests: request 3 maps to ALARM, whose value is 4.
     */
    private static final int RINGTONE = 1;
    private static final int NOTIFICATION = 2;
    private static final int ALARM = 4;
    /**
     * Request and track kept while a permission dialog or the system settings screen is open, so
     * the callbacks can resume the right action; -1 in either means nothing is pending.
     */
    private int pendingRequest = -1;
    private int pendingTrackId = -1;

    /**
     * True when the track resources need expansion by the playlist manager; it then drives loading
     * on create and restart, saving on stop, and the refresh action.
     */
    private boolean playlistExpandable;
    /**
     * True while the track info dialog is visible; the dialog's OK button and cancel set it back
     * to false.
     */
    boolean showingTrackInfo;
    /**
     * -1 until onCreate looks it up through AppInfo; it is used to name the app in fallback share
     * text.
     */
    int activityId = -1;
    private PlayerType playerType = PlayerType.STREAM;

    //region COLORS
    private int accentColor = -536870913;
    /**
     * dimColor starts equal to accentColor; applyThemeColors later sets accentColor from the
     * toolbar theme or swatch and derives dimColor from it.
     */
    private int dimColor = accentColor;
    //endregion

    //region ListActivity restore fields
    private static final String LIST_INDEX = "listIndex";
    /**
     * Keys in the activity's own preferences, written by saveScrollPosition and read by
     * restoreScrollPosition.
     */
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String PLAYER_STATE = "playerState";
    /**
     * File the playlist manager loads from and saves to for this activity's expandable playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio377234_playlist.json";
    private static final String ACTIVITY_TITLE = "Audio";
    private static final String ACTIVITY_NAME = "Audio377234";
    /**
     * Name set on both playlists this class builds, in onCreate and in expandPlaylist.
     */
    private static final String PLAYLIST_ID = "Audio377234/playlist_4";
    /**
     * Name of the preferences file holding the shuffle and repeat modes under the two keys below;
     * it is opened with getSharedPreferences, so any code using the same name sees the same
     * values.
     */
    private static final String CONFIG_KEY = "com.dallarix.religi.pallapa.mp3.terlengkap.AudioActivity";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    //endregion

    private static final String TIME_CURRENT = "0:00";
    /**
     * Shown when there is no position or duration, for example when the service reports -1.
     */
    private static final String TIME_TOTAL = "0:00";

    /**
     * Built in the constructor; it reschedules itself on the seek bar every 1000 ms while the
     * service is playing.
     */
    private Runnable progressUpdater;
    /**
     * Built in the constructor, started when playback pauses and stopped when it resumes, stops or
     * the activity is destroyed.
     */
    private BlinkTimer blinkTimer;
    private PendingLoader pendingLoader;
    /**
     * Gate both the context menu entries and their handlers for setting sounds and for sharing.
     */
    private boolean allowRingtone = true;
    private boolean allowNotification = true;
    private boolean allowAlarm = true;
    private boolean allowShare = true;
    /**
     * When true the share item is pinned as an action in the toolbar; when false it is removed
     * from the menu.
     */
    private boolean showShareAction = true;
    private boolean blinkOn = false;
    /**
     * Created while the activity is constructed, so the Runnables posted to it run on the thread
     * that created the activity.
     */
    private final Handler handler = new Handler();
    /**
     * Created on first use by showToast and reused for every later message.
     */
    private Toast toast = null;
    /**
     * Rotation of the default display captured in onCreate; it stays -1 if no display is returned.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; refreshList or the service
     * connection plays it once and resets it to -1.
     */
    private int autoPlayTrack = -1;
    //endregion

    //region Android lifecycle methods
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio377234_activity_title);

        // The controls come from a ViewStub; setInflatedId(View.NO_ID) keeps whatever id the
        // music_controls layout root declares, and if inflation yields nothing the stub is hidden.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The transport buttons are optional in the layout; any that are missing simply get no
        // listener.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, because it is used without a null check here and
        // throughout the class.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (activityId == -1) {
            activityId = AppInfo.getActivityId(this);
        }

        // restoringInfo becomes true when the saved state says the info dialog was showing or a
        // fetch was in flight; that makes loadPlaylist receive a max age of 0 below.
        boolean restoringInfo;
        if (bundle != null) {
            restoringInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            gettingTrackInfo = bundle.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                restoringInfo = true;
            }
            // The dialog fields are restored so onPrepareDialog can refill the track info dialog
            // that the framework recreates.
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            // Restoring the status line here shows the last title or error before the service
            // reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which leaves auto-play off.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startPending = false;

        // When the playlist manager is idle, this decides how to get the list: expandable
        // resources are loaded asynchronously from the saved file, while others are built
        // synchronously from the track arrays and shown at once.
        if (!Audio377234_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio377234_track_types, R.array.Audio377234_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Reuse a saved playlist for a day unless a dialog is being restored
                loadPlaylist(!showingTrackInfo && !restoringInfo ? 86400000L : 0L);
            } else {
                // Non-expandable tracks become a playlist from four parallel string arrays, with
                // shuffle and repeat taken from the saved preferences.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = PLAYLIST_ID;
                Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio377234_track_files,
                        R.array.Audio377234_track_titles, R.array.Audio377234_track_descriptions,
                        R.array.Audio377234_track_types);
                loaded.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshList();
            }
        } else {
            // The manager is already busy, so its broadcast will deliver the playlist; only a
            // fresh start recomputes the flags, since a restore already read them from the Bundle.
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio377234_track_types,
                        R.array.Audio377234_track_files);
            }
            // If the busy manager is expanding, the spinner is requested now;
            // startRefreshAnimation defers it until the menu exists.
            if (Audio377234_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyThemeColors to take the color from the toolbar theme instead of a swatch.
        applyThemeColors(-1);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Read on every start, so a changed preference takes effect when the activity comes back.
        playerType = PodcastPreferences.getPlayerType(this);

        // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates the
        // service if needed, and the result arrives in audioConnection.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.dallarix.religi.pallapa.mp3.terlengkap.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound takes the bind result, so a bind that fails is retried on the next onStart.
        if (!cacheBound) {
            cacheBound = bindService(new Intent("com.dallarix.religi.pallapa.mp3.terlengkap.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        //region Register receivers
        if (audioServiceReceiver == null) {
            // Each receiver is created and registered only while its field is null; onStop
            // unregisters and nulls them, so every start registers exactly one of each.
            IntentFilter filter = new IntentFilter("com.dallarix.religi.pallapa.mp3.terlengkap.broadcast.STATE_CHANGED");
            filter.addAction("com.dallarix.religi.pallapa.mp3.terlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dallarix.religi.pallapa.mp3.terlengkap.broadcast.POSITION_CHANGED");
            filter.addAction("com.dallarix.religi.pallapa.mp3.terlengkap.broadcast.TRACK_CHANGED");
            filter.addAction("com.dallarix.religi.pallapa.mp3.terlengkap.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            // Listens for the success and error broadcasts named after SetRingtoneService.
            IntentFilter filter = new IntentFilter("com.dallarix.religi.pallapa.mp3.terlengkap.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dallarix.religi.pallapa.mp3.terlengkap.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            // Covers the five results the playlist manager broadcasts: loaded, not loaded, saved,
            // expanded and error.
            IntentFilter filter = new IntentFilter("com.dallarix.religi.pallapa.mp3.terlengkap.Audio377234.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dallarix.religi.pallapa.mp3.terlengkap.Audio377234.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dallarix.religi.pallapa.mp3.terlengkap.Audio377234.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dallarix.religi.pallapa.mp3.terlengkap.Audio377234.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dallarix.religi.pallapa.mp3.terlengkap.Audio377234.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        //endregion

        updateTrackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Persists the first fully visible row plus the playlist's state and current index before
        // the activity may be stopped.
        saveScrollPosition();
        retaining = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart: an EXPANDED status re-runs
        // expansion, a SAVED status reloads the file if it is under a day old, and any other
        // status does nothing.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus state = Audio377234_PlaylistManager.getStatus(this);
            if (state == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (state == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        //region Save playlist
        if( playlistExpandable == true
            && Audio377234_PlaylistManager.isSavingOrExpanding(this) == false ) {
            // Skipped while the manager reports that it is saving or expanding, leaving that run
            // to finish on its own.
            savePlaylist();
        }
        //endregion
        //region Stop cache task
        if( cacheTask != null ) {
            // AsyncTask then calls onCancelled instead of onPostExecute, and the loop in
            // doInBackground stops at its next isCancelled check.
            cacheTask.cancel(true);
            cacheTask = null;
        }
        //endregion
        //region Unregister services
        if( serviceBound == true || bindPending == true ) {
            // bindPending counts too, because a bind was requested even if onServiceConnected has
            // not run yet.
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }
        if( cacheBound == true ) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        //endregion
        //region Unregister receivers
        if( audioServiceReceiver != null ) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if( setRingtoneReceiver != null ) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if( playlistManagerReceiver != null ) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        //endregion
        trackTitleView = null;
        // Dropping trackTitleView makes updateTrackUi fetch the title from the service again, and
        // a null seekBar makes progressUpdater return without rescheduling until updateTrackUi
        // finds the bar again.
        seekBar = null;
        //region Misc. cleanup
        stopRefreshAnimation();
        //endregion
    }

    @Override
	public void onDestroy() {
		//region Stop info task
		if( infoTask != null ) {
			// Cancels any running track info fetch and forgets its item before the activity goes
			// away.
			infoTask.cancel(true);
			infoTask = null;
		}
		gettingTrackInfo = null;
		//endregion
		blinkTimer.stop();
		audioService = null;
		super.onDestroy();
	}

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Only a fetch in progress is saved; on restore, its presence makes onCreate treat the
        // state as restoring info.
        if (gettingTrackInfo != null) {
            bundle.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the dialog so the description reopens at the same
        // place; when the dialog is not showing, no offset is written and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressPending);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio377234_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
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
    protected void onToolbarSwatchReady(final int backgroundColor, final int bodyTextColor) {
        // -1 means the swatch has no background color, so the toolbar color and the controls
        // background are left alone, while text and icon colors are still applied.
        if (backgroundColor != -1) {
			toolbarColor = backgroundColor;

			// Found by id after inflation, which relies on the stub keeping the layout root's own
			// id.
			LinearLayout musicControlsView = findViewById(R.id.music_controls);
			if (musicControlsView != null) {
				musicControlsView.setBackgroundColor(toolbarColor);
			}
		}
        applyThemeColors(bodyTextColor);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used for the write settings screen
        if (requestCode == 50) {
            // When the user granted the setting, the stored request continues to the storage
            // permission step; otherwise the pending request is dropped.
            if (canWriteSettings()) {
                if (pendingRequest != -1 && pendingTrackId != -1) {
                    checkStoragePermissionAndSet(pendingRequest, pendingTrackId);
                }
            } else {
                pendingRequest = -1;
                pendingTrackId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes match the context menu groups: 1 ringtone, 2 notification, 3 alarm. The
        // sound is set only if the first result is granted, and the pending request is cleared
        // whether or not it was.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackId, RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackId, NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackId, ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequest = -1;
        pendingTrackId = -1;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
			int viewId = view.getId();

			// Play hands the activity's playlist to the service and starts its current index, or 0
			// when there is no playlist, from position 0.
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					final Playlist p = playlist;
					int playIndex = (p != null) ? p.getCurrentIndex() : 0;
					playIntent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.TRACK_INDEX", playIndex);
					playIntent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
				return;

			}

			// Pause and stop are sent to the service class as start commands with the service's
			// own action strings; nothing happens before the service connects.
			if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
				return;

			}

			if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				return;

			}

			// When the service is playing this list, the service moves to the previous track;
			// otherwise only the local playlist's index moves and the rows are redrawn to show it.
			if (viewId == R.id.prev) {
				if (isCurrentPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				return;

			}

			// Same as previous, but advancing with MANUAL as the reason.
			if (viewId == R.id.next) {
				if (isCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				    startService(nextIntent);
				} else {
					if (playlist != null) {
						playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				return;

			}

			// Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL is treated as
			// on and switches to SEQUENTIAL.
			if (viewId == R.id.indicator_shuffle) {
		        Playlist.PlaylistShuffleMode mode = getShuffleMode();
                if (mode == Playlist.PlaylistShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				return;

			}

			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the new
			// mode.
			if (viewId == R.id.indicator_repeat) {
      	        Playlist.PlaylistRepeatMode mode = getRepeatMode();
				switch (mode) {
                    case OFF:
		                setRepeatMode(Playlist.PlaylistRepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
    	                setRepeatMode(Playlist.PlaylistRepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
		                setRepeatMode(Playlist.PlaylistRepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
				}
			}
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is pinned to the toolbar with its icon when showShareAction is set,
		// otherwise it is removed.
		if (showShareAction == true) {
			final MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
                }
			}

		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when needRefreshAction is set; if a refresh animation was
		// requested before the menu existed, it starts now that refreshItem is known.
		if( needRefreshAction == true ) {
			refreshItem = menu.findItem(R.id.refresh);
			if( progressPending == true ) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

	    return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {

        // Checks the shuffle submenu entry for the current mode so the radio group reflects the
        // saved preference.
        final MenuItem itemShuffleMode = menu.findItem(R.id.shuffle_mode);
        if (itemShuffleMode != null) {
            final SubMenu subMenuShuffleMode = itemShuffleMode.getSubMenu();
            if (subMenuShuffleMode != null) {
				MenuItem subMenuItem;
                Playlist.PlaylistShuffleMode mode = getShuffleMode();
				if (mode == Playlist.PlaylistShuffleMode.SEQUENTIAL) {
					subMenuItem = subMenuShuffleMode.findItem(R.id.shuffle_mode_off);
				} else {
					subMenuItem = subMenuShuffleMode.findItem(R.id.shuffle_mode_on);
				}
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}

        // Repeat mode maps ONE_TRACK to single, ALL_TRACKS to all, and anything else to off.
        final MenuItem itemRepeatMode = menu.findItem(R.id.repeat_mode);
        if (itemRepeatMode != null) {
            final SubMenu subMenuRepeatMode = itemRepeatMode.getSubMenu();
            if (subMenuRepeatMode != null) {
        		MenuItem subMenuItem;
                Playlist.PlaylistRepeatMode mode = getRepeatMode();
				switch (mode) {
					case ONE_TRACK:
						subMenuItem = subMenuRepeatMode.findItem(R.id.repeat_mode_single);
						break;

					case ALL_TRACKS:
						subMenuItem = subMenuRepeatMode.findItem(R.id.repeat_mode_all);
						break;

					default:
						subMenuItem = subMenuRepeatMode.findItem(R.id.repeat_mode_off);
						break;
                }
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
		// Items left with handled false, including the two shuffle items and repeat items without
		// a playlist, are also passed to the superclass.
		boolean handled = false;

		final int itemId = item.getItemId();

		switch (itemId) {

			// Scrolls to the current index only when the service is playing this list and it has a
			// current item; otherwise a toast says there is none.
			case R.id.goto_current_track:
				handled = true;
				if (isCurrentPlaylist() && playlist.getCurrentItem() != null) {
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
					break;
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			// Saves the scroll position first, then asks the manager to expand the playlist again.
			case R.id.refresh:
				handled = true;
				saveScrollPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.PlaylistRepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.PlaylistRepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.PlaylistRepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			// Share text is chosen in order: the service's now-playing text plus the item's public
			// URI when the service has a track; otherwise the description of the local current
			// item; otherwise the app name.
			case R.id.share:
				handled = true;
                String text = "";
				if( audioService != null
				 && audioService.hasTrack() ) {

                    //region Get text of play to share
                    String nowPlaying = audioService.getNowPlayingText();
                    if ( (nowPlaying != null)
                      && (nowPlaying.length() > 0)
                      && !nowPlaying.equals( getString(R.string.no_track) ) ) {
                        // For example, now-playing text "Song A" with a public URI "a.mp3" gives
                        // listening_to filled with "Song A", then a space and "a.mp3"; now-playing
                        // text equal to no_track is ignored.
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    //endregion

                    //region Add direct download URL, if any
                    AudioItem currentItem = audioService.getCurrentItem();
				    if( currentItem != null
				 	 && currentItem.hasPublicUri() ) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                    //endregion

				} else if( playlist != null
                        && playlist.getCurrentIndex() != -1 ) {
                    text = getItemDescription( playlist.getCurrentItem() );
				}

				// If every source was empty, the app name from AppInfo fills the listening_to
				// string instead.
				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppInfo.getName(this, activityId));
				}

				Intent sendIntent = new Intent( Intent.ACTION_SEND );
				sendIntent.setType( "text/plain" );
				sendIntent.putExtra( Intent.EXTRA_TEXT, text );
        	    startActivity(sendIntent);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, null);
                break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE, null);
       			break;

			case R.id.stop:
				if (audioService != null) {
					final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;

			default:
				break;

		}
		return handled || super.onOptionsItemSelected(item);
	}

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item id is the track position, because onTrackContextMenu adds each entry with
        // the position as its id; the group id selects the action.
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        boolean trackEvent = false;
        switch (groupId) {
            // Group 6 opens the progress dialog; onPrepareDialog then starts the fetch for
            // gettingTrackInfo.
            case 6:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        gettingTrackInfo = selected;
                        showDialog(PROGRESS_DIALOG);
                    }
                }
                break;

            //region SET TYPE FILE
            case 1:
                // Groups 1 to 3 need WRITE_SETTINGS first: if it is already allowed, the flow goes
                // straight to the storage check; otherwise requestWriteSettings stores the request
                // and onActivityResult resumes it.
                if (allowRingtone) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(1, itemId);
                        break;
                    }
                    requestWriteSettings(1, itemId);
                }
                break;

            case 2:
                if (allowNotification) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(2, itemId);
                        break;
                    }
                    requestWriteSettings(2, itemId);
                }
                break;

            case 3:
                if (allowAlarm) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(3, itemId);
                        break;
                    }
                    requestWriteSettings(3, itemId);
                }
                break;
            //endregion

            //region SHARE
            case 4:
                // Shares the selected row's description, or the app-name text when the description
                // is empty.
                if (allowShare) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            String text = getItemDescription(selected);
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, AppInfo.getName(this, activityId)) : text;
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            //endregion

            //region Download and play
            case 11:
                // Download-and-play applies only to cacheable items that are not live streams. A
                // play intent for this track is wrapped in a PendingIntent and handed to the cache
                // service as the autoplay intent, with a second PendingIntent for the manager's
                // load intent attached to it.
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
                        // Each NotificationIds.next call supplies the request code of one
                        // PendingIntent, so the play and load PendingIntents get separate codes.
                        int requestCode = NotificationIds.next();
                        Playlist p = playlist;
                        String title = selected.title;
                        Intent playIntent = new Intent("com.dallarix.religi.pallapa.mp3.terlengkap.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.PLAYER_TYPE", 0);
                        if (p != null) {
                            playIntent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.PLAYLIST_ID", p.id);
                        }
                        playIntent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio377234_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio377234_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // With the cache service bound, the download is requested directly;
                            // otherwise the same request goes out as a DOWNLOAD start intent with
                            // AUTOPLAY true.
                            if (audioCacheService != null) {
                                audioCacheService.download(selected.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.dallarix.religi.pallapa.mp3.terlengkap.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                startService(downloadIntent);
                            }
                            trackEvent = true;
                        } else {
                            // A null PendingIntent is reported as failure to start the audio
                            // service.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            //endregion

            //region Download
            case 12:
                // Download without playback, with the same cacheable and non-live checks, and
                // AUTOPLAY false on the fallback intent.
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.dallarix.religi.pallapa.mp3.terlengkap.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.FROM_URI", selected.uri);
                            downloadIntent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.downloadAudio(selected.uri);
                        }
                    }
                }
                break;
            //endregion

            case 13:
                // Cancelling needs the bound cache service; there is no intent fallback here.
                if (playlist != null && audioCacheService != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        audioCacheService.cancelDownload(selected.uri);
                    }
                }
                break;

            case 14:
            case 15:
                // Groups 14 and 15 both play the track and count as an event.
                playTrack(itemId);
                trackEvent = true;
                break;

            case 16:
                // Pause and stop act only when the service is playing this list and the row is its
                // current track; auto-resume is turned off first.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            //region Rewind
            case 18:
                // Rewind: for the service's current track it seeks to 0 and resets the cached
                // progress for the item key; for any other track only the cached progress is
                // reset. The rows are redrawn only if something changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemKey(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemKey(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            //endregion

            //region Delete cached file
            case 19:
                // Deletes the cached file, through the bound cache service or else through a
                // DELETE start intent.
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.dallarix.religi.pallapa.mp3.terlengkap.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.FROM_URI", selected.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCache(selected.uri);
                        }
                    }
                }
                break;
            //endregion

            default:
                return super.onContextItemSelected(item);
        }
        // trackEvent is set only by the download-and-play and play cases.
        if (trackEvent) {
            getEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }
    //endregion

    //region AudioListAdapter.ItemClickListener methods
    @Override
    public final void onItemSelected(final int index) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if( index < 0 ) {
			return;
		}

		playTrack(index);

		getEventName();
		getActivityTitleForAnalytics();
    }
    //endregion

    //region AudioListAdapter.TrackContextListener methods
    @Override
    public final void onTrackContextMenu(final ContextMenu menu, final int position) {
		// Entries are added only for a valid position. Group ids match the switch in
		// onContextItemSelected: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share, each using
		// the row position as item id.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
		    // Track info is offered only when the item exists; otherwise the header falls back to
		    // a generic title.
		    if (item != null) {
			    menu.setHeaderTitle(item.title);

				//region TRACK INFO
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				//endregion
			} else {
	    		menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			//region SET TYPE FILE
			if( allowRingtone == true
			 && hasTelephony() ) {
				// The ringtone entry is added only on devices whose phone type is not NONE,
				// matching the check in setSound.
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if( allowNotification == true ) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if( allowAlarm == true ) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			//endregion

			//region SHARE
			if( allowShare == true ) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
			//endregion
		}
    }
    //endregion

    //region Dialog methods
    @Override
    protected Dialog onCreateDialog(final int id) {
		switch( id ) {
			case TRACK_INFO:
				// The inflated view is kept in trackInfoView so onPrepareDialog and
				// onSaveInstanceState can reach its children.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				final Dialog trackInfoDialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
							    showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(final DialogInterface dialog) {
							    showingTrackInfo = false;
							}
						}).create();
				return trackInfoDialog;

			case PROGRESS_DIALOG:
				// Indeterminate spinner shown while the info task runs.
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
		        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
		            @Override
		            public void onCancel(DialogInterface dialog) {
				        // Cancelling the dialog stops the running task and removes the dialog, so
				        // the next showDialog builds a fresh one through onCreateDialog.
				        if (infoTask != null) {
			                infoTask.cancel(true);
				            infoTask = null;
				            gettingTrackInfo = null;

							removeDialog(PROGRESS_DIALOG);
				        }
				    }
			    });
				return progressDialog;
		}
		return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
        // onPrepareDialog runs on every showDialog, so the views are refilled from the trackInfo
        // fields each time.
        if (id == TRACK_INFO) {
		    if( showingTrackInfo
			 && trackInfoView != null ) {

                //region Set title
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
				if( titleText != null ) {
					// The title falls back to track_has_no_title when empty.
					if( (trackInfoTitle != null)
					 && (trackInfoTitle.length() > 0) ) {
				        titleText.setText(trackInfoTitle);
					} else {
				        titleText.setText( getString(R.string.track_has_no_title) );
					}
                }
                //endregion

				//region Set artist line
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = trackInfoView.findViewById(R.id.artist_text);
				// Each optional section (artist, album, year, stream status, description) shows
				// its heading, divider line and text only when its string is non-empty, and hides
				// all three otherwise.
				if( (trackInfoArtist != null) && (trackInfoArtist.length() > 0) ) {
					if( artistHeading != null ) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if( artistLine != null ) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if( artistText != null ) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if( artistHeading != null ) {
						artistHeading.setVisibility(View.GONE);
					}
					if( artistLine != null ) {
						artistLine.setVisibility(View.GONE);
					}
					if( artistText != null ) {
						artistText.setVisibility(View.GONE);
					}
				}
				//endregion

				//region Set album line
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = trackInfoView.findViewById(R.id.album_text);
				if( (trackInfoAlbum != null) && (trackInfoAlbum.length() > 0) ) {
					if( albumHeading != null ) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if( albumLine != null ) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if( albumText != null ) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if( albumHeading != null ) {
						albumHeading.setVisibility(View.GONE);
					}
					if( albumLine != null ) {
						albumLine.setVisibility(View.GONE);
					}
					if( albumText != null ) {
						albumText.setVisibility(View.GONE);
					}
				}
				//endregion

				//region Set year line
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = trackInfoView.findViewById(R.id.year_text);
				if( (trackInfoYear != null) && (trackInfoYear.length() > 0) ) {
					if( yearHeading != null ) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if( yearLine != null ) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if( yearText != null ) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if( yearHeading != null ) {
						yearHeading.setVisibility(View.GONE);
					}
					if( yearLine != null ) {
						yearLine.setVisibility(View.GONE);
					}
					if( yearText != null ) {
						yearText.setVisibility(View.GONE);
					}
				}
				//endregion

				//region Set Shoutcast section
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
				// The stream status block is the multi-line text showTrackInfo builds from stream
				// metadata; it is empty when showTrackInfo got none.
				if( (trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0) ) {
					if( shoutcastHeading != null ) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if( shoutcastLine != null ) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if( shoutcastText != null ) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if( shoutcastHeading != null ) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if( shoutcastLine != null ) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if( shoutcastText != null ) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				//endregion

				//region Set description line
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
				if( (trackInfoDescription != null)
				 && (trackInfoDescription.length() > 0) ) {
					if( descriptionHeading != null ) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if( descriptionLine != null ) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if( descriptionText != null ) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

                        // Posting delays the scroll until pending layout has run, so the restored
                        // offset applies to the filled-in description.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if( scrollView != null ) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
					    }
					}
				} else {
					if( descriptionHeading != null ) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if( descriptionLine != null ) {
						descriptionLine.setVisibility(View.GONE);
					}
					if( descriptionText != null ) {
						descriptionText.setVisibility(View.GONE);
					}
				}
				//endregion
			}

		} else if (id == PROGRESS_DIALOG) {
			// The progress dialog starts the fetch. Live streams use a Downloader with a stream
			// status listener, unless the URI matches lastBadHtml, in which case the dialog goes
			// straight to empty info.
			final AudioItem item = gettingTrackInfo;
			if( item != null ) {
				//region Check if streaming or local file
				if( item.type.isLiveStream() ) {
					//region STREAM
					if( isNewUrl(item.uri) ){
						gettingTrackInfo = item;
                        final Audio377234StreamStatusListener listener = new Audio377234StreamStatusListener(this, item);
				        final Downloader task = new Downloader(listener);
				        infoTask = task;
				        task.execute(new String[]{item.uri});
				        return;
					}
				    showTrackInfo(item, ResolvedTrack.empty());
				    return;
				    //endregion
				}

				//region FILE
				gettingTrackInfo = item;
                final Audio377234TrackInfoLoaded listener = new Audio377234TrackInfoLoaded(this, item);
		        // Files bundled as assets are opened through AssetManager.openFd and read by
		        // AssetInfoTask; other files go to StreamInfoTask by URI.
		        if( item.isAsset() ) {
                    final AssetInfoTask task = new AssetInfoTask(listener);
					infoTask = task;
					try {
						final String filename = item.uri;
						final String folder = (playlist != null) ? playlist.folder : null;
						// For example, folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null
						// or empty folder leaves "a.mp3".
						final String path = ((folder != null) && !"".equals(folder)) ? (folder + "/" + filename) : filename;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch( final IOException e ) {
						// If the asset cannot be opened, the fetch state is cleared and only the
						// description is shown through the posted Runnable.
						e.printStackTrace();
						infoTask = null;
						gettingTrackInfo = null;
						if (handler != null) {
							handler.post(new Audio377234ShowTrackDescription(this, item));
						}
						return;
					}
				}
                final StreamInfoTask task = new StreamInfoTask(listener);
				infoTask = task;
                task.execute(new String[]{item.uri});
				return;
				//endregion
				//endregion
			}
			// Reached only when gettingTrackInfo was null; a failure Runnable is posted instead.
			if( handler != null ) {
				handler.post(new Audio377234TrackInfoFailed(this));
			}
		}
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        // The same click listener receives both buttons and tells them apart by its which
        // argument; back or an outside touch goes to the cancel listener.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener)
                .create().show();
    }
    //endregion

    //region Service connections
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
			// The binder must be a ServiceBinder or this cast throws.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
	        serviceBound = true;
            updateTrackUi();
			// If the service is paused on this list, the time label starts blinking right away.
			if (audioService != null
			 && isCurrentPlaylist()
			 && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			// If the service already holds this same non-empty playlist, the activity adopts the
			// service's instance so both share one current index; if the service has no tracks,
			// the activity's playlist is pushed to it; a different non-empty service playlist is
			// left alone.
			if (playlist != null && audioService != null) {
				final Playlist p = audioService.getPlaylist();
				if (p != null && p.size() != 0) {
					if (playlist.isSamePlaylist(p)) {
						playlist = p;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);

						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(p);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}

				// A pending auto-play track takes priority over startPending, which plays track 0;
				// both are consumed here.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					startPending = false;
				} else if (startPending) {
					playTrack(0);
					startPending = false;
				}
			}

			updateShuffleIcon( getShuffleMode() );
			updateRepeatIcon( getRepeatMode() );
		}

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            serviceBound = false;
        }
    };

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder service) {
			// The shared cache file is set to audio_cache.dat and the per-activity file is merged
			// into it before CacheSyncTask starts, so the task reads the merged records.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeCache(ACTIVITY_NAME + "_cache.dat");
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio377234.this;
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			cacheBound = false;
			pendingLoader = null;
		}
	};
    //endregion

	//region Constructor
	public Audio377234() {
		// Toggles the current time label while playback is paused
		blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                // Each tick flips blinkOn, so the label alternates between visible and invisible
                // on successive ticks; nothing happens until the label has been found.
                if (currentTimeView != null) {
                    if (blinkOn == true) {
					    currentTimeView.setVisibility(View.VISIBLE);
                    } else {
					    currentTimeView.setVisibility(View.INVISIBLE);
					}
				    blinkOn = !blinkOn;
                }
            }
        });

        //region progressUpdater
		progressUpdater = new Runnable() {
			@Override
			public void run() {
				// Returns without rescheduling when the service or seek bar is gone, which ends
				// the cycle after onStop clears seekBar.
				if( audioService == null ) {
					return;
				}
				if( seekBar == null ) {
					return;
				}
				int pos = audioService.getCurrentPosition();
                // A position of -1 is written to the bar as is but shown as 0:00.
                if( pos != -1 ) {
					seekBar.setProgress(pos);
                    setCurrentTime( TimeFormat.format(pos) );
                } else {
					seekBar.setProgress(pos);
                    setCurrentTime(TIME_CURRENT);
                }
                // Reschedules only while playing, so a pause or stop ends the loop until
                // updateTrackUi posts it again.
                if( audioService.isPlaying() ) {
					seekBar.postDelayed(progressUpdater, 1000);
                }
			}
		};
		//endregion
	}
	//endregion

    //region Private methods
    private String getItemDescription(AudioItem item) {
	    // Builds "title (artist, album, year)" from the parts present, adds a public URI after a
	    // space, and falls back to the URI when there is no title. For example title "T", album
	    // "B" and year "2001" give "T (B, 2001)". A non-empty result is wrapped in listening_to;
	    // otherwise the empty string is returned.
	    String text = "";
	    if (item != null) {
	        if ( (item.title != null)
	          && (item.title.length() > 0) ) {
                text = item.title;
	        	String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;
		        boolean hasArtist = ( (trackArtist != null) && (trackArtist.length() > 0) );
		        boolean hasAlbum = ( (trackAlbum != null) && (trackAlbum.length() > 0) );
		        boolean hasYear = ( (trackYear != null) && (trackYear.length() > 0) );
				if (hasArtist || hasAlbum || hasYear) {
          			text += " (";
		            if (hasArtist) {
						text += trackArtist;
	            		if (hasAlbum) {
							text += ", " + trackAlbum;
    		            }
	            		if (hasYear) {
					        text += ", " + trackYear;
                        }
		            } else if (hasAlbum) {
    				    text += trackAlbum;
		            	if (hasYear) {
							text += ", " + trackYear;
						}
					} else if (hasYear) {
    					text += trackYear;
		            }
                    text += ")";
		        }

        		if (item.hasPublicUri()) {
    			    if (text.length() > 0) {
		    			text += " ";
                    }
                    text = text + item.uri;
                }
		    }
		    else {
		        String path = item.uri;
	            if( (path != null)
	             && (path.length() > 0) ) {
		            text = item.uri;
		        }
		    }
	    }
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

    /**
     * Stores the request before asking, so onRequestPermissionsResult can find the track. Without
     * WRITE_EXTERNAL_STORAGE, a rationale dialog comes first when the system suggests one, and the
     * permission request uses the same code 1 to 3 that onRequestPermissionsResult switches on.
     */
    private void checkStoragePermissionAndSet(int request, int trackId) {
        pendingRequest = request;
        pendingTrackId = trackId;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Audio377234.this,
                                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequest);
                            return;
                        }
                        pendingRequest = -1;
                        pendingTrackId = -1;
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequest = -1;
                        pendingTrackId = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, request);
            return;
        }
        // With the permission already granted, the sound is set at once and the pending request
        // cleared.
        switch (request) {
            case 1:
                setSound(trackId, RINGTONE);
                break;
            case 2:
                setSound(trackId, NOTIFICATION);
                break;
            case 3:
                setSound(trackId, ALARM);
                break;
            default:
                break;
        }
        pendingRequest = -1;
        pendingTrackId = -1;
    }

    private void requestWriteSettings(int request, int trackId) {
        pendingRequest = request;
        pendingTrackId = trackId;
        // The OK button opens the system write-settings screen for this package with request code
        // 50, which onActivityResult handles; the other button and back clear the pending request.
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.dallarix.religi.pallapa.mp3.terlengkap"));
                    startActivityForResult(intent, 50);
                    return;
                }
                pendingRequest = -1;
                pendingTrackId = -1;
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequest = -1;
                pendingTrackId = -1;
            }
        });
    }

    private void setSound(int position, int type) {
        // Checks run in order: storage mounted, playlist present, valid index, not a live stream,
        // telephony for ringtones; each failure shows its own toast and returns.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The item, the playlist folder and the sound type are handed to
                    // SetRingtoneService; the receiver registered in onStart listens for actions
                    // named after that service.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    private String getSoundTypeName(int type) {
        int resId;
        // Maps ALARM, RINGTONE and NOTIFICATION to their names; any other code, such as request
        // code 3, throws IllegalArgumentException.
        if (type != ALARM) {
            switch (type) {
                case RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // The local index moves even when nothing is played, so the list reflects the choice.
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // Playback starts only if the adapter has an item at the index and the service is
        // connected; otherwise the call only changes the local index.
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing trackTitleView makes updateTrackUi take the title from the service again.
            trackTitleView = null;
            // If the connection has dropped, the play intent is also used to bind again, and the
            // UI update waits for onServiceConnected.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateTrackUi();
        }
    }

    private void applyPlaylist(Playlist newPlaylist) {
        // Acts only with a connected service and a playlist to apply. When the service's playlist
        // matches newPlaylist, it is replaced directly with the playback state copied over.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.sync();
                // A service playlist that neither matches nor is the same list as newPlaylist is
                // left untouched.
                if (!current.matches(playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Carry the playing position over to the new playlist
                    int index = current.getCurrentIndex();
                    // When the service's current index no longer points at the playing item, the
                    // item is looked up in newPlaylist with indexOf and then indexOfUri. For
                    // example, an item playing at index 3 that now sits at 5 moves newPlaylist's
                    // current index to 5.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem playing = audioService.getCurrentItem();
                        if (playing != null) {
                            index = newPlaylist.indexOf(playing);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(playing.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index still -1, or out of range, leaves newPlaylist's own current index
                    // in place.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.state = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private boolean cacheFileExists(String fileName) {
        // False for a missing service or empty name; otherwise checks the file at the path the
        // cache service gives for that name.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }
    //endregion

    //region Updates
    private void applyThemeColors(int color) {
        // -1 takes the text color of the toolbar theme when the theme attribute resolves; any
        // other value is used directly.
        if (color == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }
        // dimColor stays equal to accentColor when no toolbar theme is found.
        dimColor = accentColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            dimColor = ThemeUtils.getDimColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
        }

        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        TextView timeCurrent = findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(accentColor);
        }
        ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start dimmed; updateShuffleIcon and updateRepeatIcon recolor them for
        // their mode.
        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(accentColor);
        }
    }

    private void updateTrackUi() {
		// Looks up the seek bar on every call, which undoes the null set in onStop. The bar is
		// enabled only while the service plays this list.
		if( (seekBar = findViewById(R.id.seekbar)) != null ) {
			if( audioService != null && isCurrentPlaylist() ) {
				seekBar.setEnabled(true);
				if( audioService.hasTrack() ) {
					seekBar.setMax( audioService.getDuration() );
                    // The title is refreshed from the service only when the view is unknown, no
                    // status was set, or the status is no_track, so an error text set by the
                    // receiver stays.
                    if( trackTitleView == null
					 || statusText == null
					 || statusText.equals( getString(R.string.no_track) ) ) {
						setTrackTitle( audioService.getNowPlayingText() );
					}
					String time;
					int pos = audioService.getCurrentPosition();
                    if( pos != -1 ) {
						seekBar.setProgress(pos);
                        time = TimeFormat.format(pos);
                    } else {
						seekBar.setProgress(0);
                        time = TIME_CURRENT;
                    }
					setCurrentTime(time);

					// A duration of -1 shows 0:00.
					int duration = audioService.getDuration();
					if( duration != -1 ) {
						time = TimeFormat.format(duration);
					} else {
						time = TIME_TOTAL;
					}
					setTotalTime(time);

                    // Starts progressUpdater only while playing.
                    if( audioService.isPlaying() ) {
					    seekBar.postDelayed(progressUpdater, 1000);
					}

				} else {
					seekBar.setProgress(0);
				}

				// Only user drags seek, and only while the service plays this list; the time label
				// follows any user drag.
				seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
						if( fromUser && (audioService != null) ) {
							if( isCurrentPlaylist() ) {
								audioService.seekTo(progress);
							}

                            setCurrentTime( TimeFormat.format(progress) );
                        }
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons( audioService.isPlaying() );

			} else {
				// Another list or no service: the controls are reset to a stopped look and the
				// rows are redrawn.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime(TIME_CURRENT);
				setTotalTime(TIME_TOTAL);
				setTrackTitle( getString(R.string.no_track) );
				stopBlinking();

				RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
				if( listAdapter != null ) {
					listAdapter.notifyDataSetChanged();
				}
			}
		}
	}

    /**
     * Used on Stopped, when the bar may not have been looked up yet.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime(TIME_CURRENT);
    }

    private void setShuffleMode(Playlist.PlaylistShuffleMode mode, String toastMessage) {
	    // Shuffling reorders the local playlist and redraws the rows.
	    if( playlist != null ) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.PlaylistShuffleMode.SHUFFLE) {
                playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
			}
		}

		Playlist p;
		if( audioService != null ) {
			p = audioService.getPlaylist();
		} else {
		    p = null;
		}
		// The service's playlist gets the same mode; it is reshuffled only when there is no local
		// playlist or its order differs from the local one.
		if( p != null ) {
            p.shuffleMode = mode;
            if (mode == Playlist.PlaylistShuffleMode.SHUFFLE
             && ( (playlist == null) || !p.hasSameOrder(playlist) ) ) {
				p.shuffle();
			}
        }
        updateShuffleIcon(mode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if( editor != null ) {
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
            	// commit writes synchronously, so the new mode is stored before getShuffleMode
            	// next reads it.
            	editor.commit();
            }
        }

		if( (toastMessage != null)
		 && (toastMessage.length() > 0) ) {
			showToast(toastMessage);
		}
	}

    private void updateShuffleIcon(Playlist.PlaylistShuffleMode mode) {
	    final ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
			// SHUFFLE tints with accentColor, SEQUENTIAL and anything else with dimColor.
			switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable( getResources().getDrawable(R.drawable.ic_shuffle_black_24dp) );
                    color = dimColor;
			 		break;

                case SHUFFLE:
                    color = accentColor;
                    break;

			 	default:
					button.setImageDrawable( getResources().getDrawable(R.drawable.ic_shuffle_black_24dp) );
					button.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
			 		return;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.PlaylistRepeatMode mode, String toastMessage) {
		// The service is told first, then the local playlist, the icon and the stored preference.
		if (audioService != null) {
            audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
            playlist.repeatMode = mode;
		}
        updateRepeatIcon(mode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if( editor != null ) {
            	editor.putString(REPEAT_MODE_KEY, mode.name());
            	editor.commit();
            }
        }

		if( (toastMessage != null)
		 && (toastMessage.length() > 0) ) {
			showToast(toastMessage);
		}
	}

    private void updateRepeatIcon(Playlist.PlaylistRepeatMode mode) {
	    final ImageView button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            int color;
			// OFF is dimmed; ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon,
			// both tinted with accentColor.
			switch (mode) {
                case OFF:
                    button.setImageDrawable( getResources().getDrawable(R.drawable.ic_repeat_black_24dp) );
                    color = dimColor;
                    break;

                case ONE_TRACK:
                    button.setImageDrawable( getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp) );
                    color = accentColor;
                    break;

                case ALL_TRACKS:
                    button.setImageDrawable( getResources().getDrawable(R.drawable.ic_repeat_black_24dp) );
                    button.setColorFilter( ThemeUtils.getAttrColor(this, R.attr.colorPrimary) );
                    color = accentColor;
                    break;

                default:
                    button.setImageDrawable( getResources().getDrawable(R.drawable.ic_repeat_black_24dp) );
                    button.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

    		button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void loadPlaylist(long maxAgeMillis) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes
        // the receiver expand the resources instead.
        Intent loadIntent = new Intent("com.dallarix.religi.pallapa.mp3.terlengkap.Audio377234.PlaylistManager.action.LOAD",
                null, this, Audio377234_PlaylistManager.class);
        loadIntent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    private void expandPlaylist() {
		final Intent expandIntent = new Intent("com.dallarix.religi.pallapa.mp3.terlengkap.Audio377234.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio377234_PlaylistManager.class);
        // A fresh playlist with the current modes is set as the manager's current playlist before
        // the expand request, and the four resource ids tell the manager where the tracks come
        // from.
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = PLAYLIST_ID;
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
  		expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio377234_PlaylistManager.setCurrentPlaylist(expander.build());

		expandIntent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio377234_track_files);
		expandIntent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio377234_track_titles);
		expandIntent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio377234_track_descriptions);
		expandIntent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio377234_track_types);
		expandIntent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // SAVE_AFTER_EXPANDING asks the manager to write PLAYLIST_FILENAME once expansion is done.
        expandIntent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

        startRefreshAnimation();
	}

    private void savePlaylist() {
		final Intent saveIntent = new Intent("com.dallarix.religi.pallapa.mp3.terlengkap.Audio377234.PlaylistManager.action.SAVE",
				null, this, Audio377234_PlaylistManager.class);
		saveIntent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
	    // The manager is given the playlist to save through setCurrentPlaylist before the SAVE
	    // request starts.
	    Audio377234_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once and afterwards only given the new playlist.
        if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio377234));
        } else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if( adapter != null ) {
				adapter.setPlaylist(playlist);
			}
        }

		// Scrolls back to the row saved by saveScrollPosition.
		restoreScrollPosition();

		if (playlist != null && audioService != null) {
			// Auto-play fires only if the service is stopped, or paused on a different list, so
			// this list's ongoing playback is not interrupted; the request is consumed either way,
			// and startPending is handled the same way with track 0.
			if( autoPlayTrack >= 0 ) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
		        if (audioService.isStopped()
		         || (audioService.isPaused() && (isCurrent == false)) ) {
			        playTrack(autoPlayTrack);
		        }
		        autoPlayTrack = -1;
			} else {
	            if (startPending == false) {
		            return;
	            }
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
		        if (audioService.isStopped()
		         || (audioService.isPaused() && (isCurrent == false)) ) {
                    playTrack(0);
                }
			}
            startPending = false;
		}
	}

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlinking() {
		// Does nothing until currentTimeView has been found; stopping also leaves the label
		// visible.
		if( (blinkTimer != null)
		 && (currentTimeView != null) ) {
    	    blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
		}
	}

    private void setTrackTitle(String title) {
        // statusText mirrors the title and is what updateTrackUi and the receiver compare against
        // no_track.
        statusText = title;
		if( trackTitleView == null ) {
            trackTitleView = findViewById(R.id.track_title);
		}
		if( trackTitleView != null ) {
            trackTitleView.setText(title);
		}
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private static String getEventName() {
		// The lower-cased title plus the suffix gives "audio_event".
		return ACTIVITY_TITLE.toLowerCase() + "_event";
	}
    //endregion

    //region Services
    private void updatePlayPauseButtons(boolean isPlaying) {
    	// Only the playlist the service is playing shows the pause button
    	isPlaying = isPlaying && isCurrentPlaylist();
		if( playButton == null ) {
		    playButton = findViewById(R.id.play);
		}
		if( playButton != null ) {
		    if( isPlaying == true ) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if( pauseButton == null ) {
		    pauseButton = findViewById(R.id.pause);
		}
		if( pauseButton != null ) {
		    if( isPlaying == true ) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
		    }
        }
	}
    //endregion

    //region Preferences
    private SharedPreferences getPrefs() {
        // Mode preferences live in the shared CONFIG_KEY file, while scroll state uses
        // getPreferences, the activity's own file.
        return getSharedPreferences(CONFIG_KEY, Context.MODE_PRIVATE);
    }

    private void saveScrollPosition() {

		// Get top visible, fully or partially
        if (layoutManager == null) {
            return;
		}
		// Only a fully visible first row is saved; NO_POSITION, for example an empty list, saves
		// 0.
		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if( index == RecyclerView.NO_POSITION ) {
			index = 0;
		}

		// Save index and top position
        final SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        if( sharedPref != null ) {
        	final SharedPreferences.Editor editor = sharedPref.edit();
            if( editor != null ) {
				editor.putInt(LIST_INDEX, index);
				if( playlist != null ) {
					// The playlist's state and current index are stored alongside the row index.
					editor.putString(PLAYER_STATE, playlist.state.name());
					editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
				}
				editor.commit();
			}
       }
   }

	private void restoreScrollPosition() {
        final SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
		if( sharedPref != null ) {
			// Defaults to the top row when nothing was saved.
			int index = sharedPref.getInt(LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}
    //endregion

    //region View
    private boolean isCurrentPlaylist() {
		// True only when both exist and the activity's list is the same playlist the service
		// holds; most UI updates and the receiver depend on it.
		return (audioService != null)
		    && (playlist != null)
		    && playlist.isSamePlaylist( audioService.getPlaylist() );
	}

    private Playlist.PlaylistShuffleMode getSavedShuffleMode() {
        Playlist.PlaylistShuffleMode result = null;
	    final SharedPreferences prefs = getPrefs();
		if( prefs != null ) {
            // Defaults to SEQUENTIAL; valueOf throws IllegalArgumentException if the stored name
            // is not a constant. The result is null only when no preferences object came back.
            String valueString = prefs.getString(PLAYLIST_MODE_KEY, Playlist.PlaylistShuffleMode.SEQUENTIAL.name());
            result = Playlist.PlaylistShuffleMode.valueOf(valueString);
        }
        return result;
	}

    private Playlist.PlaylistShuffleMode getShuffleMode() {
        Playlist.PlaylistShuffleMode result = Playlist.PlaylistShuffleMode.SEQUENTIAL;
        Playlist.PlaylistShuffleMode savedMode = getSavedShuffleMode();
	    // The saved mode wins; the playlist's mode, then the service's, are used only when the
	    // preferences are unavailable.
	    if( savedMode == null ) {
            if( playlist != null ) {
				result = playlist.shuffleMode;
		    } else if( audioService != null ) {
				result = audioService.getShuffleMode();
			}
		} else {
            result = savedMode;
		}
		return result;
	}

    private Playlist.PlaylistRepeatMode getSavedRepeatMode() {
        Playlist.PlaylistRepeatMode result = null;
	    final SharedPreferences prefs = getPrefs();
		if( prefs != null ) {
            // Same as the shuffle lookup, defaulting to OFF.
            String valueString = prefs.getString(REPEAT_MODE_KEY, Playlist.PlaylistRepeatMode.OFF.name());
            result = Playlist.PlaylistRepeatMode.valueOf(valueString);
        }
        return result;
	}

    private Playlist.PlaylistRepeatMode getRepeatMode() {
        Playlist.PlaylistRepeatMode result = Playlist.PlaylistRepeatMode.OFF;
        Playlist.PlaylistRepeatMode savedMode = getSavedRepeatMode();
	    if( savedMode == null ) {
            if( playlist != null ) {
				result = playlist.repeatMode;
		    } else if( audioService != null ) {
				result = audioService.getRepeatMode();
			}
		} else {
            result = savedMode;
		}
		return result;
	}

    private void startRefreshAnimation() {
		// Before the menu exists, the request is remembered in progressPending and
		// onCreateOptionsMenu starts it.
		if( refreshItem == null ) {
			progressPending = true;
		} else {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		}
	}

    private void stopRefreshAnimation() {
		if( refreshItem != null ) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		progressPending = false;
	}

    private boolean isNewUrl(String url){
        // False for null and for the URI recorded as lastBadHtml.
        return (url != null) && !url.equals(lastBadHtml);
	}

	private boolean canWriteSettings() {
		boolean canWrite = true;
        // Before Android M the WRITE_SETTINGS grant is not checked and is treated as allowed.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
        	canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	private boolean hasTelephony() {
		boolean result = true;

		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as
		// without.
		if ( (telephonyManager != null)
		  && (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) ) {
			result = false;
		}

		return result;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() );
	}
    //endregion

	//region PlaylistLoader
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if( "com.dallarix.religi.pallapa.mp3.terlengkap.Audio377234.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
				// Computed before playlist is replaced: true when the service exists and either
				// has no playlist or holds the same list as the activity's old one. For example, a
				// service playing a different list gives false, so that playback keeps its own
				// playlist.
				boolean replaceServicePlaylist = !( (audioService == null)
				                                 || ( (audioService.getPlaylist() != null)
				                                   && !audioService.getPlaylist().isSamePlaylist(playlist) ) );
				Playlist.PlaylistRepeatMode rm = getRepeatMode();
                Playlist.PlaylistShuffleMode sm = getShuffleMode();
				// The loaded playlist is taken from the manager and gets the saved modes before it
				// is applied to the service, shown and saved.
				Playlist p = Audio377234_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = rm;
					playlist.shuffleMode = sm;
					applyPlaylist(playlist);

					refreshList();
					updateShuffleIcon( getShuffleMode() );
                    updateRepeatIcon( getRepeatMode() );
					// The loaded playlist is written back to the same file right after loading.
					savePlaylist();

					if( replaceServicePlaylist ) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updateTrackUi();

					if( audioService != null
					 && isCurrentPlaylist()
					 && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) ) {
						startBlinking();
					}
				}
			}

			else if ("com.dallarix.religi.pallapa.mp3.terlengkap.Audio377234.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			    // No saved playlist is usable, so the tracks are expanded from resources instead.
			    expandPlaylist();
			}

			else if ("com.dallarix.religi.pallapa.mp3.terlengkap.Audio377234.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same as the loaded case, except the playlist is not saved here and the spinner
				// stops even if the manager held no playlist.
				boolean replaceServicePlaylist = !( (audioService == null)
				                                 || ( (audioService.getPlaylist() != null)
				                                   && !audioService.getPlaylist().isSamePlaylist(playlist) ) );
                Playlist.PlaylistRepeatMode rm = getRepeatMode();
                Playlist.PlaylistShuffleMode sm = getShuffleMode();
				Playlist p = Audio377234_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = rm;
					playlist.shuffleMode = sm;
					applyPlaylist(playlist);

					refreshList();
					updateShuffleIcon( getShuffleMode() );
                    updateRepeatIcon( getRepeatMode() );

					if( replaceServicePlaylist ) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				stopRefreshAnimation();
			}

			else if (!"com.dallarix.religi.pallapa.mp3.terlengkap.Audio377234.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
			      && "com.dallarix.religi.pallapa.mp3.terlengkap.Audio377234.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only an ERROR_EXPANDING status needs handling, to stop the spinner; valueOf
				// throws on a status name that is not a constant.
				String status = intent.getStringExtra("com.dallarix.religi.pallapa.mp3.terlengkap.PlaylistManager.extra.STATUS");
				if( status != null ) {
					PlaylistStatus s = PlaylistStatus.valueOf(status);
					switch( s ) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						default:
							break;
					}
				}
			}
		}
	}
	//endregion

	//region CacheService
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Runs off the main thread to bring cache records in line with files on disk and with the
	 * service's playback, then redraws the list if anything changed. activity must be set before
	 * execute.
	 */
	final class CacheSyncTask extends AsyncTask {
        Audio377234 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(final Object[] args) {
			boolean needsRefresh = false;
            Playlist playlist = this.activity.playlist;
            if ( (playlist != null)
              && (this.activity.audioCacheService != null) ) {
                // keepCache and autoDownload come from the cache preferences.
                boolean keepCache = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownload();
                if (this.activity.audioService != null) {
					boolean isCurrent = playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
					// When the service plays another list, playingItem is AudioItem.empty(), so no
					// row counts as playing.
					AudioItem playingItem = isCurrent ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
	                int n = playlist.size();
	                for (int i = 0; (i < n) && !isCancelled(); i++) {
	                    AudioItem item = playlist.getItem(i);
	                    if (item != null) {
	                        String url = item.uri;
	                        boolean isPlayingItem = item.matches(playingItem);
	                        if (this.activity.audioCacheService.containsItem(url)) {
	                            CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(url);
	                            // A complete record is unmarked when caching is off or its file is
	                            // gone; a DOWNLOADED record that is not complete becomes complete
	                            // if its file is kept, or goes back to NONE. For example,
	                            // keepCache false and a complete record give setComplete(url,
	                            // false).
	                            if (cacheItem.complete) {
									if (!(keepCache && this.activity.cacheFileExists(cacheItem.fileName))) {
									    this.activity.audioCacheService.setComplete(url, false);
									    needsRefresh = true;
	                                }
	                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
	                                if (keepCache && this.activity.cacheFileExists(cacheItem.fileName)) {
									    this.activity.audioCacheService.setComplete(url, true);
									} else {
										this.activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
									}
	                                needsRefresh = true;
	                            }

	                            CacheItem.CacheStatus status = cacheItem.status;
	                            // QUEUED items start downloading when auto-download is on; a
	                            // PLAYING or STREAMING record that is not the service's current
	                            // item is set to STOPPED.
	                            if (autoDownload && (status == CacheItem.CacheStatus.QUEUED)) {
									if ( item.isCacheable() && !item.type.isLiveStream() ) {
							        	this.activity.audioCacheService.downloadAudio(item.uri);
									}
	                            } else if ( ( (status == CacheItem.CacheStatus.PLAYING)
			                               || (status == CacheItem.CacheStatus.STREAMING) )
	                                     && (isCurrent == false || isPlayingItem == false) ) {
						            this.activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
	                                needsRefresh = true;
							    }
	                        }

	                        // The item the service is on gets STREAMING, PLAYING or PAUSED from
	                        // the service; if it is neither playing nor paused, its record is left
	                        // alone.
	                        if (isCurrent && isPlayingItem) {
	                            CacheItem.CacheStatus newStatus;
				                if (this.activity.audioService.isPlaying()) {
	                                if (this.activity.audioService.isStreaming()) {
						                newStatus = CacheItem.CacheStatus.STREAMING;
	                                } else {
						                newStatus = CacheItem.CacheStatus.PLAYING;
					                }
	                            } else {
	                                if (!this.activity.audioService.isPaused()) {
	                                    continue;
	                                }
						            newStatus = CacheItem.CacheStatus.PAUSED;
			    				}
	                            this.activity.audioCacheService.setStatus(url, newStatus);
	                            needsRefresh = true;
	                        }
	                    }
	                }
                } else {
	                // Without a service only the file checks run; playback statuses are not
	                // touched.
	                int n = playlist.size();
	                for (int i = 0; (i < n) && !isCancelled(); i++) {
	                    AudioItem item = playlist.getItem(i);
	                    if (item != null) {
	                        String url = item.uri;
	                        if (this.activity.audioCacheService.containsItem(url)) {
	                            CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(url);
	                            if (cacheItem.complete) {
	                                if (keepCache && this.activity.cacheFileExists(cacheItem.fileName)) {
	                                    continue;
	                                }
	                                this.activity.audioCacheService.setComplete(url, false);
	                            } else {
	                                if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
	                                    continue;
	                                }
	                                if (keepCache && this.activity.cacheFileExists(cacheItem.fileName)) {
	                                    this.activity.audioCacheService.setComplete(url, true);
	                                } else {
	                                    this.activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
	                                }
	                            }
	                            needsRefresh = true;
	                        }
	                    }
	                }
                }
            }
			return needsRefresh;
		}

		@Override
		protected final void onPostExecute(final Object result) {
			// Redraws only if not cancelled, something changed and the list still exists.
			boolean needsRefresh = ((Boolean) result).booleanValue();
            if( !isCancelled()
             && needsRefresh == true
             && (this.activity.recyclerView != null) ) {
            	RecyclerView.Adapter listAdapter = this.activity.recyclerView.getAdapter();
            	if( listAdapter != null ) {
                	listAdapter.notifyDataSetChanged();
				}
            }
		}
	}
	//endregion

    //region Track info
	/**
	 * Shows the track info dialog; ResolvedTrack.empty() means no stream metadata is available.
	 */
	private void showTrackInfo(final AudioItem item, final ResolvedTrack info) {
        // Clears the fetch state at once, then does the dialog work in a Runnable on the handler's
        // thread.
        infoTask = null;
		gettingTrackInfo = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@SuppressWarnings("deprecation")
				@Override
			    public void run() {
				    removeDialog(PROGRESS_DIALOG);

                    // With metadata, the title gets the stream's song title after two line
                    // separators, and a block of online status, listeners, peak, maximum and
                    // bitrate lines is built; status 0 reads offline, any other value online. For
                    // example title "Radio" and song "Hit" give "Radio", an empty line, then
                    // "Hit".
                    if ( (info != null)
                      && (info != ResolvedTrack.empty()) ) {
						//region trackInfoTitle
						String newline = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
		    			} else {
							trackInfoTitle = item.title;
						}
                        //endregion

						trackInfoShoutcast = getString(info.status != 0
								? R.string.metadata_status_online : R.string.metadata_status_offline)
							+ newline
  							+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline
 							+ getString(R.string.metadata_peak_listeners, info.peakListeners) + newline
 							+ getString(R.string.metadata_max_listeners, info.maxListeners) + newline
 							+ getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						// Without metadata only the item title is shown and the stream status
						// block is empty.
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					//region Set empty for other resource values
					trackInfoArtist = "";
					// Artist, album and year are cleared so their sections hide; the description
					// comes from the playlist item.
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
                    //endregion

					trackInfoScrollY = 0;
                    // The dialog reopens at the top, and showingTrackInfo is set before showDialog
                    // so onPrepareDialog fills the views.
                    showingTrackInfo = true;
					showDialog(TRACK_INFO);
                    isNewUrl(item.uri);
				}
	        } );
	    }
	}

	// Entry point for the track info callbacks defined outside this class
	static void showResolvedTrackInfo(Audio377234 activity, AudioItem item, ResolvedTrack info) {
		activity.showTrackInfo(item, info);
	}

    /**
     * Empty messages are ignored; the single Toast is created on first use and only its text is
     * replaced afterwards.
     */
    private void showToast(String message) {
		if( (message != null)
		 && (message.length() > 0) ) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	//endregion

	//region Receiver
	public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

            // Broadcasts while this activity's list is not the service's are ignored, so the
            // controls only reflect this list's playback.
            if ( isCurrentPlaylist() == false ) {
                return;
			}

			if( "com.dallarix.religi.pallapa.mp3.terlengkap.broadcast.STATE_CHANGED".equals(action) ) {
				String state = intent.getStringExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.STATE");
                intent.getIntExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant; valueOf throws otherwise.
				switch( AudioService.PlaybackState.valueOf(state) ) {
					// Preparing shows the new title and the pause button and resets progress to
					// 0:00.
					case Preparing:
                        if (audioService != null) {
						    setTrackTitle( audioService.getNowPlayingText() );
						}
                        updatePlayPauseButtons(true);
						stopBlinking();
						if( seekBar != null ) {
							seekBar.setProgress(0);
						}
                        setCurrentTime(TIME_CURRENT);
						break;

					case Stopped:
						// Stopped resets progress and shows play; the title is blanked when the
						// status is anything other than no_track.
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						// Keep an error message visible after stopping
						if( (statusText != null)
				 		 && !statusText.equals( getString(R.string.no_track) ) ) {
						    setTrackTitle("");
						}
						break;

					case Playing:
						// Playing refreshes the whole bar, which also restarts progressUpdater.
						updateTrackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;

					default:
						break;
				}
				// Rows are redrawn after every state change so the adapter can show the new state.
				RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
				if( listAdapter != null ) {
					listAdapter.notifyDataSetChanged();
				}

			} else if( "com.dallarix.religi.pallapa.mp3.terlengkap.broadcast.POSITION_CHANGED".equals(action) ) {
				if( seekBar != null ) {
                    // The seek extra defaults to 0 when absent.
                    int position = intent.getIntExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
                    setCurrentTime( TimeFormat.format(position) );
				}
			} else if( "com.dallarix.religi.pallapa.mp3.terlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
				String text = intent.getStringExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; while stopped with some other status shown, the new
                // text is replaced with an empty title.
                if ( (text == null)
                  || (text.length() == 0) ) {
                    text = getString(R.string.no_track);
                } else {
					if( audioService != null
					 && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
					 && (statusText != null)
                     && !statusText.equals( getString(R.string.no_track) ) ) {
                        text = "";
	    			}
				}
				setTrackTitle(text);
            } else if( !"com.dallarix.religi.pallapa.mp3.terlengkap.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dallarix.religi.pallapa.mp3.terlengkap.broadcast.ERROR".equals(action) ) {
				// An error replaces the title with its message, which updateTrackUi leaves in
				// place unless trackTitleView was cleared.
				String errorMsg = intent.getStringExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.ERROR_MESSAGE");
				if( errorMsg != null ) {
					setTrackTitle(errorMsg);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if( !"com.dallarix.religi.pallapa.mp3.terlengkap.SetRingtoneService.RINGTONE_SET".equals(action) )
			{
				"com.dallarix.religi.pallapa.mp3.terlengkap.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	//endregion
}
