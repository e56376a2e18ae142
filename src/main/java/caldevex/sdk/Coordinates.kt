/*
 * Holds a latitude and longitude pair, printed in a LatLng-style form.
 */
package caldevex.sdk

data class Coordinates(val latitude: Double, val longitude: Double) {
    override fun toString() = "LatLng(latitude=$latitude, longitude=$longitude)"
}
