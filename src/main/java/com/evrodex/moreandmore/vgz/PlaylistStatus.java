/*
 * Names each phase of a playlist job (loading, expanding, saving) with its running, finished,
 * failed and cancelled states, plus UNKNOWN, STALE and NOT_FOUND.
 */
package com.evrodex.moreandmore.vgz;

/**
 * The state of the playlist manager's last job, as it stores it for other components.
 */
public enum PlaylistStatus {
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
