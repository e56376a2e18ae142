/*
 * Side-effect consumer that starts AppService's location updates for any event it receives.
 */
package caldevex.sdk

import io.reactivex.functions.Consumer
import caldevex.sdk.services.AppService

object LocationStarter : Consumer<MovementEvent> {
    override fun accept(t: MovementEvent) {
        AppService.locationService.startLocationService()
    }
}
