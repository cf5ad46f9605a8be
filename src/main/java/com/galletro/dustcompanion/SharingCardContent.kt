/*
 * Draws the dashboard card that shows and drives live location sharing. The current SharingMode
 * picks the status line, what the main button does and whether a stop button appears, while
 * publishPending and publishNotice add a smaller second line. Starting either raises the sharing
 * flag, when SharingState.groups is empty, or calls startSelected with the permission launcher and
 * chosen groups. Pause, resume and stop go to SharingService as string commands.
 */
package com.galletro.dustcompanion

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

@Composable
internal fun ColumnScope.DashboardSharingCardContent(
    guide: JSONObject?,
    navigationGps: OfflineLocator,
    sharing: MutableState<Boolean>,
    sharingMode: State<SharingMode>,
    publishPending: State<Boolean>,
    publishNotice: State<String>,
    gid: String?,
    context: Context,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    chosenGroups: MutableState<List<String>>
) {
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Because it is used as an expression, this when must cover every SharingMode, so a new
        // mode will not compile until it gets a status text here.
        val statusText = when (sharingMode.value) {
            SharingMode.STOPPED ->
                if (guide != null && navigationGps.enabled) "Navigation GPS · not sharing" else "GPS off"
            SharingMode.STARTING -> "Starting sharing…"
            SharingMode.PUBLISHING -> "Sharing live location"
            SharingMode.PAUSED -> "Local GPS on · publishing paused"
        }
        Text(statusText, fontWeight = FontWeight.SemiBold)
        // The pending message replaces the notice, so a notice set during a pending stop stays
        // hidden until publishPending turns false.
        if (publishPending.value) {
            Text(
                tr("Stopping the previous remote session… GPS follows the state above."),
                fontSize = 11.sp
            )
        } else {
            if (publishNotice.value.isNotBlank()) {
                Text(publishNotice.value, fontSize = 11.sp)
            }
        }
        // This button only appears when the card is stopped and at least one group is known. With
        // no groups, the main button raises the same flag instead.
        if (sharingMode.value == SharingMode.STOPPED && SharingState.groups.isNotEmpty()) {
            TouchTextButton(onClick = { sharing.value = true }) {
                ChooseGroupsLabel()
            }
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            SkinButton(
                onClick = {
                    when (sharingMode.value) {
                        // With no groups, this only sets the sharing flag. Otherwise it starts
                        // with the whole SharingState.groups list, passed together with
                        // chosenGroups and the permission launcher.
                        SharingMode.STOPPED ->
                            if (SharingState.groups.isEmpty()) sharing.value = true
                            else startSelected(
                                permissionLauncher,
                                chosenGroups,
                                SharingState.groups
                            )
                        SharingMode.STARTING, SharingMode.PUBLISHING ->
                            SharingService.command(context, "pause")
                        SharingMode.PAUSED ->
                            SharingService.command(context, "resume")
                    }
                },
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 56.dp),
                enabled = gid != null &&
                    (!publishPending.value ||
                        sharingMode.value in setOf(
                            SharingMode.PUBLISHING,
                            SharingMode.STARTING
                        ))
            ) {
                SharingButtonLabel(sharingMode)
            }
            if (sharingMode.value != SharingMode.STOPPED) {
                SkinOutlinedButton(
                    onClick = {
                        navigationGps.enabled = false
                        navigationGps.stop()
                        SharingService.command(context, "stop")
                    },
                    modifier = Modifier.heightIn(min = 56.dp)
                ) { StopSharingLabel() }
            }
        }
    }
}
