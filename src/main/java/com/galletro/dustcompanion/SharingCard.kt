/*
 * Shows the location-sharing card and, while its flag is set, a dialog of checkboxes for picking
 * groups. Confirming stores the choice in SharingState.groups through startSelected and launches
 * one permission prompt. The launcher's callback starts SharingService only when precise location
 * was granted; otherwise it posts a notice. The same sharing flag, launcher and chosen groups go
 * to DashboardSharingCardContent along with the lifecycle-collected sharing mode, pending stop and
 * notice, so both parts of the card work on shared state.
 */
package com.galletro.dustcompanion

import android.Manifest
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.json.JSONObject

/**
 * The location-sharing card of the group summary with its "Choose who sees you" dialog; a granted
 * precise-location request starts SharingService.
 */
@Composable
internal fun ColumnScope.SharingCard(model: AppModel, state: UiState, guide: JSONObject? = null) {
    val context = LocalContext.current
    val sharing = rememberSaveable { mutableStateOf(false) }
    // Starts from the groups last stored in SharingState and survives recreation, so reopening the
    // dialog shows the previous choice.
    val chosenGroups = rememberSaveable { mutableStateOf(SharingState.groups) }
    // Only ACCESS_FINE_LOCATION counts here: a grant of coarse location alone, or a missing or
    // false entry, sets the notice instead of starting the service.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { grants ->
        if (grants[Manifest.permission.ACCESS_FINE_LOCATION] == true) SharingService.command(context, "start")
        else SharingState.notice.value = "Precise location was not granted."
    }
    // Dismissing, cancelling and confirming all clear the flag, so the dialog closes on every
    // path.
    if (sharing.value) AlertDialog(
        onDismissRequest = { sharing.value = false },
        title = { Text(tr("Choose who sees you")) },
        text = {
            Column {
                Text(tr("Your location goes only to these groups. Viewing another group does not change this selection."))
                state.groups.forEach { group ->
                    val id = group.getString("id")
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Checking appends the id and unchecking removes it, so [a] becomes [a, b]
                        // and then [a] again; the confirm button stays disabled while the list is
                        // empty.
                        Checkbox(
                            id in chosenGroups.value,
                            { chosenGroups.value = if (it) chosenGroups.value + id else chosenGroups.value - id },
                        )
                        Text(group.getString("name"))
                    }
                }
            }
        },
        confirmButton = {
            SkinButton(
                onClick = {
                    sharing.value = false
                    startSelected(permissionLauncher, chosenGroups, chosenGroups.value)
                },
                enabled = chosenGroups.value.isNotEmpty(),
                content = shareLabelContent(chosenGroups),
            )
        },
        dismissButton = { TouchTextButton(onClick = { sharing.value = false }) { Text(tr("Cancel")) } },
    )
    DashboardSharingCardContent(
        guide,
        model.offlineLocator,
        sharing,
        SharingState.mode.collectAsStateWithLifecycle(),
        model.app.pendingStop.collectAsStateWithLifecycle(),
        SharingState.notice.collectAsStateWithLifecycle(),
        state.selected,
        context,
        permissionLauncher,
        chosenGroups,
    )
}

/** Keeps the groups to share with, then asks for location (and, from Android 13, notifications). */
internal fun startSelected(
    launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    chosenGroups: MutableState<List<String>>,
    groups: List<String>,
) {
    // Both copies change before the prompt, because SharingService.start reads SharingState.groups
    // when the granted request starts it.
    chosenGroups.value = groups
    SharingState.groups = groups
    // POST_NOTIFICATIONS is a runtime permission only from Android 13, so older versions ask for
    // the two location permissions alone, all in one prompt.
    launcher.launch(
        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION) +
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) arrayOf(Manifest.permission.POST_NOTIFICATIONS) else emptyArray()
    )
}

@Composable
internal fun ChooseGroupsLabel() = ButtonLabel("Choose sharing groups", ButtonSymbol.Group)

@Composable
internal fun StopSharingLabel() = ButtonLabel("Stop", ButtonSymbol.Stop)

@Composable
internal fun SharingButtonLabel(mode: State<SharingMode>) = when (mode.value) {
    SharingMode.STOPPED -> ButtonLabel("Share", ButtonSymbol.Share)
    SharingMode.STARTING, SharingMode.PUBLISHING -> ButtonLabel("Pause", ButtonSymbol.Pause)
    SharingMode.PAUSED -> ButtonLabel("Resume", ButtonSymbol.Play)
}
