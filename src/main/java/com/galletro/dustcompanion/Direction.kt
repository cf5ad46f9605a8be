/*
 * Shows a navigation card with an arrow from the current location fix toward a destination read
 * from a JSON object, plus the straight-line distance and the fix accuracy. The arrow angle comes
 * from the true-north bearing to the target and a heading. That heading is the rotation-vector
 * compass corrected by magnetic declination while readings are reliable, and otherwise the
 * supplied map bearing. Compass listening and the separate GPS locator both follow the lifecycle:
 * they start on resume and stop on pause or when they leave composition.
 */
package com.galletro.dustcompanion

import android.content.Context
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.view.WindowManager
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.util.Locale
import kotlin.math.roundToInt
import org.json.JSONObject

@Composable
fun Direction(local: Location?, destination: JSONObject, modifier: Modifier = Modifier, mapBearing: Double = 0.0, stop: (() -> Unit)? = null, enableGps: (() -> Unit)? = null, waitingMessage: String? = null) {
    // Compass azimuth in degrees from 0 up to 360, relative to magnetic north; null while readings
    // are unreliable, paused or disposed, which makes the arrow use mapBearing.
    var heading by remember { mutableStateOf<Float?>(null) }
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val sensorManager = remember { context.getSystemService(Context.SENSOR_SERVICE) as SensorManager }

    // Keyed on whether a fix exists, not on the fix itself, so each new location does not
    // re-register the listener; it restarts only when a fix appears or disappears, or the
    // lifecycle owner changes.
    DisposableEffect(local != null, lifecycleOwner) {
        // Null on devices without a rotation vector sensor; the listener is then never registered
        // and heading stays null.
        val sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
        val listener = object : SensorEventListener {
            var accuracy = SensorManager.SENSOR_STATUS_UNRELIABLE
            // An unreliable accuracy report clears heading at once, so the arrow falls back to the
            // map bearing before the next event arrives.
            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) { this.accuracy = accuracy; if (accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) heading = null }
            override fun onSensorChanged(event: SensorEvent) {
                if (event.accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) { heading = null; return }
                val rotation = FloatArray(9); val adjusted = FloatArray(9); val values = FloatArray(3)
                SensorManager.getRotationMatrixFromVector(rotation, event.values)
                // The display rotation is read on every event, so turning the screen takes effect
                // without re-registering.
                val display = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
                // Remap the sensor axes so the heading follows the current screen rotation
                val axes = when (display.rotation) { android.view.Surface.ROTATION_90 -> SensorManager.AXIS_Y to SensorManager.AXIS_MINUS_X; android.view.Surface.ROTATION_180 -> SensorManager.AXIS_MINUS_X to SensorManager.AXIS_MINUS_Y; android.view.Surface.ROTATION_270 -> SensorManager.AXIS_MINUS_Y to SensorManager.AXIS_X; else -> SensorManager.AXIS_X to SensorManager.AXIS_Y }
                // getOrientation puts the azimuth in values[0] as radians between -π and π.
                SensorManager.remapCoordinateSystem(rotation, axes.first, axes.second, adjusted); SensorManager.getOrientation(adjusted, values)
                // Example: an azimuth of -π/2 gives -90°, then -90 + 360 = 270, and 270 % 360 =
                // 270; 45° stays 45.
                heading = ((Math.toDegrees(values[0].toDouble()).toFloat() + 360f) % 360f)
            }
        }
        // Pause unregisters and clears heading; resume registers only when there is both a fix and
        // a sensor.
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_RESUME && local != null && sensor != null) sensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_UI); if (event == Lifecycle.Event.ON_PAUSE) { sensorManager.unregisterListener(listener); heading = null } }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Registers right away when the owner is already resumed, under the same fix and sensor
        // conditions as the resume handler.
        if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) && local != null && sensor != null) sensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_UI)
        // Clearing heading on dispose keeps a reading from the old listener from steering the
        // arrow after the keys change.
        onDispose { sensorManager.unregisterListener(listener); lifecycleOwner.lifecycle.removeObserver(observer); heading = null }
    }

    // The JSON text is the key, so the target is rebuilt only when the destination's content
    // changes; getDouble throws if latitude or longitude is missing or not numeric.
    val destinationKey = destination.toString()
    val target = remember(destinationKey) { Location("destination").apply { latitude = destination.getDouble("latitude"); longitude = destination.getDouble("longitude") } }
    // bearingTo gives -180 to 180 degrees east of true north; for example -30 becomes 330.
    val bearing = local?.let { (it.bearingTo(target) + 360f) % 360f }
    // Declination turns the magnetic compass heading into a true heading, using the current fix
    // and the current time; it is 0 without a fix.
    val declination = local?.let { GeomagneticField(it.latitude.toFloat(), it.longitude.toFloat(), it.altitude.toFloat(), System.currentTimeMillis()).declination } ?: 0f
    val activeMapHeading = heading?.let { (it + declination).toDouble() } ?: mapBearing
    // Without a fix the arrow rotation is 0, pointing straight up.
    val rotation = bearing?.let { NavigationAngles.relative(it.toDouble(), activeMapHeading).toFloat() } ?: 0f
    // Created once with the first rotation; later values reach it only through the effect below.
    val arrowRotation = remember { Animatable(rotation) }
    var hasDirection by remember { mutableStateOf(false) }
    // With no fix the arrow snaps to 0 and is marked unset. The first fix snaps directly, so there
    // is no sweep from 0. Later changes animate over 180 ms to the current value plus
    // NavigationAngles.shortestDelta, measured from where the arrow is now. A new rotation
    // restarts the effect and cancels any running animation.
    LaunchedEffect(rotation, local != null) { if (local == null) { hasDirection = false; arrowRotation.snapTo(0f) } else if (!hasDirection) { arrowRotation.snapTo(rotation); hasDirection = true } else arrowRotation.animateTo(arrowRotation.value + NavigationAngles.shortestDelta(rotation.toDouble(), arrowRotation.value.toDouble()).toFloat(), tween(180)) }
    val distance = local?.distanceTo(target)
    // Example: 1234 m shows "1.2 km", and 999.6 m rounds to "1000 m"; Locale.US keeps the decimal
    // point a dot.
    val distanceText = distance?.let { if (it >= 1000f) String.format(Locale.US, "%.1f km", it / 1000f) else "${it.roundToInt()} m" }
    val directionColor = if (local == null) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.tertiary
    Surface(modifier.widthIn(max = 300.dp).testTag("destination-navigation"), shape = MaterialTheme.shapes.medium, tonalElevation = 6.dp, shadowElevation = 4.dp) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                // The path's tip is at the top centre, so a rotation of 0 points up the screen.
                // The description reports the true-north bearing, not the relative angle the arrow
                // shows.
                Canvas(Modifier.size(64.dp).graphicsLayer { rotationZ = arrowRotation.value }.semantics { contentDescription = if (bearing == null) "Direction unavailable until GPS is ready" else "Destination direction ${bearing.roundToInt()} degrees true north" }.testTag("navigation-arrow")) { val path = Path().apply { moveTo(size.width * .5f, size.height * .08f); lineTo(size.width * .88f, size.height * .78f); lineTo(size.width * .5f, size.height * .6f); lineTo(size.width * .12f, size.height * .78f); close() }; drawPath(path, directionColor) }
                Column(Modifier.weight(1f).padding(horizontal = 8.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text(destination.optString("label", "Destination"), style = MaterialTheme.typography.titleSmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    // Tabular figures keep the digit widths fixed, so the text does not jitter as
                    // the distance changes.
                    Text(distanceText ?: "Waiting for GPS", style = MaterialTheme.typography.titleLarge.copy(fontFeatureSettings = "tnum"), modifier = Modifier.testTag("navigation-distance"))
                }
                // The stop button appears only when a stop callback is given.
                stop?.let { MapAction("Stop navigation", ButtonSymbol.Close, it) } }
            // Shows which heading source drives the arrow, and the fix's accuracy radius rounded
            // to metres.
            Text(if (local == null) waitingMessage ?: "A fresh local GPS fix is needed" else "${if (heading == null) "Map direction" else "Compass direction"} · straight line · ±${local.accuracy.roundToInt()} m", style = MaterialTheme.typography.labelSmall)
            // Offered only while there is no fix and the caller has a way to enable GPS.
            if (local == null && enableGps != null) SkinOutlinedButton(enableGps, Modifier.fillMaxWidth()) { Text("Enable GPS") }
        }
    }
}

/**
 * Keeps the locator running only while active is true and the lifecycle owner is resumed. The
 * effect is keyed on active, so switching it off disables the locator and stops it with the
 * default argument. Pause and dispose call stop(false) instead.
 */
@Composable
fun NavigationGps(locator: OfflineLocator, active: Boolean) {
    val lifecycleOwner = LocalLifecycleOwner.current; DisposableEffect(lifecycleOwner, active) { val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_RESUME && active) locator.start(); if (event == Lifecycle.Event.ON_PAUSE) locator.stop(false) }; lifecycleOwner.lifecycle.addObserver(observer); if (active && lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) locator.start(); if (!active) { locator.enabled = false; locator.stop() }; onDispose { lifecycleOwner.lifecycle.removeObserver(observer); locator.stop(false) } }
}
