/*
 * Passes only movement events whose type is arrival, for RxJava filter calls.
 */
package caldevex.sdk

import io.reactivex.functions.Predicate

object ArrivalEventFilter: Predicate<MovementEvent> {
    override fun test(t: MovementEvent): Boolean {
        return (t.eventType == EventType.arrival)
    }

}
