/*
 * Runs playlist load, expand and save requests one at a time on a worker thread. It reports each
 * outcome as a local broadcast and commits the current status to shared preferences, where other
 * components poll it through the static read helpers. onHandleIntent dispatches on the intent
 * action: loading goes through loadPlaylist, expansion builds a new playlist from four
 * string-array resources, and saving goes through savePlaylist. Expand and save both act on a
 * static current playlist, so a load or setCurrentPlaylist must come first. Cancel requests are
 * handled on the main thread in onStartCommand, which sets volatile flags that the worker checks
 * once its step returns.
 */
package com.mivorio.dev542547.app872069;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio447239_PlaylistManager extends IntentService {

	/**
	 * Preferences file holding only the latest status under STATUS_KEY, rewritten on every
	 * setStatus so readers outside the service can follow progress.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev542547.app872069.Audio447239.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	private static final String ACTION_PREFIX = "com.mivorio.dev542547.app872069.Audio447239.PlaylistManager.";
	/**
	 * Broadcast actions extend the shared prefix, so ACTION_PLAYLIST_LOADED is ACTION_PREFIX
	 * followed by "broadcast.PLAYLIST_LOADED".
	 */
	private static final String ACTION_BROADCAST = ACTION_PREFIX + "broadcast.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_PLAYLIST_LOADED = ACTION_BROADCAST + "PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_BROADCAST + "PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_BROADCAST + "PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = ACTION_BROADCAST + "PLAYLIST_SAVED";
	private static final String ACTION_ERROR = ACTION_BROADCAST + "ERROR";
	public static final String EXTRA_FILENAME = "com.mivorio.dev542547.app872069.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev542547.app872069.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev542547.app872069.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev542547.app872069.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev542547.app872069.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev542547.app872069.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev542547.app872069.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev542547.app872069.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev542547.app872069.PlaylistManager.extra.STATUS";
	/**
	 * Static, so it outlives each service instance; the next EXPAND or SAVE request reads the
	 * playlist left here.
	 */
	private static Playlist currentPlaylist;
	/**
	 * The volatile fields are written on the worker thread and read by onStartCommand and
	 * onDestroy on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL request and never cleared in this class, so any load or expand this
	 * instance still handles afterwards is reported as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Both loadPlaylist and savePlaylist assign this field, so it holds whichever of them ran
	 * last.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Lets classes in the package choose the playlist that EXPAND and SAVE act on without loading
	 * one.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Audio447239_PlaylistManager() {
		super("Audio447239_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader belongs to savePlaylist, so it is not marked
		// cancelled and the write is left to finish.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel requests take effect at once instead of waiting in the work queue.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// The cancel intent is still queued, so it later reaches onHandleIntent, whose CANCEL
		// branch does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			String filename;
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so isLoadingOrExpanding
				// reports true for the whole request.
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is missing, the default maximum age is one day. createLoadIntent
				// passes 0 instead, which accepts any age.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Checked after loadPlaylist returns, because the flags are set from the main
					// thread while the load blocks; a cancel arriving mid-load discards its
					// result.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast, so receivers
							// calling getCurrentPlaylist see the new one.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);							
						}
					} else {
						// EXTRA_STATUS carries what loadPlaylist left, such as STALE or NOT_FOUND,
						// or still LOADING if the loader reported failure without throwing.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);	
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// With no current playlist the request ends as ERROR_EXPANDING with no playlist id
				// in the broadcast.
				Playlist playlist = currentPlaylist;
				String playlistId;
				if (playlist != null) {
					playlistId = playlist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null filename keeps the extra's value,
					// and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(filename)?false:intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Resources res = null;
					Playlist expandedPlaylist = null;
					if (!cancelled) {
						if (playlist != null) {
							res = getResources();
							if (res != null) {
								// The expander starts from the source playlist's id and source,
								// then copies its sources, class name, repeat mode and shuffle
								// mode, so only the tracks differ.
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.source);
								if (expander != null) {
									// The four arrays go to setTracks in the order files, titles,
									// descriptions, track types.
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
									expander.fileSource = playlist.fileSource;
									expander.titleSource = playlist.titleSource;
									expander.descriptionSource = playlist.descriptionSource;
									expander.typeSource = playlist.typeSource;
									expander.className = playlist.className;
									expander.repeatMode = playlist.repeatMode;
									expander.shuffleMode = playlist.shuffleMode;
									expandedPlaylist = expander.setTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// A cancel request before or during the expansion is reported once, here.
					if (cancelled || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the expanded playlist before the broadcast is
						// sent.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);	
						}
						// Saving runs within the same request, after the EXPANDED broadcast,
						// moving status on to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					playlistId = null;
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current; with none, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}

	/**
	 * Returns null unless the load succeeds and the stored copy is young enough, leaving the
	 * outcome in status. Example: with a one-day limit of 86,400,000 ms and a file modified two
	 * days earlier, the age is 172,800,000 ms, which exceeds the limit, so the status becomes
	 * STALE and the result is null. A negative age, from a modification time later than now, is
	 * also treated as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				// Now is read before loading, so time spent reading the file does not count toward
				// the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageMillis = now - loader.lastModified;
					// A non-positive maximum age accepts any stored copy.
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips the write and goes straight to
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field lets onDestroy see this save's loader, which it leaves
			// alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field feeds EXTRA_STATUS in broadcasts, and the stored copy feeds readStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus(STATUS_KEY, status);
	}

	private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call right after sees the new
				// value; blocking is acceptable on the worker thread.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
	 * the stored name matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = 	readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status =readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A maximum age of 0 makes loadPlaylist accept a stored copy of any age.
	 */
	static Intent createLoadIntent(Context context, String playlistFile) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio447239_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFile);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);	
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Status is read at send time, so it carries the value the caller has just set.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);	
	}

	/**
	 * Lets receivers build or match the action names that extend this prefix.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
