/*
 * Shows the offline topographic map areas held by a TopoDownloads instance and lets the user
 * create, pause, resume, open and remove them. SavedMaps collects three flows from TopoDownloads:
 * the area list, an error message and a flag for a save in progress. It renders a creation form
 * only when map bounds are passed in, followed by one card per saved area whose buttons depend on
 * that area's download status. Removal is held in local state and needs a confirmation dialog
 * before downloads.delete runs. SavedMapsDialog wraps the same content in a scrollable alert
 * dialog.
 */
package com.galletro.dustcompanion

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import java.util.Locale

import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.offline.OfflineRegion

@Composable
fun SavedMaps(
    downloads: TopoDownloads,
    bounds: LatLngBounds? = null,
    open: ((SavedTopo) -> Unit)? = null,
) {
    // Collection with lifecycle stops while the screen is below the started state and resumes
    // afterwards.
    val areas by downloads.areas.collectAsStateWithLifecycle()
    val message by downloads.message.collectAsStateWithLifecycle()
    val creating by downloads.creating.collectAsStateWithLifecycle()
    // The name and detail fields use rememberSaveable so they survive configuration changes. The
    // pending removal uses plain remember, so it is not restored after recreation.
    var name by rememberSaveable { mutableStateOf("My map area") }
    // Detail is kept as the chosen string from ChoiceStrip and is parsed with toInt both for the
    // tile count and for the save call.
    var detail by rememberSaveable { mutableStateOf("14") }
    var removing by remember { mutableStateOf<SavedTopo?>(null) }
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(tr("Saved topographic maps"), style = MaterialTheme.typography.titleLarge)
        Text(
            tr(
                "Every downloaded map tile is saved on this device and reused. Only missing tiles use internet. " +
                    "Download an area ahead of time for coverage you have not viewed.",
            ),
        )
        if (bounds != null) {
            OutlinedTextField(
                name,
                { name = it.take(60) },
                Modifier.fillMaxWidth(),
                label = { Text(tr("Area name")) },
                singleLine = true,
            )
            Text(tr("Map detail · zoom level"))
            ChoiceStrip(listOf("12", "14", "16", "17"), detail) { detail = it }
            // Any exception from the count or the parse turns into Long.MAX_VALUE, so a failure
            // takes the too-large branch below and disables the download button.
            val count = runCatching { TopoArea.tileCount(bounds, detail.toInt()) }.getOrDefault(Long.MAX_VALUE)
            Text(
                if (count <= TopoArea.MAX_TILES)
                    "$count tiles · size depends on terrain detail"
                else
                    "Area too large. Zoom in on the map or choose less detail " +
                        "(maximum 250 tiles per area).",
            )
            // The button stays disabled while a save is being prepared, so a second tap cannot
            // start a duplicate save. It is also disabled for a blank name or an oversized area.
            SkinButton(
                { downloads.save(name, bounds, detail.toInt()) },
                enabled = !creating && name.isNotBlank() && count <= TopoArea.MAX_TILES,
                modifier = Modifier.fillMaxWidth(),
            ) {
                ButtonLabel(if (creating) "Preparing download…" else "Download this area", ButtonSymbol.Add)
            }
        } else {
            Text(
                tr(
                    "Open a map, position it over the area you need, then choose Save map area from its controls.",
                ),
            )
        }
        // Any non-null message from TopoDownloads appears here in the error colour.
        message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        if (areas.isEmpty()) Text(
            tr(
                "No named areas yet. Viewed map tiles are saved automatically and kept across restarts. " +
                    "Save an area to download unvisited coverage.",
            ),
        )
        areas.forEach { area ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(area.name, style = MaterialTheme.typography.titleMedium)
                    val status = area.status
                    // A null status falls through to the paused text. An active download shows the
                    // required count only when it is precise; for example, 40 of 120 precise gives
                    // "Downloading · 40 / 120", and an imprecise count shows "…" instead.
                    val progress = when {
                        status?.isComplete == true -> "Ready without internet"
                        status?.downloadState == OfflineRegion.STATE_ACTIVE ->
                            "Downloading · ${status.completedResourceCount} / ${
                                if (status.isRequiredResourceCountPrecise) status.requiredResourceCount else "…"
                            }"
                        else -> "Paused · resume to finish"
                    }
                    // Bytes are converted to MiB with one decimal; for example, 5,242,880 /
                    // 1,048,576 gives "5.0 MB saved". Locale.US keeps the decimal point as a dot,
                    // and a null status shows no size line.
                    val size = status?.let {
                        "%.1f MB saved".format(Locale.US, it.completedResourceSize / (1024.0 * 1024.0))
                    }
                    Text(progress)
                    size?.let { Text(it) }
                    area.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    // No progress value is passed, so the bar is indeterminate and only signals
                    // activity.
                    if (status?.downloadState == OfflineRegion.STATE_ACTIVE)
                        LinearProgressIndicator(Modifier.fillMaxWidth())
                    // The Open button appears only when the caller supplies an open callback.
                    if (open != null) {
                        SkinOutlinedButton({ open(area) }, Modifier.fillMaxWidth()) { Text(tr("Open map")) }
                    }
                    // The toggle is hidden once a download is complete. A missing status counts as
                    // incomplete, so Resume is offered.
                    if (status?.isComplete != true) {
                        SkinOutlinedButton(
                            {
                                // The same active-state test chooses both the action and the label
                                // below, so the button text always matches what a tap does.
                                if (status?.downloadState == OfflineRegion.STATE_ACTIVE) downloads.pause(area)
                                else downloads.resume(area)
                            },
                            Modifier.fillMaxWidth(),
                        ) {
                            ButtonLabel(
                                if (status?.downloadState == OfflineRegion.STATE_ACTIVE) "Pause download"
                                else "Resume download",
                                ButtonSymbol.Play,
                            )
                        }
                    }
                    // This only marks the area for removal; the dialog below performs the delete.
                    SkinOutlinedButton({ removing = area }, Modifier.fillMaxWidth()) {
                        ButtonLabel("Remove", ButtonSymbol.Close)
                    }
                }
            }
        }
        Text(
            "© OpenStreetMap contributors · SRTM · OpenTopoMap (CC-BY-SA). " +
                "Map-area requests go to the tile provider; your GPS position is not uploaded. " +
                "Downloads run while the app is open; interrupted downloads can be resumed.",
            style = MaterialTheme.typography.bodySmall,
        )
    }
    // The dialog sits outside the column and shows while an area is pending. Confirming deletes
    // the area and then clears the pending state; dismissing or cancelling only clears it.
    removing?.let { area ->
        AlertDialog(
            onDismissRequest = { removing = null },
            confirmButton = {
                TextButton({ downloads.delete(area); removing = null }) { Text(tr("Remove")) }
            },
            dismissButton = { TextButton({ removing = null }) { Text(tr("Cancel")) } },
            title = { Text("Remove ${area.name}?") },
            text = { Text(tr("The saved map data for this area will be deleted from this device.")) },
        )
    }
}

/**
 * Hosts SavedMaps in an alert dialog whose body scrolls vertically, because the list of cards can
 * grow taller than the dialog. The Close button has a minimum height of 56 dp, and dismissing the
 * dialog calls the same close callback.
 */
@Composable
fun SavedMapsDialog(
    downloads: TopoDownloads,
    bounds: LatLngBounds?,
    open: (SavedTopo) -> Unit,
    close: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = close,
        confirmButton = {
            TextButton(close, Modifier.heightIn(min = 56.dp)) { Text(tr("Close")) }
        },
        title = { Text(tr("Saved maps")) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // A null bounds makes SavedMaps show placement instructions in place of the
                // download form.
                SavedMaps(downloads, bounds, open)
            }
        },
    )
}
