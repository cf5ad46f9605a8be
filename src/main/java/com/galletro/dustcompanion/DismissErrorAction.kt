package com.galletro.dustcompanion

/**
 * As a () -> Unit, it can be passed wherever a callback is expected.
 */
class DismissErrorAction(
    private val model: AppModel,
) : () -> Unit {
    override operator fun invoke() {
        model.dismissError()
    }
}
