/*
 * Holds the application context, the shared location service and the arrival alarm, and drives the
 * SDK's lifecycle. init must run first: it stores the context, then sets up Hawk, Realm, logging,
 * the location service and the alarm. start refuses when the kill switch is set or the location
 * permission is missing. Otherwise it builds the detectors on the first admitted start, then
 * starts the movement controller, activity recognition, location updates and the restart job. stop
 * winds down the location side, and resumeSync picks stop or start from the kill switch and the
 * stored started flag.
 */
package caldevex.sdk.services

import android.content.Context
import android.content.pm.PackageManager
import com.orhanobut.hawk.Hawk
import com.orhanobut.logger.Logger
import java.util.concurrent.TimeUnit
import caldevex.sdk.AppConstants
import caldevex.sdk.ArrivalMonitor
import caldevex.sdk.BatteryScheduler
import caldevex.sdk.CaldeVexError
import caldevex.sdk.DepartureTracker
import caldevex.sdk.EnrouteTracker
import caldevex.sdk.ErrorEvent
import caldevex.sdk.ErrorListMonitor
import caldevex.sdk.LocationController
import caldevex.sdk.MovementDetector
import caldevex.sdk.MovementEventPublisher
import caldevex.sdk.MovementRepositoryImpl
import caldevex.sdk.PreferenceStore
import caldevex.sdk.PrettyLogAdapter
import caldevex.sdk.StillDetector
import caldevex.sdk.VisitsSyncBackgroundService
import caldevex.sdk.Webhook
import caldevex.sdk.controllers.MovementController
import caldevex.sdk.controllers.RealmManager
import caldevex.sdk.protocols.CaldeVexCallback

/**
 * The SDK's start: holds the context and the services, and starts and stops detection.
 */
object AppService {

    /**
     * The manifest meta-data entry in which the host app declares its API token.
     */
    const val AUTH_TOKEN_KEY = "caldevex.sdk.API_TOKEN"

    /**
     * Set by init. Reading it earlier throws UninitializedPropertyAccessException, which is why
     * resumeSync checks isInitialized first.
     */
    lateinit var context: Context

    /**
     * One instance, shared by every detector that createDetectors builds and by start and stop.
     */
    val locationService = ActivityLocationService()

    /**
     * The arrival alarm that ArrivalMonitor observes; AlarmIntentService fires it.
     */
    val arrivalAlarm = AlarmController()

    /**
     * Built by the first start that is let through, once per process.
     */
    private var movementController: MovementController? = null

    /**
     * Used by resumeSync, which has no caller callback, so the outcome only reaches the verbose
     * log.
     */
    private object ResumeCallback : CaldeVexCallback {
        override fun onStart(error: CaldeVexError?) {
            Logger.v("Resumed: ${error ?: "started"}")
        }
    }

    fun init(context: Context) {
        // The application context is kept because this object lives as long as the process.
        this.context = context.applicationContext
        // Hawk must be ready before start reads the kill switch key from it.
        Hawk.init(this.context).build()
        RealmManager.init(this.context)
        Logger.addLogAdapter(PrettyLogAdapter())
        locationService.initialize(this.context)
        arrivalAlarm.attach(this.context)
    }

    /**
     * Reads the manifest on each call; the result is null when the app has no meta-data or no
     * entry under AUTH_TOKEN_KEY.
     */
    fun getAuthToken(): String? = context.packageManager
            .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            .metaData?.getString(AUTH_TOKEN_KEY)

    fun setAppFlavor(flavor: String) {
        PreferenceStore.appFlavor = flavor
    }

    fun setCustomParameter(params: Map<String, String>) {
        Webhook.postParams(params)
    }

    fun setWebHookURL(url: String) {
        Webhook.postToUrl(url)
    }

    fun start(callback: CaldeVexCallback) {
        // The kill switch is checked first; either refusal is stored for the next upload.
        val error = when {
            // Only whether the key exists matters here, not the date stored under it.
            Hawk.contains(AppConstants.KILL_SWITCH_SINCE_KEY) -> CaldeVexError.killSwitchActive
            !locationService.locationProvider.hasLocationPermission() -> CaldeVexError.locationPermissionDenied
            else -> null
        }
        // On refusal nothing is started and the controller is not built.
        if (error != null) {
            PreferenceStore.addStartUpError(ErrorEvent(errorType = error))
            callback.onStart(error)
            return
        }
        // Built once and reused, so repeated starts, or a start after stop, do not create a second
        // set of detectors.
        val controller = movementController ?: createDetectors().also { movementController = it }
        controller.start()
        locationService.startActivityRecognition()
        locationService.startLocationService()
        // Scheduled again on every admitted start.
        BatteryScheduler.scheduleServiceRestartJob(context)
        // The flag that resumeSync checks before starting the SDK again.
        PreferenceStore.markAppStarted()
        callback.onStart(null)
    }

    private fun createDetectors(): MovementController {
        val publisher = MovementEventPublisher()
        val movement = MovementDetector(locationService, publisher, AppConstants.DEFAULT_DISTANCE_METERS.toDouble())
        // The three detector flags are read only on the first build. Changing them later has no
        // effect for the rest of the process, because movementController is kept.
        if (PreferenceStore.isArrivalRecognitionDetector) {
            // DEFAULT_TIMEOUT_SECONDS is converted to milliseconds; every detector gets the same
            // publisher.
            ArrivalMonitor(arrivalAlarm, publisher, movement, TimeUnit.SECONDS.toMillis(AppConstants.DEFAULT_TIMEOUT_SECONDS))
        }
        if (PreferenceStore.isDepartureRecognitionDetector) {
            DepartureTracker(locationService, publisher, MovementRepositoryImpl)
        }
        if (PreferenceStore.isActivityRecognitionDetector) {
            LocationController(locationService, publisher, movement)
        }
        EnrouteTracker(locationService, publisher, movement)
        // ONE_MINUTE_SECONDS is converted to milliseconds for this detector.
        StillDetector(locationService, publisher, movement, TimeUnit.SECONDS.toMillis(AppConstants.ONE_MINUTE_SECONDS))
        VisitsSyncBackgroundService(MovementRepositoryImpl, publisher)
        ErrorListMonitor()
        return MovementController(locationService, publisher)
    }

    fun stop() {
        // Before the first admitted start the controller is null, and only the location parts are
        // stopped. The started flag is left set, so a later resumeSync with the kill switch off
        // starts the SDK again.
        movementController?.stop()
        locationService.stopLocationService()
        locationService.removeLastGeofence()
        locationService.activityRecognitionProvider.stop()
    }

    /**
     * Follows the kill switch: stops while it is on, starts again once it is off if the app had
     * started the SDK.
     */
    fun resumeSync(context: Context) {
        // A call made before any init uses the given context to initialize first.
        if (!this::context.isInitialized) {
            init(context)
        }
        if (Hawk.contains(AppConstants.KILL_SWITCH_SINCE_KEY)) {
            stop()
        } else if (PreferenceStore.isAppStarted) {
            // start checks the kill switch and permission again; a refusal is stored as a start-up
            // error and logged through ResumeCallback.
            start(ResumeCallback)
        }
    }
}
