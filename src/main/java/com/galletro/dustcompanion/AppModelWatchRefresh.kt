/*
 * A watch refresh only reloads the group list through refreshGroups.
 */
package com.galletro.dustcompanion

internal suspend fun AppModel.runWatchRefresh() {
    refreshGroups()
}
