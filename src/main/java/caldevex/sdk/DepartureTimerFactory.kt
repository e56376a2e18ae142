/*
 * Turns each Unit it receives into a new tick stream: 0 at once, then 0, 1, 2 and on once a
 * second, each tagged by timeInterval with the gap since the previous tick.
 */
package caldevex.sdk

import com.orhanobut.logger.Logger
import io.reactivex.Observable
import io.reactivex.functions.Function
import io.reactivex.schedulers.Timed
import java.util.concurrent.TimeUnit

object DepartureTimerFactory : Function<Unit, Observable<Timed<Long>>> {
    override fun apply(t: Unit): Observable<Timed<Long>> {
        return startDepartureTimer(t)
    }

    private fun startDepartureTimer(unit: Unit): Observable<Timed<Long>> {
        Logger.v(" Departure Timer starting")
        // Since interval also starts at 0, value 45 comes about 46 seconds after subscription.
        return Observable
            .interval(1000, TimeUnit.MILLISECONDS)
            .startWith(0L)
            .timeInterval()
    }
}
