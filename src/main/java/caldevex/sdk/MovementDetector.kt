/*
 * Produces a moving signal from location updates. The distances for each location are kept in a
 * sliding window of nine and smoothed by the weights. Values above speedThreshold, at most one per
 * three seconds, become true emissions while the event type is still the one the pipeline started
 * with. The moving getter runs one such pipeline per subscription and rebuilds it whenever the
 * publisher's event type changes. Only true is ever emitted, including the initial startWith
 * value.
 */
package caldevex.sdk

import com.jakewharton.rx.ReplayingShare
import com.orhanobut.logger.Logger
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction
import io.reactivex.functions.BiPredicate
import io.reactivex.schedulers.Schedulers
import caldevex.sdk.services.ActivityLocationService
import java.util.concurrent.TimeUnit

internal class MovementDetector(val locationService: ActivityLocationService,
                                val eventPublisher: MovementEventPublisher,
                                val speedThreshold: Double = 0.0
) : caldevex.sdk.protocols.MovementDetector {

    lateinit var movementObservable: Observable<Boolean>
    var movementSubscription: Disposable? = null

    // Savitzky-Golay smoothing weights over a 9 point window
    val weights = arrayOf(15.0, -55.0, 30.0, 135.0, 179.0, 135.0, 30.0, -55.0, 15.0)
    /**
     * Equals the sum of the weights (15-55+30+135+179+135+30-55+15), so dividing gives a weighted
     * mean: nine distances of 2.0 smooth to 2.0.
     */
    val weightSum = 429.0

    override val moving: Observable<Boolean>
        get() {
            // A getter, so every access builds a new observable; ReplayingShare shares the
            // pipeline and replays the last value only among subscribers of the same instance.
            return Observable.create<Boolean> { observer ->
                // Each subscriber has its own pipeline, ended when it disposes.
                var movementSubscription: Disposable? = null
                // Runs synchronously and starts a pipeline with no previous event, so its event
                // filter lets every value through.
                Observable.just(this)
                        .take(1)
                        .subscribe {
                            movementSubscription = subscribeToMovement(locationService.locations(), observer)
                        }

                // Restart the movement subscription whenever the event type changes
                val eventSubscription = eventPublisher.events
                        .distinctUntilChanged(BiPredicate { lhs, rhs ->
                            lhs.eventType == rhs.eventType
                        })
                        .subscribe {
                            movementSubscription?.dispose()
                            // The first event seen also passes the type check, so it replaces the
                            // initial pipeline with one tied to that event's type.
                            movementSubscription = subscribeToMovement(locationService.locations(), observer, it)
                        }
                observer.setCancellable { movementSubscription?.dispose(); eventSubscription.dispose() }
            }.startWith(true).compose(ReplayingShare.instance())
        }

    private fun subscribeToMovement(observable: Observable<GeoLocation>, emitter: ObservableEmitter<Boolean>, previousEvent: MovementEvent? = null): Disposable {
        return observable
                .subscribeOn(Schedulers.computation())
                .flatMap { locationService.distancesFrom(it) }
                .scan(arrayListOf<Double>()) { previous, next ->
                    previous.add(next)

                    // Keep only the most recent values, one per weight
                    return@scan if (previous.size >= weights.size) {
                        try {
                            // Copies the last nine values into a new list, so the list never grows
                            // past ten: at size ten, indices one to nine are kept.
                            IntRange(previous.size - weights.size, previous.size - 1).mapTo(arrayListOf()) { previous[it] }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            previous
                        }
                    } else {
                        // Fewer than nine values are kept and then dropped by the size filter, so
                        // nothing is emitted before the ninth distance.
                        previous
                    }
                }
                .filter { it.size == weights.size }
                .map { window ->
                    var weightedSum = 0.0
                    for (i in 0 until window.size) {
                        weightedSum += window[i] * weights[i]
                    }

                    weightedSum / weightSum
                }
                .filter { it > speedThreshold }
                .throttleLast(3, TimeUnit.SECONDS)
                .observeOn(Schedulers.computation())
                .withLatestFrom(eventPublisher.observeEventsWithDefault(), BiFunction<Double, MovementEvent, MovementEvent> { speed, latestEvent ->
                    latestEvent
                })
                .filter { latestEvent ->
                    if (previousEvent == null) {
                        Logger.v("SavitzkyGolay => NULLS")
                        return@filter true
                    }

                    Logger.v("SavitzkyGolay => ${latestEvent.eventType} > ${previousEvent.eventType}")

                    // Once the event type moves on, this pipeline goes quiet until the getter's
                    // event subscription replaces it.
                    latestEvent.eventType == previousEvent.eventType
                }
                .map { true }
                .subscribe {
                    Logger.d("Savitzky Moving => $it")

                    emitter.onNext(it)
                }
    }
}
