/*
 * Downloads one HTTP resource per queued intent on the IntentService worker thread. It streams the
 * body into a sibling ".part" file and renames that file onto the target only once the body is
 * complete. The caller learns the outcome only through LocalBroadcastManager broadcasts, each of
 * which copies every extra of the request. A CANCEL is handled in onStartCommand on the main
 * thread, ahead of the queue, and adds the URI to a synchronized set. The worker checks that set
 * before connecting and again after every buffer it reads.
 */
package com.pellezo.djtrukoleng2020offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, sending ACCEPT_HEADER and
 * refusing an answer whose type is in UNACCEPTABLE_MIME_TYPES. Broadcasts DOWNLOADING, PROGRESS
 * (PROGRESS_BYTES, TOTAL_BYTES), DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE), each carrying the
 * request's extras. Its CANCEL action, for FROM_URI, stops that download.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.pellezo.djtrukoleng2020offline.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.pellezo.djtrukoleng2020offline.FileDownloader.broadcast.";
    private static final String EXTRA = "com.pellezo.djtrukoleng2020offline.extra.";
    /**
     * Progress is reported each time at least 64 KiB more has been written. For example, a 200 KiB
     * body read in full 8 KiB buffers reports at 65536, 131072 and 196608 bytes, and then a final
     * report at 204800 comes from the line after the loop.
     */
    private static final int PROGRESS_STEP = 64 * 1024;

    /** URIs whose download is to stop; CANCEL arrives on the main thread while one runs. */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * This runs on the main thread before the intent is queued, so a CANCEL can reach the set
     * while the worker is still inside a download.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        }
        // A queued CANCEL is ignored by onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL intent is still queued by the superclass and reaches the worker, so it has to
        // be dropped here.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        File target = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        // Bytes only ever land in the ".part" file, so an existing target always comes from an
        // earlier completed rename. The check on the next line relies on that.
        File part = new File(target.getPath() + ".part");
        // When overwriting is not requested and the target already exists, the existing file is
        // reported as DOWNLOADED. This return comes before the cancel check, so a pending cancel
        // for this URI stays in the set.
        if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && target.exists()) {
            broadcast(intent, "DOWNLOADED");
            return;
        }
        // The entry is removed as it is checked. A CANCEL that arrived while this request was
        // still queued therefore stops this request once, and does not affect a later one.
        if (cancelled.remove(fromUri)) {
            broadcast(intent, "CANCELLED");
            return;
        }
        broadcast(intent, "DOWNLOADING");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request. Any status other than 200, including other 2xx
            // codes, becomes an IOException and ends in an ERROR broadcast.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + fromUri);
            }
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared, without its parameters and in lower case. For
            // example, "text/html; charset=utf-8" becomes "text/html", so the refused list must
            // hold lower-case types without parameters.
            if (type != null && refused != null
                    && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Unacceptable type " + type + " for " + fromUri);
            }
            // getContentLength gives -1 when the server sends no length, and receivers then get -1
            // as TOTAL_BYTES.
            long total = connection.getContentLength();
            target.getParentFile().mkdirs();
            long done = 0;
            long reported = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                // read returns -1 at the end of the stream, which ends the loop.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // The set is checked only after a read returns, so a read that is blocked
                    // waiting on the network delays the cancel until data or the end of the stream
                    // arrives.
                    if (cancelled.remove(fromUri)) {
                        // The stream is closed before the partial file is deleted. The return
                        // still runs the finally block, which disconnects.
                        out.close();
                        part.delete();
                        broadcast(intent, "CANCELLED");
                        return;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    if (done - reported >= PROGRESS_STEP) {
                        progress(intent, done, total);
                        reported = done;
                    }
                }
            }
            // This final report covers the bytes written since the last 64 KiB step. It repeats
            // the previous count when the size was an exact multiple of the step.
            progress(intent, done, total);
            // If the rename fails, the IOException goes to the catch block, which deletes the
            // partial file.
            if (!part.renameTo(target)) {
                throw new IOException("Can't move " + part + " to " + target);
            }
            broadcast(intent, "DOWNLOADED");
        } catch (IOException e) {
            // Whatever was written to the partial file is discarded, so a later request starts
            // again from zero.
            part.delete();
            Intent error = result(intent, "ERROR");
            error.putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage());
            LocalBroadcastManager.getInstance(this).sendBroadcast(error);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void progress(Intent request, long done, long total) {
        Intent progress = result(request, "PROGRESS");
        progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
        progress.putExtra(EXTRA + "TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
    }

    private void broadcast(Intent request, String name) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(result(request, name));
    }

    /**
     * The default category is added to every result, so a receiver's IntentFilter must also list
     * CATEGORY_DEFAULT to match. Copying the request's extras lets receivers tell downloads apart
     * by FROM_URI and find the file through TO_PATH.
     */
    private static Intent result(Intent request, String name) {
        Intent broadcast = new Intent(BROADCAST_PREFIX + name);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(request);
        return broadcast;
    }
}
