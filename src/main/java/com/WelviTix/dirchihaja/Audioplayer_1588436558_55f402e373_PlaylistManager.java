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
 * PlaylistManager loads, expands and saves playlists on its worker thread and
 * reports the results through local broadcasts.
 * 
 * Broadcasts that may be handled by {@link android.content.BroadcastReceiver BroadcastReceiver}
 * implementations:
 * 
 * "com.WelviTix.dirchihaja.Audioplayer_1588436558_55f402e373.PlaylistManager.broadcast.ERROR"
 * 		sent when a problem has occurred in performing an intent action.
 * "com.WelviTix.dirchihaja.Audioplayer_1588436558_55f402e373.PlaylistManager.broadcast.PLAYLIST_LOADED"
 * 		sent when a playlist has been loaded.
 * "com.WelviTix.dirchihaja.Audioplayer_1588436558_55f402e373.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
 * 		sent when a playlist has failed to load.
 * "com.WelviTix.dirchihaja.Audioplayer_1588436558_55f402e373.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
 * 		sent when a playlist has been expanded.
 * "com.WelviTix.dirchihaja.Audioplayer_1588436558_55f402e373.PlaylistManager.broadcast.PLAYLIST_SAVED"
 * 		sent when a playlist has been saved.
 */
public class Audioplayer_1588436558_55f402e373_PlaylistManager extends IntentService
{
	
	/**
	 * Action, broadcast and preference names share this prefix; extras use a different one without
	 * the class segment.
	 */
	private static final String ACTION_PREFIX =
		"com.WelviTix.dirchihaja.Audioplayer_1588436558_55f402e373.PlaylistManager.";
	private static final String BROADCAST_PREFIX =
		ACTION_PREFIX + "broadcast.";
	private static final String EXTRA_PREFIX =
		"com.WelviTix.dirchihaja.PlaylistManager.extra.";
	
	/**
	 * <p>Intent action that will cause PlaylistManager to respond by loading a 
	 * playlist.</p>
	 * 
	 * <p>Required extras:</p>
     * 
     * <p>"com.WelviTix.dirchihaja.PlaylistManager.extra.FILENAME": String name of
     * a playlist file.</p>
     * 
     * <p>Optional extras:</p>
     * 
     * <p>"com.WelviTix.dirchihaja.PlaylistManager.extra.MAX_AGE_MILLISECS" defaults to
     * 24 hours.  If it is positive and the playlist file is older than this value, the
     * playlist is not loaded and the status becomes STALE.</p>
	 */
	public static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
	
	/**
	 * <p>Intent action that will cause PlaylistManager to respond by expanding the
	 * currently loaded playlist with the items described by string-array resources.</p>
     * 
     * <p>A playlist must already have been loaded; otherwise the status becomes
     * ERROR_EXPANDING.</p>
     * 
     * <p>Extras:</p>
     * 
     * <p>"com.WelviTix.dirchihaja.PlaylistManager.extra.FILES_RES_ID",
     * "com.WelviTix.dirchihaja.PlaylistManager.extra.TITLES_RES_ID",
     * "com.WelviTix.dirchihaja.PlaylistManager.extra.DESCRIPTIONS_RES_ID" and
     * "com.WelviTix.dirchihaja.PlaylistManager.extra.TRACK_TYPES_RES_ID": integer
     * resource IDs of the string arrays holding the file names, titles, descriptions and
     * track types of the items.</p>
     * 
     * <p>"com.WelviTix.dirchihaja.PlaylistManager.extra.FILENAME": String name of the
     * file the expanded playlist is written to.</p>
     * 
     * <p>"com.WelviTix.dirchihaja.PlaylistManager.extra.SAVE_AFTER_EXPANDING": A boolean.
     * If true and the file name is not empty, the expanded playlist is saved afterwards.</p>
	 */
	public static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
	
	/**
	 * <p>Intent action that will cause PlaylistManager to respond by saving the current
	 * playlist.</p>
	 * 
	 * <p>Note that prior to receiving this intent action, a playlist must have been loaded
	 * or expanded.</p>
	 * 
	 * <p>Required extras:</p>
     * 
     * <p>"com.WelviTix.dirchihaja.PlaylistManager.extra.FILENAME": String file name for
     * the saved playlist.</p>
	 */
	public static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
	
	/**
	 * <p>Intent action that stops PlaylistManager via a call to
     * <code>stopSelf()</code> and cancels any loading, saving or expanding that
     * PlaylistManager is currently performing.</p>
	 */
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	public static final String BROADCAST_PLAYLIST_LOADED =
		BROADCAST_PREFIX + "PLAYLIST_LOADED";
	
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	
	public static final String BROADCAST_PLAYLIST_SAVED =
		BROADCAST_PREFIX + "PLAYLIST_SAVED";
	
	public static final String BROADCAST_ERROR =
		BROADCAST_PREFIX + "ERROR";
	
	private static final String PREFERENCE_NAME =
		"com.WelviTix.dirchihaja.Audioplayer_1588436558_55f402e373.PlaylistManager";
	
	/**
	 * Only key in the preference file; holds a PlaylistStatus name.
	 */
	private static final String STATUS_KEY = "STATUS";
	
	public static final String FILENAME = EXTRA_PREFIX + "FILENAME";
	
	public static final String PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	public static final String MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	public static final String FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	
	public static final String TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	
	public static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	
	public static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	
	public static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	public static final String STATUS = EXTRA_PREFIX + "STATUS";
	
	// Track the status of PlaylistManager locally
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Playlist most recently loaded or expanded, shared with other components
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel work running
	 * on the worker thread.
	 */
	private volatile Playlist.PlaylistFile playlistFile = null;
	private volatile Playlist.PlaylistBuilder playlistBuilder = null;
	/**
	 * Set only by ACTION_CANCEL and never reset.
	 */
	private volatile boolean cancelled = false;
	private LocalBroadcastManager broadcastManager;
	
	public Audioplayer_1588436558_55f402e373_PlaylistManager() {
		super("Audioplayer_1588436558_55f402e373_PlaylistManager");
	}
	
	/**
	 * Creates an Intent for PlaylistManager with an action of ACTION_LOAD_PLAYLIST and an
	 * extra string identifying the file name of the playlist to load.
	 * 
	 * @return an Intent action of ACTION_LOAD_PLAYLIST
	 * with a FILENAME extra
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent i = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audioplayer_1588436558_55f402e373_PlaylistManager.class);
		i.putExtra(FILENAME, filename);
		// A zero age limit turns the staleness check off, unlike the 24-hour default applied when
		// the extra is absent.
		i.putExtra(MAX_AGE_MILLISECS, 0L);  // 0 disables the age check
		
		return i;
	}
	
	/**
	 * Load the specified playlist from the given playlist file.
	 * 
	 * @param filename String playlist file name
	 * @param maxAgeMillis maximum accepted age of the file; 0 or less disables the check
	 * @return Playlist top-level object containing audio items, or null
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		playlistFile = new Playlist.PlaylistFile();
    	Playlist playlist = null;
    	
        // Always true right after construction.
        if (playlistFile != null) {
			try {
				// Taken before reading so the read time is not counted as file age.
				final long start = System.currentTimeMillis();
				
				playlistFile.load(this, filename);
	            
	            // Skip parsing if reading was cancelled or failed
	            if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
	            	if (playlistFile.hasFailed()) {
	            		setStatus(PlaylistStatus.ERROR_LOADING);
	            	}
	            	return playlist;
	            }
				
				// Age is measured against the file's own timestamp, e.g. start 1,000,000 and
				// timestamp 900,000 give 100,000 ms.
				final long age = start - playlistFile.timestamp;
				
				// A negative age means a future timestamp and is also treated as stale when the
				// check is on.
				if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				
				playlist = playlistFile.toPlaylist(this);
				
				setStatus(PlaylistStatus.FRESH);
				
				// AudioService is told before the caller's broadcast is sent.
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
        
        return playlist;
	}
	
	/**
	 * Get the current PlaylistManager status as stored in SharedPreferences.
	 * 
	 * @param context
	 * @return PlaylistStatus enum value
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			final String name = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
			// constant.
			status = PlaylistStatus.valueOf(name);
		}
		
		return status;
	}
	
	/**
	 * Get the prefix prepended to each action's name.  (Pattern:
	 * <code>&lt;package&gt;.Audioplayer_1588436558_55f402e373.PlaylistManager.&lt;type&gt;.&lt;name&gt;</code>)
	 * 
	 * @return the prefix, ending in <code>PlaylistManager.</code>
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Replace the reference to the current playlist (null frees it).
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Write the given playlist to the given file and broadcast the result.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// An empty name is rejected like null; a missing name is reported with no FILENAME extra.
		if (playlist == null || filename == null ||
				"".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
			return;
		}
        
        setStatus(PlaylistStatus.SAVING);
		playlistFile = new Playlist.PlaylistFile(playlist);
		
		if (playlistFile == null) {
			return;
		}
		
		try {
			playlistFile.save(this, filename);
			// SAVED is recorded before the broadcast, so receivers reading the status see the save
			// as done.
			setStatus(PlaylistStatus.SAVED);
	        broadcastPlaylistSaved(filename);
		}
		catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
		}
	}
	
	/**
	 * Record PlaylistManager's status (available to AudioService and clients
	 * in the same process).
	 * 
	 * @param newStatus the PlaylistStatus to write to SharedPreferences
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		// Persisted so other components can read it through the static query methods.
		writeStatus(STATUS_KEY, newStatus);
	}
	
    /**
     * Broadcast that the playlist has been saved.
     * 
     * @param filename name of the saved file
     */
    private void broadcastPlaylistSaved(final String filename) {
        final Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }
	
	/**
	 * Write a PlaylistStatus to SharedPreferences.
	 * 
	 * @param key SharedPreferences key
	 * @param status the PlaylistStatus to write to SharedPreferences
	 */
	private void writeStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences prefs = this.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString(key, status.name());
				// commit is synchronous, so readStatus in another component sees the new value
				// once setStatus returns.
				editor.commit();
			}
		}
	}
	
    /**
     * Broadcast that an error has occurred while loading, expanding, or saving a
     * playlist.  The STATUS extra carries the current PlaylistStatus.
     * 
     * @param filename name of the file involved, or null
     * @param playlistId ID of the playlist involved, or null
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status set just before the call, which identifies the failing step.
        i.putExtra(STATUS, status.name());
        if (filename != null) {
            i.putExtra(FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }
	
	/**
	 * @return the current playlist, or null
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

    /**
     * Is PlaylistManager performing some work related to expanding a playlist?
     * 
     * @return true if expanding a playlist
     */
    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
	
    /**
     * Is PlaylistManager performing some work related to loading (or expanding) a playlist?
     * 
     * @return true if loading or expanding a playlist
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING;
    }
	
	/**
	 * Is PlaylistManager in the process of saving or expanding a playlist?
	 * 
	 * @return true if saving or expanding a playlist
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, since every broadcast goes through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Cancel file processing unless a save is in progress
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null && (playlistFile.isReading() ||
					playlistFile.isWriting())) {
				playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			}
		}
		
		// Cancel playlist expansion
		if (playlistBuilder != null && (playlistBuilder.isRunning() ||
				playlistBuilder.isPending())) {
			playlistBuilder.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(FILENAME);
				// Without the extra a 24-hour limit applies.
				final long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Checked after loading so a cancel during the read yields CANCELLED_LOADING
				// instead of a loaded or not-loaded broadcast.
				if (cancelled || playlistFile != null && playlistFile.isCancelled() ||
						playlistBuilder != null && playlistBuilder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					final Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// Published before the broadcast so receivers calling getCurrentPlaylist get
					// the new playlist.
					currentPlaylist = playlist;
					i.putExtra(FILENAME, filename);
					i.putExtra(PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(i);
				}
				else {
					final Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why loading failed, such as STALE or NOT_FOUND.
					i.putExtra(STATUS, status.name());
					i.putExtra(FILENAME, filename);
					broadcastManager.sendBroadcast(i);
				}
			}
			else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
				Playlist expanded = null;
				// Read once so a concurrent setCurrentPlaylist cannot change the source
				// mid-expansion.
				final Playlist original = currentPlaylist;
				
				// Check for error condition
				if (original == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				// Parse extras
                playlistId = original.id;
				// A missing extra gives resource ID 0, which getStringArray rejects with
				// Resources.NotFoundException.
				final int filesId = intent.getIntExtra(FILES_RES_ID, 0),
					titlesId = intent.getIntExtra(TITLES_RES_ID, 0),
					descsId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0),
					trackTypesId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(FILENAME);
				// A null file name passes this test; savePlaylist then rejects it with
				// ERROR_SAVING.
				boolean saveAfterExpanding = (! "".equals(filename)) &&
						intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
				
				// Report a cancellation; nothing is built in that case
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, original.id);
					return;
				}
				
				// Build playlist
				else if (original != null) {
					final Resources res = getResources();
					
					// Sanity checks
					if (res == null) {
						expanded = null;
					}
					else {
						playlistBuilder = new Playlist.PlaylistBuilder(original.id,
							original.title);
						
						if (playlistBuilder != null) {
							// Read the string arrays named by the extras
							final String[] files = res.getStringArray(filesId);
							final String[] titles = res.getStringArray(titlesId);
							final String[] descs = res.getStringArray(descsId);
							final String[] trackTypes = res.getStringArray(trackTypesId);
							
							// Local copy so onStartCommand replacing the field cannot affect this
							// build.
							final Playlist.PlaylistBuilder builder = playlistBuilder;
							
							// Carry over the original playlist's metadata
							builder.author = original.author;
							builder.imageUrl = original.imageUrl;
							builder.description = original.description;
							builder.category = original.category;
							
							// Set expanded playlist
							expanded = builder.addTracks(files, titles, descs, trackTypes).build();
						}
					}
				}
				
		        // If building was cancelled, report it and broadcast nothing else
				if (playlistBuilder != null &&
						playlistBuilder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// Signal that the expansion process has completed successfully
					AudioService.onPlaylistExpanded(expanded);
					
					if (expanded != null) {
						final Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaces the shared playlist before the broadcast so receivers see the
						// expanded one.
						currentPlaylist = expanded;
						i.putExtra(PLAYLIST_ID, expanded.id);
						broadcastManager.sendBroadcast(i);
					}
					
					// The save runs after the expanded broadcast, so receivers get
					// PLAYLIST_EXPANDED before PLAYLIST_SAVED or an error.
					if (saveAfterExpanding) {
						savePlaylist(expanded, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				// Runs on the main thread immediately, unlike onHandleIntent, which would wait
				// behind the intent being handled.
				cancelled = true;
				
				// Cancel file processing
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				}
				
				// Cancel playlist expansion
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				
				// The cancel intent is still queued via super below and reaches onHandleIntent as
				// a no-op.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
}
