/*
 * Keeps the SDK's persistent settings in two stores. The geofence id and the battery-reporting
 * state live in the private SharedPreferences file, as primitives with -1 or null meaning unset.
 * All other settings go through Hawk, which stores serialized values, so Hawk must be initialized
 * before any of them is used. BatteryScheduler and AlarmScheduler share the battery start level,
 * start time, charging time and interval through this object. The custom-parameter and
 * start-up-error methods read the whole stored collection, change it and write it back.
 */
package caldevex.sdk

import android.content.Context

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.orhanobut.hawk.Hawk

import caldevex.sdk.services.AppService

object PreferenceStore {
    /**
     * Runs on first access to the object, so AppService.context must be set before any property
     * here is touched.
     */
    private val preferences = AppService.context.getSharedPreferences(
            "PREF_FILE", Context.MODE_PRIVATE)

    var lastGeofenceId: String?
        get() = preferences.getString("LAST_GEOFENCE_ID", null)
        set(value) {
            val editor = preferences.edit()
            editor.putString("LAST_GEOFENCE_ID", value)
            // apply updates the in-memory values at once and writes to disk in the background, so
            // a read right after it sees the new value.
            editor.apply()
        }

    fun clearLastGeofenceId() {
        // putString with null removes the key, so the getter then returns its null default.
        lastGeofenceId = null
    }

    /**
     * -1 means no baseline yet; collectBatteryInfo treats any negative value this way.
     */
    var batteryStartLevel: Float
        get() = preferences
                .getFloat(PreferenceKeys.PREF_BATTERY_START_LEVEL,
                        -1F)
        set(value) {
            preferences.edit()
                    .putFloat(PreferenceKeys.PREF_BATTERY_START_LEVEL,
                            value)
                    .apply()
        }

    /**
     * Milliseconds since the epoch, as written by collectBatteryInfo; -1 when never set.
     */
    var batteryStartTime: Long
        get() = preferences
                .getLong(PreferenceKeys.PREF_BATTERY_START_TIME_STAMP,
                        -1L)
        set(value) {
            preferences.edit()
                    .putLong(PreferenceKeys.PREF_BATTERY_START_TIME_STAMP, value)
                    .apply()
        }

    /**
     * Compared by collectBatteryInfo against the interval window; -1 when never written.
     */
    var lastChargingTime: Long
        get() = preferences
                .getLong(PreferenceKeys.REF_LAST_CHARGING_TIME_STAMP,
                        -1L)
        set(value) {
            preferences.edit()
                    .putLong(PreferenceKeys.REF_LAST_CHARGING_TIME_STAMP, value)
                    .apply()
        }

    /**
     * Seconds, as passed to AlarmScheduler.scheduleBatteryReporting; -1 until first scheduled.
     */
    var batteryReportingInterval: Long
        get() = preferences
                .getLong(PreferenceKeys.PREF_BATTERY_REPORTING_INTERVAL,
                        -1L)
        set(value) {
            preferences.edit()
                    .putLong(PreferenceKeys.PREF_BATTERY_REPORTING_INTERVAL, value)
                    .apply()
        }

    var activityRecognitionDelay: Long
        get() {
            // Default is 30 * 1000 = 30,000.
            return Hawk.get<Long>(PreferenceKeys.PREF_ACTIVITY_RECOGNITION_DELAY, 30 * 1000)
        }
        set(delay) {
            Hawk.put(PreferenceKeys.PREF_ACTIVITY_RECOGNITION_DELAY, delay)
        }

    var locationUpdateFrequency: Long
        get() {
            // Default is 15 when nothing has been stored.
            return Hawk.get<Long>(PreferenceKeys.PREF_LOCATION_UPDATE_FREQUENCY, 15)
        }
        set(updateFrequency) {
            Hawk.put(PreferenceKeys.PREF_LOCATION_UPDATE_FREQUENCY, updateFrequency)
        }

    var isActivityRecognitionDetector: Boolean
        get() {
            // This and the next two detector flags default to true.
            return Hawk.get<Boolean>(PreferenceKeys.PREF_ACTIVITY_RECOGNITION_DETECTOR, true)
        }
        set(flag) {
            Hawk.put(PreferenceKeys.PREF_ACTIVITY_RECOGNITION_DETECTOR, flag)
        }

    var isArrivalRecognitionDetector: Boolean
        get() {
            return Hawk.get(PreferenceKeys.ARRIVAL_RECOGNITION_DETECTOR, true)
        }
        set(flag) {
            Hawk.put(PreferenceKeys.ARRIVAL_RECOGNITION_DETECTOR, flag)
        }

    var isDepartureRecognitionDetector: Boolean
        get() {
            return Hawk.get(PreferenceKeys.DEPARTURE_ACTIVITY_RECOGNITION_DETECTOR, true)
        }
        set(flag) {
            Hawk.put(PreferenceKeys.DEPARTURE_ACTIVITY_RECOGNITION_DETECTOR, flag)
        }

    fun getStartUpErrors(): ArrayList<ErrorEvent> {
        // Returns an empty list when nothing is stored.
        return Hawk.get<ArrayList<ErrorEvent>>(PreferenceKeys.PREF_START_UP_ERRORS, ArrayList())
    }

    var appFlavor: String
        get() {
            // Default is "alpha".
            return Hawk.get<String>(PreferenceKeys.PREF_APP_FLAVOR, "alpha")
        }
        set(flavor) {
            Hawk.put(PreferenceKeys.PREF_APP_FLAVOR, flavor)
        }

    fun getCustomParams(): HashMap<String, String> {
        return Hawk.get(PreferenceKeys.PREF_APP_CUSTOM_PARAMS, HashMap<String, String>())
    }

    val customParamsAsJson: JsonObject
        get() {
            // Gson turns the map into a flat JSON object, such as {"source":"web"} for one entry.
            return Gson().toJsonTree(getCustomParams()).asJsonObject
        }

    val isAppStarted: Boolean
        get() {
            // False until markAppStarted is called; no method in this object sets it back.
            return Hawk.get(PreferenceKeys.PREF_APP_STARTED, false)
        }

    fun markAppStarted() {
        Hawk.put(PreferenceKeys.PREF_APP_STARTED, true)
    }

    fun putCustomParam(key: String, value: String) {
        val currentParams = getCustomParams()
        // A key that already exists is overwritten.
        currentParams[key] = value
        Hawk.put(PreferenceKeys.PREF_APP_CUSTOM_PARAMS, currentParams)
    }

    fun putCustomParams(cusParams: Map<String, String>) {
        val currentParams = getCustomParams()
        // On a shared key, the incoming value replaces the stored one.
        currentParams.putAll(cusParams)
        Hawk.put(PreferenceKeys.PREF_APP_CUSTOM_PARAMS, currentParams)
    }

    fun addStartUpError(error: ErrorEvent) {
        val errors = getStartUpErrors()
        // Appended without any check for duplicates.
        errors.add(error)
        Hawk.put(PreferenceKeys.PREF_START_UP_ERRORS, errors)
    }

    fun removeStartUpError(item: ErrorEvent) {
        val errors = getStartUpErrors()
        val iterator = errors.iterator()
        while (iterator.hasNext()) {
            // Removes every stored error whose id matches, ignoring case, then saves the shorter
            // list.
            if (iterator.next().id.equals(item.id, ignoreCase = true)) {
                iterator.remove()
            }
        }
        Hawk.put(PreferenceKeys.PREF_START_UP_ERRORS, errors)
    }
}
