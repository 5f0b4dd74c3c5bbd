package com.WelviTix.dirchihaja;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;
import java.util.List;

/**
 * Plays the location the player screen sends, and when a track ends goes on to the next item of
 * the playlist the playlist managers handed over.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
    static final String ACTION_PLAY = "com.WelviTix.dirchihaja.AudioService.action.PLAY";
    /** What to play: a URL or a file path. */
    static final String EXTRA_LOCATION = "com.WelviTix.dirchihaja.extra.LOCATION";
    /** The location of the playlist item being played, when it differs from EXTRA_LOCATION. */
    static final String EXTRA_ITEM_LOCATION = "com.WelviTix.dirchihaja.extra.ITEM_LOCATION";

    /**
     * volatile so a playlist set from another thread is seen by onCompletion.
     */
    private static volatile Playlist playlist;
    /**
     * Set in onCreate, cleared in onDestroy; the static getters read it once into a local.
     */
    private static AudioService running;

    private MediaPlayer player;
    private String itemLocation;
    private boolean prepared;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    /**
     * The playing track's length in milliseconds, or -1 when no track is ready.
     */
    static int getTrackLength() {
        AudioService service = running;
        // The duration is asked only after onPrepared; before that, or after release, the answer
        // is -1.
        return (service != null && service.prepared) ? service.player.getDuration() : -1;
    }

    /**
     * The location of the playlist item last played, or null while the service is not running.
     */
    static String getItemLocation() {
        AudioService service = running;
        return service != null ? service.itemLocation : null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            String location = intent.getStringExtra(EXTRA_LOCATION);
            String item = intent.getStringExtra(EXTRA_ITEM_LOCATION);
            // Without EXTRA_ITEM_LOCATION, the played location itself counts as the item.
            play(location, item != null ? item : location);
        }
        // Not sticky: if the process is killed, the service is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    private void play(String location, String itemLocation) {
        // Only one player at a time: the previous one is released before a new one is made.
        release();
        this.itemLocation = itemLocation;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        try {
            player.setDataSource(location);
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            // Leaves no player, though itemLocation still names the item that failed.
            release();
        }
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        mediaPlayer.start();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        Playlist current = playlist;
        if (current == null) {
            return;
        }
        List<AudioItem> items = current.items;
        // Plays the item after the finished one, by its own location. After the last item, or when
        // the location is not in the playlist, playback stops.
        for (int i = 0; i + 1 < items.size(); i++) {
            if (items.get(i).location.equals(itemLocation)) {
                AudioItem next = items.get(i + 1);
                play(next.location, next.location);
                return;
            }
        }
    }

    @Override
    public void onDestroy() {
        release();
        running = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
