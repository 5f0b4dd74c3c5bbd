/*
 * Immutable value for one playlist track. The player screen matches tracks by location, both to
 * mark the playing one and to look up cache status.
 */
package com.WelviTix.dirchihaja;

/**
 * One track of a playlist.
 */
public class AudioItem {
    public final String title;
    public final String location;
    public final String description;
    public final String type;

    public AudioItem(String title, String location, String description, String type) {
        this.title = title;
        this.location = location;
        this.description = description;
        this.type = type;
    }
}
