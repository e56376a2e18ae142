/*
 * Holds one visit: its location, waypoint, optional movement-event text, previous movement event,
 * timestamp and sync time. The primary and secondary constructors both end in update, which
 * overwrites every field at once. Keys exposes a fixed string name for each of these fields. The
 * previous event is named "previous".
 */
package caldevex.sdk

import java.util.Date
import java.util.UUID

class StoredVisit(
    id: String = UUID.randomUUID().toString(),
    location: GeoLocation,
    waypoint: Waypoint,
    movementEvent: String? = null,
    previousMovementEvent: MovementEvent? = null,
    timestamp: Date = Date(),
    syncedAt: Date? = null
) {

    /**
     * Public read-only getters return private constants, so callers can read these names but not
     * change them.
     */
    class Keys {
        companion object {
            private const val ID_KEY = "id"
            private const val LOCATION_KEY = "location"
            private const val WAYPOINT_KEY = "waypoint"
            private const val PREVIOUS_KEY = "previous"
            private const val MOVEMENT_EVENT_KEY = "movement_event"
            private const val TIMESTAMP_KEY = "timestamp"
            private const val SYNCED_AT_KEY = "synced_at"

            val idKey: String
                get() {
                    return ID_KEY
                }
            val locationKey: String
                get() {
                    return LOCATION_KEY
                }
            val waypointKey: String
                get() {
                    return WAYPOINT_KEY
                }
            val previousKey: String
                get() {
                    return PREVIOUS_KEY
                }
            val movementEventKey: String
                get() {
                    return MOVEMENT_EVENT_KEY
                }
            val timestampKey: String
                get() {
                    return TIMESTAMP_KEY
                }
            val syncedAtKey: String
                get() {
                    return SYNCED_AT_KEY
                }
        }
    }

    var id: String = ""
    var location: GeoLocation = GeoLocation()
    var waypoint: Waypoint = Waypoint()
    var movementEvent: String? = null
    var previous: MovementEvent? = null
    var timestamp: Date = Date()
    /**
     * The Date() default never survives construction, because init passes the syncedAt argument,
     * which defaults to null. A new StoredVisit is therefore unsynced unless given a date.
     */
    var syncedAt: Date? = Date()

    /**
     * This runs after the property initializers, so the arguments replace the defaults above.
     */
    init {
        update(id, location, waypoint, movementEvent, previousMovementEvent, timestamp, syncedAt)
    }

    /**
     * This throws if the visit has no location or waypoint. An explicit previous event takes
     * priority over one built from the visit's linked event. syncedAt is kept, and
     * movementEvent is always null.
     */
    constructor(waypointVisit: Visit, previousMovementEvent: MovementEvent? = null) : this(
        waypointVisit.readId,
        GeoLocation(waypointVisit.readLocation!!),
        Waypoint(waypointVisit.readWaypoint!!),
        null,
        previousMovementEvent ?: (waypointVisit.readMovementEvent?.let { event -> MovementEvent(event) }),
        waypointVisit.readTimestamp,
        waypointVisit.readSyncedAt
    )

    /**
     * This replaces every field, not only the ones passed. If id is left out, a new random UUID is
     * generated. If movementEvent, previousMovementEvent or syncedAt is left out, that field
     * becomes null. If timestamp is left out, it is set to the current time.
     */
    fun update(
        id: String = UUID.randomUUID().toString(),
        location: GeoLocation,
        waypoint: Waypoint,
        movementEvent: String? = null,
        previousMovementEvent: MovementEvent? = null,
        timestamp: Date = Date(),
        syncedAt: Date? = null
    ) {
        this.id = id
        this.location = location
        this.waypoint = waypoint
        this.movementEvent = movementEvent
        // The parameter is stored under the property name previous, which matches previousKey.
        this.previous = previousMovementEvent
        this.timestamp = timestamp
        this.syncedAt = syncedAt
    }
}
