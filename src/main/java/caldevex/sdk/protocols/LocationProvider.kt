/*
 * Defines a location source that emits Location updates and manages geofences, publishing their
 * creation, entry, exit and removal as FenceEvent values on a PublishSubject. Implementations are
 * initialized with a Context, connected, and then start or stop an update cycle; fences are added,
 * removed and listed as GeofenceWrapper objects. FenceEvent ties a string identifier to a fence,
 * and its factory turns such a string back into the matching subclass.
 */
package caldevex.sdk.protocols

import android.content.Context
import android.location.Location
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import caldevex.sdk.GeofenceWrapper

interface LocationProvider {

    fun getLocationObservable(): Observable<Location>

    fun getEventSubject(): PublishSubject<FenceEvent>

    fun getFences(): ArrayList<GeofenceWrapper>

    fun initialize(context: Context)

    fun hasLocationPermission(): Boolean

    fun connect()

    fun disconnect()

    fun startUpdateCycle()

    fun stopUpdatesIfStarted()

    fun reset()

    fun removeLastGeofence()

    fun onLocationsAvailable(locations: List<Location>)

    fun onLocationChanged(location: Location)

    fun addFence(fence: GeofenceWrapper)

    fun removeFence(fence: GeofenceWrapper)

    fun removeGeofences(geofenceIds: List<String>)

    fun emitFenceEvent(event: FenceEvent)

    fun getLastLocation(): Task<Location>

    fun requestLocationUpdates(mLocationRequest: LocationRequest)

    fun checkLocationSettings(mLocationRequest: LocationRequest, onSuccessListener: OnSuccessListener<in LocationSettingsResponse>, onFailureListener: OnFailureListener)

    enum class Accuracy private constructor(value: Int) {
        accuracyCoarse(2),
        accuracyFine(1),
        accuracyLow(1),
        accuracyMedium(2),
        accuracyHigh(3);
        // Several constants share a value, for example accuracyCoarse and accuracyMedium are both
        // 2, so identifier and fence cannot tell them apart.
        val identifier: Int = value
        val fence: Int = identifier
    }

    sealed class FenceEvent constructor(private val identifier: String, private val fence: GeofenceWrapper) {
        /**
         * The four nested subclasses each pass one of the factory constants as the identifier.
         */
        class CreatedFenceEvent(fence: GeofenceWrapper) : FenceEvent(CREATED, fence)
        class EnteredFenceEvent(fence: GeofenceWrapper) : FenceEvent(ENTERED, fence)
        class ExitedFenceEvent(fence: GeofenceWrapper) : FenceEvent(EXITED, fence)
        class RemovedFenceEvent(fence: GeofenceWrapper) : FenceEvent(REMOVED, fence)

        fun getFence(): GeofenceWrapper {
            return fence
        }

        fun getIdentifier(): String {
            return identifier
        }

        /**
         * Messages read like "Fence Event => <fence id> entered", using the wrapped fence's
         * identifier rather than the event's.
         */
        override fun toString(): String = when (identifier) {
            ENTERED -> "Fence Event => " + fence.identifier + " entered"
            EXITED -> "Fence Event => " + fence.identifier + " exited"
            CREATED -> "Fence Event => " + fence.identifier + " created"
            REMOVED -> "Fence Event => " + fence.identifier + " removed"
            else -> throw RuntimeException("Invalid identifier")
        }

        companion object FenceEventFactory {
            const val CREATED = "created"
            const val ENTERED = "entered"
            const val EXITED = "exited"
            const val REMOVED = "removed"

            /**
             * Maps a string to its subclass, for example "exited" gives ExitedFenceEvent; any
             * other string, including a different case, throws RuntimeException.
             */
            fun create(identifier: String, fence: GeofenceWrapper): FenceEvent = when (identifier) {
                ENTERED -> EnteredFenceEvent(fence)
                EXITED -> ExitedFenceEvent(fence)
                CREATED -> CreatedFenceEvent(fence)
                REMOVED -> RemovedFenceEvent(fence)
                else -> throw RuntimeException("Invalid identifier")
            }
        }
    }
}
