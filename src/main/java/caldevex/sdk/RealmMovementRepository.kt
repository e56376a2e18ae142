package caldevex.sdk

import android.os.AsyncTask
import com.orhanobut.logger.Logger
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.realm.Sort
import caldevex.sdk.controllers.RealmManager
import java.util.Date

/**
 * Provides access to the Movement SDK's local persistence layer.
 */
class RealmMovementRepository : MovementRepository {

    /**
     * Emits the most recently stored visit, or an error when no visit
     * has been stored yet.
     */
    override fun getVisits(): Observable<StoredVisit> {
        // The store is read on the io scheduler. No observeOn is set, so the visit is delivered on
        // that io thread.
        return Observable.create(LatestWaypoint.instance)
            .subscribeOn(Schedulers.io())
    }

    /**
     * Fetches stored visits logged between a range of dates.
     *
     * @param filterStartDate the date when the data should start.
     * @param filterEndDate the date when the data should stop.
     * @return a subscribable observable that emits the visits.
     */
    override fun getVisitsBetween(filterStartDate: Date, filterEndDate: Date): Observable<AllVisits> {
        // No scheduler is set, so the query runs on whatever thread subscribes.
        return Observable.create(WaypointsSubscriber(filterStartDate, filterEndDate))
    }

    /**
     * Collect locations tracked within a specific date range and
     * filter them using a predicate closure.
     *
     * @param filterStartDate the date when the data should start.
     * @param filterEndDate the date when the data should stop.
     * @param predicate the predicate applied to each location.
     * @return a subscribable object that emits all the locations.
     */
    override fun getLocationsBetween(filterStartDate: Date,
                                     filterEndDate: Date,
                                     predicate: (LocationSample) -> Boolean): Observable<AllLocations> {
        // The serial executor runs queued tasks one at a time in submission order. Concurrent
        // location queries therefore never overlap, and results are delivered on that same
        // executor.
        return Observable.create(LocationsSubscriber(filterStartDate, filterEndDate, predicate))
            .subscribeOn(Schedulers.from(AsyncTask.SERIAL_EXECUTOR))
            .observeOn(Schedulers.from(AsyncTask.SERIAL_EXECUTOR))
    }


    /**
     * Fetches movement events logged between a range of dates.
     *
     * @param start the date when the data should start.
     * @param end the date when the data should stop.
     * @param includeOngoing whether to include incomplete events.
     *
     * @return a subscribable observable that emits movement events.
     */
    override fun getEventsBetween(start: Date, end: Date, includeOngoing: Boolean): Observable<Array<MovementEvent>> {
        // No scheduler is set, so the query runs synchronously on the subscribing thread.
        return Observable.create(EventsSubscriber(includeOngoing, start, end))
    }

    /**
     * Stores a detected activity record in the local data store.
     *
     * @param activity the activity that was detected.
     */
    override fun addActivity(activity: ActivityRecord) {
        // Each write opens its own realm and closes it in finally, so the realm is released even
        // if the copy throws.
        val realm = RealmManager.getRealm()
        try {
            RealmManager.copyOrUpdate(realm, DetectedActivityRecord(activity))
        } finally {
            RealmManager.closeRealm(realm)
        }
    }


    /**
     * Records a geo location in the local data store.
     *
     * @param location the location that should be recorded.
     */
    override fun addLocation(location: GeoLocation) {
        Logger.v("Location => Coordinate(${ location.latitude },"
                + "${ location.longitude }), +/- ${ location.horizontalAccuracy }m "
                + "@ ${ location.timestamp }")
        val realm = RealmManager.getRealm()
        try {
            RealmManager.copyOrUpdate(realm, LocationSample(location))
        } finally {
            RealmManager.closeRealm(realm)
        }
    }

    /**
     * Stores a movement event resource to the database.
     *
     * @param event the event object that will be saved.
     * @param update whether the event's meta data should be merged into
     * the already stored event instead of storing a new one.
     */
    override fun movementEvent(event: MovementEvent, update: Boolean) {
        Logger.v("Movement Event: $event")
        // The realm is closed in finally on both the update and insert paths, including when no
        // stored event matches the id.
        val realm = RealmManager.getRealm()
        try {
            if (update) {
                realm.where(StoredMovementEvent::class.java).equalTo("id", event.id)
                    .findFirst()?.apply {

                    // Stored meta is merged with the incoming meta rather than replaced. If no
                    // event with this id is stored, findFirst returns null and nothing is written.
                    setMetaMap(CollectionUtils.mergeMaps(this.parseMeta(), event.meta))
                    RealmManager.copyOrUpdate(realm, this)
                }
            } else {
                StoredMovementEvent(event).also { realmEvent ->
                    RealmManager.copyOrUpdate(realm, realmEvent)
                }
            }
        } finally {
            RealmManager.closeRealm(realm)
        }
    }

    /**
     * Stores the visit object in the local database.
     *
     * @param visit the visit that should be saved, or updated.
     * @param event the event that might additionally be attached to the visit.
     */
    override fun addVisit(visit: StoredVisit, event: MovementEvent?) {
        Logger.v("Visit => Coordinate(${ visit.waypoint.latitude },"
                + "${ visit.waypoint.longitude }) @ "
                + "${ visit.waypoint.accuracy.value }m, "
                + "Event => ${ event?.eventType?.value }")
        val realm = RealmManager.getRealm()
        try {
            // The visit is stored whether or not an event is given; the event is linked only when
            // one is present.
            val realmVisit = Visit(visit).also { realmVisit ->
                event?.also { movementEvent ->
                    realmVisit.applyMovementEvent(StoredMovementEvent(movementEvent))
                }
            }
            RealmManager.copyOrUpdate(realm, realmVisit)
        } finally {
            RealmManager.closeRealm(realm)
        }
    }


    /**
     * Records a series of visits to local storage, each attached to the
     * movement event. Nothing is stored when no event is given.
     *
     * @param visits the visit waypoints to be recorded.
     * @param event the movement event that applies to the visits.
     */
    override fun addVisits(visits: Array<StoredVisit>, event: MovementEvent?) {
        // A realm is opened even when the event is null, and it is still closed in finally.
        val realm = RealmManager.getRealm()
        try {
            // With a null event the loop never runs and no visit is stored. One
            // StoredMovementEvent instance is shared as the linked event of every visit in the batch.
            event?.also {
                val storedMovementEvent = StoredMovementEvent(it)
                for (visit in visits) {
                    Logger.v("Visit => Coordinate(${ visit.waypoint.latitude },"
                            + "${ visit.waypoint.longitude }) @ "
                            + "${ visit.waypoint.accuracy.value }m, "
                            + "Event => ${ event.eventType?.value }")
                    val realmVisit = Visit(visit).also { realmVisit ->
                        realmVisit.applyMovementEvent(storedMovementEvent)
                    }
                    RealmManager.copyOrUpdate(realm, realmVisit)
                }
            }
        } finally {
            RealmManager.closeRealm(realm)
        }
    }


    /**
     * Find all movement events that have not yet ended
     * and filter out any ones provided in the ignore list.
     *
     * @param ignoring movement events not to include.
     */
    override fun filterEvents(ignoring: Array<MovementEvent>): Array<MovementEvent> {
        Logger.v("Ignoring ${ignoring.size} event(s)")
        val realm = RealmManager.getRealm()
        try {
            var results = realm
                .where(StoredMovementEvent::class.java)
                .isNull("end")
                .findAllSorted("lastUpdated", Sort.DESCENDING)
                .toList()
            // Filtering keeps the newest-first createdAt order, and only events whose end is null
            // are candidates.
            if (ignoring.isNotEmpty()) {
                // Ids are compared against readId() of each stored event; an empty ignore list
                // skips this pass.
                val eventIds = ignoring.map { it.id }
                results = results.filter {
                    !eventIds.contains(it.readId())
                }
            }
            return results.map {
                MovementEvent(it)
            }.toTypedArray()
        } finally {
            RealmManager.closeRealm(realm)
        }
    }

    /**
     * Fetches stored movement events, filtered by a predicate.
     *
     * @param filterStartDate not applied to the query; filtering is left to the predicate.
     * @param filterEndDate not applied to the query; filtering is left to the predicate.
     * @param predicate a closure for further filtering the collection.
     *
     * @return a subscribable object emitting a movement event collection.
     */
    override fun getEventRecordsBetween(filterStartDate: Date,
                                        filterEndDate: Date,
                                        predicate: (StoredMovementEvent) -> Boolean): Observable<AllMovementEvents> {
        // Both the query and the delivery run on io threads; callers touching UI must switch
        // threads themselves.
        return Observable.create(MovementEventsSubscriber(predicate))
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
    }

    /**
     * Fetches the amount of visited waypoints between a time
     * frame, and returns the total value to a subscriber.
     *
     * @param filterStartDate the date when the data should start.
     * @param filterEndDate the date when the data should stop.
     * @param predicate the filter closure applied to data objects.
     *
     * @return an observable that emits the total visit count.
     */
    override fun getTotalsBetween(filterStartDate: Date,
                                  filterEndDate: Date,
                                  predicate: (Visit) -> Boolean): Observable<Int> {
        // The count is computed on io and delivered on the Android main thread.
        return Observable.create(WaypointCounter(filterStartDate, filterEndDate, predicate))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    private class LocationsSubscriber(private val filterStartDate: Date,
                                      private val filterEndDate: Date,
                                      private val predicate: (LocationSample) -> Boolean)
                                    : ObservableOnSubscribe<AllLocations> {

        override fun subscribe(observer: ObservableEmitter<AllLocations>) {
            // Errors inside the query are printed and passed on, and the realm is closed
            // afterwards in every case.
            val realm = RealmManager.getRealm()
            try {
                realm.where(LocationSample::class.java)
                    .between("timestamp", filterStartDate, filterEndDate)
                    .findAllSorted("timestamp", Sort.ASCENDING)
                    .filter(predicate).map {
                        GeoLocation(it)
                    }
                    .toTypedArray().also {
                        // Bounds come from the first and last kept samples in ascending timestamp
                        // order, after the predicate ran. Samples at 10:00, 10:05 and 10:20 give a
                        // range from 10:00 to 10:20. An empty result completes without any value.
                        if (it.isNotEmpty()) {
                            observer.onNext(AllLocations(it.first().timestamp, it.last().timestamp, it))
                        }
                        observer.onComplete()
                    }
            } catch (e: Exception) {
                e.printStackTrace()
                observer.onError(e)
            } finally {
                RealmManager.closeRealm(realm)
            }

        }
    }

    private class MovementEventsSubscriber(
            private val predicate: (StoredMovementEvent) -> Boolean)
            : ObservableOnSubscribe<AllMovementEvents> {

        override fun subscribe(observer: ObservableEmitter<AllMovementEvents>) {
            val realm = RealmManager.getRealm()
            try {
                realm.where(StoredMovementEvent::class.java)
                    .findAllSorted("start", Sort.ASCENDING)
                    .filter(predicate)
                    .map { MovementEvent(it) }.also { events ->
                        if (events.isNotEmpty()) {
                            // The range runs from the first to the last start date, since the list
                            // is sorted ascending by start. An empty result completes without any
                            // value, so subscribers must not rely on onNext.
                            observer.onNext(AllMovementEvents(
                                    events.first().startDate,
                                    events.last().startDate,
                                    events.toTypedArray()))
                        }
                        observer.onComplete()
                    }
            } catch (e: Exception) {
                e.printStackTrace()
                observer.onError(e)
            } finally {
                RealmManager.closeRealm(realm)
            }
        }
    }

    private class WaypointsSubscriber(private val filterStartDate: Date,
                                      private val filterEndDate: Date)
                                    : ObservableOnSubscribe<AllVisits> {

        override fun subscribe(observer: ObservableEmitter<AllVisits>) {
            val realm = RealmManager.getRealm()
            try {
                ArrayList<StoredVisit>().apply {
                    for (event in realm.where(Visit::class.java)
                        .between("timestamp", filterStartDate, filterEndDate)
                        .findAllSorted("timestamp", Sort.ASCENDING)) {
                        val location = event.readLocation
                        val waypoint = event.readWaypoint
                        // Visits with no location or waypoint are dropped, and the emitted range
                        // is taken only from the visits that were kept.
                        if (location != null && waypoint != null) {
                            add(StoredVisit(
                                    id = event.readId,
                                    location = GeoLocation(location),
                                    waypoint = Waypoint(waypoint),
                                    timestamp = event.readTimestamp))
                        }
                    }

                }.toTypedArray().also {
                    // An empty range completes without any value.
                    if (it.isNotEmpty()) {
                        observer.onNext(AllVisits(it.first().timestamp, it.last().timestamp, it))
                    }
                    observer.onComplete()
                }
            } finally {
                RealmManager.closeRealm(realm)
            }
        }
    }

    private class WaypointCounter(private val filterStartDate: Date,
                                  private val filterEndDate: Date,
                                  private val predicate: (Visit) -> Boolean)
                                : ObservableOnSubscribe<Int> {

        override fun subscribe(observer: ObservableEmitter<Int>) {
            val realm = RealmManager.getRealm()
            try {
                realm.where(Visit::class.java)
                    .between("timestamp", filterStartDate, filterEndDate)
                    .findAllSorted("timestamp", Sort.ASCENDING)
                    .asIterable().filter(predicate)
                    .also { it.filter(predicate) }
                    .also {
                        observer.onNext(it.size)
                        observer.onComplete()
                    }
            } finally {
                RealmManager.closeRealm(realm)
            }
        }
    }

    private class LatestWaypoint : ObservableOnSubscribe<StoredVisit> {
        /**
         * LatestWaypoint holds no state, so one shared instance serves every subscription.
         */
        companion object {
            val instance = LatestWaypoint()
        }

        override fun subscribe(observer: ObservableEmitter<StoredVisit>) {
            val realm = RealmManager.getRealm()
            try {
                val results = realm.where(Visit::class.java).findAllSorted("timestamp", Sort.DESCENDING)
                // An empty store is reported through onError with a MessageError, not an empty
                // completion.
                if (results.size > 0) {
                    realm.where(Visit::class.java).findAllSorted("timestamp", Sort.DESCENDING).first().also { visit ->
                        observer.onNext(StoredVisit(visit))
                        observer.onComplete()
                    }
                } else {
                    observer.onError(MessageError(
                            "Most recent waypoint couldn't be retrieved from the Realm store."))
                }
            } finally {
                RealmManager.closeRealm(realm)
            }
        }
    }

    private class EventsSubscriber(private val includeOngoing: Boolean,
                                   private val start: Date,
                                   private val end: Date)
                                 : ObservableOnSubscribe<Array<MovementEvent>> {
        override fun subscribe(observer: ObservableEmitter<Array<MovementEvent>>) {
            val realm = RealmManager.getRealm()
            try {
                var query = realm.where(StoredMovementEvent::class.java)
                // An event whose end is null always matches when its start lies in the range.
                // includeOngoing adds null-end events whose start falls outside the range,
                // including ones that started before it.
                query = if (includeOngoing) {
                    query.between("start", start, end)
                            .or()
                            .between("end", start, end)
                            .or()
                            .isNull("end")
                } else {
                    query.between("start", start, end)
                            .or()
                            .between("end", start, end)
                }
                // Newest created events come first, the reverse of the ascending start order used
                // by MovementEventsSubscriber.
                query.findAllSorted("lastUpdated", Sort.DESCENDING)
                    .map {
                        MovementEvent(it)
                    }.also { result ->
                        observer.onNext(result.toTypedArray())
                        observer.onComplete()
                    }
            } catch (e: Exception) {
                e.printStackTrace()
                observer.onError(e)
            } finally {
                RealmManager.closeRealm(realm)
            }
        }
    }

}
