/*
 * Turns a location provider and an activity-recognition controller into RxJava streams. Raw
 * Android fixes arrive through one shared stream and become GeoLocation values. A cleaning chain
 * then keeps fixes in time order and drops those with bad accuracy, invalid coordinates or
 * timestamps before today. The cleaned stream feeds the distance and waypoint-visit streams; speed
 * samples come from the uncleaned stream. startLocationService and stopLocationService drive the
 * provider's update cycle and a small state machine. Provider subscriptions are collected in one
 * CompositeDisposable, so clearDisposables ends them together.
 */
package caldevex.sdk.services

import android.content.Context
import android.location.Location
import com.google.android.gms.location.ActivityRecognitionResult
import com.google.gson.Gson
import com.orhanobut.logger.Logger
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.ReplaySubject
import caldevex.sdk.Accuracy
import caldevex.sdk.GeoLocation
import caldevex.sdk.GeofenceWrapper
import caldevex.sdk.LocationError
import caldevex.sdk.LocationResolution
import caldevex.sdk.StoredVisit
import caldevex.sdk.Waypoint
import caldevex.sdk.isOnOrAfterToday
import caldevex.sdk.toLocationFix
import caldevex.sdk.protocols.ActivityRecognitionController
import caldevex.sdk.protocols.LocationProvider
import caldevex.sdk.services.manager.ActivityRecognitionManagerProvider
import caldevex.sdk.services.manager.LocationManagerProvider

class ActivityLocationService{
    val disposables = CompositeDisposable()
    /**
     * Replays every cleaned location that startLocationService pushes into it, including to
     * subscribers that arrive late.
     */
    var locationsSubject = ReplaySubject.create<GeoLocation>()
    /**
     * Starts as unknown; being a BehaviorSubject, it always holds a current value, which the state
     * getter reads.
     */
    var stateSubject = BehaviorSubject.createDefault(LocationServiceState.unknown)
    val state: LocationServiceState
        get() = stateSubject.value



    fun distancesFrom(from: GeoLocation): Observable<Double> {
        return locations().map { location ->
            from.distanceTo(location)
        }
    }

    fun waypointVisits(accuracy: Accuracy = Accuracy.tenMeters): Observable<StoredVisit> {
        // Returns the cached stream for this accuracy, so repeated calls share one chain instead
        // of building new ones.
        var visits = visitCache[accuracy]
        if (visits == null) {
            // Each fix is snapped to the accuracy grid, and a visit is emitted only when the
            // snapped coordinate changes. Consecutive fixes that round to the same coordinate
            // yield one visit, and the first fix in a new cell yields the next.
            visits = locations().map { location ->
                StoredVisit(
                        location = location,
                        waypoint = Waypoint(coordinate = location.roundedCoordinate(accuracy), accuracy = accuracy)
                )
            }.distinctUntilChanged { lhs, rhs ->
                lhs.waypoint.toCoordinate().latitude == rhs.waypoint.toCoordinate().latitude
                        && lhs.waypoint.toCoordinate().longitude == rhs.waypoint.toCoordinate().longitude
            }.share()
            visitCache.put(accuracy, visits)
        }


        return visits
    }

    fun addFence(fence: GeofenceWrapper) {
        Logger.i("")
        locationProvider.addFence(fence)
    }


    lateinit var context: Context

    fun initialize(context: Context) {
        Logger.i("")
        this.context = context
        locationProvider.initialize(context)
        activityRecognitionProvider.initialize(context)
        if (disposables.isDisposed) {
            disposables.clear()
        }
    }
    fun clearDisposables(){
        disposables.clear()
    }

    /**
     * Each call wraps the controller's stream anew; share only merges subscribers of the returned
     * observable, and disposing the emitter ends the inner subscription.
     */
    fun activityRecognitionUpdates(): Observable<ActivityRecognitionResult> {
        return Observable.create<ActivityRecognitionResult> { observableEmitter ->
            observableEmitter.setDisposable(activityRecognitionProvider.activityObservable.subscribe {
                observableEmitter.onNext(it)
            })
        }.share()
    }

    // One stream per service, so every subscriber gets the same GeoLocation (and id) for a fix.
    fun rawLocations() = rawLocationStream

    /**
     * A new provider subscription is made whenever share gains its first subscriber again. Error
     * hooks run on the main thread and delivery moves to io. An error reaches it::onError and ends
     * the shared stream for every subscriber.
     */
    private val rawLocationStream = Observable.create<Location> {
        // Every subscription adds its provider subscription to the shared container, so
        // clearDisposables ends all of them at once; disposing the subscription ends its own.
        disposables.add(locationProvider.getLocationObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError { throwable ->
                    if (throwable is LocationResolution) {
                        // queried only, the result is not acted on
                        throwable.isResolvable
                    }
                    // This only logs; the error still travels on to subscribers.
                    if (throwable is LocationError) {
                        Logger.v(throwable.description)
                    }
                }
                .doOnDispose {
                }
                .observeOn(Schedulers.io()).subscribe({ androidLocation: Location ->
                    it.onNext(androidLocation)
                }, it::onError).also(it::setDisposable))

    }.map { it.toLocationFix() }.share()



    /**
     * Each call builds its own chain with its own scan state, on top of the one shared raw stream.
     */
    fun locations(): Observable<GeoLocation> {
        return rawLocations()
                .scan { previous, current ->
                    var locationToReturn = current
                    // scan's previous is the last emitted value, so an older fix re-emits it. For
                    // example, timestamps 10 then 8 emit 10 and 10, giving a duplicate rather than
                    // a gap.
                    if ( current.timestamp < previous.timestamp) {
                        Logger.v("Out of order locations")
                        Logger.v(Gson().toJson(previous))
                        Logger.v(Gson().toJson(current))
                        locationToReturn = previous
                    }
                    locationToReturn
                }
                .filter {
                    val x = it.horizontalAccuracy >= 0
                    if (!x) {
                        Logger.w("Invalid location. horizontalAccuracy < 0 (${it.horizontalAccuracy})")
                    }
                    x
                }
                .filter {
                    // The range is inclusive: 1000.0 passes and 1000.1 is dropped.
                    val v = it.horizontalAccuracy in 0.0..1000.0
                    if (!v) {
                        Logger.w("Location quality too poor. horizontalAccuracy > 1000 (${it.horizontalAccuracy})")
                    }
                    v
                }
                .filter {
                    val v = GeoLocation.LocationValidator.isValid(it.coordinates)
                    if (!v) {
                        Logger.w("Coordinate invalid.")
                    }
                    v
                }
                .filter {
                    // Fixes stamped before today are dropped.
                    val v = it.timestamp.isOnOrAfterToday()
                    if (!v) {
                        Logger.w("Location timestamp invalid. timestamp.isToday == false (${it.timestamp})")
                    }
                    v
                }
                .share()
    }

    fun fenceEvents(): Observable<LocationProvider.FenceEvent> {
        return locationProvider.getEventSubject().share()
    }

    fun getFences() = locationProvider.getFences()

    /**
     * New subscribers get the current state at once, and repeated identical states are suppressed.
     */
    fun stateChanges(): Observable<LocationServiceState> {
        return stateSubject
                .distinctUntilChanged()
                .doOnEach {
                    Logger.v(it.toString())
                }
    }
    /**
     * Built on raw locations, so fixes the cleaning filters would drop still produce samples.
     */
    fun motionSamples(): Observable<Speed> {
        return rawLocations()
                .map { location ->
                    val speed = location.speed.toDouble()
                    // Negative speeds are clamped to zero before conversion.
                    if (speed < 0.0) 0.0 else speed
                }
                .map { SpeedConverter.fromMetersPerSecond(it) }
                .startWith(Speed(0.0, 0.0, 0.0))
                .hide()
    }

    fun getLastLocationTask() = locationProvider.getLastLocation()

    fun startActivityRecognition() {
        Logger.i("")
        activityRecognitionProvider.start()
    }


    fun startLocationService() {
        // The state becomes active only when the first raw fix arrives, so until then every call
        // takes this branch again.
        if (stateSubject.value != LocationServiceState.active) {
            Logger.v("Starting location service...")
            locationProvider.startUpdateCycle()
            rawLocations().take(1).subscribe {
                stateSubject.onNext(LocationServiceState.active)
            }
            locations().subscribe {
                locationsSubject.onNext(it)
            }
        } else {
            Logger.v("Location service already active")
        }
    }

    fun stopLocationService() {
        // The initial unknown state also counts as not idle, so a first stop still resets the
        // provider.
        if (stateSubject.value != LocationServiceState.idle) {
            Logger.v("Stopping location service")
            stateSubject.onNext(LocationServiceState.idle)
            locationProvider.reset()
        } else {
            Logger.v("Location service already stopped")
        }
    }

    /**
     * Created lazily on first access, for example by initialize.
     */
    val locationProvider: LocationProvider by lazy { LocationManagerProvider() }

    val activityRecognitionProvider: ActivityRecognitionController by lazy { ActivityRecognitionManagerProvider() }


    fun removeLastGeofence() {
        Logger.i("")
        locationProvider.removeLastGeofence()
    }


    /**
     * Merges one visit stream per accuracy, so visits of all accuracies interleave in arrival
     * order.
     */
    fun allWaypointVisits(): Observable<StoredVisit> {
        return Observable.merge(
                Accuracy.allAccuracyValues.map { waypointVisits(it) }
        ).subscribeOn(Schedulers.io())
    }

    /**
     * Emits nothing until every accuracy has produced at least one visit. After that, any new
     * visit emits a fresh array in the order of Accuracy.allAccuracyValues.
     */
    fun combinedWaypointVisits(): Observable<Array<StoredVisit>> {
        // combineLatest hands over an untyped array; filterIsInstance restores the StoredVisit
        // type.
        return Observable.combineLatest(
                Accuracy.allAccuracyValues.map { waypointVisits(it) },
                { arr -> arr.filterIsInstance<StoredVisit>().toTypedArray() }
        ).subscribeOn(Schedulers.io())

    }
    /**
     * For fixes a, b, c, with a–b 5 m and b–c 7 m, this emits 0, 0, 0, 5, 12. The two seeds and
     * the one-element window each add zero.
     */
    fun totalDistance(): Observable<Double> = locations()
            .scan(arrayListOf<GeoLocation>()) { list, geoLocation: GeoLocation? ->
                list.add(geoLocation!!)
                // Keeping only the last two fixes bounds the list, and each step copies it into a
                // new list.
                ArrayList(list.takeLast(2))
            }
            .scan(0.0, { distance: Double?, locations: ArrayList<GeoLocation>? ->
                val first = locations?.firstOrNull()
                val last = locations?.lastOrNull()
                // An empty window (the first scan's seed) yields 0.0 rather than the running
                // total.
                if (distance != null && first != null && last != null) first.distanceTo(last) + distance else 0.0
            })


    /**
     * For the same fixes a, b, c, this emits 0, 0, 5, 7: the length of each step, not a sum.
     */
    fun rollingDistance(): Observable<Double> = locations()
            .scan(arrayListOf<GeoLocation>()) { list, geoLocation: GeoLocation? ->
                list.add(geoLocation!!)
                ArrayList(list.takeLast(2))
            }
            .map { locations: ArrayList<GeoLocation>? ->
                val first = locations?.firstOrNull()
                val last = locations?.lastOrNull()
                if (first != null && last != null) first.distanceTo(last) else 0.0
            }
            .share()



    companion object {
        // Shared by every instance of the service and keyed by accuracy; the stream is built from
        // the locations of whichever instance asks first.
        private val visitCache = HashMap<Accuracy, Observable<StoredVisit>>()
    }

}
