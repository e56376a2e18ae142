/*
 * Holds one speed in meters per second, kilometers per hour and miles per hour.
 */
package caldevex.sdk.services

data class Speed(val mps: Double, val kph: Double, val mph: Double)
