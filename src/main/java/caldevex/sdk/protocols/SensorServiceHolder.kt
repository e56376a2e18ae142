package caldevex.sdk.protocols

import caldevex.sdk.MovementEventPublisher
import caldevex.sdk.services.ActivityLocationService

/**
 * Exposes the ActivityLocationService and the MovementEventPublisher that the holder publishes to.
 */
interface SensorServiceHolder {

    val sensorService: ActivityLocationService

    val publisher: MovementEventPublisher
}
