/*
 * An always-resolvable case that requests fine location permission.
 */
package caldevex.sdk

import android.Manifest
import android.app.Activity
import android.support.v4.app.ActivityCompat

class PermissionResolution : LocationResolution() {
    override val isResolvable: Boolean
        get() = true

    /**
     * The result comes back through the activity's permission callback with this request code.
     */
    override fun startResolution(activity: Activity, code: Int) {
        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), code)
    }
}
