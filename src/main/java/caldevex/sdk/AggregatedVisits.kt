/*
 * Groups a date window with per-date integer totals, waypoints and stored visits.
 */
package caldevex.sdk

import java.util.Date

data class AggregatedVisits(
    val start: Date,
    val end: Date,
    val totals: HashMap<Date, Int>,
    val waypoints: Array<Waypoint>,
    val visits: Array<StoredVisit>
)
