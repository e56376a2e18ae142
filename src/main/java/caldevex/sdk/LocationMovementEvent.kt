package caldevex.sdk

/**
 * Location movement event.
 * Contains current location and movement event.
 *
 * @property location is instance of GeoLocation which returns current location.
 * @property latestEvent is instance of MovementEvent which returns movement event details.
 */
data class LocationMovementEvent(val location: GeoLocation?, val latestEvent: MovementEvent?)
