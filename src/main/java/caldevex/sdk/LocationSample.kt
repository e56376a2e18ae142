/*
 * Stores one location reading as a Realm object, with coordinates, altitude, accuracies, bearing,
 * speed and time, and each numeric field falls back to a negative default when not given. The
 * secondary constructors build a sample from a Coordinates pair or a GeoLocation, init overwrites
 * every field on an existing instance, and the read methods and toCoordinate expose the stored
 * values. Equality and hashing look only at latitude and longitude, so samples at the same point
 * with different ids or times compare equal.
 */
package caldevex.sdk

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass
import java.util.Date
import java.util.UUID

/**
 * Location sample stored in Realm.
 */
@RealmClass
open class LocationSample(
        @PrimaryKey
        var id: String = UUID.randomUUID().toString(),
        var latitude: Double = -1.0,

        var longitude: Double = -1.0,

        /**
         * Sample altitude.
         */
        var altitude: Double = -1.0,

        /**
         * Horizontal accuracy.
         */
        var horizontalAccuracy: Double = -1.0,

        /**
         * Vertical accuracy.
         */
        var verticalAccuracy: Double = -1.0,

        /**
         * Bearing in degrees.
         */
        var bearing: Double = -361.0,

        var speed: Double = -1.0,

        /**
         * Timestamp of the sample; defaults to the current time.
         */
        var timestamp: Date = Date()

) : RealmObject() {

    /**
     * The companion is internal, so createCoordinate can only be reached inside this module;
     * toCoordinate builds its result through it.
     */
    internal companion object {
        fun createCoordinate(latitude: Double, longitude: Double): Coordinates {
            return Coordinates(latitude, longitude)
        }
    }

    /**
     * Splits a Coordinates into latitude and longitude and passes the rest through with the same
     * defaults as the primary constructor.
     */
    constructor(id: String = UUID.randomUUID().toString(), coordinate: Coordinates, altitude: Double = -1.0,
                horizontalAccuracy: Double = -1.0, verticalAccuracy: Double = -1.0,
                bearing: Double = -361.0, speed: Double = -1.0,
                timestamp: Date = Date())
            : this(id, coordinate.latitude, coordinate.longitude, altitude, horizontalAccuracy, verticalAccuracy,
            bearing, speed, timestamp)

    /**
     * Copies a GeoLocation field by field, mapping its course onto bearing and keeping its id, so
     * the sample shares its primary key.
     */
    constructor(location: GeoLocation) : this(
            location.id,
            location.latitude,
            location.longitude,
            location.altitude,
            location.horizontalAccuracy,
            location.verticalAccuracy,
            location.course,
            location.speed,
            location.timestamp
    )

    /**
     * Overwrites every field in place, including the primary key, and unlike the constructors it
     * has no default id; timestamp defaults to the time of this call.
     */
    fun init(id: String, latitude: Double = -1.0, longitude: Double = -1.0, altitude: Double = -1.0,
             horizontalAccuracy: Double = -1.0, verticalAccuracy: Double = -1.0,
             bearing: Double = -361.0, speed: Double = -1.0,
             timestamp: Date = Date()) {

        this.id = id
        this.latitude = latitude
        this.longitude = longitude
        this.altitude = altitude
        this.horizontalAccuracy = horizontalAccuracy
        this.verticalAccuracy = verticalAccuracy
        this.bearing = bearing
        this.speed = speed
        this.timestamp = timestamp
    }

    fun readId(): String = id
    fun readLatitude(): Double = latitude
    fun readLongitude(): Double = longitude
    fun readAltitude(): Double = altitude
    fun readHorizontalAccuracy(): Double = horizontalAccuracy
    fun readVerticalAccuracy(): Double = verticalAccuracy
    fun readBearing(): Double = bearing
    fun readSpeed(): Double = speed
    fun readTimestamp(): Date = timestamp

    fun toCoordinate(): Coordinates {
        return createCoordinate(latitude, longitude)
    }

    /**
     * A null or a non-LocationSample makes the right side null, so the result is false.
     */
    override fun equals(other: Any?): Boolean {
        return latitude == (other as? LocationSample)?.latitude
                && longitude == (other as? LocationSample)?.longitude
    }

    /**
     * Uses the same two fields as equals, so equal samples hash alike; for example, latitude hash
     * a and longitude hash b give 31*a+b.
     */
    override fun hashCode(): Int {
        return 31 * latitude.hashCode() + longitude.hashCode()
    }
}
