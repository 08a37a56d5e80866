/*
 * Shows the playlist's tracks in a three-column grid, loads a tapped track and reads its tags for
 * the details. At creation it asks the playlist service to load the saved playlist. A not-loaded
 * answer makes it expand a new playlist from resource arrays and save it, while any other answer
 * fills the grid from the service's static playlist. Details dialog 2 is closed by a one-shot
 * countdown on the main thread, and dialog 3 covers loading. Tag reading and notifications run on
 * short-lived threads, and their results come back through runOnUiThread.
 */
package com.pellezo.djtrukoleng2020offline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: the playlist's tracks in a grid. Tapping a track loads it and shows its
 * details (dialog 2) until a countdown closes them; dialog 3 shows while the track loads.
 */
public class AudioplayerActivity extends Activity {
    static final String PLAYLIST_FILE = "playlist.json";
    static final String PLAYLIST_ID = "djtrukoleng2020offline";
    /**
     * 15000 ms, so the details close 15 seconds after the countdown starts.
     */
    static final long DETAILS_COUNTDOWN_MILLIS = 15000L;
    private static final String NOTIFICATION_CHANNEL = "player";

    /**
     * Empty defaults keep the details text and the notification from formatting null as text.
     */
    String detailsTitle = "";
    String detailsArtist = "";
    String detailsAlbum = "";
    String detailsYear = "";
    String detailsComment = "";
    String detailsUrl = "";
    /**
     * The countdown removes dialog 2 only while this is true.
     */
    boolean showingDetails;
    String lastError;

    /**
     * Bound to the main looper so the countdown touches dialogs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<AudioItem> tracks = new ArrayList<>();
    private final TrackAdapter adapter = new TrackAdapter();
    /**
     * Keeps the countdown from being posted twice.
     */
    private boolean countdownOn;

    private final Runnable countdown = new Runnable() {
        @Override
        public void run() {
            // Cleared first so a later startCountdownIfOff can post again.
            countdownOn = false;
            if (showingDetails) {
                showingDetails = false;
                // removeDialog discards the managed dialog, so the next showDialog(2) builds it
                // anew.
                removeDialog(2);
            }
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Not loaded means expanding a new playlist; loaded and expanded both read the static
            // playlist.
            if (PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                expandPlaylist();
            } else {
                showPlaylist(PlaylistManager.getLoadedPlaylist());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        RecyclerView grid = findViewById(R.id.track_grid);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, 3));
        grid.setAdapter(adapter);
        // Notification channels exist only from API 26; before that the builder's channel id is
        // ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    NOTIFICATION_CHANNEL, getString(R.string.player_notification_channel),
                    NotificationManager.IMPORTANCE_LOW));
        }
        IntentFilter filter = new IntentFilter(PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
        filter.addAction(PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        // The broadcasts carry CATEGORY_DEFAULT, and a filter must list every category an intent
        // has, so without this nothing would match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // Started after registering so the answer cannot arrive unheard.
        startService(PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        // Stops a pending countdown from firing after the activity is gone.
        cancelCountdownIfOn();
        super.onDestroy();
    }

    /** First run: the playlist is built from the app's arrays and saved. */
    private void expandPlaylist() {
        // Expansion starts from a loaded playlist, so an empty one with the id and name is set
        // first.
        PlaylistManager.setLoadedPlaylist(new Playlist(PLAYLIST_ID, getString(R.string.playlist_name)));
        // The four arrays give each track's file, title, description and type, and the result is
        // saved to PLAYLIST_FILE so the next launch can load it.
        startService(new Intent(PlaylistManager.ACTION_EXPAND, null, this, PlaylistManager.class)
                .putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE)
                .putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
    }

    private void showPlaylist(Playlist playlist) {
        tracks.clear();
        // A null playlist leaves the grid empty and the title unchanged.
        if (playlist != null) {
            tracks.addAll(playlist.tracks);
            setTitle(playlist.name);
        }
        adapter.notifyDataSetChanged();
    }

    private void showTrack(AudioItem item) {
        // Dialog 3 is up before loading begins.
        showDialog(3);
        new TrackLoader(this).load(item, new TrackDownloadListener(this, item));
    }

    /** With no track the load failed; else the track's tags are read off the main thread. */
    void onTrackReady(final AudioItem item, final Track track) {
        if (track == null) {
            runOnUiThread(new TrackFailedRunnable(this));
            return;
        }
        // Reading tags opens the file, so it runs off the main thread.
        new Thread(() -> {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(track.file.getPath());
                String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
                // Example: a file with no artist, album or year tags gives null info rather than
                // an object of three nulls.
                final TrackInfo info = artist == null && album == null && year == null
                        ? null : new TrackInfo(artist, album, year);
                runOnUiThread(() -> new DetailsLoadedCallback(this, item).onDetailsLoaded(info));
            } catch (RuntimeException e) {
                // setDataSource throws a runtime exception for a file it cannot read.
                runOnUiThread(new TrackReadyRunnable(this, item));
            } finally {
                // In finally so the retriever is released on every path.
                try {
                    retriever.release();
                } catch (IOException ignored) {
                    // Nothing is left to free.
                }
            }
        }).start();
    }

    void cancelCountdownIfOn() {
        if (countdownOn) {
            handler.removeCallbacks(countdown);
            countdownOn = false;
        }
    }

    void startCountdownIfOff() {
        // Repeated calls do not extend the timer: calls at 0 s and 10 s still close the details at
        // 15 s.
        if (!countdownOn) {
            countdownOn = true;
            handler.postDelayed(countdown, DETAILS_COUNTDOWN_MILLIS);
        }
    }

    /** Posts the details now shown as a notification, off the main thread. */
    void updateNotificationAsync() {
        // Copied now so the thread uses the values current at this call.
        final String title = detailsTitle;
        final String text = getString(R.string.track_notification_text, detailsArtist, detailsAlbum, detailsYear);
        // Reusing one notification id replaces the previous details, and setOnlyAlertOnce stops
        // each update from alerting again.
        new Thread(() -> ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(R.id.track_details_notification,
                new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                        .setSmallIcon(android.R.drawable.ic_media_play)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setOnlyAlertOnce(true)
                        .build())).start();
    }

    private String detailsText() {
        return getString(R.string.track_details, detailsArtist, detailsAlbum, detailsYear, detailsComment, detailsUrl);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // Built once per managed dialog; onPrepareDialog refreshes it on each later show.
            return new AlertDialog.Builder(this).setTitle(detailsTitle).setMessage(detailsText())
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        if (id == 3) {
            // Not cancellable, so Back cannot close it while the track loads.
            return new AlertDialog.Builder(this).setMessage(R.string.loading_track).setCancelable(false).create();
        }
        // Other ids fall back to the default behaviour.
        return super.onCreateDialog(id);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Reset on every show because onCreateDialog does not run again for a reused dialog.
            dialog.setTitle(detailsTitle);
            ((AlertDialog) dialog).setMessage(detailsText());
        }
    }

    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // An empty anonymous subclass, since RecyclerView.ViewHolder is abstract.
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.track_item, parent, false)) { };
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            ((TextView) holder.itemView.findViewById(R.id.track_title)).setText(item.title);
            // Set on every bind so a recycled view opens the track now at its position.
            holder.itemView.setOnClickListener(view -> showTrack(item));
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
