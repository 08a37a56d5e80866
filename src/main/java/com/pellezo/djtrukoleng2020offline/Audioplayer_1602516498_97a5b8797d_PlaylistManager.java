/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast carrying the filename, playlist id or status.
 * Callers start it with ACTION_* intents (buildLoadIntent builds the load one), and onHandleIntent
 * dispatches them. Loading and saving go through a Playlist.PlaylistFileStore, while expansion
 * builds a new Playlist from string-array resources through a Playlist.PlaylistExpander. The
 * loaded or expanded playlist is kept in the static currentPlaylist, which EXPAND and SAVE then
 * work on, so one of those must have set it first. Every step is recorded through setStatus in
 * SharedPreferences, which readStatus and the static is* helpers read from other components, and a
 * CANCEL intent is acted on in onStartCommand on the main thread.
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
* An {@link IntentService} that loads, expands and saves playlists on a separate
* handler thread and reports the results through local broadcasts.
*/
public class Audioplayer_1602516498_97a5b8797d_PlaylistManager extends IntentService {
	/**
	 * All action and broadcast names share this prefix, which getActionPrefix returns to callers.
	 */
	private static final String ACTION_BASE = "com.pellezo.djtrukoleng2020offline.Audioplayer_1602516498_97a5b8797d.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
	
	private static final String BROADCAST_ACTION_BASE = ACTION_BASE + "broadcast.";
	private static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_BASE + "PLAYLIST_SAVED";
	private static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_BASE + "PLAYLIST_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_BASE + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_BASE + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_BASE + "ERROR";
	
	private static final String EXTRA_BASE = "com.pellezo.djtrukoleng2020offline.PlaylistManager.";
	private static final String EXTRA_FILENAME = EXTRA_BASE + "extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "extra.MAX_AGE_MILLISECS";
	/**
	 * Carries the PlaylistStatus name at the time of a NOT_LOADED or ERROR broadcast.
	 */
	private static final String EXTRA_STATUS = EXTRA_BASE + "extra.STATUS";
	
	private static final String PREFS_NAME = "com.pellezo.djtrukoleng2020offline.Audioplayer_1602516498_97a5b8797d.PlaylistManager";
	/**
	 * Key under which setStatus stores the PlaylistStatus name in the PREFS_NAME preferences file.
	 */
	private static final String PREF_STATE = "STATUS";
	
	/**
	 * Static, so it outlives a single service instance: a LOAD or successful EXPAND sets it, and a
	 * later EXPAND or SAVE reads it; null means nothing has been loaded.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * A max age of 0 disables the age check in loadPlaylist, so this intent accepts a stored
	 * playlist however old; an intent without the extra gets a one-day limit instead.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
        Intent load = new Intent(ACTION_LOAD, null, context, Audioplayer_1602516498_97a5b8797d_PlaylistManager.class);
        load.putExtra(EXTRA_FILENAME, filename);
        load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return load;
    }

    // to obtain file loader status
    private volatile Playlist.PlaylistFileStore fileStore;
    /**
     * Volatile because the worker thread creates these while onStartCommand and onDestroy, on the
     * main thread, read them to cancel.
     */
    private volatile Playlist.PlaylistExpander expander;
    
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL in onStartCommand and never cleared, so once set, every later LOAD or
     * EXPAND handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Returns the stored playlist only if loading finished neither cancelled nor failed and passed
     * the age check; otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or
     * still LOADING when the store reports cancelled or failed.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist ret = null;
        this.fileStore = new Playlist.PlaylistFileStore();
        if (this.fileStore != null) {
	        try {
	        	// Taken before the load, so the age is measured from when loading began.
	        	long now = System.currentTimeMillis();
		        this.fileStore.load(this, filename);
		
		        if (!this.fileStore.isCancelled() && !this.fileStore.isFailed()) {
		        	long age = now - this.fileStore.timestamp;
		        	// Example: maxAge 86400000 (one day) and a file stamped two days earlier gives
		        	// age 172800000 > maxAge, so STALE and null; a timestamp in the future gives a
		        	// negative age, also rejected unless maxAge <= 0.
		        	if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
		        		// if maxAge is > 0 the loaded Playlist must also not be older than maxAge
				        ret = this.fileStore.getPlaylist(this);
				        
				        setStatus(PlaylistStatus.FRESH);
					        
		        		// AudioService is told here, before the LOADED broadcast that
		        		// onHandleIntent sends afterwards.
		        		AudioService.onPlaylistLoaded(ret);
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
        
        return ret;
    }
    
    /**
     * Reads the status persisted by setStatus, so it works from any context without a running
     * service; with no stored value it returns UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((null != prefs) && (prefs.contains(PREF_STATE))) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATE, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return ACTION_BASE;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		
		// A null playlist or a null or empty name yields ERROR_SAVING and an ERROR broadcast;
		// broadcastError omits the filename extra when it is null.
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			// can't save a null or un-named playlist
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			
			this.fileStore = new Playlist.PlaylistFileStore(playlist);
        	if (this.fileStore == null) {
        		return;
        	} else {
        		try {
					// Only a save that returns without IOException reaches SAVED and the SAVED
					// broadcast; an exception falls through to ERROR_SAVING below.
					this.fileStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					broadcastSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
        	}
			
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
		}
	}
    
    /**
     * Keeps the in-memory copy, used by broadcasts and onDestroy, in step with the persisted copy
     * read by readStatus.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	putStatus(PREF_STATE, status);
    }
    
    private void broadcastSaved(String filename) {
    	Intent saved = new Intent();
        saved.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        saved.putExtra(EXTRA_FILENAME, filename);
        
        this.localBroadcastManager.sendBroadcast(saved);
    }
    
    private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString(key, value.name());
				// commit writes synchronously, so a readStatus right after setStatus returns
				// already sees the new value.
				editor.commit();
			}
		}
	}
    
    private void broadcastError(String filename, String playlistId) {
    	Intent error = new Intent();
        error.setAction(BROADCAST_ACTION_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers which step failed, e.g. ERROR_SAVING or
        // CANCELLED_LOADING.
        error.putExtra(EXTRA_STATUS, status.name());
        
        if (null != filename) {
        	error.putExtra(EXTRA_FILENAME, filename);
        }
        
        if (null != playlistId) {
        	error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        
        this.localBroadcastManager.sendBroadcast(error);
    }
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	public Audioplayer_1602516498_97a5b8797d_PlaylistManager() {
        // The name is used for the IntentService worker thread.
        super("Audioplayer_1602516498_97a5b8797d_PlaylistManager");	
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Must be set before any intent is handled, since every broadcast goes through it.
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; a load still pending or running is marked
		// cancelled by setting its state directly.
		if ((this.status != PlaylistStatus.SAVING) && (this.fileStore != null) 
				&& (this.fileStore.isPending() || this.fileStore.isRunning())) {
			// saving is not cancelled here, other operations are stopped.
			this.fileStore.state = Playlist.PlaylistFileStore.LoaderState.CANCELLED;
	    }
	    
	    if ((this.expander != null) && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
	    }
	    
	    super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one intent at a time in arrival order; each branch sets a
	 * starting status first, so readers see LOADING, EXPANDING or SAVING while the work runs.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
			if (intent != null) {
				final String action = intent.getAction();
				if (ACTION_LOAD.equals(action)) {
					setStatus(PlaylistStatus.LOADING);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Without the extra the age limit is one day; buildLoadIntent passes 0 for no
					// limit.
					long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
					if ((filename == null) || ("".equals(filename))) {
						setStatus(PlaylistStatus.ERROR_LOADING);
						broadcastError(filename, null);
					} else {
						Playlist playlist = loadPlaylist(filename, maxAge);
						
						// Cancellation is checked after loading and wins over a loaded playlist;
						// an expander left cancelled by an earlier EXPAND on this instance also
						// counts.
						if (cancelled || ((this.fileStore != null) && (this.fileStore.isCancelled()))
								|| ((this.expander != null) && (this.expander.isCancelled()))) {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
							return;
						} else if (playlist == null) {
							// Not cancelled yet null: the status extra tells why, e.g. STALE,
							// NOT_FOUND or ERROR_LOADING.
							Intent loaded = new Intent();
							loaded.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
							loaded.addCategory(Intent.CATEGORY_DEFAULT);
							loaded.putExtra(EXTRA_STATUS, status.name());
							loaded.putExtra(EXTRA_FILENAME, filename);
					        this.localBroadcastManager.sendBroadcast(loaded);
							return;
						}
						
						if (playlist != null) {
							Intent loaded = new Intent();
							loaded.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
							loaded.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Stored before the broadcast, so receivers calling getCurrentPlaylist
							// get this playlist.
							Audioplayer_1602516498_97a5b8797d_PlaylistManager.setCurrentPlaylist(playlist);
							
							loaded.putExtra(EXTRA_FILENAME, filename);
							loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					        this.localBroadcastManager.sendBroadcast(loaded);
						}
					}
						
				} else if (ACTION_EXPAND.equals(action)) {
					setStatus(PlaylistStatus.EXPANDING);
					
					// Expansion starts from the playlist a previous LOAD or EXPAND stored; with
					// none, it ends with ERROR_EXPANDING and an ERROR broadcast without ids.
					Playlist playlist = Audioplayer_1602516498_97a5b8797d_PlaylistManager.getCurrentPlaylist();
					if (playlist != null) {
						String playlistId = playlist.id;
						
						// The four extras must name string-array resources; a missing one arrives
						// as 0 and is passed on to getStringArray as is.
						int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
						int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
						int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
						int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
						String filename = intent.getStringExtra(EXTRA_FILENAME);
						// Saving follows only when the flag is set and the filename is not empty;
						// a null filename still passes this test and then ends in savePlaylist
						// with ERROR_SAVING.
						boolean saveAfterExpanding = ((!"".equals(filename))
								&& (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
						
						Playlist result = null;
						if (cancelled) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlist.id);
							return;
						} else if (playlist != null) {
							Resources resources = this.getResources();
							if (resources != null) {
								if (playlist != null) {
									this.expander = new Playlist.PlaylistExpander(
											playlist.id, playlist.name);
									if (this.expander != null) {
										String[] files = resources
												.getStringArray(filesResId);
										String[] titles = resources
												.getStringArray(titlesResId);
										String[] descriptions = resources
												.getStringArray(descriptionsResId);

										String[] trackTypes = resources
												.getStringArray(trackTypesResId);

										// Metadata from the current playlist is copied onto the
										// expander before expand and build.
										this.expander.description = playlist.description;
										this.expander.author = playlist.author;
										this.expander.category = playlist.category;
										this.expander.artwork = playlist.artwork;

										result = this.expander.expand(files, titles,
												descriptions, trackTypes).build();
									}
								}
							}
						}
						
						// Checked even when a result was built, so a cancel during expand wins
						// over success.
						if ((this.expander != null) && (this.expander.isCancelled())) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId);
							return;
						}
						
						if (result != null) {
							setStatus(PlaylistStatus.EXPANDED);
				        	
							AudioService.onPlaylistExpanded(result);
				        	
				        	// notify listeners of the expanded Playlist
				        	if (result != null) {
								Intent expanded = new Intent();
								expanded.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
								expanded.addCategory(Intent.CATEGORY_DEFAULT);
								
								// The expanded playlist replaces the current one before the
								// broadcast, so a following SAVE writes the expanded version.
								Audioplayer_1602516498_97a5b8797d_PlaylistManager.setCurrentPlaylist(result);
					        	
						        expanded.putExtra(EXTRA_PLAYLIST_ID, result.id);
						        this.localBroadcastManager.sendBroadcast(expanded);
				        	}
				        	
				        	// Saving happens only after a successful expand and uses the filename
				        	// from the EXPAND intent.
				        	if (saveAfterExpanding) {
				        		savePlaylist(result, filename);
				        	}
				        } else {
				        	setStatus(PlaylistStatus.ERROR_EXPANDING);
				        	broadcastError(null, playlistId);
				        }
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
			        	broadcastError(null, null);
					}
				} else if (ACTION_SAVE.equals(action)) {
					setStatus(PlaylistStatus.SAVING);
					savePlaylist(Audioplayer_1602516498_97a5b8797d_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
				} else if (ACTION_CANCEL.equals(action)) {
					// cancelling is handled in onStartCommand
				} 
			}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a CANCEL
			// reaches the running job instead of waiting behind it; super still queues the CANCEL,
			// and onHandleIntent ignores it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (this.fileStore != null) {
					this.fileStore.state = Playlist.PlaylistFileStore.LoaderState.CANCELLED;
			    }
			    if (this.expander != null) {
					this.expander.cancel();
			    }
				
				// stopSelf requests the service to stop; onDestroy then repeats the cancellation
				// for a store or expander still pending or running.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	} 
}
