package com.galletro.dustcompanion

/**
 * As a Function0, it can be passed wherever a () -> Unit callback is expected.
 */
class DismissErrorAction(
    private val model: AppModel,
) : Function0<Unit> {
    override operator fun invoke() {
        model.dismissError()
    }
}
