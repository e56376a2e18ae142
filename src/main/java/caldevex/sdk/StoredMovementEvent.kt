/*
 * Persists a movement event as a Realm object and keeps enum and map values in a form that can be
 * stored: type and subtype as their value strings, and meta as JSON. Both constructors end in
 * init, which sets every field and then opens a realm to copy the Visits whose movementEvent
 * equals the id into the unstored items list. Typed values come back through readEventTypeEnum,
 * readSubtypeEnum and parseMeta.
 */
package caldevex.sdk

import android.text.TextUtils
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import io.realm.RealmObject
import io.realm.annotations.Ignore
import io.realm.annotations.Index
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass
import caldevex.sdk.controllers.RealmManager
import java.lang.reflect.Type
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.UUID

/**
 * Stored movement event that is also the schema in a realm instance.
 */
@RealmClass
open class StoredMovementEvent(id: String = UUID.randomUUID().toString(), start: Date = Date(), end: Date? = null, eventType: EventType = EventType.unknown, subtype: EventPlace? = null, location: LocationSample? = null, groupId: String? = null, expiresAt: Date? = null, meta: String? = null, lastUpdated: Date? = null) : RealmObject() {
    /**
     * Assigned by init from the constructor's id.
     */
    @PrimaryKey
    var id = ""

    /**
     * The starting timestamp for this event, as in when it was initiated.
     */
    @Index
    var start = Date()

    /**
     * The end timestamp for this event; i.e end of this stationary/travelling event.
     */
    @Index
    var end: Date? = null

    @Index
    var lastUpdated: Date? = null

    @Index
    var eventType = EventType.unknown.value

    var subtype: String? = null

    var location: LocationSample? = null

    @Index
    var groupId: String? = null

    @Index
    var expiresAt: Date? = null

    /**
     * JSON of a String-to-String map, written by init or setMetaMap and read back by parseMeta.
     */
    var metaRaw: String? = null

    /**
     * This must be declared before the init block, because Kotlin runs initializers in order and
     * init adds to this list.
     */
    @Ignore
    var items = ArrayList<Visit>()

    /**
     * The anonymous TypeToken subclass captures the full generic type, so Gson can build a
     * HashMap<String, String> despite erasure.
     */
    private inline fun <reified T> genericType(): Type = object : TypeToken<T>() {}.type!!

    /**
     * The property initializers above have already run, so they do not reset the values this call
     * assigns.
     */
    init {
        init(id, start, end, eventType, subtype, location, groupId, expiresAt, meta, lastUpdated)
    }

    /**
     * MovementEvent fields are mapped by position: falsePositiveReason to subtype, previousId to
     * groupId, syncedAt to expiresAt and createdAt to lastUpdated, with meta serialised by Gson.
     */
    constructor(movementEvent: MovementEvent) : this(movementEvent.id, movementEvent.startDate, movementEvent.endDate, movementEvent.eventType, movementEvent.falsePositiveReason, if (movementEvent.location == null) null else LocationSample(movementEvent.location!!), movementEvent.previousId, movementEvent.syncedAt, Gson().toJson(movementEvent.meta), movementEvent.createdAt)

    /**
     * When called directly, meta defaults to the current metaRaw passed through parseMeta, so
     * missing or malformed meta becomes "{}", and lastUpdated defaults to now. The constructor
     * passes null for both instead. The items list is appended to, not cleared.
     */
    fun init(id: String = UUID.randomUUID().toString(), start: Date = Date(), end: Date? = null, eventType: EventType = EventType.unknown, subtype: EventPlace? = null, location: LocationSample? = null, groupId: String? = null, expiresAt: Date? = null, meta: String? = Gson().toJson(parseMeta()), lastUpdated: Date? = Date()) {
        this.id = id
        this.start = start
        this.end = end
        setEventTypeEnum(eventType)
        setSubtypeEnum(subtype)
        this.location = location
        this.groupId = groupId
        this.expiresAt = expiresAt
        this.metaRaw = meta
        this.lastUpdated = lastUpdated

        // Loads the visits linked to this event.
        val realm = RealmManager.getRealm()
        // copyFromRealm returns detached copies, so items stays usable after the realm is closed
        // on the next line.
        items.addAll(realm.copyFromRealm(realm.where(Visit::class.java).equalTo("movementEvent", id).findAll()))
        RealmManager.closeRealm(realm)
    }

    fun setEventTypeEnum(new: EventType) {
        this.eventType = new.value
    }

    fun setSubtypeEnum(eventPlace: EventPlace?) {
        this.subtype = eventPlace?.value
    }

    /**
     * Replaces the whole meta; to change one key, take parseMeta, edit that map and pass it here.
     */
    fun setMetaMap(new: HashMap<String, String>) {
        metaRaw = Gson().toJson(new)
    }

    fun readId(): String = id
    fun readStart(): Date = start
    fun readEnd(): Date? = end
    fun readLocation(): LocationSample? = location
    fun readGroupId(): String? = groupId
    fun readExpiresAt(): Date? = expiresAt
    fun readLastUpdated(): Date? = lastUpdated

    fun readEventTypeEnum(): EventType {
        return EventType.valueOf(eventType)
    }

    fun readSubtypeEnum(): EventPlace? {
        // A null subtype stays null instead of reaching valueOf.
        return if (subtype == null) null else EventPlace.valueOf(subtype!!)
    }

    /**
     * Returns a new map on every call, and null, empty or malformed metaRaw all give an empty map;
     * edits to it are not stored until they go through setMetaMap.
     */
    fun parseMeta(): HashMap<String, String> {
        try {
            if (!TextUtils.isEmpty(metaRaw)) {
                return Gson().fromJson<HashMap<String, String>>(metaRaw, genericType<HashMap<String, String>>())
            }
        } catch (ignored: JsonSyntaxException) {
            // Malformed meta falls back to an empty map.
        }

        return HashMap()
    }

    companion object {

        const val KEY_ID = "id"
        const val KEY_START = "start"
        const val KEY_END = "end"
        const val KEY_CREATED_AT = "createdAt"
    }
}
