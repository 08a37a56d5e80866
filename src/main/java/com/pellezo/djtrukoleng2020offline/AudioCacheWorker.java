package com.pellezo.djtrukoleng2020offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * What the audio cache's file workers (loader, saver, updater) share: one request at a time on a
 * worker thread, a flag set when the service is stopped while it works, and their answers as
 * local broadcasts.
 */
abstract class AudioCacheWorker extends IntentService {
    static final String EXTRA = "com.pellezo.djtrukoleng2020offline.extra.";

    /** Set when the service is stopped while it works. */
    volatile boolean cancelled;

    AudioCacheWorker(String name) {
        super(name);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    /** For workers started with startForegroundService. */
    final void startInForeground() {
        startForeground(R.id.audio_cache_file_notification,
                new NotificationCompat.Builder(this, "audio_cache")
                        .setContentTitle(getString(R.string.audio_manager_notification_channel))
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .build());
    }

    final void send(Intent broadcast) {
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
