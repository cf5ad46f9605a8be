/*
 * Releases a Compose-hosted MapView when its effect is disposed. It first copies the camera
 * position into the optional holder. It then detaches the lifecycle observer and sends pause and
 * stop only if the resumed and started flags are set. Finally it destroys the view and clears the
 * map handle and render counters.
 */
package com.galletro.dustcompanion

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleOwner
import kotlin.jvm.internal.Ref
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView

internal class TeamMapDisposable(private val owner: LifecycleOwner,
    private val observer: TeamMapObserver,
    private val resumed: Ref.BooleanRef,
    private val view: MapView,
    private val started: Ref.BooleanRef,
    private val mapState: MutableState<MapLibreMap?>,
    private val cameraState: MutableState<CameraPosition?>?) : DisposableEffectResult {
    override fun dispose() {
        val map = mapState.value
        // The camera is saved only when a map exists and the caller passed a holder.
        if (map != null && cameraState != null) {
            cameraState.value = map.cameraPosition
        }
        // The observer is removed before manual teardown so later lifecycle events cannot reach a
        // destroyed view.
        owner.lifecycle.removeObserver(observer)
        if (resumed.element) {
            view.onPause()
        }
        if (started.element) {
            view.onStop()
        }
        // Destroy comes after pause and stop, in the MapView's reverse lifecycle order.
        view.onDestroy()
        mapState.value = null
        MapRenderState.loaded.value = false
        MapRenderState.visibleMarkers.value = 0
    }
}
