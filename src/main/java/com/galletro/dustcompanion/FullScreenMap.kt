/*
 * Builds a full-screen map screen in Compose. One composable hides the system bars while its flag
 * is set, and a frame draws the caller's map edge to edge with an overlay on top: a title and
 * status card, an exit button, a row of caller-supplied actions and an attribution label.
 * MapAction is the square icon button that the frame uses for its exit control. Nothing in the
 * frame itself hides the bars, so immersive mode depends on ImmersiveMapWindow also being composed
 * with active set.
 */
package com.galletro.dustcompanion

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

@Composable
fun ImmersiveMapWindow(active: Boolean) {
    val context = LocalContext.current
    // A safe cast, so any other kind of context leaves activity null and every controller call
    // below does nothing through the ?. chain.
    val activity = context as? ComponentActivity
    // The effect is keyed on activity and active, so when either changes, the old effect's
    // onDispose runs before the new body.
    DisposableEffect(activity, active) {
        val window = activity?.window
        val controller = window?.let { WindowCompat.getInsetsController(it, it.decorView) }
        if (active) {
            // Hidden bars come back briefly on an edge swipe and then hide again, instead of
            // staying shown.
            controller?.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            controller?.hide(WindowInsetsCompat.Type.systemBars())
        } else {
            controller?.show(WindowInsetsCompat.Type.systemBars())
        }
        onDispose {
            // Bars are restored only if this effect hid them, which also covers the screen leaving
            // composition while active. Flipping active from true to false calls show twice: once
            // from this dispose and once from the new effect's else branch.
            if (active) controller?.show(WindowInsetsCompat.Type.systemBars())
        }
    }
}

@Composable
fun MapAction(
    label: String,
    symbol: ButtonSymbol,
    onClick: () -> Unit,
    enabled: Boolean = true,
) {
    // The button is a fixed 56dp square with no content padding. The label is exposed only as a
    // content description for accessibility, not as visible text.
    FilledTonalButton(
        onClick = onClick,
        modifier = Modifier
            .size(56.dp)
            .semantics { contentDescription = label },
        enabled = enabled,
        colors = ButtonDefaults.filledTonalButtonColors(
            containerColor = MaterialTheme.colorScheme.surface,
            contentColor = MaterialTheme.colorScheme.primary,
        ),
        contentPadding = PaddingValues(0.dp),
    ) {
        ButtonLabel("", symbol)
    }
}

@Composable
fun FullScreenMapFrame(
    modifier: Modifier,
    title: String,
    status: String,
    attribution: String,
    exit: () -> Unit,
    map: @Composable () -> Unit,
    actions: @Composable RowScope.() -> Unit,
) {
    // The map is drawn first, so the later overlay children in this Box stack above it.
    Box(modifier.fillMaxSize().testTag("full-screen-map")) {
        map()
        // Only the overlay is inset by the safe-drawing area plus a 12dp margin; the map
        // underneath still fills the whole screen.
        Box(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing).padding(12.dp)) {
            // The 68dp end padding is the 56dp exit button plus a 12dp gap, so a wide card stops
            // short of the button at the top end.
            Surface(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(end = 68.dp)
                    .widthIn(max = 340.dp),
                shape = MaterialTheme.shapes.medium,
                tonalElevation = 4.dp,
            ) {
                Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
                    // The title is kept to one line and the status to at most three, so long text
                    // ends in an ellipsis instead of growing the card.
                    Text(title, style = MaterialTheme.typography.labelLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(
                        status,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.testTag("full-screen-status"),
                    )
                }
            }
            Box(Modifier.align(Alignment.TopEnd)) {
                MapAction("Exit full screen", ButtonSymbol.Close, exit)
            }
            Column(
                Modifier.align(Alignment.BottomCenter),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Actions run in RowScope, so the caller's buttons are laid out 8dp apart and
                // top-aligned, above the attribution label.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    actions()
                }
                Surface(shape = MaterialTheme.shapes.small) {
                    Text(
                        attribution,
                        style = MaterialTheme.typography.labelSmall,
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
                    )
                }
            }
        }
    }
}
