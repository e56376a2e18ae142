/*
 * Maps string codes defined on MovementEvent to a fixed set of event kinds, each with a display
 * label. fromValue turns a raw code into a constant, and label turns a constant into text for
 * display.
 */
package caldevex.sdk

enum class EventPlace(val value : String) {
    unknown(MovementEvent.unknownValue),
    deliveredLate(MovementEvent.deliveredLateValue),
    unexpectedDelay(MovementEvent.unexpectedDelayValue),
    locationIncorrect(MovementEvent.locationIncorrectValue),
    accurateEvent(MovementEvent.accurateEventValue),
    poorSignal(MovementEvent.poorSignalValue),
    fictionalEvent(MovementEvent.fictionalEventValue);

    companion object {
        /**
         * Lists all seven constants in declaration order.
         */
        val allValues = arrayOf(unknown, deliveredLate,unexpectedDelay, locationIncorrect, accurateEvent, poorSignal, fictionalEvent)
        /**
         * Any string that matches no known code, including MovementEvent.unknownValue, falls
         * through to unknown, so the mapping never fails.
         */
        fun fromValue(v: String): EventPlace {
            return when (v) {
                MovementEvent.deliveredLateValue -> deliveredLate
                MovementEvent.unexpectedDelayValue -> unexpectedDelay
                MovementEvent.locationIncorrectValue -> locationIncorrect
                MovementEvent.accurateEventValue -> accurateEvent
                MovementEvent.poorSignalValue -> poorSignal
                MovementEvent.fictionalEventValue -> fictionalEvent
                else -> unknown
            }
        }
    }

    val label: String
        get() {
            // Each constant except unknown has its own branch, so only unknown reaches else and
            // reads "Unknown".
            return when (this) {
                deliveredLate -> "Delivered Late"
                unexpectedDelay -> "Unexpected Delay"
                locationIncorrect -> "Location Incorrect"
                accurateEvent -> "Accurate Event"
                poorSignal -> "Poor Signal"
                fictionalEvent -> "Fictional Event"
                else -> "Unknown"
            }
        }
}
