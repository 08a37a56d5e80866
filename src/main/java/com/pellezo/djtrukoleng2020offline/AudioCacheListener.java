/*
 * Declares what a bound audio cache offers: requesting, cancelling and deleting downloads, naming
 * and loading cache files, and reading or setting each item's path, state, flag and int. Every
 * item is keyed by the URI it is downloaded from.
 */
package com.pellezo.djtrukoleng2020offline;

import android.app.PendingIntent;

/**
 * What the audio cache offers to those bound to it.
 */
public interface AudioCacheListener {

    /** Told when an item's state changes. */
    interface StatusListener {
        /**
         * AudioCacheMap calls this after setState or setIntState, once its lock is released.
         */
        void onStatusChanged(String fromUri, CacheItem.State state);
    }

    void setCurrentFile(String fileName);

    void loadCacheFile(String fileName);

    boolean requestDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean deleteCachedFile(String fromUri);

    void cancelDownload(String fromUri);

    String getCacheDirectory();

    CacheItem getCacheItem(String fromUri);

    boolean isItemReady(String fromUri);

    boolean isItemCached(String fromUri);

    String getItemPath(String fromUri);

    String getItemTempPath(String fromUri);

    void setItemState(String fromUri, CacheItem.State itemState);

    void setItemFlag(String fromUri, boolean itemFlag);

    void setItemInt(String fromUri, int itemInt);

    void setItemIntState(String fromUri, int itemInt, CacheItem.State itemState);
}
