/*
 * Draws team members and a target flag on a MapLibre map held in one remembered MapView. The
 * view's listeners are registered once and reach the latest callbacks and points through
 * rememberUpdatedState. The loaded style and the map are published as state, and the effects below
 * wait for them. One effect feeds new points to MapMotion, another redraws a single GeoJSON source
 * from the animated positions, and others move the camera for sheet padding and tilt, framing,
 * centring requests and a chosen viewport. Each finished move is saved into cameraPosition and
 * reported, and the visible-marker count goes to MapRenderState.
 */
package com.galletro.dustcompanion

import android.location.Location
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.Property
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.Point

/**
 * One source holds every marker feature and one symbol layer draws them, so a redraw replaces a
 * single GeoJSON collection.
 */
private const val MARKER_SOURCE = "team-points"
private const val MARKER_LAYER = "team-markers"

/**
 * The map of the team (or of this device offline): the bundled topographic style, one marker per
 * point plus the target's flag, and a camera that frames them. viewMode is the camera tilt in
 * degrees (0 is the flat map view). closedSheetPeek is the height in dp that a closed bottom sheet
 * covers, kept clear of framed points.
 */
@Composable
fun TeamMap(
    points: List<MapPoint>,
    fix: Location?,
    target: JSONObject?,
    targetOnlyFraming: Boolean,
    centerRequest: Int,
    modifier: Modifier,
    onDestinationChosen: (Double, Double) -> Unit,
    onError: (String) -> Unit,
    protocolError: String?,
    viewMode: Double,
    cameraPosition: MutableState<CameraPosition?>,
    closedSheetPeek: Int,
    onVisibleBoundsChanged: (LatLngBounds) -> Unit,
    viewportBounds: LatLngBounds?,
    viewportMinimumZoom: Double,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Pixels per dp, used to turn dp paddings into the pixel values MapLibre expects.
    val density = LocalDensity.current.density
    // These holders always return the latest arguments, for listeners and flows that were created
    // only once.
    val currentPoints = rememberUpdatedState(points)
    val currentTarget = rememberUpdatedState(target)
    val chooseDestination by rememberUpdatedState(onDestinationChosen)
    val reportError by rememberUpdatedState(onError)
    val reportBounds by rememberUpdatedState(onVisibleBoundsChanged)
    val motion = remember { MapMotion() }
    val mapState = remember { mutableStateOf<MapLibreMap?>(null) }
    val style = remember { mutableStateOf<Style?>(null) }
    // Marker images already added to the style, by name.
    val images = remember { HashSet<String>() }
    // A camera kept from an earlier map is restored instead of framing the points once more.
    val restored = remember { mutableStateOf(cameraPosition.value != null) }
    // Starts at the current request number, so only a later change triggers centring, not the
    // first composition.
    val handledCenterRequest = remember { mutableIntStateOf(centerRequest) }

    // Counts the current points inside the visible bounds and stores the number in
    // MapRenderState.visibleMarkers; it runs after each camera stop and each redraw.
    fun countVisible(map: MapLibreMap) {
        val bounds = map.projection.visibleRegion.latLngBounds
        MapRenderState.visibleMarkers.value =
            currentPoints.value.count { bounds.contains(LatLng(it.latitude, it.longitude)) }
    }

    val view = remember {
        MapView(context).apply {
            // The view gets no saved instance state; its camera comes back through cameraPosition
            // instead.
            onCreate(null)
            addOnDidFailLoadingMapListener {
                reportError("Map could not load. Saved areas remain available; new areas need internet.")
            }
            getMapAsync { map ->
                cameraPosition.value?.let { map.cameraPosition = it }
                map.addOnMapLongClickListener { point ->
                    chooseDestination(point.latitude, point.longitude)
                    // Returning true consumes the long press, so it is used only to choose a
                    // destination.
                    true
                }
                // Each finished move is kept for recreation and reported with its visible area.
                map.addOnCameraIdleListener {
                    cameraPosition.value = map.cameraPosition
                    reportBounds(map.projection.visibleRegion.latLngBounds)
                    countVisible(map)
                }
                // The bundled style is read whole from assets, and opening throws if topo.json is
                // missing.
                val json = context.assets.open("topo.json").bufferedReader().use { it.readText() }
                map.setStyle(Style.Builder().fromJson(json)) { loaded ->
                    loaded.addSource(GeoJsonSource(MARKER_SOURCE))
                    // The layer takes each feature's icon from its image property. Bottom
                    // anchoring puts a marker's tip on its coordinate, and allowing overlap keeps
                    // crowded markers from being hidden.
                    loaded.addLayer(
                        SymbolLayer(MARKER_LAYER, MARKER_SOURCE).withProperties(
                            PropertyFactory.iconImage(Expression.get("image")),
                            PropertyFactory.iconAnchor(Property.ICON_ANCHOR_BOTTOM),
                            PropertyFactory.iconAllowOverlap(true),
                            PropertyFactory.iconIgnorePlacement(true),
                        )
                    )
                    // Setting the style state starts the redraw effect keyed on it.
                    style.value = loaded
                    MapRenderState.loaded.value = true
                    // The first area is reported even when nothing moves the camera.
                    reportBounds(map.projection.visibleRegion.latLngBounds)
                }
                // Publishing the map starts the camera effects, which return early while it is
                // null.
                mapState.value = map
            }
        }
    }

    DisposableEffect(lifecycleOwner, view) {
        // The two flags are shared by the lifecycle observer and by the disposable built around
        // it, which also receives the map state and camera.
        val started = Ref.BooleanRef()
        val resumed = Ref.BooleanRef()
        val observer = TeamMapObserver(started, view, resumed)
        lifecycleOwner.lifecycle.addObserver(observer)
        TeamMapDisposable(lifecycleOwner, observer, resumed, view, started, mapState, cameraPosition)
    }

    // New points appear where they are; known ones glide from where they are drawn now.
    LaunchedEffect(points) {
        // Every point becomes a goal at its current coordinates, and no ids are passed in the
        // second argument.
        motion.update(
            points.associate { it.id to DisplayPosition(it.latitude, it.longitude) },
            emptySet(),
        )
    }

    // Redraws the markers at their animated positions whenever a point or the animation changes.
    LaunchedEffect(style.value) {
        val loaded = style.value ?: return@LaunchedEffect
        // The pair of markers and target is emitted again whenever any state read here changes:
        // the points, the target or a position from motion.
        snapshotFlow {
            currentPoints.value.map { it to motion.position(it.id, DisplayPosition(it.latitude, it.longitude)) } to currentTarget.value
        }.collect { (shown, destination) ->
            val markers = shown.map { (point, position) ->
                val image = "marker-${point.slot}-${point.icon}-${point.initial}-${point.tint}"
                // HashSet.add returns false for a name already present, so each bitmap is drawn
                // and added to the style once.
                if (images.add(image)) {
                    loaded.addImage(image, MarkerArtwork.bitmap(point.slot, point.icon, point.initial, point.tint))
                }
                Feature.fromGeometry(Point.fromLngLat(position.longitude, position.latitude)).apply {
                    addStringProperty("image", image)
                    addStringProperty("id", point.id)
                    addStringProperty("title", point.title)
                }
            }
            val flag = destination?.let {
                // A target without a label is drawn as Destination, with the image
                // target-Destination.
                val label = it.optString("label", "Destination")
                val image = "target-$label"
                if (images.add(image)) loaded.addImage(image, MarkerArtwork.bitmap(0, "flag", label))
                Feature.fromGeometry(Point.fromLngLat(it.getDouble("longitude"), it.getDouble("latitude"))).apply {
                    addStringProperty("image", image)
                }
            }
            // The flag comes after the markers and the whole source is replaced; if the source is
            // missing, the update is skipped.
            loaded.getSourceAs<GeoJsonSource>(MARKER_SOURCE)?.setGeoJson(FeatureCollection.fromFeatures(markers + listOfNotNull(flag)))
            mapState.value?.let(::countVisible)
        }
    }

    val map = mapState.value
    LaunchedEffect(map, closedSheetPeek, viewMode) {
        map ?: return@LaunchedEffect
        // Bottom padding in pixels keeps the camera's centre above the closed sheet; 120dp at
        // density 3 gives 360 px.
        map.moveCamera(CameraUpdateFactory.paddingTo(0.0, 0.0, 0.0, closedSheetPeek * density.toDouble()))
        // Tilt is set after the padding, and both are applied again whenever the sheet height or
        // view mode changes.
        map.moveCamera(CameraUpdateFactory.tiltTo(viewMode))
    }

    // Frames again whenever the framed set changes: other members, or the target alone.
    val targetKey = target?.let { "${it.optDouble("latitude")},${it.optDouble("longitude")}" }
    // Sorting makes the key independent of point order. Points b and a without a target give "a,
    // bnull", while target-only framing at 1.0,2.0 gives "1.0,2.0".
    val framingKey = if (targetOnlyFraming && targetKey != null) targetKey else points.map { it.id }.sorted().joinToString() + targetKey
    LaunchedEffect(map, framingKey) {
        map ?: return@LaunchedEffect
        // A camera restored from cameraPosition skips the first framing only; later key changes
        // frame as usual.
        if (restored.value) {
            restored.value = false
            return@LaunchedEffect
        }
        frame(map, points, target, targetOnlyFraming, density)
    }

    // Each new request centres on this device's fix, or frames the map's points without one.
    LaunchedEffect(map, centerRequest) {
        map ?: return@LaunchedEffect
        // A request number already handled does nothing, including the value seen when the map
        // first appears.
        if (handledCenterRequest.intValue == centerRequest) return@LaunchedEffect
        handledCenterRequest.intValue = centerRequest
        if (fix != null) {
            // Zoom never decreases here: at zoom 12 the view centres at 15, and at zoom 17 it
            // stays at 17.
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(fix.latitude, fix.longitude), maxOf(map.cameraPosition.zoom, 15.0)))
        } else frame(map, points, target, targetOnlyFraming, density)
    }

    // Shows a chosen area no less detailed than viewportMinimumZoom.
    LaunchedEffect(map, viewportBounds, viewportMinimumZoom) {
        if (map == null || viewportBounds == null) return@LaunchedEffect
        // A null camera for the bounds leaves the view unchanged.
        val fitted = map.getCameraForLatLngBounds(viewportBounds) ?: return@LaunchedEffect
        // The area's centre is shown at the fitted zoom or the minimum, whichever is higher: a fit
        // at 11 with a minimum of 13 shows zoom 13.
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(viewportBounds.center, maxOf(fitted.zoom, viewportMinimumZoom)))
    }

    Box(modifier) {
        AndroidView({ view }, Modifier.fillMaxSize())
        // A protocol error shows as a small banner across the top of the map.
        protocolError?.let {
            Surface(
                Modifier.align(Alignment.TopCenter).padding(12.dp),
                shape = MaterialTheme.shapes.small,
                color = MaterialTheme.colorScheme.errorContainer,
            ) {
                Text(it, Modifier.padding(horizontal = 12.dp, vertical = 6.dp), style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/**
 * One spot is centred at street detail; several are fitted with a 64dp margin.
 */
private fun frame(map: MapLibreMap, points: List<MapPoint>, target: JSONObject?, targetOnly: Boolean, density: Float) {
    // Target-only framing uses just the target when one exists; otherwise it uses the members and
    // the target together, with repeated coordinates counted once.
    val destination = target?.let { LatLng(it.getDouble("latitude"), it.getDouble("longitude")) }
    val spots = (if (targetOnly && destination != null) listOf(destination)
        else points.map { LatLng(it.latitude, it.longitude) } + listOfNotNull(destination)).distinct()
    // With no spots the camera stays put. Two or more are fitted with a 64dp margin in pixels,
    // which is 176 at density 2.75.
    when (spots.size) {
        0 -> return
        // A single spot keeps the current zoom when that is already closer than 15.
        1 -> map.moveCamera(CameraUpdateFactory.newLatLngZoom(spots[0], maxOf(map.cameraPosition.zoom, 15.0)))
        else -> map.moveCamera(CameraUpdateFactory.newLatLngBounds(LatLngBounds.Builder().includes(spots).build(), (64 * density).toInt()))
    }
}

@Composable
fun MapErrorContent(message: String, onDismiss: () -> Unit, retry: () -> Unit) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(tr(message))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Retrying also clears the message: the rebuilt map reports a new error if it fails again.
            SkinButton({ onDismiss(); retry() }) { ButtonLabel("Retry map", ButtonSymbol.Retry) }
            // Close only clears the message and leaves the map as it is.
            TextButton(onDismiss) { Text(tr("Close")) }
        }
    }
}
