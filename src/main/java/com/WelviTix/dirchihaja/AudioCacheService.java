/*
 * Runs an Android service that keeps one active AudioCacheMap, named by a cache filename, and
 * drives downloads of audio URIs into it. download() marks an entry QUEUED, gives it a file path
 * and starts a FileDownloader. The downloader's local broadcasts come back through
 * FileDownloaderReceiver, which updates the entry status, shows progress in a foreground
 * notification and re-broadcasts AudioCache actions to the rest of the app. Loading and saving
 * maps run in separate AudioCacheLoader and AudioCacheSaver services, whose results come back
 * through their own receivers, and a static registry maps cache filenames to in-memory maps so
 * those services work on the same objects. Unsaved changes are found by comparing the last
 * status-change time with the start time of the last finished save, and the map is saved when the
 * foreground count falls to zero and on destroy.
 */
package com.WelviTix.dirchihaja;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.WelviTix.dirchihaja.AudioCacheMap.CacheListener;
import com.WelviTix.dirchihaja.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheInterface
{
    /**
     * Name of the active cache file, empty until setActiveCache picks one. It tags each download
     * request, and receivers compare a result's cache filename against it to decide whether the
     * result belongs to the active map.
     */
    private String currentFilename = "";
    /**
     * Name of the cache file the saver is writing, or empty when none is. startSaver refuses a
     * second save of the same name while it is set, and saver results for any other name are
     * ignored. Every saver outcome and onCreate/onDestroy clear it.
     */
    private String savingFilename;
    /**
     * Name of the cache file the loader is reading, or empty. startLoader does nothing for a name
     * equal to it, and loader CANCELLED, FILE_NOT_FOUND and ERROR results are acted on only when
     * their name matches it.
     */
    private String loadingFilename;
    /**
     * When non-empty, a load of this name is started once the running save ends, whether it
     * succeeded, was cancelled or failed. startLoader clears it when it starts that name.
     */
    private String queuedFilename = "";
    /**
     * The four receivers are created and registered with the local broadcast manager in onCreate
     * and unregistered in onDestroy; a null field means that receiver is not registered.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so each progress update changes the same notification instead of
     * creating a new one.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Count of outstanding download starts. download() raises it only when it starts a
     * downloader, and each finished, cancelled or failed pending download lowers it. At zero or
     * below it is reset to 0, pending changes are saved and the foreground notification is removed.
     */
    private int foregroundCount;

    /**
     * Set on every status change of the attached map and after each load or merge; compared with
     * lastSavedTime to detect unsaved work.
     */
    private long lastActivityTime;
    /**
     * Set to the start time of the save that last reported SAVED, not to the time it finished.
     */
    private long lastSavedTime;
    /**
     * When the running save started. SAVED makes it lastSavedTime, so a change made while the
     * saver writes still counts as unsaved.
     */
    private long savingStartTime;
    /**
     * Optional extra listener that statusBroadcaster calls after sending its broadcast, only when
     * it is non-null.
     */
    private StatusListener statusListener;

    /**
     * Assigned in onCreate; every broadcast this class sends or receives goes through it, so it
     * stays inside the app process and needs onCreate to have run first.
     */
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    /**
     * URIs whose download has been started and has not yet finished, been cancelled or failed.
     * Kept null instead of empty: each removal that empties it sets it back to null, and isPending
     * treats null as an empty set.
     */
    private Set<String> pendingDownloads;

    /**
     * Static, so it is shared by every service instance in the process; it stays null until the
     * first registerCache call creates it.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Attached to every map this service creates or adopts; it turns a map's delete result into a
     * DELETED broadcast, or into an ERROR broadcast with a message naming the file.
     */
    private CacheListener cacheListener = new CacheListener()
    {
        @Override
        public final void onDeleted(final String fromUri, final String toPath, final boolean succeeded)
        {
            if (succeeded)
                AudioCacheService.this.broadcastDeleted(fromUri, toPath);
            else
                AudioCacheService.this.broadcastErrorMessage(fromUri,
                        getString(R.string.unable_to_delete_file, toPath));
        }
    };

    /**
     * Starting map with no filename yet; onCreate keeps it unless it is null or
     * AudioCacheMap.EMPTY, and setActiveCache copies its entries into the first named cache.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(defaultCapacity(), this.cacheListener);

    /**
     * Capacity used for every map this service creates.
     */
    static int defaultCapacity()
    {
        return 1024;
    }

    /**
     * Each call must be matched by exactly one decrement in a receiver, or the notification stays
     * up. startForeground with the same id replaces the notification already shown instead of
     * adding one.
     */
    private void showForeground(final Notification notification)
    {
        this.foregroundCount++;

        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Ignores null or empty names. A null cache removes the name's entry instead of storing it.
     */
    public static void registerCache(final String filename, final AudioCacheMap cache)
    {
        if ((filename == null) || (filename.length() <= 0))
            return;

        // Created lazily on first registration.
        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<>();

        if (cacheMaps == null)
            return;

        // ConcurrentHashMap rejects null values, which is why a null cache is turned into a
        // removal here.
        if (cache != null)
            cacheMaps.put(filename, cache);
        else
            cacheMaps.remove(filename);
    }

    /**
     * Returns null for a null or empty name, before any map was ever registered, or when nothing
     * is registered under the name.
     */
    public static AudioCacheMap getCache(final String filename)
    {
        if ((filename == null) || (filename.length() <= 0))
            return null;
        else if (cacheMaps == null)
            return null;

        return cacheMaps.get(filename);
    }

    /**
     * Records in the private "AudioCacheService" preferences a key "notfound_" plus the filename,
     * e.g. "notfound_a.cache" for "a.cache". mergeAndDelete reads that key and never requests that
     * file again. apply() writes in the background, so the call returns before the value is on
     * disk.
     */
    private static void markNotFound(final Context context, final String filename)
    {
        if ((filename == null) || (filename.length() <= 0))
            return;

        final SharedPreferences prefs =
                context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null)
            return;

        final SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
            editor.putBoolean("notfound_"+filename, true);
            editor.apply();
        }
    }

    /**
     * The saver gets only the filename in its intent, so the map is registered under that name
     * first for the saver to find. A save for the name already being saved is skipped rather than
     * queued.
     */
    private void startSaver(final String filename, final AudioCacheMap cache)
    {
        if ((filename == null) || (filename.length() <= 0))
            return;
        if ((cache == null) || filename.equals(this.savingFilename))
            return;

        final Intent saveCacheIntent =
                new Intent(this, AudioCacheSaver.class);

        registerCache(filename, cache);

        saveCacheIntent.putExtra("com.WelviTix.dirchihaja.extra.FILENAME", filename);

        this.savingFilename = filename;
        // Taken before the saver starts, so a status change made while the file is being written
        // is later than this time and still counts as unsaved.
        this.savingStartTime = System.currentTimeMillis();

        // On Android O and later, startForegroundService requires the started service to put
        // itself into the foreground soon after it starts.
        android.support.v4.content.ContextCompat.startForegroundService(this, saveCacheIntent);
    }

    /**
     * Makes filename the active cache. If no map is registered for it yet, a new map is installed
     * at once and the loader fills it later. If a map exists, it takes over the listeners. Either
     * way, with copy set, it first absorbs the entries of the old current cache.
     */
    private void switchCache(final String filename, final boolean copy)
    {
        final AudioCacheMap newCache = getCache(filename);

        if (newCache == null)
        {
            final AudioCacheMap oldCache = this.currentCache;
            this.currentCache = new AudioCacheMap(defaultCapacity(), this.cacheListener);
            if (copy && (oldCache != null))
                this.currentCache.mergeFrom(oldCache);

            // Without this listener, status changes on the new map would neither broadcast nor
            // mark the cache as changed.
            this.currentCache.statusListener = this.statusBroadcaster;

            // Registered before the loader starts, so getCache for this name finds this
            // placeholder map while the load runs.
            registerCache(filename, this.currentCache);

            // When switchCache is reached from the LOADED handler, loadingFilename still equals
            // this name, so this call does nothing and no second load starts.
            startLoader(filename);
        }

        else
        {
            // An adopted map takes over both listeners, so its deletes and status changes are
            // reported by this service.
            newCache.cacheListener = this.cacheListener;
            newCache.statusListener = this.statusBroadcaster;

            if (copy)
            {
                if ((this.currentCache != null) && (newCache != this.currentCache))
                    newCache.mergeFrom(this.currentCache);
            }

            this.currentCache = newCache;
        }

        // Set only after the map is in place, so any code that reads currentFilename finds the
        // matching map already installed.
        this.currentFilename = filename;
    }

    /**
     * Folds another cache file, already loaded into the registry by a MERGE_AND_DELETE load, into
     * the active cache and discards that file. Returns false for a null or empty name, for the
     * active name, or when no map is registered under it. Otherwise the loaded map takes the
     * current entries, becomes the active map under the current filename, and the other file is
     * deleted, marked not found and removed from the registry.
     */
    private boolean mergeCache(final String filename)
    {
        if ((filename == null) || (filename.length() <= 0))
            return false;
        else if (filename.equals(this.currentFilename))
            return false;

        final AudioCacheMap newCache = getCache(filename);

        if (newCache == null)
            return false;

        if (newCache != null)
        {
            newCache.cacheListener = this.cacheListener;
            newCache.statusListener = this.statusBroadcaster;

            // The current entries are merged into the loaded map, not the other way round, and the
            // loaded map then replaces the current one.
            if ((newCache != this.currentCache) && (this.currentCache != null))
                newCache.mergeFrom(this.currentCache);

            this.currentCache = newCache;

            // Stored under the active filename, not under the merged file's name, so later lookups
            // of the active name find the merged map.
            registerCache(this.currentFilename, this.currentCache);
        }

        final File file = getFileStreamPath(filename);
        final String path = file.getAbsolutePath();
        if (file.exists())
        {
            // The delete result is ignored; even if the file stays on disk, markNotFound below
            // keeps mergeAndDelete from requesting it again.
            final FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback()
            {
                @Override
                public final void onDeleted(final boolean succeeded)
                {
                }
            });
            deleter.execute(path);
        }

        markNotFound(this, filename);

        // Removing the registry entry under the merged file's name drops its map object; the
        // merged map stays registered only under the active name.
        if ((filename != null) && (filename.length() > 0) && (cacheMaps != null))
            cacheMaps.remove(filename);

        // The caller stamps lastActivityTime on true, so the merged map counts as unsaved and is
        // written by the next saveIfChanged.
        return true;
    }

    /**
     * Saves the current map under currentFilename only while hasUnsavedChanges is true.
     */
    private void saveIfChanged()
    {
        if (hasUnsavedChanges())
            saveCache(this.currentFilename);
    }

    /**
     * Sent by download() when an existing file makes a new download unneeded.
     */
    private void broadcastAlreadyInCache(final String fromUri, final String toPath)
    {
        final Intent intent = new Intent();

        intent.setAction("com.WelviTix.dirchihaja.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.WelviTix.dirchihaja.extra.FROM_URI", fromUri);
        intent.putExtra("com.WelviTix.dirchihaja.extra.TO_PATH", toPath);

        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * True when a status change came after the start of the last finished save. Example: a save
     * starts at 900 and reports SAVED, and a status change happens at 1000; lastSavedTime is 900,
     * and 1000 > 900, so the cache is still unsaved.
     */
    private boolean hasUnsavedChanges()
    {
        return (this.lastActivityTime > this.lastSavedTime);
    }

    /**
     * Built once on the "audio_cache" channel that onCreate creates. It is ongoing and alerts only
     * once, so repeated progress updates replace the text and bar quietly.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (this.notificationBuilder == null)
        {
            this.notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return this.notificationBuilder;
    }

    /**
     * Returns the part after the last '/', e.g. "/data/x/song.mp3" gives "song.mp3". A backslash
     * is looked for only when no '/' is present, a path with neither is returned whole, and null
     * gives "".
     */
    private static String stripDirectory(final String path)
    {
        if (path == null)
            return "";

        int index = path.lastIndexOf('/');

        if (index < 0)
            index = path.lastIndexOf('\\');
        if (index >= 0)
            return path.substring(index + 1);

        return path;
    }

    /**
     * Always writes the current map, whatever the filename; a SAVE_CACHE request naming another
     * file saves the active map under that name.
     */
    private void saveCache(final String filename)
    {
        startSaver(filename, this.currentCache);
    }

    /**
     * The set is created on first use; adding a URI that is already present has no effect.
     */
    private void addPendingDownload(final String fromUri)
    {
        if (this.pendingDownloads == null)
            this.pendingDownloads = new android.support.v4.util.ArraySet<>();
        this.pendingDownloads.add(fromUri);
    }

    /**
     * Skips a null or empty name and a name already being loaded. Unlike the saver, the loader is
     * started as an ordinary service.
     */
    final void startLoader(final String filename)
    {
        if ((filename == null) || (filename.length() <= 0))
            return;
        else if (filename.equals(this.loadingFilename))
            return;

        final Intent loadIntent = new Intent(this, AudioCacheLoader.class);

        loadIntent.putExtra("com.WelviTix.dirchihaja.extra.FILENAME", filename);

        this.loadingFilename = filename;

        startService(loadIntent);  // Does not need to be a foreground service.

        // Starting the queued name directly counts as serving the queue, so it is not loaded a
        // second time after the next save.
        if (filename.equals(this.queuedFilename))
            this.queuedFilename = "";
    }

    /**
     * Like the other item setters below, this does nothing when no current map exists and
     * otherwise passes the call to the map.
     */
    public final void setItemSize(final String fromUri, final int size)
    {
        if (this.currentCache == null)
            return;

        this.currentCache.setSize(fromUri, size);
    }

    /**
     * Size and status are set in a single call on the map.
     */
    public final void setItemSizeAndStatus(final String fromUri, final int size,
            final CacheStatus status)
    {
        if (this.currentCache == null)
            return;

        this.currentCache.setSizeAndStatus(fromUri, size, status);
    }

    /**
     * A status set this way reaches statusBroadcaster through the map's listener and marks the
     * cache as changed.
     */
    public final void setItemStatus(final String fromUri, final CacheStatus status)
    {
        if (this.currentCache == null)
            return;

        this.currentCache.setStatus(fromUri, status);
    }

    /**
     * Tells the app that fromUri's file is complete at toPath; sent both for downloads into the
     * active map and for downloads recorded by the updater.
     */
    final void broadcastDownloaded(final String fromUri, final String toPath)
    {
        final Intent intent = new Intent();

        intent.setAction("com.WelviTix.dirchihaja.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.WelviTix.dirchihaja.extra.FROM_URI", fromUri);
        intent.putExtra("com.WelviTix.dirchihaja.extra.TO_PATH", toPath);

        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Delegates to the map; this flag is also set true when a download completes and cleared when
     * its file is deleted.
     */
    public final void setItemFlag(final String fromUri, final boolean flag)
    {
        if (this.currentCache == null)
            return;

        this.currentCache.setFlag(fromUri, flag);
    }

    /**
     * Returns true when a download for the URI is already pending, when the existing file is
     * reused, or when a new downloader was started. Returns false for a null current map, a null
     * or empty URI, or no network. Example: with overwrite false and an entry whose file was
     * removed from disk, the existence check fails and the file is downloaded again.
     */
    public final boolean download(final String fromUri, final boolean overwrite,
            final boolean play, final PendingIntent playIntent)
    {
        // Checked first, so a repeated request for the same URI starts no second downloader and
        // does not raise foregroundCount again.
        if (isPending(fromUri))
        {
            return true;
        }

        if ((this.currentCache == null) || (fromUri == null) || (fromUri.length() <= 0))
            return false;

        // Reuse needs both an entry and its file on disk; the status becomes READY and
        // ALREADY_IN_CACHE is broadcast instead of downloading.
        if (!overwrite && this.currentCache.hasEntry(fromUri))
        {
            final String toPath = this.currentCache.getFilePath(fromUri);
            final File file = new File(toPath);
            if (file.exists())
            {
                this.currentCache.setStatus(fromUri, CacheStatus.READY);
                broadcastAlreadyInCache(fromUri, toPath);
                return true;
            }
        }

        // When offline, the request fails before any status change, so the entry keeps its old
        // status.
        if (!NetworkUtils.isOnline())
        {
            return false;
        }

        // QUEUED is set before the downloader exists, so listeners see the request at once through
        // the status broadcast.
        this.currentCache.setStatus(fromUri, CacheStatus.QUEUED);

        final File cacheDir = new File(this.currentCache.getDirectory());
        // The result of mkdirs() is not checked; it also returns false when the directory already
        // exists.
        cacheDir.mkdirs();

        // The path is generated and stored on the entry before the downloader starts, so TO_PATH
        // below and later lookups agree on where the file goes.
        final String path = this.currentCache.generatePath(fromUri);
        this.currentCache.setFilePath(fromUri, path);

        final Intent intent = new Intent(this, FileDownloader.class);

        intent.putExtra("com.WelviTix.dirchihaja.extra.FROM_URI", fromUri);
        intent.putExtra("com.WelviTix.dirchihaja.extra.TO_PATH", this.currentCache.getFilePath(fromUri));
        intent.putExtra("com.WelviTix.dirchihaja.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.WelviTix.dirchihaja.extra.AUTOPLAY", play);
        // Carries the active cache name so the downloader's broadcasts can be matched against
        // currentFilename when they return.
        intent.putExtra("com.WelviTix.dirchihaja.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
        // Time of this request, attached for the downloader.
        intent.putExtra("com.WelviTix.dirchihaja.extra.TIMESTAMP", System.currentTimeMillis());
        if (playIntent != null)
            intent.putExtra("com.WelviTix.dirchihaja.extra.AUTOPLAY_INTENT", playIntent);
        intent.putExtra("com.WelviTix.dirchihaja.extra.OVERWRITE", false);  // Overwriting handled above.

        // MIME types the downloader is asked to reject as content for this file.
        final ArrayList<String> unacceptableTypes = new ArrayList<>();
        unacceptableTypes.add("text/html");  // Generic error page.

        intent.putStringArrayListExtra("com.WelviTix.dirchihaja.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

        // Raised only here, where a downloader is started whose broadcasts lower it again.
        showForeground(getNotificationBuilder().setContentText("").build());
        startService(intent); // Starts the downloader.

        // Added after the downloader is started; the DOWNLOADING broadcast adds it again, which
        // the set ignores.
        addPendingDownload(fromUri);

        return true;
    }

    /**
     * Returns "" when no current map exists.
     */
    public final String getCacheDirectory()
    {
        return (this.currentCache != null) ? this.currentCache.getDirectory() : "";
    }

    /**
     * Sent after a file was deleted, from deleteCache's callback and from the map's own delete
     * listener.
     */
    final void broadcastDeleted(final String fromUri, final String toPath)
    {
        final Intent intent = new Intent();

        intent.setAction("com.WelviTix.dirchihaja.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.WelviTix.dirchihaja.extra.FROM_URI", fromUri);
        intent.putExtra("com.WelviTix.dirchihaja.extra.TO_PATH", toPath);

        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used when no specific message exists: failed saves, failed loads, and downloader errors
     * without a message.
     */
    final void broadcastGenericError()
    {
        final Intent intent = new Intent();

        intent.setAction("com.WelviTix.dirchihaja.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.WelviTix.dirchihaja.extra.FILE", "");  // Filename field is empty to indicate generic error.

        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Asks the loader to load another cache file with MERGE_AND_DELETE set; its LOADED reply is
     * handled by mergeCache, which folds it into the active cache and deletes it. A file earlier
     * marked not found, or the active file itself, is not requested. The name must not be null,
     * since its length is read first.
     */
    public final void mergeAndDelete(final String filename)
    {
        if (filename.length() <= 0)
            return;

        boolean notFound = false;

        if (filename.length() > 0)
        {
            final SharedPreferences prefs =
                    getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null)
                notFound = prefs.getBoolean("notfound_"+filename, false);
        }

        if (notFound)
            return;
        if (filename.equals(this.currentFilename))
            return;

        final Intent loadIntent = new Intent(this, AudioCacheLoader.class);

        loadIntent.putExtra("com.WelviTix.dirchihaja.extra.FILENAME", filename);
        loadIntent.putExtra("com.WelviTix.dirchihaja.extra.MERGE_AND_DELETE", true);

        // loadingFilename is not set here, so this load does not block a normal load of the same
        // name.
        startService(loadIntent);  // Does not need to be a foreground service.
    }

    /**
     * Sends ERROR with fromUri in the FILE extra and the text in ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(final String fromUri, final String msg)
    {
        final Intent intent = new Intent();

        intent.setAction("com.WelviTix.dirchihaja.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.WelviTix.dirchihaja.extra.ERROR_MESSAGE", msg);
        intent.putExtra("com.WelviTix.dirchihaja.extra.FILE", fromUri);

        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Chooses how to switch. With no current map it switches without copying; a request for the
     * active name does nothing. When no name is active yet, the unnamed starting map's entries are
     * copied into the new cache so nothing added before a name was chosen is lost. Otherwise the
     * outgoing map is registered and saved under its own name, then the new cache is switched in
     * without copying.
     */
    public final void setActiveCache(final String filename)
    {
        if (filename.length() <= 0)
            return;
        else if (this.currentCache == null)
        {
            switchCache(filename, false);
            return;
        }
        else if (filename.equals(this.currentFilename))
            return;

        if ((this.currentFilename == null) || (this.currentFilename.length() <= 0))
        {
            switchCache(filename, true);
            return;
        }

        // Keeping the outgoing map registered lets a later switch back adopt it through getCache
        // instead of reloading it from disk.
        registerCache(this.currentFilename, this.currentCache);
        saveCache(this.currentFilename);

        switchCache(filename, false);
    }

    /**
     * False for a null URI and while the pending set is null.
     */
    final boolean isPending(final String fromUri)
    {
        return ((this.pendingDownloads != null) && (fromUri != null) &&
                this.pendingDownloads.contains(fromUri));
    }

    /**
     * Same as download with no overwrite and no autoplay.
     */
    public final boolean downloadFile(final String fromUri)
    {
        return download(fromUri, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING entries are cancelled; any other status is left alone.
     * foregroundCount and the pending set are not changed here; that happens when the downloader's
     * CANCELLED broadcast arrives.
     */
    public final void cancelDownload(final String fromUri)
    {
        if (this.currentCache == null)
            return;
        else if ((fromUri == null) || (fromUri.length() <= 0))
            return;

        final CacheStatus status = this.currentCache.getStatus(fromUri);

        if ((status == CacheStatus.QUEUED) || (status == CacheStatus.DOWNLOADING))
        {
            final Intent stopIntent =
                    new Intent("com.WelviTix.dirchihaja.FileDownloader.action.CANCEL",
                            null, getApplicationContext(), FileDownloader.class);

            stopIntent.putExtra("com.WelviTix.dirchihaja.extra.FROM_URI", fromUri);
            stopIntent.putExtra("com.WelviTix.dirchihaja.extra.TIMESTAMP", System.currentTimeMillis());
            stopIntent.putExtra("com.WelviTix.dirchihaja.extra.AUDIO_CACHE_FILENAME", this.currentFilename);

            startService(stopIntent);  // Does not need to be a foreground service.
        }
    }

    /**
     * Deletes the downloaded file for fromUri and resets its entry to READY with the flag cleared.
     * It returns true whenever an entry exists, even before the background delete finishes.
     */
    public final boolean deleteCache(final String fromUri)
    {
        if (this.currentCache == null)
            return false;
        else if ((fromUri == null) || (fromUri.length() <= 0))
            return false;

        if (this.currentCache.hasEntry(fromUri))
        {
            final String path = this.currentCache.getFilePath(fromUri);

            // An entry with a null or empty path is left unchanged, though the method still
            // returns true.
            if ((path != null) && (path.length() > 0))
            {
                final File file = new File(path);
                if (file.exists())
                {
                    // The callback runs after the background delete and reads currentCache at that
                    // time.
                    final FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback()
                    {
                        @Override
                        public final void onDeleted(final boolean succeeded)
                        {
                            if (succeeded)
                            {
                                currentCache.setFlag(fromUri, false);
                                currentCache.setStatus(fromUri, CacheStatus.READY);
                                broadcastDeleted(fromUri, path);
                            }
                            else
                            {
                                broadcastErrorMessage(fromUri,
                                        getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });

                    deleter.execute(path);
                }
                else
                {
                    // No file on disk: the entry is reset at once, without a DELETED broadcast.
                    currentCache.setFlag(fromUri, false);
                    currentCache.setStatus(fromUri, CacheStatus.READY);
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Returns CacheItem.empty() rather than null when no current map exists.
     */
    public final CacheItem getItem(final String fromUri)
    {
        if (this.currentCache == null)
            return CacheItem.empty();

        return this.currentCache.getItem(fromUri);
    }

    /**
     * False when no current map exists; otherwise the map decides.
     */
    public final boolean containsItem(final String fromUri)
    {
        if (this.currentCache == null)
            return false;

        return this.currentCache.containsItem(fromUri);
    }

    /**
     * False when no current map exists; otherwise the map's hasEntry decides.
     */
    public final boolean hasCacheEntry(final String fromUri)
    {
        if (this.currentCache == null)
            return false;

        return this.currentCache.hasEntry(fromUri);
    }

    /**
     * Returns "" rather than null when no current map exists.
     */
    public final String getFilePath(final String fromUri)
    {
        if (this.currentCache == null)
            return "";

        return this.currentCache.getFilePath(fromUri);
    }

    /**
     * Returns "" rather than null when no current map exists.
     */
    public final String getFileName(final String fromUri)
    {
        if (this.currentCache == null)
            return "";

        return this.currentCache.getFileName(fromUri);
    }

    /**
     * Sent after a normal load or a merge succeeds, with the cache filename.
     */
    final void broadcastLoaded(final String filename)
    {
        final Intent intent = new Intent();

        intent.setAction("com.WelviTix.dirchihaja.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.WelviTix.dirchihaja.extra.FILENAME", filename);

        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when either the saver or the loader reports CANCELLED for the file it is working on.
     */
    final void broadcastCancelled(final String filename)
    {
        final Intent intent = new Intent();

        intent.setAction("com.WelviTix.dirchihaja.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.WelviTix.dirchihaja.extra.FILENAME", filename);

        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Attached to the active map; each status change stamps lastActivityTime, which makes
     * hasUnsavedChanges true, then broadcasts STATUS_CHANGE with the status enum name and the URI,
     * and finally calls the optional statusListener.
     */
    private StatusListener statusBroadcaster = new StatusListener()
    {
        @Override
        public final void onStatusChanged(final String fromUri, final CacheStatus status)
        {
            AudioCacheService.this.lastActivityTime = System.currentTimeMillis();

            AudioCacheService.this.localBroadcastManager.sendBroadcast(new Intent()
                    .setAction("com.WelviTix.dirchihaja.AudioCache.broadcast.STATUS_CHANGE")
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra("com.WelviTix.dirchihaja.extra.STATUS", status.name())
                    .putExtra("com.WelviTix.dirchihaja.extra.FILE", fromUri));

            if (AudioCacheService.this.statusListener != null)
                AudioCacheService.this.statusListener.onStatusChanged(fromUri, status);
        }
    };

    /**
     * Each bind returns a new LocalBinder that wraps this service.
     */
    @Override
    public IBinder onBind(final Intent intent)
    {
        return new LocalBinder<>(this);
    }

    /**
     * Order matters: NetworkUtils gets its context before download() can call isOnline, the
     * broadcast manager exists before any receiver is registered, and the channel exists before
     * any notification is posted on it.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        NetworkUtils.setContext(this);

        this.localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        this.notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only on Android O and later; the low importance keeps the
        // download notification silent, and it is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            final NotificationChannel serviceChannel =
                    new NotificationChannel("audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);

            serviceChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_SECRET);
            serviceChannel.setShowBadge(false);
            serviceChannel.enableLights(false);
            serviceChannel.enableVibration(false);

            this.notificationManager.createNotificationChannel(serviceChannel);
        }

        // A map that is already usable is kept; only a null or EMPTY map is replaced.
        if ((this.currentCache == null) || (this.currentCache == AudioCacheMap.EMPTY))
        {
            this.currentCache =
                    new AudioCacheMap(defaultCapacity(), this.cacheListener);
        }

        // Attached here because the field initializer creates the starting map without a status
        // listener.
        this.currentCache.statusListener = this.statusBroadcaster;

        // Each receiver is created and registered only while its field is null, so it is not
        // registered twice.
        if (this.downloaderReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.WelviTix.dirchihaja.FileDownloader.broadcast.DOWNLOADED");

            filter.addAction("com.WelviTix.dirchihaja.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.WelviTix.dirchihaja.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.WelviTix.dirchihaja.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.WelviTix.dirchihaja.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.downloaderReceiver = new FileDownloaderReceiver();

            if (this.downloaderReceiver != null)
                this.localBroadcastManager.registerReceiver(this.downloaderReceiver, filter);
        }

        if (this.saverReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.WelviTix.dirchihaja.AudioCacheSaver.broadcast.SAVED");

            filter.addAction("com.WelviTix.dirchihaja.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.WelviTix.dirchihaja.AudioCacheSaver.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.saverReceiver = new AudioCacheSaverReceiver();

            if (this.saverReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(this.saverReceiver, filter);

                // Cleared when the receiver is registered, so no save is treated as running.
                this.savingFilename = "";
            }
        }

        if (this.loaderReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.WelviTix.dirchihaja.AudioCacheLoader.broadcast.LOADED");

            filter.addAction("com.WelviTix.dirchihaja.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.WelviTix.dirchihaja.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.WelviTix.dirchihaja.AudioCacheLoader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.loaderReceiver = new AudioCacheLoaderReceiver();

            if (this.loaderReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(this.loaderReceiver, filter);

                // Cleared in the same way, so no load is treated as running.
                this.loadingFilename = "";
            }
        }

        if (this.updaterReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.WelviTix.dirchihaja.AudioCacheUpdater.broadcast.SAVED");

            filter.addAction("com.WelviTix.dirchihaja.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.WelviTix.dirchihaja.AudioCacheUpdater.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.updaterReceiver = new AudioCacheUpdaterReceiver();

            if (this.updaterReceiver != null)
                this.localBroadcastManager.registerReceiver(this.updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy()
    {
        // Receivers are unregistered first, so no downloader, saver or loader result can change
        // state during teardown.
        if (this.downloaderReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFilename = "";
        }

        if (this.loaderReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }

        if (this.updaterReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        // Runs while currentCache is still set; savingFilename was just cleared, so a saver starts
        // even if one for the same name was running. startSaver registers the map, so the saver
        // can still find it after currentCache is nulled below.
        saveIfChanged();

        if (this.currentCache != null)
        {
            // Detaching the listeners stops a map that stays in the registry from calling back
            // into this destroyed service.
            this.currentCache.statusListener = null;
            this.currentCache.cacheListener = null;
        }

        this.currentCache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Returning true makes the system call onRebind, instead of onBind, when a client binds again.
     */
    @Override
    public boolean onUnbind(final Intent intent)
    {
        return true;
    }

    /**
     * Dispatches on the intent's action. Both the intent and its action must be non-null, since
     * the action is compared directly.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        final String action = intent.getAction();

        // Starting the service is the only effect of START.
        if (action.equals("com.WelviTix.dirchihaja.AudioCache.action.START"))
        {
            // Nothing to do.
        }

        else if (action.equals("com.WelviTix.dirchihaja.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.WelviTix.dirchihaja.extra.FILENAME");

            // A missing or empty filename falls back to the active cache name, when there is one.
            if (((filename == null) || (filename.length() <= 0)) &&
                (this.currentFilename != null) && (this.currentFilename.length() > 0))
            {
                filename = this.currentFilename;
            }

            // With ONLY_IF_CHANGED the save runs only if a status change came after the last
            // finished save.
            if (intent.getBooleanExtra("com.WelviTix.dirchihaja.extra.ONLY_IF_CHANGED", false))
            {
                if (hasUnsavedChanges())
                    saveCache(filename);
            }

            else
                saveCache(filename);
        }

        else if (action.equals("com.WelviTix.dirchihaja.AudioCache.action.LOAD_CACHE"))
        {
            // Falls back to the active name the same way as SAVE_CACHE.
            String filename = intent.getStringExtra("com.WelviTix.dirchihaja.extra.FILENAME");

            if (((filename == null) || (filename.length() <= 0)) &&
                (this.currentFilename != null) && (this.currentFilename.length() > 0))
            {
                filename = this.currentFilename;
            }

            startLoader(filename);
        }

        else if (action.equals("com.WelviTix.dirchihaja.AudioCache.action.SET_ITEM"))
        {
        }

        else if (action.equals("com.WelviTix.dirchihaja.AudioCache.action.DOWNLOAD"))
        {
            final String fromUri = intent.getStringExtra("com.WelviTix.dirchihaja.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.WelviTix.dirchihaja.extra.OVERWRITE", false);
            final boolean play = intent.getBooleanExtra("com.WelviTix.dirchihaja.extra.AUTOPLAY", false);
            final PendingIntent playIntent = intent.getParcelableExtra("com.WelviTix.dirchihaja.extra.AUTOPLAY_INTENT");

            // The boolean result is dropped; a failed request is not reported to the caller here.
            download(fromUri, overwrite, play, playIntent);
        }

        else if (action.equals("com.WelviTix.dirchihaja.AudioCache.action.DELETE"))
        {
            final String fromUri = intent.getStringExtra("com.WelviTix.dirchihaja.extra.FROM_URI");

            deleteCache(fromUri);
        }

        // START_NOT_STICKY: if the process is killed, the system does not restart the service on
        // its own with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Handles the five FileDownloader broadcasts. A result is applied to the active map when it is
     * tagged with the active cache name or when its URI is already in the active map. Completion,
     * cancellation and error each remove the URI from the pending set and lower foregroundCount
     * once.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra("com.WelviTix.dirchihaja.extra.AUDIO_CACHE_FILENAME");
            // Compared with currentFilename at arrival time, so results for downloads started
            // before a cache switch count as belonging to another cache.
            final boolean correctCache = ((filename != null) &&
                    filename.equals(currentFilename));

            if ("com.WelviTix.dirchihaja.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.WelviTix.dirchihaja.extra.FROM_URI");

                // DOWNLOADING does not return; the later checks compare other actions, so none of
                // them match.
                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    if (correctCache || currentCache.containsItem(fromUri))
                    {
                        final String toPath = intent.getStringExtra("com.WelviTix.dirchihaja.extra.TO_PATH");
                        currentCache.setStatus(fromUri, CacheStatus.DOWNLOADING);
                        // Adds the URI even when download() did not start it, e.g. a download
                        // tagged with another cache whose URI is in the active map.
                        addPendingDownload(fromUri);

                        final Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.WelviTix.dirchihaja.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.WelviTix.dirchihaja.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.WelviTix.dirchihaja.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }

            if ("com.WelviTix.dirchihaja.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.WelviTix.dirchihaja.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    // A URI in the active map is updated here even when the download was tagged
                    // with another cache file; such a download is also passed to the updater
                    // below.
                    if (correctCache || currentCache.containsItem(fromUri))
                    {
                        final String toPath = intent.getStringExtra("com.WelviTix.dirchihaja.extra.TO_PATH");

                        currentCache.setFlag(fromUri, true);
                        currentCache.setStatus(fromUri, CacheStatus.DOWNLOADED);

                        // A cancelled PendingIntent throws CanceledException on send(); playback
                        // is then skipped and the download still completes.
                        if (intent.getBooleanExtra("com.WelviTix.dirchihaja.extra.AUTOPLAY", false))
                        {
                            final PendingIntent playIntent =
                                    intent.getParcelableExtra("com.WelviTix.dirchihaja.extra.AUTOPLAY_INTENT");
                            if (playIntent != null)
                            {
                                try
                                {
                                    playIntent.send();
                                }
                                catch (PendingIntent.CanceledException e)
                                {
                                    // The operation failed to be sent to the target.
                                }
                            }
                        }

                        // Taken before the URI is removed from the set, because isPending would be
                        // false afterwards.
                        final boolean pending = (correctCache || isPending(fromUri));
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            // Emptying the set turns it back into null, which isPending treats as
                            // empty.
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (pending)
                        {
                            // When the last outstanding download ends, the count is reset, changes
                            // are saved and the notification is removed by stopForeground(true).
                            foregroundCount--;
                            if (foregroundCount <= 0)
                            {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // The download belongs to another cache file, so let the updater record it there.
                    if (!correctCache)
                    {
                        final String toPath = intent.getStringExtra("com.WelviTix.dirchihaja.extra.TO_PATH");
                        // All three values must be non-empty before an update is requested.
                        if ((filename != null) && !filename.isEmpty() && (fromUri != null) && !fromUri.isEmpty() &&
                                (toPath != null) && !toPath.isEmpty())
                        {
                            final Intent updateIntent = new Intent(
                                    "com.WelviTix.dirchihaja.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            // Copies the downloader's extras, such as the autoplay ones, onto the
                            // request; the three keys below then override or add the values the
                            // updater uses.
                            if (intent != null)
                                updateIntent.putExtras(intent.getExtras());

                            updateIntent.putExtra("com.WelviTix.dirchihaja.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.WelviTix.dirchihaja.extra.KEY", fromUri);
                            updateIntent.putExtra("com.WelviTix.dirchihaja.extra.PATH", toPath);

                            // Started as a foreground service, so on Android O and later
                            // AudioCacheUpdater has to put itself into the foreground soon after
                            // it starts.
                            android.support.v4.content.ContextCompat.startForegroundService(
                                    AudioCacheService.this, updateIntent);
                        }
                    }
                }
                return;
            }
            if ("com.WelviTix.dirchihaja.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.WelviTix.dirchihaja.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    // Progress only updates the notification; the entry status and the pending set
                    // are unchanged.
                    if (correctCache || currentCache.containsItem(fromUri))
                    {
                        final long progress =
                                intent.getLongExtra("com.WelviTix.dirchihaja.extra.PROGRESS_BYTES", 0);

                        final long total =
                                intent.getLongExtra("com.WelviTix.dirchihaja.extra.TOTAL_BYTES", 0);

                        final String toPath = intent.getStringExtra("com.WelviTix.dirchihaja.extra.TO_PATH");
                        // The notification shows just the file name, e.g. "song.mp3" for
                        // "/data/x/song.mp3".
                        final String fileName = (toPath != null ? stripDirectory(toPath) : "");

                        // The byte counts are cast to int for the bar; e.g. 512000 of 1024000
                        // bytes fills half of it.
                        final Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int)total, (int)progress, false)
                                .build();

                        // Uses the foreground notification's id, so this replaces the notification
                        // shown by startForeground instead of adding one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
                return;
            }
            if ("com.WelviTix.dirchihaja.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.WelviTix.dirchihaja.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    if (correctCache || currentCache.containsItem(fromUri))
                    {
                        // CANCELLED only sets the status and releases the pending slot; no
                        // broadcast of its own is sent.
                        currentCache.setStatus(fromUri, CacheStatus.CANCELLED);

                        final boolean pending = (correctCache || isPending(fromUri));

                        if (pending)
                        {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            foregroundCount--;
                            if (foregroundCount <= 0)
                            {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }
            if ("com.WelviTix.dirchihaja.FileDownloader.broadcast.ERROR".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.WelviTix.dirchihaja.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    if (correctCache || currentCache.containsItem(fromUri))
                    {
                        // The entry is marked ERROR before the error is broadcast.
                        currentCache.setStatus(fromUri, CacheStatus.ERROR);

                        final String msg = intent.getStringExtra("com.WelviTix.dirchihaja.extra.ERROR_MESSAGE");

                        if ((msg != null) && (msg.length() > 0))
                        {
                            final Intent errorIntent = new Intent();
                            errorIntent.setAction("com.WelviTix.dirchihaja.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Here the message itself travels in the FILE extra; a missing or
                            // empty message falls back to the generic error, whose FILE extra is
                            // empty.
                            errorIntent.putExtra("com.WelviTix.dirchihaja.extra.FILE", msg);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        }
                        else
                            broadcastGenericError();

                        // The count is lowered only for a download counted as this service's, so a
                        // stray ERROR for an unknown URI leaves it alone.
                        final boolean pending = (correctCache || isPending(fromUri));

                        if (pending)
                        {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            foregroundCount--;
                            if (foregroundCount <= 0)
                            {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results, only for the file named by savingFilename. Every outcome
     * clears savingFilename and then starts any queued load, so a queued load begins once the
     * running save ends.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();

            if ("com.WelviTix.dirchihaja.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                final String filename = intent.getStringExtra("com.WelviTix.dirchihaja.extra.FILENAME");

                if ((filename != null) && filename.equals(savingFilename))
                {
                    // Example: a save starts at 900, a status change at 950 lands while the file
                    // is written, and SAVED sets lastSavedTime to 900; 950 > 900, so the cache
                    // still counts as unsaved.
                    lastSavedTime = savingStartTime;

                    AudioCacheService.this.localBroadcastManager.sendBroadcast(new Intent()
                            .setAction("com.WelviTix.dirchihaja.AudioCache.broadcast.SAVED")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra("com.WelviTix.dirchihaja.extra.FILENAME", filename));

                    // Cleared so startSaver accepts a later save of this same name.
                    savingFilename = "";

                    if ((queuedFilename != null) && (queuedFilename.length() > 0))
                    {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }

            else if ("com.WelviTix.dirchihaja.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                final String filename = intent.getStringExtra("com.WelviTix.dirchihaja.extra.FILENAME");

                if ((filename != null) && filename.equals(savingFilename))
                {
                    // A cancelled save leaves lastSavedTime unchanged, so changes still count as
                    // unsaved.
                    broadcastCancelled(filename);

                    savingFilename = "";

                    if ((queuedFilename != null) && (queuedFilename.length() > 0))
                    {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }

            else if ("com.WelviTix.dirchihaja.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                final String filename = intent.getStringExtra("com.WelviTix.dirchihaja.extra.FILENAME");

                if ((filename != null) && filename.equals(savingFilename))
                {
                    // A failed save also leaves lastSavedTime unchanged.
                    broadcastGenericError();

                    savingFilename = "";

                    if ((queuedFilename != null) && (queuedFilename.length() > 0))
                    {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. A MERGE_AND_DELETE load is passed to mergeCache; a normal
     * load is applied only when it is for the active filename. CANCELLED, FILE_NOT_FOUND and ERROR
     * are acted on for the file named by loadingFilename, and merge loads that fail are handled
     * separately.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();

            if ("com.WelviTix.dirchihaja.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                final String filename = intent.getStringExtra("com.WelviTix.dirchihaja.extra.FILENAME");

                if ((filename != null) && (filename.length() > 0))
                {
                    // Merge loads never set loadingFilename, so it is left as it is here.
                    if (intent.getBooleanExtra("com.WelviTix.dirchihaja.extra.MERGE_AND_DELETE", false))
                    {
                        if (mergeCache(filename))
                        {
                            lastActivityTime = System.currentTimeMillis();

                            broadcastLoaded(filename);
                        }
                    }

                    else if (filename.equals(currentFilename))
                    {
                        // With copy set, entries added to the placeholder map while the load ran
                        // are merged into the loaded map, which then becomes current.
                        switchCache(filename, true);

                        if (filename.equals(queuedFilename))
                            queuedFilename = "";

                        lastActivityTime = System.currentTimeMillis();

                        broadcastLoaded(filename);

                        // Cleared only after switchCache, so the startLoader call inside
                        // switchCache sees this name still loading and starts nothing.
                        loadingFilename = "";
                    }
                }
            }

            else if ("com.WelviTix.dirchihaja.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                final String filename = intent.getStringExtra("com.WelviTix.dirchihaja.extra.FILENAME");

                if ((filename != null) && filename.equals(loadingFilename))
                {
                    broadcastCancelled(filename);

                    loadingFilename = "";
                }
            }

            else if ("com.WelviTix.dirchihaja.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                final String filename = intent.getStringExtra("com.WelviTix.dirchihaja.extra.FILENAME");

                // A merge source that is missing is marked, so mergeAndDelete does not request it
                // again; no error is broadcast for it.
                if (intent.getBooleanExtra("com.WelviTix.dirchihaja.extra.MERGE_AND_DELETE", false))
                {
                    markNotFound(AudioCacheService.this, filename);
                }

                else if ((filename != null) && filename.equals(loadingFilename))
                {
                    broadcastGenericError();

                    loadingFilename = "";
                }
            }

            else if ("com.WelviTix.dirchihaja.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                final String filename = intent.getStringExtra("com.WelviTix.dirchihaja.extra.FILENAME");

                // Errors from merge loads are dropped without any broadcast; only the expected
                // normal load reports a generic error.
                if (!intent.getBooleanExtra("com.WelviTix.dirchihaja.extra.MERGE_AND_DELETE", false) &&
                    (filename != null) && filename.equals(loadingFilename))
                {
                    broadcastGenericError();

                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads recorded into another cache file, identified
     * by the KEY and PATH extras. A save triggers autoplay and a DOWNLOADED broadcast. Each
     * outcome releases the pending slot and lowers foregroundCount, but only when the URI is still
     * pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();

            if ("com.WelviTix.dirchihaja.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.WelviTix.dirchihaja.extra.KEY");

                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    final String toPath = intent.getStringExtra("com.WelviTix.dirchihaja.extra.PATH");

                    if (intent.getBooleanExtra("com.WelviTix.dirchihaja.extra.AUTOPLAY", false))
                    {
                        final PendingIntent playIntent =
                                intent.getParcelableExtra("com.WelviTix.dirchihaja.extra.AUTOPLAY_INTENT");
                        if (playIntent != null)
                        {
                            try
                            {
                                playIntent.send();
                            }
                            catch (PendingIntent.CanceledException e)
                            {
                                // The operation failed to be sent to the target.
                            }
                        }
                    }

                    // When the URI was also in the active map, FileDownloaderReceiver already
                    // removed it and lowered the count, so isPending is false here and the count
                    // is not lowered twice.
                    final boolean pending = isPending(fromUri);
                    if (pending)
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(fromUri, toPath);

                        foregroundCount--;
                        if (foregroundCount <= 0)
                        {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }

                    else
                    {
                        // A download that is no longer pending is still announced, so listeners
                        // learn where the file was recorded.
                        broadcastDownloaded(fromUri, toPath);
                    }
                }

                return;
            }

            if ("com.WelviTix.dirchihaja.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.WelviTix.dirchihaja.extra.KEY");

                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    // Cancellation only releases the pending slot; nothing is broadcast.
                    final boolean pending = isPending(fromUri);
                    if (pending)
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        foregroundCount--;
                        if (foregroundCount <= 0)
                        {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                return;
            }

            if ("com.WelviTix.dirchihaja.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.WelviTix.dirchihaja.extra.KEY");

                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    // An updater error releases the pending slot in the same way and sends no
                    // error broadcast.
                    final boolean pending = isPending(fromUri);
                    if (pending)
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        foregroundCount--;
                        if (foregroundCount <= 0)
                        {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
