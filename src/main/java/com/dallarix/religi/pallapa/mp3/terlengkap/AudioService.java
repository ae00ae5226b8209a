/*
 * Plays the tracks of a Playlist through one MediaPlayer at a time and announces every change by
 * local broadcast. Commands arrive as start intents for play, pause, stop, next and previous, sent
 * from the screens and from the notification's buttons. A play that names a playlist the service
 * does not hold sends that playlist's load intent and waits until a playlist manager hands the
 * list to the static onPlaylistLoaded hook. startTrack sets up a player and prepares it
 * asynchronously; onPrepared, onCompletion and onError carry playback on from there, moving
 * through the playlist on completion. Every state change goes through setState, which mirrors the
 * state into the playlist, sends STATE_CHANGED, runs a once-a-second position broadcast while
 * playing and refreshes the notification.
 */
package com.dallarix.religi.pallapa.mp3.terlengkap;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The playback service every audio screen binds and starts. It plays the current playlist through a
 * MediaPlayer and reports every change with local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing covers the time from prepareAsync until onPrepared; Paused can also be entered
     * during that time, and then onPrepared does not start playback.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    //region Constants
    private static final String ACTION_PLAY = "com.dallarix.religi.pallapa.mp3.terlengkap.audio.action.PLAY";
    /**
     * The actions are exposed through the get...Action methods so screens can build start intents
     * for them.
     */
    private static final String ACTION_PAUSE = "com.dallarix.religi.pallapa.mp3.terlengkap.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.dallarix.religi.pallapa.mp3.terlengkap.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.dallarix.religi.pallapa.mp3.terlengkap.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.dallarix.religi.pallapa.mp3.terlengkap.audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = "com.dallarix.religi.pallapa.mp3.terlengkap.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "com.dallarix.religi.pallapa.mp3.terlengkap.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT =
            "com.dallarix.religi.pallapa.mp3.terlengkap.extra.PLAYLIST_LOAD_INTENT";
    /**
     * Names a playlist manager's broadcast prefix; waitForPlaylist listens for prefix +
     * "broadcast.ERROR" and prefix + "broadcast.PLAYLIST_NOT_LOADED".
     */
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX =
            "com.dallarix.religi.pallapa.mp3.terlengkap.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "com.dallarix.religi.pallapa.mp3.terlengkap.extra.TITLE";
    /**
     * The key under which a manager's failure broadcast names its playlist; a failure without it
     * ends any wait.
     */
    private static final String EXTRA_MANAGER_PLAYLIST_ID =
            "com.dallarix.religi.pallapa.mp3.terlengkap.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * The same cache file the track list reads, so an offline copy found there is played instead
     * of the URL.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    /**
     * Period of the POSITION_CHANGED broadcast while playing.
     */
    private static final int POSITION_INTERVAL_MS = 1000;
    //endregion

    // The running service, for the static playlist hooks; read and written on the main thread only
    private static AudioService instance;

    // Offset in ms at which the next PLAY starts
    public int startPosition;

    private Playlist playlist;
    /**
     * Set when a manager reports that the held list was expanded; the next PLAY naming its id then
     * reloads the list instead of playing from the old copy. Reset whenever a different list
     * object is set.
     */
    private boolean playlistExpanded;
    /**
     * When on, handing over a list that contains the paused track resumes it.
     */
    private boolean autoResume;

    private MediaPlayer player;
    /**
     * True only between onPrepared and releasePlayer for the current player; every call that needs
     * a prepared player checks it.
     */
    private boolean prepared;
    /**
     * True while the player reads a remote http(s) address because no offline copy was found.
     */
    private boolean streaming;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    /**
     * Title from the PLAY intent, used by textOf only when the track has no title of its own;
     * startTrack clears it after use.
     */
    private String titleExtra;

    // A PLAY waiting for its playlist to be loaded by a playlist manager
    private String waitingPlaylistId;
    /**
     * -1 means the current track of the loaded list, as in play.
     */
    private int waitingTrackIndex = -1;
    private String waitingTitle;
    /**
     * Listens for the manager's failure broadcasts while a PLAY waits; registered in
     * waitForPlaylist and unregistered in cancelWait.
     */
    private BroadcastReceiver managerReceiver;

    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private String channelId;
    private int notificationId;
    /**
     * Shared by the notification's content intent and its action intents; these differ in kind or
     * in action, so they stay separate PendingIntents.
     */
    private int requestCode;
    private Handler handler;

    /**
     * Reschedules itself every POSITION_INTERVAL_MS only while Playing, so it stops after any
     * other state; setState also removes and reposts it.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing && player != null) {
                broadcastPosition();
                handler.postDelayed(this, POSITION_INTERVAL_MS);
            }
        }
    };

    //region Lifecycle
    @Override
    public void onCreate() {
        super.onCreate();
        // Lets the static playlist hooks reach this service; cleared in onDestroy.
        instance = this;
        // A main-looper handler, so the position updates run on the same thread as the rest of the
        // state.
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        channelId = getString(R.string.audio_manager_notification_channel);
        notificationId = NotificationIds.next();
        requestCode = NotificationIds.next();
        // On Android O and later the channel must exist before the notification is shown; its id
        // and its name are the same string.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null) {
            NotificationChannel channel = new NotificationChannel(channelId, channelId,
                    NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound screens get a binder around this instance and call the public methods directly.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;
        if (action == null) {
            // Not sticky, so the system does not recreate the service with a null intent after
            // killing it.
            return START_NOT_STICKY;
        }
        // Any command ends a PLAY that waits for its playlist
        cancelWait();
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String title = intent.getStringExtra(EXTRA_TITLE);
            String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // Worked cases for a PLAY with id "a": no list held, a held list with another id, or a
            // held list marked expanded all wait for the manager; a held list with id "a" that is
            // not marked expanded is played at once. Without an id, the held list is always used.
            if (id != null && (playlist == null || !id.equals(playlist.id) || playlistExpanded)) {
                waitForPlaylist(intent, id, index, title);
            } else {
                titleExtra = title;
                // An index of -1 plays the list's current track.
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stopPlayback();
            // STOP also ends the service; the other commands leave it running.
            stopSelf();
        } else if (ACTION_NEXT.equals(action)) {
            skip(true);
        } else if (ACTION_PREVIOUS.equals(action)) {
            skip(false);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // In order: the wait is dropped and its receiver unregistered, the player is released, and
        // all posts on this handler are removed before the notification goes. Runnables posted by
        // the static hooks use their own handlers and check instance, which is cleared below.
        cancelWait();
        releasePlayer();
        state = PlaybackState.Stopped;
        handler.removeCallbacksAndMessages(null);
        stopForeground(true);
        if (notificationManager != null) {
            notificationManager.cancel(notificationId);
        }
        // The field is cleared only when it still points here, so a newer service that already set
        // it keeps it.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
    //endregion

    //region Public API
    public void setPlaylist(Playlist p) {
        if (p != playlist) {
            // A new list object is not taken to be expanded; setting the same object again keeps
            // the flag.
            playlistExpanded = false;
        }
        playlist = p;
        // Example: with autoResume on, a paused track whose uri is in the new list resumes; if its
        // uri is absent, the track stays paused.
        if (autoResume && state == PlaybackState.Paused && p != null && currentItem != null
                && p.indexOfUri(currentItem.uri) >= 0) {
            resume();
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public boolean hasTrack() {
        return currentItem != null && state != PlaybackState.Stopped;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * Before the player is prepared, the offset is stored and applied later in onPrepared or
     * resume.
     */
    public void seekTo(int ms) {
        if (player != null && prepared) {
            player.seekTo(ms);
            broadcastPosition();
        } else {
            startPosition = ms;
        }
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public int getCurrentPosition() {
        return (player != null && prepared) ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        if (player != null && prepared) {
            int duration = player.getDuration();
            // A duration of 0 or less, as the player can report for streams, comes back as -1,
            // like the unprepared case.
            return duration > 0 ? duration : -1;
        }
        return -1;
    }

    // Preparing counts as playing: the screens show the pause button from the Preparing broadcast on
    public boolean isPlaying() {
        return state == PlaybackState.Playing || state == PlaybackState.Preparing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        // The flag alone can outlive the player, so the player must also exist.
        return streaming && player != null;
    }

    public void setRepeatMode(Playlist.PlaylistRepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.PlaylistRepeatMode getRepeatMode() {
        return (playlist != null && playlist.repeatMode != null)
                ? playlist.repeatMode : Playlist.PlaylistRepeatMode.OFF;
    }

    public Playlist.PlaylistShuffleMode getShuffleMode() {
        return (playlist != null && playlist.shuffleMode != null)
                ? playlist.shuffleMode : Playlist.PlaylistShuffleMode.SEQUENTIAL;
    }
    //endregion

    //region Playlist manager hooks (called on a manager's worker thread)
    public static void onPlaylistLoaded(final Playlist loaded) {
        if (loaded == null) {
            return;
        }
        // Posted to the main thread because instance, the wait fields and the playlist are read
        // and written only there; if the service is gone by then, the list is dropped.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null) {
                    service.playlistLoaded(loaded);
                }
            }
        });
    }

    public static void onPlaylistExpanded(final Playlist original) {
        if (original == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // Marks the held list only when it is the same playlist as the expanded one; a
                // waiting PLAY is not affected here.
                if (service != null && service.playlist != null && service.playlist.isSamePlaylist(original)) {
                    // The held list is out of date: a PLAY naming it loads the expanded one first
                    service.playlistExpanded = true;
                }
            }
        });
    }

    private void playlistLoaded(Playlist loaded) {
        if (waitingPlaylistId != null && waitingPlaylistId.equals(loaded.id)) {
            // The waiting fields are copied first, because cancelWait clears them.
            int index = waitingTrackIndex;
            String title = waitingTitle;
            cancelWait();
            takePlaylist(loaded);
            titleExtra = title;
            play(index);
        } else if (playlist != null && playlist != loaded && playlist.isSamePlaylist(loaded)) {
            takePlaylist(loaded);
        }
    }

    // Takes a new copy of a list, keeping the track that is playing
    private void takePlaylist(Playlist p) {
        if (currentItem != null && state != PlaybackState.Stopped) {
            // Example: if the playing track's uri sits at index 3 of the new copy, the copy's
            // current index becomes 3; if it is not found, the copy keeps its own index.
            int index = p.indexOfUri(currentItem.uri);
            if (index >= 0) {
                p.setCurrentIndex(index);
            }
        }
        setPlaylist(p);
    }

    private void waitForPlaylist(Intent intent, String id, int index, String title) {
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (loadIntent == null) {
            // Without a load intent there is nothing to wait for, so only an error is sent and no
            // wait is recorded.
            broadcastError(getString(R.string.audio_service_error_playlist));
            return;
        }
        waitingPlaylistId = id;
        waitingTrackIndex = index;
        waitingTitle = title;
        String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        if (prefix != null && prefix.length() > 0) {
            // The receiver is registered before the load intent is sent, so a failure reported
            // right away is still heard.
            IntentFilter filter = new IntentFilter(prefix + "broadcast.ERROR");
            filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            managerReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String failedId = intent.getStringExtra(EXTRA_MANAGER_PLAYLIST_ID);
                    // A failure that names no playlist is treated as one for the waiting playlist.
                    if (waitingPlaylistId != null && (failedId == null || failedId.equals(waitingPlaylistId))) {
                        giveUpWait();
                    }
                }
            };
            broadcastManager.registerReceiver(managerReceiver, filter);
        }
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled load intent will never produce the list, so the wait ends with an error.
            giveUpWait();
        }
    }

    private void giveUpWait() {
        cancelWait();
        broadcastError(getString(R.string.audio_service_error_playlist));
        // A track that is already playing goes on; only an idle service stops itself.
        if (state == PlaybackState.Stopped) {
            stopSelf();
        }
    }

    private void cancelWait() {
        waitingPlaylistId = null;
        waitingTrackIndex = -1;
        waitingTitle = null;
        // Can be called with no wait in progress; the receiver is unregistered at most once.
        if (managerReceiver != null) {
            broadcastManager.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
    }
    //endregion

    //region Playback
    private void play(int index) {
        Playlist p = playlist;
        if (p == null || p.size() == 0) {
            fail(getString(R.string.audio_service_error_no_track));
            return;
        }
        if (index < 0) {
            // Example: index -1 with a current index of 2 plays track 2; with a current index of
            // -1 it plays track 0.
            index = Math.max(p.getCurrentIndex(), 0);
        }
        AudioItem item = p.getItem(index);
        if (item == null) {
            fail(getString(R.string.audio_service_error_no_track));
            return;
        }
        // The list points at the chosen track even when that track is already playing.
        p.setCurrentIndex(index);
        // With the same uri and a live player, playback is not restarted.
        if (player != null && state != PlaybackState.Stopped && item.matches(currentItem)) {
            // The track goes on: announce it, so that a screen whose list was just handed over shows it
            broadcast(new Intent("com.dallarix.religi.pallapa.mp3.terlengkap.broadcast.TRACK_CHANGED"));
            broadcastNowPlaying();
            if (state == PlaybackState.Paused) {
                resume();
            } else {
                // Re-sends the unchanged state and refreshes the notification.
                setState(state);
            }
            return;
        }
        startTrack(item);
    }

    private void startTrack(AudioItem item) {
        // The old player is released first, so any late callbacks from it fail the mp != player
        // checks.
        releasePlayer();
        currentItem = item;
        // textOf runs before titleExtra is cleared, so the PLAY title applies to this track and to
        // no later one.
        nowPlayingText = textOf(item);
        titleExtra = null;
        MediaPlayer mp = new MediaPlayer();
        player = mp;
        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mp.setOnPreparedListener(this);
        mp.setOnCompletionListener(this);
        mp.setOnErrorListener(this);
        try {
            setDataSource(mp, item);
            // onPrepared comes later, through this thread's looper
            mp.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // fail stops playback, which releases the half-set-up player, then reports the error
            // with the track's text.
            fail(getString(R.string.audio_service_error_playing, nowPlayingText));
            return;
        }
        broadcast(new Intent("com.dallarix.religi.pallapa.mp3.terlengkap.broadcast.TRACK_CHANGED"));
        broadcastNowPlaying();
        // The state moves to Preparing only after the broadcasts, so screens learn of the track
        // before the state.
        setState(PlaybackState.Preparing);
    }

    private void setDataSource(MediaPlayer mp, AudioItem item) throws IOException {
        if (item.isAsset()) {
            String folder = (playlist != null) ? playlist.folder : null;
            // Example: folder "audio" and uri "clip.mp3" open "audio/clip.mp3"; an empty or null
            // folder opens the uri as it stands.
            String path = (folder == null || folder.length() == 0) ? item.uri : folder + "/" + item.uri;
            AssetFileDescriptor afd = getAssets().openFd(path);
            try {
                mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                // MediaPlayer allows the descriptor to be closed as soon as setDataSource returns.
                afd.close();
            }
            streaming = false;
        } else {
            String cached = cachedPath(item);
            // An offline copy wins over the address; only an uncached http(s) address counts as
            // streaming.
            streaming = (cached == null) && item.hasPublicUri();
            mp.setDataSource(cached != null ? cached : item.uri);
        }
    }

    // The offline copy the cache service holds for a remote track, if it is there
    private static String cachedPath(AudioItem item) {
        if (!item.isCacheable()) {
            return null;
        }
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
        if (cache == null || !cache.isCached(item.uri)) {
            return null;
        }
        String path = cache.getFilePath(item.uri);
        // The file must still exist, so a copy removed from storage falls back to the remote
        // address.
        return (path != null && path.length() > 0 && new File(path).exists()) ? path : null;
    }

    private String textOf(AudioItem item) {
        String text = item.title;
        if (text == null || text.trim().length() == 0) {
            text = titleExtra;
        }
        if ((text == null || text.trim().length() == 0) && item.uri != null) {
            // Example: ".../dir/track.mp3" gives "track.mp3"; a uri without '/' is used whole,
            // since lastIndexOf then returns -1.
            text = item.uri.substring(item.uri.lastIndexOf('/') + 1);
        }
        return (text != null) ? text : "";
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            if (player != null && prepared) {
                player.pause();
            }
            setState(PlaybackState.Paused);
            // The position is sent at once because the periodic update stops with the Playing
            // state.
            broadcastPosition();
        } else if (state == PlaybackState.Preparing) {
            // onPrepared leaves it paused
            setState(PlaybackState.Paused);
        }
    }

    private void resume() {
        if (player == null) {
            return;
        }
        // An unprepared player is put back to Preparing, so onPrepared starts it once it is ready.
        if (prepared) {
            if (startPosition > 0) {
                player.seekTo(startPosition);
                // The stored offset is used once and then cleared.
                startPosition = 0;
            }
            player.start();
            setState(PlaybackState.Playing);
        } else {
            setState(PlaybackState.Preparing);
        }
    }

    private void skip(boolean forward) {
        Playlist p = playlist;
        if (p == null || p.size() == 0) {
            return;
        }
        // Moves from the track that is actually playing, not from wherever the list's index was
        // left.
        syncIndex(p);
        if (forward) {
            p.moveToNext(Playlist.AdvanceReason.MANUAL);
        } else {
            p.previous();
        }
        AudioItem item = p.getItem(p.getCurrentIndex());
        if (item == null) {
            // When the list gives no track after the move, playback ends but the service keeps
            // running.
            stopPlayback();
            return;
        }
        // A skip always starts the new track from its beginning.
        startPosition = 0;
        startTrack(item);
    }

    // Points the list at the playing track before moving from it
    private void syncIndex(Playlist p) {
        if (currentItem != null && state != PlaybackState.Stopped && !currentItem.matches(p.getCurrentItem())) {
            int index = p.indexOfUri(currentItem.uri);
            if (index >= 0) {
                p.setCurrentIndex(index);
            }
        }
    }

    private void stopPlayback() {
        releasePlayer();
        currentItem = null;
        nowPlayingText = "";
        setState(PlaybackState.Stopped);
        broadcastNowPlaying();
    }

    private void fail(String message) {
        stopPlayback();
        broadcastError(message);
    }

    private void releasePlayer() {
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            MediaPlayer mp = player;
            // The field is cleared before release, so nothing can reach a released player through
            // it.
            player = null;
            mp.release();
        }
        prepared = false;
        streaming = false;
    }
    //endregion

    //region MediaPlayer callbacks
    @Override
    public void onPrepared(MediaPlayer mp) {
        // Ignores callbacks from a player that was already replaced or released.
        if (mp != player) {
            return;
        }
        prepared = true;
        if (startPosition > 0) {
            mp.seekTo(startPosition);
            startPosition = 0;
        }
        if (state == PlaybackState.Preparing) {
            mp.start();
            setState(PlaybackState.Playing);
        } else {
            // Paused while preparing: the player is left unstarted and only its position is sent.
            broadcastPosition();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        Playlist p = playlist;
        AudioItem next = null;
        if (p != null) {
            syncIndex(p);
            // The list moves on with the COMPLETED reason, unlike the MANUAL one used by skip.
            p.moveToNext(Playlist.AdvanceReason.COMPLETED);
            next = p.getItem(p.getCurrentIndex());
        }
        // With no next track, playback stops and the service ends.
        if (next == null) {
            stopPlayback();
            stopSelf();
            return;
        }
        startPosition = 0;
        startTrack(next);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail(getString(R.string.audio_service_error_playing, nowPlayingText));
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }
    //endregion

    //region Broadcasts and notification
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist carries the state so the track list can choose Play or Pause entries
            // without asking the service.
            playlist.state = newState;
        }
        Intent intent = new Intent("com.dallarix.religi.pallapa.mp3.terlengkap.broadcast.STATE_CHANGED");
        intent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.STATE", newState.name());
        intent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.PLAYER_TYPE", 0);
        broadcast(intent);
        // At most one position runnable is ever queued, and it restarts only for Playing.
        handler.removeCallbacks(positionUpdater);
        if (newState == PlaybackState.Playing) {
            handler.post(positionUpdater);
        }
        updateNotification();
    }

    private void broadcastPosition() {
        int position = getCurrentPosition();
        // Nothing is sent while there is no prepared player, since getCurrentPosition then returns
        // -1.
        if (position >= 0) {
            Intent intent = new Intent("com.dallarix.religi.pallapa.mp3.terlengkap.broadcast.POSITION_CHANGED");
            intent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.SEEK_POSITION", position);
            broadcast(intent);
        }
    }

    private void broadcastNowPlaying() {
        Intent intent = new Intent("com.dallarix.religi.pallapa.mp3.terlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.NOW_PLAYING_TEXT", nowPlayingText);
        broadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent("com.dallarix.religi.pallapa.mp3.terlengkap.broadcast.ERROR");
        intent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.extra.ERROR_MESSAGE", message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Receivers must list CATEGORY_DEFAULT in their filters to get these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    // Foreground with a notification while preparing or playing; the notification stays, dismissable, while paused
    private void updateNotification() {
        if (state == PlaybackState.Stopped) {
            // Stopping drops the foreground state and removes the notification.
            stopForeground(true);
            if (notificationManager != null) {
                notificationManager.cancel(notificationId);
            }
            return;
        }
        boolean paused = (state == PlaybackState.Paused);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentText(getApplicationInfo().loadLabel(getPackageManager()))
                .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setOngoing(!paused)
                .addAction(paused ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause,
                        getString(paused ? R.string.audio_service_play : R.string.audio_service_pause),
                        serviceIntent(paused ? ACTION_PLAY : ACTION_PAUSE))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.audio_service_stop),
                        serviceIntent(ACTION_STOP));
        String owner = (playlist != null) ? playlist.ownerClassName : null;
        if (owner != null && owner.length() > 0) {
            // The owner screen is opened by class name; SINGLE_TOP reuses it when it is already on
            // top, and the extra tells it the notification opened it.
            Intent open = new Intent().setClassName(this, owner);
            open.putExtra("fromNotification", true);
            open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            builder.setContentIntent(PendingIntent.getActivity(this, requestCode, open,
                    PendingIntent.FLAG_UPDATE_CURRENT));
        }
        Notification notification = builder.build();
        if (paused) {
            // stopForeground(false) leaves the notification up, and notify replaces it under the
            // same id with the paused icon and the Play button.
            stopForeground(false);
            if (notificationManager != null) {
                notificationManager.notify(notificationId, notification);
            }
        } else {
            // Preparing and Playing keep the service in the foreground under the same id, which
            // also updates the notification already shown.
            startForeground(notificationId, notification);
        }
    }

    private PendingIntent serviceIntent(String action) {
        // PendingIntents with different actions are kept apart even with the same request code,
        // and FLAG_UPDATE_CURRENT keeps each one current.
        return PendingIntent.getService(this, requestCode, new Intent(action, null, this, AudioService.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }
    //endregion
}
