/*
 * Loads a playlist from a file, expands the current playlist with tracks from string-array
 * resources, and saves playlists, reporting each outcome through local broadcasts. Load, save and
 * expand requests run one at a time on the service's worker thread in onHandleIntent. Cancel
 * requests are caught earlier in onStartCommand, which sets a flag and cancels the active file or
 * builder task. Each step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, so the static helpers can read progress without a service instance. The
 * loaded or expanded playlist is kept in a static field, which save and expand read.
 */
package com.WelviTix.dirchihaja;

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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1588440898_b867db52ce_PlaylistManager extends IntentService {

    /**
     * Each action string selects one branch of onHandleIntent; CANCEL is acted on in
     * onStartCommand instead.
     */
    private static final String ACTION_LOAD =
            "com.WelviTix.dirchihaja.Audioplayer_1588440898_b867db52ce.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.WelviTix.dirchihaja.Audioplayer_1588440898_b867db52ce.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.WelviTix.dirchihaja.Audioplayer_1588440898_b867db52ce.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.WelviTix.dirchihaja.Audioplayer_1588440898_b867db52ce.PlaylistManager.action.CANCEL";

    /**
     * Every action string starts with this prefix, so callers can use getActionPrefix to recognise
     * this service's actions.
     */
    private static final String ACTION_PREFIX =
            "com.WelviTix.dirchihaja.Audioplayer_1588440898_b867db52ce.PlaylistManager.";
    /**
     * Name of the private preferences file, which holds only the STATUS key written by saveStatus.
     */
    private static final String PREFS_NAME =
            "com.WelviTix.dirchihaja.Audioplayer_1588440898_b867db52ce.PlaylistManager";
    private static final String INTENT_PREFIX =
            "com.WelviTix.dirchihaja.PlaylistManager.";
    private static final String BROADCAST_PREFIX =
            "com.WelviTix.dirchihaja.Audioplayer_1588440898_b867db52ce.PlaylistManager.broadcast.";
    private static final String STATUS = "STATUS";

    /**
     * Read as a long; a value of zero or less turns off the staleness check in loadPlaylist, and
     * an absent extra means one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            INTENT_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * The resource-id extras are read with a default of 0 when absent.
     */
    private static final String EXTRA_FILES_RES_ID =
            INTENT_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            INTENT_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            INTENT_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            INTENT_PREFIX + "extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_FILENAME =
            INTENT_PREFIX + "extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID =
            INTENT_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS =
            INTENT_PREFIX + "extra.STATUS";
    /**
     * Only honoured when the filename extra is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            INTENT_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Every broadcast carries CATEGORY_DEFAULT and is sent through the LocalBroadcastManager, so
     * only this process receives it.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR =
            BROADCAST_PREFIX + "ERROR";

    /**
     * Volatile because the worker thread writes it while onDestroy and the broadcast builders read
     * it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The only assignment in this class sets it to true, from onStartCommand on the main thread;
     * the worker thread polls it.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it is shared by every instance of the service; broadcastLoaded and
     * broadcastExpanded set it, and the save and expand actions read it.
     */
    private static Playlist currentPlaylist;
    /**
     * The file and builder of the task now running are kept so onStartCommand and onDestroy can
     * mark them cancelled from another thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder playlistBuilder;

    public Audioplayer_1588440898_b867db52ce_PlaylistManager() {
        super("Audioplayer_1588440898_b867db52ce_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    // Intent builder
    static Intent newLoadIntent(Context context, String filename) {
        // A max age of 0 skips the age check, unlike the one-day default that applies when the
        // extra is absent.
        return new Intent(ACTION_LOAD, null, context,
                Audioplayer_1588440898_b867db52ce_PlaylistManager.class)
                .putExtra(EXTRA_FILENAME, filename)
                .putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status, so the last recorded state stays visible after the service has
     * stopped; UNKNOWN if nothing was stored.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus retStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(STATUS)) {
            // valueOf accepts only exact constant names; setStatus stores name(), so the round
            // trip matches.
            retStatus = PlaylistStatus.valueOf(
                    sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return retStatus;
    }


    /**
     * Updates the in-memory field and the persisted copy together, so getStatus and the broadcasts
     * agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS, status);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status tells receivers which failure happened, e.g. CANCELLED_LOADING versus
        // ERROR_SAVING.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips straight to ERROR_SAVING below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null) { return; }
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // Returning here keeps a successful save from falling through to the error report.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Returns null when the file is missing, unreadable, stale, cancelled or failed. A failed read
     * sets ERROR_LOADING; on cancel the status is left unchanged, and onHandleIntent reports it.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile == null) { return null; }

        try {
            // The time is taken before the read, so the time spent loading does not count toward
            // the file's age.
            long timestamp = System.currentTimeMillis();
            playlistFile.load(this, filename);
            if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }

            // Example: maxAge 86400000 and a file stamped 1000 ms before the read give age 1000,
            // which is fresh; a file stamped in the future gives a negative age and counts as
            // STALE.
            long age = timestamp - playlistFile.timestamp;
            if (maxAge > 0 && (age < 0 || age > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = playlistFile.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // The audio service is told before the method returns; onHandleIntent sends the
            // broadcast afterwards.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException fileNotFoundException) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioException) {
            ioException.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    /**
     * commit writes synchronously, so the status is on disk before the next step runs.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this manager, so it must exist before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; otherwise a file still reading or writing is
        // marked CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isReading() || playlistFile.isWriting())) {
                playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
        }
        // A builder that is running or pending is cancelled so the expand branch can report
        // CANCELLED_EXPANDING.
        if (playlistBuilder != null && (playlistBuilder.isRunning() ||
                playlistBuilder.isPending())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Both helpers go by the persisted status, which only says what was last recorded, not whether
     * a thread is still working.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel request sets "cancelled", which the running task checks,
        // and also cancels the active file and builder tasks directly.

        if (intent != null) {
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // takes effect while an earlier request is still running.
            final String action = intent.getAction();

            if ( ACTION_CANCEL.equals(action) ) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                // Stopping the service leads to onDestroy, which repeats the cancellation for
                // tasks still marked as reading, writing or running.
                stopSelf(); // cancel manager process
            }
        }
        // The cancel intent is still passed on and queued; onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before the extras are checked, so isLoadingOrExpanding reports true while
                // the request is handled.
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                final long milliseconds =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                DateUtils.DAY_IN_MILLIS);
                if (filename != null && !("".equals(filename))) {
                    Playlist playlist = loadPlaylist(filename, milliseconds);
                    // loadPlaylist returns null on cancel without changing the status, so
                    // cancellation is detected here and turned into CANCELLED_LOADING.
                    if (cancelled ||
                            (playlistFile != null && playlistFile.isCancelled()) ||
                            (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        // broadcastLoaded also makes this playlist the current one.
                        broadcastLoaded(filename, playlist);
                    } else {
                        // The broadcast carries the status loadPlaylist set, such as STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        broadcastNotLoaded(filename);
                    }
                } else {
                    // A missing or empty filename is reported as a load error without touching any
                    // file.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // Saves the static current playlist, which may be null; savePlaylist then reports
                // ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist;
                Playlist originalPlaylist;
                final Resources resources;
                final String expandedFilename;
                final int filesId;
                final int titlesId;
                final int descriptionsId;
                final int trackTypesId;
                final boolean saveAfterExpanding;
                final String playlistId;

                // Expanding requires a current playlist; its id is kept so every later error
                // broadcast can name it.
                originalPlaylist = getCurrentPlaylist();
                if (originalPlaylist != null) {
                    playlistId = originalPlaylist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // The four resource arrays are read as parallel lists and passed to addTracks
                // together.
                filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                expandedFilename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this check; savePlaylist then rejects it and reports
                // ERROR_SAVING.
                saveAfterExpanding = !"".equals(expandedFilename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A cancel that arrived before building starts is reported without building
                // anything.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    playlist = null;
                    return;
                } else if (originalPlaylist == null) {
                    playlist = null;
                } else {
                    resources = getResources();
                    if (resources == null) {
                        playlist = null;
                    } else {
                        // The builder keeps the original id and title, and the next lines copy the
                        // remaining metadata, so the expanded playlist replaces the original under
                        // the same id.
                        playlistBuilder = new Playlist.PlaylistBuilder(
                                originalPlaylist.id,
                                originalPlaylist.title);
                        if (playlistBuilder == null) {
                            playlist = null;
                        } else {
                            String[] files = resources.getStringArray(filesId);
                            String[] titles = resources.getStringArray(titlesId);
                            String[] descriptions =
                                    resources.getStringArray(descriptionsId);
                            String[] trackTypes = resources.getStringArray(trackTypesId);
                            playlistBuilder.description = originalPlaylist.description;
                            playlistBuilder.imageUrl = originalPlaylist.imageUrl;
                            playlistBuilder.author = originalPlaylist.author;
                            playlistBuilder.category = originalPlaylist.category;
                            playlist = playlistBuilder.
                                    addTracks(files, titles, descriptions, trackTypes).
                                    build();
                        }
                    }
                }

                // The builder may have been cancelled from onStartCommand or onDestroy during
                // build, so that result is discarded here.
                if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The audio service gets the expanded playlist, which broadcastExpanded makes
                    // current.
                    AudioService.onPlaylistExpanded(playlist);
                    broadcastExpanded(playlist);
                    // Saving runs only after EXPANDED has been set and broadcast, so a failed save
                    // changes the status to ERROR_SAVING afterwards.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, expandedFilename);
                    }
                } else {
                    // Reached when resources or the builder were unavailable or build returned
                    // null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ( ACTION_CANCEL.equals(action) ) {
                // already handled in onStartCommand(Intent, int, int)
            }

        }
    }

    private void broadcastLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist is made current before sending, so receivers calling getCurrentPlaylist
            // see the new one.
            setCurrentPlaylist(playlist);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // As in broadcastLoaded, the current playlist is replaced before receivers are told.
            setCurrentPlaylist(playlist);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastNotLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status tells receivers why nothing was loaded.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
