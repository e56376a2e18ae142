/*
 * Lists the kinds of movement event, each carrying a string value from MovementEvent's companion,
 * with a display label and a lookup from that string.
 */
package caldevex.sdk

enum class EventType(val value: String) {
    unknown(MovementEvent.unknownValue),
    departure(MovementEvent.departureValue),
    still(MovementEvent.stillValue),
    enroute(MovementEvent.enrouteValue),
    arrival(MovementEvent.arrivalValue),
    visit(MovementEvent.visitValue);

    val displayName: String
        get() {
            return when (this) {
                departure -> "Departure"
                still -> "Still"
                enroute -> "En Route"
                arrival -> "Arrival"
                visit -> "Visit"
                else -> "Unknown"
            }
        }

    companion object {
         val allValues = values()
        /**
         * Matches on the string value, not the enum name, so any string that is not matched,
         * including unknownValue, maps to unknown.
         */
        fun fromValue(v: String) : EventType {
            return when(v) {
                MovementEvent.departureValue -> EventType.departure
                MovementEvent.stillValue -> EventType.still
                MovementEvent.enrouteValue -> EventType.enroute
                MovementEvent.arrivalValue -> EventType.arrival
                MovementEvent.visitValue -> EventType.visit
                else -> EventType.unknown
            }
        }
    }
}
