/*
 * Uploads collected error events once. The list is seeded from the errors stored at start-up. The
 * first non-empty list is wrapped in an UploadBatcher and uploaded on the network scheduler, and
 * the list is set back to empty when that upload completes. A failure at either stage only prints
 * a stack trace.
 */
package caldevex.sdk

import com.orhanobut.logger.Logger
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function

class ErrorListMonitor {
    private var disposables: CompositeDisposable = CompositeDisposable()
    var errors: ObservableValue<List<ErrorEvent>> = ObservableValue(emptyList<ErrorEvent>())
    /**
     * Lists shorter than this are filtered out, so with the value 1 an empty list never starts an
     * upload.
     */
    private val minErrorCount = 1

    init {
        Logger.i("")
        this.observeErrors()
    }

    private object ErrorBatchMapper : Function<List<ErrorEvent>, UploadBatcher> {
        override fun apply(it: List<ErrorEvent>) : UploadBatcher {
            return UploadBatcher(it)
        }
    }

    private object ErrorPrinter : Consumer<Throwable> {
        override fun accept(it: Throwable) {
            it.printStackTrace()
        }
    }

    private object ErrorsClearedHandler: Consumer<Void> {
        override fun accept(it: Void) {
            // Nothing to do for the upload result
        }
    }

    fun observeErrors() {
        Logger.i("starting error list: ${PreferenceStore.getStartUpErrors()}")
        // Seed the list with the errors stored at start-up
        this.errors.subject.onNext(PreferenceStore.getStartUpErrors())
        this.errors.asObservable()
                .filter { it.size >= minErrorCount }
                .take(1)
                .map(ErrorBatchMapper)
                .subscribeOn(NetworkModule.getScheduler())
                .subscribe({
                    it.upload()
                            .doOnComplete {
                                // Clear the list once the batch has been uploaded
                                this.errors.setValueQuietly(listOf<ErrorEvent>())
                            }
                            .subscribe(
                            ErrorsClearedHandler, ErrorPrinter
                    )
                }, ErrorPrinter)
    }
}
