/*
 * Uploads a list of error events to the API one event at a time, and stops at the first failure
 * that retries don't clear. The constructor splits the payload into batches. upload() turns every
 * event of every batch into its own request observable and concatenates them, so the requests run
 * strictly in order. Each request posts the serialized event. On success it calls
 * PreferenceStore.removeStartUpError for that event and bumps uploadedCount. The returned
 * Observable only completes or errors and never emits items.
 */
package caldevex.sdk

import com.google.gson.JsonObject
import com.orhanobut.logger.Logger
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer

internal class UploadBatcher(payload: List<ErrorEvent>, private var batchSize: Int = 100, internal val api: ApiService = NetworkModule.provider) {

    var batches: ArrayList<ArrayList<ErrorEvent>>

    private val pendingCount = ObservableValue<Int>(0)
    internal val uploadedCount = ObservableValue(0)

    init {
        batches = payload.chunks(this.batchSize)
        pendingCount.setValueQuietly(payload.count())
    }

    fun upload(): Observable<Void> {
        var requests = mutableListOf<Observable<Void>>()

        this.batches.forEach {
            val localObs = it.map {
                // Each resubscription from retryWhen runs ItemUploader.subscribe again, so the
                // event is serialized and posted afresh.
                Observable.create(ItemUploader(it, this)).retryWhen(RetryWithDelay(5, 15000))

            }

            requests.addAll(localObs)
        }

        return Observable.concat(requests)
    }

    private class UploadCompleteAction(private val emitter: ObservableEmitter<Void>) : Action {
        override fun run() {
            this.emitter.onComplete()
        }
    }

    private class UploadErrorConsumer(private val emitter: ObservableEmitter<Void>) : Consumer<Throwable> {
        override fun accept(it: Throwable) {
            Logger.v("error sync error => $it")
            this.emitter.onError(it)
        }

    }

    private class ItemUploader(private val item: ErrorEvent, private val batcher: UploadBatcher) : ObservableOnSubscribe<Void> {
        override fun subscribe(observer: ObservableEmitter<Void>) {

            val eventSink = DefaultEventSink()
            // A null JSON element, or a payload that is not a JsonObject, throws inside subscribe.
            // Observable.create routes that to onError, so it goes through the same retry as a
            // failed request.
            val eventJson = item.toJsonElement()!!.asJsonObject
            val payload = eventSink.sendJson(eventJson)
            Logger.v(payload.toString())

            batcher.api
                    .postEvents(payload as JsonObject)
                    .doOnComplete(UploadCompleteAction(observer))
                    .subscribe(object : Consumer<Unit> {
                        override fun accept(it: Unit) {
                            Logger.v("error upload success")
                            PreferenceStore.removeStartUpError(item)
                            // Runs before doOnComplete fires, so the count is updated before
                            // concat moves on to the next event.
                            batcher.uploadedCount.setValue(batcher.uploadedCount.readValue().inc())

                        }
                    }, UploadErrorConsumer(observer))

        }
    }

}
