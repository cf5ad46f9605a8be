/*
 * Pairs a MapLibre offline region with its display name, optional status and error text.
 */
package com.galletro.dustcompanion

import org.maplibre.android.offline.OfflineRegion
import org.maplibre.android.offline.OfflineRegionStatus

data class SavedTopo(
    val region: OfflineRegion,
    val name: String,
    val status: OfflineRegionStatus? = null,
    val error: String? = null
)
