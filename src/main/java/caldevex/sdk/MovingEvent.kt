package caldevex.sdk

/**
 * Movement activities
 */
data class MovingEvent(val moving: Boolean, val event: MovementEvent)
