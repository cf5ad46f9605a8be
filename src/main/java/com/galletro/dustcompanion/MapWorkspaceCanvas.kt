/*
 * Stacks a full-size map, an optional column of action controls at the bottom end and a centered
 * attribution surface inside one box. Both overlays are lifted by the same base offset, which is
 * the safe-area bottom inset in the wide layout and the sheet peek height otherwise, so they clear
 * whatever covers the lower edge.
 */
package com.galletro.dustcompanion

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SheetState
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Map canvas with an action column and an attribution overlay at the bottom. */
@OptIn(ExperimentalMaterial3Api::class)
internal class MapWorkspaceCanvas(
    val map: @Composable (Modifier) -> Unit,
    val wide: Boolean,
    val sheetState: SheetState,
    val safe: PaddingValues,
    val peek: Dp,
    val actions: @Composable ColumnScope.() -> Unit,
    val attribution: String,
) {
    @Composable
    operator fun invoke(canvasModifier: Modifier) {
        // Children are drawn in order, so the action column and the attribution are drawn on top
        // of the map.
        Box(canvasModifier) {
            map(Modifier.fillMaxSize())
            // In the compact layout the actions are hidden while the sheet is fully expanded.
            if (wide || sheetState.currentValue != SheetValue.Expanded) {
                // The column's base is 44 dp, against 8 dp for the attribution, which leaves room
                // for the attribution row beneath it; with a peek of 56 dp the column's bottom
                // padding is 100 dp.
                Column(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(
                            end = 16.dp,
                            bottom = 44.dp + (if (wide) safe.calculateBottomPadding() else peek),
                        ),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.Start,
                    content = actions,
                )
            }
            // Unlike the actions, the attribution has no condition and is shown in every sheet
            // state and layout.
            Surface(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(horizontal = 12.dp)
                    .padding(bottom = 8.dp + (if (wide) safe.calculateBottomPadding() else peek)),
                shape = MaterialTheme.shapes.small,
                content = { MapWorkspaceAttribution(attribution)() },
            )
        }
    }
}
