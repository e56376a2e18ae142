/*
 * Watches movement events and, after a quiet spell, loads every stored event that has an end and
 * no expiry. It publishes them as pendingVisits and starts a sync. syncIfReady waits for the first
 * list with at least syncThreshold events, uploads it with a VisitsSyncer on the network
 * scheduler, and clears pendingVisits when the upload completes. Listening begins in the
 * constructor, and stop() disposes only the listener, not uploads already started.
 */
package caldevex.sdk

import com.orhanobut.logger.Logger
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.util.Date
import java.util.concurrent.TimeUnit

class VisitsSyncBackgroundService(private val store: MovementRepository, val eventPublisher: MovementEventPublisher) {

    private var disposables = CompositeDisposable()
    var pendingVisits = ObservableValue<List<MovementEvent>>(listOf())

    private val syncThreshold = 1

    init {
        this.startListening()
    }

    fun startListening() {
        Logger.v("Sync Trigger set to \'>=${this.syncThreshold}\'")

        // Only unsynced events trigger a reload. Because of the debounce, ten events arriving
        // within five seconds cause one store query, five seconds after the last of them.
        disposables.add(this.eventPublisher
                .events
                .filter { it.syncedAt == null }
                .debounce(5, TimeUnit.SECONDS, Schedulers.io())
                .flatMap { _ ->
                    this.store.getEventRecordsBetween(Date().distantPast(), Date().farFuture(), { item -> item.expiresAt == null && item.end != null })
                            .map { it.events }
                }
                .subscribeOn(Schedulers.computation())
                .subscribe {
                    this.pendingVisits.subject.onNext(it.toList())

                    this.syncIfReady()
                })

    }

    fun syncIfReady() {
        this.pendingVisits
                .asObservable()
                .filter{ it.size >= this.syncThreshold }
                .take(1)
                .map { VisitsSyncer(it) }
                .subscribeOn(NetworkModule.getScheduler())
                .subscribe({
                    // On an upload error the trace is printed and pendingVisits keeps its list for
                    // the next trigger.
                    it.upload()
                            .doOnComplete { this.pendingVisits.setValueQuietly(listOf()) }
                            .subscribe({ }, { it.printStackTrace() })

                }, Consumer { it.printStackTrace() })
    }

    fun stop() {
        disposables.clear()
    }
}
