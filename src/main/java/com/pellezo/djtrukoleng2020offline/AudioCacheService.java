/*
 * Runs an Android service that owns the current audio cache map, downloads URIs into it, and
 * persists it under a named file by handing the work to separate saver, loader, downloader and
 * updater services. Requests arrive as intent actions in onStartCommand or as direct calls through
 * the bound interface. Results come back as local broadcasts to four receivers, which update the
 * map, the pending-download set and the foreground counter, then re-broadcast AudioCache events to
 * the rest of the app. Intents to the saver and loader carry only a file name, while the maps
 * themselves sit in a static table keyed by that name. Item status changes stamp lastChangeTime,
 * and confirmed saves stamp lastSaveTime; comparing the two decides whether another save is
 * needed.
 */
package com.pellezo.djtrukoleng2020offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Arquiza el audio cache en diferentes archivos y básicamente trabaja con archivos
 * especificados en lugar de un mapa de "caché de audio" en sí.
 *
 * Este servicio puede descargar archivos, pero la mayoría del trabajo se delega a FileDownloader.
 */
public class AudioCacheService extends Service implements AudioCacheListener {

    /**
     * Number of downloads this service has put in the foreground. requestDownload adds one per
     * download, and each tracked download that finishes, is cancelled or fails takes one away. The
     * foreground notification is removed when the count reaches zero.
     */
    private int foregroundCount;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Name of the private SharedPreferences file. markNotFound writes, and loadCacheFile reads,
     * one boolean per cache file name under the key STATE_NOT_FOUND_PREFIX plus that name.
     */
    private static final String STATE_FILENAME = "AudioCacheService";
    private static final String STATE_NOT_FOUND_PREFIX = "notfound_";
    /**
     * Shared by every instance and created lazily in putCacheMap. A ConcurrentHashMap rejects null
     * keys and values, so putCacheMap turns a null map into a remove and never uses a null or
     * empty name as a key.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Name the current map is saved under. An empty name means the map has no name yet, and
     * setCurrentFile then merges it into the first named map.
     */
    private String currentFileName = "";
    /**
     * Name whose save is in flight, used by startSaver to refuse a second save of the same name.
     * onCreate sets it to an empty string, and every saver result for that name clears it again.
     */
    private String savingFileName;
    /**
     * Name whose plain load is in flight, used the same way by startLoader. Plain-load cancel and
     * error results are only acted on when their name matches it.
     */
    private String loadingFileName;
    /**
     * A name queued for loading after the current save ends. The saver receiver starts it after
     * any result for the saving name, and startLoader clears it when it loads that name directly.
     */
    private String pendingFileName = "";
    /**
     * Milliseconds of the last change to the current map and of the last confirmed save, compared
     * by hasChangedSinceSave. Both start at 0, so a fresh service counts as unchanged.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Each receiver is registered in onCreate only while its field is still null, and is
     * unregistered and nulled in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Outside listener that statusListenerImpl forwards each item status change to, when one is
     * set.
     */
    private AudioCacheListener.StatusListener statusListener;
    // rastreando elementos que se descargan asincrónicamente
    private Set<String> pendingSet;

    /**
     * Devuelve el capacidad predeterminada del mapa de caché.
     */
    static int getDefaultCapacity() {
        // Capacity given to every AudioCacheMap this class creates: in the field initializer, in
        // onCreate and in switchToFile.
        return 1024;
    }

    /**
     * Records that a cache file name has already been merged or was found missing, so later
     * loadCacheFile calls start no loader for it. Null or empty names are ignored, and apply()
     * writes the flag in the background.
     */
    private static void markNotFound(Context context, String fileName) {
        if ((fileName != null) && (fileName.length() > 0)) {
            SharedPreferences pref = context.getSharedPreferences(STATE_FILENAME, MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putBoolean(STATE_NOT_FOUND_PREFIX + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Stores a map under a file name in the shared table, or removes the entry when the map is
     * null. Null or empty names do nothing, so no null key ever reaches the ConcurrentHashMap.
     */
    public static void putCacheMap(String fileName, AudioCacheMap map) {
        if ((fileName == null) || (fileName.length() <= 0)) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps == null) {
            return;
        }
        if (map != null) {
            cacheMaps.put(fileName, map);
        } else {
            cacheMaps.remove(fileName);
        }
    }

    /**
     * Looks a map up by file name. Returns null for a null or empty name, before any map has been
     * stored, or when no entry exists.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if ((fileName != null) && (fileName.length() > 0) && (cacheMaps != null)) {
            AudioCacheMap cached = cacheMaps.get(fileName);
            if (cached != null) {
                return cached;
            }
        }
        return null;
    }

    /**
     * Starts the saver for one name. Nothing happens if the name is null or empty, the map is
     * null, or a save for that same name is already running. The map is put in the shared table
     * before the intent goes out, because the intent carries only the file name. ContextCompat
     * uses startForegroundService on Android O and later, and startService before it.
     */
    private void startSaver(String fileName, AudioCacheMap map) {
        if ((fileName != null) && (fileName.length() > 0) && (map != null) && (!fileName.equals(savingFileName))) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(fileName, map);
            intent.putExtra("com.pellezo.djtrukoleng2020offline.extra.FILENAME", fileName);
            savingFileName = fileName;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Each call raises foregroundCount by one and reuses the same notification id. Concurrent
     * downloads therefore share a single foreground notification, which stays until the count
     * returns to zero.
     */
    private void startForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    // =============================================================================================
    //                                    ajustes globales
    // =============================================================================================

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel id "audio_cache" must match the one in buildDownloadNotification. Low
        // importance, no lights, vibration or badge, and secret lock-screen visibility keep
        // download progress quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // caché vacío inicialmente
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.emptyMap)) {
            // cacheMap already holds a fresh map from its field initializer, so a new one is made
            // only when it was cleared or is the shared empty map. Its status listener is set
            // either way, so item changes stamp lastChangeTime and are broadcast.
            cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);
        }
        cacheMap.statusListener = statusListenerImpl;

        // registrarse con los servicios locales
        if (downloaderReceiver == null) {
            // The downloader's five result actions are routed to FileDownloaderReceiver. Through
            // LocalBroadcastManager, only broadcasts sent inside this app reach it.
            IntentFilter downloaderFilter = new IntentFilter("com.pellezo.djtrukoleng2020offline.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.pellezo.djtrukoleng2020offline.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.pellezo.djtrukoleng2020offline.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.pellezo.djtrukoleng2020offline.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.pellezo.djtrukoleng2020offline.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.pellezo.djtrukoleng2020offline.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.pellezo.djtrukoleng2020offline.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.pellezo.djtrukoleng2020offline.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Resetting the saving name at registration means no save counts as in flight when
                // the service starts. The loading name is reset the same way below.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.pellezo.djtrukoleng2020offline.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.pellezo.djtrukoleng2020offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.pellezo.djtrukoleng2020offline.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.pellezo.djtrukoleng2020offline.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            // Results from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
            // whose cache file is no longer current, go to AudioCacheUpdaterReceiver.
            IntentFilter updaterFilter = new IntentFilter("com.pellezo.djtrukoleng2020offline.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.pellezo.djtrukoleng2020offline.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.pellezo.djtrukoleng2020offline.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action string, and an action matching none of the branches is ignored.
        // Returning START_NOT_STICKY means Android does not recreate the service after killing it
        // unless start intents are still pending.
        String action = intent.getAction();
        //
        if (action.equals("com.pellezo.djtrukoleng2020offline.AudioCache.action.START")) {
            // simplemente se inicia, sin realizar ninguna acción
        } else if (action.equals("com.pellezo.djtrukoleng2020offline.AudioCache.action.SAVE_CACHE")) {
            // With no file name in the intent, the current name is used. If that is empty too, the
            // name stays null or empty and startSaver does nothing. Example: SAVE_CACHE without
            // extras while currentFileName is "A" saves "A".
            String fileName = intent.getStringExtra("com.pellezo.djtrukoleng2020offline.extra.FILENAME");
            if ((fileName == null) || (fileName.length() == 0)) {
                if ((currentFileName != null) && (currentFileName.length() > 0)) {
                    fileName = currentFileName;
                }
            }
            // With ONLY_IF_CHANGED set, the save is skipped when no status change has been stamped
            // after the last confirmed save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.pellezo.djtrukoleng2020offline.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChangedSinceSave()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.pellezo.djtrukoleng2020offline.AudioCache.action.LOAD_CACHE")) {
            // mover un archivo de caché al primer plano
            String fileName = intent.getStringExtra("com.pellezo.djtrukoleng2020offline.extra.FILENAME");
            // Uses the same name fallback as SAVE_CACHE. startLoader then ignores the request when
            // the name is empty or that name is already loading.
            if ((fileName == null) || (fileName.length() == 0)) {
                if ((currentFileName != null) && (currentFileName.length() > 0)) {
                    fileName = currentFileName;
                }
            }
            startLoader(fileName);
        } else if (action.equals("com.pellezo.djtrukoleng2020offline.AudioCache.action.SET_ITEM")) {
            // no se hace nada
        } else if (action.equals("com.pellezo.djtrukoleng2020offline.AudioCache.action.DOWNLOAD")) {
            // Passes the DOWNLOAD extras straight to requestDownload. Missing booleans default to
            // false, and a missing autoplay intent to null.
            requestDownload(
                    intent.getStringExtra("com.pellezo.djtrukoleng2020offline.extra.FROM_URI"),
                    intent.getBooleanExtra("com.pellezo.djtrukoleng2020offline.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.pellezo.djtrukoleng2020offline.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.pellezo.djtrukoleng2020offline.extra.AUTOPLAY_INTENT")
            );
        } else if (action.equals("com.pellezo.djtrukoleng2020offline.AudioCache.action.DELETE")) {
            // The boolean result of the delete is dropped, because onStartCommand has no way to
            // return it to the sender.
            deleteCachedFile(intent.getStringExtra("com.pellezo.djtrukoleng2020offline.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // savingFileName was cleared above, so this last save is not refused by startSaver's
        // duplicate-name check, even if an earlier save was still running.
        saveCacheIfChanged();
        // The map can stay reachable through the static table after this service is gone. Its
        // listeners are detached so it cannot call back into this destroyed instance.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a ServiceBinder built from this service, through which clients call the
        // AudioCacheListener methods below.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind when clients bind again after all of them
        // have unbound.
        return true;
    }

    // =============================================================================================
    //                            métodos de interfaz de servicio de caché de audio
    // =============================================================================================

    @Override
    public void setCurrentFile(final String fileName) {
        // Selecting the current name again does nothing, and an empty name is ignored. When the
        // current map already has a name, it is stored under that name and saved before the
        // switch, with no merge. When it has no name yet, its entries are merged into the map for
        // the new name, so items gathered before any name was set carry over.
        if (fileName.length() > 0) {
            if (cacheMap != null) {
                if (fileName.equals(currentFileName)) {
                    return;
                }
                if ((currentFileName != null) && (currentFileName.length() > 0)) {
                    putCacheMap(currentFileName, cacheMap);
                    saveCache(currentFileName);
                    switchToFile(fileName, false);
                } else {
                    switchToFile(fileName, true);
                }
            } else {
                switchToFile(fileName, false);
            }
        }
    }

    @Override
    public void loadCacheFile(final String fileName) {
        // Merges a stored cache file into the current map at most once. The loader runs with
        // MERGE_AND_DELETE, and the LOADED handler merges the file, deletes it and flags its name
        // as not found. A name already flagged, or equal to the current name, starts nothing.
        // Example: a second loadCacheFile("old") after that merge finished starts no loader.
        if (fileName.length() > 0) {
            // ¿Ya sabemos que no existe?
            boolean notFound = false;
            if (fileName.length() > 0) {
                SharedPreferences pref = getSharedPreferences(STATE_FILENAME, MODE_PRIVATE);
                if (pref != null) {
                    notFound = pref.getBoolean(STATE_NOT_FOUND_PREFIX + fileName, false);
                }
            }
            if (!notFound && !fileName.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.pellezo.djtrukoleng2020offline.extra.FILENAME", fileName);
                intent.putExtra("com.pellezo.djtrukoleng2020offline.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Always saves the current map, whatever name is given. The name only chooses the table entry
     * and the file it is stored under.
     */
    private void saveCache(String fileName) {
        startSaver(fileName, cacheMap);
    }

    /**
     * The set is created on first use, and the receivers set it back to null whenever it empties.
     * Adding a URI twice keeps one entry.
     */
    private void addPending(String fromUri) {
        if (pendingSet == null) {
            pendingSet = new ArraySet<>();
        }
        pendingSet.add(fromUri);
    }

    /**
     * Returns false when nothing is pending or the URI is null.
     */
    final boolean isPending(String fromUri) {
        if ((pendingSet != null) && (fromUri != null)) {
            if (pendingSet.contains(fromUri)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true when the URI is already pending, already cached with its file on disk, or newly
     * started. Returns false when there is no map, the URI is empty, or the network is
     * unavailable. Passing overwrite skips the cache check, and a cached entry whose file is
     * missing falls through to a fresh download.
     */
    @Override
    public boolean requestDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Si la descarga está en curso, no tiene sentido intentarlo (otra vez)
        if (isPending(fromUri)) {
            return true;
        }
        if ((cacheMap == null) || (fromUri == null) || (fromUri.length() <= 0)) {
            return false;
        }
        //
        // Si el archivo está presente en el caché, simplemente devolvemos el archivo de inmediato
        //
        if (!overwrite && cacheMap.isCached(fromUri)) {
            // Only an existing file counts as cached. The item is set READY, and an
            // ALREADY_IN_CACHE broadcast hands out the path without any download.
            String path = cacheMap.getPath(fromUri);
            if ((new File(path)).exists()) {
                cacheMap.setState(fromUri, CacheItem.State.READY);
                broadcastAlreadyInCache(fromUri, path);
                return true;
            }
        }
        if (NetworkUtils.isAvailable()) {
            // The cached builder keeps the text of the previous download, so it is reset to an
            // empty string here. Every download started adds one to foregroundCount.
            startForegroundNotification(buildDownloadNotification().setContentText("").build());
            // The item is queued and its directory created before the temp path is made and
            // stored. TO_PATH below is therefore read from the map after setTempPath has run.
            cacheMap.setState(fromUri, CacheItem.State.QUEUED);
            (new File(cacheMap.getDirectory())).mkdirs();
            String path = cacheMap.createTempPath(fromUri);
            cacheMap.setTempPath(fromUri, path);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.pellezo.djtrukoleng2020offline.extra.FROM_URI", fromUri);
            intent.putExtra("com.pellezo.djtrukoleng2020offline.extra.TO_PATH", cacheMap.getPath(fromUri));
            intent.putExtra("com.pellezo.djtrukoleng2020offline.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.pellezo.djtrukoleng2020offline.extra.AUTOPLAY", autoplay);
            intent.putExtra("com.pellezo.djtrukoleng2020offline.extra.AUDIO_CACHE_FILENAME", currentFileName);
            intent.putExtra("com.pellezo.djtrukoleng2020offline.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null) {
                intent.putExtra("com.pellezo.djtrukoleng2020offline.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            intent.putExtra("com.pellezo.djtrukoleng2020offline.extra.OVERWRITE", false); // nunca trate de sobrescribir nuestro archivo de caché
            // Passes text/html to the downloader as its one unacceptable MIME type, alongside the
            // audio Accept header.
            ArrayList<String> mime = new ArrayList<>();
            mime.add("text/html");
            intent.putStringArrayListExtra("com.pellezo.djtrukoleng2020offline.extra.UNACCEPTABLE_MIME_TYPES", mime);
            startService(intent);
            // The URI is marked pending only after the downloader has been started. A second
            // request for it then returns true at the top, without a second download or a second
            // foreground count.
            addPending(fromUri);
            return true;
        }
        return false;
    }

    /**
     * Shorthand for requestDownload with no overwrite, no autoplay and no autoplay intent.
     */
    public boolean download(String fromUri) {
        return requestDownload(fromUri, false, false, null);
    }

    /**
     * Returns false when there is no map, the URI is empty, the network is unavailable or the URI
     * is not cached. Otherwise it returns true at once, before any deletion has finished. An empty
     * path needs no work; a missing file just has its flag cleared and its state set READY; an
     * existing file is deleted by FileDeleter, whose callback makes the same updates and
     * broadcasts DELETED or an error.
     */
    @Override
    public boolean deleteCachedFile(String fromUri) {
        if ((cacheMap == null) || (fromUri == null) || (fromUri.length() <= 0)) {
            return false;
        }
        if (!NetworkUtils.isAvailable()) {
            return false;
        }
        if (!cacheMap.isCached(fromUri)) {
            return false;
        }
        final String path = cacheMap.getPath(fromUri);
        if ((path == null) || (path.length() <= 0)) {
            return true;
        }
        if ((new File(path)).exists()) {
            (new FileDeleter(new FileDeleter.DeleteCallback() {
                @Override
                public void onResult(boolean result) {
                    if (result) {
                        cacheMap.setFlag(fromUri, false);
                        cacheMap.setState(fromUri, CacheItem.State.READY);
                        broadcastDeleted(fromUri, path);
                    } else {
                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                    }
                }
            })).execute(path);
        } else {
            // Only the map is updated here. No DELETED broadcast is sent for a file that was
            // already gone.
            cacheMap.setFlag(fromUri, false);
            cacheMap.setState(fromUri, CacheItem.State.READY);
        }
        return true;
    }

    /**
     * Only an item that is QUEUED or DOWNLOADING gets a cancel; other states do nothing. The
     * cancel goes to FileDownloader as an intent carrying the URI and the current cache name, and
     * this method changes no state itself.
     */
    @Override
    public void cancelDownload(String fromUri) {
        if ((cacheMap == null) || (fromUri == null) || (fromUri.length() <= 0)) {
            return;
        }
        CacheItem.State itemState = cacheMap.getState(fromUri);
        if ((itemState == CacheItem.State.QUEUED) || (itemState == CacheItem.State.DOWNLOADING)) {
            Intent intent = new Intent("com.pellezo.djtrukoleng2020offline.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.pellezo.djtrukoleng2020offline.extra.FROM_URI", fromUri);
            intent.putExtra("com.pellezo.djtrukoleng2020offline.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.pellezo.djtrukoleng2020offline.extra.AUDIO_CACHE_FILENAME", currentFileName);
            startService(intent);
        }
    }

    /**
     * Devuelve el directorio dentro del caché de audio.
     */
    @Override
    public String getCacheDirectory() {
        // The getters below fall back to a neutral value when there is no map: an empty string,
        // CacheItem.empty() or false.
        String directory = "";
        if (cacheMap != null) {
            directory = cacheMap.getDirectory();
        }
        return directory;
    }

    /**
     * Devuelve el estado: GUARDADO / DESCARGADO / ERROR / etc.
     */
    @Override
    public CacheItem getCacheItem(String fromUri) {
        CacheItem cacheItem;
        if (cacheMap != null) {
            cacheItem = cacheMap.getItem(fromUri);
        } else {
            cacheItem = CacheItem.empty();
        }
        return cacheItem;
    }

    /**
     * Indica si la URL dada se ha descargado con éxito.
     */
    @Override
    public boolean isItemReady(String fromUri) {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.isReady(fromUri);
        }
        return result;
    }

    /**
     * Indica si la URL dada está en el caché e
     * es listo O nunca se pudo descargar ERROR / CANCELADO.
     */
    @Override
    public boolean isItemCached(String fromUri) {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.isCached(fromUri);
        }
        return result;
    }

    /**
     * Devuelve el nombre de la ruta completo para el archivo en caché.
     */
    @Override
    public String getItemPath(String fromUri) {
        String path = "";
        if (cacheMap != null) {
            path = cacheMap.getPath(fromUri);
        }
        return path;
    }

    /**
     * Devuelve el nombre de ruta completo para el archivo temporal en caché que
     * está (en teoría) que se descarga. La ruta final será diferente a
     * una vez que se complete la descarga.
     */
    @Override
    public String getItemTempPath(String fromUri) {
        String path = "";
        if (cacheMap != null) {
            path = cacheMap.getTempPath(fromUri);
        }
        return path;
    }

    /**
     * The setters below are ignored without error when there is no current map.
     */
    @Override
    public void setItemState(String fromUri, CacheItem.State itemState) {
        if (cacheMap != null) {
            cacheMap.setState(fromUri, itemState);
        }
    }

    @Override
    public void setItemFlag(String fromUri, boolean itemFlag) {
        if (cacheMap != null) {
            cacheMap.setFlag(fromUri, itemFlag);
        }
    }

    @Override
    public void setItemInt(String fromUri, int itemInt) {
        if (cacheMap != null) {
            cacheMap.setInt(fromUri, itemInt);
        }
    }

    @Override
    public void setItemIntState(String fromUri, int itemInt, CacheItem.State itemState) {
        if (cacheMap != null) {
            cacheMap.setIntState(fromUri, itemInt, itemState);
        }
    }




    // =============================================================================================
    //                                métodos de delegación
    // =============================================================================================

    private NotificationCompat.Builder buildDownloadNotification() {
        // Built lazily once and then reused, so each later setContentText or setProgress changes
        // this same builder. Its channel id matches the channel created in onCreate.
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Starts a plain load, without MERGE_AND_DELETE, unless the name is empty or already loading.
     * Its LOADED result is applied only if the name is still current by then. If the name was
     * queued in pendingFileName, the queue entry is cleared because the load has now begun.
     */
    final void startLoader(String fileName) {
        if ((fileName != null) && (fileName.length() > 0) && (!fileName.equals(loadingFileName))) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.pellezo.djtrukoleng2020offline.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);
            if (fileName.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }









    // =============================================================================================
    //                                métodos privados / helpers
    // =============================================================================================

    private void saveCacheIfChanged() {
        // Saves under the current name only when a change was stamped after the last confirmed
        // save. With an empty current name, startSaver does nothing.
        if (hasChangedSinceSave()) {
            saveCache(currentFileName);
        }
    }

    /**
     * Makes the map for fileName current and records fileName as the current name. loadFromDisk
     * decides whether the outgoing map's entries are merged into the incoming one. An unknown name
     * gets a fresh map and a loader; a known name has its existing map reused at once.
     */
    private void switchToFile(String fileName, boolean loadFromDisk) {
        // Podemos tener una versión en caché de este archivo, o podemos necesitar cargarlo desde el disco
        AudioCacheMap cachedMap = getCacheMap(fileName);
        // If no map is known for this name, a new one becomes current at once. It is registered
        // in the static table before the loader starts, so a later switchToFile or getCacheMap for
        // the same name finds it rather than creating a second one.
        if (cachedMap == null) {
            AudioCacheMap unnamedMap = cacheMap;
            cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);
            cacheMap.statusListener = statusListenerImpl;
            // When the file has loaded, this map is merged into it, so these entries stay.
            if (loadFromDisk && (unnamedMap != null)) {
                cacheMap.mergeFrom(unnamedMap);
            }
            putCacheMap(fileName, cacheMap);
            // Cargar el archivo, que luego lanzará una acción
            startLoader(fileName);
        } else {
            // onDestroy clears a map's listeners, and a map taken from the table may have been
            // through that. Both listeners are therefore set again before it becomes current.
            cachedMap.deleteListener = deleteListener;
            cachedMap.statusListener = statusListenerImpl;
            if (loadFromDisk && (cacheMap != null) && (cachedMap != cacheMap)) {
                // fusionar este archivo con el archivo en caché existente
                cachedMap.mergeFrom(cacheMap);
            }
            // usar el archivo en caché inmediatamente
            cacheMap = cachedMap;
        }
        currentFileName = fileName;
    }

    /**
     * Devuelve TRUE si este caché ha cambiado desde el último guardado.
     */
    private boolean hasChangedSinceSave() {
        // Example: a status change at 5000 after a save confirmed at 3000 gives true. A save
        // confirmed at 6000 then gives false until the next change.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Nos permite escuchar cuando cambia la propiedad o el estado de un CacheItem.
     */
    private AudioCacheListener.StatusListener statusListenerImpl =
            new AudioCacheListener.StatusListener() {
                // Called by a map it is attached to on each item state change. It stamps
                // lastChangeTime so the next saveCacheIfChanged writes the map, and sends a
                // STATUS_CHANGE broadcast with the state's enum name and the URI. It then forwards
                // the change to statusListener when one is set.
                @Override
                public void onStatusChanged(String fromUri, CacheItem.State state) {
                    // rastrea cuando este mapa de caché ha sido modificado
                    lastChangeTime = System.currentTimeMillis();
                    // publicar un mensaje de transmisión informando a otros que nuestro estado ha cambiado
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.pellezo.djtrukoleng2020offline.AudioCache.broadcast.STATUS_CHANGE");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.pellezo.djtrukoleng2020offline.extra.STATUS", state.name());
                    broadcast.putExtra("com.pellezo.djtrukoleng2020offline.extra.FILE", fromUri);
                    localBroadcastManager.sendBroadcast(broadcast);
                    // avisar al listener
                    if (statusListener != null) {
                        statusListener.onStatusChanged(fromUri, state);
                    }
                }
            };

    /**
     * Nos avisa cuando se ha intentado eliminar el archivo de un elemento del mapa.
     */
    private AudioCacheMap.DeleteListener deleteListener =
            new AudioCacheMap.DeleteListener() {
                // Called after a map tries to delete an item's file. Success becomes a DELETED
                // broadcast; failure becomes an ERROR broadcast whose text names the path.
                @Override
                public void onDeleted(String fromUri, String deletedPath, boolean success) {
                    if (success) {
                        broadcastDeleted(fromUri, deletedPath);
                    } else {
                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, deletedPath));
                    }
                }
            };

    /**
     * Java runs field initializers in textual order, so deleteListener, declared above, is already
     * set when this map is built. Placing this line above it would pass null.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);

    /**
     * Every broadcast helper sends a local broadcast with the default category, matching the
     * category the receivers filter on, and attaches only the extras its action needs.
     */
    final void broadcastLoaded(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.pellezo.djtrukoleng2020offline.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.pellezo.djtrukoleng2020offline.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastCancelled(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.pellezo.djtrukoleng2020offline.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.pellezo.djtrukoleng2020offline.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Unlike broadcastErrorMessage, this attaches no URI or message. The FILE extra is present but
     * empty.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.pellezo.djtrukoleng2020offline.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.pellezo.djtrukoleng2020offline.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastErrorMessage(String fileName, String errorText) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.pellezo.djtrukoleng2020offline.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.pellezo.djtrukoleng2020offline.extra.ERROR_MESSAGE", errorText);
        broadcast.putExtra("com.pellezo.djtrukoleng2020offline.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.pellezo.djtrukoleng2020offline.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.pellezo.djtrukoleng2020offline.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.pellezo.djtrukoleng2020offline.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sent only by requestDownload, when the requested file already exists on disk.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.pellezo.djtrukoleng2020offline.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.pellezo.djtrukoleng2020offline.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.pellezo.djtrukoleng2020offline.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.pellezo.djtrukoleng2020offline.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.pellezo.djtrukoleng2020offline.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.pellezo.djtrukoleng2020offline.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    // =============================================================================================
    //                                   AudioCacheLoaderReceiver
    // =============================================================================================

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * Handles AudioCacheLoader results. A MERGE_AND_DELETE load comes from loadCacheFile and
         * folds a stored file into the current map. A plain load comes from startLoader and makes
         * the loaded name's map current. Plain-load cancel and error results that do not match
         * loadingFileName are dropped.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            //
            ///// cacheMap loaded /////
            //
            if ("com.pellezo.djtrukoleng2020offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // A LOADED result without a name is ignored.
                String fileName = intent.getStringExtra("com.pellezo.djtrukoleng2020offline.extra.FILENAME");
                if ((fileName == null) || (fileName.length() <= 0)) {
                    return;
                }
                boolean mergeAndDelete = intent.getBooleanExtra("com.pellezo.djtrukoleng2020offline.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // Podríamos estar sondeando directamente desde el disco, que ya podría existir en caché.
                    // Por lo tanto, no suponga que no existe.
                    AudioCacheMap loaded = getCacheMap(fileName);
                    // solo si el archivo cargado NO es el actual
                    if (!fileName.equals(currentFileName)) {
                        // If nothing is registered under the loaded name, nothing changes and no
                        // LOADED broadcast is sent. A merge result for the current name itself
                        // also does nothing.
                        if (loaded != null) {
                            loaded.deleteListener = deleteListener;
                            loaded.statusListener = statusListenerImpl;
                            // The current map's entries are merged into the loaded map, which then
                            // replaces it and is stored under the current name. Example: with
                            // current name "A" and loaded name "old", the table entry for "A"
                            // becomes the merged map and the entry for "old" is removed.
                            if ((loaded != cacheMap) && (cacheMap != null)) {
                                // Fusionar este archivo con los existentes current cacheMap
                                loaded.mergeFrom(cacheMap);
                            }
                            cacheMap = loaded;
                            // forzar este en el caché
                            putCacheMap(currentFileName, cacheMap);
                            // borrar el archivo cargado
                            File originalFile = getFileStreamPath(fileName);
                            // The stored file for the merged name is deleted from the app's
                            // private files directory in the background, and the result is
                            // ignored. The name is also flagged not found and dropped from the
                            // table, so loadCacheFile never merges it again.
                            final String absolutePath = originalFile.getAbsolutePath();
                            if (originalFile.exists()) {
                                (new FileDeleter(new FileDeleter.DeleteCallback() {
                                    @Override
                                    public void onResult(boolean result) {
                                    }
                                })).execute(absolutePath);
                            }
                            // marcar como no encontrado en SharedPreferences
                            markNotFound(AudioCacheService.this, fileName);
                            // eliminar de este caché
                            if (cacheMaps != null) {
                                cacheMaps.remove(fileName);
                            }
                            // Stamping a change makes the next saveCacheIfChanged write the merged
                            // map under the current name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                        return;
                    }
                } else {
                    // A plain load is applied only if its name is still current. switchToFile with
                    // that same name reuses the map registered under it, first merging the current
                    // map in when the table holds a different object. Clearing loadingFileName
                    // lets the same name be loaded again.
                    if (fileName.equals(currentFileName)) {
                        // Load the file auto-switching
                        switchToFile(fileName, true);
                        if (fileName.equals(pendingFileName)) {
                            pendingFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
            //
            ///// loader cancelled /////
            //
            } else if ("com.pellezo.djtrukoleng2020offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.pellezo.djtrukoleng2020offline.extra.FILENAME");
                // Only a cancel for the load in flight is reported. Clearing the name lets that
                // load be started again.
                if ((fileName != null) && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
                return;
            //
            ///// file not found /////
            //
            } else if ("com.pellezo.djtrukoleng2020offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.pellezo.djtrukoleng2020offline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.pellezo.djtrukoleng2020offline.extra.MERGE_AND_DELETE", false);
                // A missing file during a merge only sets the not-found flag, so loadCacheFile
                // stops trying it. A missing file for the plain load in flight becomes a generic
                // ERROR broadcast.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if ((fileName != null) && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
                return;
            //
            ///// loader error /////
            //
            } else if ("com.pellezo.djtrukoleng2020offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.pellezo.djtrukoleng2020offline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.pellezo.djtrukoleng2020offline.extra.MERGE_AND_DELETE", false);
                // Errors during a merge are dropped without setting the flag, so a later
                // loadCacheFile may try that file again.
                if (!mergeAndDelete) {
                    if ((fileName != null) && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    // =============================================================================================
    //                               AudioCacheSaverReceiver
    // =============================================================================================

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Handles saver results, but only for the name in flight. Each matching result clears
         * savingFileName and starts the queued pendingFileName load, if any. Only SAVED moves
         * lastSaveTime, so after a cancelled or failed save the map still counts as changed if it
         * did before.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            //
            ///// cacheMap saved /////
            //
            if ("com.pellezo.djtrukoleng2020offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.pellezo.djtrukoleng2020offline.extra.FILENAME");
                if ((fileName != null) && fileName.equals(savingFileName)) {
                    lastSaveTime = System.currentTimeMillis();
                    Intent broadcast = new Intent();
                    // Clients receive the saver's result as an AudioCache SAVED broadcast carrying
                    // the saved name.
                    broadcast.setAction("com.pellezo.djtrukoleng2020offline.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.pellezo.djtrukoleng2020offline.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(broadcast);
                    savingFileName = "";
                    // startLoader clears pendingFileName itself when it starts that name. The
                    // explicit clear afterwards also covers a name that startLoader refused
                    // because it was already loading.
                    if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            //
            ///// saver canceled /////
            //
            } else if ("com.pellezo.djtrukoleng2020offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.pellezo.djtrukoleng2020offline.extra.FILENAME");
                if ((fileName != null) && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            //
            ///// saver error /////
            //
            } else if ("com.pellezo.djtrukoleng2020offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.pellezo.djtrukoleng2020offline.extra.FILENAME");
                if ((fileName != null) && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    // =============================================================================================
    //                                AudioCacheUpdaterReceiver
    // =============================================================================================

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts for
         * downloads whose cache file was not current; the URI arrives as KEY and the path as PATH.
         * Only URIs that are still pending change pendingSet or foregroundCount.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            //
            ///// ítem descargado /////
            //
            if ("com.pellezo.djtrukoleng2020offline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.pellezo.djtrukoleng2020offline.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.pellezo.djtrukoleng2020offline.extra.PATH");
                    // Comprobar si el artículo es para la reproducción automática
                    boolean autoplay = intent.getBooleanExtra("com.pellezo.djtrukoleng2020offline.extra.AUTOPLAY", false);
                    // Autoplay is fired here too, and a cancelled PendingIntent is ignored.
                    if (autoplay) {
                        PendingIntent autoplayPendingIntent = intent.getParcelableExtra("com.pellezo.djtrukoleng2020offline.extra.AUTOPLAY_INTENT");
                        if (autoplayPendingIntent != null) {
                            try {
                                autoplayPendingIntent.send();
                            } catch (PendingIntent.CanceledException exception) { }
                        }
                    }
                    // Example: if FileDownloaderReceiver already removed the URI from pendingSet
                    // on DOWNLOADED, this result only re-broadcasts DOWNLOADED and does not lower
                    // foregroundCount a second time.
                    if (isPending(fromUri)) {
                        // la transmisión debe enviarse para todas las descargas solicitadas
                        if (pendingSet != null) {
                            pendingSet.remove(fromUri);
                            if (pendingSet.isEmpty()) {
                                pendingSet = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // comprobar si terminaron todas las descargas
                        foregroundCount--;
                        // The counter is clamped at zero so a surplus end event cannot leave it
                        // negative. At zero the map is saved if it changed, and
                        // stopForeground(true) also removes the notification.
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            //
            ///// ítem cancelado /////
            //
            } else if ("com.pellezo.djtrukoleng2020offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled or failed update sends no broadcast of its own; it only ends the
                // pending download's bookkeeping.
                String fromUri = intent.getStringExtra("com.pellezo.djtrukoleng2020offline.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        if (pendingSet != null) {
                            pendingSet.remove(fromUri);
                            if (pendingSet.isEmpty()) {
                                pendingSet = null;
                            }
                        }
                        // comprobar si terminaron todas las descargas
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            //
            ///// item error /////
            //
            } else if ("com.pellezo.djtrukoleng2020offline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.pellezo.djtrukoleng2020offline.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        if (pendingSet != null) {
                            pendingSet.remove(fromUri);
                            if (pendingSet.isEmpty()) {
                                pendingSet = null;
                            }
                        }
                        // comprobar si terminaron todas las descargas
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    // =============================================================================================
    //                                     BroadcastReceiver interno
    // =============================================================================================

    /**
     * Escuche los mensajes FileDownloader y actualice nuestro mapa de caché y / o envíe
     * mensajes de difusión a la IU para que se muestren al usuario.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * Routes FileDownloader results. isCurrentFile compares the AUDIO_CACHE_FILENAME that
         * requestDownload attached with the current name, so a download started before a file
         * switch is not current. Each branch touches the current map only when the download is
         * current or the current map reports the URI ready.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFileName = intent.getStringExtra("com.pellezo.djtrukoleng2020offline.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFile = (audioCacheFileName != null) && audioCacheFileName.equals(currentFileName);

            //
            ///// downloading <File> /////
            //
            if ("com.pellezo.djtrukoleng2020offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.pellezo.djtrukoleng2020offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Marks the item DOWNLOADING, adds it to pendingSet and forwards the event as
                    // an AudioCache DOWNLOADING broadcast with the target path. Adding to
                    // pendingSet here does not raise foregroundCount.
                    if (isCurrentFile || cacheMap.isReady(fromUri)) {
                        String toPath = intent.getStringExtra("com.pellezo.djtrukoleng2020offline.extra.TO_PATH");
                        // establecer en descarga
                        cacheMap.setState(fromUri, CacheItem.State.DOWNLOADING);
                        addPending(fromUri);
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.pellezo.djtrukoleng2020offline.AudioCache.broadcast.DOWNLOADING");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.pellezo.djtrukoleng2020offline.extra.FROM_URI", fromUri);
                        broadcast.putExtra("com.pellezo.djtrukoleng2020offline.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                }

            //
            ///// file downloaded /////
            //
            } else if ("com.pellezo.djtrukoleng2020offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.pellezo.djtrukoleng2020offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.isReady(fromUri)) {
                        String toPath = intent.getStringExtra("com.pellezo.djtrukoleng2020offline.extra.TO_PATH");
                        // cambiar su banderín y estado
                        cacheMap.setFlag(fromUri, true);
                        cacheMap.setState(fromUri, CacheItem.State.DOWNLOADED);
                        // Comprobar si el artículo es para la reproducción automática
                        boolean autoplay = intent.getBooleanExtra("com.pellezo.djtrukoleng2020offline.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayPendingIntent = intent.getParcelableExtra("com.pellezo.djtrukoleng2020offline.extra.AUTOPLAY_INTENT");
                            if (autoplayPendingIntent != null) {
                                try {
                                    autoplayPendingIntent.send();
                                } catch (PendingIntent.CanceledException exception) { }
                            }
                        }
                        // Esta configuración debe ser para el archivo actual o un pendiente
                        boolean setResult = isCurrentFile;
                        // setResult is true when the download is current or was pending, and only
                        // then does it count against foregroundCount. The URI leaves pendingSet
                        // either way, so a later updater result for it is not counted again.
                        if (!isCurrentFile) {
                            setResult = isPending(fromUri);
                        }
                        if (pendingSet != null) {
                            pendingSet.remove(fromUri);
                            if (pendingSet.isEmpty()) {
                                pendingSet = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (setResult) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // si el archivo no es el actual, lo actualizamos en segundo plano
                    if (!isCurrentFile) {
                        // obtener el nombre del archivo y la ruta
                        String toPath = intent.getStringExtra("com.pellezo.djtrukoleng2020offline.extra.TO_PATH");
                        // Example: a download started while "A" was current finishes after a
                        // switch to "B". isCurrentFile is false, so AudioCacheUpdater is started
                        // with SET_DOWNLOADED, the downloader's own extras, and the name "A", the
                        // key and the path. Nothing is started when the name, URI or path is
                        // empty.
                        if (audioCacheFileName != null && audioCacheFileName.length() > 0 &&
                                fromUri != null && fromUri.length() > 0 &&
                                toPath != null && toPath.length() > 0) {
                            Intent updateIntent = new Intent("com.pellezo.djtrukoleng2020offline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.pellezo.djtrukoleng2020offline.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                            updateIntent.putExtra("com.pellezo.djtrukoleng2020offline.extra.KEY", fromUri);
                            updateIntent.putExtra("com.pellezo.djtrukoleng2020offline.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }

            //
            ///// download progress /////
            //
            } else if ("com.pellezo.djtrukoleng2020offline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.pellezo.djtrukoleng2020offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.isReady(fromUri)) {
                        // Missing byte counts default to 0. A total of 0 with indeterminate set to
                        // false shows no progress bar. Both counts are cast to int for
                        // setProgress.
                        long callbackProgress = intent.getLongExtra("com.pellezo.djtrukoleng2020offline.extra.PROGRESS_BYTES", 0L);
                        long callbackMax = intent.getLongExtra("com.pellezo.djtrukoleng2020offline.extra.TOTAL_BYTES", 0L);
                        // truncar el nombre completo de la ruta
                        String toPath = intent.getStringExtra("com.pellezo.djtrukoleng2020offline.extra.TO_PATH");
                        // Example: TO_PATH "/x/y/song.mp3" is shown as "song.mp3". A path with
                        // only backslashes is cut after the last backslash; a path with neither
                        // separator is shown whole; a null path shows empty text.
                        String displayName = "";
                        if (toPath != null) {
                            displayName = toPath;
                            int startPos = displayName.lastIndexOf('/');
                            if (startPos < 0) {
                                startPos = displayName.lastIndexOf('\\');
                            }
                            if (startPos >= 0) {
                                displayName = displayName.substring(startPos + 1);
                            }
                        }
                        Notification notification = buildDownloadNotification()
                                .setContentText(displayName)
                                .setProgress((int)callbackMax, (int)callbackProgress,false)
                                .build();
                        // Posting under the same id passed to startForeground replaces the
                        // foreground notification's content rather than adding a second
                        // notification.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            //
            ///// file download canceled /////
            //
            } else if ("com.pellezo.djtrukoleng2020offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.pellezo.djtrukoleng2020offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.isReady(fromUri)) {
                        // The state becomes CANCELLED. pendingSet and foregroundCount change only
                        // when the download is current or pending, unlike DOWNLOADED, which takes
                        // the URI out of pendingSet in every case.
                        cacheMap.setState(fromUri, CacheItem.State.CANCELLED);
                        boolean setResult = isCurrentFile;
                        if (!isCurrentFile) {
                            setResult = isPending(fromUri);
                        }
                        if (setResult) {
                            if (pendingSet != null) {
                                pendingSet.remove(fromUri);
                                if (pendingSet.isEmpty()) {
                                    pendingSet = null;
                                }
                            }
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            //
            ///// file download error /////
            //
            } else if ("com.pellezo.djtrukoleng2020offline.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.pellezo.djtrukoleng2020offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.isReady(fromUri)) {
                        cacheMap.setState(fromUri, CacheItem.State.ERROR);
                        // A non-empty message from the downloader is passed on together with the
                        // URI. Otherwise broadcastError sends an ERROR with an empty FILE and no
                        // message.
                        String errorMessage = intent.getStringExtra("com.pellezo.djtrukoleng2020offline.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.pellezo.djtrukoleng2020offline.AudioCache.broadcast.ERROR");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.pellezo.djtrukoleng2020offline.extra.ERROR_MESSAGE", errorMessage);
                            broadcast.putExtra("com.pellezo.djtrukoleng2020offline.extra.FILE", fromUri);
                            localBroadcastManager.sendBroadcast(broadcast);
                        } else {
                            broadcastError();
                        }
                        boolean setResult = isCurrentFile;
                        if (!isCurrentFile) {
                            setResult = isPending(fromUri);
                        }
                        if (setResult) {
                            if (pendingSet != null) {
                                pendingSet.remove(fromUri);
                                if (pendingSet.isEmpty()) {
                                    pendingSet = null;
                                }
                            }
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

}
