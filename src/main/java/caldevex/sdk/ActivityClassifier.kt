package caldevex.sdk

import com.google.android.gms.location.DetectedActivity

object ActivityClassifier {
    /**
     * Known are the types toActivityName names; UNKNOWN and unnamed types are not.
     */
    fun isKnown(activity: DetectedActivity): Boolean = when (activity.type) {
        DetectedActivity.IN_VEHICLE, DetectedActivity.ON_BICYCLE, DetectedActivity.ON_FOOT,
        DetectedActivity.STILL, DetectedActivity.WALKING, DetectedActivity.RUNNING -> true
        else -> false
    }
}
