package com.pellezo.djtrukoleng2020offline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Resolves a playlist track to a local file. A bundled track (file:///android_asset/...) is copied
 * out of the app's assets; a remote one (http or https) is asked of AudioCacheService and answered
 * from its broadcasts, or fails at once with no network. The listener is told on the main thread;
 * a load that fails reports onError with its code, then onTrackLoaded(null).
 */
final class TrackLoader {
    static final String ASSET_PREFIX = "file:///android_asset/";
    /** The track can't be read or copied. */
    static final int ERROR_UNREADABLE = -1;
    /** The audio cache could not download the track. */
    static final int ERROR_DOWNLOAD = -3;

    private static final String CACHE = "com.pellezo.djtrukoleng2020offline.AudioCache.";
    private static final String EXTRA = "com.pellezo.djtrukoleng2020offline.extra.";

    interface Listener {
        void onTrackLoaded(Track track);

        void onError(String error, int errCode);
    }

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    TrackLoader(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Where a bundled track is copied to. */
    static File bundledCopy(Context context, String url) {
        return new File(new File(context.getCacheDir(), "tracks"), url.substring(ASSET_PREFIX.length()));
    }

    void load(AudioItem item, Listener listener) {
        String url = item.url == null ? "" : item.url;
        if (url.startsWith(ASSET_PREFIX)) {
            new Thread(() -> copyBundled(url, listener)).start();
        } else if (url.startsWith("http://") || url.startsWith("https://")) {
            download(url, listener);
        } else {
            fail("Unsupported track address " + url, ERROR_UNREADABLE, listener);
        }
    }

    private void copyBundled(String url, Listener listener) {
        File copy = bundledCopy(context, url);
        copy.getParentFile().mkdirs();
        try (InputStream in = context.getAssets().open(url.substring(ASSET_PREFIX.length()));
             OutputStream out = new FileOutputStream(copy)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            fail("Unable to read " + url + ": " + e.getMessage(), ERROR_UNREADABLE, listener);
            return;
        }
        mainHandler.post(() -> listener.onTrackLoaded(new Track(copy)));
    }

    private void download(final String url, final Listener listener) {
        if (!NetworkUtils.isAvailable()) {
            // AudioCacheService sends no broadcast when it has no network to download with.
            fail("No network to download " + url, ERROR_DOWNLOAD, listener);
            return;
        }
        final LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(context);
        IntentFilter filter = new IntentFilter(CACHE + "broadcast.DOWNLOADED");
        filter.addAction(CACHE + "broadcast.ALREADY_IN_CACHE");
        filter.addAction(CACHE + "broadcast.STATUS_CHANGE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcasts.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (intent.getAction().endsWith(".STATUS_CHANGE")) {
                    String state = intent.getStringExtra(EXTRA + "STATUS");
                    if (url.equals(intent.getStringExtra(EXTRA + "FILE"))
                            && (CacheItem.State.ERROR.name().equals(state)
                            || CacheItem.State.CANCELLED.name().equals(state))) {
                        broadcasts.unregisterReceiver(this);
                        fail("Download of " + url + " ended in " + state, ERROR_DOWNLOAD, listener);
                    }
                } else if (url.equals(intent.getStringExtra(EXTRA + "FROM_URI"))) {
                    broadcasts.unregisterReceiver(this);
                    listener.onTrackLoaded(new Track(new File(intent.getStringExtra(EXTRA + "TO_PATH"))));
                }
            }
        }, filter);
        context.startService(new Intent(CACHE + "action.DOWNLOAD", null, context, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", url));
    }

    private void fail(final String error, final int errCode, final Listener listener) {
        mainHandler.post(() -> {
            listener.onError(error, errCode);
            listener.onTrackLoaded(null);
        });
    }
}
