package com.pellezo.djtrukoleng2020offline;

/**
 * One entry of an audio cache: where its file is (or will be), the temporary file it is
 * downloaded to, whether the file is there (flag), a number for the caller's use, and its state.
 */
public class CacheItem {
    public enum State { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String path = "";
    String tempPath = "";
    boolean flag;
    int intValue;
    State state = State.READY;

    /** An item that is in no cache. */
    static CacheItem empty() {
        return new CacheItem();
    }
}
