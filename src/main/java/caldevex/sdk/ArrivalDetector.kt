/*
 * Turns still periods into arrivals. Each still event from the publisher starts a watch on the
 * movement detector. When that detector reports while the latest event is still, a geofence is
 * placed at that event's location, an arrival is published, and the watch completes and rearms
 * itself. The init subscription stops location updates on each arrival, so publishing one also
 * ends tracking.
 */
package caldevex.sdk

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.SerialDisposable
import io.reactivex.functions.BiFunction
import caldevex.sdk.protocols.SensorServiceHolder
import caldevex.sdk.services.ActivityLocationService
import java.util.UUID

internal class ArrivalDetector constructor(val locationService: ActivityLocationService,
                                           val eventPublisher: MovementEventPublisher,
                                           val store: MovementRepository,
                                           val movement: caldevex.sdk.protocols.MovementDetector,
                                           val durationMillis: Long
) : SensorServiceHolder {

    override val sensorService get() = locationService
    override val publisher get() = eventPublisher

    /**
     * Reassigned on every restart; init calls startArrivalDetection, so it is set before
     * construction finishes.
     */
    lateinit var arrivalObservable: Observable<Void>

    init {
        eventPublisher.events
                .filter { it.eventType == EventType.arrival }
                .distinctUntilChanged()
                .subscribe { event ->
                    // An arrival event stops location updates; the detection below has already
                    // placed its fence.
                    locationService.stopLocationService()
                }

        startArrivalDetection()
    }

    fun startArrivalDetection() {
        arrivalObservable = Observable.create { observer ->
            // Each still event replaces the movement subscription of the one before it.
            val movementSubscription = SerialDisposable()
            observer.setDisposable(CompositeDisposable(movementSubscription, eventPublisher.events
                .filter { it.eventType == EventType.still }
                .subscribe {
                    // Movement reports that arrive before the publisher has emitted any event are
                    // dropped by withLatestFrom.
                    movementSubscription.set(movement.observeMoving(durationMillis)
                        .withLatestFrom(eventPublisher.events, BiFunction<Boolean, MovementEvent, MovementEvent> { _, event -> event })
                        .filter { it.eventType == EventType.still }
                        .subscribe { stillEvent ->
                            val event = MovementEvent(eventType = EventType.arrival, location = locationService.locationsSubject.value)
                            // A null location leaves coordinates null, and that value is passed to
                            // the fence unchanged.
                            val coordinates = stillEvent?.location?.coordinates

                            locationService.addFence(GeofenceWrapper(UUID.randomUUID().toString(), coordinates))
                            // Published after the fence is added, so the init subscription stops
                            // location updates only after addFence has run.
                            eventPublisher.publish(event)
                            observer.onComplete()
                        })
                }))
        }

        // The create block runs only on subscribe, so this line is what starts detection; each
        // completion builds and subscribes a fresh stream.
        arrivalObservable.ignoreElements().subscribe { startArrivalDetection() }
    }
}
