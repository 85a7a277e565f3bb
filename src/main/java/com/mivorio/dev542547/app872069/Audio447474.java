/*
 * Shows one playlist in a RecyclerView above shared playback controls and drives a bound
 * AudioService through start intents, while a bound AudioCacheService and a background
 * CacheSyncTask keep each row's cache state current. The playlist is built straight from resource
 * arrays or, when expandable, loaded, expanded and saved by Audio447474_PlaylistManager, whose
 * results come back as local broadcasts. onStart binds both services and registers the three
 * receivers; onStop saves, cancels, unbinds and unregisters, so broadcast-driven updates happen
 * between the two. Row context menus open track info, share, set sounds after permission steps and
 * manage the cache; shuffle and repeat modes persist in preferences.
 */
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
import android.support.v4.view.MenuItemCompat;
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
import java.util.Map;

/**
 * The adapter calls back into this activity for row clicks, row context menus and the cache
 * service, so refreshList passes the same instance three times when it creates the adapter.
 */
public class Audio447474 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener, PlaylistAdapter.CacheServiceProvider {
    private static boolean firstLaunch = true;
    /**
     * Static, so one helper is shared by every instance of this screen; isParentReachable asks it
     * about the "material" parent.
     */
    private static MivorioActivity.NavigationHelper parentHelper = new MivorioActivity.NavigationHelper();
    private LocalBroadcastManager broadcastManager;
    /**
     * Background colour of the controls, set only from a toolbar swatch whose normal colour is not
     * -1.
     */
    private int controlsColor;
    /**
     * Last text given to setTrackTitle. It is saved with the instance state and compared against
     * the no_track string to decide whether the title may be replaced or cleared.
     */
    private String statusText;
    /**
     * serviceBound is true from onServiceConnected until onStop or a disconnect. bindingInProgress
     * is set when a bind is requested and cleared only in onStop, so onStart and onStop both treat
     * a requested but unconnected bind as live.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;
    /**
     * Taken from the binder. It stays set after onServiceDisconnected and is cleared only in
     * onDestroy, so its uses check it for null rather than relying on serviceBound.
     */
    private AudioService audioService;
    /**
     * The receivers are created and registered in onStart and set back to null in onStop; the null
     * check in onStart keeps each one from being registered twice.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * cacheBound follows the cache connection and decides whether onStart binds and onStop
     * unbinds; cacheService itself is never cleared once set.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;

    @Override
    public AudioCacheService getCacheService() {
        return cacheService;
    }
    private BlinkTask cacheListener;
    private Audio447474.CacheSyncTask syncTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog. onSaveInstanceState writes it, onCreate restores it
     * and onPrepareDialog applies it after the description is set; showTrackInfo resets it to 0
     * for each new item.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the track info dialog; they are saved and restored with the instance state so
     * a recreated screen can refill the same dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched. Non-null means a fetch or the progress dialog is
     * pending, which also makes onCreate treat the screen as restoring track info.
     */
    AudioItem pendingItem;
    /**
     * The running metadata fetch, kept so the progress dialog and onDestroy can cancel it.
     */
    InfoTask metadataTask;
    /**
     * isNewStatus compares a live stream's uri with this value; a match skips the network fetch
     * and shows the dialog without stream details.
     */
    volatile String lastHtml;
    /**
     * True when the track resources need the playlist manager to load or expand them; only then is
     * the playlist saved in onStop or reloaded in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both a service and a playlist exist; onCreate sets it to
     * false, and the connection and refreshList clear it once used.
     */
    private boolean autoStartPending;
    /**
     * Set while state is being carried to the next instance across a configuration change and
     * cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, or null while the menu does not exist or has no refresh item;
     * enableRefresh and disableRefresh act on it only when it is set.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when progress must be shown before the menu exists; onCreateOptionsMenu calls
     * enableRefresh again once the refresh item is found.
     */
    private boolean startProgressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
     * playlists and restored from the instance state.
     */
    private boolean refreshPending;
    /**
     * True while the track info dialog is open; its OK button and cancelling it both clear it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means the app name resource has not been looked up yet; onCreate fills it once per
     * instance.
     */
    int appNameId = -1;
    /**
     * Sound type waiting for permissions (1 ringtone, 2 notification, 3 alarm) and the row it
     * applies to. Both are -1 when nothing is waiting and are reset after each outcome.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences in every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    private Toast toast = null;
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * These flags decide which entries buildContextMenu adds and which actions
     * onContextItemSelected carries out; shareInMenu decides whether the toolbar keeps its share
     * item.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareInMenu = true;
    /**
     * The visibility the blink runnable applies on its next run; it flips on every run.
     */
    private boolean timeVisible = false;
    /**
     * Created while the activity is constructed, so posted runnables run on that thread's looper;
     * showTrackInfo uses it to change dialogs from listener callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation at creation, or -1 when no display was returned.
     */
    private int rotation = -1;
    /**
     * Track index from the AutoPlayTrack extra, or -1; it is played and reset once a service and a
     * playlist are both present.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to the playback service; on connect it adopts or supplies the playlist and then
     * performs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service comes from the binder's serviceRef, so it can be null; the checks below
            // then skip the playlist work, although serviceBound is still set.
            Audio447474.this.audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
            Audio447474.this.serviceBound = true;
            // The controls are refreshed before the playlist is paired, so they first reflect
            // whatever the service is already playing.
            Audio447474.this.refreshPlayerUi();
            // A paused own playlist restarts the blinking time that onStop stopped.
            if (Audio447474.this.audioService != null && Audio447474.this.isPlayingOwnPlaylist()
                    && Audio447474.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused
                    && Audio447474.this.blinkController != null) {
                Audio447474.this.blinkController.start();
            }
            if (Audio447474.this.playlist != null && Audio447474.this.audioService != null) {
                Playlist servicePlaylist = Audio447474.this.audioService.getPlaylist();
                // Three outcomes: the service holds a non-empty list that matches ours, and its
                // object replaces ours so both share current index and state; it holds a non-empty
                // list that does not match, and nothing changes so that list keeps playing; or it
                // holds nothing, and ours is handed to it.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio447474.this.playlist.matches(servicePlaylist)) {
                        Audio447474.this.playlist = servicePlaylist;
                        // startMode is set to 0 and track changing cleared each time a playlist is
                        // paired with the service, as playTrack and the context actions also do.
                        Audio447474.this.audioService.startMode = 0;
                        Audio447474.this.audioService.setTrackChanging(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio447474.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio447474.this.audioService.setPlaylist(Audio447474.this.playlist);
                    Audio447474.this.audioService.startMode = 0;
                    Audio447474.this.audioService.setTrackChanging(false);
                }
                // An explicit AutoPlayTrack index wins over autoStartPending, and either request
                // is consumed here. Example: AutoPlayTrack 4 plays index 4 and resets both fields,
                // so refreshList will not play it again.
                if (Audio447474.this.autoPlayTrack >= 0) {
                    Audio447474.this.playTrack(Audio447474.this.autoPlayTrack);
                    Audio447474.this.autoPlayTrack = -1;
                    Audio447474.this.autoStartPending = false;
                } else if (Audio447474.this.autoStartPending) {
                    Audio447474.this.playTrack(0);
                    Audio447474.this.autoStartPending = false;
                }
            }
            // The indicators are redrawn now that the service is connected.
            Audio447474.this.updateShuffleIndicator(Audio447474.this.getShuffleMode());
            Audio447474.this.updateRepeatIndicator(Audio447474.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value.
            Audio447474.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio447474.this.cacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
            Audio447474.this.cacheBound = true;
            // The service is pointed at this screen's own cache file only after the shared cache
            // file has been merged.
            Audio447474.this.cacheService.mergeCacheFile("audio_cache.dat");
            Audio447474.this.cacheService.switchToFile("Audio447474_cache.dat");
            // The rows' cache state is brought from the service once it is connected.
            Audio447474.this.syncTask = new CacheSyncTask();
            // activity must be set before execute, because doInBackground reads every field
            // through it on the worker thread.
            Audio447474.this.syncTask.activity = Audio447474.this;
            Audio447474.this.syncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // cacheService itself is left set; only the bound flag and the listener are cleared.
            Audio447474.this.cacheBound = false;
            Audio447474.this.cacheListener = null;
        }
    };

    // toggles the current time label while playback is paused
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // currentTimeView stays null until setCurrentTime first looks it up, and until then
            // nothing blinks.
            if (Audio447474.this.currentTimeView != null) {
                if (Audio447474.this.timeVisible) {
                    Audio447474.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio447474.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio447474.this.timeVisible = !Audio447474.this.timeVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time label from the service, then reposts itself one second later
     * while the service is playing. The chain ends when playback stops, the service is null or
     * seekBar is null, as after onStop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Audio447474.this.audioService != null) {
                if (Audio447474.this.seekBar != null) {
                    int pos = Audio447474.this.audioService.getCurrentPosition();
                    // -1 means the service has no position; the label then reads 0:00.
                    if (pos != -1) {
                        Audio447474.this.seekBar.setProgress(pos);
                        Audio447474.this.setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        Audio447474.this.seekBar.setProgress(pos);
                        Audio447474.this.setCurrentTime("0:00");
                    }
                    if (Audio447474.this.audioService.isPlaying()) {
                        Audio447474.this.seekBar.postDelayed(Audio447474.this.progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Answers through the shared static helper for the "material" parent.
     */
    protected boolean isParentReachable() {
        return parentHelper.isParentReachable(this, "material");
    }

    /**
     * Class names of parent screens come from the activity_000_classes string array.
     */
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio447474_activity_title);
    }

    /**
     * Supplies this screen's layout when the base class asks for it.
     */
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio447474_activity_title);
        // The controls live in a ViewStub; if it is absent, the lookups below return null and each
        // listener step is skipped.
        ViewStub stub = this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated view with the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Play and pause are cached in fields so setPlayPauseVisible can toggle them without
        // further lookups; each is wired only if found.
        if (playButton == null) {
            playButton = this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        // Prev, next and the two indicators are wired but not cached; onClick routes all of them
        // by view id.
        ImageButton imageButton = this.findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = this.findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = this.findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        this.recyclerView = this.findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter content changes do not change its own
        // size.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean restoringTrackInfo;
        if (this.appNameId == -1) {
            this.appNameId = AppInfo.getAppNameId(this);
        }
        // Restores the dialog state, the pending fetch, the status text and the refresh flags that
        // onSaveInstanceState wrote under the same keys.
        if (savedInstanceState != null) {
            // restoringTrackInfo is true if the dialog was open or a fetch was still pending; for
            // an expandable list it makes onCreate request a saved copy with max age 0.
            this.showingTrackInfo = restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The saved status text goes back on the title at once, before any service connects.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        } else {
            restoringTrackInfo = false;
        }
        // A recreated screen has used the AutoPlayTrack extra already.
        Intent intent = this.getIntent();
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoStartPending = false;
        // When the manager is not already loading or expanding, this screen starts the work
        // itself; otherwise the playlist is left to the manager's result broadcast.
        if (!Audio447474_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio447474_track_types, R.array.Audio447474_track_files);
            // Expandable: the refresh item is kept and a saved copy is requested. Example: a
            // normal start passes DAY_IN_MILLIS, while a restore with the dialog open passes 0.
            if (this.playlistExpandable) {
                this.refreshPending = true;
                // a cached playlist up to one day old is accepted unless track info is being restored
                long maxAgeMillis = !this.showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
                this.loadPlaylist(maxAgeMillis);

            } else {
                // Not expandable: the list is built at once from the four resource arrays, with
                // the same id expandPlaylist uses, and shown straight away.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio447474/playlist_2";
                builder = builder.fromResources(this, R.array.Audio447474_track_files, R.array.Audio447474_track_titles, R.array.Audio447474_track_descriptions, R.array.Audio447474_track_types);
                builder.sourceType = Playlist.SourceType.AUTOMATIC;
                // The current shuffle and repeat modes are applied to the new list.
                builder.shuffleMode = this.getShuffleMode();
                builder.repeatMode = this.getRepeatMode();
                builder.className = this.getClass().getName();
                this.playlist = builder.build();
                this.refreshList();
            }

        } else {
            // Manager busy: on a fresh start both flags are derived again from the resources; on a
            // recreation they were restored above.
            if (savedInstanceState == null) {
                this.playlistExpandable = this.refreshPending = Playlist.isExpandable(this, R.array.Audio447474_track_types, R.array.Audio447474_track_files);
            }
            // If an expansion is running, refresh progress is shown; enableRefresh defers it while
            // the menu does not exist yet.
            if (Audio447474_PlaylistManager.isExpanding(this)) {
                this.enableRefresh();
            }
        }
        // The hardware volume keys control playback volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The content ad is loaded into contentAdLayout; onDelayedAdLoad repeats the same call.
        AdLoader.loadAd(this, this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }
        // -1 makes applyColors take its colour from the toolbar theme; onToolbarSwatchReady may
        // later apply a swatch colour instead.
        this.applyColors(-1);
    }

    /**
     * color of -1 takes the primary color from the toolbar theme. If the theme attribute is
     * missing, the previous primaryColor is kept. The shuffle and repeat indicators use the
     * secondary (inactive) color derived from it.
     */
    private void applyColors(int color) {
        int themeResId;
        if (color == -1) {
            themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                this.primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.obtainTheme(this, themeResId));
            }
        } else {
            this.primaryColor = color;
        }
        // Without a toolbar theme the indicators use the same colour as the other controls; with
        // one, the secondary colour is derived from the theme and the primary colour.
        this.secondaryColor = this.primaryColor;
        int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, toolbarThemeResId), this.primaryColor);
        }
        // Play, pause, prev, next, the title and both time labels get the primary colour; the
        // indicators get the secondary colour, which updateShuffleIndicator and
        // updateRepeatIndicator replace with primary for an active mode.
        ImageView imageView = this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        textView = this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        imageView = this.findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = this.findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = this.findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
    }

    /**
     * normal sets the controls background unless it is -1. muted always reaches applyColors, so a
     * muted value of -1 falls back to the theme colour.
     */
    protected void onToolbarSwatchReady(int normal, int muted) {
        if (normal != -1) {
            this.controlsColor = normal;
            LinearLayout controls = this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.controlsColor);
            }
        }
        this.applyColors(muted);
        // The swatch may come after the service connected: the indicators show the modes again.
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    /**
     * Builds the event name "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * bindingInProgress stops a second bind while the first connection has not arrived yet.
     */
    public void onStart() {
        super.onStart();
        // The player type is read each time the screen becomes visible.
        this.playbackMode = PodcastPreferences.getPlayerType(this);
        Intent intent;
        if (!this.serviceBound && !this.bindingInProgress) {
            this.bindingInProgress = true;
            // The START action with player type 0 is bound with BIND_AUTO_CREATE, so the service
            // is created if needed; the reply arrives in playerConnection.
            intent = new Intent("com.mivorio.dev542547.app872069.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev542547.app872069.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound whenever it is not connected; its connection starts
        // CacheSyncTask.
        if (!this.cacheBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
        }
        IntentFilter filter;
        if (this.audioReceiver == null) {
            // AudioServiceReceiver handles these service broadcasts in the default category:
            // state, now-playing text, position, track change and error.
            filter = new IntentFilter("com.mivorio.dev542547.app872069.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev542547.app872069.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev542547.app872069.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev542547.app872069.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev542547.app872069.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            // Results from SetRingtoneService.
            filter = new IntentFilter("com.mivorio.dev542547.app872069.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev542547.app872069.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            // The playlist manager's replies to load, save and expand, and its errors.
            filter = new IntentFilter("com.mivorio.dev542547.app872069.Audio447474.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev542547.app872069.Audio447474.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev542547.app872069.Audio447474.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev542547.app872069.Audio447474.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev542547.app872069.Audio447474.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
        // The controls are drawn at once; before the service connects they show the no-track
        // state.
        this.refreshPlayerUi();
    }

    /**
     * Coming back from the stopped state re-checks the manager's saved status: an expanded
     * playlist is expanded again, a saved one is reloaded with a one-day limit, and any other
     * status does nothing.
     */
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Audio447474_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    public void onResume() {
        super.onResume();
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The list position is saved each time the screen leaves the foreground, so
     * restoreListPosition can scroll back to it.
     */
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        this.retainingInstance = false;
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Teardown mirrors onStart: the playlist is saved, the sync task cancelled, the services
     * unbound and the receivers unregistered.
     */
    public void onStop() {
        super.onStop();
        // The playlist is handed to the manager only when it is not already saving or expanding,
        // so no second job starts on top of a running one.
        if (this.playlistExpandable && !Audio447474_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.syncTask != null) {
            // cancel(true) makes the loop in doInBackground stop at its next isCancelled check,
            // and onCancelled then runs instead of onPostExecute.
            this.syncTask.cancel(true);
            this.syncTask = null;
        }
        // serviceBound is cleared by hand, because unbindService does not call
        // onServiceDisconnected. A bind that has not connected yet, or was lost, is released too.
        if (this.serviceBound || this.bindingInProgress) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindingInProgress = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Dropping titleView and seekBar ends the one-second progress chain and makes the next
        // refresh look the views up again.
        this.titleView = null;
        this.seekBar = null;
        // onServiceConnected starts the blinking again for a paused playlist.
        this.stopBlink();
        // disableRefresh collapses the progress and also clears startProgressPending.
        this.disableRefresh();
    }

    /**
     * The pending metadata fetch is cancelled and the references are dropped before the base class
     * tears down.
     */
    public void onDestroy() {
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Every key written here is read back in onCreate.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is written only while a fetch is pending; onCreate treats its presence
        // as restoring track info.
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is stored only while the dialog is open; otherwise the key is absent
        // and onCreate reads the default 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View sv = this.trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                this.trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressPending);
        outState.putBoolean("NeedRefreshAction", this.refreshPending);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Starts the manager's EXPAND action. An empty playlist with this screen's id, modes and class
     * name is handed over through setCurrentPlaylist, with the four resource array ids and the
     * JSON file name as extras. The refresh progress started here ends on PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev542547.app872069.Audio447474.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio447474_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio447474/playlist_2";
        builder.sourceType = Playlist.SourceType.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.className = this.getClass().getName();
        Audio447474_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev542547.app872069.PlaylistManager.extra.FILES_RES_ID", R.array.Audio447474_track_files);
        intent.putExtra("com.mivorio.dev542547.app872069.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio447474_track_titles);
        intent.putExtra("com.mivorio.dev542547.app872069.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio447474_track_descriptions);
        intent.putExtra("com.mivorio.dev542547.app872069.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio447474_track_types);
        intent.putExtra("com.mivorio.dev542547.app872069.PlaylistManager.extra.FILENAME", "Audio447474_playlist.json");
        intent.putExtra("com.mivorio.dev542547.app872069.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.enableRefresh();
    }

    /**
     * The adapter is created on first use and given the new playlist afterwards; the saved scroll
     * position is then reapplied.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio447474));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            this.restoreListPosition();
            // Pending auto-play runs only when both playlist and service exist, and only if the
            // service is stopped or paused on another list, so a playing service is not
            // interrupted. Example: paused on this same list, the request is dropped and nothing
            // restarts.
            if (this.playlist != null && this.audioService != null) {
                if (this.autoPlayTrack >= 0) {
                    boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                        this.playTrack(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                } else {
                    // With nothing pending the method ends without touching autoStartPending.
                    if (!this.autoStartPending) {
                        return;
                    }
                    boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                        this.playTrack(0);
                    }
                }
                this.autoStartPending = false;
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            this.playTrack(position);
            getEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * The index is set on the local playlist first, then the item is read back through the
     * adapter; with no item or no service nothing starts, though the index stays changed.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (this.audioService != null) {
                // The service gets this playlist before the play intent, whose TRACK_INDEX extra
                // selects the track.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startMode = 0;
                this.audioService.setTrackChanging(false);
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                Bundle extras = new Bundle();
                extras.putInt("com.mivorio.dev542547.app872069.extra.TRACK_INDEX", trackIndex);
                intent.putExtras(extras);
                this.startService(intent);
                // Clearing titleView lets refreshPlayerUi replace the title with the service's
                // now-playing text.
                this.titleView = null;
                if (this.serviceBound) {
                    this.refreshPlayerUi();
                } else {
                    this.bindingInProgress = true;
                    this.bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Repeat mode goes to the service, the local playlist, the indicator and the REPEAT_MODE
     * preference. commit writes synchronously, so getRepeatMode sees the new value at once. A
     * toast appears only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        this.updateRepeatIndicator(mode);
        SharedPreferences prefs = this.getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            this.showToast(toastMsg);
        }
    }

    /**
     * Shuffle mode is set on both playlists. The local one is reshuffled on SHUFFLE; the service's
     * is reshuffled only when hasSameOrder with the local list is false, and always when there is
     * no local list.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean same;
                if (this.playlist != null) {
                    same = servicePlaylist.hasSameOrder(this.playlist);
                } else {
                    same = false;
                }
                if (!same) {
                    servicePlaylist.shuffle();
                }
            }
        }
        this.updateShuffleIndicator(mode);
        // Stored under PLAYLIST_MODE, the key readSavedShuffleMode reads.
        SharedPreferences prefs = this.getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            this.showToast(toastMsg);
        }
    }

    /**
     * The preference comes first. readSavedRepeatMode is null only when no preferences object is
     * returned; otherwise the stored name or OFF is used, and the fallbacks to the playlist, the
     * service and OFF are not reached.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = this.readSavedRepeatMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as the default and the last fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = this.readSavedShuffleMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode constant
     * name.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        SharedPreferences prefs = this.getModePreferences();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        SharedPreferences prefs = this.getModePreferences();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private SharedPreferences getModePreferences() {
        // A named private preferences file holds the shuffle and repeat modes. It is
        // separate from the activity's own getPreferences file, which holds the list position.
        return this.getSharedPreferences("com.mivorio.dev542547.app872069.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Scrolls to the stored first visible row, or to row 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first completely visible row, plus the playlist's playback state name and current
     * index when a playlist exists; nothing is written without a layout manager.
     */
    private void saveListPosition() {
        int index = 0;
        if (layoutManager != null) {
            index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully
            // visible. That is saved as 0, so the list returns to the top.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The share item is shown as an action with its icon when shareInMenu is set and removed
     * otherwise; the refresh item is kept only while refreshPending is set.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem shareItem;
        if (this.shareInMenu) {
            shareItem = menu.findItem(R.id.share);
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
        if (this.refreshPending) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            // Progress requested before the menu existed is shown now that the item can be
            // expanded.
            if (this.startProgressPending) {
                this.enableRefresh();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the current modes. Any shuffle mode other than
     * SEQUENTIAL checks the on entry, and a repeat mode other than ONE_TRACK or ALL_TRACKS checks
     * off.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        MenuItem item;
        SubMenu subMenu;
        int id;
        shuffleMode = this.getShuffleMode();
        id = R.id.shuffle_mode;
        item = menu.findItem(id);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                id = R.id.shuffle_mode_off;
                if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_on;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        id = R.id.repeat_mode;
        item = menu.findItem(id);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                repeatMode = this.getRepeatMode();
                id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                    default:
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
     * Returns true for items handled here; the rest go to the base class.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent;
        String shareText;
        int id = item.getItemId();
        switch (id) {
            case R.id.goto_current_track:
                // This item only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before expanding so the refreshed list can scroll
                // back to it.
                this.saveListPosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat entries act only with a playlist; without one they are left to the base
                // class.
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                // Share text: the service's now-playing text unless it is the no_track string,
                // then a web link's uri; otherwise describeItem of the current playlist item;
                // otherwise the app name. Example: now-playing "X" with a web-link item gives
                // listening_to("X"), a space, then the uri.
                shareText = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String name = this.audioService.getNowPlayingText();
                    if (name != null && name.length() > 0 && !name.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, name);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isWebLink()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.describeItem(this.playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                // handled stays false for both shuffle entries, so the base class also receives
                // the item.
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.stop:
                // Stop is sent only when a service exists, but the item counts as handled either
                // way.
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                handled = true;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service exists and its playlist matches this screen's; the transport
     * controls, the seek bar and the service broadcasts act on that case.
     */
    private boolean isPlayingOwnPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Each entry's item id is the row position and its group id the action (6 track info, 1
     * ringtone, 2 notification, 3 alarm, 4 share), which onContextItemSelected reads back. Nothing
     * is added for an invalid position.
     */
    @Override
    public final void buildContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs telephony as well as its flag; the other sounds need only
            // their flags.
            if (this.ringtoneAllowed && this.hasTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }

    }

    /**
     * The item id is the row index; -1 goes straight to the base class.
     */
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        AudioItem trackItem;
        int playRequestCode;
        Playlist playlist;
        String text;
        boolean isCurrentTrack;
        Intent downloadIntent;
        Bundle extras;
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            // Sound groups: with write-settings access the storage step runs next; without it the
            // system settings screen is requested first and onActivityResult continues the chain.
            case 1:
                if (this.ringtoneAllowed) {
                    if (this.canWriteSettings()) {
                        this.requestStorageThenSet(1, index);
                    } else {
                        this.requestWriteSettingsThenSet(1, index);
                    }
                }
                break;
            case 2:
                if (this.notificationAllowed) {
                    if (this.canWriteSettings()) {
                        this.requestStorageThenSet(2, index);
                    } else {
                        this.requestWriteSettingsThenSet(2, index);
                    }
                }
                break;
            case 3:
                if (this.alarmAllowed) {
                    if (this.canWriteSettings()) {
                        this.requestStorageThenSet(3, index);
                    } else {
                        this.requestWriteSettingsThenSet(3, index);
                    }
                }
                break;
            case 4:
                // Share builds the text from describeItem for the chosen row, with toasts when
                // there is no playlist or no item.
                if (this.shareAllowed) {
                    intent = null;
                    if (this.playlist != null) {
                        trackItem = this.playlist.getItem(index);
                        if (trackItem != null) {
                            text = this.describeItem(trackItem);
                            if (text.length() == 0) {
                                text = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;
            default:
                // Groups 11 to 19 act on the row's cache entry or on its playback.
                switch (groupId) {
                    // Download then play: a PendingIntent for the PLAY action, carrying index,
                    // player type, playlist id, manager prefix, title and a nested PendingIntent
                    // that loads the saved playlist, is given to the cache service with the
                    // download. Live streams and items that are not cacheable are skipped.
                    case 11:
                        if (this.playlist != null) {
                            trackItem = this.playlist.getItem(index);
                            if (trackItem != null && trackItem.isCacheable()) {
                                if (!trackItem.trackType.isLiveStream()) {
                                    // Fresh request codes keep the two PendingIntents apart, since
                                    // PendingIntents whose intents are equal apart from extras and
                                    // that share a request code are the same token.
                                    playRequestCode = RequestCodeGenerator.next();
                                    playlist = this.playlist;
                                    text = trackItem.title;
                                    intent = new Intent("com.mivorio.dev542547.app872069.audio.action.PLAY", null, this, AudioService.class);
                                    extras = new Bundle();
                                    extras.putInt("com.mivorio.dev542547.app872069.extra.TRACK_INDEX", index);
                                    extras.putInt("com.mivorio.dev542547.app872069.extra.PLAYER_TYPE", 0);
                                    if (playlist != null) {
                                        extras.putString("com.mivorio.dev542547.app872069.extra.PLAYLIST_ID", playlist.id);
                                    }
                                    extras.putString("com.mivorio.dev542547.app872069.extra.PLAYLIST_MANAGER_PREFIX", Audio447474_PlaylistManager.getActionPrefix());
                                    if (text != null && !text.isEmpty()) {
                                        extras.putString("com.mivorio.dev542547.app872069.extra.TITLE", text);
                                    }
                                    Intent playlistLoadIntent = Audio447474_PlaylistManager.createLoadIntent(this, "Audio447474_playlist.json");
                                    extras.putParcelable("com.mivorio.dev542547.app872069.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), playlistLoadIntent, 0));
                                    intent.putExtras(extras);
                                    PendingIntent pendingPlay = PendingIntent.getService(this, playRequestCode, intent, 0);
                                    if (pendingPlay != null) {
                                        // A bound cache service is called directly; otherwise a
                                        // DOWNLOAD intent with AUTOPLAY true and the play
                                        // PendingIntent carries the request.
                                        if (this.cacheService != null) {
                                            this.cacheService.enqueueDownload(trackItem.uri, false, true, pendingPlay);
                                        } else {
                                            downloadIntent = new Intent("com.mivorio.dev542547.app872069.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                            extras = new Bundle();
                                            extras.putString("com.mivorio.dev542547.app872069.extra.FROM_URI", trackItem.uri);
                                            extras.putBoolean("com.mivorio.dev542547.app872069.extra.AUTOPLAY", true);
                                            extras.putParcelable("com.mivorio.dev542547.app872069.extra.AUTOPLAY_INTENT", pendingPlay);
                                            downloadIntent.putExtras(extras);
                                            this.startService(downloadIntent);
                                        }
                                        getEventName();
                                        this.getActivityTitleForAnalytics();
                                    } else {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }
                                }

                            }
                        }
                        break;
                    case 12:
                        // Download only: the same checks, with AUTOPLAY false on the intent path.
                        if (this.playlist != null) {
                            trackItem = this.playlist.getItem(index);
                            if (trackItem != null && trackItem.isCacheable()) {
                                if (!trackItem.trackType.isLiveStream()) {
                                    if (this.cacheService != null) {
                                        this.cacheService.downloadFile(trackItem.uri);
                                    } else {
                                        downloadIntent = new Intent("com.mivorio.dev542547.app872069.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        extras = new Bundle();
                                        extras.putString("com.mivorio.dev542547.app872069.extra.FROM_URI", trackItem.uri);
                                        extras.putBoolean("com.mivorio.dev542547.app872069.extra.AUTOPLAY", false);
                                        downloadIntent.putExtras(extras);
                                        this.startService(downloadIntent);
                                    }
                                }

                            }
                        }
                        break;
                    case 13:
                        // Cancelling needs the bound service; there is no intent path here.
                        if (this.playlist != null && this.cacheService != null) {
                            trackItem = this.playlist.getItem(index);
                            if (trackItem != null) {
                                this.cacheService.cancelDownload(trackItem.uri);
                            }
                        }
                        break;
                    // Groups 14 and 15 both play the row.
                    case 14:
                        this.playTrack(index);
                        getEventName();
                        this.getActivityTitleForAnalytics();
                        break;
                    case 15:
                        this.playTrack(index);
                        getEventName();
                        this.getActivityTitleForAnalytics();
                        break;
                    case 16:
                        // Pause and stop are sent only when the row is the current track of the
                        // playlist the service is playing.
                        isCurrentTrack = false;
                        if (this.audioService != null && this.playlist != null && (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrent(index))) {
                            isCurrentTrack = true;
                        }

                        if (isCurrentTrack) {
                            this.audioService.startMode = 0;
                            this.audioService.setTrackChanging(false);
                            intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            this.startService(intent);
                        }
                        break;
                    case 17:
                        isCurrentTrack = false;
                        if (this.audioService != null && this.playlist != null && (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrent(index))) {
                            isCurrentTrack = true;
                        }

                        if (isCurrentTrack) {
                            this.audioService.startMode = 0;
                            this.audioService.setTrackChanging(false);
                            intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            this.startService(intent);
                        }
                        break;
                    case 18:
                        // Restart: for the current track of the service's playlist, playback seeks
                        // to 0 and the saved progress is zeroed; for any other row only the saved
                        // progress is zeroed, which needs the cache service. The rows are redrawn
                        // when something changed.
                        boolean progressReset = false;
                        if (this.audioService != null && this.playlist != null) {
                            boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                            if (samePlaylist && this.playlist.isCurrent(index)) {
                                this.audioService.startMode = 0;
                                this.audioService.setTrackChanging(false);
                                this.audioService.seekTo(0);
                                if (this.cacheService != null) {
                                    this.cacheService.setItemProgress(this.playlist.getItemKey(index), 0);
                                }
                                progressReset = true;
                            } else if (this.cacheService != null) {
                                this.cacheService.setItemProgress(this.playlist.getItemKey(index), 0);
                                progressReset = true;
                            }

                            if (progressReset) {
                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    case 19:
                        // Deletes the cached copy, directly or through a DELETE intent.
                        if (this.playlist != null) {
                            trackItem = this.playlist.getItem(index);
                            if (trackItem != null) {
                                if (this.cacheService != null) {
                                    this.cacheService.deleteCache(trackItem.uri);
                                } else {
                                    downloadIntent = new Intent("com.mivorio.dev542547.app872069.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                    extras = new Bundle();
                                    extras.putString("com.mivorio.dev542547.app872069.extra.FROM_URI", trackItem.uri);
                                    downloadIntent.putExtras(extras);
                                    this.startService(downloadIntent);
                                }
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
                break;
            case 6:
                // Track info: the item is remembered and dialog 3 is shown; onPrepareDialog then
                // starts the fetch.
                if (this.playlist != null) {
                    trackItem = this.playlist.getItem(index);
                    if (trackItem != null) {
                        this.pendingItem = trackItem;
                        this.showDialog(3);
                    }
                }
        }

        // Each recognised group reports the item as handled, even when its checks stopped the
        // action.
        return true;
    }

    /**
     * Second permission step. The type doubles as the permission request code, so
     * onRequestPermissionsResult maps 1, 2 and 3 back to the sound type; the pending values last
     * until a dialog, the result or the direct call clears them.
     */
    private void requestStorageThenSet(int type, int itemIndex) {
        this.pendingRequestCode = type;
        this.pendingTrackIndex = itemIndex;
        // This branch runs while write access to storage is still missing.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, a confirm dialog explains the request first,
            // and only its OK button asks for the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Both buttons share one listener, so it tells them apart by which.
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio447474.this.pendingRequestCode = -1;
                                Audio447474.this.pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio447474.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio447474.this.pendingRequestCode);
                                break;
                            default:
                                Audio447474.this.pendingRequestCode = -1;
                                Audio447474.this.pendingTrackIndex = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        Audio447474.this.pendingRequestCode = -1;
                        Audio447474.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Already granted: the matching RingtoneManager type is set at once.
            switch (type) {
                case 1:
                    this.setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
            }

            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }

    }

    /**
     * One listener serves both buttons, so it must tell them apart by which; back or a touch
     * outside goes to onCancel.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onConfirm, DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(this)
                .setMessage(message).setPositiveButton(android.R.string.ok, onConfirm)
                .setNegativeButton(android.R.string.cancel, onConfirm)
                .setOnCancelListener(onCancel)
                .create().show();
    }

    /**
     * An empty grantResults, as when the request is interrupted, counts as denied; the pending
     * values are cleared whatever the outcome.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * First permission step: after confirmation, the system write-settings screen for this package
     * opens with request code 50, and the pending type and row are kept until onActivityResult.
     */
    private void requestWriteSettingsThenSet(int type, int itemIndex) {
        this.pendingRequestCode = type;
        this.pendingTrackIndex = itemIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio447474.this.pendingRequestCode = -1;
                        Audio447474.this.pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev542547.app872069"));
                        Audio447474.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio447474.this.pendingRequestCode = -1;
                        Audio447474.this.pendingTrackIndex = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                Audio447474.this.pendingRequestCode = -1;
                Audio447474.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Write-settings access needs a runtime check only from Android M on; earlier versions report
     * true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Called from fetch listeners or directly, and the dialog work is posted to the handler. The
     * title joins the item title and the stream title with two line separators; the online or
     * offline status, listener counts and bitrate fill the shoutcast section; artist, album and
     * year are cleared; dialog 2 then replaces dialog 3.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // The task and the pending item are cleared first, so a save after this point records no
        // pending fetch.
        this.metadataTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                public void run() {
                    Audio447474.this.removeDialog(3);
                    // StreamInfo.empty() and null both mean no stream details, leaving only the
                    // item title and an empty shoutcast section.
                    if (info != null && info != StreamInfo.empty()) {
                        String separator = System.getProperty("line.separator");
                        if (info.getTitle().length() > 0) {
                            Audio447474.this.trackInfoTitle = item.title + separator + separator + info.getTitle();
                        } else {
                            Audio447474.this.trackInfoTitle = item.title;
                        }

                        Audio447474.this.trackInfoShoutcast = Audio447474.this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator + Audio447474.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.listenerSlots) + separator + Audio447474.this.getString(R.string.metadata_peak_listeners, info.peakListeners) + separator + Audio447474.this.getString(R.string.metadata_max_listeners, info.maxListeners) + separator + Audio447474.this.getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        Audio447474.this.trackInfoTitle = item.title;
                        Audio447474.this.trackInfoShoutcast = "";
                    }

                    Audio447474.this.trackInfoArtist = "";
                    Audio447474.this.trackInfoAlbum = "";
                    Audio447474.this.trackInfoYear = "";
                    Audio447474.this.trackInfoDescription = item.description;
                    Audio447474.this.trackInfoScrollY = 0;
                    Audio447474.this.showingTrackInfo = true;
                    Audio447474.this.showDialog(2);
                    Audio447474.this.isNewStatus(item.uri);
                }
            });
        }

    }

    /**
     * True for a non-null uri that differs from lastHtml. Example: while lastHtml is null, every
     * non-null uri counts as new.
     */
    private boolean isNewStatus(String uri) {
        return uri != null && !uri.equals(this.lastHtml);
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the progress shown while it is fetched; other ids
     * go to the base class.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int which) {
                                Audio447474.this.showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialogInterface) {
                                Audio447474.this.showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog only
                // when a task exists.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (Audio447474.this.metadataTask != null) {
                            Audio447474.this.metadataTask.cancel(true);
                            Audio447474.this.metadataTask = null;
                            Audio447474.this.pendingItem = null;
                            Audio447474.this.removeDialog(3);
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

    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section's heading, line and text are shown together, or set to GONE
            // together when the value is null or empty, so no empty heading is left in the dialog.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                // The title falls back to track_has_no_title when it is null or empty.
                TextView titleView = this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleView.setText(this.trackInfoTitle);
                    } else {
                        titleView.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog has taken the new text.
                        final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, Audio447474.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch for pendingItem. Live streams get stream details only when
            // isNewStatus is true, otherwise the dialog opens with empty details; other items run
            // AssetInfoTask on an asset file descriptor or ItemInfoTask on the uri.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    if (this.isNewStatus(item.uri)) {
                        this.pendingItem = item;
                        OnStreamInfoReceivedListener listener = new OnStreamInfoReceivedListener() {
                            public void onStreamInfoReceived(StreamInfo info) {
                                // A failed fetch arrives as StreamInfo.empty() (or null), which
                                // showTrackInfo shows with empty details.
                                Audio447474.this.showTrackInfo(item, info);
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(listener);
                        this.metadataTask = task;
                        task.execute(item.uri);
                    } else {
                        this.showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    this.pendingItem = item;
                    AsyncTaskCompleteListener<Map<String, String>> listener = new AsyncTaskCompleteListener<Map<String, String>>() {
                        public void onTaskComplete(Map<String, String> result) {
                            Audio447474.this.showTrackInfo(item, StreamInfo.empty());
                        }
                    };
                    AssetFileDescriptor afd;
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        this.metadataTask = task;

                        try {
                            String filename = item.uri;
                            // Asset paths are relative to the playlist folder when one is set.
                            // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3". An empty
                            // folder, or no playlist yet (a dialog restored while it loads), leaves
                            // the uri unchanged.
                            String assetFolder = this.playlist != null ? this.playlist.folder : null;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                filename = assetFolder + "/" + filename;
                            }

                            afd = this.getAssets().openFd(filename);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.metadataTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    public void run() {
                                        Audio447474.this.showTrackInfo(item, StreamInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        ItemInfoTask task = new ItemInfoTask(listener);
                        this.metadataTask = task;
                        task.execute(item.uri);
                    }
                }
            } else if (this.handler != null) {
                this.handler.post(new Runnable() {
                    public void run() {
                        Audio447474.this.removeDialog(3);
                    }
                });
            }
        }

    }

    /**
     * Request code 50 returns from the write-settings screen. If access is now granted and a
     * request is pending, the storage step continues; otherwise the pending values are cleared.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.requestStorageThenSet(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE means a
        // device without a phone.
        TelephonyManager manager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and
     * telephony when the type is a ringtone. When all pass, the item, the playlist folder and the
     * type go to SetRingtoneService; each failure shows its own toast.
     */
    private void setAsRingtone(int itemIndex, int type) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(itemIndex)) {
                    item = this.playlist.getItem(itemIndex);
                }

                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSetTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (this.hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev542547.app872069.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev542547.app872069.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev542547.app872069.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSetTypeName(type)), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Callers pass only the three RingtoneManager types; any other value throws.
     */
    private String getSetTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = this.getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = this.getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds the listening_to text for an item. Non-empty artist, album and year go in parentheses
     * after the title, comma-separated in that order, and a web link appends its uri. Example:
     * title "Song", artist "A", album "B" gives "Song (A, B)". Without a title the uri alone is
     * used.
     */
    private String describeItem(AudioItem item) {
        String info = "";
        boolean hasArtist;
        boolean hasAlbum;
        boolean hasYear;
        if (item != null) {
            String title = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            if (title != null && title.length() > 0) {
                hasArtist = artist != null && artist.length() > 0;
                hasAlbum = album != null && album.length() > 0;
                hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }

                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }

                    title = title + ")";
                }

                if (item.isWebLink()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }

                    title = title + item.uri;
                }

                info = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    info = item.uri;
                }
            }
        }
        // A null item still returns the listening_to text, with an empty value.
        return this.getString(R.string.listening_to, info);
    }

    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            Intent intent;
            if (viewId == R.id.play) {
                if (this.audioService != null) {
                    // Play hands the service this playlist and starts at the playlist's current
                    // index, or 0 without a playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startMode = 0;
                    intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    Bundle extras = new Bundle();
                    int trackIndex = 0;
                    if (this.playlist != null) {
                        trackIndex = this.playlist.getCurrentIndex();
                    }

                    extras.putInt("com.mivorio.dev542547.app872069.extra.TRACK_INDEX", trackIndex);
                    extras.putInt("com.mivorio.dev542547.app872069.extra.PLAYER_TYPE", 0);
                    intent.putExtras(extras);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // When the service plays this list it moves to the previous track itself;
                // otherwise only the local current index moves and the rows are redrawn.
                if (this.isPlayingOwnPlaylist()) {
                    intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (this.isPlayingOwnPlaylist()) {
                    intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The indicator toggles between SEQUENTIAL and SHUFFLE.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, each step with its own
                // toast.
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                }
            }

        }
    }

    /**
     * Shows refresh progress by expanding the refresh item's action view; without the item the
     * request is kept for onCreateOptionsMenu.
     */
    private void enableRefresh() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressPending = false;
        } else {
            // the menu is not created yet; start once the refresh item exists
            this.startProgressPending = true;
        }

    }

    /**
     * Collapses the action view if there is one and drops any deferred request.
     */
    private void disableRefresh() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.startProgressPending = false;
    }

    /**
     * The seek bar is looked up on every call, so this works after onStop cleared it. For the
     * service's own playlist it is enabled, sized to the duration and follows the position;
     * otherwise every control is reset to the no-track state and the rows are redrawn.
     */
    private void refreshPlayerUi() {
        this.seekBar = this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingOwnPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when no view is cached, no text is stored, or it
                    // shows no_track, so any other shown text is kept.
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int pos = this.audioService.getCurrentPosition();
                    if (pos != -1) {
                        this.seekBar.setProgress(pos);
                        this.setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }

                    int dur = this.audioService.getDuration();
                    if (dur != -1) {
                        this.setTotalTime(TimeFormatter.format(dur));
                    } else {
                        this.setTotalTime("0:00");
                    }

                    // Starts the one-second progress chain while playing.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // Only user drags seek, and only in the service's own playlist; setProgress calls
                // from code arrive with fromUser false.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio447474.this.audioService != null) {
                            if (Audio447474.this.isPlayingOwnPlaylist()) {
                                Audio447474.this.audioService.seekTo(progress);
                            }

                            Audio447474.this.setCurrentTime(TimeFormatter.format(progress));
                        }

                    }
                });
                // Pause shows while playing, play otherwise.
                this.setPlayPauseVisible(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.setPlayPauseVisible(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * maxAge tells the manager how old a saved copy may be: one day, or 0 from onCreate while
     * track info is being restored.
     */
    private void loadPlaylist(long maxAge) {
        // The file name and maxAge go to the manager's LOAD action as extras;
        // PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED replies.
        Intent intent = new Intent("com.mivorio.dev542547.app872069.Audio447474.PlaylistManager.action.LOAD", null, this, Audio447474_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev542547.app872069.PlaylistManager.extra.FILENAME", "Audio447474_playlist.json");
        intent.putExtra("com.mivorio.dev542547.app872069.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * The playlist is handed over through the static setCurrentPlaylist before the SAVE action
     * starts, because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev542547.app872069.Audio447474.PlaylistManager.action.SAVE", null, this, Audio447474_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev542547.app872069.PlaylistManager.extra.FILENAME", "Audio447474_playlist.json");
        Audio447474_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * visible means playing the service's own playlist: pause shows and play is gone. Example:
     * show true while another list plays still leaves play visible.
     */
    private void setPlayPauseVisible(boolean show) {
        boolean visible = show && this.isPlayingOwnPlaylist();
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (visible) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (visible) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * SEQUENTIAL, and any other value, sets the shuffle icon in the secondary colour; SHUFFLE only
     * retints it in the primary colour and keeps the current icon.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton v = this.findViewById(R.id.indicator_shuffle);
        if (v != null) {
            switch (mode) {
                case SEQUENTIAL:
                    v.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    v.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    v.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    v.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    v.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * OFF uses the repeat icon in the secondary colour; ONE_TRACK uses the repeat-one icon and
     * ALL_TRACKS the repeat icon, both ending in the primary colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView v = this.findViewById(R.id.indicator_repeat);
        if (v != null) {
            switch (mode) {
                case OFF:
                    v.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    v.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    v.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    v.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int fillColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    v.setColorFilter(fillColor);
                    v.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    v.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * One Toast is created once and reused, with its text replaced for each message.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(msg);
                this.toast.show();
            }
        }

    }

    private void setTotalTime(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }

    }

    private void setCurrentTime(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }

    }

    /**
     * statusText is stored even when the view is missing, so the text is still saved and compared
     * later.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = this.findViewById(R.id.track_title);
        }

        if (this.titleView != null) {
            this.titleView.setText(title);
        }

    }

    /**
     * Stops the blink and leaves the time visible; without a known time view nothing is stopped.
     */
    private void stopBlink() {
        if (this.blinkController != null && this.currentTimeView != null) {
            this.blinkController.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * True only with a cache service and a non-empty name whose resolved path exists on disk.
     */
    private boolean isCachedFilePresent(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Base class hooks: a list screen with a toolbar, reported as type "Audio", without custom
     * window colour.
     */
    protected boolean isDetailActivity() {
        return false;
    }

    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected void onUserLeaveHint() {
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev542547.app872069.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev542547.app872069.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the manager's results: a loaded or expanded playlist replaces the current one, a
     * missing saved copy starts an expansion, and an expansion error ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean serviceUsesPlaylist;
            if ("com.mivorio.dev542547.app872069.Audio447474.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // True when a service exists and either holds no playlist or holds one that
                // matches the current one. It is computed before the playlist field is replaced,
                // because afterwards the comparison would be made against the new list.
                serviceUsesPlaylist = !(Audio447474.this.audioService == null || Audio447474.this.audioService.getPlaylist() != null && !Audio447474.this.audioService.getPlaylist().matches(Audio447474.this.playlist));
                // The modes are read before the field changes, so the new playlist takes over the
                // current shuffle and repeat modes.
                Playlist.RepeatMode repeatMode = Audio447474.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio447474.this.getShuffleMode();
                Playlist newPlaylist = Audio447474_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio447474.this.playlist = newPlaylist;
                    Audio447474.this.playlist.repeatMode = repeatMode;
                    Audio447474.this.playlist.shuffleMode = shuffleMode;
                    // syncWithAudioService may copy the service's current track and state onto the
                    // new list before it is shown.
                    this.syncWithAudioService(Audio447474.this.playlist);
                    Audio447474.this.refreshList();
                    Audio447474.this.updateShuffleIndicator(Audio447474.this.getShuffleMode());
                    Audio447474.this.updateRepeatIndicator(Audio447474.this.getRepeatMode());
                    // The loaded list is saved again through the manager.
                    Audio447474.this.savePlaylist();
                    // serviceUsesPlaylist, computed before the swap, decides whether the service
                    // gets the new list here as well.
                    if (serviceUsesPlaylist) {
                        Audio447474.this.audioService.setPlaylist(Audio447474.this.playlist);
                        Audio447474.this.audioService.startMode = 0;
                    }

                    Audio447474.this.refreshPlayerUi();
                    if (Audio447474.this.audioService != null && Audio447474.this.isPlayingOwnPlaylist() && Audio447474.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio447474.this.blinkController != null) {
                        Audio447474.this.blinkController.start();
                    }
                }
            } else if ("com.mivorio.dev542547.app872069.Audio447474.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio447474.this.expandPlaylist();
            } else if ("com.mivorio.dev542547.app872069.Audio447474.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the loaded case, but without calling savePlaylist.
                serviceUsesPlaylist = !(Audio447474.this.audioService == null || Audio447474.this.audioService.getPlaylist() != null && !Audio447474.this.audioService.getPlaylist().matches(Audio447474.this.playlist));
                Playlist.RepeatMode repeatMode = Audio447474.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio447474.this.getShuffleMode();
                Playlist newPlaylist = Audio447474_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio447474.this.playlist = newPlaylist;
                    Audio447474.this.playlist.repeatMode = repeatMode;
                    Audio447474.this.playlist.shuffleMode = shuffleMode;
                    this.syncWithAudioService(Audio447474.this.playlist);
                    Audio447474.this.refreshList();
                    Audio447474.this.updateShuffleIndicator(Audio447474.this.getShuffleMode());
                    Audio447474.this.updateRepeatIndicator(Audio447474.this.getRepeatMode());
                    if (serviceUsesPlaylist) {
                        Audio447474.this.audioService.setPlaylist(Audio447474.this.playlist);
                        Audio447474.this.audioService.startMode = 0;
                    }
                }

                // The progress ends after every PLAYLIST_EXPANDED broadcast, even when no playlist
                // was delivered.
                Audio447474.this.disableRefresh();
            } else if (!"com.mivorio.dev542547.app872069.Audio447474.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev542547.app872069.Audio447474.PlaylistManager.broadcast.ERROR".equals(action)) {
                // ERROR carries the status name, and valueOf throws if it is not a PlaylistStatus
                // constant; only ERROR_EXPANDING acts, ending the refresh progress.
                String statusCode = intent.getStringExtra("com.mivorio.dev542547.app872069.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio447474.this.disableRefresh();
                        default:
                    }
                }
            }

        }

        /**
         * Reconciles a freshly loaded or expanded playlist with whatever the audio service already
         * holds, then hands the playlist to the service. When the service holds no playlist, the
         * new one is pushed as is. When it holds an unrelated playlist (matches fails), the
         * method returns without touching the service, so another list keeps playing.
         */
        private void syncWithAudioService(Playlist playlist) {
            Playlist previous;
            int currentTrack;
            AudioItem item;
            if (Audio447474.this.audioService != null && playlist != null) {
                previous = Audio447474.this.audioService.getPlaylist();
                if (previous != null) {
                    Playlist.checkState();
                    // isSameAs compares the service's playlist with the activity field, not with
                    // the parameter. Callers always pass that field, so when the two are equal the
                    // current-index recovery below is skipped and only the player state is copied.
                    if (!previous.isSameAs(Audio447474.this.playlist)) {
                        // The service's list matches: its current index is kept if it still points
                        // at the item the service plays; otherwise the playing item is searched in
                        // the new list, first as an item and then by uri. Example: the service
                        // plays an item at index 3 and the new list holds it at 5, so index 5 is
                        // set.
                        if (previous.matches(playlist)) {
                            currentTrack = previous.getCurrentIndex();
                            if (currentTrack == -1 || !AudioItem.areSame(previous.getItem(currentTrack), Audio447474.this.audioService.getCurrentItem())) {
                                item = Audio447474.this.audioService.getCurrentItem();
                                if (item != null) {
                                    currentTrack = playlist.indexOf(item);
                                    if (currentTrack == -1) {
                                        currentTrack = playlist.indexOfUri(item.uri);
                                    }
                                } else {
                                    currentTrack = -1;
                                }
                            }

                            // An index of -1, or one outside the new list, leaves its current
                            // index unchanged.
                            if (playlist.isValidIndex(currentTrack)) {
                                playlist.setCurrentIndex(currentTrack);
                            }
                        } else {
                            return;
                        }
                    }

                    // The service's playback state is copied onto the new list.
                    playlist.playbackState = Audio447474.this.audioService.getPlaybackState();
                }

                Audio447474.this.audioService.setPlaylist(playlist);
                // startMode is reset whenever the service receives a different playlist
                // object, so earlier failures do not count against the new list.
                Audio447474.this.audioService.startMode = 0;
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playback service's broadcasts; each one is ignored unless the service plays this
     * screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio447474.this.isPlayingOwnPlaylist()) {
                if ("com.mivorio.dev542547.app872069.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev542547.app872069.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev542547.app872069.extra.PLAYER_TYPE", 0);
                    // valueOf throws on a missing or unknown state string.
                    AudioService.PlaybackState ps = AudioService.PlaybackState.valueOf(state);
                    switch (ps) {
                        // Preparing shows pause, stops the blink and resets the position.
                        case Preparing:
                            if (Audio447474.this.audioService != null) {
                                Audio447474.this.setTrackTitle(Audio447474.this.audioService.getNowPlayingText());
                            }

                            Audio447474.this.setPlayPauseVisible(true);
                            Audio447474.this.stopBlink();
                            if (Audio447474.this.seekBar != null) {
                                Audio447474.this.seekBar.setProgress(0);
                            }

                            Audio447474.this.setCurrentTime("0:00");
                            break;
                        // Stopped resets the position, shows play and clears the title unless it
                        // already reads no_track.
                        case Stopped:
                            if (Audio447474.this.seekBar == null) {
                                Audio447474.this.seekBar = Audio447474.this.findViewById(R.id.seekbar);
                            }

                            if (Audio447474.this.seekBar != null) {
                                Audio447474.this.seekBar.setProgress(0);
                            }

                            Audio447474.this.setCurrentTime("0:00");
                            Audio447474.this.setPlayPauseVisible(false);
                            Audio447474.this.stopBlink();
                            if (Audio447474.this.statusText != null && !Audio447474.this.statusText.equals(Audio447474.this.getString(R.string.no_track))) {
                                Audio447474.this.setTrackTitle("");
                            }
                            break;
                        // Playing refreshes all controls, which restarts the progress chain.
                        case Playing:
                            Audio447474.this.refreshPlayerUi();
                            Audio447474.this.setPlayPauseVisible(true);
                            Audio447474.this.stopBlink();
                            break;
                        // Paused shows play and starts the blinking time.
                        case Paused:
                            Audio447474.this.setPlayPauseVisible(false);
                            if (Audio447474.this.blinkController != null) {
                                Audio447474.this.blinkController.start();
                            }
                    }

                    // The rows are redrawn for every state change.
                    RecyclerView.Adapter adapter = Audio447474.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev542547.app872069.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio447474.this.seekBar != null) {
                        // The position extra defaults to 0 when missing.
                        int pos = intent.getIntExtra("com.mivorio.dev542547.app872069.extra.SEEK_POSITION", 0);
                        Audio447474.this.seekBar.setProgress(pos);
                        Audio447474.this.setCurrentTime(TimeFormatter.format(pos));
                    }
                } else if ("com.mivorio.dev542547.app872069.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text shows no_track; a non-empty text is blanked while the service
                    // is stopped and the title is not no_track.
                    String displayText = intent.getStringExtra("com.mivorio.dev542547.app872069.extra.NOW_PLAYING_TEXT");
                    if (displayText != null && displayText.length() != 0) {
                        if (Audio447474.this.audioService != null && Audio447474.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio447474.this.statusText != null && !Audio447474.this.statusText.equals(Audio447474.this.getString(R.string.no_track))) {
                            displayText = "";
                        }
                    } else {
                        displayText = Audio447474.this.getString(R.string.no_track);
                    }

                    Audio447474.this.setTrackTitle(displayText);
                } else if (!"com.mivorio.dev542547.app872069.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev542547.app872069.broadcast.ERROR".equals(action)) {
                    // The error message replaces the title when present.
                    String err = intent.getStringExtra("com.mivorio.dev542547.app872069.extra.ERROR_MESSAGE");
                    if (err != null) {
                        Audio447474.this.setTrackTitle(err);
                    }
                }

            }
        }
    }

    /**
     * Reconciles each playlist row's cache entry with the disk and the playback service on a
     * worker thread, then redraws the rows on the main thread if any entry changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
        Audio447474 activity;

        protected final void onPostExecute(Boolean result) {
            // Skipped after cancellation or when nothing changed.
            if (!this.isCancelled() && result && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }

        protected final void onCancelled() {
        }

        protected final Boolean doInBackground(Object... params) {
            Playlist playlist = this.activity.playlist;
            boolean listChanged = false;
            // Needs both a playlist and a cache service; otherwise it returns false and nothing is
            // redrawn.
            if (playlist != null && this.activity.cacheService != null) {
                boolean cachingEnabled = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isQueueingEnabled();
                if (this.activity.audioService != null) {
                    // current is the service's item only when the service plays this list;
                    // otherwise it is AudioItem.empty().
                    boolean nowPlaying = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    AudioItem current = nowPlaying ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    listChanged = false;
                    // isCancelled is checked before each row, so the cancel in onStop ends the
                    // loop early.
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(current);
                            if (this.activity.cacheService.isItemPresent(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                                // A cached flag survives only with caching enabled and the file
                                // present. Example: with caching disabled the flag is cleared and
                                // the list marked changed. A DOWNLOADED entry without the flag
                                // gains it when caching is enabled and the file exists, or falls
                                // back to NONE.
                                if (cacheItem.cached) {
                                    if (!(cachingEnabled && this.activity.isCachedFilePresent(cacheItem.fileName))) {
                                        this.activity.cacheService.setItemFlag(uri, false);
                                        listChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    listChanged = true;
                                }
                                CacheItem.CacheState cs = cacheItem.state;
                                // With auto-download on, a QUEUED entry restarts its download if
                                // it is cacheable and not live; otherwise a PLAYING or STREAMING
                                // entry that is not the current track of the playing list becomes
                                // STOPPED.
                                if (autoDownload && cs == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                        this.activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((cs == CacheItem.CacheState.PLAYING || cs == CacheItem.CacheState.STREAMING) && (!nowPlaying || !isCurrent)) {
                                    this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    listChanged = true;
                                }
                            }
                            // The current track takes its status from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused; in any other state it is
                            // left alone.
                            if (nowPlaying && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                listChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only the cached flags and DOWNLOADED entries are
                    // reconciled, by the same rules; entries that already agree are skipped by
                    // continue.
                    int count = this.activity.playlist.size();
                    listChanged = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.cacheService.isItemPresent(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (cachingEnabled && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                listChanged = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.cacheService;
            }

            return listChanged;
        }
    }
}
