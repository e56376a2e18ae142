/*
 * Declares the movement store contract: write paths for activities, locations, events and visits,
 * and read paths that return date-window snapshots as Rx observables. Range reads take a start and
 * an end date, and several also take a predicate over individual records. Visit writes accept a
 * nullable movement event alongside the visits.
 */
package caldevex.sdk

import io.reactivex.Observable
import java.util.Date

interface MovementRepository {
    fun getVisits(): Observable<StoredVisit>
    fun getVisitsBetween(start: Date, end: Date): Observable<AllVisits>
    fun getLocationsBetween(
        start: Date,
        end: Date,
        predicate: (location: LocationSample) -> Boolean
    ): Observable<AllLocations>

    fun getEventsBetween(
        start: Date,
        end: Date,
        deep: Boolean
    ): Observable<Array<MovementEvent>>

    fun addActivity(activity: ActivityRecord)
    fun addLocation(location: GeoLocation)
    /**
     * The default of false lives here, because overriding functions cannot redeclare defaults;
     * implementations receive false whenever a caller omits deep.
     */
    fun movementEvent(event: MovementEvent, deep: Boolean = false)
    fun addVisit(visit: StoredVisit, event: MovementEvent?)
    fun addVisits(visits: Array<StoredVisit>, event: MovementEvent?)
    fun filterEvents(events: Array<MovementEvent>): Array<MovementEvent>
    fun getEventRecordsBetween(
        start: Date,
        end: Date,
        predicate: (event: StoredMovementEvent) -> Boolean
    ): Observable<AllMovementEvents>

    fun getTotalsBetween(
        start: Date,
        end: Date,
        predicate: (visit: Visit) -> Boolean
    ): Observable<Int>
}
