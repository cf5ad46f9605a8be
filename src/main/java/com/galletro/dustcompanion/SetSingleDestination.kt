/*
 * Sends a PATCH to the group's settings endpoint, changing only single_destination.
 */
package com.galletro.dustcompanion

import org.json.JSONObject

suspend fun setSingleDestination(model: AppModel, gid: String, enabled: Boolean) {
    model.api.request("PATCH", "/groups/$gid/settings", JSONObject().put("single_destination", enabled))
}
