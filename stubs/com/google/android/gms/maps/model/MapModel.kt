// Stand-in for the map model classes of Google Play services' maps SDK, which is not on these
// machines. Only the members the app calls: plain values that the map stand-in in
// com.google.maps.android.compose shows.
package com.google.android.gms.maps.model

/**
 * Unlike the real LatLng, latitude is not clamped and longitude is not wrapped.
 */
data class LatLng(val latitude: Double, val longitude: Double)

data class CameraPosition(val target: LatLng, val zoom: Float) {
    companion object {
        fun fromLatLngZoom(target: LatLng, zoom: Float) = CameraPosition(target, zoom)
    }
}

class MapStyleOptions(val json: String)

class BitmapDescriptor(val hue: Float)

object BitmapDescriptorFactory {
    const val HUE_CYAN = 180f

    fun defaultMarker(hue: Float) = BitmapDescriptor(hue)
}
