/*
 * Removes the lifecycle observer and stops the locator when a composable's disposable effect ends.
 */
package com.galletro.dustcompanion

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

private class OfflineScreenDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val locator: OfflineLocator
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
        // Observer removal comes first, then the locator is stopped with false, unlike the bare
        // stop() used by the GPS toggle.
        locator.stop(false)
    }
}
