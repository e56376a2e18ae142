/*
 * Passes movement events of every type except departure, checked against a one-item list.
 */
package caldevex.sdk

import io.reactivex.functions.Predicate

object NonDepartureListFilter : Predicate<MovementEvent> {
    override fun test(event: MovementEvent): Boolean {
        return !listOf(EventType.departure).contains(event.eventType)
    }

}
