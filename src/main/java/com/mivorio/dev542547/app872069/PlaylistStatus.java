/*
 * States of a playlist manager across its load, expand and save phases, each with in-progress,
 * success, failure and cancellation values.
 */
package com.mivorio.dev542547.app872069;

/**
 * The state of a screen's playlist manager. The managers store and broadcast it by name() and read
 * it back with valueOf, so the names must not change.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
