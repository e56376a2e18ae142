/*
 * RxJava predicate that decides which movement events go on down a stream, logging each event's
 * type as it checks.
 */
package caldevex.sdk

import com.orhanobut.logger.Logger
import io.reactivex.functions.Predicate

// Passes every event except arrival and still events.
class EventTypeFilter: Predicate<MovementEvent?> {

    fun isRelevant(event: MovementEvent?): Boolean {
        val type = event?.eventType
        Logger.v("Event Type => ${type?.displayName}")
        // A null event, or one whose type is null, yields true and passes.
        return type?.let {
            ! listOf(EventType.arrival, EventType.still).contains(type)
        } ?: true
    }

    override fun test(t: MovementEvent?): Boolean = isRelevant(t)

    companion object {
        public val instance = EventTypeFilter()
    }
}
