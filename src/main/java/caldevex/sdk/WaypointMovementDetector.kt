/*
 * Derives a moving signal from waypoint visits at hundred-meter accuracy. Each visit's waypoint is
 * added to a sliding window holding the last four, and only full windows go on. A window is
 * skipped when every waypoint in it is contained in the previous window. It emits true when its
 * first and last fixes are at least one cell diagonal apart. The stream starts with true, so
 * subscribers see movement at once, and each access to moving builds a new chain with a new empty
 * seed list.
 */
package caldevex.sdk

import android.location.Location
import io.reactivex.Observable
import io.reactivex.functions.BiFunction
import io.reactivex.functions.BiPredicate
import caldevex.sdk.protocols.MovementDetector
import caldevex.sdk.services.ActivityLocationService

class WaypointMovementDetector(val locationService: ActivityLocationService): MovementDetector {

    object LocationFixExtractor {
        fun extractFix(visit: StoredVisit): Waypoint = visit.waypoint
    }

    object FixWindowAccumulator {
        /**
         * The seed list is mutated in place. Below four entries the same list is returned; at four
         * or more a new list of the last four is returned, e.g. [a,b,c,d] plus e gives [b,c,d,e].
         */
        fun appendToWindow(previousWindow: ArrayList<Waypoint>, currentFix: Waypoint): ArrayList<Waypoint> {
            previousWindow.add(currentFix)
            // Keep only the last four fixes once enough have been collected
            if (previousWindow.size >= 4) {
                try {
                    val window = ArrayList<Waypoint>()
                    // Indices size-4 through size-1 select exactly the four newest fixes.
                    for (index in previousWindow.size - 4..previousWindow.size - 1) {
                        window.add(previousWindow[index])
                    }
                    return window
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
            return previousWindow
        }
    }

    object FullWindowFilter {
        /**
         * Windows of one to three fixes, from the first visits, are dropped.
         */
        fun isFullWindow(list: ArrayList<Waypoint>): Boolean = list.size == 4
    }

    object WindowSubsetPredicate {
        /**
         * a counts as equal to b when each waypoint of a appears in b, regardless of order or
         * extra entries in b.
         */
        fun isSubsetOf(a: ArrayList<Waypoint>, b: ArrayList<Waypoint>): Boolean = a.all { b.contains(it) }
    }

    object DistanceThresholdFilter {
        fun isDistanceExceeded(list: ArrayList<Waypoint>): Boolean {

            // The threshold is the cell diagonal: a degreeStep of 100 gives sqrt(100²·2) ≈ 141.42,
            // rounded to 141.
            val cellSizeMeters = list[0].accuracy.degreeStep
            val diagonalMeters = Math.sqrt(Math.pow(cellSizeMeters, 2.0) * 2)
            val thresholdMeters = Math.round(diagonalMeters)

            val locationFirst = Location("gps")
            locationFirst.latitude = list.first().toCoordinate().latitude
            locationFirst.longitude = list.first().toCoordinate().longitude

            val locationLast = Location("gps")
            locationLast.latitude = list.last().toCoordinate().latitude
            locationLast.longitude = list.last().toCoordinate().longitude

            // Only the first and last fixes are compared; Location.distanceTo returns meters, and
            // the middle two fixes are ignored.
            val distanceMeters = locationFirst.distanceTo(locationLast)
            return distanceMeters >= thresholdMeters
        }
    }

    object AlwaysTrueMapper {
        /**
         * The value carries no information; an emission alone signals movement, which is what
         * sample in the en-route logic reacts to.
         */
        fun alwaysTrue(list: ArrayList<Waypoint>): Boolean = true
    }

    override val moving: Observable<Boolean>
        get() = locationService.waypointVisits(Accuracy.hundredMeters)
                .map(LocationFixExtractor::extractFix)
                .scan(ArrayList<Waypoint>(), BiFunction(FixWindowAccumulator::appendToWindow))
                .filter(FullWindowFilter::isFullWindow)
                .distinctUntilChanged(BiPredicate(WindowSubsetPredicate::isSubsetOf))
                .filter(DistanceThresholdFilter::isDistanceExceeded)
                .map(AlwaysTrueMapper::alwaysTrue)
                .startWith(true)

}
