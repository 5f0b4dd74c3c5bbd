/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome through local broadcasts and a LoadStatus that is kept in a field and
 * also written to SharedPreferences. Load reads a PlaylistFile and rejects it when it is older
 * than the requested age; on success it hands the Playlist to AudioService and stores it in the
 * static currentPlaylist. Expand rebuilds currentPlaylist with tracks from four string-array
 * resources through a PlaylistBuilder and can then save the result, while save writes
 * currentPlaylist to a named file. Cancel requests skip the queue in onStartCommand and flag the
 * running file or builder, which the worker checks after each step.
 */
package com.WelviTix.dirchihaja;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1588429757_5e2affdd05_PlaylistManager extends IntentService
{
   // Constants
   private static final String ACTION_LOAD = "com.WelviTix.dirchihaja.Audioplayer_1588429757_5e2affdd05.PlaylistManager.action.LOAD";
   private static final String ACTION_EXPAND = "com.WelviTix.dirchihaja.Audioplayer_1588429757_5e2affdd05.PlaylistManager.action.EXPAND";
   private static final String ACTION_SAVE = "com.WelviTix.dirchihaja.Audioplayer_1588429757_5e2affdd05.PlaylistManager.action.SAVE";
   private static final String ACTION_CANCEL = "com.WelviTix.dirchihaja.Audioplayer_1588429757_5e2affdd05.PlaylistManager.action.CANCEL";
   /**
    * Broadcasts are sent only through LocalBroadcastManager, so receivers must register with it in
    * the same process.
    */
   private static final String BROADCAST_PLAYLIST_LOADED = "com.WelviTix.dirchihaja.Audioplayer_1588429757_5e2affdd05.PlaylistManager.broadcast.PLAYLIST_LOADED";
   private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.WelviTix.dirchihaja.Audioplayer_1588429757_5e2affdd05.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   private static final String BROADCAST_PLAYLIST_EXPANDED = "com.WelviTix.dirchihaja.Audioplayer_1588429757_5e2affdd05.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   private static final String BROADCAST_PLAYLIST_SAVED = "com.WelviTix.dirchihaja.Audioplayer_1588429757_5e2affdd05.PlaylistManager.broadcast.PLAYLIST_SAVED";
   private static final String BROADCAST_ERROR = "com.WelviTix.dirchihaja.Audioplayer_1588429757_5e2affdd05.PlaylistManager.broadcast.ERROR";
   /**
    * Extra keys use a shorter prefix than the actions and broadcasts, so getActionPrefix does not
    * match them.
    */
   private static final String EXTRA_FILENAME = "com.WelviTix.dirchihaja.PlaylistManager.extra.FILENAME";
   private static final String EXTRA_MAX_AGE_MILLISECS = "com.WelviTix.dirchihaja.PlaylistManager.extra.MAX_AGE_MILLISECS";
   private static final String EXTRA_STATUS = "com.WelviTix.dirchihaja.PlaylistManager.extra.STATUS";
   private static final String EXTRA_PLAYLIST_ID = "com.WelviTix.dirchihaja.PlaylistManager.extra.PLAYLIST_ID";
   private static final String EXTRA_FILES_RES_ID = "com.WelviTix.dirchihaja.PlaylistManager.extra.FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID = "com.WelviTix.dirchihaja.PlaylistManager.extra.TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.WelviTix.dirchihaja.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID = "com.WelviTix.dirchihaja.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.WelviTix.dirchihaja.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   /**
    * SharedPreferences file that holds only the STATUS entry.
    */
   private static final String PREFS_NAME = "com.WelviTix.dirchihaja.Audioplayer_1588429757_5e2affdd05.PlaylistManager";
   /**
    * Default freshness limit when a load intent omits the extra: one day.
    */
   private static final long DEFAULT_PLAYLIST_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
   /**
    * Key under which setStatus stores the LoadStatus name.
    */
   private static final String STATUS = "STATUS";
   /**
    * Static, so the last loaded or expanded playlist is shared by every instance and outlives one
    * service run within the process; EXPAND and SAVE start from it.
    */
   private static Playlist currentPlaylist;

   // Members
   private volatile boolean cancelled;
   /**
    * The volatile fields are written on one thread (onStartCommand or onDestroy on the main
    * thread) and read on the other (onHandleIntent on the worker), or the reverse. This field
    * mirrors the stored status, and broadcastError and the NOT_LOADED broadcast copy its name into
    * EXTRA_STATUS.
    */
   private volatile LoadStatus status = LoadStatus.UNKNOWN;
   private android.support.v4.content.LocalBroadcastManager broadcastManager;
   /**
    * Kept as fields, not locals, so a cancel can reach the file or builder the worker is using
    * right now.
    */
   private volatile Playlist.PlaylistFile playlistFile;
   private volatile Playlist.PlaylistBuilder playlistBuilder;

   // Methods
   public Audioplayer_1588429757_5e2affdd05_PlaylistManager()
   {
      // The name passed to super names the IntentService worker thread.
      super(Audioplayer_1588429757_5e2affdd05_PlaylistManager.class.getSimpleName());
   }

   /**
    * A max age of 0 turns off the staleness check in loadPlaylist, so a load started from this
    * intent accepts a file of any age; intents without the extra get one day instead.
    */
   static Intent createLoadIntent(Context context, String filename)
   {
      Intent intent = new Intent(ACTION_LOAD,
            null,
            context,
            Audioplayer_1588429757_5e2affdd05_PlaylistManager.class
            );
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return intent;
   }

   /**
    * Returns the playlist only when the file read completes and passes the age check; every other
    * outcome returns null, with the cause left in status. A cancelled read sets no status here and
    * leaves LOADING for onHandleIntent to replace.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillis)
   {
      Playlist playlist = null;
      playlistFile = new Playlist.PlaylistFile();
      try
      {
         if(playlistFile != null)
         {
            // The time is taken before reading, so time spent loading does not add to the file's
            // age.
            long now = System.currentTimeMillis();
            playlistFile.load(this, filename);
            if(!playlistFile.isCancelled() && !playlistFile.hasFailed())
            {
               // Load successful
               long age = now - playlistFile.timestamp;

               // A negative age, from a file timestamp later than now, also counts as stale.
               // Example: maxAge 86,400,000 (one day) and a file saved 25 hours ago give age
               // 90,000,000, so status becomes STALE and null is returned.
               if((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis)))
               {
                  // Playlist is stale
                  setStatus(LoadStatus.STALE);
               }
               else
               {
                  // Get playlist from file and post processing
                  playlist = playlistFile.toPlaylist(this);
                  setStatus(LoadStatus.FRESH);
                  // AudioService gets the playlist before onHandleIntent broadcasts
                  // PLAYLIST_LOADED.
                  AudioService.onPlaylistLoaded(playlist);
               }
            }
            else if(playlistFile.hasFailed())
            {
               setStatus(LoadStatus.ERROR_LOADING);
            }
         }
      }
      catch(FileNotFoundException e)
      {
         // A missing file is reported as NOT_FOUND, separate from other read errors.
         setStatus(LoadStatus.NOT_FOUND);
      }
      catch(IOException e)
      {
         e.printStackTrace();
         setStatus(LoadStatus.ERROR_LOADING);
      }
      return playlist;
   }

   /**
    * Reads the status last committed by setStatus, which may have come from an earlier service
    * instance; returns UNKNOWN when nothing is stored.
    */
   static LoadStatus readStatus(ContextWrapper cw)
   {
      LoadStatus status = LoadStatus.UNKNOWN;
      SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      if((prefs != null) && prefs.contains(STATUS))
      {
         String statusName = prefs.getString(STATUS, LoadStatus.UNKNOWN.name());
         status = LoadStatus.valueOf(statusName);
      }
      return status;
   }

   /**
    * Returns the prefix shared by every action and broadcast constant, so receivers can match all
    * of them by prefix.
    */
   public static String getActionPrefix()
   {
      return "com.WelviTix.dirchihaja.Audioplayer_1588429757_5e2affdd05.PlaylistManager.";
   }

   static void setCurrentPlaylist(Playlist currentPlaylist)
   {
      Audioplayer_1588429757_5e2affdd05_PlaylistManager.currentPlaylist = currentPlaylist;
   }

   /**
    * A null playlist, an empty filename or an IOException all end as ERROR_SAVING plus an error
    * broadcast that carries the filename; only a completed write gives SAVED and PLAYLIST_SAVED.
    */
   private void savePlaylist(Playlist playlist, String filename)
   {
      boolean success = false;
      if((playlist != null) && (filename != null) && !"".equals(filename))
      {
         // While the status is SAVING, onDestroy does not mark this file cancelled in the middle
         // of a write.
         setStatus(LoadStatus.SAVING);
         playlistFile = new Playlist.PlaylistFile(playlist);
         if(playlistFile == null)
         {
            return;
         }
         try
         {
            playlistFile.save(this, filename);
            success = true;
            setStatus(LoadStatus.SAVED);
            broadcastSaved(filename);
         }
         catch(IOException e)
         {
            e.printStackTrace();
         }
      }
      if(!success)
      {
         setStatus(LoadStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
   }

   /**
    * Every status change goes to both the field and SharedPreferences, so broadcasts from this
    * instance and the static readStatus helpers agree.
    */
   private void setStatus(LoadStatus status)
   {
      this.status = status;
      saveStatus(STATUS, status);
   }

   private void broadcastSaved(String filename)
   {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_SAVED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(intent);
   }

   private void saveStatus(String key, LoadStatus value)
   {
      SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      if(prefs != null)
      {
         SharedPreferences.Editor prefsEditor = prefs.edit();
         if(prefsEditor != null)
         {
            prefsEditor.putString(key, value.name());
            // commit writes synchronously, so readStatus sees the new value as soon as setStatus
            // returns.
            prefsEditor.commit();
         }
      }
   }

   @Override
   public void onCreate()
   {
      super.onCreate();
      // onCreate runs before any onHandleIntent, so the manager is set before the first broadcast.
      broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy()
   {
      // A save in progress is left alone; any other unfinished read or write is marked CANCELLED,
      // and a running or pending build is cancelled.
      if((status != LoadStatus.SAVING) && (playlistFile != null))
      {
         if(playlistFile.isReading() || playlistFile.isWriting())
         {
            playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
         }
      }
      if((playlistBuilder != null) &&
            (playlistBuilder.isRunning() || playlistBuilder.isPending()))
      {
         playlistBuilder.cancel();
      }
      super.onDestroy();
   }

   private void broadcastError(String filename, String playlistId)
   {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // The current status tells receivers which failure occurred, such as CANCELLED_LOADING or
      // ERROR_SAVING.
      intent.putExtra(EXTRA_STATUS, status.name());
      if(filename != null)
      {
         intent.putExtra(EXTRA_FILENAME, filename);
      }
      if(playlistId != null)
      {
         intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }
      broadcastManager.sendBroadcast(intent);
   }

   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }

   /**
    * These checks read the stored status rather than the instance field, so callers need no
    * reference to the service.
    */
   static boolean isExpanding(ContextWrapper cw)
   {
      return (readStatus(cw) == LoadStatus.EXPANDING);
   }

   static boolean isLoadingOrExpanding(ContextWrapper cw)
   {
      LoadStatus status = readStatus(cw);
      return ((status == LoadStatus.LOADING) || (status == LoadStatus.EXPANDING));
   }

   static boolean isSavingOrExpanding(ContextWrapper cw)
   {
      LoadStatus status = readStatus(cw);
      return ((status == LoadStatus.SAVING) || (status == LoadStatus.EXPANDING));
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent != null)
      {
         final String action = intent.getAction();
         if (ACTION_LOAD.equals(action))
         {
            // LOADING is stored first, so isLoadingOrExpanding is true for the whole load.
            setStatus(LoadStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_AGE_MILLISECS);
            if((filename != null) && !"".equals(filename))
            {
               // Load playlist
               Playlist playlist = loadPlaylist(filename, maxAge);
               // Cancellation is checked through the flag and through both cancellable objects,
               // because a cancel may arrive while loadPlaylist is running.
               if(!cancelled &&
                  ((playlistFile == null) || !playlistFile.isCancelled()) &&
                  ((playlistBuilder == null) || !playlistBuilder.isCancelled()))
               {
                  if(playlist != null)
                  {
                     // Load successful
                     if(playlist != null)
                     {
                        // Broadcast PlaylistLoaded
                        Intent responseIntent = new Intent();
                        responseIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only by a load that completes without being
                        // cancelled.
                        currentPlaylist = playlist;
                        responseIntent.putExtra(EXTRA_FILENAME, filename);
                        responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(responseIntent);
                     }
                  }
                  else
                  {
                     // Load failed
                     // Broadcast PlaylistNotLoaded
                     Intent responseIntent = new Intent();
                     responseIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                     responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // The status carries the cause that loadPlaylist recorded, such as STALE or
                     // NOT_FOUND.
                     responseIntent.putExtra(EXTRA_STATUS, status.name());
                     responseIntent.putExtra(EXTRA_FILENAME, filename);
                     broadcastManager.sendBroadcast(responseIntent);
                  }
               }
               else
               {
                  // Load cancelled
                  setStatus(LoadStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
            }
            else
            {
               // Play list not loaded - filename was not supplied
               setStatus(LoadStatus.ERROR_LOADING);
               // A missing or empty filename is reported as a load error without any read being
               // attempted.
               broadcastError(filename, null);
            }
         }
         else if (ACTION_EXPAND.equals(action))
         {
            setStatus(LoadStatus.EXPANDING);
            // A snapshot of the shared playlist; expansion works on this reference even if
            // currentPlaylist changes later.
            Playlist playlist = currentPlaylist;
            if(playlist != null)
            {
               String playlistId = playlist.id;
               // Four parallel resource arrays supply the new tracks' files, titles, descriptions
               // and types.
               int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               String filename = intent.getStringExtra(EXTRA_FILENAME);
               // Saving after expansion needs the SAVE_AFTER_EXPANDING extra and a filename other
               // than the empty string; savePlaylist turns a null filename into ERROR_SAVING.
               boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
               Playlist expandedPlaylist = null;
               // A cancel that arrives before building starts ends the request here.
               if(cancelled)
               {
                  // Expansion cancelled
                  setStatus(LoadStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlist.id);
                  return;
               }
               else if(playlist != null)
               {
                  Resources res = getResources();
                  if(res != null)
                  {
                     // Create PlaylistBuilder
                     playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                     if(playlistBuilder != null)
                     {
                        // Get arrays from resources
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] types = res.getStringArray(typesResId);

                        // Expand playlist
                        playlistBuilder.description = playlist.description;
                        playlistBuilder.author = playlist.author;
                        playlistBuilder.category = playlist.category;
                        playlistBuilder.imageUrl = playlist.imageUrl;
                        expandedPlaylist = playlistBuilder.
                              addTracks(files, titles, descriptions, types).
                              build();
                     }
                  }
               }

               // Evaluate results
               if((playlistBuilder != null) && playlistBuilder.isCancelled())
               {
                  // Expansion cancelled
                  setStatus(LoadStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);
               }
               else if(expandedPlaylist != null)
               {
                  // Successful expansion
                  setStatus(LoadStatus.EXPANDED);
                  // AudioService receives the expanded playlist, as the broadcast and
                  // currentPlaylist do.
                  AudioService.onPlaylistExpanded(expandedPlaylist);
                  if(expandedPlaylist != null)
                  {
                     // Broadcast PLAYLIST_EXPANDED
                     Intent responseIntent = new Intent();
                     responseIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                     responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // Replacing currentPlaylist makes a later SAVE or EXPAND use the expanded
                     // playlist.
                     currentPlaylist = expandedPlaylist;
                     responseIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                     broadcastManager.sendBroadcast(responseIntent);
                  }

                  // Saving runs after EXPANDED is broadcast and moves the status on to SAVED or
                  // ERROR_SAVING.
                  if(save)
                  {
                     // Save the expanded playlist
                     savePlaylist(expandedPlaylist, filename);
                  }
               }
               else
               {
                  // Reached when resources were unavailable or the builder produced no playlist.
                  setStatus(LoadStatus.ERROR_EXPANDING);
                  broadcastError(null, playlistId);
               }
            }
            else
            {
               // Play list not expanded - there is no current playlist
               setStatus(LoadStatus.ERROR_EXPANDING);
               // Both the filename and the id are left out because there is no playlist to name.
               broadcastError(null, null);
            }
         }
         else if (ACTION_SAVE.equals(action))
         {
            // The status becomes SAVING here, before savePlaylist checks its inputs.
            setStatus(LoadStatus.SAVING);
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
         }
         else if (ACTION_CANCEL.equals(action))
         {
            // Cancelling is handled in onStartCommand
         }
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
      // work already running on the worker instead of waiting behind it.
      if((intent != null) &&
         ACTION_CANCEL.equals(intent.getAction()))
      {
         cancelled = true;
         if(playlistFile != null)
         {
            playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
         }
         if(playlistBuilder != null)
         {
            playlistBuilder.cancel();
         }
         // stopSelf leads to onDestroy, which repeats the cancellation of any unfinished file or
         // build.
         stopSelf();
      }
      // The cancel intent is still passed to super and queued, and onHandleIntent ignores it.
      return super.onStartCommand(intent, flags, startId);
   }
}
