package com.pellezo.djtrukoleng2020offline;

/**
 * The tags read from a track's file; a tag the file lacks is "".
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist == null ? "" : artist;
        this.album = album == null ? "" : album;
        this.year = year == null ? "" : year;
    }
}
