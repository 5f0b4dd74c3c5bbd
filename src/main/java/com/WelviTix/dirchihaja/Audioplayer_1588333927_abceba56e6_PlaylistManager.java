/*
 * Loads a playlist file, expands the current playlist with tracks from string-array resources, and
 * saves it, one request at a time on the IntentService worker thread. Each step records a
 * LoadStatus both in the status field and in SharedPreferences under "STATUS", so other components
 * can query it through the static getStatus helpers, and each outcome is reported as a local
 * broadcast. The static currentPlaylist is shared state: a successful load or expansion replaces
 * it, and expand and save read it, so a load or setCurrentPlaylist must have set it first. Cancel
 * requests set flags from the main thread that the worker checks once a step returns.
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
 * Playlist loading, expanding and saving for Audioplayer.
 * 
 */
public class Audioplayer_1588333927_abceba56e6_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance of this service; null until a load, an expansion or
	 * setCurrentPlaylist stores one. EXPAND and SAVE read it and report an error when it is still
	 * null.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Actions and broadcasts are built from this prefix, while extras use EXTRA_PREFIX; with its
	 * trailing dot removed it is also the SharedPreferences file name that putStatus writes and
	 * getStatus reads.
	 */
	private static final String PACKAGE_PREFIX = "com.WelviTix.dirchihaja.Audioplayer_1588333927_abceba56e6.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.WelviTix.dirchihaja.PlaylistManager.";
	// Actions (intents)
	public static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";
	// Broadcasts (intents)
	public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";
	// Extras for...
	// ... load
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	// ... expand
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	// ... broadcasts
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	/**
	 * These fields are volatile because onStartCommand and onDestroy read or change them on the
	 * main thread while onHandleIntent works on the worker thread.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	/**
	 * Set only in onStartCommand; nothing in this class clears it, so it stays true for the rest
	 * of this service instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	/**
	 * In-memory copy of the last status; broadcasts put its name into EXTRA_STATUS, and onDestroy
	 * checks it for SAVING.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;

	public Audioplayer_1588333927_abceba56e6_PlaylistManager() {
		super("Audioplayer_1588333927_abceba56e6_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Builds an explicit LOAD intent for this service, to be passed to startService; the filename
	 * must be non-empty or the load reports ERROR_LOADING.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent load = new Intent(ACTION_LOAD, null, context, Audioplayer_1588333927_abceba56e6_PlaylistManager.class);
		load.putExtra(EXTRA_FILENAME, filename);
		// A max. age of 0 disables the staleness check
		load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return load;
	}

	/**
	 * Reads the file, rejects a stale one, converts it and hands it to AudioService. Returns null
	 * when the file is stale, missing or unreadable, or the read was cancelled; status then holds
	 * STALE, NOT_FOUND or ERROR_LOADING, except after a cancel, which leaves it at LOADING for
	 * onHandleIntent to resolve.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// Load playlist from file
				long now = System.currentTimeMillis();
				// now was taken just before this read, so a slow read does not count toward the
				// playlist's age.
				playlistFile.load(this, filename);
				// Continue only if reading was neither cancelled nor failed
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					// If the max. age is exceeded, cancel the load (stale playlist)
					long age = now - playlistFile.timestamp;
					// Example: with the one-day default of 86,400,000 ms, a file stamped
					// 90,000,000 ms before now has age 90,000,000 and is stale; a timestamp in the
					// future gives a negative age and is also stale; a max age of 0 skips the
					// check.
					if (maxAgeMillisecs > 0 &&
							(age < 0 || age > maxAgeMillisecs)) {
						setStatus(LoadStatus.STALE);
						return null; // Stale playlist
					}
					Playlist playlist = playlistFile.toPlaylist(this);
					setStatus(LoadStatus.FRESH);
					// Hand the loaded playlist to the audio service
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				} else if (playlistFile.hasFailed()) {
					setStatus(LoadStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to be reported as NOT_FOUND rather than ERROR_LOADING.
				setStatus(LoadStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	/**
	 * Reads the status last written by any instance through putStatus, or UNKNOWN if none was
	 * stored. valueOf throws IllegalArgumentException if the stored text is not a LoadStatus name.
	 */
	static LoadStatus getStatus(ContextWrapper context) {
		LoadStatus result = LoadStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences(PACKAGE_PREFIX.substring(0, PACKAGE_PREFIX.length() - 1), MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
			result = LoadStatus.valueOf(sharedPrefs.getString("STATUS", LoadStatus.UNKNOWN.name()));
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == LoadStatus.EXPANDING;
	}

	/**
	 * These checks read the persisted status, so they work from any component holding a context,
	 * not only inside the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		LoadStatus status = getStatus(context);
		return status == LoadStatus.LOADING ||
			status == LoadStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		LoadStatus status = getStatus(context);
		return status == LoadStatus.SAVING ||
			status == LoadStatus.EXPANDING;
	}

	public static String getPackagePrefix() {
		return PACKAGE_PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Keeps the field and the stored preference in step, so broadcasts built here and getStatus
	 * callers elsewhere see the same value.
	 */
	private void setStatus(LoadStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}

	/**
	 * A null playlist or a null or empty filename skips the save and falls through to
	 * ERROR_SAVING, as does an IOException; only a successful save returns early, with SAVED and a
	 * saved broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			// Save current playlist to file
			setStatus(LoadStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, filename);
				setStatus(LoadStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Broadcast: error saving playlist
		setStatus(LoadStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The broadcast carries the current status name, so callers set the status first; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlist_id) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlist_id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		}
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * commit() writes synchronously, so once setStatus returns, a later getStatus call on any
	 * thread reads the new value.
	 */
	private void putStatus(String key, LoadStatus value) {
		SharedPreferences sharedPrefs = getSharedPreferences(PACKAGE_PREFIX.substring(0, PACKAGE_PREFIX.length() - 1), MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Created here, before any onHandleIntent call, which every broadcast method relies on.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		if (status != LoadStatus.SAVING) {
			// Cancel a running file operation unless a save is in progress
			if (playlistFile != null &&
					(playlistFile.isReading() || playlistFile.isWriting())) {
				playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			}
		}
		// The builder is cancelled whatever the status, even while a save runs.
		if (playlistBuilder != null &&
				(playlistBuilder.isPending() || playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	/* 
	 * (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService calls this on one worker thread for one intent at a time, so LOAD, EXPAND
		// and SAVE requests run in order and never overlap.
		if (intent != null) {
			final String action = intent.getAction();
			// LOAD
			if (ACTION_LOAD.equals(action)) {
				// Playlist is loading
				setStatus(LoadStatus.LOADING);
				// Get request parameters
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the default max age is one day; createLoadIntent passes 0 to
				// turn the check off.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				Playlist playlist = null;
				// Load playlist
				if (filename == null || "".equals(filename)) {
					// Broadcast: error loading playlist
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// loadPlaylist returns null for stale, missing, failed and cancelled reads
					// alike, so the branches below tell a cancel from a failure by the flags, not
					// by the result.
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					if (!cancelled && playlist != null &&
							!(playlistFile != null && playlistFile.isCancelled()) && !(playlistBuilder != null && playlistBuilder.isCancelled())) {
						// Broadcast: loading finished
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only on success and before the broadcast
							// is sent, so receivers can read it through getCurrentPlaylist.
							currentPlaylist = playlist;
							i.putExtra(EXTRA_FILENAME, filename);
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(i);
						}
					} else if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
						// Broadcast: loading cancelled
						setStatus(LoadStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// Broadcast: error loading playlist
						Intent i = new Intent();
						// Reached for stale, missing or unreadable files; EXTRA_STATUS carries the
						// status loadPlaylist set, so receivers can tell these apart.
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(i);
					}
				}
				// EXPAND
			} else if (ACTION_EXPAND.equals(action)) {
				// Playlist is expanding
				setStatus(LoadStatus.EXPANDING);
				// Get the current playlist
				Playlist sourcePlaylist = currentPlaylist;
				// sourcePlaylist is a single read of the shared field, so a later change to
				// currentPlaylist does not affect this expansion.
				if (sourcePlaylist != null) {
					String sourcePlaylistId = sourcePlaylist.id;
					// Get request parameters
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns the save off, but a missing one (null) does not:
					// savePlaylist then rejects it and reports ERROR_SAVING after the expansion.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Expand playlist (and save it, if the save flag is set)
					Playlist playlist;
					if (cancelled) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
						playlist = null;
						return;
					} else if (sourcePlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// The builder starts from the source's id and title, and the lines
							// below copy its other metadata, so only the tracks come from the
							// resource arrays.
							playlistBuilder = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
							if (playlistBuilder != null) {
								String files[] = res.getStringArray(filesResId);
								String titles[] = res.getStringArray(titlesResId);
								String descriptions[] = res.getStringArray(descriptionsResId);
								String tracktypes[] = res.getStringArray(trackTypesResId);
								playlistBuilder.description = sourcePlaylist.description;
								playlistBuilder.author = sourcePlaylist.author;
								playlistBuilder.category = sourcePlaylist.category;
								playlistBuilder.imageUrl = sourcePlaylist.imageUrl;
								playlist = playlistBuilder.addTracks(files, titles, descriptions, tracktypes).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}

					// The builder's cancel flag is checked first, so a cancel during the build
					// reports CANCELLED_EXPANDING even if build() returned a playlist.
					if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					} else if (playlist != null) {
						setStatus(LoadStatus.EXPANDED);
						// The audio service is handed the expanded playlist, the one made current below.
						AudioService.onPlaylistExpanded(playlist);
						// Broadcast: playlist is expanded
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(i);
						}
						// Save playlist afterwards, if specified
						if (saveAfterExpanding) {
							// The save runs after the expanded broadcast is sent, so receivers get
							// PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an error.
							savePlaylist(playlist, filename);
						}
					} else {
						// Broadcast: playlist expansion error
						setStatus(LoadStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
				} else {
					// No current playlist
					setStatus(LoadStatus.ERROR_EXPANDING);
					// Neither filename nor playlist id is known here, so the error broadcast
					// carries only the status.
					broadcastError(null, null);
				}
				// SAVE
			} else if (ACTION_SAVE.equals(action)) {
				// Save playlist
				setStatus(LoadStatus.SAVING);
				// savePlaylist sets SAVING again only when its arguments are valid; a null
				// currentPlaylist or a missing filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				// CANCEL
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand(), since the
				// running task cannot be interrupted here.
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each start request arrives, before the intent is queued, so a
		// cancel takes effect while onHandleIntent is still busy with an earlier request.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				// stopSelf ends the service, and onDestroy then repeats the cancellation for a
				// file or builder that is still running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
