/*
 * Holds one track's URL, title, description and type, fixed at construction; the player uses the
 * URL as cache key and play source.
 */
package com.dalredor.Lestibismillahcinta;

/**
 * One track of a playlist.
 */
public class AudioItem {

    final String url;
    final String title;
    final String description;
    final String type;

    AudioItem(String url, String title, String description, String type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
