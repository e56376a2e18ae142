/*
 * Starts and stops location updates around events on the publisher's movement stream. Each
 * non-departure event clears the running chain and arms a new one. That chain waits for recognised
 * high-confidence activity and starts location, then runs the departure timer to 45. When the
 * timer reaches 45, location is stopped and the chain is re-armed, unless the latest published
 * event is a departure. Every live subscription sits in disposables, so clearing it cancels any
 * pending chain.
 */
package caldevex.sdk

import com.orhanobut.logger.Logger
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import caldevex.sdk.protocols.MovementDetector
import caldevex.sdk.protocols.SensorServiceHolder
import caldevex.sdk.services.ActivityLocationService

class LocationController(
    locationService: ActivityLocationService,
    eventPublisher: MovementEventPublisher,
    movement: MovementDetector
) :
    SensorServiceHolder {
    override val sensorService = locationService
    override val publisher = eventPublisher

    var disposables = CompositeDisposable()
    val movement: MovementDetector = movement

    init {
        // track departure events
        publisher
            .events
            // clear disposables on departure
            .map { event ->
                if (event.eventType == EventType.departure) {
                    // Clearing here cancels a running activity or timer chain as soon as a
                    // departure is seen, before the filter below drops that event.
                    disposables.clear()
                }
                event
            }
            .filter(NonDepartureListFilter)
            .subscribe { event ->
                handleDepartureState(event.eventType)
            }
    }

    private fun handleDepartureState(eventType: EventType) {
        Logger.i("")

        // cleanup of any running location subscription
        disposables.clear()

        if (eventType == EventType.departure) {
            // nothing to start on departure
        } else {
            // start location updates on a known, high-confidence activity, then stop them
            // when the departure timer ends unless a departure has been published meanwhile
            disposables.add(sensorService
                .activityRecognitionUpdates()
                .filter(KnownActivityFilter)
                .filter(HighConfidenceFilter)
                .buffer(3)
                .take(1)
                .map { list ->
                    val item = list[0]
                    // The chain needs three results that pass both filters, and take(1) means only
                    // that first batch starts location; item is the oldest of the three.
                    Logger.v("Starting location on: ${item.mostProbableActivity}")
                    sensorService.startLocationService()
                }
                .flatMap(DepartureTimerFactory)
                .filter(ElapsedTimeoutFilter)
                .observeOn(Schedulers.computation())
                .withLatestFrom(publisher.observeEventsWithDefault(), EventSelector)
                .filter(NotDepartureEventFilter)
                .subscribe { event ->
                    Logger.v("Stopping location - departure timer ended")
                    sensorService.stopLocationService()
                    // Re-arms the watch: the call clears disposables, disposing this very
                    // subscription, and adds a fresh chain, so location restarts on the next
                    // qualifying activity.
                    handleDepartureState(event.eventType)
                })

        }
    }

}
