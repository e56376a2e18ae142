/*
 * Checks start's permission gate and that stop ends storage. Without the fine location permission,
 * the callback hears locationPermissionDenied and the error is kept among the startup errors. Once
 * the permission is granted, the callback hears null and a sent fix is stored. After stop, the
 * state is idle and a later fix is not stored.
 */
package caldevex.sdk

import android.Manifest
import android.os.Looper
import caldevex.sdk.services.AppService
import caldevex.sdk.services.LocationServiceState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun startIsRefusedWithoutPermissionThenStartsAndStops() {
        val app = TestHost.init()
        CaldeVex.start(TestHost.callback)
        assertEquals(listOf(CaldeVexError.locationPermissionDenied), TestHost.heard)
        assertEquals(CaldeVexError.locationPermissionDenied, PreferenceStore.getStartUpErrors().single().errorType)

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        CaldeVex.start(TestHost.callback)
        assertNull(TestHost.heard.last())

        // A fix Play services sends is stored.
        TestHost.sendLocations(TestHost.fix(52.52, 13.405))
        TestHost.waitFor("the stored fix") { TestHost.storedLocations().any { it.latitude == 52.52 } }

        // After stop, fixes are no longer stored.
        CaldeVex.stop()
        assertEquals(LocationServiceState.idle, AppService.locationService.state)
        TestHost.sendLocations(TestHost.fix(48.85, 2.35))
        // Absence cannot be waited for, so a fixed pause and a looper run come before the check.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(TestHost.storedLocations().none { it.latitude == 48.85 })
    }
}
