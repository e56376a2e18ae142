/*
 * Holds the geolocations that fall in one start-to-end date window.
 */
package caldevex.sdk

import java.util.Date

data class AllLocations(
    val start: Date,
    val end: Date,
    val locations: Array<GeoLocation>
)
