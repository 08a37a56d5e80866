/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts, keeping a PlaylistStatus both in a volatile
 * field and in private shared preferences. A load reads a stored playlist, rejects it when too old
 * and makes it the shared current playlist. An expand builds a new playlist from four string-array
 * resources plus the current one's metadata, replaces it and can save it. A save writes the
 * current playlist to a file. Cancel requests act at once in onStartCommand, and each action
 * checks for them afterwards. Static helpers read the stored status without a service instance.
 */
package com.pellezo.djtrukoleng2020offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1611712118_275a0119fa_PlaylistManager extends IntentService {
    /**
     * Request actions that onHandleIntent and onStartCommand dispatch on; an intent with any other
     * action is passed over without effect.
     */
    public static final String ACTION_LOAD =
            "com.pellezo.djtrukoleng2020offline.Audioplayer_1611712118_275a0119fa.PlaylistManager.action.LOAD";
    public static final String ACTION_CANCEL =
            "com.pellezo.djtrukoleng2020offline.Audioplayer_1611712118_275a0119fa.PlaylistManager.action.CANCEL";
    public static final String ACTION_SAVE =
            "com.pellezo.djtrukoleng2020offline.Audioplayer_1611712118_275a0119fa.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND =
            "com.pellezo.djtrukoleng2020offline.Audioplayer_1611712118_275a0119fa.PlaylistManager.action.EXPAND";

    /**
     * Actions of the local broadcasts sent back; the error and not-loaded broadcasts carry
     * EXTRA_STATUS so a receiver can tell which step ended the request.
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.pellezo.djtrukoleng2020offline.Audioplayer_1611712118_275a0119fa.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.pellezo.djtrukoleng2020offline.Audioplayer_1611712118_275a0119fa.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.pellezo.djtrukoleng2020offline.Audioplayer_1611712118_275a0119fa.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.pellezo.djtrukoleng2020offline.Audioplayer_1611712118_275a0119fa.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
            "com.pellezo.djtrukoleng2020offline.Audioplayer_1611712118_275a0119fa.PlaylistManager.broadcast.ERROR";

    /*
     * Extras passed in with intents.
     */
    public static final String EXTRA_FILENAME =
            "com.pellezo.djtrukoleng2020offline.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.pellezo.djtrukoleng2020offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID =
            "com.pellezo.djtrukoleng2020offline.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.pellezo.djtrukoleng2020offline.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.pellezo.djtrukoleng2020offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.pellezo.djtrukoleng2020offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.pellezo.djtrukoleng2020offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * These two extras are set on outgoing broadcasts rather than read from requests.
     */
    public static final String EXTRA_STATUS =
            "com.pellezo.djtrukoleng2020offline.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID =
            "com.pellezo.djtrukoleng2020offline.PlaylistManager.extra.PLAYLIST_ID";

    /*
     * The current playlist will be readable by all threads.
     */
    private static Playlist currentPlaylist;

    // Rather than using the default preferences for this class, we use our own.
    private static final String PREFS =
            "com.pellezo.djtrukoleng2020offline.Audioplayer_1611712118_275a0119fa.PlaylistManager";
    /**
     * Key under which setStatus stores the status name in the PREFS file; readStatus reads the
     * same key.
     */
    private static final String STATUS = "STATUS";

    // Broadcast intents are all local.
    private LocalBroadcastManager
            localBroadcastManager;

    /*
     * The status is a volatile so that other threads can read the status most recently written by this
     * thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by onStartCommand on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    // We'll need these so we can cancel them as necessary.
    private volatile Playlist.PlaylistFileStore loader;
    /**
     * Both are created on the worker thread and read by onStartCommand and onDestroy on the main
     * thread; savePlaylist reuses loader for writing, so a cancel also marks a running save's
     * store as cancelled.
     */
    private volatile Playlist.PlaylistExpander expander;

    public Audioplayer_1611712118_275a0119fa_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1611712118_275a0119fa_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file loaded through this
     * intent is accepted however old it is; leaving the extra out would instead mean a one-day
     * limit.
     */
    static Intent createLoadIntent(Context c, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, c, Audioplayer_1611712118_275a0119fa_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(
                EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistFileStore();

        if (loader != null) {
            try {
                // The time is taken before loading, so the age counts from the start of the load.
                // Example: max age 60000 and a timestamp 90000 ms before now give an age of 90000,
                // above the limit, so the status becomes STALE and null is returned.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // When the store reports cancelled or failed without throwing, no status is set
                // here and null comes back, leaving the LOADING set by onHandleIntent in place.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long ageInMillisecs = now - loader.timestamp;
                    // A negative age means a time stamp in the future; such a playlist counts as stale too.
                    if (maxAgeMillisecs > 0
                            && (ageInMillisecs < 0 || ageInMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    // We've successfully loaded the playlist.
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent publishes the playlist as current
                    // and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                // A missing file and other I/O errors get separate statuses, which the not-loaded
                // broadcast passes on.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored value must be the name of a
     * PlaylistStatus constant, since valueOf accepts nothing else. Reading preferences rather than
     * the field lets code outside the service see the last status written, even after the service
     * has stopped.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                contextWrapper.getSharedPreferences(
                        PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getPrefix() {
        return "com.pellezo.djtrukoleng2020offline.Audioplayer_1611712118_275a0119fa.PlaylistManager.";
    }

    /**
     * Only swaps the static reference; no status is stored and no broadcast is sent.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist newPlaylist, String filename) {
        // No playlist, or a null or empty filename, ends in ERROR_SAVING with an error broadcast
        // before the status ever reaches SAVING.
        if (newPlaylist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Kept in loader, so a cancel from onStartCommand marks this save's store too; onDestroy
        // leaves it alone while the status is SAVING.
        loader = new Playlist.PlaylistFileStore(newPlaylist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);
            // SAVED is stored before the broadcast, so a receiver that calls readStatus already
            // sees it.
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
    }

    /**
     * The field feeds this instance's broadcasts and the preference copy feeds the static readers;
     * commit writes synchronously, so the stored status is current once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String keyName, PlaylistStatus status) {
        SharedPreferences prefs =
                getSharedPreferences(
                        PREFS, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(keyName, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status current at the time of the call, so each caller stores the failure
        // status first.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers only compare the persisted status, so any ContextWrapper, such as an activity,
     * can call them without a handle to the service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so every broadcast below has a manager to
        // send through.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        /*
         * We'll stop a running load, but leave a save in progress alone.
         */
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistFileStore.LoaderState.CANCELLED;
            }
        }
        // Unlike the loader, the expander is cancelled whatever the current status.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no action, so it is dropped.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored first so isLoadingOrExpanding reports true for the whole load,
            // including the empty-name failure just below, which then replaces it.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A one-day limit applies only when the extra is absent.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

            // Perform the operation.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

            // Report a cancel that arrived while the playlist was loading.
            if (cancelled
                    || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // The status then says why: STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist, or
            // still LOADING when the store failed or was cancelled without an exception.
            if (playlist == null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                // Broadcast that no playlist was loaded.
                localBroadcastManager.sendBroadcast(broadcastIntent);
                return;
            }

            if (playlist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The shared reference is replaced before the broadcast, so receivers that call
                // getCurrentPlaylist get the new playlist.
                currentPlaylist = playlist;
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                // Broadcast the new playlist.
                localBroadcastManager.sendBroadcast(broadcastIntent);
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Read once, so a later setCurrentPlaylist call does not change which playlist this
            // expansion works on.
            final Playlist playlistToExpand = currentPlaylist;

            // What, no playlist?
            if (playlistToExpand == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            final String playlistID = playlistToExpand.id;
            // Each id defaults to 0 when its extra is missing, and getStringArray throws
            // Resources.NotFoundException for id 0, so all four ids must be supplied.
            final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving needs the flag and a filename other than the empty string; a null filename
            // passes this test, so save can be true and savePlaylist then ends in ERROR_SAVING.
            final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            /*
             * Perform the expansion, this will make use of the expander.
             */
            Playlist expandedPlaylist = null;
            // A cancel that arrived before this point stops the work before any resources are
            // read.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistToExpand.id);
                return;
            } else if (playlistToExpand != null) {
                Resources res = getResources();
                if (res != null) {
                    // The expander keeps the old playlist's id and name and, below, its
                    // description, author, category and artwork; only the track data comes from
                    // the resource arrays.
                    expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                    if (expander != null) {
                        String[] files = res.getStringArray(filesResID);
                        String[] titles = res.getStringArray(titlesResID);
                        String[] descriptions = res.getStringArray(descriptionsResID);
                        String[] trackTypes = res.getStringArray(trackTypesResID);
                        expander.description = playlistToExpand.description;
                        expander.author = playlistToExpand.author;
                        expander.category = playlistToExpand.category;
                        expander.artwork = playlistToExpand.artwork;
                        expandedPlaylist =
                                expander
                                .expand(files, titles, descriptions, trackTypes)
                                .build();
                    }
                }
            }

            // Report a cancel that arrived while the playlist was expanding.
            if ((expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistID);
                return;
            }

            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // The order is AudioService first, then the shared reference and broadcast, then
                // the optional save, whose own status replaces EXPANDED.
                AudioService.onPlaylistExpanded(expandedPlaylist);

                if (expandedPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                    // Broadcast the new playlist.
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }

                if (save) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                // A null result without a cancel counts as a failed expansion.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistID);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            // With no current playlist or no filename, savePlaylist replaces this SAVING with
            // ERROR_SAVING straight away.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(currentPlaylist, filename);
        }
        else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand().
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here on the main thread rather than in onHandleIntent, because the worker
            // thread is busy with the request being cancelled and would reach a queued cancel only
            // afterwards.
            if (ACTION_CANCEL.equals(action)) {
                /*
                 * This flag is never reset; each action checks it.
                 */
                cancelled = true;

                /*
                 * We'll stop loading, expanding or saving.
                 */
                if (loader != null) {
                    loader.state = Playlist.PlaylistFileStore.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                /*
                 * If someone has explicitly cancelled our operations, then we should stop.
                 */
                stopSelf();
            }
        }

        // Passing every intent on to IntentService queues it for onHandleIntent, cancel intents
        // included, where they do nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
