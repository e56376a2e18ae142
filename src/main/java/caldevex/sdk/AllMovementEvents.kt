/*
 * Holds the movement events that fall in one start-to-end date window.
 */
package caldevex.sdk

import java.util.Date

data class AllMovementEvents(
    val start: Date,
    val end: Date,
    val events: Array<MovementEvent>
)
