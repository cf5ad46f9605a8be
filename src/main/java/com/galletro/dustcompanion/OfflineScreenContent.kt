/*
 * Shows OfflineScreen, which takes no UI state, with the given insets and immersive flag. Its
 * full-screen callback passes the value through, while its other callback can only set the
 * configuration flag to true.
 */
package com.galletro.dustcompanion

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

internal class OfflineScreenContent(
    private val model: AppModel,
    private val padding: PaddingValues,
    private val immersive: Boolean,
    private val fullScreen: MutableState<Boolean>,
    private val configuration: MutableState<Boolean>,
) {
    @Composable
    fun Content() {
        OfflineScreen(
            model,
            Modifier
                .padding(padding)
                .consumeWindowInsets(padding),
            immersive,
            { fullScreen.value = it },
            { configuration.value = true },
        )
    }
}
