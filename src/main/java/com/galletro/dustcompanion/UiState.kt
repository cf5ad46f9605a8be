/*
 * Holds screen state as one immutable value. Every field has a default, so UiState() is the empty
 * starting state.
 */
package com.galletro.dustcompanion

import org.json.JSONObject

/**
 * chatNotice defaults to fixed text rather than null.
 */
data class UiState(val profile: JSONObject? = null, val groups: List<JSONObject> = emptyList(), val selected: String? = null, val snapshots: Map<String, JSONObject> = emptyMap(), val messages: Map<String, List<JSONObject>> = emptyMap(), val connections: Map<String, String> = emptyMap(), val busy: Boolean = false, val error: String? = null, val ready: Boolean = false, val notice: String? = null, val chatNotice: String = "Live delivery only. History stays encrypted on this phone.")
