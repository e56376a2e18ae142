package caldevex.sdk

import io.reactivex.functions.Consumer
import caldevex.sdk.services.AppService
import java.util.UUID

object VisitRecorder : Consumer<MovementEvent> {
    override fun accept(t: MovementEvent) {
        val coord = t.location?.coordinates
        // Each arrival gets a fresh random id, so repeated arrivals at one place add separate
        // fences.
        AppService.locationService.addFence(
            GeofenceWrapper(
                UUID.randomUUID().toString(),
                coord
            )
        )

        // as soon as an arrival is recorded we stop location updates
        AppService.locationService.stopLocationService()
    }

}
