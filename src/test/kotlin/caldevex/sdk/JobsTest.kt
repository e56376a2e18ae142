/*
 * Tests the licence job and the battery report by running the jobs through TestHost, then reading
 * what the API received and what Hawk and PreferenceStore hold. finish runs a job and polls until
 * the job reports jobFinished, so the assertions see everything the job did. In the licence tests
 * the API refuses the licence unless a failure is queued, and that refusal sets the kill switch
 * and stops the SDK. The battery tests set battery broadcast extras and BatteryManager properties,
 * then check the posted events and the values collectBatteryInfo derives.
 */
package caldevex.sdk

import android.app.job.JobScheduler
import android.os.BatteryManager
import caldevex.sdk.services.AppService
import caldevex.sdk.services.LocationServiceState
import caldevex.stubs.ApiStandIn
import com.google.gson.JsonParser
import com.orhanobut.hawk.Hawk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Date

/** The licence job (22) and the battery report (job 23 and its alarm). */
@RunWith(RobolectricTestRunner::class)
class JobsTest {

    /**
     * Parses the body of each request received at path as a JSON object.
     */
    private fun bodies(path: String) = TestHost.api.received(path).map { JsonParser.parseString(it.body).asJsonObject }

    /**
     * Null when the kill switch key is absent.
     */
    private fun killSwitchSince(): Date? = Hawk.get(AppConstants.KILL_SWITCH_SINCE_KEY, null)

    /** Runs a job and idles until it has called jobFinished. */
    private fun finish(jobId: Int) = TestHost.runJob(jobId).also { job ->
        TestHost.waitFor("job $jobId to finish") { shadowOf(job).isJobFinished }
    }

    @Test
    fun licenceRefusalTurnsKillSwitchOnAndStopsTheSdk() {
        // An admitted start schedules the restart job, as AppService.start does.
        val app = TestHost.start()
        val scheduler = app.getSystemService(JobScheduler::class.java)
        assertTrue(scheduler.allPendingJobs.any { it.id == BatteryScheduler.SERVICE_RESTART_JOB_ID })

        // One run of the restart job posts a licence check.
        finish(BatteryScheduler.SERVICE_RESTART_JOB_ID)
        val post = TestHost.api.received(ApiStandIn.LICENSE).last()
        assertEquals("Token token=${TestHost.TOKEN}", post.authorization)
        assertEquals(DeviceIds.getHashedDeviceId(), bodies(ApiStandIn.LICENSE).last()["device_id"].asString)
        assertTrue(Hawk.contains(AppConstants.KILL_SWITCH_SINCE_KEY))
        assertTrue(Hawk.contains(AppConstants.LAST_LICENSE_CHECK_KEY))
        // The refusal stopped location updates, leaving the service idle.
        assertEquals(LocationServiceState.idle, AppService.locationService.state)

        CaldeVex.start(TestHost.callback)
        // The kill switch is checked before the permission, so start reports killSwitchActive.
        assertEquals(CaldeVexError.killSwitchActive, TestHost.heard.last())
    }

    @Test
    fun killSwitchIsRefreshedByEachRefusalAndKeptOnNetworkFailure() {
        TestHost.init()
        finish(BatteryScheduler.SERVICE_RESTART_JOB_ID)
        assertTrue(Hawk.contains(AppConstants.KILL_SWITCH_SINCE_KEY))
        // Backdates the stored date to the epoch so a refresh can be seen.
        Hawk.put(AppConstants.KILL_SWITCH_SINCE_KEY, Date(0))
        finish(BatteryScheduler.SERVICE_RESTART_JOB_ID)
        val refreshed = killSwitchSince()!!
        // Each refusal rewrites the date to the current time; a date within the last 60 s shows
        // the refresh.
        assertTrue(refreshed.time > System.currentTimeMillis() - 60000)

        // When the licence call fails, the stored date stays unchanged and the kill switch stays
        // on.
        TestHost.api.failNext(ApiStandIn.LICENSE, 1)
        finish(BatteryScheduler.SERVICE_RESTART_JOB_ID)
        assertEquals(refreshed, killSwitchSince())
    }

    @Test
    fun batteryReportPostsBaselineThenChange() {
        val app = TestHost.init()
        // A level of 80 on a scale of 100 is 80 %.
        TestHost.battery(BatteryManager.EXTRA_LEVEL to 80, BatteryManager.EXTRA_SCALE to 100)
        AlarmScheduler.scheduleBatteryReporting(app, 3600)
        // Counts earlier posts so that only this test's posts are compared.
        val before = TestHost.api.received(ApiStandIn.EVENTS).size

        // The first run reports the baseline, with battery_level_at_end 0, as events[0] shows.
        finish(BatteryScheduler.BATTERY_JOB_ID)
        TestHost.battery(BatteryManager.EXTRA_LEVEL to 60, BatteryManager.EXTRA_SCALE to 100,
                BatteryManager.EXTRA_STATUS to BatteryManager.BATTERY_STATUS_CHARGING,
                BatteryManager.EXTRA_HEALTH to BatteryManager.BATTERY_HEALTH_GOOD,
                BatteryManager.EXTRA_TECHNOLOGY to "Li-ion")
        finish(BatteryScheduler.BATTERY_JOB_ID)
        // The alarm sends the same report, which is the third post.
        TestHost.alarm(AppConstants.BATTERY_STATUS_ACTION)
        TestHost.waitFor("three battery posts") { TestHost.api.received(ApiStandIn.EVENTS).size == before + 3 }

        val posts = TestHost.api.received(ApiStandIn.EVENTS).drop(before)
        assertTrue(posts.all { it.authorization == "Token token=${TestHost.TOKEN}" })
        val events = posts.map { JsonParser.parseString(it.body).asJsonObject["event"].asJsonObject }
        assertEquals(listOf("battery_level", "battery_level", "battery_level"), events.map { it["event"].asString })
        assertEquals(0f, events[0]["battery_level_at_end"].asFloat)
        assertEquals(80f, events[1]["battery_level_at_start"].asFloat)
        assertEquals(60f, events[1]["battery_level_at_end"].asFloat, 0.01f)
        // A charging status inside the interval counts as one recharge.
        assertEquals(1, events[1]["battery_level_recharged_in_interval"].asInt)
        assertEquals("good", events[1]["battery_health"].asString)
        assertEquals("Li-ion", events[1]["battery_technology"].asString)
        assertEquals(60f, events[2]["battery_level_at_start"].asFloat, 0.01f)
        assertTrue(JsonParser.parseString(posts[2].body).asJsonObject.has("device_data"))
    }

    @Test
    fun batteryBaselineThenIntervalInWholeSecondsAndRecharge() {
        val app = TestHost.init()
        // -1 means no baseline is stored.
        PreferenceStore.batteryStartLevel = -1F
        TestHost.battery(BatteryManager.EXTRA_LEVEL to 45, BatteryManager.EXTRA_SCALE to 50,
                BatteryManager.EXTRA_STATUS to BatteryManager.BATTERY_STATUS_DISCHARGING)
        // 45 on a scale of 50 is 90 %. With no baseline, the report's start level is 0 and 90 is
        // stored as the new baseline.
        assertEquals(0f, BatteryScheduler.collectBatteryInfo(app).levelAtStart)
        assertEquals(90f, PreferenceStore.batteryStartLevel, 0.01f)

        // 90.1 s ago; the interval is counted in whole seconds, so it is 90.
        PreferenceStore.batteryStartTime = System.currentTimeMillis() - 90_100
        // Charging one second ago falls inside the interval, so the recharge count is 1.
        PreferenceStore.lastChargingTime = System.currentTimeMillis() - 1000
        val charged = BatteryScheduler.collectBatteryInfo(app)
        assertEquals(90L, charged.levelCheckInterval)
        assertEquals(90f, charged.levelAtStart, 0.01f)
        assertEquals(1, charged.rechargedInInterval)

        // Charging one millisecond before the interval began is not counted, so the recharge count
        // is 0.
        PreferenceStore.lastChargingTime = PreferenceStore.batteryStartTime - 1
        assertEquals(0, BatteryScheduler.collectBatteryInfo(app).rechargedInInterval)
    }

    @Test
    fun batteryHealthStringsAndCapacityInMilliampHours() {
        val app = TestHost.init()
        PreferenceStore.batteryStartLevel = 50F
        shadowOf(app.getSystemService(BatteryManager::class.java)).apply {
            setIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER, 2_000_000)
            setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80)
        }
        // 2,000,000 µAh at 80 % is a 2,500 mAh battery.
        TestHost.battery(BatteryManager.EXTRA_LEVEL to 50, BatteryManager.EXTRA_SCALE to 100)
        assertEquals(2500.0, BatteryScheduler.collectBatteryInfo(app).batteryCapacity, 0.0)
        // Each health constant maps to its text; BATTERY_HEALTH_COLD gives an empty string.
        mapOf(BatteryManager.BATTERY_HEALTH_UNKNOWN to "unknown", BatteryManager.BATTERY_HEALTH_GOOD to "good",
                BatteryManager.BATTERY_HEALTH_OVERHEAT to "overheat", BatteryManager.BATTERY_HEALTH_DEAD to "dead",
                BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE to "over voltage",
                BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE to "unspecified failure",
                BatteryManager.BATTERY_HEALTH_COLD to "").forEach { (health, text) ->
            TestHost.battery(BatteryManager.EXTRA_LEVEL to 50, BatteryManager.EXTRA_SCALE to 100, BatteryManager.EXTRA_HEALTH to health)
            assertEquals(text, BatteryScheduler.collectBatteryInfo(app).batteryHealth)
        }
    }
}
