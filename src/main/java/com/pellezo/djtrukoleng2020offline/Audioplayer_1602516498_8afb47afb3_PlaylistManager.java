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

/**
 * IntentService that loads, expands and saves the playlist one intent at a time on its worker
 * thread. Each outcome goes out as a local broadcast, and the status is stored in shared
 * preferences so other components can poll it through readStatus.
 */
public class Audioplayer_1602516498_8afb47afb3_PlaylistManager extends IntentService {
	/**
	 * Actions and broadcasts share getPrefix(), so changing the prefix renames all of them
	 * together.
	 */
	private static final String ACTION_LOAD = getPrefix() + "action.LOAD";

	private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";

	private static final String ACTION_SAVE = getPrefix() + "action.SAVE";

	private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

	private static final String EXTRA_FILENAME =
		"com.pellezo.djtrukoleng2020offline.PlaylistManager.extra.FILENAME";

	private static final String EXTRA_MAX_AGE_MILLISECS =
		"com.pellezo.djtrukoleng2020offline.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_FILES_RES_ID =
		"com.pellezo.djtrukoleng2020offline.PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID =
		"com.pellezo.djtrukoleng2020offline.PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.pellezo.djtrukoleng2020offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.pellezo.djtrukoleng2020offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.pellezo.djtrukoleng2020offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_STATUS =
		"com.pellezo.djtrukoleng2020offline.PlaylistManager.extra.STATUS";

	private static final String EXTRA_PLAYLIST_ID =
		"com.pellezo.djtrukoleng2020offline.PlaylistManager.extra.PLAYLIST_ID";

	private static final String BROADCAST_PLAYLIST_LOADED =
		getPrefix() + "broadcast.PLAYLIST_LOADED";

	private static final String BROADCAST_PLAYLIST_EXPANDED =
		getPrefix() + "broadcast.PLAYLIST_EXPANDED";

	private static final String BROADCAST_ERROR =
		getPrefix() + "broadcast.ERROR";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_PLAYLIST_SAVED =
		getPrefix() + "broadcast.PLAYLIST_SAVED";

	/**
	 * Drops the trailing dot from the prefix to name the preferences file. readStatus and
	 * writeStatus must use the same name.
	 */
	private static final String PREFS_NAME = getPrefix().substring(0, getPrefix().length()-1);

	private static final String STATUS_KEY = "STATUS";

	/**
	 * Static so the playlist outlives a single service instance. Broadcasts carry only its id, and
	 * receivers fetch the object through getLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Used by onDestroy() to cleanup
	private volatile Playlist.PlaylistFileStore fileStore;

	// Also used to cleanup
	private volatile Playlist.PlaylistExpander expander;

	/** Local broadcaster */
	private LocalBroadcastManager broadcaster;

	/** Set when a cancel request arrives */
	private volatile boolean cancelRequested;

	// Constructors
	// ============

	/** Calls {@link IntentService#IntentService(java.lang.String)} with a
	 * hardcoded name
	 */
	public Audioplayer_1602516498_8afb47afb3_PlaylistManager() {
	// This name only labels the worker thread.
	super("Audioplayer_1602516498_8afb47afb3_PlaylistManager");
	}

	// Methods
	// =======

	static Intent createLoadIntent(Context ctx, String jsonFilename) {
	// Explicit intent for this service. A null or empty filename makes the load end in
	// ERROR_LOADING.
	Intent intent = new Intent(ACTION_LOAD, null, ctx,
												Audioplayer_1602516498_8afb47afb3_PlaylistManager.class);
	intent.putExtra(EXTRA_FILENAME, jsonFilename);
	// Max age 0: skip the staleness check
	intent.putExtra(EXTRA_MAX_AGE_MILLISECS,
									0L);
	return intent;
	}

	/**
	 * Returns the playlist only when it loaded and is fresh, otherwise null with status STALE,
	 * NOT_FOUND or ERROR_LOADING. If the store reports cancelled or failed without throwing, the
	 * status stays LOADING. Example: max age 86400000 and a file stamped 90000000 ms ago gives
	 * STALE; a negative age is stale too.
	 */
	private Playlist loadPlaylist(String jsonFilename, long maxAgeMillis) {
	fileStore = new Playlist.PlaylistFileStore();

	Playlist playlist = null;

	if (fileStore != null) {
		try {
		// Taken before load() so the time spent loading does not count toward the file's age.
		long now = System.currentTimeMillis();
		fileStore.load(this, jsonFilename);
		if (!fileStore.isCancelled() && !fileStore.isFailed()) {
			// If max age has been specified, check freshness
			long age = now - fileStore.timestamp;
			if (maxAgeMillis <= 0 ||
					(age >= 0 && age <= maxAgeMillis)) {
			playlist = fileStore.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// Pass the playlist to the audio service
			AudioService.onPlaylistLoaded(playlist);
			} else {
			setStatus(PlaylistStatus.STALE);
			}
		}
		} catch (FileNotFoundException e) {
		setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
		e.printStackTrace();
		setStatus(PlaylistStatus.ERROR_LOADING);
		}
	}

	return playlist;
	}

	/**
	 * Returns the last status written by any instance of the service, or UNKNOWN when nothing is
	 * stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctxt) {
	PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Use the provided context to obtain a reference to
	// the SP where the activity/service is running
	SharedPreferences prefs = ctxt.getSharedPreferences(PREFS_NAME,
														Context.MODE_PRIVATE);
	if ((prefs != null) && prefs.contains(STATUS_KEY)) {
		status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY,
										PlaylistStatus.UNKNOWN.name()));
	}

	return status;
	}

	public static String getPrefix() {
	return "com.pellezo.djtrukoleng2020offline.Audioplayer_1602516498_8afb47afb3.PlaylistManager.";
	}

	/**
	 * Sets the playlist that later EXPAND and SAVE intents work on.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
	Audioplayer_1602516498_8afb47afb3_PlaylistManager.loadedPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename ends in ERROR_SAVING plus an error broadcast,
	 * not an exception.
	 */
	private void savePlaylist(Playlist playlist, String jsonFilename) {
	// Defensively check params for validity
	if ((playlist == null) || (jsonFilename == null) ||
	"".equals(jsonFilename)) {
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(jsonFilename, null);
	} else {
		setStatus(PlaylistStatus.SAVING);
		fileStore = new Playlist.PlaylistFileStore(playlist);
		if (fileStore == null) return;
	
		try {
		fileStore.save(this, jsonFilename);
		setStatus(PlaylistStatus.SAVED);
		// Alert listeners
		broadcastSaved(jsonFilename);
		} catch (IOException e) {
		e.printStackTrace();
		setStatus(PlaylistStatus.ERROR_SAVING);
		// Alert listeners
		broadcastError(jsonFilename, null);
		}
	}
	}

	/**
	 * Keeps the field and the stored copy in step. broadcastError reads the field, so set the
	 * status before broadcasting.
	 */
	private void setStatus(PlaylistStatus status) {
	this.status = status;
	writeStatus(STATUS_KEY, status);
	}

	// Broadcast (caller provides filename)
	// ====================================
	private void broadcastSaved(String filename) {
	Intent notification = new Intent();
	notification.setAction(BROADCAST_PLAYLIST_SAVED);
	notification.addCategory(Intent.CATEGORY_DEFAULT);
	notification.putExtra(EXTRA_FILENAME, filename);
	// Broadcast to anyone registered with this receiver
	broadcaster.sendBroadcast(notification);
	}

	// Utility methods
	// ===============

	private void writeStatus(String key, PlaylistStatus status) {
	// Use this service's context to obtain a reference to
	// the SPs where the application is running
	SharedPreferences prefs =
		getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	if (prefs != null) {
		SharedPreferences.Editor prefEditor = prefs.edit();
		if (prefEditor != null) {
		prefEditor.putString(key, status.name());
		// commit() writes synchronously, so a readStatus call right after this sees the new value.
		prefEditor.commit();
		}
	}
	}

	// Broadcasts (i.e. error)
	// =======================
	private void broadcastError(String filename, String playlistId) {
	// The "error" broadcasts could be the result of an unsuccessful
	// load, expand, or save operation, hence the somewhat generic name
	Intent notification = new Intent();
	notification.setAction(BROADCAST_ERROR);
	notification.addCategory(Intent.CATEGORY_DEFAULT);
	// This broadcast will include the status
	notification.putExtra(EXTRA_STATUS, status.name());
	// The filename is included only when one is given
	if (filename != null) {
		notification.putExtra(EXTRA_FILENAME, filename);
	}
	// The playlistId is included only when one is given
	if (playlistId != null) {
		notification.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	}
	// Broadcast to anyone registered with this receiver
	broadcaster.sendBroadcast(notification);
	}

	static Playlist getLoadedPlaylist() {
	return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper ctxt) {
	return (readStatus(ctxt) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctxt) {
	PlaylistStatus status = readStatus(ctxt);
	return (status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctxt) {
	PlaylistStatus status = readStatus(ctxt);
	return (status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
	super.onCreate();
	// Initialize local broadcaster
	broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
	// A store that is saving while status is SAVING is left alone. Other loads and saves are
	// marked cancelled so the worker can see it.
	if ((status != PlaylistStatus.SAVING) &&
		(fileStore != null) && (fileStore.isPending() || fileStore.isRunning())) {
		fileStore.state = Playlist.PlaylistFileStore.LoaderState.CANCELLED;
	}

	if ((expander != null) && (expander.isPending() || expander.isRunning())) {
		expander.cancel();
	}

	super.onDestroy();
	}

	/** {@inheritDoc} */
	@Override
	protected void onHandleIntent(Intent intent) {
	// IntentService delivers intents one at a time, so a queued CANCEL reaches this method only
	// after earlier work is done. Cancellation therefore acts in onStartCommand.
	if (intent != null) {
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
		setStatus(PlaylistStatus.LOADING);

		// Used just locally
		String jsonFilename = intent.getStringExtra(EXTRA_FILENAME);
		// Without the extra, the max age defaults to one day (86,400,000 ms).
		long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
											DateUtils.DAY_IN_MILLIS);

		if ((jsonFilename == null) || "".equals(jsonFilename)) {
			setStatus(PlaylistStatus.ERROR_LOADING);
			// Broadcast alerts activity we had an error
			broadcastError(jsonFilename, null);
		} else {
			Playlist playlist = loadPlaylist(jsonFilename, maxAgeMillis);
			// Checked after loading because a cancel may arrive on the main thread while load()
			// runs.
			if (cancelRequested ||
					(fileStore != null && fileStore.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
			setStatus(PlaylistStatus.CANCELLED_LOADING);
			// Broadcast alerts activity that loading was cancelled
			broadcastError(jsonFilename, null);
			} else if (playlist != null) {
			// Loading was successful
			// Broadcast the playlist to the activity
			if (playlist != null) {
				Intent notification = new Intent();
				notification.setAction(BROADCAST_PLAYLIST_LOADED);
				notification.addCategory(Intent.CATEGORY_DEFAULT);
				// Stored before sending so receivers find it through getLoadedPlaylist.
				Audioplayer_1602516498_8afb47afb3_PlaylistManager.loadedPlaylist = playlist;
				notification.putExtra(EXTRA_FILENAME, jsonFilename);
				notification.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcaster.sendBroadcast(notification);              
			}
			} else {
			// Alert activity that there was no playlist to use
			Intent notification = new Intent();
			notification.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			notification.addCategory(Intent.CATEGORY_DEFAULT);
			// Carries STALE, NOT_FOUND, ERROR_LOADING or LOADING, telling the receiver why nothing
			// was loaded.
			notification.putExtra(EXTRA_STATUS, status.name());
			notification.putExtra(EXTRA_FILENAME, jsonFilename);
			broadcaster.sendBroadcast(notification);
			}
		}
		} else if (ACTION_EXPAND.equals(action)) {
		// Expansion needs an already loaded playlist. Without one it ends in ERROR_EXPANDING with
		// neither filename nor id.
		setStatus(PlaylistStatus.EXPANDING);
		// Grab the already loaded playlist
		Playlist playlist = null;
		Playlist initialPlaylist = loadedPlaylist;
			if (initialPlaylist != null)
			{
			String firstPlaylistId = initialPlaylist.id;
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			// The name of the file used to save the playlist (if requested)
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// If they haven't supplied a filename, we won't save the file even
			// if user asked for that
			boolean saveAfterExpanding =
				((filename != null) && !"".equals(filename) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
			// A cancel that arrived before this point skips the expansion entirely.
			if (cancelRequested) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				// Broadcast alerts activity we had an error expanding
				broadcastError(null, initialPlaylist.id);
				return;
			} else if (initialPlaylist != null) {
				Resources res = getResources();
				if (res != null) {
				// The expander starts from the loaded playlist's id, name and metadata, then
				// appends tracks from four string-array resources.
				expander = new Playlist.PlaylistExpander(initialPlaylist.id,
												initialPlaylist.name);
				if (expander != null) {
					String[] filenames = res.getStringArray(filesResId);
					String[] titles = res.getStringArray(titlesResId);
					String[] descriptions = res.getStringArray(descriptionsResId);
					String[] trackTypes = res.getStringArray(trackTypesResId);
	
					expander.description = initialPlaylist.description;
					expander.author = initialPlaylist.author;
					expander.category = initialPlaylist.category;
					expander.artwork = initialPlaylist.artwork;
					playlist =
						expander.expand(filenames, titles, descriptions, trackTypes)
										.build();
					}
				}
			}
			// Cancellation takes precedence even if a playlist was built.
			if ((expander != null) && expander.isCancelled()) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			// Broadcast alerts activity we had an error expanding
			broadcastError(null, firstPlaylistId);
			} else if (playlist != null) {
			// Expanding was successful
			setStatus(PlaylistStatus.EXPANDED);
			// Update the audio service
			AudioService.onPlaylistExpanded(playlist);
			// Also broadcast to activity
			if (playlist != null) {
				Intent notification = new Intent();
				notification.setAction(BROADCAST_PLAYLIST_EXPANDED);
				notification.addCategory(Intent.CATEGORY_DEFAULT);
				// Pass the reference in a static and use the extra as a "flag"
				Audioplayer_1602516498_8afb47afb3_PlaylistManager.loadedPlaylist = playlist;
				notification.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcaster.sendBroadcast(notification);
			}
			// Save the playlist if requested
			if (saveAfterExpanding) {
				// Runs after the EXPANDED broadcast, so the status then moves on to SAVING and
				// ends as SAVED or ERROR_SAVING.
				savePlaylist(playlist, filename);
			}
			} else {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			// Broadcast alerts activity we had an error expanding
			broadcastError(null, firstPlaylistId);
			}
		} else {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			// Broadcast alerts activity we had an error expanding
			broadcastError(null, null);
		}
		} else if (ACTION_SAVE.equals(action)) {
		// savePlaylist sets the status again. A null loaded playlist ends in ERROR_SAVING.
		setStatus(PlaylistStatus.SAVING);
		savePlaylist(loadedPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
		// Gets handled in onStartCommand()
		}
	}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	// Runs on the main thread as soon as the intent arrives, ahead of queued work, so it can flag
	// the load or expansion in progress.
	if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
		cancelRequested = true;
		if (fileStore != null) {
		fileStore.state = Playlist.PlaylistFileStore.LoaderState.CANCELLED;
		}
		if (expander != null) {
		expander.cancel();
		}
		// Stop the service
		this.stopSelf();
	}

	// The CANCEL intent is still queued, and onHandleIntent ignores it.
	return super.onStartCommand(intent, flags, startId);
	}
}
