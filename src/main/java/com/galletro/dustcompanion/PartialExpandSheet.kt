/*
 * Animates the given bottom sheet down to its partially expanded height.
 */
package com.galletro.dustcompanion

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState

@ExperimentalMaterial3Api
internal suspend fun partialExpandSheet(sheetState: SheetState) {
  // Suspends until the sheet's animation finishes.
  sheetState.partialExpand()
}
