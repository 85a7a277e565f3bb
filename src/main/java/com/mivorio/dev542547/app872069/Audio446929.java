package com.mivorio.dev542547.app872069;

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
import java.util.Map;

/**
 * Implements the adapter's listener interfaces so the list reports row clicks and context-menu
 * requests back here and can ask for the cache service to draw each row's cache state.
 */
public class Audio446929 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.CacheServiceProvider {

    /**
     * True only between onServiceConnected and either onServiceDisconnected or onStop; guards
     * onStart against binding a second time.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and cleared in onStop, so onStop also unbinds a connection
     * that was requested but has not connected yet.
     */
    private boolean bindingInProgress = false;
    /**
     * These flags gate which context-menu entries buildContextMenu adds and which groups
     * onContextItemSelected acts on; they start true and this class does not change them.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuAllowed = true;
    /**
     * Set on connect and cleared only in onDestroy; every use checks it for null because the
     * service may not have connected yet.
     */
    private AudioService audioService;

    /**
     * Connection for the audio service; on connect it reconciles the screen's playlist with the
     * one the service holds and consumes any pending auto-play request.
     */
    private class ServiceBinder implements ServiceConnection {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service) {
            // The binder is a LocalBinder whose serviceRef yields the running service; the result
            // is null-checked below before playlist work starts.
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist reconciliation below, so it reflects whatever playlist the
            // service held at connect time; later broadcasts update the controls again.
            updateControls();

            // Start blinking if this playlist is paused.
            if (audioService != null) {
                // A playlist left paused in the service is shown by flashing the current time, as
                // the Paused broadcast case does.
                if (isPlayingPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // Make sure that the service plays the correct playlist.
            if (playlist != null && audioService != null) {
                // Three cases: the service has no tracks, so it takes this playlist; it holds a
                // matching playlist, so this screen adopts the service's own object and the
                // adapter shows it, sharing one current index and state; or it plays a different
                // playlist, which is left untouched.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The service doesn't have a playlist set - set it.
                    audioService.setPlaylist(playlist);
                    // startMode and the track-changing flag are reset every time this screen hands
                    // the service a playlist, here and in playTrack, onClick and
                    // syncServicePlaylist.
                    audioService.startMode = 0;
                    audioService.setTrackChanging(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startMode = 0;
                    audioService.setTrackChanging(false);

                    // The adapter is repointed so the rows draw the service's current track rather
                    // than the discarded local copy.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // autoPlayTrack comes from the launching intent and is used once; after playing it
                // is set to -1 so a later reconnect does not start it again. autoPlayPending
                // instead starts the first track.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else {
                    if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
            // The indicators are redrawn because modes read through getShuffleMode and
            // getRepeatMode can fall back to the service once it is known.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(final ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    }

    /**
     * True from the cache service's onServiceConnected until onStop unbinds it; onStop unbinds the
     * cache connection only when this is true.
     */
    private boolean cacheBound = false;
    private AudioCacheService cacheService;

    /**
     * Connection for the cache service; on connect it selects this screen's cache file and starts
     * a background pass that brings every row's cache state in line with the files and playback.
     */
    private class CacheServiceBinder implements ServiceConnection {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service) {
            cacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheBound = true;

            // Set the cache files.
            cacheService.mergeCacheFile("audio_cache.dat");
            cacheService.switchToFile("Audio446929_cache.dat");

            // Bring the rows' cache state from the service.
            cacheTask = new CacheSyncTask();
            // The task reaches the playlist and both services through this field, so it must be
            // set before execute.
            cacheTask.activity = Audio446929.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(final ComponentName className) {
            cacheBound = false;
            serviceCallback = null;
        }
    }

    /**
     * Registered in onStart and unregistered in onStop for the ringtone service's set and error
     * actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            // No action is taken for these broadcasts.
            if ("com.mivorio.dev542547.app872069.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev542547.app872069.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the playlist manager's results: a loaded or expanded playlist replaces the current
     * one, a failed load triggers an expansion, and an expansion error stops the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev542547.app872069.Audio446929.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced at the assignment below, because it
                // compares the service's playlist with the old one; it is true when the service
                // has none or plays the one this screen showed.
                boolean serviceNeedsReset = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist)));

                // Captured first so the incoming playlist takes the modes the screen already shows
                // rather than those stored in the file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands the result over through a static current playlist, not through
                // the intent.
                Playlist newPlaylist = Audio446929_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Put in the service playlist if the playlist is the same.
                    syncServicePlaylist(playlist);

                    // After the rows and indicators are updated, the playlist is written back to
                    // the JSON file by a SAVE request.
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    // serviceNeedsReset is only true when audioService was non-null, so the
                    // service reference is present here.
                    if (serviceNeedsReset) {
                        audioService.setPlaylist(playlist);
                        audioService.startMode = 0;
                    }
                    // Loaded playlists refresh the controls and restart the paused flashing; the
                    // expanded case below does neither.
                    updateControls();

                    // Start blinking if this playlist is paused.
                    if (audioService != null) {
                        if (isPlayingPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev542547.app872069.Audio446929.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand and resave the playlist.
                expandPlaylist();
            } else if ("com.mivorio.dev542547.app872069.Audio446929.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same reconciliation as the loaded case, without a save request, since the
                // expansion was started with SAVE_AFTER_EXPANDING set.
                boolean serviceNeedsReset = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio446929_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Put in the service playlist if the playlist is the same.
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (serviceNeedsReset) {
                        audioService.setPlaylist(playlist);
                        audioService.startMode = 0;
                    }
                }

                // Stops the refresh animation even when the manager returned no playlist.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev542547.app872069.Audio446929.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev542547.app872069.Audio446929.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus constant name; valueOf throws for any
                // other text.
                String status = intent.getStringExtra("com.mivorio.dev542547.app872069.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch (ps) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // Only an expansion error ends the refresh animation that
                            // expandPlaylist started; loading and saving errors leave the screen
                            // as it is.
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Gives the service the new playlist, carrying over the service's current track and playback
     * state when the service held an equivalent playlist. If the service plays a playlist that is
     * neither this screen's object nor a match for the new one, nothing is changed; if the service
     * has no playlist, it simply takes the new one.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // The comparison is against the field playlist; both callers assign the new
                // playlist to that field before calling, so the two are the same object there.
                if (!servicePlaylist.isSameAs(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // Same set of tracks: switch to the track the service is on.
                    int currentTrackIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only when it points at the item the
                    // service is playing. Example: index 3 whose item is the current item keeps 3;
                    // an index of -1, or one whose item differs, is replaced by a lookup of the
                    // current item in the new playlist, first by item and then by uri.
                    if (currentTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            currentTrackIndex = newPlaylist.indexOf(currentTrack);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    // An index of -1, from no current item or a failed lookup, leaves the new
                    // playlist's current index unchanged.
                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // The new object takes the service's playback state, so the rows draw playing or
                // paused correctly.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service had no playlist; the early return above is the only
            // path that leaves the service untouched.
            audioService.setPlaylist(newPlaylist);
            audioService.startMode = 0;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Updates the control bar from the audio service's broadcasts; every broadcast is ignored
     * unless the service is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev542547.app872069.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev542547.app872069.extra.STATE");
                intent.getIntExtra("com.mivorio.dev542547.app872069.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold an AudioService.PlaybackState constant name; valueOf
                // throws for a missing or unknown name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Playing:
                        // updateControls restarts the once-per-second progress ticker and sets the
                        // seek bar's range for the new track.
                        updateControls();
                        setPlayButtonsVisible(true);
                        resetBlinking();
                        break;
                    // While the next track prepares, the title comes from the service and the
                    // position is reset to the start.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayButtonsVisible(true);
                        resetBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // onStop nulls seekBar, so it is looked up again before being reset.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayButtonsVisible(false);
                        resetBlinking();
                        // The title is cleared unless it already shows the no-track text, which is
                        // kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Paused:
                        // Pause shows the play button and flashes the current time until
                        // resetBlinking stops it.
                        setPlayButtonsVisible(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Notify data set changed to get new playing image.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev542547.app872069.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is applied to the seek bar as sent and formatted for the
                    // current-time text.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev542547.app872069.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev542547.app872069.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev542547.app872069.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track string. A non-empty text is replaced with
                // blank while the service is stopped, unless the title already shows no-track.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);

            } else if ("com.mivorio.dev542547.app872069.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.

            } else if ("com.mivorio.dev542547.app872069.broadcast.ERROR".equals(action)) {
                // Service errors are shown in the title line; a missing message leaves the title
                // as it was.
                String error = intent.getStringExtra("com.mivorio.dev542547.app872069.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Refreshes the seek bar and current time and posts itself again after 1000 ms while the
     * service plays, so the chain ends on its own once playback stops. It is posted on seekBar, so
     * it does nothing once seekBar is null.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int time = audioService.getCurrentPosition();
                    // A position of -1 is shown as 0:00 while the bar is set to -1.
                    if (time != -1) {
                        seekBar.setProgress(time);
                        setCurrentTime(TimeFormatter.format(time));
                    } else {
                        seekBar.setProgress(time);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio446929_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Track info texts are kept in fields so onPrepareDialog can fill dialog 2 at any time and
     * onSaveInstanceState can carry them across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * One toast is created lazily and reused by showToast, so a new message replaces the text of
     * the last one.
     */
    private Toast toast = null;
    /**
     * The item whose info is being fetched; non-null while the progress dialog is up, and saved as
     * GettingTrackInfo so a recreated screen shows track info again.
     */
    AudioItem pendingItem;
    /**
     * The running info task; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    InfoTask pendingTask;
    /**
     * Compared by isStatusChanged with a live stream's uri; when they are equal the stream info is
     * not fetched and an empty StreamInfo is shown instead. It is saved and restored with the
     * instance state.
     */
    volatile String lastBadHtml;
    /**
     * Inflated for dialog 2 in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;
    private CacheSyncTask cacheTask;
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Resolved once in onCreate; used for the app name in the share fallback text.
     */
    int appNameId = -1;

    private static boolean trackingEnabled = true;
    private static MivorioActivity.NavigationHelper navigationHelper  = new MivorioActivity.NavigationHelper();

    /**
     * Carry a sound request of type 1, 2 or 3 and its track index across the settings screen and
     * the permission dialog; -1 means none is pending.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null when that item is removed;
     * startRefreshAnimation defers while it is null.
     */
    private MenuItem refreshMenuItem;

    /**
     * Read from the podcast preferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Recorded in onCreate from the default display.
     */
    private int displayRotation = -1;
    private int autoPlayTrack = -1;     // Track to start playing automatically, or -1.
    private boolean autoPlayPending = false;
    private boolean startProgressPending = false;   // Set when the refresh animation should start once the menu item exists.
    /**
     * Chooses between a playlist file handled by the playlist manager and one built directly from
     * the resource arrays; saved and restored across recreation.
     */
    private boolean playlistExpandable = false;
    private boolean retainingConfig = false;    // Set to true when the configuration is retained.
    private boolean needRefreshAction = false;  // Set to true if the refresh action is displayed.
    /**
     * May be replaced by the service's own playlist object when the two match, so changes to
     * current index and state are seen by both.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private BlinkTask serviceCallback;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Defaults until applyThemeColors reads the toolbar theme or the swatch supplies a color.
     */
    private int foregroundColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;

    /**
     * Flipped on every blinker tick, so successive ticks alternate the current time between shown
     * and hidden.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so posted work runs on the thread that created the activity;
     * showTrackInfo and onPrepareDialog post dialog changes through it.
     */
    private final Handler handler = new Handler();

    /**
     * The same connection objects are passed to bindService and unbindService, as the framework
     * requires.
     */
    private ServiceConnection playerConnection = new ServiceBinder();
    private ServiceConnection cacheConnection = new CacheServiceBinder();

    /**
     * Each run flips the current time view between visible and invisible. blinker.start and
     * blinker.stop in this class begin and end the flashing used for a paused track, and
     * resetBlinking makes the view visible again.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Sets up the controls and list, restores saved state, reads the auto-play extra, then either
     * builds the playlist from resources or asks the playlist manager to load it, and finally
     * applies colors.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set up the broadcast manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio446929_activity_title);

        // Set up views.
        ViewStub stub = findViewById(R.id.music_controls);
        // The control bar is inflated from a ViewStub; the controls are looked up only after
        // inflation.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated view with the id from its own layout instead of overriding
            // it.
            stub.setInflatedId(View.NO_ID);

            // Inflation replaces the stub in the layout, so the control views looked up below
            // exist only after this call.
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The control buttons are optional in the layout, so each is null-checked before this
        // class listens to its clicks.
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

        // Set up list view.
        recyclerView = findViewById(R.id.recycler);
        // Content changes do not change the list's own size, so the RecyclerView can skip relayout
        // of itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        // Restore state.
        boolean showTrackInfo = false;
        // showTrackInfo becomes true when the info dialog was shown or info was being fetched,
        // which changes the age limit used to load the playlist below.
        if (savedInstanceState != null) {
            showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // A restored title is shown at once, before the service connects and sets it again.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }

        // Get auto play track, if present. A recreated screen has used it already.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play of the first track starts disabled; only refreshAdapter and onServiceConnected
        // act on it.
        autoPlayPending = false;

        // Initialize playlist.
        if (!Audio446929_PlaylistManager.isLoadingOrExpanding(this)) {

            // Get auto expand status.
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio446929_track_types,
                            R.array.Audio446929_track_files);

            // An expandable playlist is read from its JSON file by the manager; the result arrives
            // through PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
            if (playlistExpandable) {
                // Adds the refresh action to the options menu in onCreateOptionsMenu.
                needRefreshAction = true;

                // Load the playlist from the playlist file, limiting its age unless track info is shown.
                boolean forceReload =
                        (!showingTrackInfo && !showTrackInfo);
                // forceReload selects the age limit of one day. While track info is showing or
                // being fetched, 0 is passed instead.
                loadPlaylist(forceReload ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A non-expandable playlist is built synchronously from the resource arrays with
                // the same id that expandPlaylist uses, so it is ready before the service
                // connects.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio446929/playlist_1";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio446929_track_files,
                        R.array.Audio446929_track_titles,
                        R.array.Audio446929_track_descriptions,
                        R.array.Audio446929_track_types);
                resourceBuilder.sourceType = Playlist.SourceType.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();

                // Creates the adapter for the built playlist and restores the list position.
                refreshAdapter();
            }
        } else {
            // If there is no saved instance, update the playlistExpandable flag
            // from the current version of the array.
            if (savedInstanceState == null) {
                // The manager is busy, so the playlist arrives later by broadcast; the flag is
                // taken from the arrays only when no saved state restored it.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio446929_track_types,
                        R.array.Audio446929_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio446929_PlaylistManager.isExpanding(this)) {
                // Just show that we're expanding again.
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, layout);

        // Remember the display rotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // getRotation returns one of the Surface rotation constants.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Set up colors.
        applyThemeColors(-1);
    }

    /**
     * Tints the control-bar icons and texts. An argument of -1 reads the foreground color from the
     * toolbar theme; any other value is used as given. Because opaque white also equals -1 as an
     * int, passing it takes the theme path.
     */
    private void applyThemeColors(int themeColor) {
        if (themeColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                foregroundColor = ThemeUtils.getForegroundColor(ThemeUtils.obtainTheme(this, toolbarTheme));
            }
        } else {
            this.foregroundColor = themeColor;
        }

        // The accent starts as the foreground color and is replaced by the theme's secondary color
        // when a toolbar theme exists.
        accentColor = foregroundColor;

        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, toolbarTheme), foregroundColor);
        }

        // Playback buttons and texts take the foreground color; the shuffle and repeat indicators
        // start in the accent color, and the indicator update methods switch them to the
        // foreground color when a mode is active.
        ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(foregroundColor);
        }
        TextView timeCurrentView = findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(foregroundColor);
        }
        ImageView prevView = findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalView = findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(foregroundColor);
        }
    }

    private int toolbarColor;

    /**
     * A background of -1 means no toolbar color was supplied, and the control bar keeps its own
     * background.
     */
    @Override
    protected void onToolbarSwatchReady(int background, int foreground) {
        if (background != -1) {
            toolbarColor = background;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(foreground);
        // The swatch may come after the service connected: the indicators show the modes again.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Returns "audio_event"; the callers in this class ignore the result.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Reads the player type, binds both services once per start, registers the three local
     * receivers and refreshes the controls.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Detect current player type in settings.
        playerType = PodcastPreferences.getPlayerType(this);

        // Start binding to the service.
        if (!serviceBound && !bindingInProgress) {
            bindingInProgress = true;
            Intent serviceIntent = new Intent("com.mivorio.dev542547.app872069.audio.action.START",
                    null, this, AudioService.class);
            // Player type 0 is sent with the start action; the same value goes with play intents
            // elsewhere in this class.
            serviceIntent.putExtra("com.mivorio.dev542547.app872069.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register to receive updates from the audio service.
        if (serviceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev542547.app872069.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev542547.app872069.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev542547.app872069.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev542547.app872069.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev542547.app872069.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                broadcastManager.registerReceiver(serviceReceiver, intentFilter);
            }
        }

        // Register to receive updates from the ringtone service.
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev542547.app872069.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev542547.app872069.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Register to receive updates from the playlist manager.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev542547.app872069.Audio446929.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev542547.app872069.Audio446929.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev542547.app872069.Audio446929.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev542547.app872069.Audio446929.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev542547.app872069.Audio446929.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Usually runs before the service connects, so it shows the idle state until
        // onServiceConnected updates it.
        updateControls();
    }

    /**
     * Coming back to a stopped screen refreshes an expandable playlist: an expanded status expands
     * again, and a saved status reloads the file when it is at most one day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.reset();

            PlaylistStatus status = Audio446929_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Load an existing playlist if it is new enough.
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the list position and the playlist's state and current track whenever the screen
     * leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Save position.
        saveListState();

        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, layout);
    }

    /**
     * Saves the playlist, cancels the cache sync, unbinds both services, unregisters the receivers
     * and drops cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Skipped while the manager is saving or expanding, so a save is not started on top of one
        // already running or an expansion that saves when it finishes.
        if (playlistExpandable && !Audio446929_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Stop background thread.
        if (cacheTask != null) {
            // Cancelling lets doInBackground stop at its next per-row check and keeps
            // onPostExecute from touching the list.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Make sure we release the service connection, also one that has not connected yet or
        // was lost.
        if (serviceBound || bindingInProgress) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingInProgress = false;
        }
        // The cache connection is unbound only once it has connected, since cacheBound is set only
        // in its onServiceConnected.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Stop listening to the audio service.
        if (serviceReceiver != null) {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        // Stop listening for when the ringtone is finished setting.
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Stop listening to the playlist manager.
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared so setTrackTitle and updateControls look the views up again after the next
        // start.
        titleView = null;
        seekBar = null;
        // onServiceConnected starts the blinking again for a paused playlist.
        resetBlinking();

        // The next onCreate or onCreateOptionsMenu restarts the animation if an expansion is still
        // running.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // Cancels a track info fetch still in progress so its callback does not act on a destroyed
        // screen.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the screen is being recreated for a configuration change; onPause clears it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back; the info dialog's scroll position is saved only
     * while that dialog is showing.
     */
    @Override
    public void onSaveInstanceState(final Bundle state) {
        super.onSaveInstanceState(state);
        if (pendingItem != null) {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", startProgressPending);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        state.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it as
     * the JSON file. The manager starts from an empty playlist that already carries this screen's
     * id and modes. It answers with PLAYLIST_EXPANDED or an ERROR status, and both stop the
     * refresh animation started here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev542547.app872069.Audio446929.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio446929_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio446929/playlist_1";
        builder.sourceType = Playlist.SourceType.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        // The seed playlist is stored statically before the service starts, so the manager finds
        // it when it handles the expand action.
        Audio446929_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.mivorio.dev542547.app872069.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio446929_track_files);
        expandIntent.putExtra("com.mivorio.dev542547.app872069.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio446929_track_titles);
        expandIntent.putExtra("com.mivorio.dev542547.app872069.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio446929_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev542547.app872069.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio446929_track_types);

        String filenameToSave = "Audio446929_playlist.json";

        expandIntent.putExtra("com.mivorio.dev542547.app872069.PlaylistManager.extra.FILENAME", filenameToSave);
        // The manager saves after expanding, so the expanded-broadcast handler does not request
        // its own save.
        expandIntent.putExtra("com.mivorio.dev542547.app872069.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Background pass over the playlist that makes each row's cache entry agree with the files on
     * disk and with what the audio service is doing. It returns whether any entry changed, and the
     * list is redrawn only then.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio446929 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Boolean doInBackground(final Void... params) {
            // Compares the cache metadata with the files and the playback state.
            boolean cacheMetadataChanged = false;

            // Needs both the playlist and the cache service; without them nothing is checked and
            // false is returned.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean enableCaching = CacheSettings.isCachingEnabled();
                boolean queueDownloads = CacheSettings.isQueueingEnabled();

                if (activity.audioService != null) {
                    // current is true only when the service plays this playlist; otherwise
                    // AudioItem.empty() stands for the service's item so no row counts as the
                    // current track.
                    boolean current = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = current
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    for (int i = 0; i < count; i++) {
                        // Checked before each row so a cancel from onStop ends the pass early with
                        // the changes made so far.
                        if (isCancelled()) {
                            return cacheMetadataChanged;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentItem);
                            // Rows without a cache entry are skipped here. A row flagged cached
                            // whose file is missing loses the flag; a row marked DOWNLOADED is
                            // flagged cached when its file exists, or reset to NONE when it does
                            // not. Example: with caching disabled, metaFound is false, so a cached
                            // row loses its flag even if its file exists.
                            if (activity.cacheService.isItemPresent(key)) {
                                CacheItem ci = activity.cacheService.getCacheItem(key);
                                if (ci.cached) {
                                    boolean metaFound = enableCaching && activity.cacheService != null && ci.fileName != null && ci.fileName.length() > 0;
                                    boolean found = metaFound
                                            && new File(activity.cacheService.getFilePath(ci.fileName)).exists();
                                    if (!found) {
                                        // The file is missing, so it is no longer cached.
                                        activity.cacheService.setItemFlag(key, false);
                                        cacheMetadataChanged = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean metaFound = enableCaching && activity.cacheService != null && ci.fileName != null && ci.fileName.length() > 0;
                                    boolean found = metaFound
                                            && new File(activity.cacheService.getFilePath(ci.fileName)).exists();
                                    if (found) {
                                        activity.cacheService.setItemFlag(key, true);
                                    } else {
                                        activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    cacheMetadataChanged = true;
                                }

                                CacheItem.CacheState cacheState = ci.state;
                                // With queueing enabled, a queued row is sent for download when it
                                // is cacheable and not a live stream.
                                if (queueDownloads && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A row marked playing or streaming that is not the service's
                                    // current track of this playlist is set to STOPPED.
                                    if (!current || !isCurrentTrack) {
                                        // Not actually playing or streaming, so mark it stopped.
                                        activity.cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                        cacheMetadataChanged = true;
                                    }
                                }
                            }

                            // Fix up play state for currently playing item.
                            if (current && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
                                    }
                                    cacheMetadataChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                                    cacheMetadataChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // No audio service.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            return cacheMetadataChanged;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.cacheService.isItemPresent(key)) {
                                CacheItem ci = activity.cacheService.getCacheItem(key);
                                if (ci.cached) {
                                    boolean metaFound = enableCaching && activity.cacheService != null && ci.fileName != null && ci.fileName.length() > 0;
                                    boolean found = metaFound
                                            && new File(activity.cacheService.getFilePath(ci.fileName)).exists();
                                    if (!found) {
                                        // The file is missing, so it is no longer cached.
                                        activity.cacheService.setItemFlag(key, false);
                                        cacheMetadataChanged = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean metaFound = enableCaching && activity.cacheService != null && ci.fileName != null && ci.fileName.length() > 0;
                                    boolean found = metaFound
                                            && new File(activity.cacheService.getFilePath(ci.fileName)).exists();
                                    if (found) {
                                        activity.cacheService.setItemFlag(key, true);
                                    } else {
                                        activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    cacheMetadataChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }

            return cacheMetadataChanged;
        }

        /**
         * Runs on the main thread; the list is redrawn only when the pass changed something and
         * the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(final Boolean cacheMetaDataChanged) {
            if (isCancelled()) {
                return;
            }

            // Refresh adapter if cache state changed.
            if (cacheMetaDataChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use, or points the existing one at the current playlist, then
     * restores the scroll position. When the service is known it also handles auto-play.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        // This class is passed as click listener, context-menu listener and cache provider for the
        // rows.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist,
                    R.layout.audio_list_row_audio446929));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore list position.
        restoreListPosition();

        // Without the service, autoPlayTrack is kept so onServiceConnected can play it later.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingPlaylist =
                        playlist.matches(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on another
                // playlist. Example: the service is paused on this playlist, so nothing starts,
                // but autoPlayTrack is still reset to -1.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingPlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playingPlaylist =
                        playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingPlaylist)) {
                    playTrack(0);
                }
            } else {
                // Neither request is pending, so the method ends without touching autoPlayPending.
                return;
            }

            autoPlayPending = false;
        }
    }

    @Override
    public final void onItemClick(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Makes the row the playlist's current track and tells the service to play it by index.
     * Nothing is sent when the adapter has no item at that position or the service is not
     * connected. recyclerView must already exist.
     */
    private void playTrack(final int position) {
        // Set track number, play service track, and display track title.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem =
                (adapter != null ? (AudioItem) adapter.getItem(position) : null);

        if (audioItem != null && audioService != null) {
            // The service is given this playlist before the play intent, so the TRACK_INDEX it
            // receives refers to these rows.
            audioService.setPlaylist(playlist);
            audioService.startMode = 0;
            audioService.setTrackChanging(false);

            // Send an intent to start playback.
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.dev542547.app872069.extra.TRACK_INDEX", position);
            // Starting the service, not just binding it, keeps playback running after this screen
            // unbinds in onStop.
            startService(intent);
            // Cleared so the next setTrackTitle looks the title view up again.
            titleView = null;

            if (!serviceBound) {
                // When not yet bound, the same play intent is used to bind, so broadcasts and
                // controls follow once it connects.
                bindingInProgress = true;

                // Bind to the service to receive its events.
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Modes live in their own preferences file, so they are shared by every screen that opens it.
     */
    private static final String PREFERENCES = "com.mivorio.dev542547.app872069.AudioActivity";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    private SharedPreferences getModePreferences() {
        return getSharedPreferences(
                PREFERENCES,
                Context.MODE_PRIVATE);
    }

    /**
     * Applies the repeat mode to the service and the playlist, redraws the indicator, stores it
     * with a synchronous commit and shows the optional message.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Update the indicator to display the current repeat mode.
        updateRepeatIndicator(mode);

        // Save as default preference.
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(REPEAT_MODE_KEY, mode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the shuffle mode to this playlist and to the service's playlist, reshuffling each
     * when SHUFFLE is chosen, then redraws the indicator, stores the mode and shows the optional
     * message.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Set in the service playlist.
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's list is reshuffled only when this screen has no playlist or the two
            // orders differ, so a list already in the same order as this screen's is not shuffled
            // a second time.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update the indicator to display the current shuffle mode.
        updateShuffleIndicator(mode);

        // Save as default preference.
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(PLAYLIST_MODE_KEY, mode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The stored preference comes first; it is null only when no preferences object is returned,
     * and then the playlist, the service and OFF are tried in that order. Example: on a fresh
     * install the preference read yields OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup order as getRepeatMode, ending at SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            // A missing key reads as OFF; a stored name that is not a RepeatMode constant makes
            // valueOf throw.
            String value = prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(value);
        }
        return mode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            // A missing key reads as SEQUENTIAL.
            String value = prefs.getString(
                    PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(value);
        }
        return mode;
    }

    /**
     * Reads the index stored by saveListState from this activity's own preferences; 0 when nothing
     * was stored.
     */
    private void restoreListPosition() {
        SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
        if (state != null) {
            int listIndex = state.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, and, when a playlist exists, its playback state name and
     * current index, in this activity's preferences.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully visible,
            // for example an empty list or a row taller than the screen. That case is stored as 0.
            if (itemIndex == RecyclerView.NO_POSITION) {
                itemIndex = 0;
            }
            SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
            if (state != null) {
                SharedPreferences.Editor editor = state.edit();
                if (editor != null) {
                    editor.putInt("listIndex", itemIndex);

                    // Playlist state.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Builds the options menu: the share action is kept in the toolbar when allowed, and the
     * refresh action only when the playlist is expandable.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuAllowed) {
            // Set up toolbar share button.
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

        if (needRefreshAction) {
            // Refresh playlist action.
            refreshMenuItem = menu.findItem(R.id.refresh);
            // An expansion that began before the menu existed starts its animation now that the
            // refresh item is available.
            if (startProgressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries matching the current shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Set check mark for current shuffle mode.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // SEQUENTIAL checks the off entry; any other mode checks the on entry.
                int newModeId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                MenuItem item = shuffleSubMenu.findItem(newModeId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Set check mark for current repeat mode.
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Starts at the off entry so an unmatched mode still checks a valid item.
                int newModeId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        newModeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        newModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        newModeId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem item = repeatSubMenu.findItem(newModeId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the toolbar and menu actions; anything not marked handled falls through to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                handled = true;
                // Save the list position and reload the entire playlist.
                saveListState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_off:
                // Repeat choices are applied only when a playlist exists; otherwise they fall
                // through to the superclass.
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        null);
                break;
            case R.id.share:
                // Share this.
                handled = true;

                // Share text order: the service's now-playing title, if prepared and not the
                // no-track text, plus the item uri for web links; otherwise the playlist's current
                // item; and when still empty, the app name. Example: a prepared web-link track
                // titled "Song" gives the listening-to text for "Song" followed by a space and its
                // uri.
                String shareText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String titleText = audioService.getNowPlayingText();
                    if (titleText != null && titleText.length() > 0 && !titleText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, titleText);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isWebLink()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildShareText(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    String appName = AppInfo.getAppName(this, appNameId);
                    shareText = getString(R.string.listening_to, appName);
                }

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sharingIntent);
                break;
            case R.id.stop:
                // Stop playing this.
                handled = true;
                // Stop is sent only when the service is connected.
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            default:
                break;
        }

        if (handled) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Null until the cache service connects; the adapter asks through this method when it draws
     * rows.
     */
    @Override
    public AudioCacheService getCacheService() {
        return cacheService;
    }

    /**
     * The test used throughout before acting on service state: the service is connected, a
     * playlist exists and the service's playlist matches it.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * The item id of each entry carries the row position and the group id carries the action,
     * which onContextItemSelected decodes. Group 6 is track info, 1 ringtone (only on
     * phone-capable devices), 2 notification sound, 3 alarm sound and 4 share.
     */
    @Override
    public final void buildContextMenu(final ContextMenu menu, final int position) {
        // A missing playlist or an out-of-range position leaves the menu empty.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneAllowed && hasPhoneService()) {
            menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Decodes the group as the action and the item id as the row position. Groups 1 to 3 need the
     * write-settings permission first and then storage; other groups act at once. Unknown groups
     * and an id of -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        String message;
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneAllowed) {
                    // Without write-settings access the user is first sent to the system screen;
                    // onActivityResult continues to the storage step.
                    if (canWriteSettings()) {
                        requestStoragePermission(1, position);
                    } else {
                        requestSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, position);
                    } else {
                        requestSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, position);
                    } else {
                        requestSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                if (shareAllowed) {
                    String shareText;
                    Intent sharingIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            shareText = buildShareText(audioItem);
                            // buildShareText wraps the text in the listening-to string; the app
                            // name is used only when the result is empty.
                            if (shareText.length() == 0) {
                                String appName = AppInfo.getAppName(this, appNameId);
                                shareText = getString(R.string.listening_to, appName);
                            }

                            sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            message = getString(R.string.error_could_not_get_selected_item);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        message = getString(R.string.error_no_playlist);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    if (sharingIntent != null) {
                        startActivity(sharingIntent);
                    }
                }
                break;

            case 6:
                // Show track info about this track.
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        // pendingItem must be set before showDialog(3), because onPrepareDialog
                        // for the progress dialog starts the fetch for it.
                        pendingItem = trackItem;
                        showDialog(3);
                    }
                }

                break;
            case 11: {
                // Start playing and caching this file.
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    // Only cacheable, non-live items can be downloaded and played from the cache.
                    if (trackItem != null && trackItem.isCacheable() && !trackItem.trackType.isLiveStream()) {
                        // The play PendingIntent and the playlist-load PendingIntent get separate
                        // request codes from the generator, so the two stay distinct.
                        int requestCode = RequestCodeGenerator.next();

                        Playlist currentPlaylist = playlist;
                        String itemTitle = trackItem.title;

                        Intent playIntent = new Intent("com.mivorio.dev542547.app872069.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev542547.app872069.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev542547.app872069.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev542547.app872069.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev542547.app872069.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio446929_PlaylistManager.getActionPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev542547.app872069.extra.TITLE", itemTitle);
                        }

                        // The play intent carries a PendingIntent that loads this playlist file,
                        // alongside the playlist id and manager prefix.
                        Intent loadIntent =
                                Audio446929_PlaylistManager.createLoadIntent(this,
                                        "Audio446929_playlist.json");
                        PendingIntent playlistIntent =
                                PendingIntent.getService(this, RequestCodeGenerator.next(),
                                        loadIntent, 0);
                        playIntent.putExtra("com.mivorio.dev542547.app872069.extra.PLAYLIST_LOAD_INTENT", playlistIntent);

                        // The auto-play intent is handed to the cache service, directly when bound
                        // or through a DOWNLOAD intent with AUTOPLAY set when not.
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlayIntent != null) {
                            if (cacheService != null) {
                                cacheService.enqueueDownload(trackItem.uri, false, true, autoPlayIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev542547.app872069.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                // Start download.
                                cacheIntent.putExtra("com.mivorio.dev542547.app872069.extra.FROM_URI", trackItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev542547.app872069.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev542547.app872069.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(cacheIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                // Start caching this file in the background.
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null && trackItem.isCacheable() && !trackItem.trackType.isLiveStream()) {
                        // A bound cache service is called directly; otherwise a DOWNLOAD intent
                        // with AUTOPLAY false starts it.
                        if (cacheService != null) {
                            cacheService.downloadFile(trackItem.uri);
                        } else {
                            Intent intent =
                                    new Intent("com.mivorio.dev542547.app872069.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev542547.app872069.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.mivorio.dev542547.app872069.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Stop caching this file.
                if (playlist != null && cacheService != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        cacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            }
            // Plays the row directly through the audio service, the same as a row click.
            case 14: {
                // Start playing a file without caching it.
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 15: {
                // Start playing a file without caching it.
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                // Send the pause action for the current track.
                boolean isCurrentTrack =
                        (audioService != null
                                && playlist != null
                                && (playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrent(position)));
                if (isCurrentTrack) {
                    audioService.startMode = 0;
                    audioService.setTrackChanging(false);

                    Intent pauseIntent =
                            new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }
            // Stop applies only to the current track of this playlist in the service.
            case 17: {
                // Stop currently playing file.
                if (audioService != null) {
                    boolean isCurrentTrack =
                            (audioService != null
                                    && playlist != null
                                    && (playlist.matches(audioService.getPlaylist())
                                    && playlist.isCurrent(position)));
                    if (isCurrentTrack) {
                        audioService.startMode = 0;
                        audioService.setTrackChanging(false);

                        Intent stopIntent =
                                new Intent(audioService.getStopAction(),
                                        null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            }
            // For the current track the service seeks to 0 and the cached progress is zeroed; for
            // any other row only the cached progress is zeroed, which needs the cache service. The
            // rows are redrawn when progress was reset.
            case 18: {
                // Rewind the current track and reset the cache entry.
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack =
                            (playlist.matches(audioService.getPlaylist())
                                    && playlist.isCurrent(position));
                    boolean progressReset = false;
                    if (isCurrentTrack) {
                        audioService.startMode = 0;
                        audioService.setTrackChanging(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemKey(position), 0);
                        }
                        progressReset = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemKey(position), 0);
                            progressReset = true;
                        }
                    }

                    if (progressReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            // Notify data set changed to get new playing image.
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                // Clear cached items for this file.
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(trackItem.uri);
                        } else {
                            Intent intent =
                                    new Intent(
                                            "com.mivorio.dev542547.app872069.AudioCache.action.DELETE",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev542547.app872069.extra.FROM_URI", trackItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Remembers the sound type and track, then asks for storage permission, with an explanation
     * dialog first when Android advises one. The type doubles as the request code, so
     * onRequestPermissionsResult maps 1, 2 and 3 to ringtone, notification and alarm. When
     * permission is already granted the sound is set at once and the pending state is cleared.
     */
    private void requestStoragePermission(int type, int trackIndex) {
        permissionRequestCode = type;
        pendingTrackIndex = trackIndex;

        int permissionCheck =
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // permissionRequestCode still holds the type here, because
                                        // only a negative choice or cancel clears it.
                                        ActivityCompat.requestPermissions(Audio446929.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Perform the action if the user already allows storage permission.
            switch (type) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; cancelling
     * the dialog goes to the cancel listener.
     */
    private void showPermissionRationale(final String message,
                                         final DialogInterface.OnClickListener onClickListener,
                                         final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * Codes 1 to 3 set the pending track as the matching sound when granted; grantResults is empty
     * if the request was interrupted. The pending state is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is granted, perform the action.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If request is granted, perform the action.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If request is granted, perform the action.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Explains why write-settings access is needed, then opens the system screen for this package
     * with request code 50, which onActivityResult handles.
     */
    private void requestSettingsPermission(final int type, final int trackIndex) {
        permissionRequestCode = type;
        pendingTrackIndex = trackIndex;

        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Let the user allow modifying system settings.
                                Intent permissionIntent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                permissionIntent.setData(
                                        Uri.parse("package:com.mivorio.dev542547.app872069"));
                                startActivityForResult(permissionIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Before API 23 the permission is granted at install time, so it is always available.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            return Settings.System.canWrite(this);
        }
    }

    /**
     * Builds the info dialog's texts from the item and any stream info, then closes the progress
     * dialog and shows the info dialog. The work is posted to handler so the dialog changes run on
     * the handler's thread, whichever thread the task callback uses.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String nl = System.getProperty("line.separator");

                    // Without stream info the title is the item's own and the stream section stays
                    // empty. Example with info: item "Song" and stream title "Live" give "Song",
                    // two line separators, then "Live".
                    if (streamInfo == null || streamInfo == StreamInfo.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        if (streamInfo.getTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + nl + nl + streamInfo.getTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // Status 0 reads as offline and any other value as online, followed by
                        // listener counts and bitrate, one per line.
                        trackInfoShoutcast = getString((streamInfo.status == 0
                                ? R.string.metadata_status_offline : R.string.metadata_status_online)) + nl +
                                getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.listenerSlots) + nl +
                                getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + nl +
                                getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + nl +
                                getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    }
                    // Artist, album and year are cleared, so onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // A new info dialog starts at the top.
                    trackInfoScrollY = 0;

                    // Show the dialog.
                    showingTrackInfo = true;
                    showDialog(2);

                    isStatusChanged(audioItem.uri);
                }
            });
        }
    }

    /**
     * True when the uri is non-null and differs from lastBadHtml. Example: with lastBadHtml null,
     * any non-null uri gives true.
     */
    private boolean isStatusChanged(final String uri) {
        return (uri != null && !uri.equals(lastBadHtml));
    }

    /**
     * True while the info dialog is shown; cleared by OK or cancel and saved across recreation.
     */
    boolean showingTrackInfo;

    /**
     * Managed dialogs: id 2 is track info and id 3 the indeterminate progress dialog. Each is
     * created once and prepared on every showDialog call; removeDialog discards it so the next
     * show creates it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                // Track info dialog.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case 3: {
                // Progress dialog shown while the track info is retrieved.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running fetch and discards the dialog,
                // so the next request creates a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }


        return dialog;
    }

    /**
     * For id 2, fills the info view from the stored texts and hides each optional section when its
     * text is empty. For id 3, starts the fetch that will end in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                // Show title.
                TextView tv = trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // An empty or missing title shows the no-title text instead of an empty line.
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        tv.setText(getString(R.string.track_has_no_title));
                    } else {
                        tv.setText(trackInfoTitle);
                    }
                }

                // Show track artist.
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                tv = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                // Show track album.
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                tv = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                // Show track year.
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                tv = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                // Show track Shoutcast metadata.
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                // Show track description.
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                tv = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // Scroll to original position after binding data.
                        final ScrollView sv = trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            sv.post(new Runnable() {
                                @Override
                                public void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Live streams fetch stream info unless isStatusChanged is false; other items read
            // metadata from the bundled asset or from their uri. Each task callback ends in
            // showTrackInfo.
            if (pendingItem != null) {
                final AudioItem item = pendingItem;

                if (item.trackType.isLiveStream()) {
                    if (isStatusChanged(item.uri)) {
                        pendingItem = item;

                        OnStreamInfoReceivedListener infoListener =
                                new OnStreamInfoReceivedListener() {
                                    @Override
                                    public void onStreamInfoReceived(StreamInfo info) {
                                        showTrackInfo(item, info);
                                    }
                                };
                        // The task is stored in pendingTask so cancelling the progress dialog or
                        // destroying the screen can stop it.
                        StreamInfoTask streamTask = new StreamInfoTask(infoListener);
                        pendingTask = streamTask;
                        streamTask.execute(item.uri);
                    } else {
                        // Status unchanged - display it as is.
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    pendingItem = item;

                    AsyncTaskCompleteListener<Map<String, String>> listener =
                            new AsyncTaskCompleteListener<Map<String, String>>() {
                                @Override
                                public void onTaskComplete(Map<String, String> result) {
                                    showTrackInfo(item, StreamInfo.empty());
                                }
                            };

                    // Read the metadata of an audio asset bundled with the app.
                    if (item.isAsset()) {
                        // Asset paths are relative to the playlist's folder. For example, folder
                        // "audio" with uri "a.mp3" opens "audio/a.mp3". A dialog restored before
                        // the playlist has loaded has no folder. If the asset cannot be opened, the
                        // dialog falls back to the playlist's own title and description.
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        pendingTask = assetTask;
                        try {
                            String path = item.uri;

                            // If this is in a subfolder, prepend the folder name.
                            String subDir = playlist != null ? playlist.folder : null;
                            if (subDir != null && !"".equals(subDir)) {
                                path = subDir + "/" + path;
                            }

                            AssetFileDescriptor fd = getAssets().openFd(path);
                            assetTask.execute(fd);
                        } catch (IOException e) {
                            // When the asset cannot be opened, the info comes from the playlist's
                            // title and description instead.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;

                            // Display information provided by the playlist.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);

                                        trackInfoTitle = item.title;
                                        trackInfoDescription = item.description;
                                        trackInfoShoutcast = "";

                                        trackInfoScrollY = 0;

                                        // Show the dialog.
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        // Items that are not assets have their metadata read through their uri.
                        ItemInfoTask webTask = new ItemInfoTask(listener);
                        pendingTask = webTask;
                        webTask.execute(item.uri);
                    }
                }
            } else {
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Request 50 returns from the write-settings screen: if access is now granted and a sound
     * request is pending, it continues to the storage permission step; otherwise the pending
     * request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A device with no telephony manager counts as phone-capable; only an explicit PHONE_TYPE_NONE
     * rules the ringtone out.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks that external storage is mounted and the track is valid, refuses live streams and, on
     * non-phone devices, the ringtone type, then asks SetRingtoneService to apply the track. Each
     * refusal is shown as a long toast.
     */
    private void setAsRingtone(final int trackIndex, final int type) {
        if (isExternalStorageMounted()) {
            String message;

            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    // Don't allow live streams to be set.
                    if (item.trackType.isLiveStream()) {
                        message = getString(R.string.unable_to_set_live_stream, getTypeLabel(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Don't allow ringtone to be set when on a non-phone device.
                    if (!hasPhoneService()) {
                        if (type == RingtoneManager.TYPE_RINGTONE) {
                            message = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }

                    // Have the service set this track as the sound of the given type.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    // The playlist folder is sent with the item, so the service can locate an
                    // asset that lives in a subfolder.
                    intent.putExtra("com.mivorio.dev542547.app872069.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev542547.app872069.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev542547.app872069.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    message = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else {
                message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeLabel = getTypeLabel(type);
            String message =
                    getString(R.string.unable_to_set_no_external_storage, typeLabel);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used in this class are accepted; any other value
     * throws.
     */
    private String getTypeLabel(final int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds the text to share: the title, then album, artist and year in brackets for those
     * present, then the uri for web links, all wrapped in the listening-to string. Example: title
     * "Song", album "A", year "1999" and no artist give "Song (A, 1999)".
     */
    private String buildShareText(final AudioItem audioItem) {
        String info = "";
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    trackTitle += " (";
                    if (hasAlbum) {
                        trackTitle += album;
                        if (hasArtist) {
                            trackTitle += ", " + artist;
                            if (hasYear) {
                                trackTitle += ", " + year;
                            }
                        } else if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackTitle += artist;
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        trackTitle += year;
                    }

                    trackTitle += ")";
                }

                info = trackTitle;
                if (audioItem.isWebLink()) {
                    if (info.length() > 0) {
                        info += " ";
                    }
                    info += audioItem.uri;
                }
            } else {
                // An item without a title is described by its uri alone.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    info = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, info);
    }

    /**
     * Handles the control-bar buttons: play, pause and stop go to the service, previous and next
     * go to the service or move the local playlist, and the indicators toggle shuffle or cycle
     * repeat.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service is given this playlist so the index in the intent refers to
                    // these rows.
                    audioService.setPlaylist(playlist);
                    audioService.startMode = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev542547.app872069.extra.TRACK_INDEX",
                            (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.mivorio.dev542547.app872069.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Send pause intent.
                if (audioService != null) {
                    Intent pauseIntent =
                            new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                // Send stop intent.
                if (audioService != null) {
                    Intent stopIntent =
                            new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When the service plays another playlist or none, previous and next only move
                // this playlist's current track and redraw the rows.
                if (isPlayingPlaylist()) {
                    Intent prevIntent =
                            new Intent(audioService.getPreviousAction(), null,
                                    this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    // Move to the previous track.
                    playlist.previous();

                    // Notify data set changed to get new playing image.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String message = getString(R.string.error_no_playlist);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent nextIntent =
                            new Intent(audioService.getNextAction(), null,
                                    this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    // Move to the next track.
                    playlist.next(Playlist.AdvanceType.MANUAL);

                    // Notify data set changed to get new playing image.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String message = getString(R.string.error_no_playlist);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
                // state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // step.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise it records
     * startProgressPending, which onCreateOptionsMenu acts on and the saved state carries across
     * recreation.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    /**
     * The pending flag is cleared even when there is no menu item, so a later menu build does not
     * start an animation for a finished expansion.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    /**
     * Looks up the seek bar again and shows either the idle state, when the service is not playing
     * this playlist, or the live duration, position, title and buttons. It also starts the
     * progress ticker while playing and installs a seek listener.
     */
    private void updateControls() {
        // Set up seek bar.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingPlaylist()) {
                // Not playing this playlist - reset the seek bar and disable it.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayButtonsVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");

                // Set title text to indicate no track.
                setTrackTitle(getString(R.string.no_track));
                resetBlinking();


                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    // Notify data set changed to get new playing image.
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            // Reached only when the service is connected and playing this playlist, so
            // audioService is non-null below.
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                // Set the max value.
                int duration = audioService.getDuration();
                // The bar's maximum is the service's duration, so progress values and seek targets
                // use the service's position units.
                seekBar.setMax(duration);

                // The title is replaced only when no title view is cached or the status is empty
                // or shows no-track, so error text and restored titles survive repeated updates.
                if (titleView == null
                        || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // Show current position by setting the progress.
                int newProgress = audioService.getCurrentPosition();
                // A position of -1 is shown as the start of the track.
                if (newProgress != -1) {
                    seekBar.setProgress(newProgress);
                    setCurrentTime(TimeFormatter.format(newProgress));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int maxProgress = audioService.getDuration();
                if (maxProgress != -1) {
                    setTotalTime(TimeFormatter.format(maxProgress));
                } else {
                    setTotalTime("0:00");
                }

                if (audioService.isPlaying()) {
                    // Update once per second.
                    seekBar.postDelayed(progressTicker, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(final SeekBar seekBar1, final int progress, final boolean fromTouch) {
                    // Only user drags seek the service, and only when it plays this playlist;
                    // programmatic progress changes are ignored.
                    if (fromTouch && audioService != null) {
                        if (isPlayingPlaylist()) {
                            // Seek to position on the audio service if it is playing this playlist.
                            audioService.seekTo(progress);
                        }
                        // Update displayed timer.
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(final SeekBar seekBar1) {
                }

                @Override
                public void onStopTrackingTouch(final SeekBar seekBar1) {
                }
            });

            setPlayButtonsVisible(audioService.isPlaying());
        }
    }

    /**
     * The argument is passed as MAX_AGE_MILLISECS. onCreate and onRestart pass one day, or 0
     * while track info is involved.
     */
    private void loadPlaylist(final long maxAgeIfNotDownloadAttempt) {
        // Load the json playlist via a service in the background.
        Intent loadIntent = new Intent("com.mivorio.dev542547.app872069.Audio446929.PlaylistManager.action.LOAD", null,
                this, Audio446929_PlaylistManager.class);
        // The manager reads this file and answers with PLAYLIST_LOADED, or with
        // PLAYLIST_NOT_LOADED, which makes the receiver expand the playlist.
        String filenameToLoad = "Audio446929_playlist.json";
        loadIntent.putExtra("com.mivorio.dev542547.app872069.PlaylistManager.extra.FILENAME", filenameToLoad);

        loadIntent.putExtra("com.mivorio.dev542547.app872069.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeIfNotDownloadAttempt);

        startService(loadIntent);
    }

    /**
     * Hands the current playlist to the manager and asks it to write the JSON file; the manager
     * answers with PLAYLIST_SAVED or an ERROR status.
     */
    private void savePlaylist() {
        // Save the json playlist via a service in the background.
        Intent saveIntent = new Intent("com.mivorio.dev542547.app872069.Audio446929.PlaylistManager.action.SAVE", null,
                this, Audio446929_PlaylistManager.class);
        String filenameToSave = "Audio446929_playlist.json";
        saveIntent.putExtra("com.mivorio.dev542547.app872069.PlaylistManager.extra.FILENAME", filenameToSave);

        // Set before the service starts, so the manager finds the playlist when it handles SAVE.
        Audio446929_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * Shows the pause button only when playing is requested and the service plays this playlist;
     * otherwise the play button. Example: true while another playlist plays still shows play.
     */
    private void setPlayButtonsVisible(final boolean playing) {
        boolean isPlaying = (playing && isPlayingPlaylist());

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
     * SHUFFLE tints the current icon with the foreground color; SEQUENTIAL and any other value set
     * the shuffle icon in the accent color.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        ImageButton view = findViewById(R.id.indicator_shuffle);
        if (view != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    view.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    view.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both in the foreground
     * color; OFF and anything else show the repeat icon in the accent color.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Empty or null messages show nothing; otherwise the single reused toast gets the new text.
     */
    private void showToast(final String message) {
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

    private void setTotalTime(final String text) {
        // The view is looked up lazily and cached; setTotalTime does nothing when the layout has
        // no such view.
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(final String text) {
        // Cached lazily; resetBlinking and the blinker use it only once it has been found.
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * The last title text set on the control bar; saved across recreation and compared with the
     * no-track text to decide whether to replace it.
     */
    private String statusText;

    private void setTrackTitle(final String text) {
        // Recorded before the view lookup, so the text is kept and saved even when the title view
        // is missing.
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Does nothing until the current time view has been looked up; after stopping the flashing it
     * leaves the view visible.
     */
    private void resetBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
}
