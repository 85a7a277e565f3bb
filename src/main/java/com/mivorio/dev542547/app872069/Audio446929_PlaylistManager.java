/*
 * Loads, expands and saves a Playlist on the IntentService worker thread and reports each outcome
 * through local broadcasts. Each step records a PlaylistStatus in a volatile field and in private
 * SharedPreferences, so other components can query progress through the static readStatus helpers
 * without binding to the service. A successfully loaded or expanded playlist is stored in a static
 * field shared with the rest of the package, and AudioService is told about it before that field
 * changes. Cancel intents are acted on from onStartCommand, which flags the loader or expander
 * that the worker thread is using. Expanding works on the current playlist, so a successful load
 * must come first.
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

/**
 * Intents are queued and handled one at a time on a single worker thread, while onStartCommand and
 * onDestroy run on the main thread.
 */
public class Audio446929_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "com.mivorio.dev542547.app872069.Audio446929.PlaylistManager.";
    /**
     * Name of the private preferences file that holds the last status under SETTING_STATUS;
     * readStatus reads the same file.
     */
    private static final String PREFS_NAME = "com.mivorio.dev542547.app872069.Audio446929.PlaylistManager";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    /**
     * Read from incoming load, expand and save intents and also put on outgoing broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev542547.app872069.PlaylistManager.extra.FILENAME";
    /**
     * Age limit in milliseconds; a missing extra means one day, while createLoadIntent passes 0,
     * which turns the age check off.
     */
    private static final String EXTRA_MAX_AGE = "com.mivorio.dev542547.app872069.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    /**
     * These four extras carry string-array resource IDs and fall back to 0 when absent.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev542547.app872069.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev542547.app872069.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev542547.app872069.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev542547.app872069.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev542547.app872069.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String SETTING_STATUS = "STATUS";

    private static final String BROADCAST_PREFIX = "com.mivorio.dev542547.app872069.Audio446929.PlaylistManager.broadcast.";

    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev542547.app872069.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Carries status.name(), so receivers get the enum constant's name as text.
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev542547.app872069.PlaylistManager.extra.STATUS";

    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the playlist outlives this service instance and is reachable through the two
     * accessors below.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes these fields and the main thread reads or changes
     * them in onStartCommand and onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Once set, nothing in this class clears it, so any load or expand still queued on this
     * instance is reported as cancelled.
     */
    private volatile boolean cancelRequested;
    /**
     * Replaced for each load or save and each expand, so a cancel reaches only the most recent
     * one.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio446929_PlaylistManager() {
        super("Audio446929_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader used for saving is left alone, because while status is SAVING, playlistLoader
        // is the one created by savePlaylist.
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // Cancel is handled here because the worker thread may be busy with an earlier intent;
            // flagging the loader and expander lets that running job see the cancellation.
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;

                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                stopSelf();
            }
        }

        // The superclass also queues the cancel intent for the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before any work, so isLoadingOrExpanding returns true while
                // the load runs.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);

                Playlist playlist = null;

                boolean hasFilename = false;
                // A null or empty name is reported as ERROR_LOADING without creating a loader.
                if ((filename != null) && !"".equals(filename)) {
                    hasFilename = true;
                    playlist = loadPlaylist(filename, maxAge);
                }
                if (!hasFilename) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else if (cancelRequested || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist changes only on a successful load.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // Reached with status STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when
                    // the loader reported hasFailed without throwing.
                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist expanded = null;

                // Local copy, so the rest of the expansion uses one playlist even if the static
                // field is reassigned.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    // Captured first so error broadcasts name the source playlist, not the
                    // expanded one.
                    final String expandSourceId = playlist.id;
                    // Absent extras leave 0, and Resources.getStringArray throws NotFoundException
                    // for an ID that does not exist.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off, but a null one passes this test; with
                    // the extra set to true, savePlaylist then gets null and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (!cancelRequested) {
                        if (playlist != null) {
                            final Resources res = getResources();
                            if (res != null) {
                                playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.source);
                                if (playlistExpander != null) {
                                    final String[] files = res.getStringArray(filesResId);
                                    final String[] titles = res.getStringArray(titlesResId);
                                    final String[] descriptions = res.getStringArray(descriptionsResId);
                                    final String[] types = res.getStringArray(trackTypesResId);

                                    // The source fields are copied so the expanded playlist keeps
                                    // the origin of each track field, its screen and its modes.
                                    playlistExpander.fileSource = playlist.fileSource;
                                    playlistExpander.titleSource = playlist.titleSource;
                                    playlistExpander.descriptionSource = playlist.descriptionSource;
                                    playlistExpander.typeSource = playlist.typeSource;
                                    playlistExpander.className = playlist.className;
                                    playlistExpander.repeatMode = playlist.repeatMode;
                                    playlistExpander.shuffleMode = playlist.shuffleMode;

                                    // A null result from build() is reported below as
                                    // ERROR_EXPANDING.
                                    expanded = playlistExpander.setTracks(files, titles, descriptions, types).build();
                                }
                            }
                        }
                    }

                    // Cancellation (a request before or during the expansion) is checked before
                    // the result is used and reported once, so it never replaces currentPlaylist.
                    if (cancelRequested || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandSourceId);
                    } else {
                        if (expanded != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService receives the expanded playlist, before
                            // currentPlaylist is replaced.
                            AudioService.onPlaylistExpanded(expanded);

                            if (expanded != null) {
                                final Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expanded;
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }

                            if (saveAfterExpanding) {
                                // Runs synchronously on this worker thread, so status goes
                                // EXPANDED, then SAVING, then SAVED or ERROR_SAVING, and
                                // PLAYLIST_SAVED follows PLAYLIST_EXPANDED.
                                savePlaylist(expanded, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, expandSourceId);
                        }
                    }
                } else {
                    // With no current playlist, the error broadcast carries neither a filename nor
                    // a playlist ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // If no playlist is loaded, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the loader was neither cancelled nor failed and the file is
     * fresh enough, and sets the status for each outcome. For example, with maxAge of one day
     * (86,400,000 ms) and a file changed two hours ago, the difference is 7,200,000 ms, which is
     * within the limit, so the result is FRESH; a modification time in the future gives a negative
     * difference and STALE.
     */
    private Playlist loadPlaylist(String name, long maxAge) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before loading, so the time spent reading does not count toward the age.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, name);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // a non-positive max age accepts a playlist of any age
                    if ((maxAge <= 0) || (((now - playlistLoader.lastModified) >= 0) && ((now - playlistLoader.lastModified) <= maxAge))) {
                        playlist = playlistLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is notified before onHandleIntent broadcasts and replaces
                        // currentPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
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
     * A null playlist, a null or empty filename and an IOException all end at ERROR_SAVING with an
     * error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null) {
            if ((filename != null) && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);

                // Replaces the loader field, which is why onDestroy checks for SAVING before
                // cancelling playlistLoader.
                playlistLoader = new Playlist.PlaylistLoader(playlist);
                if (playlistLoader == null) {
                    return;
                }
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    // Returning here skips the shared error path below.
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
     * The field is updated first, so broadcastError, which reads the field, sees the new status.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        saveStatus(SETTING_STATUS, value);
    }

    private void saveStatus(String setting, PlaylistStatus value) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(setting, value.name());
                // commit writes synchronously, so once setStatus returns, readStatus in another
                // component sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing is stored; the stored text must match a PlaylistStatus constant
     * name for valueOf. The value persists after the service stops, so it shows the last recorded
     * outcome.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(SETTING_STATUS)) {
            final String stringValue = prefs.getString(SETTING_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(stringValue);
        }

        return result;
    }

    /**
     * These three helpers each read the stored status once and compare it with the states named in
     * their method names.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus value = readStatus(context);
        return value == PlaylistStatus.LOADING || value == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus value = readStatus(context);
        return value == PlaylistStatus.SAVING || value == PlaylistStatus.EXPANDING;
    }

    /**
     * Max age 0 makes loadPlaylist accept a playlist file of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio446929_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);

        return intent;
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Must be called after setStatus, since the status extra is read from the field; filename and
     * ID extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Lets other classes build or match the action strings that start with this prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
