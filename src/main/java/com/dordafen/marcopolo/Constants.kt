/*
 * Shared compile-time constants for update timing, map zoom and search-result limits.
 */
package com.dordafen.marcopolo

object Constants {
    const val MIN_UPDATE_INTERVAL = 2000L
    const val MAX_UPDATE_DELAY = 5000L
    const val MAP_ZOOM_LEVEL = 17f
    const val LOCATION_UPDATE_INTERVAL = 5000L
    const val MAX_SEARCH_RESULTS = 5
}
