/*
 * withLatestFrom combiner that drops the movement event and keeps the latest location.
 */
package caldevex.sdk

import io.reactivex.functions.BiFunction

object LocationSelector : BiFunction<MovementEvent, GeoLocation, GeoLocation> {
    override fun apply(t1: MovementEvent, t2: GeoLocation): GeoLocation {
        return t2
    }
}
