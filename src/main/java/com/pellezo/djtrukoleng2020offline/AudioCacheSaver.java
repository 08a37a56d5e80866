/*
 * Saves the in-memory map for the requested file on the worker thread while a foreground
 * notification is up, then broadcasts SAVED, CANCELLED or ERROR with the filename.
 */
package com.pellezo.djtrukoleng2020offline;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes AudioCacheService.getCacheMap(FILENAME) to that cache file in the app's files, in the
 * foreground. Answers SAVED, CANCELLED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends AudioCacheWorker {
    private static final String BROADCAST_PREFIX = "com.pellezo.djtrukoleng2020offline.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Called first, since a service started with startForegroundService must go foreground
        // promptly.
        startInForeground();
        String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        // ERROR is the default, so a missing map and a failed write both end there.
        String result = "ERROR";
        if (cancelled) {
            result = "CANCELLED";
        } else if (map != null) {
            try {
                map.save(this, fileName);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        send(new Intent(BROADCAST_PREFIX + result).putExtra(EXTRA + "FILENAME", fileName));
        stopForeground(true);
    }
}
