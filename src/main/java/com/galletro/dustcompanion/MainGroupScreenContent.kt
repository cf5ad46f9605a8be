/*
 * Shows MainGroupScreen with the current UI state and immersive flag, padded by the given insets,
 * and lets it write shared state through two callbacks.
 */
package com.galletro.dustcompanion

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier

internal class MainGroupScreenContent(
    private val model: AppModel,
    private val padding: PaddingValues,
    private val immersive: Boolean,
    private val fullScreen: MutableState<Boolean>,
    private val chatGroup: MutableState<String>,
    private val uiState: State<UiState>,
) {
    @Composable
    fun Content() {
        MainGroupScreen(
            model,
            uiState.value,
            Modifier
                .padding(padding)
                .consumeWindowInsets(padding),
            immersive,
            { fullScreen.value = it },
            { chatGroup.value = it },
        )
    }
}
