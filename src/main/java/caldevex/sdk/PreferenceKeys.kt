/*
 * Names of stored settings. PreferenceStore uses them as SharedPreferences keys for the battery
 * state and as Hawk keys for the other settings. Each value is the name the data is stored under,
 * so changing one would lose what was saved under the old name.
 */
package caldevex.sdk

object PreferenceKeys {
    const val FIRST_RUN = "FIRST_RUN"
    const val LOCATION_REQUEST_POWER = "LOCATION_REQUEST_POWER"
    const val PREF_BATTERY_START_TIME_STAMP = "PREF_BATTERY_START_TIME_STAMP"
    const val PREF_BATTERY_START_LEVEL = "PREF_BATTERY_START_LEVEL"
    const val REF_LAST_CHARGING_TIME_STAMP = "REF_LAST_CHARGING_TIME_STAMP"
    const val PREF_BATTERY_REPORTING_INTERVAL = "PREF_BATTERY_REPORTING_INTERVAL"
    const val PREF_ACTIVITY_RECOGNITION_DELAY = "PREF_ACTIVITY_RECOGNITION_DELAY"
    const val PREF_LOCATION_UPDATE_FREQUENCY = "PREF_LOCATION_UPDATE_FREQUENCY"
    const val PREF_ACTIVITY_RECOGNITION_DETECTOR = "PREF_ACTIVITY_RECOGNITION_DETECTOR"
    const val ARRIVAL_RECOGNITION_DETECTOR = "ARRIVAL_RECOGNITION_DETECTOR"
    const val DEPARTURE_ACTIVITY_RECOGNITION_DETECTOR = "DEPARTURE_ACTIVITY_RECOGNITION_DETECTOR"
    const val PREF_APP_FLAVOR = "PREF_APP_FLAVOR"
    const val PREF_START_UP_ERRORS = "PREF_START_UP_ERRORS"
    const val PREF_APP_CUSTOM_PARAMS = "PREF_APP_CUSTOM_PARAMS"
    const val PREF_APP_STARTED = "PREF_APP_STARTED"
    /**
     * The same literal as the file name that PreferenceStore passes to getSharedPreferences.
     */
    private const val PREFS_FILE_NAME = "PREF_FILE"
    /**
     * The same literal as the key that PreferenceStore uses for the last geofence id.
     */
    private const val LAST_GEOFENCE_ID_KEY = "LAST_GEOFENCE_ID"
}
