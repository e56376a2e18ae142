/*
 * RxJava combiner that ignores the Boolean and returns the MovementEvent unchanged; a single
 * shared instance lives in the companion.
 */
package caldevex.sdk

import io.reactivex.functions.BiFunction

class EventPassthrough: BiFunction<Boolean, MovementEvent, MovementEvent> {
    fun select(flag: Boolean, event: MovementEvent): MovementEvent = event
    override fun apply(t1: Boolean, t2: MovementEvent): MovementEvent = select(t1, t2)

    companion object {
        val instance = EventPassthrough()
    }
}
