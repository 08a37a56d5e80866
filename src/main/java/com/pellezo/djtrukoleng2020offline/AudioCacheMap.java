package com.pellezo.djtrukoleng2020offline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of one audio cache file, keyed by the URI they are downloaded from, oldest first. Past
 * its capacity it drops its oldest item and deletes that item's file. It is saved to and read from
 * a cache file (JSON) in the app's private files.
 */
class AudioCacheMap {

    /** Told when the map has tried to delete the file of an item it dropped. */
    interface DeleteListener {
        void onDeleted(String fromUri, String deletedPath, boolean success);
    }

    /** Stands for "no map"; it holds nothing. */
    static final AudioCacheMap emptyMap = new AudioCacheMap(0, null);

    volatile AudioCacheListener.StatusListener statusListener;
    volatile DeleteListener deleteListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /** Whether the item is in the cache with its file, or ended in ERROR or CANCELLED. */
    synchronized boolean isCached(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null
                && (item.flag || item.state == CacheItem.State.ERROR || item.state == CacheItem.State.CANCELLED);
    }

    /** Whether the item has been downloaded and is not being downloaded again. */
    synchronized boolean isReady(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null && item.flag
                && (item.state == CacheItem.State.READY || item.state == CacheItem.State.DOWNLOADED);
    }

    /** The item's file, or where it would be kept. */
    synchronized String getPath(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item.path : defaultPath(fromUri);
    }

    synchronized String getTempPath(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item.tempPath : "";
    }

    /** Where the item is written while it downloads, beside its final path. */
    String createTempPath(String fromUri) {
        return getPath(fromUri) + ".part";
    }

    synchronized void setTempPath(String fromUri, String tempPath) {
        item(fromUri).tempPath = tempPath;
    }

    synchronized void setPath(String fromUri, String path) {
        item(fromUri).path = path;
    }

    /** The folder of the cached files, in the app's cache folder (java.io.tmpdir on Android). */
    String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    synchronized CacheItem.State getState(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item.state : CacheItem.State.READY;
    }

    void setState(String fromUri, CacheItem.State state) {
        synchronized (this) {
            item(fromUri).state = state;
        }
        tellStatus(fromUri, state);
    }

    synchronized void setFlag(String fromUri, boolean flag) {
        item(fromUri).flag = flag;
    }

    synchronized void setInt(String fromUri, int value) {
        item(fromUri).intValue = value;
    }

    void setIntState(String fromUri, int value, CacheItem.State state) {
        synchronized (this) {
            CacheItem item = item(fromUri);
            item.intValue = value;
            item.state = state;
        }
        tellStatus(fromUri, state);
    }

    synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    /** Takes the other map's items that this one lacks, or whose file only the other one has. */
    void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> taken;
        synchronized (other) {
            taken = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : taken.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                if (mine == null || (!mine.flag && entry.getValue().flag)) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
            dropOldest();
        }
    }

    private CacheItem item(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            item.path = defaultPath(fromUri);
            items.put(fromUri, item);
            dropOldest();
        }
        return item;
    }

    /** Called with the map's lock held. */
    private void dropOldest() {
        Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
        while (items.size() > capacity && oldest.hasNext()) {
            Map.Entry<String, CacheItem> entry = oldest.next();
            oldest.remove();
            File file = new File(entry.getValue().path);
            DeleteListener listener = deleteListener;
            if (file.exists()) {
                boolean deleted = file.delete();
                if (listener != null) {
                    listener.onDeleted(entry.getKey(), file.getPath(), deleted);
                }
            }
        }
    }

    private void tellStatus(String fromUri, CacheItem.State state) {
        AudioCacheListener.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(fromUri, state);
        }
    }

    private String defaultPath(String fromUri) {
        try {
            StringBuilder name = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(fromUri.getBytes(StandardCharsets.UTF_8))) {
                name.append(String.format("%02x", b));
            }
            return new File(getDirectory(), name.toString()).getPath();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Writes the items to the cache file fileName in the app's private files. The lock is held to
     * the end, so two workers saving this map write its states in the order they changed.
     */
    synchronized void save(Context context, String fileName) throws IOException {
        JSONArray array = new JSONArray();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject().put("key", entry.getKey()).put("path", item.path)
                        .put("tempPath", item.tempPath).put("flag", item.flag)
                        .put("int", item.intValue).put("state", item.state.name()));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Reads the cache file fileName from the app's private files. Throws FileNotFoundException
     * when it is absent and IOException when it is broken.
     */
    static AudioCacheMap load(Context context, String fileName) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(fileName)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        }
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        try {
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.path = json.getString("path");
                item.tempPath = json.getString("tempPath");
                item.flag = json.getBoolean("flag");
                item.intValue = json.getInt("int");
                item.state = CacheItem.State.valueOf(json.getString("state"));
                map.items.put(json.getString("key"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Broken audio cache file " + fileName, e);
        }
        return map;
    }
}
