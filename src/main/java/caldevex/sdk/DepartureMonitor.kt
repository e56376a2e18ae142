/*
 * Publishes a departure whenever the movement signal emits, unless the latest published event is
 * already a departure. The movement signal samples the location stream and pairs the result with
 * the latest event. The departure takes the latest event's location, such as the arrival place,
 * rather than the current fix. After publishing, location updates restart and the last geofence is
 * removed.
 */
package caldevex.sdk

import com.orhanobut.logger.Logger
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers
import caldevex.sdk.protocols.MovementDetector
import caldevex.sdk.protocols.SensorServiceHolder
import caldevex.sdk.services.ActivityLocationService

/**
 * Departure monitor service for detect location departure and push them to [MovementEventPublisher].
 */
class DepartureMonitor(locationService: ActivityLocationService, eventPublisher: MovementEventPublisher, val movement: MovementDetector) : SensorServiceHolder {

    override val sensorService = locationService

    override val publisher = eventPublisher

    init {
        observeDepartures()
    }

    private fun observeDepartures() {
        // sample emits the newest location each time movement.moving emits, and emits nothing if
        // no new location has arrived since the previous sample.
        sensorService.locations()
                .subscribeOn(Schedulers.computation())
                .sample(movement.moving)
                .withLatestFrom(publisher.observeEventsWithDefault(), BiFunction<GeoLocation?, MovementEvent?, LocationMovementEvent> { t1, t2 ->
                    LocationMovementEvent(t1, t2)
                })
                .filter {

                    Logger.d("current location : Lat => ${it.location?.latitude} Lon => ${it.location?.longitude}")
                    Logger.d("Latest event type - ${it.latestEvent?.eventType}")
                    Logger.d("Latest event location: Lat => ${it.latestEvent?.location?.latitude} Lon => ${it.latestEvent?.location?.longitude}")

                    // A null latest event passes. The defaulted stream starts with an unknown
                    // event, so the first movement can produce a departure.
                    it.latestEvent?.let { latest -> latest.eventType !in listOf(EventType.departure) } ?: true
                }
                .map {
                    Logger.v("Departure map - " + it.location)
                    MovementEvent(eventType = EventType.departure, location = it.latestEvent?.location)
                }
                .subscribe({
                    // set to be the latest event even without the location
                    Logger.d("Departure published :" + it.eventType.displayName)
                    publisher.publish(it)

                    sensorService.startLocationService()

                    // the departure's geofence has done its work
                    sensorService.removeLastGeofence()

                }, {
                    // An error ends this chain, and nothing resubscribes.
                    Logger.v("Departure:" + it.localizedMessage)
                })

        publisher.events
                .map { it.eventType }
                .filter { it == EventType.departure }
                .subscribe { }
    }
}
