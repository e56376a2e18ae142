/*
 * Runs one day of movement through the SDK as a sequence of tests that share state in the
 * companion. The events and fences lists collect everything published from the first test on. sdk
 * starts the SDK once, lazily, from the first Before. Every Before routes Rx's io, computation and
 * new-thread schedulers to the shared TestScheduler, so time passes only when settle advances it.
 * Each test checks the events, stored rows, alarms, fences and service state that the previous
 * steps left behind.
 */
package caldevex.sdk

import android.app.AlarmManager
import android.content.Context
import android.location.Location
import android.os.Looper
import caldevex.sdk.controllers.RealmManager
import caldevex.sdk.protocols.LocationProvider.FenceEvent
import caldevex.sdk.services.AppService
import caldevex.sdk.services.LocationServiceState
import com.google.android.gms.location.DetectedActivity
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Collections
import java.util.concurrent.TimeUnit

/**
 * The movement events of one day, through the SDK as an app starts it and the Intents Play
 * services and the system send. The SDK's state is process-wide, so the tests run in name order:
 * walk, stand still, arrive, move about, leave. Rx's io, computation and new-thread work runs on
 * one TestScheduler on this thread, so each step is settled before the next.
 */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class MovementEventsTest {

    companion object {
        /**
         * A single clock is shared by all tests, so timers started in one test keep running in the
         * next; the still minute started after the walk is one example.
         */
        val clock = TestScheduler()
        val events: MutableList<MovementEvent> = Collections.synchronizedList(ArrayList())
        val fences: MutableList<FenceEvent> = Collections.synchronizedList(ArrayList())
        val start = System.currentTimeMillis()
        /**
         * Five fixes a second apart, each 0.0005° of latitude (about 55 m) north of the one
         * before.
         */
        val walk = (1..5).map { TestHost.fix(52.52 + it * 0.0005, 13.405, 10f, start + it * 1000) }
        /**
         * The SDK is started lazily, after the first Before has set the scheduler handlers, so its
         * Rx work runs on the clock. Its two subscriptions are made only once for the whole class.
         */
        val sdk by lazy {
            TestHost.start().also {
                MovementEventPublisher().events.subscribe { events.add(it) }
                AppService.locationService.fenceEvents().subscribe { fences.add(it) }
            }
        }
    }

    @Before
    fun useClock() {
        RxJavaPlugins.setIoSchedulerHandler { clock }
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        RxJavaPlugins.setNewThreadSchedulerHandler { clock }
        // Touching sdk here starts the SDK on the first test only; later tests reuse it.
        sdk
        settle()
    }

    @After
    fun resetRx() = RxJavaPlugins.reset()

    /** Moves the clock on, then runs the main looper and the due Rx work until both are done. */
    private fun settle(seconds: Long = 0) {
        clock.advanceTimeBy(seconds, TimeUnit.SECONDS)
        // Looper work can schedule Rx work and Rx work can post to the looper, so ten rounds give
        // those chains room to finish.
        repeat(10) { shadowOf(Looper.getMainLooper()).idle(); clock.triggerActions() }
    }

    private fun send(fix: Location) = TestHost.sendLocations(fix).also { settle() }

    private fun last(type: EventType) = events.lastOrNull { it.eventType == type }

    private fun state() = AppService.locationService.state

    @Test
    fun a_walkIsEnrouteOnceNineDistancesAreSmoothed() {
        // Four fixes give six distances between them: not yet a window of nine.
        walk.take(4).forEach { send(it) }
        settle(3)
        assertNull(last(EventType.enroute))

        // The fifth fix completes the window. The enroute event sits at that fix, and a Visit for
        // it is linked to the event's id.
        send(walk[4])
        settle(3)
        val enroute = last(EventType.enroute)!!
        assertEquals(walk[4].latitude, enroute.location!!.latitude, 0.0)
        val realm = RealmManager.getRealm()
        val visits = realm.where(Visit::class.java).equalTo("movementEvent", enroute.id).findAll()
        assertTrue(visits.any { it.location!!.latitude == walk[4].latitude })
    }

    @Test
    fun b_quietMinuteIsStillAndClosesTheEnroute() {
        val enroute = last(EventType.enroute)!!
        // A minute with no fixes yields still at the last location, linked to the enroute by
        // previousId, and the stored enroute gets an end.
        settle(60)
        val still = last(EventType.still)!!
        assertEquals(walk[4].latitude, still.location!!.latitude, 0.0)
        assertEquals(enroute.id, still.previousId)
        val realm = RealmManager.getRealm()
        val stored = realm.where(StoredMovementEvent::class.java).equalTo("id", enroute.id).findFirst()!!
        assertNotNull(stored.end)
        assertEquals("enroute", stored.eventType)
    }

    @Test
    fun c_arrivalAlarmIsArrivalWithExitFence() {
        val alarms = shadowOf(AppService.context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        val alarm = alarms.peekNextScheduledAlarm()!!
        assertEquals("ACTION_ARRIVAL_ALARM.", shadowOf(alarm.operation).savedIntent.action)
        // The arrival alarm is set to fire within five minutes of now.
        assertTrue(alarm.triggerAtTime - System.currentTimeMillis() in 1..TimeUnit.MINUTES.toMillis(5))

        TestHost.alarm("ACTION_ARRIVAL_ALARM.")
        TestHost.waitFor("the arrival") { settle(); last(EventType.arrival) != null }
        val arrival = last(EventType.arrival)!!
        assertEquals(walk[4].latitude, arrival.location!!.latitude, 0.0)
        // The arrival's start is about six minutes before it was created, within one second.
        assertEquals(TimeUnit.MINUTES.toMillis(6).toDouble(), (arrival.createdAt!!.time - arrival.startDate.time).toDouble(), 1000.0)
        assertTrue(arrival.meta.containsKey("VisitDetectedTimestamp"))

        val fence = fences.single { it.getIdentifier() == FenceEvent.CREATED }.getFence()
        assertEquals(PreferenceStore.lastGeofenceId, fence.identifier)
        assertEquals(walk[4].latitude, fence.region!!.latitude, 0.0)
        // The exit fence is centred on the arrival's location with a 400 m radius, and location
        // updates go idle.
        assertEquals(400.0, fence.radius, 0.0)
        assertEquals(LocationServiceState.idle, state())
    }

    @Test
    fun d_threeConfidentActivitiesStartLocationUntilTheDepartureTimerEnds() {
        val here = TestHost.fix(walk[4].latitude, walk[4].longitude)
        // Two confident WALKING results plus a fix leave the service idle; a third switches it to
        // active.
        repeat(2) { TestHost.sendActivity(DetectedActivity.WALKING, 70) }
        send(here)
        assertEquals(LocationServiceState.idle, state())

        TestHost.sendActivity(DetectedActivity.WALKING, 70)
        send(here)
        assertEquals(LocationServiceState.active, state())
        // The service stays active through 45 s on the clock and goes idle one second later.
        settle(45)
        assertEquals(LocationServiceState.active, state())
        settle(1)
        assertEquals(LocationServiceState.idle, state())
    }

    @Test
    fun e_fenceExitIsDepartureOnlyWithAccurateLocation() {
        val id = PreferenceStore.lastGeofenceId!!
        // Accuracy 401 m is rejected, and so is a fix with no accuracy set. The same fix at 400 m
        // is accepted, so the limit is inclusive.
        val away = TestHost.fix(52.53, 13.405, 401f)
        TestHost.sendGeofenceExit(id, away)
        TestHost.sendGeofenceExit(id, Location("fused").apply { latitude = 52.53; longitude = 13.405 })
        settle()
        assertTrue(fences.none { it.getIdentifier() == FenceEvent.EXITED })
        assertNull(last(EventType.departure))
        assertEquals(id, PreferenceStore.lastGeofenceId)

        away.accuracy = 400f
        TestHost.sendGeofenceExit(id, away)
        settle()
        assertEquals(id, fences.single { it.getIdentifier() == FenceEvent.EXITED }.getFence().identifier)
        // An accepted exit emits EXITED for the fence and clears lastGeofenceId.
        assertNull(PreferenceStore.lastGeofenceId)
        // The departure is placed at the arrival, the latest event, and location updates restart.
        val departure = last(EventType.departure)!!
        assertEquals(walk[4].latitude, departure.location!!.latitude, 0.0)
        send(away)
        assertEquals(LocationServiceState.active, state())
    }
}
