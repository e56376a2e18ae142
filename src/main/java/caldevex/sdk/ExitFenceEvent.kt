/*
 * Pairs a location provider fence event with a didExit flag.
 */
package caldevex.sdk

import caldevex.sdk.protocols.LocationProvider

data class ExitFenceEvent(
    val didExit: Boolean,
    val fenceEvent: LocationProvider.FenceEvent
)
