/*
 * Adapts AppModel.enterOffline into a () -> Unit value for callbacks.
 */
package com.galletro.dustcompanion

internal class EnterOfflineAction(private val model: AppModel) : () -> Unit {
    override fun invoke() {
        model.enterOffline()
    }
}
