/*
 * Passes movement events of every type except departure, by direct comparison.
 */
package caldevex.sdk

import io.reactivex.functions.Predicate

object NotDepartureEventFilter : Predicate<MovementEvent> {
    override fun test(t: MovementEvent): Boolean {
        return (t.eventType != EventType.departure)
    }

}
