package caldevex.sdk

import caldevex.sdk.protocols.LocationProvider

// pairs a fence event with a movement event
data class FenceMovementEvent(
    val fenceEvent: LocationProvider.FenceEvent,
    val movementEvent: MovementEvent
)
