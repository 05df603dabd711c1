package com.dalredor.Lestibismillahcinta;

/**
 * A track's metadata as shown in the track info dialog.
 */
public class TrackInfo {

    final String artist;
    final String album;
    final String description;

    TrackInfo(String artist, String album, String description) {
        this.artist = artist;
        this.album = album;
        this.description = description;
    }
}
