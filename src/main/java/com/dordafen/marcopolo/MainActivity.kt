/*
 * Runs a single-activity Compose app that finds the device's position, shows it on a styled map
 * with a reverse-geocoded address, and texts a Google Maps link to a chosen contact.
 * `MainActivity` holds all app state in Compose `mutableStateOf` fields, and `setContent` picks a
 * screen composable from `currentScreen` on every recomposition. Screens never change state
 * themselves; they call lambdas that write those fields. Permission checks run before location is
 * requested and before contacts are read. Location updates, geocoding and contact queries run
 * through callbacks or `searchScope` coroutines and write their results back on the main thread.
 * The confirmation screen counts down before the SMS is sent, and tapping the count restarts it.
 */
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
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import androidx.core.content.ContextCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.MapProperties
import com.google.maps.android.compose.MapUiSettings
import com.google.maps.android.compose.Marker
import com.google.maps.android.compose.MarkerState
import com.google.maps.android.compose.rememberCameraPositionState
import java.io.IOException
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Acts as both state holder and navigator: every field backed by `mutableStateOf` is read inside
 * `setContent`, so assigning one of them recomposes the current screen.
 */
class MainActivity : ComponentActivity() {
    /**
     * Requested together on the first tap of "Polo!", so a single system prompt covers location,
     * contacts and SMS.
     */
    private val allPermissions = arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.READ_CONTACTS,
        Manifest.permission.SEND_SMS
    )

    /**
     * Only location decides the next step: if either the fine or the coarse grant comes back true,
     * the app goes on to locate the device even when contacts or SMS were refused. The missing
     * grants are requested again later by `loadContacts`, or surface as a failed send.
     */
    private val requestPermissionLauncher: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        if (permissions[Manifest.permission.ACCESS_FINE_LOCATION] == true || permissions[Manifest.permission.ACCESS_COARSE_LOCATION] == true) {
            findLocation()
        } else {
            currentScreen = Screen.PermissionDenied
        }
    }

    /**
     * Reads the first phone number from the picked contact's URI and texts the current location to
     * it. The projection has a single column, so index 0 is that number. Nothing is sent while
     * `currentLocation` is still null.
     */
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

    /**
     * On a grant this calls `loadContacts` again, which now passes its permission check and starts
     * the query. On a refusal it returns to the map with a toast.
     */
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

    /**
     * Every navigation target is a singleton except `Confirmation`, which carries the contact
     * chosen on the contacts list so the countdown screen knows whom to text.
     */
    sealed class Screen {
        object Landing : Screen()
        object Loading : Screen()
        object Map : Screen()
        object PermissionDenied : Screen()
        object Contacts : Screen()
        object Search : Screen()
        data class Confirmation(val contact: Contact) : Screen()
    }

    /**
     * Starts on `Landing`; `onCreate` maps each value to exactly one screen composable.
     */
    private var currentScreen by mutableStateOf<Screen>(Screen.Landing)
    private var currentLocation by mutableStateOf<Location?>(null)
    private var searchQuery by mutableStateOf("")
    private var searchResults by mutableStateOf<List<SearchResult>>(emptyList())
    private var isSearching by mutableStateOf(false)
    /**
     * One scope on the main dispatcher serves search, reverse geocoding and contact loading.
     * `SupervisorJob` keeps one failed child from cancelling the others, and `onDestroy` cancels
     * the whole scope.
     */
    private val searchScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private var locationPermissionDenied by mutableStateOf(false)

    private var contacts by mutableStateOf<List<Contact>>(emptyList())
    private var isLoadingContacts by mutableStateOf(false)

    /**
     * Assigned in `onCreate` before `setContent`, so every later path that reaches `findLocation`
     * sees it initialised.
     */
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    /**
     * Kept so `onDestroy` can unregister the callback if no location result ever arrived.
     */
    private var pendingLocationCallback: LocationCallback? = null

    /**
     * Treats location updates as a one-shot lookup: it shows `Loading`, registers for
     * high-accuracy updates, and the first result either stores the location and opens the map or
     * ends on `PermissionDenied`.
     */
    private fun findLocation() {
        try {
            currentScreen = Screen.Loading
            
            // The interval values come from `Constants`. With `setWaitForAccurateLocation(false)`
            // the first fix is delivered without waiting for a precise one.
            val locationRequest = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, Constants.LOCATION_UPDATE_INTERVAL)
                .setWaitForAccurateLocation(false)
                .setMinUpdateIntervalMillis(Constants.MIN_UPDATE_INTERVAL)
                .setMaxUpdateDelayMillis(Constants.MAX_UPDATE_DELAY)
                .build()

            val locationCallback = object : LocationCallback() {
                override fun onLocationResult(locationResult: LocationResult) {
                    // A result with no `lastLocation` is handled the same way as a denied
                    // permission.
                    locationResult.lastLocation?.let { location ->
                        currentLocation = location
                        currentScreen = Screen.Map
                    } ?: run {
                        currentScreen = Screen.PermissionDenied
                    }
                    // Unregistering right after the first result is what makes the lookup
                    // one-shot. Without it, later fixes would keep overwriting `currentLocation`
                    // and forcing the map screen.
                    fusedLocationClient.removeLocationUpdates(this)
                }
            }

            pendingLocationCallback = locationCallback
            fusedLocationClient.requestLocationUpdates(
                locationRequest,
                locationCallback,
                Looper.getMainLooper()
            )
        } catch (e: SecurityException) {
            // `requestLocationUpdates` throws this when no location permission is held.
            currentScreen = Screen.PermissionDenied
        }
    }

    /**
     * Goes straight to the location lookup only when all four permissions are already granted. If
     * even one is missing, the full set is requested and `requestPermissionLauncher` decides what
     * happens next.
     */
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
        // Queries of one or two characters clear the list without calling the geocoder. For
        // example, typing "Pa" shows nothing, and "Par" starts the first lookup.
        if (query.length < 3) {
            searchResults = emptyList()
            return
        }

        isSearching = true
        searchScope.launch {
            try {
                val geocoder = Geocoder(this@MainActivity, Locale.getDefault())
                // Forward geocoding blocks on network I/O, so it runs on the IO dispatcher. The
                // result comes back to the main-dispatched coroutine, where the state writes below
                // happen.
                val addresses = withContext(Dispatchers.IO) {
                    @Suppress("DEPRECATION")
                    geocoder.getFromLocationName(query, Constants.MAX_SEARCH_RESULTS)
                }
                
                // Addresses without a first address line are dropped, so the list can hold fewer
                // entries than `Constants.MAX_SEARCH_RESULTS`. A null result list becomes an empty
                // one.
                searchResults = addresses?.mapNotNull { address ->
                    address.getAddressLine(0)?.let { 
                        SearchResult(it, LatLng(address.latitude, address.longitude))
                    }
                } ?: emptyList()
            } catch (e: IOException) {
                Toast.makeText(this@MainActivity, "Search failed", Toast.LENGTH_SHORT).show()
                searchResults = emptyList()
            } finally {
                isSearching = false
            }
        }
    }

    /**
     * Builds a `Location` carrying only latitude and longitude from the chosen result. Switching
     * to `Map` then changes the key of the `LaunchedEffect` in `onCreate`, so the new spot is
     * reverse-geocoded.
     */
    private fun onSearchResultSelected(result: SearchResult) {
        currentLocation = Location("").apply {
            latitude = result.latLng.latitude
            longitude = result.latLng.longitude
        }
        currentScreen = Screen.Map
    }

    /**
     * Reverse-geocodes on the IO dispatcher and always hands a string to `onAddressFound` on the
     * main thread. The string is either a formatted address of up to three lines or "Location
     * found" when the geocoder returns nothing, throws `IOException`, or fails before the
     * coroutine starts.
     */
    private fun getAddressFromLocation(location: Location, onAddressFound: (String) -> Unit) {
        try {
            val geocoder = Geocoder(this, Locale.getDefault())
            searchScope.launch(Dispatchers.IO) {
                try {
                    @Suppress("DEPRECATION")
                    val addresses = geocoder.getFromLocation(location.latitude, location.longitude, 1)
                    
                    // Example: with subThoroughfare "12", thoroughfare "Elm Road", locality
                    // "Riverton" and adminArea "Stateland", the result is "12 Elm Road\nRiverton,
                    // Stateland". A featureName equal to "12" is dropped because it only repeats
                    // the street number. Null parts are skipped by `listOfNotNull`.
                    val address = addresses?.firstOrNull()?.let { addr ->
                        // Get business name if available
                        val businessName = addr.featureName.takeIf { it != addr.subThoroughfare }
                        
                        // Combine street number and street name
                        val streetAddress = listOfNotNull(
                            addr.subThoroughfare,  // street number
                            addr.thoroughfare      // street name
                        ).joinToString(" ")
                        
                        // Get city and state
                        val cityState = listOfNotNull(
                            addr.locality,        // city
                            addr.adminArea        // state
                        ).joinToString(", ")
                        
                        // Combine all parts with newlines
                        buildString {
                            // The business line is added only when it is present and not blank.
                            // The street and city lines are always appended, so they can be empty
                            // strings when the geocoder left those fields null.
                            if (!businessName.isNullOrBlank()) {
                                append(businessName)
                                append("\n")
                            }
                            append(streetAddress)
                            append("\n")
                            append(cityState)
                        }
                    } ?: "Location found"
                    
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
            // Catches failures from creating the `Geocoder` or launching the coroutine, which
            // happen on the calling thread outside the inner try.
            onAddressFound("Location found")
        }
    }

    private fun sendLocationViaSMS(phoneNumber: String, location: Location) {
        val mapLink = "https://www.google.com/maps?q=${location.latitude},${location.longitude}"
        val message = "Here I am: $mapLink"
        
        try {
            val smsManager = SmsManager.getDefault()
            // The sent and delivery intents are null, so no delivery status comes back. "Location
            // shared!" only means the call returned without throwing.
            smsManager.sendTextMessage(phoneNumber, null, message, null, null)
            Toast.makeText(this, "Location shared!", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(this, "Failed to send SMS", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Loads every phone row on the IO dispatcher and switches to the contacts list only after the
     * query finishes. If the permission is missing, it asks for it instead, and the result
     * launcher calls this method again after a grant.
     */
    private fun loadContacts() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            isLoadingContacts = true
            searchScope.launch(Dispatchers.IO) {
                val contactsList = mutableListOf<Contact>()
                
                // The null selection reads all phone rows. Sorting by display name gives the list
                // its alphabetical order.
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
                        // Indexes 0 and 1 follow the projection order: display name first, then
                        // number.
                        val name = cursor.getString(0)
                        val number = cursor.getString(1)
                        contactsList.add(Contact(name, number))
                    }
                }

                withContext(Dispatchers.Main) {
                    // `distinctBy` keeps the first row for each number string. Two contacts
                    // sharing a number leave only the one that sorts first by name, while one
                    // contact with two numbers appears twice.
                    contacts = contactsList.distinctBy { it.phoneNumber }
                    isLoadingContacts = false
                    
                    // An empty result never opens the contacts screen; the user goes back to the
                    // map with a toast instead.
                    if (contacts.isEmpty()) {
                        Toast.makeText(this@MainActivity, "No matching contacts found", Toast.LENGTH_SHORT).show()
                        currentScreen = Screen.Map
                    } else {
                        currentScreen = Screen.Contacts
                    }
                }
            }
        } else {
            requestContactsPermissionLauncher.launch(Manifest.permission.READ_CONTACTS)
        }
    }

    fun shareLocation() {
        // Always load contacts instead of launching picker
        loadContacts()
    }

    /**
     * The client is created before `setContent`, so any callback the UI triggers can use it. The
     * `when` below is the app's only navigation: each `Screen` value renders one composable, and
     * lambdas write `currentScreen` to move between them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        
        setContent {
            // The address is remembered at the `setContent` level rather than inside a screen, so
            // the text fetched for the map is still available when the confirmation screen is
            // built.
            var addressText by remember { mutableStateOf("") }
            
            when (val screen = currentScreen) {
                is Screen.Landing -> LandingScreen(onPoloClick = { checkAllPermissions() })
                is Screen.Loading -> LoadingScreen()
                is Screen.Map -> {
                    val location = currentLocation
                    if (location != null) {
                        // Keyed on the location object, so the address is fetched again whenever
                        // `currentLocation` changes, for example after a search result is chosen.
                        // A null location leaves the previous text in place.
                        LaunchedEffect(location) {
                            getAddressFromLocation(location) { address ->
                                addressText = address
                            }
                        }
                    }

                    MapScreen(
                        location = currentLocation,
                        address = addressText,
                        onBackClick = { currentScreen = Screen.Landing },
                        onSearchClick = { currentScreen = Screen.Search }
                    )
                }
                is Screen.Search -> SearchScreen(
                    query = searchQuery,
                    onQueryChange = { searchQuery = it; searchLocation(it) },
                    results = searchResults,
                    isSearching = isSearching,
                    onResultSelected = ::onSearchResultSelected,
                    onBackClick = { currentScreen = Screen.Map }
                )
                is Screen.Contacts -> {
                    ContactsScreen(
                        contacts = contacts,
                        isLoading = isLoadingContacts,
                        onContactSelected = { contact -> 
                            currentScreen = Screen.Confirmation(contact)
                        },
                        onBackClick = { currentScreen = Screen.Map }
                    )
                }
                is Screen.Confirmation -> {
                    // When the countdown finishes, the location is texted to the contact's number
                    // and the app returns to `Landing`. Cancelling goes back to `Map` and removes
                    // this composable, which stops its countdown before any send.
                    ConfirmationScreen(
                        contact = screen.contact,
                        address = addressText,
                        onCancel = { currentScreen = Screen.Map },
                        onTimerComplete = {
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
        // Cancels pending geocoding, contact loads and location updates so they stop writing state
        // after the activity is gone.
        searchScope.cancel()
        pendingLocationCallback?.let { fusedLocationClient.removeLocationUpdates(it) }
    }
}

/**
 * Draws the start screen as two speech bubbles: a white "Marco?" bubble near the top left and a
 * "Polo!" button. Each bubble gets a small triangular tail drawn on a `Canvas`.
 */
@Composable
fun LandingScreen(onPoloClick: () -> Unit) {
    val eurostileBold = FontFamily(Font(R.font.eurostile_boldextendedtwo_webfont))

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.Center
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 20.dp, top = 50.dp)
                .align(Alignment.TopStart)
        ) {
            // The tail sits 10dp left of the bubble's edge and 15dp down, and `zIndex(1f)` draws
            // it above the white `Surface`.
            Canvas(
                modifier = Modifier
                    .size(20.dp, 20.dp)
                    .offset(x = (-10).dp, y = 15.dp)
                    .zIndex(1f)
            ) {
                // Draw the shape (triangle)
                val path = Path().apply {
                    // The three points make a right triangle with its right angle at the
                    // bottom-right corner, so its slanted edge faces up and to the left.
                    moveTo(0f, size.height)
                    lineTo(size.width, size.height)
                    lineTo(size.width, 0f)
                    close()
                }
                drawPath(
                    path = path,
                    color = Color.White,
                    style = Fill
                )
            }

            Surface(
                modifier = Modifier.padding(end = 16.dp),
                shape = RoundedCornerShape(12.dp),
                color = Color.White
            ) {
                Text(
                    text = "Marco?",
                    modifier = Modifier.padding(horizontal = 24.dp, vertical = 12.dp),
                    color = Color.Black,
                    fontSize = 24.sp,
                    fontFamily = eurostileBold
                )
            }
        }

        Box(
            modifier = Modifier
                .padding(16.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Button(
                onClick = onPoloClick,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF7BDFF2)
                ),
                border = ButtonDefaults.outlinedButtonBorder.copy(
                    brush = SolidColor(Color.White)
                ),
                contentPadding = PaddingValues(horizontal = 52.dp, vertical = 12.dp)
            ) {
                Text(
                    "Polo!",
                    color = Color.Black,
                    fontSize = 30.sp,
                    fontFamily = eurostileBold
                )
            }

            // Placed at the button's bottom centre and moved 10dp down. With `zIndex(-1f)`, the
            // top half of the 20dp square is hidden behind the button, and only the lower 10dp
            // shows as a tail.
            Canvas(
                modifier = Modifier
                    .size(20.dp, 20.dp)
                    .align(Alignment.BottomCenter)
                    .offset(y = 10.dp)
                    .zIndex(-1f)
            ) {
                // Draw the shape (triangle)
                val path = Path().apply {
                    moveTo(0f, 0f)
                    lineTo(size.width, 0f)
                    lineTo(size.width, size.height)
                    close()
                }
                drawPath(
                    path = path,
                    color = Color.White,
                    style = Fill
                )
            }
        }
    }
}

/**
 * Shown by `findLocation` while it waits for the first location result.
 */
@Composable
fun LoadingScreen() {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(48.dp),
                color = Color(0xFF7BDFF2),
                strokeWidth = 4.dp,
            )

            Spacer(modifier = Modifier.height(24.dp))

            Text(
                text = "Finding location...",
                color = Color.White,
                fontSize = 20.sp,
                fontFamily = FontFamily(Font(R.font.eurostile_boldextendedtwo_webfont))
            )
        }
    }
}

/**
 * Shows a fixed, non-interactive map centred on `location`, the address text under it, and a Share
 * button that starts the contact flow.
 */
@Composable
fun MapScreen(
    location: Location?,
    address: String,
    onBackClick: () -> Unit,
    onSearchClick: () -> Unit
) {
    val eurostileBold = FontFamily(Font(R.font.eurostile_boldextendedtwo_webfont))
    // The cast means this composable only works when hosted by `MainActivity`; the Share button
    // needs it to call `shareLocation`.
    val context = LocalContext.current as MainActivity
    // The style JSON is read from the raw resource once per time this screen enters composition,
    // not on every recomposition.
    val mapStyle = remember {
        context.resources.openRawResource(R.raw.map_style).bufferedReader().use { it.readText() }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row {
            IconButton(
                onClick = onBackClick,
                modifier = Modifier
                    .size(36.dp)
                    .background(Color.Black, RoundedCornerShape(8.dp)),
            ) { Icon(Icons.Default.Close, "Back", tint = Color.White) }
            IconButton(onClick = onSearchClick, modifier = Modifier.size(36.dp)) {
                Icon(Icons.Default.Search, "Search", tint = Color.White)
            }
        }

        // `weight(1f)` gives the map all the height left over after the buttons row, the address
        // and the Share button.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(vertical = 16.dp),
            shape = RoundedCornerShape(8.dp)
        ) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.TopStart
            ) {
                val singapore = LatLng(1.35, 103.87)
                // The initializer runs only when the state is first created. A location that
                // changes while this screen stays composed does not move the camera, but returning
                // from Search composes a new state centred on the chosen result. The map falls
                // back to the `singapore` point only when `location` is null.
                val cameraPositionState = rememberCameraPositionState {
                    position = CameraPosition.fromLatLngZoom(
                        location?.let { LatLng(it.latitude, it.longitude) } ?: singapore,
                        15f
                    )
                }

                // All gestures and controls are turned off, so the map stays at zoom 15 on the
                // starting position.
                GoogleMap(
                    modifier = Modifier.fillMaxSize(),
                    cameraPositionState = cameraPositionState,
                    properties = MapProperties(
                        isMyLocationEnabled = false,
                        mapStyleOptions = MapStyleOptions(mapStyle)
                    ),
                    uiSettings = MapUiSettings(
                        compassEnabled = false,
                        indoorLevelPickerEnabled = false,
                        mapToolbarEnabled = false,
                        myLocationButtonEnabled = false,
                        rotationGesturesEnabled = false,
                        scrollGesturesEnabled = false,
                        tiltGesturesEnabled = false,
                        zoomControlsEnabled = false,
                        zoomGesturesEnabled = false
                    )
                ) {
                    // No marker is drawn until a location exists.
                    location?.let {
                        Marker(
                            state = MarkerState(
                                position = LatLng(it.latitude, it.longitude)
                            ),
                            title = "Current Location",
                            icon = BitmapDescriptorFactory.defaultMarker(
                                BitmapDescriptorFactory.HUE_CYAN
                            ),
                        )
                    }
                }
            }
        }

        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 16.dp),
            shape = RoundedCornerShape(16.dp),
            color = Color.Black
        ) {
            Text(
                text = address,
                modifier = Modifier
                    .padding(16.dp)
                    .fillMaxWidth(),
                color = Color.White,
                fontSize = 18.sp,
                textAlign = TextAlign.Center,
                fontFamily = eurostileBold,
            )
        }

        Box(
            modifier = Modifier
                .padding(vertical = 8.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Button(
                onClick = { context.shareLocation() },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF7BDFF2)
                ),
                border = ButtonDefaults.outlinedButtonBorder.copy(
                    brush = SolidColor(Color.White)
                ),
                contentPadding = PaddingValues(horizontal = 52.dp, vertical = 14.dp)
            ) {
                Text(
                    "Share",
                    color = Color.Black,
                    fontSize = 18.sp,
                    fontFamily = eurostileBold
                )
            }

            // The same tail drawing as the landing screen's "Polo!" button, placed under the Share
            // button.
            Canvas(
                modifier = Modifier
                    .size(20.dp, 20.dp)
                    .align(Alignment.BottomCenter)
                    .offset(y = 10.dp)
                    .zIndex(-1f)
            ) {
                // Draw the shape (triangle)
                val path = Path().apply {
                    moveTo(0f, 0f)
                    lineTo(size.width, 0f)
                    lineTo(size.width, size.height)
                    close()
                }
                drawPath(
                    path = path,
                    color = Color.White,
                    style = Fill
                )
            }
        }
    }
}

/**
 * Stateless search UI: the parent owns the query text and results, and each change in the text
 * field goes straight to `onQueryChange`, which also starts the geocoding.
 */
@Composable
fun SearchScreen(
    query: String,
    onQueryChange: (String) -> Unit,
    results: List<SearchResult>,
    isSearching: Boolean,
    onResultSelected: (SearchResult) -> Unit,
    onBackClick: () -> Unit
) {
    val eurostileBold = FontFamily(Font(R.font.eurostile_boldextendedtwo_webfont))
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        IconButton(
            onClick = onBackClick,
            modifier = Modifier
                .size(48.dp)
                .padding(bottom = 16.dp)
                .background(Color.Black, RoundedCornerShape(8.dp)),
        ) { Icon(Icons.Default.Close, "Back", tint = Color.White) }

        OutlinedTextField(
            value = query,
            onValueChange = onQueryChange,
            modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp),
            label = { Text("Search for a place") },
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = Color.White,
                unfocusedTextColor = Color.White,
                focusedBorderColor = Color.White,
                unfocusedBorderColor = Color.White,
            )
        )

        if (isSearching) {
            CircularProgressIndicator(
                modifier = Modifier.align(Alignment.CenterHorizontally),
                color = Color.White
            )
        }

        // Each row is clickable along its full width, and a tap hands the whole `SearchResult` to
        // `onResultSelected`.
        LazyColumn {
            items(results) { result ->
                Text(
                    text = result.formattedAddress,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onResultSelected(result) }
                        .padding(16.dp),
                    color = Color.White,
                )
            }
        }
    }
}

/**
 * Lists contact names only, not numbers. A tap hands the whole `Contact` to `onContactSelected`.
 */
@Composable
fun ContactsScreen(
    contacts: List<Contact>,
    isLoading: Boolean,
    onContactSelected: (Contact) -> Unit,
    onBackClick: () -> Unit
) {
    val eurostileBold = FontFamily(Font(R.font.eurostile_boldextendedtwo_webfont))
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        IconButton(
            onClick = onBackClick,
            modifier = Modifier
                .size(36.dp)
                .background(Color.Black, RoundedCornerShape(8.dp)),
        ) { Icon(Icons.Default.Close, "Back", tint = Color.White) }

        Text(
            text = "Select Contact",
            modifier = Modifier.padding(vertical = 16.dp),
            color = Color.White,
            fontSize = 24.sp,
            fontFamily = eurostileBold,
        )

        // While `isLoading` is true, the spinner replaces the list entirely.
        if (isLoading) {
            CircularProgressIndicator(
                modifier = Modifier.align(Alignment.CenterHorizontally),
                color = Color(0xFF7BDFF2),
            )
        } else {
            LazyColumn {
                items(contacts) { contact ->
                    Text(
                        text = contact.name,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onContactSelected(contact) }
                            .padding(16.dp),
                        color = Color.White,
                        fontFamily = eurostileBold,
                    )
                }
            }
        }
    }
}

/**
 * A countdown that gives the user time to back out before the SMS is sent. `onTimerComplete` is
 * the only path to sending, and the Cancel button avoids it by navigating away.
 */
@Composable
fun ConfirmationScreen(
    contact: Contact,
    address: String,
    onCancel: () -> Unit,
    onTimerComplete: () -> Unit,
) {
    val eurostileBold = FontFamily(Font(R.font.eurostile_boldextendedtwo_webfont))
    var timeLeft by remember { mutableStateOf(5) }
    var resetKey by remember { mutableStateOf(0) }

    // Counts down from 5 and restarts whenever resetKey changes
    LaunchedEffect(resetKey) {
        // Each value is shown for one second before the next. After 0 has been shown for a full
        // second, `onTimerComplete` runs, so an untouched countdown takes about six seconds from 5
        // to the send.
        for (i in 5 downTo 0) {
            timeLeft = i
            delay(1000L)
            if (i == 0) {
                onTimerComplete()
            }
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .padding(16.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = "$timeLeft",
            modifier = Modifier.clickable {
                // Changing the key cancels the running effect and starts a new one, so a tap on
                // the number restarts the count from 5.
                resetKey += 1
            },
            color = Color(0xFF7BDFF2),
            fontSize = 86.sp,
            fontFamily = eurostileBold
        )

        Column(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = 32.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                "Sharing with",
                modifier = Modifier.padding(bottom = 8.dp),
                color = Color.White,
                fontSize = 24.sp,
                fontFamily = eurostileBold,
            )

            // Each space-separated word goes on its own line; a two-word name becomes two stacked
            // lines. Every line after the first moves up 4dp to close the gap.
            val nameLines = contact.name.split(" ")
            Column(
                modifier = Modifier.padding(vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(0.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                nameLines.forEachIndexed { index, line ->
                    Text(
                        text = line,
                        modifier = if (index > 0) Modifier.offset(y = (-4).dp) else Modifier,
                        color = Color(0xFF7BDFF2),
                        fontSize = 32.sp,
                        fontFamily = eurostileBold,
                        textAlign = TextAlign.Center
                    )
                }
            }
        }

        // Pinned to the bottom. Tapping it leaves this screen before the countdown ends, so
        // nothing is sent.
        Button(
            onClick = onCancel,
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp)
                .align(Alignment.BottomCenter),
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color.White,
            ),
        ) {
            Text(
                "Wait, don't send it!",
                modifier = Modifier.padding(vertical = 8.dp),
                color = Color(0xFFB60000),
                fontSize = 18.sp,
                fontFamily = eurostileBold,
            )
        }
    }
}

/**
 * A screen with no buttons. The app reaches it when location permission is refused, when no
 * location result arrives, or when `requestLocationUpdates` throws `SecurityException`, and has no
 * way back from it.
 */
@Composable
fun PermissionDeniedScreen() {
    val eurostileBold = FontFamily(Font(R.font.eurostile_boldextendedtwo_webfont))
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier.padding(32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "Sorry!",
                modifier = Modifier.padding(bottom = 24.dp),
                color = Color.White,
                fontSize = 32.sp,
                fontFamily = eurostileBold,
            )

            Text(
                text = "This app won't work without location, contact, and SMS permissions.",
                fontSize = 20.sp,
                color = Color.White,
                textAlign = TextAlign.Center,
                fontFamily = eurostileBold,
            )
        }
    }
}
