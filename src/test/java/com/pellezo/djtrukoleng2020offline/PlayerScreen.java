package com.pellezo.djtrukoleng2020offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The player screen in Robolectric, with the services it starts run as Android would. */
final class PlayerScreen {
    final ServiceHost host = new ServiceHost(PlaylistManager.BROADCAST_PLAYLIST_LOADED,
            PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_EXPANDED", PlaylistManager.BROADCAST_PLAYLIST_SAVED);
    ActivityController<AudioplayerActivity> controller;
    AudioplayerActivity activity;

    /**
     * Gives Robolectric's MediaMetadataRetriever stand-in the tags of the bundled tracks, read from
     * their ID3v2.3 frames, for the files the screen copies them to: what a device would read.
     */
    static void supplyBundledTags(Context context) throws IOException {
        for (String url : context.getResources().getStringArray(R.array.playlist_files)) {
            if (!url.startsWith(TrackLoader.ASSET_PREFIX)) {
                continue;
            }
            byte[] data;
            try (InputStream in = context.getAssets().open(url.substring(TrackLoader.ASSET_PREFIX.length()))) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                in.transferTo(bytes);
                data = bytes.toByteArray();
            } catch (FileNotFoundException e) {
                continue; // not bundled: a device has no tags for it either
            }
            String path = TrackLoader.bundledCopy(context, url).getPath();
            int end = 10 + ((data[6] & 0x7f) << 21 | (data[7] & 0x7f) << 14 | (data[8] & 0x7f) << 7 | (data[9] & 0x7f));
            for (int at = 10; at + 10 <= end && data[at] != 0; ) {
                String id = new String(data, at, 4, StandardCharsets.ISO_8859_1);
                int size = (data[at + 4] & 0xff) << 24 | (data[at + 5] & 0xff) << 16 | (data[at + 6] & 0xff) << 8 | (data[at + 7] & 0xff);
                String text = new String(data, at + 11, size - 1, StandardCharsets.ISO_8859_1);
                int key = id.equals("TIT2") ? MediaMetadataRetriever.METADATA_KEY_TITLE
                        : id.equals("TPE1") ? MediaMetadataRetriever.METADATA_KEY_ARTIST
                        : id.equals("TALB") ? MediaMetadataRetriever.METADATA_KEY_ALBUM
                        : id.equals("TYER") ? MediaMetadataRetriever.METADATA_KEY_YEAR : -1;
                if (key >= 0) {
                    ShadowMediaMetadataRetriever.addMetadata(path, key, text);
                }
                at += 10 + size;
            }
        }
    }

    /** Starts the screen and waits until its grid shows the playlist (after it was saved, if new). */
    AudioplayerActivity start(String awaited) {
        controller = Robolectric.buildActivity(AudioplayerActivity.class).setup();
        activity = controller.get();
        host.await(awaited);
        host.until("the grid", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return grid().getChildCount() > 0;
        });
        return activity;
    }

    RecyclerView grid() {
        return activity.findViewById(R.id.track_grid);
    }

    List<String> shownTitles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid().getChildCount(); i++) {
            titles.add(((TextView) grid().getChildAt(i).findViewById(R.id.track_title)).getText().toString());
        }
        return titles;
    }

    /** Taps track n and waits until its details or the failure toast are shown. */
    void tap(int n) {
        grid().findViewHolderForAdapterPosition(n).itemView.performClick();
        host.until("track " + n + " to load", () -> activity.showingDetails
                || ShadowToast.getLatestToast() != null);
    }

    /** The activity's managed dialog with that id, or null once it was removed. */
    Dialog dialog(int id) {
        return shadowOf(activity).getDialogById(id);
    }

    void stop() {
        controller.destroy();
        host.stopAll();
    }
}
