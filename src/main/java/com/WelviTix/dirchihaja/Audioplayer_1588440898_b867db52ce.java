/*
 * Runs the player screen. On creation it registers local broadcast receivers, starts and binds
 * AudioCacheService, and asks the playlist manager to load the saved playlist, or to build the
 * shipped one when none is saved. Playlist broadcasts refill the list, while cache broadcasts only
 * redraw rows so each row button follows the current cache status. Tapping a row plays it through
 * PlaylistLoader and AudioService, and the row button downloads, cancels or deletes. The Info
 * button reads metadata off the UI thread before the info dialog appears. A Runnable repeating
 * every half second keeps the status line, the title and the track length current while the screen
 * is resumed.
 */
package com.WelviTix.dirchihaja;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.WelviTix.dirchihaja.CacheItem.CacheStatus;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The player screen: lists the playlist, plays a tapped track, downloads tracks for offline
 * listening, and shows a track's info.
 */
public class Audioplayer_1588440898_b867db52ce extends Activity {
    static final String PLAYLIST_FILENAME = "playlist.json";
    /**
     * The name handed to setActiveCache once the cache service connects.
     */
    static final String CACHE_FILENAME = "audio_cache.json";
    private static final String MANAGER_PREFIX =
            Audioplayer_1588440898_b867db52ce_PlaylistManager.getActionPrefix();
    /**
     * Prefix for the expand intent's resource-id and save extras.
     */
    private static final String MANAGER_EXTRA = "com.WelviTix.dirchihaja.PlaylistManager.extra.";

    /** The loader's last status message, shown while the screen is resumed. */
    String statusMessage = "";
    /** What the track info dialog (2) shows. */
    String infoTitle = "";
    String infoArtist = "";
    String infoAlbum = "";
    String infoYear = "";
    String infoComment = "";
    String infoDescription = "";
    /** False from an Info tap until its track info is in the fields. */
    boolean infoReady;

    /**
     * The rows shown. showPlaylist replaces its contents in place, so the adapter and refresh keep
     * reading the same list object.
     */
    private final List<AudioItem> items = new ArrayList<>();
    private final ItemAdapter adapter = new ItemAdapter();
    /**
     * Bound to the main looper, so refresh always runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ImageView artwork;
    private TextView nowPlaying;
    private TextView trackLength;
    private TextView status;
    /**
     * Inflated once with no parent and reused for every info dialog.
     */
    private ScrollView infoView;
    /**
     * Null until the service connects and again after it disconnects. Rows treat null as READY and
     * disable their action button.
     */
    private AudioCacheInterface cache;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // NOT_LOADED means no saved playlist exists, so the shipped one is built. LOADED and
            // EXPANDED both just show whatever the manager now holds as current.
            if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
                expandShippedPlaylist();
            } else {
                showPlaylist(Audioplayer_1588440898_b867db52ce_PlaylistManager.getCurrentPlaylist());
            }
        }
    };

    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache broadcasts carry no row position, so every row is redrawn.
            adapter.notifyDataSetChanged();
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cache = ((LocalBinder<AudioCacheInterface>) binder).getService();
            // Makes the screen's cache file the active one before the first redraw, so row
            // statuses come from it.
            cache.setActiveCache(CACHE_FILENAME);
            // Rows bound before the connection showed READY with a disabled button. They are
            // redrawn now that the cache can be queried.
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    /**
     * Shows the status message, the title of the item AudioService plays and the track length,
     * again every half second.
     */
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            status.setText(statusMessage);
            String playing = AudioService.getItemLocation();
            for (AudioItem item : items) {
                // If several items share the playing location, the last match sets the title.
                if (item.location.equals(playing)) {
                    nowPlaying.setText(item.title);
                }
            }
            updateTrackLengthDisplay();
            // Reschedules itself. onPause removes the pending post, and onResume restarts the
            // loop.
            handler.postDelayed(this, 500);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        artwork = findViewById(R.id.artwork);
        nowPlaying = findViewById(R.id.now_playing);
        trackLength = findViewById(R.id.track_length);
        status = findViewById(R.id.status);
        infoView = (ScrollView) getLayoutInflater().inflate(R.layout.track_info, null);
        DetachingRecyclerView list = findViewById(R.id.playlist);
        list.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        list.setAdapter(adapter);

        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(this);
        IntentFilter playlistFilter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                "PLAYLIST_EXPANDED"}) {
            // For example, the prefix followed by broadcast.PLAYLIST_LOADED.
            playlistFilter.addAction(MANAGER_PREFIX + "broadcast." + name);
        }
        // The filter includes CATEGORY_DEFAULT, so broadcasts that carry that category, as the
        // cache services' do, still match.
        playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcasts.registerReceiver(playlistReceiver, playlistFilter);
        IntentFilter cacheFilter = new IntentFilter();
        for (String name : new String[] {"STATUS_CHANGE", "DOWNLOADED", "DELETED", "LOADED"}) {
            cacheFilter.addAction("com.WelviTix.dirchihaja.AudioCache.broadcast." + name);
        }
        cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcasts.registerReceiver(cacheReceiver, cacheFilter);

        // started as well as bound, so a download outlives the screen
        startService(new Intent("com.WelviTix.dirchihaja.AudioCache.action.START", null, this,
                AudioCacheService.class));
        // The binder delivered here is the LocalBinder that cacheConnection casts to
        // AudioCacheInterface.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                Context.BIND_AUTO_CREATE);
        // Requested only after playlistReceiver is registered, because its result comes back as
        // one of those broadcasts.
        startService(Audioplayer_1588440898_b867db52ce_PlaylistManager.newLoadIntent(this,
                PLAYLIST_FILENAME));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs at once instead of posting, then repeats every 500 ms on its own.
        refresh.run();
    }

    @Override
    protected void onPause() {
        // Stops the loop so views are not updated while the screen is paused.
        handler.removeCallbacks(refresh);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(cacheReceiver);
        // Only unbinds. The service started in onCreate is not stopped here.
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /** No saved playlist: expands the shipped one and saves it. */
    private void expandShippedPlaylist() {
        // Starts with no items. The items come from the resource arrays when the manager handles
        // the expand intent.
        Playlist shipped = new Playlist(getString(R.string.playlist_id),
                getString(R.string.playlist_title), new ArrayList<AudioItem>());
        shipped.imageUrl = getString(R.string.playlist_image_url);
        Audioplayer_1588440898_b867db52ce_PlaylistManager.setCurrentPlaylist(shipped);
        // The current playlist is set first, because the expand request works on the manager's
        // current playlist.
        startService(newExpandIntent(this, PLAYLIST_FILENAME));
    }

    /** Expands the current playlist with the shipped arrays and saves it to filename. */
    static Intent newExpandIntent(Context context, String filename) {
        // Carries the resource ids of the four parallel arrays, the target filename and a save
        // flag set to true.
        return new Intent(MANAGER_PREFIX + "action.EXPAND", null, context,
                Audioplayer_1588440898_b867db52ce_PlaylistManager.class)
                .putExtra(MANAGER_EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(MANAGER_EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(Audioplayer_1588440898_b867db52ce_PlaylistManager.EXTRA_FILENAME, filename)
                .putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private void showPlaylist(Playlist playlist) {
        // A null playlist is ignored, so the previous list stays on screen.
        if (playlist == null) {
            return;
        }
        items.clear();
        items.addAll(playlist.items);
        adapter.notifyDataSetChanged();
        Glide.with(this).load(playlist.imageUrl).into(artwork);
    }

    private void play(AudioItem item) {
        // cache is passed as it is, which may be null if the service has not connected yet.
        new PlaylistLoader(this, cache).load(item, new PlaylistLoadListener(this, item));
    }

    /** Clears the status line, shows the item as now playing and has AudioService play it. */
    void loadNowPlayingInfo(AudioItem item, LoadedPlaylist playlist) {
        statusMessage = "";
        nowPlaying.setText(item.title);
        // locations.get(0) is what gets played, and it may differ from item.location. Passing
        // item.location as well lets AudioService report which row is playing and find the next
        // item in the playlist.
        startService(new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class)
                .putExtra(AudioService.EXTRA_LOCATION, playlist.locations.get(0))
                .putExtra(AudioService.EXTRA_ITEM_LOCATION, item.location));
    }

    /** Shows the playing track's length as m:ss, or nothing when no track is ready. */
    void updateTrackLengthDisplay() {
        int length = AudioService.getTrackLength();
        // For example, 185000 ms gives 185000 / 60000 = 3 and 185000 / 1000 % 60 = 5, shown as
        // 3:05. Locale.US keeps ASCII digits.
        trackLength.setText(length < 0 ? ""
                : String.format(Locale.US, "%d:%02d", length / 60000, length / 1000 % 60));
    }

    /** Marks on the artwork that the track info is up. */
    void setActivatedStateForArtwork() {
        artwork.setActivated(true);
    }

    /** Fills the track info view from the info fields and scrolls it back to its top. */
    void setAndPositionInfo() {
        StringBuilder text = new StringBuilder();
        for (String field : new String[] {infoTitle, infoArtist, infoAlbum, infoYear, infoComment,
                infoDescription}) {
            // Null and empty fields are skipped, and a newline goes only between fields that are
            // kept, so no blank lines appear.
            if (field != null && field.length() > 0) {
                text.append(text.length() > 0 ? "\n" : "").append(field);
            }
        }
        ((TextView) infoView.findViewById(R.id.info_text)).setText(text);
        // The view is reused across tracks, so its scroll position is reset to the top.
        infoView.scrollTo(0, 0);
    }

    /** Shows dialog 3 while the item's metadata is read on a background thread, then dialog 2. */
    private void showTrackInfo(final AudioItem item) {
        // Reset for the new request before the progress dialog appears.
        infoReady = false;
        showDialog(3);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Runnable result;
                // M3U items are not read for metadata, and the fallback runs instead.
                if (PlaylistLoader.isM3u(item)) {
                    result = new TrackInfoFallback(Audioplayer_1588440898_b867db52ce.this, item);
                } else {
                    // TrackInfo.read runs on this worker thread. Only a RuntimeException is
                    // caught, and it leads to the error toast.
                    try {
                        final TrackInfo info = TrackInfo.read(item.location);
                        result = new Runnable() {
                            @Override
                            public void run() {
                                new TrackInfoReceiver(Audioplayer_1588440898_b867db52ce.this, item)
                                        .onTrackInfo(info);
                            }
                        };
                    } catch (RuntimeException e) {
                        result = new TrackInfoErrorToast(Audioplayer_1588440898_b867db52ce.this);
                    }
                }
                // Each of the three outcomes touches views, so it is posted to the UI thread.
                runOnUiThread(result);
            }
        }).start();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // If a dialog is created again, the shared infoView may still sit in the old dialog's
            // view tree. Adding a view that already has a parent throws IllegalStateException, so
            // it is detached first.
            if (infoView.getParent() != null) {
                ((ViewGroup) infoView.getParent()).removeView(infoView);
            }
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setView(infoView)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        } else if (id == 3) {
            // Indeterminate because reading gives no progress to report.
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.reading_track_info));
            dialog.setIndeterminate(true);
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Binds rows straight from items, so any change to that list needs notifyDataSetChanged.
     */
    private final class ItemAdapter extends RecyclerView.Adapter<ItemHolder> {
        @Override
        public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ItemHolder(getLayoutInflater().inflate(R.layout.audioplayer_item, parent,
                    false));
        }

        @Override
        public void onBindViewHolder(ItemHolder holder, int position) {
            holder.bind(items.get(position));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * One listener serves the whole row, the action button and the Info button, and onClick tells
     * them apart by which view was tapped.
     */
    private final class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView title;
        private final Button action;
        private final Button info;
        private AudioItem item;

        ItemHolder(View view) {
            super(view);
            title = view.findViewById(R.id.item_title);
            action = view.findViewById(R.id.item_action);
            info = view.findViewById(R.id.item_info);
            view.setOnClickListener(this);
            action.setOnClickListener(this);
            info.setOnClickListener(this);
        }

        private CacheStatus cacheStatus() {
            // Without a connected cache, every row reads as READY.
            return cache == null ? CacheStatus.READY : cache.getItem(item.location).status;
        }

        void bind(AudioItem item) {
            this.item = item;
            title.setText(item.title);
            CacheStatus cacheStatus = cacheStatus();
            // Disabled until the service connects, so the action branch of onClick is reached only
            // while cache was set at bind time.
            action.setEnabled(cache != null);
            // DOWNLOADED shows Delete, QUEUED or DOWNLOADING show Cancel, and anything else shows
            // Download. onClick maps the same statuses to the matching cache calls.
            action.setText(cacheStatus == CacheStatus.DOWNLOADED ? R.string.delete
                    : (cacheStatus == CacheStatus.QUEUED || cacheStatus == CacheStatus.DOWNLOADING)
                    ? R.string.cancel : R.string.download);
        }

        @Override
        public void onClick(View view) {
            // Info taps and taps on the row itself return early. Only the action button reaches
            // the cache calls below.
            if (view == info) {
                showTrackInfo(item);
                return;
            } else if (view != action) {
                play(item);
                return;
            }
            // The status is read again at click time instead of trusting the label, so the call
            // matches the cache's current state.
            CacheStatus cacheStatus = cacheStatus();
            if (cacheStatus == CacheStatus.DOWNLOADED) {
                cache.deleteCache(item.location);
            } else if (cacheStatus == CacheStatus.QUEUED || cacheStatus == CacheStatus.DOWNLOADING) {
                cache.cancelDownload(item.location);
            } else {
                cache.downloadFile(item.location);
            }
            // Redraws at once. cacheReceiver redraws again when later cache broadcasts arrive.
            adapter.notifyDataSetChanged();
        }
    }
}
