/*
 * Collects Rx disposables so they can be disposed together. After disposeAll, the atomic flag
 * blocks further additions; reset disposes everything and then reopens the bag for reuse. Only the
 * flag is atomic; the list is a plain ArrayList.
 */
package caldevex.sdk

import io.reactivex.disposables.Disposable
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicBoolean

class DisposeBag {
    val disposables = ArrayList<Disposable>()
    val disposedFlag = AtomicBoolean(false)

    fun add(disposable: Disposable): Disposable {
        if (disposedFlag.get()) {
            throw RuntimeException("DisposeBag already disposed")
        }
        disposables.add(disposable)
        return disposable
    }

    /**
     * Returns true only if this call did the disposing; an item that was already disposed is still
     * removed but yields false.
     */
    fun removeAndDispose(disposable: Disposable): Boolean {
        disposables.remove(disposable)
        return if (disposable.isDisposed) {
            false
        } else {
            disposable.dispose()
            true
        }
    }

    fun isDisposed(): Boolean {
        return disposedFlag.get()
    }

    fun disposeAll() {
        for (disposable in disposables) {
            if (!disposable.isDisposed) {
                disposable.dispose()
            }
        }
        disposables.clear()
        // Set after the list is cleared, so any later add throws until reset runs.
        disposedFlag.set(true)
    }

    fun reset() {
        disposeAll()
        disposedFlag.set(false)
    }
}
