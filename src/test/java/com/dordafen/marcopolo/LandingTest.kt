/*
 * Checks that MainActivity opens on the landing screen with both the Marco? and Polo! labels
 * displayed, before any permission or fix.
 */
package com.dordafen.marcopolo

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LandingTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsMarcoAndPolo() {
        compose.onNodeWithText("Marco?").assertIsDisplayed()
        compose.onNodeWithText("Polo!").assertIsDisplayed()
    }
}
