package caldevex.sdk

import android.Manifest
import android.app.Application
import android.app.job.JobParameters
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import android.os.SystemClock
import caldevex.sdk.controllers.RealmManager
import caldevex.sdk.protocols.CaldeVexCallback
import caldevex.sdk.services.AlarmIntentService
import caldevex.sdk.services.AppService
import caldevex.sdk.services.ServiceRestartJobService
import caldevex.sdk.services.manager.ActivityRecognitionManagerProvider
import caldevex.sdk.services.manager.LocationManagerProvider
import caldevex.stubs.ApiStandIn
import com.google.android.gms.location.ActivityRecognitionResult
import com.google.android.gms.location.DetectedActivity
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.LocationResult
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Date

/**
 * Plays the host app and Play services for the tests: one API stand-in per test JVM, the app's
 * token and permission, and the Intents Play services would send.
 */
object TestHost {
    const val TOKEN = "test-token"

    val api: ApiStandIn by lazy { ApiStandIn().also { baseUrl = it.baseUrl } }

    val heard = ArrayList<CaldeVexError?>()

    val callback = object : CaldeVexCallback {
        override fun onStart(error: CaldeVexError?) {
            heard.add(error)
        }
    }

    /** The app as it starts the SDK: token declared, API pointed at the stand-in, then init. */
    fun init(): Application {
        val app: Application = RuntimeEnvironment.getApplication()
        api
        val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo
        info.metaData = (info.metaData ?: Bundle()).apply { putString(AppService.AUTH_TOKEN_KEY, TOKEN) }
        CaldeVex.init(app)
        return app
    }

    /** init, the location permission granted, and start. */
    fun start(): Application {
        val app = init()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        CaldeVex.start(callback)
        return app
    }

    /** start, with Rx's new-thread work run in place so the SDK's subscriptions exist before an Intent arrives, on an empty store. */
    fun startOnEmptyStore() {
        RxJavaPlugins.setNewThreadSchedulerHandler { Schedulers.trampoline() }
        start()
        RealmManager.deleteAll()
    }

    fun stop() {
        CaldeVex.stop()
        RxJavaPlugins.reset()
    }

    fun fix(latitude: Double, longitude: Double, accuracy: Float = 10f, time: Long = System.currentTimeMillis()) =
            Location("fused").apply {
                this.latitude = latitude
                this.longitude = longitude
                this.accuracy = accuracy
                this.time = time
            }

    /** What Play services sends the SDK's location service for new fixes. */
    fun sendLocations(vararg fixes: Location) {
        val intent = Intent().putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT",
                LocationResult.create(fixes.toList()))
        Robolectric.buildIntentService(LocationManagerProvider.LocationIntentService::class.java, intent).handleIntent()
    }

    /** What Play services sends the SDK's activity service for a recognised activity. */
    fun sendActivity(type: Int, confidence: Int) {
        val intent = Intent().putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT",
                ActivityRecognitionResult(DetectedActivity(type, confidence), System.currentTimeMillis(), SystemClock.elapsedRealtime()))
        Robolectric.buildIntentService(ActivityRecognitionManagerProvider.ActivityRecognitionService::class.java, intent).handleIntent()
    }

    /** What Play services sends the SDK's geofence service when the phone leaves the fence [id]. */
    fun sendGeofenceExit(id: String, triggering: Location) {
        val fence = Geofence.Builder().setRequestId(id).setCircularRegion(triggering.latitude, triggering.longitude, 400f)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT).setExpirationDuration(Geofence.NEVER_EXPIRE).build()
        val parcel = Parcel.obtain().apply { (fence as Parcelable).writeToParcel(this, 0) }
        val intent = Intent().putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_EXIT)
                .putExtra("com.google.android.location.intent.extra.geofence_list", arrayListOf(parcel.marshall()))
                .putExtra("com.google.android.location.intent.extra.triggering_location", triggering)
        parcel.recycle()
        Robolectric.buildIntentService(LocationManagerProvider.GeofenceIntentService::class.java, intent).handleIntent()
    }

    /** Runs a due job as the system would: the job service's onStartJob with the job's id. */
    fun runJob(jobId: Int): ServiceRestartJobService =
            Robolectric.buildService(ServiceRestartJobService::class.java).create().get().also {
                it.onStartJob(JobParameters(null, null, jobId, null, null, null, 0, false, false, false, null, null, null))
            }

    /** A due alarm: its Intent started on AlarmIntentService, which handles it on its own worker thread. */
    fun alarm(action: String) {
        Robolectric.buildService(AlarmIntentService::class.java, Intent(action)).create().startCommand(0, 1)
    }

    /** The sticky battery broadcast the system keeps; extras as BatteryManager names them. */
    fun battery(vararg extras: Pair<String, Any>) = RuntimeEnvironment.getApplication().sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED).apply {
                extras.forEach { (k, v) -> if (v is Int) putExtra(k, v) else putExtra(k, v.toString()) }
            })

    /** Runs the main looper while Rx's threads work, until the condition holds. */
    fun waitFor(what: String, timeoutMillis: Long = 10000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        fail("Timed out waiting for $what")
    }

    fun storedLocations(): List<GeoLocation> {
        val found = ArrayList<GeoLocation>()
        MovementRepositoryImpl.getLocationsBetween(Date(0), Date(Long.MAX_VALUE / 2), { true })
                .blockingForEach { found.addAll(it.locations) }
        return found
    }
}
