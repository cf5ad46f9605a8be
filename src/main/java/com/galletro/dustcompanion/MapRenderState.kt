package com.galletro.dustcompanion

import kotlinx.coroutines.flow.MutableStateFlow

/** Snapshot of native map rendering state. */
object MapRenderState {
  /**
   * Both start out as not loaded with zero markers shown.
   */
  val loaded = MutableStateFlow(false)
  val visibleMarkers = MutableStateFlow(0)
}
