package caldevex.sdk

import com.orhanobut.logger.FormatStrategy
import com.orhanobut.logger.LogAdapter

/**
 * Log adapter that forwards messages to a [FormatStrategy].
 */
class PrettyLogAdapter @JvmOverloads constructor(
        private val strategy: FormatStrategy = PrettyFormatStrategy.newBuilder().build())
    : LogAdapter {

    override fun isLoggable(priority: Int, tag: String?): Boolean {
        // Logging through this adapter is switched off
        return false
    }

    /**
     * Passes every message through unchanged; the strategy adds thread, caller and tag prefixes.
     */
    override fun log(priority: Int, tag: String?, message: String) {
        strategy.log(priority, tag, message)
    }
}
