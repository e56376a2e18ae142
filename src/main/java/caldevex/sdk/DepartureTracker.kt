/*
 * Turns geofence exits into departure movement events. Fence events are reduced to exits only,
 * each exit is paired with the latest event from the publisher, and exits that arrive while that
 * latest event is a departure or en-route are dropped. Each remaining exit becomes a new departure
 * carrying the latest event's location; it is published and then the location service is started.
 * The subscription is made from init, and each further call to observeDepartures subscribes the
 * chain again.
 */
package caldevex.sdk

import com.orhanobut.logger.Logger
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers
import caldevex.sdk.protocols.LocationProvider
import caldevex.sdk.protocols.SensorServiceHolder
import caldevex.sdk.services.ActivityLocationService
import java.util.Date

@Suppress("unused")
class DepartureTracker(private val locationService: ActivityLocationService, private val eventPublisher: MovementEventPublisher, val store: MovementRepository, val mode: Int = 0): SensorServiceHolder {

    object ExitResultMapper {
        /**
         * didExit is true only when the identifier equals EXITED; the original fence event is kept
         * so it can be unwrapped after filtering.
         */
        fun toExitResult(fenceEvent: LocationProvider.FenceEvent):
                ExitFenceEvent = ExitFenceEvent(didExit = fenceEvent.getIdentifier() == LocationProvider.FenceEvent.EXITED, fenceEvent = fenceEvent)
    }

    object ExitedFilter {
        fun isExited(event: ExitFenceEvent): Boolean = event.didExit
    }

    object FenceEventExtractor {
        fun extractFenceEvent(event: ExitFenceEvent): LocationProvider.FenceEvent = event.fenceEvent
    }

    object FenceEventCombiner {
        fun combine(fenceEvent: LocationProvider.FenceEvent, event: MovementEvent): FenceMovementEvent = FenceMovementEvent(fenceEvent, event)
    }

    /**
     * An exit is ignored while the latest event is already a departure or en-route, so repeated
     * exits add no departure until some other event type has been published.
     */
    object NotInTransitFilter {
        fun isNotInTransit(event: FenceMovementEvent): Boolean = !arrayListOf(
                EventType.departure, EventType.enroute
        ).contains(event.movementEvent.eventType)

    }

    override val sensorService: ActivityLocationService
        get() = locationService
    override val publisher: MovementEventPublisher
        get() = eventPublisher

    init {
        // Observation starts at construction, so the streams of the service and publisher must be
        // usable by then.
        observeDepartures()
    }

    fun observeDepartures() {

        // Non-exit fence events are dropped before pairing. withLatestFrom discards any exit that
        // arrives before events has emitted at least once.
        sensorService.fenceEvents()
                .map(ExitResultMapper::toExitResult)
                .filter(ExitedFilter::isExited)
                .map(FenceEventExtractor::extractFenceEvent)
                .subscribeOn(Schedulers.computation())
                .withLatestFrom(publisher.events, BiFunction(FenceEventCombiner::combine))
                .filter(NotInTransitFilter::isNotInTransit)
                .map {
                    // The location comes from the latest movement event, not from the fence event
                    // that triggered the departure.
                    val location = it.movementEvent.location
                    // Mode 2 stamps endDate with the current time; any other mode, including the
                    // default 0, leaves endDate to MovementEvent's default.
                    when (mode) {
                        2 -> MovementEvent(endDate = Date(), eventType = EventType.departure, location = location)
                        else -> MovementEvent(eventType = EventType.departure, location = location)
                    }
                }.subscribe {
                    publisher.publish(it)
                    Logger.v("Departure from fence :" + it.description)
                    // Starting the location service after publishing lets the en-route logic
                    // receive location fixes once the user has left the fence.
                    sensorService.startLocationService()
                }
    }
}
