package com.galletro.dustcompanion

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Holds the screen's inputs and hands them unchanged to ChatPanel.
 */
class ChatScreenContent(
    private val state: UiState,
    private val gid: String,
    private val text: String,
    private val model: AppModel,
    private val dismiss: () -> Unit,
    private val clearDelegate: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(boxWithConstraintsScope: BoxWithConstraintsScope) {
        // Short screens get tighter padding; very short ones show only the composer.
        val compact = boxWithConstraintsScope.maxHeight < 420.dp
        // Below 180dp both flags are true, since 180dp is also under 420dp.
        val composerOnly = boxWithConstraintsScope.maxHeight < 180.dp
        // The 760dp cap comes before fillMaxWidth, so wide screens fill only up to the cap; height
        // always fills.
        Surface(
            modifier = Modifier
                .widthIn(max = 760.dp)
                .fillMaxWidth()
                .fillMaxHeight()
                .padding(if (compact) 4.dp else 16.dp),
            shape = MaterialTheme.shapes.large,
        ) {
            ChatPanel(composerOnly, compact, state, gid, text, model, dismiss, clearDelegate)
        }
    }
}
