package caldevex.sdk

import android.Manifest
import android.os.BatteryManager
import android.provider.Settings
import caldevex.stubs.ApiStandIn
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import io.reactivex.Observable
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/** Start-up errors, custom data and flavor in uploads, the waypoint payload, and the rules they rest on. */
@RunWith(RobolectricTestRunner::class)
class UploadTest {
    /**
     * JUnit builds a new test instance for each test, so each test gets a fresh virtual clock; it
     * moves only when advanceTimeBy is called.
     */
    private val rx = TestScheduler()

    /**
     * Clears the scheduler and error handlers a test installed, so a hook from one test cannot
     * reach the next.
     */
    @After
    fun resetRx() = RxJavaPlugins.reset()

    private fun json(text: String) = JsonParser.parseString(text).asJsonObject

    /** The only start in this JVM, so that ErrorListMonitor is built by it. */
    @Test
    fun startUpErrorIsUploadedOnTheNextStartAndThenRemoved() {
        // Installed before start, so timers the SDK schedules on the computation scheduler run on
        // the test clock.
        RxJavaPlugins.setComputationSchedulerHandler { rx }
        val app = TestHost.init()
        // This first start has no location permission, and the assertions below show it is
        // recorded as a locationPermissionDenied error.
        CaldeVex.start(TestHost.callback)
        // single() fails the test if the first start stored no error or more than one.
        val error = PreferenceStore.getStartUpErrors().single()

        val before = TestHost.api.received(ApiStandIn.EVENTS).size
        // Only the next post to events gets HTTP 500, so the first upload fails and a retry can
        // succeed.
        TestHost.api.failNext(ApiStandIn.EVENTS, 1)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        CaldeVex.start(TestHost.callback)
        // The error must still be stored after the failed post, because only a successful post
        // removes it.
        TestHost.waitFor("the failed post") { TestHost.api.received(ApiStandIn.EVENTS).size == before + 1 }
        assertEquals(listOf(error.id), PreferenceStore.getStartUpErrors().map { it.id })
        TestHost.waitFor("the retried post") {
            // TestScheduler runs due tasks on the thread that advances it, so a new thread
            // advances it and the retried post runs off the test thread.
            thread { rx.advanceTimeBy(1, TimeUnit.SECONDS) }.join()
            PreferenceStore.getStartUpErrors().isEmpty()
        }

        val post = TestHost.api.received(ApiStandIn.EVENTS).last()
        assertEquals("Token token=${TestHost.TOKEN}", post.authorization)
        val event = json(post.body)["event"].asJsonObject
        assertEquals("error", event["event"].asString)
        assertEquals("locationPermissionDenied", event["info"].asString)
        assertEquals(error.id, event["client_event_uuid"].asString)
        // Exactly two posts: the failed one and the successful retry, with none after the removal.
        assertEquals(before + 2, TestHost.api.received(ApiStandIn.EVENTS).size)
        CaldeVex.stop()
    }

    @Test
    fun startUpErrorThatFailsEveryRetryStaysStoredWithoutAnUnhandledError() {
        RxJavaPlugins.setComputationSchedulerHandler { rx }
        val unhandled = ArrayList<Throwable>()
        // Collects errors that RxJava would otherwise report as undeliverable; the test requires
        // that there are none.
        RxJavaPlugins.setErrorHandler { unhandled.add(it) }
        TestHost.init()
        PreferenceStore.addStartUpError(ErrorEvent(errorType = CaldeVexError.killSwitchActive))
        val before = TestHost.api.received(ApiStandIn.EVENTS).size
        TestHost.api.failNext(ApiStandIn.EVENTS, 5)
        // Built only for its effect: constructing it starts posting the stored start-up errors.
        ErrorListMonitor()
        TestHost.waitFor("five failed posts") {
            // Large steps let each retry delay pass within a few polls.
            thread { rx.advanceTimeBy(15, TimeUnit.SECONDS) }.join()
            TestHost.api.received(ApiStandIn.EVENTS).size == before + 5
        }
        // When the retries give up, the error stays stored for a later start.
        assertEquals(1, PreferenceStore.getStartUpErrors().size)
        assertEquals(listOf<Throwable>(), unhandled)
    }

    @Test
    fun customDataAndFlavorGoIntoUploads() {
        val app = TestHost.init()
        CaldeVex.setCustomParameter(mapOf("user" to "42"))
        CaldeVex.setWebHookURL("https://hooks.example/in")
        // A reading of 50 out of 100 for the battery-status alarm to report.
        TestHost.battery(BatteryManager.EXTRA_LEVEL to 50, BatteryManager.EXTRA_SCALE to 100)
        val before = TestHost.api.received(ApiStandIn.EVENTS).size
        TestHost.alarm(AppConstants.BATTERY_STATUS_ACTION)
        TestHost.waitFor("the first upload") { TestHost.api.received(ApiStandIn.EVENTS).size == before + 1 }
        // The flavor is set between the two uploads, so the second upload's device id can be
        // compared with the first.
        CaldeVex.setAppFlavor("beta")
        TestHost.alarm(AppConstants.BATTERY_STATUS_ACTION)
        TestHost.waitFor("the second upload") { TestHost.api.received(ApiStandIn.EVENTS).size == before + 2 }

        val (first, second) = TestHost.api.received(ApiStandIn.EVENTS).drop(before).map { json(it.body) }
        assertEquals(json("""{"user": "42", "webhook_destination_url": "https://hooks.example/in"}"""),
                first["event"].asJsonObject["custom_data"])
        val androidId = Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID)
        val secondId = second["device_data"].asJsonObject["device_id"].asString
        // The device id is sha256Hex of ANDROID_ID with the flavor appended, here ANDROID_ID +
        // "beta".
        assertEquals(DeviceIds.sha256Hex(androidId + "beta"), secondId)
        // The first upload was made before any flavor was set, so its id differs.
        assertNotEquals(first["device_data"].asJsonObject["device_id"].asString, secondId)
    }

    @Test
    fun waypointPayloadHoldsVisitsAndDeviceData() {
        TestHost.init()
        val previous = MovementEvent(eventType = EventType.arrival)
        val visit = StoredVisit(location = GeoLocation(latitude = 52.52, longitude = 13.405, horizontalAccuracy = 10.0),
                waypoint = Waypoint(52.52, 13.4, Accuracy.hundredMeters), previousMovementEvent = previous)

        // Off the main thread, as ClientInfo requires.
        var payload: Any? = null
        // join() waits for the thread, so payload is set before it is read; the result is parsed
        // as the body's JSON text.
        thread { payload = DefaultEventSink().sendWaypoints(listOf(visit)) }.join()
        val body = json(payload as String)
        val written = body["waypoints"].asJsonArray.single().asJsonObject
        // Keys are read through StoredVisit.Keys and GeoLocation.Keys, so a renamed key there
        // stays in step with this test.
        assertEquals(visit.id, written[StoredVisit.Keys.idKey].asString)
        assertEquals(previous.id, written[StoredVisit.Keys.previousKey].asString)
        assertEquals(52.52, written[StoredVisit.Keys.locationKey].asJsonObject[GeoLocation.Keys.latitudeKey].asDouble, 0.0)
        // The accuracy enum is written by its name.
        assertEquals("hundredMeters", written[StoredVisit.Keys.waypointKey].asJsonObject["accuracy"].asString)
        assertEquals(visit.timestamp.formatUtc(), written[StoredVisit.Keys.timestampKey].asString)
        assertEquals(DeviceIds.getHashedDeviceId(), body["device_data"].asJsonObject["device_id"].asString)
    }

    @Test
    fun eventJsonGivesDeparturesTheirVisitAndKeepsGeneratedBy() {
        val here = GeoLocation(latitude = 52.52, longitude = 13.405, horizontalAccuracy = 10.0, verticalAccuracy = 4.0)
        val departure = MovementEvent(eventType = EventType.departure, location = here,
                meta = hashMapOf("generated_by" to "app", "trip" to "7"))
        val json = departure.json.asJsonObject
        // A departure's visit_uuid is its own id; the last line checks that an arrival gets no
        // visit_uuid.
        assertEquals(departure.id, json["visit_uuid"].asString)
        // The generated_by value from meta is overwritten with "detector", while other meta keys
        // such as trip pass through unchanged.
        assertEquals("detector", json["generated_by"].asString)
        assertEquals("7", json["trip"].asString)
        assertEquals(4.0, json["event_gps_vertical_accuracy"].asDouble, 0.0)
        assertFalse(MovementEvent(eventType = EventType.arrival).json.asJsonObject.has("visit_uuid"))
    }

    @Test
    fun addCustomDataReplacesKeys() {
        TestHost.init()
        CaldeVex.setCustomParameter(mapOf("a" to "1", "b" to "2"))
        CaldeVex.setCustomParameter(mapOf("b" to "3"))
        CaldeVex.setWebHookURL("https://one.example")
        CaldeVex.setWebHookURL("https://two.example")
        val body = JsonObject().apply { add("custom_data", JsonPrimitive("old")); addProperty("k", "v") }
        val out = body.addCustomData().asJsonObject
        // setCustomParameter merges by key (b goes from 2 to 3), a second webhook URL replaces the
        // first, and the body's old custom_data is replaced rather than merged.
        assertEquals(json("""{"a": "1", "b": "3", "webhook_destination_url": "https://two.example"}"""), out["custom_data"])
        assertEquals("v", out["k"].asString)
    }

    @Test
    fun sha256HexOfNullBlankAndText() {
        // Null and whitespace-only input give an empty string instead of a digest.
        assertEquals("", DeviceIds.sha256Hex(null))
        assertEquals("", DeviceIds.sha256Hex(" \t"))
        // A fixed expected digest, so any change to how sha256Hex builds its result fails here.
        assertEquals("1a2301aa7ffbd288a237e3608bd224f0900fe0ef11d30fd6e630eae6da118c7b", DeviceIds.sha256Hex("abc"))
    }

    @Test
    fun chunksSplitInOrder() {
        // Chunks keep their order and the last chunk may be shorter; an empty list gives no
        // chunks.
        assertEquals(listOf(listOf(1, 2), listOf(3, 4), listOf(5)), (1..5).chunks(2))
        assertEquals(emptyList<List<Int>>(), emptyList<Int>().chunks(3))
    }

    @Test
    fun retryWithDelayGivesUpAfterItsCount() {
        RxJavaPlugins.setComputationSchedulerHandler { rx }
        var attempts = 0
        val observer = Observable.defer { attempts++; Observable.error<Int>(IOException()) }
                .retryWhen(RetryWithDelay(3, 1000)).test()
        // 999 ms is short of the first 1000 ms delay, so only the first attempt has run.
        rx.advanceTimeBy(999, TimeUnit.MILLISECONDS)
        assertEquals(1, attempts)
        rx.advanceTimeBy(1, TimeUnit.HOURS)
        // With a count of 3, the source is subscribed three times in all, and the last IOException
        // reaches the observer.
        assertEquals(3, attempts)
        observer.assertError(IOException::class.java)
    }

    @Test
    fun removeStartUpErrorMatchesIdsWithoutCase() {
        TestHost.init()
        PreferenceStore.addStartUpError(ErrorEvent(id = "ABC-1", errorType = CaldeVexError.locationPermissionDenied))
        PreferenceStore.addStartUpError(ErrorEvent(id = "xyz", errorType = CaldeVexError.killSwitchActive))
        PreferenceStore.addStartUpError(ErrorEvent(id = "abc-1", errorType = CaldeVexError.killSwitchActive))
        PreferenceStore.removeStartUpError(ErrorEvent(id = "Abc-1", errorType = CaldeVexError.unknown))
        // Ids are compared without regard to case, so "Abc-1" removes both ABC-1 and abc-1 and
        // leaves xyz.
        assertEquals(listOf("xyz"), PreferenceStore.getStartUpErrors().map { it.id })
        // Removes the last stored error too, so none is left in the store.
        PreferenceStore.removeStartUpError(ErrorEvent(id = "xyz", errorType = CaldeVexError.unknown))
    }
}
