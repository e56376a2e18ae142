/*
 * Realm-persisted waypoint keyed by id. By default the id is its coordinates joined by a comma.
 * Accuracy is stored as an indexed Int and converted back through Accuracy.fromValue.
 */
package caldevex.sdk

import io.realm.RealmObject
import io.realm.RealmResults
import io.realm.annotations.Index
import io.realm.annotations.LinkingObjects
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

/**
 * Stored Waypoint
 *
 * Managed RealmObject for storing Waypoint in the database
 */
@RealmClass
open class StoredWaypoint(
        latitude: Double = -1.0,
        longitude: Double = -1.0,
        accuracy: Accuracy = Accuracy.tenMeters,
        id: String = "$latitude,$longitude"
) : RealmObject() {

    @PrimaryKey
    var id: String = ""
    var latitude: Double = -1.0
    var longitude: Double = -1.0
    @Index
    var accuracyIndex: Int = Accuracy.tenMeters.value
    /**
     * Realm fills this with the Visit objects whose waypoint field points here; this class never
     * sets it.
     */
    @LinkingObjects("waypoint")
    val visits: RealmResults<Visit>? = null

    /**
     * The constructor parameters are not properties, so this block copies them into the fields. It
     * runs after the field initializers because it comes after them in the class body.
     */
    init {
        update(id, latitude, longitude, accuracy)
    }

    /**
     * For example, latitude 12.5 and longitude -3.0 give the id "12.5,-3.0".
     */
    constructor(coordinate: Coordinates, accuracy: Accuracy) : this(
            coordinate.latitude,
            coordinate.longitude,
            accuracy,
            "${coordinate.latitude},${coordinate.longitude}"
    )

    constructor(waypoint: Waypoint) : this(
            waypoint.latitude,
            waypoint.longitude,
            waypoint.accuracy,
            waypoint.id
    )

    fun update(id: String, latitude: Double, longitude: Double, accuracy: Accuracy = Accuracy.tenMeters) {
        this.id = id
        this.latitude = latitude
        this.longitude = longitude
        this.accuracyIndex = accuracy.value
    }

    fun readId(): String = id
    fun readLatitude(): Double = latitude
    fun readLongitude(): Double = longitude
    fun readAccuracy(): Accuracy = getAccuracy()

    fun updateAccuracy(accuracy: Accuracy) {
        accuracyIndex = accuracy.value
    }

    fun getAccuracy(): Accuracy {
        return Accuracy.fromValue(accuracyIndex)
    }

}
