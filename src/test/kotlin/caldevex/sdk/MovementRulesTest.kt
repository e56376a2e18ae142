/*
 * Tests the rules behind the movement events one at a time. The pure filters are fed every
 * EventType or a range of inputs and checked for exactly which cases pass. MovementDetector, the
 * publisher, both arrival detectors and MovementController are built against an initialised SDK.
 * Rx work runs on a per-test TestScheduler, and settle drives it together with the main looper.
 * The Rx plugins are reset after each test.
 */
package caldevex.sdk

import android.os.Looper
import caldevex.sdk.controllers.MovementController
import caldevex.sdk.controllers.RealmManager
import caldevex.sdk.protocols.LocationProvider.FenceEvent
import caldevex.sdk.services.AppService
import com.google.android.gms.location.ActivityRecognitionResult
import com.google.android.gms.location.DetectedActivity
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import io.reactivex.schedulers.Timed
import io.reactivex.subjects.PublishSubject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Date
import java.util.concurrent.TimeUnit

/** The rules the movement events rest on: the detectors' gates, the smoothing, the event merge. */
@RunWith(RobolectricTestRunner::class)
class MovementRulesTest {

    private val clock = TestScheduler()

    @After
    fun resetRx() = RxJavaPlugins.reset()

    /** The SDK set up as init leaves it, with Rx's io, computation and new-thread work on the clock. */
    private fun initOnClock() {
        RxJavaPlugins.setIoSchedulerHandler { clock }
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        RxJavaPlugins.setNewThreadSchedulerHandler { clock }
        TestHost.init()
    }

    private fun settle(seconds: Long = 0) {
        clock.advanceTimeBy(seconds, TimeUnit.SECONDS)
        repeat(10) { shadowOf(Looper.getMainLooper()).idle(); clock.triggerActions() }
    }

    private fun send(latitude: Double, time: Long) = TestHost.sendLocations(TestHost.fix(latitude, 13.4, 10f, time)).also { settle() }

    @Test
    fun gatesPassOnlyTheirCases() {
        fun event(type: EventType) = MovementEvent(eventType = type)
        val inTransit = EventType.values().filter {
            // Each EventType is paired with an exited fence; only departure and enroute count as
            // in transit.
            !DepartureTracker.NotInTransitFilter.isNotInTransit(FenceMovementEvent(FenceEvent.create("exited", GeofenceWrapper()), event(it)))
        }
        assertEquals(listOf(EventType.departure, EventType.enroute), inTransit)
        // NonArrivalFilter rejects only arrival, and LocationValidFilter rejects an arrival that
        // has no location.
        assertEquals(listOf(EventType.arrival), EventType.values().filter { !NonArrivalFilter.test(event(it)) })
        assertFalse(LocationValidFilter.test(event(EventType.arrival)))

        fun walking(confidence: Int) = ActivityRecognitionResult(DetectedActivity(DetectedActivity.WALKING, confidence), 1L, 1L)
        // The confidence gate is inclusive at 70: 69 fails and 70 passes.
        assertEquals(listOf(false, true), listOf(69, 70).map { HighConfidenceFilter.test(walking(it)) })
        // The departure timer ends on its tick 45 alone.
        assertEquals(listOf(45L), (0L..90L).filter { ElapsedTimeoutFilter.test(Timed(it, 1000, TimeUnit.MILLISECONDS)) })
    }

    @Test
    fun smoothedDistancesMoveOnlyAboveFifteenMetres() {
        initOnClock()
        val moves = ArrayList<Boolean>()
        // skip(1) drops the first value of moving, so moves holds only what follows the fixes.
        val subscription = MovementDetector(AppService.locationService, MovementEventPublisher(), 15.0).moving.skip(1).subscribe { moves.add(it) }
        settle()
        // A phone lying still, its fixes 11 m apart: smoothed over nine distances it stays below 15 m.
        val start = System.currentTimeMillis()
        (0 until 12).forEach { send(52.6 + it % 2 * 0.0001, start + it * 1000) }
        settle(3)
        assertEquals(emptyList<Boolean>(), moves)

        // A step of 55 m: nine distances of 44 to 55 m.
        send(52.6005, start + 12000)
        settle(3)
        assertEquals(listOf(true), moves)
        subscription.dispose()
    }

    @Test
    fun everySubscriberOfMovingHearsMovementAfterAnEventChange() {
        initOnClock()
        val publisher = MovementEventPublisher()
        val detector = MovementDetector(AppService.locationService, publisher, 15.0)
        val first = ArrayList<Boolean>()
        val second = ArrayList<Boolean>()
        // The arrival is published before subscribing and still after it. Both subscribers then
        // hear true once, from ten fixes 0.0005° apart.
        publisher.publish(MovementEvent(eventType = EventType.arrival))
        val subscriptions = CompositeDisposable(detector.moving.skip(1).subscribe { first.add(it) },
                detector.moving.skip(1).subscribe { second.add(it) })
        publisher.publish(MovementEvent(eventType = EventType.still))
        settle()
        val start = System.currentTimeMillis()
        (0 until 10).forEach { send(52.6 + it * 0.0005, start + it * 1000) }
        settle(3)
        assertEquals(listOf(true), first)
        assertEquals(listOf(true), second)
        subscriptions.dispose()
    }

    @Test
    fun lateSubscribersGetTheLatestEventOnlyAndOnce() {
        val publisher = MovementEventPublisher()
        val last = publisher.observeLastEvent().test()
        // The second call is never subscribed, so it adds no observer.
        publisher.observeLastEvent()
        val event = MovementEvent(eventType = EventType.still)
        publisher.publish(MovementEvent(eventType = EventType.enroute))
        publisher.publish(event)
        // The subscriber sees the last event exactly once, and a late subscriber to events gets
        // only the latest event.
        assertEquals(1, last.values().count { it === event })
        assertEquals(listOf(event), publisher.events.test().values())
    }

    /** The alternate arrival detectors: one fence per arrival, and detection starts again after each. */
    @Test
    fun alternateArrivalDetectorsFenceOnceAndDetectTheNextArrival() {
        initOnClock()
        val publisher = MovementEventPublisher()
        // This detector never emits, so arrivals come only from the still events and the timeouts.
        val quiet = object : caldevex.sdk.protocols.MovementDetector {
            override val moving: Observable<Boolean> = PublishSubject.create()
        }
        val arrivals = publisher.events.filter { it.eventType == EventType.arrival }.test()
        val fences = AppService.locationService.fenceEvents().test()
        // The current location is set directly on the subject, without an Intent.
        AppService.locationService.locationsSubject.onNext(GeoLocation(latitude = 52.61, longitude = 13.4))
        // With a 60,000 ms wait, each still event followed by 60 s gives one arrival and one
        // CREATED fence, so two rounds give two of each.
        ArrivalDetector(AppService.locationService, publisher, MovementRepositoryImpl, quiet, 60_000)
        repeat(2) {
            publisher.publish(MovementEvent(eventType = EventType.still, location = GeoLocation(latitude = 52.6, longitude = 13.4)))
            settle(60)
        }
        assertEquals(2, arrivals.valueCount())
        assertEquals(2, fences.values().count { it.getIdentifier() == FenceEvent.CREATED })

        // With a 120,000 ms wait, each enroute event, a fix and 120 s give another arrival,
        // bringing the total to four.
        ArrivalMonitor2(AppService.locationService, publisher, quiet, 120_000)
        settle()
        repeat(2) {
            publisher.publish(MovementEvent(eventType = EventType.enroute))
            send(52.6, System.currentTimeMillis())
            settle(120)
        }
        assertEquals(4, arrivals.valueCount())
    }

    @Test
    fun runningEventKeepsItsFirstAndANewTypeClosesIt() {
        initOnClock()
        val publisher = MovementEventPublisher()
        val controller = MovementController(AppService.locationService, publisher)
        controller.start()
        settle()
        send(52.6, System.currentTimeMillis())

        // Traced: again shares first's type, so it merges into first's row. first keeps its start
        // and its location at 52.6, and the meta becomes a=1 plus b=2 from again. again gets no
        // row of its own. still closes the row with an end date and takes first.id as previousId.
        val first = MovementEvent(start = Date(0), eventType = EventType.enroute, location = GeoLocation(latitude = 52.6, longitude = 13.4),
                meta = hashMapOf("a" to "1", "b" to "1"))
        val again = MovementEvent(eventType = EventType.enroute, location = GeoLocation(latitude = 52.7, longitude = 13.4),
                meta = hashMapOf("b" to "2"))
        val still = MovementEvent(eventType = EventType.still)
        listOf(first, again, still).forEach { publisher.publish(it); settle() }

        val realm = RealmManager.getRealm()
        val stored = MovementEvent(realm.where(StoredMovementEvent::class.java).equalTo("id", first.id).findFirst()!!)
        assertNull(realm.where(StoredMovementEvent::class.java).equalTo("id", again.id).findFirst())
        assertEquals(Date(0), stored.startDate)
        assertEquals(52.6, stored.location!!.latitude, 0.0)
        assertEquals(hashMapOf("a" to "1", "b" to "2"), stored.meta)
        assertNotNull(stored.endDate)
        assertEquals(first.id, still.previousId)
        controller.stop()
    }
}
