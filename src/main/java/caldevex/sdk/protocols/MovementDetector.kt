/*
 * Reports movement as a Boolean stream; observeMoving starts by assuming movement and passes a
 * value only once no newer one arrives within delay milliseconds.
 */
package caldevex.sdk.protocols

import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

interface MovementDetector {
    val moving: Observable<Boolean>

    fun observeMoving(delay: Long): Observable<Boolean> {
        return moving.startWith(true)
                .debounce(delay, TimeUnit.MILLISECONDS, Schedulers.computation())
                .share()
    }
}
