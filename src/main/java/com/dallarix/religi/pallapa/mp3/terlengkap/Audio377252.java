/*
 * Shows a list of audio tracks and controls playback through a bound AudioService, keeping the
 * seek bar, time labels, title and play/pause buttons in step with the service's local broadcasts.
 * The playlist is either built directly from resource arrays or obtained from
 * Audio377252_PlaylistManager, which loads, expands and saves it in the background and reports
 * back by broadcast. Each newly delivered playlist is handed to the service in a way that keeps
 * the service's current track. A second bound service, AudioCacheService, holds per-track download
 * state, and CacheSyncTask checks that state against files on disk once the service connects.
 * Binding, receiver registration and playlist saving happen in onStart and are undone in onStop,
 * while instance state carries the track info dialog, status text and refresh flags across
 * recreation.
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
import android.support.v4.view.MenuItemCompat;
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
 * Implements an activity to play audio.
 */
public class Audio377252 extends AndromoActivity
    implements View.OnClickListener,
               AudioListAdapter.ItemClickListener,
               AudioListAdapter.TrackContextListener
{
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about this activity.
     */
    private static AndromoActivity.ParentChecker _parentChecker = new AndromoActivity.ParentChecker();


    // Source ID
    int _sourceId = -1;

    /**
     * Written only by onToolbarSwatchReady, when a swatch supplies a primary color other than -1,
     * and used there as the music controls' background.
     */
    private int _toolbarColor;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Nearly every playback
     * path checks it for null, because the activity can be on screen before the bind completes.
     */
    private AudioService _audioService;
    /**
     * True from the moment bindService reports success in onStart, set again on connect, and
     * cleared on disconnect or unbind in onStop, so onStart does not bind the cache service twice.
     */
    private boolean _cacheBound;
    private AudioCacheService _audioCacheService;

    /**
     * True when the resource track lists need expanding by the playlist manager. It decides
     * whether onStop saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean _playlistExpandable;
    /**
     * When set, a newly shown or connected playlist starts playing from track 0. It is cleared
     * once that happens and reset to false in onCreate.
     */
    private boolean _refreshPending;
    private boolean _retainingConfig;
    protected RecyclerView _recyclerView;
    protected LinearLayoutManager _layoutManager;
    /**
     * The toolbar's refresh menu item, or null until the options menu exists or when the menu has
     * no refresh action; the refresh animation is attached to it.
     */
    private MenuItem _refreshItem;
    /**
     * Remembers that a refresh animation was requested before the menu item existed, so
     * onCreateOptionsMenu can start it later.
     */
    private boolean _startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is saved in the instance
     * state so a recreated activity keeps the same menu.
     */
    private boolean _needRefreshAction;

    // For track info
    boolean _showingTrackInfo;
    /**
     * The track info fields hold the text that onPrepareDialog shows in dialog 2. They are saved
     * and restored so the dialog can be rebuilt after recreation, and an empty field hides its
     * section.
     */
    String _trackInfoTitle;
    String _trackInfoArtist;
    String _trackInfoAlbum;
    String _trackInfoYear;
    String _trackInfoShoutcast;
    String _trackInfoDescription;
    /**
     * Vertical scroll offset of the track info dialog. It is captured in onSaveInstanceState and
     * reapplied in onPrepareDialog once the view has been laid out.
     */
    int _trackInfoScrollY;



    /**
     * The track whose info is being fetched. It is non-null from the context menu selection until
     * _showTrackInfo runs or the progress dialog is cancelled, and onCreate takes a non-null
     * restored value as a sign that a fetch was in progress.
     */
    AudioItem _pendingItem;
    /**
     * The running info loader, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    InfoLoadTask _pendingLoadTask;
    /**
     * Together with _pendingTrackIndex, this remembers which sound type (1 ringtone, 2
     * notification, 3 alarm) and which track are waiting on a permission step; -1 means nothing is
     * pending, and each path that completes or abandons the request resets both fields.
     */
    private int _pendingRequestCode = -1;
    private int _pendingTrackIndex = -1;

    /**
     * Volatile so that a value written on another thread is seen by the UI thread. _hasNewHtml
     * compares a stream URL against it, and it is saved under the key "LastBad7Html".
     */
    volatile String _lastBadHtml;

    /**
     * Connection to AudioCacheService. When it connects, it prepares the cache files and starts a
     * fresh CacheSyncTask, because the sync needs the cache service reference to do anything.
     */
    private ServiceConnection _audioCacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected( ComponentName name, IBinder service ) {
            // The binder is a ServiceBinder that carries a reference to the service object, so the
            // activity calls the service directly rather than through intents.
            _audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            _cacheBound = true;

            // Selects the shared cache file and merges this screen's own cache file, both by name,
            // before the sync task starts reading cache entries.
            _audioCacheService.setCurrentFile( "audio_cache.dat" );
            _audioCacheService.mergeCache( "Audio377252_cache.dat" );
            // A new task is created for each connection, since an AsyncTask can execute only once;
            // onStop cancels it.
            _cacheSyncTask = new CacheSyncTask();
            _cacheSyncTask.owner = Audio377252.this;
            _cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected( ComponentName name ) {
            // Dropping _cacheBound lets onStart bind again. The pending info loader is discarded
            // along with the connection.
            _cacheBound = false;
            _pendingInfoLoader = null;
        }
    };




    // Playlist
    private Playlist _playlist;

    // Broadcast receiver stuff
    private AudioServiceReceiver _audioServiceReceiver;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and set back to null in onStop.
     */
    private SetRingtoneReceiver _setRingtoneReceiver;
    private PlaylistManagerReceiver _playlistManagerReceiver;


    /**
     * All three receivers are registered with this in-process broadcaster, so they hear only
     * broadcasts sent through LocalBroadcastManager inside this app.
     */
    private LocalBroadcastManager _localBroadcastManager;

    // UI references
    private TextView _trackTitleView;
    /**
     * Looked up again in _updatePlaybackUi and _resetProgress, and nulled in onStop so that a
     * stale view is not kept between starts.
     */
    private SeekBar _seekBar;
    private ImageButton _playButton;
    private ImageButton _pauseButton;
    private TextView _currentTimeView;
    private TextView _totalTimeView;
    /**
     * Last text passed to _setTrackTitle. Other code compares it with the no_track string to
     * decide whether the service may overwrite the title, and it is saved in the instance state.
     */
    private String _statusText;
    /**
     * One Toast is created lazily and reused, so rapid mode changes replace the shown message
     * instead of stacking toasts.
     */
    private Toast _toast = null;

    // For displaying track info
    private View _trackInfoView;

    // Pending info
    private PendingLoader _pendingInfoLoader;
    
    // Cache stuff
    private CacheSyncTask _cacheSyncTask;

    // Whether this is the screen's first launch
    private static boolean _firstLaunch = true;
    
    // Configuration
    private PlayerType _playerType = PlayerType.STREAM;
    /**
     * Tint for the active controls and the accent tint used for inactive shuffle and repeat icons.
     * applyToolbarColors replaces both values, and the initial value remains only when no toolbar
     * theme is found and no swatch color arrives.
     */
    private int _primaryColor = -536870913;
    private int _accentColor = -536870913;
    /**
     * These flags gate both the context menu entries added in onTrackContextMenu and the matching
     * cases in onContextItemSelected.
     */
    private boolean _ringtoneAllowed = true;
    private boolean _notificationAllowed = true;
    private boolean _alarmAllowed = true;
    private boolean _shareAllowed = true;
    private boolean _shareMenuAllowed = true;

    // Display
    private boolean _blinkVisible = false;
    /**
     * Created on the UI thread with the activity, so the runnables posted from info loaders run on
     * the UI thread, where dialogs may be shown.
     */
    private final Handler _handler = new Handler();
    /**
     * Holds the display rotation read in onCreate.
     */
    private int _lastRotation = -1;

    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra; -1 means no automatic
     * start. It is consumed by onServiceConnected or _refreshPlaylistView, whichever can act
     * first.
     */
    private int _autoPlayTrack = -1;

    /**
     * True only between onServiceConnected and disconnect or unbind.
     */
    private boolean _serviceBound = false;
    /**
     * Set when a bind call has been made but the connection may not have arrived yet, so onStart
     * and _playTrack do not bind twice and onStop still unbinds.
     */
    private boolean _bindRequested = false;

    /**
     * Returns "audio_event", the literal lower-cased and then suffixed.
     */
    private static String _getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * From API 23 on, changing system sounds needs the user-granted write-settings permission;
     * earlier versions need no such grant, so this returns true.
     */
    private boolean _canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Records the sound type and track, then asks the user to open the system write-settings
     * screen. onActivityResult picks the request up again with request code 50.
     */
    private void _requestWriteSettings(int whichRequest, int pendingTrackIndex) {
        _pendingRequestCode = whichRequest;
        _pendingTrackIndex = pendingTrackIndex;

        _showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        switch (which) {
                            case android.content.DialogInterface.BUTTON_POSITIVE:
                                Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The data URI names this app's own package, so the settings
                                // screen opens directly on this app's write-settings toggle.
                                writeSettingsIntent.setData(Uri.parse("package:com.dallarix.religi.pallapa.mp3.terlengkap"));

                                // Request code 50 pairs this launch with the case in
                                // onActivityResult, which checks the permission again and
                                // continues the request.
                                startActivityForResult(writeSettingsIntent, 50);
                                break;

                            case android.content.DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // The negative button and any other choice abandon the request;
                                // the cancel listener below does the same when the dialog is
                                // dismissed.
                                _pendingRequestCode = -1;
                                _pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new android.content.DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel( android.content.DialogInterface dialog ) {
                        _pendingRequestCode = -1;
                        _pendingTrackIndex = -1;
                    }
                }
        );
    }


    /**
     * Second step of setting a sound: it ensures external storage write permission, then calls
     * _setTrackAsSound. whichRequest doubles as the permission request code, so
     * onRequestPermissionsResult can map 1, 2 and 3 back to ringtone, notification and alarm.
     */
    private void _requestSetSound(int whichRequest, int pendingTrackIndex) {
        _pendingRequestCode = whichRequest;
        _pendingTrackIndex = pendingTrackIndex;

        if (ContextCompat.checkSelfPermission(this,
           Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // If the user has refused before, a confirm dialog explains the need first; otherwise
            // the system permission prompt appears at once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                _showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(android.content.DialogInterface dialog, int which) {
                                switch (which) {
                                    case android.content.DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored pending code, which equals whichRequest
                                        // because both fields were set at the top of this method.
                                        ActivityCompat.requestPermissions(
                                                Audio377252.this,
                                                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                _pendingRequestCode
                                        );
                                        break;

                                    case android.content.DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        _pendingRequestCode = -1;
                                        _pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new android.content.DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel( android.content.DialogInterface dialog ) {
                                _pendingRequestCode = -1;
                                _pendingTrackIndex = -1;
                            }
                        }
                );

            } else  {
                // The pending fields stay set here, because onRequestPermissionsResult reads
                // _pendingTrackIndex when the grant arrives.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        whichRequest
                );
            }

        } else  {
            // Permission is already held, so the sound is set straight away; for example
            // whichRequest 2 with track 5 sets track 5 as the notification sound.
            switch (whichRequest) {
                case 1: {
                    _setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                } break;

                case 2: {
                    _setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                } break;

                case 3: {
                    _setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                } break;

                default:
                    break;
            }

            // Clearing both fields after the direct path keeps the -1 meaning nothing pending.
            _pendingRequestCode = -1;
            _pendingTrackIndex = -1;
        }
    }


    /**
     * Handles the return from the write-settings screen. The result code is ignored and the
     * permission is checked again, since the user may have backed out without toggling anything.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                if (_canWriteSettings()) {
                    // Continues into the storage permission step with the remembered type and
                    // track. For example, ringtone on track 3 calls _requestSetSound(1, 3).
                    if (_pendingRequestCode != -1 && _pendingTrackIndex != -1) {
                        _requestSetSound(_pendingRequestCode, _pendingTrackIndex);
                    }
                } else {
                    _pendingRequestCode = -1;
                    _pendingTrackIndex = -1;
                }
            } break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the sound types used by _requestSetSound. A grant sets the sound
     * for the remembered track; a denial or an empty result array does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    _setTrackAsSound(_pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    _setTrackAsSound(_pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    _setTrackAsSound(_pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending fields are reset after every result, granted or not, including codes handled
        // by the base class.
        _pendingRequestCode = -1;
        _pendingTrackIndex = -1;
    }




    /**
     * Connection to AudioService. On connect it refreshes the controls and reconciles the
     * playlists: if the service already holds a non-empty copy of this playlist, the activity
     * adopts the service's object; if the service holds none or an empty one, the activity's
     * playlist is given to the service. Then any pending automatic start is carried out.
     */
    private ServiceConnection _audioServiceConnection = new android.content.ServiceConnection() {

        @Override
        public void onServiceConnected( ComponentName name, IBinder service ) {
            _audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            _serviceBound = true;
            // Redraws the controls now that position, duration and play state can be read from the
            // service.
            _updatePlaybackUi();

            // A paused service is shown by blinking the current time, the same way the Paused
            // broadcast is shown.
            if (_audioService != null && _isPlayingPlaylist()) {
                if (_audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    _startBlinking();
                }
            }

            if (_playlist != null && _audioService != null) {
                Playlist svcPlaylist = _audioService.getPlaylist();
                if (svcPlaylist != null && svcPlaylist.size() != 0) {
                    // When the service holds a different non-empty playlist, neither side is
                    // changed here, and _isPlayingPlaylist stays false for this screen.
                    if (_playlist.isSamePlaylist(svcPlaylist)) {
                        // Taking the service's object means current index and playback state shown
                        // here match what the service is playing, and the adapter is switched to
                        // it as well.
                        _playlist = svcPlaylist;

                        _audioService.startPosition = 0;
                        _audioService.setAutoResume(false);

                        AudioListAdapter adapter = (AudioListAdapter)_recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                } else {
                    // An empty or missing service playlist is replaced with this screen's
                    // playlist, so the next play action has tracks to use.
                    _audioService.setPlaylist(_playlist);
                    _audioService.startPosition = 0;
                    _audioService.setAutoResume(false);
                }

                // A requested track wins over a pending refresh; either one is consumed so that a
                // later reconnect does not start playback again.
                if (_autoPlayTrack >= 0) {
                    _playTrack(_autoPlayTrack);
                    _autoPlayTrack = -1;
                    _refreshPending = false;
                } else if (_refreshPending) {
                    _playTrack(0);
                    _refreshPending = false;
                }
            }

            // Shuffle and repeat icons are redrawn because _getShuffleMode and _getRepeatMode can
            // fall back to the service's modes.
            _updateModeIcons();
        }

        @Override
        public void onServiceDisconnected( ComponentName name ) {
            _serviceBound = false;
        }
    };

    /**
     * Utility method to return display text for the given item.
     */
    private String _buildNowPlayingText(AudioItem item) {
        // Builds "title (album, artist, year)" from whichever parts are non-empty and appends the
        // URI for items with a public URI. With no title it uses the URI alone, and with neither
        // it returns an empty string rather than the wrapped text.
        String result = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                boolean hasAlbum = item.album != null && item.album.length() > 0;
                boolean hasArtist = item.artist != null && item.artist.length() > 0;
                boolean hasYear = item.year != null && item.year.length() > 0;

                // Examples: album "A", artist "B" and no year give "Song (A, B)"; only year "1999"
                // gives "Song (1999)"; no album, artist or year leaves "Song" unchanged.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += item.album;
                        if (hasArtist) {
                            title += ", " + item.artist;
                        }

                        if (hasYear) {
                            title += ", " + item.year;
                        }
                    } else if (hasArtist) {
                        title += item.artist;

                        if (hasYear) {
                            title += ", " + item.year;
                        }
                    } else if (hasYear) {
                        title += item.year;
                    }

                    title += ")";
                }

                // If it's streaming, add URL
                if (item.hasPublicUri()) {
                    // A streamed item's URI follows the title after a space, for example "Song (A)
                    // " followed by the URI.
                    result = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    result = title;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                result = item.uri;
            }
        }

        // The result is wrapped in the listening_to format string; callers such as the share
        // action test for an empty string to choose their own fallback.
        return result.length() > 0 ? getString(R.string.listening_to, result) : "";
    }


    /**
     * Selects the track in the playlist, hands the whole playlist to the service and sends the
     * service its play action with the track index. The adapter supplies the item, so nothing is
     * sent when the adapter is missing or the index gives no item.
     */
    private void _playTrack(int index) {
        if (_playlist != null) {
            // The playlist index is set even when no item is found, so the list can still show the
            // selection.
            _playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter)_recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;

        if (item != null && _audioService != null) {
            _audioService.setPlaylist(_playlist);
            _audioService.startPosition = 0;
            _audioService.setAutoResume(false);

            // The play action string comes from the service itself, and the intent targets the
            // service's own class; TRACK_INDEX tells it which track to start.
            Intent intent = new Intent(_audioService.getPlayAction(), null, this, _audioService.getClass());
            intent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.TRACK_INDEX", index);
            startService(intent);

            // Nulling the title view forces _updatePlaybackUi to look the view up again and to
            // take the new now-playing text, since it replaces the title whenever this reference
            // is null.
            _trackTitleView = null;

            // If the service is not bound yet, binding now lets onServiceConnected update the
            // controls; otherwise they are updated immediately.
            if (!_serviceBound) {
                _bindRequested = true;
                bindService(intent, _audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                _updatePlaybackUi();
            }
        }
    }


    /**
     * Adapter callback for a tapped row; negative indexes, which mean no row, are ignored, and any
     * other index plays that track.
     */
    @Override
    public void onItemSelected( int index ) {
        if (index < 0) {
            return;
        }

        _playTrack(index);

        _getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one track. The group id names the action and the item id
     * carries the track index, which onContextItemSelected reads back. Nothing is added for an
     * invalid index.
     */
    @Override
    public void onTrackContextMenu( ContextMenu menu, final int index ) {
        if (_playlist != null && _playlist.isValidIndex(index)) {
            AudioItem item = _playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 opens the track info dialog; it is offered only when the playlist
                // returns an item for the index.
                menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone can't be set unless phone is available
            if (_ringtoneAllowed && _isCellularDevice()) {
                // A ringtone needs telephony, so the entry is hidden on devices reporting no phone
                // type; _setTrackAsSound repeats the check.
                menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (_notificationAllowed) {
                menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (_alarmAllowed) {
                menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (_shareAllowed) {
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * After the base class's delayed ad step, a content ad is also loaded into this screen's
     * contentAdLayout.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    // Called from outside this class to show track info.
    static void showResolvedTrackInfo(Audio377252 audio, AudioItem item, ResolvedTrack info) {
        // Entry point for info loaders that hold the activity and the resolved result; it forwards
        // to the private dialog builder.
        audio._showTrackInfo(item, info);
    }

    /**
     * Turns a resolved track result into the track info dialog. The pending task and item are
     * cleared at once, and the dialog work is posted to the UI handler, since a loader may call
     * this from another thread.
     */
    private void _showTrackInfo( final AudioItem item, final ResolvedTrack info ) {
        _pendingLoadTask = null;
        _pendingItem = null;

        // The progress dialog is removed first so that both dialogs are never shown together.
        if (_handler != null) {
            _handler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        removeDialog( DIALOG_GETTING_TRACK_INFO );

                        String shoutcastInfo = "";
                        // With no usable result, only the playlist title is shown and the status
                        // section stays empty, so onPrepareDialog hides it.
                        if (info == null || info == ResolvedTrack.empty()) {
                            _trackInfoTitle = item.title;
                        } else {
                            final String newline = System.getProperty("line.separator");

                            if (info.getSongTitle().length() > 0) {
                                _trackInfoTitle = item.title + newline + newline +
                                    info.getSongTitle();
                            } else {
                                _trackInfoTitle = item.title;
                            }

                            // Status 0 reads as offline and any other value as online; listener
                            // counts and bitrate follow, one per line, separated by the platform
                            // line separator.
                            shoutcastInfo =
                                (info.status == 0 ? getString(R.string.metadata_status_offline) :
                                               getString(R.string.metadata_status_online)) +
                                newline;

                            shoutcastInfo +=
                                getString(R.string.metadata_current_listeners,
                                          info.currentListeners, info.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners,
                                          info.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners,
                                          info.maxListeners) + newline +
                                getString(R.string.metadata_bitrate,
                                          info.bitrate);
                        }

                        // Artist, album and year are set empty, which hides those sections; the
                        // description comes from the playlist item and the scroll position starts
                        // at the top.
                        _trackInfoShoutcast = shoutcastInfo;
                        _trackInfoArtist = "";  // We just don't have this information
                        _trackInfoAlbum = "";   // We just don't have this information
                        _trackInfoYear = "";    // We just don't have this information
                        _trackInfoDescription = item.description;
                        _trackInfoScrollY = 0;

                        // The flag must be set before showDialog, because onPrepareDialog fills
                        // dialog 2 only while it is true.
                        _showingTrackInfo = true;
                        showDialog( 2 );

                        _hasNewHtml(item.uri);
                    }
                }
            );
        }
    }



    /**
     * Brings the music controls in line with the service. If the service is missing or plays
     * another playlist, everything is reset to idle. Otherwise the seek bar is enabled and filled
     * from the service's duration and position, and a one-second progress update is scheduled
     * while audio plays.
     */
    private void _updatePlaybackUi() {
        _seekBar = findViewById(R.id.seekbar);

        if (_seekBar != null) {
            // Resetting covers the service-not-yet-bound case as well as the other-playlist case,
            // so the screen never shows another screen's progress.
            if (_audioService == null || !_isPlayingPlaylist()) {
                _seekBar.setEnabled(false);
                _seekBar.setProgress(0);

                _updatePlayPauseButtons(false);
                _setCurrentTimeText("0:00");
                _setTotalTimeText("0:00");
                _setTrackTitle(getString(R.string.no_track));
                _stopBlinking();

                // Refresh adapter
                RecyclerView.Adapter adapter = _recyclerView.getAdapter();
                // The list is refreshed so no row keeps a playing mark.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                _seekBar.setEnabled(true);

                // Without a current track the seek bar is enabled but left at 0.
                if (_audioService.hasTrack()) {
                    _seekBar.setMax(_audioService.getDuration());

                    // The service text is taken only when the title view was reset, no status
                    // exists, or the title shows no_track, so an error message or a blank title
                    // set by a broadcast is kept.
                    if (_trackTitleView == null || _statusText == null || _statusText.equals(getString(R.string.no_track))) {
                        _setTrackTitle(_audioService.getNowPlayingText());
                    }

                    int currentPosition = _audioService.getCurrentPosition();
                    // The service uses -1 for an unknown position or duration; both are shown as
                    // 0:00.
                    if (currentPosition != -1) {
                        _seekBar.setProgress(currentPosition);
                        _setCurrentTimeText(TimeFormat.format(currentPosition));
                    } else {
                        _seekBar.setProgress(0);
                        _setCurrentTimeText("0:00");
                    }

                    int totalTime = _audioService.getDuration();
                    _setTotalTimeText(totalTime != -1 ? TimeFormat.format(totalTime) : "0:00");

                    // Each call posts one update one second ahead, and _progressUpdater then
                    // reposts itself while playback continues.
                    if (_audioService.isPlaying()) {
                        _seekBar.postDelayed(_progressUpdater, 1000);
                    }

                } else {
                    _seekBar.setProgress(0);
                }

                // Attached on each update so that user drags seek the service, but only while the
                // service plays this playlist; the time label follows the drag either way.
                _seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && _audioService != null) {
                            if (_isPlayingPlaylist()) {
                                _audioService.seekTo(progress);
                            }
                            _setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Don't care
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Don't care
                    }
                });

                // Get playing state
                _updatePlayPauseButtons(_audioService.isPlaying());
            }
        }
    }

    /**
     * Receives the service's local broadcasts and updates the controls. Every broadcast is ignored
     * unless the service is playing this screen's playlist, so another screen's audio never moves
     * these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();

            // The check needs _audioService and _playlist, so nothing is shown before the service
            // connects.
            if (!_isPlayingPlaylist()) {
                return;
            }

            if ("com.dallarix.religi.pallapa.mp3.terlengkap.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra( "com.dallarix.religi.pallapa.mp3.terlengkap.extra.STATE" );
                intent.getIntExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.PLAYER_TYPE", 0);

                // The state extra holds a PlaybackState constant name, which valueOf turns back
                // into the enum.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title and the pause button early and resets
                    // progress, so the user sees the tap took effect before audio starts.
                    case Preparing:
                        if (_audioService != null) {
                            _setTrackTitle(_audioService.getNowPlayingText());
                        }
                        _updatePlayPauseButtons(true);
                        _stopBlinking();
                        if (_seekBar != null) {
                            _seekBar.setProgress(0);
                        }
                        _setCurrentTimeText("0:00");
                        break;

                    case Playing: {
                        _updatePlaybackUi();
                        _updatePlayPauseButtons( true );
                        _stopBlinking();
                    } break;

                    // A paused track shows the play button and blinks the current time until
                    // playback resumes or stops.
                    case Paused: {
                        _updatePlayPauseButtons( false );
                        _startBlinking();
                    } break;

                    // On stop the progress resets and the title is cleared unless it already shows
                    // no_track.
                    case Stopped: {
                        _resetProgress();
                        _updatePlayPauseButtons( false );
                        _stopBlinking();

                        if (_statusText != null && !_statusText.equals(getString(R.string.no_track))) {
                            _setTrackTitle("");
                        }
                    } break;
                    default:
                        break;
                }

                // Refresh adapter
                RecyclerView.Adapter adapter = _recyclerView.getAdapter();
                // Every state change also refreshes the list, because the rows show per-track play
                // state.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.dallarix.religi.pallapa.mp3.terlengkap.broadcast.POSITION_CHANGED".equals(action)) {
                // A position update sets both the seek bar and the elapsed time label, for example
                // 61000 gives the label TimeFormat produces for 61 seconds.
                if (_seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.SEEK_POSITION", 0);

                    _seekBar.setProgress(seekPosition);
                    _setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("com.dallarix.religi.pallapa.mp3.terlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String statusText = intent.getStringExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track. Non-empty text from a stopped service becomes blank
                // while the title shows anything but no_track, so a stopped player does not bring
                // its last title back.
                if (statusText == null || statusText.length() == 0) {
                    statusText = getString(R.string.no_track);
                } else {
                    // If stopped and existing status text isn't already _no_track,
                    // don't allow service to override text
                    if (_audioService != null && _audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (_statusText != null && !_statusText.equals(getString(R.string.no_track))) {
                            statusText = "";
                        }
                    }
                }

                _setTrackTitle(statusText);

            } else if ("com.dallarix.religi.pallapa.mp3.terlengkap.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.dallarix.religi.pallapa.mp3.terlengkap.broadcast.ERROR".equals(action)) {
                // Errors replace the track title; a broadcast without a message changes nothing.
                String errorMessage = intent.getStringExtra( "com.dallarix.religi.pallapa.mp3.terlengkap.extra.ERROR_MESSAGE" );

                if (errorMessage != null) {
                    _setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive( Context context, Intent intent ) {
        }
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the service's current track.
     */
    private void _syncServicePlaylist( Playlist newPlaylist ) {
        // Called with the playlist just delivered by the playlist manager. Both shown callers
        // assign it to _playlist first, so newPlaylist and _playlist are one object here. When the
        // service's playlist differs from it, the service's current item is located in the new
        // list so playback continues on the same track.
        if (_audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = _audioService.getPlaylist();

            if (svcPlaylist != null) {
                Playlist.sync();

                // If the service playlist already matches, the new list goes straight to the
                // service, carrying the service's state.
                if (!svcPlaylist.matches(_playlist)) {
                    // Playlist that was loaded doesn't match current service playlist.
                    if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
                        // The service is playing some other playlist, so it is left untouched.
                        return;
                    }

                    // We loaded the current playlist.
                    int svcTrackIndex = svcPlaylist.getCurrentIndex();

                    // The service's own index is trusted only if it still points at the item the
                    // service is playing; otherwise the item is searched for in the new list.
                    if (svcTrackIndex == -1 || !AudioItem.areSame(svcPlaylist.getItem(svcTrackIndex),
                                                                   _audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = _audioService.getCurrentItem();
                        if (currentItem != null) {
                            svcTrackIndex = newPlaylist.indexOf(currentItem);
                            if (svcTrackIndex == -1) {
                                // Lookup by item comes first and by URI second, so a track whose
                                // other fields changed in the reload is still found by address.
                                svcTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            svcTrackIndex = -1;
                        }
                    }


                    // An index that is still -1, or one beyond the new list's size, leaves the new
                    // playlist's current index as it was.
                    if (newPlaylist.isValidIndex(svcTrackIndex)) {
                        newPlaylist.setCurrentIndex(svcTrackIndex);
                    }
                }

                // Copying the service's state keeps the row markers right without waiting for a
                // broadcast.
                newPlaylist.state = _audioService.getPlaybackState();
            }

            // Reached also when the service had no playlist at all. The seek start is reset so a
            // later play does not resume from an old offset.
            _audioService.setPlaylist(newPlaylist);
            _audioService.startPosition = 0;    // Reset last seek position
        }
    }

    /**
     * Handles results from the playlist manager service: a loaded or expanded playlist replaces
     * the current one, a failed load triggers an expansion, and an expansion error stops the
     * refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();

            if ("com.dallarix.religi.pallapa.mp3.terlengkap.Audio377252.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before _playlist is replaced, because afterwards the comparison would
                // be against the new list. A service with no playlist counts as playing ours.
                boolean currentlyPlaying = _audioService != null &&
                      (_audioService.getPlaylist() == null || _audioService.getPlaylist().isSamePlaylist(_playlist));

                Playlist.PlaylistRepeatMode repeatMode = _getRepeatMode();
                Playlist.PlaylistShuffleMode shuffleMode = _getShuffleMode();
                Playlist newPlaylist = Audio377252_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The manager's playlist carries the saved modes from preferences, so the
                    // user's shuffle and repeat choices survive a reload.
                    _playlist = newPlaylist;
                    _playlist.repeatMode = repeatMode;
                    _playlist.shuffleMode = shuffleMode;

                    // Syncing before the view refresh lets the list show the service's current
                    // track.
                    _syncServicePlaylist(_playlist);

                    _refreshPlaylistView();
                    _updateModeIcons();

                    // Playlist was modified; save it immediately
                    _savePlaylist();

                    // When the service was on this playlist, or had none, it is pointed at the new
                    // object again and the seek start is reset.
                    if (currentlyPlaying) {
                        _audioService.setPlaylist(_playlist);
                        _audioService.startPosition = 0;    // Reset last seek position
                    }

                    _updatePlaybackUi();

                    // As in onServiceConnected, a paused service is shown by blinking the current
                    // time.
                    if (_audioService != null && _isPlayingPlaylist()) {
                        if (_audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            _startBlinking();
                        }
                    }
                }

            } else if ("com.dallarix.religi.pallapa.mp3.terlengkap.Audio377252.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing saved could be loaded, so the track resources are expanded afresh.
                _expandPlaylist();

            } else if ("com.dallarix.religi.pallapa.mp3.terlengkap.Audio377252.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as for a loaded playlist, except that nothing is saved here and
                // the controls are not redrawn; the manager was asked to save after expanding.
                boolean currentlyPlaying = _audioService != null &&
                    (_audioService.getPlaylist() == null || _audioService.getPlaylist().isSamePlaylist(_playlist));

                Playlist.PlaylistRepeatMode repeatMode = _getRepeatMode();
                Playlist.PlaylistShuffleMode shuffleMode = _getShuffleMode();
                Playlist newPlaylist = Audio377252_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    _playlist = newPlaylist;
                    _playlist.repeatMode = repeatMode;
                    _playlist.shuffleMode = shuffleMode;

                    _syncServicePlaylist(_playlist);

                    _refreshPlaylistView();
                    _updateModeIcons();

                    if (currentlyPlaying) {
                        _audioService.setPlaylist(_playlist);
                        _audioService.startPosition = 0;    // Reset last seek position
                    }
                }

                // Stopped whether or not a playlist was delivered, so a failed expansion does not
                // leave the spinner running.
                _stopRefreshAnimation();

            } else if ("com.dallarix.religi.pallapa.mp3.terlengkap.Audio377252.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {


            } else if ("com.dallarix.religi.pallapa.mp3.terlengkap.Audio377252.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus constant name; only ERROR_EXPANDING has
                // a visible effect, which is stopping the spinner.
                String statusName = intent.getStringExtra("com.dallarix.religi.pallapa.mp3.terlengkap.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_EXPANDING:
                            _stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();

            if ("com.dallarix.religi.pallapa.mp3.terlengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dallarix.religi.pallapa.mp3.terlengkap.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Shows pause while this screen's playlist is playing and play otherwise. A true argument
     * alone is not enough; the service must also be playing this playlist.
     */
    private void _updatePlayPauseButtons( boolean playing ) {
        boolean isPlayingPlaylist = playing && _isPlayingPlaylist();

        // Buttons are looked up lazily, since this can run from a broadcast before onCreate's
        // lookups or after views are recreated.
        if (_playButton == null) {
            _playButton = findViewById( R.id.play );
        }

        if (_playButton != null) {
            if (isPlayingPlaylist) {
                _playButton.setVisibility( View.GONE );
            } else {
                _playButton.setVisibility( View.VISIBLE );
            }
        }

        if (_pauseButton == null) {
            _pauseButton = findViewById( R.id.pause );
        }

        if (_pauseButton != null) {
            if (isPlayingPlaylist) {
                _pauseButton.setVisibility( View.VISIBLE );
            } else {
                _pauseButton.setVisibility( View.GONE );
            }
        }
    }


    /**
     * True for any non-null URL other than the one stored in _lastBadHtml; for a live stream,
     * false makes the info dialog open with no status details instead of starting a download.
     */
    private boolean _hasNewHtml( String url ) {
        return url != null && !url.equals(_lastBadHtml);
    }

    /**
     * The single test used across the activity for whether the service's current playlist is this
     * screen's playlist; false whenever the service or playlist is missing.
     */
    private boolean _isPlayingPlaylist() {
        return _audioService != null && _playlist != null && _playlist.isSamePlaylist(_audioService.getPlaylist());
    }

    /**
     * Null or empty messages show nothing.
     */
    private void _showToast( String message ) {
        if (message != null && message.length() > 0) {
            if (_toast == null) {
                _toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (_toast != null) {
                _toast.setText(message);
                _toast.show();
            }
        }
    }


    /**
     * Scrolls the list back to the index stored by _saveListPosition, or to the top when none was
     * stored.
     */
    private void _restoreListPosition() {
        SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
        if (prefs != null) {
            int index = prefs.getInt( "listIndex", 0 );

            if (_layoutManager != null) {
                _layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row in the activity's private preferences. When no row is
     * fully visible the layout manager returns -1, which is stored as 0.
     */
    private void _saveListPosition() {
        if (_layoutManager != null) {
            int index = _layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index =0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (_playlist != null) {
                        // The playlist's state name and current index are stored alongside the
                        // list position.
                        editor.putString("playerState", _playlist.state.name());
                        editor.putInt("currentTrack", _playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Binds the current playlist to the list, creating the adapter on first use, then restores the
     * scroll position and handles a pending automatic start. The activity itself serves as the
     * adapter's item and context menu listener.
     */
    private void _refreshPlaylistView() {
        if (_recyclerView == null) {
            return;
        }

        // The first call creates the adapter with the row layout for this screen; later calls swap
        // the playlist into the existing adapter.
        if (_recyclerView.getAdapter() == null) {
            _recyclerView.setAdapter(new AudioListAdapter(this, this, this,
                           _playlist, R.layout.audio_list_row_audio377252));

        } else {
            AudioListAdapter adapter = (AudioListAdapter)_recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(_playlist);

            }
        }

        _restoreListPosition();

        if (_playlist != null && _audioService != null) {
            if (_autoPlayTrack >= 0) {
                boolean currentlyPlaying = (_playlist.isSamePlaylist(_audioService.getPlaylist()));

                // Playback starts only if the service is idle or paused on another playlist.
                // Examples: paused on this playlist keeps the pause; playing anything keeps
                // playing; stopped starts the requested track.
                if (_audioService.isStopped() || (_audioService.isPaused() && !currentlyPlaying)) {
                    _playTrack(_autoPlayTrack);
                }

                // The request is consumed even when playback was not started, so it does not fire
                // again later.
                _autoPlayTrack = -1;

            } else if (_refreshPending) {
                int index = 0;
                boolean currentlyPlaying = (_playlist.isSamePlaylist(_audioService.getPlaylist()));

                if (_audioService.isStopped() || (_audioService.isPaused() && !currentlyPlaying)) {
                    _playTrack(index);
                }
            } else {
                // Returns before clearing _refreshPending, although in this branch it is already
                // false.
                return;
            }

            // Reached only with both playlist and service present; otherwise onServiceConnected
            // handles the pending start.
            _refreshPending = false;
        }
    }


    /**
     * Builds the screen: inflates the music controls, wires the buttons and the list, restores
     * saved dialog and menu state, and chooses how to get the playlist, either by asking the
     * playlist manager to load it or by building it from resources when no expansion is needed.
     * The service binds later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio377252_activity_title);

        // The controls live in a ViewStub and are inflated here, before any control is looked up.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with its own id from the layout instead of the stub's
            // inflated id.
            stub.setInflatedId(View.NO_ID);
            View stubView = stub.inflate();
            if (stubView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause also keep their references for _updatePlayPauseButtons; the other buttons
        // only need the click listener, and all clicks go to onClick.
        _playButton = findViewById(R.id.play);
        if (_playButton != null) {
            _playButton.setOnClickListener(this);
        }

        _pauseButton = findViewById(R.id.pause);
        if (_pauseButton != null) {
            _pauseButton.setOnClickListener(this);
        }

        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // setHasFixedSize tells the RecyclerView that item changes do not change its own size, so
        // it can skip a full layout when the data set changes.
        _recyclerView = findViewById(R.id.recycler);
        _recyclerView.setHasFixedSize(true);

        _layoutManager = new LinearLayoutManager(this);
        _recyclerView.setLayoutManager(_layoutManager);

        // Resolved once per instance; the share actions use it for the fallback app name.
        if (_sourceId == -1) {
            _sourceId = AppInfo.getActivityId(this);
        }

        // Get reference to saved-instance-specific data. There may not be any.
        boolean gettingTrackInfo = false;

        // Restores the values written in onSaveInstanceState.
        if (savedInstanceState != null) {
            _showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            _lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A pending item means the activity was recreated during an info fetch; this forces a
            // fresh playlist load below.
            _pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (_pendingItem != null) {
                gettingTrackInfo = true;
            }

            _trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            _trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            _trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            _trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            _trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            _trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            _trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored status text is shown at once, before the service connects.
            _statusText = savedInstanceState.getString("StatusText");
            if (_statusText != null) {
                _setTrackTitle(_statusText);
            }

            _startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            _needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            _playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A launching intent can name a track to start as soon as both playlist and service
            // are ready.
            _autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        _refreshPending = false;

        // If the manager is already busy, a new load is not started; its broadcast will deliver
        // the playlist.
        if (!Audio377252_PlaylistManager.isLoadingOrExpanding(this)) {
            // No playlist available---see if we can get data
            _playlistExpandable =
                Playlist.isExpandable(
                    this,
                    R.array.Audio377252_track_types,
                    R.array.Audio377252_track_files
                );

            // An expandable playlist is loaded by the manager, and the refresh action is offered
            // so the user can expand it again.
            if (_playlistExpandable) {
                _needRefreshAction = true;

                // Use a 0ms age limit while track info is shown or being fetched
                long maxAgeMillis = 24 * 60 * 60 * 1000;    // 1 day in milliseconds
                // A zero age limit while track info is shown or being fetched; otherwise up to one
                // day, which is 24 * 60 * 60 * 1000 = 86,400,000 ms and still fits in an int
                // before widening to long.
                if (_showingTrackInfo || gettingTrackInfo) {
                    maxAgeMillis = 0;
                }

                // The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
                // handled by PlaylistManagerReceiver.
                startPlaylistLoad( maxAgeMillis );

            } else {
                // Without expansion the playlist is built synchronously from the resource arrays,
                // so the list can be shown right away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
                expander.name = "Audio377252/playlist_7";



                // The four arrays are read in the same order as in _expandPlaylist: files, titles,
                // descriptions, track types.
                expander = expander.fromResources(
                    this,
                    R.array.Audio377252_track_files,
                    R.array.Audio377252_track_titles,
                    R.array.Audio377252_track_descriptions,
                    R.array.Audio377252_track_types
                );

                // The saved shuffle and repeat modes and this activity's class name are given to
                // the builder before build, so the playlist starts with the user's modes.
                expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;

                expander.shuffleMode = _getShuffleMode();
                expander.repeatMode = _getRepeatMode();
                expander.ownerClassName = getClass().getName();

                // Shown immediately; an autoplay request waits for the service if it is not yet
                // bound.
                _playlist = expander.build();

                _refreshPlaylistView();
            }

        } else {
            // On recreation the restored flags are kept; a fresh start derives them from the
            // resources.
            if (savedInstanceState == null) {
                _playlistExpandable =
                        Playlist.isExpandable(
                            this,
                            R.array.Audio377252_track_types,
                            R.array.Audio377252_track_files
                        );

                _needRefreshAction = _playlistExpandable;
            }

            // If expansion is in progress, start refresh animation
            if (Audio377252_PlaylistManager.isExpanding(this)) {
                // The menu may not exist yet, in which case the animation is deferred through
                // _startProgressWhenReady.
                _startRefreshAnimation();
            }
        }


        // Volume keys on this screen adjust the media stream rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The default display of the window service provides the current rotation.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            _lastRotation = display.getRotation();
        }


        // -1 asks for the toolbar theme's text color; a later onToolbarSwatchReady call can
        // replace it.
        applyToolbarColors(-1);
    }

    /**
     * Shuffle on uses the primary tint; shuffle off and any other mode use the dimmer accent tint
     * with the plain shuffle icon. Does nothing if the button is absent.
     */
    private void _updateShuffleIcon( Playlist.PlaylistShuffleMode playlistMode ) {
        ImageButton button = findViewById( R.id.indicator_shuffle );
        if (button != null) {
            int color = _primaryColor;

            switch (playlistMode) {
                // The shuffle case only re-tints and leaves the current drawable in place.
                case SHUFFLE:
                    color = _primaryColor;
                    break;

                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = _accentColor;
                    break;

                // The default case sets its own filter and returns, so the shared filter call
                // below is skipped.
                default:
                    color = _accentColor;
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter( color, PorterDuff.Mode.SRC_IN );
                    return;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Off shows the repeat icon in the accent tint, one track shows the repeat-one icon in the
     * primary tint, and all tracks shows the repeat icon in the primary tint.
     */
    private void _updateRepeatIcon( Playlist.PlaylistRepeatMode repeatMode ) {
        ImageView button = findViewById( R.id.indicator_repeat );
        if (button != null) {
            int color = _primaryColor;

            switch (repeatMode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = _accentColor;
                    break;

                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = _primaryColor;
                    break;

                // A filter from the theme's colorPrimary is set first, but the shared call below
                // replaces it with _primaryColor.
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    button.setColorFilter( color );
                    color = _primaryColor;
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter( _accentColor, PorterDuff.Mode.SRC_IN );
                    return;
            }

            button.setColorFilter( color, PorterDuff.Mode.SRC_IN );
        }
    }

    /**
     * Both icons follow the effective modes, which come from preferences first.
     */
    private void _updateModeIcons() {
        _updateShuffleIcon(_getShuffleMode());
        _updateRepeatIcon(_getRepeatMode());
    }

    /**
     * Applies a repeat mode to the service, to this screen's playlist and to the icon, and saves
     * it under REPEAT_MODE so later playlists and launches use it. The optional message is shown
     * as a toast.
     */
    private void _setRepeatMode( Playlist.PlaylistRepeatMode repeatMode, String message ) {
        if (_audioService != null) {
            _audioService.setRepeatMode(repeatMode);
        }

        if (_playlist != null) {
            _playlist.repeatMode = repeatMode;
        }


        _updateRepeatIcon(repeatMode);

        // The app-wide preferences file is used rather than the activity's own, so every audio
        // screen shares the modes.
        SharedPreferences prefs = _getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString( "REPEAT_MODE", repeatMode.name() );
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            _showToast(message);
        }
    }

    /**
     * Applies a shuffle mode to this screen's playlist and to the service's playlist, redraws the
     * icon and saves the mode under PLAYLIST_MODE. Turning shuffle on reorders the list, so the
     * adapter is refreshed.
     */
    private void _setShuffleMode( Playlist.PlaylistShuffleMode playlistMode, String message ) {
        if (_playlist != null) {
            _playlist.shuffleMode = playlistMode;
            // Only turning shuffle on reorders anything; switching back to sequential just records
            // the mode.
            if (playlistMode == Playlist.PlaylistShuffleMode.SHUFFLE) {
                _playlist.shuffle();
                RecyclerView.Adapter adapter = _recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        Playlist svcPlaylist = _audioService != null ? _audioService.getPlaylist() : null;
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = playlistMode;
            // The service's copy is shuffled only when its order differs from ours; when
            // onServiceConnected has adopted the service's playlist as _playlist, the two are one
            // object and the call on _playlist above has already reordered it.
            if (playlistMode == Playlist.PlaylistShuffleMode.SHUFFLE &&
                (_playlist == null || !svcPlaylist.hasSameOrder(_playlist)))
            {
                svcPlaylist.shuffle();
            }
        }

        _updateShuffleIcon( playlistMode );

        SharedPreferences prefs = _getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString( "PLAYLIST_MODE", playlistMode.name() );
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            _showToast(message);
        }
    }

    /**
     * Preferences shared by name, so modes persist across launches and across activities reading
     * the same file.
     */
    private SharedPreferences _getAppPreferences() {
        return getSharedPreferences("com.dallarix.religi.pallapa.mp3.terlengkap.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the effective repeat mode: the saved value first, then the playlist's, then the
     * service's, then OFF. Because a missing key yields OFF, the later fallbacks run only when
     * _getAppPreferences returns null.
     */
    private Playlist.PlaylistRepeatMode _getRepeatMode() {
        Playlist.PlaylistRepeatMode repeatMode = _getSavedRepeatMode();
        if (repeatMode == null) {
            if (_playlist != null) {
                repeatMode = _playlist.repeatMode;
            } else if (_audioService != null) {
                repeatMode = _audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.PlaylistRepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same order as _getRepeatMode, with SEQUENTIAL as the last default.
     */
    private Playlist.PlaylistShuffleMode _getShuffleMode() {
        Playlist.PlaylistShuffleMode shuffleMode = _getSavedShuffleMode();
        if (shuffleMode == null) {
            if (_playlist != null) {
                shuffleMode = _playlist.shuffleMode;
            } else if (_audioService != null) {
                shuffleMode = _audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.PlaylistShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * valueOf turns the stored name back into the enum and throws IllegalArgumentException for a
     * name that matches no constant.
     */
    private Playlist.PlaylistRepeatMode _getSavedRepeatMode() {
        SharedPreferences prefs = _getAppPreferences();
        return prefs != null ?
            Playlist.PlaylistRepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.PlaylistRepeatMode.OFF.name())) :
            null;
    }

    private Playlist.PlaylistShuffleMode _getSavedShuffleMode() {
        SharedPreferences prefs = _getAppPreferences();
        return prefs != null ?
            Playlist.PlaylistShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistShuffleMode.SEQUENTIAL.name())) :
            null;
    }



    /**
     * Puts an indeterminate progress view in place of the refresh item. Without the item, the
     * request is remembered and replayed by onCreateOptionsMenu.
     */
    private void _startRefreshAnimation() {
        if (_refreshItem != null) {
            MenuItemCompat.setActionView(_refreshItem, R.layout.actionbar_indeterminate_progress);
            _startProgressWhenReady = false;

        } else {
            _startProgressWhenReady = true;
        }
    }

    /**
     * The pending-start flag is cleared too, so a stop before the menu exists cancels the deferred
     * start.
     */
    private void _stopRefreshAnimation() {
        if (_refreshItem != null) {
            MenuItemCompat.setActionView(_refreshItem, (View) null);
        }

        _startProgressWhenReady = false;
    }

    /**
     * Asks the playlist manager to write the current playlist to Audio377252_playlist.json; the
     * playlist is handed over through the manager's static slot before the service is started.
     */
    private void _savePlaylist() {
        Intent intent = new Intent("com.dallarix.religi.pallapa.mp3.terlengkap.Audio377252.PlaylistManager.action.SAVE",
                                   null,
                                   this,
                                   Audio377252_PlaylistManager.class );

        intent.putExtra( "com.dallarix.religi.pallapa.mp3.terlengkap.PlaylistManager.extra.FILENAME", "Audio377252_playlist.json" );

        // Must precede startService so that the manager writes this playlist.
        Audio377252_PlaylistManager.setCurrentPlaylist(_playlist);


        startService(intent);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays, save it
     * afterwards and report back by broadcast; the refresh animation runs until PLAYLIST_EXPANDED
     * or an expansion error arrives.
     */
    private void _expandPlaylist() {
        Intent managerIntent = new Intent("com.dallarix.religi.pallapa.mp3.terlengkap.Audio377252.PlaylistManager.action.EXPAND",
                                          null,
                                          getApplicationContext(),
                                          Audio377252_PlaylistManager.class );

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
        expander.name = "Audio377252/playlist_7";

        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;

        expander.shuffleMode = _getShuffleMode();
        expander.repeatMode = _getRepeatMode();
        expander.ownerClassName = getClass().getName();

        // A playlist skeleton with the name, modes and owner class is placed in the manager's
        // static slot; the intent extras carry the resource ids it expands from.
        Audio377252_PlaylistManager.setCurrentPlaylist(expander.build());

        // Resource ids, not contents, are sent; the manager reads the arrays itself.
        managerIntent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio377252_track_files);
        managerIntent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio377252_track_titles);
        managerIntent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio377252_track_descriptions);
        managerIntent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio377252_track_types);

        managerIntent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.PlaylistManager.extra.FILENAME", "Audio377252_playlist.json" );

        // Saving after expansion means the next start can load the file instead of expanding
        // again.
        managerIntent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(managerIntent);

        // Started after the service request, so the spinner appears even if the menu is built
        // later.
        _startRefreshAnimation();
    }








    /**
     * Puts up a yes/no dialog.
     */
    private void _showConfirmDialog( String message,
                               android.content.DialogInterface.OnClickListener clickListener,
                               android.content.DialogInterface.OnCancelListener cancelListener )
    {
        // Both buttons share one click listener, which tells them apart by the which argument;
        // dismissing the dialog goes to the cancel listener instead.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }


    /**
     * Sound files go to external storage, so setting a sound requires it to be in the
     * MEDIA_MOUNTED state.
     */
    private static boolean _isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Treats a device as a phone unless it reports PHONE_TYPE_NONE.
     */
    private boolean _isCellularDevice() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone, so the ringtone option stays available.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Accepts only the three RingtoneManager types used by _setTrackAsSound and throws for any
     * other value.
     */
    private String _getRingtoneTypeDisplayName( int ringtoneType ) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                return getString(R.string.ringtone);
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                return getString(R.string.notification_sound);
            }

            case RingtoneManager.TYPE_ALARM: {
                return getString(R.string.alarm_sound);
            }

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }


    /**
     * Initiate setting a ringtone/notification/alarm.
     */
    private void _setTrackAsSound( int originalIndex, final int ringtoneType ) {
        // Checks that storage is mounted, that the index gives an item, that the item is not a
        // live stream and that a ringtone is set only on a phone, then hands the item, its folder
        // and the type to SetRingtoneService. Each failed check shows a long toast instead.
        if (!_isStorageMounted()) {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage,
                           _getRingtoneTypeDisplayName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (_playlist != null) {
            // An out-of-range index is treated like a missing item and reported as such.
            AudioItem item = _playlist.isValidIndex(originalIndex) ? _playlist.getItem(originalIndex) : null;

            if (item != null) {
                // A live stream has no finite file to copy, so it cannot become a sound.
                if (item.type.isLiveStream()) {
                    Toast.makeText(
                        this,
                        getString(R.string.unable_to_set_live_stream,
                            _getRingtoneTypeDisplayName(ringtoneType)),
                        Toast.LENGTH_LONG).show();
                    return;
                }

                // Second guard for ringtones, since the permission flow can reach here without
                // going through the menu check.
                if (! _isCellularDevice() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(
                        this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG
                    ).show();
                    return;
                }

                // The playlist folder is passed along because the item's URI can be relative to
                // it.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.SetRingtoneService.AUDIO_FOLDER", _playlist.folder);
                intent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);

            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Background pass over the playlist that brings the cache service's records in line with the
     * files on disk and with what the audio service is doing. It returns whether any record
     * changed, and onPostExecute refreshes the list only in that case. owner must be set before
     * execute.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * The activity whose fields are read from the background thread; set by the cache
         * connection before execute.
         */
        Audio377252 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Needs both a playlist and the cache service; without either it returns false and
            // nothing changes.
            boolean changed = false;
            Playlist playlist = owner._playlist;

            // The cache flags are read once per pass, so a change during the pass takes effect on
            // the next one.
            if (playlist != null && owner._audioCacheService != null) {
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownload();

                if (owner._audioService != null) {
                    // The service's current item is used only when the service plays this
                    // playlist; otherwise an empty item stands in for comparison.
                    boolean isServicePlaylist = playlist.isSamePlaylist(owner._audioService.getPlaylist());
                    AudioItem serviceItem = isServicePlaylist ?
                        owner._audioService.getCurrentItem() : AudioItem.empty();
                    int playlistCount = playlist.size();

                    // Cancellation is checked before each track, so onStop can end a long pass
                    // early.
                    for (int trackIndex = 0; trackIndex < playlistCount && !isCancelled(); trackIndex++) {
                        AudioItem item = playlist.getItem(trackIndex);

                        if (item != null) {
                            String key = item.uri;
                            boolean isServiceItem = item.matches(serviceItem);

                            // This track already in cache?
                            if (owner._audioCacheService.containsItem(key)) {
                                CacheItem cacheItem = owner._audioCacheService.getCacheItem(key);

                                // Records are keyed by the item's URI. A completed record whose
                                // file no longer exists, or whose caching is disabled, is marked
                                // incomplete.
                                if (cacheItem.complete) {
                                    boolean inSharedCache = cacheEnabled &&
                                        owner._audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        (new File(owner._audioCacheService.getFilePath(cacheItem.fileName))).exists();

                                    // Item is marked completed, but the file has gone away
                                    if (!inSharedCache) {
                                        // The missing-file case counts as a change so that the
                                        // list redraws the row.
                                        owner._audioCacheService.setComplete(key, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // A finished download becomes complete when its file exists;
                                    // otherwise its status falls back to NONE. Either way the row
                                    // changed.
                                    boolean inSharedCache = cacheEnabled &&
                                        owner._audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        (new File(owner._audioCacheService.getFilePath(cacheItem.fileName))).exists();

                                    if (inSharedCache) {
                                        owner._audioCacheService.setComplete(key, true);
                                    } else {
                                        owner._audioCacheService.setStatus(key, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }

                                // The status is read from the cache record fetched above, before
                                // the updates just made.
                                CacheItem.CacheStatus status = cacheItem.status;

                                // If we're supposed to automatically start downloading, go get it
                                if (autoDownload && status == CacheItem.CacheStatus.QUEUED) {
                                    // Queued downloads start automatically only for cacheable,
                                    // non-live items.
                                    if (item.isCacheable()) {
                                        if (!item.type.isLiveStream()) {
                                            owner._audioCacheService.downloadAudio( item.uri );
                                        }
                                    }
                                } else if (status == CacheItem.CacheStatus.PLAYING ||
                                           status == CacheItem.CacheStatus.STREAMING) {
                                    // Was playing/streaming but this isn't the item that's playing
                                    if (!(isServicePlaylist && isServiceItem)) {
                                        // A record still marked playing or streaming for a track
                                        // that is not the service's current one is set to STOPPED.
                                        owner._audioCacheService.setStatus(key, CacheItem.CacheStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current service track gets STREAMING or PLAYING while playing
                            // and PAUSED while paused. Any other service state leaves the record
                            // alone and does not count as a change.
                            if (isServicePlaylist && isServiceItem) {
                                // This is our current item---update it
                                if (owner._audioService.isPlaying()) {
                                    if (owner._audioService.isStreaming()) {
                                        owner._audioCacheService.setStatus(key, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        owner._audioCacheService.setStatus(key, CacheItem.CacheStatus.PLAYING);
                                    }
                                } else if (owner._audioService.isPaused()) {
                                    owner._audioCacheService.setStatus(key, CacheItem.CacheStatus.PAUSED);
                                } else {
                                    // Don't update status
                                    continue;
                                }

                                // Reached only after one of the three status writes above.
                                changed = true;
                            }
                        }
                    }
                } else {
                    // No audio service
                    int playlistCount = playlist.size();

                    // Without the audio service only the file checks run; the playing and queued
                    // status updates need the service.
                    for (int trackIndex = 0; trackIndex < playlistCount && !isCancelled(); trackIndex++) {
                        AudioItem item = playlist.getItem(trackIndex);

                        if (item != null) {
                            String key = item.uri;

                            // This track already in cache?
                            if (owner._audioCacheService.containsItem(key)) {
                                CacheItem cacheItem = owner._audioCacheService.getCacheItem(key);

                                if (cacheItem.complete) {
                                    boolean inSharedCache = cacheEnabled &&
                                        owner._audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        (new File(owner._audioCacheService.getFilePath(cacheItem.fileName))).exists();

                                    // Item is marked completed, but the file has gone away
                                    if (!inSharedCache) {
                                        owner._audioCacheService.setComplete(key, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean inSharedCache = cacheEnabled &&
                                        owner._audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        (new File(owner._audioCacheService.getFilePath(cacheItem.fileName))).exists();

                                    if (inSharedCache) {
                                        owner._audioCacheService.setComplete(key, true);
                                    } else {
                                        owner._audioCacheService.setStatus(key, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (owner._playlist != null) {
                // No audio cache service
            }
            // Boxed as Boolean, which onPostExecute unboxes.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the UI thread; a cancelled task or a pass with no changes leaves the list
            // alone.
            boolean changed = (Boolean)result;
            if (!isCancelled() && changed) {
                if (owner._recyclerView != null) {
                    RecyclerView.Adapter adapter =
                        owner._recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }



    /**
     * Updates the seek bar and elapsed time once, then reposts itself after 1000 ms while the
     * service is still playing, so a paused or stopped service ends the loop.
     */
    private Runnable _progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (_audioService == null) {
                return;
            }

            if (_seekBar != null) {
                int position = _audioService.getCurrentPosition();

                if (position != -1) {
                    _seekBar.setProgress(position);
                    _setCurrentTimeText(TimeFormat.format(position));

                } else {
                    _seekBar.setProgress(position);
                    _setCurrentTimeText("0:00");
                }

                // Stopping the repost here means _updatePlaybackUi or a Playing broadcast must
                // restart the loop when playback resumes.
                if (_audioService.isPlaying()) {
                    _seekBar.postDelayed(this, 1000);
                }
            }
        }
    };


    /**
     * Handles the control buttons. Play, pause and stop go to the service as intents. Previous and
     * next go to the service while it plays this playlist and otherwise just move the selection in
     * the local playlist. The shuffle and repeat buttons cycle the modes.
     */
    @Override
    public void onClick( View view ) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (_audioService != null) {
                    // Play hands this playlist to the service first, so the play button starts
                    // this screen's list even when the service was on another one; the track is
                    // the playlist's current index, or 0 without a playlist.
                    _audioService.setPlaylist(_playlist);
                    _audioService.startPosition = 0;

                    Intent playIntent = new Intent(_audioService.getPlayAction(), null, this, _audioService.getClass());
                    playIntent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.TRACK_INDEX",
                                        _playlist != null ? _playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    _getEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {
                if (_audioService != null) {
                    startService(new Intent(_audioService.getPauseAction(), null, this, _audioService.getClass()));
                }

            } else if (id == R.id.stop) {
                if (_audioService != null) {
                    startService(new Intent(_audioService.getStopAction(), null, this, _audioService.getClass()));
                }

            } else if (id == R.id.prev) {
                // While the service plays this playlist, it handles previous itself; otherwise
                // only the highlighted row moves.
                if (_isPlayingPlaylist()) {
                    startService(new Intent(_audioService.getPrevAction(), null, this, _audioService.getClass()));
                } else if (_playlist != null) {
                    // The adapter is refreshed by hand, since moving the playlist's index does not
                    // notify it.
                    _playlist.previous();

                    RecyclerView.Adapter adapter = _recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.next) {
                if (_isPlayingPlaylist()) {
                    startService(new Intent(_audioService.getNextAction(), null, this, _audioService.getClass()));
                } else if (_playlist != null) {
                    _playlist.moveToNext(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = _recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between sequential and shuffle, with a toast naming
                // the new state.
                if (_getShuffleMode() == Playlist.PlaylistShuffleMode.SEQUENTIAL) {
                    _setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    _setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // each step.
                switch (_getRepeatMode()) {
                    case OFF:
                        _setRepeatMode(Playlist.PlaylistRepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        _setRepeatMode(Playlist.PlaylistRepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        _setRepeatMode(Playlist.PlaylistRepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }


    /**
     * Runs the action picked from a track's context menu. The item id is the track index and the
     * group id selects the action, for example group 2 on item 7 sets track 7 as the notification
     * sound. Any handled group returns true; unknown groups and items with id -1 go to the base
     * class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;
        int index = item.getItemId();

        // -1 means the menu item carries no track index.
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Each sound action checks its flag, then goes through the write-settings step
                    // first when that permission is missing, or straight to the storage permission
                    // step.
                    if (_ringtoneAllowed) {
                        if (_canWriteSettings()) {
                            _requestSetSound(1, index);
                        } else {
                            _requestWriteSettings(1, index);
                        }
                    }
                    break;

                case 2:
                    if (_notificationAllowed) {
                        if (_canWriteSettings()) {
                            _requestSetSound(2, index);
                        } else {
                            _requestWriteSettings(2, index);
                        }
                    }
                    break;

                case 3:
                    if (_alarmAllowed) {
                        if (_canWriteSettings()) {
                            _requestSetSound(3, index);
                        } else {
                            _requestWriteSettings(3, index);
                        }
                    }
                    break;

                case 4: {
                    if (_shareAllowed) {
                        Intent shareIntent = null;

                        if (_playlist != null) {
                            // Shares the track's display text as plain text; when that text is
                            // empty the app name is used instead.
                            AudioItem shareItem = _playlist.getItem(index);
                            if (shareItem != null) {
                                String sharedText = _buildNowPlayingText(shareItem);
                                // Empty only when the item has neither a title nor a URI.
                                if (sharedText.length() == 0) {
                                    sharedText = getString(R.string.listening_to,
                                        AppInfo.getName(this, _sourceId));
                                }

                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, sharedText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                } break;

                case 6:
                    if (_playlist != null) {
                        AudioItem audioItem = _playlist.getItem(index);
                        if (audioItem != null) {
                            // The item is parked in _pendingItem before showDialog, because
                            // onPrepareDialog for the progress dialog reads it to start the fetch.
                            _pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                // Cache and play downloads the track and then starts playback through a
                // PendingIntent aimed at the audio service. That intent carries the track index,
                // playlist id and a second PendingIntent that can reload the saved playlist, so
                // playback can start even if this screen is gone.
                case 11:     // Cache and play
                    if (_playlist != null) {
                        AudioItem audioItem = _playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isCacheable()) {
                                if (!audioItem.type.isLiveStream()) {
                                    // Construct the notification intent
                                    int notifyCode = NotificationIds.next();
                                    Playlist playlist = _playlist;
                                    String title = audioItem.title;

                                    // The play action string is built from the app prefix here
                                    // instead of coming from a bound service, since the service
                                    // may not be bound.
                                    Intent notifyIntent = new Intent("com.dallarix.religi.pallapa.mp3.terlengkap.audio.action.PLAY",
                                                                     null,
                                                                     this,
                                                                     AudioService.class);

                                    notifyIntent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.TRACK_INDEX", index);
                                    notifyIntent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.PLAYER_TYPE", 0);

                                    // The playlist id, manager prefix and title tell the service
                                    // which list the index refers to.
                                    if (playlist != null) {
                                        notifyIntent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.PLAYLIST_ID", playlist.id);
                                    }

                                    notifyIntent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.PLAYLIST_MANAGER_PREFIX",
                                                          Audio377252_PlaylistManager.getActionPrefix());

                                    if (title != null && !title.isEmpty()) {
                                        notifyIntent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.TITLE", title);
                                    }

                                    // Supply a PendingIntent that can reconstruct the playlist.
                                    Intent playlistLoadIntent = Audio377252_PlaylistManager.createLoadIntent(
                                        this, "Audio377252_playlist.json" );

                                    // A separate NotificationIds.next() code keeps this
                                    // PendingIntent from being merged with the play PendingIntent,
                                    // since request codes take part in PendingIntent identity.
                                    notifyIntent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.PLAYLIST_LOAD_INTENT",
                                                          PendingIntent.getService(this,
                                                          NotificationIds.next(),
                                                          playlistLoadIntent, 0));

                                    // Flags 0 means an existing PendingIntent with the same code
                                    // and intent is reused as is.
                                    PendingIntent notifyPendingIntent = PendingIntent.getService(this, notifyCode, notifyIntent, 0);
                                    if (notifyPendingIntent != null) {
                                        // Tell service to download. It will, in turn, initiate the stream.
                                        if (_audioCacheService != null) {
                                            // With the cache service bound the request goes
                                            // directly to it; otherwise a DOWNLOAD intent with
                                            // AUTOPLAY true and the same PendingIntent starts the
                                            // cache service.
                                            _audioCacheService.download(audioItem.uri, false, true, notifyPendingIntent);
                                        } else {
                                            // The application context is used for the fallback
                                            // service intents.
                                            Intent downloadIntent = new Intent("com.dallarix.religi.pallapa.mp3.terlengkap.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);

                                            downloadIntent.putExtra( "com.dallarix.religi.pallapa.mp3.terlengkap.extra.FROM_URI", audioItem.uri );
                                            downloadIntent.putExtra( "com.dallarix.religi.pallapa.mp3.terlengkap.extra.AUTOPLAY", true );
                                            downloadIntent.putExtra( "com.dallarix.religi.pallapa.mp3.terlengkap.extra.AUTOPLAY_INTENT", notifyPendingIntent );

                                            startService(downloadIntent);
                                        }

                                        _getEventName();
                                        getActivityTitleForAnalytics();
                                    } else {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }

                    break;

                // Download only follows the same route as cache and play, but without a playback
                // intent, and with AUTOPLAY false when the service is reached by intent.
                case 12:     // Download only
                    if (_playlist != null) {
                        AudioItem audioItem = _playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isCacheable()) {
                                if (!audioItem.type.isLiveStream()) {
                                    if (_audioCacheService != null) {
                                        _audioCacheService.downloadAudio(audioItem.uri);
                                    } else {
                                        Intent downloadIntent = new Intent("com.dallarix.religi.pallapa.mp3.terlengkap.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);

                                        downloadIntent.putExtra( "com.dallarix.religi.pallapa.mp3.terlengkap.extra.FROM_URI", audioItem.uri );
                                        downloadIntent.putExtra( "com.dallarix.religi.pallapa.mp3.terlengkap.extra.AUTOPLAY", false );

                                        startService(downloadIntent);
                                    }
                                }
                            }
                        }
                    }
                    break;

                // Cancelling a download needs the bound cache service; otherwise nothing happens.
                case 13:     // Cancel download
                    if (_playlist != null && _audioCacheService != null) {
                        AudioItem audioItem = _playlist.getItem(index);
                        if (audioItem != null) {
                            _audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Groups 14 and 15 both play the track.
                case 14:    // Play
                case 15:
                    _playTrack(index);

                    _getEventName();
                    getActivityTitleForAnalytics();

                    break;



                // Pause acts only when the track is the current one of the playlist the service is
                // playing, so pausing from another row does nothing.
                case 16: {
                    boolean isCurrent = _audioService != null && _playlist != null &&
                                        _playlist.isSamePlaylist(_audioService.getPlaylist()) &&
                                        _playlist.isCurrentIndex(index);

                    // Pause
                    if (isCurrent) {
                        // Like the other hand-offs here, the seek start is reset and auto-resume
                        // turned off before the service is told to pause.
                        _audioService.startPosition = 0;
                        _audioService.setAutoResume(false);

                        Intent pauseIntent = new Intent(_audioService.getPauseAction(), null, this, _audioService.getClass());
                        startService(pauseIntent);
                    }
                } break;

                case 17:
                {
                    boolean isCurrent = _audioService != null && _playlist != null &&
                        _playlist.isSamePlaylist(_audioService.getPlaylist()) &&
                        _playlist.isCurrentIndex(index);

                    // Stop
                    if (isCurrent) {
                        _audioService.startPosition = 0;
                        _audioService.setAutoResume(false);

                        Intent stopIntent = new Intent(_audioService.getStopAction(), null, this, _audioService.getClass());
                        startService(stopIntent);
                    }
                } break;

                // Resets a track's stored progress to 0. The current playing track is also sought
                // back to the start; for other tracks only the cache record changes.
                case 18:
                {
                    if (_audioService != null && _playlist != null) {
                        boolean isCurrent = _playlist.isSamePlaylist(_audioService.getPlaylist()) &&
                                            _playlist.isCurrentIndex(index);

                        boolean needRefresh = false;

                        // Stop and reset
                        if (isCurrent) {
                            _audioService.startPosition = 0;
                            _audioService.setAutoResume(false);
                            // Seeking the current track resets the playing position as well as the
                            // stored progress.
                            _audioService.seekTo(0);
                            if (_audioCacheService != null) {
                                _audioCacheService.setProgress(_playlist.getItemKey(index), 0);
                            }
                            needRefresh = true;

                        } else if (_audioCacheService != null) {
                            // The progress key comes from the playlist for that index; the adapter
                            // is refreshed so the row's progress display updates.
                            _audioCacheService.setProgress(_playlist.getItemKey(index), 0);
                            needRefresh = true;
                        }

                        if (needRefresh) {
                            RecyclerView.Adapter adapter = _recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                } break;

                // Delete cache uses the bound service when possible and otherwise starts it with a
                // DELETE intent carrying the track's URI.
                case 19:     // Delete cache
                    if (_playlist != null) {
                        AudioItem audioItem = _playlist.getItem(index);
                        if (audioItem != null) {
                            // When the cache service is not bound, a DELETE intent is started
                            // instead.
                            if (_audioCacheService == null) {
                                Intent deleteIntent = new Intent("com.dallarix.religi.pallapa.mp3.terlengkap.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                                deleteIntent.putExtra( "com.dallarix.religi.pallapa.mp3.terlengkap.extra.FROM_URI", audioItem.uri );

                                startService(deleteIntent);
                            } else {
                                _audioCacheService.deleteCache(audioItem.uri);
                            }
                        }
                    }
                    break;

                // Returning here skips result = true, so unknown groups report what the base class
                // reports.
                default:
                    return super.onContextItemSelected(item);
            }

            result = true;
        } else {
            // Item ID is -1 which means that context menu has no target item
            result = super.onContextItemSelected(item);
        }

        return result;
    }


    /**
     * Asks the playlist manager to load Audio377252_playlist.json, accepting a saved file no older
     * than maxAgeMillis; 0 accepts no saved file. The answer arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void startPlaylistLoad( long maxAgeMillis ) {
        Intent intent = new Intent( "com.dallarix.religi.pallapa.mp3.terlengkap.Audio377252.PlaylistManager.action.LOAD",
                                    null,
                                    this,
                                    Audio377252_PlaylistManager.class );

        intent.putExtra( "com.dallarix.religi.pallapa.mp3.terlengkap.PlaylistManager.extra.FILENAME", "Audio377252_playlist.json" );
        intent.putExtra( "com.dallarix.religi.pallapa.mp3.terlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis );
        startService(intent);
    }

    /**
     * Dialog id 3 is the progress dialog shown while track info is fetched; the finished info
     * dialog uses id 2.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;


    /**
     * Creates the two managed dialogs: 2 holds the track info view, 3 the indeterminate progress
     * shown while fetching. Both are filled or started in onPrepareDialog, because a managed
     * dialog is created once and prepared each time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2: {
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields and scroll view.
                _trackInfoView = LayoutInflater.from(this).inflate(
                                        R.layout.audio_track_info, null );

                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(_trackInfoView)
                    .setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick( android.content.DialogInterface dialog, int which ) {
                            // Closing the dialog either way clears the flag, so a recreated
                            // activity does not show it again.
                            _showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel( android.content.DialogInterface dialog ) {
                            _showingTrackInfo = false;
                        }
                    })
                    .create();

            } break;

            // The progress dialog can be cancelled with back, which stops the running loader.
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog gettingInfoDialog = new ProgressDialog(this);

                dialog = gettingInfoDialog;

                gettingInfoDialog.setMessage(getString(R.string.getting_track_info));
                gettingInfoDialog.setIndeterminate(true);
                // Cancelling stops the loader and drops the pending item; removing the dialog
                // makes the next request create it afresh.
                gettingInfoDialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(android.content.DialogInterface dialog) {
                        if (_pendingLoadTask != null) {
                            _pendingLoadTask.cancel(true);
                            _pendingLoadTask = null;

                            _pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
            } break;

            default:
                dialog = super.onCreateDialog( id );
                break;
        }

        return dialog;
    }

    /**
     * For dialog 2 it fills each section from the track info fields and hides a section, with its
     * heading and rule, when its text is empty. For dialog 3 it starts the right loader for the
     * pending item; the loaders report back through showResolvedTrackInfo or posted runnables.
     */
    @Override
    protected void onPrepareDialog( int id, Dialog dialog ) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Filled only while _showingTrackInfo is set and the view exists; otherwise the dialog
            // keeps its previous content.
            if (_showingTrackInfo && _trackInfoView != null) {
                View header = null;
                View rule = null;

                TextView title = _trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    // An empty title shows track_has_no_title instead of a blank heading.
                    title.setText(
                        _trackInfoTitle != null && _trackInfoTitle.length() > 0?
                            _trackInfoTitle : getString(R.string.track_has_no_title));
                }

                header = _trackInfoView.findViewById(R.id.artist_heading);
                rule = _trackInfoView.findViewById(R.id.artist_line);
                TextView textView = _trackInfoView.findViewById(R.id.artist_text);

                // Artist, album, year, status and description sections all follow the same
                // pattern: heading, rule and text visible with text, all gone without.
                if (_trackInfoArtist != null && _trackInfoArtist.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(_trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                header = _trackInfoView.findViewById(R.id.album_heading);
                rule = _trackInfoView.findViewById(R.id.album_line);
                textView = _trackInfoView.findViewById(R.id.album_text);

                if (_trackInfoAlbum != null && _trackInfoAlbum.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(_trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                header = _trackInfoView.findViewById(R.id.year_heading);
                rule = _trackInfoView.findViewById(R.id.year_line);
                textView = _trackInfoView.findViewById(R.id.year_text);

                if (_trackInfoYear != null && _trackInfoYear.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(_trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                header = _trackInfoView.findViewById(R.id.shoutcast_heading);
                rule = _trackInfoView.findViewById(R.id.shoutcast_line);
                textView = _trackInfoView.findViewById(R.id.shoutcast_text);

                if (_trackInfoShoutcast != null && _trackInfoShoutcast.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(_trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                header = _trackInfoView.findViewById(R.id.description_heading);
                rule = _trackInfoView.findViewById(R.id.description_line);
                textView = _trackInfoView.findViewById(R.id.description_text);

                if (_trackInfoDescription != null && _trackInfoDescription.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(_trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The saved scroll offset is restored only when a description exists,
                        // since the description is what makes the dialog scroll.
                        final ScrollView scrollView = _trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Posted so that the scroll happens after layout; scrolling before
                            // layout has no content height to move within.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                   scrollView.scrollTo(0, _trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }

        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // The item stored by the context menu or restored from the saved instance state.
            final AudioItem item = _pendingItem;

            if (item != null) {
                // Live streams get server status from a download of their URL, other tracks get
                // tags from the file or stream.
                if (item.type.isLiveStream()) {
                    // No download is started for a null URL or one equal to _lastBadHtml; the
                    // dialog then opens with the title and description only.
                    if (!_hasNewHtml(item.uri)) {
                        _showTrackInfo(item, ResolvedTrack.empty());
                    } else {
                        _pendingItem = item;

                        Audio377252StreamStatusListener listener = new Audio377252StreamStatusListener(this, item);
                        Downloader task = new Downloader(listener);
                        _pendingLoadTask = task;
                        task.execute(new String[]{ item.uri });
                    }
                    return;
                }

                _pendingItem = item;
                Audio377252TrackInfoLoaded listener = new Audio377252TrackInfoLoaded(this, item);

                // Bundled assets are opened as file descriptors, with the playlist folder prefixed
                // when set, for example folder "music" and URI "a.mp3" opens "music/a.mp3".
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);

                    _pendingLoadTask = task;
                    try {
                        String from = item.uri;
                        // An empty folder name is treated like no folder.
                        String folder = _playlist != null ? _playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            from = folder + "/" + from;
                        }

                        // Returns right after starting, so the fall-through to StreamInfoTask is
                        // reached only for non-asset items.
                        task.execute(new AssetFileDescriptor[]{ getAssets().openFd(from) });
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();

                        // If the asset cannot be opened, the pending state is cleared and a
                        // runnable that shows the item's description is posted instead.
                        _pendingLoadTask = null;
                        _pendingItem = null;
                        if (_handler != null) {
                            _handler.post(new Audio377252ShowTrackDescription(this, item));
                        }
                        return;
                    }
                }

                // Remaining non-live items, such as remote files, are read as streams from their
                // URI.
                StreamInfoTask task = new StreamInfoTask(listener);

                _pendingLoadTask = task;
                task.execute(new String[]{ item.uri });
                return;
            }

            // No pending item, for example after the dialog was re-prepared without one, posts the
            // failure handler.
            if (_handler != null) {
                _handler.post(new Audio377252TrackInfoFailed(this));
            }
        }
    }


    /**
     * Colors arrive once the toolbar palette is ready: a usable primary color paints the controls'
     * background, and the accent color is passed on as the tint for the controls.
     */
    @Override
    protected void onToolbarSwatchReady( int colorPrimary, int colorAccent ) {
        if (colorPrimary != -1) {
            _toolbarColor = colorPrimary;

            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(_toolbarColor);
            }
        }

        // Always called, so -1 for the accent falls back to the toolbar theme's text color.
        applyToolbarColors(colorAccent);
    }

    /**
     * Sets _primaryColor and a dimmed _accentColor and tints every control. Play, pause, previous,
     * next and the time and title text use the primary color; shuffle and repeat start in the
     * accent color until _updateModeIcons sets their mode tints.
     */
    private void applyToolbarColors( int primaryColor ) {
        // -1 means: use the toolbar theme's text color, if there is a toolbar theme
        if (primaryColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                _primaryColor = primaryColor;
            }
        } else {
            _primaryColor = primaryColor;
        }

        // The accent starts equal to the primary and is dimmed only when a toolbar theme exists.
        _accentColor = _primaryColor;

        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        // The dimmed color is computed in the toolbar theme's context, so it matches the toolbar's
        // text.
        if (themeId != 0) {
            _accentColor = ThemeUtils.getDimColor(ThemeUtils.getThemedContext(this, themeId), _primaryColor);
        }

        ImageView button = findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(_primaryColor, PorterDuff.Mode.SRC_IN);
        }

        button = findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(_primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView view = findViewById(R.id.track_title);
        if (view != null) {
            view.setTextColor(_primaryColor);
        }

        view = findViewById(R.id.time_current);
        if (view != null) {
            view.setTextColor(_primaryColor);
        }

        button = findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(_primaryColor, PorterDuff.Mode.SRC_IN);
        }

        button = findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(_primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat get the accent tint here, the same tint their icon methods use for an
        // inactive mode.
        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(_accentColor, PorterDuff.Mode.SRC_IN);
        }

        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(_accentColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.time_total);
        if (view != null) {
            view.setTextColor(_primaryColor);
        }
    }

    /**
     * Like the other text setters below, it looks the view up once and caches it, and does nothing
     * while the view is absent.
     */
    private void _setTotalTimeText( String text ) {
        if (_totalTimeView == null) {
            _totalTimeView = findViewById( R.id.time_total );
        }

        if (_totalTimeView != null) {
            _totalTimeView.setText(text);
        }
    }

    private void _setCurrentTimeText( String text ) {
        if (_currentTimeView == null) {
            _currentTimeView = findViewById( R.id.time_current );
        }

        if (_currentTimeView != null) {
            _currentTimeView.setText(text);
        }
    }

    /**
     * _statusText is updated even when the view is missing, so the text is saved and shown later.
     */
    private void _setTrackTitle( String text ) {
        _statusText = text;

        if (_trackTitleView == null) {
            _trackTitleView = findViewById( R.id.track_title );
        }

        if (_trackTitleView != null) {
            _trackTitleView.setText(text);
        }
    }

    /**
     * Returns the seek bar to 0 and the elapsed time to 0:00 without touching the total time.
     */
    private void _resetProgress() {
        if (_seekBar == null) {
            _seekBar = findViewById( R.id.seekbar );
        }

        if (_seekBar != null) {
            _seekBar.setProgress( 0 );
        }

        _setCurrentTimeText("0:00");
    }

    /**
     * The blinker toggles the elapsed time's visibility to show a paused state.
     */
    private void _startBlinking() {
        if (_blinker != null) {
            _blinker.start();
        }
    }

    /**
     * Visibility is restored after stopping, since the blinker may have left the label hidden;
     * nothing happens while the view is not yet looked up.
     */
    private void _stopBlinking() {
        if (_blinker != null && _currentTimeView != null) {
            _blinker.stop();
            _currentTimeView.setVisibility( View.VISIBLE );
        }
    }


    /**
     * Returns the activity title string for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio377252_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;    // Of course
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Parent reachability is decided by the shared checker using "material" and this activity.
     */
    @Override
    protected boolean isParentReachable() {
        return _parentChecker.isReachable(this, "material");
    }

    /**
     * Candidate parent activity class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Inflates the audio options menu, shows or removes the share action by the share flag and
     * keeps the refresh action only when needed. This is also where a deferred refresh animation
     * finally starts.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is allowed, share is shown as an always-visible action with the share icon;
        // otherwise it is removed.
        if (_shareMenuAllowed) {
            MenuItem item = menu.findItem(R.id.share);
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

        // The refresh item reference is kept only when the refresh action stays in the menu;
        // otherwise it is removed and the reference cleared.
        if (_needRefreshAction) {
            _refreshItem = menu.findItem(R.id.refresh);

            // Completes an animation requested before the menu existed.
            if (_startProgressWhenReady) {
                _startRefreshAnimation();
            }
        } else {
            _refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    /**
     * Handles the toolbar menu: jump to the current track, repeat and shuffle choices, stop, share
     * and refresh. Items left unhandled, with result still false, go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // Scrolls to the playing track only while the service plays this playlist;
                // otherwise a no_current_track toast appears.
                if (_isPlayingPlaylist() && _playlist.getCurrentItem() != null) {
                    _layoutManager.scrollToPosition(_playlist.getCurrentIndex());
                    return true;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            } result = true; break;

            case R.id.repeat_mode_off: {
                if (_playlist != null) {
                    _setRepeatMode(Playlist.PlaylistRepeatMode.OFF, null);
                    result = true;
                }
            } break;

            case R.id.repeat_mode_single: {
                if (_playlist != null) {
                    _setRepeatMode(Playlist.PlaylistRepeatMode.ONE_TRACK, null);
                    result = true;
                }
            } break;

            case R.id.repeat_mode_all: {
                if (_playlist != null) {
                    _setRepeatMode(Playlist.PlaylistRepeatMode.ALL_TRACKS, null);
                    result = true;
                }
            } break;

            // The shuffle choices leave result false, so the base class also receives these items.
            case R.id.shuffle_mode_off: {
                _setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, null);

            } break;

            case R.id.shuffle_mode_on: {
                _setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE, null);

            } break;

            case R.id.stop: {
                if (_audioService != null) {
                    Intent stopIntent = new Intent(_audioService.getStopAction(), null, this, _audioService.getClass());
                    startService(stopIntent);
                }

            } result = true; break;

            case R.id.share: {
                // Prefers what the service is playing: its now-playing text, unless it is
                // no_track, plus the item's public URI. Otherwise it uses the playlist's selected
                // item, and finally the app name.
                String shareText = "";

                // Share what the service is playing, or else what's selected in our playlist
                if (_audioService != null && _audioService.hasTrack()) {
                    String title = _audioService.getNowPlayingText();
                    if (title != null && title.length() > 0  && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = _audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasPublicUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += currentItem.uri;
                    }
                } else if (_playlist != null && _playlist.getCurrentIndex() != -1) {
                    // Reached when the service has no track but the playlist has a selection.
                    AudioItem selectedItem = _playlist.getCurrentItem();
                    shareText = _buildNowPlayingText(selectedItem);
                }


                // Both sources can yield nothing, for example no title, no URI and no selection,
                // so a fallback text is always supplied.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getName(this, _sourceId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
            } result = true; break;

            case R.id.refresh: {
                // The list position is saved first, so the refreshed list scrolls back to where
                // the user was.
                _saveListPosition();
                _expandPlaylist();

                _getEventName();
                getActivityTitleForAnalytics();
            } result = true; break;

            default:
                break;
        }

        // Only unhandled items reach the base class.
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Checks the submenu entries for the current shuffle and repeat modes each time the menu
     * opens, so changes made with the buttons show up.
     */
    @Override
    public boolean onPrepareOptionsMenu( Menu menu ) {
        MenuItem item = null;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.PlaylistShuffleMode shuffleMode = _getShuffleMode();
                // Any mode other than sequential checks the shuffle-on entry.
                int id = shuffleMode == Playlist.PlaylistShuffleMode.SEQUENTIAL ?
                         R.id.shuffle_mode_off :
                         R.id.shuffle_mode_on;

                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Off is the default choice for modes other than one track and all tracks.
                int id = R.id.repeat_mode_off;

                switch (_getRepeatMode()) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Saves the scroll position and playback index every time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        _saveListPosition();
        _retainingConfig = false;
    }

    /**
     * Marks that configuration state is being retained; onPause clears the mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        _retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * Runs on each tick of the BlinkTimer: it flips the elapsed time label between visible and
     * invisible while playback is paused.
     */
    private BlinkTimer _blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
             if (_currentTimeView != null) {
                int visibility = _blinkVisible ? View.VISIBLE : View.INVISIBLE;
                _currentTimeView.setVisibility(visibility);
                // The flag is flipped after use, so successive ticks alternate between visible and
                // invisible.
                _blinkVisible = !_blinkVisible;
            }
        }
    });

    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * Saves the pending info item, the stream URL stored in _lastBadHtml, the dialog contents and
     * the menu flags, so onCreate can rebuild the same screen.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only when an info fetch is in progress; onCreate reads its presence as that
        // signal.
        if (_pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", _pendingItem);
        }

        outState.putString("LastBad7Html", _lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", _showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is shown; otherwise
        // the key is omitted and onCreate reads 0.
        if (_showingTrackInfo && _trackInfoView != null) {
            // Save dialog scroll position
            View  scrollView = _trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                _trackInfoScrollY = scrollView.getScrollY();

                outState.putInt("TrackInfoScrollY", _trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", _trackInfoTitle);
        outState.putString("TrackInfoAlbum", _trackInfoAlbum);
        outState.putString("TrackInfoArtist", _trackInfoArtist);
        outState.putString("TrackInfoYear", _trackInfoYear);
        outState.putString("TrackInfoShoutcast", _trackInfoShoutcast);
        outState.putString("TrackInfoDescription", _trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", _startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", _needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", _playlistExpandable);
        outState.putString("StatusText", _statusText);
    }


    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState ) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * When the activity returns from being stopped, an expandable playlist is refreshed according
     * to the manager's last status: an expanded playlist is expanded again, a saved one is
     * reloaded with a one-day age limit, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (_playlistExpandable) {
            AdManager.reset();

            // The status is read from storage kept by the manager, so it reflects work done while
            // this screen was stopped.
            PlaylistStatus status = Audio377252_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                _expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                // 24 * 60 * 60 * 1000 is 86,400,000 ms, passed as an int and widened to long.
                startPlaylistLoad( 24 * 60 * 60 * 1000 );  // 1 day in milliseconds
            }
        }
    }


    @Override
    public void onStart() {
        super.onStart();


        // The player type is read from preferences on every start.
        _playerType = PodcastPreferences.getPlayerType(this);

        // Binding uses the service's START action with BIND_AUTO_CREATE, which creates the service
        // if needed; _bindRequested blocks a second bind while the first is still pending.
        if (!_serviceBound && !_bindRequested) {
            _bindRequested = true;

            Intent playIntent = new Intent("com.dallarix.religi.pallapa.mp3.terlengkap.audio.action.START",
                null,
                this,
                AudioService.class);

            playIntent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.PLAYER_TYPE", 0);

            bindService(playIntent, _audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound only when not already bound; the return value of bindService
        // records whether binding started.
        if (!_cacheBound) {
            // Connection completes asynchronously in _audioCacheServiceConnection, which then
            // starts CacheSyncTask.
            _cacheBound = bindService(new Intent("com.dallarix.religi.pallapa.mp3.terlengkap.AudioCache.action.START", null, this, AudioCacheService.class), _audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Get audio service receiver
        if (_audioServiceReceiver == null) {
            // The filter lists every service broadcast that AudioServiceReceiver handles; an
            // action left out here would never reach it.
            IntentFilter intentFilter = new IntentFilter(
                "com.dallarix.religi.pallapa.mp3.terlengkap.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.dallarix.religi.pallapa.mp3.terlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dallarix.religi.pallapa.mp3.terlengkap.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dallarix.religi.pallapa.mp3.terlengkap.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dallarix.religi.pallapa.mp3.terlengkap.broadcast.ERROR");
            // The default category is added to each filter.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            _audioServiceReceiver = new AudioServiceReceiver();

            if (_audioServiceReceiver != null) {
                _localBroadcastManager.registerReceiver(_audioServiceReceiver, intentFilter);
            }
        }

        // Get set ringtone receiver
        if (_setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.dallarix.religi.pallapa.mp3.terlengkap.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.dallarix.religi.pallapa.mp3.terlengkap.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            _setRingtoneReceiver = new SetRingtoneReceiver();

            if (_setRingtoneReceiver != null) {
                _localBroadcastManager.registerReceiver(_setRingtoneReceiver, intentFilter);
            }
        }

        // Playlist manager results are received only between onStart and onStop; a result sent
        // while stopped is handled instead by onRestart reading the manager's status.
        if (_playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.dallarix.religi.pallapa.mp3.terlengkap.Audio377252.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("com.dallarix.religi.pallapa.mp3.terlengkap.Audio377252.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dallarix.religi.pallapa.mp3.terlengkap.Audio377252.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dallarix.religi.pallapa.mp3.terlengkap.Audio377252.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dallarix.religi.pallapa.mp3.terlengkap.Audio377252.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            _playlistManagerReceiver = new PlaylistManagerReceiver();
            if (_playlistManagerReceiver != null) {
                _localBroadcastManager.registerReceiver(_playlistManagerReceiver, intentFilter);
            }
        }

        // Redraws the controls with whatever service state is available now; onServiceConnected
        // repeats this once the bind completes.
        _updatePlaybackUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding it, cancels the cache sync, unbinds both services and unregisters all three
     * receivers.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Skipped while the manager is busy so two writes of the same file do not overlap.
        if (_playlistExpandable && !Audio377252_PlaylistManager.isSavingOrExpanding(this)) {
            _savePlaylist();
        }


        // Stop any cache sync
        if (_cacheSyncTask != null) {
            // Cancelled before unbinding, because the task reads the cache service it depends on.
            _cacheSyncTask.cancel(true);
            _cacheSyncTask = null;
        }

        // A bind still pending is also unbound, so the connection is released even if it never
        // arrived.
        if (_serviceBound || _bindRequested) {
            unbindService(_audioServiceConnection);
            _serviceBound = false;
            _bindRequested = false;
        }
        if (_cacheBound) {
            unbindService(_audioCacheServiceConnection);
            _cacheBound = false;
        }

        if (_audioServiceReceiver != null) {
            _localBroadcastManager.unregisterReceiver(_audioServiceReceiver);
            _audioServiceReceiver = null;
        }

        if (_setRingtoneReceiver != null) {
            _localBroadcastManager.unregisterReceiver(_setRingtoneReceiver);
            _setRingtoneReceiver = null;
        }

        if (_playlistManagerReceiver != null) {
            _localBroadcastManager.unregisterReceiver(_playlistManagerReceiver);
            _playlistManagerReceiver = null;
        }

        // Dropping view references makes the next start look them up again.
        _trackTitleView = null;
        _seekBar = null;

        // Also clears a deferred animation request.
        _stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }




    /**
     * Cancels any running info loader, stops the blinker and drops the service reference before
     * the base class tears the activity down.
     */
    @Override
    public void onDestroy() {
        if (_pendingLoadTask != null) {
            _pendingLoadTask.cancel(true);
            _pendingLoadTask = null;
        }

        _pendingItem = null;
        _blinker.stop();
        // Clearing the reference means callbacks arriving after destruction see no service and
        // return early.
        _audioService = null;

        super.onDestroy();
    }
}
