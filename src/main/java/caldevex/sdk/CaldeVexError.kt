package caldevex.sdk

/**
 * Why a start was refused; the name is stored with each start-up error.
 */
enum class CaldeVexError {
    unknown,
    locationPermissionDenied,
    killSwitchActive
}
