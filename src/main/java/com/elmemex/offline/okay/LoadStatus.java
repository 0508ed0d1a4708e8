package com.elmemex.offline.okay;

/**
 * The statuses a PlaylistManager stores and broadcasts. The names are persisted in shared
 * preferences, so renaming one breaks reading a status stored under the old name.
 */
public enum LoadStatus {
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
