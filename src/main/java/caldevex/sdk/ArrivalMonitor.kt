package caldevex.sdk

import com.orhanobut.logger.Logger
import caldevex.sdk.protocols.MovementDetector
import caldevex.sdk.services.AlarmController
import caldevex.sdk.services.AppService
import java.util.Date

/**
 * Monitors the stationary state: records a fence on arrival events, and publishes an
 * arrival event when the alarm fires while no arrival is current.
 */
class ArrivalMonitor(
    alarmService: AlarmController,
    val eventPublisher: MovementEventPublisher,
    val movement: MovementDetector,
    val alarmTime: Long
){

    init {
        Logger.i("")

        // An arrival equal to the previous one is dropped, so a repeated publish records only one
        // fence.
        this.eventPublisher
            .events
            .filter(ArrivalEventFilter)
            .filter(LocationValidFilter)
            .distinctUntilChanged()
            .subscribe(VisitRecorder)

        scheduleAlarm(alarmService)
    }

    private fun scheduleAlarm(alarmService: AlarmController){
        Logger.i("")
        alarmService.scheduleAlarm(alarmTime)

        movement
            .moving
            .subscribe {
                // alarmTime is in milliseconds, so 600000 logs as 10.0 mins.
                Logger.v("Removing and resetting alarm, due in ${(alarmTime / 60.0) / 1000.0} mins")
                // Every moving emission restarts the countdown from a full alarmTime.
                alarmService.cancelAlarm()
                alarmService.scheduleAlarm(alarmTime)
            }

        // when the alarm fires without a current arrival, start location updates
        alarmService
            .observeAlarmState()
            .withLatestFrom(eventPublisher.observeEventsWithDefault(), MovementSelector)
            .filter(NonArrivalFilter)
            .doOnNext(LocationStarter)
            // pair with the latest location
            .withLatestFrom(
                AppService.locationService
                    .locations(),
                LocationSelector)
            .subscribe { location ->

                // build an arrival event backdated by the default delay
                return@subscribe run {
                    // location is the latest one seen before the alarm. An alarm that fires before
                    // any location has arrived is dropped by withLatestFrom.
                    Logger.i("Arrival from alarm")
                    val arrival = MovementEvent(
                        eventType = EventType.arrival,
                        location = location
                    )
                    // The constructor must set startDate, or !! throws. A start of t ms becomes t
                    // − 360000 ms.
                    arrival.startDate = Date(arrival.startDate!!.time - defaultDelay)
                    // Keeps the actual detection time, because startDate has been backdated.
                    arrival.meta["VisitDetectedTimestamp"] = Date().formatUtc()
                    eventPublisher.publish(arrival)
                }

            }
    }

    companion object {
        private var defaultDelayMillis: Long = (6 * 60 * 1000) // 6 mins

        val defaultDelay: Long
            get() { return defaultDelayMillis }
    }

}
