/*
 * Forwards host lifecycle start, resume, pause and stop events to a MapView. Each forward is
 * guarded by a boolean ref, so a repeated event does not repeat the view call, and disposal code
 * can read the same flags.
 */
package com.galletro.dustcompanion

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import kotlin.jvm.internal.Ref
import org.maplibre.android.maps.MapView

internal class TeamMapObserver(private val started: Ref.BooleanRef, private val view: MapView, private val resumed: Ref.BooleanRef) : DefaultLifecycleObserver {

    override fun onStart(owner: LifecycleOwner) {
        // Sets the flag only after the view call, so the flag records a start the view actually
        // received.
        if (!started.element) {
            view.onStart()
            started.element = true
        }
    }

    override fun onResume(owner: LifecycleOwner) {
        if (!resumed.element) {
            view.onResume()
            resumed.element = true
        }
    }

    /**
     * Resets the flag so a later resume is forwarded again.
     */
    override fun onPause(owner: LifecycleOwner) {
        if (resumed.element) {
            view.onPause()
            resumed.element = false
        }
    }

    override fun onStop(owner: LifecycleOwner) {
        if (started.element) {
            view.onStop()
            started.element = false
        }
    }
}
