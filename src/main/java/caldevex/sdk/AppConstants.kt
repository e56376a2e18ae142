/*
 * Shared constants: intent action strings, a timestamp pattern, stored-state keys, notification
 * and retry settings, default distance, queue and timeout values, and geofence transition codes.
 */
package caldevex.sdk

object AppConstants {
    const val ACTIVITY_UPDATE_ACTION = "io.predict.waypoints_android.ACTION_ACTIVITY_UPDATE_DETECTED"
    const val GEOFENCE_TRANSITION_ACTION = "io.predict.waypoints_android.services.ACTION_ACTION_GEOFENCE_TRANSITION"
    /**
     * SimpleDateFormat-style pattern: 'T' is a literal, SSS gives milliseconds and Z an offset
     * such as +0200.
     */
    const val DATE_FORMAT_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSZ"
    const val LAST_LICENSE_CHECK_KEY = "lastLicenseAuthenticationAt"
    const val KILL_SWITCH_SINCE_KEY = "killSwitchActiveSince"
    const val NOTIFICATION_ID = 69
    const val MAX_RETRY_COUNT = 3
    const val BATTERY_STATUS_ACTION = "ACTION_TRANSMIT_BATTERY_STATUS."
    const val ARRIVAL_ALARM_ACTION = "ACTION_ARRIVAL_ALARM."
    const val LICENCE_CHECK_ACTION = "ACTION_LICENCE_CHECK."
    const val DEFAULT_DISTANCE_METERS = 15f
    const val DEFAULT_QUEUE_SIZE = 500
    /**
     * 5 * 60 = 300 seconds.
     */
    const val DEFAULT_TIMEOUT_SECONDS = 5 * 60L
    const val ONE_MINUTE_SECONDS = 60L
    const val TRANSITION_ENTER = 0
    const val TRANSITION_EXIT = 1
    const val TRANSITION_DWELL = 2
}
