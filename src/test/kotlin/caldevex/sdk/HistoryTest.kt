/*
 * Tests the repository's history queries against what the running SDK stored. Each test starts on
 * an empty store and stops the SDK afterwards. Locations sent through TestHost create visits,
 * waypoints and samples, while events are written directly with repo.movementEvent. The queries
 * are then compared with what Realm holds. done caps every query with a 5 s timeout and a 6 s
 * wait, so a query that never ends fails the test, and first takes the first value of a completed
 * query.
 */
package caldevex.sdk

import android.location.Location
import caldevex.sdk.controllers.RealmManager
import caldevex.sdk.controllers.WaypointRepository
import io.reactivex.Observable
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Date
import java.util.concurrent.TimeUnit

/** Job 9: the history queries over what the SDK stored. */
@RunWith(RobolectricTestRunner::class)
class HistoryTest {

    /**
     * Fixed once per test instance; every date below is an offset from it.
     */
    private val now = System.currentTimeMillis()
    private val min = 60 * 1000L
    /**
     * From the epoch to an hour ahead, a range that covers everything these tests store.
     */
    private val ever = Date(0)
    private val later = Date(now + 3600 * 1000L)
    private val repo = MovementRepositoryImpl

    @Before
    fun start() = TestHost.startOnEmptyStore()

    @After
    fun stop() = TestHost.stop()

    /** A query the store cannot answer fails here instead of hanging the run. */
    private fun <T> Observable<T>.done() = timeout(5, TimeUnit.SECONDS).test().awaitDone(6, TimeUnit.SECONDS)

    /**
     * Fails unless the query completed, then returns its first value.
     */
    private fun <T> Observable<T>.first(): T = done().assertComplete().values().first()

    private fun visitIds(): Set<String> {
        val realm = RealmManager.getRealm()
        return realm.where(Visit::class.java).findAll().map { it.id }.toSet().also { RealmManager.closeRealm(realm) }
    }

    /**
     * Totals visits over the whole range that pass predicate, and waits until exactly one total
     * has been emitted.
     */
    private fun totalOf(predicate: (Visit) -> Boolean): Int {
        val total = repo.getTotalsBetween(ever, later, predicate).test()
        TestHost.waitFor("the total") { total.valueCount() == 1 }
        return total.values().single()
    }

    /**
     * Offsets are minutes from now, and a null endMin leaves the event open. The event is stored
     * before it is returned.
     */
    private fun event(startMin: Long, endMin: Long?) = MovementEvent(start = Date(now + startMin * min),
            endDate = endMin?.let { Date(now + it * min) }, eventType = EventType.still, createdAt = Date(now + startMin * min))
            .also { repo.movementEvent(it) }

    @Test
    fun visitsLocationsAndWaypointsAreReadBack() {
        val first = TestHost.fix(52.52312, 13.40567, time = now + 1000)
        TestHost.sendLocations(first)
        // Each location makes three visits, so the count reaches 3 here and 6 after the second.
        TestHost.waitFor("the first fix's visits") { visitIds().size == 3 }
        // 0.00339 degrees further north, so every rounded waypoint id differs from the first
        // location's: 52.5265, 52.527 and 52.53.
        TestHost.sendLocations(TestHost.fix(52.52651, 13.40567, time = now + 2000))
        TestHost.waitFor("both fixes' visits") { visitIds().size == 6 }

        val visits = repo.getVisitsBetween(ever, later).first()
        assertEquals(visitIds(), visits.visits.map { it.id }.toSet())
        // A batch's start and end are its first and last visit timestamps.
        assertEquals(listOf(visits.start, visits.end), listOf(visits.visits.first().timestamp, visits.visits.last().timestamp))
        val latest = repo.getVisits().first()
        // getVisits returns the newest visit, the one made for the second location.
        assertEquals(listOf(52.52651, visits.end), listOf(latest.location.latitude, latest.timestamp))
        // Only the second location lies north of 52.525, so its time is both the start and the
        // end.
        val far = repo.getLocationsBetween(ever, later) { it.latitude > 52.525 }.first()
        assertEquals(listOf(52.52651), far.locations.map { it.latitude })
        assertEquals(listOf(Date(now + 2000), Date(now + 2000)), listOf(far.start, far.end))
        // A predicate that fails ends the query with its error.
        assertTrue(repo.getLocationsBetween(ever, later) { error("unreadable") }.done().errors().single() is IllegalStateException)
        // One ten-metre visit per location gives 2.
        assertEquals(2, totalOf { it.waypoint!!.readAccuracy() == Accuracy.tenMeters })
        assertEquals(6, WaypointRepository.getWaypoints().first().size)

        // The fix's own waypoints and sample are found again, none is made anew.
        assertEquals(listOf("52.5231,13.4057", "52.523,13.406", "52.52,13.41"), first.findWayPointsNear().map { it.id })
        // The sample stored for the first location is returned again instead of a new one.
        assertEquals(TestHost.storedLocations().first().id, first.findOrCreateLocationRecord().id)
        assertEquals(6, WaypointRepository.getWaypoints().first().size)
    }

    @Test
    fun eventQueriesMatchStartOrEndInTheRangeAndOngoingOnRequest() {
        // before spans -120 to -100 minutes, across spans -70 to -40, and open starts at -30 with
        // no end.
        val before = event(-120, -100)
        val across = event(-70, -40)
        val open = event(-30, null)
        // Keeps only these three ids, in the order the query returned them, ignoring events the
        // SDK stored itself.
        val ids = { events: Array<MovementEvent> -> events.map { it.id }.filter { it in listOf(before.id, across.id, open.id) } }

        // Both ends are included; newest first.
        assertEquals(listOf(across.id), ids(repo.getEventsBetween(Date(now - 50 * min), Date(now - 40 * min), false).first()))
        // across starts at -70 and open starts at -30, both on the bounds; open comes first
        // because it is newer.
        assertEquals(listOf(open.id, across.id), ids(repo.getEventsBetween(Date(now - 70 * min), Date(now - 30 * min), false).first()))
        // open's start at -30 lies outside -60 to -40, so it is returned only because ongoing
        // events were asked for.
        assertEquals(listOf(open.id, across.id), ids(repo.getEventsBetween(Date(now - 60 * min), Date(now - 40 * min), true).first()))
        // Dates are left to the predicate; oldest start first, the range spanning the starts.
        val records = repo.getEventRecordsBetween(later, later) { it.readId() != across.id }.first()
        assertEquals(listOf(before.id, open.id), ids(records.events))
        // The end is open's start at -30, not before's end at -100.
        assertEquals(listOf(Date(now - 120 * min), Date(now - 30 * min)), listOf(records.start, records.end))
        // Only events without an end, less those ignored.
        assertEquals(listOf(open.id), ids(repo.filterEvents(arrayOf())))
        assertEquals(listOf<String>(), ids(repo.filterEvents(arrayOf(open))))
    }

    @Test
    fun anEmptyStoreGivesTheEmptyAnswerEachQueryDefines() {
        // getVisits is the one query here that fails on an empty store, with MessageError, instead
        // of completing empty.
        assertTrue(repo.getVisits().done().errors().single() is MessageError)
        // These queries complete without emitting any value.
        repo.getLocationsBetween(ever, later) { true }.done().assertComplete().assertNoValues()
        repo.getVisitsBetween(ever, later).done().assertComplete().assertNoValues()
        repo.getEventRecordsBetween(ever, later) { true }.done().assertComplete().assertNoValues()
        // Queries that return arrays give empty ones.
        assertEquals(0, repo.getEventsBetween(ever, later, true).first().size)
        assertEquals(0, repo.filterEvents(arrayOf()).size)
        assertEquals(0, totalOf { true })
        assertEquals(0, WaypointRepository.getWaypoints().first().size)

        // Near a place with none stored, one waypoint per accuracy and one sample are made, once.
        val here = Location("fused").apply { latitude = 40.41678; longitude = -3.70379 }
        // One waypoint each for ten metres, a hundred metres and a kilometre, in that order.
        assertEquals(listOf(Accuracy.tenMeters, Accuracy.hundredMeters, Accuracy.kilometer), here.findWayPointsNear().map { it.readAccuracy() })
        // The waypoints made are stored, so the repository lists the same ids.
        assertEquals(here.findWayPointsNear().map { it.id }, WaypointRepository.getWaypoints().first().map { it.id })
        // The second call finds the sample made by the first, so only one is stored.
        assertEquals(here.findOrCreateLocationRecord().id, here.findOrCreateLocationRecord().id)
        assertEquals(1, TestHost.storedLocations().size)
    }
}
