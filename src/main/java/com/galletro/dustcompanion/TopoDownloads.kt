/*
 * Keeps offline topo map regions in the MapLibre offline cache and publishes them, a user message
 * and a creation flag as state flows. Construction caches the bundled style under a fixed URL,
 * then lists stored regions. Each listed or newly created region gets an observer that writes
 * status and errors into its SavedTopo entry, matched by region id. Saving and resuming pause
 * every listed region before activating one.
 */
package com.galletro.dustcompanion

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.offline.OfflineManager
import org.maplibre.android.offline.OfflineRegion
import org.maplibre.android.offline.OfflineRegionError
import org.maplibre.android.offline.OfflineRegionStatus
import org.maplibre.android.offline.OfflineTilePyramidRegionDefinition

class TopoDownloads(context: Context) {
    // The bundled map style is stored in the offline cache under this URL, so regions can be defined against it.
    private val styleUrl: String = "https://files.example/dustcompanion/topo.json"
    private val manager = OfflineManager.getInstance(context)
    private val files = context.filesDir
    private val areas_ = MutableStateFlow<List<SavedTopo>>(emptyList())
    val areas get() = areas_
    private val message_ = MutableStateFlow<String?>(null)
    val message get() = message_
    private val creating_ = MutableStateFlow(false)
    val creating get() = creating_
    /**
     * When false, a new region is created but not started; this class only reads the flag.
     */
    var foreground: Boolean = true

    init {
        val now = System.currentTimeMillis() / 1000
        val style = context.assets.open("topo.json").use { it.readBytes() }
        // The style is cached until a fixed span after the current time in seconds, so region
        // definitions can reference styleUrl.
        manager.putResourceWithUrl(styleUrl, style, now, now + 31536000L, null, false)
        reload()
    }

    fun reload() = manager.listOfflineRegions(object : OfflineManager.ListOfflineRegionsCallback {
        override fun onList(offlineRegions: Array<OfflineRegion>?) {
            // A null array becomes an empty list, and the whole list is replaced, so earlier
            // entries and their status are discarded.
            areas_.value = offlineRegions.orEmpty().map { region ->
                val name = runCatching { JSONObject(String(region.metadata)).getString("name") }
                    .getOrDefault("Saved area ${region.id}")
                SavedTopo(region, name)
            }
            areas_.value.forEach { observe(it.region) }
        }
        override fun onError(error: String) { message_.value = error }
    })

    private fun update(id: Long, change: SavedTopo.() -> SavedTopo) { areas_.value = areas_.value.map { if (it.region.id == id) it.change() else it } }
    private fun observe(region: OfflineRegion) {
        // Status updates still arrive while a region is inactive, so paused regions keep updating
        // their entry.
        region.setDeliverInactiveMessages(true)
        region.setObserver(object : OfflineRegion.OfflineRegionObserver {
            override fun onStatusChanged(status: OfflineRegionStatus) {
                update(region.id) { copy(status = status) }
                // A finished download that is still active is switched to inactive.
                if (status.isComplete && status.downloadState == OfflineRegion.STATE_ACTIVE) region.setDownloadState(OfflineRegion.STATE_INACTIVE)
            }
            override fun onError(error: OfflineRegionError) { region.setDownloadState(OfflineRegion.STATE_INACTIVE); update(region.id) { copy(error = "Download stopped: ${error.message}. Check connection and storage, then resume.") } }
            override fun mapboxTileCountLimitExceeded(limit: Long) { region.setDownloadState(OfflineRegion.STATE_INACTIVE); update(region.id) { copy(error = "Map storage limit reached") } }
        })
        // Fetches the status once, so the entry is filled without waiting for an observer
        // callback.
        region.getStatus(object : OfflineRegion.OfflineRegionStatusCallback {
            override fun onStatus(status: OfflineRegionStatus?) = update(region.id) { copy(status = status) }
            override fun onError(error: String?) = update(region.id) { copy(error = error) }
        })
    }

    fun save(name: String, bounds: LatLngBounds, zoom: Int) {
        // Only one region is created at a time.
        if (creating_.value) return
        // If the tile count throws, Long.MAX_VALUE makes the limit check below reject the area.
        val count = runCatching { TopoArea.tileCount(bounds, zoom) }.getOrDefault(Long.MAX_VALUE)
        if (name.isBlank() || name.length > 60 || count > TopoArea.MAX_TILES) { message_.value = "Zoom in to save a smaller area (up to 250 tiles), and enter an area name."; return }
        // Caps saved areas at 20 and requires 100L shl 20 = 104,857,600 usable bytes in the files
        // directory.
        if (areas_.value.size >= 20 || files.usableSpace < 100L shl 20) { message_.value = "Remove an area or free device storage before downloading."; return }
        // Only the new area downloads; all others are paused.
        pauseAll()
        creating_.value = true
        message_.value = null
        // The pyramid spans zoom 0 to the chosen zoom at pixel ratio 1. The trimmed name is stored
        // as JSON metadata, which reload reads back.
        manager.createOfflineRegion(OfflineTilePyramidRegionDefinition(styleUrl, bounds, 0.0, zoom.toDouble(), 1f), JSONObject().put("name", name.trim()).toString().toByteArray(), object : OfflineManager.CreateOfflineRegionCallback {
            override fun onCreate(region: OfflineRegion) { creating_.value = false; areas_.value = areas_.value + SavedTopo(region, name.trim()); observe(region); if (foreground) region.setDownloadState(OfflineRegion.STATE_ACTIVE) }
            override fun onError(error: String) { creating_.value = false; message_.value = error }
        })
    }
    fun pauseAll() = areas_.value.forEach { it.region.setDownloadState(OfflineRegion.STATE_INACTIVE) }
    /**
     * Pausing everything first leaves the resumed area as the only one activated here. Its stored
     * error is cleared before it restarts.
     */
    fun resume(area: SavedTopo) { pauseAll(); update(area.region.id) { copy(error = null) }; area.region.setDownloadState(OfflineRegion.STATE_ACTIVE) }
    fun pause(area: SavedTopo) = area.region.setDownloadState(OfflineRegion.STATE_INACTIVE)
    /**
     * The entry leaves the list only in onDelete. On failure it stays, and the error goes to
     * message.
     */
    fun delete(area: SavedTopo) { pause(area); area.region.delete(object : OfflineRegion.OfflineRegionDeleteCallback { override fun onDelete() { areas_.value = areas_.value.filter { it.region.id != area.region.id } }; override fun onError(error: String) { message_.value = error } }) }
}
