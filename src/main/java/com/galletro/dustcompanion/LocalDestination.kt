/*
 * Shows a dialog for editing a label and a latitude/longitude pair, seeded from the initial pair.
 * When confirmed, it hands a JSON object with those three values to save. The text fields hold raw
 * strings, and each recomposition parses them into lat and lon. Save is enabled only when both
 * values parse and the label is not blank. Cancel and outside dismissal both call close, while the
 * save lambda does not call close itself.
 */
package com.galletro.dustcompanion

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.foundation.layout.heightIn
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
fun LocalDestination(
    initial: Pair<Double, Double>,
    save: (JSONObject) -> Unit,
    close: () -> Unit
) {
    // rememberSaveable keeps typed text across configuration changes, and initial is read only on
    // first composition, so a later change to initial does not reset the fields.
    var label by rememberSaveable { mutableStateOf("My destination") }
    var latitude by rememberSaveable { mutableStateOf(initial.first.toString()) }
    var longitude by rememberSaveable { mutableStateOf(initial.second.toString()) }
    // Coordinates are accepted only when finite and within the valid range
    val lat = latitude.toDoubleOrNull()?.takeIf { !it.isInfinite() && !it.isNaN() && it in -90.0..90.0 }
    val lon = longitude.toDoubleOrNull()?.takeIf { !it.isInfinite() && !it.isNaN() && it in -180.0..180.0 }
    AlertDialog(
        title = { Text(tr("Local destination")) },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text(tr("Only on this device. Long-press the map to choose another point."))
                // Input is cut to 60 characters, so pasting 100 characters keeps the first 60.
                OutlinedTextField(label, { label = it.take(60) }, label = { Text(tr("Label")) }, singleLine = true)
                // Raw text is stored unvalidated, so partial input such as "-" or "48." can be
                // typed; it only leaves Save disabled.
                OutlinedTextField(latitude, { latitude = it }, label = { Text(tr("Latitude")) }, singleLine = true)
                OutlinedTextField(longitude, { longitude = it }, label = { Text(tr("Longitude")) }, singleLine = true)
            }
        },
        onDismissRequest = close,
        confirmButton = {
            SkinButton(
                {
                    // The label is trimmed, so "  Home " is saved as "Home".
                    save(
                        JSONObject()
                            .put("label", label.trim())
                            .put("latitude", lat)
                            .put("longitude", lon)
                    )
                },
                enabled = label.isNotBlank() && lat != null && lon != null
            ) { Text(tr("Save")) }
        },
        dismissButton = {
            TextButton(
                close,
                modifier = Modifier.heightIn(min = 56.dp)
            ) { Text(tr("Cancel")) }
        }
    )
}
