/*
 * Shows LoginScreen with the current UI state and a callback that sets the shared configuration
 * flag to true; nothing here sets it back.
 */
package com.galletro.dustcompanion

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier

internal class LoginScreenContent(
    private val model: AppModel,
    private val padding: PaddingValues,
    private val configuration: MutableState<Boolean>,
    private val uiState: State<UiState>,
) {
    @Composable
    fun Content() {
        LoginScreen(
            model,
            uiState.value,
            Modifier
                .padding(padding)
                .consumeWindowInsets(padding),
            { configuration.value = true },
        )
    }
}
