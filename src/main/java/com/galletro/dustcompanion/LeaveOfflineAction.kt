package com.galletro.dustcompanion

/**
 * Wraps model.leaveOffline as a plain function value for callbacks.
 */
private class LeaveOfflineAction(private val model: AppModel) : () -> Unit {
    override fun invoke() {
        model.leaveOffline()
    }
}
