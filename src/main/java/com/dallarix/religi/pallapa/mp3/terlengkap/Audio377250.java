/*
 * Drives an audio playlist screen: it gets a playlist, shows it in a RecyclerView and controls
 * playback by sending play, pause, stop, previous and next intents to a bound AudioService. A
 * playlist is built directly from resource arrays, or, when those arrays need expanding, loaded,
 * expanded and saved by Audio377250_PlaylistManager, whose local broadcasts replace the playlist
 * field and push it to the service. onStart binds the audio and cache services and registers three
 * local receivers, and onStop undoes them, so every UI path checks for a missing service. Binding
 * the cache service starts CacheSyncTask, which matches each track's cache status against files on
 * disk. Long-pressing a track opens a context menu that can set ringtones (through a chain of
 * permission checks), share text, show a track info dialog and manage downloads.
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
import android.text.format.DateUtils;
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

public class Audio377250 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.TrackContextListener {
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate. Renaming only one side
     * silently loses that value when the activity is recreated.
     */
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    /**
     * Scroll offset of the track info dialog's ScrollView. onSaveInstanceState reads it from the
     * live view, onPrepareDialog reapplies it with a posted scrollTo, and showTrackInfo resets it
     * to 0 whenever it fills in new data.
     */
    int trackInfoScrollY;
    /**
     * These strings are the content of dialog 2. onPrepareDialog hides the heading, divider and
     * text of each section whose string is null or empty. showTrackInfo always sets artist, album
     * and year to "", so those sections stay hidden unless the values come back from a saved
     * bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while the progress dialog (id 3) is up. It is saved as
     * a Parcelable, and onCreate treats a restored value as a pending info request, which changes
     * the age limit used to load the playlist.
     */
    AudioItem pendingInfoItem;
    /**
     * Background fetch for the track info dialog. The progress dialog's cancel listener and
     * onDestroy cancel it, and showTrackInfo clears it once a result arrives.
     */
    InfoLoadTask infoTask;
    /**
     * Stream URI that isNewBadHtml compares against. When a live stream's URI equals it,
     * onPrepareDialog skips the status download and shows empty info at once. The value is saved
     * and restored with the instance state.
     */
    volatile String lastBadHtml;
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";

    /**
     * Action for the playlist manager service that makes it expand the resource playlist.
     * expandPlaylist sends it, and the reply arrives as a PLAYLIST_EXPANDED broadcast.
     */
    private static final String EXPAND_PLAYLIST_INTENT = "com.dallarix.religi.pallapa.mp3.terlengkap.Audio377250.PlaylistManager.action.EXPAND";
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static boolean initialized = true;
    /**
     * One checker shared by every instance. isParentReachable asks it about this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 until onCreate looks the id up through AppInfo. Share fallbacks use it to put the app
     * name into the text.
     */
    int activityId = -1;
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, whether or not the view exists yet. Several paths compare
     * it with the no_track string to decide whether the title is stale, and it is saved across
     * recreation.
     */
    private String statusText;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set from bindService's return value in onStart and again when the connection arrives. onStop
     * unbinds only while it is true.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Started by the cache connection and cancelled in onStop. A new task is created on each
     * connect.
     */
    private CacheSyncTask syncTask;

    /**
     * Inflated once in onCreateDialog(2) and reused by onPrepareDialog and onSaveInstanceState. It
     * is null until the info dialog has been created for the first time.
     */
    private View trackInfoView;

    /**
     * True when the resource arrays describe a playlist that the manager service must expand.
     * Loading, saving and refreshing then go through the manager instead of an inline build. The
     * value is saved across recreation.
     */
    private boolean playlistExpandable;

    /**
     * Request to start track 0 once both the playlist and the service exist. The service
     * connection and refreshList both consume it and clear it.
     */
    private boolean autoPlayPending;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action's menu item. It is null before the options menu exists and when
     * onCreateOptionsMenu removes the refresh action.
     */
    private MenuItem refreshMenuItem;

    /**
     * True means a spinner was requested before refreshMenuItem existed. onCreateOptionsMenu shows
     * it as soon as the menu is created.
     */
    private boolean refreshSpinning;

    /**
     * Keeps the refresh action in the options menu. It is set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;

    boolean showingTrackInfo;

    /**
     * The list shown on screen. It may be replaced by the service's own instance when both
     * describe the same playlist, and from then on changes made through either reference affect
     * the same object.
     */
    private Playlist playlist;

    private PendingLoader infoLoader;

    private SeekBar seekBar;
    private TextView currentTimeView;

    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * pendingPermissionType and pendingTrackIndex carry a set-as-sound request across permission
     * dialogs and the system settings screen. -1 in either means no request is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Taken from the launching intent's "AutoPlayTrack" extra. It wins over autoPlayPending and is
     * cleared after its one use.
     */
    private int autoPlayTrackIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast that showToast reuses, so quick successive messages replace the text instead
     * of queueing separate toasts.
     */
    private Toast toast = null;

    /**
     * Starting values only. applyThemeColors overwrites both in onCreate and again when the
     * toolbar swatch is ready.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * bindRequested stops onStart from calling bindService a second time before the first
     * connection arrives. onStop unbinds when either flag is set, because a bind still in progress
     * must be unbound too.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * These flags gate both the context-menu entries that are added and the actions that are
     * handled.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;

    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;

    /**
     * Toggled on every blink tick. The current state decides whether this tick shows or hides the
     * time.
     */
    private boolean timeVisible = false;

    /**
     * Created on the thread that builds the activity, the main thread. Background info callbacks
     * post UI work through it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is the app's ServiceBinder. Its reference can yield null, which is why
            // each use below checks audioService.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            // A track already paused on this playlist makes the time blink straight away after
            // rebinding.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service holds a non-empty copy of this same playlist, the activity adopts
                // the service's instance so the list shows its current index and state. If the
                // service holds nothing, it receives the activity's list. A different playlist in
                // the service is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Resetting startPosition and turning auto-resume off make the next play
                        // start at the beginning of the track.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // An explicit track index from the intent wins over the plain request. Both are
                // cleared so that a later reconnect does not start playback again.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. The audioService reference stays, so UI code keeps calling
            // into it until onDestroy nulls it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // The current cache file is selected first, then this activity's own cache file is
            // merged into it. Only after that does CacheSyncTask reconcile the tracks against
            // disk.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio377250_cache.dat");
            syncTask = new CacheSyncTask();
            syncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            infoLoader = null;
        }
    };

    // Makes the current time flash while playback is paused.
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Polls the service once a second while a track plays. It reschedules itself only while
     * isPlaying is true, so a pause or stop ends the loop until refreshPlaybackUi posts it again.
     * A position of -1 shows as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio377250.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for one track. Example: title "Song", album "A", no artist, year "2001"
     * gives "Song (A, 2001)". A public URI is then appended after a space. With an empty title
     * only the raw URI is used.
     */
    private String describeTrack(AudioItem item) {
        String message = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    message = item.uri;
                }
            } else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                String text;
                // The bracket lists only the fields that are present, comma separated, in the
                // order album, artist, year. If all three are missing there is no bracket at all.
                if (hasAlbum || hasArtist || hasYear) {
                    text = title + " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }

                    text += ")";
                } else {
                    text = title;
                }

                if (item.hasPublicUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += item.uri;
                }

                message = text;
            }
        }

        // An empty result, with nothing to describe, lets callers substitute text built from the
        // app name.
        return message.length() > 0 ? this.getString(R.string.listening_to, message) : "";
    }

    /**
     * Records the request first so the permission callbacks can finish it later. soundType doubles
     * as the permission request code, which onRequestPermissionsResult maps back: codes 1, 2 and 3
     * become setAsSound types 1, 2 and 4.
     */
    private void setAsSoundWithPermission(int soundType, int trackIndex) {
        pendingPermissionType = soundType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system wants a rationale, the request goes through a confirm dialog.
            // Cancel, the negative button or dismissal clear the pending request, and OK asks for
            // the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(
                        getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface di, int which) {
                                switch (which) {
                                    default: {
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        Audio377250.this.pendingPermissionType = -1;
                                        Audio377250.this.pendingTrackIndex = -1;
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        Audio377250.this.pendingPermissionType = -1;
                                        Audio377250.this.pendingTrackIndex = -1;
                                        break;
                                    }
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio377250.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingPermissionType);
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface di) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                Audio377250.this.pendingPermissionType = -1;
                                Audio377250.this.pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        soundType);
            }
        } else {
            // Permission is already held. Menu type 3 becomes setAsSound code 4, the only code
            // getSoundTypeName accepts for alarms.
            switch (soundType) {
                case 1:
                    this.setAsSound(trackIndex, 1);
                    break;
                case 2:
                    this.setAsSound(trackIndex, 2);
                    break;
                case 3:
                    this.setAsSound(trackIndex, 4);
            }

            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON with the given age limit.
     * The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. NOT_LOADED leads
     * to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.dallarix.religi.pallapa.mp3.terlengkap.Audio377250.PlaylistManager.action.LOAD",
                null, Audio377250.this, Audio377250_PlaylistManager.class);
        intent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.PlaylistManager.extra.FILENAME",
                "Audio377250_playlist.json");
        intent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        Audio377250.this.startService(intent);
    }

    /**
     * Static entry point so that listener classes outside this class can reach the private
     * showTrackInfo.
     */
    static void showResolvedTrackInfo(Audio377250 audio, AudioItem item, ResolvedTrack track) {
        audio.showTrackInfo(item, track);
    }

    /**
     * Clears infoTask and pendingInfoItem before posting, so a later cancel of the progress dialog
     * does not act on a finished fetch. The UI work goes through the handler because callers can
     * run on a background thread.
     */
    private void showTrackInfo(final AudioItem item, final ResolvedTrack track) {
        infoTask = null;
        pendingInfoItem = null;
        if (Audio377250.this.handler != null) {
            Audio377250.this.handler.post(new Runnable() {
                public final void run() {
                    Audio377250.this.removeDialog(3);
                    String shoutcast;
                    // ResolvedTrack.empty() means no server statistics, so only the item title is
                    // shown and the status section stays hidden.
                    if (track != null && track != ResolvedTrack.empty()) {
                        String sep = System.getProperty("line.separator");
                        if (track.getSongTitle().length() > 0) {
                            // The song title goes below a blank line. Example: item "Radio X"
                            // playing "Tune" gives "Radio X", an empty line, then "Tune".
                            trackInfoTitle = item.title + sep + sep + track.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        shoutcast = Audio377250.this
                                .getString(track.status != 0 ? R.string.metadata_status_online :
                                        R.string.metadata_status_offline) + sep;
                        shoutcast = shoutcast + Audio377250.this
                                .getString(R.string.metadata_current_listeners, track.currentListeners,
                                        track.uniqueListeners) + sep;
                        shoutcast = shoutcast + Audio377250.this
                                .getString(R.string.metadata_peak_listeners, track.peakListeners) + sep;
                        shoutcast = shoutcast + Audio377250.this
                                .getString(R.string.metadata_max_listeners, track.maxListeners) + sep;
                        shoutcast = shoutcast + Audio377250.this
                                .getString(R.string.metadata_bitrate, track.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog creates dialog 2 only the first time. onPrepareDialog then copies
                    // these fields into its views every time it is shown.
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }

    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * SEQUENTIAL draws the shuffle icon in the dimmed colour, and SHUFFLE tints it with the
     * primary colour. Any other value resets the icon and dims it.
     */
    private void updateShuffleIndicator(Playlist.PlaylistShuffleMode shuffleMode) {
        ImageButton shuffleView = this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(this.getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    shuffleView.setImageDrawable(this.getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView
                            .setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleView.setColorFilter(color, PorterDuff.Mode.SRC_IN);

        }
    }

    /**
     * Applies the mode both to the activity's playlist and to the service's playlist, which may be
     * separate objects. The chosen mode is stored under PLAYLIST_MODE, which getSavedShuffleMode
     * reads back, so it holds for later visits.
     */
    private void setShuffleMode(Playlist.PlaylistShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.PlaylistShuffleMode.SHUFFLE) {
                playlist.shuffle();
                // Shuffling changes the row order, so the whole list is redrawn.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }

        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.PlaylistShuffleMode.SHUFFLE) {
                boolean sameOrder;
                if (playlist != null) {
                    // Skips a second shuffle when the service list already has the activity list's
                    // order, for example when both fields hold the same object, so the two stay in
                    // one order.
                    sameOrder = audioServicePlaylist.hasSameOrder(playlist);
                } else {
                    sameOrder = false;
                }

                if (!sameOrder) {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        this.updateShuffleIndicator(shuffleMode);
        SharedPreferences saved = this.getPrefs();
        if (saved != null) {
            SharedPreferences.Editor editor = saved.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleMode called straight after sees the
                // new value.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * OFF shows the plain repeat icon dimmed, ONE_TRACK the repeat-one icon in the primary colour,
     * and ALL_TRACKS the plain icon in the primary colour. The final setColorFilter applies the
     * colour chosen in the switch.
     */
    private void updateRepeatIndicator(Playlist.PlaylistRepeatMode repeatMode) {
        ImageView repeatView = this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(this.getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(this.getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(
                            this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    repeatView.setImageDrawable(
                            this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * The mode goes to the service and to the local playlist, is then persisted under REPEAT_MODE
     * and reflected in the indicator. A null or empty message means no toast, which the
     * options-menu path relies on.
     */
    private void setRepeatMode(Playlist.PlaylistRepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIndicator(repeatMode);
        SharedPreferences saved = this.getPrefs();
        if (saved != null) {
            SharedPreferences.Editor editor = saved.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Both buttons share one listener that branches on the button id. The cancel listener covers
     * back presses and touches outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        (new AlertDialog.Builder(this)).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Pause shows only when playback is running and the service's playlist is this screen's.
     * Playback started from another playlist leaves the play button visible here. Both buttons are
     * looked up lazily because onStop and onCreate can leave the fields unset.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause;
        if (isPlaying && this.isPlayingCurrentPlaylist()) {
            showPause = true;
        } else {
            showPause = false;
        }

        if (playButton == null) {
            playButton = this.findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = this.findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * False when the cache service is not bound or the name is null or empty. Otherwise it asks
     * the cache service for the file path and checks the file on disk. CacheSyncTask calls it from
     * its background thread.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for a non-null URL that differs from lastBadHtml.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * On Android 6 and later, writing system sounds needs the write-settings grant, which only the
     * system settings screen can give. OK opens that screen for this package with request code 50.
     * onActivityResult then checks the grant again and resumes through setAsSoundWithPermission.
     */
    private void requestWriteSettingsPermission(int soundType, int trackIndex) {
        pendingPermissionType = soundType;
        pendingTrackIndex = trackIndex;
        this.showConfirmDialog(getString(
                R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface di, int which) {
                Intent intent;
                switch (which) {
                    default: {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        Audio377250.this.pendingPermissionType = -1;
                        Audio377250.this.pendingTrackIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        Audio377250.this.pendingPermissionType = -1;
                        Audio377250.this.pendingTrackIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.dallarix.religi.pallapa.mp3.terlengkap"));
                        startActivityForResult(intent, 50);
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
                Audio377250.this.pendingPermissionType = -1;
                Audio377250.this.pendingTrackIndex = -1;
            }
        });
    }

    // Brings the audio service in line with a freshly loaded or expanded playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service already has no playlist, the new list is simply installed.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // If the service's list already matches the activity's, only the playback state is
                // carried over. If it is a different playlist altogether, the method returns and
                // leaves the service untouched.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's index when it still points at the service's current
                    // item. Otherwise it searches the new list for that item, first by equality
                    // and then by URI. Example: service index -1, current item at position 5 of
                    // the new list, gives 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // When no position is found (index -1), the new list's own current index is
                    // kept.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies Playing or Paused onto the new list so the rows and buttons show the real
                // state after the swap.
                newPlaylist.state = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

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

    /**
     * -1 means take the text colour of the toolbar theme. The secondary colour is a dimmed form of
     * the primary one, used for inactive shuffle and repeat indicators. If no toolbar theme
     * resolves (id 0), secondary stays equal to primary.
     */
    private void applyThemeColors(int themeColor) {
        int toolbarTheme;
        if (themeColor == -1) {
            toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            primaryColor = themeColor;
        }

        secondaryColor = primaryColor;
        toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getDimColor(ThemeUtils.getThemedContext(this, toolbarTheme),
                    primaryColor);
        }

        ImageView playButton = this.findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = this.findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }

        TextView currentTimeView = this.findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(primaryColor);
        }

        ImageView prevButton = this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton
                    .setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton
                    .setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = this.findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(primaryColor);
        }

    }

    /**
     * setAsSound needs external storage, a playlist, a non-null item at a valid index and a track
     * that is not a live stream. Type 1 also needs telephony. Each check that fails shows its own
     * toast and stops. On success SetRingtoneService gets the item, the playlist folder and the
     * type code (1, 2 or 4).
     */
    private void setAsSound(int trackIndex, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem selectedItem;
                findSelectedItem:
                {
                    // The labelled block acts as an early exit. Breaking out means an item was
                    // found, and falling through shows the error and returns.
                    if (playlist.isValidIndex(trackIndex)) {
                        selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            break findSelectedItem;
                        }
                    }

                    Toast.makeText(Audio377250.this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }

                if (!selectedItem.type.isLiveStream()) {
                    checkRingtoneSupported:
                    {
                        // Devices without a phone radio cannot use type 1, the ringtone.
                        // Notification and alarm sounds go on regardless.
                        if (!hasTelephony() && soundType == 1) {
                            Toast.makeText(Audio377250.this,
                                    R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            break checkRingtoneSupported;
                        }
                        return;
                    }

                    Intent intent = new Intent(Audio377250.this,
                            SetRingtoneService.class);
                    intent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.SetRingtoneService.AUDIO_ITEM",
                            selectedItem);
                    intent.putExtra(
                            "com.dallarix.religi.pallapa.mp3.terlengkap.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.SetRingtoneService.RINGTONE_TYPE",
                            soundType);
                    Audio377250.this.startService(intent);
                } else {
                    // getSoundTypeName throws for type 3, so callers must already have turned menu
                    // type 3 into 4.
                    Toast.makeText(Audio377250.this,
                            this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)),
                            Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(Audio377250.this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio377250.this, this
                    .getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }

    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = this.findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }

    }

    /**
     * Marks the track current, hands the playlist to the service and starts it with a play intent
     * carrying TRACK_INDEX. The item comes from the adapter, which may hold the service's
     * instance. If no item is found, or no service is bound, only the selection changes.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter audioListAdapter =
                (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (audioListAdapter != null) {
            item = audioListAdapter.getItem(trackIndex);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, Audio377250.this, audioService.getClass());
            intent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // Nulling the cached title view makes refreshPlaybackUi treat the title as stale and
            // load the new now-playing text.
            trackTitleView = null;
            // The play intent is also used to bind when not yet bound. The connection callback
            // then refreshes the UI, so only the already-bound case refreshes here.
            if (!serviceBound) {
                Audio377250.this.bindRequested = true;
                Audio377250.this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                Audio377250.this.refreshPlaybackUi();
            }
        }

    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = this.findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }

    }

    /**
     * Only codes 1 (ringtone), 2 (notification) and 4 (alarm) have names. 3 and any other value
     * throw IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int nameResId;
        switch (soundType) {
            case 1:
                nameResId = R.string.ringtone;
                break;
            case 2:
                nameResId = R.string.notification_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException(
                        "Invalid type: ".concat(String.valueOf(soundType)));
            case 4:
                nameResId = R.string.alarm_sound;
        }

        return this.getString(nameResId);
    }

    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = this.findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }

    }

    /**
     * Puts an empty playlist, carrying this screen's name, saved modes and owner class, into the
     * manager's static slot. It then sends the manager the resource array ids to expand and asks
     * it to save the result afterwards. The PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING
     * status hides the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(EXPAND_PLAYLIST_INTENT, null,
                this.getApplicationContext(), Audio377250_PlaylistManager.class);
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.name = "Audio377250/playlist_6";
        playlistBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        playlistBuilder.shuffleMode = this.getShuffleMode();
        playlistBuilder.repeatMode = this.getRepeatMode();
        playlistBuilder.ownerClassName = this.getClass().getName();
        Audio377250_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio377250_track_files);
        intent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio377250_track_titles);
        intent.putExtra(
                "com.dallarix.religi.pallapa.mp3.terlengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio377250_track_descriptions);
        intent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio377250_track_types);
        intent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.PlaylistManager.extra.FILENAME",
                "Audio377250_playlist.json");
        intent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        this.startService(intent);
        this.showRefreshSpinner();
    }

    /**
     * Creates the adapter on the first call, with this activity as click and context listener, and
     * swaps the playlist in later. It then restores the saved scroll position. Nothing happens
     * without a RecyclerView.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio377250));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play starts only if the service is stopped, or paused on a different
                // playlist. Playback in progress is never interrupted. Example: service paused on
                // this same playlist means no play, but the index is still cleared.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * A fixed preferences file for repeat and shuffle modes. It is separate from the
     * activity-private file getPreferences uses for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dallarix.religi.pallapa.mp3.terlengkap.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved preference wins. getSavedRepeatMode falls back to OFF whenever the preferences
     * exist, so the playlist, service and default branches run only if getSharedPreferences
     * returns null.
     */
    private Playlist.PlaylistRepeatMode getRepeatMode() {
        Playlist.PlaylistRepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.PlaylistRepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Resolved the same way as getRepeatMode. A stored value, or SEQUENTIAL from
     * getSavedShuffleMode, is returned whenever the preferences exist.
     */
    private Playlist.PlaylistShuffleMode getShuffleMode() {
        Playlist.PlaylistShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.PlaylistShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * valueOf throws IllegalArgumentException for a stored string that is not a constant name. The
     * only writer, setRepeatMode, stores name().
     */
    private Playlist.PlaylistRepeatMode getSavedRepeatMode() {
        SharedPreferences preferences = getPrefs();
        return preferences != null
                ? Playlist.PlaylistRepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.PlaylistRepeatMode.OFF.name()))
                : null;
    }

    private Playlist.PlaylistShuffleMode getSavedShuffleMode() {
        SharedPreferences preferences = getPrefs();
        return preferences != null
                ? Playlist.PlaylistShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                Playlist.PlaylistShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Scrolls to the index saveListPosition stored under "listIndex", or to row 0 when nothing is
     * saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example an empty list or a row taller than the
            // screen. It is stored as 0 so the restored scroll stays in range.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        // The seek bar is looked up again if onStop cleared it. The time text resets even without
        // a seek bar.
        setCurrentTimeText("0:00");
    }

    /**
     * "Current" means the service's playlist is this screen's playlist; it says nothing about
     * whether audio is playing. Most UI updates check it so that playback from another audio
     * screen does not change this one.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Below API 23 the write-settings right is granted at install time, so no runtime check is
        // needed.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        // Only PHONE_TYPE_NONE counts as no telephony. A missing TelephonyManager is treated as
        // having telephony.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startTimeBlink() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * With the menu item present, the indeterminate progress layout becomes its action view and
     * nothing is left pending. Without it, refreshSpinning records the request so
     * onCreateOptionsMenu can show the spinner later.
     */
    private void showRefreshSpinner() {
        boolean spinning;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            spinning = false;
        } else {
            spinning = true;
        }
        refreshSpinning = spinning;
    }

    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshSpinning = false;
    }

    private void refreshPlaybackUi() {
        // Looked up on every call because onStop nulls the cached seek bar.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Active branch: the service plays or holds this screen's playlist. It enables
            // seeking, sets the range and times from the service, fills in a stale title and
            // starts the once-a-second poller while playing.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        // The title is replaced only when it is unknown, missing or still the
                        // no_track placeholder, so a status text already on screen is kept.
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String positionText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // User drags seek the service only while this playlist is still the current one,
                // but the time label follows the thumb either way. Changes made from code
                // (fromUser false) are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Inactive branch: no service or another playlist. It clears the controls, shows the
            // no_track title, stops any blinking and redraws the rows so none looks active.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands the current playlist over through the manager's static slot, then sends the SAVE
     * action with the playlist file name. A PLAYLIST_SAVED broadcast follows, which the receiver
     * ignores.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dallarix.religi.pallapa.mp3.terlengkap.Audio377250.PlaylistManager.action.SAVE",
                null, this, Audio377250_PlaylistManager.class);
        intent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.PlaylistManager.extra.FILENAME",
                "Audio377250_playlist.json");
        Audio377250_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Works only once the time view is known. The final setVisibility keeps the time from ending
     * up hidden halfway through a blink.
     */
    private void stopTimeBlink() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio377250_activity_title);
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        // onCreate dereferences R.id.recycler without a null check, so this layout must contain
        // it.
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used by requestWriteSettingsPermission. If the grant now holds,
        // the request goes back through setAsSoundWithPermission, which may still ask for storage
        // permission. Otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    setAsSoundWithPermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play hands the playlist to the service and starts its current index, or
                    // track 0 without a playlist, with player type 0.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    this.startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    this.startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
            } else {
                Playlist.PlaylistRepeatMode currentRepeatMode;
                if (viewId == R.id.prev) {
                    // Previous and next go through the service only when it holds this playlist.
                    // Otherwise only the local selection moves and the rows are redrawn, so
                    // nothing starts playing.
                    if (isPlayingCurrentPlaylist()) {
                        this.startService(new Intent(this.audioService.getPrevAction(),
                                null, this, this.audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio377250.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if (viewId == R.id.next) {
                    if (isPlayingCurrentPlaylist()) {
                        this.startService(new Intent(this.audioService.getNextAction(),
                                null, this, this.audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                        if (recyclerViewAdapter != null) {
                            recyclerViewAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio377250.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if (viewId == R.id.indicator_shuffle) {
                    // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, showing a
                    // toast that names the new state.
                    if (this.getShuffleMode() == Playlist.PlaylistShuffleMode.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        this.setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                } else if (viewId == R.id.indicator_repeat) {
                    currentRepeatMode = this.getRepeatMode();
                    // The repeat indicator cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back
                    // to OFF, with a toast for each step.
                    switch (currentRepeatMode) {
                        case OFF:
                            this.setRepeatMode(Playlist.PlaylistRepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            return;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.PlaylistRepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.PlaylistRepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                    }
                }
            }
        }

    }

    @Override
    public final void onItemSelected(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            this.playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }

    }

    @Override
    public final void onTrackContextMenu(ContextMenu menu, int position) {
        // The group id encodes the action and the item id the row position; onContextItemSelected
        // decodes both. An invalid position leaves the menu empty. Ringtone appears only on
        // devices with telephony, and track info only when the row has an item.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    public boolean onContextItemSelected(MenuItem item) {
        boolean progressReset = false;
        int itemId = item.getItemId();
        // The item id carries the row position, so -1 (NO_POSITION) cannot be a track action and
        // goes to the base class.
        if (itemId == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        } else {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1:
                    // Groups 1 to 3 (ringtone, notification, alarm) first need the write-settings
                    // grant, then storage permission. Each step records the pending request so it
                    // can resume after the system screens.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                case 4:
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                // Share text comes from describeTrack, falling back to a message
                                // built from the app name when the track has no title or URI.
                                String message = describeTrack(audioItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to,
                                            AppInfo.getName(Audio377250.this, activityId));
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", message);
                            } else {
                                Toast.makeText(Audio377250.this,
                                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio377250.this,
                                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 5:
                case 7:
                case 8:
                case 9:
                case 10:
                default:
                    return super.onContextItemSelected(item);
                case 6:
                    // Group 6 only records the item and shows the progress dialog.
                    // onPrepareDialog(3) starts the actual fetch.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            pendingInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    // Group 11 downloads and then plays. It builds a PendingIntent that plays this
                    // row in AudioService, carrying the playlist id, manager prefix, title and a
                    // nested PendingIntent that reloads the playlist file. The cache service fires
                    // it after the download, directly when bound and otherwise through a DOWNLOAD
                    // intent with AUTOPLAY set.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            final int playNotificationId = NotificationIds.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.dallarix.religi.pallapa.mp3.terlengkap.audio.action.PLAY",
                                    null, Audio377250.this, AudioService.class);
                            playIntent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }

                            playIntent.putExtra(
                                    "com.dallarix.religi.pallapa.mp3.terlengkap.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio377250_PlaylistManager.getActionPrefix());
                            if (title != null &&
                                    !title.isEmpty()) {
                                playIntent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.TITLE",
                                        title);
                            }

                            Intent loadIntent = Audio377250_PlaylistManager.createLoadIntent(this,
                                    "Audio377250_playlist.json");
                            // Each PendingIntent gets its own request code from
                            // NotificationIds.next(). The platform matches PendingIntents by
                            // request code and intent, ignoring extras, so reusing a code could
                            // hand back an earlier PendingIntent with old extras.
                            playIntent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, NotificationIds.next(),
                                            loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this,
                                    playNotificationId, playIntent, 0);
                            if (playPendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                                } else {
                                    Intent storageIntent = new Intent(
                                            "com.dallarix.religi.pallapa.mp3.terlengkap.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    storageIntent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.FROM_URI",
                                            audioItem.uri);
                                    storageIntent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.AUTOPLAY",
                                            true);
                                    storageIntent.putExtra(
                                            "com.dallarix.religi.pallapa.mp3.terlengkap.extra.AUTOPLAY_INTENT",
                                            playPendingIntent);
                                    Audio377250.this.startService(storageIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(Audio377250.this,
                                        R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    Intent storageIntent;
                    // Group 12 downloads without playing. It goes straight to the bound cache
                    // service, or starts it with AUTOPLAY false. Non-cacheable items and live
                    // streams are skipped.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                storageIntent =
                                        new Intent("com.dallarix.religi.pallapa.mp3.terlengkap.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                storageIntent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.FROM_URI",
                                        audioItem.uri);
                                storageIntent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.AUTOPLAY",
                                        false);
                                startService(storageIntent);
                            } else {
                                audioCacheService.downloadAudio(audioItem.uri);
                            }
                        }
                    }
                    break;
                case 13:
                    // Group 13 cancels a download only while the cache service is bound. There is
                    // no intent fallback here.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    this.playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Groups 16 and 17 pause or stop only if this row is the service's current
                    // track on this playlist. Other rows are ignored.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist
                            .isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        this.startService(new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist
                            .isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        this.startService(new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass()));
                    }
                    break;
                case 18:
                    // Group 18 restarts a track. For the current track the player seeks to 0 and
                    // its cached progress is reset. For any other row only the cached progress is
                    // reset, which needs the bound cache service. The list redraws only if
                    // something changed.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist
                                .isCurrentIndex(itemId)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemKey(itemId), 0);
                            }

                            progressReset = true;
                        } else if (audioCacheService != null) {
                            audioCacheService
                                    .setProgress(playlist.getItemKey(itemId), 0);
                            progressReset = true;
                        }

                        if (progressReset) {
                            RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // Group 19 deletes the cached copy, through the bound service or
                            // through a DELETE intent when unbound.
                            if (audioCacheService == null) {
                                storageIntent =
                                        new Intent("com.dallarix.religi.pallapa.mp3.terlengkap.AudioCache.action.DELETE", null,
                                                getApplicationContext(), AudioCacheService.class);
                                storageIntent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.FROM_URI",
                                        audioItem.uri);
                                startService(storageIntent);
                            } else {
                                audioCacheService.deleteCache(audioItem.uri);
                            }
                        }
                    }
                    break;
            }

            // Every group handled here counts as consumed, even when a guard skipped the action.
            return true;
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View music;

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio377250_activity_title);
        boolean pendingInfo = false;

        music = this.findViewById(R.id.music_controls);
        // The music controls container is a ViewStub. Inflating it here creates the play, pause,
        // prev, next, shuffle and repeat views wired below. setInflatedId(NO_ID) gives the
        // inflated root no id of its own.
        if (music != null) {
            ViewStub stub = (ViewStub) music;
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        recyclerView = findViewById(R.id.recycler);
        // The adapter itself is created later by refreshList, once a playlist exists.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (activityId == -1) {
            activityId = AppInfo.getActivityId(this);
        }

        // Restores the info-dialog data, title text and menu flags. A restored pendingInfoItem
        // means an info fetch was running when the activity was destroyed.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            pendingInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingInfoItem != null) {
                pendingInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                this.setTrackTitle(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean(START_PROGRESS_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // If the manager is not busy: an expandable playlist is loaded from the saved file through
        // the manager, and the refresh action is enabled. Otherwise the list is built directly
        // from the four resource arrays and shown at once.
        if (!Audio377250_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist
                    .isExpandable(this, R.array.Audio377250_track_types, R.array.Audio377250_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                if (!showingTrackInfo && !pendingInfo) {
                    // Normally the load uses a one-day age limit. A showing or pending info dialog
                    // makes it use 0.
                    loadPlaylist(DateUtils.DAY_IN_MILLIS);
                } else {
                    loadPlaylist(0L);
                }
            } else {
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(
                        this);
                playlistBuilder.name = "Audio377250/playlist_6";


                Playlist.PlaylistExpander resourceBuilder = playlistBuilder.fromResources(this,
                        R.array.Audio377250_track_files,
                        R.array.Audio377250_track_titles, R.array.Audio377250_track_descriptions,
                        R.array.Audio377250_track_types);

                resourceBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // The manager is already loading, for example after recreation mid-load. The flags are
            // recomputed only on a fresh start, since restored values are already set. The spinner
            // reappears if an expansion is in progress.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist
                        .isExpandable(Audio377250.this, R.array.Audio377250_track_types,
                                R.array.Audio377250_track_files);
            }

            if (Audio377250_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to use the toolbar theme. onToolbarSwatchReady may recolour
        // everything later.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info, and its OK button or cancel clears showingTrackInfo. Dialog 3 is
     * an indeterminate progress dialog; cancelling it stops the fetch and removes the dialog so it
     * is rebuilt fresh next time.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        // With no task running, cancelling neither removes the dialog nor clears
                        // pendingInfoItem.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
                        }

                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing enabled the share item is pinned to the toolbar with its icon. Otherwise it
        // is removed.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. A spinner requested before the
        // menu existed is applied now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancelling the info task keeps its result from arriving after the activity is gone. Dropping
     * audioService makes later callbacks see no service.
     */
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingInfoItem = null;
        timeBlinker.stop();
        audioService = null;
        super.onDestroy();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Scrolls to the playing row only when the service holds this playlist and it has
                // a current item. Otherwise a toast says there is no current track.
                if (isPlayingCurrentPlaylist() && playlist.getCurrentItem() != null) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                    return true;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            case R.id.refresh:
                // Saves the scroll position before expanding, so refreshList can restore it when
                // the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat menu choices apply only with a playlist loaded, and they show no toast.
                if (playlist != null) {
                    setRepeatMode(Playlist.PlaylistRepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.PlaylistRepeatMode.OFF, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.PlaylistRepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            case R.id.share:
                String messageText = "";
                // With a track loaded, the text is the service's now-playing text plus the track's
                // public URI. Otherwise it is describeTrack of the playlist's current item, and
                // the app name is the last fallback.
                if (audioService != null && audioService.hasTrack()) {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0) {
                        if (!text.equals(getString(R.string.no_track))) {
                            messageText = getString(R.string.listening_to, text);
                        }
                    }

                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.hasPublicUri()) {
                        if (messageText.length() > 0) {
                            messageText = messageText + " ";
                        }

                        messageText = messageText + currentTrack.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    messageText = describeTrack(playlist.getCurrentItem());
                }

                if (messageText.length() == 0) {
                    messageText = getString(R.string.listening_to, AppInfo.getName(Audio377250.this, activityId));
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", messageText);
                startActivity(shareIntent);
                processed = true;
                break;
            // The shuffle choices leave processed false, so the base class also receives the item.
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    this.startService(new Intent(audioService.getStopAction(), null, Audio377250.this, audioService.getClass()));
                }
                processed = true;
        }

        return processed || super.onOptionsItemSelected(item);
    }

    public void onPause() {
        super.onPause();
        // Saves the scroll position on every pause so refreshList can restore it later.
        this.saveListPosition();
        retainingConfig = false;
    }

    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Runs on every showDialog(2). Each of the five sections is shown with its text or
            // hidden completely, heading and divider included, according to its field.
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String title = this.trackInfoTitle;
                    if (title == null || title.length() <= 0) {
                        title = this.getString(R.string.track_has_no_title);
                    }

                    textView.setText(title);
                }

                View label = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                label = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                label = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                label = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                label = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so that it runs after layout. Scrolling before
                            // the description is measured would have no effect.
                            scrollView.post(new Runnable() {
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

            }
        } else if (id == 3) {
            // Runs each time the progress dialog is shown and starts the matching fetch. Without
            // an item, a failure handler is posted instead.
            AudioItem item = this.pendingInfoItem;
            if (item != null) {
                // A live stream gets a status download, unless its URI equals lastBadHtml; then
                // empty info is shown immediately.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        this.pendingInfoItem = item;
                        Audio377250StreamStatusListener listener = new Audio377250StreamStatusListener(this, item);
                        Downloader downloader = new Downloader(listener);
                        this.infoTask = downloader;
                        downloader.execute(new String[]{item.uri});
                        return;
                    }

                    showTrackInfo(item, ResolvedTrack.empty());
                    return;
                }

                this.pendingInfoItem = item;
                Audio377250TrackInfoLoaded listener = new Audio377250TrackInfoLoaded(this, item);
                // Bundled assets are read through an asset file descriptor. Any other item is read
                // by StreamInfoTask from its URI.
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                    this.infoTask = assetInfoTask;

                    try {
                        String filename = item.uri;
                        String audioFolder = playlist != null ? playlist.folder : null;
                        // The playlist folder is prefixed when set. Example: folder "audio" and
                        // uri "a.mp3" give "audio/a.mp3", and a null or empty folder gives
                        // "a.mp3".
                        String path = audioFolder != null && !"".equals(audioFolder)
                                ? audioFolder + "/" + filename : filename;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        this.infoTask = null;
                        this.pendingInfoItem = null;
                        if (handler != null) {
                            handler.post(new Audio377250ShowTrackDescription(this, item));
                        }
                        return;
                    }
                }

                StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                this.infoTask = streamInfoTask;
                streamInfoTask.execute(new String[]{item.uri});
                return;
            }

            if (handler != null) {
                handler.post(new Audio377250TrackInfoFailed(this));
            }
        }

    }

    /**
     * Ticks the submenu entries that match the current shuffle and repeat modes each time the menu
     * opens.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem subMenuItem;
        SubMenu subMenu;
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                Playlist.PlaylistShuffleMode shuffleMode = this.getShuffleMode();
                int shuffleMenuItemId;
                if (shuffleMode == Playlist.PlaylistShuffleMode.SEQUENTIAL) {
                    shuffleMenuItemId = R.id.shuffle_mode_off;
                } else {
                    shuffleMenuItemId = R.id.shuffle_mode_on;
                }

                subMenuItem = subMenu.findItem(shuffleMenuItemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null &&
                (subMenu = repeatItem.getSubMenu()) != null) {
            Playlist.PlaylistRepeatMode repeatMode = this.getRepeatMode();
            int repeatMenuItemId = R.id.repeat_mode_off;
            switch (repeatMode) {
                case OFF:
                default:
                    break;
                case ONE_TRACK:
                    repeatMenuItemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    repeatMenuItemId = R.id.repeat_mode_all;
                    break;
            }

            subMenuItem = subMenu.findItem(repeatMenuItemId);
            if (subMenuItem != null) {
                subMenuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 come from setAsSoundWithPermission and map to setAsSound types 1, 2
        // and 4, using the row stored in pendingTrackIndex. A refusal just drops the request.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending request is cleared after every result, including codes passed to the base
        // class.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return. An EXPANDED status triggers a fresh
        // expansion, and a SAVED status reloads the saved file with the one-day limit.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus playlistStatus = Audio377250_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }

    }

    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change. onPause clears the
     * flag again.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingInfoItem);
        }

        outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows. Otherwise no
        // value is written, and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_KEY, this.refreshSpinning);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, this.needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, this.playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, this.statusText);
    }

    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        Intent intent;
        // bindRequested guards against a second bind while the first is still in progress. The
        // START action with player type 0 is the bind intent.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            intent = new Intent("com.dallarix.religi.pallapa.mp3.terlengkap.audio.action.START", null,
                    Audio377250.this, AudioService.class);
            intent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes bindService's result, so a failed bind is retried on the next
            // onStart.
            cacheBound = bindService(new Intent("com.dallarix.religi.pallapa.mp3.terlengkap.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered with the local broadcast manager only while their fields are
        // null. onStop unregisters and nulls them, so each start registers exactly one of each.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.dallarix.religi.pallapa.mp3.terlengkap.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dallarix.religi.pallapa.mp3.terlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dallarix.religi.pallapa.mp3.terlengkap.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dallarix.religi.pallapa.mp3.terlengkap.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dallarix.religi.pallapa.mp3.terlengkap.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.dallarix.religi.pallapa.mp3.terlengkap.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dallarix.religi.pallapa.mp3.terlengkap.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.dallarix.religi.pallapa.mp3.terlengkap.Audio377250.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.dallarix.religi.pallapa.mp3.terlengkap.Audio377250.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.dallarix.religi.pallapa.mp3.terlengkap.Audio377250.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.dallarix.religi.pallapa.mp3.terlengkap.Audio377250.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter
                    .addAction("com.dallarix.religi.pallapa.mp3.terlengkap.Audio377250.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // The service state may have changed while the screen was stopped, so the controls are
        // rebuilt from it.
        refreshPlaybackUi();
    }

    public void onStop() {
        super.onStop();
        // Expandable playlists are saved when the screen stops, unless the manager is already
        // saving.
        if (playlistExpandable && !Audio377250_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbinding is needed even when only a bind request is pending. Both flags are then
        // cleared so onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped so they are looked up again after restart.
        // hideRefreshSpinner also clears refreshSpinning.
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    protected void onUserLeaveHint() {
    }

    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch colour, and the background is left alone. The text colour is passed
        // on even when it is -1, and applyThemeColors then falls back to the toolbar theme.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControlsLayout =
                    this.findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        /**
         * Handles the manager's replies. Loaded or expanded lists replace the screen's playlist,
         * NOT_LOADED starts an expansion, and among errors only ERROR_EXPANDING has an effect,
         * hiding the spinner. PLAYLIST_SAVED does nothing.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateAudioService;
            Playlist.PlaylistRepeatMode repeatMode;
            Playlist.PlaylistShuffleMode shuffleMode;
            Playlist loadedPlaylist;
            if ("com.dallarix.religi.pallapa.mp3.terlengkap.Audio377250.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                updateAudioService = true;
                // Decided before the playlist field is replaced. The service gets the new list
                // only if it has no playlist or holds the screen's old one, so playback from
                // another screen is not hijacked.
                if (audioService == null ||
                        (audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSamePlaylist(Audio377250.this.playlist))) {
                    updateAudioService = false;
                }

                // Saved modes are read before the swap and applied to the loaded list, so the
                // saved settings override whatever the file held.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                loadedPlaylist = Audio377250_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio377250.this.playlist = loadedPlaylist;
                    Audio377250.this.playlist.repeatMode = repeatMode;
                    Audio377250.this.playlist.shuffleMode = shuffleMode;
                    Audio377250.this.syncServicePlaylist(Audio377250.this.playlist);

                    Audio377250.this.refreshList();
                    Audio377250.this.updateModeIndicators();
                    Audio377250.this.savePlaylist();
                    if (updateAudioService) {
                        audioService.setPlaylist(Audio377250.this.playlist);
                        audioService.startPosition = 0;
                    }

                    Audio377250.this.refreshPlaybackUi();
                    if (audioService != null && Audio377250.this.isPlayingCurrentPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio377250.this.startTimeBlink();
                    }
                }
            } else if ("com.dallarix.religi.pallapa.mp3.terlengkap.Audio377250.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                Audio377250.this.expandPlaylist();
            } else {
                if ("com.dallarix.religi.pallapa.mp3.terlengkap.Audio377250.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                        .equals(action)) {
                    updateAudioService = true;
                    if (audioService == null ||
                            (audioService.getPlaylist() != null &&
                                    !audioService.getPlaylist().isSamePlaylist(Audio377250.this.playlist))) {
                        updateAudioService = false;
                    }

                    repeatMode = getRepeatMode();
                    shuffleMode = getShuffleMode();
                    // Same handling as a load, except that the list is not saved again, since the
                    // manager was asked to save after expanding, and the playback UI is not
                    // refreshed. The spinner is always hidden, even if no list came back.
                    loadedPlaylist = Audio377250_PlaylistManager.getCurrentPlaylist();
                    if (loadedPlaylist != null) {
                        Audio377250.this.playlist = loadedPlaylist;
                        Audio377250.this.playlist.repeatMode = repeatMode;
                        Audio377250.this.playlist.shuffleMode = shuffleMode;
                        Audio377250.this.syncServicePlaylist(Audio377250.this.playlist);

                        Audio377250.this.refreshList();
                        Audio377250.this.updateModeIndicators();
                        if (updateAudioService) {
                            audioService.setPlaylist(Audio377250.this.playlist);
                            audioService.startPosition = 0;
                        }
                    }

                    Audio377250.this.hideRefreshSpinner();
                } else if (!"com.dallarix.religi.pallapa.mp3.terlengkap.Audio377250.PlaylistManager.broadcast.PLAYLIST_SAVED"
                        .equals(action)) {
                    if ("com.dallarix.religi.pallapa.mp3.terlengkap.Audio377250.PlaylistManager.broadcast.ERROR"
                            .equals(action)) {
                        String status =
                                intent.getStringExtra("com.dallarix.religi.pallapa.mp3.terlengkap.PlaylistManager.extra.STATUS");
                        if (status != null) {
                            // valueOf throws IllegalArgumentException if the status string is not
                            // a PlaylistStatus name.
                            PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                            switch (playlistStatus) {
                                case ERROR_EXPANDING:
                                    Audio377250.this.hideRefreshSpinner();
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.dallarix.religi.pallapa.mp3.terlengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dallarix.religi.pallapa.mp3.terlengkap.SetRingtoneService.ERROR".equals(action);
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        /**
         * Every broadcast is ignored while the service's playlist is not this screen's, so another
         * screen's playback never changes these controls.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio377250.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.dallarix.religi.pallapa.mp3.terlengkap.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.STATE");
                intent.getIntExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.PLAYER_TYPE", 0);
                // valueOf throws on a null or unknown state string. After each state change the
                // rows are redrawn so the per-track indicators follow.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing already shows the pause button and zeroes the time, before
                    // playback has actually begun.
                    case Preparing:
                        if (audioService != null) {
                            Audio377250.this.setTrackTitle(audioService.getNowPlayingText());
                        }
                        Audio377250.this.updatePlayPauseButtons(true);
                        Audio377250.this.stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        Audio377250.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        Audio377250.this.resetProgress();
                        Audio377250.this.updatePlayPauseButtons(false);
                        Audio377250.this.stopTimeBlink();
                        // Stopped blanks a real track title but keeps the no_track placeholder.
                        if (statusText != null
                                && !statusText.equals(Audio377250.this.getString(R.string.no_track))) {
                            Audio377250.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Audio377250.this.refreshPlaybackUi();
                        Audio377250.this.updatePlayPauseButtons(true);
                        Audio377250.this.stopTimeBlink();
                        break;
                    case Paused:
                        Audio377250.this.updatePlayPauseButtons(false);
                        Audio377250.this.startTimeBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.dallarix.religi.pallapa.mp3.terlengkap.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "com.dallarix.religi.pallapa.mp3.terlengkap.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    Audio377250.this.setCurrentTimeText(TimeFormat.format(seekPosition));
                }
                return;
            }
            if ("com.dallarix.religi.pallapa.mp3.terlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra(
                        "com.dallarix.religi.pallapa.mp3.terlengkap.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A non-empty text arriving while the service is
                // stopped and a real title is shown is blanked instead of replacing it.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(Audio377250.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Audio377250.this.getString(R.string.no_track);
                }
                Audio377250.this.setTrackTitle(nowPlaying);
                return;
            }
            if (!"com.dallarix.religi.pallapa.mp3.terlengkap.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dallarix.religi.pallapa.mp3.terlengkap.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra(
                        "com.dallarix.religi.pallapa.mp3.terlengkap.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio377250.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Runs on a background thread and reads the activity's playlist and service fields directly.
     * It matches each track's cache entry against the files on disk, and the result says whether
     * anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        CacheSyncTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean cacheChanged = false;
            Playlist playlist = Audio377250.this.playlist;
            if (playlist != null && audioCacheService != null) {
                boolean cachePrefsEnabled = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownload();
                // With the audio service bound, the current track's status also follows the
                // player, and stale PLAYING or STREAMING entries become STOPPED.
                if (audioService != null) {
                    boolean isActivePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentAudioItem = isActivePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = playlist.size();
                    for (int playlistIndex = 0; playlistIndex < itemCount && !isCancelled(); playlistIndex++) {
                        AudioItem item = playlist.getItem(playlistIndex);
                        if (item != null) {
                            String filename = item.uri;
                            boolean isCurrentTrack = item.matches(currentAudioItem);
                            if (audioCacheService.containsItem(filename)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(filename);
                                // A complete entry loses that mark when caching is disabled or its
                                // file is gone. A DOWNLOADED entry not yet complete becomes
                                // complete if its file exists, and NONE otherwise.
                                if (cacheItem.complete) {
                                    if (!(cachePrefsEnabled && cachedFileExists(cacheItem.fileName))) {
                                        audioCacheService.setComplete(filename, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (cachePrefsEnabled && cachedFileExists(cacheItem.fileName)) {
                                        audioCacheService.setComplete(filename, true);
                                    } else {
                                        audioCacheService.setStatus(filename, CacheItem.CacheStatus.NONE);
                                    }
                                    cacheChanged = true;
                                }

                                CacheItem.CacheStatus status = cacheItem.status;
                                // With auto-download enabled, queued cacheable tracks that are not
                                // live streams start downloading.
                                if (autoDownload && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        audioCacheService.downloadAudio(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING
                                        || status == CacheItem.CacheStatus.STREAMING)
                                        && (!isActivePlaylist || !isCurrentTrack)) {
                                    audioCacheService.setStatus(filename, CacheItem.CacheStatus.STOPPED);
                                    cacheChanged = true;
                                }
                            }

                            // The current track's status follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other state its status is
                            // left alone.
                            if (isActivePlaylist && isCurrentTrack) {
                                CacheItem.CacheStatus status;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        status = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        status = CacheItem.CacheStatus.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    status = CacheItem.CacheStatus.PAUSED;
                                }

                                audioCacheService.setStatus(filename, status);
                                cacheChanged = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the complete and DOWNLOADED reconciliation
                    // runs, and no playback statuses are touched.
                    int itemCount = playlist.size();
                    for (int playlistIndex = 0; playlistIndex < itemCount && !isCancelled(); playlistIndex++) {
                        AudioItem item = playlist.getItem(playlistIndex);
                        if (item != null) {
                            String filename = item.uri;
                            if (audioCacheService.containsItem(filename)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(filename);
                                if (cacheItem.complete) {
                                    if (cachePrefsEnabled && cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }

                                    audioCacheService.setComplete(filename, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }

                                    if (cachePrefsEnabled && cachedFileExists(cacheItem.fileName)) {
                                        audioCacheService.setComplete(filename, true);
                                    } else {
                                        audioCacheService.setStatus(filename, CacheItem.CacheStatus.NONE);
                                    }
                                }

                                cacheChanged = true;
                            }
                        }
                    }
                }
            }

            return cacheChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The Boolean returned by doInBackground. A cancelled task, or a run that changed
            // nothing, skips the redraw.
            Boolean contentChanged = (Boolean) result;
            if (!isCancelled() && contentChanged && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }
}
