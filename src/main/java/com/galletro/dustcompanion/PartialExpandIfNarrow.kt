package com.galletro.dustcompanion

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState

// Drops the sheet back to its partial height when a collapse is requested on a narrow layout.
@ExperimentalMaterial3Api
internal suspend fun partialExpandIfNarrow(
  collapseKey: String?,
  wide: Boolean,
  sheetState: SheetState
) {
  // A null key means no collapse was requested; wide layouts keep their current height.
  if (collapseKey != null && !wide) {
    sheetState.partialExpand()
  }
}
