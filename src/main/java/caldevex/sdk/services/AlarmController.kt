package caldevex.sdk.services

import android.content.Context

import com.orhanobut.logger.Logger

import io.reactivex.Observable

import caldevex.sdk.protocols.AlarmProvidable
import caldevex.sdk.services.manager.ArrivalAlarmManager

class AlarmController {
    private class AlarmProviderFactory private constructor() : () -> AlarmProvidable {
        companion object {
            val instance = AlarmProviderFactory()
        }

        override fun invoke() = ArrivalAlarmManager()
    }

    lateinit var context: Context
    /**
     * The provider is built on first use, by whichever method touches it first.
     */
    private val alarmProviderLazy: kotlin.Lazy<AlarmProvidable> = lazy(AlarmProviderFactory.instance)
    private val alarmProvider: AlarmProvidable by alarmProviderLazy

    fun scheduleAlarm(time: Long) {
        alarmProvider.interval = time
    }

    /**
     * share() lets several observers use one subscription to the provider's subject.
     */
    fun observeAlarmState(): Observable<Boolean> = alarmProvider.alarmSubject.share()

    fun attach(context: Context) {
        Logger.i("")
        // Reading context before attach has run throws, since it is lateinit.
        this.context = context
        alarmProvider.initialize(context)
    }

    fun cancelAlarm() {
        alarmProvider.startMonitoring()
    }

    fun startAlarm() {
        alarmProvider.stopMonitoring()
    }

}
