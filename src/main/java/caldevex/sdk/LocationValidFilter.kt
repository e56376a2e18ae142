package caldevex.sdk

import io.reactivex.functions.Predicate

object LocationValidFilter : Predicate<MovementEvent> {
    override fun test(t: MovementEvent): Boolean {
        // Location and coordinates must both be present, or the !! throws.
        return GeoLocation.LocationValidator.isValid(t.location?.coordinates!!)
    }

}
