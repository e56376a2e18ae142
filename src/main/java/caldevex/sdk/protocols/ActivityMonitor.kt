package caldevex.sdk.protocols

import android.content.Context
import io.reactivex.Observable

/**
 * statusObservable carries Boolean status values; setInterval takes a Long.
 */
internal interface ActivityMonitor {
    val statusObservable: Observable<Boolean>

    fun initialize(context: Context)

    fun setInterval(interval: Long)

    fun startMonitoring()

    fun stopMonitoring()
}
