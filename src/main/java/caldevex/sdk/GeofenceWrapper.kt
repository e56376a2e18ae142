/*
 * Pairs an identifier with an optional center point and a Play Services Geofence. When only a
 * region is given, it builds a never-expiring, exit-only circular geofence with a fixed 400 m
 * radius.
 */
package caldevex.sdk

import com.google.android.gms.location.Geofence
import java.util.UUID

class GeofenceWrapper(val identifier: String = UUID.randomUUID().toString(),
                      var region: Coordinates? = null,
                      var geofence: Geofence? = null) {

    val radius: Double
        get() {
            return 400.0
        }

    init {
        // A geofence passed in is kept as it is, and later changes to region do not rebuild it.
        if (region != null && this.geofence == null)
            this.geofence = Geofence.Builder()
                .setRequestId(this.identifier)
                .setCircularRegion(region!!.latitude, region!!.longitude, this.radius.toFloat())
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .build()
    }


}
