/*
 * withLatestFrom combiner that drops the Boolean and keeps the latest movement event.
 */
package caldevex.sdk

import io.reactivex.functions.BiFunction

object MovementSelector : BiFunction<Boolean, MovementEvent, MovementEvent> {
    override fun apply(t1: Boolean, t2: MovementEvent): MovementEvent {
        return t2
    }
}
