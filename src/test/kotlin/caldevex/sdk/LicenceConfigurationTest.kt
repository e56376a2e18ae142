/*
 * Checks that a refused licence answer still has its configuration applied. A loopback HTTP server
 * answers the licence authentication path with whatever JSON the test has put in answer. Running
 * the service-restart job makes the SDK fetch that reply. Each refusal is then checked against the
 * kill-switch key, the stored preferences and the pending battery job.
 */
package caldevex.sdk

import android.app.job.JobScheduler
import com.orhanobut.hawk.Hawk
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.net.InetSocketAddress

/**
 * A licence refusal that carries a configuration, given by this test's own server (the API
 * stand-in's refusal has none). It is still a refusal.
 */
@RunWith(RobolectricTestRunner::class)
class LicenceConfigurationTest {
    companion object {
        var answer = ""
        /**
         * Port 0 lets the system pick a free port, and the companion keeps one server for the
         * whole class. Because answer is read on each request, changing it between jobs changes
         * the next reply.
         */
        val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/v3/licenses/authenticate") { exchange ->
                val bytes = answer.toByteArray()
                // The length sent is the byte count rather than the character count, so it matches
                // what is written below.
                exchange.sendResponseHeaders(200, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            start()
        }
    }

    /**
     * The call only returns once the job has finished, so the assertions that follow see the
     * configuration already applied.
     */
    private fun refuse(enabled: Int, interval: Long) {
        answer = """{"success": false, "configuration": {"activity_recognition_delay": 20000,
            "location_update_frequency": 30, "battery_level_reporting_enabled": $enabled,
            "battery_level_reporting_interval": $interval}}"""
        val job = TestHost.runJob(BatteryScheduler.SERVICE_RESTART_JOB_ID)
        TestHost.waitFor("the licence job") { shadowOf(job).isJobFinished }
    }

    @Test
    fun configurationOfARefusalIsApplied() {
        val app = TestHost.init()
        // TestHost.init sets baseUrl through its api property, so the address must be replaced
        // after init for the licence request to reach this server.
        baseUrl = "http://127.0.0.1:${server.address.port}/"
        val jobs = app.getSystemService(JobScheduler::class.java)

        refuse(1, 3600)
        assertTrue(Hawk.contains(AppConstants.KILL_SWITCH_SINCE_KEY))
        assertEquals(20000L, PreferenceStore.activityRecognitionDelay)
        assertEquals(30L, PreferenceStore.locationUpdateFrequency)
        // The interval arrives in seconds and becomes the job's period in milliseconds, so 3600
        // gives 3,600,000.
        assertEquals(3600_000L, jobs.getPendingJob(BatteryScheduler.BATTERY_JOB_ID).intervalMillis)
        assertTrue(AlarmScheduler.isBatteryJobScheduled())

        // The same interval, already scheduled, keeps the baseline; a new interval reschedules.
        PreferenceStore.batteryStartLevel = 50F
        refuse(1, 3600)
        assertEquals(50F, PreferenceStore.batteryStartLevel)
        refuse(1, 7200)
        assertEquals(-1F, PreferenceStore.batteryStartLevel)
        assertEquals(7200_000L, jobs.getPendingJob(BatteryScheduler.BATTERY_JOB_ID).intervalMillis)

        // Any other value cancels; the same interval is scheduled again once no job is pending.
        refuse(0, 7200)
        assertFalse(AlarmScheduler.isBatteryJobScheduled())
        refuse(1, 7200)
        assertTrue(AlarmScheduler.isBatteryJobScheduled())
    }
}
