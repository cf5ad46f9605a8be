/*
 * Process-wide state: observable sharing mode, last local location and notice text, plus a plain
 * group list.
 */
package com.galletro.dustcompanion

import android.location.Location
import kotlinx.coroutines.flow.MutableStateFlow

object SharingState {
    val mode = MutableStateFlow(SharingMode.STOPPED)
    val local = MutableStateFlow<Location?>(null)
    val notice = MutableStateFlow("")
    var groups: List<String> = emptyList()
}
