package com.galletro.dustcompanion

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// Heading on top, the panel body filling the remaining height below it.
@Composable
internal fun MapWorkspaceBody(
  title: String,
  status: String,
  panelBody: @Composable () -> Unit
) {
  Column {
    WorkspaceHeading(title, status)
    // Weighted children are measured after the heading, so the body gets only the height left
    // over.
    Box(Modifier.weight(1f), propagateMinConstraints = false) {
      panelBody()
    }
  }
}
