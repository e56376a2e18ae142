package caldevex.sdk

import android.location.Location
import caldevex.sdk.controllers.RealmManager
import java.util.Date

public fun Location.toLatLng(): Coordinates =
    Coordinates(this.latitude, this.longitude)

/**
 * Returns the distance in meters.
 */
public fun Location.distanceBetween(location: Location): Float =
    this.distanceTo(location)

/**
 * Rounds to a 1/scale grid. With scale 1000, 52.12345 becomes 52123 and then 52.123. Math.round
 * rounds halves up.
 */
public fun Location.snapToAccuracy(accuracy: Accuracy): Coordinates {
    val scale = accuracy.scale
    val lat = Math.round(this.latitude * scale).toDouble() / scale
    val lng = Math.round(this.longitude * scale).toDouble() / scale

    return LocationSample.coordinatesOf(lat,  lng)

}

public fun Location.toLocationFix(): GeoLocation =
    GeoLocation (
        latitude = this.latitude,
        longitude = this.longitude,
        altitude = this.altitude,
        horizontalAccuracy = this.accuracy.toDouble(),
        bearing = this.bearing.toDouble(),
        speed = this.speed.toDouble(),
        timestamp = Date(this.time)
    )

public fun Location.toSnappedLocation(forAccuracy: Accuracy): Waypoint =
    Waypoint (
        latitude = this.latitude,
        longitude = this.longitude,
        accuracy = forAccuracy
    )

/**
 * Exact equality on every field, with no tolerance. Provider and extras are not compared.
 */
public fun Location.isSameLocation(other: Location): Boolean =
    this.latitude == other.latitude &&
    this.longitude == other.longitude &&
    this.altitude == other.altitude &&
    this.accuracy == other.accuracy &&
    this.bearing == other.bearing &&
    this.speed == other.speed &&
    this.time == other.time

/**
 * Looks up each of three accuracy levels on its snapped coordinate. A waypoint is created only
 * when none exists there. If matches exist but none has that accuracy, nothing is added for that
 * level.
 */
public fun Location.findWayPointsNear(): List<StoredWaypoint> {
    val realm = RealmManager.instance.getRealm()
    val list: MutableList<StoredWaypoint> = mutableListOf()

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
                    listOf(RealmManager.instance.saveWaypoint(realm, wp))
                } else {
                    results.filter { waypoint -> waypoint.readAccuracy() == acc }
                }

                list.addAll(wps)
            }
        }
    RealmManager.instance.closeRealm(realm)
    return list
}

/**
 * Matches on exact latitude and longitude only. If several records match, the first is returned.
 */
public fun Location.findOrCreateLocationRecord(): LocationSample {
    val realm = RealmManager.instance.getRealm()
    var loc: LocationSample
    val results = realm.where(LocationSample::class.java)
        .equalTo("latitude", this.latitude)
        .equalTo("longitude", this.longitude)
        .findAll()

    loc = if (results.isEmpty()) {
        RealmManager.instance.saveLocation(realm, LocationSample(this.toLocationFix()))
    } else {
        results.first()
    }

    RealmManager.instance.closeRealm(realm)
    return loc
}
