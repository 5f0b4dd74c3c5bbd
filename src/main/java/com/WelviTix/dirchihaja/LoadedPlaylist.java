package com.WelviTix.dirchihaja;

import java.util.List;

/**
 * The locations to play for a playlist item: its own, its downloaded file, or an .m3u's entries.
 */
final class LoadedPlaylist {
    /**
     * Played in list order. It holds one location unless it came from an .m3u.
     */
    final List<String> locations;

    LoadedPlaylist(List<String> locations) {
        this.locations = locations;
    }
}
