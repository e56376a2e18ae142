/*
 * State of the location service; a licence refusal leaves it idle.
 */
package caldevex.sdk.services

enum class LocationServiceState {
    unknown,
    active,
    idle
}
