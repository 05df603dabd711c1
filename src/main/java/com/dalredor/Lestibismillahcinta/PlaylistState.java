package com.dalredor.Lestibismillahcinta;

/**
 * The steps of a PlaylistManager; the name of the last one is kept in its SharedPreferences.
 */
public enum PlaylistState {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
