/*
 * Runs playlist jobs for the app on the IntentService worker thread: it loads a saved playlist
 * from a file, expands the loaded playlist from string-array resources, and saves a playlist to a
 * file. Each step records a PlaylistStatus in this object and in private SharedPreferences, so
 * other components can query progress through the static helpers without holding the service.
 * Results go out as local broadcasts. The current playlist sits in the static loadedPlaylist
 * field: load and expand set it just before broadcasting, while save and expand read it. A cancel
 * intent is handled in onStartCommand on the main thread, so it can cancel the current loader or
 * expander while onHandleIntent is still busy.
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

import com.pellezo.djtrukoleng2020offline.Playlist.PlaylistExpander;
import com.pellezo.djtrukoleng2020offline.Playlist.PlaylistFileStore;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService {

    /**
     * Action and broadcast names are built from ACTION_PREFIX and extra keys from EXTRA_PREFIX in
     * the static block below. Senders and receivers must use these exact strings.
     */
    public static final String ACTION_PREFIX;

    public static final String ACTION_EXPAND;
    public static final String ACTION_SAVE;
    public static final String ACTION_LOAD;
    public static final String ACTION_CANCEL;
    public static final String EXTRA_PREFIX;
    public static final String EXTRA_FILENAME;
    public static final String EXTRA_STATUS;
    public static final String EXTRA_MAX_AGE_IN_MILLISECS;
    public static final String EXTRA_FILES_RES_ID;
    public static final String EXTRA_TITLES_RES_ID;
    public static final String EXTRA_DESCRIPTIONS_RES_ID;
    public static final String EXTRA_TRACK_TYPES_RES_ID;
    public static final String EXTRA_SAVE_AFTER_EXPANDING;
    public static final String EXTRA_PLAYLIST_ID;
    public static final String BROADCAST_PREFIX;
    public static final String BROADCAST_PLAYLIST_LOADED;
    public static final String BROADCAST_PLAYLIST_NOT_LOADED;
    public static final String BROADCAST_PLAYLIST_SAVED;
    public static final String BROADCAST_ERROR;
    /**
     * Names the SharedPreferences file that holds the single "STATUS" key, which setStatus writes
     * and readStatus reads.
     */
    private static final String STATUS_PREFS;

    static {
        ACTION_PREFIX = "com.pellezo.djtrukoleng2020offline.Audioplayer_1602516498_ad134623e2" +
                ".PlaylistManager.";
        ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
        ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
        ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
        ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
        EXTRA_PREFIX = "com.pellezo.djtrukoleng2020offline.PlaylistManager.";
        EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
        EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
        EXTRA_MAX_AGE_IN_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
        EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
        EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
        EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
        EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
        EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
        EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
        BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
        BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
        BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
        BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
        BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
        STATUS_PREFS = "com.pellezo.djtrukoleng2020offline.Audioplayer_1602516498_ad134623e2" +
                ".PlaylistManager";
    }

    /**
     * In-memory copy of the last status. broadcastError and broadcastPlaylistNotLoaded copy its
     * name into EXTRA_STATUS, so setStatus must run before them.
     */
    private volatile PlaylistStatus status;

    /**
     * One store object serves both loading and saving and is replaced by each loadPlaylist or
     * savePlaylist call. onDestroy checks status to tell which job it belongs to.
     */
    private volatile PlaylistFileStore loader;
    private volatile PlaylistExpander expander;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread. volatile makes
     * the write visible there.
     */
    private volatile boolean cancelled;

    /**
     * Static, so the playlist is shared by every instance and outlives this service. Other classes
     * reach it through getLoadedPlaylist and setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;

    private LocalBroadcastManager broadcastManager;

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, so during an expansion both
     * methods return true.
     */
    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Falls back to UNKNOWN when the key is absent. The stored text is turned back into the enum
     * constant with the same name.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(PlaylistManager.STATUS_PREFS,
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Updates the field and the stored copy together, so a later broadcast and a later readStatus
     * report the same value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PlaylistManager.STATUS_PREFS,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String statusName = status.name();
                editor.putString(key, statusName);
                // commit writes synchronously, so the new status can be read as soon as setStatus
                // returns.
                editor.commit();
            }
        }
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so the saved playlist is used
     * whatever its timestamp. An ACTION_LOAD intent that lacks this extra gets one day instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_IN_MILLISECS, 0L);
        return intent;
    }

    public PlaylistManager() {
        // Name given to the IntentService worker thread.
        super("Audioplayer_1602516498_ad134623e2_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, because every broadcast helper uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, loader holds the save job, so it is not marked cancelled. An expander that
        // is pending or running is always cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistFileStore.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFileStore.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is absent, the default is one day.
                long maxAgeInMillisecs = intent
                        .getLongExtra(EXTRA_MAX_AGE_IN_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);
                    // Cancellation is checked only after loadPlaylist returns. A cancel from
                    // onStartCommand, the loader or the expander all lead to CANCELLED_LOADING.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(filename, playlist);
                            return;
                        }
                        // Here status holds whatever loadPlaylist left. For example, a file older
                        // than the max age gives STALE and a missing file gives NOT_FOUND, and
                        // either is sent as EXTRA_STATUS.
                        broadcastPlaylistNotLoaded(filename);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the playlist that the last load or expand published. With
                // none, it ends in ERROR_EXPANDING and neither a filename nor an id is sent.
                Playlist incompletePlaylist = PlaylistManager.loadedPlaylist;
                if (incompletePlaylist != null) {
                    String playlistId = incompletePlaylist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descripResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveAfterFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a filename other than "". A null filename
                    // passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding =
                            !"".equals(saveAfterFileName)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist newPlaylist = null;
                    // A cancel that arrived before expansion starts ends the job before any
                    // expander is made.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, incompletePlaylist.id);
                        return;
                    } else if (incompletePlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Storing the expander in the field lets onStartCommand and onDestroy
                            // cancel it while expand runs.
                            expander = new PlaylistExpander(incompletePlaylist.id, incompletePlaylist.name);
                            if (expander != null) {
                                String[] filePrefixes = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descripResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // The expander takes over the incomplete playlist's description,
                                // author, category and artwork before it expands them.
                                expander.description = incompletePlaylist.description;
                                expander.author = incompletePlaylist.author;
                                expander.category = incompletePlaylist.category;
                                expander.artwork = incompletePlaylist.artwork;
                                newPlaylist = expander.expand(filePrefixes, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during expansion is reported as CANCELLED_EXPANDING even if a
                    // playlist was built, and that playlist is not published.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (newPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist, and this happens
                            // before broadcastPlaylistExpanded replaces loadedPlaylist with
                            // newPlaylist.
                            AudioService
                                    .onPlaylistExpanded(newPlaylist);
                            broadcastPlaylistExpanded(newPlaylist);
                            // Saving runs after the expanded broadcast, on the same thread.
                            // savePlaylist then replaces the EXPANDED status with SAVING and then
                            // SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(newPlaylist, saveAfterFileName);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is currently published. If there is none, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(PlaylistManager.loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the load finished without being cancelled or failing, and the
     * data passed the age check. Otherwise it returns null and leaves a status behind: STALE,
     * NOT_FOUND or ERROR_LOADING, or still LOADING when the loader was cancelled or failed without
     * throwing.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
        Playlist playlist = null;
        loader = new PlaylistFileStore();
        if (loader == null) {
            return playlist;
        }
        try {
            // Age is measured from the time loading starts. For example, with a max age of
            // 86400000 and a loadingSince − timestamp of 90000000, the playlist is stale. A negative
            // age, meaning timestamp is in the future, is also treated as stale.
            long loadingSince = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled() && !loader.isFailed()) {
                long age = (loadingSince - loader.timestamp);
                // A saved playlist older than the allowed age is not used
                if (maxAgeInMillisecs > 0
                        && (age < 0 || age > maxAgeInMillisecs)) {
                    // The stale playlist is not read, so the caller broadcasts PLAYLIST_NOT_LOADED
                    // with STALE.
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist before onHandleIntent publishes it through
                    // broadcastPlaylistLoaded.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so this catch must come first.
            // Otherwise a missing file would be reported as ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Checks its inputs first, then wraps the playlist in a new store. Because status is set to
     * SAVING, onDestroy leaves this store running.
     */
    private void savePlaylist(Playlist updatedPlaylist, String dstFilename) {
        if (updatedPlaylist == null
                || dstFilename == null
                || "".equals(dstFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(dstFilename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        loader = new PlaylistFileStore(updatedPlaylist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(this, dstFilename);
            // SAVED is set only after save returns without throwing. An IOException is reported as
            // ERROR_SAVING with the target filename.
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(dstFilename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(dstFilename, null);
        }
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The static field is set before sending, so a receiver that calls getLoadedPlaylist
            // sees this playlist.
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            // This action has no public constant, so receivers must build BROADCAST_PREFIX +
            // "PLAYLIST_EXPANDED" themselves.
            intent.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // This publishes the expanded playlist in place of the incomplete one, after
            // AudioService has already been told about it.
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Always carries the current status. Filename and playlist id are added only when they are not
     * null, so receivers must allow for either to be missing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
