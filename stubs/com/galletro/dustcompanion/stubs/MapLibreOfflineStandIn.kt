/*
 * Stand-in for MapLibre's native offline engine (the offline database inside libmaplibre.so).
 * OfflineManager's and OfflineRegion's real Java classes run; these shadows answer their native
 * calls. Regions (id, definition, metadata) are kept in files/maplibre-offline-regions.json, so a
 * new OfflineManager lists them again with their progress; a region reports its download state and
 * the tile count its definition needs, and can be deleted. While a region is active, a thread
 * fetches each of its tiles (URLs from the raster source of assets/topo.json) through TileHost's
 * client, so the app's LocalMapTiles stores them, and reports the completed count and bytes.
 */
package com.galletro.dustcompanion.stubs

import android.util.Base64
import java.io.File
import kotlin.concurrent.thread
import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.tan
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.offline.OfflineManager
import org.maplibre.android.offline.OfflineRegion
import org.maplibre.android.offline.OfflineRegionDefinition
import org.maplibre.android.offline.OfflineRegionError
import org.maplibre.android.offline.OfflineRegionStatus
import org.maplibre.android.offline.OfflineTilePyramidRegionDefinition
import org.maplibre.android.storage.FileSource
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** The region list on disk, as the native offline database would keep it. */
internal object OfflineRegionStore {
    fun file() = File(RuntimeEnvironment.getApplication().filesDir, "maplibre-offline-regions.json")

    fun read(file: File = file()): JSONObject = file.takeIf { it.isFile }?.let { JSONObject(it.readText()) }
        ?: JSONObject().put("next", 1L).put("regions", JSONArray())

    fun write(store: JSONObject, file: File = file()) = file.writeText(store.toString())

    fun regions(store: JSONObject = read()): List<JSONObject> = store.getJSONArray("regions").let { list -> (0 until list.length()).map(list::getJSONObject) }

    @Synchronized
    fun add(definition: OfflineRegionDefinition, metadata: ByteArray): JSONObject {
        val store = read()
        val bounds = definition.bounds!!
        val region = JSONObject()
            .put("id", store.getLong("next"))
            .put("style", definition.styleURL)
            .put("north", bounds.latitudeNorth).put("east", bounds.longitudeEast)
            .put("south", bounds.latitudeSouth).put("west", bounds.longitudeWest)
            .put("minZoom", definition.minZoom).put("maxZoom", definition.maxZoom)
            .put("pixelRatio", definition.pixelRatio.toDouble())
            .put("includeIdeographs", definition.includeIdeographs)
            .put("metadata", Base64.encodeToString(metadata, Base64.NO_WRAP))
        store.put("next", store.getLong("next") + 1).getJSONArray("regions").put(region)
        write(store)
        return region
    }

    /** Progress is kept in the file the download began with. */
    @Synchronized
    fun progress(file: File, id: Long, completed: Long, size: Long) {
        val store = read(file)
        regions(store).find { it.getLong("id") == id }?.put("completed", completed)?.put("size", size) ?: return
        write(store, file)
    }

    @Synchronized
    fun delete(id: Long) {
        val store = read()
        store.put("regions", JSONArray(regions().filter { it.getLong("id") != id }))
        write(store)
    }

    /** Builds MapLibre's OfflineRegion through its private constructor, as the native side does. */
    fun region(record: JSONObject, fileSource: FileSource): OfflineRegion {
        val definition = OfflineTilePyramidRegionDefinition(
            record.getString("style"),
            LatLngBounds.from(record.getDouble("north"), record.getDouble("east"), record.getDouble("south"), record.getDouble("west")),
            record.getDouble("minZoom"), record.getDouble("maxZoom"),
            record.getDouble("pixelRatio").toFloat(), record.getBoolean("includeIdeographs"),
        )
        val constructor = OfflineRegion::class.java.getDeclaredConstructor(
            Long::class.javaPrimitiveType, FileSource::class.java, Long::class.javaPrimitiveType,
            OfflineRegionDefinition::class.java, ByteArray::class.java,
        )
        constructor.isAccessible = true
        return constructor.newInstance(0L, fileSource, record.getLong("id"), definition, Base64.decode(record.getString("metadata"), Base64.NO_WRAP)).also {
            Shadow.extract<ShadowOfflineRegion>(it).apply { completed = record.optLong("completed"); size = record.optLong("size") }
        }
    }
}

@Implements(OfflineManager::class, isInAndroidSdk = false)
class ShadowOfflineManager {
    @Implementation
    fun listOfflineRegions(fileSource: FileSource, callback: OfflineManager.ListOfflineRegionsCallback) =
        callback.onList(OfflineRegionStore.regions().map { OfflineRegionStore.region(it, fileSource) }.toTypedArray())

    @Implementation
    fun createOfflineRegion(fileSource: FileSource, definition: OfflineRegionDefinition, metadata: ByteArray, callback: OfflineManager.CreateOfflineRegionCallback) =
        callback.onCreate(OfflineRegionStore.region(OfflineRegionStore.add(definition, metadata), fileSource))
}

@Implements(OfflineRegion::class, isInAndroidSdk = false)
class ShadowOfflineRegion {
    @RealObject private lateinit var region: OfflineRegion
    @Volatile private var observer: OfflineRegion.OfflineRegionObserver? = null
    @Volatile private var state = OfflineRegion.STATE_INACTIVE
    @Volatile private var run = 0
    @Volatile var completed = 0L
    @Volatile var size = 0L

    /** The tiles (zoom, column, row) of every zoom level of the definition, in the 256-pixel XYZ scheme. */
    private val tiles: List<Triple<Int, Int, Int>> by lazy {
        val definition = region.definition
        val bounds = definition.bounds!!
        fun column(n: Int, longitude: Double) = floor((longitude + 180.0) / 360.0 * n).toInt().coerceIn(0, n - 1)
        fun row(n: Int, latitude: Double): Int {
            val radians = Math.toRadians(latitude.coerceIn(-85.05112878, 85.05112878))
            return floor((1.0 - ln(tan(radians) + 1.0 / cos(radians)) / PI) / 2.0 * n).toInt().coerceIn(0, n - 1)
        }
        (ceil(definition.minZoom).toInt()..floor(definition.maxZoom).toInt()).flatMap { zoom ->
            val n = 1 shl zoom
            (column(n, bounds.longitudeWest)..column(n, bounds.longitudeEast)).flatMap { x ->
                (row(n, bounds.latitudeNorth)..row(n, bounds.latitudeSouth)).map { y -> Triple(zoom, x, y) }
            }
        }
    }

    private fun status(): OfflineRegionStatus {
        val constructor = OfflineRegionStatus::class.java.getDeclaredConstructor(
            Int::class.javaPrimitiveType, Long::class.javaPrimitiveType, Long::class.javaPrimitiveType,
            Long::class.javaPrimitiveType, Long::class.javaPrimitiveType, Long::class.javaPrimitiveType,
            Boolean::class.javaPrimitiveType,
        )
        constructor.isAccessible = true
        // Resource and tile counts are the same numbers here, and the required count is only the
        // definition's tiles, marked precise. MapLibre's offline engine also counts the style,
        // sprites and glyphs among a region's resources.
        return constructor.newInstance(state, completed, size, completed, size, tiles.size.toLong(), true)
    }

    /**
     * Fetches the tiles in order while this run is the active one; a tile already stored comes
     * from its file. Observer calls go through MapLibre's wrapper, which posts them to the main thread.
     */
    private fun download(run: Int) {
        val store = OfflineRegionStore.file()
        val sources = RuntimeEnvironment.getApplication().assets.open("topo.json").reader().use { JSONObject(it.readText()) }.getJSONObject("sources")
        // The definition's style URL is never read. Tiles come only from the first raster source
        // of assets/topo.json, whereas MapLibre's engine loads the region's style and downloads
        // the resources of every source in it.
        val urls = sources.keys().asSequence().map(sources::getJSONObject).first { it.getString("type") == "raster" }.getJSONArray("tiles")
        val client = TileHost.client()
        thread {
            // Each activation counts from zero and fetches every tile again. MapLibre's offline
            // database instead keeps the resources it already stored and resumes from them.
            completed = 0L
            size = 0L
            for ((z, x, y) in tiles) {
                val url = urls.getString((x + y) % urls.length()).replace("{z}", "$z").replace("{x}", "$x").replace("{y}", "$y")
                val tile = runCatching {
                    client.newCall(Request.Builder().url(url).build()).execute().use { check(it.code == 200) { "HTTP ${it.code}" }; it.body!!.bytes() }
                }
                if (this.run != run || state != OfflineRegion.STATE_ACTIVE) return@thread
                val bytes = tile.getOrElse {
                    observer?.onError(ReflectionHelpers.callConstructor(OfflineRegionError::class.java,
                        ClassParameter.from(String::class.java, OfflineRegionError.REASON_CONNECTION), ClassParameter.from(String::class.java, it.message)))
                    return@thread
                }
                completed++
                size += bytes.size
                OfflineRegionStore.progress(store, region.id, completed, size)
                observer?.onStatusChanged(status())
            }
        }
    }

    @Implementation
    fun setOfflineRegionObserver(observer: OfflineRegion.OfflineRegionObserver) { this.observer = observer }

    @Implementation
    fun setOfflineRegionDownloadState(state: Int) {
        this.state = state
        observer?.onStatusChanged(status())
        if (state == OfflineRegion.STATE_ACTIVE) download(++run)
    }

    @Implementation
    fun getOfflineRegionStatus(callback: OfflineRegion.OfflineRegionStatusCallback) = callback.onStatus(status())

    @Implementation
    fun deleteOfflineRegion(callback: OfflineRegion.OfflineRegionDeleteCallback) {
        // Only the record leaves the list. MapLibre's delete also removes the region's resources
        // that no other region uses from its offline database.
        OfflineRegionStore.delete(region.id)
        callback.onDelete()
    }
}
