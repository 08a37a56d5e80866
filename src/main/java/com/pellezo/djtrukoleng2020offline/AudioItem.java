/*
 * Holds one playlist track's title, URL, description and type, fixed at construction; the player
 * grid shows its title.
 */
package com.pellezo.djtrukoleng2020offline;

/**
 * One track of a playlist.
 */
class AudioItem {
    final String title;
    final String url;
    final String description;
    final String type;

    AudioItem(String title, String url, String description, String type) {
        this.title = title;
        this.url = url;
        this.description = description;
        this.type = type;
    }
}
