/*
 * Stand-in for MapLibre's native map core (libmaplibre.so: the GL renderer and the native map),
 * which is an Android build and cannot load on this host. With org.maplibre.android instrumented
 * (robolectric.properties), MapLibre's real Java classes run and these shadows answer their native
 * calls: a renderer over a plain View, a map that loads a style JSON, keeps a camera and projects
 * with Web Mercator (512 dp tiles, no rotation), and sources and layers that keep their ids.
 * Nothing is drawn. ShadowNativeMapView.failingStyle makes the next style load fail.
 */
package com.galletro.dustcompanion.stubs

import android.content.Context
import android.graphics.PointF
import android.os.Handler
import android.os.Looper
import android.view.View
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.min
import kotlin.math.tan
import org.json.JSONObject
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMapOptions
import org.maplibre.android.maps.renderer.MapRenderer
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.android.style.sources.Source
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

private fun post(action: () -> Unit) = Handler(Looper.getMainLooper()).post(action)

/** A renderer with no GL surface: its view is a plain View. */
class StandInMapRenderer(context: Context) : MapRenderer(context, null) {
    private val view = View(context)
    private var mode = RenderingRefreshMode.WHEN_DIRTY
    override fun getView(): View = view
    override fun setRenderingRefreshMode(mode: RenderingRefreshMode) { this.mode = mode }
    override fun getRenderingRefreshMode(): RenderingRefreshMode = mode
    // Does nothing, whereas MapLibre's renderers schedule a new frame on request; no frame is ever
    // drawn here.
    override fun requestRender() = Unit
    // Runs the event at once on the caller's thread, whereas MapLibre's GL renderers queue it for
    // their render thread; waitForEmpty below can return at once because nothing is ever left
    // queued.
    override fun queueEvent(runnable: Runnable) = runnable.run()
    override fun waitForEmpty() = Unit
}

@Implements(MapRenderer::class, isInAndroidSdk = false)
class ShadowMapRenderer {
    companion object {
        /** The surface is "created" at once: MapView's ready callback runs on the next main-loop turn. */
        @JvmStatic
        @Implementation
        fun create(options: MapLibreMapOptions, context: Context, initCallback: Runnable): MapRenderer {
            post { initCallback.run() }
            return StandInMapRenderer(context)
        }
    }
}

@Implements(className = "org.maplibre.android.maps.NativeMapView", isInAndroidSdk = false)
class ShadowNativeMapView {
    companion object {
        /** When set, the next style load fails with this message (then it is cleared). */
        @JvmStatic var failingStyle: String? = null
        private const val TILE = 512.0
        private const val MAX_LATITUDE = 85.05112878
    }

    @RealObject private lateinit var map: Any
    private var styleJson = ""
    private var width = 0.0
    private var height = 0.0
    private var latitude = 0.0
    private var longitude = 0.0
    private var zoom = 0.0
    private var bearing = 0.0
    private var pitch = 0.0
    private var minZoom = 0.0
    private var maxZoom = 25.5
    // top, left, bottom, right in dp, as the Java side sends them.
    private var padding = doubleArrayOf(0.0, 0.0, 0.0, 0.0)

    private fun callback(name: String, vararg parameters: ClassParameter<*>) =
        post { ReflectionHelpers.callInstanceMethod<Any>(map, name, *parameters) }

    @Implementation
    fun nativeResizeView(width: Int, height: Int) {
        this.width = width.toDouble()
        this.height = height.toDouble()
    }

    @Implementation
    fun nativeSetStyleJson(json: String) {
        styleJson = json
        // Only the style's version (8 in the MapLibre style spec) and its JSON syntax are checked;
        // the sources, layers, sprites and glyphs it names are not loaded, as MapLibre's core
        // would load them.
        val failure = failingStyle ?: runCatching {
            if (JSONObject(json).getInt("version") != 8) "Unsupported style version" else null
        }.getOrElse { "Failed to parse style: ${it.message}" }
        failingStyle = null
        if (failure != null) callback("onDidFailLoadingMap", ClassParameter.from(String::class.java, failure))
        else {
            callback("onDidFinishLoadingStyle")
            callback("onDidFinishLoadingMap")
        }
    }

    @Implementation fun nativeGetStyleJson(): String = styleJson

    private fun pixelRatio(): Double = ReflectionHelpers.getField<Float>(map, "pixelRatio").toDouble()

    @Implementation
    fun nativeGetCameraPosition(): CameraPosition {
        val ratio = pixelRatio()
        return CameraPosition(
            LatLng(latitude, longitude), zoom, pitch, bearing,
            doubleArrayOf(padding[1] * ratio, padding[0] * ratio, padding[3] * ratio, padding[2] * ratio),
        )
    }

    @Implementation fun nativeGetLatLng(): LatLng = LatLng(latitude, longitude)
    @Implementation fun nativeGetZoom(): Double = zoom
    @Implementation fun nativeGetBearing(): Double = bearing
    @Implementation fun nativeGetPitch(): Double = pitch
    @Implementation fun nativeSetMinZoom(zoom: Double) { minZoom = zoom }
    @Implementation fun nativeGetMinZoom(): Double = minZoom
    @Implementation fun nativeSetMaxZoom(zoom: Double) { maxZoom = zoom }
    @Implementation fun nativeGetMaxZoom(): Double = maxZoom

    /** NaN, and -1 for bearing, pitch and zoom (CameraPosition.Builder's "not set"), leave a value as it is, as the native core does. */
    private fun move(bearing: Double, latitude: Double, longitude: Double, pitch: Double, zoom: Double, padding: DoubleArray?) {
        if (!bearing.isNaN() && bearing != -1.0) this.bearing = bearing
        if (!latitude.isNaN()) this.latitude = latitude.coerceIn(-MAX_LATITUDE, MAX_LATITUDE)
        if (!longitude.isNaN()) this.longitude = longitude
        if (!pitch.isNaN() && pitch != -1.0) this.pitch = pitch
        if (!zoom.isNaN() && zoom != -1.0) this.zoom = zoom.coerceIn(minZoom, maxZoom)
        padding?.let { this.padding = it.copyOf() }
    }

    @Implementation
    fun nativeJumpTo(bearing: Double, latitude: Double, longitude: Double, pitch: Double, zoom: Double, padding: DoubleArray?) {
        move(bearing, latitude, longitude, pitch, zoom, padding)
        callback("onCameraDidChange", ClassParameter.from(Boolean::class.javaPrimitiveType, false))
    }

    /** Animations end at once: the camera is there and MapLibre hears of an animated change. */
    @Implementation
    fun nativeEaseTo(bearing: Double, latitude: Double, longitude: Double, duration: Long, pitch: Double, zoom: Double, padding: DoubleArray?, easing: Boolean) {
        move(bearing, latitude, longitude, pitch, zoom, padding)
        callback("onCameraDidChange", ClassParameter.from(Boolean::class.javaPrimitiveType, true))
    }

    @Implementation
    fun nativeFlyTo(bearing: Double, latitude: Double, longitude: Double, duration: Long, pitch: Double, zoom: Double, padding: DoubleArray?) {
        move(bearing, latitude, longitude, pitch, zoom, padding)
        callback("onCameraDidChange", ClassParameter.from(Boolean::class.javaPrimitiveType, true))
    }

    private fun worldX(longitude: Double, size: Double) = (longitude + 180.0) / 360.0 * size
    private fun worldY(latitude: Double, size: Double): Double {
        val radians = Math.toRadians(latitude.coerceIn(-MAX_LATITUDE, MAX_LATITUDE))
        return (1.0 - ln(tan(radians) + 1.0 / cos(radians)) / PI) / 2.0 * size
    }
    private fun centerX() = padding[1] + (width - padding[1] - padding[3]) / 2.0
    private fun centerY() = padding[0] + (height - padding[0] - padding[2]) / 2.0

    /**
     * This projection ignores bearing and pitch and assumes a flat, north-up map, whereas
     * MapLibre's core rotates and tilts it; with a camera at bearing 0 and pitch 0 the two agree.
     */
    @Implementation
    fun nativePixelForLatLng(latitude: Double, longitude: Double): PointF {
        val size = TILE * Math.pow(2.0, zoom)
        return PointF(
            (centerX() + worldX(longitude, size) - worldX(this.longitude, size)).toFloat(),
            (centerY() + worldY(latitude, size) - worldY(this.latitude, size)).toFloat(),
        )
    }

    @Implementation
    fun nativeLatLngForPixel(x: Float, y: Float): LatLng {
        val size = TILE * Math.pow(2.0, zoom)
        val worldX = worldX(longitude, size) + x - centerX()
        val worldY = worldY(latitude, size) + y - centerY()
        val lat = Math.toDegrees(2.0 * atan(exp(PI * (1.0 - 2.0 * worldY / size))) - PI / 2.0)
        return LatLng(lat.coerceIn(-90.0, 90.0), (worldX / size * 360.0 - 180.0).coerceIn(-180.0, 180.0))
    }

    /** The zoom at which the bounds fill the view inside the padding, centred on their middle. */
    @Implementation
    fun nativeGetCameraForLatLngBounds(bounds: LatLngBounds, top: Double, left: Double, bottom: Double, right: Double, bearing: Double, tilt: Double): CameraPosition {
        // Bearing and tilt are passed through to the result but play no part in the fit, whereas
        // MapLibre fits the rotated and tilted bounds.
        val spanX = worldX(bounds.longitudeEast, TILE) - worldX(bounds.longitudeWest, TILE)
        val spanY = worldY(bounds.latitudeSouth, TILE) - worldY(bounds.latitudeNorth, TILE)
        val fit = min(
            (width - left - right - padding[1] - padding[3]) / spanX,
            (height - top - bottom - padding[0] - padding[2]) / spanY,
        )
        val middleY = (worldY(bounds.latitudeSouth, TILE) + worldY(bounds.latitudeNorth, TILE)) / 2.0
        val middleLatitude = Math.toDegrees(2.0 * atan(exp(PI * (1.0 - 2.0 * middleY / TILE))) - PI / 2.0)
        val middleLongitude = (bounds.longitudeWest + bounds.longitudeEast) / 2.0
        return CameraPosition(LatLng(middleLatitude, middleLongitude), log2(fit).coerceIn(minZoom, maxZoom), tilt, bearing, null)
    }
}

/** Sources keep the id given to their native constructor: Style finds them by that id. */
@Implements(Source::class, isInAndroidSdk = false)
open class ShadowSource {
    var id: String? = null
    @Implementation fun nativeGetId(): String? = id
}

@Implements(GeoJsonSource::class, isInAndroidSdk = false)
class ShadowGeoJsonSource : ShadowSource() {
    @Implementation fun initialize(sourceId: String, options: Any?) { id = sourceId }
}

@Implements(Layer::class, isInAndroidSdk = false)
open class ShadowLayer {
    var id: String? = null
    var sourceId: String? = null
    @Implementation fun nativeGetId(): String? = id
    @Implementation fun nativeGetSourceId(): String? = sourceId
}

@Implements(SymbolLayer::class, isInAndroidSdk = false)
class ShadowSymbolLayer : ShadowLayer() {
    @Implementation fun initialize(layerId: String, sourceId: String) {
        id = layerId
        this.sourceId = sourceId
    }
}
