/*
 * Wraps an optional Play services connection result as a location resolution that can launch that
 * result's resolution flow.
 */
package caldevex.sdk

import android.app.Activity
import com.google.android.gms.common.ConnectionResult

class ConnectionResolution(private val connectionResult: ConnectionResult? = null) : LocationResolution() {
    override val isResolvable: Boolean
        get() = connectionResult?.hasResolution() ?: false

    /**
     * Does nothing when no connection result was supplied.
     */
    override fun startResolution(activity: Activity, code: Int) {
        connectionResult?.startResolutionForResult(activity, code)
    }
}
