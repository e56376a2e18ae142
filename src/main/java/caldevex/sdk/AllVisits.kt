/*
 * Holds the stored visits that fall in one start-to-end date window.
 */
package caldevex.sdk

import java.util.Date

data class AllVisits(
    val start: Date,
    val end: Date,
    val visits: Array<StoredVisit>
)
