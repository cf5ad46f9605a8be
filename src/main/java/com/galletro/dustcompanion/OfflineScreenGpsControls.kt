/*
 * Draws the offline GPS panel: a status line, the current coordinates, an enable/stop toggle and a
 * conditional retry button. Everything reads the shared OfflineLocator, while the separately
 * passed fix decides whether a position counts as current. Enabling only asks for location
 * permission through the launcher, and disabling and retrying act on the locator directly.
 */
package com.galletro.dustcompanion

import android.Manifest
import android.location.Location
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.Locale

internal class OfflineScreenGpsControls(
    private val locator: OfflineLocator,
    private val fix: Location?,
    private val permission: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>
) {
@Composable
fun Content() {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            tr(
                when {
                    // The locator still holds a fix but none was passed in, so the position is
                    // reported as stale.
                    locator.fix != null && fix == null -> "GPS fix is stale \u00b7 waiting for an update"
                    // A waiting notice such as "Waiting…" is replaced by a refreshing message
                    // while a fix is shown.
                    fix != null && locator.notice.startsWith("Waiting") -> "Last GPS fix \u00b7 refreshing satellite position"
                    else -> locator.notice
                }
            ),
            style = MaterialTheme.typography.bodySmall
        )
        if (fix != null)
            // Locale.US keeps '.' as the decimal mark, and toInt truncates accuracy, e.g. 48.8566,
            // 2.3522, 12.7 gives "48.856600°, 2.352200° · ±12 m".
            Text(
                "%.6f\u00b0, %.6f\u00b0 \u00b7 \u00b1%d m".format(
                    Locale.US,
                    fix.latitude,
                    fix.longitude,
                    fix.accuracy.toInt()
                ),
                fontWeight = FontWeight.Bold,
                modifier = Modifier.testTag("offline-coordinates")
            )
        SkinButton(
            {
                // Disabling clears enabled before calling stop(), while enabling here only
                // requests fine and coarse location permission.
                if (locator.enabled) {
                    locator.enabled = false
                    locator.stop()
                } else permission.launch(
                    arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    )
                )
            },
            Modifier.fillMaxWidth()
        ) {
            ButtonLabel(
                if (locator.enabled) "Stop device GPS" else "Enable device GPS",
                if (locator.enabled) ButtonSymbol.Stop else ButtonSymbol.Locate
            )
        }
        // Retry appears only when GPS is enabled but not listening, and it calls start() without
        // asking for permission again.
        if (locator.enabled && !locator.listening) {
            SkinOutlinedButton(locator::start, Modifier.fillMaxWidth()) {
                ButtonLabel("Retry GPS", ButtonSymbol.Retry)
            }
        }
    }
}
}
