package com.dordafen.marcopolo

import android.location.Location
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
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
import androidx.compose.ui.zIndex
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
import kotlinx.coroutines.delay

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
            // The tail of the "Marco?" bubble. The -10dp x offset, inside the 20dp start padding,
            // puts it 10dp into the bubble and 10dp outside its left edge. zIndex 1 draws it over
            // the Surface declared after it, so the white shapes join without a seam.
            Canvas(
                modifier = Modifier
                    .size(20.dp, 20.dp)
                    .offset(x = (-10).dp, y = 15.dp)
                    .zIndex(1f)
            ) {
                // Draw the shape (triangle)
                val path = Path().apply {
                    // The right-angled triangle has its right angle at the bottom-right corner, so
                    // the tail points up and to the left from the bubble's side.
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

            // The tail under the Polo! button. Centred at the bottom and pushed 10dp down, it
            // sticks half out below the button. zIndex -1 keeps the overlapping half behind the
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
                    // The right angle sits at the top-right corner, so the point hangs down on the
                    // left.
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

            // Same font family as the other screens, built inline here since it is used once.
            Text(
                text = "Finding location...",
                color = Color.White,
                fontSize = 20.sp,
                fontFamily = FontFamily(Font(R.font.eurostile_boldextendedtwo_webfont))
            )
        }
    }
}

@Composable
fun MapScreen(
    location: Location?,
    address: String,
    onBackClick: () -> Unit
) {
    val eurostileBold = FontFamily(Font(R.font.eurostile_boldextendedtwo_webfont))
    // The cast requires this screen to be hosted by MainActivity, because the Share button calls
    // shareLocation on it. Any other context throws ClassCastException here.
    val context = LocalContext.current as MainActivity
    // remember reads the raw style file once while the screen stays composed, not on every
    // recomposition. use closes the reader even if reading throws.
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
        IconButton(
            onClick = onBackClick,
            modifier = Modifier
                .size(36.dp)
                .background(Color.Black, RoundedCornerShape(8.dp)),
        ) { Icon(Icons.Default.Close, "Back", tint = Color.White) }

        // weight(1f) gives the map all the height left over after the close button, the address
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
                // Used only when location is null.
                val singapore = LatLng(1.35, 103.87)
                // The initializer runs only when the state is first remembered. A location that
                // arrives or changes later does not move the camera; only the marker follows it. A
                // null location centres the camera on the fallback coordinate at zoom 15.
                val cameraPositionState = rememberCameraPositionState {
                    position = CameraPosition.fromLatLngZoom(
                        location?.let { LatLng(it.latitude, it.longitude) } ?: singapore,
                        15f
                    )
                }

                // Every gesture and control is turned off, so the map is a fixed picture of the
                // position set above.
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
                    // With no location there is no marker, only the fallback camera position.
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
            // Sharing is done by the activity rather than by a callback parameter, which is why
            // the context cast above is required.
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

            // Same tail as on the landing screen's button: half below the Share button, drawn
            // behind it.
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
        // The bottom padding comes after size, so the 16dp is taken out of the 48dp box and the
        // background and icon get the remaining 32dp height.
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

        // The spinner sits above the list rather than replacing it, so earlier results stay
        // visible and clickable while a search runs.
        if (isSearching) {
            CircularProgressIndicator(
                modifier = Modifier.align(Alignment.CenterHorizontally),
                color = Color.White
            )
        }

        LazyColumn {
            // Every row selects its whole result through the callback. An empty list shows nothing
            // below the field.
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

        // Unlike search, the contact list is hidden entirely while loading, so nothing can be
        // selected until isLoading is false.
        if (isLoading) {
            CircularProgressIndicator(
                modifier = Modifier.align(Alignment.CenterHorizontally),
                color = Color(0xFF7BDFF2),
            )
        } else {
            LazyColumn {
                // Each contact row passes its own Contact to onContactSelected. An empty list
                // leaves the area under the title blank.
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

@Composable
fun ConfirmationScreen(
    contact: Contact,
    address: String,
    onCancel: () -> Unit,
    onTimerComplete: () -> Unit,
) {
    val eurostileBold = FontFamily(Font(R.font.eurostile_boldextendedtwo_webfont))
    // Starts at 5 to match the loop's first value, so the first frame does not show a different
    // number before the effect runs.
    var timeLeft by remember { mutableStateOf(5) }
    var resetKey by remember { mutableStateOf(0) }

    // Counts down from 5 and restarts whenever resetKey changes
    LaunchedEffect(resetKey) {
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
                // Tapping the number bumps the key, which restarts the LaunchedEffect and so the
                // whole countdown.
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

            // Each space-separated word of the name gets its own line. Repeated spaces produce
            // empty entries, which render as blank lines, and a name with no spaces stays on one
            // line.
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

        // Aligned to the bottom of the same Box as the centred countdown, so it sits below the
        // number without a Column.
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
