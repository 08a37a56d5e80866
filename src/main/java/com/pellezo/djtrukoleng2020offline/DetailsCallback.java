package com.pellezo.djtrukoleng2020offline;

/**
 * Told, on the main thread, what was read from a track; null when the track has no tags.
 */
interface DetailsCallback {
    void onDetailsLoaded(TrackInfo trackInfo);
}
