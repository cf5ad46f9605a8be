/*
 * Holds an attribution string and draws it as a small padded label when the instance is invoked as
 * a composable function.
 */
package com.galletro.dustcompanion

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

internal class MapWorkspaceAttribution(
    val attribution: String,
) {
    @Composable
    operator fun invoke() {
        // Long text stops after two lines and ends in an ellipsis, so the label keeps a bounded
        // height over the map.
        Text(
            attribution,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            style = MaterialTheme.typography.labelSmall,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
