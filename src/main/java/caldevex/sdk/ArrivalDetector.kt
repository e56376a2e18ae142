package caldevex.sdk

import io.reactivex.Observable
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
    override val settings get() = eventPublisher

    lateinit var arrivalObservable: Observable<Void>

    init {
        eventPublisher.events
                .filter { it.eventType == EventType.arrival }
                .distinctUntilChanged()
                .subscribe { event ->
                    val coordinates = event.location?.coordinates
                    // An arrival event places a fence at its coordinates and stops location
                    // updates.
                    locationService.addFence(GeofenceWrapper(UUID.randomUUID().toString(), coordinates))
                    locationService.stopLocationService()
                }

        // Detection starts as soon as the detector is constructed.
        startArrivalDetection()
    }

    fun startArrivalDetection() {
        // Completes after publishing a single arrival event.
        arrivalObservable = Observable.create { observer ->
            eventPublisher.events
                .filter { it.eventType == EventType.still }
                .subscribe {
                    // Arrival is published only if the most recent event is still of type still
                    // when movement emits.
                    movement.observeMoving(durationMillis)
                        .withLatestFrom(eventPublisher.events, BiFunction<Boolean, MovementEvent, MovementEvent> { _, event -> event })
                        .filter { it.eventType == EventType.still }
                        .subscribe { stillEvent ->
                            val event = MovementEvent(eventType = EventType.arrival, location = locationService.locationsSubject.value)
                            // Coordinates come from the still event and may be null when it has no
                            // location.
                            val coordinates = stillEvent?.location?.coordinates

                            locationService.addFence(GeofenceWrapper(UUID.randomUUID().toString(), coordinates))
                            eventPublisher.publish(event)
                            observer.onComplete()
                        }
                }
        }

        arrivalObservable.subscribe { startArrivalDetection() }
    }
}
