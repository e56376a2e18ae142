package caldevex.sdk

import com.orhanobut.logger.FormatStrategy
import com.orhanobut.logger.LogStrategy
import com.orhanobut.logger.LogcatLogStrategy

class PrettyFormatStrategy private constructor(builder: Builder) : FormatStrategy {


    private val logStrategy: LogStrategy? = builder.logStrategy
    private val tag: String = builder.tag

    companion object {
        fun newBuilder(): PrettyFormatStrategy.Builder {
            return Builder()
        }
    }

    class Builder {

        var logStrategy: LogStrategy? = null
        var tag = "CaldeVex"

        /**
         * @param logStrategy strategy that writes the formatted messages, null is allowed
         */
        fun withLogStrategy(logStrategy: LogStrategy?): PrettyFormatStrategy.Builder {
            this.logStrategy = logStrategy
            return this
        }

        /**
         * @param tag custom tag for log messages, null values are allowed to skip custom tags
         */
        fun withTag(tag: String?): PrettyFormatStrategy.Builder {
            // A null tag keeps the current tag, "CaldeVex" by default, instead of clearing it.
            if (tag != null) {
                this.tag = tag
            }
            return this
        }

        fun build(): PrettyFormatStrategy {
            // Falls back to Logcat output, so a built strategy always has a writer.
            if (logStrategy == null) {
                logStrategy = LogcatLogStrategy()
            }
            return PrettyFormatStrategy(this)
        }
    }


    override fun log(priority: Int, onceOnlyTag: String?, message: String?) {

        val thread = "[" + Thread.currentThread().name + "] "

        // The frame index is fixed, so adding or removing wrapper calls shifts which caller is
        // reported.
        val stackTraceElement = Thread.currentThread().stackTrace[8]

        val source = "[" + stackTraceElement.fileName + ":" + stackTraceElement.lineNumber + "] " + stackTraceElement.methodName + "()"

        // Example header: "[main] [Foo.kt:42] bar() > ".
        val header = "$thread$source > "


        // A per-call tag is appended: "CaldeVex" with "Net" gives "CaldeVex:Net".
        val tag = if (onceOnlyTag != null) tag + ":" + onceOnlyTag else tag


        // The literal "Empty/NULL log message" is treated like null, leaving only the header.
        val actualMessage = when (message) {
            null -> ""
            "Empty/NULL log message" -> ""
            else -> message
        }

        logStrategy?.log(priority, tag, header + actualMessage)
    }
}
