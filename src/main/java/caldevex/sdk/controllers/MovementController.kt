package caldevex.sdk.controllers

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers
import java.util.Date
import caldevex.sdk.ActivityRecord
import caldevex.sdk.CollectionUtils
import caldevex.sdk.MovementEvent
import caldevex.sdk.MovementEventPublisher
import caldevex.sdk.MovementRepositoryImpl
import caldevex.sdk.RealmMovementRepository
import caldevex.sdk.StoredVisit
import caldevex.sdk.services.ActivityLocationService

/**
 * Subscribes to the location service and the movement event publisher and stores what they emit.
 *
 * @param locationService the LocationService as a *ActivityLocationService* data type
 * @param movementEventPublisher the MovementEventPublisher as a *MovementEventPublisher* data type to subscribe
 * @param store the repository as a *RealmMovementRepository* data type the streams are stored in
 */
class MovementController(
        val locationService: ActivityLocationService,
        val movementEventPublisher: MovementEventPublisher,
        val store: RealmMovementRepository = RealmMovementRepository()) {

    /**
     * Every subscription is collected here so that stop() ends them all together.
     */
    private val disposables: CompositeDisposable = CompositeDisposable()

    /**
     * Each call subscribes again, so calling start() twice without stop() doubles every stream.
     */
    fun start() {
        // make this store the shared repository
        MovementRepositoryImpl.init(store)
        // The shared repository is replaced before any subscription starts, so readers of
        // MovementRepositoryImpl see the store written here.
        subscribeVisits()
        subscribeMovementEvents()
        subscribeLocation()
        subscribeActivity()
    }

    fun stop() {
        // clear() disposes the subscriptions but keeps the container usable, so start() can run
        // again after stop().
        disposables.clear()
    }

    fun subscribeLocation() {
        // The source is subscribed on a new thread, while store writes happen on the io scheduler.
        val subscription = locationService.locations()
                .subscribeOn(Schedulers.newThread())
                .observeOn(Schedulers.io())
                .subscribe { location -> store.addLocation(location) }
        disposables.add(subscription)
    }

    fun subscribeActivity() {
        val subscription = locationService.activityRecognitionUpdates()
                .subscribeOn(Schedulers.newThread())
                .observeOn(Schedulers.io())
                .map { ActivityRecord(it) }
                .subscribe { store.addActivity(it) }
        disposables.add(subscription)
    }

    fun subscribeVisits() {
        // scan passes the first visit through unchanged. Each later visit gets the previous
        // visit's id: for A, B, C, B gets A's id and C gets B's id.
        val subscription = locationService.allWaypointVisits()
                .subscribeOn(Schedulers.newThread())
                .scan { old: StoredVisit?, current: StoredVisit ->
                    // link each visit to the one before it
                    current.movementEvent = old?.id
                    // The same mutated object is returned, so it becomes old for the next visit.
                    current
                }
                .observeOn(Schedulers.io())
                .subscribe { store.addVisit(it, null) }
        disposables.add(subscription)
    }

    /**
     * Define the events and visits subscription.
     */
    fun subscribeMovementEvents() {
        val movementStrategy = BiFunction<Array<StoredVisit>, MovementEvent, EventAndVisits> { visits, event ->
            EventAndVisits(visits, event)
        }
        // combineLatest emits only after both sources have emitted, then on every emission of
        // either. The same event can therefore arrive again with new visits.
        val subscription = Observable.combineLatest(
                locationService.combinedWaypointVisits(),
                movementEventPublisher.events,
                movementStrategy)
                .subscribeOn(Schedulers.newThread())
                .scan { old: EventAndVisits?, current: EventAndVisits ->
                    if (old != null && old.event.eventType == current.event.eventType) {
                        // running event
                        val oldEvent = old.event
                        val currentEvent = current.event
                        // The newer end date and false-positive reason win, falling back to the
                        // older ones when the newer ones are null.
                        val endDate = currentEvent.endDate ?: oldEvent.endDate
                        val falsePositiveReason = currentEvent.falsePositiveReason ?: oldEvent.falsePositiveReason
                        // previousId is dropped when it equals the current event's id, so an event
                        // never points to itself.
                        val previous = if(oldEvent.previousId.equals(current.event.id)) null else oldEvent.previousId
                        val metaData = CollectionUtils.mergeMaps(oldEvent.meta,currentEvent.meta)
                        val created = old.event.createdAt // keep the creation date of the running event
                        // The running event keeps the id, start date and location of the first
                        // event of its run.
                        val revisedEvent =
                                MovementEvent(oldEvent.id, oldEvent.startDate, endDate, oldEvent.eventType, falsePositiveReason, oldEvent.location, previous, meta = metaData, createdAt = created)
                        // link the visits in
                        current.visits.forEach { streamVisit -> streamVisit.previous= revisedEvent } // update each stored visit
                        EventAndVisits(current.visits, revisedEvent)
                    } else if (old != null) {
                        // new event
                        // link the previous event
                        current.event.previousId = old.event.id
                        // The new event starts open with no end date.
                        val firstEvent = MovementEvent(current.event.id, current.event.startDate, null, current.event.eventType, current.event.falsePositiveReason, current.event.location, if(old.event.previousId.equals(current.event.id)) null else old.event.id, meta = current.event.meta, createdAt = current.event.createdAt)
                        // close the previous event
                        old.event.endDate = Date()

                        // store the completed event
                        store.movementEvent(old.event)

                        // Only the closed event is passed to store.movementEvent. The open one
                        // travels on with its visits.
                        EventAndVisits(current.visits, firstEvent)
                    } else {
                        // no previous event: use the stored copy of the event if it has the same type;
                        // an empty store holds no copy
                        val storedEvent = store.filterEvents(arrayOf(current.event)).firstOrNull()
                        if (storedEvent != null && storedEvent.eventType == current.event.eventType) {
                            EventAndVisits(current.visits, storedEvent)
                        } else {
                            current
                        }
                    }
                }
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe{ eventAndVisits ->
                    eventAndVisits.visits.forEach { store.addVisit(it, eventAndVisits.event) }
                }
        disposables.add(subscription)
    }

}
