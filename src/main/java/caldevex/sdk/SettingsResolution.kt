/*
 * Wraps a location settings check result and delegates both resolvability and the resolution flow
 * to its status.
 */
package caldevex.sdk

import android.app.Activity
import com.google.android.gms.location.LocationSettingsResult

class SettingsResolution(private val locationSettingsResult: LocationSettingsResult) : LocationResolution() {
    override val isResolvable: Boolean
        get() = locationSettingsResult.status.hasResolution()

    /**
     * The outcome returns to the activity's result callback with this code.
     */
    override fun startResolution(activity: Activity, code: Int) {
        locationSettingsResult.status.startResolutionForResult(activity, code)
    }
}
