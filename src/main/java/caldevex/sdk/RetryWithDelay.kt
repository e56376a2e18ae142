/*
 * Shaped as an RxJava retryWhen handler: it turns each upstream error into either a delayed
 * resubscribe signal or a final error.
 */
package caldevex.sdk

import io.reactivex.Observable
import io.reactivex.functions.Function
import java.util.concurrent.TimeUnit

// Retries after a fixed delay until maxRetries attempts have been made, then passes the error on.
class RetryWithDelay (private val maxRetries: Int,
                      private val retryDelayMillis: Int) : Function<Observable<out Throwable>, Observable<*>> {

    private var attemptCount = 0

    override fun apply(attempts: Observable<out Throwable>): Observable<*> = withRetry(attempts)

    public fun withRetry(attempts: Observable<out Throwable>): Observable<*> {
        return attempts
            .flatMap { t ->
                run {
                    // The count sits on the instance and is never reset. With maxRetries 3, the
                    // first two errors each wait retryDelayMillis and the third is re-emitted.
                    attemptCount++

                    if (attemptCount < maxRetries) {
                        Observable.timer(retryDelayMillis.toLong(), TimeUnit.MILLISECONDS)
                    } else {
                        Observable.error(t)
                    }

                }
            }

    }
}
