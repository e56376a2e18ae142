/*
 * Publishes en-route movement events and starts location updates, using two subscriptions made at
 * construction. The first watches published events and starts the location service when an
 * en-route event appears. The second takes the latest location each time the movement detector's
 * moving stream emits, pairs it with the latest published event, and skips it when that event is
 * an arrival or en-route. Locations that pass become en-route events published back into the same
 * publisher, which in turn feeds the first subscription and the departure logic.
 */
package caldevex.sdk

import com.orhanobut.logger.Logger
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers
import caldevex.sdk.protocols.MovementDetector
import caldevex.sdk.protocols.SensorServiceHolder
import caldevex.sdk.services.ActivityLocationService

class EnrouteTracker(private val locationService: ActivityLocationService, private val eventPublisher: MovementEventPublisher, val movement: MovementDetector): SensorServiceHolder {

    override val sensorService: ActivityLocationService
        get() = locationService

    override val publisher: MovementEventPublisher
        get() = eventPublisher

    object MovementStateMapper {
        fun toMovementState(event: MovementEvent): EventType = event.eventType
    }

    object EnrouteStateFilter {
        fun isEnroute(event: EventType): Boolean = event == EventType.enroute
    }

    object LocationEventCombiner {
        fun combineLocationEvent(location: GeoLocation?, event: MovementEvent?):
                LocationMovementEvent = LocationMovementEvent(location = location, latestEvent = event)
    }

    object TransitionFilter {
        fun isNotArrivedOrEnroute(event: LocationMovementEvent): Boolean {
            // A null latest event passes, so movement can produce an en-route event before
            // anything else has been published.
            return when(event.latestEvent){
                null -> true
                else -> listOf(EventType.arrival, EventType.enroute).contains(event.latestEvent.eventType).not()
            }
        }
    }

    object EnrouteEventMapper {
        fun toEnrouteEvent(event: LocationMovementEvent): MovementEvent = MovementEvent(eventType = EventType.enroute, location = event.location)
    }

    /**
     * Reaching this handler ends the location subscription; no later locations are processed.
     */
    object EnrouteErrorLogger {
        fun logError(error: Throwable) {
            Logger.v("En-route:" + error.localizedMessage)
        }
    }

    init {

        //Start the location service once an en-route event is published
        publisher
                .events
                .subscribeOn(Schedulers.computation())
                .map(MovementStateMapper::toMovementState)
                .filter(EnrouteStateFilter::isEnroute)
                .distinctUntilChanged()
                .subscribe {
                    // Reached only once per tracker: after the filter every value is enroute, so
                    // distinctUntilChanged lets just the first through.
                    Logger.v("Starting service")
                    sensorService.startLocationService()
                }

        // sample emits the most recent location only when moving emits, and emits nothing if no
        // new location arrived since the previous sample.
        sensorService
                .locations()
                .subscribeOn(Schedulers.computation())
                .sample(movement.moving)
                .withLatestFrom(publisher.observeEventsWithDefault(), BiFunction(
                        LocationEventCombiner::combineLocationEvent
                ))
                .filter(TransitionFilter::isNotArrivedOrEnroute)
                .map(EnrouteEventMapper::toEnrouteEvent)
                .subscribe(
                        {
                            Logger.v("En-route:" + it.eventType.displayName)
                            // Once this is published the latest event is en-route, so later
                            // samples are filtered out until another event type is published.
                            publisher.publish(it)
                        },
                        EnrouteErrorLogger::logError
                )
    }
}
