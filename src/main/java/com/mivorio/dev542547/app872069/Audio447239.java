/*
 * Shows a playlist of audio tracks with transport, shuffle and repeat controls, driving playback
 * through a bound AudioService and download state through a bound AudioCacheService. The playlist
 * is built from resource arrays in onCreate, or, when expandable, loaded or expanded by
 * Audio447239_PlaylistManager, which answers with local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds both services and registers three receivers; onStop
 * saves, unbinds and unregisters them, so service events reach the screen between those calls.
 * Commands go out as startService intents; state returns through AudioServiceReceiver and a
 * one-second progress poll. Context-menu actions share, show track info, manage the cache and set
 * sounds after permission checks.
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

public class Audio447239 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.CacheServiceProvider
{
	private static boolean enabledFlag = true;
	/**
	 * Static, so one helper is shared by every instance of this activity; isParentReachable hands
	 * it this activity and the fixed key "material" and returns its answer unchanged.
	 */
	private static MivorioActivity.NavigationHelper parentChecker = new MivorioActivity.NavigationHelper();

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isParentReachable(this, "material");
	}

	/**
	 * The body is empty and super is not called, so the superclass reaction to the user leaving
	 * the screen does not run here.
	 */
	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Background color of the last toolbar swatch, applied to the music controls bar; it stays at
	 * the int default 0 until a swatch with a background other than -1 arrives.
	 */
	private int toolbarColor;

	/**
	 * A bkgColor of -1 means the swatch has no background, so the controls bar keeps its color and
	 * only the icon and text tints are redone. A textColor of -1 makes applyToolbarColors read the
	 * color from the toolbar theme instead.
	 */
	@Override
	protected void onToolbarSwatchReady(int bkgColor, int textColor)
	{
		if (bkgColor != -1)
		{
			this.toolbarColor = bkgColor;
			LinearLayout musicControls = this.findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}

		applyToolbarColors(textColor);
		// The swatch may come after the service connected: the indicators show the modes again.
		this.updateShuffleIndicator(this.getShuffleMode());
		this.updateRepeatIndicator(this.getRepeatMode());
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return this.getString(R.string.Audio447239_activity_title);
	}

	@Override
	protected void setContentView() { setContentView(R.layout.audio_main); }

	/**
	 * -1 means the app name resource has not been looked up yet; onCreate fills it once and the
	 * share actions pass it to AppInfo.getAppName for the fallback message.
	 */
	int appNameId = -1;

	private LocalBroadcastManager broadcastManager;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Together with pendingTrackIndex, holds the request code and playlist position while the
	 * write-settings screen or the permission dialog is open; -1 in both means no request is
	 * pending, and every refusal or finished request puts them back to -1.
	 */
	private int pendingRequest = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Read again from PodcastPreferences in each onStart; STREAM is the value until the first
	 * start.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Single Toast reused by showToast, created lazily on the first non-empty message.
	 */
	private Toast toast = null;
	/**
	 * The list shown by the adapter. It can be null while the playlist manager is still working,
	 * and onServiceConnected may replace it with the service's own playlist object so both sides
	 * share one instance.
	 */
	private Playlist playlist;

	/**
	 * Starting value for icon and text tints; applyToolbarColors replaces it when a toolbar theme
	 * is found or a swatch text color is given, otherwise it keeps this value.
	 */
	private int primaryColor = -0x20000001;
	/**
	 * Tint for the shuffle and repeat indicators in their off state; applyToolbarColors derives it
	 * from primaryColor through the toolbar theme, or copies primaryColor when no theme is found.
	 */
	private int secondaryColor = -0x20000001;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Set before onStart runs, because onStart and onStop register and unregister all three
		// receivers through this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		this.setToolbarTitle(R.string.Audio447239_activity_title);

		// The controls bar is a ViewStub in audio_main; inflating it here with the music_controls
		// layout puts the buttons into the hierarchy before the lookups below. If the id does not
		// resolve, the buttons are simply not found and their listeners are skipped.
		ViewStub controlsStub = this.findViewById(R.id.music_controls);
		if (controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated root keeps the id from its own layout. Later
			// lookups of R.id.music_controls find it only if that layout gives it this id.
			controlsStub.setInflatedId(View.NO_ID);
			View stubView = controlsStub.inflate();
			if (stubView == null)
			{
				controlsStub.setVisibility(View.GONE);
			}
		}

		// The two buttons are kept in fields because updatePlayPauseButtons later swaps their
		// visibility; the null checks let updatePlayPauseButtons fill the fields too if it runs
		// first.
		if (this.playButton == null)
		{
			this.playButton = this.findViewById(R.id.play);
		}

		if (this.playButton != null)
		{
			this.playButton.setOnClickListener(this);
		}

		if (this.pauseButton == null)
		{
			this.pauseButton = this.findViewById(R.id.pause);
		}

		if (this.pauseButton != null)
		{
			this.pauseButton.setOnClickListener(this);
		}

		// Previous, next, shuffle and repeat all route to this activity's onClick, which branches
		// on the view id.
		ImageButton prevButton = this.findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = this.findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = this.findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = this.findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		// The layout must contain R.id.recycler; it is used without a null check here and in
		// several handlers. setHasFixedSize(true) tells the RecyclerView that adapter changes do
		// not alter its own size.
		this.recyclerView = this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);

		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		if (this.appNameId == -1)
		{
			this.appNameId = AppInfo.getAppNameId(this);
		}

		// True when the previous instance was still fetching track info; it makes the saved
		// playlist load below use a maximum age of 0 instead of one day.
		boolean hadTrackInfoInPreviousInstance = false;
		// Reads back exactly the keys written by onSaveInstanceState; renaming a key on one side
		// only silently loses that value.
		if (savedInstanceState != null)
		{
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			this.lastHtml = savedInstanceState.getString("LastBad7Html");

			// Null when the key is absent, because onSaveInstanceState writes it only while an
			// item's info is being fetched.
			this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			hadTrackInfoInPreviousInstance = this.trackInfoItem != null;

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The saved status line is shown at once so the title survives recreation before the
			// service reconnects and updatePlayerUi runs.
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null)
			{
				this.setTrackTitle(this.statusText);
			}

			// True when a refresh animation was requested before the options menu existed;
			// onCreateOptionsMenu starts it once the refresh item is found.
			this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Extras are read from the launching intent only on a fresh start; after recreation
		// savedInstanceState is non-null and this block is skipped.
		Intent intent = this.getIntent();
		if (intent != null && savedInstanceState == null)
		{
			// An index of 0 or more requests that track once the list and the service are both
			// ready. A recreated screen has used it already.
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		this.playFirstOnLoad = false;

		// When the manager is already loading or expanding, no new request is sent; its result
		// arrives later as a broadcast handled by PlaylistManagerReceiver, which onStart
		// registers.
		if (Audio447239_PlaylistManager.isLoadingOrExpanding(this))
		{
			// On a fresh start the expandable flag is computed here; a recreated screen already
			// restored it from the bundle, together with needRefreshAction.
			if (savedInstanceState == null)
			{
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio447239_track_types, R.array.Audio447239_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Only expansion starts the refresh animation; a plain load runs without it.
			if (Audio447239_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}
		else
		{
			// Expandable playlists go through the manager asynchronously, and the refresh action
			// is offered in the menu for them; a fixed playlist is built below at once and needs
			// no refresh action.
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio447239_track_types, R.array.Audio447239_track_files);
			if (this.playlistExpandable)
			{
				this.needRefreshAction = true;
				// A saved playlist is reloaded at once while track info is shown, otherwise only when older than a day.
				loadPlaylist(showingTrackInfo || hadTrackInfoInPreviousInstance ? 0L : DateUtils.DAY_IN_MILLIS);
			}
			else
			{
				// Builds the fixed playlist from the four parallel resource arrays, with the same
				// id and class name that expandPlaylist uses. At this point this.playlist is still
				// null, so the modes come from the saved preferences or their defaults.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio447239/playlist_0";
				builder.fromResources(this, R.array.Audio447239_track_files, R.array.Audio447239_track_titles, R.array.Audio447239_track_descriptions, R.array.Audio447239_track_types);
				builder.sourceType = Playlist.SourceType.AUTOMATIC;
				builder.shuffleMode = this.getShuffleMode();
				builder.repeatMode = this.getRepeatMode();
				builder.className = this.getClass().getName();
				this.playlist = builder.build();

				// Creates the adapter; audioService is still null here, so a requested auto-play
				// waits until onServiceConnected performs it.
				this.refreshPlaylistView();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout containerLayout = this.findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, containerLayout);

		Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			this.initialRotation = display.getRotation();
		}

		// Called last so the views inflated from the ViewStub already exist and get tinted; -1
		// means take the text color from the toolbar theme.
		this.applyToolbarColors(-1);
	}

	/**
	 * With textColor -1 the foreground color of the toolbar theme becomes primaryColor, provided
	 * that theme attribute resolves; any other value is used as given. Play, pause, previous, next
	 * and the time and title texts get primaryColor; the shuffle and repeat indicators get
	 * secondaryColor, which updateShuffleIndicator and updateRepeatIndicator later override per
	 * mode.
	 */
	private void applyToolbarColors(int textColor)
	{
		if (textColor == -1)
		{
			int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0)
			{
				this.primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.obtainTheme(this, toolbarThemeResId));
			}
		}
		else
		{
			this.primaryColor = textColor;
		}

		// Without a toolbar theme the secondary tint equals the primary one, so the off-state
		// indicators look the same as the on state.
		this.secondaryColor = this.primaryColor;

		int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0)
		{
			this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, toolbarThemeResId), this.primaryColor);
		}

		ImageView play = this.findViewById(R.id.play);
		// SRC_IN keeps the icon's shape and alpha and replaces its color with the tint.
		if (play != null) play.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

		ImageView pause = this.findViewById(R.id.pause);
		if (pause != null) pause.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

		TextView trackTitle = this.findViewById(R.id.track_title);
		if (trackTitle != null) trackTitle.setTextColor(this.primaryColor);

		TextView timeCurrent = this.findViewById(R.id.time_current);
		if (timeCurrent != null) timeCurrent.setTextColor(this.primaryColor);

		ImageView prev = this.findViewById(R.id.prev);
		if (prev != null) prev.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

		ImageView next = this.findViewById(R.id.next);
		if (next != null) next.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

		ImageView shuffleIndicator = this.findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) shuffleIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);

		ImageView repeatIndicator = this.findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) repeatIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);

		TextView timeTotal = this.findViewById(R.id.time_total);
		if (timeTotal != null) timeTotal.setTextColor(this.primaryColor);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Refreshed on every start so a preference change made while the screen was stopped takes
		// effect.
		this.playerType = PodcastPreferences.getPlayerType(this);

		// bindingPending blocks a second bind while the first one has not connected yet;
		// serviceBound is set in onServiceConnected. The START action and player type extra are
		// carried on the bind intent itself.
		if (!this.serviceBound && !this.bindingPending)
		{
			this.bindingPending = true;
			Intent i = new Intent("com.mivorio.dev542547.app872069.audio.action.START", null, this, AudioService.class);
			i.putExtra("com.mivorio.dev542547.app872069.extra.PLAYER_TYPE", 0);
			this.bindService(i, this.playerConnection, Context.BIND_AUTO_CREATE);
		}

		// cacheBound turns true only inside cacheConnection.onServiceConnected, which also starts
		// the CacheSyncTask.
		if (!this.cacheBound)
		{
			this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// onStop unregisters each receiver and sets its field to null, so every start registers a
		// fresh receiver for the same filter.
		if (this.audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev542547.app872069.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev542547.app872069.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev542547.app872069.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev542547.app872069.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev542547.app872069.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
			}
		}

		if (this.setRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev542547.app872069.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev542547.app872069.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null)
			{
				broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
			}
		}

		// Listens for the playlist manager's results: loaded, not loaded, saved, expanded and
		// error.
		if (this.playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev542547.app872069.Audio447239.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev542547.app872069.Audio447239.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev542547.app872069.Audio447239.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev542547.app872069.Audio447239.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev542547.app872069.Audio447239.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
			}
		}

		// On a first start audioService is still null, so this shows the idle state (disabled seek
		// bar, 0:00 and the no-track title) until onServiceConnected calls it again.
		this.updatePlayerUi();
	}

 	@Override
	protected void onRestart()
	{
		super.onRestart();

		// For an expandable playlist, the manager's stored status decides the work on return:
		// EXPANDED expands again and SAVED loads the file when it is older than a day; other
		// statuses do nothing here.
		if (playlistExpandable)
		{
			AdLoader.reset();

			PlaylistStatus status = Audio447239_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Stores the scroll position before the screen may be destroyed; onPause runs before
		// onStop and before onSaveInstanceState.
		this.saveListState();

		// Cleared on every pause; onRetainCustomNonConfigurationInstance sets it true when the
		// activity is being recreated for a configuration change.
		this.retainingConfig = false;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout containerLayout = this.findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, containerLayout);
	}

	/**
	 * The cache reconciliation task started when the cache service connects; onStop cancels it and
	 * drops the reference.
	 */
	private CacheSyncTask syncTask;

	@Override
	public void onStop()
	{
		super.onStop();
		// An expandable playlist is written back on stop, unless the manager is already saving or
		// expanding.
		if (this.playlistExpandable && !Audio447239_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (this.syncTask != null)
		{
			// cancel(true) makes the loops in doInBackground stop at their next isCancelled check,
			// and AsyncTask then calls onCancelled instead of onPostExecute, so no list refresh
			// follows.
			this.syncTask.cancel(true);
			this.syncTask = null;
		}

		// A bind that has not connected yet, or whose service was lost, is released too.
		if (this.serviceBound || this.bindingPending)
		{
			this.unbindService(this.playerConnection);
			this.serviceBound = false;
            this.bindingPending = false;
		}

		// Released only after a completed connection, since cacheBound is set in
		// onServiceConnected.
		if (this.cacheBound)
		{
			this.unbindService(this.cacheConnection);
			this.cacheBound = false;
		}

		// Receivers are removed so service and manager broadcasts are not handled while stopped;
		// the null fields let onStart register them again.
		if (this.audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}

		if (this.playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		// Dropping the cached views makes the lookups happen again after restart. The progress
		// poll also checks seekBar, so clearing it ends the one-second loop at its next tick.
		this.trackTitleView = null;
		this.seekBar = null;
		// onServiceConnected starts the blinking again for a paused playlist.
		this.stopBlinking();

		// Collapses the refresh action view and clears progressPending, so a stopped screen does
		// not restart the animation from a stale flag.
		this.stopRefreshAnimation();
	}

	@Override
	public void onDestroy()
	{
		// A running info fetch is cancelled before the screen goes away, and the pending item is
		// dropped so no result is applied to this instance.
		if (this.trackInfoTask != null)
		{
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.trackInfoItem = null;

		// Clears the service reference after onStop has already unbound it.
		this.audioService = null;

		super.onDestroy();
	}

	private boolean retainingConfig;

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		this.retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Shuffle and repeat modes are stored in this private preferences file as enum names and read
	 * back with valueOf, so an unknown stored name makes valueOf throw IllegalArgumentException.
	 */
	private static final String PREF_NAME = "com.mivorio.dev542547.app872069.AudioActivity";
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
	private static final String SHUFFLE_MODE_KEY = "PLAYLIST_MODE";

	private static final String EVENT_KEY_SUFFIX = "_event";

	/**
	 * Returns "audio" + "_event", which is "audio_event".
	 */
	private static String getEventKey()
	{
		return "Audio".toLowerCase() + EVENT_KEY_SUFFIX;
	}

	/**
	 * Contents of the track info dialog: filled by showTrackInfo or the info listener in
	 * onPrepareDialog, saved and restored across recreation, and read when
	 * DIALOG_SHOW_TRACK_INFO_ID is prepared.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The item whose info is being fetched; set before the progress dialog is shown, cleared when
	 * the fetch ends, fails or is cancelled, and saved in the bundle while non-null.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running info task, kept so the progress dialog's cancel and onDestroy can stop it.
	 */
	InfoTask trackInfoTask;
	/**
	 * Compared with a live stream's uri by isDifferentHtml; when they are equal, onPrepareDialog
	 * shows StreamInfo.empty() instead of starting a new query. volatile makes writes visible
	 * across threads.
	 */
	volatile String lastHtml;
	/**
	 * True while the info dialog is open; its OK button and cancel clear it, and
	 * onSaveInstanceState saves the dialog's scroll position only when it is set.
	 */
	boolean showingTrackInfo;

	/**
	 * The bound playback service, set in onServiceConnected; several handlers send commands only
	 * when it is non-null.
	 */
	private AudioService audioService;
	/**
	 * serviceBound marks a completed connection and bindingPending a bind that was requested;
	 * onStop unbinds when either is true.
	 */
	private boolean serviceBound = false;
	private boolean bindingPending = false;

	private AudioCacheService cacheService;

	/**
	 * Lets the adapter reach the cache service; it returns null until cacheConnection has
	 * connected.
	 */
	@Override
	public AudioCacheService getCacheService() {
		return cacheService;
	}
	private boolean cacheBound;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * True when the tracks come from the playlist manager rather than being built directly from
	 * resources.
	 */
	private boolean playlistExpandable;
	private boolean playFirstOnLoad;
	/**
	 * Track index requested by the launching intent; -1 means none, and it is reset to -1 once
	 * refreshPlaylistView or onServiceConnected has handled it.
	 */
	private int autoPlayTrack = -1;

	/**
	 * The menu's refresh item; null before the menu is created or when the refresh action was
	 * removed from it.
	 */
	private MenuItem refreshItem;
	private boolean progressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is true for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;

	private BlinkTask cacheSession;
	/**
	 * Feature switches checked both when the context menu is built and when its items are handled,
	 * so a disabled action is also ignored if its item arrives.
	 */
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;

	/**
	 * Visibility the next blink tick applies to the current time text; it flips on every tick.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created with the activity on the main thread, so runnables posted to it run on the UI thread
	 * even when a task callback comes from another thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Each tick toggles the current time text between visible and invisible while playback is
	 * paused; stopBlinking stops the timer and leaves the text visible.
	 */
	private BlinkController blinkTimer = new BlinkController(
		new Runnable() {
			@Override
			public void run()
			{
				if (currentTimeView != null)
				{
					if (blinkVisible)
					{
						currentTimeView.setVisibility(View.VISIBLE);
					}
					else
					{
						currentTimeView.setVisibility(View.INVISIBLE);
					}
					blinkVisible = !blinkVisible;
				}
			}
		});

	private int initialRotation = -1;

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Stored only while a fetch is pending; onCreate treats the presence of this key as a
		// fetch interrupted by recreation.
		if (this.trackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
		}

		outState.putString("LastBad7Html", this.lastHtml);

		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is shown; otherwise the key
		// is not written and onCreate falls back to 0.
		if (this.showingTrackInfo && this.trackInfoView != null)
		{
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

		outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Asks the manager to rebuild the playlist from the four resource arrays and write it to the
	 * JSON file afterwards. The builder's id, modes and class name, with no tracks added, are
	 * handed over through setCurrentPlaylist before the service starts; the answer is a
	 * PLAYLIST_EXPANDED or ERROR broadcast.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev542547.app872069.Audio447239.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio447239_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio447239/playlist_0";
		builder.sourceType = Playlist.SourceType.AUTOMATIC;
		builder.shuffleMode = this.getShuffleMode();
		builder.repeatMode = this.getRepeatMode();
		builder.className = this.getClass().getName();

		Audio447239_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev542547.app872069.PlaylistManager.extra.FILES_RES_ID", R.array.Audio447239_track_files);
		intent.putExtra("com.mivorio.dev542547.app872069.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio447239_track_titles);
		intent.putExtra("com.mivorio.dev542547.app872069.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio447239_track_descriptions);
		intent.putExtra("com.mivorio.dev542547.app872069.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio447239_track_types);
		intent.putExtra("com.mivorio.dev542547.app872069.PlaylistManager.extra.FILENAME", "Audio447239_playlist.json");
		intent.putExtra("com.mivorio.dev542547.app872069.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		this.startService(intent);
		this.startRefreshAnimation();
	}

	/**
	 * Creates the adapter on the first call and later hands it the new playlist, then restores the
	 * saved scroll. With a playlist and a bound service, it also performs a requested auto-play;
	 * autoPlayTrack takes precedence over playFirstOnLoad.
	 */
	private void refreshPlaylistView()
	{
		if (this.recyclerView == null)
		{
			return;
		}

		if (this.recyclerView.getAdapter() == null)
		{
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio447239));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(this.playlist);
			}
		}

		this.restoreListScroll();

		// When the service is not bound yet, both flags stay set and onServiceConnected performs
		// the play request instead.
		if (this.playlist != null && this.audioService != null)
		{
			if (this.autoPlayTrack >= 0)
			{
				Playlist serviceList = this.audioService.getPlaylist();
				boolean isCurrent = this.playlist.matches(serviceList);
				// Playback starts only if the service is stopped, or paused on a different
				// playlist; for example, when the service is paused on this same playlist the
				// request is dropped and the paused track stays selected.
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !isCurrent))
				{
					this.playTrack(this.autoPlayTrack);
				}
				// Cleared whether or not playback started, so the request is used at most once.
				this.autoPlayTrack = -1;
				this.playFirstOnLoad = false;
			}
			else if (this.playFirstOnLoad)
			{
				Playlist serviceList = this.audioService.getPlaylist();
				boolean isCurrent = this.playlist.matches(serviceList);
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !isCurrent))
				{
					this.playTrack(0);
				}
				this.playFirstOnLoad = false;
			}
		}
	}

	@Override
	public void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is no longer
		// bound, are ignored.
		if (position < 0) return;

		this.playTrack(position);

		getEventKey();
		this.getActivityTitleForAnalytics();
	}

	/**
	 * Marks the index as current in the local playlist, then, if the adapter has an item there and
	 * the service is bound, gives the service this playlist and sends a play intent with the
	 * index. Without the service the index is set locally and nothing plays.
	 */
	private void playTrack(int index)
	{
		if (this.playlist != null)
		{
			this.playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
		AudioItem currentItem = adapter != null ? (AudioItem)adapter.getItem(index) : null;
		if (currentItem != null && this.audioService != null)
		{
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startMode = 0;
			this.audioService.setTrackChanging(false);

			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.mivorio.dev542547.app872069.extra.TRACK_INDEX", index);
			this.startService(intent);
			// Dropping the cached title view makes the next setTrackTitle look it up again.
			this.trackTitleView = null;

			// Reached after onServiceDisconnected, when audioService still holds a reference but
			// serviceBound is false; binding with the same intent reconnects.
			if (!this.serviceBound)
			{
				this.bindingPending = true;
				this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				this.updatePlayerUi();
			}
		}
	}

	/**
	 * Holds the shuffle and repeat modes; the list position uses getPreferences, which is a
	 * separate file named after the activity class.
	 */
	private SharedPreferences getPrefs()
	{
		return this.getSharedPreferences(Audio447239.PREF_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service, the local playlist and the indicator, then stores its name
	 * with commit, which writes synchronously. The message is shown as a toast only when
	 * non-empty; the options menu passes null.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (this.audioService != null)
		{
			this.audioService.setRepeatMode(mode);
		}
		if (this.playlist != null)
		{
			this.playlist.repeatMode = mode;
		}
		this.updateRepeatIndicator(mode);

		SharedPreferences prefs = this.getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(REPEAT_MODE_KEY, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			this.showToast(message);
		}
	}

	/**
	 * The local list is shuffled right away when SHUFFLE is chosen. The service's list is shuffled
	 * again only when hasSameOrder reports that it differs from the local list, or when there is
	 * no local list.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (this.playlist != null)
		{
			this.playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				this.playlist.shuffle();
			}
		}
		Playlist mediaPlayerPlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
		if (mediaPlayerPlaylist != null)
		{
			mediaPlayerPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				if (this.playlist != null ? !mediaPlayerPlaylist.hasSameOrder(this.playlist) : true)
				{
					mediaPlayerPlaylist.shuffle();
				}
			}
		}
		this.updateShuffleIndicator(mode);

		SharedPreferences prefs = this.getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(SHUFFLE_MODE_KEY, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			this.showToast(message);
		}
	}

	/**
	 * The saved preference comes first. loadSavedRepeatMode returns null only when getPrefs
	 * returns null; with nothing saved it yields OFF from the default name, so the playlist and
	 * service values are used only in that null case.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = this.loadSavedRepeatMode();

		if (repeatMode == null)
		{
			if (this.playlist != null)
			{
				repeatMode = this.playlist.repeatMode;
			}
			else if (this.audioService != null)
			{
				repeatMode = this.audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Same order as getRepeatMode: saved preference, then the local playlist, then the service,
	 * then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = this.loadSavedShuffleMode();
		if (shuffleMode == null)
		{
			if (this.playlist != null)
			{
				shuffleMode = this.playlist.shuffleMode;
			}
			else if (this.audioService != null)
			{
				shuffleMode = this.audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	private Playlist.RepeatMode loadSavedRepeatMode()
	{
		SharedPreferences prefs = this.getPrefs();

		// With no stored value, the default name "OFF" parses to RepeatMode.OFF.
		return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name())) : null;
	}

	private Playlist.ShuffleMode loadSavedShuffleMode()
	{
		SharedPreferences prefs = this.getPrefs();

		return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString(SHUFFLE_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	/**
	 * Scrolls to the first fully visible row stored by saveListState, or to row 0 when nothing was
	 * stored.
	 */
	private void restoreListScroll()
	{
		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int index = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null)
			{
				this.layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Stores the first fully visible row under "listIndex", and, with a playlist, its playback
	 * state name and current index under "playerState" and "currentTrack".
	 */
	private void saveListState()
	{
		if (this.layoutManager != null)
		{
			int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION means no row is fully visible, as when the list is empty or one row is
			// taller than the screen. Position 0 is stored then.
			if (index == RecyclerView.NO_POSITION)
			{
				index = 0;
			}

			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);

					if (this.playlist != null)
					{
						editor.putString("playerState", this.playlist.playbackState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * The share item is forced into the toolbar with its icon when enabled and removed otherwise.
	 * The refresh item is kept only when needRefreshAction is set, and an animation requested
	 * earlier is started now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (this.shareMenuEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (this.needRefreshAction)
		{
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.progressPending)
			{
				this.startRefreshAnimation();
			}
		}
		else
		{
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Runs before each display of the menu, checking the submenu entries that match the current
	 * modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null)
		{
			SubMenu shuffleModeSubMenu = shuffleModeItem.getSubMenu();
			if (shuffleModeSubMenu != null)
			{
				Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
				// Any shuffle mode other than SEQUENTIAL checks the "on" entry.
				MenuItem child = shuffleModeSubMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (child != null)
				{
					child.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu repeatSubMenu = repeatItem.getSubMenu();
			if (repeatSubMenu != null)
			{
				Playlist.RepeatMode repeatMode = this.getRepeatMode();
				int menuItemId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case ONE_TRACK: { menuItemId = R.id.repeat_mode_single; break; }
					case ALL_TRACKS: { menuItemId = R.id.repeat_mode_all; break; }
					default: { menuItemId = R.id.repeat_mode_off; break; }
				}
				MenuItem child = repeatSubMenu.findItem(menuItemId);
				if (child != null)
				{
					child.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			// With a prepared service, the message is "listening to" plus its now-playing text,
			// unless that text is empty or the no-track string, followed by the item's uri for web
			// links. Otherwise the local current item is described; an empty message falls back to
			// the app name.
			case R.id.share:
			{
				String message = "";
				if (this.audioService != null && this.audioService.isPrepared())
				{
					String nowPlayingText = this.audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(this.getString(R.string.no_track)))
					{
						message = this.getString(R.string.listening_to, nowPlayingText);
					}
					AudioItem currentAudioItem = this.audioService.getCurrentItem();
					if (currentAudioItem != null && currentAudioItem.isWebLink())
					{
						if (message.length() > 0)
						{
							message += " ";
						}
						// Example: now-playing text "Song" and a web link item give the formatted
						// "Song" text, a space and the item's uri.
						message += currentAudioItem.uri;
					}
				}
				else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
				{
					message = this.buildListeningText(this.playlist.getCurrentItem());
				}

				if (message.length() == 0)
				{
					message = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, message);
				this.startActivity(shareIntent);

				handled = true;
				break;
			}

			// The repeat entries need a loaded playlist; without one, handled stays false and the
			// item goes on to the superclass.
			case R.id.repeat_mode_off:
			{
				if (this.playlist != null)
				{
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_single:
			{
				if (this.playlist != null)
				{
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_all:
			{
				if (this.playlist != null)
				{
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}

			// handled stays false for both shuffle entries, so the item is also passed on to
			// super.onOptionsItemSelected after the mode is set.
			case R.id.shuffle_mode_off:
			{
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}

			case R.id.shuffle_mode_on:
			{
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}

			case R.id.refresh:
			{
				// The scroll position is saved before the expansion replaces the list, so
				// refreshPlaylistView can restore it afterwards.
				this.saveListState();
				this.expandPlaylist();

				getEventKey();
				this.getActivityTitleForAnalytics();

				handled = true;
				break;
			}

			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				handled = true;
				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
				{
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				handled = true;
				break;
			}
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * True only when the service is bound and its playlist matches the local one; the receivers,
	 * the seek bar and the play/pause buttons depend on this test.
	 */
	private boolean isPlaylistActive()
	{
		return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
	}

	/**
	 * Each entry uses the row position as its item id and the action as its group id;
	 * onContextItemSelected reads them back with getItemId and getGroupId. Invalid positions
	 * produce no entries.
	 */
	@Override
	public void buildContextMenu(final ContextMenu menu, final int position)
	{
		if (this.playlist == null || !this.playlist.isValidIndex(position)) return;

		AudioItem item = this.playlist.getItem(position);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(MENU_GROUP_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (this.ringtoneEnabled)
		{
			// Setting a ringtone is offered only where isTelephonyAvailable reports a phone radio,
			// or when there is no TelephonyManager.
			if (this.isTelephonyAvailable())
			{
				menu.add(MENU_GROUP_SET_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
		}

		if (this.notificationEnabled)
		{
			menu.add(MENU_GROUP_SET_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}

		if (this.alarmEnabled)
		{
			menu.add(MENU_GROUP_SET_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}

		if (this.shareEnabled)
		{
			menu.add(MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id carries the playlist position; -1 does not belong to a playlist row and goes
		// to the superclass.
		int menuItemIndex = item.getItemId();
		if (menuItemIndex == -1)
		{
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		switch (groupId)
		{
			case MENU_GROUP_SHARE:
			{
				if (!this.shareEnabled)
				{
					break;
				}

				// Shares one row's description built by buildListeningText, with the app name as
				// fallback if the text is empty.
				if (this.playlist != null)
				{
					AudioItem selectedItem = this.playlist.getItem(menuItemIndex);
					if (selectedItem != null)
					{
						String message = this.buildListeningText(selectedItem);
						if (message.length() == 0)
						{
							message = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId));
						}

						Intent shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, message);
						this.startActivity(shareIntent);
					}
					else
					{
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			}

			case MENU_GROUP_SET_RINGTONE:
			{
				if (!this.ringtoneEnabled)
				{
					break;
				}

				// Setting a sound takes two grants in order: the system write-settings access
				// first, then storage permission. The position travels in pendingTrackIndex
				// across the settings screen and the permission dialog.
				if (!this.canWriteSettings())
				{
					this.ensureWriteSettingsPermission(MY_PERMISSIONS_REQUEST_SET_RINGTONE, menuItemIndex);
					break;
				}

				this.ensureStoragePermission(MY_PERMISSIONS_REQUEST_SET_RINGTONE, menuItemIndex);
				break;
			}

			case MENU_GROUP_SET_NOTIFICATION:
			{
				if (!this.notificationEnabled)
				{
					break;
				}

				if (!this.canWriteSettings())
				{
					this.ensureWriteSettingsPermission(MY_PERMISSIONS_REQUEST_SET_NOTIFICATION, menuItemIndex);
					break;
				}

				this.ensureStoragePermission(MY_PERMISSIONS_REQUEST_SET_NOTIFICATION, menuItemIndex);
				break;
			}

			case MENU_GROUP_SET_ALARM:
			{
				if (!this.alarmEnabled)
				{
					break;
				}

				if (!this.canWriteSettings())
				{
					this.ensureWriteSettingsPermission(MY_PERMISSIONS_REQUEST_SET_ALARM, menuItemIndex);
					break;
				}

				this.ensureStoragePermission(MY_PERMISSIONS_REQUEST_SET_ALARM, menuItemIndex);
				break;
			}

			// Play and resume both go through playTrack, which sets the index and sends the play
			// command.
			case MENU_GROUP_PLAY:
			case MENU_GROUP_RESUME:
			{
				this.playTrack(menuItemIndex);

				getEventKey();
				this.getActivityTitleForAnalytics();

				break;
			}

			// The pause command is sent only when the row is the current item of the playlist the
			// service is playing; other rows are ignored.
			case MENU_GROUP_PAUSE:
			{
				if (this.audioService != null && this.playlist != null)
				{
					boolean isCurrent = this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrent(menuItemIndex);
					if (isCurrent)
					{
						this.audioService.startMode = 0;
						this.audioService.setTrackChanging(false);
						this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
					}
				}
				break;
			}

			case MENU_GROUP_STOP:
			{
				if (this.audioService != null && this.playlist != null)
				{
					boolean isCurrent = this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrent(menuItemIndex);
					if (isCurrent)
					{
						this.audioService.startMode = 0;
						this.audioService.setTrackChanging(false);
						this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
					}
				}
				break;
			}

			// For the row being played, playback jumps to 0 and the stored progress is cleared;
			// for another row only the stored progress is cleared, which needs the cache service.
			// The list is redrawn when anything changed.
			case MENU_GROUP_RESET:
			{
				boolean cacheUpdated = false;
				if (this.audioService != null && this.playlist != null)
				{
					boolean isCurrent = this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrent(menuItemIndex);
					if (isCurrent)
					{
						this.audioService.startMode = 0;
						this.audioService.setTrackChanging(false);
						this.audioService.seekTo(0);

						if (this.cacheService != null)
						{
							this.cacheService.setItemProgress(this.playlist.getItemKey(menuItemIndex), 0);
						}

						cacheUpdated = true;
					}
					else
					{
						if (this.cacheService != null)
						{
							this.cacheService.setItemProgress(this.playlist.getItemKey(menuItemIndex), 0);
							cacheUpdated = true;
						}
					}

					if (cacheUpdated)
					{
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}

			case MENU_GROUP_INFO:
			{
				if (this.playlist != null)
				{
					AudioItem selectedItem = this.playlist.getItem(menuItemIndex);
					if (selectedItem != null)
					{
						// The item is stored before showDialog, because onPrepareDialog reads
						// trackInfoItem to start the fetch.
						this.trackInfoItem = selectedItem;
						this.showDialog(DIALOG_GET_TRACK_INFO_ID);
					}
				}

				break;
			}

			// Only cacheable items that are not live streams are downloaded, through the bound
			// cache service or, when it is not bound, through a DOWNLOAD intent.
			case MENU_GROUP_CACHE:
			{
				if (this.playlist != null)
				{
					AudioItem selectedItem = this.playlist.getItem(menuItemIndex);
					if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.trackType.isLiveStream())
					{
						if (this.cacheService != null)
						{
							this.cacheService.downloadFile(selectedItem.uri);
						}
						else
						{
							Intent serviceIntent = new Intent("com.mivorio.dev542547.app872069.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.mivorio.dev542547.app872069.extra.FROM_URI", selectedItem.uri);
							serviceIntent.putExtra("com.mivorio.dev542547.app872069.extra.AUTOPLAY", false);
							this.startService(serviceIntent);
						}
					}
				}
				break;
			}

			// Builds a pending play intent for this row so the download can start playback when
			// done, plus a pending load intent the service can use to read the playlist file. Two
			// request codes from RequestCodeGenerator keep the two PendingIntents distinct, since
			// PendingIntents with the same code and intent would be shared.
			case MENU_GROUP_CACHE_AND_PLAY:
			{
				if (this.playlist != null)
				{
					AudioItem selectedItem = this.playlist.getItem(menuItemIndex);
					if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.trackType.isLiveStream())
					{
						int nextReqCode = RequestCodeGenerator.next();
						Playlist playlist = this.playlist;
						String trackName = selectedItem.title;
						Intent contentIntent = new Intent("com.mivorio.dev542547.app872069.audio.action.PLAY", null, this, AudioService.class);
						contentIntent.putExtra("com.mivorio.dev542547.app872069.extra.TRACK_INDEX", menuItemIndex);
						contentIntent.putExtra("com.mivorio.dev542547.app872069.extra.PLAYER_TYPE", 0);
						if (playlist != null)
						{
							contentIntent.putExtra("com.mivorio.dev542547.app872069.extra.PLAYLIST_ID", playlist.id);
						}
						contentIntent.putExtra("com.mivorio.dev542547.app872069.extra.PLAYLIST_MANAGER_PREFIX", Audio447239_PlaylistManager.getActionPrefix());
						if (trackName != null && !trackName.isEmpty())
						{
							contentIntent.putExtra("com.mivorio.dev542547.app872069.extra.TITLE", trackName);
						}

						Intent loadIntent = Audio447239_PlaylistManager.createLoadIntent(this, "Audio447239_playlist.json");
						contentIntent.putExtra("com.mivorio.dev542547.app872069.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
						PendingIntent pi = PendingIntent.getService(this, nextReqCode, contentIntent, 0);
						if (pi != null)
						{
							if (this.cacheService != null)
							{
								this.cacheService.enqueueDownload(selectedItem.uri, false, true, pi);
							}
							else
							{
								Intent serviceIntent = new Intent("com.mivorio.dev542547.app872069.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.mivorio.dev542547.app872069.extra.FROM_URI", selectedItem.uri);
								serviceIntent.putExtra("com.mivorio.dev542547.app872069.extra.AUTOPLAY", true);
								serviceIntent.putExtra("com.mivorio.dev542547.app872069.extra.AUTOPLAY_INTENT", pi);
								this.startService(serviceIntent);
							}

							getEventKey();
							this.getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}

			// Deletes the row's cached file through the bound service, or through a DELETE intent
			// when it is not bound.
			case MENU_GROUP_DELETE_CACHE:
			{
				if (this.playlist != null)
				{
					AudioItem selectedItem = this.playlist.getItem(menuItemIndex);
					if (selectedItem != null)
					{
						if (this.cacheService != null)
						{
							this.cacheService.deleteCache(selectedItem.uri);
						}
						else
						{
							Intent serviceIntent = new Intent("com.mivorio.dev542547.app872069.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.mivorio.dev542547.app872069.extra.FROM_URI", selectedItem.uri);
							this.startService(serviceIntent);
						}
					}
				}
				break;
			}

			// Cancelling needs the bound cache service; without it the item is ignored.
			case MENU_GROUP_CANCEL_DOWNLOAD:
			{
				if (this.playlist != null && this.cacheService != null)
				{
					AudioItem selectedItem = this.playlist.getItem(menuItemIndex);
					if (selectedItem != null)
					{
						this.cacheService.cancelDownload(selectedItem.uri);
					}
				}
				break;
			}

			default:
			{
				return super.onContextItemSelected(item);
			}
		}

		return true;
	}

	/**
	 * Stores the request code and position, then checks the storage permission. Without it, a
	 * rationale dialog or the system dialog follows and the answer arrives in
	 * onRequestPermissionsResult; with it, the sound is set at once and the pending values are
	 * cleared.
	 */
	private void ensureStoragePermission(int requestCode, int trackIndex)
	{
		this.pendingRequest = requestCode;
		this.pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				this.showConfirmDialog(this.getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialogInterface, int whichButton)
							{
								switch (whichButton)
								{
									case DialogInterface.BUTTON_POSITIVE:
									{
										// The dialog callback runs later, so it reads the stored
										// pendingRequest instead of the method parameter.
										ActivityCompat.requestPermissions(Audio447239.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												Audio447239.this.pendingRequest);
										break;
									}

									case DialogInterface.BUTTON_NEGATIVE:
									default:
									{
										Audio447239.this.pendingRequest = -1;
										Audio447239.this.pendingTrackIndex = -1;
									}
								}
							}
						}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(final DialogInterface dialog)
					{
						Audio447239.this.pendingRequest = -1;
						Audio447239.this.pendingTrackIndex = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else
		{
			// Maps the request code to the RingtoneManager type; codes outside the three cases do
			// nothing.
			switch (requestCode)
			{
				case MY_PERMISSIONS_REQUEST_SET_RINGTONE:
				{
					this.setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case MY_PERMISSIONS_REQUEST_SET_NOTIFICATION:
				{
					this.setTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case MY_PERMISSIONS_REQUEST_SET_ALARM:
				{
					this.setTrackAs(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			this.pendingRequest = -1;
			this.pendingTrackIndex = -1;
		}
	}

	/**
	 * The same click listener serves OK and Cancel, and tells them apart by the button constant it
	 * receives.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
	{
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create()
			.show();
	}

	/**
	 * Uses the position stored when the request started. The pending values are cleared after
	 * every result, including codes handled by the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case MY_PERMISSIONS_REQUEST_SET_RINGTONE:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					this.setTrackAs(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case MY_PERMISSIONS_REQUEST_SET_NOTIFICATION:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					this.setTrackAs(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case MY_PERMISSIONS_REQUEST_SET_ALARM:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					this.setTrackAs(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		this.pendingRequest = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * Opens the system write-settings page for this package after a confirmation dialog; the
	 * outcome is checked in onActivityResult under REQUEST_WRITE_SETTINGS. Declining or cancelling
	 * clears the pending values.
	 */
	private void ensureWriteSettingsPermission(int requestCode, int trackIndex)
	{
		this.pendingRequest = requestCode;
		this.pendingTrackIndex = trackIndex;

		String message = this.getString(R.string.write_settings_permission_request);
		this.showConfirmDialog(message, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int whichButton)
			{
				switch(whichButton)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent in = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						in.setData(Uri.parse("package:com.mivorio.dev542547.app872069"));
						Audio447239.this.startActivityForResult(in, REQUEST_WRITE_SETTINGS);
						break;
					}

					case DialogInterface.BUTTON_NEGATIVE:
					default:
					{
						Audio447239.this.pendingRequest = -1;
						Audio447239.this.pendingTrackIndex = -1;
					}
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(final DialogInterface dialog)
			{
				Audio447239.this.pendingRequest = -1;
				Audio447239.this.pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Below Android 6.0 write-settings access is granted at install, so the check passes.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		else
		{
			return true;
		}
	}

	/**
	 * Called when a live stream query ends, possibly off the UI thread; the dialog work is posted
	 * to the handler. Example: item title "Radio" and stream title "Now" give "Radio", two line
	 * separators, then "Now".
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		// Track info task completed.
		this.trackInfoTask = null;
		this.trackInfoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					Audio447239.this.removeDialog(DIALOG_GET_TRACK_INFO_ID);
					if (info != null && info != StreamInfo.empty())
					{
						String separator = System.getProperty("line.separator");
						if (info.getTitle().length() > 0)
						{
							Audio447239.this.trackInfoTitle = item.title
									+ separator
									+ separator
									+ info.getTitle();
						}
						else
						{
							Audio447239.this.trackInfoTitle = item.title;
						}

						// Builds the stream status block one line at a time: online or offline by
						// whether status is non-zero, then current listeners out of slots, peak,
						// maximum and bitrate.
						Audio447239.this.trackInfoShoutcast = Audio447239.this.getString(
								info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
								+ separator
								+ Audio447239.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.listenerSlots)
								+ separator
								+ Audio447239.this.getString(R.string.metadata_peak_listeners, info.peakListeners)
								+ separator
								+ Audio447239.this.getString(R.string.metadata_max_listeners, info.maxListeners)
								+ separator
								+ Audio447239.this.getString(R.string.metadata_bitrate, info.bitrate);
					}
					else
					{
						Audio447239.this.trackInfoTitle = item.title;
						Audio447239.this.trackInfoShoutcast = "";
					}

					// Live streams show no artist, album or year, so those dialog sections are
					// hidden.
					Audio447239.this.trackInfoArtist = "";
					Audio447239.this.trackInfoAlbum = "";
					Audio447239.this.trackInfoYear = "";

					Audio447239.this.trackInfoDescription = item.description;
					Audio447239.this.trackInfoScrollY = 0;

					Audio447239.this.showingTrackInfo = true;
					Audio447239.this.showDialog(DIALOG_SHOW_TRACK_INFO_ID);

					Audio447239.this.isDifferentHtml(item.uri);
				}
			});
		}
	}

	/**
	 * True for a non-null uri that differs from lastHtml; a null uri gives false.
	 */
	private boolean isDifferentHtml(String uri)
	{
		return uri != null && !uri.equals(this.lastHtml);
	}

	/**
	 * Managed dialogs: each id is created once and reused until removeDialog, and onPrepareDialog
	 * runs before every showing. The fetch paths call removeDialog so the next request builds a
	 * fresh progress dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case DIALOG_GET_TRACK_INFO_ID:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the running task and forgets the item, so a
				// late result is not shown.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (Audio447239.this.trackInfoTask != null)
						{
							Audio447239.this.trackInfoTask.cancel(true);
							Audio447239.this.trackInfoTask = null;
							Audio447239.this.trackInfoItem = null;
							Audio447239.this.removeDialog(DIALOG_GET_TRACK_INFO_ID);
						}
					}
				});
				break;
			}

			case DIALOG_SHOW_TRACK_INFO_ID:
			{
				// Kept in a field so onPrepareDialog can fill its views and onSaveInstanceState
				// can read its scroll offset.
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(this.trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int whichButton)
							{
								Audio447239.this.showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								Audio447239.this.showingTrackInfo = false;
							}
						})
						.create();
				break;
			}

			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	private View trackInfoView;

	/**
	 * For the progress dialog, this starts the fetch for trackInfoItem: live streams query the
	 * stream with StreamInfoTask, assets read a file descriptor with AssetInfoTask, and other
	 * items use ItemInfoTask. The show dialog is filled from the stored trackInfo fields.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case DIALOG_GET_TRACK_INFO_ID:
			{
				final AudioItem item = this.trackInfoItem;
				if (item != null)
				{
					if (item.trackType.isLiveStream())
					{
						if (this.isDifferentHtml(item.uri))
						{
							this.trackInfoItem = item;

							OnStreamInfoReceivedListener streamInfoListener = new OnStreamInfoReceivedListener()
							{
								@Override
								public void onStreamInfoReceived(final StreamInfo info)
								{
									Audio447239.this.showTrackInfo(item, info);
								}
							};

							// Query the live stream for its metadata.
							StreamInfoTask task = new StreamInfoTask(streamInfoListener);
							this.trackInfoTask = task;
							task.execute(item.uri);
						}
						else
						{
							this.showTrackInfo(item, StreamInfo.empty());
						}
					}
					else
					{
						this.trackInfoItem = item;

						// Shared by the asset and item tasks. It clears the task state and posts
						// the dialog swap to the UI thread, since the callback thread is not known
						// here.
						final AsyncTaskCompleteListener<Map<String, String>> infoListener = new AsyncTaskCompleteListener<Map<String, String>>()
						{
							@Override
							public void onTaskComplete(final Map<String, String> result)
							{
								// Track info task completed.
								Audio447239.this.trackInfoTask = null;
								Audio447239.this.trackInfoItem = null;

								if (Audio447239.this.handler != null)
								{
									Audio447239.this.handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											Audio447239.this.removeDialog(DIALOG_GET_TRACK_INFO_ID);
											// The dialog shows the item's title and description, as
											// on the other screens; the metadata map is not shown.
											Audio447239.this.trackInfoArtist = "";
											Audio447239.this.trackInfoAlbum = "";
											Audio447239.this.trackInfoYear = "";
											Audio447239.this.trackInfoShoutcast = "";

											Audio447239.this.trackInfoTitle = item.title;
											Audio447239.this.trackInfoDescription = item.description;
											Audio447239.this.trackInfoScrollY = 0;

											Audio447239.this.showingTrackInfo = true;
											Audio447239.this.showDialog(DIALOG_SHOW_TRACK_INFO_ID);
										}
									});
								}
							}
						};

						// openFd throws IOException when the asset is missing or cannot be opened
						// as a file descriptor, which leads to the error toast below instead of
						// the info dialog.
						if (item.isAsset())
						{
							AssetInfoTask task = new AssetInfoTask(infoListener);
							this.trackInfoTask = task;

							try
							{
								String filename = item.uri;
								// Example: folder "audio" and uri "a.mp3" give "audio/a.mp3". A
								// null or empty folder, or no playlist yet (a dialog restored
								// while it loads), uses the file name alone.
								String audioDir = this.playlist != null ? this.playlist.folder : null;
								String path = audioDir != null && !"".equals(audioDir) ? audioDir + "/" + filename : filename;
								AssetFileDescriptor assetFd = this.getAssets().openFd(path);
								task.execute(assetFd);
							}
							catch (IOException e)
							{
								e.printStackTrace();

								// Track info task failed
								this.trackInfoTask = null;
								this.trackInfoItem = null;

								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											Audio447239.this.removeDialog(DIALOG_GET_TRACK_INFO_ID);
											String infoText = Audio447239.this.getString(R.string.error_getting_audio_info, item.uri);
											Toast.makeText(Audio447239.this, infoText, Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						}
						else
						{
							ItemInfoTask task = new ItemInfoTask(infoListener);
							this.trackInfoTask = task;
							task.execute(item.uri);
						}
					}
				}
				else
				{
					// Track info task failed:
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								Audio447239.this.removeDialog(DIALOG_GET_TRACK_INFO_ID);
								String infoText = "Error: Can't get track info without audio item.";
								Toast.makeText(Audio447239.this, infoText, Toast.LENGTH_LONG).show();
							}
						});
					}
				}

				break;
			}

			case DIALOG_SHOW_TRACK_INFO_ID:
			{
				// Each optional section (artist, album, year, stream status, description) shows
				// its heading, divider and text when its string is non-empty and is hidden with
				// GONE otherwise; the title falls back to the no-title string.
				if (this.showingTrackInfo && this.trackInfoView != null)
				{
					TextView titleView = this.trackInfoView.findViewById(R.id.title_text);
					if (titleView != null)
					{
						if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
						{
							titleView.setText(this.trackInfoTitle);
						}
						else
						{
							titleView.setText(this.getString(R.string.track_has_no_title));
						}
					}

					View view = this.trackInfoView.findViewById(R.id.artist_heading);
					View line = this.trackInfoView.findViewById(R.id.artist_line);
					TextView textView = this.trackInfoView.findViewById(R.id.artist_text);
					if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
					{
						if (view != null) view.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(this.trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (view != null) view.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}

					view = this.trackInfoView.findViewById(R.id.album_heading);
					line = this.trackInfoView.findViewById(R.id.album_line);
					textView = this.trackInfoView.findViewById(R.id.album_text);
					if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
					{
						if (view != null) view.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(this.trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (view != null) view.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}

					view = this.trackInfoView.findViewById(R.id.year_heading);
					line = this.trackInfoView.findViewById(R.id.year_line);
					textView = this.trackInfoView.findViewById(R.id.year_text);
					if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
					{
						if (view != null) view.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(this.trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (view != null) view.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}

					view = this.trackInfoView.findViewById(R.id.shoutcast_heading);
					line = this.trackInfoView.findViewById(R.id.shoutcast_line);
					textView = this.trackInfoView.findViewById(R.id.shoutcast_text);
					if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
					{
						if (view != null) view.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(this.trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (view != null) view.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}

					view = this.trackInfoView.findViewById(R.id.description_heading);
					line = this.trackInfoView.findViewById(R.id.description_line);
					textView = this.trackInfoView.findViewById(R.id.description_text);
					if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
					{
						if (view != null) view.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(this.trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							// Restore scroll position once the layout has been done.
							final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, Audio447239.this.trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (view != null) view.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
				}
				break;
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The result code is not used; whether access was granted is checked again with
		// canWriteSettings.
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			if (this.canWriteSettings())
			{
				// Continues to the storage step only when the request is still pending; a refusal
				// in either dialog already reset both values.
				if (this.pendingRequest != -1 && this.pendingTrackIndex != -1)
				{
					this.ensureStoragePermission(this.pendingRequest, this.pendingTrackIndex);
				}
			}
			else
			{
				this.pendingRequest = -1;
				this.pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A missing TelephonyManager counts as available; a device reporting PHONE_TYPE_NONE, such as
	 * one without a phone radio, does not.
	 */
	private boolean isTelephonyAvailable()
	{
		TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
	 * and a phone radio for ringtones. On success it hands the item, the playlist folder and the
	 * type to SetRingtoneService; each failure ends with its own toast.
	 */
	private void setTrackAs(int index, int ringtoneType)
	{
		if (isExternalStorageMounted())
		{
			if (this.playlist != null)
			{
				AudioItem item;
				if (this.playlist.isValidIndex(index))
				{
					item = this.playlist.getItem(index);
				}
				else
				{
					item = null;
				}

				if (item != null)
				{
					if (item.trackType.isLiveStream())
					{
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}

					if (!this.isTelephonyAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev542547.app872069.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev542547.app872069.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
					intent.putExtra("com.mivorio.dev542547.app872069.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					this.startService(intent);
					return;
				}

				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}

			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Alarm is tested first, then ringtone and notification; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		if (ringtoneType != RingtoneManager.TYPE_ALARM)
		{
			switch (ringtoneType)
			{
				case RingtoneManager.TYPE_RINGTONE:
					return this.getString(R.string.ringtone);
				case RingtoneManager.TYPE_NOTIFICATION:
					return this.getString(R.string.notification_sound);
				default:
					throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		return this.getString(R.string.alarm_sound);
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Builds "title (artist, album, year)" from the available details, e.g. title "T", artist "A",
	 * no album and year "Y" give "T (A, Y)". A web link adds a space and its uri. Without a title
	 * the uri is used, and the result is formatted into the listening_to string.
	 */
	private String buildListeningText(AudioItem item)
	{
		String text = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Append the available details in parentheses, e.g. "Title (Artist, Album, Year)".
				if (hasArtist || hasAlbum || hasYear)
				{
					String details = title + " (";
					if (hasArtist)
					{
						details = details + artist;
						if (hasAlbum)
						{
							details = details + ", " + album;
						}
						if (hasYear)
						{
							details = details + ", " + year;
						}
					}
					else if (hasAlbum)
					{
						details = details + album;
						if (hasYear)
						{
							details = details + ", " + year;
						}
					}
					else if (hasYear)
					{
						details = details + year;
					}
					title = details + ")";
				}

				text = item.isWebLink() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			}
			else
			{
				String url = item.uri;
				if (url != null && url.length() > 0)
				{
					text = item.uri;
				}
			}
		}
		return this.getString(R.string.listening_to, text);
	}

	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}

		int id = view.getId();
		if (id == R.id.play)
		{
			// Gives the service this playlist and plays its current index, or index 0 when there
			// is no playlist.
			if (this.audioService != null)
			{
				this.audioService.setPlaylist(this.playlist);
				this.audioService.startMode = 0;
				Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
				intent.putExtra("com.mivorio.dev542547.app872069.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev542547.app872069.extra.PLAYER_TYPE", 0);
				this.startService(intent);

				getEventKey();
				this.getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (this.audioService != null)
			{
				this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
			}
		}
		else if (id == R.id.stop)
		{
			if (this.audioService != null)
			{
				this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
			}
		}
		else if (id == R.id.prev)
		{
			// When the service plays this playlist the command goes to the service; otherwise only
			// the local index moves and the list is redrawn, without starting playback.
			if (this.isPlaylistActive())
			{
				this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
				return;
			}
			if (this.playlist != null)
			{
				this.playlist.previous();
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.next)
		{
			if (this.isPlaylistActive())
			{
				this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
				return;
			}
			if (this.playlist != null)
			{
				this.playlist.next(Playlist.AdvanceType.MANUAL);
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Toggles between SEQUENTIAL and SHUFFLE and confirms the new mode with a toast.
			if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				return;
			}
			this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			// Cycle through off -> one track -> all tracks -> off.
			switch (this.getRepeatMode())
			{
				case OFF:
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Dialog ids, permission request codes and menu group ids are separate number spaces, so equal
	 * values across the groups do not clash.
	 */
	private static final int DIALOG_SHOW_TRACK_INFO_ID = 2;
	private static final int DIALOG_GET_TRACK_INFO_ID = 3;

	private static final int MY_PERMISSIONS_REQUEST_SET_RINGTONE = 1;
	private static final int MY_PERMISSIONS_REQUEST_SET_NOTIFICATION = 2;
	private static final int MY_PERMISSIONS_REQUEST_SET_ALARM = 3;

	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Group ids route context menu actions in onContextItemSelected and must stay distinct from
	 * each other.
	 */
	private static final int MENU_GROUP_SET_RINGTONE = 1;
	private static final int MENU_GROUP_SET_NOTIFICATION = 2;
	private static final int MENU_GROUP_SET_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_INFO = 6;
	private static final int MENU_GROUP_CACHE_AND_PLAY = 11;
	private static final int MENU_GROUP_CACHE = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_RESUME = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_RESET = 18;
	private static final int MENU_GROUP_DELETE_CACHE = 19;

	/**
	 * Gets the service from the LocalBinder, marks the bind as done and refreshes the controls. A
	 * paused service on this playlist restarts the blinking that onStop stopped. Then the two
	 * playlists are reconciled, and a pending auto-play runs here without the stopped or paused
	 * check that refreshPlaylistView applies.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioService = (AudioService)((LocalBinder)service).serviceRef.get();
			serviceBound = true;

			updatePlayerUi();

			if (audioService != null && isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				if (blinkTimer != null)
				{
					blinkTimer.start();
				}
			}

			if (playlist != null && audioService != null)
			{
				Playlist serviceList = audioService.getPlaylist();
				// When the service already holds a matching, non-empty playlist, the activity
				// adopts that object so index and mode changes on one side are seen by the other.
				if (serviceList != null && serviceList.size() != 0)
				{
					if (playlist.matches(serviceList))
					{
						// Share the service's playlist object.
						playlist = serviceList;

						audioService.startMode = 0;
						audioService.setTrackChanging(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(serviceList);
						}
					}
				}
				else
				{
					// The service has no tracks yet, so give it this activity's playlist.
					audioService.setPlaylist(playlist);
					audioService.startMode = 0;
					audioService.setTrackChanging(false);
				}

				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstOnLoad = false;
				}
				else if (playFirstOnLoad)
				{
					playTrack(0);
					playFirstOnLoad = false;
				}
			}

			// Redrawn after connecting because the modes may now come from the service's playlist.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		// Only serviceBound is cleared; audioService keeps its reference, and playTrack rebinds
		// when it finds serviceBound false.
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

	/**
	 * On connect, the shared "audio_cache.dat" is merged in before switching to this screen's own
	 * cache file, then a CacheSyncTask brings the rows' cache state in line with the files on
	 * disk.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			cacheService = (AudioCacheService)((LocalBinder)service).serviceRef.get();
			cacheBound = true;
			cacheService.mergeCacheFile("audio_cache.dat");
			cacheService.switchToFile("Audio447239_cache.dat");
			// The rows' cache state is brought from the service once it is connected.
			syncTask = new CacheSyncTask();
			syncTask.activity = Audio447239.this;
			syncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			cacheSession = null;
		}
	};

	/**
	 * True when the cache service is bound and the file named by the cache entry exists at the
	 * path the service reports; a null or empty name gives false.
	 */
	private boolean isCachedFileExisting(String fileName)
	{
		return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getFilePath(fileName)).exists();
	}

	// Hands the newly loaded playlist to the service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// When the service already plays a list that differs from the local one but matches the
		// new one, the new list gets the service's current track. The service's index is kept when
		// it still points at the playing item; otherwise the item is searched in the new list,
		// first as an item, then by uri. A non-matching service list returns early, untouched.
		if (this.audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.checkState();
				if (!servicePlaylist.isSameAs(this.playlist))
				{
					if (!servicePlaylist.matches(newPlaylist))
					{
						return;
					}

					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem()))
					{
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								// Example: the playing item is not found by indexOf but its uri
								// sits at row 5 of the new list, so row 5 becomes current.
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playback state is copied so the new list reports what the service is doing
				// before it replaces the service's list.
				newPlaylist.playbackState = this.audioService.getPlaybackState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startMode = 0;
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.mivorio.dev542547.app872069.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.mivorio.dev542547.app872069.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies playlist manager results on the UI thread. Loaded and expanded lists take the saved
	 * shuffle and repeat modes and are synced to the service and the view; a loaded list is also
	 * saved. A failed load falls back to expanding, and an expansion error stops the refresh
	 * animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev542547.app872069.Audio447239.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Evaluated before this.playlist is replaced, so it tells whether the service had
				// no playlist or was playing the previous local list.
				boolean isActive = Audio447239.this.audioService != null && (Audio447239.this.audioService.getPlaylist() == null || Audio447239.this.audioService.getPlaylist().matches(Audio447239.this.playlist));
				Playlist.RepeatMode repeatMode = Audio447239.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio447239.this.getShuffleMode();

				Playlist playlist = Audio447239_PlaylistManager.getCurrentPlaylist();
				if (playlist != null)
				{
					Audio447239.this.playlist = playlist;
					Audio447239.this.playlist.repeatMode = repeatMode;
					Audio447239.this.playlist.shuffleMode = shuffleMode;

					Audio447239.this.syncServicePlaylist(Audio447239.this.playlist);
					Audio447239.this.refreshPlaylistView();

					Audio447239.this.updateShuffleIndicator(Audio447239.this.getShuffleMode());
					Audio447239.this.updateRepeatIndicator(Audio447239.this.getRepeatMode());

					Audio447239.this.savePlaylist();

					// When the service was playing the old list, it is switched to the new one
					// even if syncServicePlaylist returned early.
					if (isActive)
					{
						Audio447239.this.audioService.setPlaylist(Audio447239.this.playlist);
						Audio447239.this.audioService.startMode = 0;
					}

					Audio447239.this.updatePlayerUi();
					if (audioService != null && isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
					}
				}
			}
			else if ("com.mivorio.dev542547.app872069.Audio447239.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved file, so the list is rebuilt from the resource arrays.
				Audio447239.this.expandPlaylist();
			}
			else if ("com.mivorio.dev542547.app872069.Audio447239.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean isActive = Audio447239.this.audioService != null && (Audio447239.this.audioService.getPlaylist() == null || Audio447239.this.audioService.getPlaylist().matches(Audio447239.this.playlist));
				Playlist.RepeatMode repeatMode = Audio447239.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio447239.this.getShuffleMode();

				Playlist playlist = Audio447239_PlaylistManager.getCurrentPlaylist();
				if (playlist != null)
				{
					Audio447239.this.playlist = playlist;
					Audio447239.this.playlist.repeatMode = repeatMode;
					Audio447239.this.playlist.shuffleMode = shuffleMode;

					Audio447239.this.syncServicePlaylist(Audio447239.this.playlist);
					Audio447239.this.refreshPlaylistView();

					Audio447239.this.updateShuffleIndicator(Audio447239.this.getShuffleMode());
					Audio447239.this.updateRepeatIndicator(Audio447239.this.getRepeatMode());

					if (isActive)
					{
						Audio447239.this.audioService.setPlaylist(Audio447239.this.playlist);
						Audio447239.this.audioService.startMode = 0;
					}
				}
				Audio447239.this.stopRefreshAnimation();
			}
			else if ("com.mivorio.dev542547.app872069.Audio447239.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev542547.app872069.Audio447239.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusStr = intent.getStringExtra("com.mivorio.dev542547.app872069.PlaylistManager.extra.STATUS");
				if (statusStr != null)
				{
					// The STATUS extra must be a PlaylistStatus constant name; valueOf throws on
					// unknown text.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status)
					{
						case ERROR_SAVING:
						{
							break;
						}

						case ERROR_LOADING:
						{
							break;
						}

						case ERROR_EXPANDING:
						{
							Audio447239.this.stopRefreshAnimation();
							break;
						}

						default:
						{
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Applies AudioService broadcasts to the controls; broadcasts are ignored unless the service
	 * is playing this screen's playlist. After a state change the adapter is redrawn so the rows
	 * show the new state.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlaylistActive())
			{
				// This activity is not associated with the playlist that the AudioService is using.
				return;
			}

			if ("com.mivorio.dev542547.app872069.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.mivorio.dev542547.app872069.extra.STATE");
				intent.getIntExtra("com.mivorio.dev542547.app872069.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold a PlaybackState constant name; valueOf throws on null
				// or unknown text.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state)
				{
					// While a track prepares, the title switches to the new track and the position
					// resets to 0:00.
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}

					case Playing:
					{
						// A full refresh sets the duration and restarts the one-second progress
						// poll.
						updatePlayerUi();

						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}

					case Paused:
					{
						updatePlayPauseButtons(false);
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
						break;
					}

					case Stopped:
					{
						// The seek bar may have been dropped in onStop, so it is looked up again
						// before being reset.
						if (seekBar == null)
						{
							seekBar = Audio447239.this.findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// The title is cleared to an empty string unless it already shows the
						// no-track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					}

					default:
					{
						break;
					}
				}

				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev542547.app872069.broadcast.POSITION_CHANGED".equals(action))
			{
				// Applied only while the seek bar is cached, which is after updatePlayerUi has run
				// since the last onStop.
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.mivorio.dev542547.app872069.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev542547.app872069.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev542547.app872069.extra.NOW_PLAYING_TEXT");
				// An empty text shows the no-track string; a non-empty text is also cleared while
				// the service is stopped, unless the title already shows the no-track string.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
				{
					if (Audio447239.this.statusText != null && !Audio447239.this.statusText.equals(Audio447239.this.getString(R.string.no_track)))
					{
						nowPlayingText = "";
					}
				}

				setTrackTitle(nowPlayingText);
			}
			else if ("com.mivorio.dev542547.app872069.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev542547.app872069.broadcast.ERROR".equals(action))
			{
				String error_msg = intent.getStringExtra("com.mivorio.dev542547.app872069.extra.ERROR_MESSAGE");
				if (error_msg != null)
				{
					Audio447239.this.setTrackTitle(error_msg);
				}
			}
		}
	}

	/**
	 * Looked up on first use by setTotalTimeText and then kept; it is not cleared in onStop.
	 */
	private TextView totalTimeView;

	private void setTotalTimeText(String time)
	{
		if (totalTimeView == null)
		{
			this.totalTimeView = this.findViewById(R.id.time_total);
		}

		if (this.totalTimeView != null)
		{
			this.totalTimeView.setText(time);
		}
	}

	private TextView currentTimeView;

	private void setCurrentTimeText(String time)
	{
		if (currentTimeView == null)
		{
			this.currentTimeView = this.findViewById(R.id.time_current);
		}

		if (this.currentTimeView != null)
		{
			this.currentTimeView.setText(time);
		}
	}

	private SeekBar seekBar;
	private TextView trackTitleView;
	private String statusText;

	/**
	 * statusText is kept even when the view cannot be found, so onSaveInstanceState can still save
	 * the title.
	 */
	private void setTrackTitle(String title)
	{
		this.statusText = title;

		if (this.trackTitleView == null)
		{
			this.trackTitleView = this.findViewById(R.id.track_title);
		}

		if (this.trackTitleView != null)
		{
			this.trackTitleView.setText(title);
		}
	}

	/**
	 * Does nothing until the current time view has been cached by setCurrentTimeText; it leaves
	 * the text visible so it does not stay hidden in mid-blink.
	 */
	private void stopBlinking()
	{
		if (this.blinkTimer != null && this.currentTimeView != null)
		{
			this.blinkTimer.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Looks the seek bar up on every call. With this playlist active, it sets the range from the
	 * duration, shows position and total time, with -1 meaning unknown and shown as 0:00, and
	 * starts the one-second poll while playing. Otherwise it disables the seek bar and resets the
	 * texts and buttons.
	 */
	private void updatePlayerUi()
	{
		this.seekBar = this.findViewById(R.id.seekbar);
		if (this.seekBar != null)
		{
			if (this.audioService != null && isPlaylistActive())
			{
				this.seekBar.setEnabled(true);

				if (this.audioService.isPrepared())
				{
					this.seekBar.setMax(this.audioService.getDuration());

					// The service's now-playing text replaces the title only when there is none
					// yet or it shows the no-track string, so a status or error message stays.
					if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track)))
					{
						this.setTrackTitle(this.audioService.getNowPlayingText());
					}

					int pos = this.audioService.getCurrentPosition();
					if (pos != -1)
					{
						this.seekBar.setProgress(pos);
						this.setCurrentTimeText(TimeFormatter.format(pos));
					}
					else
					{
						this.seekBar.setProgress(0);
						this.setCurrentTimeText("0:00");
					}

					int duration = this.audioService.getDuration();
					if (duration != -1)
					{
						this.setTotalTimeText(TimeFormatter.format(duration));
					}
					else
					{
						this.setTotalTimeText("0:00");
					}

					if (this.audioService.isPlaying())
					{
						this.seekBar.postDelayed(this.progressUpdater, 1000);
					}
				}
				else
				{
					this.seekBar.setProgress(0);
				}

				// A new listener replaces the old one on each call. Only user drags seek, and only
				// while this playlist is active; the time text follows the drag either way.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isPlaylistActive())
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				});

				this.updatePlayPauseButtons(this.audioService.isPlaying());
			}
			else
			{
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				this.updatePlayPauseButtons(false);
				this.setCurrentTimeText("0:00");
				this.setTotalTimeText("0:00");
				this.setTrackTitle(this.getString(R.string.no_track));
				this.stopBlinking();

				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Reposts itself every 1000 ms while the service is playing and stops once playback stops or
	 * onStop clears the seek bar. A position of -1 sets the time text to 0:00, and the seek bar
	 * clamps the -1 progress to its minimum.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int pos = audioService.getCurrentPosition();
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					else
					{
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes
	 * PlaylistManagerReceiver expand the list instead.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.mivorio.dev542547.app872069.Audio447239.PlaylistManager.action.LOAD", null, this, Audio447239_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev542547.app872069.PlaylistManager.extra.FILENAME", "Audio447239_playlist.json");
		intent.putExtra("com.mivorio.dev542547.app872069.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		this.startService(intent);
	}

	/**
	 * The list is handed over through the manager's static current playlist before the service
	 * starts, so the manager reads this list when it saves.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev542547.app872069.Audio447239.PlaylistManager.action.SAVE", null, this, Audio447239_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev542547.app872069.PlaylistManager.extra.FILENAME", "Audio447239_playlist.json");
		Audio447239_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	/**
	 * The pause button shows only while playing this screen's playlist; otherwise play shows. The
	 * two are never visible together.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean showPause = isPlaying && isPlaylistActive();
		if (this.playButton == null)
		{
			this.playButton = this.findViewById(R.id.play);
		}
		if (this.playButton != null)
		{
			if (showPause)
			{
				this.playButton.setVisibility(View.GONE);
			}
			else
			{
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null)
		{
			this.pauseButton = this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null)
		{
			if (showPause)
			{
				this.pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SHUFFLE only changes the tint to primaryColor and keeps the current icon; SEQUENTIAL also
	 * resets the icon and uses secondaryColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton indicatorView = this.findViewById(R.id.indicator_shuffle);
		if (indicatorView == null) return;

		switch (shuffleMode)
		{
			case SHUFFLE:
			{
				indicatorView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}

			case SEQUENTIAL:
			default:
			{
				indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicatorView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * ONE_TRACK has its own icon; ALL_TRACKS and OFF share the repeat icon and differ only in
	 * tint, primaryColor against secondaryColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView indicatorView = this.findViewById(R.id.indicator_repeat);
		if (indicatorView == null) return;

		switch (repeatMode)
		{
			case ONE_TRACK:
			{
				indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				indicatorView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}

			case ALL_TRACKS:
			{
				indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicatorView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				indicatorView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}

			case OFF:
			default:
			{
				indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicatorView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			// One toast is reused so that a new message replaces the previous one.
			if (this.toast == null)
			{
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (this.toast != null)
			{
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * Expands the refresh item's action view; when the menu does not exist yet, progressPending is
	 * set instead and onCreateOptionsMenu starts the animation.
	 */
	private void startRefreshAnimation()
	{
		if (this.refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);

			this.progressPending = false;
		}
		else
		{
			// The menu is not created yet; start the animation once the refresh item exists.
			this.progressPending = true;
		}
	}

	/**
	 * Clears progressPending in both cases, so a later menu creation does not restart the
	 * animation.
	 */
	private void stopRefreshAnimation()
	{
		if (this.refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
		}
		this.progressPending = false;
	}

	/**
	 * Runs on a background thread, reading the activity's playlist and services directly.
	 * doInBackground brings each row's cache entry in line with the files on disk and the
	 * service's play state and returns whether anything changed; onPostExecute then redraws the
	 * list on the UI thread unless the task was cancelled.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio447239 activity;

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if (playlist != null && activity.cacheService != null)
			{
				// The caching and queueing switches are read once per run.
				boolean cacheAvailable = CacheSettings.isCachingEnabled();
				boolean downloadAllowed = CacheSettings.isQueueingEnabled();
				if (activity.audioService != null)
				{
					// When the service plays another list, currentItem is AudioItem.empty() and
					// isCurrentList is false, which keeps the status block at the end from
					// running.
					boolean isCurrentList = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentItem = isCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int index = 0; index < count && !isCancelled(); index++)
					{
						AudioItem item = activity.playlist.getItem(index);
						if (item != null)
						{
							String url = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							if (activity.cacheService.isItemPresent(url))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								// Bring the cached state in line with the files that actually exist.
								if (cacheItem.cached)
								{
									// A cached flag is kept only when caching is enabled and the
									// file exists; for example, a deleted file clears the flag and
									// marks the list changed.
									if (!(cacheAvailable && activity.isCachedFileExisting(cacheItem.fileName)))
									{
										activity.cacheService.setItemFlag(url, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (cacheAvailable && activity.isCachedFileExisting(cacheItem.fileName))
									{
										activity.cacheService.setItemFlag(url, true);
									}
									else
									{
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// Queued downloads are resumed when queueing is allowed; a row
								// still marked PLAYING or STREAMING that is not the current item
								// of the service's list is set to STOPPED.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isCacheable() && !item.trackType.isLiveStream())
									{
										activity.cacheService.downloadFile(item.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentList || !isCurrentItem))
								{
									activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current row mirrors the service: STREAMING or PLAYING while
							// playing, PAUSED while paused; when the service does neither, the row
							// is left as it is.
							if (isCurrentList && isCurrentItem)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
									}
								}
								else
								{
									if (!activity.audioService.isPaused())
									{
										continue;
									}
									activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
								}
								changed = true;
							}
						}
					}
				}
				else
				{
					int count = activity.playlist.size();
					changed = false;
					for (int index = 0; index < count && !isCancelled(); index++)
					{
						AudioItem item = activity.playlist.getItem(index);
						if (item != null)
						{
							String url = item.uri;
							if (activity.cacheService.isItemPresent(url))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								if (cacheItem.cached)
								{
									if (cacheAvailable && activity.isCachedFileExisting(cacheItem.fileName))
									{
										continue;
									}
									activity.cacheService.setItemFlag(url, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (cacheAvailable && activity.isCachedFileExisting(cacheItem.fileName))
									{
										activity.cacheService.setItemFlag(url, true);
									}
									else
									{
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}

		/**
		 * Empty, so a cancelled run leaves the list unchanged.
		 */
		@Override
		protected final void onCancelled()
		{
		}
	}
}
