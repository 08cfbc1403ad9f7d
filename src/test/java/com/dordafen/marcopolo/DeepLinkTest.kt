/*
 * Checks that each test-link button in DeepLinkTestActivity fires an intent that the manifest
 * routes to MainActivity.
 */
package com.dordafen.marcopolo

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeepLinkTest {
    @get:Rule
    val compose = createAndroidComposeRule<DeepLinkTestActivity>()

    @Test
    fun bothLinksOpenMainActivity() {
        for (button in listOf("Test Custom Scheme", "Test HTTPS Scheme")) {
            compose.onNodeWithText(button).performClick()
            // nextStartedActivity takes the intent this click started, so each turn sees only its
            // own. If no filter matches, resolveActivity gives null and the assert fails with the
            // button label as its message.
            val link = shadowOf(compose.activity).nextStartedActivity
            val target = compose.activity.packageManager.resolveActivity(link, 0)?.activityInfo?.name
            assertEquals(button, MainActivity::class.java.name, target)
        }
    }
}
