/*
 * Turns a stationary signal from the movement detector into a published arrival event placed at
 * the latest known location. At construction it first subscribes to published arrivals, so that
 * each one adds a geofence at its coordinates and stops location updates, and then starts the
 * monitoring loop. Each monitoring cycle is a one-shot stream that completes after publishing a
 * single arrival, and its completion handler calls monitorArrivals again to arm the next cycle.
 */
package caldevex.sdk

import com.orhanobut.logger.Logger
import io.reactivex.Observable
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers
import caldevex.sdk.protocols.MovementDetector
import caldevex.sdk.protocols.SensorServiceHolder
import caldevex.sdk.services.ActivityLocationService
import caldevex.sdk.services.AppService
import java.util.Date
import java.util.UUID

/**
 * Arrival monitor service for detect location arrivals and push them to [MovementEventPublisher].
 * This class will check  if user location is stationary for certain time, then will detect as arrival location.
 *
 */
class ArrivalMonitor2(locationService: ActivityLocationService, eventPublisher: MovementEventPublisher, val movement: MovementDetector, val stationaryDuration: Long) : SensorServiceHolder {

    override val sensorService = locationService

    override val publisher = eventPublisher

    lateinit var arrivalObservable: Observable<Void>

    /**
     * Initializes an new instance of [ArrivalMonitor2]
     * @param locationService
     * @param eventPublisher
     * @param movement
     * @param stationaryDuration
     */
    init {
        Logger.i("")

        // Only arrivals that pass LocationValidFilter get a fence, and consecutive events that
        // compare equal are dropped, so a repeated arrival adds no second fence.
        publisher.events.filter { it.eventType == EventType.arrival }.filter(LocationValidFilter).distinctUntilChanged().subscribe { event ->
            // add fence
            sensorService.addFence(GeofenceWrapper(UUID.randomUUID().toString(), region = event.location?.coordinates))
            //stop observing location
            sensorService.stopLocationService()
        }

        monitorArrivals()
    }

    fun monitorArrivals() {
        Logger.i("")

        // The stream never emits items and only completes. Setting the inner subscription as its
        // disposable ties the detector chain's lifetime to this cycle.
        arrivalObservable = Observable.create<Void> { observer ->
            observer.setDisposable(movement.observeMoving(stationaryDuration)
                    .withLatestFrom(publisher.observeEventsWithDefault(), BiFunction<Boolean, MovementEvent, MovementEvent> { _, event ->
                        event
                    }).filter { it.eventType == EventType.unknown || !listOf(EventType.arrival).contains(it.eventType) }.doOnNext {
                        // withLatestFrom drops stationary signals until locations() has emitted
                        // once, so updates are started before the location is read.
                        AppService.locationService.startLocationService()
                    }.withLatestFrom(AppService.locationService.locations(), BiFunction<MovementEvent, GeoLocation, GeoLocation> { _, location ->
                        location
                    }).subscribe {
                        Logger.i("Arrival from stationary ")
                        val arrival = MovementEvent(eventType = EventType.arrival, location = it)
                        // arrivalDelayMillis is 300000 + 20000 = 320000 ms, so a start time t
                        // becomes t minus five minutes twenty seconds.
                        arrival.startDate = Date(arrival.startDate.time - arrivalDelayMillis)
                        arrival.meta["VisitDetectedTimestamp"] = Date().formatUtc()
                        publisher.publish(arrival)
                        // Completing ends this cycle and triggers the restart handler below.
                        observer.onComplete()
                    })
        }

        arrivalObservable.subscribeOn(Schedulers.computation()).subscribe({ Logger.e("onNext: Should not execute!") }, { it.printStackTrace() }, {
            Logger.v("onCompleted: restart monitor() for next arrival")

            // Each restart replaces arrivalObservable with a new stream and subscription.
            this.monitorArrivals()
        })
    }

    companion object {
        // moved back from the arrival's start date
        val arrivalDelayMillis: Long = 1000L * 60L * 5L + 1000L * 20L
    }
}
