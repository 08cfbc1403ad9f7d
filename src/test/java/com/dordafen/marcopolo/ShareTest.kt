/*
 * Tests sharing the found location by SMS, with a PhoneBook provider standing in for the contacts
 * provider. Each test reaches the map at 48.85, 2.35, presses Share, picks a contact and drives
 * the countdown with the compose clock. It then reads the text the SMS shadow recorded and the
 * toasts.
 */
package com.dordafen.marcopolo

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.PackageManager
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.telephony.SmsManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowToast

/** The phone book: one row per phone number, as the contacts provider answers Phone.CONTENT_URI. */
class PhoneBook(vararg rows: Pair<String, String>) : ContentProvider() {
    /**
     * An in-memory database whose columns display_name and data1 are the contacts provider's
     * column names for display name and phone number, so the app's query runs here unchanged.
     */
    private val db = SQLiteDatabase.create(null).apply {
        execSQL("CREATE TABLE phone (display_name TEXT, data1 TEXT)")
        rows.forEach { execSQL("INSERT INTO phone VALUES (?, ?)", arrayOf(it.first, it.second)) }
    }

    override fun onCreate() = true
    /**
     * Projection, selection and sort order go straight to SQLite, and the uri is ignored.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?) =
        db.query("phone", projection, selection, args, null, null, sortOrder)
    override fun getType(uri: Uri) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class ShareTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun share(vararg rows: Pair<String, String>) {
        // Registering under the contacts authority replaces any earlier provider, which the second
        // test relies on to empty the phone book.
        ShadowContentResolver.registerProviderInternal("com.android.contacts", PhoneBook(*rows))
        compose.reachMap(48.85, 2.35)
        compose.onNodeWithText("Share").performClick()
    }

    /**
     * Null until the app sends a text.
     */
    private fun sentSms() = shadowOf(SmsManager.getDefault()).lastSentTextMessageParams

    @Test
    fun pickedContactGetsTheMapLinkWhenTheCountdownEnds() {
        share("Zoe Park" to "555-0101", "Bob Stone" to "555-0101", "Amy Lee" to "555-0102")
        compose.waitForText("Select Contact")
        val names = compose.rows().fetchSemanticsNodes()
            .map { it.config[SemanticsProperties.Text].joinToString() }
        // Zoe Park shares Bob Stone's number and is left out; the remaining contacts come in name
        // order.
        assertEquals(listOf("Amy Lee", "Bob Stone"), names)

        compose.onNodeWithText("Bob Stone").performClick()
        compose.onNodeWithText("Sharing with").assertExists()
        compose.onNodeWithText("Stone").assertExists()
        // After 3 s the countdown shows 2, and tapping it brings back 5. So nothing is sent 4 s
        // later, and 2.5 s more sends the text.
        compose.mainClock.advanceTimeBy(3000)
        compose.onNodeWithText("2").performClick()
        compose.onNodeWithText("5").assertExists()
        compose.mainClock.advanceTimeBy(4000)
        assertNull(sentSms())

        compose.mainClock.advanceTimeBy(2500)
        assertEquals("555-0101", sentSms().destinationAddress)
        // The link carries the fix's latitude and longitude as given.
        assertEquals("Here I am: https://www.google.com/maps?q=48.85,2.35", sentSms().text)
        assertEquals("Location shared!", ShadowToast.getTextOfLatestToast())
        compose.onNodeWithText("Polo!").assertExists()
    }

    @Test
    fun branchesBackToTheMap() {
        share("Amy Lee" to "555-0102")
        compose.waitForText("Amy Lee")
        compose.onNodeWithText("Amy Lee").performClick()
        // Cancelling sends nothing, even 7 s later, and returns to the map.
        compose.onNodeWithText("Wait, don't send it!").performClick()
        compose.mainClock.advanceTimeBy(7000)
        assertNull(sentSms())
        compose.onNodeWithText("Share").assertExists()

        ShadowContentResolver.registerProviderInternal("com.android.contacts", PhoneBook())
        compose.onNodeWithText("Share").performClick()
        // An empty phone book gives a toast and leaves the app on the map.
        compose.waitFor { ShadowToast.getTextOfLatestToast() == "No matching contacts found" }
        compose.onNodeWithText("Share").assertExists()

        shadowOf(compose.activity.application).denyPermissions(Manifest.permission.READ_CONTACTS)
        compose.onNodeWithText("Share").performClick()
        // Only contacts is asked for here, so one denied answer is enough.
        compose.answerPermissions(PackageManager.PERMISSION_DENIED)
        assertEquals("Contact permission needed to share location", ShadowToast.getTextOfLatestToast())
        compose.onNodeWithText("Share").assertExists()
    }
}
