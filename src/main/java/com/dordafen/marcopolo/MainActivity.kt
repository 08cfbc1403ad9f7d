package com.dordafen.marcopolo

import android.Manifest
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.os.Bundle
import android.os.Looper
import android.provider.ContactsContract
import android.telephony.SmsManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.maps.model.LatLng
import java.io.IOException
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {
    private val allPermissions = arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.READ_CONTACTS,
        Manifest.permission.SEND_SMS
    )

    private val requestPermissionLauncher: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        if (permissions.values.all { it }) {
            findLocation()
        } else {
            currentScreen = Screen.PermissionDenied
        }
    }

    private val pickContact = registerForActivityResult(ActivityResultContracts.PickContact()) { uri ->
        uri?.let {
            val cursor = contentResolver.query(it, arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER), null, null, null)
            cursor?.use { c ->
                if (c.moveToFirst()) {
                    val phoneNumber = c.getString(0)
                    currentLocation?.let { location ->
                        sendLocationViaSMS(phoneNumber, location)
                    }
                }
            }
        }
    }

    private val requestContactsPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            loadContacts()
        } else {
            Toast.makeText(this, "Contact permission needed to share location", Toast.LENGTH_SHORT).show()
            currentScreen = Screen.Map
        }
    }

    sealed class Screen {
        object Landing : Screen()
        object Loading : Screen()
        object Map : Screen()
        object PermissionDenied : Screen()
        object Contacts : Screen()
        data class Confirmation(val contact: Contact) : Screen()
    }

    private var currentScreen by mutableStateOf<Screen>(Screen.Landing)
    private var currentLocation by mutableStateOf<Location?>(null)
    private var searchQuery by mutableStateOf("")
    private var searchResults by mutableStateOf<List<SearchResult>>(emptyList())
    private var isSearching by mutableStateOf(false)
    /**
     * SupervisorJob keeps one failed child from cancelling later searches and loads; the scope is
     * cancelled in onDestroy.
     */
    private val searchScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private var locationPermissionDenied by mutableStateOf(false)

    private var contacts by mutableStateOf<List<Contact>>(emptyList())
    private var isLoadingContacts by mutableStateOf(false)

    private lateinit var fusedLocationClient: FusedLocationProviderClient

    private fun findLocation() {
        try {
            currentScreen = Screen.Loading
            
            // Requests high accuracy every 5 s, at most every 2 s, with batching delay capped at 5
            // s.
            val locationRequest = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 5000)
                .setWaitForAccurateLocation(false)
                .setMinUpdateIntervalMillis(2000)
                .setMaxUpdateDelayMillis(5000)
                .build()

            val locationCallback = object : LocationCallback() {
                override fun onLocationResult(locationResult: LocationResult) {
                    locationResult.lastLocation?.let { location ->
                        currentLocation = location
                        currentScreen = Screen.Map
                    } ?: run {
                        // A result with no location is shown as the permission-denied screen, the
                        // same as a refused permission.
                        currentScreen = Screen.PermissionDenied
                    }
                    // One-shot fix: updates stop after the first result, so a later fix never
                    // overwrites currentLocation or pulls the user back to the map every few
                    // seconds.
                    fusedLocationClient.removeLocationUpdates(this)
                }
            }

            fusedLocationClient.requestLocationUpdates(
                locationRequest,
                locationCallback,
                Looper.getMainLooper()
            )
        } catch (e: SecurityException) {
            // requestLocationUpdates throws SecurityException when location permission is missing
            // at call time, e.g. revoked after the check.
            currentScreen = Screen.PermissionDenied
        }
    }

    private fun checkAllPermissions() {
        if (allPermissions.all { 
                ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED 
            }) {
            findLocation()
        } else {
            requestPermissionLauncher.launch(allPermissions)
        }
    }

    private fun searchLocation(query: String) {
        // Queries shorter than 3 characters clear the results without calling the geocoder.
        if (query.length < 3) {
            searchResults = emptyList()
            return
        }

        isSearching = true
        searchScope.launch {
            try {
                val geocoder = Geocoder(this@MainActivity, Locale.getDefault())
                // The geocoder call blocks, so it runs on IO; the assignments after it run on Main
                // because searchScope uses Dispatchers.Main.
                val addresses = withContext(Dispatchers.IO) {
                    @Suppress("DEPRECATION")
                    geocoder.getFromLocationName(query, 5)
                }
                
                // Addresses without a first address line are dropped; a null list becomes empty.
                searchResults = addresses?.mapNotNull { address ->
                    address.getAddressLine(0)?.let { 
                        SearchResult(it, LatLng(address.latitude, address.longitude))
                    }
                } ?: emptyList()
            } catch (e: IOException) {
                Toast.makeText(this@MainActivity, "Search failed", Toast.LENGTH_SHORT).show()
                searchResults = emptyList()
            } finally {
                // Cleared whether the search succeeds or throws.
                isSearching = false
            }
        }
    }

    private fun onSearchResultSelected(result: SearchResult) {
        // Wraps the chosen result as a Location so the map and SMS treat it like a device fix.
        val location = Location("").apply {
            latitude = result.latLng.latitude
            longitude = result.latLng.longitude
        }
        currentLocation = location
        currentScreen = Screen.Map
    }

    private fun getAddressFromLocation(location: Location, onAddressFound: (String) -> Unit) {
        try {
            val geocoder = Geocoder(this, Locale.getDefault())
            searchScope.launch(Dispatchers.IO) {
                try {
                    @Suppress("DEPRECATION")
                    val addresses = geocoder.getFromLocation(location.latitude, location.longitude, 1)
                    
                    // featureName is skipped when it only repeats the street number. For example,
                    // number "12", street "Main St", city "Springfield", state "IL" gives "12 Main
                    // St\nSpringfield, IL".
                    val address = addresses?.firstOrNull()?.let { addr ->
                        // Get business name if available
                        val businessName = addr.featureName.takeIf { it != addr.subThoroughfare }
                        
                        // Combine street number and street name
                        val streetAddress = listOfNotNull(
                            addr.subThoroughfare,  // street number
                            addr.thoroughfare      // street name
                        ).joinToString(" ")
                        
                        // Get city and state
                        val cityStateCountry = listOfNotNull(
                            addr.locality,        // city
                            addr.adminArea        // state
                        ).joinToString(", ")
                        
                        // Combine all parts with newlines
                        buildString {
                            if (!businessName.isNullOrBlank()) {
                                append(businessName)
                                append("\n")
                            }
                            append(streetAddress)
                            append("\n")
                            append(cityStateCountry)
                        }
                    } ?: "Location found"
                    
                    // The callback writes Compose state, so it is switched back to Main.
                    withContext(Dispatchers.Main) {
                        onAddressFound(address)
                    }
                } catch (e: IOException) {
                    withContext(Dispatchers.Main) {
                        onAddressFound("Location found")
                    }
                }
            }
        } catch (e: Exception) {
            onAddressFound("Location found")
        }
    }

    private fun sendLocationViaSMS(phoneNumber: String, location: Location) {
        val mapLink = "https://www.google.com/maps?q=${location.latitude},${location.longitude}"
        val message = "Here I am: $mapLink"
        
        try {
            val smsManager = SmsManager.getDefault()
            // No sent or delivery intents are passed, so the toast confirms only that the message
            // was handed off, not that it arrived.
            smsManager.sendTextMessage(phoneNumber, null, message, null, null)
            Toast.makeText(this, "Location shared!", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(this, "Failed to send SMS", Toast.LENGTH_SHORT).show()
        }
    }

    private fun loadContacts() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            isLoadingContacts = true
            searchScope.launch(Dispatchers.IO) {
                val contactsList = mutableListOf<Contact>()
                
                // Sorted by display name so the list and the duplicate filter follow name order.
                contentResolver.query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    arrayOf(
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER
                    ),
                    null,
                    null,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
                )?.use { cursor ->
                    while (cursor.moveToNext()) {
                        val name = cursor.getString(0)
                        val number = cursor.getString(1)
                        contactsList.add(Contact(name, number))
                    }
                }

                withContext(Dispatchers.Main) {
                    // Keeps the first row per exact number string in name order; the query returns
                    // one row per phone, so a contact with several numbers can appear several
                    // times, and the same number formatted differently stays duplicated.
                    contacts = contactsList.distinctBy { it.phoneNumber }
                    isLoadingContacts = false
                    
                    // With no contacts, the user is sent back to the map instead of an empty list.
                    if (contacts.isEmpty()) {
                        Toast.makeText(this@MainActivity, "No matching contacts found", Toast.LENGTH_SHORT).show()
                        currentScreen = Screen.Map
                    } else {
                        currentScreen = Screen.Contacts
                    }
                }
            }
        } else {
            // On grant, the permission callback calls loadContacts again, which then passes this
            // check.
            requestContactsPermissionLauncher.launch(Manifest.permission.READ_CONTACTS)
        }
    }

    fun shareLocation() {
        // Always load contacts instead of launching picker
        loadContacts()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must be set before any findLocation call, which only happens from the UI built below.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        
        setContent {
            // Held outside the when, so the Confirmation screen shows the address last resolved on
            // the map.
            var addressText by remember { mutableStateOf("") }
            
            when (val screen = currentScreen) {
                is Screen.Landing -> LandingScreen(onFindMeClick = { checkAllPermissions() })
                is Screen.Loading -> LoadingScreen()
                is Screen.Map -> {
                    val location = currentLocation
                    if (location != null) {
                        // Keyed on location, so the reverse lookup reruns only when the location
                        // changes, not on every recomposition.
                        LaunchedEffect(location) {
                            getAddressFromLocation(location) { address ->
                                addressText = address
                            }
                        }
                    }

                    MapScreen(
                        location = currentLocation,
                        address = addressText,
                        onHomeClick = { currentScreen = Screen.Landing }
                    )
                }
                is Screen.Contacts -> {
                    ContactsScreen(
                        contacts = contacts,
                        isLoading = isLoadingContacts,
                        onContactSelected = { contact -> 
                            currentScreen = Screen.Confirmation(contact)
                        },
                        onBack = { currentScreen = Screen.Map }
                    )
                }
                is Screen.Confirmation -> {
                    ConfirmationScreen(
                        contact = screen.contact,
                        address = addressText,
                        onBack = { currentScreen = Screen.Map },
                        onSend = {
                            currentLocation?.let { location ->
                                sendLocationViaSMS(screen.contact.phoneNumber, location)
                            }
                            currentScreen = Screen.Landing
                        }
                    )
                }
                is Screen.PermissionDenied -> {
                    PermissionDeniedScreen()
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels pending geocoding and contact loads so they stop writing state after the
        // activity is gone.
        searchScope.cancel()
    }
}
