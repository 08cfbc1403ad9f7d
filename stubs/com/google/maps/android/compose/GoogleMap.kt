// Stand-in for the Compose map of Google Play services' maps SDK, whose renderer lives in the Play
// services app on a device and is not on these machines. Only the members the app calls: GoogleMap
// draws a plain box and composes its content; a Marker shows its title and position as text, in
// its hue. No tiles, no gestures.
package com.google.maps.android.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions

data class MapProperties(
    val isMyLocationEnabled: Boolean,
    val mapStyleOptions: MapStyleOptions
)

data class MapUiSettings(
    val compassEnabled: Boolean,
    val indoorLevelPickerEnabled: Boolean,
    val mapToolbarEnabled: Boolean,
    val myLocationButtonEnabled: Boolean,
    val rotationGesturesEnabled: Boolean,
    val scrollGesturesEnabled: Boolean,
    val tiltGesturesEnabled: Boolean,
    val zoomControlsEnabled: Boolean,
    val zoomGesturesEnabled: Boolean
)

class CameraPositionState {
    var position: CameraPosition? = null
}

@Composable
fun rememberCameraPositionState(init: CameraPositionState.() -> Unit) =
    remember { CameraPositionState().apply(init) }

class MarkerState(val position: LatLng)

@Composable
fun GoogleMap(
    modifier: Modifier,
    cameraPositionState: CameraPositionState,
    properties: MapProperties,
    uiSettings: MapUiSettings,
    content: @Composable () -> Unit
) {
    /**
     * Camera state, properties and UI settings are ignored here, whereas the real map applies
     * them.
     */
    Box(modifier.background(Color(0xFFDDE6D5)), contentAlignment = Alignment.Center) { content() }
}

@Composable
fun Marker(state: MarkerState, title: String, icon: BitmapDescriptor) {
    // Always shows the title, whereas the real Marker shows it only in its info window.
    Text("$title\n${state.position.latitude}, ${state.position.longitude}", color = Color.hsv(icon.hue, 1f, 0.5f))
}
