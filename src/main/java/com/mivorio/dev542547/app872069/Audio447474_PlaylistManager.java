/*
 * Runs playlist work on a background worker thread: each LOAD, EXPAND or SAVE intent is handled in
 * turn by onHandleIntent. LOAD reads a playlist file through Playlist.PlaylistLoader, EXPAND fills
 * the current playlist with tracks from string-array resources through Playlist.PlaylistExpander,
 * and SAVE writes the current playlist back to a file. The static currentPlaylist is the shared
 * state: a successful load or expansion replaces it, and EXPAND and SAVE act on whatever it holds,
 * so a load or setCurrentPlaylist must come first. Each step records its PlaylistStatus in a field
 * and in shared preferences, where other components can poll it through readStatus and the is...
 * helpers, and every outcome is reported as a local broadcast. A CANCEL intent is caught in
 * onStartCommand before it is queued and sets flags that the worker checks after each step.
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
 * Background service for loading and expanding playlists and saving them if necessary
 */
public class Audio447474_PlaylistManager extends IntentService {
    /**
     * Shared by all instances and threads; set by a successful load or expansion, or by
     * setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Last value given to setStatus; volatile because onDestroy and onStartCommand read it on the
     * main thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * Set only by a CANCEL intent and not cleared anywhere in this class, so once set it holds for
     * the rest of this instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audio447474_PlaylistManager() {
        super("Audio447474_PlaylistManager");
    }

    /**
     * Lets other code supply the playlist that EXPAND and SAVE act on without going through LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast below goes through this manager, so results are delivered only within
        // this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);

    }

    @Override
    public void onDestroy() {
        // While a save is in progress the loader is left alone so the write can finish; otherwise
        // a pending or running load is marked CANCELLED. The expander is cancelled whatever the
        // status.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null) {
                if (playlistStore.isPending() || playlistStore.isRunning()) {
                    playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }

        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev542547.app872069.Audio447474.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev542547.app872069.Audio447474.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev542547.app872069.PlaylistManager.extra.FILENAME");
                // Defaults to one day when the extra is absent; createLoadIntent passes 0, which
                // turns the age check in loadPlaylist off.
                final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev542547.app872069.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // A null or empty name fails at once with ERROR_LOADING; with a null name the
                // error broadcast has no FILENAME extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist existingPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // Checked after loadPlaylist returns, so a cancel that arrived during the load
                    // wins over any playlist it produced.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (existingPlaylist == null) {
                        // The STATUS extra carries whatever loadPlaylist left, such as STALE,
                        // NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing was
                        // loaded.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.mivorio.dev542547.app872069.Audio447474.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra("com.mivorio.dev542547.app872069.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent.putExtra("com.mivorio.dev542547.app872069.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    } else {
                        if (existingPlaylist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.mivorio.dev542547.app872069.Audio447474.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast, so a receiver
                            // that reacts by sending EXPAND or SAVE finds the new playlist.
                            currentPlaylist = existingPlaylist;
                            loadedIntent.putExtra("com.mivorio.dev542547.app872069.PlaylistManager.extra.FILENAME", filename);
                            loadedIntent.putExtra("com.mivorio.dev542547.app872069.PlaylistManager.extra.PLAYLIST_ID", existingPlaylist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    }
                }
            } else if ("com.mivorio.dev542547.app872069.Audio447474.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local so the whole expansion works on one playlist even if
                // setCurrentPlaylist runs meanwhile.
                final Playlist preExpandedPlaylist = currentPlaylist;
                if (preExpandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    Playlist expandedPlaylist = null;

                    final String preExpandedPlaylistId = preExpandedPlaylist.id;
                    // Each id names a string-array resource; the four arrays supply the files,
                    // titles, descriptions and types passed to setTracks.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev542547.app872069.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev542547.app872069.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev542547.app872069.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev542547.app872069.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev542547.app872069.PlaylistManager.extra.FILENAME");
                    // Saving after expansion needs a non-empty filename and SAVE_AFTER_EXPANDING
                    // set to true; a null filename passes this test and is then rejected by
                    // savePlaylist with ERROR_SAVING.
                    final boolean updatePersistedPlaylist = !"".equals(filename)
                            && intent.getBooleanExtra("com.mivorio.dev542547.app872069.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (!cancelled) {
                        if (preExpandedPlaylist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // A new expander for each EXPAND, kept in a field so that
                                // onDestroy and a CANCEL can reach it.
                                playlistExpander = new Playlist.PlaylistExpander(preExpandedPlaylist.id, preExpandedPlaylist.source);
                                if (playlistExpander != null) {
                                    final String files[] = resources.getStringArray(filesResId);
                                    final String titles[] = resources.getStringArray(titlesResId);
                                    final String descriptions[] = resources.getStringArray(descriptionsResId);
                                    final String trackTypes[] = resources.getStringArray(trackTypesResId);

                                    // The playlist's sources, class name and playback modes are
                                    // copied over, so only the tracks come from the resources.
                                    playlistExpander.fileSource = preExpandedPlaylist.fileSource;
                                    playlistExpander.titleSource = preExpandedPlaylist.titleSource;
                                    playlistExpander.descriptionSource = preExpandedPlaylist.descriptionSource;
                                    playlistExpander.typeSource = preExpandedPlaylist.typeSource;
                                    playlistExpander.className = preExpandedPlaylist.className;
                                    playlistExpander.repeatMode = preExpandedPlaylist.repeatMode;
                                    playlistExpander.shuffleMode = preExpandedPlaylist.shuffleMode;


                                    expandedPlaylist = playlistExpander.setTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // Cancellation (requested before or during the expansion) wins over a result and
                    // is reported once, so a partly expanded playlist is never published or saved.
                    if (cancelled || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, preExpandedPlaylistId);
                    } else if (expandedPlaylist != null) {
                        // AudioService is told before the EXPANDED broadcast goes out.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.mivorio.dev542547.app872069.Audio447474.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the shared playlist, so a later SAVE writes the expanded
                            // version rather than the one loaded.
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra("com.mivorio.dev542547.app872069.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        if (updatePersistedPlaylist) {
                            // Runs after the EXPANDED broadcast; status then moves on to SAVED or
                            // ERROR_SAVING, with its own broadcast.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        // Reached with no cancel and no result, for example when getResources
                        // returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, preExpandedPlaylistId);
                    }
                }
            } else if ("com.mivorio.dev542547.app872069.Audio447474.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.mivorio.dev542547.app872069.PlaylistManager.extra.FILENAME");

                // Saves whatever the shared playlist holds at this point; a null playlist or
                // filename gives ERROR_SAVING and an error broadcast.
                savePlaylist(currentPlaylist, filename);
            } else if ("com.mivorio.dev542547.app872069.Audio447474.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the file loads without being cancelled or failing and is not
     * too old; every other path returns null. The loader is stored in the field first so onDestroy
     * and a CANCEL can mark it.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillisecs) {
        Playlist newPlaylist = null;
        playlistStore = new Playlist.PlaylistLoader();

        try {
            if (playlistStore != null) {
                // Taken before the load, so the time the load itself takes does not count toward
                // the file's age.
                final long now = System.currentTimeMillis();

                playlistStore.load(this, filename);

                // A cancelled or failed load returns null and leaves the status as it was, so the
                // caller's own checks decide what is reported.
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    final long age = now - playlistStore.lastModified;
                    // A maxAgeMillisecs of 0 or less turns the check off. With the default
                    // of one day, a timestamp 90000000 ms old gives an age above the limit,
                    // so the playlist is STALE. A timestamp in the future gives a negative age and
                    // is also STALE.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        newPlaylist = playlistStore.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before the caller sends
                        // PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(newPlaylist);
                    }
                }
            }
        } catch (FileNotFoundException e) {
            // A missing file gets its own status rather than ERROR_LOADING; this catch must stay
            // before IOException because FileNotFoundException is a subclass of it.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return newPlaylist;
    }

    /**
     * Ends with either SAVED and a PLAYLIST_SAVED broadcast, or ERROR_SAVING and one ERROR
     * broadcast. The loader wrapping the playlist is kept in the field, and onDestroy leaves it
     * alone while status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            boolean ok = false;

            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null) {
                return;
            } else {
                try {
                    playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    ok = true;
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                }

                // ok is set only after save returns, so an IOException always leads to the error
                // broadcast.
                if (!ok) {
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The field and the stored preference are updated together, so readStatus in other
        // components sees the same value as this service.
        status = newStatus;
        saveStatusPreference("STATUS", newStatus);
    }

    private void saveStatusPreference(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev542547.app872069.Audio447474.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // the next step runs and before any broadcast is sent.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise the stored name is turned back
     * into its enum value.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev542547.app872069.Audio447474.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        // Based only on the last stored status, so it reports the most recent step this service
        // recorded.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 turns the staleness check off, so any playlist file that loads is accepted
     * however old it is.
     */
    static Intent createLoadIntent(Context caller, String filename) {
        Intent intent = new Intent("com.mivorio.dev542547.app872069.Audio447474.PlaylistManager.action.LOAD", null, caller, Audio447474_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev542547.app872069.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev542547.app872069.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private void broadcastSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction("com.mivorio.dev542547.app872069.Audio447474.PlaylistManager.broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra("com.mivorio.dev542547.app872069.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * STATUS carries the status at the moment of failure; FILENAME and PLAYLIST_ID are added only
     * when non-null, so receivers must expect them to be absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev542547.app872069.Audio447474.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.mivorio.dev542547.app872069.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errorIntent.putExtra("com.mivorio.dev542547.app872069.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.mivorio.dev542547.app872069.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Returns the prefix shared by this service's action and broadcast names; the extra keys use a
     * different prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev542547.app872069.Audio447474.PlaylistManager.";
    }
}
