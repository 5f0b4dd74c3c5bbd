/*
 * Robolectric tests of the playlist manager service
 * Audioplayer_1588440898_b867db52ce_PlaylistManager, driven through its intents and the broadcasts
 * it replies with. They cover expanding, saving and loading a playlist file, the NOT_FOUND, STALE
 * and ERROR_LOADING outcomes, expanding with no current playlist, cancel, and AudioService moving
 * on to the next loaded item. The manager's current playlist is static state that the tests set or
 * clear before their requests.
 */
package com.WelviTix.dirchihaja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PREFIX =
            Audioplayer_1588440898_b867db52ce_PlaylistManager.getActionPrefix();
    /**
     * Prefix of the extra keys; the STATUS extra is read as a string.
     */
    private static final String EXTRA = "com.WelviTix.dirchihaja.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    private final Broadcasts broadcasts = new Broadcasts(PREFIX + "broadcast.PLAYLIST_LOADED",
            PREFIX + "broadcast.PLAYLIST_NOT_LOADED", PREFIX + "broadcast.PLAYLIST_EXPANDED",
            PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");

    /**
     * Starts the request and runs until the expected broadcast or ERROR, then returns the newest
     * broadcast, which may be the ERROR.
     */
    private Intent reply(Intent request, String broadcast) {
        app.startService(request);
        host.runUntil(() -> broadcasts.has(PREFIX + "broadcast." + broadcast)
                || broadcasts.has(PREFIX + "broadcast.ERROR"));
        return broadcasts.received.get(broadcasts.received.size() - 1);
    }

    /** The EXPAND the player screen sends for its shipped playlist. */
    private Intent expandIntent(String filename) {
        return Audioplayer_1588440898_b867db52ce.newExpandIntent(app, filename);
    }

    private Playlist expandSaveAndLoad(String filename) {
        // A current playlist must exist first, since expanding with none is an error, as a later
        // test checks.
        Audioplayer_1588440898_b867db52ce_PlaylistManager.setCurrentPlaylist(
                new Playlist("tones", "Tones", new ArrayList<>()));
        // Waits for SAVED; EXPANDED must have been sent too.
        reply(expandIntent(filename), "PLAYLIST_SAVED");
        assertTrue(broadcasts.has(PREFIX + "broadcast.PLAYLIST_EXPANDED"));
        // With the current playlist cleared, the one returned can only come from the LOAD of the
        // saved file.
        Audioplayer_1588440898_b867db52ce_PlaylistManager.setCurrentPlaylist(null);
        Intent loaded = reply(Audioplayer_1588440898_b867db52ce_PlaylistManager
                .newLoadIntent(app, filename), "PLAYLIST_LOADED");
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        return Audioplayer_1588440898_b867db52ce_PlaylistManager.getCurrentPlaylist();
    }

    @Test
    public void expandedPlaylistIsSavedAndLoadsAgainFresh() {
        Playlist playlist = expandSaveAndLoad("expanded.json");
        // The shipped playlist expands to 4 items, the fourth an m3u entry.
        assertEquals(4, playlist.items.size());
        assertEquals("Tone mix", playlist.items.get(3).title);
        assertEquals("http://localhost:8080/mix.m3u", playlist.items.get(3).location);
        assertEquals(PlaylistStatus.FRESH,
                Audioplayer_1588440898_b867db52ce_PlaylistManager.getStatus(app));
    }

    @Test
    public void missingOldAndUnparseableFilesAreNotLoaded() throws Exception {
        Intent missing = reply(Audioplayer_1588440898_b867db52ce_PlaylistManager
                .newLoadIntent(app, "missing.json"), "PLAYLIST_NOT_LOADED");
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

        expandSaveAndLoad("old.json");
        // The 20 ms sleep makes the file older than the 10 ms EXTRA_MAX_AGE_MILLISECS given below,
        // so the load must answer STALE; clearing removes missing.json's earlier NOT_LOADED, so
        // the wait cannot end on it.
        Thread.sleep(20);
        broadcasts.received.clear();
        Intent stale = reply(Audioplayer_1588440898_b867db52ce_PlaylistManager
                .newLoadIntent(app, "old.json")
                .putExtra(Audioplayer_1588440898_b867db52ce_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                        10L), "PLAYLIST_NOT_LOADED");
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));

        // Mode 0 is MODE_PRIVATE; the file holds invalid JSON.
        try (OutputStream out = app.openFileOutput("bad.json", 0)) {
            out.write("{not json".getBytes());
        }
        // Four manager classes get the same unparseable file; each reply action is built by
        // replacing "action.LOAD" in its load action, and every class must put ERROR_LOADING under
        // the same STATUS key.
        Intent[] loads = {
                Audioplayer_1588333927_abceba56e6_PlaylistManager.createLoadIntent(app, "bad.json"),
                Audioplayer_1588429757_5e2affdd05_PlaylistManager.createLoadIntent(app, "bad.json"),
                Audioplayer_1588436558_55f402e373_PlaylistManager.createLoadIntent(app, "bad.json"),
                Audioplayer_1588440898_b867db52ce_PlaylistManager.newLoadIntent(app, "bad.json")};
        for (Intent load : loads) {
            String notLoaded =
                    load.getAction().replace("action.LOAD", "broadcast.PLAYLIST_NOT_LOADED");
            // A new Broadcasts for each class listens only for that class's NOT_LOADED action.
            Broadcasts replies = new Broadcasts(notLoaded);
            app.startService(load);
            host.runUntil(() -> replies.has(notLoaded));
            assertEquals("ERROR_LOADING",
                    replies.first(notLoaded).getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void expandingWithNoCurrentPlaylistIsAnError() {
        Audioplayer_1588440898_b867db52ce_PlaylistManager.setCurrentPlaylist(null);
        Intent error = reply(expandIntent("none.json"), "PLAYLIST_EXPANDED");
        assertEquals(PREFIX + "broadcast.ERROR", error.getAction());
        assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelEndsTheLoadInCancelledLoading() {
        // Calling onStartCommand directly fixes the order: the CANCEL (start id 1) is handed over
        // before the LOAD (start id 2), which must end in CANCELLED_LOADING.
        Audioplayer_1588440898_b867db52ce_PlaylistManager manager =
                Robolectric.buildService(Audioplayer_1588440898_b867db52ce_PlaylistManager.class)
                        .create().get();
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
        manager.onStartCommand(Audioplayer_1588440898_b867db52ce_PlaylistManager
                .newLoadIntent(app, "any.json"), 0, 2);
        host.runUntil(() -> broadcasts.has(PREFIX + "broadcast.ERROR"));
        assertEquals("CANCELLED_LOADING", broadcasts.first(PREFIX + "broadcast.ERROR")
                .getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void audioServiceGoesOnToTheNextItemOfTheLoadedPlaylist() {
        Playlist playlist = expandSaveAndLoad("playing.json");
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        for (AudioItem item : playlist.items) {
            // Every item gets a 500 ms duration, so completion comes within the 600 ms idled
            // below.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(item.location),
                    new ShadowMediaPlayer.MediaInfo(500, 0));
        }
        app.startService(new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class)
                .putExtra(AudioService.EXTRA_LOCATION, playlist.items.get(0).location));
        // One host step handles the play intent; the first player must then report length 500 and
        // be playing.
        host.step();
        assertEquals(500, AudioService.getTrackLength());
        assertTrue(players.get(0).isReallyPlaying());

        // Idling 600 ms passes the 500 ms track, so completion must create a second player on item
        // 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(2, players.size());
        assertEquals(DataSource.toDataSource(playlist.items.get(1).location),
                players.get(1).getDataSource());
        assertTrue(players.get(1).isReallyPlaying());
    }
}
