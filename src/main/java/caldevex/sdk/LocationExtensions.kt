/*
 * Kotlin extensions on Android Location that convert it to the SDK's coordinate and fix types and
 * look up or create matching Realm records. snapToAccuracy feeds findWayPointsNear and
 * toLocationFix feeds findOrCreateLocationRecord. Each lookup gets a Realm from RealmManager and
 * closes it before returning.
 */
package caldevex.sdk

import android.location.Location
import caldevex.sdk.controllers.RealmManager
import java.util.Date

public fun Location.toLatLng(): Coordinates =
    Coordinates(this.latitude, this.longitude)

public fun Location.distanceBetween(location: Location): Float =
    this.distanceTo(location)

public fun Location.snapToAccuracy(accuracy: Accuracy): Coordinates {
    val scale = accuracy.scale
    // Rounds to the nearest multiple of 1/scale; with a scale of 1000, latitude 52.52437 gives
    // round(52524.37) = 52524, then 52.524.
    val lat = Math.round(this.latitude * scale).toDouble() / scale
    val lng = Math.round(this.longitude * scale).toDouble() / scale

    return LocationSample.createCoordinate(lat,  lng)

}

public fun Location.toLocationFix(): GeoLocation =
    GeoLocation (
        latitude = this.latitude,
        longitude = this.longitude,
        altitude = this.altitude,
        horizontalAccuracy = this.accuracy.toDouble(),
        course = this.bearing.toDouble(),
        speed = this.speed.toDouble(),
        timestamp = Date(this.time)
    )

/**
 * No rounding here: the raw coordinates are stored with the given accuracy.
 */
public fun Location.toSnappedLocation(forAccuracy: Accuracy): Waypoint =
    Waypoint (
        latitude = this.latitude,
        longitude = this.longitude,
        accuracy = forAccuracy
    )

/**
 * Exact equality on all seven fields, time included, so two fixes at the same spot a millisecond
 * apart differ.
 */
public fun Location.isSameLocation(other: Location): Boolean =
    this.latitude == other.latitude &&
    this.longitude == other.longitude &&
    this.altitude == other.altitude &&
    this.accuracy == other.accuracy &&
    this.bearing == other.bearing &&
    this.speed == other.speed &&
    this.time == other.time

public fun Location.findWayPointsNear(): List<StoredWaypoint> {
    val realm = RealmManager.getRealm()
    val list: MutableList<StoredWaypoint> = mutableListOf()

    // Checks three grid sizes in turn. At each, stored waypoints at the snapped point are kept
    // only if their accuracy matches, and a new one is saved only when no waypoint sits at that
    // point at all.
    listOf(Accuracy.tenMeters, Accuracy.hundredMeters, Accuracy.kilometer)
        .forEach { acc ->
            run {
                val coordinates = this.snapToAccuracy(acc)
                val results = realm.where(StoredWaypoint::class.java)
                    .equalTo("latitude", coordinates.latitude)
                    .equalTo("longitude", coordinates.longitude)
                    .findAll()

                val wps: List<StoredWaypoint> = if (results.isEmpty()) {
                    val wp = StoredWaypoint(coordinates, acc)
                    listOf(RealmManager.saveWaypoint(realm, wp))
                } else {
                    results.filter { waypoint -> waypoint.readAccuracy() == acc }
                }

                list.addAll(wps)
            }
        }
    RealmManager.closeRealm(realm)
    return list
}

public fun Location.findOrCreateLocationRecord(): LocationSample {
    val realm = RealmManager.getRealm()
    // Matches the exact raw coordinates with no snapping; the first match is returned, otherwise a
    // new sample is saved.
    val results = realm.where(LocationSample::class.java)
        .equalTo("latitude", this.latitude)
        .equalTo("longitude", this.longitude)
        .findAll()

    val loc = if (results.isEmpty()) {
        RealmManager.saveLocation(realm, LocationSample(this.toLocationFix()))
    } else {
        results.first()
    }

    RealmManager.closeRealm(realm)
    return loc
}
