/*
 * Pairs a place's address text with its map coordinates as one result.
 */
package com.dordafen.marcopolo

import com.google.android.gms.maps.model.LatLng

data class SearchResult(
    val formattedAddress: String,
    val latLng: LatLng
)
