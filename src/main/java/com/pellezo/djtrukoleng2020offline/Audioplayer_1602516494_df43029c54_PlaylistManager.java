/*
 * Runs playlist work on a background worker thread and keeps its result in the static
 * currentPlaylist, which the static accessors also read and write. onHandleIntent branches on the
 * action. LOAD reads a file through Playlist.PlaylistFileStore and checks its age. EXPAND builds a
 * new playlist from currentPlaylist plus four string-array resources through
 * Playlist.PlaylistExpander, and can save it afterwards. SAVE writes currentPlaylist to a file.
 * Each step records a PlaylistStatus in a field and in SharedPreferences, and reports its outcome
 * as a local broadcast; EXPAND and SAVE need a playlist already loaded or set through
 * setCurrentPlaylist. CANCEL is handled in onStartCommand on the main thread, so it can flag a
 * load or expansion that is still running on the worker.
 */
package com.pellezo.djtrukoleng2020offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1602516494_df43029c54_PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives each service instance and is shared with getCurrentPlaylist and
     * setCurrentPlaylist; EXPAND and SAVE read it, while a successful LOAD or EXPAND replaces it.
     */
    private static Playlist currentPlaylist;

    private static final String
        ACTION_PREFIX = "com.pellezo.djtrukoleng2020offline.Audioplayer_1602516494_df43029c54.PlaylistManager.";

    /**
     * Package-visible so callers can build start intents; CANCEL is acted on in onStartCommand,
     * and onHandleIntent has no branch for it.
     */
    static final String
        ACTION_SAVE   = ACTION_PREFIX + "action.SAVE",
        ACTION_LOAD   = ACTION_PREFIX + "action.LOAD",
        ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND",
        ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers registered in
     * this process get them.
     */
    private static final String
        ACTION_BROADCAST_PREFIX   = ACTION_PREFIX + "broadcast.",
        BROADCAST_ERROR           = ACTION_BROADCAST_PREFIX + "ERROR",
        BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED",
        BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED",
        BROADCAST_PLAYLIST_SAVED  = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED",
        BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    /**
     * Keys shared by incoming intents and outgoing broadcasts; EXTRA_STATUS always carries a
     * PlaylistStatus.name().
     */
    private static final String
        PLAYLIST_MANAGER_EXTRA_PREFIX = "com.pellezo.djtrukoleng2020offline.PlaylistManager.extra.",
        EXTRA_FILENAME                = PLAYLIST_MANAGER_EXTRA_PREFIX + "FILENAME",
        EXTRA_MAX_AGE_MILLISECS       = PLAYLIST_MANAGER_EXTRA_PREFIX + "MAX_AGE_MILLISECS",
        EXTRA_SAVE_AFTER_EXPANDING    = PLAYLIST_MANAGER_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING",
        EXTRA_FILES_RES_ID            = PLAYLIST_MANAGER_EXTRA_PREFIX + "FILES_RES_ID",
        EXTRA_TITLES_RES_ID           = PLAYLIST_MANAGER_EXTRA_PREFIX + "TITLES_RES_ID",
        EXTRA_DESCRIPTIONS_RES_ID     = PLAYLIST_MANAGER_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
        EXTRA_TRACK_TYPES_RES_ID      = PLAYLIST_MANAGER_EXTRA_PREFIX + "TRACK_TYPES_RES_ID",
        EXTRA_PLAYLIST_ID             = PLAYLIST_MANAGER_EXTRA_PREFIX + "PLAYLIST_ID",
        EXTRA_STATUS                  = PLAYLIST_MANAGER_EXTRA_PREFIX + "STATUS";

    /**
     * Preferences file and key holding the last status name, written by saveStatus and read by
     * getStatus, so the status can be queried when no instance is running.
     */
    private static final String
        SETTINGS_FILE_NAME = "com.pellezo.djtrukoleng2020offline.Audioplayer_1602516494_df43029c54.PlaylistManager",
        SETTINGS_STATUS    = "STATUS";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, which fits in int before widening to long; used when a
     * LOAD intent has no max-age extra.
     */
    private static final long
        MAX_AGE_ONE_DAY = 1000 * 60 * 60 * 24;

    /**
     * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
     * the worker; it is only ever set to true, so it applies to every later intent this instance
     * handles.
     */
    private volatile boolean  cancelled;
    /**
     * Mirrors the persisted status and is read by broadcastError and onDestroy.
     */
    private volatile PlaylistStatus status =
        PlaylistStatus.UNKNOWN;

    /**
     * Set in onCreate, which runs before any intent reaches onHandleIntent, so every broadcast has
     * a manager.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Replaced by loadPlaylist and savePlaylist on the worker, and marked cancelled from
     * onStartCommand or onDestroy on the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistFileStore  loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audioplayer_1602516494_df43029c54_PlaylistManager()
    { super("Audioplayer_1602516494_df43029c54_PlaylistManager"); }

    /**
     * Only builds the intent; nothing here starts the service.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent =
            new Intent(ACTION_LOAD, null, context, Audioplayer_1602516494_df43029c54_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // 0 disables the age check
        return intent;
    }

    @Override
    public void onCreate()
    {
        // Called first because IntentService sets up its worker thread in its own onCreate.
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A store that is writing is left alone so the save can finish; otherwise a pending or
        // running load is marked cancelled. The expander is cancelled in either case.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null)
            {
                if (loader.isPending() || loader.isRunning())
                    loader.state =
                        Playlist.PlaylistFileStore.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is persisted before the filename is checked, so a bad filename
                // overwrites it with ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                    intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMilliseconds =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                        MAX_AGE_ONE_DAY);
                // With a null filename the error broadcast carries no filename extra, because
                // broadcastError skips null values.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    final Playlist playlist =
                        loadPlaylist(filename, maxAgeMilliseconds);
                    // The cancel flag, a cancelled store or a cancelled expander each win over a
                    // playlist that was read successfully.
                    if (cancelled ||
                        (loader != null && loader.isCancelled())  ||
                        (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else
                    {
                        // A null result means loadPlaylist set NOT_FOUND, STALE or ERROR_LOADING,
                        // or left LOADING when the store reported failure; status.name() tells
                        // receivers which.
                        if (playlist != null)
                        {
                            Intent broadcast;
                            if (playlist != null)
                            {
                                broadcast =
                                    new Intent(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced only on success; AudioService was already notified
                                // inside loadPlaylist.
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(broadcast);
                            }
                        }
                        else
                        {
                            Intent broadcast =
                                new Intent(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcast);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once, so a concurrent setCurrentPlaylist can't swap the source halfway
                // through the expansion.
                final Playlist sourcePlaylist    = currentPlaylist;
                if (sourcePlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist       expandedPlaylist  = null;
                // Kept for the error broadcasts below, which report the source playlist's id.
                String         playlistId        = sourcePlaylist.id;
                // Each id defaults to 0 when its extra is absent, so callers must supply all four
                // array ids.
                final int      filesResId        =
                    intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int      titlesResId       =
                    intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int      descriptionResId  =
                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int      trackTypesResId   =
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String   filename          =
                    intent.getStringExtra(EXTRA_FILENAME);
                // True only when the extra is set and the filename isn't empty; a null filename
                // passes this check, and savePlaylist then reports ERROR_SAVING.
                final boolean  saveAfterExpanding =
                    !"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                           false);
                // Checked before any resource work, so a cancel that arrived while earlier intents
                // were queued skips the expansion.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                }
                else if (sourcePlaylist != null)
                {
                    Resources resources = getResources();
                    if (resources != null)
                    {
                        // Only id and name go to the constructor; the remaining metadata is copied
                        // onto the expander below.
                        expander = new Playlist.PlaylistExpander(sourcePlaylist.id,
                                                                 sourcePlaylist.name);
                        if (expander != null) {
                            String[] rawFiles, titles, descriptions,
                                     trackTypes;
                            rawFiles     =
                                resources.getStringArray(filesResId);
                            titles       =
                                resources.getStringArray(titlesResId);
                            descriptions =
                                resources.getStringArray(descriptionResId);
                            trackTypes   =
                                resources.getStringArray(trackTypesResId);
                            expander.description = sourcePlaylist.description;
                            expander.author      = sourcePlaylist.author;
                            expander.category    = sourcePlaylist.category;
                            expander.artwork     = sourcePlaylist.artwork;
                            expandedPlaylist =
                                expander.expand(rawFiles,
                                                titles,
                                                descriptions,
                                                trackTypes).build();
                        }
                    }
                }
                // A cancel during expand discards any playlist that was built and reports
                // CANCELLED_EXPANDING with the source id.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else
                {
                    if (expandedPlaylist != null)
                    {
                        // If a save follows, the status moves on to SAVING and then SAVED or
                        // ERROR_SAVING, so the persisted status ends up reflecting the save.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist, before currentPlaylist is
                        // replaced.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        Intent broadcast;
                        if (expandedPlaylist != null)
                        {
                            broadcast =
                                new Intent(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                               expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                        if(saveAfterExpanding)
                            savePlaylist(expandedPlaylist, filename);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Status is set to SAVING here and again inside savePlaylist; a null
                // currentPlaylist or an empty filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                String filename  =
                    intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread for each start request, even while onHandleIntent is busy with
        // an earlier intent.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistFileStore.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // Stopping leads to onDestroy, which repeats the cancellation for a loader that
                // isn't saving.
                stopSelf();
            }
        }
        // The intent is still passed on to IntentService, which queues it; onHandleIntent then
        // matches no branch for it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null when the file is missing, unreadable or too old, and sets the matching status.
     * When the store reports cancelled or failed, it also returns null but leaves LOADING.
     */
    private Playlist loadPlaylist(String filename,
                                  long   maxAgeMilliseconds)
    {
        Playlist playlist = null;
        // Stored in the field before reading starts, so onStartCommand and onDestroy can cancel it
        // mid-read.
        loader = new Playlist.PlaylistFileStore();
        PlaylistStatus errorStatus = null;
        if (loader != null)
        {
            try {
                // The time is taken before the read, so the time spent reading doesn't count
                // toward the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;
                    // Example: with the one-day default and a timestamp two hours old, age is
                    // 7,200,000 and the playlist is FRESH; a timestamp in the future gives a
                    // negative age and STALE, unless the max age is 0 or less.
                    if (maxAgeMilliseconds <= 0 ||
                        (age >= 0 && age <= maxAgeMilliseconds)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist before onHandleIntent stores it in
                        // currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        errorStatus = PlaylistStatus.STALE;
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // Caught before IOException because FileNotFoundException is a subclass of it.
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException exception) {
                exception.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            if (errorStatus != null)
                setStatus(errorStatus);
        }
        return playlist;
    }

    /**
     * Reads the persisted status rather than the field, so it works without a running instance;
     * Enum.valueOf throws IllegalArgumentException for a stored name that matches no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus  status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings =
            context.getSharedPreferences(SETTINGS_FILE_NAME,
                                         Context.MODE_PRIVATE);
        // Without a stored key the result is UNKNOWN.
        if (settings != null && settings.contains(SETTINGS_STATUS))
          status =
              PlaylistStatus.valueOf(
                  settings.getString(SETTINGS_STATUS,
                                     PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    public static String getActionPrefix()
    { return ACTION_PREFIX; }

    /**
     * Lets callers give EXPAND and SAVE a source playlist without running LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist)
    { currentPlaylist = playlist; }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // Starts true, so invalid input and an IOException both end in ERROR_SAVING and an error
        // broadcast.
        boolean hasErrors = true;
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Assigned to the shared field, so onDestroy sees it, but onDestroy leaves it alone
            // while the status is SAVING.
            loader = new Playlist.PlaylistFileStore(playlist);
            if (loader == null)
                return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                hasErrors = false;
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
        if (hasErrors) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every transition is written to preferences at once, so getStatus sees it from any component.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus(SETTINGS_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcast);
    }

    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences settings =
            getSharedPreferences(SETTINGS_FILE_NAME,
                                 Context.MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor settingsEditor = settings.edit();
            if (settingsEditor != null)
            {
                settingsEditor.putString(key, status.name());
                // commit writes synchronously, which this class only does from the worker thread.
                settingsEditor.commit();
            }
        }
    }

    /**
     * Reads the status field, so callers must call setStatus before broadcasting the error.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist()
    { return currentPlaylist; }

    /**
     * Like the two helpers below, it relies on the persisted status, which stays at its last value
     * if the process dies mid-step.
     */
    static boolean isExpanding(ContextWrapper context)
    { return getStatus(context) == PlaylistStatus.EXPANDING; }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
