package caldevex.sdk

import android.Manifest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun startIsRefusedWithoutPermissionAndStartsWithIt() {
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
        CaldeVex.stop()
    }
}
