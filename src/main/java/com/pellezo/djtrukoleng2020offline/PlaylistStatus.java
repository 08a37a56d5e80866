package com.pellezo.djtrukoleng2020offline;

/**
 * Where a playlist service's last LOAD, EXPAND or SAVE stands. The services store its name in
 * shared preferences and send it in their broadcasts.
 */
enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
