/*
 * Contract for a named source that emits a stream of records.
 */
package caldevex.sdk

import io.reactivex.Observable

interface Recorder {
    var records: Observable<Record>
    var name: String
}
