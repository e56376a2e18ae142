package caldevex.sdk

import caldevex.sdk.services.AppService

/**
 * Holds the SDK's start; CaldeVex forwards every call to it.
 */
object SdkFacade {
    val api = AppService
}
