/*
 * Owns a single MediaPlayer and plays the tracks of the Playlist a screen hands it. Screens drive
 * it in two ways: they call its public methods through the binder, and they send the action
 * intents that onStartCommand dispatches. Every state change goes through setState, which mirrors
 * the state into the playlist, moves the service into or out of the foreground and broadcasts
 * STATE_CHANGED. A finished download can instead start playback through loadAndPlay, which waits
 * for a screen's manager to publish the playlist in loadedPlaylist.
 */
package com.mivorio.dev542547.app872069;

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
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * Plays the screens' playlists with one MediaPlayer. The screens bind it with the START intent,
 * hand it a playlist, drive it with the action intents and follow its local broadcasts. It is
 * started as well as bound, and it is a foreground service while a track prepares or plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Stopped is also the initial state; Preparing lasts from prepareAsync until onPrepared.
     */
    public enum PlaybackState { Playing, Preparing, Paused, Stopped }

    /**
     * Exposed through the get*Action methods, so screens can build these intents without copying
     * the strings.
     */
    private static final String ACTION_PLAY = "com.mivorio.dev542547.app872069.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.mivorio.dev542547.app872069.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.mivorio.dev542547.app872069.audio.action.STOP";
    private static final String ACTION_NEXT = "com.mivorio.dev542547.app872069.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.mivorio.dev542547.app872069.audio.action.PREVIOUS";

    /**
     * Extra keys shared by the incoming intents and the outgoing broadcasts.
     */
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev542547.app872069.extra.PLAYER_TYPE";
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev542547.app872069.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev542547.app872069.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev542547.app872069.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev542547.app872069.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.mivorio.dev542547.app872069.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev542547.app872069.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev542547.app872069.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev542547.app872069.extra.ERROR_MESSAGE";

    /**
     * Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must add that category to
     * match.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev542547.app872069.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev542547.app872069.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev542547.app872069.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev542547.app872069.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev542547.app872069.broadcast.ERROR";

    /** The managers' PLAYLIST_LOADED broadcast is their action prefix plus this. */
    private static final String PLAYLIST_LOADED_SUFFIX = "broadcast.PLAYLIST_LOADED";
    /**
     * Read from a manager's PLAYLIST_LOADED broadcast and compared with both the awaited id and
     * the published playlist's own id.
     */
    private static final String EXTRA_MANAGER_PLAYLIST_ID = "com.mivorio.dev542547.app872069.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * The channel is created in onCreate on API 26 and later; buildNotification posts on it.
     */
    private static final String NOTIFICATION_CHANNEL = "audio_playback";

    /**
     * The playlist a manager loaded last. A manager sets it on its worker thread before it sends
     * PLAYLIST_LOADED, and the service reads it on the main thread when that broadcast arrives.
     */
    private static volatile Playlist loadedPlaylist;

    /** How the next track starts. The screens set 0, the only mode: from the track's beginning. */
    public int startMode;

    private LocalBroadcastManager broadcastManager;
    /**
     * Held by reference: setRepeatMode writes into it and setState mirrors the playback state into
     * it.
     */
    private Playlist playlist;
    /**
     * A new player is built for every track, and startTrack releases the previous one first.
     */
    private MediaPlayer player;
    /**
     * Set by startTrack and cleared by stop and fail; null means no track is loaded.
     */
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * True only between onPrepared and the next releasePlayer; position, duration and seek check
     * it before touching the player.
     */
    private boolean prepared;
    /** While true, PLAY restarts a paused track instead of resuming it. The screens set false. */
    private boolean trackChanging;
    /**
     * Echoed in every STATE_CHANGED broadcast; it keeps its value when an intent lacks the extra.
     */
    private int playerType;

    /** The auto-play request waiting for its playlist to load. */
    private String pendingPlaylistId;
    /**
     * -1 means the playlist's current track, as in play().
     */
    private int pendingTrackIndex = -1;
    private BroadcastReceiver playlistLoadedReceiver;

    /**
     * Only the latest playlist is kept; the receiver in loadAndPlay ignores it unless its id
     * matches the one awaited.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Gets the expanded playlist. The screen that asked for the expansion hands it to the service
     * itself, so there is nothing to do here.
     */
    static void onPlaylistExpanded(Playlist playlist) {}

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // createNotificationChannel with an id that already exists leaves that channel in place,
        // so this runs on every onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A paused screen restarts its blinking itself, so a paused service stays silent here.
        if (state != PlaybackState.Paused) {
            broadcastState();
        }
        // A new binder wrapping this service is returned on each bind.
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when a client binds again;
        // onRebind repeats the state broadcast.
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        if (state != PlaybackState.Paused) {
            broadcastState();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START, the screens' bind intent, carries only the player type.
        String action = intent.getAction();
        // An intent without the extra keeps the previous player type.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);

        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // For example, an intent naming the playlist id the service already holds plays from
            // that playlist directly, even with a load intent.
            if (loadIntent != null && !(playlist != null
                    && TextUtils.equals(playlist.id, intent.getStringExtra(EXTRA_PLAYLIST_ID)))) {
                // Sent when a download finishes: the track is played from its playlist as the
                // screen's manager loads it, unless the service holds that playlist already.
                loadAndPlay(loadIntent, intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX),
                        intent.getStringExtra(EXTRA_PLAYLIST_ID), index);
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // PAUSE applies only while Playing. During Preparing it is ignored, and onPrepared
            // still starts the track.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // When next or previous returns false, the current track keeps playing and nothing is
            // broadcast.
            if (playlist != null && playlist.next(Playlist.AdvanceType.MANUAL)) {
                startTrack(playlist.getCurrentItem());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                startTrack(playlist.getCurrentItem());
            }
        }
        // START_NOT_STICKY: after the process is killed, the service is not recreated until
        // another intent arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Removes a receiver still waiting in loadAndPlay so it does not outlive the service.
        if (playlistLoadedReceiver != null) {
            broadcastManager.unregisterReceiver(playlistLoadedReceiver);
            playlistLoadedReceiver = null;
        }
        releasePlayer();
        super.onDestroy();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Swapping the playlist does not touch the player; the current track plays on until the next
     * play, next or previous.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setTrackChanging(boolean trackChanging) {
        this.trackChanging = trackChanging;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** In ms, -1 when no track is prepared. */
    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** In ms, -1 when no track is prepared. */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    /** The current track's title, empty when there is none. */
    public String getNowPlayingText() {
        return (currentItem != null && currentItem.title != null) ? currentItem.title : "";
    }

    public boolean isPrepared() {
        return prepared && player != null;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        // Only Stopped is excluded, so a live stream still preparing already counts as streaming.
        return state != PlaybackState.Stopped && currentItem != null && currentItem.trackType.isLiveStream();
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            // The broadcast reports the requested position at once, before the asynchronous seek
            // has finished.
            player.seekTo(position);

            Intent broadcast = new Intent(BROADCAST_POSITION_CHANGED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_SEEK_POSITION, position);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            // The mode lives on the playlist, so a playlist set later brings its own mode.
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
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

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    /**
     * Plays the track at index, or the playlist's current track for -1 (the first of the play
     * order when there is none). A paused track asked for again resumes.
     */
    private void play(int index) {
        // With no playlist, PLAY does nothing and broadcasts nothing.
        if (playlist == null) {
            return;
        }
        // For example, play(-1) on a list whose current index is 2 replays index 2. An index that
        // isValidIndex rejects returns without changing anything.
        if (index == -1) {
            index = playlist.getCurrentIndex();
        }
        if (index == -1) {
            if (!playlist.next(Playlist.AdvanceType.MANUAL)) {
                return;
            }
        } else if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
        } else {
            return;
        }

        AudioItem item = playlist.getCurrentItem();
        // Resume applies only when the player is paused and still prepared, trackChanging is
        // false, and the chosen item matches currentItem by type, URI and title; otherwise the
        // track restarts from scratch.
        if (!trackChanging && state == PlaybackState.Paused && isPrepared() && AudioItem.areSame(item, currentItem)) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            startTrack(item);
        }
    }

    /**
     * Fires the manager's LOAD and waits for its PLAYLIST_LOADED broadcast of this playlist id;
     * then the loaded playlist becomes the service's and the track at index plays.
     */
    private void loadAndPlay(PendingIntent loadIntent, String managerPrefix, String playlistId, int index) {
        // Kept in fields, not captured, so a newer request overwrites them and the receiver always
        // acts on the latest one.
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        // A newer request replaces a waiting one, which may wait on another screen's manager.
        if (playlistLoadedReceiver != null) {
            broadcastManager.unregisterReceiver(playlistLoadedReceiver);
        }
        // The action is the manager's prefix followed directly by the suffix, so the prefix must
        // end with its own separator.
        IntentFilter filter = new IntentFilter(managerPrefix + PLAYLIST_LOADED_SUFFIX);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistLoadedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Playlist loaded = loadedPlaylist;
                String loadedId = intent.getStringExtra(EXTRA_MANAGER_PLAYLIST_ID);
                // All three checks must pass; otherwise the receiver stays registered and waits
                // for the next broadcast.
                if (loaded != null && TextUtils.equals(loadedId, pendingPlaylistId)
                        && TextUtils.equals(loaded.id, loadedId)) {
                    // Unregistered before playing, so a repeated broadcast cannot start the track
                    // twice.
                    broadcastManager.unregisterReceiver(this);
                    playlistLoadedReceiver = null;
                    setPlaylist(loaded);
                    play(pendingTrackIndex);
                }
            }
        };
        // Registered before the load intent is sent, so a fast load cannot broadcast before anyone
        // is listening.
        broadcastManager.registerReceiver(playlistLoadedReceiver, filter);
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled load intent leaves the receiver registered until a newer request or
            // onDestroy removes it.
            e.printStackTrace();
        }
    }

    private void startTrack(AudioItem item) {
        if (item == null) {
            return;
        }
        // Releasing first means only one MediaPlayer exists at a time, and prepared is false until
        // the new one is ready.
        releasePlayer();
        currentItem = item;

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String path = item.uri;
                // Asset URIs are relative to the playlist's folder; for example, folder music and
                // uri a.mp3 open music/a.mp3, and a null or empty folder uses the uri as it is.
                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                    path = playlist.folder + "/" + path;
                }
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // MediaPlayer needs the descriptor only during setDataSource, so it is closed
                // right after.
                fd.close();
            } else {
                // A cached track plays from its file in its screen's cache, named after the
                // playlist's folder (AudioNNN_cache.dat), as SetRingtoneService reads it.
                AudioCacheMap cache = playlist != null ? AudioCacheService.getCacheMap(playlist.folder + "_cache.dat") : null;
                // The remote URI is used when the entry is not cached, has no file name, or its
                // file is gone from disk.
                String path = (cache != null && cache.isCached(item.uri)) ? cache.getPath(item.uri) : "";
                player.setDataSource(path.length() > 0 && new File(path).isFile() ? path : item.uri);
            }
            // prepareAsync returns at once; playback starts in onPrepared, and failures arrive
            // through onError.
            player.prepareAsync();
        } catch (IOException e) {
            // A missing asset or an unreadable source stops the service and broadcasts the error;
            // no TRACK_CHANGED is sent.
            fail(item);
            return;
        }

        // Order sent: TRACK_CHANGED, then STATE_CHANGED with Preparing, then the new title.
        Intent broadcast = new Intent(BROADCAST_TRACK_CHANGED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(broadcast);
        setState(PlaybackState.Preparing);
        broadcastNowPlayingText();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // From here on, position, duration and seek reach the player.
        prepared = true;
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** Advances by the playlist's repeat and shuffle rules, or stops at its end. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.next(Playlist.AdvanceType.AUTOMATIC)) {
            startTrack(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(currentItem);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /** Stopped goes out before the error, so the screen's title keeps the error message. */
    private void fail(AudioItem item) {
        // Unlike stop(), no now-playing text is broadcast, which leaves the error broadcast as the
        // last update to the title.
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        // stopSelf ends only the started state; the service is destroyed once every client has
        // also unbound.
        stopSelf();

        Intent broadcast = new Intent(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The item is passed in because currentItem is already null here; a null item puts an
        // empty title into the message.
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_playing_track, item != null ? item.title : ""));
        broadcastManager.sendBroadcast(broadcast);
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        broadcastNowPlayingText();
        stopSelf();
    }

    private void releasePlayer() {
        // Calling it with no player only clears prepared, so it can run twice in a row.
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist object handed to setPlaylist carries the state as well.
            playlist.playbackState = newState;
        }
        if (newState == PlaybackState.Playing || newState == PlaybackState.Preparing) {
            // startForeground is called again with the same id on each such change, which
            // refreshes the notification's title for the current track.
            startForeground(R.id.audio_playback_notification, buildNotification());
        } else {
            // A paused track keeps its notification; a stop removes it.
            stopForeground(newState == PlaybackState.Stopped);
        }
        broadcastState();
    }

    private void broadcastState() {
        Intent broadcast = new Intent(BROADCAST_STATE_CHANGED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The state is sent by its enum name, for example Playing.
        broadcast.putExtra(EXTRA_STATE, state.name());
        broadcast.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastNowPlayingText() {
        Intent broadcast = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcastManager.sendBroadcast(broadcast);
    }

    /** Tapping it reopens the playlist's screen. */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        // With no playlist or class name, the notification has no tap action.
        if (playlist != null && playlist.className != null) {
            Intent intent = new Intent();
            // The class name is resolved within this app's package.
            intent.setClassName(this, playlist.className);
            intent.putExtra("fromNotification", true);
            // NEW_TASK is set because the activity starts from the notification, outside any
            // activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // With flags 0, an existing matching PendingIntent is reused as it is.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, 0));
        }
        return builder.build();
    }
}
