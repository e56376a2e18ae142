/*
 * Turns a stream of location fixes into records labelled with the recorder's name. The companion
 * builds that stream from a location service that starts on subscribe and stops when the
 * subscription is disposed.
 */
package caldevex.sdk

import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import caldevex.sdk.services.ActivityLocationService
import caldevex.sdk.services.AppService

class GpsRecorder(dataSource: Observable<GeoLocation>) : Recorder {
    // One record per fix: the recorder's name, the fix's time and its latitude and longitude.
    override var records: Observable<Record> = dataSource.map {
        Record(label = name, timestamp = it.timestamp, date = Pair(it.latitude.toString(), it.longitude.toString()))
    }

    override var name: String = "gps"

    companion object {
        private object LocationSource : ObservableOnSubscribe<GeoLocation> {
            override fun subscribe(emitter: ObservableEmitter<GeoLocation>) {
                val locationService = ActivityLocationService()
                locationService.initialize(AppService.context)
                locationService.startLocationService()


                // Disposing the emitter's subscription disposes this inner one, and its
                // doOnDispose then stops the location service.
                emitter.setDisposable(locationService.rawLocations()
                        .doOnDispose{
                            locationService.stopLocationService()
                        }
                        .subscribe(
                            { value: GeoLocation  -> emitter.onNext(value) }
                        ))
            }
        }

        fun createLocations(): Observable<GeoLocation> {
            // Each subscriber gets its own ActivityLocationService, because LocationSource builds
            // a new one on every subscribe call.
            return Observable.create(LocationSource)
        }
    }
}
