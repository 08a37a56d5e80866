/*
 * Reads the named cache file into a map on the worker thread, one request at a time, and hands the
 * map to AudioCacheService on success. It broadcasts the outcome, echoing the request's filename
 * and MERGE_AND_DELETE flag, which defaults to false.
 */
package com.pellezo.djtrukoleng2020offline;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file (FILENAME) from the app's files and hands its map to AudioCacheService.
 * Answers LOADED, FILE_NOT_FOUND, CANCELLED or ERROR, each with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends AudioCacheWorker {
    private static final String BROADCAST_PREFIX = "com.pellezo.djtrukoleng2020offline.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        String result;
        try {
            AudioCacheMap map = AudioCacheMap.load(this, fileName);
            // A stop during the read discards the map instead of publishing it.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.putCacheMap(fileName, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            // An absent file is an expected outcome, so no stack trace is printed.
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        send(new Intent(BROADCAST_PREFIX + result)
                .putExtra(EXTRA + "FILENAME", fileName)
                .putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false)));
    }
}
