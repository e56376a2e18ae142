package caldevex.sdk

import android.Manifest
import android.app.Application
import org.robolectric.RuntimeEnvironment
import caldevex.sdk.protocols.CaldeVexCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val heard = ArrayList<CaldeVexError?>()
    private val callback = object : CaldeVexCallback {
        override fun onStart(error: CaldeVexError?) {
            heard.add(error)
        }
    }

    @Test
    fun startIsRefusedWithoutPermissionAndStartsWithIt() {
        val app: Application = RuntimeEnvironment.getApplication()
        CaldeVex.init(app)
        CaldeVex.start(callback)
        assertEquals(listOf(CaldeVexError.locationPermissionDenied), heard)
        assertEquals(CaldeVexError.locationPermissionDenied, PreferenceStore.getStartUpErrors().single().errorType)

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        CaldeVex.start(callback)
        assertNull(heard.last())
        CaldeVex.stop()
    }
}
