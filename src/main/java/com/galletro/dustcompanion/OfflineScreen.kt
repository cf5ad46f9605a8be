/*
 * Shows an offline map that displays only this device's own GPS position, with an optional
 * destination and saved map areas, in either a full-screen frame or a workspace with a control
 * sheet. GPS runs through model.offlineLocator: permission results switch it on, and lifecycle
 * events start and stop it. Its fix is dropped from the map once it is more than a minute old,
 * judged by a clock that ticks each second. Camera position, destination JSON and dialog flags are
 * kept in saveable state, and the shared map lambda reads them in both layouts.
 */
package com.galletro.dustcompanion

import android.Manifest
import android.os.SystemClock
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.delay
import org.json.JSONObject
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.geometry.LatLngBounds

/**
 * The fullScreen flag picks between the two layouts. changeFullScreen is the only way either
 * layout asks to switch. The "Background themes" button calls appearance directly.
 */
@Composable
fun OfflineScreen(
    model: AppModel,
    modifier: Modifier,
    fullScreen: Boolean,
    changeFullScreen: (Boolean) -> Unit,
    appearance: () -> Unit
) {
    val context = LocalContext.current
    // The locator's enabled, requestOnEntry and notice fields are written from this screen, while
    // fix and listening are only read.
    val locator = model.offlineLocator
    val lifecycleOwner = LocalLifecycleOwner.current
    val pendingRemoteStop by model.app.pendingStop.collectAsStateWithLifecycle()
    // Saveable holder for the map camera, passed whole to TeamMap. It also seeds the destination
    // entry and gives the bearing to the direction overlay.
    val mapPosition = rememberSaveable { mutableStateOf<CameraPosition?>(null) }
    // Only changes to this counter matter: each increment is a new recenter request passed to
    // TeamMap as centerRequest.
    var centerRequest by remember { mutableIntStateOf(0) }
    var mapError by remember { mutableStateOf<String?>(null) }
    // Bumped by the error card's retry action; the value is used only as a key.
    var mapRevision by remember { mutableIntStateOf(0) }
    var downloadsOpen by rememberSaveable { mutableStateOf(false) }
    var visibleBounds by remember { mutableStateOf<LatLngBounds?>(null) }
    // Both focus values are set together when a saved area is opened. Until then, focusBounds is
    // null and the minimum zoom stays at 17.0.
    var focusBounds by remember { mutableStateOf<LatLngBounds?>(null) }
    var focusMinimumZoom by remember { mutableStateOf(17.0) }
    // The destination is kept as a JSON string so rememberSaveable can store it. The object below
    // is parsed again only when the string changes.
    var targetJson by rememberSaveable { mutableStateOf<String?>(null) }
    val target = remember(targetJson) { targetJson?.let(::JSONObject) }
    var destinationEntryOpen by rememberSaveable { mutableStateOf(false) }
    // Prefill values for the destination dialog. They are overwritten before the dialog opens,
    // from a button or a map pick.
    var entryLatitude by rememberSaveable { mutableStateOf(31.77) }
    var entryLongitude by rememberSaveable { mutableStateOf(35.21) }
    var monotonicNow by remember { mutableLongStateOf(SystemClock.elapsedRealtimeNanos()) }
    // Ticks once a second so a stale fix is noticed without a new location update.
    LaunchedEffect(Unit) {
        while (true) {
            monotonicNow = SystemClock.elapsedRealtimeNanos()
            delay(1_000)
        }
    }
    // Age uses the larger of the ticked time and the current clock, so a recomposition between
    // ticks still sees the latest time. Only fixes aged 0 to 60 seconds in nanoseconds pass; a fix
    // stamped in the future gives a negative age and is dropped. Example: a fix taken at 10 s,
    // read at 75 s, is 65 s old and becomes null.
    val fix = locator.fix?.takeIf { current ->
        val age = maxOf(monotonicNow, SystemClock.elapsedRealtimeNanos()) - current.elapsedRealtimeNanos
        age in 0L..60_000_000_000L
    }
    
    // GPS is enabled only if fine location was granted. A coarse-only grant leaves it disabled and
    // sets the browse-only notice.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { grants ->
        locator.enabled = grants[Manifest.permission.ACCESS_FINE_LOCATION] == true
        if (locator.enabled) locator.start()
        else locator.notice = "Precise location was not granted. You can still browse the offline map."
    }
    LaunchedEffect(Unit) {
        // The flag is cleared before launching, so the prompt appears once per request rather than
        // on every return to this screen.
        if (locator.requestOnEntry) {
            locator.requestOnEntry = false
            permissionLauncher.launch(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
            )
        }
    }
    
    // Keyed on locator.enabled, so toggling it disposes the effect, which stops the locator, and
    // then registers again. Pausing stops the locator but keeps the last fix. Disposal calls stop
    // with its default arguments.
    DisposableEffect(lifecycleOwner, locator.enabled) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) locator.start()
            if (event == Lifecycle.Event.ON_PAUSE) locator.stop(clearFix = false)
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The observer only sees later events, so a screen that is already resumed starts the
        // locator here.
        if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) locator.start()
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            locator.stop()
        }
    }
    
    val surface = MaterialTheme.colorScheme.surface
    val privateStatus = "Local GPS only"
    // Holds just this device's pin, and only while the fix is fresh; a stale fix leaves the list
    // empty and removes the pin.
    val points = fix?.let {
        listOf(
            MapPoint(
                "this-device",
                it.latitude,
                it.longitude,
                "This device",
                privateStatus,
                0,
                "pin",
                "Y",
                appSkin(model.skin.value).accent.toArgb()
            )
        )
    }.orEmpty()
    
    // Shown as the workspace summary. The other controls go into its expandable details.
    val gpsControls: @Composable () -> Unit = {
        Card(colors = CardDefaults.cardColors(containerColor = surface)) {
            OfflineScreenGpsControls(locator, fix, permissionLauncher).Content()
        }
    }
    val controls: @Composable () -> Unit = {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(tr("Map & privacy"), style = MaterialTheme.typography.titleMedium)
            if (pendingRemoteStop) {
                Text(
                    tr("Stopping your previous sharing session. If the server is unreachable, its last position expires automatically."),
                    color = MaterialTheme.colorScheme.tertiary
                )
            }
            SkinOutlinedButton(
                onClick = { changeFullScreen(true) },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(tr("Full-screen map"))
            }
            // Disabled whenever the filtered fix is null, including when the locator still holds a
            // stale one.
            SkinOutlinedButton(
                onClick = { centerRequest++ },
                modifier = Modifier.fillMaxWidth(),
                enabled = fix != null
            ) {
                Text(tr("Find this device"))
            }
            SkinOutlinedButton(
                onClick = { downloadsOpen = true },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(tr("Save current area offline"))
            }
            // The prefill falls back in order: fresh fix, then current camera target, then the
            // default constants.
            SkinOutlinedButton(
                onClick = {
                    entryLatitude = fix?.latitude ?: mapPosition.value?.target?.latitude ?: 31.77
                    entryLongitude = fix?.longitude ?: mapPosition.value?.target?.longitude ?: 35.21
                    destinationEntryOpen = true
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(tr("Navigate to coordinates"))
            }
            // Only offered while a parsed destination exists.
            if (target != null) {
                SkinOutlinedButton(
                    onClick = { targetJson = null },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(tr("Clear destination"))
                }
            }
            SkinOutlinedButton(
                onClick = appearance,
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(tr("Background themes"))
            }
            SkinOutlinedButton(
                onClick = LeaveOfflineAction(model),
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(tr("Switch to online"))
            }
            // The two notes below are static text; nothing in this screen enforces them.
            Text(
                tr("Topographic maps · downloaded tiles stay on this device. Only missing tiles use internet. Save an area to download ahead of time. Sharing stays off."),
                style = MaterialTheme.typography.bodySmall
            )
            Text(
                tr("GPS runs only while this screen is visible. Your position is not saved or sent."),
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
    val map: @Composable (Modifier) -> Unit = { mapModifier ->
        Box(modifier = mapModifier.testTag("offline-map")) {
            // A new revision rebuilds the map after an error.
            key(mapRevision) {
                // With a destination set, TeamMap is asked to frame the target only. The closed
                // sheet peek is 0 in full screen and 116 otherwise. A destination picked on the
                // map opens the entry dialog prefilled with the picked coordinates. Visible bounds
                // are recorded for the downloads dialog.
                TeamMap(
                    points,
                    fix,
                    target,
                    targetOnlyFraming = target != null,
                    centerRequest = centerRequest,
                    modifier = Modifier.fillMaxSize(),
                    onDestinationChosen = { latitude, longitude ->
                        entryLatitude = latitude
                        entryLongitude = longitude
                        destinationEntryOpen = true
                    },
                    onError = { mapError = it },
                    protocolError = null,
                    viewMode = 0.0,
                    cameraPosition = mapPosition,
                    closedSheetPeek = if (fullScreen) 0 else 116,
                    onVisibleBoundsChanged = { visibleBounds = it },
                    viewportBounds = focusBounds,
                    viewportMinimumZoom = focusMinimumZoom
                )
            }
            // The overlay's top padding adds the safe-drawing inset to a fixed offset, which is
            // larger outside full screen. enableGps is null while the locator is listening;
            // otherwise it relaunches the permission request. The "Device location is off" notice
            // is withheld from waitingMessage.
            target?.let { destination ->
                Direction(
                    local = fix,
                    destination = destination,
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(start = 12.dp, top = (if (fullScreen) 100.dp else 124.dp) + WindowInsets.safeDrawing.asPaddingValues().calculateTopPadding()),
                    mapBearing = mapPosition.value?.bearing ?: 0.0,
                    stop = { targetJson = null },
                    enableGps = if (locator.listening) null else {
                        {
                            permissionLauncher.launch(
                                arrayOf(
                                    Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_COARSE_LOCATION
                                )
                            )
                        }
                    },
                    waitingMessage = locator.notice.takeIf { it != "Device location is off" }
                )
            }
            // Dismissing clears the error. Retrying bumps mapRevision, which rebuilds the map
            // inside the key block.
            mapError?.let {
                Card(modifier = Modifier.align(Alignment.Center).padding(12.dp)) {
                    MapErrorContent(it, onDismiss = { mapError = null }) { mapRevision++ }
                }
            }
        }
    }
    if (fullScreen) {
        val copyright = "© OpenStreetMap · SRTM · OpenTopoMap (CC-BY-SA)"
        // Status precedence: a pending remote stop comes first. Next is a fix that the locator
        // holds but the age filter rejected. Otherwise the locator's notice is shown.
        val status = when {
            pendingRemoteStop -> "Remote stop pending · ${locator.notice}"
            locator.fix != null && fix == null -> "GPS fix is stale · waiting for an update"
            else -> locator.notice
        }
        FullScreenMapFrame(
            modifier = modifier,
            title = "Offline mode",
            status = status,
            attribution = copyright,
            exit = { changeFullScreen(false) },
            actions = {
                MapAction("Find this device", ButtonSymbol.Locate, { centerRequest++ }, fix != null)
                val action = if (locator.enabled) "Stop device GPS" else "Enable device GPS"
                val symbol = if (locator.enabled) ButtonSymbol.Stop else ButtonSymbol.Locate
                MapAction(action, symbol, {
                    // Disabling clears the flag and then stops. Enabling does not set the flag
                    // here; it is set in the permission callback, which also starts GPS.
                    if (locator.enabled) {
                        locator.enabled = false
                        locator.stop()
                    } else {
                        permissionLauncher.launch(
                            arrayOf(
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION
                            )
                        )
                    }
                })
                if (locator.enabled && !locator.listening) {
                    // Shown only when GPS is enabled but the locator is not listening. It calls
                    // start again without re-asking for permission.
                    MapAction("Retry GPS", ButtonSymbol.Retry, { locator.start() })
                }
            },
            map = {
                map(Modifier.fillMaxSize())
            }
        )
    } else {
        // targetJson is passed as collapseKey, so setting or clearing a destination gives the
        // workspace a new key.
        MapWorkspace(
            modifier = modifier,
            title = "Offline mode",
            status = "Only this device · no sharing",
            attribution = "© OpenStreetMap · SRTM · OpenTopoMap (CC-BY-SA)",
            initiallyExpanded = false,
            collapseKey = targetJson,
            map = map,
            summary = gpsControls,
            details = { controls() },
            actions = {
                MapAction("Full screen", ButtonSymbol.Expand, { changeFullScreen(true) })
                MapAction("Find this device", ButtonSymbol.Locate, { centerRequest++ }, fix != null)
            }
        )
    }
    
    // Opening a saved area copies its bounds and max zoom into the focus state, which the map
    // receives as viewport limits, and closes the dialog.
    if (downloadsOpen) {
        SavedMapsDialog(
            downloads = model.app.topoDownloads,
            bounds = visibleBounds,
            open = { area ->
                focusMinimumZoom = area.region.definition.maxZoom
                focusBounds = area.region.definition.bounds
                downloadsOpen = false
            },
            close = { downloadsOpen = false }
        )
    }
    
    // Saving stores the value's string form, which the target derivation parses back into a
    // JSONObject. Closing leaves any existing destination unchanged.
    if (destinationEntryOpen) {
        LocalDestination(
            initial = entryLatitude to entryLongitude,
            save = {
                targetJson = it.toString()
                destinationEntryOpen = false
            },
            close = { destinationEntryOpen = false }
        )
    }
}
