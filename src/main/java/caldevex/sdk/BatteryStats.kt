/*
 * Holds one battery-level measurement as mutable fields that a caller fills in, then serializes it
 * into a Gson JsonObject tagged as a "battery_level" event. Every field starts at zero or null,
 * and toJsonElement reads them at call time, so it gives meaningful values only after the fields
 * are set.
 */
package caldevex.sdk

import com.google.gson.JsonElement
import com.google.gson.JsonObject

class BatteryStats {

    var levelAtStart: Float = 0f
    var levelAtEnd: Float = 0f
    var levelCheckInterval: Long = 0
    var rechargedInInterval: Int = 0
    var batteryCapacity: Double = 0.0
    var batteryHealth: String? = null
    var batteryTechnology: String? = null

    var clientEventUuid: String? = null

    fun toJsonElement(): JsonElement {
        val json = JsonObject()

        json.addProperty("battery_level_at_start", levelAtStart)
        json.addProperty("battery_level_at_end", levelAtEnd)
        json.addProperty("battery_level_check_interval", levelCheckInterval)
        json.addProperty("battery_level_recharged_in_interval", rechargedInInterval)
        json.addProperty("battery_capacity", batteryCapacity)
        // Gson stores a null String as JsonNull, so a missing health, technology or
        // client_event_uuid still appears in the output, as null.
        json.addProperty("battery_health", batteryHealth)
        json.addProperty("battery_technology", batteryTechnology)
        json.addProperty("event", "battery_level")
        json.addProperty("client_event_uuid", clientEventUuid)

        return json
    }

    /**
     * The debug text leaves out clientEventUuid and labels rechargedInInterval as
     * isRechargedInInterval.
     */
    override fun toString(): String {
        return "BatteryStats{" +
                "levelAtStart=" + levelAtStart +
                ", levelAtEnd=" + levelAtEnd +
                ", levelCheckInterval=" + levelCheckInterval +
                ", isRechargedInInterval=" + rechargedInInterval +
                ", batteryCapacity=" + batteryCapacity +
                ", batteryHealth='" + batteryHealth + "'" +
                ", batteryTechnology='" + batteryTechnology +
                "}"
    }

}
