/*
 * Drives the Polo! flow on MainActivity with the geocoder shadow. Each test grants or answers the
 * permissions, simulates a GPS fix, and then reads the marker text and the address shown under it.
 * Reverse-geocoding answers are set on ShadowTestGeocoder before each fix, and reset clears them
 * because they live in a shared companion object.
 */
package com.dordafen.marcopolo

import android.Manifest
import android.content.pm.PackageManager
import android.location.Address
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.time.Duration
import java.io.IOException
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTestGeocoder::class])
class FindMeTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Its feature name only repeats the street number, so the shown address starts at the street
     * line.
     */
    private val street = address {
        featureName = "12"; subThoroughfare = "12"; thoroughfare = "Main St"; locality = "Springfield"; adminArea = "IL"
    }

    @Before
    fun reset() = ShadowTestGeocoder.reset()

    @Test
    fun poloFindsTheFixAndShowsItOnTheMapWithItsAddress() {
        ShadowTestGeocoder.reverse = listOf(street)
        compose.reachMap(39.78, -89.65)
        compose.onNodeWithText(markerAt(39.78, -89.65)).assertExists()
        compose.waitForText("12 Main St\nSpringfield, IL")

        // The first fix ended the updates: a later one, past the request's interval, moves nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        compose.sendFix(40.0, -90.0)
        compose.onNodeWithText(markerAt(39.78, -89.65)).assertExists()

        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithText("Polo!").assertExists()
    }

    @Test
    fun approximateLocationAloneFindsTheFix() {
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        compose.onNodeWithText("Polo!").performClick()
        // The answers are fine, coarse, contacts and SMS. With only coarse location granted, the
        // app still waits for a fix.
        compose.answerPermissions(denied, granted, denied, denied)
        compose.onNodeWithText("Finding location...").assertExists()
        compose.sendFix(39.78, -89.65)
        compose.onNodeWithText(markerAt(39.78, -89.65)).assertExists()
    }

    @Test
    fun aRefusedLocationShowsSorry() {
        compose.onNodeWithText("Polo!").performClick()
        // Both location answers are denied, so granting contacts and SMS does not help.
        compose.answerPermissions(denied, denied, granted, granted)
        compose.onNodeWithText("Sorry!").assertExists()
    }

    // Answers in the order "Polo!" asks: fine and coarse location, contacts, SMS.
    private val granted = PackageManager.PERMISSION_GRANTED
    private val denied = PackageManager.PERMISSION_DENIED

    /** The job's test covers a business name that only repeats the street number. */
    @Test
    fun addressRules() {
        // Each pair is a geocoder answer and the text it shows. No address and a failed lookup
        // (null here) both fall back to Location found. A feature name that differs from the
        // street number gets its own first line.
        val cases = listOf(
            emptyList<Address>() to "Location found",
            listOf(address { featureName = "Town Hall"; subThoroughfare = "12"; thoroughfare = "Main St"; locality = "Springfield"; adminArea = "IL" })
                to "Town Hall\n12 Main St\nSpringfield, IL",
            null to "Location found"
        )
        cases.forEachIndexed { i, (answer, shown) ->
            ShadowTestGeocoder.reverse = answer.orEmpty()
            ShadowTestGeocoder.failure = if (answer == null) IOException("offline") else null
            // Only the first case grants permissions and reaches the map. The later cases go back,
            // press Polo! again and send fixes at latitude 2.0 and then 3.0.
            if (i == 0) compose.reachMap(1.0, 1.0) else {
                compose.onNodeWithContentDescription("Back").performClick()
                compose.onNodeWithText("Polo!").performClick()
                compose.sendFix(1.0 + i, 1.0)
            }
            compose.waitForText(shown)
        }
    }
}
