package caldevex.sdk

import io.reactivex.functions.Predicate

object LocationValidFilter : Predicate<MovementEvent> {
    override fun test(t: MovementEvent): Boolean {
        // An event without a location is not valid.
        return t.location?.coordinates?.let { GeoLocation.LocationValidator.isValid(it) } ?: false
    }

}
