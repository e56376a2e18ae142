/*
 * Loads every stored waypoint as an unmanaged list and closes the Realm before returning it; a
 * failed query gives an empty list, emitted as a single Observable item.
 */
package caldevex.sdk.controllers

import io.reactivex.Observable
import caldevex.sdk.StoredWaypoint

internal object WaypointRepository {

    fun getWaypoints(): Observable<List<StoredWaypoint>> {
        val openRealm = RealmManager.getRealm()
        val waypoints = try {
            openRealm.copyFromRealm(openRealm.where(StoredWaypoint::class.java).findAll())
        } catch (e: Exception) {
            ArrayList<StoredWaypoint>()
        }

        RealmManager.closeRealm(openRealm)

        return Observable.fromArray(waypoints)
    }
}
