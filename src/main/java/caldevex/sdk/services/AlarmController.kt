/*
 * Wraps one lazily created ArrivalAlarmManager behind the ActivityMonitor interface and forwards
 * scheduling, cancelling, firing and state observation to it; attach initializes that provider
 * with a Context.
 */
package caldevex.sdk.services

import android.content.Context

import com.orhanobut.logger.Logger

import io.reactivex.Observable

import caldevex.sdk.protocols.ActivityMonitor
import caldevex.sdk.services.manager.ArrivalAlarmManager

class AlarmController {
    lateinit var context: Context
    private val alarmProvider: ActivityMonitor by lazy { ArrivalAlarmManager() }

    fun scheduleAlarm(time: Long) {
        alarmProvider.scheduleAlarm(time)
    }

    /**
     * share() lets several subscribers use one upstream subscription to the provider's status
     * stream.
     */
    fun observeAlarmState(): Observable<Boolean> = alarmProvider.statusObservable.share()

    fun attach(context: Context) {
        Logger.i("")
        this.context = context
        alarmProvider.initialize(context)
    }

    fun cancelAlarm() {
        alarmProvider.cancelAlarm()
    }

    fun startAlarm() {
        alarmProvider.fireAlarm()
    }

}
