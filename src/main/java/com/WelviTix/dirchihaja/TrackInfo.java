package com.WelviTix.dirchihaja;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * The metadata of a track.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * Reads the metadata of a file path or URL; null when it holds none of these. A location that
     * can't be read throws a RuntimeException.
     */
    static TrackInfo read(String location) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only http and https locations take the header-map overload. The empty map adds no
            // request headers.
            if (location.startsWith("http://") || location.startsWith("https://")) {
                retriever.setDataSource(location, new HashMap<String, String>());
            } else {
                retriever.setDataSource(location);
            }
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            // Any one of the three values is enough to return a TrackInfo; the missing ones stay
            // null.
            if (artist == null && album == null && year == null) {
                return null;
            }
            return new TrackInfo(artist, album, year);
        } finally {
            try {
                // Released in finally so the retriever is freed on exceptions too. Its IOException
                // is logged, not thrown, so it can't replace the result or an earlier exception.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
