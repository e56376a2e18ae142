/*
 * Throwable base for location problems that an activity may try to resolve using a request code.
 */
package caldevex.sdk

import android.app.Activity
import android.content.IntentSender

abstract class LocationResolution : Throwable() {
    abstract val isResolvable: Boolean

    @Throws(IntentSender.SendIntentException::class)
    abstract fun startResolution(activity: Activity, code: Int)
}
