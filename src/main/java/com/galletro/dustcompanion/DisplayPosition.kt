package com.galletro.dustcompanion

/** A displayed position that can be moved part of the way toward a target. */
data class DisplayPosition(val latitude: Double, val longitude: Double) {
    fun towards(target: DisplayPosition, fraction: Float): DisplayPosition {
        val raw = NavigationAngles.relative(target.longitude, longitude)
        val delta = if (raw > 180) raw - 360 else raw
        return DisplayPosition(
            latitude + (target.latitude - latitude) * fraction,
            ((longitude + delta * fraction + 540) % 360) - 180
        )
    }
}
