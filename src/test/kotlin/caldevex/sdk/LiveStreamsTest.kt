/*
 * Follows the location service's public streams while the SDK runs: state changes, distances from
 * a point, motion samples, recorder records and fence events. Each stream gets a TestObserver
 * before any fix arrives, and fixes come in as Play services Intents. The first test also checks
 * the fence bookkeeping and that stop leaves the service idle. The second test traces three fixes
 * through the total distance, the rolling distance and the speed conversion.
 */
package caldevex.sdk

import android.Manifest
import caldevex.sdk.protocols.LocationProvider.FenceEvent
import caldevex.sdk.services.AppService
import caldevex.sdk.services.LocationServiceState
import caldevex.sdk.services.Speed
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Date

/** Job 10: the live streams an app can follow while the SDK runs. */
@RunWith(RobolectricTestRunner::class)
class LiveStreamsTest {

    private val now = System.currentTimeMillis()
    private val service = AppService.locationService

    @Test
    fun streamsFollowTheFixesTheStateAndTheFences() {
        val app = TestHost.init()
        // The state stream is subscribed before start, so its first value is the state before
        // anything runs.
        val states = service.stateChanges().test()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        CaldeVex.start(TestHost.callback)
        val origin = GeoLocation(latitude = 52.52, longitude = 13.4)
        val distances = service.distancesFrom(origin).test()
        val speeds = service.motionSamples().test()
        val records = GpsRecorder(service.locations()).records.test()
        val fences = service.fenceEvents().test()
        assertEquals(listOf(LocationServiceState.unknown), states.values())

        TestHost.sendLocations(TestHost.fix(52.53, 13.4, time = now + 1000).apply { speed = 10f })
        // One fix yields two speed values because motionSamples emits a zeroed sample first, as
        // the second test's first Speed shows.
        TestHost.waitFor("the fix on every stream") { distances.valueCount() == 1 && speeds.valueCount() == 2 && records.valueCount() == 1 }
        assertEquals(GeoLocation(latitude = 52.53, longitude = 13.4).distanceTo(origin), distances.values().single(), 0.0)
        assertEquals(10.0, speeds.values().last().mps, 0.0)
        val record = records.values().single()
        // The record's date holds the coordinates as a pair of strings, not a timestamp.
        assertEquals(listOf("gps", Date(now + 1000), "52.53" to "13.4"), listOf(record.label, record.timestamp, record.date))

        val home = GeofenceWrapper("home", Coordinates(52.53, 13.4))
        service.addFence(home)
        assertEquals(listOf(home), service.getFences())
        // A fence with no region changes nothing.
        service.addFence(GeofenceWrapper("nowhere"))
        assertEquals(listOf(home), service.getFences())
        assertEquals("home", PreferenceStore.lastGeofenceId)
        service.locationProvider.removeFence(home)
        assertEquals(listOf<GeofenceWrapper>(), service.getFences())
        // Removing a fence through the provider empties the list and emits REMOVED after the
        // earlier CREATED.
        assertEquals(listOf(FenceEvent.CREATED, FenceEvent.REMOVED), fences.values().map { it.getIdentifier() })
        // The default recorder starts its own service, initialised with the app's context.
        RecorderRegistry().recorders.single().records.test().assertNoErrors()

        CaldeVex.stop()
        assertEquals(listOf(LocationServiceState.unknown, LocationServiceState.active, LocationServiceState.idle), states.values())
    }

    @Test
    fun distancesAddUpBetweenTheLastTwoFixesAndSpeedsConvertWithNegativeAsZero() {
        TestHost.init()
        val total = service.totalDistance().test()
        val rolling = service.rollingDistance().test()
        val speeds = service.motionSamples().test()
        TestHost.sendLocations(TestHost.fix(10.0, 20.0, time = now + 1000).apply { speed = 10f },
                TestHost.fix(10.01, 20.0, time = now + 2000).apply { speed = -3f },
                TestHost.fix(10.03, 20.0, time = now + 3000))
        // The counts include leading values: rolling emits two zeros before the first distance,
        // and total emits three.
        TestHost.waitFor("three fixes") { rolling.valueCount() == 4 && total.valueCount() == 5 && speeds.valueCount() == 4 }

        val d1 = GeoLocation(latitude = 10.0, longitude = 20.0).distanceTo(GeoLocation(latitude = 10.01, longitude = 20.0))
        val d2 = GeoLocation(latitude = 10.01, longitude = 20.0).distanceTo(GeoLocation(latitude = 10.03, longitude = 20.0))
        // Total adds each step to the running sum, so after the third fix it is d1 + d2. Rolling
        // gives only the distance between the last two fixes.
        assertEquals(listOf(0.0, 0.0, 0.0, d1, d1 + d2), total.values())
        assertEquals(listOf(0.0, 0.0, d1, d2), rolling.values())
        // A speed of 10 m/s becomes 36 (×3.6) and 36 × 0.62 = 22.32. The negative speed and the
        // fix with no speed set both give zero samples.
        assertEquals(listOf(Speed(0.0, 0.0, 0.0), Speed(10.0, 36.0, 36.0 * 0.62), Speed(0.0, 0.0, 0.0), Speed(0.0, 0.0, 0.0)),
                speeds.values())
    }
}
