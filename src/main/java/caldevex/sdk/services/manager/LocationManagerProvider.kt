/*
 * Wraps Google Play location services behind the LocationProvider interface. Location updates and
 * geofence transitions arrive through PendingIntents at IntentServices, which pass them back
 * through AppService.locationService.locationProvider into RxJava subjects held by DelegateProxy.
 * initialize() must run first, because the lazy clients and the PendingIntent builders read the
 * lateinit context. startUpdateCycle() drives a repeating connect-then-stop cycle based on the
 * started flag and the disposables container. addFence() and removeFence() keep the in-memory
 * fence list, the platform geofences and the persisted last geofence id in step.
 */
package caldevex.sdk.services.manager

import android.Manifest
import android.annotation.SuppressLint
import android.app.IntentService
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.support.v4.app.ActivityCompat

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingEvent
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.SettingsClient
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.jakewharton.rx.ReplayingShare
import com.orhanobut.hawk.Hawk
import com.orhanobut.logger.Logger

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

import java.util.ArrayList
import java.util.concurrent.TimeUnit

import caldevex.sdk.GeofenceWrapper
import caldevex.sdk.PermissionResolution
import caldevex.sdk.PreferenceKeys
import caldevex.sdk.PreferenceStore
import caldevex.sdk.protocols.LocationProvider
import caldevex.sdk.protocols.LocationProvider.FenceEvent
import caldevex.sdk.services.AppService
import caldevex.sdk.toLatLng

/**
 * request defaults to the companion's single DEFAULT_REQUEST, so every instance built with
 * defaults shares one LocationRequest object.
 */
class LocationManagerProvider(val accuracy: LocationProvider.Accuracy = LocationProvider.Accuracy.accuracyLow,
                        private val request: LocationRequest = getDefaultRequest()) : LocationProvider {

    /**
     * Assigned only in initialize(); any lazy client or PendingIntent access before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var context: Context


    /**
     * Built once, on first use, from the context stored at that moment; a later initialize() with
     * another context does not rebuild it.
     */
    private val fencingClientLazy by lazy {
        LocationServices.getGeofencingClient(context)
    }


    private val fusedClientLazy by lazy {
        LocationServices.getFusedLocationProviderClient(context)
    }


    private val settingsClientLazy by lazy {
        SettingsClient(context)
    }


    /**
     * Holds the cycle subscription and the pending restart timer; clear() disposes them but leaves
     * the container usable for the next cycle.
     */
    private val disposables = CompositeDisposable()
    private val delegateProxy = DelegateProxy()
    /**
     * Set by requestLocationUpdates() and cleared by disconnect(); connect() and
     * stopUpdatesIfStarted() check it so repeated calls neither register twice nor remove twice.
     */
    private var started = false
    /**
     * Kept only in memory; getFences() returns this same list, so callers see and can change it
     * directly.
     */
    private val fences = ArrayList<GeofenceWrapper>()


    companion object {
        /**
         * The default location request: high accuracy priority
         */
        private val DEFAULT_REQUEST = LocationRequest.create().apply {
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
            fastestInterval = 60L
            interval = 300L
        }

        /**
         * Returns the default location request
         */
        fun getDefaultRequest(): LocationRequest {
            return DEFAULT_REQUEST
        }
    }


    /**
     * Holds two separate PublishSubjects, one for locations and one for fence events; a
     * PublishSubject delivers only to subscribers present at emission, so earlier values are not
     * delivered to later subscribers.
     */
    inner class DelegateProxy {
        private val locationsSubject: PublishSubject<Location> = PublishSubject.create()
        private val fencesSubject: PublishSubject<FenceEvent> = PublishSubject.create()


        fun observeLocations(): Observable<Location> {

            // share() multicasts the one subject to all subscribers; getLocationObservable() adds
            // a last-value replay on top.
            return locationsSubject.share()
        }

        fun emitLocation(location: Location) {

            Logger
                    .d("Raw location: Lat => ${location.latitude} Lon => ${location.longitude}")

            locationsSubject.onNext(location)
        }

        fun emitError(error: Throwable) {

            // onError ends locationsSubject for good, so later emitLocation or emitLocations calls
            // reach no subscriber.
            locationsSubject.onError(error)
        }

        fun emitLocations(locations: List<Location>) {
            locations.forEach {
                Logger.d("Raw location: Lat => ${it.latitude} Lon => ${it.longitude}")

                locationsSubject.onNext(it)
            }
        }


        fun emitFence(fence: FenceEvent) {

            fencesSubject.onNext(fence)
        }



        fun emitFences(fences: Array<FenceEvent>) {

            fences.forEach {
                fencesSubject.onNext(it)
            }
        }



        /**
         * Returns the subject itself, so holders can push into it; addFence() and removeFence()
         * emit CREATED and REMOVED this way through getEventSubject().
         */
        fun getFenceSubject(): PublishSubject<FenceEvent> {

            return fencesSubject
        }



        fun complete() {

            locationsSubject.onComplete()
        }
    }


    /**
     * Removes the given request ids from the platform and then clears the persisted last id,
     * whichever ids were passed; the returned Task is not observed.
     */
    override fun removeGeofences(list: List<String>) {
        Logger.i("")
        getFencingClient().removeGeofences(list)
        PreferenceStore.clearLastGeofenceId()
    }


    private fun getFencingClient(): GeofencingClient {

        return fencingClientLazy
    }


    private fun getFusedLocationClient(): FusedLocationProviderClient {
        return fusedClientLazy
    }


    private fun getSettingsClient(): SettingsClient {

        return settingsClientLazy
    }


    /**
     * Request code 1 keeps this PendingIntent apart from the geofence one (code 0); repeated calls
     * match the same registration, which lets disconnect() remove updates requested earlier.
     */
    private fun getLocationPendingIntent(): PendingIntent {
        val intent = Intent(context, LocationIntentService::class.java)
        return PendingIntent.getService(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }


    private fun getGeofencePendingIntent(): PendingIntent {
        val intent = Intent(context, GeofenceIntentService::class.java)
        return PendingIntent.getService(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT)
    }


    private fun stopLocationUpdates() {
        Logger.i("")
        disconnect()
    }


    private fun completeLocationUpdates() {
        Logger.i("")
        delegateProxy.complete()
    }


    private fun startLocationUpdates() {
        Logger.i("")
        requestLocationIfPermitted()
    }


    private fun requestLocationIfPermitted() {
        Logger.i("")
        // Missing fine-location permission is sent as a PermissionResolution error, which
        // terminates the location stream.
        if (!hasLocationPermission()) {
            delegateProxy.emitError(PermissionResolution())
        } else {
            // Updates are requested only after the settings check succeeds; a settings failure is
            // forwarded as the stream error.
            checkLocationSettings(request, OnSuccessListener<LocationSettingsResponse> {
                onLocationSettingsSatisfied()
            }, OnFailureListener {
                delegateProxy.emitError(it)
            })
        }
    }


    private fun onLocationSettingsSatisfied() {
        Logger.i("")
        requestLocationWithPower()
    }


    // Picks the request according to the stored LOCATION_REQUEST_POWER setting
    private fun requestLocationWithPower() {
        Logger.i("")
        // For example, a stored 1 selects the companion default request, while 0, 2 or no stored
        // value uses the constructor's request.
        if (Hawk.get(PreferenceKeys.LOCATION_REQUEST_POWER, 0) == 0) {
            requestLocationUpdates(request)
        } else if (Hawk.get(PreferenceKeys.LOCATION_REQUEST_POWER, 0) == 1) {
            requestLocationUpdates(getDefaultRequest())
        } else {
            requestLocationUpdates(request)
        }
    }


    override fun checkLocationSettings(request: LocationRequest,
                                       callback: OnSuccessListener<in LocationSettingsResponse>,
                                       failureCallback: OnFailureListener) {
        Logger.i("")
        // The settings request holds just this one LocationRequest; the result comes back
        // asynchronously through the given listeners.
        val settingsRequest = LocationSettingsRequest.Builder().addLocationRequest(request).build()
        getSettingsClient().checkLocationSettings(settingsRequest)
                .addOnSuccessListener(callback)
                .addOnFailureListener(failureCallback)
    }


    @Synchronized
    @SuppressLint("MissingPermission")
    override fun addFence(fence: GeofenceWrapper) {
        Logger.i("")
        // The "created" event is emitted only when the wrapper has a region; a wrapper without a
        // region or geofence changes nothing.
        val geofence = fence.region?.let {
            Logger.v("${fence.radius}")
            getEventSubject().onNext(FenceEvent.create(FenceEvent.CREATED, fence))
            return@let fence.geofence
        } ?: return
        // The in-memory list keeps every added wrapper, but the platform gets only one geofence at
        // a time: the previously persisted id is removed before this one is registered.
        fences.add(fence)

        PreferenceStore.lastGeofenceId?.let {
            getFencingClient().removeGeofences(listOf(it))
        }

        // Stored at once, ahead of the asynchronous add result, so removeLastGeofence() and the
        // next addFence() can find it.
        PreferenceStore.lastGeofenceId = fence.identifier

        val builder = GeofencingRequest.Builder()
        // With an exit initial trigger, a device already outside the region when the fence is
        // added gets an exit transition right away.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_EXIT)

        builder.addGeofences(listOf(geofence))
        val geofencingRequest = builder.build()

        // Transitions are delivered to GeofenceIntentService; the completion result is only
        // logged.
        getFencingClient().addGeofences(geofencingRequest, getGeofencePendingIntent())
                .addOnCompleteListener {
                    Logger.v("Geofence status callback => ${it.isSuccessful}")
                }

    }


    override fun getFences(): ArrayList<GeofenceWrapper> {
        return fences
    }


    /**
     * The REMOVED event is emitted only for a wrapper with a geofence, while platform removal by
     * identifier and clearing the persisted id happen in every case.
     */
    override fun removeFence(fence: GeofenceWrapper) {
        Logger.i("")
        fences.remove(fence)
        val geofence = fence.geofence
        geofence?.let {
            Logger.v("Geofence => Remove: ${geofence.requestId}")

            getEventSubject().onNext(FenceEvent.create(FenceEvent.REMOVED, fence))
        }

        getFencingClient().removeGeofences(listOf(fence.identifier))

        PreferenceStore.clearLastGeofenceId()
    }


    override fun disconnect() {
        Logger.i("")
        // Cleared before the asynchronous removal finishes, so connect() may request updates again
        // at once.
        started = false
        getFusedLocationClient().removeLocationUpdates(getLocationPendingIntent())
                .addOnSuccessListener {
                    Logger.i("LocationServices removed")
                }
                .addOnFailureListener {
                    Logger.i("LocationServices removing error ${it.message}")
                }
    }


    override fun emitFenceEvent(fence: FenceEvent) {

        Logger.i("")
        delegateProxy.emitFence(fence)
    }


    override fun startUpdateCycle() {

        Logger.i("")
        disposables.clear()
        connect()
        // Runs one duty cycle. It connects, and after two locations arrive it calls
        // stopUpdatesIfStarted(). It then waits getLocationUpdateFrequency() seconds on the
        // computation scheduler and calls startUpdateCycle() again. The clear() at the top cancels
        // any earlier cycle's subscriptions and pending timer, so only one cycle is active at a time.
        val cycleDisposable = getLocationObservable()
                .take(2)
                .skip(1)
                .subscribe {
                    stopUpdatesIfStarted()
                    // interval(...).take(1) acts as a one-shot timer: with a stored frequency of
                    // 30, the next cycle starts 30 s after the stop, on a computation thread.
                    val disposable = Observable.interval(
                            PreferenceStore.locationUpdateFrequency, TimeUnit.SECONDS,
                            Schedulers.computation()
                    ).take(1)
                            .subscribe { startUpdateCycle() }

                    disposables.add(disposable)
                }

        disposables.add(cycleDisposable)
    }


    override fun stopUpdatesIfStarted() {

        Logger.i("Stopping location service $started")

        // The half of the cycle that stops location updates. It only acts when a request is active.
        if (started) {
            stopLocationUpdates()
        }
    }


    override fun connect() {

        Logger.i("Starting location services Manager - $started")

        // connect() goes straight to requestLocationWithPower(), without the permission and
        // settings checks that startLocationUpdates() performs.
        if (!started) {
            requestLocationWithPower()
        }
    }


    override fun hasLocationPermission(): Boolean {

        Logger.i("")
        // Only fine location is checked; coarse-only permission counts as not granted.
        return ActivityCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    @SuppressLint("MissingPermission")
    override fun getLastLocation(): Task<Location> {

        // The Task may complete with a null Location when the fused provider has no cached fix.
        return getFusedLocationClient().lastLocation
    }

    override fun onLocationsAvailable(locations: List<Location>) {

        delegateProxy.emitLocations(locations)
    }

    override fun reset() {

        Logger.i("")
        // Clearing first cancels a scheduled restart, so the cycle cannot restart updates after
        // they are stopped here.
        disposables.clear()
        stopUpdatesIfStarted()
    }



    @SuppressLint("MissingPermission")
     override fun requestLocationUpdates(request: LocationRequest) {

         // Set before the task result arrives, so it stays true after a failed request until
         // disconnect() runs.
         started = true
         getFusedLocationClient().requestLocationUpdates(request, getLocationPendingIntent())
                 .addOnSuccessListener {

                     Logger.i("")
                 }
                 .addOnFailureListener {

                     Logger.i("")
                     Logger.v(it.message)
                 }
     }


    override fun getEventSubject(): PublishSubject<LocationProvider.FenceEvent> {

        return delegateProxy.getFenceSubject()
    }


    override fun getLocationObservable(): Observable<Location> {

        // ReplayingShare gives late subscribers of the returned observable the last location it
        // has seen, on top of the shared subject.
        return delegateProxy.observeLocations().compose(ReplayingShare.instance<Location>())
    }


    override fun onLocationChanged(location: Location) {

        delegateProxy.emitLocation(location)
    }


    override fun initialize(context: Context) {

        Logger.i("")
        // Must run before any other method, because the clients and PendingIntents are built from
        // this context.
        this.context = context
    }


    override fun removeLastGeofence() {

        Logger.i("")
        // Touches only the persisted id: the in-memory fence list is unchanged and no fence event
        // is emitted.
        PreferenceStore.lastGeofenceId?.let {
            getFencingClient().removeGeofences(listOf(it))
        }

        PreferenceStore.clearLastGeofenceId()
    }


    /**
     * Runs on the IntentService worker thread, parses the geofencing event, logs errors, and acts
     * only on exit transitions.
     */
    class GeofenceIntentService : IntentService("GeofenceIntentService") {

        override fun onHandleIntent(intent: Intent?) {

            Logger
                    .d("Geofence status callback")
            val geofencingEvent = GeofencingEvent.fromIntent(intent)

            if (geofencingEvent.hasError()) {

                val errorCode = geofencingEvent.errorCode
                Logger.e("Geofence error: $errorCode")
            } else {

                val geofenceTransition = geofencingEvent.geofenceTransition

                if (geofenceTransition != Geofence.GEOFENCE_TRANSITION_EXIT) {

                    Logger.v("Geofence => Geofence transition invalid type")
                } else {
                    val triggeringGeofences = geofencingEvent.triggeringGeofences

                    val geofenceTransitionDetails = if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER)
                        FenceEvent.ENTERED else FenceEvent.EXITED

                    Logger.v("${geofencingEvent.triggeringLocation.longitude}")
                    Logger.v("Size: ${triggeringGeofences.size}")
                    Logger.v("Geofence triggering location accuracy: ${geofencingEvent.triggeringLocation.accuracy}")
                    // The condition depends on the triggering location, not on each geofence, so
                    // all or none pass: accuracy 250 keeps every fence, accuracy 500 keeps none,
                    // and the persisted id is left in place.
                    triggeringGeofences.filter {
                        geofencingEvent.triggeringLocation.accuracy <= 400 && geofencingEvent.triggeringLocation.hasAccuracy()
                    }
                            .forEach {


                                val event = FenceEvent.create(geofenceTransitionDetails, GeofenceWrapper(it.requestId,
                                        geofencingEvent.triggeringLocation.toLatLng(), it))
                                try {
                                    // Each passing geofence emits its own event and then removes
                                    // every triggering id; with three triggering fences, removal
                                    // runs three times with all three ids. Exceptions are caught
                                    // here so that the persisted id is still cleared.
                                    AppService.locationService.locationProvider.emitFenceEvent(event)
                                    AppService.locationService.locationProvider.removeGeofences(triggeringGeofences.map { it.requestId })
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                                PreferenceStore.clearLastGeofenceId()
                            }

                }
            }
        }
    }


    class LocationIntentService : IntentService("LocationPendingService") {

        /**
         * Ignores intents without a LocationResult; a batch is handed to the provider, which emits
         * each location in order on the shared stream.
         */
        override fun onHandleIntent(intent: Intent) {

            if (LocationResult.hasResult(intent)) {

                val result = LocationResult.extractResult(intent)
                AppService.locationService.locationProvider.onLocationsAvailable(result.locations)
            }
        }
    }

    /**
     * Only writes a log entry; no state changes.
     */
    fun logStart() {

        Logger.i("")
    }


    fun logStop() {

        Logger.i("")
    }
}
