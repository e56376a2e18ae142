package caldevex.sdk.protocols

import caldevex.sdk.MovementEventPublisher
import caldevex.sdk.services.ActivityLocationService

/**
 * Exposes the ActivityLocationService and the MovementEventPublisher returned as settings.
 */
interface SensorServiceHolder {

    val sensorService: ActivityLocationService

    val settings: MovementEventPublisher
}
