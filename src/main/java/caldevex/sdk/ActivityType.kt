/*
 * Converts a Play Services DetectedActivity into a name string by matching its type code against
 * the known activity constants.
 */
package caldevex.sdk

import com.google.android.gms.location.DetectedActivity

fun DetectedActivity.toActivityName(): String =
        when (type) {
            DetectedActivity.IN_VEHICLE -> "IN_VEHICLE"
            DetectedActivity.ON_BICYCLE -> "ON_BICYCLE"
            DetectedActivity.ON_FOOT -> "ON_FOOT"
            DetectedActivity.STILL -> "Still"
            // Type codes not listed here fall to "Unknown", which differs in case from this
            // branch's "UNKNOWN".
            DetectedActivity.UNKNOWN -> "UNKNOWN"
            DetectedActivity.WALKING -> "WALKING"
            DetectedActivity.RUNNING -> "RUNNING"
            else -> {
                "Unknown"
            }
        }
