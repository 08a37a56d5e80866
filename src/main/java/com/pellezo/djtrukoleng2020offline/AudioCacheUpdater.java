/*
 * Records a finished download by setting the item's path, flag and DOWNLOADED state. The map is
 * the one AudioCacheService holds for the file, or else one read from disk or newly created, and
 * the map is then saved. The outcome broadcast echoes the key, path and autoplay extras so its
 * receiver has what it needs to start playback.
 */
package com.pellezo.djtrukoleng2020offline;

import android.app.PendingIntent;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, in memory
 * when AudioCacheService holds that file, else on disk, and saves the file, in the foreground.
 * Answers SAVED (with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT), CANCELLED or ERROR.
 */
public class AudioCacheUpdater extends AudioCacheWorker {
    private static final String ACTION_SET_DOWNLOADED = "com.pellezo.djtrukoleng2020offline.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_PREFIX = "com.pellezo.djtrukoleng2020offline.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            // Other actions return early, with no notification and no broadcast.
            return;
        }
        startInForeground();
        String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, fileName);
                } catch (FileNotFoundException e) {
                    // With no file yet, a fresh map of default capacity is used, and the save
                    // below creates the file.
                    map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                }
            }
            map.setPath(key, path);
            map.setFlag(key, true);
            // On the service's map this may notify its status listener. These changes stay in
            // memory even when the request is then cancelled.
            map.setState(key, CacheItem.State.DOWNLOADED);
            if (cancelled) {
                result = "CANCELLED";
            } else {
                map.save(this, fileName);
                result = "SAVED";
            }
        } catch (IOException e) {
            // A broken file or failed write leaves result as ERROR, yet the broadcast below still
            // goes out.
            e.printStackTrace();
        }
        send(new Intent(BROADCAST_PREFIX + result)
                .putExtra(EXTRA + "KEY", key)
                .putExtra(EXTRA + "PATH", path)
                .putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false))
                .putExtra(EXTRA + "AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT")));
        stopForeground(true);
    }
}
