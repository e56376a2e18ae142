/*
 * Holds one movement event and converts it between a JSONObject, a stored record, a plain map, a
 * Gson JSON tree and a debug string. Both secondary constructors delegate to the primary one,
 * which sends every field through update, so update is the one place that assigns state. toMap
 * uses the JsonKeys names, while json builds a flat payload with fixed keys and merges meta into
 * it.
 */
package caldevex.sdk

import com.google.gson.Gson
import com.google.gson.JsonElement
import org.json.JSONException
import org.json.JSONObject
import java.io.Serializable
import java.text.ParseException
import java.util.Date
import java.util.UUID

class MovementEvent : Serializable {
    var id = ""
    var startDate = Date()
    var endDate: Date? = null
    var eventType = EventType.unknown
    var falsePositiveReason: EventPlace? = null
    var location: GeoLocation? = null
    var previousId: String? = null
    var syncedAt: Date? = null
    var meta = HashMap<String, String>()
    var createdAt: Date? = Date()

    /**
     * Each call without an id gets a new random UUID, and start defaults to now.
     */
    constructor(
        id: String = UUID.randomUUID().toString(),
        start: Date = Date(),
        endDate: Date? = null,
        eventType: EventType,
        falsePositiveReason: EventPlace? = null,
        location: GeoLocation? = null,
        previousId: String? = null,
        syncedAt: Date? = null,
        meta: HashMap<String,String> = HashMap<String,String>(),
        createdAt: Date? = Date()
    ) {
        update(id, start, endDate, eventType,falsePositiveReason, location, previousId, syncedAt, meta, createdAt)
    }

    /**
     * Replaces every field at once. An optional parameter that is left out resets its field to the
     * default (a new UUID, now, null or an empty map), not to the current value. location has no
     * default and must be passed.
     */
    fun update(
        id: String = UUID.randomUUID().toString(),
        start: Date = Date(),
        end: Date? = null,
        eventType: EventType,
        falsePositiveReason: EventPlace? = null,
        location: GeoLocation?,
        previousId: String? = null,
        syncedAt: Date? = null,
        meta: HashMap<String,String> = HashMap<String,String>(),
        createdAt: Date? = Date()
    ) {
        this.id = id
        startDate = start
        endDate = end
        this.eventType = eventType
        this.falsePositiveReason = falsePositiveReason
        this.location = location
        this.previousId = previousId
        this.syncedAt = syncedAt
        // Stores the caller's map itself, so later changes to that map show up in this event.
        this.meta = meta
        this.createdAt = createdAt
    }

    /**
     * getString and getJSONObject throw JSONException when a key is missing, so id, event_type,
     * false_positive_reason, location and previous are required. valueOf throws
     * IllegalArgumentException for an unknown name. start and createdAt fall back to now when
     * parseIsoDate gives null, and meta always starts empty.
     */
    @Throws(ParseException::class, JSONException::class)
    constructor(json: JSONObject) : this(
        id = json.getString(JsonKeys.idKey),
        start = json.parseIsoDate(JsonKeys.startKey) ?: Date(),
        endDate = json.parseIsoDate(JsonKeys.endKey),
        eventType = EventType.valueOf(json.getString(JsonKeys.eventTypeKey)),
        falsePositiveReason = EventPlace.valueOf(json.getString(JsonKeys.falsePositiveReasonKey)),
        location = GeoLocation(json.getJSONObject(JsonKeys.locationKey)),
        previousId = json.getString(JsonKeys.previousKey),
        syncedAt = json.parseIsoDate(JsonKeys.syncedAtKey),
        meta = HashMap<String,String>(),
        createdAt = json.parseIsoDate(JsonKeys.createdAtKey) ?: Date()
    )

    /**
     * Copies the stored record's fields into this event; location is wrapped in GeoLocation only
     * when readLocation returns non-null.
     */
    constructor(
        movementEvent: StoredMovementEvent
    ) : this(
        id = movementEvent.readId(),
        start = movementEvent.readStart(),
        endDate = movementEvent.readEnd(),
        eventType = movementEvent.readEventTypeEnum(),
        falsePositiveReason = movementEvent.readSubtypeEnum(),
        location = movementEvent.readLocation()?.let { GeoLocation(it) },
        previousId = movementEvent.readGroupId(),
        syncedAt = movementEvent.readExpiresAt(),
        meta = movementEvent.parseMeta(),
        createdAt = movementEvent.readLastUpdated(),
    )

    /**
     * Optional fields that are null, and dates whose formatUtc gives null, are left out instead of
     * being stored as null; meta is always present, even when it is empty.
     */
    fun toMap(): HashMap<String,Any> {
        val map = HashMap<String,Any>()
        map[JsonKeys.idKey] = id
        startDate.formatUtc()?.let { map[JsonKeys.startKey] = it }
        if (endDate != null) {
            endDate!!.formatUtc()?.let { map[JsonKeys.endKey] = it }
        }
        map[JsonKeys.eventTypeKey] = eventType.value
        falsePositiveReason?.let { map[JsonKeys.falsePositiveReasonKey] = it }
        location?.toMap()?.let { map[JsonKeys.locationKey] = it }
        previousId?.let { map[JsonKeys.previousKey] = it }
        syncedAt?.let { it.formatUtc()?.let { it1 -> map[JsonKeys.syncedAtKey] = it1 } }
        map[JsonKeys.metaKey] = meta
        createdAt?.let { map[JsonKeys.createdAtKey] = it }
        return map
    }

    /**
     * For a departure, visit_uuid repeats the event id. Meta entries are copied after the fixed
     * keys, so a meta key with the same name replaces a fixed value, but generated_by is written
     * last and always ends up as detector.
     */
    val json : JsonElement get() {
        val map = HashMap<String, Any?>()
        map["event"] = eventType.value
        location?.let { map["event_latitude"] = it.latitude }
        location?.let { map["event_longitude"] = it.longitude }
        location?.let { map["event_altitude"] = it.altitude }
        location?.let { map["event_gps_accuracy"] = it.horizontalAccuracy }
        location?.let { map["event_gps_vertical_accuracy"] = it.verticalAccuracy }
        map["client_event_uuid"] = id
        if (eventType == EventType.departure) {
            map["visit_uuid"] = id
        }
        map["event_happened_at"] = startDate.formatUtc()
        createdAt?.let { it.formatUtc()?.let { it1 -> map["event_detected_at"] = it1 } }
        for (key in meta.keys) {
            map[key] = meta.getValue(key)
        }

        map["generated_by"] = "detector"

        return Gson().toJsonTree(map)
    }

    val description : String get() {
        var s = "\u25bf MovementEvent\n"
        s += "\t– id: ${id}\n"
        s += "\t– start: ${startDate}\n"
        s += "\t– end: ${endDate}\n"
        s += "\t– eventType: ${eventType.value}\n"
        s += "\t– location: (${location})\n"
        s += "\t– previous: (id : ${previousId})\n"
        s += "\t– syncedAt: (id : ${syncedAt})\n"
        s += "\t– meta: (id: ${meta})\n"
        s += "\t– createdAt: (id: ${createdAt})\n"
        return s
    }

    override fun toString(): String {
        return description
    }

    /**
     * Key names shared by the JSONObject constructor and toMap.
     */
    class JsonKeys {
        companion object {
            val idKey = "id"
            val startKey = "start"
            val endKey = "end"
            val eventTypeKey = "event_type"
            val falsePositiveReasonKey = "false_positive_reason"
            val locationKey = "location"
            val previousKey = "previous"
            val syncedAtKey = "synced_at"
            val metaKey = "meta"
            val createdAtKey = "created_at"
        }
    }

    /**
     * The first six strings are the values that EventType carries and matches in fromValue.
     */
    companion object {
        val unknownValue = "unknown"
        val departureValue = "departure"
        val stillValue = "still"
        val enrouteValue = "enroute"
        val arrivalValue = "arrival"
        val visitValue = "visit"
        val deliveredLateValue = "delivered_late"
        val unexpectedDelayValue = "unexpected_delay"
        val locationIncorrectValue = "location_incorrect"
        val accurateEventValue = "accurate_event"
        val poorSignalValue = "poor_signal"
        val fictionalEventValue = "fictional_event"
    }
}
