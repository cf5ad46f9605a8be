package com.galletro.dustcompanion

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

class GuideButtonContent(
    private val guideId: String?,
    private val destination: JSONObject,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // The label depends on whether this entry is the guided one; destination must contain "id".
        ButtonLabel(
            if (guideId == destination.getString("id")) "Hide arrow" else "Guide me",
            ButtonSymbol.Compass,
        )
    }
}
