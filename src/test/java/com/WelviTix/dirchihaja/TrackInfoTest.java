/*
 * Robolectric tests of a playlist row's info button. The click shows dialog 3 at once; when the
 * activity's infoReady turns true, that dialog gives way either to AlertDialog 2, whose info_text
 * joins title, metadata and description with newlines, or to a toast when the metadata can't be
 * read. Metadata is faked per URL with ShadowMediaMetadataRetriever.
 */
package com.WelviTix.dirchihaja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private static final String TRACK = "http://127.0.0.1:1/track.wav";
    private final ServiceHost host = new ServiceHost();

    /**
     * Asserts that infoReady is still false right after the click, so the info must not become
     * ready within the click itself.
     */
    private Audioplayer_1588440898_b867db52ce tapInfo(AudioItem item) throws Exception {
        Audioplayer_1588440898_b867db52ce activity = PlayerScreenTest.launchWith(host, item);
        PlayerScreenTest.row(activity, 0).findViewById(R.id.item_info).performClick();
        assertFalse(activity.infoReady);
        assertTrue(shadowOf(activity).getDialogById(3).isShowing());
        return activity;
    }

    /** The track info dialog's text, once dialog 3 has given way to it. */
    private String shownInfo(Audioplayer_1588440898_b867db52ce activity) {
        host.runUntil(() -> activity.infoReady);
        // getDialogById gives null only once dialog 3 has been removed, not merely hidden.
        assertNull(shadowOf(activity).getDialogById(3));
        Dialog info = shadowOf(activity).getDialogById(2);
        assertTrue(info instanceof AlertDialog && info.isShowing());
        return PlayerScreenTest.text(info.getWindow().getDecorView(), R.id.info_text);
    }

    @Test
    public void infoShowsTheItemsMetadataInDialog2() throws Exception {
        DataSource source = DataSource.toDataSource(TRACK);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        Audioplayer_1588440898_b867db52ce activity =
                tapInfo(new AudioItem("Tone A", TRACK, "An A", "audio/wav"));
        // The lines come in order: title, artist, album, year, description.
        assertEquals("Tone A\nAnn\nTones\n2020\nAn A", shownInfo(activity));
    }

    @Test
    public void unreadableMetadataShowsTheToast() throws Exception {
        // The retriever throws for this source, so the toast must appear and neither dialog may
        // remain.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(TRACK),
                new IllegalArgumentException("unreadable"));
        Audioplayer_1588440898_b867db52ce activity =
                tapInfo(new AudioItem("Tone A", TRACK, "An A", "audio/wav"));
        String expected = RuntimeEnvironment.getApplication().getString(R.string.unable_to_get_track_info);
        host.runUntil(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(activity).getDialogById(3));
        assertNull(shadowOf(activity).getDialogById(2));
    }

    @Test
    public void m3uItemShowsItsTitleAndDescriptionOnly() throws Exception {
        Audioplayer_1588440898_b867db52ce activity = tapInfo(
                new AudioItem("Mix", "http://127.0.0.1:1/mix.m3u", "Two tones", "audio/x-mpegurl"));
        // An m3u item gets no metadata lines, only its title and description.
        assertEquals("Mix\nTwo tones", shownInfo(activity));
    }
}
