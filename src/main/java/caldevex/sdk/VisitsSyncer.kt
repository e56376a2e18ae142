/*
 * Uploads a list of movement events with one request per event, in order, and reports progress.
 * upload() concatenates a retrying request observable for each event. Each success stamps
 * syncedAt, hands the event to the store and increments syncedCount. observeProgress() runs that
 * upload while mapping syncedCount to a fraction of totalCount, and shares one run among all its
 * subscribers.
 */
package caldevex.sdk

import com.google.gson.JsonObject
import com.jakewharton.rx.ReplayingShare
import com.orhanobut.logger.Logger
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import java.util.Date

class VisitsSyncer(payload: List<MovementEvent>, private var batchSize: Int = 100, internal val api: ApiService = NetworkModule.provider, store: MovementRepository = RealmMovementRepository()) {

    private val disposeBag = DisposeBag()

    private val totalCount = ObservableValue<Int>(0)
    private val syncedCount = ObservableValue<Int>(0)

    val _totalCount: Int?
        get() = totalCount.peekValue()

    val _syncedCount: Observable<Int>
        get() = syncedCount.asObservable()

    var batches: ArrayList<ArrayList<MovementEvent>>

    lateinit var store: MovementRepository

    init {
        this.batches = payload.chunks(this.batchSize)
        this.store = store

        this.totalCount.setValueQuietly(payload.count())
    }

    fun upload(): Observable<Void> {
        var requests = mutableListOf<Observable<Void>>()

        this.batches.forEach {
            val localObs = it.map {
                // Retries re-run ItemSyncSubscriber.subscribe, so the event is rebuilt and posted
                // again. Once the retries give up, concat ends with that error and later events
                // are not sent.
                Observable.create(ItemSyncSubscriber(it, this)).retryWhen(RetryWithDelay(5, 15000))

            }

            requests.addAll(localObs)
        }

        return Observable.concat(requests)
    }

    private class SyncErrorConsumer(private val emitter: ObservableEmitter<Void>) : Consumer<Throwable> {
        override fun accept(it: Throwable) {
            Logger.v("Sync error => $it")
            this.emitter.onError(it)
        }

    }

    private class ItemSyncSubscriber(private val item: MovementEvent, private val syncer: VisitsSyncer) : ObservableOnSubscribe<Void> {
        override fun subscribe(observer: ObservableEmitter<Void>) {
            // A payload that is not a JsonObject makes the cast below throw inside subscribe,
            // which Observable.create turns into onError.
            val payload = DefaultEventSink().sendEventData(item)
            Logger.v(payload.toString())

            syncer.api
                    .postEvents(payload as JsonObject)
                    .doOnComplete(SyncCompleteAction(observer))
                    .subscribe(object : Consumer<Unit> {
                        override fun accept(it: Unit) {
                            Logger.v("success sync")
                            // The onNext consumer runs before doOnComplete, so the event is marked
                            // and stored before the next event's request starts.
                            item.syncedAt = Date()
                            syncer.store.movementEvent(item)
                            syncer.syncedCount.setValue(syncer.syncedCount.readValue().inc())

                        }
                    }, SyncErrorConsumer(observer))
        }
    }

    private class SyncCompleteAction(private val emitter: ObservableEmitter<Void>) : Action {
        override fun run() {
            this.emitter.onComplete()
        }
    }

    fun observeProgress(): Observable<Double> {
        // Progress is syncedCount divided by totalCount, so 3 of 4 gives 0.75. The count
        // subscription is made before the upload starts, so no increment is missed. Both
        // subscriptions are disposed together when the observer is disposed. ReplayingShare lets
        // later subscribers share the running upload and receive the last progress value.
        return Observable.create<Double> { observer ->

            val countSubscription = _syncedCount
                    .map { it.toDouble() / _totalCount!! }
                    .subscribe(observer::onNext)

            val uploadSubscription = upload()
                    .doOnComplete(ProgressCompleteAction(observer))
                    .subscribe({ }, observer::onError)


            val disposeBag = CompositeDisposable()
            disposeBag.addAll(uploadSubscription, countSubscription)
            observer.setDisposable(disposeBag)

        }.compose(ReplayingShare.instance())
    }

    private class ProgressCompleteAction(private val emitter: ObservableEmitter<Double>) : Action {
        override fun run() {
            this.emitter.onComplete()
        }
    }

}
