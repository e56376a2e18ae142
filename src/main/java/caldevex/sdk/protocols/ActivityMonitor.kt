package caldevex.sdk.protocols

import android.content.Context
import io.reactivex.Observable

/**
 * statusObservable carries Boolean status values; scheduleAlarm takes a Long.
 */
internal interface ActivityMonitor {
    val statusObservable: Observable<Boolean>

    fun initialize(context: Context)

    fun scheduleAlarm(interval: Long)

    fun cancelAlarm()

    fun fireAlarm()
}
