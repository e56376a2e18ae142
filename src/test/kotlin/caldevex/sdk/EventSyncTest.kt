/*
 * Tests the upload of ended events and the date helpers that uploads use. In the upload test, the
 * io and computation schedulers are replaced by one TestScheduler, so the debounce and retry
 * delays pass only when runRx moves virtual time. resetRx restores the default handlers after each
 * test. The helpers read Realm directly to check whether an event is stored and stamped and
 * whether visits link to it, and they pick the received posts whose body contains an event id.
 */
package caldevex.sdk

import caldevex.sdk.controllers.RealmManager
import caldevex.stubs.ApiStandIn
import com.google.gson.JsonParser
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import io.reactivex.schedulers.TestScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/** Ended events are uploaded by the running SDK: the 5 s debounce and the 15 s retry run on a TestScheduler. */
@RunWith(RobolectricTestRunner::class)
class EventSyncTest {
    /**
     * A single virtual clock, so debounce and retry timers on both schedulers advance together.
     */
    private val rx = TestScheduler()

    /**
     * Without the reset, the handlers set in one test would carry over into the next.
     */
    @After
    fun resetRx() = RxJavaPlugins.reset()

    /** Runs the Rx work due in that many seconds on a worker thread, as Rx's threads would. */
    private fun runRx(seconds: Long) = thread { rx.advanceTimeBy(seconds, TimeUnit.SECONDS) }.join()

    /**
     * Returns the stored event with that id, or null, and closes the Realm handle it opened.
     */
    private fun stored(id: String): StoredMovementEvent? {
        val realm = RealmManager.getRealm()
        return realm.where(StoredMovementEvent::class.java).equalTo("id", id).findFirst().also { RealmManager.closeRealm(realm) }
    }

    /**
     * True once any Visit's movementEvent matches the id.
     */
    private fun linked(id: String): Boolean {
        val realm = RealmManager.getRealm()
        return realm.where(Visit::class.java).equalTo("movementEvent", id).findAll().isNotEmpty().also { RealmManager.closeRealm(realm) }
    }

    /**
     * Matches by substring, so any post whose body mentions the id counts.
     */
    private fun posts(id: String) = TestHost.api.received(ApiStandIn.EVENTS).filter { it.body.contains(id) }

    @Test
    fun progressRisesWithEachSyncedEvent() {
        TestHost.init()
        // Two events, so each synced event adds half to the progress.
        val events = List(2) { MovementEvent(eventType = EventType.still, location = GeoLocation(latitude = 52.52, longitude = 13.405)) }
        // Progress is synced count over total: 1 of 2 gives 0.5, and 2 of 2 gives 1.0. subscribeOn
        // keeps the test thread free to poll.
        val progress = VisitsSyncer(events).observeProgress().subscribeOn(Schedulers.io()).test()
        TestHost.waitFor("both events synced") { progress.isTerminated }
        progress.assertValues(0.5, 1.0).assertComplete()
    }

    @Test
    fun uploadDatesAreUtcInLatinDigitsAndTheOpenBoundsLieCenturiesAway() {
        val locale = Locale.getDefault()
        // A non-Latin default locale checks that formatUtc ignores the default locale, because it
        // formats with Locale.US.
        Locale.setDefault(Locale("ar", "EG"))
        try {
            // The epoch printed in UTC, with the zone as +0000.
            assertEquals("1970-01-01T00:00:00.000+0000", Date(0).formatUtc())
        } finally {
            Locale.setDefault(locale)
        }
        // 36525 days is a century of 365.25-day years, so both markers must lie more than ten
        // centuries from the epoch.
        val century = TimeUnit.DAYS.toMillis(36525)
        assertTrue(Date().farFuture().time > 10 * century)
        assertTrue(Date().distantPast().time < -10 * century)
    }

    @Test
    fun endedEventIsUploadedOnceRetriedAndStamped() {
        // Both handlers return rx, so nothing scheduled on io or computation runs until runRx
        // advances it.
        RxJavaPlugins.setIoSchedulerHandler { rx }
        RxJavaPlugins.setComputationSchedulerHandler { rx }
        TestHost.start()
        val publisher = MovementEventPublisher()
        val here = GeoLocation(latitude = 52.52, longitude = 13.405, horizontalAccuracy = 10.0)
        val still = MovementEvent(eventType = EventType.still, location = here)
        val enroute = MovementEvent(eventType = EventType.enroute, location = here)
        // MovementController pairs the event with the visits of the next fixes (the fix moves so
        // that each one makes new visits), then the en-route event closes and stores it.
        publisher.publish(still)
        // Every tenth poll sends a location. round is read after its increment, so the sends at
        // old values 0, 10 and 20 use latitudes 52.52, 52.53 and 52.52, and consecutive locations
        // always differ.
        var round = 0
        TestHost.waitFor("visits of the still event") {
            // Zero seconds runs only the tasks already due, without moving the clock.
            runRx(0)
            if (round++ % 10 == 0) TestHost.sendLocations(TestHost.fix(52.52 + 0.01 * (round / 10 % 2), 13.405))
            linked(still.id)
        }
        publisher.publish(enroute)
        // Publishing the en-route event gave the stored still event an end date.
        assertTrue(stored(still.id)!!.end != null)

        // Only the first post to the events path fails.
        TestHost.api.failNext(ApiStandIn.EVENTS, 1)
        // Moves past the 5 s debounce so that the upload starts.
        runRx(5)
        TestHost.waitFor("the failed post") { runRx(0); posts(still.id).size == 1 }
        assertNull(stored(still.id)!!.expiresAt)
        // Advances one second per poll until the 15 s retry succeeds and stamps expiresAt.
        TestHost.waitFor("the retried post") { runRx(1); stored(still.id)!!.expiresAt != null }

        // The next ended event is uploaded; the stamped one is not sent again.
        publisher.publish(MovementEvent(eventType = EventType.arrival, location = here))
        // The arrival event ends the en-route one, and 5 s passes its debounce.
        runRx(5)
        TestHost.waitFor("the en-route post") { runRx(0); posts(enroute.id).isNotEmpty() }
        // Two posts in all: the failed one and the retry. The stamped event is not posted a third
        // time.
        assertEquals(2, posts(still.id).size)

        val post = posts(still.id).last()
        // The header carries the manifest token in the "Token token=" form.
        assertEquals("Token token=${TestHost.TOKEN}", post.authorization)
        val body = JsonParser.parseString(post.body).asJsonObject
        val event = body["event"].asJsonObject
        assertEquals("still", event["event"].asString)
        assertEquals(still.id, event["client_event_uuid"].asString)
        assertTrue(event.has("custom_data"))
        // The device id is the hashed id from DeviceIds.
        assertEquals(DeviceIds.getHashedDeviceId(), body["device_data"].asJsonObject["device_id"].asString)
    }
}
