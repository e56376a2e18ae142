/*
 * Wraps a value in a BehaviorSubject. setValue stores the value and emits it, while
 * setValueQuietly stores it without notifying subscribers.
 */
package caldevex.sdk

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

class ObservableValue<T>(value: T) {
    private var value: T
    var subject: BehaviorSubject<T>

    init {
        // The subject starts empty, so subscribers never receive the constructor's value.
        this.subject = BehaviorSubject.create()
        this.value = value
    }

    @Synchronized fun setValue(value: T) {
        this.value = value
        subject.onNext(this.value)
    }

    @Synchronized fun readValue(): T {
        return value!!
    }

    fun setValueQuietly(value: T) {
        this.value = value
    }

    fun asObservable(): Observable<T> {
        return subject
    }

    fun peekValue(): T? {
        return value
    }
}
