/*
 * withLatestFrom combiner that drops the timer tick and keeps the latest movement event.
 */
package caldevex.sdk

import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Timed

object EventSelector : BiFunction<Timed<Long>, MovementEvent, MovementEvent> {
    override fun apply(t1: Timed<Long>, t2: MovementEvent): MovementEvent {
        return t2
    }

}
