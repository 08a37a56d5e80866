/*
 * Wraps one playlist service class and its action prefix. Actions are named prefix plus "action."
 * plus a verb, broadcasts prefix plus "broadcast." plus a name, and extras use the fixed EXTRA key
 * prefix. Requests go through a ServiceHost that collects the service's five broadcasts and starts
 * the service as startService would.
 */
package com.pellezo.djtrukoleng2020offline;

import android.app.Service;
import android.content.Intent;

/** Drives one playlist service by its intents, as a caller does, and reads its broadcasts. */
final class PlaylistServiceRunner {
    /**
     * Extra keys are the same for every service, unlike actions and broadcasts, which take each
     * service's own prefix.
     */
    static final String EXTRA = "com.pellezo.djtrukoleng2020offline.PlaylistManager.extra.";

    final String prefix;
    final Class<? extends Service> serviceClass;
    final ServiceHost host;

    PlaylistServiceRunner(Class<? extends Service> serviceClass, String prefix) {
        this.serviceClass = serviceClass;
        this.prefix = prefix;
        host = new ServiceHost(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
                prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED",
                prefix + "broadcast.ERROR");
    }

    Service service() {
        return host.service(serviceClass);
    }

    Intent intent(String action) {
        return new Intent(prefix + "action." + action);
    }

    /**
     * Asks the service to expand the bundled playlist arrays and to save the result under
     * filename.
     */
    Intent expandIntent(String filename) {
        return intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    void start(Intent intent) {
        host.command(serviceClass, intent);
    }

    /** Starts the intent and waits for the broadcast with that name; returns it. */
    Intent send(Intent intent, String broadcast) {
        // Clearing first drops broadcasts left from earlier requests, so await cannot match a
        // stale one.
        host.received.clear();
        start(intent);
        return await(broadcast);
    }

    Intent await(String broadcast) {
        return host.await(prefix + "broadcast." + broadcast);
    }

    static String status(Intent broadcast) {
        return broadcast.getStringExtra(EXTRA + "STATUS");
    }
}
