package com.pellezo.djtrukoleng2020offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Sends intents to a playlist service as startService would and collects its local broadcasts. */
final class PlaylistServiceRunner<T extends Service> {
    static final String EXTRA = "com.pellezo.djtrukoleng2020offline.PlaylistManager.extra.";

    final String prefix;
    final ServiceController<T> controller;
    final List<Intent> received = new CopyOnWriteArrayList<Intent>();

    PlaylistServiceRunner(Class<T> serviceClass, String prefix) {
        this.prefix = prefix;
        Context context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
        controller = Robolectric.buildService(serviceClass).create();
    }

    Intent intent(String action) {
        return new Intent(prefix + "action." + action);
    }

    Intent expandIntent(String filename) {
        return intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** Starts the intent and waits for the broadcast with that name; returns it. */
    Intent send(Intent intent, String broadcast) {
        received.clear();
        controller.withIntent(intent).startCommand(0, 1);
        return await(broadcast);
    }

    Intent await(String broadcast) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : received) {
                if (intent.getAction().equals(prefix + "broadcast." + broadcast)) {
                    return intent;
                }
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no " + broadcast + " broadcast; got " + received);
    }

    static String status(Intent broadcast) {
        return broadcast.getStringExtra(EXTRA + "STATUS");
    }
}
