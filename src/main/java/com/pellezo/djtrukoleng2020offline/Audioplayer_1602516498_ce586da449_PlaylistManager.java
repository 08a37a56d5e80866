/*
 * Runs playlist work on the IntentService worker thread, one request at a time: LOAD reads a
 * playlist file and checks its age, EXPAND rebuilds the current playlist from four string-array
 * resources, and SAVE writes the current playlist to a file. Each step writes a PlaylistStatus
 * both to a field and to private shared preferences, so the static helpers can read progress from
 * any Context without holding the service. Results go out as local broadcasts. A successful load
 * or expand also replaces the static currentPlaylist, which EXPAND and SAVE read. CANCEL is acted
 * on in onStartCommand on the main thread, where it flags the running loader or expander instead
 * of waiting in the queue.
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

// Loads, expands and saves playlists and reports the results with local broadcasts
public class Audioplayer_1602516498_ce586da449_PlaylistManager extends IntentService {

	// Actions this service can receive
    public static final String action_LOAD = "com.pellezo.djtrukoleng2020offline.Audioplayer_1602516498_ce586da449.PlaylistManager.action.LOAD";
    /**
     * Acted on in onStartCommand rather than onHandleIntent, so it takes effect while another
     * request is still running.
     */
    public static final String action_CANCEL = "com.pellezo.djtrukoleng2020offline.Audioplayer_1602516498_ce586da449.PlaylistManager.action.CANCEL";
    
    /**
     * Needs the four resource-id extras and works on currentPlaylist, so a LOAD or
     * setCurrentPlaylist must come first.
     */
    public static final String action_EXPAND = "com.pellezo.djtrukoleng2020offline.Audioplayer_1602516498_ce586da449.PlaylistManager.action.EXPAND";
    
    public static final String action_SAVE = "com.pellezo.djtrukoleng2020offline.Audioplayer_1602516498_ce586da449.PlaylistManager.action.SAVE";

    // Actions this service can broadcast
    public static final String broadcast_PLAYLIST_LOADED = "com.pellezo.djtrukoleng2020offline.Audioplayer_1602516498_ce586da449.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent with the status that explains why nothing loaded, for example STALE or NOT_FOUND.
     */
    public static final String broadcast_PLAYLIST_NOT_LOADED = "com.pellezo.djtrukoleng2020offline.Audioplayer_1602516498_ce586da449.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String broadcast_PLAYLIST_EXPANDED = "com.pellezo.djtrukoleng2020offline.Audioplayer_1602516498_ce586da449.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Carries the status name in extra_STATUS and, when known, the filename or the playlist id.
     */
    public static final String broadcast_ERROR = "com.pellezo.djtrukoleng2020offline.Audioplayer_1602516498_ce586da449.PlaylistManager.broadcast.ERROR";
    public static final String broadcast_PLAYLIST_SAVED = "com.pellezo.djtrukoleng2020offline.Audioplayer_1602516498_ce586da449.PlaylistManager.broadcast.PLAYLIST_SAVED";

    // Extra data included in actions
    public static final String extra_FILENAME = "com.pellezo.djtrukoleng2020offline.PlaylistManager.extra.FILENAME";
    /**
     * Zero or negative means no age limit. When the extra is absent, the one-day default applies.
     */
    public static final String extra_MAX_AGE_MILLISECS = "com.pellezo.djtrukoleng2020offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String extra_STATUS = "com.pellezo.djtrukoleng2020offline.PlaylistManager.extra.STATUS";
    public static final String extra_PLAYLIST_ID = "com.pellezo.djtrukoleng2020offline.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Ignored when extra_FILENAME is the empty string.
     */
    public static final String extra_SAVE_AFTER_EXPANDING = "com.pellezo.djtrukoleng2020offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * These four resource-id extras default to 0 when absent, so EXPAND callers must supply each
     * of them.
     */
    public static final String extra_FILES_RES_ID = "com.pellezo.djtrukoleng2020offline.PlaylistManager.extra.FILES_RES_ID";
    public static final String extra_TITLES_RES_ID = "com.pellezo.djtrukoleng2020offline.PlaylistManager.extra.TITLES_RES_ID";
    public static final String extra_DESCRIPTIONS_RES_ID = "com.pellezo.djtrukoleng2020offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String extra_TRACK_TYPES_RES_ID = "com.pellezo.djtrukoleng2020offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // Name of the preferences holding the status
    private static final String PREFERENCES_NAME = "com.pellezo.djtrukoleng2020offline.Audioplayer_1602516498_ce586da449.PlaylistManager";
    
    /**
     * These are volatile because the worker thread assigns them while onStartCommand and onDestroy
     * read them on the main thread.
     */
    private volatile Playlist.PlaylistFileStore playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives a single service instance and is reachable through the static
     * accessors. LOAD and EXPAND replace it only on success.
     */
    private static Playlist currentPlaylist;

    /**
     * Mirrors the value stored under STATUS in preferences. setStatus keeps the two in step.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent. It is checked after loading and before expanding.
     */
    private volatile boolean cancelled;
	/**
	 * 86400000 ms is 24 × 60 × 60 × 1000, one day. It is used when a LOAD intent has no age extra.
	 */
	private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 86400000L;
    
	public Audioplayer_1602516498_ce586da449_PlaylistManager() {
        super("Audioplayer_1602516498_ce586da449_PlaylistManager");
    }

    /**
     * The extras use a shorter prefix without the Audioplayer segment, so this prefix matches only
     * the action and broadcast names.
     */
    public static String getPrefix() { return "com.pellezo.djtrukoleng2020offline.Audioplayer_1602516498_ce586da449.PlaylistManager."; }

	/**
	 * Builds an explicit LOAD intent for this service. The 0 age limit makes any cached file
	 * acceptable, however old.
	 */
	static Intent createLoadIntent(Context c, String filename) {
		Intent i = new Intent(Audioplayer_1602516498_ce586da449_PlaylistManager.action_LOAD, null, c
				, Audioplayer_1602516498_ce586da449_PlaylistManager.class);
		i.putExtra(Audioplayer_1602516498_ce586da449_PlaylistManager.extra_FILENAME, filename);
		i.putExtra(Audioplayer_1602516498_ce586da449_PlaylistManager.extra_MAX_AGE_MILLISECS, 0L); // no age limit
		return i;
	}
	
	
    /**
     * Reads the file through a new PlaylistFileStore held in playlistFile, so the cancel paths can
     * reach it during the read. It returns the playlist only when the read finished and the age
     * check passed. A stale, missing or unreadable file returns null with STALE, NOT_FOUND or
     * ERROR_LOADING stored. A cancelled or failed read returns null and leaves the status as the
     * caller set it.
     */
    private Playlist loadPlaylist(String filename, long playlistMaxAgeMilliseconds) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistFileStore();

		try {

			// If the loader was created, ...
			if (playlistFile != null) {

				// read the local playlist file
				long startingTime = System.currentTimeMillis();
				playlistFile.load(this, filename);

				// If it hasn't been cancelled or failed, ...
				if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {

					// Age is counted from before the read, so read time doesn't add to it.
					// Example: start 100000 and timestamp 40000 give 60000 ms. A negative age
					// counts as too old unless there is no limit.
					long ageMilliseconds = startingTime - playlistFile.timestamp;  

					// If the cached playlist isn't too old (or there's no age limit), ...
					if (playlistMaxAgeMilliseconds <= 0 
							|| (ageMilliseconds >= 0
									&& ageMilliseconds <= playlistMaxAgeMilliseconds)) {

						// read the cached playlist
						playlist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService is told about the playlist before the caller broadcasts
						// PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException is caught before IOException, its superclass, so a missing
			// file gets its own status.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}
	
	/**
	 * Reads the persisted status, so it works from any ContextWrapper in the app and not just from
	 * the service. It returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = c.getSharedPreferences(PREFERENCES_NAME
				, Context.MODE_PRIVATE );
		if (preferences != null) {
			if (preferences.contains("STATUS")) { 
				String statusName = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

	/**
	 * Requires a non-null playlist and a non-empty filename. If either is missing, or if the write
	 * throws, it stores ERROR_SAVING and broadcasts an error carrying the filename. On success the
	 * status becomes SAVED and PLAYLIST_SAVED is broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Kept in playlistFile, and onDestroy leaves it alone while the status is SAVING.
			playlistFile = new Playlist.PlaylistFileStore(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void broadcastPlaylistSaved(String filename) {
    	Intent i = new Intent();
        i.setAction(broadcast_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(Audioplayer_1602516498_ce586da449_PlaylistManager.extra_FILENAME, filename);
 
        broadcastManager.sendBroadcast(i);
	}

	/**
	 * Updates the field first and then persists it. Because commit writes synchronously, a static
	 * getStatus call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}
	
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME
				, Context.MODE_PRIVATE );
		if (preferences != null) {
			SharedPreferences.Editor prefsEditor = preferences.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, status.name());
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * The status is taken from the field, so callers set it first to tell receivers why the
	 * request failed.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
        i.setAction(broadcast_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(Audioplayer_1602516498_ce586da449_PlaylistManager.extra_STATUS, status.name());
        if (filename != null) i.putExtra(Audioplayer_1602516498_ce586da449_PlaylistManager.extra_FILENAME, filename);
        if (playlistId != null) i.putExtra(Audioplayer_1602516498_ce586da449_PlaylistManager.extra_PLAYLIST_ID, playlistId);
 
        broadcastManager.sendBroadcast(i);
	}
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	static boolean isExpanding(ContextWrapper contextWrapper) { 
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * These predicates read the persisted status, so they reflect the last setStatus call made by
	 * any instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) { 
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) { 
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because every broadcast helper used by onHandleIntent relies on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A save in progress is not cancelled. A running or pending load is cancelled by setting
		// its state directly. The expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null) {
				if (playlistFile.isRunning() || playlistFile.isPending()) {
					// cancel loading the file.
					playlistFile.state =  Playlist.PlaylistFileStore.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) { 
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
        // Called on the worker thread, one intent at a time in arrival order.
        if (intent != null) {
        	
            final String action = intent.getAction();
            if (action_LOAD.equals(action)) {
            	// LOADING is stored before the filename is validated, so an empty filename moves
            	// it straight to ERROR_LOADING.
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(extra_FILENAME);
            	// Example: an intent from createLoadIntent carries 0, so the age check is skipped.
            	// An intent without the extra gets the 86400000 ms limit.
            	long playlistMaxAgeMilliseconds = intent.getLongExtra(extra_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
            	
                if (filename == null || "".equals(filename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                } else {
            	
            		Playlist playlist = loadPlaylist(filename, playlistMaxAgeMilliseconds);

            		// If cancelled OR playlistFile or expander has been cancelled, ...
            		if (cancelled 
            				|| (playlistFile != null && playlistFile.isCancelled())
            				|| (expander != null && expander.isCancelled())) {            				
            			// Cancellation wins over the result: even a playlist that loaded is
            			// dropped once any cancel flag is set.
            			setStatus(PlaylistStatus.CANCELLED_LOADING);
            			broadcastError(filename, null);
            		} else {
                		// The status sent here explains the miss: STALE, NOT_FOUND, ERROR_LOADING,
                		// or still LOADING when the loader failed without throwing.
                		if (playlist == null) {
                			Intent i = new Intent();
                            i.setAction(broadcast_PLAYLIST_NOT_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra(Audioplayer_1602516498_ce586da449_PlaylistManager.extra_STATUS, status.name());
                            i.putExtra(Audioplayer_1602516498_ce586da449_PlaylistManager.extra_FILENAME, filename);
                     
                            broadcastManager.sendBroadcast(i);
                		} else {
                			// broadcast current playlist
                    		if (playlist != null) {
                    			Intent i = new Intent();
                                i.setAction(broadcast_PLAYLIST_LOADED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                    			// currentPlaylist is set before sending, so receivers that call
                    			// getCurrentPlaylist see the new playlist.
                    			currentPlaylist = playlist;
                                i.putExtra(extra_FILENAME, filename);
                                i.putExtra(extra_PLAYLIST_ID, playlist.id);
                         
                                broadcastManager.sendBroadcast(i);
                    		}	
                		}
                	}
                }
            } else if (action_EXPAND.equals(action)) {
            	// Expands the static currentPlaylist. Without one, it stores ERROR_EXPANDING and
            	// broadcasts an error with neither filename nor id.
            	Playlist playlist = null;
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	// Get the currentPlaylist
                Playlist sourcePlaylist = currentPlaylist;
                
                // If there IS a currentPlaylist, ...
                if (sourcePlaylist != null) {

	            	// Get the playlistId, the sourcePlaylist identifier needed if there's an error
	            	String playlistId = sourcePlaylist.id;
                
	            	// Extract parameters from the intent 
	            	int filesResId = intent.getIntExtra(extra_FILES_RES_ID, 0);
	            	int titlesResId = intent.getIntExtra(extra_TITLES_RES_ID, 0);
	            	int descriptionsResId = intent.getIntExtra(extra_DESCRIPTIONS_RES_ID, 0);
	            	int trackTypesResId = intent.getIntExtra(extra_TRACK_TYPES_RES_ID, 0);

	            	final String filename = intent.getStringExtra(extra_FILENAME);
	            	// A null filename passes this test. savePlaylist then rejects it and reports
	            	// ERROR_SAVING.
	            	boolean saveAfterExpanding = !"".equals(filename)
	            						&& intent.getBooleanExtra(extra_SAVE_AFTER_EXPANDING, false);
  
		            	// If it has been cancelled, ...
		            	if (cancelled) {
		            		// broadcast error
		            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        			// Checked before any resources are read, so a cancel that arrived
		        			// earlier skips the expansion entirely.
		        			broadcastError(null, sourcePlaylist.id);
		        			return;
		            	} else if (sourcePlaylist != null) {

		            		// Get resources, if any exist
			            	Resources resources = getResources();
		            		if (resources != null) { 

		            			// Expand the sourcePlaylist from the resource arrays
		            			expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
		            			if (expander != null) {
		            				// The expander takes the source id and name and copies the
		            				// description, author, category and artwork, so only the track
		            				// list comes from the four arrays.
		            				String[] files = resources.getStringArray(filesResId);
			            			String[] titles = resources.getStringArray(titlesResId);
			            			String[] descriptions = resources.getStringArray(descriptionsResId);
			            			String[] trackTypes = resources.getStringArray(trackTypesResId);
		           
			            			// Get data from sourcePlaylist to expander
			            			expander.description = sourcePlaylist.description;
			            			expander.author = sourcePlaylist.author;
			            			expander.category = sourcePlaylist.category;
			            			expander.artwork = sourcePlaylist.artwork;
			            			
			            			playlist = expander.expand(
			        	            		  files
			        	            		, titles
			        	            		, descriptions
			        	            		, trackTypes
			        	            		)
			        	            		.build();
		            			}
		                    }		            		
		            	}
		            	
		                // If the expander has been cancelled, ...
		            	if (expander != null && (expander.isCancelled())) {
		            		// broadcast error and exit
		            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        			// A cancel during expand lands here even when a playlist was built,
		        			// and that playlist is discarded.
		        			broadcastError(null, playlistId);
		            	} else if (playlist == null) {
		            		// Expanding failed; broadcast error and exit
		            		setStatus(PlaylistStatus.ERROR_EXPANDING);
		        			// Also reached when getResources returned null, which leaves playlist
		        			// null.
		        			broadcastError(null, playlistId);
		            	} else {
		            		// Order: status, AudioService gets the expanded playlist, it is
		            		// broadcast, then the optional save moves the status on to
		            		// SAVED or ERROR_SAVING.
		            		setStatus(PlaylistStatus.EXPANDED);
		            		
		            		// Let the AudioService know about the expanded playlist
		            		AudioService.onPlaylistExpanded(playlist);
			           		 
			            	// broadcast the expanded playlist
			        		if (playlist != null) {
			                	Intent i = new Intent();
			                    i.setAction(broadcast_PLAYLIST_EXPANDED);
			                    i.addCategory(Intent.CATEGORY_DEFAULT);
			        			// Replaced before the broadcast, as in LOAD.
			        			currentPlaylist = playlist;
			                    i.putExtra(extra_PLAYLIST_ID, playlist.id);
			                    broadcastManager.sendBroadcast(i);
			        		}	
			        		
			        		// Automatically save/replace the playlist after it's expanded
			        		if (saveAfterExpanding) {
			        			savePlaylist(playlist, filename);
			        		}
		            	}
                } else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
                }
            } else if (action_SAVE.equals(action)) {
            	// SAVING is stored before savePlaylist runs. With no current playlist or no
            	// filename, it ends as ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	Playlist playlist = currentPlaylist;
            	String filename = intent.getStringExtra(extra_FILENAME);
            	savePlaylist(playlist, filename);
            } else if (action_CANCEL.equals(action)) {
            	// handled in onStartCommand
            }
        }	
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action_CANCEL.equals(action)) {
            	// Runs on the main thread as soon as the intent arrives, instead of waiting behind
            	// the request onHandleIntent is processing.
            	cancelled = true;
            	
            	// The field is copied to a local before the null check, so a reassignment from the
            	// worker thread cannot slip in between the check and the use.
            	Playlist.PlaylistFileStore loader = playlistFile;
            	if (loader != null) {
            		loader.state = Playlist.PlaylistFileStore.LoaderState.CANCELLED;
            	}
            	
            	if (expander != null)
            		expander.cancel();
        		// stopSelf ends the service, and onDestroy then repeats the cancellation checks.
        		stopSelf();
            }
        }
        // The CANCEL intent is still passed on to the queue, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }


}
