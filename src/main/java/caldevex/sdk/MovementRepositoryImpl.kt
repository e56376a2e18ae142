/*
 * Singleton that forwards every repository call unchanged to the current RealmMovementRepository
 * store. Calls made before init reach the default instance built when the object initializes, and
 * init swaps in another instance for every later call. No method adds logic of its own. Several
 * parameter names differ from the interface's names, so callers using named arguments must use the
 * names of the type they call through.
 */
package caldevex.sdk

import io.reactivex.Observable
import java.util.Date

object MovementRepositoryImpl : MovementRepository {
    /**
     * A public var, so it can also be reassigned directly; each call reads whichever instance is
     * current at that moment.
     */
    var store: RealmMovementRepository = RealmMovementRepository()

    /**
     * The default argument builds a fresh store, so calling init() with no argument replaces the
     * previous instance.
     */
    fun init(store: RealmMovementRepository = RealmMovementRepository()) {
        this.store = store
    }

    override fun getVisits(): Observable<StoredVisit> {
        return store.getVisits()
    }

    override fun getVisitsBetween(filterStartDate: Date, filterEndDate: Date): Observable<AllVisits> {
        return store.getVisitsBetween(filterStartDate, filterEndDate)
    }

    /**
     * Passes the predicate through untouched; any filtering happens inside the store.
     */
    override fun getLocationsBetween(filterStartDate: Date, filterEndDate: Date, predicate: (location: LocationSample) -> Boolean): Observable<AllLocations> {
        return store.getLocationsBetween(filterStartDate, filterEndDate, predicate)
    }

    override fun getEventsBetween(start: Date, end: Date, deep: Boolean): Observable<Array<MovementEvent>> {
        return store.getEventsBetween(start, end, deep)
    }

    override fun addActivity(activity: ActivityRecord) {
        return store.addActivity(activity)
    }

    override fun addLocation(location: GeoLocation) {
        store.addLocation(location)
    }

    /**
     * When a caller omits deep, it arrives here as false through the interface's default.
     */
    override fun movementEvent(event: MovementEvent, deep: Boolean) {
        return store.movementEvent(event, deep)
    }

    override fun addVisit(visit: StoredVisit, event: MovementEvent?) {
        return store.addVisit(visit, event)
    }

    override fun addVisits(visits: Array<StoredVisit>, event: MovementEvent?) {
        return store.addVisits(visits, event)
    }

    /**
     * The parameter is named ignoring here but events in the interface; named-argument calls
     * through MovementRepository must use events.
     */
    override fun filterEvents(ignoring: Array<MovementEvent>): Array<MovementEvent> {
        return store.filterEvents(ignoring)
    }

    override fun getEventRecordsBetween(filterStartDate: Date, filterEndDate: Date, predicate: (event: StoredMovementEvent) -> Boolean): Observable<AllMovementEvents> {
        return store.getEventRecordsBetween(filterStartDate, filterEndDate, predicate)
    }

    override fun getTotalsBetween(filterStartDate: Date, filterEndDate: Date, predicate: (visit: Visit) -> Boolean): Observable<Int> {
        return store.getTotalsBetween(filterStartDate, filterEndDate, predicate)
    }
}
