package caldevex.sdk

/**
 * Carries a fixed message; getDescription returns it unchanged.
 */
class MessageError(private val msg: String) : LocationError() {
    override fun getDescription(): String = msg
}
