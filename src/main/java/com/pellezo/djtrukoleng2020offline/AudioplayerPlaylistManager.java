/*
 * Runs playlist work on the service's single background thread: a LOAD intent reads a playlist
 * file and checks its age, an EXPAND intent rebuilds the current playlist from four resource
 * string arrays and can save it, and a SAVE intent writes the current playlist to a file. Intents
 * are handled one at a time in arrival order. Every status change is kept in the instance field
 * and also committed to private SharedPreferences, so the static status checks work from any
 * context without a running service. Results go out as local broadcasts, and a static field holds
 * the playlist shared with callers. CANCEL is handled in onStartCommand on the main thread, so it
 * can stop a running load or expansion.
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

/**
 * The service background thread which loads/saves/expands the playlist.
 */
public class AudioplayerPlaylistManager extends IntentService {

	private LocalBroadcastManager broadcastManager;

	/**
	 * Static so that it outlives each service instance and can be read through the static
	 * accessors. EXPAND and SAVE read it as their source, and it is replaced by
	 * setCurrentPlaylist, by broadcastLoaded and by broadcastExpanded.
	 */
	private static Playlist currentPlaylist;

	/**
	 * These are volatile because the worker thread replaces them while onStartCommand and
	 * onDestroy read them on the main thread. Each load and each save creates a new store here.
	 */
	private volatile Playlist.PlaylistFileStore loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Mirrors the value saved under "STATUS". Error and not-loaded broadcasts send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only a CANCEL intent sets this, and it stays true for the rest of this instance.
	 */
	private volatile boolean cancelled;

	/**
	 * These checks read the saved status rather than a live instance. EXPANDING counts both as
	 * loading and as saving.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getSavedStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getSavedStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getSavedStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Every action and broadcast name in this class starts with this prefix. The extra keys do
	 * not.
	 */
	public static String getActionPrefix() {
		return "com.pellezo.djtrukoleng2020offline.Audioplayer_1602516496_53981c9a42.PlaylistManager.";
	}

	/**
	 * Returns the current playlist.
	 *
	 * @return the playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Sets the current playlist.
	 *
	 * @param playlist the playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been saved. valueOf only matches names written by
	 * saveStatus while the enum keeps those constants.
	 */
	static PlaylistStatus getSavedStatus(ContextWrapper context) {
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(
				"com.pellezo.djtrukoleng2020offline.Audioplayer_1602516496_53981c9a42.PlaylistManager",
				Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			currentStatus = PlaylistStatus.valueOf(preferences.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return currentStatus;
	}

	/**
	 * A max age of 0 turns off the freshness check in loadPlaylist, so the file is used whatever
	 * its timestamp is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(
				"com.pellezo.djtrukoleng2020offline.Audioplayer_1602516496_53981c9a42.PlaylistManager.action.LOAD",
				null, context,
				AudioplayerPlaylistManager.class);
		loadIntent.putExtra("com.pellezo.djtrukoleng2020offline.PlaylistManager.extra.FILENAME", filename);
		loadIntent.putExtra(
				"com.pellezo.djtrukoleng2020offline.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);
		return loadIntent;
	}

	public AudioplayerPlaylistManager() {
		super("Audioplayer_1602516496_53981c9a42_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is left to finish. Only a load store or an expander is marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistFileStore.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist nextPlaylist = null;

		// A null intent does nothing.
		if (intent != null) {
			String action = intent.getAction();

			// playlist is loaded
			if ("com.pellezo.djtrukoleng2020offline.Audioplayer_1602516496_53981c9a42.PlaylistManager.action.LOAD"
					.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(
						"com.pellezo.djtrukoleng2020offline.PlaylistManager.extra.FILENAME");
				// Without this extra the limit is one day (86400000 ms).
				long freshnessCheck = intent.getLongExtra(
						"com.pellezo.djtrukoleng2020offline.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					nextPlaylist = loadPlaylist(filename, freshnessCheck);
					// Any of these cancellation signals reports CANCELLED_LOADING, even when a
					// playlist was read. This overwrites the status that loadPlaylist set.
					if (cancelled || (loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (nextPlaylist != null) {
							broadcastLoaded(filename, nextPlaylist);
						} else {
							// A null result still broadcasts the status, which tells STALE,
							// NOT_FOUND and ERROR_LOADING apart. A store that failed without an
							// exception leaves LOADING.
							broadcastNotLoaded(filename);
						}
					}
				}

			// playlist is expanded
			} else if ("com.pellezo.djtrukoleng2020offline.Audioplayer_1602516496_53981c9a42.PlaylistManager.action.EXPAND"
					.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The static field is copied to a local, so a playlist set by another thread
				// during expansion does not change this run.
				Playlist currentSavedPlaylist = currentPlaylist;
				if (currentSavedPlaylist != null) {
					// Load the current playlist and expand it
					String playlistId = currentSavedPlaylist.id;
					// All four array ids have to be supplied. The default 0 is not a resource id,
					// and getStringArray throws Resources.NotFoundException for it.
					int filesResId = intent.getIntExtra(
							"com.pellezo.djtrukoleng2020offline.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra(
							"com.pellezo.djtrukoleng2020offline.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra(
							"com.pellezo.djtrukoleng2020offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra(
							"com.pellezo.djtrukoleng2020offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra(
							"com.pellezo.djtrukoleng2020offline.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty-string test, so with the flag set it
					// reaches savePlaylist, which reports ERROR_SAVING.
					boolean isSaveAfterExpanding = !"".equals(filename) &&
							intent.getBooleanExtra(
									"com.pellezo.djtrukoleng2020offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false);
					// This check runs before any work. Returning here skips the result handling
					// below.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentSavedPlaylist.id);
						return;
					} else if (currentSavedPlaylist != null) {
						// Expand the source playlist
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(
									currentSavedPlaylist.id,
									currentSavedPlaylist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The expanded playlist keeps the source's id, name, description,
								// author, category and artwork. Only the tracks come from the
								// resource arrays.
								expander.description = currentSavedPlaylist.description;
								expander.author = currentSavedPlaylist.author;
								expander.category = currentSavedPlaylist.category;
								expander.artwork = currentSavedPlaylist.artwork;
								// The four arrays are passed as parallel track data, and build()
								// produces the new playlist.
								nextPlaylist = expander.expand(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					// Cancellation is checked before the result, so a cancelled expansion is
					// reported as cancelled even if it returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (nextPlaylist != null) {
						// Order: the status becomes EXPANDED, the AudioService is told, and the
						// broadcast stores the result as the current playlist. An optional save
						// then moves the status on to SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(nextPlaylist);
						broadcastExpanded(nextPlaylist);
						if (isSaveAfterExpanding) {
							savePlaylist(nextPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// There is no current playlist to expand, so the error has neither a filename
					// nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

				// playlist is saved
			} else if ("com.pellezo.djtrukoleng2020offline.Audioplayer_1602516496_53981c9a42.PlaylistManager.action.SAVE"
					.equals(action)) {
				// Saves whatever the static field holds, which is set by setCurrentPlaylist or by
				// an earlier load or expansion.
				setStatus(PlaylistStatus.SAVING);
				// Save the current parsed playlist
				nextPlaylist = currentPlaylist;
				String filename = intent.getStringExtra(
						"com.pellezo.djtrukoleng2020offline.PlaylistManager.extra.FILENAME");
				savePlaylist(nextPlaylist, filename);

				// cancelling is handled in onStartCommand
			} else if ("com.pellezo.djtrukoleng2020offline.Audioplayer_1602516496_53981c9a42.PlaylistManager.action.CANCEL"
					.equals(action)) {

			}
		}
	}

	/*
	 * Save the current playlist to a file.
	 */
	private void savePlaylist(Playlist currentPlaylist, String filename) {
		// A missing playlist or an empty or null filename fails at once with ERROR_SAVING.
		if (currentPlaylist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			// SAVING is set again because the EXPAND path arrives here with status EXPANDED. That
			// also stops onDestroy from cancelling this store.
			setStatus(PlaylistStatus.SAVING);
			// The store is kept in the field so that a CANCEL can mark it cancelled.
			loader = new Playlist.PlaylistFileStore(currentPlaylist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/*
	 * Load a playlist from a file.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist nextPlaylist = null;
		loader = new Playlist.PlaylistFileStore();
		if (loader != null) {
			try {
				// The time is taken before reading, so time spent loading does not add to the age.
				// Example: with a one-day limit and a timestamp two days old, the age is
				// 172800000, which is over 86400000, so the result is STALE and null. A timestamp
				// in the future gives a negative age and is also stale.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = now - loader.timestamp;
					// With a maxAge of 0 or less the age is ignored.
					if (maxAge > 0L && (age < 0L || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						nextPlaylist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// The AudioService gets the playlist before broadcastLoaded makes it the
						// current playlist.
						AudioService.onPlaylistLoaded(nextPlaylist);
					}
				}
			} catch (FileNotFoundException e) {
				// This must be caught before IOException because it is a subclass. A missing file
				// is reported as NOT_FOUND, without a stack trace.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return nextPlaylist;
	}

	/**
	 * The field and the saved value always change together. The static checks see only the saved
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(
				"com.pellezo.djtrukoleng2020offline.Audioplayer_1602516496_53981c9a42.PlaylistManager",
				Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the new status is saved before setStatus
				// returns.
				editor.commit();
			}
		}
	}

	// notify when playlist load completed
	private void broadcastLoaded(String filename, Playlist playlist) {
		String id = playlist.id;
		Intent broadcastLoadedIntent = new Intent();
		broadcastLoadedIntent.setAction(
				"com.pellezo.djtrukoleng2020offline.Audioplayer_1602516496_53981c9a42.PlaylistManager.broadcast.PLAYLIST_LOADED");
		broadcastLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// sanity check
		if (playlist != null) {
			// The static field is set before sending, so receivers can read the new playlist
			// through getCurrentPlaylist.
			currentPlaylist = playlist;
			// set playlist file name and id
			broadcastLoadedIntent.putExtra(
					"com.pellezo.djtrukoleng2020offline.PlaylistManager.extra.FILENAME", filename);
			broadcastLoadedIntent.putExtra(
					"com.pellezo.djtrukoleng2020offline.PlaylistManager.extra.PLAYLIST_ID", id);
			broadcastManager.sendBroadcast(broadcastLoadedIntent);
		}
	}

	// notify when playlist could not be loaded
	private void broadcastNotLoaded(String filename) {
		Intent broadcastIntent = new Intent();
		// report an error
		broadcastIntent.setAction(
				"com.pellezo.djtrukoleng2020offline.Audioplayer_1602516496_53981c9a42.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers get the reason through the status name, such as STALE or NOT_FOUND.
		broadcastIntent.putExtra(
				"com.pellezo.djtrukoleng2020offline.PlaylistManager.extra.STATUS", status.name());
		broadcastIntent.putExtra(
				"com.pellezo.djtrukoleng2020offline.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	// notify when playlist expand completed
	private void broadcastExpanded(Playlist playlist) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(
				"com.pellezo.djtrukoleng2020offline.Audioplayer_1602516496_53981c9a42.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (playlist != null) {
			// Makes the expanded playlist the current one before receivers are told.
			currentPlaylist = playlist;
			broadcastIntent.putExtra(
					"com.pellezo.djtrukoleng2020offline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	// notify when playlist save completed
	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(
				"com.pellezo.djtrukoleng2020offline.Audioplayer_1602516496_53981c9a42.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(
				"com.pellezo.djtrukoleng2020offline.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	// notify when a playlist action failed or was cancelled
	private void broadcastError(String filename, String playlistId) {
		// report an error
		Intent broadcastIntent = new Intent();
		// The status name is always added. The filename and the playlist id are added only when
		// they are non-null.
		broadcastIntent.setAction(
				"com.pellezo.djtrukoleng2020offline.Audioplayer_1602516496_53981c9a42.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(
				"com.pellezo.djtrukoleng2020offline.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra(
					"com.pellezo.djtrukoleng2020offline.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(
					"com.pellezo.djtrukoleng2020offline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public int onStartCommand(Intent intent, final int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// cancel load action
			if ("com.pellezo.djtrukoleng2020offline.Audioplayer_1602516496_53981c9a42.PlaylistManager.action.CANCEL"
					.equals(action)) {
				// onStartCommand runs before the intent is queued, so this reaches a load or
				// expansion that is already running. super still queues the CANCEL, which then
				// hits the empty branch in onHandleIntent. stopSelf leads to onDestroy.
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
}
