/*
 * Hands leaving offline mode to the model when invoked as a function.
 */
package com.galletro.dustcompanion

internal class LeaveOfflineAction(private val model: AppModel) : () -> Unit {
    override fun invoke() {
        model.leaveOffline()
    }
}
