/*
 * Turns movement detector signals into still events on the shared event publisher, using the
 * location service's latest location. Work runs in repeating cycles: each cycle is one Observable
 * that ends after a single still event, and its completion restarts observation, so each cycle
 * publishes at most one still event. Observation starts as soon as the object is constructed.
 */
package caldevex.sdk

import io.reactivex.Observable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import caldevex.sdk.protocols.MovementDetector
import caldevex.sdk.protocols.SensorServiceHolder
import caldevex.sdk.services.ActivityLocationService

class StillDetector (private val locationService: ActivityLocationService,
                     private val eventPublisher: MovementEventPublisher,
                     private val movement: MovementDetector,
                     val intervalMillis: Long): SensorServiceHolder {


    override val sensorService: ActivityLocationService get() = locationService
    override val publisher: MovementEventPublisher get() = eventPublisher

    /**
     * Replaced on every cycle; holds only the current cycle's stream, which emits no items, only
     * completion.
     */
    lateinit var stillObservable: Observable<Void>

    init {
        startObserving()
    }

    public fun getMovement(): MovementDetector = movement

    // Publishes a still event when the movement detector fires and the latest event is
    // neither an arrival nor a still event, then starts observing again.
    fun startObserving() {
        val passthrough = EventPassthrough.instance
        stillObservable = Observable.create {
                // withLatestFrom emits nothing until the publisher's stream has produced an event.
                // EventPassthrough then hands that latest event to the filter, and the detector's
                // own value is dropped.
                it.setDisposable(movement.observeMoving(intervalMillis)
                    .subscribeOn(Schedulers.computation())
                    .withLatestFrom(eventPublisher.observeEventsWithDefault(), passthrough)
                    .filter( EventTypeFilter.instance )
                    .subscribe( object: Consumer<MovementEvent>{
                                    override fun accept(event: MovementEvent) {
                                        val latestLocation = locationService.locationsSubject.value

                                        val stillEvent = MovementEvent(eventType = EventType.still, location = latestLocation)

                                        eventPublisher.publish(stillEvent)
                                        // Completing here ends this stream, and its movement
                                        // subscription, after a single still event.
                                        it.onComplete()
                                    }
                                }))

        }

        // ignoreElements reduces the cycle to its completion signal, on which a fresh stream is
        // built and subscribed.
        stillObservable
            .subscribeOn(Schedulers.computation())
            .ignoreElements()
            .subscribe(object: Action {
                            override fun run() {
                                startObserving()
                            }
                       })
    }
}
