package caldevex.sdk.protocols

import caldevex.sdk.CaldeVexError

/**
 * Told the outcome of CaldeVex.start: null when the SDK started, else why it was refused.
 */
interface CaldeVexCallback {
    fun onStart(error: CaldeVexError?)
}
