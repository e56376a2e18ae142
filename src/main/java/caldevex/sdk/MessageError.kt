package caldevex.sdk

/**
 * Carries a fixed message; description returns it unchanged.
 */
class MessageError(private val msg: String) : LocationError() {
    override val description: String = msg
}
