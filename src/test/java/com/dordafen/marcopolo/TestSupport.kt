/*
 * Holds the shared test helpers: a Geocoder shadow whose answers tests set through its companion,
 * and builders for addresses and marker text. It also has extensions on the MainActivity compose
 * rule that grant permissions, simulate GPS fixes, answer permission requests and poll for text.
 * reachMap chains these so a test starts on the map with a known fix.
 */
package com.dordafen.marcopolo

import android.Manifest
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.IOException
import java.util.Locale
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Answers every Geocoder the app makes with what the test sets; Robolectric's own answers per instance. */
@Implements(Geocoder::class)
class ShadowTestGeocoder {
    /**
     * maxResults is ignored, so the whole list set by the test comes back.
     */
    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> = answer(reverse)

    @Implementation
    fun getFromLocationName(locationName: String, maxResults: Int): List<Address> {
        // The query is recorded before any failure is thrown.
        searched += locationName
        return answer(places)
    }

    /**
     * This state is static and shared by every Geocoder and every test in the run, so reset must
     * be called before each test.
     */
    companion object {
        var reverse = emptyList<Address>()
        var places = emptyList<Address>()
        var failure: IOException? = null
        val searched = mutableListOf<String>()

        private fun answer(addresses: List<Address>): List<Address> = failure?.let { throw it } ?: addresses

        fun reset() {
            reverse = emptyList(); places = emptyList(); failure = null; searched.clear()
        }
    }
}

fun address(build: Address.() -> Unit) = Address(Locale.US).apply(build)

/**
 * Matches the stub Marker's text; the numbers print as doubles, so 1.0 stays 1.0.
 */
fun markerAt(latitude: Double, longitude: Double) = "Current Location\n$latitude, $longitude"

typealias MainRule = AndroidComposeTestRule<*, MainActivity>

fun MainRule.sendFix(latitude: Double, longitude: Double) {
    val fix = Location(LocationManager.GPS_PROVIDER).also {
        it.latitude = latitude; it.longitude = longitude; it.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }
    // Reaches the listeners registered for the GPS provider, which is where the fused location
    // stub subscribes.
    shadowOf(activity.getSystemService(LocationManager::class.java)).simulateLocation(fix)
    waitForIdle()
}

/** Grants the four permissions, presses "Polo!" and sends a fix, as the landing screen starts the job. */
fun MainRule.reachMap(latitude: Double, longitude: Double) {
    shadowOf(activity.application).grantPermissions(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.READ_CONTACTS, Manifest.permission.SEND_SMS
    )
    onNodeWithText("Polo!").performClick()
    onNodeWithText("Finding location...").assertExists()
    sendFix(latitude, longitude)
}

/** Answers the activity's last permission request, one result per permission it asked. */
fun MainRule.answerPermissions(vararg answers: Int) {
    val request = shadowOf(activity).lastRequestedPermission
    // The answers must follow the order and count of the requested permissions.
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, answers)
    waitForIdle()
}

/** Waits for work the app does off the main thread, letting the main looper run meanwhile. */
fun MainRule.waitFor(condition: () -> Boolean) = waitUntil(5000) { waitForIdle(); condition() }

/** The rows of the screen's list (contacts or places). */
fun MainRule.rows() = onNode(hasScrollToIndexAction()).onChildren()

fun MainRule.waitForText(text: String) = waitFor { onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
