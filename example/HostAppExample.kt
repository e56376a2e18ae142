/*
 * Runs the SDK end to end inside a test. It points the SDK at a local API object and adds an API
 * token to the app's manifest meta-data. It then calls start before and after granting the
 * location permission, and feeds six locations through the SDK's location intent service. Between
 * locations, runFor pumps the main looper so that work posted to it can run. At the end it prints
 * the published movement events, the samples read back from the store and the requests the API
 * recorded at three paths, then stops both the SDK and the API.
 */
package caldevex.example

import android.Manifest
import android.app.Application
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.os.Looper
import caldevex.sdk.CaldeVex
import caldevex.sdk.CaldeVexError
import caldevex.sdk.MovementEventPublisher
import caldevex.sdk.MovementRepositoryImpl
import caldevex.sdk.baseUrl
import caldevex.sdk.protocols.CaldeVexCallback
import caldevex.sdk.services.AppService
import caldevex.sdk.services.manager.LocationManagerProvider
import caldevex.stubs.ApiStandIn
import com.google.android.gms.location.LocationResult
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Date

/**
 * A host app that embeds the SDK, run under Robolectric as its Android host. Play services' part
 * is played by the Intents it would send to the SDK's location service.
 */
@RunWith(RobolectricTestRunner::class)
class HostAppExample {

    /**
     * Prints the refusal reason, or "started" when start passes a null error.
     */
    private val callback = object : CaldeVexCallback {
        override fun onStart(error: CaldeVexError?) {
            println("start: ${error ?: "started"}")
        }
    }

    /** The app's main looper runs while the SDK's Rx threads work. */
    private fun runFor(millis: Long) {
        val end = System.currentTimeMillis() + millis
        // Polls in 20 ms steps until the wall-clock deadline, idling the main looper on each step;
        // runFor(1000) gives about 50 steps.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun run() {
        val api = ApiStandIn()
        // Every request the SDK sends goes to this api object, whose received lists are printed at
        // the end.
        baseUrl = api.baseUrl
        val app: Application = RuntimeEnvironment.getApplication()
        // The app's manifest declares its token.
        val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo
        // Keeps any meta-data already present and adds the token under AUTH_TOKEN_KEY, the entry
        // AppService.getAuthToken reads back.
        info.metaData = (info.metaData ?: Bundle()).apply { putString(AppService.AUTH_TOKEN_KEY, "example-token") }

        CaldeVex.init(app)
        CaldeVex.setAppFlavor("example")
        val published = ArrayList<String>()
        // Subscribed before start, so events that detectors publish after start are collected. An
        // event without a location prints its coordinates as null.
        MovementEventPublisher().events.subscribe { published.add("${it.eventType.value} at ${it.location?.coordinates}") }

        // Before the user grants the location permission, start is refused.
        CaldeVex.start(callback)
        // The first start above fails the permission check and reports that through callback;
        // after this grant the second start passes it unless the kill switch key is present.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        CaldeVex.start(callback)

        // A walk: a fix every second, about 44 m apart.
        val now = System.currentTimeMillis()
        // i runs from 0 to 5, so latitude goes from 52.5200 to 52.5220 in steps of 0.0004, and
        // time goes from now to now + 5000 ms.
        for (i in 0..5) {
            val fix = Location("fused").apply {
                latitude = 52.5200 + i * 0.0004
                longitude = 13.4050
                accuracy = 8f
                time = now + i * 1000
            }
            // Each intent carries a single location inside a LocationResult, under the extra key
            // Play services uses for location results.
            val intent = Intent().putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT", LocationResult.create(listOf(fix)))
            // handleIntent runs the service's onHandleIntent on this thread, so each location is
            // handed over before the wait that follows.
            Robolectric.buildIntentService(LocationManagerProvider.LocationIntentService::class.java, intent).handleIntent()
            runFor(1000)
        }
        // An extra 4 s lets pending SDK work settle before results are read.
        runFor(4000)
        published.forEach { println("published: $it") }

        // The range runs from the epoch to a minute past the start of the walk, and the predicate
        // keeps every sample; blockingForEach holds this thread until the query ends.
        MovementRepositoryImpl.getLocationsBetween(Date(0), Date(now + 60000), { true }).blockingForEach { all ->
            all.locations.forEach { println("stored LocationSample: ${it.latitude}, ${it.longitude} +/- ${it.horizontalAccuracy} m at ${it.timestamp}") }
        }
        // The events, waypoints and licence paths, each printed with the authorization header it
        // arrived with.
        listOf("v4/events", "v5/waypoints", "v3/licenses/authenticate").forEach { path ->
            api.received(path).forEach { println("API received at $path (${it.authorization}): ${it.body}") }
        }
        // The SDK is stopped before the API, so the SDK is no longer running when the API goes
        // away.
        CaldeVex.stop()
        api.stop()
    }
}
