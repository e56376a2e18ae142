/*
 * Passes events of every type except arrival; unknown would pass either way.
 */
package caldevex.sdk

import io.reactivex.functions.Predicate

object NonArrivalFilter : Predicate<MovementEvent> {
    override fun test(t: MovementEvent): Boolean {
        return (t.eventType == EventType.unknown
                || !listOf(EventType.arrival).contains(t.eventType))
    }


}
