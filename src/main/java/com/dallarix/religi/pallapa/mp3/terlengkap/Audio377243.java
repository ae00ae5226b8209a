/*
 * Runs the audio list screen: it shows a playlist of tracks in a RecyclerView above a control bar
 * with play, pause, previous, next, seek, shuffle and repeat, and offers per-track actions to
 * play, cache, inspect, share or set a track as ringtone, notification or alarm sound. Playback
 * runs in a bound AudioService and offline copies in a bound AudioCacheService; both are bound in
 * onStart and unbound in onStop, and local broadcast receivers registered over the same span bring
 * player state and playlist-manager results back into the UI. The playlist is either built at once
 * from resource arrays or, when expandable, loaded, expanded and saved through the
 * Audio377243_PlaylistManager service, whose broadcasts swap in the new list and hand it to the
 * player. Shuffle and repeat modes are stored in shared preferences and read back by
 * getShuffleMode and getRepeatMode whenever the menu or the indicators are drawn.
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
import android.content.res.AssetFileDescriptor;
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

public class Audio377243 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.TrackContextListener {
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.dallarix.religi.pallapa.mp3.terlengkap.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.dallarix.religi.pallapa.mp3.terlengkap.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private static boolean initialized = true;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    int activityId = -1;
    /**
     * Last text put in the track title by setTitleText; it is saved and restored with instance
     * state, and comparing it with the no_track string decides when the title must be refreshed or
     * cleared.
     */
    private String statusText;
    /**
     * Sound request (1 ringtone, 2 notification, 3 alarm) and playlist index waiting on a
     * permission; -1 in both means nothing is pending. They live across the permission dialog and
     * the system settings screen so that onRequestPermissionsResult and onActivityResult can
     * finish the job, and they return to -1 once it ends or is declined.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;
    /**
     * One Toast reused by showToast, whose text is replaced on each call instead of building a new
     * toast.
     */
    private Toast toast = null;

    /**
     * Icon and text color of the control bar; the initial value is kept only until
     * applyToolbarColors finds a swatch or theme color. accentTintColor is the dimmed variant used
     * for inactive shuffle and repeat indicators.
     */
    private int accentColor = -536870913;
    private int accentTintColor = -536870913;
    /**
     * serviceBound turns true only in playerConnection.onServiceConnected, while bindRequested
     * turns true as soon as bindService is called, so onStart does not bind twice and onStop also
     * unbinds a binding that has not connected yet.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches for the track context menu; each gates both adding a menu entry in
     * onTrackContextMenu and acting on it in onContextItemSelected.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action stays in the toolbar or is removed.
     */
    private boolean showShareAction = true;
    /**
     * Phase of the blinking elapsed-time display while paused; flipped on each blinker tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so it posts to the main thread; track-info
     * results and failures from background loaders are posted through it.
     */
    private final Handler mainHandler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent; consumed by
     * refreshList or playerConnection, whichever first sees both a playlist and a service, and
     * then set back to -1.
     */
    private int autoPlayIndex = -1;

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cache reconciliation started when the cache service connects; cancelled and dropped in
     * onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Content view of the track-info dialog (id 2), kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Dialog text and scroll offset, all written by showTrackInfo, saved in onSaveInstanceState
     * and read back in onCreate so the dialog can be rebuilt after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched behind the progress dialog (id 3); non-null means a
     * fetch is under way, which is why onCreate treats a restored value as a track-info session in
     * progress.
     */
    AudioItem pendingItem;
    /**
     * Running background fetch for pendingItem; cancelled when the progress dialog is cancelled or
     * the activity is destroyed, and cleared by showTrackInfo when results arrive.
     */
    InfoLoadTask infoTask;
    /**
     * Stream URL checked by isNewUrl: a live stream whose URI equals it gets no metadata download
     * and shows empty info at once. Volatile so a write from another thread is seen by the UI
     * thread; kept in instance state under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources need expanding; the playlist is then loaded, expanded and
     * saved through Audio377243_PlaylistManager instead of being built directly in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * When true and no auto-play index is set, refreshList and playerConnection start track 0 once
     * both a playlist and the service are present.
     */
    private boolean refreshPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Set when startRefreshAnimation runs before the refresh menu item exists; onCreateOptionsMenu
     * then starts the spinner. Saved with instance state.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh action stays in the options menu; true for expandable playlists.
     */
    private boolean needRefresh;
    /**
     * True while the track-info dialog is up; the dialog's OK and cancel listeners clear it, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Playlist the list shows; playerConnection may replace it with the service's own instance,
     * and PlaylistManagerReceiver with the manager's loaded or expanded list.
     */
    private Playlist playlist;
    /**
     * Both services are set only by their ServiceConnection callbacks and are null until then, so
     * every use is null-checked.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private PendingLoader playlistLoader;
    private boolean cacheBound;
    private PlayerType playerType = PlayerType.STREAM;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Swatch top color, painted on the music controls background by onToolbarSwatchReady.
     */
    private int toolbarColor;

    public Audio377243() {
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches a choice from the track context menu. The group id selects the action and the
     * item id carries the playlist index, as set by menu.add(group, pos, ...) in
     * onTrackContextMenu; an item id of -1 or an unlisted group is passed to the superclass, and
     * any listed group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int trackIndex = item.getItemId();

        if (trackIndex != -1) {
            Intent intent = null;
            boolean trackEvent = false;

            switch (item.getGroupId()) {
                // Groups 1 to 3 set the track as ringtone, notification or alarm sound. From API
                // 23 writing system settings needs a separate grant, so the write-settings dialog
                // comes first when that grant is missing and the storage-permission step in
                // handleRingtonePermission follows once it holds.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            handleRingtonePermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            handleRingtonePermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            handleRingtonePermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;
                // buildTrackLabel returns an empty string when the item has neither title nor URI;
                // the shared text then falls back to the listening_to string filled with the app
                // name.
                case 4:
                    if (shareAllowed) {
                        if (playlist != null) {
                            AudioItem selectedAudio = playlist.getItem(trackIndex);

                            if (selectedAudio != null) {
                                String pageTitle = buildTrackLabel(selectedAudio);

                                if (pageTitle.length() == 0) {
                                    String appName = AppInfo.getName(this, activityId);
                                    pageTitle = getString(R.string.listening_to, appName);
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, pageTitle);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Only stores the track and opens the progress dialog; onPrepareDialog(3) starts
                // the actual metadata fetch for pendingItem.
                case 6:
                    if (playlist != null) {
                        AudioItem selectedAudio = playlist.getItem(trackIndex);

                        if (selectedAudio != null) {
                            pendingItem = selectedAudio;
                            showDialog(3);
                        }
                    }
                    break;
                // Downloads the track and has the player start it once the download finishes; only
                // cacheable tracks that are not live streams qualify.
                case 11:
                    if (playlist != null) {
                        AudioItem selectedAudio = playlist.getItem(trackIndex);

                        if (selectedAudio != null && selectedAudio.isCacheable() && !selectedAudio.type.isLiveStream()) {
                            // A fresh request code keeps this PLAY PendingIntent distinct from
                            // earlier ones, since Android matches PendingIntents by intent and
                            // request code and ignores differing extras.
                            int requestCode = NotificationIds.next();
                            Playlist currentPlaylist = playlist;
                            String trackTitle = selectedAudio.title;
                            Intent playIntent;

                            // The play intent carries the track index, player type 0, the playlist
                            // id, the playlist manager's action prefix and, when known, the title,
                            // so the service can start this track without the activity.
                            playIntent = new Intent("com.dallarix.religi.pallapa.mp3.terlengkap.audio.action.PLAY", null, Audio377243.this, AudioService.class);
                            playIntent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.PLAYER_TYPE", 0);

                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            String playlistPrefix = Audio377243_PlaylistManager.getActionPrefix();
                            playIntent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.PLAYLIST_MANAGER_PREFIX", playlistPrefix);

                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                playIntent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.TITLE", trackTitle);
                            }

                            // A second PendingIntent, stored inside the play intent, asks the
                            // playlist manager to load the saved playlist file.
                            String playlistFilename = "Audio377243_playlist.json";
                            Intent loadIntent = Audio377243_PlaylistManager.createLoadIntent(this, playlistFilename);
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0);
                            playIntent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                            if (pendingIntent != null) {
                                // With the cache service bound the request goes through its API;
                                // otherwise the same download is requested by starting the service
                                // with a DOWNLOAD intent that carries the URI, the autoplay flag
                                // and the play PendingIntent.
                                if (cacheService != null) {
                                    cacheService.download(selectedAudio.uri, false, true, pendingIntent);
                                } else {
                                    intent = new Intent("com.dallarix.religi.pallapa.mp3.terlengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.FROM_URI", selectedAudio.uri);
                                    intent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.AUTOPLAY", true);
                                    intent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }

                                trackEvent = true;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Same download without autoplay; the track must again be cacheable and not a live
                // stream.
                case 12:
                    if (playlist != null) {
                        AudioItem selectedAudio = playlist.getItem(trackIndex);

                        if (selectedAudio != null && selectedAudio.isCacheable() && !selectedAudio.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadAudio(selectedAudio.uri);
                            } else {
                                intent = new Intent("com.dallarix.religi.pallapa.mp3.terlengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.FROM_URI", selectedAudio.uri);
                                intent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound service; with it unbound the choice does nothing.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem selectedAudio = playlist.getItem(trackIndex);

                        if (selectedAudio != null) {
                            cacheService.cancelDownload(selectedAudio.uri);
                        }
                    }
                    break;
                // Both groups just play the chosen track.
                case 14:
                case 15:
                    playTrackAt(trackIndex);
                    trackEvent = true;
                    break;
                // Pause and stop act only when the row is the service's current track in this same
                // playlist; any other row sends nothing. Both clear the start position and
                // auto-resume before the command.
                case 16:
                    if (audioService != null) {
                        boolean isCurrentTrack = playlist != null ? playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex) : false;

                        if (isCurrentTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            intent = new Intent(audioService.getPauseAction(), null, Audio377243.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null) {
                        boolean isCurrentTrack = playlist != null ? playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex) : false;

                        if (isCurrentTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            intent = new Intent(audioService.getStopAction(), null, Audio377243.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Rewinds the track: the current track is seeked to 0 and its stored cache
                // progress zeroed, while any other track only has its stored progress zeroed,
                // which needs the cache service. The rows are redrawn only when one of these
                // happened.
                case 18:
                    if (audioService != null) {
                        boolean active = false;

                        if (playlist != null) {
                            boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);

                            if (isCurrentTrack) {
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);
                                audioService.seekTo(0);
                                active = true;

                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.getItemKey(trackIndex), 0);
                                }
                            } else if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemKey(trackIndex), 0);
                                active = true;
                            }
                        }

                        if (active) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy, through the bound service or else by starting it with a
                // DELETE intent for the URI.
                case 19:
                    if (playlist != null) {
                        AudioItem selectedAudio = playlist.getItem(trackIndex);

                        if (selectedAudio != null) {
                            if (cacheService != null) {
                                cacheService.deleteCache(selectedAudio.uri);
                            } else {
                                intent = new Intent("com.dallarix.religi.pallapa.mp3.terlengkap.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.FROM_URI", selectedAudio.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            if (trackEvent) {
                getEventName();
                getActivityTitleForAnalytics();
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Builds the screen: inflates the control bar, wires its buttons, sets up the list, restores
     * track-info and menu state, then obtains the playlist. Binding to the services is left to
     * onStart.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio377243_activity_title);
        ViewStub stub = findViewById(R.id.music_controls);

        if (stub != null) {
            // The ViewStub becomes the music controls; an inflated id of View.NO_ID keeps the id
            // declared in the inflated layout.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons switches their
        // visibility on every state change.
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

        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Fixed size lets the RecyclerView skip re-measuring itself when adapter contents change.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // A value already set is kept; -1 means it still has to be looked up.
        if (activityId == -1) {
            activityId = AppInfo.getActivityId(this);
        }

        // True while the track info dialog is shown or its data is still being fetched
        boolean restoringTrackInfo = false;

        // Each key here matches one written in onSaveInstanceState; a restored pendingItem means a
        // metadata fetch was running, which also counts as restoring track info.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTitleText(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            // A non-negative AutoPlayTrack index is played once both playlist and service are
            // ready.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;

        // While the manager is already loading, no second load is started and its broadcast will
        // deliver the result; otherwise an expandable playlist is loaded from the saved file and a
        // plain one is built here.
        if (!Audio377243_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio377243_track_types, R.array.Audio377243_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                // The age limit goes to the LOAD intent as MAX_AGE_MILLISECS: the default limit
                // normally, 0 while track info is shown or being restored.
                long maxAge = (!showingTrackInfo && !restoringTrackInfo) ? Audio377243_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS : 0;
                loadPlaylist(maxAge);
            } else {
                // Non-expandable case: the playlist is assembled synchronously from four parallel
                // resource arrays (files, titles, descriptions, types) with the saved shuffle and
                // repeat modes, and the list is filled at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.name = "Audio377243/playlist_2";
                Playlist.PlaylistExpander trackExpander = expander.fromResources(Audio377243.this, R.array.Audio377243_track_files, R.array.Audio377243_track_titles, R.array.Audio377243_track_descriptions, R.array.Audio377243_track_types);
                trackExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClassName = Audio377243.this.getClass().getName();
                playlist = trackExpander.build();
                refreshList();
            }
        } else {
            // With no saved state the flags are recomputed; after recreation they came from the
            // bundle. If the manager is expanding, the spinner is shown so the EXPANDED or ERROR
            // broadcast can stop it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio377243_track_types, R.array.Audio377243_track_files);
                needRefresh = playlistExpandable;
            }

            if (Audio377243_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors take the accent from the toolbar theme until a swatch
        // arrives through onToolbarSwatchReady.
        applyToolbarColors(-1);
    }

    /**
     * Creates the managed dialogs: 2 is the track-info dialog and 3 the indeterminate progress
     * shown while metadata loads; their content is filled each time in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);

                // Kept so onPrepareDialog can fill the fields and onSaveInstanceState can read the
                // scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch, forgets the item and removes
                // the dialog so the next showDialog(3) builds a fresh one; with no task running,
                // the cancel changes no state.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Inflates the list menu and keeps or removes share and refresh. The refresh item is stored so
     * startRefreshAnimation can swap in a progress view; if a refresh began before the menu
     * existed, progressWhenReady starts the animation here.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            final MenuItem shareAction = menu.findItem(R.id.share);

            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareAction != null) {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Without needRefresh the refresh entry is removed and refreshItem is nulled, so later
        // spinner calls only record progressWhenReady.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running metadata fetch and stops the blink timer so neither acts on the activity
     * after it is gone.
     */
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        blinker.stop();
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles toolbar actions; items not marked handled fall through to the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        final int itemId = item.getItemId();
        Intent intent;
        String trackTitle;

        switch (itemId)
        {
            // Saving the scroll position first lets refreshList return to the same row after the
            // expanded list arrives.
            case R.id.refresh: {
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, Audio377243.this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            }

            // Prefers what the service holds: its now-playing text unless it equals the no_track
            // placeholder, plus the item URI when it is public. Failing that it uses the label of
            // the playlist's current item, and failing that the app name.
            case R.id.share:
            {
                String pageTitle = "";

                if (audioService != null && audioService.hasTrack()) {
                    trackTitle = audioService.getNowPlayingText();

                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        pageTitle = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentAudio = audioService.getCurrentItem();

                    if (currentAudio != null && currentAudio.hasPublicUri()) {
                        if (pageTitle.length() > 0) {
                            pageTitle += " ";
                        }

                        pageTitle += currentAudio.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentAudio = playlist.getCurrentItem();
                    pageTitle = buildTrackLabel(currentAudio);
                }

                if (pageTitle.length() == 0) {
                    String appName = AppInfo.getName(this, activityId);
                    pageTitle = getString(R.string.listening_to, appName);
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, pageTitle);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistShuffleMode.SHUFFLE, null);
                break;
            // The repeat choices need a playlist; without one they fall through to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.PlaylistRepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.PlaylistRepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.PlaylistRepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // Scrolls to the current row only when the service holds this playlist and it has a
            // current item; otherwise a toast reports no current track.
            case R.id.goto_current_track:
                if (isPlaylistPlaying() && playlist.getCurrentItem() != null) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                    return true;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        if (handled) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves the visible row so restoreScrollPosition can return there after the list is rebuilt.
     */
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * For id 2 fills the track-info dialog from the trackInfo fields; for id 3 starts the metadata
     * fetch whose result will later open dialog 2.
     */
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView descriptionText;

        if (id == 2) {
            // Nothing is filled unless the dialog is marked as showing and its view exists.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView titleText = trackInfoView.findViewById(R.id.title_text);

            if (titleText != null) {
                String title = (trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                titleText.setText(title);
            }

            // Artist, album, year, stream stats and description all follow one pattern: heading,
            // divider and text are shown with the value when it is non-empty and hidden otherwise.
            View header = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            descriptionText = trackInfoView.findViewById(R.id.artist_text);

            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (header != null) {
                    header.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (descriptionText != null) {
                    descriptionText.setText(trackInfoArtist);
                    descriptionText.setVisibility(View.VISIBLE);
                }
            } else {
                if (header != null) {
                    header.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }

            header = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            descriptionText = trackInfoView.findViewById(R.id.album_text);

            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (header != null) {
                    header.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (descriptionText != null) {
                    descriptionText.setText(trackInfoAlbum);
                    descriptionText.setVisibility(View.VISIBLE);
                }
            } else {
                if (header != null) {
                    header.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }

            header = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            descriptionText = trackInfoView.findViewById(R.id.year_text);

            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (header != null) {
                    header.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (descriptionText != null) {
                    descriptionText.setText(trackInfoYear);
                    descriptionText.setVisibility(View.VISIBLE);
                }
            } else {
                if (header != null) {
                    header.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }

            header = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            descriptionText = trackInfoView.findViewById(R.id.shoutcast_text);

            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (header != null) {
                    header.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (descriptionText != null) {
                    descriptionText.setText(trackInfoShoutcast);
                    descriptionText.setVisibility(View.VISIBLE);
                }
            } else {
                if (header != null) {
                    header.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }

            header = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            descriptionText = trackInfoView.findViewById(R.id.description_text);

            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (header != null) {
                    header.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The scroll restore is posted so it runs after the new text has been laid out
                    // and the ScrollView knows its content height.
                    final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);

                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (header != null) {
                    header.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Picks a loader by track kind: live streams use Downloader on the URI, assets use
            // AssetInfoTask on an opened asset descriptor, other tracks use StreamInfoTask on the
            // URI. Each gets a callback bound to this activity and the item.
            final AudioItem selectedItem = pendingItem;

            if (selectedItem != null) {
                if (selectedItem.type.isLiveStream()) {
                    // A live stream equal to lastBadHtml skips the download and shows the dialog
                    // with empty metadata.
                    if (isNewUrl(selectedItem.uri)) {
                        pendingItem = selectedItem;
                        Audio377243StreamStatusListener callback = new Audio377243StreamStatusListener(this, selectedItem);
                        Downloader downloader = new Downloader(callback);
                        infoTask = downloader;
                        downloader.execute(new String[] {selectedItem.uri});
                    } else {
                        showTrackInfo(selectedItem, ResolvedTrack.empty());
                    }
                } else {
                    pendingItem = selectedItem;
                    Audio377243TrackInfoLoaded callback = new Audio377243TrackInfoLoaded(this, selectedItem);

                    if (selectedItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);

                        infoTask = assetInfoTask;

                        try {
                            String assetFile = selectedItem.uri;
                            // Asset paths are relative to the playlist folder when one is set; for
                            // example folder music and URI a.mp3 open music/a.mp3.
                            String folder = playlist != null ? playlist.folder : null;

                            if (folder != null && !"".equals(folder)) {
                                assetFile = folder + "/" + assetFile;
                            }

                            assetInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetFile)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;

                            if (mainHandler != null) {
                                mainHandler.post(new Audio377243ShowTrackDescription(this, selectedItem));
                            }
                        }
                    } else {
                        StreamInfoTask streamInfoTask = new StreamInfoTask(callback);

                        infoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] {selectedItem.uri});
                    }
                }
            } else if (mainHandler != null) {
                mainHandler.post(new Audio377243TrackInfoFailed(this));
            }
        }
    }

    /**
     * Ticks the submenu entries matching the current shuffle and repeat modes each time the menu
     * opens; any shuffle mode other than SEQUENTIAL shows as on.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleModeMenuItem != null) {
            SubMenu shuffleModeMenu = shuffleModeMenuItem.getSubMenu();

            if (shuffleModeMenu != null) {
                int checkedModeId = R.id.shuffle_mode_on;
                Playlist.PlaylistShuffleMode shuffleMode = getShuffleMode();

                if (shuffleMode == Playlist.PlaylistShuffleMode.SEQUENTIAL) {
                    checkedModeId = R.id.shuffle_mode_off;
                }

                MenuItem checkedMenuItem = shuffleModeMenu.findItem(checkedModeId);

                if (checkedMenuItem != null) {
                    checkedMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);

        if (repeatModeMenuItem != null) {
            SubMenu repeatModeMenu = repeatModeMenuItem.getSubMenu();

            if (repeatModeMenu != null) {
                int checkedModeId = R.id.repeat_mode_off;
                Playlist.PlaylistRepeatMode repeatMode = getRepeatMode();

                switch (repeatMode)
                {
                    case OFF:
                        checkedModeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedModeId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem checkedMenuItem = repeatModeMenu.findItem(checkedModeId);

                if (checkedMenuItem != null) {
                    checkedMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Receives the storage-permission answer. Request codes 1, 2 and 3 are the ringtone,
     * notification and alarm types passed by handleRingtonePermission, and pendingItemId names the
     * track; pending state is cleared afterwards whether or not the grant was given.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingItemId, RingtoneManager.TYPE_ALARM);
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * For an expandable playlist, repeats the manager's last completed step: an expanded playlist
     * is expanded again and a saved one reloaded from file with the default age limit.
     */
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio377243_PlaylistManager.sGetStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(Audio377243_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
            }
        }
    }

    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    public void onResume() {
        super.onResume();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every field that onCreate reads back, under the same keys. The dialog's scroll offset
     * is read from its live view only while it is showing; otherwise no offset is written and
     * onCreate falls back to 0.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds both services, registers the broadcast receivers and refreshes
     * the controls. Each step is guarded, so a second onStart without onStop neither binds nor
     * registers twice.
     */
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent = new Intent("com.dallarix.religi.pallapa.mp3.terlengkap.audio.action.START", null, Audio377243.this, AudioService.class);
            intent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound holds bindService's result, so a bind that fails is tried again on the
            // next onStart.
            cacheBound = bindService(new Intent("com.dallarix.religi.pallapa.mp3.terlengkap.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // All receivers go through LocalBroadcastManager, so only broadcasts sent inside this app
        // reach them; each is registered only while its field is null, and onStop nulls it again.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dallarix.religi.pallapa.mp3.terlengkap.broadcast.STATE_CHANGED");
            filter.addAction("com.dallarix.religi.pallapa.mp3.terlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dallarix.religi.pallapa.mp3.terlengkap.broadcast.POSITION_CHANGED");
            filter.addAction("com.dallarix.religi.pallapa.mp3.terlengkap.broadcast.TRACK_CHANGED");
            filter.addAction("com.dallarix.religi.pallapa.mp3.terlengkap.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dallarix.religi.pallapa.mp3.terlengkap.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dallarix.religi.pallapa.mp3.terlengkap.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dallarix.religi.pallapa.mp3.terlengkap.Audio377243.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dallarix.religi.pallapa.mp3.terlengkap.Audio377243.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dallarix.religi.pallapa.mp3.terlengkap.Audio377243.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dallarix.religi.pallapa.mp3.terlengkap.Audio377243.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dallarix.religi.pallapa.mp3.terlengkap.Audio377243.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Until the service connects this may show the idle state; playerConnection refreshes the
        // controls again once bound.
        updatePlayerUi();
    }

    /**
     * Mirror of onStart: saves an expandable playlist unless a save is already running, cancels
     * the cache sync, unbinds, unregisters and drops view references so they are looked up again.
     */
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio377243_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds even when only requested, since bindService was already called; both flags reset
        // so onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Nulling these makes setTitleText and updatePlayerUi look the views up again after the
        // restart.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * -1 means no color for that part: the top color paints the music controls, and the bottom one
     * goes to applyToolbarColors, where -1 falls back to the toolbar theme.
     */
    protected void onToolbarSwatchReady(int topBackgroundColor, int bottomBackgroundColor) {
        if (topBackgroundColor != -1) {
            toolbarColor = topBackgroundColor;
            LinearLayout controls = findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(bottomBackgroundColor);
    }

    protected void onUserLeaveHint() {
    }

    /**
     * Request 50 is the return from the write-settings screen opened by
     * requestWriteSettingsPermission. If the grant now holds, the pending sound request moves on
     * to the storage-permission step; otherwise it is dropped.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemId != -1) {
                    handleRingtonePermission(pendingRequestCode, pendingItemId);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets accentColor from the given color, or from the toolbar theme's text color when -1, and
     * accentTintColor as its dimmed form, then tints the controls. Buttons, title and times take
     * accentColor, shuffle and repeat the dimmed tint until their indicators update. Without a
     * toolbar theme attribute the accent stays and the tint equals it.
     */
    private void applyToolbarColors(int defaultBackgroundColor) {
        if (defaultBackgroundColor != -1) {
            accentColor = defaultBackgroundColor;
        } else {
            int id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (id != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, id));
            }
        }

        accentTintColor = accentColor;
        int id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (id != 0) {
            accentTintColor = ThemeUtils.getDimColor(ThemeUtils.getThemedContext(this, id), accentColor);
        }

        ImageView playButton = findViewById(R.id.play);

        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = findViewById(R.id.pause);

        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        ImageView imageView = findViewById(R.id.prev);

        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.next);

        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_shuffle);

        if (imageView != null) {
            imageView.setColorFilter(accentTintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            imageView.setColorFilter(accentTintColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Handles control-bar taps; play, pause and stop need the bound service because they use its
     * action strings and class.
     */
    public void onClick(View view) {
        if (view == null) {
        } else {
            int id = view.getId();
            Intent intent;

            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this playlist to the service first, then starts its current
                    // index, or 0 with no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    intent = new Intent(audioService.getPlayAction(), null, Audio377243.this, audioService.getClass());
                    intent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, Audio377243.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, Audio377243.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service when it holds this playlist; otherwise only
                // the local cursor moves and the rows redraw, without starting playback.
                if (isPlaylistPlaying()) {
                    intent = new Intent(audioService.getPrevAction(), null, Audio377243.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    intent = new Intent(audioService.getNextAction(), null, Audio377243.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles shuffle between SEQUENTIAL and SHUFFLE, with a toast naming the new
                // state.
                if (getShuffleMode() == Playlist.PlaylistShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaylistShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // for the new mode.
                Playlist.PlaylistRepeatMode repeatMode = getRepeatMode();

                switch (repeatMode)
                {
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
    }

    /**
     * True when the service holds the same playlist as this screen, whether it is playing, paused
     * or stopped.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public void onItemSelected(int position) {
        // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onTrackContextMenu(ContextMenu menu, int pos) {
        if (playlist != null && playlist.isValidIndex(pos)) {
            AudioItem item = playlist.getItem(pos);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, pos, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio377243_activity_title);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Asks the playlist manager to expand the track resources into a full playlist and save it to
     * Audio377243_playlist.json. A playlist holding only the name and current modes is set as the
     * manager's current playlist first; the answer comes back as a PLAYLIST_EXPANDED or ERROR
     * broadcast, which stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dallarix.religi.pallapa.mp3.terlengkap.Audio377243.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio377243_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio377243/playlist_2";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = Audio377243.this.getClass().getName();
        Audio377243_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio377243_track_files);
        intent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio377243_track_titles);
        intent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio377243_track_descriptions);
        intent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio377243_track_types);
        intent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.PlaylistManager.extra.FILENAME", "Audio377243_playlist.json");
        intent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Asks the manager to load the saved playlist file, passing the age limit; the answer is
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the receiver starts a fresh expansion on the
     * latter.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.dallarix.religi.pallapa.mp3.terlengkap.Audio377243.PlaylistManager.action.LOAD", null, Audio377243.this, Audio377243_PlaylistManager.class);
        intent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.PlaylistManager.extra.FILENAME", "Audio377243_playlist.json");
        intent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Shows the current playlist, creating the adapter on first use, restores the saved scroll
     * row, then starts a pending auto-play or refresh. Playback starts only when the service is
     * stopped, or paused on a different playlist, because && binds tighter than ||; a service
     * paused on this same playlist is left alone.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio377243));
        } else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean isCurrentService = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !isCurrentService) {
                    playTrackAt(autoPlayIndex);
                }

                // The auto-play index is consumed even when playback was not started, so it runs
                // at most once.
                autoPlayIndex = -1;
            } else if (refreshPending) {
                boolean isCurrentService = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !isCurrentService) {
                    playTrackAt(0);
                }
            } else {
                // Neither auto-play nor refresh is pending, so there is nothing to start.
                return;
            }

            refreshPending = false;
        }
    }

    /**
     * Mode comes from the saved preference first, then the playlist, then the service, then OFF.
     * Since getSavedRepeatMode reads with OFF as its default, the fallbacks are used only when no
     * preferences object is returned; getShuffleMode follows the same order.
     */
    private Playlist.PlaylistRepeatMode getRepeatMode() {
        Playlist.PlaylistRepeatMode mode = getSavedRepeatMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.PlaylistRepeatMode.OFF;
            }
        }

        return mode;
    }

    private Playlist.PlaylistShuffleMode getShuffleMode() {
        Playlist.PlaylistShuffleMode mode = getSavedShuffleMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.PlaylistShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Shared preference file holding REPEAT_MODE and PLAYLIST_MODE, separate from the
     * activity-private file used for the scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dallarix.religi.pallapa.mp3.terlengkap.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.PlaylistRepeatMode getSavedRepeatMode() {
        Playlist.PlaylistRepeatMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.PlaylistRepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored name is not a constant of the
            // enum.
            mode = Playlist.PlaylistRepeatMode.valueOf(name);
        }

        return mode;
    }

    private Playlist.PlaylistShuffleMode getSavedShuffleMode() {
        Playlist.PlaylistShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.PlaylistShuffleMode.SEQUENTIAL.name());
            mode = Playlist.PlaylistShuffleMode.valueOf(name);
        }

        return mode;
    }

    /**
     * Reads listIndex from the activity's own preference file and jumps there; 0 when nothing was
     * saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, plus the playlist
     * state and current index. commit writes synchronously, so the values are on disk before
     * onPause returns.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == RecyclerView.NO_POSITION) {
                firstItem = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstItem);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Storage-permission step for setting a sound. The request is recorded first so the
     * asynchronous answers can finish it. When the permission is held, SetRingtoneService starts
     * at once; when a rationale is due, a confirm dialog precedes the request; otherwise the
     * request goes out with type as request code.
     */
    private void handleRingtonePermission(int type, int itemId) {
        pendingRequestCode = type;
        pendingItemId = itemId;

        if (ContextCompat.checkSelfPermission(Audio377243.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio377243.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio377243.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                };
                showConfirmDialog(message, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(Audio377243.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Type codes 1, 2 and 3 map to RingtoneManager's ringtone, notification and alarm
            // types; other codes do nothing, and pending state is cleared either way.
            switch (type) {
                case 2:
                    startSetRingtoneService(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtoneService(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                case 1:
                    startSetRingtoneService(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so this returns true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Records the request, then asks via dialog whether to open the system write-settings screen
     * for this package; the screen is opened with request code 50, which onActivityResult checks.
     * Declining or cancelling clears the pending request.
     */
    private void requestWriteSettingsPermission(final int type, final int itemId) {
        pendingRequestCode = type;
        pendingItemId = itemId;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dallarix.religi.pallapa.mp3.terlengkap"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        };
        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE means none.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(Audio377243.this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Applies the playlist manager's results: a loaded or expanded list replaces the shown one, a
     * missing file starts an expansion and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.dallarix.religi.pallapa.mp3.terlengkap.Audio377243.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: the service gets the new list only if it
                // had none or held the old version of this one, so a service holding another
                // playlist is not taken over.
                boolean isServicePlaylist = (audioService != null)
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Saved modes are applied to the incoming list so the preferences, not the modes
                // stored with the list, decide shuffle and repeat.
                Playlist.PlaylistRepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistShuffleMode shuffleMode = getShuffleMode();
                Playlist tempPlaylist = Audio377243_PlaylistManager.getCurrentPlaylist();

                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncAudioServicePlaylist();
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saves the list again with the modes just applied.
                    savePlaylist();

                    if (isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlayerUi();

                    // If the service is paused on this list, the elapsed-time display starts
                    // blinking.
                    if (audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.dallarix.religi.pallapa.mp3.terlengkap.Audio377243.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is expanded from resources; that ends in
                // PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.dallarix.religi.pallapa.mp3.terlengkap.Audio377243.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isServicePlaylist = (audioService != null)
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.PlaylistRepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistShuffleMode shuffleMode = getShuffleMode();
                Playlist tempPlaylist = Audio377243_PlaylistManager.getCurrentPlaylist();

                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncAudioServicePlaylist();
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Stops the spinner started by expandPlaylist, whether or not a playlist arrived.
                stopRefreshAnimation();
            } else if ("com.dallarix.religi.pallapa.mp3.terlengkap.Audio377243.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dallarix.religi.pallapa.mp3.terlengkap.Audio377243.PlaylistManager.broadcast.ERROR".equals(action)) {
                String value = intent.getStringExtra("com.dallarix.religi.pallapa.mp3.terlengkap.PlaylistManager.extra.STATUS");

                // valueOf throws if the status string is not a PlaylistStatus name; only
                // ERROR_EXPANDING is acted on.
                if (value != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(value);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }

        // Hands the loaded playlist to the audio service, keeping the service's current track when it plays the same list
        private void syncAudioServicePlaylist() {
            if (playlist == null) {
                return;
            }

            // When the service holds another copy of the same playlist, the new copy takes over
            // the service's current track. The index is the service list's current index if it
            // still points at the service's current item; otherwise the item is searched in the
            // new list with indexOf, then by URI with indexOfUri. For example, service track b at
            // index 4 of the old copy and at index 2 of the new one gives index 2.
            Playlist drivingPlaylist = playlist;

            if (audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null) {
                    Playlist.sync();

                    if (!servicePlaylist.matches(playlist)) {
                        if (!servicePlaylist.isSamePlaylist(drivingPlaylist)) {
                            // A playlist that is not the same one stays with the service
                            // unchanged.
                            return;
                        }

                        int index = servicePlaylist.getCurrentIndex();

                        if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                            AudioItem item = audioService.getCurrentItem();

                            if (item != null) {
                                index = drivingPlaylist.indexOf(item);

                                if (index == -1) {
                                    index = drivingPlaylist.indexOfUri(item.uri);
                                }
                            } else {
                                index = -1;
                            }
                        }

                        if (drivingPlaylist.isValidIndex(index)) {
                            drivingPlaylist.setCurrentIndex(index);
                        }
                    }

                    // The new copy takes the service's playback state so the rows draw the right
                    // play or pause status.
                    drivingPlaylist.state = audioService.getPlaybackState();
                }

                audioService.setPlaylist(drivingPlaylist);
                audioService.startPosition = 0;
            }
        }
    }

    /**
     * Publishes the playlist as the manager's current one and asks it to write
     * Audio377243_playlist.json; completion arrives as PLAYLIST_SAVED, which the receiver ignores.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dallarix.religi.pallapa.mp3.terlengkap.Audio377243.PlaylistManager.action.SAVE", null, Audio377243.this, Audio377243_PlaylistManager.class);
        intent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.PlaylistManager.extra.FILENAME", "Audio377243_playlist.json");
        Audio377243_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * True for a non-null URL that differs from lastBadHtml; null counts as not new.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Static entry to the private showTrackInfo for classes that hold a reference to the activity.
     */
    static void showResolvedTrackInfo(Audio377243 audio, AudioItem item, ResolvedTrack trackData) {
        audio.showTrackInfo(item, trackData);
    }

    /**
     * Turns fetched metadata into dialog text and opens dialog 2. Fetch state is cleared at once,
     * while the UI work is posted to the main handler because results may arrive from a background
     * thread.
     */
    private void showTrackInfo(final AudioItem item, final ResolvedTrack data) {
        infoTask = null;
        pendingItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                public void run() {
                    removeDialog(3);

                    String shoutcast = "";

                    // No metadata, either null or the shared empty result, gives only the item
                    // title and empty stream stats. Otherwise the song title goes two line
                    // separators below the item title, so Radio and Tune become Radio, a blank
                    // line, then Tune; the stats list status (0 offline, else online), listeners,
                    // peak, maximum and bitrate, one per line.
                    if (data == null || data == ResolvedTrack.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        String newLine = System.getProperty("line.separator");
                        int statusStringId = data.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;

                        if (data.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine;
                            trackInfoTitle += data.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        String status = getString(statusStringId);
                        shoutcast += status;
                        shoutcast += newLine;
                        status = getString(R.string.metadata_current_listeners, data.currentListeners, data.uniqueListeners);
                        shoutcast += status;
                        shoutcast += newLine;
                        status = getString(R.string.metadata_peak_listeners, data.peakListeners);
                        shoutcast += status;
                        shoutcast += newLine;
                        status = getString(R.string.metadata_max_listeners, data.maxListeners);
                        shoutcast += status;
                        shoutcast += newLine;
                        status = getString(R.string.metadata_bitrate, data.bitrate);
                        shoutcast += status;
                    }

                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are emptied, so onPrepareDialog hides their rows;
                    // only title, stream stats and description can show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Builds the share text as title, then album, artist and year in parentheses, comma-separated
     * and skipping empty ones, then the URI when public. Example: title Song, no album, artist
     * Band, year 1999 gives Song (Band, 1999). With no title only the URI is used; the result is
     * wrapped in the listening_to string, or empty when nothing was found.
     */
    private String buildTrackLabel(AudioItem currentAudio) {
        String pageTitle = "";

        if (currentAudio != null) {
            String title = currentAudio.title;
            String albumTitle = currentAudio.album;
            String artistName = currentAudio.artist;
            String trackYear = currentAudio.year;
            boolean hasTitle = (title != null && title.length() > 0);
            boolean hasAlbumTitle = (albumTitle != null && albumTitle.length() > 0);
            boolean hasArtistName = (artistName != null && artistName.length() > 0);
            boolean hasTrackYear = (trackYear != null && trackYear.length() > 0);

            if (hasTitle) {
                pageTitle = title;

                if (hasAlbumTitle || hasArtistName || hasTrackYear) {
                    pageTitle += " (";

                    if (hasAlbumTitle) {
                        pageTitle += albumTitle;

                        if (hasArtistName) {
                            pageTitle += ", ";
                            pageTitle += artistName;

                            if (hasTrackYear) {
                                pageTitle += ", ";
                                pageTitle += trackYear;
                            }
                        } else if (hasTrackYear) {
                            pageTitle += ", ";
                            pageTitle += trackYear;
                        }
                    } else if (hasArtistName) {
                        pageTitle += artistName;

                        if (hasTrackYear) {
                            pageTitle += ", ";
                            pageTitle += trackYear;
                        }
                    } else if (hasTrackYear) {
                        pageTitle += trackYear;
                    }

                    pageTitle += ")";
                }

                if (currentAudio.hasPublicUri()) {
                    if (pageTitle.length() > 0) {
                        pageTitle += " ";
                    }

                    pageTitle += currentAudio.uri;
                }
            } else {
                String url = currentAudio.uri;

                if (url != null && url.length() > 0) {
                    pageTitle = currentAudio.uri;
                }
            }
        }

        return pageTitle.length() > 0 ? getString(R.string.listening_to, pageTitle) : "";
    }

    /**
     * Makes position the playlist's current index, then, when the adapter has that row and the
     * service is bound, hands the playlist to the service and starts it with a PLAY intent for
     * that index. Without the service only the index changes.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem selectedAudio = listAdapter != null ? listAdapter.getItem(position) : null;
        Intent intent;

        if (selectedAudio != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            intent = new Intent(audioService.getPlayAction(), null, Audio377243.this, audioService.getClass());
            intent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.TRACK_INDEX", position);
            startService(intent);
            // Nulling titleView makes the next setTitleText look the view up again.
            titleView = null;

            // If the connection has dropped, binds again with the same intent; otherwise refreshes
            // the controls at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Syncs the control bar with the service and does nothing if the layout has no seek bar. When
     * the service holds this playlist the bar is enabled, sized to the duration and set to the
     * position, with -1 shown as 0:00; while playing, progressUpdater is scheduled one second
     * later. Otherwise the controls are reset to the idle no_track state.
     */
    private void updatePlayerUi() {
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                int timeMs;
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is refreshed from the service only when the view is unknown or the
                    // title is unset or still the no_track placeholder, so an error or status
                    // message already shown is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String trackTitle = audioService.getNowPlayingText();
                        setTitleText(trackTitle);
                    }

                    timeMs = audioService.getCurrentPosition();

                    if (timeMs != -1) {
                        seekBar.setProgress(timeMs);
                        setCurrentTimeText(TimeFormat.format(timeMs));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    timeMs = audioService.getDuration();

                    if (timeMs != -1) {
                        setTotalTimeText(TimeFormat.format(timeMs));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // User drags seek the service only when it holds this playlist; the time label
                // follows the drag either way.
                SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                };

                seekBar.setOnSeekBarChangeListener(listener);
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Shows exactly one of play or pause. Playing counts only when the service holds this
     * playlist, so another list playing still shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = playing && isPlaylistPlaying();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Records the text in statusText even when the title view is missing, so saved state and later
     * checks still see it.
     */
    private void setTitleText(String title) {
        statusText = title;

        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTimeText(String currentTime) {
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

    /**
     * External storage must be mounted before SetRingtoneService is started.
     */
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Stops the blinker and leaves the time visible; does nothing until currentTimeView has been
     * looked up.
     */
    private void stopBlinking() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Swaps the refresh item for an indeterminate progress view; if the menu is not built yet,
     * progressWhenReady records the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean startWhenReady = true;

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            startWhenReady = false;
        }

        progressWhenReady = startWhenReady;
    }

    /**
     * Restores the plain refresh item and clears any deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }

        progressWhenReady = false;
    }

    /**
     * Starts SetRingtoneService for track itemId with a RingtoneManager type. It refuses with a
     * toast when storage is not mounted, there is no playlist or valid item, the track is a live
     * stream, or a ringtone is asked for on a device without telephony.
     */
    private void startSetRingtoneService(int itemId, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem selectedAudio = playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null;

                if (selectedAudio != null) {
                    if (selectedAudio.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.SetRingtoneService.AUDIO_ITEM", selectedAudio);
                    intent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Label for RingtoneManager's ringtone, notification and alarm types; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeLabel(int type)
    {
        int nameResourceId;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                nameResourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameResourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(nameResourceId);
    }

    /**
     * Empty or null messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Applies a shuffle mode to this playlist and the service's, updates the indicator, persists
     * it and shows the optional toast. Choosing SHUFFLE reshuffles this playlist and redraws rows;
     * the service's list is reshuffled only when its order differs from this one, or when this
     * screen has no playlist.
     */
    private void setPlaylistMode(Playlist.PlaylistShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.PlaylistShuffleMode.SHUFFLE) {
                playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.PlaylistShuffleMode.SHUFFLE) {
                boolean needsShuffle = playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;

                if (needsShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // getShuffleMode reads this preference first, so the mode persists across restarts
                // and overrides the mode stored with a loaded list.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the repeat mode on the service and the playlist, updates the indicator, persists it
     * under REPEAT_MODE and shows the optional toast.
     */
    private void setRepeatMode(Playlist.PlaylistRepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE is tinted accentColor and keeps its current drawable; SEQUENTIAL resets the drawable
     * and uses the dimmed tint.
     */
    private void updateShuffleIndicator(Playlist.PlaylistShuffleMode shuffleMode) {
        ImageButton imageView = findViewById(R.id.indicator_shuffle);

        if (imageView != null) {
            int tint = accentTintColor;
            switch (shuffleMode) {
                default:
                    tint = accentTintColor;
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(accentTintColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    tint = accentColor;
                    break;
                case SEQUENTIAL:
                    tint = accentTintColor;
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
            }
            imageView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both tinted accentColor;
     * OFF shows the repeat icon with the dimmed tint.
     */
    private void updateRepeatIndicator(Playlist.PlaylistRepeatMode repeatMode) {
        ImageView imageView = findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            int tint = accentTintColor;

            switch (repeatMode) {
                default:
                    tint = accentTintColor;
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentTintColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    tint = accentColor;
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                case OFF:
                    tint = accentTintColor;
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                case ALL_TRACKS:
                    tint = accentColor;
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    break;
            }

            imageView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    // Brings the cache entries of the playlist's tracks in line with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask<Object, Object, Object>
    {
        /**
         * Activity the task reads and updates; set before execute by cacheConnection.
         */
        Audio377243 owner;

        /**
         * Walks every track of the playlist and aligns its cache entry with disk and player; the
         * loop checks isCancelled on each track so onStop can end it early. Returns true when any
         * entry changed, which onPostExecute uses to redraw rows.
         */
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;
            Playlist playlist = owner.playlist;

            if (playlist != null && owner.cacheService != null) {
                // With caching disabled completeFileExists is always false, so every complete
                // entry is marked incomplete and every DOWNLOADED entry reset to NONE.
                boolean permittedToCache = CachePrefs.isCacheEnabled();
                boolean permittedToDownload = CachePrefs.isAutoDownload();

                if (owner.audioService != null) {
                    boolean servicePlaylistLoaded = playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service holds another playlist, the empty item stands in as the
                    // service's current item and no status-from-player update happens.
                    AudioItem servicePlaylistItem = servicePlaylistLoaded ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int i;
                    int n = playlist.size();

                    for (i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            String filename = item.uri;
                            boolean audioItemPlaying = item.matches(servicePlaylistItem);
                            boolean fileInCache = owner.cacheService.containsItem(filename);

                            if (fileInCache) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(filename);

                                if (cacheItem.complete) {
                                    // A complete entry stays complete only if caching is enabled
                                    // and its cache file exists; for example an entry whose file
                                    // was deleted is marked incomplete.
                                    boolean completeFileExists = permittedToCache && owner.cacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(owner.cacheService.getFilePath(cacheItem.fileName)).exists();

                                    if (!completeFileExists) {
                                        owner.cacheService.setComplete(filename, false);
                                        changed = true;
                                    }
                                } else {
                                    // A DOWNLOADED entry not yet marked complete becomes complete
                                    // when its file exists, otherwise it drops back to NONE.
                                    CacheItem.CacheStatus status = cacheItem.status;

                                    if (status == CacheItem.CacheStatus.DOWNLOADED) {
                                        boolean completeFileExists = permittedToCache && owner.cacheService != null
                                                && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(owner.cacheService.getFilePath(cacheItem.fileName)).exists();

                                        if (completeFileExists) {
                                            owner.cacheService.setComplete(filename, true);
                                        } else {
                                            owner.cacheService.setStatus(filename, CacheItem.CacheStatus.NONE);
                                        }

                                        changed = true;
                                    }
                                }

                                CacheItem.CacheStatus status = cacheItem.status;

                                // Queued entries are downloaded only when automatic download is
                                // enabled and the track is cacheable and not live.
                                if (permittedToDownload && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        owner.cacheService.downloadAudio(item.uri);
                                    }
                                } else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
                                    // PLAYING or STREAMING left on a track that the service is not
                                    // currently playing from this list is reset to STOPPED.
                                    if (!servicePlaylistLoaded || !audioItemPlaying) {
                                        owner.cacheService.setStatus(filename, CacheItem.CacheStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the live player state.
                            if (servicePlaylistLoaded && audioItemPlaying) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setStatus(filename, CacheItem.CacheStatus.STREAMING);
                                        changed = true;
                                    } else {
                                        owner.cacheService.setStatus(filename, CacheItem.CacheStatus.PLAYING);
                                        changed = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setStatus(filename, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service only the file checks run; playback statuses are left
                    // alone.
                    int i;
                    int n = playlist.size();

                    for (i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            String filename = item.uri;
                            boolean fileInCache = owner.cacheService.containsItem(filename);

                            if (fileInCache) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(filename);

                                if (cacheItem.complete) {
                                    boolean completeFileExists = permittedToCache && owner.cacheService != null && cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 && new File(owner.cacheService.getFilePath(cacheItem.fileName)).exists();

                                    if (!completeFileExists) {
                                        owner.cacheService.setComplete(filename, false);
                                        changed = true;
                                    }
                                } else {
                                    CacheItem.CacheStatus status = cacheItem.status;

                                    if (status == CacheItem.CacheStatus.DOWNLOADED) {
                                        boolean completeFileExists = permittedToCache && owner.cacheService != null && cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 && new File(owner.cacheService.getFilePath(cacheItem.fileName)).exists();

                                        if (completeFileExists) {
                                            owner.cacheService.setComplete(filename, true);
                                        } else {
                                            owner.cacheService.setStatus(filename, CacheItem.CacheStatus.NONE);
                                        }

                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        protected final void onCancelled()
        {
        }

        /**
         * Rows are redrawn only when the task finished uncancelled, something changed and the list
         * still exists.
         */
        protected final void onPostExecute(Object data)
        {
            boolean fileChanged = (Boolean)data;

            if (!isCancelled() && fileChanged && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Mirrors AudioService broadcasts onto the control bar, ignoring them unless the service holds
     * this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.dallarix.religi.pallapa.mp3.terlengkap.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.STATE");
                intent.getIntExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                // Preparing shows the new title and pause button and zeroes the time; Playing runs
                // a full update; Paused shows play and starts blinking; Stopped zeroes the bar and
                // clears the title unless it is already empty or no_track.
                switch (playbackState) {
                    case Preparing:
                        if (audioService != null) {
                            String trackTitle = audioService.getNowPlayingText();
                            setTitleText(trackTitle);
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                        } else {
                            setTitleText("");
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows so the playing marker follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dallarix.religi.pallapa.mp3.terlengkap.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.dallarix.religi.pallapa.mp3.terlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.NOW_PLAYING_TEXT");

                // An empty now-playing text shows no_track; with the service stopped, a real title
                // currently shown is cleared instead.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                        } else {
                            title = "";
                        }
                    }
                }

                setTitleText(title);
            } else if ("com.dallarix.religi.pallapa.mp3.terlengkap.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dallarix.religi.pallapa.mp3.terlengkap.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * On connection stores the service and refreshes the controls, starting the blink if it is
     * paused on this list. An empty service playlist gets this one; the same playlist from the
     * service replaces ours so both share one instance. Then a pending auto-play index, or else a
     * pending refresh, starts playback.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updatePlayerUi();

            if (audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                if (autoPlayIndex >= 0) {
                    playTrackAt(autoPlayIndex);
                    autoPlayIndex = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * On connection stores the cache service, selects audio_cache.dat as its current file, merges
     * this screen's Audio377243_cache.dat into it, and starts CacheSyncTask to reconcile entries
     * with disk and player.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeCache("Audio377243_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.owner = Audio377243.this;
            cacheTask.execute();
        }

        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            playlistLoader = null;
        }
    };

    /**
     * Each tick toggles the elapsed-time view between visible and invisible while paused;
     * stopBlinking ends it visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and time label to the service's position and reposts itself every 1000 ms
     * while playing, so the updates stop when playback pauses or stops; a position of -1 shows
     * 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();

                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
}
