package com.galletro.dustcompanion

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Label shown inside the share button of the selection dialog.
internal fun shareLabelContent(
    chosen: MutableState<List<String>>,
): @Composable RowScope.() -> Unit = {
    ButtonLabel("Share with ${chosen.value.size} group(s)", ButtonSymbol.Share)
}
