/*
 * Tests place search from the map. Each test reaches the map, opens Search, sets the geocoder's
 * forward answers and types into the one text field. It then reads the list rows, the marker or a
 * toast.
 */
package com.dordafen.marcopolo

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTestGeocoder::class])
class SearchTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun place(line: String?, latitude: Double, longitude: Double) = address {
        if (line != null) setAddressLine(0, line)
        this.latitude = latitude; this.longitude = longitude
    }

    private fun search(query: String) = compose.onNode(hasSetTextAction()).performTextReplacement(query)

    @Before
    fun openSearch() {
        ShadowTestGeocoder.reset()
        compose.reachMap(1.0, 1.0)
        compose.onNodeWithContentDescription("Search").performClick()
    }

    @Test
    fun pickedPlaceIsShownOnTheMap() {
        ShadowTestGeocoder.places = listOf(place("Town Hall, Springfield", 39.8, -89.6), place("Main St, Shelbyville", 39.4, -88.8))
        search("Springfield")
        compose.waitForText("Main St, Shelbyville")
        // Picking a row moves the marker, still titled Current Location, to that place's
        // coordinates.
        compose.onNodeWithText("Town Hall, Springfield").performClick()
        compose.waitForText(markerAt(39.8, -89.6))
    }

    @Test
    fun searchRules() {
        ShadowTestGeocoder.places = listOf(place(null, 2.0, 2.0), place("Main St, Shelbyville", 39.4, -88.8))
        search("Ma")
        // Two letters reach neither the geocoder nor the list.
        assertEquals(emptyList<String>(), ShadowTestGeocoder.searched)
        compose.rows().assertCountEquals(0)

        search("Main")
        compose.waitForText("Main St, Shelbyville")
        // Two places come back but only one row shows: the one with no address line is left out.
        compose.rows().assertCountEquals(1)

        ShadowTestGeocoder.failure = IOException("offline")
        search("Main St")
        compose.waitFor { ShadowToast.getTextOfLatestToast() == "Search failed" }
        // A failed lookup also clears the rows shown for the last query.
        compose.rows().assertCountEquals(0)
    }
}
