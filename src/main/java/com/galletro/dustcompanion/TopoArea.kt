/*
 * Counts the map tiles that cover a latitude/longitude box across zoom levels, using the Web
 * Mercator slippy-tile formulas. It validates the box, maps its corners to tile columns and rows
 * per zoom, and sums the rectangle sizes.
 */
package com.galletro.dustcompanion

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.min
import kotlin.math.tan
import org.maplibre.android.geometry.LatLngBounds

object TopoArea {
    const val MAX_TILES = 250L

    fun tileCount(
        south: Double,
        west: Double,
        north: Double,
        east: Double,
        maxZoom: Int
    ): Long {
        require(south.isFinite() && north.isFinite() && west.isFinite() && east.isFinite())
        // Ordered bounds with west < east rule out a box that crosses the antimeridian; the
        // latitude limit keeps the tan/cos formula finite.
        require(
            south < north && west < east &&
                south >= -85.05112878 && north <= 85.05112878 &&
                west >= -180.0 && east <= 180.0 && maxZoom in 0..17
        )

        // A longitude of exactly 180 gives column n, which the clamp pulls back to n - 1.
        fun tileX(n: Int, lon: Double) =
            (floor((lon + 180.0) / 360.0 * n).toInt()).coerceIn(0, n - 1)
        fun tileY(n: Int, lat: Double): Int {
            val radians = Math.toRadians(lat)
            // y runs from 0 at the north edge to 1 at the south, so north has the smaller row.
            val y = (1.0 - ln(tan(radians) + 1.0 / cos(radians)) / PI) / 2.0
            return (floor(y * n).toInt()).coerceIn(0, n - 1)
        }

        // Zooms run from 1 to min(maxZoom + 1, 17). With maxZoom 0 and the whole world, only zoom
        // 1 is counted (n = 2): 2 columns times 2 rows gives 4.
        return (1..min(maxZoom + 1, 17)).sumOf { zoom ->
            val tiles = 1 shl zoom
            (tileX(tiles, east) - tileX(tiles, west) + 1).toLong() *
                (tileY(tiles, south) - tileY(tiles, north) + 1)
        }
    }

    fun tileCount(bounds: LatLngBounds, zoom: Int): Long = tileCount(
        bounds.latitudeSouth,
        bounds.longitudeWest,
        bounds.latitudeNorth,
        bounds.longitudeEast,
        zoom
    )
}
