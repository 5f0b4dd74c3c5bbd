/*
 * Robolectric tests of the player screen Audioplayer_1588440898_b867db52ce. Each test binds
 * AudioCacheService and launches the activity on either the shipped playlist or one saved
 * beforehand, then waits for the playlist rows. It then clicks rows or their buttons and checks
 * which ShadowMediaPlayer plays and what text is shown. Media for a location is faked by
 * registering its duration with ShadowMediaPlayer, and players are collected as they are created,
 * so the newest one shows what plays. The static helpers are shared with TrackInfoTest.
 */
package com.WelviTix.dirchihaja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    /**
     * Prefix of the playlist manager's broadcast actions, used to watch PLAYLIST_LOADED and
     * PLAYLIST_SAVED.
     */
    private static final String MANAGER =
            Audioplayer_1588440898_b867db52ce_PlaylistManager.getActionPrefix() + "broadcast.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    private final Broadcasts broadcasts =
            new Broadcasts(MANAGER + "PLAYLIST_LOADED", MANAGER + "PLAYLIST_SAVED");
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private final LocalHttpServer server;

    public PlayerScreenTest() throws Exception {
        // mix.m3u lists b.wav and c.wav by relative name, and neither is served; the m3u test
        // expects b.wav, resolved against the playlist's URL, to play, matched only through its
        // registered media info.
        server = new LocalHttpServer()
                .serve("/a.wav", 200, "audio/wav", new byte[] {1, 2, 3, 4}, false)
                .serve("/mix.m3u", 200, "audio/x-mpegurl", "#EXTM3U\nb.wav\nc.wav\n".getBytes(), false);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @After
    public void closeServer() {
        server.close();
    }

    /**
     * Binds AudioCacheService before the activity is built, then runs until the playlist shows
     * exactly rows children.
     */
    static Audioplayer_1588440898_b867db52ce launch(ServiceHost host, int rows) {
        host.bind(AudioCacheService.class);
        Audioplayer_1588440898_b867db52ce activity =
                Robolectric.buildActivity(Audioplayer_1588440898_b867db52ce.class).setup().get();
        View list = activity.findViewById(R.id.playlist);
        host.runUntil(() -> ((DetachingRecyclerView) list).getChildCount() == rows);
        return activity;
    }

    /**
     * The child index equals the item index only while the list is not scrolled.
     */
    static View row(Audioplayer_1588440898_b867db52ce activity, int index) {
        return ((DetachingRecyclerView) activity.findViewById(R.id.playlist)).getChildAt(index);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static Audioplayer_1588440898_b867db52ce launchWith(ServiceHost host, AudioItem... items)
            throws Exception {
        // Saving under PLAYLIST_FILENAME before launch makes the activity show these items; the
        // first test shows this is the file a later launch loads.
        Playlist playlist = new Playlist("test", "Test", Arrays.asList(items));
        new Playlist.PlaylistFile(playlist).save(RuntimeEnvironment.getApplication(),
                Audioplayer_1588440898_b867db52ce.PLAYLIST_FILENAME);
        return launch(host, items.length);
    }

    /**
     * The info gives a 65000 ms duration and no preparation delay; 65000 ms is the "1:05" that the
     * length test expects.
     */
    private void media(String location) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(location),
                new ShadowMediaPlayer.MediaInfo(65000, 0));
    }

    /**
     * Looks only at the newest player, so an older one that is still playing does not satisfy the
     * wait.
     */
    private void playsNext(String location) {
        host.runUntil(() -> !players.isEmpty() && players.get(players.size() - 1).isReallyPlaying()
                && DataSource.toDataSource(location).equals(players.get(players.size() - 1)
                .getDataSource()));
    }

    private String shown(Audioplayer_1588440898_b867db52ce activity, int id) {
        // Runs the main looper 600 ms ahead, so delayed screen updates are posted before the text
        // is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        return text(activity.getWindow().getDecorView(), id);
    }

    @Test
    public void firstLaunchExpandsAndSavesTheShippedPlaylistAndTheNextLoadsIt() {
        String[] titles = app.getResources().getStringArray(R.array.playlist_titles);
        Audioplayer_1588440898_b867db52ce first = launch(host, titles.length);
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(row(first, i), R.id.item_title));
        }
        // The shipped playlist is saved on first launch without any LOADED reply; the second
        // launch must load it back.
        host.runUntil(() -> broadcasts.has(MANAGER + "PLAYLIST_SAVED"));
        assertTrue(!broadcasts.has(MANAGER + "PLAYLIST_LOADED"));

        Audioplayer_1588440898_b867db52ce second = launch(host, titles.length);
        assertTrue(broadcasts.has(MANAGER + "PLAYLIST_LOADED"));
        assertEquals(titles[3], text(row(second, 3), R.id.item_title));
    }

    @Test
    public void firstLaunchGoesOnToTheNextTrackAndShowsItsTitle() {
        String[] files = app.getResources().getStringArray(R.array.playlist_files);
        media(files[0]);
        media(files[1]);
        Audioplayer_1588440898_b867db52ce activity = launch(host, files.length);
        row(activity, 0).performClick();
        playsNext(files[0]);
        // 66 s passes the 65 s registered duration, so the first track completes and the next one
        // must start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(66));
        playsNext(files[1]);
        assertEquals(app.getResources().getStringArray(R.array.playlist_titles)[1],
                shown(activity, R.id.now_playing));
    }

    @Test
    public void tappedRowPlaysAndShowsAsNowPlayingWithItsLength() throws Exception {
        String url = server.url("/a.wav");
        media(url);
        Audioplayer_1588440898_b867db52ce activity =
                launchWith(host, new AudioItem("Tone A", url, "An A", "audio/wav"));
        row(activity, 0).performClick();
        playsNext(url);
        assertEquals("Tone A", shown(activity, R.id.now_playing));
        assertEquals("1:05", text(activity.getWindow().getDecorView(), R.id.track_length));
    }

    @Test
    public void m3uItemPlaysItsFirstEntryAndAnUnreadableOneShowsItsStatusUntilATrackPlays()
            throws Exception {
        media(server.url("/b.wav"));
        media(server.url("/a.wav"));
        Audioplayer_1588440898_b867db52ce activity = launchWith(host,
                new AudioItem("Mix", server.url("/mix.m3u"), "Two tones", "audio/x-mpegurl"),
                new AudioItem("Gone", server.url("/gone.m3u"), "Missing", "audio/x-mpegurl"),
                new AudioItem("Tone A", server.url("/a.wav"), "An A", "audio/wav"));
        row(activity, 0).performClick();
        playsNext(server.url("/b.wav"));

        row(activity, 1).performClick();
        // /gone.m3u is not served, so the server answers 404, and the status text must name the
        // item.
        host.runUntil(() -> activity.statusMessage.length() > 0);
        assertEquals(app.getString(R.string.unable_to_read_playlist, "Gone"),
                shown(activity, R.id.status));

        row(activity, 2).performClick();
        playsNext(server.url("/a.wav"));
        // The status clears once a track plays again.
        assertEquals("", shown(activity, R.id.status));
    }

    @Test
    public void downloadButtonDownloadsAndTheItemThenPlaysFromItsFile() throws Exception {
        String url = server.url("/a.wav");
        Audioplayer_1588440898_b867db52ce activity =
                launchWith(host, new AudioItem("Tone A", url, "An A", "audio/wav"));
        // The action button reads Download before the file is cached and Delete after.
        host.runUntil(() -> text(row(activity, 0), R.id.item_action).equals("Download"));
        row(activity, 0).findViewById(R.id.item_action).performClick();
        host.runUntil(() -> text(row(activity, 0), R.id.item_action).equals("Delete"));

        // Binding again returns the service; its file path for the URL is registered, so playback
        // from the file can be matched.
        String path = host.bind(AudioCacheService.class).getFilePath(url);
        media(path);
        row(activity, 0).performClick();
        playsNext(path);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void artworkIsDecodedAsArgb8888() {
        // 4 is the shipped playlist's row count, also the item count PlaylistManagerTest expects
        // after expanding it.
        ImageView artwork = (ImageView) launch(host, 4).findViewById(R.id.artwork);
        // getCurrent unwraps a drawable container; the wait ends once Glide's bitmap drawable is
        // in place, and native graphics lets the test read that bitmap's config.
        host.runUntil(() -> artwork.getDrawable() != null
                && artwork.getDrawable().getCurrent() instanceof GlideBitmapDrawable);
        assertEquals(Bitmap.Config.ARGB_8888,
                ((GlideBitmapDrawable) artwork.getDrawable().getCurrent()).getBitmap().getConfig());
    }
}
