/*
 * Sends fixes and activity results through the SDK's Intent services on a started SDK whose store
 * has been emptied, then reads the Realm rows back. The tests trace which fixes pass the accuracy,
 * coordinate and time-order filters. They also check how a stored fix gets Visit rows at three
 * rounded waypoint precisions, and how activity results are stored. The setup runs new-thread Rx
 * work in place, and teardown stops the SDK and resets the Rx plugins.
 */
package caldevex.sdk

import caldevex.sdk.controllers.RealmManager
import caldevex.sdk.services.AppService
import com.google.android.gms.location.DetectedActivity
import io.realm.RealmModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Date

/** Jobs 4 and 5: fixes and activities Play services sends are filtered and stored. */
@RunWith(RobolectricTestRunner::class)
class LocationsTest {

    private val now = System.currentTimeMillis()

    @Before
    fun start() = TestHost.startOnEmptyStore()

    @After
    fun stop() = TestHost.stop()

    /**
     * Each read opens its own Realm through RealmManager and closes it once the query is done.
     */
    private fun <T : RealmModel> rows(type: Class<T>): List<T> {
        val realm = RealmManager.getRealm()
        return realm.where(type).findAll().also { RealmManager.closeRealm(realm) }
    }

    /**
     * The set keeps only distinct waypoint and accuracy pairs, so several visits at one waypoint
     * count once.
     */
    private fun waypoints() = rows(Visit::class.java).map { it.waypoint!!.id to it.waypoint!!.readAccuracy() }.toSet()

    @Test
    fun aFixIsStoredWithAVisitPerAccuracyWhilePoorAndStaleFixesAreDropped() {
        // The first fix is a day old and the second has 2000 m accuracy, so only the third is
        // kept; its three visits satisfy the wait.
        TestHost.sendLocations(
                TestHost.fix(48.1, 11.5, time = now - 24 * 3600 * 1000L),
                TestHost.fix(48.2, 11.5, accuracy = 2000f, time = now),
                TestHost.fix(52.52312, 13.40567, time = now + 1000))
        TestHost.waitFor("the fix and its visits") { rows(Visit::class.java).size == 3 && TestHost.storedLocations().isNotEmpty() }

        val stored = TestHost.storedLocations().single()
        assertEquals(listOf(52.52312, 13.40567, 10.0), listOf(stored.latitude, stored.longitude, stored.horizontalAccuracy))
        // The ids round the fix to four, three and two decimals: 52.52312 gives 52.5231, 52.523
        // and 52.52.
        assertEquals(setOf("52.5231,13.4057" to Accuracy.tenMeters, "52.523,13.406" to Accuracy.hundredMeters,
                "52.52,13.41" to Accuracy.kilometer), waypoints())
        // Every visit links the one stored sample of its fix.
        assertEquals(setOf(stored.id), rows(Visit::class.java).map { it.location!!.id }.toSet())
    }

    @Test
    fun filtersKeepAccuracyUpTo1000mAndValidCoordinatesAndAnOlderFixRepeatsThePrevious() {
        val passed = AppService.locationService.locations().test()
        // Traced: 1000 m passes because the limit is inclusive, and 1000.5 m is dropped. Latitude
        // -1.0 is dropped by the coordinate filter. The fix at 40.4 is older than 40.3, so the
        // passed stream repeats 40.3, and then 40.5 passes.
        TestHost.sendLocations(
                TestHost.fix(40.0, 1.0, accuracy = 1000f, time = now + 1000),
                TestHost.fix(40.1, 1.0, accuracy = 1000.5f, time = now + 2000),
                TestHost.fix(-1.0, 1.0, time = now + 3000),
                TestHost.fix(40.3, 1.0, time = now + 5000),
                TestHost.fix(40.4, 1.0, time = now + 4000),
                TestHost.fix(40.5, 1.0, time = now + 6000))
        TestHost.waitFor("the last fix") { passed.valueCount() == 4 && TestHost.storedLocations().any { it.latitude == 40.5 } }

        assertEquals(listOf(40.0, 40.3, 40.3, 40.5), passed.values().map { it.latitude })
        // The repeated 40.3 is emitted but not stored a second time.
        assertEquals(listOf(40.0, 40.3, 40.5), TestHost.storedLocations().map { it.latitude })
        passed.dispose()
    }

    @Test
    fun aVisitComesOnlyAtTheAccuraciesWhoseRoundedWaypointChanged() {
        // Traced: the second fix rounds to the first one's waypoints, so it adds no visit. The
        // third fix (52.52346) changes only the four-decimal waypoint, to 52.5235, adding one
        // visit. The fourth fix (52.52651) changes all three waypoints, adding three: 3 + 0 + 1 +
        // 3 = 7.
        TestHost.sendLocations(
                TestHost.fix(52.52312, 13.40567, time = now + 1000),
                TestHost.fix(52.52314, 13.40571, time = now + 2000),
                TestHost.fix(52.52346, 13.40567, time = now + 3000),
                TestHost.fix(52.52651, 13.40567, time = now + 4000))
        TestHost.waitFor("the last kilometre visit") { "52.53,13.41" to Accuracy.kilometer in waypoints() }

        assertEquals(7, rows(Visit::class.java).size)
        assertEquals(setOf("52.5231,13.4057" to Accuracy.tenMeters, "52.523,13.406" to Accuracy.hundredMeters,
                "52.52,13.41" to Accuracy.kilometer, "52.5235,13.4057" to Accuracy.tenMeters,
                "52.5265,13.4057" to Accuracy.tenMeters, "52.527,13.406" to Accuracy.hundredMeters,
                "52.53,13.41" to Accuracy.kilometer), waypoints())
    }

    @Test
    fun equalValuesHashAlikeAndSubtypesParseBack() {
        // Accuracy takes no part in equality or hashing, and activity names compare without regard
        // to case.
        assertEquals(1, setOf(GeoLocation(latitude = 52.5, longitude = 13.4), GeoLocation(latitude = 52.5, longitude = 13.4, horizontalAccuracy = 5.0)).size)
        assertEquals(1, setOf(DetectedActivityRecord(detectedActivity = "WALKING", confidence = 80),
                DetectedActivityRecord(detectedActivity = "walking", confidence = 80)).size)
        // fromValue turns each EventPlace's value back into the same constant.
        EventPlace.values().forEach { assertEquals(it, EventPlace.fromValue(it.value)) }
    }

    @Test
    fun anActivityResultIsStoredAsADetectedActivityRecord() {
        val before = Date(now - 1)
        TestHost.sendActivity(DetectedActivity.WALKING, 80)
        TestHost.sendActivity(DetectedActivity.STILL, 55)
        TestHost.waitFor("two activities") { rows(DetectedActivityRecord::class.java).size == 2 }

        val stored = rows(DetectedActivityRecord::class.java)
        // The stored names differ in case by type: WALKING is kept as "WALKING" and STILL as
        // "Still".
        assertEquals(setOf("WALKING" to 80, "Still" to 55), stored.map { it.detectedActivity to it.confidence }.toSet())
        assertFalse(stored.any { it.timestamp.before(before) })
    }
}
