/*
 * Lets through only the tick whose value is 45, ignoring the measured interval.
 */
package caldevex.sdk

import io.reactivex.functions.Predicate
import io.reactivex.schedulers.Timed

object ElapsedTimeoutFilter : Predicate<Timed<Long>> {
    override fun test(t: Timed<Long>): Boolean {
        return (t.value() == 45L)
    }
}
