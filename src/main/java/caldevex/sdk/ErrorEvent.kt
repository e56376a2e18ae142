/*
 * Represents one recorded error as an id, a CaldeVexError kind and a creation time. The object can
 * be rebuilt from a JSONObject and serialized through Gson as an "error" event. Both constructors
 * set every field.
 */
package caldevex.sdk

import com.google.gson.Gson
import com.google.gson.JsonElement
import org.json.JSONObject
import java.io.Serializable
import java.util.Date
import java.util.HashMap
import java.util.UUID

class ErrorEvent : Serializable {
    var id: String = ""
    var errorType: CaldeVexError = CaldeVexError.unknown
    var createdAt: Date? = Date()

    /**
     * By default this uses a fresh random UUID and the current time; null goes to update's unused
     * slot, so the date comes from createdAt.
     */
    constructor(id: String = UUID.randomUUID().toString(), errorType: CaldeVexError, createdAt: Date? = Date()) {
        this.update(id, errorType, null, createdAt)
    }

    constructor(json: JSONObject) {
        this.id = json.getString(ErrorKeys.idKey)
        // Throws IllegalArgumentException if the stored name matches no CaldeVexError constant.
        this.errorType = CaldeVexError.valueOf(json.getString(ErrorKeys.errorTypeKey))
        // When parseIsoDate yields null, the current time is used instead.
        this.createdAt = json.parseIsoDate(ErrorKeys.createdAtKey) ?: Date()
    }

     class ErrorKeys {
        companion object ErrorKeysCompanion {
            val idKey = "id"
            val errorTypeKey = "error_type"
            val createdAtKey = "created_at"
        }
    }

    // The third parameter is not used; the creation date is taken from the last one.
    fun update(id: String = UUID.randomUUID().toString(), errorType: CaldeVexError, createdAt: Date? = null, createdAt2: Date? = Date()) {
        this.id = id
        this.errorType = errorType
        this.createdAt = createdAt2

    }

    fun toJsonElement(): JsonElement? {
        val hm = HashMap<String, Any>()
        hm.put("event", "error")
        hm.put("client_event_uuid", this.id)
        // By default Gson writes the enum by its constant name, which is the same form valueOf
        // reads back.
        hm.put("info", this.errorType)
        // event_detected_at is left out when createdAt is null or formatUtc returns null.
        this.createdAt?.let { it.formatUtc()?.let { it1 -> hm.put("event_detected_at", it1) } }

        return Gson().toJsonTree(hm)
    }
}
