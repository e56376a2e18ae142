/*
 * A resolution that is never resolvable and whose start does nothing.
 */
package caldevex.sdk

import android.app.Activity

class NoResolution : LocationResolution() {
    override val isResolvable: Boolean
        get() = false

    override fun startResolution(activity: Activity, code: Int) {
        // NO-OP
    }
}
