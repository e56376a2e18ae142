/*
 * Realm-persisted record of one visit: a location sample, the waypoint it matched, its timestamp
 * and sync date, and the id of its movement event. The constructors build it from raw values, from
 * a GeoLocation with a Waypoint, or from a StoredVisit, and all of them funnel through update.
 */
package caldevex.sdk

import io.realm.RealmObject
import io.realm.annotations.Index
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass
import caldevex.sdk.controllers.RealmManager
import java.util.Date
import java.util.UUID

/**
 * Visit
 *
 *  Managed RealmObject for storing Visit in the database
 */
@RealmClass
open class Visit(
        id: String = UUID.randomUUID().toString(),
        location: LocationSample? = null,
        waypoint: StoredWaypoint? = null,
        movementEvent: String? = null,
        detail: VisitDetail? = null,
        timestamp: Date = Date(),
        syncedAt: Date? = null
) : RealmObject() {
    @PrimaryKey
    var id: String = ""

    constructor(location: GeoLocation, waypoint: Waypoint, timestamp: Date = Date()) :
            this(location = LocationSample(location), waypoint = StoredWaypoint(waypoint), timestamp = timestamp)

    /**
     * No detail is passed here, so the visit's detail is null.
     */
    constructor(visit: StoredVisit) : this(
            visit.id,
            LocationSample(visit.location),
            StoredWaypoint(visit.waypoint),
            visit.movementEvent,
            timestamp = visit.timestamp,
            syncedAt = visit.syncedAt
    )

    var location: LocationSample? = null

    var waypoint: StoredWaypoint? = null

    @Index
    var movementEvent: String? = null

    var detail: VisitDetail? = null

    @Index
    var timestamp: Date = Date()

    @Index
    var syncedAt: Date? = null

    /**
     * This runs after the property initializers above, so the constructor arguments are the values
     * that remain. A property declared below this block would overwrite them.
     */
    init {
        update(id, location, waypoint, movementEvent, detail, timestamp, syncedAt)
    }

    /**
     * Calling this without an id gives the visit a new random UUID. syncedAt has no default, so it
     * must always be given.
     */
    fun update(id: String = UUID.randomUUID().toString(),
               location: LocationSample? = null,
               waypoint: StoredWaypoint? = null,
               movementEvent: String? = null,
               detail: VisitDetail? = null,
               timestamp: Date = Date(),
               syncedAt: Date?) {
        this.id = id
        this.location = location
        this.waypoint = waypoint
        this.movementEvent = movementEvent
        this.detail = detail
        this.timestamp = timestamp
        this.syncedAt = syncedAt
    }

    val readId: String get() = id
    val readLocation: LocationSample? get() = location
    val readWaypoint: StoredWaypoint? get() = waypoint
    val readTimestamp: Date get() = timestamp
    val readSyncedAt: Date? get() = syncedAt

    /**
     * An unmanaged copy of the event this visit belongs to, linked by its id in movementEvent.
     */
    val readMovementEvent: StoredMovementEvent?
        get() {
            // The result is copied out of Realm before the Realm is closed, because managed
            // objects cannot be read once their Realm is closed. The result is null if
            // movementEvent is null or if no event has that id.
            val realm = RealmManager.getRealm()
            val event = movementEvent?.let { realm.where(StoredMovementEvent::class.java).equalTo("id", it).findFirst()?.let { stored -> realm.copyFromRealm(stored) } }
            RealmManager.closeRealm(realm)
            return event
        }

    fun applyMovementEvent(event: StoredMovementEvent) {
        movementEvent = event.readId()
    }

    companion object {
        const val DATE_KEY: String = "timestamp"
    }

}
