package caldevex.sdk

import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import caldevex.sdk.services.ActivityLocationService

/**
 * Each subscriber gets its own ActivityLocationService, started before its raw locations are
 * forwarded.
 */
class GpsRecorder(dataSource: Observable<GeoLocation>) : Recorder {
    override var records: Observable<Record>
        get() = TODO("not implemented")
        set(value) {}

    override var name: String = "gps"

    companion object {
        private object LocationSource : ObservableOnSubscribe<GeoLocation> {
            override fun subscribe(emitter: ObservableEmitter<GeoLocation>) {
                val s = ActivityLocationService()
                s.startLocationService()


                s.rawLocations()
                        .doOnDispose{
                            s.stopLocationService()
                        }
                        .subscribe(
                            { value: GeoLocation  -> emitter.onNext(value) }
                        )
            }
        }

        /**
         * Observable.create is lazy, so location updates start only when something subscribes.
         */
        fun createLocations(): Observable<GeoLocation> {
            return Observable.create(LocationSource)
        }
    }
}
