/*
 * Converts m/s to a Speed; for example, 10 m/s gives 36 kph and 22.32 mph.
 */
package caldevex.sdk.services

object SpeedConverter {
    fun fromMetersPerSecond(metersPerSecond: Double): Speed {
        // A negative input gives 0 kph and 0 mph, while mps keeps the raw value.
        val kph = Math.max(0.0, metersPerSecond * 60.0 * 60.0 / 1000.0)
        val mph = kph * 0.62
        return Speed(metersPerSecond, kph, mph)
    }
}
